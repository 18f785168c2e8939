package com.weltalin.mitr.j2me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.container.ScrollMenu;
import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.widget.MessageDialog;
import com.weltalin.mitr.j2me.ui.widget.Widget;

/**
 * A page of plain boxes shown by the running mobilet and driven by device keys and taps:
 * row A|B (50% each), C (100% wide, 25% high), D placed by setClip; soft-key bar "Back".
 */
public class ScreenManagerTest {
	/**
	 * Negative device key codes for the arrows, fire and both soft keys. handleKey(-1) below is
	 * the UP code given directly.
	 */
	private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static final int RED = 0xff0000, ORANGE = 0xff8000, GREEN = 0x00ff00, BLUE = 0x0000ff, BLACK = 0x000000;

	/** The page's listener: builds the page when shown, records what the page reports. */
	static final class Boxes extends DefaultHandler {
		final Mobilet page;
		final ScreenManager screen = new ScreenManager();
		final List<String> events = new ArrayList<String>();
		Container a, b, c, d;
		Image firstFrame;

		Boxes(Mobilet page) {
			this.page = page;
		}

		public void onFinish() {
			// A negative size is a percentage. On the 176-pixel screen, -50 gives 88 wide, so a
			// and b share the first row.
			a = box(-50, 40, 1, RED, ORANGE, "a");
			b = box(-50, 40, 3, GREEN, ORANGE, "b");
			// -25 high is a quarter of the view above the soft-key bar, not of the full 220-pixel
			// screen.
			c = box(-100, -25, 3, BLUE, ORANGE, "c");
			d = box(20, 20, 0, BLACK, BLACK, "d");
			// setClip places d at 50% of 176, which is x 88, and at y 100, outside the row flow.
			d.setClip(-50, 100);
			screen.addWidget(a);
			screen.addWidget(b);
			screen.addWidget(c);
			screen.addWidget(d);
			screen.addWidget(new ScrollMenu(null, "Back"));
			// The screen is set only after every widget is added, so the first frame shows the
			// whole page.
			page.setScreen(screen);
		}

		public void onEvent(String tag, int type, Widget source) {
			events.add(tag + ":" + type);
		}

		public void onMessage(String command) {
			events.add(command);
		}
	}

	private static Container box(int w, int h, int mode, int colour, int focusedColour, String tag) {
		LayoutState s = new LayoutState((byte) 0);
		s.fillColor = colour;
		s.borderColor = focusedColour;
		Container box = new Container(w, h, mode, s, null, tag);
		box.setFlags(8);
		return box;
	}

	@BeforeClass
	public static void startProgram() throws Exception {
		Emu.startApp("InputExample");
		assertTrue("first page shown", Emu.waitFor(() -> Emu.page() != null && Emu.page().screen != null, 10000));
	}

	/** Shows a new Boxes page on the current mobilet and returns it with its first frame. */
	private static Boxes show() throws Exception {
		// setListener runs on the event thread, where the page is built. The frame is taken only
		// after onFinish has added the widgets.
		Boxes boxes = Emu.onEventThread(() -> {
			Boxes p = new Boxes(Emu.page());
			Emu.page().setListener(p);
			return p;
		});
		boxes.firstFrame = Emu.frame();
		// Fails if onFinish did not run or the page kept another screen.
		assertEquals(boxes.screen, Emu.page().screen);
		return boxes;
	}

	@Test
	public void pageIsLaidOutInRowsPercentagesAndClipPlacesAndPainted() throws Exception {
		Boxes p = show();
		Image img = p.firstFrame;
		ScreenManager s = p.screen;
		int menuHeight = s.menu.height;
		assertTrue("soft-key bar has a height", menuHeight > 0 && menuHeight < 60);
		assertEquals(176, s.menu.width);
		// The view is the 220-pixel screen less the bar. With a 20-pixel bar it is 200, so c is 50
		// high.
		int viewHeight = 220 - menuHeight;
		assertEquals(viewHeight, s.getRoot().height);

		assertBox(p.a, 0, 0, 88, 40);
		assertBox(p.b, 88, 0, 88, 40);
		// c starts at y 40, below the 40-pixel row of a and b.
		assertBox(p.c, 0, 40, 176, viewHeight * 25 / 100);
		assertBox(p.d, 88, 100, 20, 20);

		assertEquals("first focusable gets the focus", p.a, Emu.focus(s));
		// The middle of a (44, 20) shows the focused colour, not its fill RED.
		assertEquals("focused colour", ORANGE, Emu.pixel(img, 44, 20));
		assertEquals(GREEN, Emu.pixel(img, 130, 20));
		// 40 plus an eighth of the view is half-way down c, whose height is a quarter of the view.
		assertEquals(BLUE, Emu.pixel(img, 20, 40 + viewHeight / 8));
		assertEquals(BLACK, Emu.pixel(img, 98, 110));
		// Below c and left of d, where nothing is placed.
		assertEquals("page background", 0xffffff, Emu.pixel(img, 20, 180));
	}

