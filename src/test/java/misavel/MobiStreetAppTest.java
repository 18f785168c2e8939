package misavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.MobiletManager;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

/**
 * MobiStreet as the first mobilet and the hold screen (JAD StartApp=MobiStreet, HoldScreen=MobiStreet): it opens
 * the page named by MartLeader and closes, ending the program, when the user comes back from it.
 */
public class MobiStreetAppTest {
	private MIDlet midlet;

	private MobiletManager start(String... jad) throws Exception {
		// The HoldScreen pair is added after the given JAD pairs.
		midlet = Emu.startApp("MobiStreet", Emu.join(jad, "HoldScreen", "MobiStreet"));
		assertTrue("started", Emu.waitFor(() -> Emu.page() != null, 10000));
		return Emu.pages();
	}

	@Test
	public void opensItsMartLeaderPageAndClosesWhenThatPageCloses() throws Exception {
		// MartLeader names the page that MobiStreet opens.
		MobiletManager pages = start("MartLeader", "battleships");
		Mobilet game = pages.currentMobilet;
		assertEquals("battleships", game.pageName);
		Mobilet street = pages.getMobiletByName("MobiStreet");
		assertEquals(MobiStreetApp.class, street.getClass());
		assertSame(street, game.getParent());
		// The engine is kept now, and its log is read after the program has ended.
		AppEngine engine = Emu.engine();

		// Closing the page returns to MobiStreet, its parent, which closes and ends the program.
		Emu.onEventThread(() -> game.closePage());
		assertTrue("program ended", Emu.waitFor(() -> Emu.ended(midlet), 5000));
		String log = log(engine);
		assertTrue(log, log.indexOf("MobiStreet app installed") >= 0);
		assertTrue(log, log.indexOf("MobiStreet destroyed") >= 0);
	}

	@Test
	public void itsLoadingScreenCancelsThePageRequest() throws Exception {
		// a server that takes the request and never answers
		try (Emu.SilentServer silent = new Emu.SilentServer()) {
			// With no MartLeader pair, the default page stock is requested.
			MobiletManager pages = start(Emu.server(silent.port()));
			Mobilet street = pages.currentMobilet;
			assertEquals(MobiStreetApp.class, street.getClass());
			assertTrue("MartLeader (default stock) asked of the server", Emu.waitFor(() -> silent.held.size() > 0, 10000));
			// listener is a private field read by reflection. Its scene must be MobiStreet's own
			// screen.
			assertSame("MobiStreet's loading screen shows", street.screen, ((LoadingScreen) Emu.field(street, "listener")).scene);

			Emu.key(-7); // the cancel label of /MobiStreet/stringfile.txt, on the right soft key
			assertTrue("request cancelled, MobiStreet closed", Emu.waitFor(() -> Emu.ended(midlet), 5000));
		}
	}

	/** The monitor's log: the lines the program wrote (Mobilet.logMessage). */
	private static String log(AppEngine engine) {
		MitrVector history = engine.logger.getHistory();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < history.size(); i++) {
			text.append(history.get(i)).append('\n');
		}
		return text.toString();
	}
}
