package com.weltalin.mitr.j2me.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.ActionEntry;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.SoftKeys;

/**
 * The multi-line label (WrappedText) laid out in the running example (examples.InputExample), on the
 * device's fonts: where its lines break and the height each line is given.
 */
public class WrappedTextTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		Emu.startExample("name");
	}

	private static LayoutState font(int size) {
		LayoutState style = new LayoutState((byte) 0);
		// The font size constant is stored in textColor, and the tests rely on that field choosing
		// the size of the text.
		style.textColor = size;
		return style;
	}

	private static int offset(WrappedText text, int line) {
		// Each entry is the Integer y offset of a line, so the gap between two entries is one
		// line's height.
		return ((Integer) text.pageOffsets.elementAt(line)).intValue();
	}

	@Test
	public void lineAfterATallerLineIsAsHighAsItsOwnFont() throws Exception {
		MitrVector lines = new MitrVector();
		// NEWLINE ends the title, so the small text starts on a line of its own.
		lines.add(new MitrString("Title" + SoftKeys.NEWLINE));
		lines.add(new MitrString("one two three four five six seven eight nine ten eleven twelve"));
		MitrVector styles = new MitrVector();
		styles.add(font(Font.SIZE_LARGE));
		styles.add(font(Font.SIZE_SMALL));
		WrappedText text = new WrappedText(lines, 100, 20, 2, null, null, "text", false, false, styles);
		Emu.onEventThread(() -> text.measure(100));
		int small = Font.getFont(0, 0, Font.SIZE_SMALL).getHeight();
		assertTrue("small text wraps", text.pageOffsets.size() >= 3);
		assertTrue(small < Font.getFont(0, 0, Font.SIZE_LARGE).getHeight());
		assertEquals(small + WrappedText.DEFAULT_SPACING, offset(text, 2) - offset(text, 1));
	}

	@Test
	public void wrapAtSpaceKeptOnBreaksBetweenWords() throws Exception {
		// The long word cannot fit in 60 pixels, so the break must fall at the space after "ab".
		WrappedText text = new WrappedText("ab abcdefghijklmnopqrstuvwxyz", -100, 20, 2, null, null, "text", true);
		text.disableSmartWrap(true, true);
		Emu.onEventThread(() -> text.measure(60));
		assertEquals("ab", ((ActionEntry) ((Vector) text.lineGroups.elementAt(0)).elementAt(0)).key);
	}

	@Test
	public void singlePageTurnedOffStopsLayoutAtTheEndOfTheView() throws Exception {
		StringBuffer words = new StringBuffer();
		// 200 words, far more than fit in a 20-pixel-high view.
		for (int i = 0; i < 200; i++) {
			words.append("word ");
		}
		String label = words.toString();
		WrappedText text = new WrappedText(label, -100, 20, 2, null, null, "text", true);
		text.setSinglePage(true);
		// Switched on and then off, so laying out must honour the later setting.
		text.setSinglePage(false);
		int[] lines = Emu.onEventThread(() -> {
			text.setSize(176, 20);
			text.layout();
			// countLines gives every line of the label, to compare with the lines actually laid
			// out.
			return new int[] { text.lineGroups.size(), WrappedText.countLines(label, text.style, text.drawW) };
		});
		assertTrue("laid out " + lines[0] + " of " + lines[1] + " lines", lines[0] < lines[1]);
	}
}
