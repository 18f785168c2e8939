package com.weltalin.mitr.cache;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;

import com.weltalin.mitr.emu.Emu;

/** Drawing through Painter and SpriteImage on the emulated device's images. */
public class PainterTest {

	@Test
	public void drawingAfterAnOffscreenPassGoesToTheScreenAgain() throws Exception {
		// The emulated device is set up before any image is made.
		Emu.device();
		SpriteImage screen = SpriteImage.createBlank(20, 20);
		Painter p = screen.createGraphics();
		// An empty offscreen pass; the fill below must still reach the screen image.
		p.beginOffscreen(4, 4);
		p.endOffscreen();
		p.setColor(0xff0000);
		p.fillRect(0, 0, 20, 20);
		assertEquals(0xff0000, Emu.pixel(screen.jbImg, 10, 10));
	}

	@Test
	public void anImageIsDecodedFromItsOffsetInTheBuffer() throws Exception {
		Emu.device();
		byte[] png;
		try (InputStream in = PainterTest.class.getResourceAsStream("/placeholder.png")) {
			png = in.readAllBytes();
		}
		// Three leading bytes put the PNG at offset 3. The image decoded from there must match the
		// one decoded from offset 0.
		byte[] buffer = new byte[png.length + 3];
		System.arraycopy(png, 0, buffer, 3, png.length);
		SpriteImage image = SpriteImage.fromBytes(buffer, 3, png.length);
		SpriteImage plain = SpriteImage.fromBytes(png, 0, png.length);
		assertEquals(plain.getWidth(), image.getWidth());
		assertEquals(plain.getHeight(), image.getHeight());
	}
}
