package com.weltalin.mitr.j2me.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.weltalin.mitr.cache.GameCanvas;
import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.SplashScreen;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

/**
 * The start as MicroEmulator runs it from a JAD: MainMidlet, the splash, the engine and the first
 * mobilet named by StartApp (battleships, through /MobiletMapping.txt); its timers, error recovery
 * and exit.
 */
public class MainMidletTest {
	private MIDlet midlet;

	/** Starts the MIDlet as the battleships JAD does and returns its first page once started. */
	private Mobilet start() throws Exception {
		// The JAD points to port 8080 on loopback; these tests start no server there.
		midlet = Emu.startApp("battleships", Emu.server(8080));
		assertTrue("first page started", Emu.waitFor(() -> Emu.page() != null, 10000));
		return Emu.page();
	}

	/** Waits for the engine that replaces the crashed one to show its alert, and returns its page. */
	private static Mobilet restartedWithAlert(AppEngine crashed) throws Exception {
		assertTrue("engine restarted", Emu.waitFor(() -> {
			AppEngine now = Emu.engine();
			// The crashed engine can still report its page, so only a different engine counts.
			Mobilet shown = now == null || now == crashed ? null : now.getCurrentPage();
			return shown != null && shown.screen != null && shown.screen.alert != null && shown.screen.alert.opened;
		}, 10000));
		return Emu.engine().getCurrentPage();
	}

	/** A page callback recording the timers that fire (onText), and throwing when asked to. */
	static class Recorder extends DefaultHandler {
		final List<String> fired = new Vector<String>();
		RuntimeException toThrow;

		public int onText(String name) {
			fired.add(name);
			if (toThrow != null) {
				throw toThrow;
			}
			return 15278;
		}
	}

	@Test
	public void startDrawsTheMappedFirstMobilet() throws Exception {
		Mobilet first = start();
		assertEquals("battleships.GameLauncher", first.getClass().getName());
		assertEquals("battleships", first.pageName);
		// the canvas now paints the page, no longer the white splash (/splashscreen.config)
		assertNotEquals(0xFFFFFF, Emu.pixel(Emu.paint(), 0, 0));
	}

	@Test
	public void timerFiresAndCancelledTimerDoesNot() throws Exception {
		Mobilet page = start();
		Recorder timers = new Recorder();
		Emu.onEventThread(() -> {
			page.setListener(timers);
			// The second timer is cancelled by submit() before its 300 fires, so only "fires"
			// should be recorded.
			page.scheduleTimer(timers, "fires", 100, 1, false);
			page.scheduleTimer(timers, "cancelled", 300, 1, false);
			page.submit("cancelled");
		});
		assertTrue("timer fired", Emu.waitFor(() -> timers.fired.size() > 0, 5000));
		// This sleep lets the cancelled timer's 300 pass well before the list is checked.
		Thread.sleep(600);
		assertEquals("[fires]", timers.fired.toString());
	}

	@Test
	public void exceptionInMobiletRestartsTheEngineWithItsMessage() throws Exception {
		Mobilet page = start();
		AppEngine crashed = Emu.engine();
		Recorder failing = new Recorder();
		failing.toThrow = new RuntimeException("boom");
		Emu.onEventThread(() -> {
			page.setListener(failing);
			// The listener throws when its timer fires; the exception on the event thread is what
			// restarts the engine.
			page.scheduleTimer(failing, "fails", 50, 1, false);
		});
		Mobilet restarted = restartedWithAlert(crashed);
		assertNotSame(page, restarted);
		assertEquals("battleships", restarted.pageName);
		String shown = ((WrappedText) Emu.field(restarted.screen.alert, "bodyLabel")).getText();
		assertTrue(shown, shown.indexOf("boom") >= 0);
	}

	@Test
	public void exceptionInLayoutRestartsTheEngineWithItsMessage() throws Exception {
		Mobilet page = start();
		AppEngine crashed = Emu.engine();
		Emu.onEventThread(() -> {
			page.setListener(new DefaultHandler() {
				public int onReset() {
					throw new RuntimeException("boom");
				}
			});
			// The same size as the canvas, so only the failing onReset differs.
			page.layout(176, 220); // as a size change of the display does
		});
		Mobilet restarted = restartedWithAlert(crashed);
		String shown = ((WrappedText) Emu.field(restarted.screen.alert, "bodyLabel")).getText();
		// The message names the page and the stage where the exception arose, along with its text.
		assertTrue(shown, shown.indexOf("battleships#Layout#") >= 0 && shown.indexOf("boom") >= 0);
	}

	@Test
	public void splashTicksAtTheTimeGapOfItsConfig() throws Exception {
		start();
		SplashScreen splash = new SplashScreen();
		Hashtable<String, String> config = new Hashtable<String, String>();
		// Ticks 3000 ms apart; frames taken at about 300 and 1800 ms both come before the first
		// tick.
		config.put("progtimegap", "3000");
		// config is private and read by initialize(), so it is set before that call.
		Field f = SplashScreen.class.getDeclaredField("config");
		f.setAccessible(true);
		f.set(splash, config);
		GameCanvas canvas = new GameCanvas();
		canvas.setScreen(splash);
		splash.setCanvas(canvas);
		Emu.onEventThread(() -> {
			Display.getDisplay(midlet).setCurrent(canvas);
			splash.initialize();
		});
		Thread.sleep(300);
		Object shown = Emu.field(splash, "frame");
		Thread.sleep(1500);
		// The progress ticker is stopped before the assertion, so it does not run into later
		// tests.
		splash.stopProgress();
		assertEquals("no tick before 3 s", shown, Emu.field(splash, "frame"));
	}

	@Test
	public void closingTheLastPageEndsTheMidlet() throws Exception {
		Mobilet page = start();
		// The first page is the only one, so closing it ends the MIDlet.
		Emu.onEventThread(() -> page.closePage());
		assertTrue("MIDlet ended", Emu.waitFor(() -> Emu.ended(midlet), 5000));
	}
}
