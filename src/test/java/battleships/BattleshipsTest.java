package battleships;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.weltalin.mitr.emu.Emu;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.ScreenManager;

/**
 * The game as a player reaches it: MainMidlet starts GameLauncher (JAD StartApp=battleships, ch = the
 * canvas height of MicroEmulator's default device), keys go through the device, the game's timers
 * (missile flight, fire delay, focus) are stood in for by calling GameScreen.onName as they would.
 */
public class BattleshipsTest {
	/**
	 * The soft keys are the same -6 and -7 that DefaultKeymap uses.
	 */
	private static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	private static void startAtMenu() throws Exception {
		// Cleared so that the wait below sees this test's MIDlet and not the one left by the
		// previous test.
		Game.display = null; // left by the previous test's MIDlet
		Game.currentGame = null;
		Emu.startApp("battleships");
		assertTrue("main menu", Emu.waitFor(() -> Game.display != null && listener() instanceof MainMenuScreen, 10000));
		Emu.frame();
	}

	/** New Game (focused on the menu), then the deploy question answered with the given soft key. */
	private static GameScreen newGame(int deployKey) throws Exception {
		startAtMenu();
		Emu.keyFrame(FIRE);
		GameScreen game = Game.currentGame;
		assertNotNull("new game", game);
		assertTrue("deploy question", (Boolean) Emu.field(game, "awaitingDeployConfirm"));
		// SOFT1 answers with automatic deployment and SOFT2 with placing by hand.
		Emu.keyFrame(deployKey);
		return game;
	}

	/** Deploys by hand: the five-cell ship moved up to the top edge (turned along a row if asked), the rest placed below it; then the battle. */
	private static GameScreen battleWithFiveCellShipAtTop(boolean alongRow) throws Exception {
		newGame(SOFT2);
		// Each later UP moves the ship one row up; five of them reach the top edge.
		Emu.keyFrame(UP); // the five-cell ship onto the grid
		if (alongRow) {
			Emu.keyFrame(SOFT1); // turned
		}
		for (int i = 0; i < 5; i++) {
			Emu.keyFrame(UP);
		}
		Emu.keyFrame(FIRE);
		for (int i = 1; i < 5; i++) {
			Emu.keyFrame(UP);
			Emu.keyFrame(FIRE);
		}
		Emu.keyFrame(SOFT1); // battle
		return Game.currentGame;
	}

	private static Object listener() {
		try {
			return Emu.field(Game.display, "listener");
		} catch (Exception e) {
			return null;
		}
	}

	/** Fires at a cell of the enemy grid as a tap does, then runs the timers until the player may shoot again. */
	private static void shoot(GameScreen game, int row, int col) throws Exception {
		Emu.onEventThread(() -> {
			game.onEvent("cell[" + row + "][" + col + "]", 8, null);
			// Capped at 10000 steps, so a missile that never lands fails the assertion below
			// instead of hanging the test. The timers are tried in this order: missile, game over,
			// focus, fire delay.
			for (int i = 0; i < 10000 && (Boolean) Emu.field(game, "missileInFlight"); i++) {
				if ((Integer) Emu.field(game, "missileDir") != 0) {
					game.onName("MissileTimer");
				} else if ((Boolean) Emu.field(game, "gameOver")) {
					game.onName("GameOverDelay");
				} else if ((Boolean) Emu.field(game, "focusPending")) {
					game.onName("UserFocusTimer");
				} else {
					game.onName("FireDelay");
				}
			}
			return null;
		});
		assertTrue("turn over", !(Boolean) Emu.field(game, "missileInFlight"));
	}

	private static int[] freeCell(Board b) {
		// Scans row by row, with index i meaning row i/10 and column i%10; throws past 100 if
		// every cell holds a ship.
		for (int i = 0; ; i++) {
			if (b.shipGrid[i / 10][i % 10] == 0) {
				return new int[] { i / 10, i % 10 };
			}
		}
	}

	/** Five ships of 5, 4, 3, 3, 2 cells in a line each, inside the board, none overlapping, marked on the grid. */
	private static void assertFleet(Board b) {
		int[] lengths = new int[5];
		int[][] seen = new int[10][10];
		for (int i = 0; i < 5; i++) {
			Ship s = b.ships[i];
			lengths[i] = s.length;
			assertEquals(s.length, s.cells.length);
			for (int k = 0; k < s.length; k++) {
				int r = s.cells[k][0], c = s.cells[k][1];
				assertTrue("inside", r >= 0 && r < 10 && c >= 0 && c < 10);
				// Cell k must lie k steps from the first cell.
				assertEquals("in a line", Math.abs(r - s.cells[0][0]) + Math.abs(c - s.cells[0][1]), k);
				// seen counts visits per cell, so a second ship on the same cell fails here.
				assertEquals("no overlap", 0, seen[r][c]++);
				assertEquals(s.length, b.shipGrid[r][c]);
			}
		}
		Arrays.sort(lengths);
		assertEquals("[2, 3, 3, 4, 5]", Arrays.toString(lengths));
	}

	@Test
	public void automaticDeploymentPlacesBothFleetsByTheRules() throws Exception {
		GameScreen game = newGame(SOFT1);
		Board player = (Board) Emu.field(game, "playerBoard");
		Board enemy = (Board) Emu.field(game, "enemyBoard");
		assertFleet(player);
		assertFleet(enemy);
		for (int i = 0; i < 5; i++) {
			// assertSame checks that the same Ship objects are kept, not equal copies.
			assertSame("the player's fleet is kept for a new game", player.ships[i], Game.ships[i]);
		}
	}

