package com.weltalin.mitr.j2me.ui.widget;

import static org.junit.Assert.assertEquals;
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

/**
 * The text field of the README's example page (examples.InputExample, sentence case, at most 20
 * characters), typed into with the device's number keys.
 */
public class TextEditorTest {
	private static final int RIGHT_SOFT = -7;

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
				return p != null && p.screen != null && p.screen.getWidget("name") != null;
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

	private static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			key(keys.charAt(i));
		}
	}

	@Test
	public void multiTapStarDeleteAndMaxLength() throws Exception {
		ScreenManager screen = startExample();
		TextEditor name = (TextEditor) screen.getWidget("name");
		assertEquals(name, screen.getFocused());

		type("22"); // a quick second press of 2 turns a into b; sentence case starts with a capital
		type("3");
		assertEquals("Bd", name.getText());
		type("*3"); // * switches to capitals
		assertEquals("BdD", name.getText());
		key(RIGHT_SOFT); // the Delete soft key
		assertEquals("Bd", name.getText());

		type("232323232323232323232323"); // 24 more characters into a field of 20, in capitals
		assertEquals("BdADADADADADADADADAD", name.getText());
	}
}
