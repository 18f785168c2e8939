package com.weltalin.mitr.emu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import com.weltalin.mitr.j2me.core.AppEngine;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.MobiletManager;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.widget.Widget;

/**
 * Test harness: MicroEmulator's headless device (176x220 default skin, RMS in memory), with the
 * MIDlet's classes loaded by the test's own class loader so that tests reach the program's objects.
 */
public final class Emu {

	/**
	 * State shared by every test in the JVM; context is set only by boot(), so paint() needs
	 * device() or start() to have run first.
	 */
	private static Common common;
	private static EmulatorContext context;
	private static MIDlet midlet;
	/** The folder behind the device's file system (JSR-75 FileConnection): its one root "c/" is c/ in it. */
	public static File fileSystem;

	private Emu() {
	}

	/** The emulated device, booted once per JVM: Image, Font, Canvas and RMS work after this. */
	public static synchronized Common device() {
		// Booted with no MIDlet arguments; a later start() reuses this Common and does not boot
		// again.
		if (common == null) {
			common = boot(new ArrayList<String>());
		}
		return common;
	}

	/**
	 * Starts a MIDlet as MicroEmulator does from a JAD: keyValues are the JAD's settings
	 * ("StartApp", "battleships", ...). Returns the running MIDlet.
	 */
	public static synchronized MIDlet start(String midletClass, String... keyValues) throws Exception {
		// A new JAD for every start, so the keys of one test never reach the next.
		File jad = File.createTempFile("mitr", ".jad");
		jad.deleteOnExit();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
			w.write("MIDlet-1: mItr,," + midletClass + "\nMIDlet-Name: mItr\nMIDlet-Vendor: Weltalin\n"
					+ "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
			// Keys are read in pairs; with an odd count the last key has no value and is dropped.
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				w.write(keyValues[i] + ": " + keyValues[i + 1] + "\n");
			}
		}
		List<String> args = new ArrayList<String>();
		args.add("--propertiesjad");
		args.add(jad.getAbsolutePath());
		args.add(midletClass);
		// Only the first start boots; later starts reload the parameters on the same emulator,
		// which keeps the file system registered by boot().
		if (common == null) {
			common = boot(args);
		} else {
			common.initParams(withDefaults(args), entry(), J2SEDevice.class);
		}
		common.initMIDlet(true);
		// Taken from the bridge after initMIDlet; engine(), pages(), page() and onEventThread()
		// all read this field.
		midlet = MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	/** Starts MainMidlet as the project's JADs do (StartApp=app, canvas 176x220), with the given JAD keys added. */
	public static MIDlet startApp(String app, String... jad) throws Exception {
		return start("com.weltalin.mitr.j2me.midlet.MainMidlet",
				join(new String[] { "StartApp", app, "cw", "176", "ch", "220" }, jad));
	}

	/** Starts the README's example page (StartApp=InputExample); its screen once it shows the widget tagged so. */
	public static ScreenManager startExample(String widget) throws Exception {
		startApp("InputExample");
		// page() is read again on each call, so each part of the condition may see a newer page; a
		// throw while the page is being built counts as false.
		org.junit.Assert.assertTrue("example page shown", waitFor(() -> page() != null && page().screen != null
				&& page().screen.getWidget(widget) != null, 10000));
		// One painted frame, so the screen has been laid out before the test reads positions or
		// focus.
		frame();
		return page().screen;
	}

	/** The JAD keys of a server on loopback (ServerUrl http://127.0.0.1:port, ServerContext /mitr), then more. */
	public static String[] server(int port, String... more) {
		return join(new String[] { "ServerUrl", "http://127.0.0.1:" + port, "ServerContext", "/mitr" }, more);
	}

	/** Two lists of JAD keys as one. */
	public static String[] join(String[] keys, String... more) {
		// copyOf pads the tail with nulls, which the arraycopy then overwrites with more.
		String[] all = Arrays.copyOf(keys, keys.length + more.length);
		System.arraycopy(more, 0, all, keys.length, more.length);
		return all;
	}

