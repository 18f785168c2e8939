package com.weltalin.mitr.j2me.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.dispatch.serial.MitrBinary;
import com.weltalin.mitr.j2me.dispatch.serial.MitrHashtable;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

import stubserver.StubServer;

/**
 * The page stack as MobiletManager keeps it: a page opened by name from the current one, found in
 * /MobiletMapping.txt or, when unmapped, asked of the server (kind 11) while the hold screen shows.
 */
public class PageStackTest {
	/**
	 * Set by each start(), so Emu.ended() checks the MIDlet of the current test.
	 */
	private static MIDlet midlet;
	private StubServer server;

	@After
	public void stopServer() throws Exception {
		// The server is closed after every test, so its port and threads do not carry over to the
		// next test.
		if (server != null) {
			server.close();
		}
	}

	/** Starts the MIDlet with battleships as the first page and returns the running engine. */
	private static MobiletManager start(String... jad) throws Exception {
		midlet = Emu.startApp("battleships", jad);
		assertTrue("first page shown", Emu.waitFor(() -> Emu.page() != null, 10000));
		return Emu.pages();
	}

	@Test
	public void mappedPageOpensOverItsParentAndClosingReturnsToIt() throws Exception {
		MobiletManager pages = start();
		Mobilet first = pages.currentMobilet;
		assertEquals("battleships.GameLauncher", first.getClass().getName());

		Mobilet child = Emu.onEventThread(() -> {
			// The page is opened on the event thread, as page actions run. currentMobilet is read
			// in the same step, before later events can change it.
			first.openPage("InputExample", new MitrString(""));
			return pages.currentMobilet;
		});
		assertEquals("examples.InputExample", child.getClass().getName());
		assertSame(first, child.getParent());
		assertSame(child, pages.getMobiletByName("InputExample"));

		Emu.onEventThread(() -> child.closePage());
		assertSame(first, pages.currentMobilet);
		assertNull(pages.getMobiletByName("InputExample"));
		// removeChild() returns null here because closePage() already detached the child.
		assertNull("no longer a child of its parent", first.removeChild(child));
		assertFalse(Emu.ended(midlet));
	}

	@Test
	public void unmappedPageIsAskedOfTheServerUnderTheHoldScreenThenStored() throws Exception {
		// A copy of the sample folder, so whatever the server records stays out of the checkout.
		server = new StubServer(Emu.sample(), 0, 0);
		MobiletManager pages = start(Emu.server(server.httpPort()));
		Mobilet first = pages.currentMobilet;
		assertEquals("battleships", first.pageName);
		Mobilet hold = pages.getMobiletByName("holdscreen");
		assertNotNull(hold);

		Mobilet shown = Emu.onEventThread(() -> {
			first.openPage("welcome", null);
			return pages.currentMobilet;
		});
		// The hold screen stands over the page until the server answers.
		assertSame("hold screen over the page", hold, shown);
		assertSame(first, hold.getParent());

		assertTrue("kind-11 request naming the page", Emu.waitFor(() -> server.service().requests().stream()
				.anyMatch(r -> r.endsWith(" owner=-1 battleships  \"welcome\"")), 10000));
		assertTrue("hold screen ends", Emu.waitFor(() -> pages.currentMobilet == first, 10000));
		assertEquals("3", pages.getVersion("welcome"));
		assertNotNull(first.host.storage.readBytes("welcome", "code", false));
		// The code is stored, but with no class mapped for "welcome" nothing is loaded.
		assertNull("no class mapped: not loaded", pages.getMobiletByName("welcome"));

		Emu.onEventThread(() -> {
			first.openPage("welcome", null);
			return null;
		});
		// After storing version "3", the request for the same page carries owner=3.
		assertTrue("a second request sends the stored version", Emu.waitFor(() -> server.service().requests()
				.stream().anyMatch(r -> r.endsWith(" owner=3 battleships  \"welcome\"")), 10000));
		assertTrue("hold screen ends again", Emu.waitFor(() -> pages.currentMobilet == first, 10000));
		assertFalse(Emu.ended(midlet));
	}

	/** A page update from the server (kind 11, label "update") that applies is not marked failed (status 3). */
	@Test
	public void appliedUpdateLeavesThePageNotFailed() throws Exception {
		MobiletManager pages = start();
		update(pages, "welcome", new MitrHashtable(), new MitrHashtable());
		// Entry slot 7 is the status: 0 after an update that applied, 3 if it failed.
		assertEquals(0, ((MitrInteger) pages.findEntry("welcome").get(7)).getValue());
	}

	/** An update with new code and a newer store version keeps the new code. */
	@Test
	public void updateWithNewStoreVersionKeepsItsCode() throws Exception {
		MobiletManager pages = start();
		MitrHashtable headers = new MitrHashtable();
		headers.setEntry("codestatus", new MitrInteger(1));
		// The same binary encoding as in MitrObjectTest, whose content is 1, 2, 3.
		headers.setEntry("code", MitrObject.decode(new byte[] { 7, 0, 4, 'c', 'o', 'd', 'e', 0, 0, 0, 2, 0, 0, 0, 0, 0, 3, 1, 2, 3 }, null));
		headers.setEntry("compatibleactiveversion", new MitrInteger(1));
		update(pages, "welcome", headers, new MitrHashtable());
		assertArrayEquals(new byte[] { 1, 2, 3 }, pages.context.storage.readBytes("welcome", "code", false));
	}

	/** With JAD usr=1 a page that has its own service_url is sent to the JAD's secure server. */
	@Test
	public void secureModeSendsAPageWithAServiceUrlToTheSecureServer() throws Exception {
		MobiletManager pages = start("usr", "1", "SecureServerUrl", "https://127.0.0.1:8443", "ServerContext", "/mitr");
		MitrHashtable props = new MitrHashtable();
		props.setEntry("service_url", new MitrString("http://127.0.0.1:9090/other"));
		update(pages, "welcome", new MitrHashtable(), props);
		// The result is SecureServerUrl plus ServerContext; the page's own service_url is not
		// used.
		assertEquals("https://127.0.0.1:8443/mitr", pages.context.runtime.profile.resolveUrl(new Packet(10, "welcome")));
	}

	/** The server's update of a page, [headers, page headers], taken in on the event thread as its answers are. */
	private static void update(MobiletManager pages, String page, MitrHashtable headers, MitrHashtable props) throws Exception {
		// The update is addressed to the first mobilet, with child [page name, ""].
		Packet p = new Packet(11, MobiletManager.firstMobiletName);
		p.text = "update";
		MitrVector child = new MitrVector();
		child.add(new MitrString(page));
		child.add(new MitrString(""));
		p.child = child;
		MitrVector data = new MitrVector();
		data.add(headers);
		data.add(props);
		p.extra = data.encode(null);
		// length has to equal the byte count of extra.
		p.length = p.extra.length;
		Emu.onEventThread(() -> {
			// The packet is queued and the queue is drained in the same step, so the update is
			// applied before onEventThread returns and the assertions that follow see it.
			pages.context.runtime.enqueue(p);
			pages.context.runtime.consumeEvents();
		});
	}
}
