/*
 * Plays the game through key presses and boards written into the canvas, checking solo scoring,
 * the full-board end, the stored and sent high score, two-player turns and pause. Each test starts
 * at the main menu on a new scratchpad with its own server. intro must come first: it presses
 * select into play, and only then can lay find the idle play state, suspend the display, replace
 * the board and resume. group and fill each build a board for one planned move, and fill goes on
 * through the full-board screen to the final score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

import com.nttdocomo.ui.Display;

/** Play: a solo game, its final score, two players, and pause. */
public class GameTest extends Phone.AtMenu {
	/**
	 * Every cell that is not EMPTY counts, obstacles included, which is why intro adds them to the
	 * eight.
	 */
	private static int blocks() {
		int n = 0;
		for (int[] row : (int[][]) get("grid")) {
			for (int cell : row) {
				n += cell != EMPTY ? 1 : 0;
			}
		}
		return n;
	}

	/** Waits for the intro's 8 blocks, then starts play with select. */
	private static void intro(int obstacles) throws Exception {
		until("intro", () -> state() == 110, 5000);
		until("8 blocks", () -> (Integer) get("pendingBonus") == 100, 10000);
		assertEquals(8 + obstacles, blocks());
		key(SELECT);
		until("play", () -> state() == 100, 5000);
	}

	private static boolean idle() {
		// Play state, no redraw pending and a spawn awaited: lay waits for this before it swaps
		// the board.
		return state() == 100 && !(Boolean) get("needsRedraw") && (Boolean) get("spawnPending");
	}

	/** Lays the board while the phone is suspended, then resumes. */
	private static void lay(int[][] cells) throws Exception {
		until("idle board", GameTest::idle, 10000);
		// While suspended the game's clock stops, so board writes grid and blocks without a frame
		// running in between; the sleep gives the suspend time to take hold.
		Display.suspend();
		Thread.sleep(50);
		board(cells);
		Display.resume();
	}

	/** Three blocks of colour 1 at row 0, and extra more in column 3 and up: left joins them. */
	private static void group(int size) throws Exception {
		final int[][] cells = empty();
		// RIGHT moves a block toward row 6 and LEFT toward row 0. For size 4, row 0 holds columns
		// 0 to 2 and LEFT lifts the block at [5][3] to [0][3], making a line of four.
		for (int c = 0; c < size - 1; c++) {
			cells[0][c] = 1;
		}
		cells[5][size - 1] = 1;
		lay(cells);
		key(LEFT);
	}

	/** A full board with no two neighbours alike: a move leads to the final score. */
	private static void fill() throws Exception {
		final int[][] cells = empty();
		for (int r = 0; r < 7; r++) {
			for (int c = 0; c < 7; c++) {
				// The exponent (r + 2c) mod 4 changes by 1 between rows and by 2 between columns,
				// so no neighbours match: [0][0]=1, [1][0]=2, [0][1]=4. The board is full, so the
				// move brings state 120.
				cells[r][c] = 1 << (r + 2 * c) % 4;
			}
		}
		lay(cells);
		key(RIGHT);
		until("full board", () -> state() == 120, 5000);
		assertEquals("Continuer", softLabel(1));
		key(SELECT);
		until("final score", () -> state() == 16, 5000);
	}

	private static int score() {
		return (Integer) get("score");
	}

	@Test
	public void soloGameMatchesAGroupAndEndsOnAFullBoard() throws Exception {
		key(SELECT);
		intro(0);
		group(4);
		until("group vanished", () -> blocks() <= 1, 5000);
		until("points banked", () -> score() == 200, 5000);
		fill();
		shows("score200");
		assertEquals("Continuer", softLabel(1));
	}

