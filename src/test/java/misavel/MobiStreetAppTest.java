package misavel;

import static org.junit.Assert.assertEquals;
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
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.midlet.BaseMidlet;

/**
 * MobiStreet as the first mobilet and the hold screen (JAD StartApp=MobiStreet, HoldScreen=MobiStreet): it opens
 * the page named by MartLeader and closes, ending the program, when the user comes back from it.
 */
public class MobiStreetAppTest {
	private MIDlet midlet;

	private MobiletManager start(String... jad) throws Exception {
		String[] keys = new String[jad.length + 8];
		System.arraycopy(new String[] { "StartApp", "MobiStreet", "HoldScreen", "MobiStreet", "cw", "176", "ch", "220" },
				0, keys, 0, 8);
		System.arraycopy(jad, 0, keys, 8, jad.length);
		midlet = Emu.start("com.weltalin.mitr.j2me.midlet.MainMidlet", keys);
		assertTrue("started", Emu.waitFor(() -> engine() != null && engine().pageLoader.currentMobilet != null, 10000));
		return engine().pageLoader;
	}

	private AppEngine engine() {
		try {
			Field f = BaseMidlet.class.getDeclaredField("mobiletManager");
			f.setAccessible(true);
			return (AppEngine) f.get(midlet);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void opensItsMartLeaderPageAndClosesWhenThatPageCloses() throws Exception {
		MobiletManager pages = start("MartLeader", "battleships");
		Mobilet game = pages.currentMobilet;
		assertEquals("battleships", game.pageName);
		Mobilet street = pages.getMobiletByName("MobiStreet");
		assertEquals(MobiStreetApp.class, street.getClass());
		assertSame(street, game.getParent());
		AppEngine engine = engine();

		CompletableFuture<Void> closed = new CompletableFuture<Void>();
		Display.getDisplay(midlet).callSerially(() -> {
			game.closePage();
			closed.complete(null);
		});
		closed.get(10, TimeUnit.SECONDS);
		assertTrue("program ended", Emu.waitFor(() -> Emu.ended(midlet), 5000));
		String log = log(engine);
		assertTrue(log, log.indexOf("MobiStreet app installed") >= 0);
		assertTrue(log, log.indexOf("MobiStreet destroyed") >= 0);
	}

	@Test
	public void itsLoadingScreenCancelsThePageRequest() throws Exception {
		// a server that takes the request and never answers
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

			MobiletManager pages = start("ServerUrl", "http://127.0.0.1:" + silent.getLocalPort(), "ServerContext", "/mitr");
			Mobilet street = pages.currentMobilet;
			assertEquals(MobiStreetApp.class, street.getClass());
			assertTrue("MartLeader (default stock) asked of the server", Emu.waitFor(() -> held.size() > 0, 10000));
			assertSame("MobiStreet's loading screen shows", street.screen, ((LoadingScreen) listener(street)).scene);

			Emu.key(-7); // the cancel label of /MobiStreet/stringfile.txt, on the right soft key
			assertTrue("request cancelled, MobiStreet closed", Emu.waitFor(() -> Emu.ended(midlet), 5000));
		} finally {
			for (Socket s : held) {
				s.close();
			}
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

	private static Object listener(Mobilet page) throws ReflectiveOperationException {
		Field f = Mobilet.class.getDeclaredField("listener");
		f.setAccessible(true);
		return f.get(page);
	}
}
