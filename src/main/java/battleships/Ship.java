/*
 * Models one ship as a list of grid cells, plus its sprite widgets and one explosion container per
 * cell. The constructor lays the cells out from an anchor cell, rightward when horizontal and
 * downward otherwise. shiftedCells and rotate test candidate positions against
 * GameConfig.gridSize. rotate builds a new Ship for the next orientation, reuses this ship's
 * sprites, and calls refreshSprite to pick the image for that orientation.
 */
package battleships;

import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.ui.widget.TextWidget;

/**
 *  Basic ship class.
 */
public final class Ship {
	/**
	 * The cells this Ship occupies
	 */
	public int[][] cells;
	/**
	 * The length of this Ship
	 */
	public int length; // aka size
	/**
	 * If this Ship lies along a row (spans columns) or not
	 */
	public boolean horizontal;
	public TextWidget horizontalSprite;
	public TextWidget verticalSprite;
	public int hitsRemaining;
	public int shotCount;
	public Container[] explosions;
	private LayoutStateBuilder spriteStyle;
	// orientation code, cycling through 1..4
	public int orientation;

	public Ship(int row, int column, int length, boolean horizontal) {
		orientation = 3;
		this.spriteStyle = new LayoutStateBuilder();
		this.spriteStyle.setProperty(15, 1);
		this.spriteStyle.setProperty(16, 2);

		// generate a set of relative rows and columns
		cells = new int[length][2];
		if (horizontal)
			for (int i = 0; i < length; i++) {
				cells[i][0] = row;
				cells[i][1] = column + i;
			}
		if (!horizontal)
			for (int i = 0; i < length; i++) {
				cells[i][0] = row + i;
				cells[i][1] = column;
			}

		// load the ship properties
		this.length = length;
		this.horizontal = horizontal;
		this.horizontalSprite = new TextWidget("ship-" + length + "a.png");
										
		// The sprite spans length cells of fontSize-1 pixels, less one pixel, so fontSize 16 and
		// length 3 give 44 by 14.
		this.horizontalSprite.setPreferredSize((GameConfig.fontSize-1)*length - 1, GameConfig.fontSize
				- 2);
		this.horizontalSprite.markCached(true);
		this.horizontalSprite.setStyle(spriteStyle.toLayoutState());
		this.horizontalSprite.setHidden(true);
		this.verticalSprite = new TextWidget("ship-" + length + ".png");
		this.verticalSprite.setPreferredSize(GameConfig.fontSize - 2, (GameConfig.fontSize-1)*length - 1);
		this.verticalSprite.markCached(true);
		this.verticalSprite.setStyle(spriteStyle.toLayoutState());
		this.verticalSprite.setHidden(true);

		// load explosion animations
		this.explosions= new Container[length];
		for (int i = 0; i < length; i++) {
			// Each explosion widget is tagged by length then index, so a length-3 ship uses 30, 31
			// and 32. Ships of equal length share these tags.
			TextWidget singleExplosion=new TextWidget("explode-icon.png",
					GameConfig.fontSize, GameConfig.fontSize, 0, spriteStyle.toLayoutState(), null,
					""
									+ length + "" + i);
			singleExplosion.markCached(true);
			singleExplosion.setHidden(true);
			explosions[i] = new Container ();
			explosions[i].addChild(singleExplosion);
		}

		// Starts one below length, for example 3 for a length-4 ship.
		hitsRemaining = length - 1;

		if (GameConfig.largeScreen) {
			orientation = 2;
		}

	}

	/**
	 * Returns a shifted copy and never changes cells: lateral true moves rows by step, and false
	 * moves columns. A null result means at least one cell would leave the grid. At least one cell
	 * is needed, since the copy width is read from cells[0].
	 */
	public final int[][] shiftedCells(boolean lateral, int step) {
		int copy[][] = new int[this.cells.length][this.cells[0].length];
		for (int i = copy.length - 1; i >= 0; i--) {
			if (!lateral) {
				copy[i][0] = this.cells[i][0];
				copy[i][1] = this.cells[i][1] + step; // shift position to right
			} else {
				copy[i][0] = this.cells[i][0] + step;
				copy[i][1] = this.cells[i][1];
			}
		}

		for (int i = 0; i < copy.length; i++) {
			if (copy[i][0] < 0 || copy[i][1] < 0 
						|| copy[i][0] >=  GameConfig.gridSize
							|| copy[i][1] >= GameConfig.gridSize) { // ship can not be shifted any further
				copy = null;
				break;
			}

		}
		return copy;

	}

	/**
	 * Orientation steps 1, 2, 3, 4, 1, and each one pivots on an end cell. Orientation 3 runs down
	 * from the last cell, 4 runs right from the first, 1 runs up to end at the first, and 2 runs
	 * left to end at the last. For example, horizontal (5,2)-(5,4) at orientation 2 becomes
	 * (5,4),(6,4),(7,4) at orientation 3.
	 */
	public final Ship rotate() {
		orientation++;
		if (orientation == 5) {
			orientation = 1;
		}

		Ship rotated = null;
		if (orientation == 3) {
			rotated = new Ship(cells[length - 1][0], cells[length - 1][1],
					length, false);
		} else if (orientation == 4) {
			rotated = new Ship(cells[0][0], cells[0][1], length, true);
		} else if (orientation == 1) {
			rotated = new Ship(cells[0][0] - (length - 1), cells[0][1], length,
					false);
		} else if (orientation == 2) {
			rotated = new Ship(cells[length - 1][0], cells[length - 1][1]
					- (length - 1), length, true);
		}

		// The new Ship's own sprites are replaced by this ship's. Its explosions and hitsRemaining
		// are the fresh ones from its constructor.
		rotated.orientation = orientation;
		rotated.horizontalSprite = horizontalSprite;
		rotated.verticalSprite = verticalSprite;
		rotated.refreshSprite();
		final int maxPos = GameConfig.gridSize - 1;
		boolean edgeDetected = false;
		for (int i = 0; i < rotated.cells.length; i++) {
			if (rotated.cells[i][0] < 0 || rotated.cells[i][1] < 0
					|| rotated.cells[i][0] > maxPos
					|| rotated.cells[i][1] > maxPos) {
				edgeDetected = true;
				break;
			}
		}

		// An off-grid result recurses to try the following orientation.
		if (edgeDetected) { // off the grid, try the next orientation
			rotated = rotated.rotate();
		}

		return rotated;
	}

	public final void refreshSprite() {
		if (this.orientation == 1) {
			// Medium and small screens reuse the base images for orientations 1 and 4 instead of
			// the c and b variants.
			if(GameConfig.mediumScreen || GameConfig.smallScreen){
				verticalSprite.setText("ship-" + length + ".png");
				return;
			}
			verticalSprite.setText("ship-" + length + "c.png");
			return;

		} else if (this.orientation == 2) {
			horizontalSprite.setText("ship-" + length + "a.png");
		} else if (this.orientation == 3) {
			verticalSprite.setText("ship-" + length + ".png");
		} else if (this.orientation == 4) {
			if(GameConfig.mediumScreen || GameConfig.smallScreen){
				horizontalSprite.setText("ship-" + length + "a.png");
				return;
			}
			horizontalSprite.setText("ship-" + length + "b.png");
		}
	}
}