	@Test
	public void highScoreIsStoredThenSentWithEnvoi() throws Exception {
		key(SELECT);
		intro(0);
		group(7);
		until("points banked", () -> score() == 500, 5000);
		fill();
		until("Envoi", () -> "Envoi".equals(softLabel(1)), 5000);
		final byte[] pad = scratchpad();
		// The default table is 1000, 800, 600, 400, 200 in 12-byte entries from offset 44, score
		// then name; 500 enters slot 3 at 44 + 36 with its name at 84, and 400 moves down to slot
		// 4 at 44 + 48.
		assertEquals(1, intAt(pad, 40));
		assertEquals(500, intAt(pad, 44 + 36));
		assertEquals("ZORRO", new String(pad, 84, 5, "US-ASCII"));
		assertEquals(400, intAt(pad, 44 + 48));
		// Quitter, then non: back on the score, which is not entered a second time.
		key(SOFT1);
		until("quit question", () -> state() == 20, 5000);
		// SOFT1 answers non; an unchanged scratchpad shows the score was not inserted a second
		// time.
		key(SOFT1);
		until("score again", () -> "Envoi".equals(softLabel(1)), 5000);
		assertTrue(java.util.Arrays.equals(pad, scratchpad()));
		key(SOFT2);
		until("reply", () -> printed("dialog Infos: Rang 1 sur 1"), 5000);
		assertTrue(printed("/score.php?uid=UIDREQUEST&cj=moo&s=500&"));
		assertEquals("Continuer", softLabel(1));
		key(SOFT2);
		until("replay menu", () -> state() == 5, 5000);
		shows("rejouermenu");
	}

	@Test
	public void twoPlayersOnAnEditedZoneTakeTurnsAndTheWinnerIsNamed() throws Exception {
		key(DOWN);
		key(SELECT);
		until("zone choice", () -> state() == 3, 5000);
		key(DOWN);
		key(SELECT);
		until("zone editor", () -> state() == 51, 5000);
		shows("0:valider");
		// SELECT sets an obstacle at the editor cursor, RIGHT moves the cursor a row, SELECT sets
		// a second one and key 0 validates, giving obstacles at grid[0][0] and grid[1][0].
		key(SELECT);
		key(RIGHT);
		key(SELECT);
		key(0);
		intro(2);
		final int[][] grid = (int[][]) get("grid");
		assertEquals(OBSTACLE, grid[0][0]);
		assertEquals(OBSTACLE, grid[1][0]);
		final int[][] cells = empty();
		cells[3][3] = 1;
		lay(cells);
		key(RIGHT);
		until("player 2", () -> (Integer) get("activePlayer") == 1, 5000);
		set("targetScore", 3);
		group(4);
		until("points banked", () -> score() == 200, 5000);
		assertEquals(1, get("activePlayer"));
		// The group clears level 0: each player keeps his score into level 1, which player 1 opens.
		until("level cleared", () -> state() == 130, 5000);
		key(SOFT2);
		intro(2);
		until("player 1's score", () -> score() == 0 && (Integer) get("activePlayer") == 0, 5000);
		fill();
		shows("joueur2gagne200joueur10");
	}

	@Test
	public void pauseResumesTheSameGameOrAbandonsIt() throws Exception {
		key(SELECT);
		intro(0);
		final int[][] cells = empty();
		cells[3][3] = 2;
		lay(cells);
		key(RIGHT);
		until("moved", () -> idle() && ((int[][]) get("grid"))[6][3] == 2, 5000);
		assertEquals(-4, get("moveCount"));
		key(SOFT2);
		until("pause", () -> state() == 6, 5000);
		shows("reprendreabandonner");
		key(SELECT);
		until("play", () -> state() == 100, 5000);
		assertEquals(-4, get("moveCount"));
		assertEquals(2, ((int[][]) get("grid"))[6][3]);
		key(SOFT2);
		until("pause", () -> state() == 6, 5000);
		key(DOWN);
		key(SELECT);
		until("final score", () -> state() == 16, 5000);
	}

	@Test
	public void aChainScoresEachGroupTimesComboTimesLevelMultiplierDoubled() throws Exception {
		key(SELECT);
		intro(0);
		final int[][] cells = empty();
		cells[0][0] = cells[0][1] = cells[0][2] = cells[3][3] = 1;
		cells[0][4] = cells[0][5] = cells[0][6] = cells[4][3] = 2;
		lay(cells);
		set("levelMultiplier", 2);
		key(LEFT);
		// With levelMultiplier 2, the first group of four scores 100 x 1 x 2 x 2 = 400 and the
		// second, at combo 2, scores 100 x 2 x 2 x 2 = 800, so 1200 in all.
		until("points banked", () -> score() == 100 * 1 * 2 * 2 + 100 * 2 * 2 * 2, 8000);
	}
}
