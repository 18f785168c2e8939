package com.weltalin.mitr.cache;

import javax.microedition.lcdui.Font;

public final class TextFont {
	public static int defaultSize = 8;

	Font font;

	/**
	 * Instances come only from create, which sets font; the other methods rely on it.
	 */
	TextFont() {
	}

	/**
	 * Create instance of this class with the required face, style and size
	 */
	public static TextFont create(int face, int style, int size) {
		TextFont obj = new TextFont();
		obj.font = Font.getFont(face, style, size);
		return obj;
	}

	public final int stringWidth(String s) {
		return font.stringWidth(s);
	}

	public final int getHeight() {
		return font.getHeight();
	}

	/**
	 * Measures from index 0, so length must not exceed chars.length.
	 */
	public final int charsWidth(char chars[], int length) {
		return font.charsWidth(chars, 0, length);
	}
}
