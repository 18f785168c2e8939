package com.weltalin.mitr.menu;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import com.weltalin.mitr.cache.EventRouter;
import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.MobiletManager;

import stubserver.StubServer;

/**
 * The debug monitor: `*` held for 15 seconds opens it (JAD pls=1 only); its options send what MonitorLogger
 * gathered to the server as kind-10 requests; Back returns to the page under it.
 */
public class DebugMonitorTest {
	private StubServer server;
	private File folder;

	@After
	public void stopServer() throws Exception {
		// server stays null if start never ran, and then there is nothing to clean up.
		if (server != null) {
			server.close();
			// The log is deleted first, because File.delete does not remove a folder that still
			// holds files.
			new File(folder, "recorded.log").delete();
			folder.delete();
		}
	}

	private MobiletManager start(String... jad) throws Exception {
		// an empty folder: the stand-in only records what the monitor sends (recorded.log)
		folder = Files.createTempDirectory("mitr-monitor").toFile();
		// The port is read back with httpPort() below rather than fixed.
		server = new StubServer(folder, 0, 0);
		Emu.startApp("battleships", Emu.server(server.httpPort(), jad));
		assertTrue("first page shown", Emu.waitFor(() -> Emu.page() != null, 10000));
		return Emu.pages();
	}

	/** `*` pressed, held for 15 seconds (its press time set back, not waited for), repeated and released. */
	private static void holdStar(MobiletManager pages) throws Exception {
		EventRouter router = pages.context.connection;
		Emu.keyPressed('*');
		// Waits until the router has noted the press, so there is a press time to shift.
		assertTrue("* pressed", Emu.waitFor(() -> ((Number) Emu.field(router, "lastKeyTime")).longValue() != 0, 5000));
		Field pressed = EventRouter.class.getDeclaredField("lastKeyTime");
		pressed.setAccessible(true);
		// The press time is moved 15001 ms back, just past 15 seconds, so the repeat counts as a
		// long hold without waiting.
		pressed.setLong(router, pressed.getLong(router) - 15001);
		Emu.keyRepeated('*');
		assertTrue("* repeated", Emu.waitFor(() -> ((Number) Emu.field(router, "lastKeyCode")).intValue() == 310, 5000));
		Emu.keyReleased('*');
	}

	/** Waits for the stand-in server to record a kind-10 request "logservice <label> ..." and returns it. */
	private String recorded(String label) throws Exception {
		// The trailing space keeps one label from matching a longer label that starts the same
		// way.
		String prefix = "service logservice " + label + " ";
		assertTrue(label + " reached the server", Emu.waitFor(() -> server.service().recorded().stream()
				.anyMatch(l -> l.startsWith(prefix)), 10000));
		return server.service().recorded().stream().filter(l -> l.startsWith(prefix)).findFirst().get();
	}

	@Test
	public void heldStarOpensTheMonitorWhoseOptionsSendItsDataToTheServer() throws Exception {
		MobiletManager pages = start("pls", "1");
		Mobilet page = pages.currentMobilet;

		holdStar(pages);
		assertTrue("monitor opened", Emu.waitFor(() -> pages.currentMobilet.pageName.equals("DebugMonitor"), 5000));
		Mobilet monitor = pages.currentMobilet;
		assertSame("over the page", page, monitor.getParent());
		assertTrue("its options shown", Emu.waitFor(() -> monitor.screen.getFocused() != null, 5000));

		Emu.key(-5); // fire on the first option: the log
		String dump = recorded("dump");
		assertTrue("the page's figures: " + dump, dump.indexOf("\"battleships\"=[") >= 0);
		// After sending, the monitor must be on top again before the next key.
		assertTrue("back on the monitor", Emu.waitFor(() -> pages.currentMobilet == monitor, 5000));

		Emu.key(-2); // down to the second option: the record store
		Emu.key(-5);
		String snapshot = recorded("storesnapshot");
		assertTrue("the stores: " + snapshot, snapshot.indexOf("\"UserData\"={") >= 0);
		assertTrue("back on the monitor", Emu.waitFor(() -> pages.currentMobilet == monitor, 5000));

		Emu.key(-7); // Back
		assertTrue("monitor closed", Emu.waitFor(() -> pages.currentMobilet == page, 5000));
		assertNull(pages.getMobiletByName("DebugMonitor"));
	}

	@Test
	public void heldStarDoesNothingWithoutPls() throws Exception {
		// No JAD pairs are given, so pls is unset.
		MobiletManager pages = start();
		Mobilet page = pages.currentMobilet;

		holdStar(pages);
		// There is nothing to wait for, so a short pause gives the monitor time to appear if it
		// wrongly would.
		Thread.sleep(300);
		assertNull(pages.getMobiletByName("DebugMonitor"));
		assertSame(page, pages.currentMobilet);
	}
}
