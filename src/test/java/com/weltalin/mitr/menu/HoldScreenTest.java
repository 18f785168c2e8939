package com.weltalin.mitr.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.MobiletManager;
import com.weltalin.mitr.j2me.midlet.BaseMidlet;

/**
 * The hold screen (GameApp's "holdscreen" channel: HoldScreen and its LoadingScreen) while a page is asked of
 * the server.
 */
public class HoldScreenTest {

	@Test
	public void cancelOnTheHoldScreenCancelsTheRequest() throws Exception {
		// a server that takes the request and never answers: the request stays under way until cancelled
		List<Socket> held = new Vector<Socket>();
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			Thread acceptor = new Thread(() -> {
				try {
					while (true) {
						held.add(silent.accept());
					}
				} catch (Exception closed) {
				}
			});
			acceptor.setDaemon(true);
			acceptor.start();

			MIDlet midlet = Emu.start("com.weltalin.mitr.j2me.midlet.MainMidlet", "StartApp", "battleships", "cw",
					"176", "ch", "220", "ServerUrl", "http://127.0.0.1:" + silent.getLocalPort(), "ServerContext", "/mitr");
			assertTrue("first page shown", Emu.waitFor(() -> pages(midlet) != null && pages(midlet).currentMobilet != null, 10000));
			MobiletManager pages = pages(midlet);
			Mobilet first = pages.currentMobilet;
			Mobilet hold = pages.getMobiletByName("holdscreen");
			assertEquals(HoldScreen.class, hold.getClass());

			onEventThread(midlet, () -> first.openPage("stock", null));
			assertSame("hold screen over the page", hold, pages.currentMobilet);
			assertTrue("request under way", Emu.waitFor(() -> held.size() > 0, 10000));

			Emu.key(-7); // the right soft key: Cancel
			assertTrue("back on the page", Emu.waitFor(() -> pages.currentMobilet == first, 5000));
			assertEquals("nothing stored for the page", "-1", pages.getVersion("stock"));
			assertFalse("a cancelled request shows no error", first.screen.alert.opened);
		} finally {
			for (Socket s : held) {
				s.close();
			}
		}
	}

	static MobiletManager pages(MIDlet midlet) {
		try {
			Field f = BaseMidlet.class.getDeclaredField("mobiletManager");
			f.setAccessible(true);
			AppEngine engine = (AppEngine) f.get(midlet);
			return engine == null ? null : engine.pageLoader;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the step on the event thread, as a key would, so that it does not race the engine's painting. */
	static void onEventThread(MIDlet midlet, Runnable step) throws Exception {
		CompletableFuture<Void> done = new CompletableFuture<Void>();
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				step.run();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		done.get(10, TimeUnit.SECONDS);
	}
}
