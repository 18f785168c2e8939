package com.weltalin.mitr.menu;

import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.ui.ScreenManager;

/**
 * Sizes of the loading screen, worked out from the size of the screen the page has just been given.
 */
public final class LoadingMetrics {
	/** height of the header that holds the logo */
	public int headerHeight;
	/** number of progress cells in the row */
	public int rows;
	/** width and height of one progress cell */
	public int cellSize;
	/** gap between two progress cells */
	public int spacing;

	/**
	 * @param owner
	 *            is the page whose screen has just been set (Mobilet.setScreen sizes the screen, ScreenManager keeps the
	 *            size)
	 */
	public LoadingMetrics(Mobilet owner) {
		int width = ScreenManager.getScreenWidth();
		int height = ScreenManager.getScreenHeight();

		// The header takes a third of the height.
		headerHeight = height / 3;
		rows = 5;
		// One sixteenth of the shorter side, at least 4: 240x320 gives cells of 15 with spacing 7.
		cellSize = Math.max(4, Math.min(width, height) / 16);
		spacing = Math.max(2, cellSize / 2);

		// the row of cells must fit the width of the screen
		while(rows > 1 && rows * cellSize + (rows - 1) * spacing > width) {
			rows--;
		}
	}
}
