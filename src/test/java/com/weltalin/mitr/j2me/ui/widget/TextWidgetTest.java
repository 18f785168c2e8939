package com.weltalin.mitr.j2me.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.core.CacheManager;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.ScreenManager;

/**
 * The image widget (TextWidget) in the running example (examples.InputExample): its size and style on
 * a page, and how it takes its image from the cache (CacheManager, group "components").
 */
public class TextWidgetTest {
	private static final int GREEN = 0x00ff00;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Started once, so the event thread and the image cache exist for every test.
		Emu.startExample("name");
	}

	@Test
	public void chosenSizeAndStyleAreLaidOutAndPainted() throws Exception {
		LayoutState style = new LayoutState((byte) 0);
		style.fillColor = GREEN;
		TextWidget icon = new TextWidget(40, 30, style, "seventy.png", "components");
		Emu.onEventThread(() -> {
			ScreenManager screen = new ScreenManager();
			screen.addWidget(icon);
			Emu.page().setScreen(screen);
		});
		Image img = Emu.frame();
		assertEquals(40, icon.width);
		assertEquals(30, icon.height);
		// (2, 2) lies inside the 40 by 30 widget at the top-left of the page.
		assertEquals("its background", GREEN, Emu.pixel(img, 2, 2));
	}

	@Test
	public void cachingTurnedOffLooksTheImageUpWithoutLoadingIt() throws Exception {
		TextWidget icon = new TextWidget("components", "warning.png", true);
		// Caching is turned off before measure, so measuring must leave no entry in the cache.
		icon.markCached(false);
		Emu.onEventThread(() -> icon.measure(50));
		assertNull(CacheManager.instance.getEntry("components", "warning.png", 0));
	}

	@Test
	public void reloadWithStateOneDropsTheCachedImage() throws Exception {
		TextWidget icon = new TextWidget("components", "question.png", true);
		Emu.onEventThread(() -> icon.measure(50));
		// Checked first, so the null after reload shows that reload removed the entry.
		assertNotNull(CacheManager.instance.getEntry("components", "question.png", 0));
		Emu.onEventThread(() -> icon.reload(1));
		assertNull(CacheManager.instance.getEntry("components", "question.png", 0));
	}
}
