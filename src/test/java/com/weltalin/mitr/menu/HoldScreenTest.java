package com.weltalin.mitr.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.MobiletManager;

/**
 * The hold screen (GameApp's "holdscreen" channel: HoldScreen and its LoadingScreen) while a page is asked of
 * the server.
 */
public class HoldScreenTest {

	@Test
	public void cancelOnTheHoldScreenCancelsTheRequest() throws Exception {
		// a server that takes the request and never answers: the request stays under way until cancelled
		try (Emu.SilentServer silent = new Emu.SilentServer()) {
			Emu.startApp("battleships", Emu.server(silent.port()));
			assertTrue("first page shown", Emu.waitFor(() -> Emu.page() != null, 10000));
			MobiletManager pages = Emu.pages();
			Mobilet first = pages.currentMobilet;
			// The hold screen already exists under its channel name before any request.
			Mobilet hold = pages.getMobiletByName("holdscreen");
			assertEquals(HoldScreen.class, hold.getClass());

			Emu.onEventThread(() -> first.openPage("stock", null));
			// The hold screen is on top as soon as openPage returns on the event thread.
			assertSame("hold screen over the page", hold, pages.currentMobilet);
			// Cancel is pressed only once the server holds the request, so it hits a request under
			// way.
			assertTrue("request under way", Emu.waitFor(() -> silent.held.size() > 0, 10000));

			Emu.key(-7); // the right soft key: Cancel
			assertTrue("back on the page", Emu.waitFor(() -> pages.currentMobilet == first, 5000));
			// "-1" is what getVersion gives for a page that has nothing stored.
			assertEquals("nothing stored for the page", "-1", pages.getVersion("stock"));
			assertFalse("a cancelled request shows no error", first.screen.alert.opened);
		}
	}
}
