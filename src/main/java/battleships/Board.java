/*
 * Holds one player's board: a square grid of UI cells, an integer grid recording which cells ships
 * occupy, and a fixed-size array of ships. markShip writes a ship into shipGrid. findShipAt and
 * removeShip search or clear the ship array by coordinates or by identity. buildGrid creates the
 * cell and divider containers under a parent and replaces cells with the new grid. The grid and
 * ship array sizes are read from GameConfig when the Board is constructed.
 */
package battleships;

import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;
import com.weltalin.mitr.j2me.container.Container;

public final class Board {

    public Container[][] cells;
    /**
     * Each entry holds the length of the ship covering that cell, or 0 where no ship was marked,
     * indexed [x][y] as in Ship.cells.
     */
    public int[][] shipGrid;
    public int shipCount = 0;
    public int hitCount;
    public int missCount;
    /**
     * Slots may be null; findShipAt skips them and removeShip leaves gaps rather than compacting
     * the array.
     */
    public Ship[] ships;
    public boolean isLocked;

    public Board() {
        cells = new Container[GameConfig.gridSize][GameConfig.gridSize];
        shipGrid = new int[GameConfig.gridSize][GameConfig.gridSize];
        ships = new Ship[GameConfig.padding];
        hitCount = 0;
        missCount = 0;
    }

    /**
     * Writes ship.length into shipGrid at the first ship.length coordinate pairs of ship.cells, so
     * cells needs at least that many rows, each with in-range x and y. For example, a length-3
     * ship at (2,4), (3,4), (4,4) sets those three entries to 3. The ships array is not touched,
     * and null is ignored.
     */
    public final void markShip(Ship ship) {
        if (ship == null) return;
        for (int i = 0; i < ship.length; i++) {
            shipGrid[ship.cells[i][0]][ship.cells[i][1]] = ship.length;
        }
    }

    /**
     * Scans every non-null ship and every coordinate pair without stopping at the first match, so
     * if two ships share a cell, the one in the later slot is returned; returns null when no ship
     * covers (x, y).
     */
    public final Ship findShipAt(int x, int y) {
        Ship found = null;
        for (int i = 0; i < ships.length; i++) {
            if (ships[i] != null) {
                for (int j = 0; j < ships[i].cells.length; j++) {
                    if (ships[i].cells[j][0] == x && ships[i].cells[j][1] == y) {
                        found = ships[i];
                    }
                }
            }
        }
        return found;
    }

    /**
     * Clears every slot holding this exact ship object, compared by reference. shipGrid keeps its
     * marks, so the ship's cells still read as occupied there.
     */
    public final void removeShip(Ship ship) {
        if (ship == null) return;
        for (int i = 0; i < ships.length; i++) {
            if (ships[i] == ship) {
                ships[i] = null;
            }
        }
    }

    public final Container[][] buildGrid(int topOffset, int rows, int cols,
                                          int separatorIdx, int cellPx,
                                          Container parent, boolean hideFlag,
                                          boolean hideEdges) {
        // Returns null and leaves cells unchanged when there is no parent to attach to.
        if (parent == null) return null;

        Container[][] grid = new Container[rows][cols];

        LayoutStateBuilder edgeBuilder = new LayoutStateBuilder();
        edgeBuilder.setProperty(2, 4701691);

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int style;
                // Cells in the separator column take style 2, except in the last row, where they
                // take style 0 like all other cells.
                if (c == separatorIdx && r != rows - 1) {
                    style = 2;
                } else {
                    style = 0;
                }

                grid[r][c] = new Container(cellPx, cellPx, style, null, null,
                        new StringBuffer()
                                .append("cell[").append(r)
                                .append("][").append(c)
                                .append("]").toString());
                grid[r][c].setFlags(8);
                grid[r][c].setHidden(true);
                parent.addChild(grid[r][c]);

                // vertical line between neighbouring cells
                if (c < cols - 1) {
                    Container vEdge = new Container(1, cellPx, 0,
                            edgeBuilder.toLayoutState(), null,
                            new StringBuffer()
                                    .append("vline_").append(r)
                                    .append("_").append(c).toString());
                    if (hideEdges) vEdge.setHidden(true);
                    // Children are appended as a cell and then its dividers, so the parent's child
                    // order interleaves cells and lines row by row.
                    parent.addChild(vEdge);
                }

                // horizontal line below every row but the last
                if (c == separatorIdx && r < rows - 1) {
                    // Added once per row, on reaching the separator column, so there are rows − 1
                    // horizontal lines in total. Its width is gridSize cells plus one pixel per
                    // column, e.g. 10 × 31 + 10 = 320 for cellPx 31 and 10 columns.
                    Container hEdge = new Container(
                            GameConfig.gridSize * cellPx + cols, 1, 2,
                            edgeBuilder.toLayoutState(), null,
                            new StringBuffer()
                                    .append("hline_").append(r)
                                    .append(c).toString());
                    if (hideEdges) hEdge.setHidden(true);
                    parent.addChild(hEdge);
                }
            }
        }

        // cells now refers to the new rows × cols grid, which may differ in size from the gridSize
        // × gridSize array made in the constructor.
        cells = grid;
        return cells;
    }
}
