package com.weltalin.mitr.j2me.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

/**
 * The choice field of the README's example page (examples.InputExample), driven by device keys:
 * fire opens it, down moves the highlight, fire picks (event 64 to the page), Cancel keeps the old pick;
 * with the pointer, a tap opens it and a tap on a row picks that row.
 */
public class DropdownListTest {
	private static final int DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

	@Test
	public void fireOpensDownMovesFirePicksAndCancelKeepsThePick() throws Exception {
		ScreenManager screen = Emu.startExample("colour");
		DropdownList colour = (DropdownList) screen.getWidget("colour");
		WrappedText shown = (WrappedText) screen.getWidget("shown");
		Emu.keyFrame(DOWN);
		assertEquals(colour, Emu.focus(screen));

		Emu.keyFrame(FIRE);
		assertTrue("open", colour.open);
		Emu.keyFrame(DOWN);
		Emu.keyFrame(RIGHT_SOFT); // Cancel
		assertFalse(colour.open);
		assertEquals("0", colour.getUserData().toString());
		assertEquals("no pick reported", " ", shown.getText());

		Emu.keyFrame(FIRE);
		Emu.keyFrame(DOWN);
		Emu.keyFrame(FIRE);
		assertFalse(colour.open);
		assertEquals("1", colour.getUserData().toString());
		assertTrue(shown.getText(), shown.getText().endsWith("Picked: Green"));
	}

	@Test
	public void aTapOpensTheListAndATapOnARowPicksIt() throws Exception {
		ScreenManager screen = Emu.startExample("colour");
		DropdownList colour = (DropdownList) screen.getWidget("colour");
		Emu.tapFrame(50, 30); // the field, below the text field
		assertTrue("open", colour.open);
		Emu.tapFrame(50, 90); // the third row of the list that opened below it
		assertFalse(colour.open);
		assertEquals("2", colour.getUserData().toString());
	}
}
