package com.weltalin.mitr.emu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: MicroEmulator's headless device (176x220 default skin, RMS in memory), with the
 * MIDlet's classes loaded by the test's own class loader so that tests reach the program's objects.
 */
public final class Emu {

	private static Common common;

	private Emu() {
	}

	/** The emulated device, booted once per JVM: Image, Font, Canvas and RMS work after this. */
	public static synchronized Common device() {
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
		File jad = File.createTempFile("mitr", ".jad");
		jad.deleteOnExit();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
			w.write("MIDlet-1: mItr,," + midletClass + "\nMIDlet-Name: mItr\nMIDlet-Vendor: Weltalin\n"
					+ "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				w.write(keyValues[i] + ": " + keyValues[i + 1] + "\n");
			}
		}
		List<String> args = new ArrayList<String>();
		args.add("--propertiesjad");
		args.add(jad.getAbsolutePath());
		args.add(midletClass);
		if (common == null) {
			common = boot(args);
		} else {
			common.initParams(withDefaults(args), entry(), J2SEDevice.class);
		}
		common.initMIDlet(true);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** True once the MIDlet has ended (MicroEmulator then shows its launcher). */
	public static boolean ended(MIDlet midlet) {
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
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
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
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
	}

	/** Paints the current Canvas into an Image of its size, as the device would, and returns it. */
	public static Image paint() throws Exception {
		waitFor(() -> current() instanceof Canvas, 5000);
		Canvas c = (Canvas) current();
		Image img = Image.createImage(c.getWidth(), c.getHeight());
		Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(c, img.getGraphics());
		return img;
	}

	/** The 0xRRGGBB colour of one pixel. */
	public static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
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
			for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
				java.nio.file.Path target = to.resolve(from.relativize(f).toString());
				if (java.nio.file.Files.isDirectory(f)) {
					java.nio.file.Files.createDirectories(target);
				} else {
					java.nio.file.Files.copy(f, target);
				}
			}
		}
		return to.toFile();
	}

	/** Waits up to ms for the condition; returns whether it came true. */
	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	private static DeviceEntry entry() {
		return new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
	}

	private static List<String> withDefaults(List<String> args) {
		List<String> all = new ArrayList<String>();
		all.add("--usesystemclassloader");
		all.add("--rms");
		all.add("memory");
		all.addAll(args);
		return all;
	}

	private static Common boot(List<String> args) {
		try {
			Headless headless = new Headless();
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			Common c = (Common) f.get(headless);
			c.initParams(withDefaults(args), entry(), J2SEDevice.class);
			return c;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
