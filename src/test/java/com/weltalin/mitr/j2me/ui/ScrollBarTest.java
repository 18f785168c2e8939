package com.weltalin.mitr.j2me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.weltalin.mitr.cache.Painter;
import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.container.Container;

/**
 * The touch scroll bar (track and thumb built from the images in /components) beside a page,
 * laid out and drawn on the event thread of the running example page as its screen does.
 */
public class ScrollBarTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		Emu.startApp("InputExample");
		assertTrue("first page shown", Emu.waitFor(() -> Emu.page() != null && Emu.page().screen != null, 10000));
	}

	/** A touch scroll bar at the right edge for a page of the given height, laid out. */
	private static ScrollBar bar(int pageHeight) {
		// The page only gives the bar a 400-pixel height to scroll over.
		Container page = new Container();
		page.setSize(176, pageHeight);
		ScrollBar bar = new ScrollBar(false, true);
		bar.setModel(page);
		// x 163 leaves the bar 13 pixels at the right edge of the 176-pixel screen.
		bar.setPosition(163, 0);
		bar.layout();
		return bar;
	}

	private static void draw(ScrollBar bar) {
		// An off-screen image the size of the 176 by 220 screen.
		bar.render(new Painter(Image.createImage(176, 220).getGraphics()));
	}

	private static Container canvas(ScrollBar bar, String name) {
		// The canvases are private fields read by reflection: upCanvas is the track, downCanvas
		// the thumb.
		return (Container) Emu.field(bar, name);
	}

	private static String lastImage(Container canvas) {
		// The last child is the image drawn on top, whose file name shows the pressed or unpressed
		// state.
		return (String) Emu.field(((Vector) canvas.children).lastElement(), "imageName");
	}

	@Test
	public void theTrackSpansTheBarBeforeAnyDrag() throws Exception {
		int[] heights = Emu.onEventThread(() -> {
			ScrollBar bar = bar(400);
			draw(bar);
			return new int[] { bar.height, canvas(bar, "upCanvas").height, canvas(bar, "topCanvas").height };
		});
		assertTrue("bar as tall as the view", heights[0] > 100);
		assertEquals("track", heights[0], heights[1]);
		assertTrue("middle line of the track " + heights[2], heights[2] > heights[0] / 2);
	}

	@Test
	public void drawingAgainDoesNotAddTheImagesAgain() throws Exception {
		int[] children = Emu.onEventThread(() -> {
			ScrollBar bar = bar(400);
			draw(bar);
			// Three draws must still leave three images in each canvas, not nine.
			draw(bar);
			draw(bar);
			return new int[] { canvas(bar, "upCanvas").children.size(), canvas(bar, "downCanvas").children.size() };
		});
		assertEquals("track: two ends and the line", 3, children[0]);
		assertEquals("thumb: two ends and the line", 3, children[1]);
	}

	@Test
	public void aThumbDraggedToTheEndOfATrackShorterThanItsMinimumStaysInTheTrack() throws Exception {
		int[] tops = Emu.onEventThread(() -> {
			ScrollBar bar = bar(400);
			bar.setListRange(100, 10, 100); // 100 pixels of list in a 10-pixel window, at its end
			bar.layout();
			draw(bar);
			return new int[] { bar.posY, canvas(bar, "downCanvas").posY };
		});
		assertTrue("thumb at " + tops[1] + ", track at " + tops[0], tops[1] >= tops[0]);
	}

	@Test
	public void releasingTheThumbOutsideTheBarDrawsItUnpressed() throws Exception {
		String[] images = Emu.onEventThread(() -> {
			ScrollBar bar = bar(400);
			draw(bar);
			// hitTest returns 1 on the thumb, which presses it. The next draw shows the pressed
			// image.
			assertEquals(1, bar.hitTest(bar.posX + 5, bar.posY + 10)); // on the thumb
			draw(bar);
			String pressed = lastImage(canvas(bar, "downCanvas"));
			// A release away from the bar returns 0, but the thumb must still be drawn unpressed.
			assertEquals(0, bar.onPointerReleased(20, 150)); // dragged off the bar
			draw(bar);
			return new String[] { pressed, lastImage(canvas(bar, "downCanvas")), lastImage(canvas(bar, "upCanvas")) };
		});
		assertEquals("bottom-2.png", images[0]);
		assertEquals("thumb", "bottom-1.png", images[1]);
		assertEquals("track", "bottom-3.png", images[2]);
	}
}