	/** The engine (BaseMidlet.engine) of the MIDlet last started, or null while it has none. */
	public static AppEngine engine() {
		// Before any start, midlet is null and field() throws a NullPointerException; waitFor()
		// takes that as not yet.
		return (AppEngine) field(midlet, "engine");
	}

	/** The page stack (the engine's MappingLoader) of the MIDlet last started, or null while it has none. */
	public static MobiletManager pages() {
		AppEngine engine = engine();
		return engine == null ? null : engine.pageLoader;
	}

	/** The current page of the MIDlet last started, or null while it has none. */
	public static Mobilet page() {
		MobiletManager pages = pages();
		return pages == null ? null : pages.currentMobilet;
	}

	/** Runs the step on the event thread of the MIDlet last started, as keys, timers and paints run; its result. */
	public static <T> T onEventThread(Callable<T> step) throws Exception {
		CompletableFuture<T> done = new CompletableFuture<T>();
		// callSerially queues the step behind the key, timer and paint events already pending, so
		// it sees their effects. Calling this from the event thread itself would wait on itself
		// until the timeout.
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				// Throwable is caught so that a failure reaches the test as an ExecutionException.
				// Otherwise the future is never completed and the test waits out the timeout.
				done.complete(step.call());
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		// A blocked event thread ends in a TimeoutException after 20 s instead of hanging the
		// build.
		return done.get(20, TimeUnit.SECONDS);
	}

	/** Runs the step on the event thread of the MIDlet last started (see onEventThread(Callable)). */
	public static void onEventThread(Runnable step) throws Exception {
		onEventThread(() -> {
			step.run();
			return null;
		});
	}

	/** The current screen painted on the event thread (commands pending run first, as on the device). */
	public static Image frame() throws Exception {
		return onEventThread(Emu::paint);
	}

	/** The focused widget of a screen, read on the event thread, between two frames. */
	public static Widget focus(ScreenManager s) throws Exception {
		return onEventThread(() -> s.getFocused());
	}

	/** A key pressed and released, then the frame painted after it (see frame()). */
	public static Image keyFrame(int keyCode) throws Exception {
		key(keyCode);
		return frame();
	}

	/** A tap at x, y, then the frame painted after it (see frame()). */
	public static Image tapFrame(int x, int y) throws Exception {
		tap(x, y);
		return frame();
	}

	/** The value of a field of o, declared in its class or a superclass, whatever its access. */
	public static Object field(Object o, String name) {
		// The loop ends only by return or throw, walking up from the runtime class toward Object.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// This throws only once the topmost class also lacks the field.
				if (c.getSuperclass() == null) {
					throw new IllegalStateException(e);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A server on loopback that accepts connections and never answers: a request to it stays under way. */
	public static final class SilentServer implements AutoCloseable {
		/** The connections taken so far. */
		public final List<Socket> held = new Vector<Socket>();
		/**
		 * Port 0 takes any free port, backlog 50, bound to loopback only.
		 */
		private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));

		public SilentServer() throws IOException {
			Thread acceptor = new Thread(() -> {
				try {
					while (true) {
						// Vector's methods are synchronized, since this thread adds while the test
						// thread reads held.
						held.add(socket.accept());
					}
				} catch (Exception closed) {
				}
			});
			// A daemon thread, so a server left unclosed does not keep the JVM running.
			acceptor.setDaemon(true);
			acceptor.start();
		}

		/** The port it listens on. */
		public int port() {
			return socket.getLocalPort();
		}

		/** Stops accepting, then drops the connections held. */
		public void close() throws IOException {
			// Closing the listening socket first stops the acceptor before the held sockets are
			// walked.
			socket.close();
			for (Socket s : held) {
				s.close();
			}
		}
	}

