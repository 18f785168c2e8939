/*
 * Wraps a MIDP Image that is built from encoded bytes, from a bundled resource or as a blank
 * mutable buffer, and hands out Painter wrappers around its Graphics. A static initializer loads
 * the shared component images when the class is first used, and any image that fails to load stays
 * null.
 */
package com.weltalin.mitr.cache;

import com.weltalin.mitr.io.ResourceLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {

	Image jbImg;

	public static SpriteImage ddImage = null;
	public static SpriteImage ddAltImage = null;
	public static SpriteImage placeholderImage = null;
	public static SpriteImage aeroboxUpImage = null;
	public static SpriteImage aeroboxDownImage = null;
	public static SpriteImage boxImage = null;



	static {
		loadImages();
	}

	/**
	 * Any Exception from reading or decoding the resource yields null instead of propagating, so
	 * one bad file does not stop the remaining loads.
	 */
	private static SpriteImage loadImage(String name) {
		try {
			byte[] imgArray = ResourceLoader.load(name);
			return fromBytes(imgArray, 0, imgArray.length);
		}
		catch(Exception ex) {
			return null;
		}
	}

    public static void loadImages() {
        ddImage = loadImage("/components/dd.png");
        ddAltImage = loadImage("/components/dd1.png");
        placeholderImage = loadImage("/placeholder.png");
        aeroboxUpImage = loadImage("/components/aerobox-up.png");
        aeroboxDownImage = loadImage("/components/aerobox-down.png");
        boxImage = loadImage("/components/box.png");
        loadImage("/components/zero.png");
        loadImage("/components/twenty.png");
        loadImage("/components/seventy.png");
    }

    public final int getWidth() {
        return jbImg.getWidth();
    }

    public final int getHeight() {
        return jbImg.getHeight();
    }


	public static SpriteImage fromBytes(byte[] in, int offset, int length) {
		Image im = Image.createImage(in, offset, length);
		SpriteImage si = new SpriteImage();
		si.jbImg = im;
		return si;
	}

	public static SpriteImage createBlank(int width,int height) {
		SpriteImage si = new SpriteImage();
		si.jbImg = Image.createImage(width,height);
        return si;
    }

	/**
	 * getGraphics works only on mutable images, such as those from createBlank; for an immutable
	 * image built by fromBytes, MIDP throws IllegalStateException.
	 */
	public final Painter createGraphics() {
        Graphics g = jbImg.getGraphics();
        return new Painter(g);
    }
}
