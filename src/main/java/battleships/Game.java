/*
 * Holds the global game state in static fields and, per instance, the computer's targeting logic
 * over a 100-cell tried-cell grid. resetGrid must run before randomUntriedCell or markCellUsed,
 * because grid stays null until then; a tried cell holds 'X'. findAdjacentTarget looks next to a
 * given cell, then falls back to the first recorded ship, then to a random untried cell.
 * nextTarget either reverses the first recorded turn or steps from a given cell, turning back onto
 * the board when that cell lies past an edge.
 */
package battleships;

import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

/** Global state manager. */
public final class Game {
	/**
	 * The display for this mobilet
	 */
	public static Mobilet display;
	/**
	 * The Screen representing the game board
	 */
	public static GameScreen currentGame;

	public static boolean canResume = false;
	public static boolean isFleetPlaced = false;

	/** Stores ships */
	public static Ship[] ships;

	private char grid[];
	/**
	 * Neighbours are tried up, left, down, right, and the first in-bounds one whose shipGrid value
	 * is 0..9 wins. If none qualifies, turns must hold a ShipPlacement at index 0, and its ship's
	 * cells are scanned by the same test. Only when that also fails is a random untried cell
	 * returned, and that cell is marked tried.
	 */
	public final int[] findAdjacentTarget(int rChk, int cChk, Board myBoard, MitrVector turns) {
		int adjTgt[][] = new int[4][2];
		int fin[] = null;
		int iRow = 0, iCol = 0;

		adjTgt[0][0] = rChk - 1;
		adjTgt[0][1] = cChk;
		adjTgt[1][0] = rChk;
		adjTgt[1][1] = cChk - 1;
		adjTgt[2][0] = rChk + 1;
		adjTgt[2][1] = cChk ;
		adjTgt[3][0] = rChk;
		adjTgt[3][1] = cChk + 1;


		for (int k = 0; k < 4; k++) {
			iRow = adjTgt[k][0];
			iCol = adjTgt[k][1];

			if (iRow >= 0 && iCol >= 0 && iRow <= (GameConfig.gridSize - 1) && iCol <= (GameConfig.gridSize - 1) ) {

				if (myBoard.shipGrid[iRow][iCol] >= 0 && myBoard.shipGrid[iRow][iCol] <10) {
					fin = new int[2];
					fin[0] = iRow;
					fin[1] = iCol;
					break;
				}
			}
		}
		if (fin == null) {
			Ship sunkShip = ((ShipPlacement) turns.get(0)).ship;
			int[] lastCell = null;

			int addLastCell[][] = sunkShip.cells;
			int cellRow = -1, cellCol =-1;
			for (int k = 0; k < addLastCell.length; k++) {
				if (myBoard.shipGrid[addLastCell[k][0]][addLastCell[k][1]] >= 0 && myBoard.shipGrid[addLastCell[k][0]][addLastCell[k][1]] <10) {
					cellRow = addLastCell[k][0];
					cellCol = addLastCell[k][1];
					break;
				}
			}

			if(cellRow != -1 && cellCol != -1) {
				lastCell = new int[2];
				lastCell[0] = cellRow;
				lastCell[1] = cellCol;
			}

			if (lastCell != null) {
				fin = new int[2];
				fin[0] = lastCell[0];
				fin[1] = lastCell[1];
			}
			else { //totally random
				fin =  randomUntriedCell();
			}
		}
		return fin;
	}

