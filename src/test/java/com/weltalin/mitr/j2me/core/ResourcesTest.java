package com.weltalin.mitr.j2me.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.widget.ImageHolder;

import stubserver.StubServer;

/**
 * Images and bundled resources as the engine finds them: ResourceLoader (local or server, in the
 * order of the request's mode), CacheManager (the images a page holds) and ResourceStore's
 * fallback to the text files in the JAR.
 */
public class ResourcesTest {

	private static AppEngine start(String... jad) throws Exception {
		Emu.startApp("battleships", jad);
		assertTrue("first page shown", Emu.waitFor(() -> Emu.page() != null, 10000));
		// Null if the MIDlet never set its engine.
		return Emu.engine();
	}

	@Test
	public void serverFirstImageTheServerLacksIsLoadedFromTheJar() throws Exception {
		try (StubServer server = new StubServer(Emu.sample(), 0, 0)) {
			AppEngine engine = start(Emu.server(server.httpPort()));
			ImageHolder holder = new ImageHolder("battleships", "help.png");
			Emu.onEventThread(() -> {
				engine.requestImage(holder, "battleships", "help.png", false, 3);
				// requestImage() only queues the request; without this call the loader waits for a
				// paint.
				engine.flushPending(); // wakes the loader, as a paint that asked for images does
			});
			// The sample server lacks help.png, so the server is asked before the JAR fallback.
			assertTrue("asked of the server first", Emu.waitFor(() -> server.service().requests().stream()
					.anyMatch(r -> r.endsWith(" battleships res \"help.png\"")), 10000));
			assertTrue("then the bundled /battleships/help.png", Emu.waitFor(holder::hasComponent, 10000));
		}
	}

	@Test
	public void closingAPageTakesItsImagesOutOfTheCache() throws Exception {
		MIDlet midlet = Emu.startApp("battleships");
		assertTrue(Emu.waitFor(() -> Emu.page() != null, 10000));
		Mobilet page = Emu.page();
		Emu.frame();
		int[] sizes = Emu.onEventThread(() -> {
			int held = 0;
			// Read on the event thread, so no load or paint changes the cache while it is counted.
			// held is the pixel area, width x height, of every image in the cache.
			for (Object h : ((Hashtable<?, ?>) Emu.field(CacheManager.instance, "loadedEntries")).keySet()) {
				held += ((ImageHolder) h).getWidth() * ((ImageHolder) h).getHeight();
			}
			int before = CacheManager.currentCacheSize;
			page.closePage();
			return new int[] { held, before, CacheManager.currentCacheSize };
		});
		// The page is the only one, so closing it ends the MIDlet.
		assertTrue(Emu.waitFor(() -> Emu.ended(midlet), 5000));
		assertTrue("the menu's images counted", sizes[0] > 0);
		assertTrue(((Hashtable<?, ?>) Emu.field(CacheManager.instance, "loadedEntries")).isEmpty());
		// The size falls by exactly the area held. For example, 50000 before with 30000 held
		// leaves 20000.
		assertEquals(sizes[1] - sizes[0], sizes[2]);
	}

	@Test
	public void textFileOfTheEmptyGroupFoundInItsHeadersFolder() throws Exception {
		AppEngine engine = start();
		// A fresh table that maps the empty group to the holdscreen folder, where strings.txt is
		// looked up.
		engine.imageLoader.headers = new Hashtable();
		engine.imageLoader.headers.put("", "holdscreen");
		MitrVector strings = (MitrVector) engine.storage.loadEntry("", "strings.txt");
		assertNotNull("/holdscreen/strings.txt", strings);
		assertEquals("Loading ...", strings.get(0).toString());
	}
}
