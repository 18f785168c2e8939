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
        boolean collides = false;
        Ship ship = null;
        Ship[] ships = new Ship[5];
        int counter = 0;
        int direction = 0;
        boolean isVertical;

        int i = 0;

        while (i < shipLengths.length) {
            direction = Game.display.randomInt(GameConfig.gridSize);
            if (direction % 2 == 0) {
                isVertical = false;
            } else {
                isVertical = true;
            }
            int x = Game.display.randomInt(GameConfig.gridSize);
            int y = Game.display.randomInt(GameConfig.gridSize);
            ship = new Ship(x, y, shipLengths[i], isVertical);

            Ship s = ship;

            collides = false;

            int j = 0;

            while (j < s.cells.length) {
                if ((s.cells[j][0] >= GameConfig.gridSize) ||
                    (s.cells[j][1] >= GameConfig.gridSize)) {
                    collides = true;

                    break;
                }
                if (occupied[s.cells[j][0]][s.cells[j][1]] != 0) {
                    collides = true;

                    break;
                }

                j++;
            }
            if (!collides) {
                Ship s2 = ship;

                for (int k = 0; k < s2.length; ++k) {
                    int tempX = s2.cells[k][0];
                    int tempY = s2.cells[k][1];

                    occupied[tempX][tempY] = s2.length;
                }
                ships[counter++] = ship;

                i++;
            }
        }

        return ships;
    }
}
