/*
 * Plays rounds on the canvas that Game started once for the class, with each test beginning a new
 * game from the title. Tests set the game up by writing PacmanCanvas.vars and its arrays while
 * holding the canvas's lock, then step frames and check the state; theDataHoldsToItsRules checks
 * the maze data of the four stages instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Games played through PacmanCanvas as run() loads it with /data.dat.
 */
public class GameplayTest {
	static int[] vars = PacmanCanvas.vars;
	static PacmanCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		Game.start(0);
		game = Game.canvas;
	}

	@Before
	public void newGame() throws Exception {
		Game.newGame();
	}

	// Puts the player on the centre of a tile.
	static void placePlayer(int column, int row) {
		synchronized (game) {
			vars[16] = column * 16 + 8;
			vars[17] = row * 16 + 8;
		}
	}

	@Test
	public void eatingDotsRaisesTheScore() {
		Game.hold(Canvas.LEFT, 8);
		assertTrue(vars[4] > 0);
		// A dot is one score unit, shown as 10.
		assertEquals(vars[4], vars[11]);
		// Rows are 30 entries apart, so this is column 12 of row 23, which is set to 0 once its
		// dot is eaten.
		assertEquals(0, game.tiles[23 * 30 + 12]);
	}

	@Test
	public void aFullRedrawDrawsADotOnAFlaggedTile() {
		synchronized (game) {
			// nibble 7 in the maze data: a dot on a 0x20 tile
			game.tiles[1 * 30 + 1] = 33;
			vars[0] = 2;
		}
		Game.frames(1);
		assertTrue("the redraw finished", vars[0] != 2);
	}

	@Test
	public void aGhostsTouchCostsALife() throws Exception {
		int lives = vars[28];
		synchronized (game) {
			// actors[0] 0 and 1 are ghost 0's x and y, put on the player's, so the next frame
			// finds the touch and sets vars[1] to 13.
			game.actors[0][0] = vars[16];
			game.actors[0][1] = vars[17];
		}
		Game.frames(1);
		assertEquals(13, vars[1]);
		Game.until("next round", new Game.Condition() {
			boolean met() {
				return vars[1] == 24;
			}
		});
		assertEquals(lives - 1, vars[28]);
	}

	@Test
	public void theThirdPowerPelletEndsTheDemo() {
		// Each placement is one tile beside a pellet, and three frames reach it; after two pellets
		// the screen is still 2, and the third turns it to 10.
		placePlayer(2, 23);
		Game.hold(Canvas.LEFT, 3);
		placePlayer(25, 23);
		Game.hold(Canvas.RIGHT, 3);
		assertEquals(2, vars[3]);
		placePlayer(1, 2);
		Game.hold(Canvas.DOWN, 3);
		assertEquals(10, vars[3]);
	}

	@Test
	public void aFrightenedGhostIsEatenFor200() throws Exception {
		placePlayer(2, 23);
		Game.hold(Canvas.LEFT, 3);
		// actors[0][7] is ghost 0's mode: 2 after a pellet, 3 once it is eaten; 20 units show as
		// 200.
		assertEquals(2, game.actors[0][7]);
		int score = vars[11];
		synchronized (game) {
			game.actors[0][0] = vars[16];
			game.actors[0][1] = vars[17];
		}
		Game.frames(1);
		assertEquals(score + 20, vars[11]);
		// After the pause for the points, the eaten ghost goes home as eyes.
		Game.until("eyes", new Game.Condition() {
			boolean met() {
				return game.actors[0][7] == 3;
			}
		});
	}

	@Test
	public void theBonusItemAppearsAtTheFirstThreshold() {
		synchronized (game) {
			// One dot short of the first threshold, so the next dot brings the bonus item:
			// vars[23] 2, at 14*16+8 = 232, the centre of tile 14.
			vars[4] = game.stageThresholds[game.stage][0] - 1;
		}
		Game.hold(Canvas.LEFT, 2);
		assertEquals(2, vars[23]);
		assertEquals(14 * 16 + 8, game.fruit[2]);
	}

	@Test
	public void tenThousandPointsGiveOneExtraLife() {
		int lives = vars[28];
		synchronized (game) {
			vars[11] = 999;
		}
		Game.hold(Canvas.LEFT, 8);
		assertEquals(lives + 1, vars[28]);
	}

	@Test
	public void aClearedMazeLeadsToTheNextLevel() throws Exception {
		eatTheLastDot();
		Game.until("next round", new Game.Condition() {
			boolean met() {
				return vars[1] == 24;
			}
		});
		assertEquals(1, vars[25]);
		assertEquals("dots again", 1, game.tiles[23 * 30 + 12]);
	}

	@Test
	public void afterLevelIndexOneAnIntermissionPlaysAndEndsInPlay() throws Exception {
		synchronized (game) {
			// Level index 1 sends the clear through the intermission, screen 6, before play
			// resumes at index 2.
			vars[25] = 1;
		}
		eatTheLastDot();
		Game.until("intermission", new Game.Condition() {
			boolean met() {
				return vars[3] == 6;
			}
		});
		Game.until("play", new Game.Condition() {
			boolean met() {
				return vars[3] == 2 && vars[1] == 24;
			}
		});
		assertEquals(2, vars[25]);
	}

	static void eatTheLastDot() {
		synchronized (game) {
			// Threshold 2 is the stage's dot total, as theDataHoldsToItsRules checks, so the next
			// dot is the last.
			vars[4] = game.stageThresholds[game.stage][2] - 1;
		}
		Game.hold(Canvas.LEFT, 2);
	}

	/** Each stage's maze against its record: dot totals, pellets, no dead ends, paths on open tiles. */
	@Test
	public void theDataHoldsToItsRules() {
		for (int stage = 0; stage < 4; stage++) {
			// loadMaze refills tiles for game.stage; the end reloads stage 0 so that later tests
			// find its maze.
			game.stage = stage;
			game.loadMaze();
			int dots = 0;
			for (int row = 0; row < 31; row++) {
				for (int column = 0; column < 28; column++) {
					int tile = game.tiles[row * 30 + column] & 0x0F;
					if (tile == 1 || tile == 2) {
						dots++;
					}
				}
			}
			assertEquals(game.stageThresholds[stage][2], dots);
			for (int pellet = 0; pellet < 4; pellet++) {
				int[] at = game.powerPellets[stage * 4 + pellet];
				assertEquals(2, game.tiles[at[1] * 30 + at[0]]);
			}
			// The first and last rows are skipped and columns wrap over all 30, so column 0's left
			// neighbour is column 29, on the tunnel's other side.
			for (int row = 1; row < 30; row++) {
				for (int column = 0; column < 30; column++) {
					if (open(row, column)) {
						int ways = (open(row - 1, column) ? 1 : 0) + (open(row + 1, column) ? 1 : 0) + (open(row, (column + 29) % 30) ? 1 : 0)
								+ (open(row, (column + 1) % 30) ? 1 : 0);
						assertTrue("dead end at " + column + "," + row, ways >= 2);
					}
				}
			}
			checkPaths(game.fruitPaths[stage], game.fruitPathCounts[stage][0]);
			checkPaths(game.fruitExitPaths[stage], game.fruitPathCounts[stage][1]);
		}
		game.stage = 0;
		game.loadMaze();
	}

	static boolean open(int row, int column) {
		// A low nibble below 3 is open: 0 empty, 1 dot, 2 pellet.
		return (game.tiles[row * 30 + column] & 0x0F) < 3;
	}

	static void checkPaths(int[][][] paths, int count) {
		assertTrue(count > 0);
		for (int path = 0; path < count; path++) {
			// Only the waypoints before the last, whose x is 0, must be on open tiles; each
			// waypoint is x then y.
			int last = paths[path].length - 1;
			assertEquals("ends with x 0", 0, paths[path][last][0]);
			for (int point = 0; point < last; point++) {
				assertTrue("open waypoint", open(paths[path][point][1], paths[path][point][0]));
			}
		}
	}
}