	public final int[] nextTarget(int rChk, int cChk, int rdir, MitrVector turns) {
		int[] fin = new int[2];
		boolean offBoard = false;
		int[] newTgt=null;
		int newDir = rdir;

		// With two or more turns, every entry but the first is dropped. The next shot goes one
		// step from that first cell in the opposite direction, and the new direction is stored
		// back. For example, a first turn at (4,4) heading 4 gives direction 2 and target (4,3).
		if (turns.size() > 1) {//huntmode
			ShipPlacement firstPlacement = (ShipPlacement) turns.get(0);
			turns.clear();
			turns.add(firstPlacement);
			newDir = ((ShipPlacement) turns.get(turns.size() - 1)).direction;
			int newRow = ((ShipPlacement) turns.get(turns.size() - 1)).row;
			int newCol = ((ShipPlacement) turns.get(turns.size() - 1)).column;

			newDir = oppositeDirection(newDir);
			fin = stepInDirection(newRow, newCol, newDir);
			((ShipPlacement) turns.get(turns.size() - 1)).direction= newDir;
			return fin;
		}

		// is the live target beyond the edge of the board?
		if (rChk >GameConfig.gridSize - 1) {
			newDir = 1;
			offBoard = true;
		}
		else if (rChk < 0) {
			newDir =  3;
			offBoard = true;
		}

		if (offBoard) {
			newTgt = stepInDirection(rChk, cChk, newDir);
		}

		if (cChk > (GameConfig.gridSize - 1)) {
			newDir = 2;

		}
		else if (cChk < 0) {
			newDir =4;
		}

		if (offBoard) {
			fin = (newDir == 2 || newDir == 4) ? stepInDirection(newTgt[0], newTgt[1], newDir) : newTgt;
		}
		else {
			fin = stepInDirection(rChk, cChk, newDir);
		}

		return fin;
	}


	// take a direction between 1 and 4, and
    // return the actual opposite direction
    public static int oppositeDirection(int dir) {
            if (dir == 1) {
                    dir = 3;
            } else if (dir == 3) {
                    dir = 1;
            } else if (dir == 2) {
                    dir = 4;
            } else if (dir == 4) {
                    dir = 2;
            }
            return dir;
    }

    // take a direction coordinate between 1 and 4,
    // and increment or decrement the row and column coordinates accordingly
    public static int[] stepInDirection(int rChk, int cChk, int dir) {
            int[] fin = new int[2];
            if (dir == 1) { // up
                    rChk--;
            } else if (dir == 2) { // left
                    cChk--;
            } else if (dir == 3) { // down
                    rChk++;
            } else if (dir == 4) { // right
                    cChk++;
            }
            fin[0]=rChk;
            fin[1]=cChk;
            return fin;
    }

    // return a random, untried board position
    public final int[] randomUntriedCell() {
            int[] fin = new int[2];
            int aftNumGuesses = 0;
            // construct a temporary array to hold random possible guesses
            for (int g = 0; g < grid.length; g++) {
                    if (grid[g] == 'X') {
                            aftNumGuesses++;
                    }
            }
            // Assumes exactly 100 cells. Indices are stored as chars and split with a fixed width
            // of 10, so index 47 becomes row 4, column 7.
            char guessVector[] = new char[100 - aftNumGuesses];
            int nGuess = 0;
            for (int g = 0; g < grid.length; g++) {
                    if (grid[g] != 'X') {
                            guessVector[nGuess++] = (char) g;
                    }
            }
            if (guessVector.length > 0) {
                    // select a random target from the prepared array of possible guesses
                    char guessCell = guessVector[
                            display.randomInt(guessVector.length)];
                    fin[0] =guessCell/10;
                    fin[1]=guessCell%10;
                    // immediately mark the target cell
                    // so it is not picked again
                    grid[guessCell] = 'X';
            }
            else {
            	fin[0] =  display.randomInt(10);
            	fin[1] =  display.randomInt(10);
            }
            return fin;
    }

    // mark a cell as in-use
	public final void markCellUsed(int cellIndex) {
		// Indices outside 0..99 are ignored rather than thrown on.
		if (cellIndex >= 0 && cellIndex < 100)
			grid[cellIndex] = 'X';
	}

	public final void resetGrid() {
		grid = new char[100];
		for (int i = 0; i < 100; i++)
			grid[i] = 'A';
	}
}
