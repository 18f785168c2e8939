package com.weltalin.mitr.j2me.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.core.Mobilet;

public class MainMidletTest {
	static final String MIDLET = "com.weltalin.mitr.j2me.midlet.MainMidlet";

	static AppEngine engine(MIDlet midlet) {
		try {
			Field f = BaseMidlet.class.getDeclaredField("mobiletManager");
			f.setAccessible(true);
			return (AppEngine) f.get(midlet);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void explore() throws Exception {
		MIDlet midlet = Emu.start(MIDLET, "StartApp", "battleships", "cw", "176", "ch", "220");
		assertTrue(Emu.waitFor(() -> engine(midlet) != null && engine(midlet).getCurrentPage() != null, 10000));
		Mobilet page = engine(midlet).getCurrentPage();
		Vector<String> fired = new Vector<>();
		DefaultHandler h = new DefaultHandler() {
			public int onText(String m) { fired.add(m); return 15278; }
		};
		page.setListener(h);
		long t0 = System.currentTimeMillis();
		page.sendRequest(h, "fire", 100, 1, false);
		System.out.println("without paint: " + Emu.waitFor(() -> fired.size() > 0, 3000) + " " + (System.currentTimeMillis() - t0));
		System.out.println(fired);
	}
}