	private static void assertBox(Widget w, int x, int y, int width, int height) {
		assertEquals(w.tag + " x", x, w.posX);
		assertEquals(w.tag + " y", y, w.posY);
		assertEquals(w.tag + " width", width, w.width);
		assertEquals(w.tag + " height", height, w.height);
	}

	@Test
	public void arrowKeysMoveTheFocusAndFireReportsTheFocusedWidget() throws Exception {
		Boxes p = show();
		// DOWN goes to the next row (c), not to b beside a. UP then returns to a.
		Emu.keyFrame(DOWN);
		assertEquals(p.c, Emu.focus(p.screen));
		Emu.keyFrame(UP);
		assertEquals(p.a, Emu.focus(p.screen));
		Image img = Emu.keyFrame(RIGHT);
		assertEquals(p.b, Emu.focus(p.screen));
		assertEquals("focus drawn on B", ORANGE, Emu.pixel(img, 130, 20));
		assertEquals("A drawn unfocused", RED, Emu.pixel(img, 44, 20));
		Emu.keyFrame(FIRE);
		// Only FIRE reports: the arrow keys add no events. The entry reads tag b, type 8.
		assertEquals("[b:8]", p.events.toString());
	}

	@Test
	public void pageUpMovesTheFocusToTheFirstWidgetOfItsRow() throws Exception {
		Boxes p = show();
		// e and f, 50% each, form a further row, reached by the second DOWN.
		Container e = box(-50, 20, 1, GREEN, ORANGE, "e"), f = box(-50, 20, 1, BLUE, ORANGE, "f");
		Emu.onEventThread(() -> {
			p.screen.addWidget(e);
			p.screen.addWidget(f);
		});
		Emu.keyFrame(DOWN);
		Emu.keyFrame(DOWN);
		Emu.keyFrame(RIGHT);
		assertEquals(f, Emu.focus(p.screen));
		// From f, key -1 leaves the focus on e, the first widget of that row.
		Emu.onEventThread(() -> p.screen.handleKey(-1));
		assertEquals(e, Emu.focus(p.screen));
	}

	@Test
	public void aScreenTallerThanThePageKeepsTheScrollAtTheTop() throws Exception {
		Boxes p = show();
		int scroll = Emu.onEventThread(() -> {
			// The page's height now fits the screen with room to spare, so clampScroll must not
			// scroll.
			p.screen.setScreenSizeDirty(176, 260); // turned to a taller screen, the page not laid out again yet
			p.screen.clampScroll();
			int y = p.screen.scrollY;
			// The 220 size is restored so later tests see the normal screen.
			p.screen.setScreenSizeDirty(176, 220);
			return y;
		});
		assertEquals(0, scroll);
	}

	@Test
	public void aPageBuiltAgainWithoutItsSoftKeyBarIsPainted() throws Exception {
		Boxes p = show();
		Image img = Emu.onEventThread(() -> {
			p.screen.setMenu(new ScrollMenu(null, "Back"));
			// reset runs after setMenu, so the rebuilt page holds only the box added next and no
			// bar widget.
			p.screen.reset();
			p.screen.addWidget(box(-100, 40, 0, GREEN, GREEN, "e"));
			return Emu.paint();
		});
		assertEquals(GREEN, Emu.pixel(img, 44, 20));
	}

	@Test
	public void alertCoversThePageUntilItsSoftKeyDismissesIt() throws Exception {
		Boxes p = show();
		Image img = Emu.onEventThread(() -> {
			p.screen.showAlert("Out of cheese", true, null, 4, null, null);
			return Emu.paint();
		});
		assertTrue(p.screen.alert.opened);
		// The focused colour of a must not show through the alert.
		assertNotEquals("page hidden under the alert", ORANGE, Emu.pixel(img, 44, 20));
		img = Emu.keyFrame(DOWN);
		// DOWN is taken by the alert, so the page focus stays on a.
		assertEquals("keys go to the alert", p.a, Emu.focus(p.screen));

		// The right soft key closes the alert. The page is painted and takes keys again, with DOWN
		// reaching c as before.
		img = Emu.keyFrame(RIGHT_SOFT);
		assertFalse(p.screen.alert.opened);
		assertEquals("page shown again", ORANGE, Emu.pixel(img, 44, 20));
		Emu.keyFrame(DOWN);
		assertEquals(p.c, Emu.focus(p.screen));
	}