	/** True once the MIDlet has ended (MicroEmulator then shows its launcher). */
	public static boolean ended(MIDlet midlet) {
		// This is an identity test: a later start() of another MIDlet also counts as ended.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	public static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A key pressed and released on the current screen, as the device delivers it. */
	public static void key(int keyCode) {
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	public static void keyPressed(int keyCode) {
		display().keyPressed(keyCode);
	}

	public static void keyRepeated(int keyCode) {
		display().keyRepeated(keyCode);
	}

	public static void keyReleased(int keyCode) {
		display().keyReleased(keyCode);
	}

	/** A tap (pointer pressed and released) at x, y of the current screen. */
	public static void tap(int x, int y) {
		DisplayAccess display = display();
		display.pointerPressed(x, y);
		display.pointerReleased(x, y);
	}

	/** A copy of what the device's screen shows once the current Canvas has serviced its repaints. */
	public static Image paint() throws Exception {
		// The result is ignored; if no Canvas shows within 5 s, the cast below throws
		// ClassCastException.
		waitFor(() -> current() instanceof Canvas, 5000);
		Canvas c = (Canvas) current();
		// serviceRepaints() paints synchronously, so the copy below holds this frame.
		c.repaint();
		c.serviceRepaints();
		// its pixels copied now: Image.createImage(Image) would read the live screen later, on demand
		Image screen = context.getDisplayComponent().getDisplayImage();
		int w = screen.getWidth(), h = screen.getHeight();
		// One int per pixel: 176 x 220 = 38720 with the default skin.
		int[] rgb = new int[w * h];
		screen.getRGB(rgb, 0, w, 0, 0, w, h);
		return Image.createRGBImage(rgb, w, h, false);
	}

	/** The 0xRRGGBB colour of one pixel. */
	public static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so an opaque white pixel compares as 0xFFFFFF.
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * A copy of the stand-in server's sample folder (stubs/server/sample) in a temporary folder,
	 * so that what the server records during a test stays out of the checkout.
	 */
	public static File sample() throws java.io.IOException {
		java.nio.file.Path from = new File("stubs/server/sample").toPath();
		java.nio.file.Path to = java.nio.file.Files.createTempDirectory("mitr-sample");
		try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(from)) {
			// walk() yields a folder before its contents, so each folder exists before files are
			// copied into it.
			for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
				java.nio.file.Path target = to.resolve(from.relativize(f).toString());
				if (java.nio.file.Files.isDirectory(f)) {
					java.nio.file.Files.createDirectories(target);
				} else {
					// Files.copy fails if the target exists; the fresh temporary folder holds
					// none.
					java.nio.file.Files.copy(f, target);
				}
			}
		}
		return to.toFile();
	}

	/**
	 * Waits up to ms for the condition; returns whether it came true. A condition that throws (it reads
	 * the program's state while the program is still building it) is not true yet.
	 */
	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The condition is tested before the deadline is checked, so it is tried at least once
		// even with ms 0.
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Polling every 20 ms.
			Thread.sleep(20);
		}
		return true;
	}

	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (RuntimeException notYet) {
			return false;
		}
	}

	private static DeviceEntry entry() {
		return new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
	}

	private static List<String> withDefaults(List<String> args) {
		List<String> all = new ArrayList<String>();
		// The defaults come first and the caller's arguments after them.
		all.add("--usesystemclassloader");
		all.add("--rms");
		all.add("memory");
		all.addAll(args);
		return all;
	}

	private static Common boot(List<String> args) {
		try {
			Headless headless = new Headless();
			// Headless keeps its emulator and context private, so they are read reflectively.
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			Common c = (Common) f.get(headless);
			f = Headless.class.getDeclaredField("context");
			f.setAccessible(true);
			context = (EmulatorContext) f.get(headless);
			c.initParams(withDefaults(args), entry(), J2SEDevice.class);
			// JSR-75 as MicroEmulator's --impl org.microemu.cldc.file.FileSystem, over a temporary folder
			fileSystem = java.nio.file.Files.createTempDirectory("mitr-files").toFile();
			new File(fileSystem, "c").mkdir();
			c.registerImplementation("org.microemu.cldc.file.FileSystem",
					java.util.Collections.singletonMap("fsRoot", fileSystem.getPath()), false);
			return c;
		} catch (ReflectiveOperationException | java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
