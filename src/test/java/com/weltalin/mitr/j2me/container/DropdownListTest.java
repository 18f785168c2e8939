package com.weltalin.mitr.j2me.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.ScreenNavigator;
import com.weltalin.mitr.j2me.ui.Bootstrap;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

public class DropdownListTest {
	private static Mobilet page;

	private static ScreenManager start() throws Exception {
		MIDlet m = Emu.start("com.weltalin.mitr.j2me.midlet.MainMidlet", "StartApp", "InputExample", "cw", "176", "ch", "220");
		assertTrue("example page shown", Emu.waitFor(() -> current() != null && current().screen != null
				&& current().screen.getWidget("colour") != null, 10000));
		page = current();
		Emu.paint();
		return page.screen;
	}

	private static void key(int code) throws Exception {
		Emu.key(code);
		Thread.sleep(300);
		Emu.paint();
		Emu.paint();
	}

	private static Mobilet current() {
		try {
			java.lang.reflect.Field f = ScreenNavigator.class.getDeclaredField("next");
			f.setAccessible(true);
			AppEngine e = Bootstrap.engine == null ? null : (AppEngine) f.get(Bootstrap.engine);
			return e == null || e.pageLoader == null ? null : e.pageLoader.currentMobilet;
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Test
	public void explore() throws Exception {
		ScreenManager s = start();
		System.out.println("focused " + s.getFocused());
		key(-2);
		System.out.println("focused " + s.getFocused());
		DropdownList d = (DropdownList) s.getWidget("colour");
		System.out.println("same " + (d == s.getFocused()));
		key(-5);
		System.out.println("open " + d.open+ " ud " + d.getUserData());
		key(-2);
		System.out.println("open " + d.open+ " ud " + d.getUserData());
		key(-5);
		System.out.println("open " + d.open + " ud " + d.getUserData());
		System.out.println("shown " + ((WrappedText) s.getWidget("shown")).getText());
	}
}
