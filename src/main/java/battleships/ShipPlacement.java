package battleships;

import com.weltalin.mitr.j2me.dispatch.serial.MitrMethod;

/**
 *  A targeted cell with its direction and ship.
 */
public final class ShipPlacement extends MitrMethod {
	public int row;
	public int column;
	/**
	 * Uses the 1..4 codes of Game.stepInDirection. Game.nextTarget may overwrite it with the
	 * opposite code.
	 */
	public int direction;
	public Ship ship;

	public ShipPlacement(int row, int column, int direction, Ship ship) {
		this.row = row;
		this.column = column;
		this.direction = direction;
		this.ship = ship;
	}

}
