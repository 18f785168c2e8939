package com.weltalin.mitr.j2me.ui.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.ui.ScreenManager;

/**
 * The text field of the README's example page (examples.InputExample, sentence case, at most 20
 * characters), typed into with the device's number keys.
 */
public class TextEditorTest {
	/**
	 * The right soft key, which acts as Delete in this field.
	 */
	private static final int RIGHT_SOFT = -7;

	private static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			// Each character is sent as its own key code.
			Emu.keyFrame(keys.charAt(i));
		}
	}

	@Test
	public void multiTapStarDeleteAndMaxLength() throws Exception {
		ScreenManager screen = Emu.startExample("name");
		TextEditor name = (TextEditor) screen.getWidget("name");
		assertEquals(name, Emu.focus(screen));

		type("22"); // a quick second press of 2 turns a into b; sentence case starts with a capital
		type("3");
		assertEquals("Bd", name.getText());
		type("*3"); // * switches to capitals
		assertEquals("BdD", name.getText());
		Emu.keyFrame(RIGHT_SOFT); // the Delete soft key
		assertEquals("Bd", name.getText());

		type("232323232323232323232323"); // 24 more characters into a field of 20, in capitals
		// Alternating 2 and 3 never repeats a key, so nothing multi-taps. 2 letters plus 18 fill
		// the 20, and the last 6 presses are dropped.
		assertEquals("BdADADADADADADADADAD", name.getText());
	}
}