	@Test
	public void theDeployQuestionsYesAndNoIconsSitOnOneRow() throws Exception {
		startAtMenu();
		Emu.keyFrame(FIRE);
		MitrVector screens = (MitrVector) Emu.field(Game.currentGame, "screen");
		ScreenManager popup = (ScreenManager) screens.get(screens.size() - 1);
		// An equal clipY puts both icons on the same row.
		assertEquals(popup.getWidget("no-icon").clipY, popup.getWidget("yes-icon").clipY);
	}

	@Test
	public void hitsSinkEveryEnemyShipAndWinWithTheScoreOfAFlawlessGame() throws Exception {
		GameScreen game = newGame(SOFT1);
		Board enemy = (Board) Emu.field(game, "enemyBoard");
		// Sunk ships leave enemy.ships, so the loop runs over a copy.
		Ship[] fleet = enemy.ships.clone();
		for (Ship s : fleet) {
			for (int[] cell : s.cells) {
				shoot(game, cell[0], cell[1]);
				// A hit cell holds the ship length plus 10, e.g. 15 for the five-cell ship.
				assertEquals(s.length + 10, enemy.shipGrid[cell[0]][cell[1]]);
			}
			assertTrue("sunk", Arrays.asList(enemy.ships).indexOf(s) < 0);
		}
		assertTrue((Boolean) Emu.field(game, "won"));
		// no miss: every hit scores 100 times the hits so far
		assertEquals(100 * (17 * 18 / 2), Emu.field(game, "score"));
		Emu.onEventThread(() -> game.onCode(205));
		assertTrue("back to the menu", listener() instanceof MainMenuScreen);
	}

	@Test
	public void manualPlacementRefusesAnOverlap() throws Exception {
		newGame(SOFT2);
		ShipPlacementScreen placement = (ShipPlacementScreen) listener();
		Emu.keyFrame(UP); // the five-cell ship onto the grid, bottom left
		Emu.keyFrame(FIRE);
		assertEquals(1, Emu.field(placement, "placedCount"));
		Emu.keyFrame(UP); // the four-cell ship, two columns to the right
		// Two LEFTs put it onto the first ship's column, so the FIRE below is refused.
		Emu.keyFrame(LEFT);
		Emu.keyFrame(LEFT);
		Emu.keyFrame(FIRE);
		assertEquals("overlap refused", 1, Emu.field(placement, "placedCount"));
		// One column right leaves it beside the first ship.
		Emu.keyFrame(RIGHT);
		Emu.keyFrame(FIRE);
		assertEquals("touching is allowed", 2, Emu.field(placement, "placedCount"));
	}

	@Test
	public void computerHuntsOnTheBoardAfterAHitOnTheEdgeAndMissesCutTheScore() throws Exception {
		GameScreen game = battleWithFiveCellShipAtTop(false); // in column 0, rows 0-4: on two edges
		Board player = (Board) Emu.field(game, "playerBoard");
		Board enemy = (Board) Emu.field(game, "enemyBoard");
		assertEquals(5, player.shipGrid[0][0]);
		for (int i = 1; i < 100; i++) {
			GameConfig.state.markCellUsed(i); // the computer's random shot can only be the corner
		}
		int[] miss = freeCell(enemy);
		shoot(game, miss[0], miss[1]);
		assertEquals("corner hit", 15, player.shipGrid[0][0]);
		// The cells left of and above the corner are off the board, so the hunt must go to row 1.
		assertEquals("next shot back on the board below it", 15, player.shipGrid[1][0]);
		miss = freeCell(enemy);
		shoot(game, miss[0], miss[1]);
		Ship target = enemy.ships[0];
		shoot(game, target.cells[0][0], target.cells[0][1]);
		// The one hit, after two misses, scores 50.
		assertEquals("one hit after two misses", 100 * 1 / 2, Emu.field(game, "score"));
	}

	@Test
	public void afterAHitOnTheTopRowTheComputerShootsBesideItNotBesideAMiss() throws Exception {
		GameScreen game = battleWithFiveCellShipAtTop(true); // along row 0, cells 0-4
		Board player = (Board) Emu.field(game, "playerBoard");
		Board enemy = (Board) Emu.field(game, "enemyBoard");
		assertEquals(5, player.shipGrid[0][1]);
		assertEquals(0, player.shipGrid[1][1]);
		// Cell 12 is row 1, column 2, just below the ship.
		for (int i = 0; i < 100; i++) {
			if (i != 12) {
				GameConfig.state.markCellUsed(i); // the computer misses below the ship first
			}
		}
		int[] miss = freeCell(enemy);
		shoot(game, miss[0], miss[1]);
		// -1 marks a miss on the player's grid.
		assertEquals(-1, player.shipGrid[1][2]);
		// After the reset only cell 2 is free: row 0, column 2, the ship's middle cell.
		GameConfig.state.resetGrid();
		for (int i = 0; i < 100; i++) {
			if (i != 2) {
				GameConfig.state.markCellUsed(i); // then hits the ship's middle cell on the top row
			}
		}
		miss = freeCell(enemy);
		shoot(game, miss[0], miss[1]);
		assertEquals(15, player.shipGrid[0][2]);
		assertEquals("the next shot beside the hit", 15, player.shipGrid[0][1]);
		assertEquals("not beside the miss below it", 0, player.shipGrid[1][1]);
	}
}