	@Test
	public void alertWithoutAStyleShowsWithTheDefaultOne() throws Exception {
		show();
		MessageDialog alert = Emu.onEventThread(() -> {
			MessageDialog d = new MessageDialog();
			// With no style, show must still open the dialog and give it a style.
			d.style = null;
			d.show("Saved");
			return d;
		});
		assertTrue(alert.opened);
		assertNotNull(alert.getStyle());
	}

	@Test
	public void tapOnTheSoftKeyBarOfAnAlertMovedRightPicksTheKeyByItsOwnMiddle() throws Exception {
		Boxes p = show();
		boolean open = Emu.onEventThread(() -> {
			p.screen.showAlert("Out of cheese", true, null, 4, null, null);
			Emu.paint();
			MessageDialog alert = p.screen.alert;
			alert.setPosition(40, alert.posY);
			// its middle is 40 + 176 / 2 = 128: a tap at 118 is the left soft key, which this alert has not
			alert.onPointerReleased(118, 215);
			return alert.opened;
		});
		assertTrue("left of the middle does not dismiss", open);
	}

	@Test
	public void tapFocusesAndFiresTheWidgetUnderIt() throws Exception {
		Boxes p = show();
		// Taps only work once the engine reports it is ready.
		assertTrue("pointer support", Bootstrap.engine.isReady());
		// (130, 20) is inside b, which spans x 88 to 176 and y 0 to 40.
		Emu.tapFrame(130, 20);
		assertEquals(p.b, Emu.focus(p.screen));
		assertEquals("[b:8]", p.events.toString());
	}

	/** A Boxes page whose soft-key bar has the options (<Select> of the focus,) One and More > (Two, Three). */
	private static Boxes showOptions() throws Exception {
		Boxes p = show();
		// The first string of each vector is its title. A nested vector is a sub-menu, here More
		// holding Two and Three.
		MitrVector more = new MitrVector();
		more.add(new MitrString("More"));
		more.add(new MitrString("Two"));
		more.add(new MitrString("Three"));
		MitrVector options = new MitrVector();
		options.add(new MitrString("Options"));
		options.add(new MitrString("One"));
		options.add(more);
		Emu.onEventThread(() -> p.screen.setMenu(new ScrollMenu(options, "Back")));
		// The bar is painted with its options before any key is sent.
		Emu.frame();
		return p;
	}

	/** Opens the options, moves down to More and opens its sub-menu; the sub-menu shown. */
	private static Object openMore(Boxes p) throws Exception {
		Emu.keyFrame(LEFT_SOFT);
		assertTrue("options open", p.screen.menu.selecting);
		// The first entry is Select of the focus, so two DOWNs reach More, past One. RIGHT then
		// opens its sub-menu.
		Emu.keyFrame(DOWN);
		Emu.keyFrame(DOWN);
		Emu.keyFrame(RIGHT);
		// Two levels of the private subMenu field: the options list, then the More list inside it.
		Object more = Emu.field(Emu.field(p.screen.menu, "subMenu"), "subMenu");
		assertTrue("sub-menu shown", more != null);
		return more;
	}

	@Test
	public void anOpenSubMenuAsksForAFullPaint() throws Exception {
		Boxes p = showOptions();
		openMore(p);
		assertTrue(p.screen.needsFullPaint);
	}

	@Test
	public void aTapOnTheBottomEdgeOfASubMenuClosesTheOptions() throws Exception {
		Boxes p = showOptions();
		Widget more = (Widget) openMore(p);
		Emu.tapFrame(more.posX + 5, more.posY); // the row below its last item
		assertFalse("options closed", p.screen.menu.selecting);
	}

	@Test
	public void optionsClosedBySelectAndOpenedAgainStartAtTheTop() throws Exception {
		Boxes p = showOptions();
		// primaryFlag is static, so it is reset in finally to keep other tests on the default.
		java.lang.reflect.Field primary = KeyCodes.class.getDeclaredField("primaryFlag");
		primary.setAccessible(true);
		primary.setBoolean(null, true); // the select soft key closes the options
		try {
			Emu.keyFrame(LEFT_SOFT);
			Emu.keyFrame(DOWN);
			Emu.keyFrame(DOWN); // More
			Emu.keyFrame(LEFT_SOFT);
			assertFalse("options closed", p.screen.menu.selecting);
		} finally {
			primary.setBoolean(null, false);
		}
		Emu.keyFrame(LEFT_SOFT);
		// A single DOWN reaches One only if the reopened options start at the top and not at More.
		Emu.keyFrame(DOWN); // One
		Emu.keyFrame(FIRE);
		assertEquals("[One]", p.events.toString());
	}
}
