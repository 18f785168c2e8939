package battleships;

/**
 * Fleet generator used to create a fleet randomly.
 */
public final class FleetGenerator {
    /*
     * Ship lengths.
     */
    private int[] shipLengths = {
        5, 4, 3, 3, 2
    };

    /*
     * Cells taken by placed ships: 0 means the cell is free, otherwise it
     * holds the length of the ship on it.
     */
    private int[][] occupied;

    /**
     * Fleet generator constructor.
     */
    public FleetGenerator() {
        occupied = new int[GameConfig.gridSize][GameConfig.gridSize];
    }

    /**
     * Generate random fleet.
     * @return A randomly generated fleet.
     */
    public Ship[] placeFleet() {
        // A try is redrawn until every cell of the ship is inside the grid and free; i moves on
        // only after a ship is stored.
        boolean collides = false;
        Ship ship = null;
        Ship[] ships = new Ship[5];
        int counter = 0;
        int direction = 0;
        boolean horizontal;

        int i = 0;

        while (i < shipLengths.length) {
            direction = Game.display.randomInt(GameConfig.gridSize);
            // Even draws give a vertical ship and odd draws a horizontal one.
            if (direction % 2 == 0) {
                horizontal = false;
            } else {
                horizontal = true;
            }
            int x = Game.display.randomInt(GameConfig.gridSize);
            int y = Game.display.randomInt(GameConfig.gridSize);
            ship = new Ship(x, y, shipLengths[i], horizontal);

            collides = false;

            int j = 0;

            while (j < ship.cells.length) {
                // A cell past the far edge rejects the whole try, not just that cell.
                if ((ship.cells[j][0] >= GameConfig.gridSize) ||
                    (ship.cells[j][1] >= GameConfig.gridSize)) {
                    collides = true;

                    break;
                }
                // Ships may touch but never overlap.
                if (occupied[ship.cells[j][0]][ship.cells[j][1]] != 0) {
                    collides = true;

                    break;
                }

                j++;
            }
            if (!collides) {
                for (int k = 0; k < ship.length; ++k) {
                    int tempX = ship.cells[k][0];
                    int tempY = ship.cells[k][1];

                    // Storing the length keeps every taken cell non-zero, which is what the
                    // overlap check tests.
                    occupied[tempX][tempY] = ship.length;
                }
                ships[counter++] = ship;

                i++;
            }
        }

        return ships;
    }
}
