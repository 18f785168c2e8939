package com.weltalin.mitr.j2me.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.ScreenNavigator;
import com.weltalin.mitr.j2me.ui.Bootstrap;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

/**
 * The choice field of the README's example page (examples.InputExample), driven by device keys:
 * fire opens it, down moves the highlight, fire picks (event 64 to the page), Cancel keeps the old pick;
 * with the pointer, a tap opens it and a tap on a row picks that row.
 */
public class DropdownListTest {
	private static final int DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

	private static MIDlet midlet;

	private static Mobilet page() throws ReflectiveOperationException {
		Field next = ScreenNavigator.class.getDeclaredField("next");
		next.setAccessible(true);
		AppEngine engine = Bootstrap.engine == null ? null : (AppEngine) next.get(Bootstrap.engine);
		return engine == null || engine.pageLoader == null ? null : engine.pageLoader.currentMobilet;
	}

	private static ScreenManager startExample() throws Exception {
		midlet = Emu.start("com.weltalin.mitr.j2me.midlet.MainMidlet", "StartApp", "InputExample", "cw", "176", "ch", "220");
		assertTrue("example page shown", Emu.waitFor(() -> {
			try {
				Mobilet p = page();
				return p != null && p.screen != null && p.screen.getWidget("colour") != null;
			} catch (ReflectiveOperationException e) {
				return false;
			}
		}, 10000));
		onEventThread(Emu::paint);
		return page().screen;
	}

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

	/** A key pressed and released, then the frame the device paints after it (it runs the page's events). */
	private static void key(int code) throws Exception {
		Emu.key(code);
		onEventThread(Emu::paint);
	}

	private static void tap(int x, int y) throws Exception {
		Emu.tap(x, y);
		onEventThread(Emu::paint);
	}

	@Test
	public void fireOpensDownMovesFirePicksAndCancelKeepsThePick() throws Exception {
		ScreenManager screen = startExample();
		DropdownList colour = (DropdownList) screen.getWidget("colour");
		WrappedText shown = (WrappedText) screen.getWidget("shown");
		key(DOWN);
		assertEquals(colour, screen.getFocused());

		key(FIRE);
		assertTrue("open", colour.open);
		key(DOWN);
		key(RIGHT_SOFT); // Cancel
		assertFalse(colour.open);
		assertEquals("0", colour.getUserData().toString());
		assertEquals("no pick reported", " ", shown.getText());

		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertFalse(colour.open);
		assertEquals("1", colour.getUserData().toString());
		assertTrue(shown.getText(), shown.getText().endsWith("Picked: Green"));
	}

	@Test
	public void aTapOpensTheListAndATapOnARowPicksIt() throws Exception {
		ScreenManager screen = startExample();
		DropdownList colour = (DropdownList) screen.getWidget("colour");
		tap(50, 30); // the field, below the text field
		assertTrue("open", colour.open);
		tap(50, 90); // the third row of the list that opened below it
		assertFalse(colour.open);
		assertEquals("2", colour.getUserData().toString());
	}
}
