package com.weltalin.mitr.j2me.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.midlet.BaseMidlet;

import stubserver.StubServer;

/**
 * The page stack as MobiletManager keeps it: a page opened by name from the current one, found in
 * /MobiletMapping.txt or, when unmapped, asked of the server (kind 11) while the hold screen shows.
 */
public class PageStackTest {
	private static final String MIDLET = "com.weltalin.mitr.j2me.midlet.MainMidlet";

	private static MIDlet midlet;
	private StubServer server;

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	/** Starts the MIDlet with battleships as the first page and returns the running engine. */
	private static MobiletManager start(String... jad) throws Exception {
		String[] keys = new String[jad.length + 6];
		System.arraycopy(new String[] { "StartApp", "battleships", "cw", "176", "ch", "220" }, 0, keys, 0, 6);
		System.arraycopy(jad, 0, keys, 6, jad.length);
		midlet = Emu.start(MIDLET, keys);
		assertTrue("first page shown", Emu.waitFor(() -> pages() != null && pages().currentMobilet != null, 10000));
		return pages();
	}

	/** The page manager of this test's MIDlet (not of one started earlier in the JVM). */
	private static MobiletManager pages() {
		try {
			Field f = BaseMidlet.class.getDeclaredField("mobiletManager");
			f.setAccessible(true);
			AppEngine engine = (AppEngine) f.get(midlet);
			return engine == null ? null : engine.pageLoader;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the step on the event thread, as a key or a timer would, so that it does not race the painting. */
	private static <T> T onEventThread(Callable<T> step) throws Exception {
		CompletableFuture<T> done = new CompletableFuture<T>();
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				done.complete(step.call());
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		return done.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void mappedPageOpensOverItsParentAndClosingReturnsToIt() throws Exception {
		MobiletManager pages = start("MartLeader", "battleships");
		Mobilet first = pages.currentMobilet;
		assertEquals("battleships.GameLauncher", first.getClass().getName());

		Mobilet child = onEventThread(() -> {
			first.openPage("MobiStreet", new MitrString(""));
			return pages.currentMobilet;
		});
		assertEquals("misavel.MobiStreetApp", child.getClass().getName());
		assertSame(first, child.getParent());
		assertSame(child, pages.getMobiletByName("MobiStreet"));

		onEventThread(() -> {
			if (pages.getMobiletByName("MobiStreet") != null) {
				child.closePage();
			}
			return null;
		});
		assertSame(first, pages.currentMobilet);
		assertNull(pages.getMobiletByName("MobiStreet"));
		assertNull("no longer a child of its parent", first.removeChild(child));
		assertFalse(Emu.ended(midlet));
	}

	@Test
	public void unmappedPageIsAskedOfTheServerUnderTheHoldScreenThenStored() throws Exception {
		server = new StubServer(Emu.sample(), 0, 0);
		MobiletManager pages = start("ServerUrl", "http://127.0.0.1:" + server.httpPort(), "ServerContext", "/mitr");
		Mobilet first = pages.currentMobilet;
		assertEquals("battleships", first.pageName);
		Mobilet hold = pages.getMobiletByName("holdscreen");
		assertNotNull(hold);

		Mobilet shown = onEventThread(() -> {
			first.openPage("welcome", null);
			return pages.currentMobilet;
		});
		assertSame("hold screen over the page", hold, shown);
		assertSame(first, hold.getParent());

		assertTrue("kind-11 request naming the page", Emu.waitFor(() -> server.service().requests().stream()
				.anyMatch(r -> r.endsWith(" battleships  \"welcome\"")), 10000));
		assertTrue("hold screen ends", Emu.waitFor(() -> pages.currentMobilet == first, 10000));
		assertEquals("3", pages.getVersion("welcome"));
		assertNotNull(first.host.storage.readBytes("welcome", "code", false));
		assertNull("no class mapped: not loaded", pages.getMobiletByName("welcome"));
		assertFalse(Emu.ended(midlet));
	}
}
