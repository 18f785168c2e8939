/*
 * Wraps an LCDUI Graphics so that drawing calls go to the current target. That target is the
 * graphics given to the constructor, or a shared offscreen image between beginOffscreen and
 * endOffscreen. beginOffscreen keeps the original target and swaps in the image's graphics.
 * endOffscreen paints the image rotated 270 degrees onto the original and restores it. A second
 * begin before the matching end does not swap targets again.
 */
package com.weltalin.mitr.cache;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Painter {
	private Graphics graphics;
	private Graphics previousGraphics;

	/**
	 * Static, so every Painter shares one buffer. It is kept while the requested size matches and
	 * replaced when it does not.
	 */
	private static Image img;

	public Painter(Graphics g) {
		graphics = g;
	}

	public final int getTranslateX() {
		return graphics.getTranslateX();
	}

	public final int getTranslateY() {
		return graphics.getTranslateY();
	}

	public final void translate(int dx, int dy) {
		graphics.translate(dx, dy);
	}

	public final void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final int getClipHeight() {
		return graphics.getClipHeight();
	}

	public final int getClipWidth() {
		return graphics.getClipWidth();
	}

	public final int getClipX() {
		return graphics.getClipX();
	}

	public final int getClipY() {
		return graphics.getClipY();
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public final void clipRect(int x, int y, int width, int height) {
		graphics.clipRect(x, y, width, height);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * Draws a string anchored at its top left corner.
	 */
	public final void drawString(String str, int x, int y) {
		graphics.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int getColor() {
		return graphics.getColor();
	}

	public final void drawImage(SpriteImage image, int x, int y) {
		graphics.drawImage(image.jbImg, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void setFont(TextFont font) {
		graphics.setFont(font.font);
		return;
	}

	/**
	 * Begins the off screen rendering into a shared image buffer.
	 * 
	 * @param w
	 *            Width of the offset graphics buffer
	 * 
	 * @param h
	 *            Height of the offset graphics buffer
	 */
	public final void beginOffscreen(int w, int h) {
		// Allocates only on a size change. For example, beginOffscreen(100, 50) called twice
		// reuses the buffer, while a later (50, 100) creates a new one.
		if(null == img || img.getWidth() != w || img.getHeight() != h) {
			img = Image.createImage(w, h);
		}

		// Already offscreen, so returning here keeps previousGraphics pointing at the real target
		// instead of the buffer's own graphics.
		if(null != previousGraphics) {
			return;
		}

		previousGraphics = graphics;
		graphics = img.getGraphics();
		return;
	}

	/**
	 * Ends the offset rendering. Paints the buffer, rotated, onto the previous graphics.
	 */
	public final void endOffscreen() {
		// Without an earlier beginOffscreen there is nothing to paint, so the call does nothing.
		if(null != previousGraphics) {
			Sprite s = new Sprite(img);
			s.setTransform(Sprite.TRANS_ROT270);
			// The 270-degree turn about the default reference pixel leaves the rotated top edge
			// width-1 pixels above the origin, and this move brings it back to (0,0).
			s.move(0, img.getWidth() - 1);
			s.paint(previousGraphics);
			graphics = previousGraphics;
			previousGraphics = null;
		}

		return;
	}
}
