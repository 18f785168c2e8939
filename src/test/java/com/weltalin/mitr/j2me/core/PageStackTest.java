package com.weltalin.mitr.j2me.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;

import stubserver.StubServer;

/**
 * The page stack as MobiletManager keeps it: a page opened by name from the current one, found in
 * /MobiletMapping.txt or, when unmapped, asked of the server (kind 11) while the hold screen shows.
 */
public class PageStackTest {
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
		midlet = Emu.startApp("battleships", jad);
		assertTrue("first page shown", Emu.waitFor(() -> Emu.page() != null, 10000));
		return Emu.pages();
	}

	@Test
	public void mappedPageOpensOverItsParentAndClosingReturnsToIt() throws Exception {
		MobiletManager pages = start();
		Mobilet first = pages.currentMobilet;
		assertEquals("battleships.GameLauncher", first.getClass().getName());

		Mobilet child = Emu.onEventThread(() -> {
			first.openPage("InputExample", new MitrString(""));
			return pages.currentMobilet;
		});
		assertEquals("examples.InputExample", child.getClass().getName());
		assertSame(first, child.getParent());
		assertSame(child, pages.getMobiletByName("InputExample"));

		Emu.onEventThread(() -> child.closePage());
		assertSame(first, pages.currentMobilet);
		assertNull(pages.getMobiletByName("InputExample"));
		assertNull("no longer a child of its parent", first.removeChild(child));
		assertFalse(Emu.ended(midlet));
	}

	@Test
	public void unmappedPageIsAskedOfTheServerUnderTheHoldScreenThenStored() throws Exception {
		server = new StubServer(Emu.sample(), 0, 0);
		MobiletManager pages = start(Emu.server(server.httpPort()));
		Mobilet first = pages.currentMobilet;
		assertEquals("battleships", first.pageName);
		Mobilet hold = pages.getMobiletByName("holdscreen");
		assertNotNull(hold);

		Mobilet shown = Emu.onEventThread(() -> {
			first.openPage("welcome", null);
			return pages.currentMobilet;
		});
		assertSame("hold screen over the page", hold, shown);
		assertSame(first, hold.getParent());

		assertTrue("kind-11 request naming the page", Emu.waitFor(() -> server.service().requests().stream()
				.anyMatch(r -> r.endsWith(" owner=-1 battleships  \"welcome\"")), 10000));
		assertTrue("hold screen ends", Emu.waitFor(() -> pages.currentMobilet == first, 10000));
		assertEquals("3", pages.getVersion("welcome"));
		assertNotNull(first.host.storage.readBytes("welcome", "code", false));
		assertNull("no class mapped: not loaded", pages.getMobiletByName("welcome"));

		Emu.onEventThread(() -> {
			first.openPage("welcome", null);
			return null;
		});
		assertTrue("a second request sends the stored version", Emu.waitFor(() -> server.service().requests()
				.stream().anyMatch(r -> r.endsWith(" owner=3 battleships  \"welcome\"")), 10000));
		assertTrue("hold screen ends again", Emu.waitFor(() -> pages.currentMobilet == first, 10000));
		assertFalse(Emu.ended(midlet));
	}
}
