package com.weltalin.mitr.j2me.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

/**
 * The choice field of the README's example page (examples.InputExample), driven by device keys:
 * fire opens it, down moves the highlight, fire picks (event 64 to the page), Cancel keeps the old pick;
 * with the pointer, a tap opens it and a tap on a row picks that row.
 */
public class DropdownListTest {
	/**
	 * Device key codes delivered through DisplayAccess; the test uses RIGHT_SOFT as Cancel.
	 */
	private static final int DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

	@Test
	public void fireOpensDownMovesFirePicksAndCancelKeepsThePick() throws Exception {
		ScreenManager screen = Emu.startExample("colour");
		DropdownList colour = (DropdownList) screen.getWidget("colour");
		WrappedText shown = (WrappedText) screen.getWidget("shown");
		// From the text field that has focus first, one DOWN moves focus to the choice field.
		Emu.keyFrame(DOWN);
		assertEquals(colour, Emu.focus(screen));

		Emu.keyFrame(FIRE);
		assertTrue("open", colour.open);
		Emu.keyFrame(DOWN);
		Emu.keyFrame(RIGHT_SOFT); // Cancel
		assertFalse(colour.open);
		// The user data is the picked index as text, so "0" means the first option is still
		// picked.
		assertEquals("0", colour.getUserData().toString());
		// The page's text is still its single space, because no event 64 reached it.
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
		// Rows are 20 high below the field, from y 40: (90 - 40) / 20 = 2, the third row.
		Emu.tapFrame(50, 90); // the third row of the list that opened below it
		assertFalse(colour.open);
		assertEquals("2", colour.getUserData().toString());
	}

	@Test
	public void withACellSizeBelowTheFieldHeightATapPicksTheRowDrawnUnderIt() throws Exception {
		ScreenManager screen = Emu.startExample("colour");
		DropdownList colour = (DropdownList) screen.getWidget("colour");
		// cellSize is static and shared by every list in the JVM, so it is restored in finally.
		int cellSize = DropdownList.cellSize;
		DropdownList.cellSize = 10; // rows are drawn at the field's height, 20
		try {
			Emu.tapFrame(50, 30);
			assertTrue("open", colour.open);
			// With cellSize 10 rows stay 20 high: (70 - 40) / 20 = 1, index 1.
			Emu.tapFrame(50, 70); // the second row, 60-80
			assertFalse(colour.open);
			assertEquals("1", colour.getUserData().toString());
		} finally {
			DropdownList.cellSize = cellSize;
		}
	}

	@Test
	public void aDragFromTheTopRowToTheLastRowPicksTheLastRow() throws Exception {
		ScreenManager screen = Emu.startExample("colour");
		DropdownList colour = (DropdownList) screen.getWidget("colour");
		Emu.tapFrame(50, 30);
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// The whole gesture runs in one event-thread step, so no other event falls between its
		// parts. paint() is called directly, because frame() would wait on this same thread.
		Emu.onEventThread(() -> { // one frame between the drag and the release
			display.pointerPressed(50, 50); // Red, the highlighted top row
			display.pointerDragged(50, 90); // Blue, the last row
			Emu.paint();
			display.pointerReleased(50, 90);
			return null;
		});
		Emu.frame();
		assertFalse(colour.open);
		assertEquals("2", colour.getUserData().toString());
	}

	@Test
	public void aLetterTypedInTheOpenListShowsAndHighlightsTheOptionFarBelow() throws Exception {
		ScreenManager screen = Emu.startExample("colour");
		DropdownList colour = (DropdownList) screen.getWidget("colour");
		// Options after Red, Green and Blue: Cyan 3, Magenta 4, Yellow 5, Black 6, White 7. The
		// pick below is expected to be "7".
		MitrVector options = (MitrVector) Emu.field(colour, "options");
		String[] more = { "Cyan", "Magenta", "Yellow", "Black", "White" };
		for (int i = 0; i < more.length; i++) {
			options.add(new MitrString(more[i]));
		}
		Emu.keyFrame(DOWN);
		Emu.keyFrame(FIRE);
		Emu.keyFrame('9'); // w
		WrappedText[] rows = (WrappedText[]) Emu.field(colour, "optionItems");
		String highlighted = null;
		// If more than one row were focused, the last one would win.
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].focused) {
				highlighted = rows[i].getText();
			}
		}
		assertEquals("White", highlighted);
		Emu.keyFrame(FIRE);
		assertEquals("7", colour.getUserData().toString());
	}
}
