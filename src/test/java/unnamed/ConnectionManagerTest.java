package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.MobiletManager;
import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrBinary;
import com.weltalin.mitr.j2me.dispatch.serial.MitrHashtable;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

import stubserver.StubServer;

/**
 * Requests from the program's own ConnectionManager to the stand-in server on loopback, over each
 * transport the JAD can choose, and the answers landing in the request's Packet.
 */
public class ConnectionManagerTest {

	@Test
	public void pageRequestAnsweredOverEachTransportAndLogged() throws Exception {
		File folder = Emu.sample();
		try (StubServer server = new StubServer(folder, 0, 0)) {
			Emu.startApp("battleships", Emu.server(server.httpPort(), "tcp", "127.0.0.1:" + server.tcpPort(), "LogURL",
					"http://127.0.0.1:" + server.httpPort() + "/log"));
			assertTrue(Emu.waitFor(() -> Emu.engine() != null && Emu.engine().runtime != null, 10000));
			AppEngine engine = Emu.engine();
			ConnectionManager connections = engine.runtime.sender;
			byte[] code = Files.readAllBytes(new File(folder, "pages/welcome/code.bin").toPath());

			// JAD ct: HttpConnection, socket HTTP (chunked), persistent TCP, auto (with JAD tcp: a probe picks TCP)
			int[] modes = { 0, 2, 4, 1 };
			String[] seenAs = { "http ", "http-chunked ", "tcp ", "tcp " };
			for (int i = 0; i < modes.length; i++) {
				connections.setMode(modes[i], null);
				String transport = seenAs[i];
				long sent = server.service().requests().stream()
						.filter(r -> r.startsWith(transport) && r.endsWith("\"welcome\"")).count();
				Packet p = pageRequest("welcome");
				connections.enqueue(p);
				assertTrue("answer over ct " + modes[i], Emu.waitFor(() -> p.endTime != 0, 10000));
				assertEquals(0, p.type);
				MitrVector data = (MitrVector) MitrObject.decode(p.extra, null);
				assertArrayEquals(code, ((MitrBinary) data.get(0)).getContent());
				assertEquals("3", ((MitrHashtable) data.get(1)).getEntry("version").toString());
				assertEquals(sent + 1, server.service().requests().stream()
						.filter(r -> r.startsWith(transport) && r.endsWith("\"welcome\"")).count());
			}
			assertTrue("ct 1: the cancel probe over TCP and HTTP", Emu.waitFor(() -> server.service().requests().stream()
					.filter(r -> r.contains(" data cancel")).map(r -> r.substring(0, 4)).distinct().count() == 2, 5000));
			assertTrue("user id assigned by the server adopted", connections.userId > 1000);

			// resources: the image's bytes, or the service error status for one the server lacks; one the
			// server marks .tofile comes with status 2 and is written to the device's file system (FileStore)
			new File(folder, "res/welcome/logo.png.tofile").createNewFile();
			byte[] logo = Files.readAllBytes(new File(folder, "res/welcome/logo.png").toPath());
			Packet image = imageRequest("welcome", "logo.png");
			Packet missing = imageRequest("welcome", "nosuch.png");
			connections.enqueue(image);
			connections.enqueue(missing);
			assertTrue(Emu.waitFor(() -> image.endTime != 0 && missing.endTime != 0, 10000));
			assertArrayEquals(logo, image.extra);
			assertEquals(2, image.type);
			File written = new File(Emu.fileSystem, "c/welcome/logo.png");
			assertTrue("status-2 resource written to a file", Emu.waitFor(() -> written.length() == logo.length, 5000));
			assertArrayEquals(logo, Files.readAllBytes(written.toPath()));
			assertEquals("service error status", -6, missing.type);
			assertNull(missing.extra);

			assertTrue("packet log posted to LogURL", Emu.waitFor(() -> server.service().recorded().stream()
					.anyMatch(r -> r.startsWith("log ")), 8000));
		}
	}

	@Test
	public void legacyModeSendsTheRequestsQueuedWhileItsConnectionsAreBusy() throws Exception {
		try (StubServer server = new StubServer(Emu.sample(), 0, 0)) {
			// JAD ct 16: HTTP, at most two connections, one request each
			Emu.startApp("battleships", Emu.server(server.httpPort(), "ct", "16"));
			assertTrue(Emu.waitFor(() -> Emu.engine() != null && Emu.engine().runtime != null, 10000));
			ConnectionManager connections = Emu.engine().runtime.sender;
			Packet[] requests = new Packet[4];
			for (int i = 0; i < requests.length; i++) {
				requests[i] = pageRequest("welcome");
				connections.enqueue(requests[i]);
			}
			for (int i = 0; i < requests.length; i++) {
				Packet p = requests[i];
				assertTrue("answer to request " + i, Emu.waitFor(() -> p.endTime != 0, 10000));
				assertEquals(0, p.type);
			}
		} finally {
			Field legacy = ConnectionManager.class.getDeclaredField("legacyMode");
			legacy.setAccessible(true);
			legacy.setBoolean(null, false);
			ConnectionManager.setMaxConnections(4);
		}
	}

	/** A LogURL post that the collector refuses keeps its messages, and they reach it on a later send. */
	@Test
	public void logMessagesOfARefusedPostAreSentLater() throws Exception {
		Emu.device();
		File folder = Files.createTempDirectory("mitr-log").toFile();
		try (StubServer server = new StubServer(folder, 0, 0);
				ServerSocket busy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			AtomicInteger refused = new AtomicInteger();
			Thread refuser = new Thread(() -> { // answers every post with 503
				try {
					while (true) {
						Socket s = busy.accept();
						try (s) {
							s.setSoTimeout(5000);
							InputStream in = s.getInputStream();
							int b, tail = 0;
							while ((b = in.read()) >= 0 && (tail = tail << 8 | b) != 0x0d0a0d0a) { // to the headers' end
							}
							s.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
									.getBytes(StandardCharsets.US_ASCII));
							refused.incrementAndGet();
							while (in.read() >= 0) { // until the client closes
							}
						} catch (IOException e) {
						}
					}
				} catch (Exception closed) {
				}
			});
			refuser.setDaemon(true);
			refuser.start();
			MessageSender sender = new MessageSender("http://127.0.0.1:" + busy.getLocalPort() + "/log");
			MitrVector message = new MitrVector();
			message.add(new MitrString("first"));
			sender.enqueue(message);
			assertTrue("post refused", Emu.waitFor(() -> refused.get() > 0, 8000));
			sender.url = "http://127.0.0.1:" + server.httpPort() + "/log";
			assertTrue("message posted after all", Emu.waitFor(() -> server.service().recorded().stream()
					.anyMatch(r -> r.startsWith("log ") && r.contains("first")), 10000));
		}
	}

	private static Packet pageRequest(String page) {
		Packet p = new Packet(11, MobiletManager.firstMobiletName);
		p.child = new MitrString(page);
		p.count = 1;
		return p;
	}

	private static Packet imageRequest(String group, String name) {
		Packet p = new Packet(60, group);
		p.text = "res";
		p.child = new MitrString(name);
		p.count = 1;
		return p;
	}
}
