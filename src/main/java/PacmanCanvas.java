/*
 * Runs a complete maze-chase game on a MIDP canvas. run() loads the saved settings, tables, images
 * and sounds while drawing a progress bar, then loops calling repaint about every 70 ms, and
 * paint() both advances the game one tick and draws it. Game state is shared through the static
 * vars array, which is used as numbered registers, along with the four ghost rows in actors, the
 * 30x31 tiles grid and the fruit array. A tick runs updateState, movePacman, moveActors,
 * checkCollisions and updateMusic in that order, because collisions compare the frame-start and
 * end positions that the two move steps record. The maze lives in a 112x124 off-screen buffer at 4
 * pixels per tile, while world units are 16 per tile, and sprites are drawn over it on the canvas.
 * Keys, the self-drawn soft-key footer and the command handlers drive the game through
 * pendingAction, menuState and the screen state in vars[3].
 */
import java.io.DataInputStream;
import java.util.NoSuchElementException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * vars[3] selects the screen: 1 title, 2 playing, 3 game over, 4 paused, 5 loading, 6
 * intermission, 7 text page, 8 splash, 9 start screen and 10 end screen. vars[1] is the in-round
 * state machine stepped by updateState.
 */
public class PacmanCanvas extends Canvas implements Runnable, SpriteSheet {

	/**
	 * Created in run after the images load, so it is null before that; SceneAnimator receives the
	 * same engine.
	 */
	protected static AnimationHost sound;

	private static SceneAnimator intermissions;
	/**
	 * Filled in run at indices 1 to 7, once the localized labels exist, with the meanings listed
	 * on setCommands; slot 0 stays null.
	 */
	private Command[] commands = new Command[8];

	/**
	 * The commands shown in the footer and fired by key codes -6 and -7; null leaves that side
	 * empty.
	 */
	private Command leftCommand = null;
	private Command rightCommand = null;

	/**
	 * Only compared here: in mode 2 a new round falls straight into the level-clear sequence, and
	 * in mode 3 a death costs no life.
	 */
	int mode = 0;

	int[] layoutY = new int[5];
	/**
	 * screenHeight and playHeight leave out the footer; offsetX and offsetY centre the 112x124
	 * maze buffer within that area.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int playHeight;
	public static int offsetX;
	public static int offsetY;

	MIDlet midlet;

	/**
	 * Aliases of lookup rows 7 and 8, filled from the data file, that give the unit step for
	 * directions 0 right, 1 down, 2 left and 3 up; d ^ 2 is the reverse of d.
	 */
	int[] dxTable;
	int[] dyTable;

	protected LocalizedText text;

	private String[] copyrightLines;
	private String[] languageNames;

	Image demoImage;
	/**
	 * Set to 4 when a game starts and decremented on each power pellet eaten; when it drops below
	 * 2 the game stops and the end screen appears. The player's lives are kept in vars[28].
	 */
	int lives;
	Image[] splashFrames = new Image[2];

	Image spriteSheet;
	Image cabinetImage;
	/**
	 * Sheet 2 ids 0 to 9. mazeImageIds maps phase * 2 and phase * 2 + 1 to the normal and the
	 * alternate image of each phase.
	 */
	Image[] mazeImages = new Image[10];
	/**
	 * 30 columns by 31 rows, indexed row * 30 + column. The low nibble is the kind (0 empty, 1
	 * dot, 2 power pellet, 3 and above wall); bit 0x10 puts ghosts on speed column 6, and bit 0x20
	 * stops normal ghosts from turning up.
	 */
	int[] tiles = new int[930];
	int lastState = -1;
	/**
	 * paint sets this to 1 on the first frame after vars[3] changes, so entry actions run only
	 * once.
	 */
	int stateChanged = -1;
	int keyAction = 0;
	/**
	 * stage picks the maze layout (0 to 3) and phase picks the maze images and dot colours (0 to
	 * 5); both are derived from the level through stageForLevel and phaseForLevel.
	 */
	int stage;
	int phase;
	int[] tunnelRows = new int[3];
	/**
	 * Time of the last bonus item bounce. Starting at 0 makes the first check pass and set it to
	 * the current time.
	 */
	long bounceTime = 0;

	/**
	 * Static numbered registers. Among them: 4 dots eaten this level, 11 score in tens, 13
	 * ghost-eaten pause frames, 16 and 17 player position, 20 player direction, 25 level, 28
	 * lives.
	 */
	public static int[] vars = new int[79];

	/**
	 * The direction asked for. movePacman takes it as soon as the tile that way is open, so a turn
	 * may be pressed early.
	 */
	int nextDirection;

	/**
	 * One row per ghost: 0,1 position; 2 x for drawing after tunnel wrap; 3,4 drawn position; 5
	 * direction; 6 sprite; 7 mode (0 hidden, 1 normal, 2 frightened, 3 eyes); 8 behaviour (1
	 * scatter, 2 chase, 3 frightened, 4 eyes going home, 5 to 10 house moves, 11 just eaten); 9
	 * and 10 fright and reverse requests; 11 may leave house; 12 fright timer; 13 move this tick;
	 * 14 in house; 15 to 17 frame-start position and direction; 18 distance before a turn; 19
	 * turned.
	 */
	int[][] actors = new int[4][20];

	/**
	 * Used by index: 3 forces a score redraw, and 4 holds the screen or menu state to return to
	 * from a text page or from the exit dialog.
	 */
	int[] flags = new int[6];

	/**
	 * Selects the set within speedTable and levelTable. Each has a single set, so only 0 is in
	 * range.
	 */
	public int tableSet = 0;
	/**
	 * Bonus item: 0 type, 1,2 position, 3 direction, 4 chosen path, 5 next waypoint, 6 bounce
	 * offset, 7 leg (0 entry, 1 wander, 2 exit), 8 wander or points countdown, 9 step accumulator,
	 * 10 steps this call, 11,12 last drawn position for erasing.
	 */
	int[] fruit = new int[13];
	/**
	 * Per stage, how many entry paths and how many exit paths are valid. fruitPaths and
	 * fruitExitPaths hold up to four each, and every point is column, row, direction.
	 */
	int[][] fruitPathCounts = new int[4][2];
	int[][][][] fruitPaths = new int[4][4][][];
	int[][][][] fruitExitPaths = new int[4][4][][];
	/**
	 * Byte tables from the data file, 4 columns used per row: 3 to 6 player frames by direction, 7
	 * and 8 direction steps, 9 and 10 scatter corner tiles, 11 to 13 ghost start column, row and
	 * direction, 14 ghost release dot limits after a death. The row named by levelRow[7] holds the
	 * normal release limits.
	 */
	int[][] lookup = new int[15][8];
	/**
	 * Rows chosen by levelRow[6] give speeds by column: player 0 normal and 1 while ghosts are
	 * frightened; ghost 0 sped up 2 and 3, ghosts normal 4, frightened 5, on 0x10 tiles 6. Rows
	 * levelRow[3] + 4 give scatter and chase phase lengths in seconds.
	 */
	int[][][] speedTable = new int[1][7][8];
	/**
	 * One 8-byte row per level, clamped to row 20: 0 bonus item shown for the level, 1 and 2
	 * remaining-dot limits for ghost 0's speed-up, 3 phase timing row, 4 fright time, 5 bonus
	 * score (indexed by item type), 6 speed row, 7 release limit row.
	 */
	int[][][] levelTable = new int[1][22][8];
	/**
	 * Per stage: two dot counts that each bring a bonus item, then the dot count that clears the
	 * level.
	 */
	int[][] stageThresholds = new int[4][3];
	/**
	 * Four tile positions per stage, built in run from two columns and two rows, so the pellets
	 * sit at the corners of a rectangle.
	 */
	int[][] powerPellets = new int[16][2];

	/**
	 * Four stages of 496 bytes each, two tiles per byte and 32 nibbles per row. run first uses it
	 * as the read buffer for the table part of the data file.
	 */
	static byte[] mazeData = new byte[1984];

	int[] mazeImageIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 5, 9, 7 };

	/**
	 * Levels above 20 are folded to 5 + ((level - 21) & 15) before these lookups, so levels 21 to
	 * 36 repeat entries 5 to 20.
	 */
	int[] phaseForLevel = { 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5 };

	int[] stageForLevel = { 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3 };

	/**
	 * Sheet 0 rectangles {x, y, width, height} in the cabinet image. Null entries are gaps in the
	 * id range and cannot be drawn.
	 */
	protected final static int[][] cabinetRects = { { 0, 0, 19, 12 }, { 19, 0, 21, 10 }, { 40, 0, 21, 10 }, { 64, 0, 29, 5 }, { 61, 0, 3, 5 }, { 39, 12, 9, 8 }, { 64, 5, 30, 5 }, { 61, 5, 3, 5 }, { 64, 10, 21, 5 }, { 61, 10, 3, 5 },

	{ 0, 12, 17, 12 }, { 17, 12, 17, 12 }, { 34, 12, 5, 6 }, { 34, 18, 5, 5 }, { 48, 15, 9, 9 }, { 57, 15, 9, 9 }, { 66, 15, 9, 9 }, { 75, 15, 9, 9 }, { 84, 15, 9, 9 }, { 93, 15, 9, 9 }, { 102, 15, 9, 9 },

	{ 0, 24, 10, 10 }, { 10, 24, 10, 10 }, { 20, 24, 10, 10 }, { 30, 24, 10, 10 }, { 40, 24, 10, 10 }, { 50, 24, 10, 10 }, { 60, 24, 10, 10 }, { 70, 24, 10, 10 }, { 80, 24, 10, 10 }, null, null, null, null, { 0, 34, 10, 10 }, { 10, 34, 10, 10 }, null, null, { 20, 34, 10, 10 }, { 30, 34, 10, 10 }, { 40, 34, 10, 10 }, { 50, 34, 10, 10 },
			null, null, { 60, 34, 10, 10 }, { 70, 34, 10, 10 } };

	/**
	 * Sheet 2 ids 10 and up: the first six are the 1x1 dots for each phase, and the next six are
	 * the 4x4 power pellets for each phase.
	 */
	protected final static int[][] dotRects = { { 114, 0, 1, 1 }, { 114, 4, 1, 1 }, { 114, 8, 1, 1 }, { 114, 12, 1, 1 }, { 114, 16, 1, 1 }, { 114, 20, 1, 1 }, { 110, 0, 4, 4 }, { 110, 4, 4, 4 }, { 110, 8, 4, 4 }, { 110, 12, 4, 4 }, { 110, 16, 4, 4 }, { 110, 20, 4, 4 } };

	/**
	 * Sheet 1 rectangles in the sprite sheet. Ids used here include 3 drawn at (52, 48) in the
	 * maze, 33 to 35 frightened frames, 44 to 53 digits 0 to 9, 60 to 66 bonus points, 68 sound
	 * icon, 74 to 77 eyes by direction, and 78 to 81 ghost points by chain position.
	 */
	protected final static int[][] spriteRects = {
			{ 96, 44, 3, 3 }, null, null,
			{ 104, 44, 10, 4 },
			// 4 - 15 Ms. Pac-Man frames
			{ 0, 44, 8, 8 }, { 8, 44, 8, 8 }, { 16, 44, 8, 8 }, { 24, 44, 8, 8 }, { 32, 44, 8, 8 }, { 40, 44, 8, 8 }, { 48, 44, 8, 8 }, { 56, 44, 8, 8 }, { 64, 44, 8, 8 }, { 72, 44, 8, 8 }, { 80, 44, 8, 8 }, { 88, 44, 8, 8 }, null,
			// 17 - 32 ghosts, four frames each
			{ 0, 52, 8, 8 }, { 8, 52, 8, 8 }, { 16, 52, 8, 8 }, { 24, 52, 8, 8 },
			{ 32, 52, 8, 8 }, { 40, 52, 8, 8 }, { 48, 52, 8, 8 }, { 56, 52, 8, 8 }, { 64, 52, 8, 8 }, { 72, 52, 8, 8 }, { 80, 52, 8, 8 }, { 88, 52, 8, 8 }, { 96, 52, 8, 8 }, { 104, 52, 8, 8 }, { 112, 52, 8, 8 }, { 120, 52, 8, 8 }, { 8, 60, 8, 8 }, { 32, 60, 8, 8 }, { 40, 60, 8, 8 },
			// 36 - 42 bonus items
			{ 71, 35, 7, 6 }, { 78, 35, 7, 6 }, { 85, 35, 7, 6 }, { 92, 35, 7, 6 }, { 99, 35, 7, 6 }, { 106, 35, 7, 6 }, { 113, 35, 7, 6 }, null, { 48, 60, 8, 8 }, { 56, 60, 8, 8 }, { 64, 60, 8, 8 }, { 72, 60, 8, 8 }, { 80, 60, 8, 8 }, { 88, 60, 8, 8 }, { 96, 60, 8, 8 }, { 104, 60, 8, 8 }, { 112, 60, 8, 8 }, { 120, 60, 8, 8 },
			{ 95, 27, 24, 8 }, { 84, 68, 26, 5 }, { 0, 35, 71, 9 }, { 0, 0, 95, 35 }, { 0, 68, 42, 5 }, { 42, 68, 42, 5 }, { 0, 73, 10, 9 }, { 10, 73, 10, 9 }, { 20, 73, 10, 9 }, { 30, 73, 10, 9 }, { 40, 73, 10, 9 }, { 50, 73, 10, 9 }, { 60, 73, 10, 9 }, { 70, 73, 11, 9 }, { 110, 68, 5, 5 }, null, null, null, null, null, { 0, 60, 8, 8 }, { 8, 60, 8, 8 }, { 16, 60, 8, 8 }, { 24, 60, 8, 8 },
			{ 95, 0, 15, 5 }, { 95, 5, 15, 5 }, { 95, 10, 15, 5 }, { 95, 15, 15, 5 },
			{ 115, 68, 7, 5 }, null, null, null, null };

	Graphics canvasGraphics;

	/**
	 * The maze at 4 pixels per tile. setTile erases eaten dots in it, so each frame only copies it
	 * to the canvas.
	 */
	Image buffer;

	Graphics bufferGraphics;

	/**
	 * Saved settings: 0 marker 77, 1 sound off, 2 to 5 a little-endian int read into vars[47], 8
	 * language index.
	 */
	private byte[] saveData = new byte[9];

	/**
	 * Advanced once per splash paint to step the three-frame animation.
	 */
	private static byte splashCounter = 0;

	/**
	 * 0 no menu, 1 main menu, 2 language picker, 3 confirm return to title, 4 confirm exit. While
	 * nonzero, the menu is drawn in place of the screen except on a text page.
	 */
	private int menuState = 0;
	private int menuCursor = 0;
	private int selectedPage = 0;
	/**
	 * Text page scroll in pixels, with its speed in pixels per second; keys set the speed and
	 * paint applies it each tick.
	 */
	private int scrollPos = 0;
	private int scrollVelocity = 0;

	/**
	 * The screen to go back to when the main menu, opened during a game, is closed.
	 */
	private static int returnState;

	/**
	 * Direction bits: 2 up, 4 left, 32 right, 64 down.
	 */
	int heldKeys = 0;

	int lastKey = 0;

	Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	int lineHeight;

	int baselineOffset;
	/**
	 * Set by keys and commands and consumed by paint, which acts on it according to the screen in
	 * vars[3].
	 */
	boolean pendingAction;

	Random random;

	/**
	 * The levelTable row for the current level.
	 */
	int[] levelRow;

	/**
	 * Each ghost's mode at the last draw. A ghost that has just turned frightened shows sprite 33
	 * for that frame.
	 */
	int[] prevActorMode;

	/**
	 * Start of the current tick; it also drives the title prompt blink, which is on for 1000 of
	 * every 1500 ms.
	 */
	long frameStart;

	/**
	 * The looping tune now playing, or -1 for none.
	 */
	int musicId;

	protected int menuLabelX;

	/**
	 * Sets only fonts, table aliases and the buffer. Resources and layout wait for run, which
	 * needs the final canvas size.
	 */
	public PacmanCanvas(MIDlet midlet) {
		lineHeight = font.getHeight();
		baselineOffset = lineHeight - font.getBaselinePosition();
		// The space below the baseline is kept only if it lies between 0 and half a line;
		// otherwise it is 0.
		if (baselineOffset < 0 || baselineOffset > (lineHeight / 2)) {
			baselineOffset = 0;
		}
		prevActorMode = new int[4];
		musicId = -1;
		this.midlet = midlet;
		// The aliases are taken before the data file fills lookup; this works because run fills
		// lookup's rows in place.
		this.dxTable = lookup[7];
		this.dyTable = lookup[8];
		this.random = new Random();
		this.stage = 0;
		phase = 0;
		// The buffer holds 28 drawn columns and 31 rows at 4 pixels each.
		buffer = Image.createImage(112, 124);
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, 112, 124);
	}

	/**
	 * From play it pauses the sound, switches to paused and asks for a full redraw. On the title
	 * it asks for a title redraw, and when already paused it only redraws. Other screens are left
	 * alone.
	 */
	public void pauseGame() {
		if (vars[3] == 2) {
			vars[0] = 2;
			vars[53] = 1;
			vars[3] = 4;
			sound.pause();
			setCommands(2);
		} else if (vars[3] == 1) {
			vars[0] = 1;
		} else if (vars[3] == 4) {
			vars[0] = 2;
			vars[53] = 1;
		}
	}

	public void hideNotify() {
		pauseGame();
	}

	public void showNotify() {
		repaint();
	}

	/**
	 * Unpacks the current stage's nibbles into tiles, mapping codes 5, 6 and 7 to 0x10, 0x20 and
	 * 0x21 so that the flags sit above the kind. Each row has 32 nibbles, of which the first 30
	 * are tiles. Example: byte 0x12 gives 1 in the even column and 2 in the odd one.
	 */
	public void loadMaze() {
		int tileIndex = 0;
		int k;
		int tunnelCount = 0;
		// Each stage is 31 rows of 16 bytes.
		int stageOffset = stage * 16 * 31;
		for (k = 0; k < 992; k++) {
			int byteIndex;
			int nibble;
			if (k % 32 < 30) {

				// An even k reads the high nibble of its byte and an odd k the low one.
				byteIndex = k >> 1;
				nibble = mazeData[stageOffset + byteIndex];
				if ((k & 1) == 0) {
					nibble >>= 4;
				}
				nibble &= 0x0F;

				if (nibble == 5) {
					nibble = 16;
				}
				if (nibble == 6) {
					nibble = 32;
				}
				if (nibble == 7) {
					nibble = 33;
				}

				tiles[tileIndex++] = nibble;
				// A 7 in column 30 marks the row. tunnelRows keeps row - 1 in slots 0 and 1 and the
				// count in slot 2, so a maze may mark at most two rows.
				if (k % 32 == 29 && ((mazeData[stageOffset + byteIndex + 1] >> 4) & 0x0F) == 7) {
					tunnelRows[tunnelCount] = (k / 32) - 1;
					tunnelCount++;
				}
			}
		}
		// The number of marked rows, which paint loops over when masking the maze sides.
		tunnelRows[2] = tunnelCount;
	}

	/**
	 * Runs once on its own thread and never returns. Setup follows a fixed order: size, language,
	 * text, commands, data, images, sounds, layout, splash, first maze. The frame loop follows.
	 */
	public void run() {
		// wait until the canvas has been given its size
		while (getHeight() == screenHeight && getWidth() == screenWidth) {
		}
		// Both statics start at 0, so the wait above lasts until the platform reports a size. The
		// footer takes one font line plus a pixel, and the rest is the play area.
		this.footerFont = font;
		this.footerHeight = this.lineHeight + 1;
		playHeight = screenHeight = (getHeight() - footerHeight);
		screenWidth = getWidth();

		// Centres the 112x124 maze; on a smaller screen the offsets go negative.
		offsetX = (screenWidth - 112) / 2;
		offsetY = (screenHeight - 124) / 2;

		// vars[74] and vars[60] are the full width and the play height used by the drawing code.
		vars[74] = screenWidth;
		vars[60] = screenHeight;
		vars[67] = vars[74];
		vars[68] = (vars[60] - 10) >> 1;
		vars[73] = vars[74] - 28; // width of the loading bar
		// Lets paint draw; until now it returned at once.
		vars[49] = 1;
		String targetLanguage;
		String runtimeLocalize = midlet.getAppProperty("NAMCO-RUNTIME-LOCALIZE");
		// The device locale is used only when the runtime localize property starts with Y. The
		// default language property replaces it when none is given or when its first two letters
		// are not among the available ones, and a blank default counts as none.
		if (runtimeLocalize != null && runtimeLocalize.charAt(0) == 'Y') {
			targetLanguage = System.getProperty("microedition.locale");
		} else {
			targetLanguage = null;
		}
		if (targetLanguage == null || midlet.getAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(targetLanguage.substring(0, 2)) == -1) {
			targetLanguage = midlet.getAppProperty("NAMCO-DEFAULT-LANGUAGE");
		}
		if (targetLanguage != null && targetLanguage.trim().length() <= 0) {
			targetLanguage = null;
		}

		// Settings are read before the language picker so the saved choice can preselect it.
		loadRecord();
		if (targetLanguage == null) {
			String availableLanguages = midlet.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
			if (availableLanguages != null && availableLanguages.length() > 0) {
				// Codes are two letters plus one separator. Example: three codes give length 8, so
				// (8 + 1) / 3 = 3 entries, at positions 0, 3 and 6.
				String[] langs = new String[(availableLanguages.length() + 1) / 3];
				languageNames = new String[langs.length];
				for (int j = 0; j < langs.length; j++) {
					langs[j] = availableLanguages.substring(j * 3, 2 + (j * 3));
					languageNames[j] = LocalizedText.languageName(langs[j]);
				}
				menuCursor = saveData[8];
				if (menuCursor >= langs.length) {
					menuCursor = 0;
				}
				// let the user pick a language
				menuState = 2;
				// FIRE in menuState 2 ends this wait; the thread polls and repaints every 100 ms
				// until then.
				while (menuState == 2) {
					repaint();
					try {
						Thread.sleep(100L);
					} catch (Exception ex) {
					}
				}
				targetLanguage = langs[menuCursor];
				saveData[8] = (byte) menuCursor;
				saveRecord();
				menuCursor = 0;
			} else {
				targetLanguage = "en";
			}
		}
		int r = 0;
		// Bytes 2 to 5 are little-endian, so byte 5 ends up in the top byte. Example: 1, 0, 0, 0
		// gives 1.
		for (int j = 3; j >= 0; j--) {
			r = (r << 8) + (saveData[2 + j] & 0xFF);
		}
		vars[47] = r;
		this.text = new LocalizedText(targetLanguage);
		layoutY[4] = playHeight >> 1;
		if (font.stringWidth("\u00a91980-2006 ACME") > screenWidth) {
			if (font.stringWidth("") > screenWidth) {
				copyrightLines = new String[4];
				copyrightLines[2] = "";
				copyrightLines[3] = "";
			} else {
				copyrightLines = new String[3];
				copyrightLines[2] = "";
			}
			copyrightLines[0] = "\u00a91980-2006";
			copyrightLines[1] = "ACME";
			layoutY[4] = (playHeight - 3 * lineHeight / 2 - 20) >> 1;
		} else {
			copyrightLines = new String[2];
			copyrightLines[0] = "\u00a91980-2006 ACME";
			copyrightLines[1] = "";
		}
		// Labels start at screenWidth minus the widest label, but never further right than one
		// sixth of the width. Example: 176 wide with short labels gives menuLabelX 30.
		int maxWidth = screenWidth * 5 / 6;
		for (int item = 2; item <= 7; item++) {
			int w = font.stringWidth(labelFor(item));
			if (w > maxWidth) {
				maxWidth = w;
			}
		}
		int w = font.stringWidth(text.startItemLabel);
		if (w > maxWidth) {
			maxWidth = w;
		}
		this.menuLabelX = screenWidth - maxWidth;
		if (menuLabelX < 1) {
			menuLabelX = 1;
		}

		repaint();
		// Commands need the localized labels, so they are built only after text exists.
		this.commands[7] = new Command(text.exitLabel, Command.SCREEN, 10);
		this.commands[3] = new Command(text.backLabel, Command.SCREEN, 10);
		this.commands[5] = new Command(text.playLabel, Command.SCREEN, 10);
		this.commands[6] = new Command(text.buyLabel, Command.SCREEN, 10);
		this.commands[1] = new Command(text.pauseLabel, Command.SCREEN, 10);
		this.commands[2] = new Command(text.resumeLabel, Command.SCREEN, 10);
		this.commands[4] = new Command(text.menuLabel, Command.SCREEN, 10);

		text.layout(font, screenWidth);
		// The loading screen, with only the exit key.
		vars[3] = 5;
		setCommands(5);

		try {
			// In order: lookup (15 x 4), speedTable (7 x 8), levelTable (22 x 8), four 9-byte
			// stage records, 32 path lengths, then the path points. mazeData serves as the read
			// buffer and is later overwritten with the maze.
			// readFully, as one read may return fewer bytes than asked.
			DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/data.dat"));
			dataIn.readFully(mazeData, 0, 1071);
			int pos = 0;
			for (int k = 0; k < 15; k++) {
				for (int j = 0; j < 4; j++) {
					lookup[k][j] = mazeData[pos++];
				}
			}
			int table = 0;
			for (int k = 0; k < 7; k++) {
				for (int j = 0; j < 8; j++) {
					speedTable[table][k][j] = mazeData[pos++];
				}
			}
			table = 0;
			for (int k = 0; k < 22; k++) {
				for (int j = 0; j < 8; j++) {
					levelTable[table][k][j] = mazeData[pos++];
				}
			}
			for (int k = 0; k < 4; k++) {
				fruitPathCounts[k][0] = mazeData[pos++];
				fruitPathCounts[k][1] = mazeData[pos++];
				// Masked to 0..255 because dot counts go past the signed byte range.
				stageThresholds[k][0] = mazeData[pos++] & 0xFF;
				stageThresholds[k][1] = mazeData[pos++] & 0xFF;
				stageThresholds[k][2] = mazeData[pos++] & 0xFF;
				// Two columns and two rows give four pellets: 0 (x0,y0), 1 (x1,y0), 2 (x0,y1), 3
				// (x1,y1).
				powerPellets[k * 4 + 0][0] = powerPellets[k * 4 + 2][0] = mazeData[pos++];
				powerPellets[k * 4 + 1][0] = powerPellets[k * 4 + 3][0] = mazeData[pos++];
				powerPellets[k * 4 + 0][1] = powerPellets[k * 4 + 1][1] = mazeData[pos++];
				powerPellets[k * 4 + 2][1] = powerPellets[k * 4 + 3][1] = mazeData[pos++];
			}
			// path lengths come first, then the path points
			for (int k = 0; k < 4; k++) {
				for (int l = 0; l < 4; l++) {
					// Each path point is three bytes: column, row, direction.
					fruitPaths[k][l] = new int[mazeData[pos++]][3];
				}
			}
			for (int k = 0; k < 4; k++) {
				for (int l = 0; l < 4; l++) {
					fruitExitPaths[k][l] = new int[mazeData[pos++]][3];
				}
			}

			for (int k = 0; k < 4; k++) {
				for (int l = 0; l < 4; l++) {
					for (int m = 0; m < fruitPaths[k][l].length; m++) {
						for (int n = 0; n < 3; n++) {
							fruitPaths[k][l][m][n] = mazeData[pos++];
						}
					}
				}
			}
			for (int k = 0; k < 4; k++) {
				for (int l = 0; l < 4; l++) {
					for (int m = 0; m < fruitExitPaths[k][l].length; m++) {
						for (int n = 0; n < 3; n++) {
							fruitExitPaths[k][l][m][n] = mazeData[pos++];
						}
					}
				}
			}
			// The maze data follows the tables and fills the whole 1984-byte array. A failure
			// anywhere in this block leaves the remaining tables as they were, with no report.
			dataIn.readFully(mazeData);
			dataIn.close();
		} catch (Exception e) {
		}

		// An exception here skips the remaining image loads without a report.
		try {
			demoImage = Image.createImage("/demo.png");
			splashFrames[0] = Image.createImage("/splash_anim.png");
			splashFrames[1] = Image.createImage("/splash_logo.png");
			spriteSheet = Image.createImage("/sp.png");
			// The bar has 31 steps: 3 after the sprites, one per maze image up to 13, 14 after
			// the cabinet image, then one per sound step. Example: width 148 gives 148 * 14 / 31 =
			// 66 after the cabinet.
			vars[42] = vars[73] * 3 / 31;
			repaint();
			loadMazeImages();
			cabinetImage = Image.createImage("/cb.png");
			vars[42] = vars[73] * 14 / 31;
			repaint();
		} catch (Exception e) {
		}

		// Sound ids 0 to 16 each get one entry in channels, priorities, kinds and files.
		sound = new SoundEngine();
		int[] channels = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
		int[] priorities = new int[] { 3, 2, 3, 4, 4, 4, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

		int[] kinds = new int[17];
		int k;
		for (k = 0; k < 17; k++) {
			// Ids 10 to 16, the looping tunes chosen in updateMusic, get kind 1 and the rest get
			// 0. Id 8 becomes 2, and at support level 4 id 9 becomes 3.
			if (((k >= 10) && (k <= 14)) || (k == 15) || k == 16) {
				kinds[k] = 1;
			} else {
				kinds[k] = 0;
			}
		}
		kinds[8] = 2;
		if (sound.getSupportLevel() == 4) {
			kinds[9] = 3;
		}

		// sort the sound files by the number in their name
		String soundFiles = "s0.mid,s1.wav,s10.mid,s11.mid,s12.mid,s13.mid,s14.mid,s15.mid,s16.mid,s2.wav,s3.wav,s4.wav,s5.mid,s6.mid,s7.mid";
		String[] files = new String[17];
		int start = 0;
		if (soundFiles.length() > 0) {
			do {
				int end = soundFiles.indexOf(',', start);
				if (end < 0) {
					end = soundFiles.length();
				}
				String name = soundFiles.substring(start, end);
				// The slot is the digits between s and the dot. Example: s12.mid gives 1, then 1 *
				// 10 + 2 = 12. Slots that no name maps to stay null.
				int slot = name.charAt(1) - '0';

				if (name.charAt(2) != '.') {
					slot = (slot * 10) + (name.charAt(2) - '0');
				}
				files[slot] = "/" + name;
				start = end + 1;

			} while (start < soundFiles.length());
		}
		try {
			sound.init(files, kinds, priorities, channels, null);
		} catch (Exception e) {
		}
		int loaded = 0;
		// loadNext returns how much it loaded and 0 when done. An exception restarts the inner
		// loop instead of ending the loading.
		while (true) {
			try {
				int step;
				while ((step = sound.loadNext()) != 0) {
					loaded += step;
					// Progress continues after the 14 steps used by images: (loaded + 14) / 31 of
					// the bar.
					vars[42] = vars[73] * (loaded * 1 + 3 + 1 + 10) / 31;
					repaint();
				}
				break;
			} catch (Exception e) {
			}
		}

		// saveData[1] is the mute flag, so sound plays when it is 0.
		sound.setEnabled(saveData[1] == 0, null);
		System.gc();

		intermissions = new SceneAnimator(this, 70, screenWidth, screenHeight, sound);
		// Title layout depends on spare height. Example: playHeight 200 and lineHeight 12 give h =
		// 200 - 104 - 12 = 84 > 50, so the logo goes at 17 and the lower sprite at 158. Subtitle
		// 64, prompt (64 + 12 + 158) / 2 = 117, then the lower sprite moves to 170, below the
		// limit of 186.
		int h = playHeight - (5 * lineHeight + getRectHeight(1, 57) + getRectHeight(1, 56)) - lineHeight;
		if (h > getRectHeight(1, 57) / 2 + getRectHeight(1, 56) + lineHeight + lineHeight) {
			layoutY[0] = getRectHeight(1, 57) / 2;
			layoutY[3] = playHeight - ((2 * lineHeight) + (2 * getRectHeight(1, 56)));
		} else if (h > 10) {
			layoutY[0] = 8;
			layoutY[3] = playHeight - ((2 * lineHeight) + getRectHeight(1, 56));
		} else {
			layoutY[0] = 0;
			layoutY[3] = playHeight - getRectHeight(1, 56);
			if (h > 0) {
				layoutY[3] -= 2 * lineHeight;
			}
		}
		if ((layoutY[3] - (layoutY[0] + getRectHeight(1, 57)) - (3 * lineHeight)) > 3 * lineHeight) {
			layoutY[1] = layoutY[0] + getRectHeight(1, 57) + lineHeight;
		} else {
			layoutY[1] = layoutY[0] + getRectHeight(1, 57) + 2;
		}
		layoutY[2] = (layoutY[1] + lineHeight + layoutY[3]) / 2;
		layoutY[3] += lineHeight;

		if (layoutY[3] >= (playHeight - getRectHeight(1, 56) - 5)) {
			layoutY[3] = playHeight - getRectHeight(1, 56) - 5;
		}

		// show the splash screen for a while
		vars[3] = 8;
		repaint();
		// About two seconds of splash: 20 repaints, 100 ms apart.
		int c = 0;
		while (c++ < 20) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
			repaint();
		}

		loadMaze();
		System.gc();

		// Title screen: no game running, the stage 0 maze loaded, and the menu and exit keys
		// shown.
		vars[1] = 0;
		vars[0] = 1;
		vars[35] = 0;
		vars[76] = 0;
		vars[75] = 0;
		vars[77] = 0;
		levelRow = levelTable[tableSet][0];
		setCommands(4);

		vars[3] = 1;
		// The splash images are not drawn again, so they are dropped.
		splashFrames = null;

		// the loop counter above stays the frame delay until the canvas is first shown
		long timeSlice = k;
		// Each pass repaints, which runs one game tick in paint, and then sleeps for the rest of
		// the 70 ms slice. A tick that takes longer goes straight on, and while the canvas is
		// hidden the loop only sleeps.
		while (true) {
			frameStart = System.currentTimeMillis();
			if (isShown()) {
				repaint();
				switch (vars[3]) {
				case 6:
					timeSlice = 70;
					break;
				case 7:
					timeSlice = 70;
					break;
				default:
					timeSlice = 70;
					break;
				}
			}
			if (System.currentTimeMillis() - frameStart < timeSlice) {
				try {
					Thread.sleep(timeSlice - System.currentTimeMillis() + frameStart);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Loads /mp00.png to /mp09.png. A missing image leaves its slot null, and the bar still steps,
	 * reaching 13 / 31 after the last image.
	 */
	private void loadMazeImages() {
		try {
			for (int i = 0; i < 10; i++) {
				System.gc();
				String number = "" + i;
				if (number.length() == 1) {
					number = "0" + number;
				}
				try {
					mazeImages[i] = Image.createImage("/mp" + number + ".png");
				} catch (Exception e) {
				}
				vars[42] = vars[73] * (i + 1 + 3) / 31;
				repaint();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Steps the round state machine in vars[1] once per tick. Most states set a drawing request in
	 * vars[0], a delay in vars[2] and the next state in vars[15]. They then go to 22, which waits
	 * vars[2] ticks, or to 21, which also waits until paint clears vars[0]. State 24 is normal
	 * play and has no case; nothing advances during the ghost-eaten pause.
	 */
	private void updateState() {
		if (vars[13] != 0) {
			return;
		}
		switch (vars[1]) {
		case 0: // Initialize game
			// vars[75] and vars[76] show sprites 59 and 55 over the maze while the start delay
			// runs.
			vars[75] = 1;
			vars[76] = 1;
			sound.play(0, true);
			resetRound();
			vars[27] = 0;
			vars[23] = 0; // fruit state
			vars[37] = 0; // bonus life given
			vars[21] = 7;
			vars[11] = 0; // score
			vars[53] = 0; // score redraw
			vars[26] = 0;
			vars[38] = 0;
			vars[2] = 28; // delay
			vars[15] = 1; // next state
			// After 28 ticks, round initialization runs.
			vars[1] = 22;
			clearKeys();
			break;
		case 1: // Round initialization
			vars[75] = 0;
			vars[76] = 1;

			vars[23] = 0;
			fruit[11] = 0;
			fruit[12] = 0;

			// vars[38] says why a round starts: 0 new game, 1 level cleared, 2 after a death. Only
			// clearing level 1, 4, 8, 12 or 16 plays an intermission first, so in that case the
			// level is raised later, in state 30.
			if (vars[25] != 1 && vars[25] != 4 && vars[25] != 8 && vars[25] != 12 && vars[25] != 16 || vars[38] == 2 || vars[38] == 0) {
				resetActors(1);
				resetRound();

				vars[27] = 1;
				// After a death only the ghost release count restarts; dots eaten stay, and
				// vars[0] 17 redraws the maze and lives.
				if (vars[38] == 2) {
					vars[12] = 0;
					vars[0] = 17;
				} else {
					vars[4] = 0; // dots eaten
					vars[14] = 0;
					vars[23] = 0;
					vars[0] = 16;
					activateGhosts();
					if (vars[38] == 0) {
						// The life on screen comes out of the stock, so 3 lives show 2 icons.
						vars[28]--;
						vars[0] = 16;
					} else {
						vars[0] = 17;
						vars[25]++; // level
						vars[34] = vars[25];
						stage = vars[25];
						// Example: level 21 folds to 5, and level 37 also gives 5, since 5 + ((37
						// - 21) & 15) = 5.
						if (stage > 20) {
							stage = 5 + ((stage - 21) & 15);
						}
						stage = stageForLevel[stage];
						phase = vars[25];
						if (phase > 20) {
							phase = 5 + ((phase - 21) & 15);
						}
						phase = phaseForLevel[phase];
						loadMaze();
						// Levels above 20 share levelTable row 20.
						if (vars[34] > 20) {
							vars[34] = 20;
						}
						levelRow = levelTable[tableSet][vars[34]];
					}
				}
				// Each round starts facing left and waits 34 ticks before play.
				nextDirection = 2;
				vars[26] = 0;
				vars[5] = 0;
				vars[13] = 0;
				vars[2] = 34;
				vars[15] = 2;
				vars[1] = 22;
			} else {
				// play an intermission before this round
				setCommands(3);
				vars[1] = 30;
				vars[64] = 1;
				// The scene depends on the level just cleared: 1 gives 0, 4 gives 1, and 8, 12 and
				// 16 give 2.
				if (vars[25] == 1) {
					vars[63] = 0;
				} else if (vars[25] == 4) {
					vars[63] = 1;
				} else {
					vars[63] = 2;
				}
				System.gc();
				intermissions.setScene(vars[63]);
				vars[3] = 6;
			}
			clearKeys();
			break;
		case 2: // round playing
			// Play begins. Ghost 0 leaves in scatter; ghost 1 waits at the house centre (7) and
			// ghosts 2 and 3 bob at the sides (5). The phase counters vars[31] and vars[32]
			// restart at scatter.
			vars[76] = 0;
			vars[0] = 3;
			vars[27] = 2;
			actors[0][8] = 1;
			actors[0][14] = 0;
			actors[1][8] = 7;
			actors[2][8] = 5;
			actors[3][8] = 5;
			// 24 is the playing state, and no case runs for it.
			vars[1] = 24;
			vars[31] = 0;
			vars[32] = 0;
			vars[62] = 0;
			// Falls through into the level-clear sequence only in mode 2.
			if (mode != 2) {
				break;
			}
		case 3:
			vars[27] = 1;
			// Rounds the player's frame down to the first of its group of three, then hides the
			// ghosts.
			vars[21] = vars[21] / 3 * 3;
			resetActors(0);
			vars[2] = 12;
			vars[15] = 4;
			vars[1] = 22;
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			// The eight states 4 to 11 alternate vars[0] between 4 and 5, so paint swaps the maze
			// image at each step and flashes it before state 12.
			vars[0] = 4 + (vars[1] & 1);
			vars[2] = 4;
			vars[15] = vars[1] + 1;
			vars[1] = 21;
			break;
		case 12: // Round won
			vars[38] = 1;
			vars[1] = 1;
			break;
		case 13:
			// On a death the game freezes for 12 ticks, then runs the animation in states 40 to
			// 50.
			vars[2] = 12;
			vars[15] = 40;
			vars[1] = 22;
			break;
		case 19: // Ms. Pac-Man death
			vars[23] = 0;
			vars[27] = 0;
			// In mode 3 a death costs no life.
			if (mode != 3) {
				vars[28]--; // lives
			}
			// Out of lives: wait until paint clears vars[0], then game over.
			if (vars[28] < 0) {
				vars[27] = 0;
				resetActors(0);
				vars[15] = 20;
				vars[1] = 21;
				break;
			}
			vars[38] = 2;
			vars[1] = 1;
			break;
		case 20: // Game over
			// The game over screen lasts 36 ticks, counted down in paint. State 23 has no case, so
			// this machine idles meanwhile.
			vars[3] = 3;
			vars[0] = 9;
			vars[1] = 23;
			vars[2] = 36;
			break;
		case 21: // Wait for action end
			if (vars[2] != 0) {
				vars[2]--;
			}
			if (vars[0] == 0 && vars[2] == 0) {
				vars[1] = vars[15];
			}
			break;
		case 22: // Delay, then go to the next state
			vars[2]--;
			if (vars[2] == 0) {
				vars[1] = vars[15];
			}
			break;
		case 30: // intermission finished
			// paint clears vars[64] when the scene ends. The setup below matches the next-level
			// branch of state 1, and vars[0] 49 also redraws the top bar.
			if (vars[64] == 0) {
				vars[3] = 2;
				flags[3] = 1;
				resetActors(1);
				resetRound();

				vars[27] = 1;
				vars[4] = 0;
				vars[14] = 0;
				vars[23] = 0;
				activateGhosts();
				vars[0] = 49;

				vars[25]++;
				vars[34] = vars[25];
				stage = vars[25];
				if (stage > 20) {
					stage = 5 + ((stage - 21) & 15);
				}
				stage = stageForLevel[stage];
				phase = vars[25];
				if (phase > 20) {
					phase = 5 + ((phase - 21) & 15);
				}
				phase = phaseForLevel[phase];
				loadMaze();
				if (vars[34] > 20) {
					vars[34] = 20;
				}
				levelRow = levelTable[tableSet][vars[34]];

				nextDirection = 2;
				vars[26] = 0;
				vars[5] = 0;
				vars[13] = 0;
				vars[2] = 34;
				vars[15] = 2;
				vars[1] = 22;
			}
			break;
		case 40:
			// Ghosts are hidden, sprite 3 is redrawn through vars[0] 7 and the death tune starts.
			// The frames then run 6, then 8, 11, 2, 5 twice, then 8 and 11, with 2 ticks each,
			// before state 19.
			vars[21] = 6;

			actors[0][7] = 0;
			actors[1][7] = 0;
			actors[2][7] = 0;
			actors[3][7] = 0;

			vars[0] = 7;
			vars[2] = 4;
			vars[15] = 41;
			vars[1] = 22;
			sound.play(3, true);
			break;
		case 41:
		case 45:
		case 49:
			vars[21] = 8;
			vars[2] = 2;
			vars[15] = vars[1] + 1;
			vars[1] = 22;
			break;
		case 42:
		case 46:
			vars[21] = 11;
			vars[2] = 2;
			vars[15] = vars[1] + 1;
			vars[1] = 22;
			break;
		case 43:
		case 47:
			vars[21] = 2;
			vars[2] = 2;
			vars[15] = vars[1] + 1;
			vars[1] = 22;
			break;
		case 44:
		case 48:
			vars[21] = 5;
			vars[2] = 2;
			vars[15] = vars[1] + 1;
			vars[1] = 22;
			break;
		case 50:
			vars[21] = 11;
			vars[2] = 2;
			vars[1] = 19;
			break;
		default:
			break;
		}
	}

	/**
	 * Lets level + 1 ghosts, at most 3, leave the house at once, counting from ghost 1. vars[12]
	 * then counts the released ghosts, and paint releases the rest. Example: level 0 frees ghost 1
	 * only; level 2 and up frees all three.
	 */
	private void activateGhosts() {
		vars[12] = vars[25] + 1;
		if (vars[12] > 3) {
			vars[12] = 3;
		}
		for (int k = 1; k <= vars[12]; k++) {
			actors[k][11] = 1;
		}
	}

	/**
	 * Puts all four ghosts on their start tiles from lookup rows 11 to 13 and clears every
	 * per-ghost value. playing 1 shows them and 0 hides them. The extra 8 on x starts each ghost
	 * on a tile edge between two columns.
	 */
	private void resetActors(int playing) {
		for (int actorCtr = 0; actorCtr < 4; actorCtr++) {
			int[] actor = actors[actorCtr];
			actor[0] = lookup[11][actorCtr] * 16 + 8 + 8; // x
			actor[1] = lookup[12][actorCtr] * 16 + 8; // y
			actor[2] = actor[0];
			actor[3] = actor[2];
			actor[4] = actor[1];
			actor[5] = lookup[13][actorCtr]; // direction
			actor[6] = 17 + actorCtr * 4; // sprite
			actor[7] = playing;
			actor[8] = 0; // state
			actor[11] = 0;
			actor[10] = 0;
			actor[9] = 0;
			actor[12] = 0;
			actor[13] = 0;
			actor[14] = 1; // inside the ghost house
			actor[17] = actor[5];
			actor[15] = actor[0];
			actor[16] = actor[1];
			actor[19] = 0;
			actor[18] = 0;
		}
	}

	/**
	 * Moves each ghost once per tick. A ghost in the house follows a scripted bob-and-exit
	 * sequence; outside, it spends its speed in steps that end at tile centres, where it may pick
	 * a new direction. During the ghost-eaten pause only eyes move.
	 */
	private void moveActors() {
		for (int i = 0; i < 4; i++) {
			int[] actor = actors[i];
			if (vars[13] == 0 || actor[7] == 3) {
				if (actor[8] == 11) {
					// eaten: go back as eyes
					actor[8] = 4;
					actor[7] = 3;
				} else {
					int currentTile = tileAt(actor[0], actor[1]);
					actor[13] = 0;
					// Eyes move a full tile (16) per tick. Other ghosts move half the table speed
					// per 70 ms tick; for example, 20 gives 10.
					if (actor[7] == 3) {
						actor[13] += 16;
					} else {
						int speedColumn;
						// On a 0x10 tile column 6 is used. Ghost 0 during the speed-up uses
						// vars[14] + 1 unless frightened, and otherwise normal ghosts use 4 and
						// frightened ones 5.
						if ((currentTile & 0x10) != 0) {
							speedColumn = 6;
						} else if (i == 0 && vars[14] != 0 && actor[7] != 2) {
							speedColumn = vars[14] + 1;
						} else {
							speedColumn = 3 + actor[7];
						}
						actor[13] += speedTable[tableSet][levelRow[6]][speedColumn] * 70 * 1 / 140;
					}
					int budget = actor[13];
					// A power pellet request clears both request flags; eyes ignore it.
					if (actor[9] == 1) {
						actor[9] = 0;
						actor[10] = 0;
						if (actor[7] != 3) {
							// Fright time from levelRow[4], in ticks. Example: 5 gives 5 * 3 *
							// 1000 / 5 / 70 = 42.
							actor[12] = levelRow[4] * 3 * 1000 / 5 / 70; // fright time
							// Only scatter, chase and frightened ghosts turn round. House ghosts
							// keep their script but still turn frightened when the time is not 0.
							if (actor[8] >= 1 && actor[8] <= 3) {
								if (actor[12] != 0) {
									actor[8] = 3;
								}
								actor[5] ^= 2;
							}
							if (actor[12] != 0) {
								actor[7] = 2;
							}
						}
					} else if (actor[10] == 1) {
						actor[10] = 0;
						if (actor[8] == 1 || actor[8] == 2) {
							actor[5] ^= 2;
						}
					}
					// Frame-start values for the swept test in checkCollisions.
					actor[15] = actor[0];
					actor[16] = actor[1];
					actor[17] = actor[5];
					actor[19] = 0;
					actor[18] = 0;

					if (actor[8] != 0) {
						if (actor[14] == 1) {
							switch (actor[8]) {
							case 5:
								// House coordinates: x 224 is the centre and 188 and 252 the
								// sides; y 232 is the middle, 220 to 244 the bob range, and 184
								// the door row.
								if (actor[11] != 0 && 232 == actor[1]) {
									actor[8] = 6;
									if (i == 2) {
										actor[5] = 0;
									}
									if (i == 3) {
										actor[5] = 2;
									}
									break;
								}
								if (actor[1] < 220) {
									actor[5] = 1;
									break;
								}
								if (actor[1] > 244) {
									actor[5] = 3;
								}
								break;
							case 6:
								if (i == 2) {
									if (224 <= actor[0]) {
										actor[0] = 224;
										actor[8] = 7;
										actor[5] = 3;
									}
									break;
								}
								if (224 >= actor[0]) {
									actor[0] = 224;
									actor[8] = 7;
									actor[5] = 3;
								}
								break;
							case 7:
								if (actor[11] != 0) {
									// Leaving: rise to the door row, then stop being a house
									// ghost, take scatter or chase, and set off left from 4 units
									// left of centre.
									actor[5] = 3;
									if (184 >= actor[1]) {
										actor[1] = 184;
										actor[11] = 0;
										actor[14] = 0;
										setGhostMode(i, false);
										actor[0] -= 4;
										actor[5] = 2;
									}
									break;
								}
								if (actor[1] < 220) {
									actor[5] = 1;
									break;
								}
								if (actor[1] > 244) {
									actor[5] = 3;
								}
								break;
							case 8:
								// Eyes sink to the middle. Ghosts 0 and 1 then rise again from the
								// centre, while ghost 2 moves left and ghost 3 right to their
								// bobbing spots.
								if (actor[1] >= 232) {
									actor[1] = 232;
									switch (i) {
									case 0:
									case 1:
										actor[8] = 7;
										actor[7] = 1;
										actor[11] = 1;
										break;
									case 2:
										actor[5] = 2;
										actor[8] = 9;
										break;
									case 3:
										actor[5] = 0;
										actor[8] = 10;
										break;
									default:
										break;
									}
								}
								break;
							case 9:
								if (actor[0] <= 188) {
									actor[0] = 188;
									actor[8] = 5;
									actor[7] = 1;
									actor[5] = 0;
									actor[11] = 1;
								}
								break;
							case 10:
								if (actor[0] >= 252) {
									actor[0] = 252;
									actor[8] = 5;
									actor[7] = 1;
									actor[5] = 2;
									actor[11] = 1;
								}
								break;
							default:
								break;
							}
							// House moves are a fixed 4 units per tick, whatever the speed tables
							// say, and do not wrap.
							actor[0] += (dxTable[actor[5]] << 3) * 70 * 1 / 140;
							actor[1] += (dyTable[actor[5]] << 3) * 70 * 1 / 140;
							actor[2] = actor[0];
						} else {
							// Spends the budget. Each pass moves at most to the next tile centre,
							// or one whole tile when it starts on a centre.
							do {
								int occupiedState = tileAt(actor[0], actor[1]);
								int[] offset = { 0, 0 };
								if ((actor[0] & 0xF) == 8 && (actor[1] & 0xF) == 8) {
									// at the centre of a tile: pick a direction
									int exits = 0;
									int freeDirection = 0;
									// Counts open exits, leaving out the reverse and walls, and
									// also up on 0x20 tiles for normal ghosts only.
									for (int index = 0; index < 4; index++) {
										if ((actor[5] ^ 2) != index && (ghostTileAtShift(actor[0], actor[1], index) & 0x0F) < 3
												&& ((occupiedState & 0x20) == 0 || index != 3 || actor[7] != 1)) {
											exits++;
											freeDirection = index;
										}
									}
									// With several exits the ghost targets by its behaviour; with
									// one exit it takes that exit; with none it keeps its
									// direction.
									if (exits > 1) {
										switch (actor[8]) {
										case 1: // scatter to the ghost's corner
											actor[5] = chooseDirection(actor[0], actor[1], lookup[9][i] * 16, lookup[10][i] * 16, actor[5], occupiedState);
											break;
										case 2: // chase
											switch (i) {
											case 0:
												actor[5] = chooseDirection(actor[0], actor[1], vars[16], vars[17], actor[5], occupiedState);
												break;
											case 1:
												// Ghost 1 aims 3 tiles ahead of the player, in the
												// player's direction.
												actor[5] = chooseDirection(actor[0], actor[1], vars[16] + dxTable[vars[20]] * 3 * 16,
														vars[17] + dyTable[vars[20]] * 3 * 16, actor[5], occupiedState);
												break;
											case 2:
												// Ghost 2 aims at the point opposite ghost 0 across
												// the player, 2 * player - ghost 0. Example: player
												// x 200 and ghost 0 x 120 give 280.
												actor[5] = chooseDirection(actor[0], actor[1], vars[16] * 2 - actors[0][0],
														vars[17] * 2 - actors[0][1], actor[5], occupiedState);
												break;
											case 3:
												// Ghost 3 moves at random when within 64 units (4
												// tiles) of the player on both axes, and otherwise
												// chases the player directly.
												if (actor[0] - vars[16] > -64 && actor[0] - vars[16] < 64
														&& actor[1] - vars[17] > -64 && actor[1] - vars[17] < 64) {
													actor[5] = pickFreeDirection(actor[0], actor[1], actor[5], occupiedState & 0x20);
													break;
												}
												actor[5] = chooseDirection(actor[0], actor[1], vars[16], vars[17], actor[5], occupiedState);
												break;
											default:
												break;
											}
											break;
										case 3: // frightened
											actor[5] = pickFreeDirection(actor[0], actor[1], actor[5], 0);
											break;
										case 4: // returning to the house
											// Eyes head for (208, 176), near the door tile checked
											// below.
											actor[5] = chooseDirection(actor[0], actor[1], 208, 176, actor[5], occupiedState);
											break;
										default:
											break;
										}
									} else if (exits == 1) {
										// A single exit for eyes at (216, 184) is the door. The
										// eyes jump to the house centre and sink, and the move for
										// this tick ends.
										if (actor[8] == 4 && actor[0] == 216 && actor[1] == 184) {
											// eyes reached the house door
											actor[0] = 224;
											actor[8] = 8;
											actor[5] = 1;
											actor[14] = 1;
											budget = 0;
										} else {
											actor[5] = freeDirection;
										}
									}
									// Records the turn for checkCollisions as the distance covered
									// before it.
									if (actor[5] != actor[17]) {
										actor[19] = 1;
										actor[18] = actor[13] - budget;
									}

									// Starting from a centre, a full tile lands on the next
									// centre.
									if (budget >= 16) {
										offset[0] = dxTable[actor[5]] << 4;
										offset[1] = dyTable[actor[5]] << 4;
										budget -= 16;
									} else {
										offset[0] = dxTable[actor[5]] * budget;
										offset[1] = dyTable[actor[5]] * budget;
										budget = 0;
									}
								} else {
									// move on to the centre of the next tile
									int dir = actor[5];
									int[] fraction = { actor[0] & 0xF, actor[1] & 0xF };
									// Example moving right from fraction 12: 8 - 12 = -4, plus 16
									// gives 12 units to the next centre. Moving left from 12, the
									// negated value 4 reaches this tile's centre.
									int axis = dir != 0 && dir != 2 ? 1 : 0;
									offset[axis] = 8 - fraction[axis];
									if (dir > 1) {
										offset[axis] = -offset[axis];
									}
									if (offset[axis] < 0) {
										offset[axis] += 16;
									}

									if (budget >= offset[axis]) {
										budget -= offset[axis];
									} else {
										offset[axis] = budget;
										budget = 0;
									}
									if (dir > 1) {
										offset[axis] = -offset[axis];
									}
								}
								actor[0] += offset[0];
								actor[1] += offset[1];
							} while (budget > 0);

							// wrap around through the tunnel
							if ((actor[0] - 16) >= 480) {
								// World x runs from 16 to 495 (30 tiles of 16). Leaving either end
								// re-enters at the other.
								actor[0] -= 480;
							}
							if ((actor[0] - 16) < 0) {
								actor[0] += 480;
							}

							// Beyond x 464 the ghost is drawn 480 units to the left, so it shows
							// entering from the left edge.
							if (actor[0] - 16 > 448) {
								actor[2] = actor[0] - 480;
							} else {
								actor[2] = actor[0];
							}
						}
					}
					// Sprite by mode: normal 17 + 4 * ghost + direction; frightened 34, or 35 on 3
					// of every 8 frames during the last 32 ticks in play; eyes 74 + direction. The
					// fright timer runs down here, and at 0 the ghost turns normal and resumes
					// scatter or chase.
					switch (actor[7]) {
					case 1:
						actor[6] = 17 + i * 4 + actor[5];
						break;
					case 2:
						if (actor[12] < 32 && (vars[6] & 7) < 3 && vars[1] == 24) {
							actor[6] = 35; // flashing
						} else {
							actor[6] = 34; // frightened
						}
						if (actor[12] == 0) {
							actor[7] = 1;
							if (actor[8] == 3) {
								setGhostMode(i, false);
							}
							break;
						}
						actor[12]--;
						break;
					case 3:
						actor[6] = 74 + actor[5]; // eyes
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Puts the player at its start, (220, 376), on a tile edge in row 23 facing left. Clears the
	 * per-round counters and the turn trace, and shows the pause and menu keys.
	 */
	private void resetRound() {
		System.gc();
		vars[24] = 0;
		vars[33] = 0;
		vars[16] = 220; // x
		vars[17] = 376; // y
		vars[22] = vars[16];
		vars[18] = vars[22];
		vars[19] = vars[17];
		vars[20] = 2; // direction
		vars[21] = 8;
		vars[43] = 0;
		vars[29] = 0; // ticks since last dot
		vars[36] = 0;
		vars[56] = vars[20];
		vars[54] = vars[16];
		vars[55] = vars[17];
		vars[59] = 0;
		vars[57] = 0;
		vars[58] = 0;
		setCommands(1);
	}

	/**
	 * Keeps one looping tune during play. Eyes on the way home (16) win over any frightened ghost
	 * (15); otherwise a siren is chosen by dots eaten, so 150 dots gives 11. A tune starts only
	 * when the choice changes and stops outside state 24.
	 */
	private void updateMusic() {
		if (sound.getSupportLevel() < 2) {
			return;
		}
		if (vars[1] != 24) {
			if (musicId > 0) {
				sound.stop(musicId);
				musicId = -1;
			}
			return;
		}
		int tune = -1;
		for (int q = 0; q < 4; q++) {
			int[] actor = actors[q];
			if (actor[7] == 2) {
				tune = 15;
			}
			if (actor[8] == 4) {
				tune = 16;
				break;
			}
		}
		if (tune < 0) {
			if (vars[4] >= 228) {
				tune = 14;
			} else if (vars[4] >= 212) {
				tune = 13;
			} else if (vars[4] >= 180) {
				tune = 12;
			} else if (vars[4] >= 116) {
				tune = 11;
			} else {
				tune = 10;
			}
		}
		if (tune != musicId) {
			musicId = tune;
			sound.play(tune, true);
		}
	}

	/**
	 * Moves the player for one tick. Each pass goes along the current direction to one unit past
	 * the next tile boundary, or to the tile centre when a wall lies ahead, while pulling the
	 * other axis toward the lane centre to cut corners. Eating, bonus item movement and catching
	 * happen per pass.
	 */
	private void movePacman() {
		vars[54] = vars[16];
		vars[55] = vars[17];
		vars[56] = vars[20];
		vars[59] = 0;
		vars[57] = 0;
		vars[58] = 0;

		// Speed column vars[33] is 1 while any ghost is frightened; the player moves half the
		// table value per tick.
		vars[35] = speedTable[tableSet][levelRow[6]][vars[33]] * 70 * 1 / 140;

		int remainder = vars[35];

		boolean turned = false;
		// During the ghost-eaten pause the player holds still.
		if (vars[13] != 0) {
			vars[21] = vars[21] / 3 * 3;
			return;
		}

		// The player moves only in vars[27] 2; other values freeze it.
		if (vars[27] == 2) {
			readDirection();
			int occupiedState;
			int moveDir;
			do {
				// A buffered turn is taken only when the tile that way is open.
				int dir = nextDirection;
				if ((ghostTileAtShift(vars[16], vars[17], dir) & 0x0F) < 3) {
					vars[20] = dir;
				}
				occupiedState = ghostTileAtShift(vars[16], vars[17], vars[20]) & 0x0F;
				moveDir = vars[20];
				int i, j, u, v;
				// Odd directions are vertical, and then i and u name y while j and v name x.
				if ((moveDir & 1) != 0) {
					i = 17;
					j = 16;
					u = 1;
					v = 0;
				} else {
					i = 16;
					j = 17;
					u = 0;
					v = 1;
				}
				int forwardFraction = vars[i] & 0xF;
				int crossFraction = vars[j] & 0xF;
				int[] move = { 0, 0 };
				// With the tile ahead open, the player goes one unit past the boundary; moving
				// right from fraction 8 is 16 - 8 + 1 = 9 units, ending at fraction 1 of the next
				// tile. With it blocked, the player stops at the centre and the loop ends.
				if (occupiedState < 3) {
					if (moveDir > 1) {
						move[u] = forwardFraction + 1;
					} else {
						move[u] = 16 - forwardFraction + 1;
					}
				} else {
					turned = true;
					if (forwardFraction != 8) {
						if (moveDir > 1) {
							move[u] = forwardFraction - 8;
						} else {
							move[u] = 8 - forwardFraction;
						}
					}
				}

				if (move[u] > remainder) {
					move[u] = remainder;
				}

				// Cornering moves the cross axis toward the lane centre, up to the speed left; if
				// that uses all of it, no further passes run.
				move[v] = 8 - crossFraction;

				if (Math.abs(move[v]) > remainder) {
					if (move[v] > 0) {
						move[v] = remainder;
					} else {
						move[v] = -remainder;
					}
					remainder = 0;
				}
				// vars[57] is the forward distance before cornering began, vars[58] the total
				// cross movement, and vars[59] whether cornering happened; checkCollisions
				// rebuilds the path from them.
				if (vars[59] == 0 && move[v] != 0) {
					vars[59] = 1;
				}
				vars[58] += Math.abs(move[v]);
				if (vars[59] == 0) {
					vars[57] += move[u];
				}

				if (!turned && remainder != 0) {
					remainder -= move[u];
				} else {
					remainder = 0;
				}
				if (moveDir > 1) {
					move[u] = -move[u];
				}

				vars[i] += move[u];
				vars[j] += move[v];
				int tileValue = tileAt(vars[16], vars[17]);
				int tileKind = tileValue & 0xf;

				// Score counts tens, since the top bar draws a fixed 0 digit, so a dot is 1 and a
				// pellet 5. setTile keeps the flag bits and blacks out the dot in the buffer.
				if (tileKind == 1 || tileKind == 2) {
					vars[4]++; // dots eaten
					vars[5]++;
					vars[29] = 0;
					vars[53] = 1;
					setTile(vars[16], vars[17], tileValue & 0xF0);
					sound.play(9, true);
					if (tileKind == 1) {
						vars[11]++;
						vars[36] = 2;
					} else if (tileKind == 2) {
						// power pellet
						vars[11] += 5;
						// A pellet cancels a pending death, restarts the ghost point chain and
						// asks every ghost to turn frightened.
						vars[43] = 0;
						vars[30] = 0;
						vars[33] = 1;
						vars[36] = 7;
						actors[0][9] = 1;
						actors[1][9] = 1;
						actors[2][9] = 1;
						actors[3][9] = 1;
						// The third pellet of a game drops lives from 4 to 1, which ends the game:
						// the title state is restored and the end screen is shown with buy and
						// menu keys.
						if (--lives < 2) {
							sound.stopAll();
							sound.play(2, true);
							loadMaze();
							vars[27] = 0;
							resetRound();
							resetActors(0);
							vars[1] = 0;
							vars[35] = 0;
							vars[76] = 0;
							vars[75] = 0;
							vars[77] = 0;
							levelRow = levelTable[tableSet][0];
							vars[3] = 10;
							setCommands(10);
						}
					}
					// A bonus item is requested when the dot count hits either threshold and none
					// is out.
					if ((stageThresholds[stage][0] == vars[4] || stageThresholds[stage][1] == vars[4]) && vars[23] == 0) {
						vars[23]++;
					}
				}
				if (vars[23] != 0) {
					if (vars[23] == 1) {
						// a bonus item enters the maze
						fruit[0] = vars[25];
						// The item type follows the level, and is random 0 to 6 from level 7 on.
						// It enters at the first point of a random entry path.
						if (fruit[0] >= 7) {
							fruit[0] = Math.abs(random.nextInt()) % 7;
						}
						fruit[4] = Math.abs(random.nextInt()) % fruitPathCounts[stage][0];
						fruit[1] = fruitPaths[stage][fruit[4]][0][0] * 16 + 8;
						fruit[2] = fruitPaths[stage][fruit[4]][0][1] * 16 + 8;
						fruit[3] = fruitPaths[stage][fruit[4]][0][2];
						fruit[5] = 1;
						fruit[6] = 0;
						fruit[7] = 0;
						fruit[8] = 40;
						fruit[9] = 0;
						vars[23] = 2;
					} else if (vars[23] == 2) {
						// Adding 8 and then stepping while at least 8 gives one 2-unit step per
						// pass of the player's loop.
						fruit[10] = 0;
						fruit[9] += 8;
						while (fruit[9] >= 8) {
							fruit[9] -= 8;
							fruit[10]++;
							fruit[1] += lookup[7][fruit[3]] * 2;
							fruit[2] += lookup[8][fruit[3]] * 2;
							if ((fruit[1] - 16) >= 480) {
								fruit[1] -= 480;
							}
							if ((fruit[1] - 16) < 0) {
								fruit[1] += 480;
							}
							if (fruit[10] != 0) {
								// Leg 0 follows the entry waypoints. Reaching one takes its
								// direction, and a next point in column 0 ends the path.
								if (fruit[7] == 0) {
									if (fruit[1] == fruitPaths[stage][fruit[4]][fruit[5]][0] * 16 + 8
											&& fruit[2] == fruitPaths[stage][fruit[4]][fruit[5]][1] * 16 + 8) {
										fruit[3] = fruitPaths[stage][fruit[4]][fruit[5]][2];
										fruit[5]++;
										if (fruitPaths[stage][fruit[4]][fruit[5]][0] == 0) {
											fruit[7]++;
										}
									}
								} else if (fruit[7] == 1) {
									// Leg 1 wanders, turning clockwise at four fixed points. After
									// 40 steps it picks an exit path, and reaching that path's
									// first point starts leg 2.
									if ((fruit[1] == 152 || fruit[1] == 296) && (fruit[2] == 184 || fruit[2] == 280)) {
										fruit[3]++;
										fruit[3] &= 0x03;
									}
									if (fruit[8] != 0) {
										fruit[8]--;
										if (fruit[8] == 0) {
											fruit[4] = Math.abs(random.nextInt()) % fruitPathCounts[stage][1];
										}
									} else if (fruit[1] == fruitExitPaths[stage][fruit[4]][0][0] * 16 + 8
											&& fruit[2] == fruitExitPaths[stage][fruit[4]][0][1] * 16 + 8) {
										fruit[3] = fruitExitPaths[stage][fruit[4]][0][2];
										fruit[5] = 1;
										fruit[7]++;
									}
								} else if (fruit[1] == fruitExitPaths[stage][fruit[4]][fruit[5]][0] * 16 + 8
										&& fruit[2] == fruitExitPaths[stage][fruit[4]][fruit[5]][1] * 16 + 8) {
									// Leg 2 follows the exit waypoints, and the column-0 end point
									// removes the item.
									fruit[3] = fruitExitPaths[stage][fruit[4]][fruit[5]][2];
									fruit[5]++;
									if (fruitExitPaths[stage][fruit[4]][fruit[5]][0] == 0) {
										vars[23] = 0;
									}
								}
							}
							checkFruit(fruit[1], fruit[2]);
						}
					}
					checkFruit(fruit[1], fruit[2]);
				}
			} while (remainder > 0);

			if ((vars[16] - 16) >= 480) {
				vars[16] -= 480;
			}
			if ((vars[16] - 16) < 0) {
				vars[16] += 480;
			}

			if (vars[16] - 16 > 448) {
				vars[22] = vars[16] - 480;
			} else {
				vars[22] = vars[16];
			}

			// Animation: when blocked, directions 1 and 2 rest on step 2 and directions 0 and 3 on
			// step 0; when moving, the step alternates by 2 each tick. The frame is lookup row 3 +
			// direction at that step.
			if (occupiedState >= 3) {
				if (moveDir != 0 && moveDir != 3) {
					vars[61] = 2;
				} else {
					vars[61] = 0;
				}
			} else {
				vars[61] = (vars[61] + 2) & 3;
			}

			vars[21] = lookup[moveDir + 3][vars[61]];
		}
	}

	/**
	 * Finds ghosts the player touched this tick and counts them in vars[62]. A ghost outside the
	 * house that is not eyes touches when it is within 12 units on both axes now. If their paths
	 * overlapped this tick, it also touches when close at any of three samples, at a quarter, half
	 * and three quarters of each move. A frightened ghost is eaten; a normal one starts the death
	 * count in vars[43].
	 */
	private void checkCollisions() {
		// Checks stop while the ghost-eaten pause runs. On its last frame they run only if two or
		// more ghosts touched last time, so a second ghost can be eaten right after the first.
		if (vars[13] > 1) {
			return;
		}
		if (vars[13] == 1 && vars[62] < 2) {
			return;
		}
		int[] playerPos = new int[2];
		int[] ghostPos = new int[2];
		int predicted = 0;
		int[] playerSampleX = new int[3];
		int[] playerSampleY = new int[3];
		int[] hitActor = actors[3];
		playerPos[0] = vars[16];
		playerPos[1] = vars[17];
		int beforeTurn = vars[57];
		int cornerDistance = vars[58];
		vars[62] = 0;
		for (int a = 4; a > 0; a--) {
			int[] ghost = actors[4 - a];
			if (ghost[7] != 3 && ghost[14] != 1) {
				int encounter = 0;
				ghostPos[0] = ghost[0];
				ghostPos[1] = ghost[1];
				if (isClose(ghostPos[0] - playerPos[0], ghostPos[1] - playerPos[1])) {
					encounter = 1;
				}
				if (encounter == 0) {
					// Skips the ghost when the frame-start-to-now ranges do not overlap on an
					// axis, or when neither turned and the gap kept its sign on an axis, meaning
					// they did not pass through each other.
					if (rangesDisjoint(ghostPos[0], ghost[15], playerPos[0], vars[54]) || rangesDisjoint(ghostPos[1], ghost[16], playerPos[1], vars[55])
							|| ghost[19] == 0 && vars[59] == 0
							&& ((ghost[15] - vars[54]) * (ghostPos[0] - playerPos[0]) > 0 || (ghost[16] - vars[55]) * (ghostPos[1] - playerPos[1]) > 0)) {
						continue;
					}
					// the paths may have crossed during this frame: compare sampled positions
					int ghostOldDx = dxTable[ghost[17]];
					int ghostOldDy = dyTable[ghost[17]];

					int ghostDx = dxTable[ghost[5]];
					int ghostDy = dyTable[ghost[5]];

					// Samples fall at quarter steps of each move.
					int playerStep = vars[35] >> 2;
					int ghostStep = ghost[13] >> 2;
					int playerDistance = 0;
					int ghostDistance = 0;
					// The player's samples are built once per call and reused for every ghost. The
					// path runs beforeTurn units in the old direction, then cornerDistance units
					// diagonally (old plus new direction, the cut corner), then the rest in the new
					// direction.
					if (predicted == 0) {
						predicted = 1;

						int playerOldDx = dxTable[vars[56]];
						int playerOldDy = dyTable[vars[56]];
						int playerDx = dxTable[vars[20]];
						int playerDy = dyTable[vars[20]];

						int cornerDx = playerOldDx + playerDx;
						int cornerDy = playerOldDy + playerDy;

						for (int sample = 1; sample < 4; sample++) {
							playerPos[0] = vars[54];
							playerPos[1] = vars[55];
							playerDistance += playerStep;

							int playerLeg = (playerDistance <= beforeTurn) ? 0 : ((playerDistance <= beforeTurn + cornerDistance) ? 1 : 2);
							if (playerLeg == 0) {
								advance(playerPos, playerOldDx, playerOldDy, playerDistance);
							} else {
								advance(playerPos, playerOldDx, playerOldDy, beforeTurn);
								if (playerLeg == 1) {
									advance(playerPos, cornerDx, cornerDy, playerDistance - beforeTurn);
								} else {
									advance(playerPos, cornerDx, cornerDy, cornerDistance);
									advance(playerPos, playerDx, playerDy, playerDistance - (beforeTurn + cornerDistance));
								}
							}
							playerSampleX[sample - 1] = playerPos[0];
							playerSampleY[sample - 1] = playerPos[1];
						}
						// the later ghosts compare against the player's position again
						playerPos[0] = vars[16];
						playerPos[1] = vars[17];
					}

					for (int sample = 1; sample < 4; sample++) {
						ghostDistance += ghostStep;
						// The ghost path uses ghost[18], the distance it covered before its turn,
						// and then follows the new direction.
						int ghostTurnDistance = ghost[18];
						ghostPos[0] = ghost[15];
						ghostPos[1] = ghost[16];

						if (ghostDistance <= ghostTurnDistance) {
							advance(ghostPos, ghostOldDx, ghostOldDy, ghostDistance);
						} else {
							advance(ghostPos, ghostOldDx, ghostOldDy, ghostTurnDistance);
							advance(ghostPos, ghostDx, ghostDy, ghostDistance - ghostTurnDistance);
						}
						if (isClose(ghostPos[0] - playerSampleX[sample - 1], ghostPos[1] - playerSampleY[sample - 1])) {
							encounter = 1;
						}
					}
				}
				if (encounter != 0) {
					vars[62]++;
					hitActor = ghost;
				}
			}
		}
		if (vars[62] != 0) {
			// A ghost is eaten when frightened, or when normal with a fright request still
			// pending; otherwise a death becomes pending.
			if (hitActor[7] != 2 && (hitActor[7] != 1 || hitActor[9] != 1)) {
				if (hitActor[7] == 1 && vars[43] == 0) {
					vars[43] = 1;
				}
			} else {
				// ghost eaten
				vars[13] = 16;
				// Points double for each ghost in a chain: 20, 40, 80, 160 tens. Sixteen frames of
				// pause follow.
				vars[11] += 20 << vars[30];
				vars[53] = 1;
				vars[30]++;
				hitActor[8] = 11;
				hitActor[12] = 0;
				hitActor[7] = 0;
				sound.play(2, true);
			}
		}
		// The death lands one tick after the touch, so a pellet eaten in that tick, which clears
		// vars[43], saves the player; clearing the level in paint also clears it.
		if (vars[43] > 0) {
			vars[43]++;
		}
		if (vars[43] > 1 && vars[1] == 24) {
			vars[1] = 13;
			vars[27] = 3;
			actors[0][8] = 0;
			actors[1][8] = 0;
			actors[2][8] = 0;
			actors[3][8] = 0;
		}
	}

	/**
	 * Moves position in place by distance steps of (dx, dy).
	 */
	private void advance(int[] position, int dx, int dy, int distance) {
		position[0] += dx * distance;
		position[1] += dy * distance;
	}

	/**
	 * Touching means within 12 units, three quarters of a tile, on both axes.
	 */
	private boolean isClose(int dx, int dy) {
		if (Math.abs(dx) <= 12 && Math.abs(dy) <= 12) {
			return true;
		}
		return false;
	}

	/**
	 * True when [x, y] and [p, q], each in either order, do not overlap; shared endpoints count as
	 * overlap. Example: 10..20 and 25..30 gives true.
	 */
	private boolean rangesDisjoint(int x, int y, int p, int q) {
		int low1, high1;
		if (x > y) {
			low1 = y;
			high1 = x;
		} else {
			low1 = x;
			high1 = y;
		}
		int low2, high2;
		if (p > q) {
			low2 = q;
			high2 = p;
		} else {
			low2 = p;
			high2 = q;
		}
		return low1 > high2 || high1 < low2;
	}

	/**
	 * Catches the item when it lies from 5 units above or left to 12 below or right of the player,
	 * or in the same tile. The catch scores levelTable[type][5] tens, and state 3 shows the points
	 * sprite for 15 frames.
	 */
	private void checkFruit(int x, int y) {
		if (vars[23] != 0 && vars[23] != 3) {
			int dx = x - vars[16];
			int dy = y - vars[17];
			int caught = 0;
			if (dx >= -5 && dx < 13 && dy >= -5 && dy < 13) {
				caught = 1;
			}
			if (x >> 4 == vars[16] >> 4 && y >> 4 == vars[17] >> 4) {
				caught = 1;
			}
			if (caught == 1) {
				vars[23] = 3;
				fruit[8] = 15;
				vars[53] = 1;
				vars[11] += levelTable[tableSet][fruit[0]][5] * 10;
				sound.play(1, true);
			}
		}
	}

	/**
	 * Returns the tile one step from (x, y) in dir. Columns 30 and -1 wrap to the other side; rows
	 * do not wrap.
	 */
	private int ghostTileAtShift(int x, int y, int dir) {
		// If the location is off the screen, then wrap it around
		int column = (x >> 4) + dxTable[dir];
		if (column >= 30) {
			column = 0;
		}
		if (column < 0) {
			column = 29;
		}
		return tiles[((y >> 4) + dyTable[dir]) * 30 + column];
	}

	/**
	 * Returns the tile containing (x, y), with the same column wrap.
	 */
	private int tileAt(int x, int y) {
		// If the location is off the screen, then wrap it around
		int column = (x >> 4);
		if (column >= 30) {
			column = 0;
		}
		if (column < 0) {
			column = 29;
		}
		return tiles[(y >> 4) * 30 + column];
	}

	/**
	 * Writes a tile and draws sprite 0 over that cell in the buffer.
	 */
	private void setTile(int x, int y, int value) {
		// If the location is off the screen, then wrap it around
		int col, row;
		col = (x >> 4);
		row = (y >> 4);
		if (col >= 30) {
			col = 0;
		}
		if (col < 0) {
			col = 29;
		}
		tiles[row * 30 + col] = value;
		drawSprite(bufferGraphics, 1, 0, col * 4 + 1, row * 4 + 1);
	}

	/**
	 * Starts at a random direction and rotates to the next allowed one. It never reverses, and
	 * never picks 3 when noUp is nonzero. At least one allowed direction must exist for the loop
	 * to end.
	 */
	private int pickFreeDirection(int x, int y, int dir, int noUp) {
		int candidate = Math.abs(random.nextInt()) & 3;
		while (candidate == (dir ^ 2) || (ghostTileAtShift(x, y, candidate) & 0x0F) >= 3 || (noUp != 0 && candidate == 3)) {
			candidate = (candidate + 1) & 3;
		}
		return candidate;
	}

	/**
	 * Picks the allowed direction whose next tile is nearest the target in squared tile distance,
	 * with ties going to the later direction. Reverse, walls and up on 0x20 tiles are excluded,
	 * and 0 is returned when nothing is allowed.
	 */
	private int chooseDirection(int x, int y, int targetX, int targetY, int dir, int tile) {
		int smallest = 100000;
		int best = 0;
		int noUp = tile & 0x20;
		for (int a = 0; a < 4; a++) {
			if ((dir ^ 2) != a && ((ghostTileAtShift(x, y, a) & 0x0F) < 3) && (noUp == 0 || a != 3)) {
				int dx = (x >> 4) + dxTable[a] - (targetX >> 4);
				int dy = (y >> 4) + dyTable[a] - (targetY >> 4);
				int distance = (dx * dx) + (dy * dy);
				if (smallest >= distance) {
					smallest = distance;
					best = a;
				}
			}
		}

		return best;
	}

	/**
	 * Actor 0 always chases while vars[14] is set. Others chase in odd timing phases of vars[31]
	 * and scatter in even ones. With reverse set, a normal ghost is also told to turn back.
	 */
	private void setGhostMode(int actor, boolean reverse) {
		int[] ghost = actors[actor];
		if (vars[14] != 0 && actor == 0) {
			ghost[8] = 2;
		} else if ((vars[31] & 1) == 1) {
			ghost[8] = 2;
		} else {
			ghost[8] = 1;
		}
		if (reverse && ghost[7] == 1) {
			ghost[10] = 1; // reverse direction
		}
	}

	/**
	 * Main menu labels by row: 0 buy, 1 start on the title or main menu elsewhere, 2 to 6 the text
	 * pages, 7 exit.
	 */
	private String labelFor(int id) {
		switch (id) {
		case 0:
			return text.buyItemLabel;
		case 1:
			return vars[3] == 1 ? text.startItemLabel : text.mainMenuItemLabel;
		case 2:
			return text.firstPageLabel;
		case 3:
			return text.secondPageLabel;
		case 4:
			return text.thirdPageLabel;
		case 5:
			return text.fourthPageLabel;
		case 6:
			return text.fifthPageLabel;
		case 7:
			return text.exitItemLabel;
		default:
			return null;
		}
	}

	/**
	 * Highlights the row that matches menuCursor.
	 */
	private void drawOption(Graphics graphics, int index, String label, int x, int y) {
		graphics.setColor(menuCursor == index ? 0x00FFFF : 0xFFFFFF);
		graphics.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the overlay for menuState: the 8-row main menu under its title, the language list, or
	 * a yes/no dialog.
	 */
	public void paintMenu(Graphics graphics) {

		switch (menuState) {
		case 1: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, playHeight);
			graphics.setColor(0xFFFFFF);
			int top = (playHeight - 7 * lineHeight + baselineOffset) >> 1;
			graphics.drawString(text.menuTitle, screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
			for (int item = 0; item < 8; item++) {
				top += lineHeight;
				drawOption(graphics, item, labelFor(item), menuLabelX, top);
			}
			break;
		}
		case 2: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// The list is centred as if it were two lines shorter than it is.
			int top = (playHeight - ((languageNames.length - 2) * lineHeight)) >> 1;
			for (int lang = 0; lang < languageNames.length; lang++) {
				drawOption(graphics, lang, languageNames[lang], (screenWidth / 3), top);
				top += lineHeight;
			}
			break;
		}
		case 3:
		case 4: {
			String[] labels = menuState == 3 ? text.confirmMainMenuLines : text.confirmExitLines;
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xFFFFFF);
			int top = (screenHeight >> 1) - lineHeight;
			// Lines are drawn last first, moving up from just above the middle, and empty ones
			// take no space.
			for (int g = labels.length - 1; g >= 0; g--) {
				final String label = labels[g];
				if (label != null && label.length() > 0) {
					graphics.drawString(label, screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
					top -= lineHeight;
				}
			}
			top = (screenHeight >> 1) + lineHeight;
			drawOption(graphics, 0, text.yesLabel, (screenWidth >> 1) - 10, top);
			top += lineHeight;
			drawOption(graphics, 1, text.noLabel, (screenWidth >> 1) - 10, top);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Sheet 0 is the cabinet, 1 the sprites, and 2 the maze images (ids below 10) or the dots (10
	 * and up); any other sheet gives 0.
	 */
	public int getRectHeight(int sheet, int id) {
		switch (sheet) {
		case 0:
			return cabinetRects[id][3];
		case 1:
			return spriteRects[id][3];
		case 2:
			if (id < 10) {
				return mazeImages[id].getHeight();
			}
			return dotRects[id - 10][3];
		default:
			return 0;
		}
	}

	public int getRectWidth(int sheet, int id) {
		switch (sheet) {
		case 0:
			return cabinetRects[id][2];
		case 1:
			return spriteRects[id][2];
		case 2:
			if (id < 10) {
				return mazeImages[id].getWidth();
			}
			return dotRects[id - 10][2];
		default:
			return 0;
		}
	}

	// SceneAnimator draws through SpriteSheet's names.
	public void draw(Graphics graphics, int sheet, int id, int x, int y) {
		drawSprite(graphics, sheet, id, x, y);
	}

	public int getFrameWidth(int sheet, int id) {
		return getRectWidth(sheet, id);
	}

	/**
	 * Draws one rectangle from the sheet's image with its top-left at (x, y); maze ids draw the
	 * whole image. Nothing is drawn when the image did not load.
	 */
	public void drawSprite(Graphics graphics, int sheet, int id, int x, int y) {

		Image image = null;
		int[] rect = null;
		switch (sheet) {
		case 0:
			image = cabinetImage;
			rect = cabinetRects[id];
			break;
		case 1:
			image = spriteSheet;
			rect = spriteRects[id];
			break;
		case 2:
			if (id < 10) {
				graphics.drawImage(mazeImages[id], x, y, Graphics.TOP | Graphics.LEFT);
				return;
			}
			image = spriteSheet;
			id -= 10;
			rect = dotRects[id];
			break;
		default:
			break;
		}
		if (image == null) {
			return;
		}
		graphics.drawRegion(image, rect[0], rect[1], rect[2], rect[3], 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Runs once per repaint: it first advances the current screen one tick, then draws it, then
	 * the footer. Because the game ticks here, game speed follows how often the platform delivers
	 * paint. Exceptions are printed and dropped so the footer still draws.
	 */
	public synchronized void paint(Graphics g) {
		try {
			if (vars[49] == 0) {
				return;
			}

			canvasGraphics = g;
			canvasGraphics.setFont(font);
			// vars[6] counts paints and times the flashing.
			vars[6]++; // frame counter
			vars[8] = vars[7];
			if (vars[3] != lastState) {
				stateChanged = 1;
			} else {
				stateChanged = 0;
			}

			lastState = vars[3];
			// update the current state
			switch (vars[3]) {
			case 1:
				// On the title, a pending start opens the start screen.
				if (pendingAction) {
					vars[3] = 9;
					pendingAction = false;
					setCommands(9);
				}
				break;
			case 2: {
				// A pending pause switches play to paused before the tick would run.
				if (pendingAction) {
					vars[3] = 4;
					pendingAction = false;
					sound.pause();
				}
				// The order matters: the moves record the frame-start positions that
				// checkCollisions compares.
				if (vars[3] == 2) {
					updateState();
					movePacman();
					moveActors();
					checkCollisions();
					updateMusic();
				}
				if (vars[24] != 0 && vars[13] == 0) {
					if (vars[24] > 1) {
						vars[24]--;
					} else if (vars[24] < -1) {
						vars[24]++;
					}
				}

				// Clearing the level wins even over a pending death in state 13.
				if ((vars[1] == 13 || vars[1] == 24) && vars[4] >= stageThresholds[stage][2]) {
					// all dots eaten
					vars[43] = 0;
					vars[1] = 3;
				}
				if (vars[13] != 0) {
					vars[13]--;
				}

				// vars[26] counts play ticks and times the pellet blink.
				if (vars[27] > 1) {
					vars[26]++;
				}

				if (vars[12] < 3) {
					vars[29]++; // ticks since last dot

					// The next ghost is released when dots since the round began (vars[5]) reach
					// its limit, or after 42 ticks with no dot (58 on levels 0 and 1). After a
					// death the limits from lookup row 14 apply.
					int releaseLimit = 42;
					if (vars[25] < 2) {
						releaseLimit = 58;
					}
					if (vars[38] == 2) {
						if (vars[5] >= lookup[14][vars[12]] || vars[29] >= releaseLimit) {
							actors[1 + vars[12]++][11] = 1;
							vars[29] = 0;
						}
					} else if (vars[5] >= lookup[levelRow[7]][vars[12]] || vars[29] >= releaseLimit) {
						actors[1 + vars[12]++][11] = 1;
						vars[29] = 0;
					}
				}

				if (vars[31] < 7) {
					if (vars[33] == 0) {
						vars[32]++;
					}
					// Phase lengths are seconds turned into ticks; for example, 7 gives 7 * 1000 /
					// 70 = 100, compared with the running count in vars[32]. The count holds while
					// any ghost is frightened, and each phase change turns scatter and chase
					// ghosts round.
					if (vars[32] == speedTable[tableSet][levelRow[3] + 4][vars[31]] * 1000 / 70) {
						vars[31]++;
						for (int e = 0; e < 4; e++) {
							if (actors[e][8] == 1 || actors[e][8] == 2) {
								setGhostMode(e, true);
							}
						}
					}
				}
				int frightened = 0;
				for (int y = 0; y < 4; y++) {
					if (actors[y][7] == 2) {
						frightened = 1;
					}
				}

				// movePacman reads this on the next tick for the player's speed, and the phase
				// count above uses it too.
				vars[33] = frightened;

				// count the ghosts that are still in the house
				int inHouse = 0;
				for (int y = 0; y < 4; y++) {
					inHouse += actors[y][14];
				}

				vars[14] = 0;
				if (inHouse == 0) {
					for (int vx = 1; vx < 3; vx++) {
						// vars[14] becomes 1 or 2 once every ghost has left the house and the dots
						// left fall to levelRow[1] or levelRow[2]. Example: with 220 dots and
						// limits 20 and 10, 200 eaten gives 1 and 210 gives 2.
						if (vars[4] >= stageThresholds[stage][2] - levelRow[vx]) {
							vars[14] = vx;
						}
					}
				}
				break;
			}
			case 3:
				// Entering the game over screen clears the soft keys, since setCommands has no
				// case for 11.
				if (stateChanged == 1) {
					setCommands(11);
				}
				if (menuState != 0) {
					break;
				}
				// After 36 ticks, unless a menu is open, the end screen follows.
				if (vars[2] > 0) {
					vars[2]--;
					break;
				}
				vars[3] = 10;
				setCommands(10);
				break;
			case 4:
				if (pendingAction) {
					pendingAction = false;
					vars[0] = 2;
					vars[53] = 1;
				}
				break;
			case 6:
				updateState();
				break;
			case 7:
				// Back from a text page returns to the saved screen; a game that was running comes
				// back paused.
				if (pendingAction) {
					vars[3] = flags[4];
					if (vars[3] == 2) {
						vars[3] = 4;
						vars[0] = 2;
						vars[53] = 1;
					} else if (vars[3] == 4) {
						vars[0] = 2;
						vars[53] = 1;
					} else {
						vars[0] = 1;
					}
					pendingAction = false;
					break;
				}
				// Speed is in pixels per second, so a 70 ms tick moves velocity * 70 / 1000. The
				// position is clamped between 0 and the page end plus one line.
				if (scrollVelocity != 0) {
					scrollPos += scrollVelocity * 70 / 1000;
					if (scrollPos <= 0) {
						scrollVelocity = 0;
						scrollPos = 0;
						break;
					}
					if (scrollPos >= (text.pages[selectedPage].length + 1) * lineHeight - playHeight) {
						scrollVelocity = 0;
						scrollPos = (text.pages[selectedPage].length + 1) * lineHeight - playHeight;
					}
				}
				break;
			case 9:
				if (pendingAction) {
					// start a new game
					lives = 4;
					// Starts at level 0 with 3 lives; updateState runs its new-game state on the
					// next tick.
					vars[1] = 0;
					vars[3] = 2;
					vars[0] = 2;
					flags[0] = 0;
					pendingAction = false;
					int startLevel = 0;
					vars[25] = startLevel;
					fruit[0] = vars[25];
					stage = vars[25];
					if (stage > 20) {
						stage = 5 + ((stage - 21) & 15);
					}
					stage = stageForLevel[stage];
					phase = vars[25];
					if (phase > 20) {
						phase = 5 + ((phase - 21) & 15);
					}
					phase = phaseForLevel[phase];
					loadMaze();
					vars[34] = startLevel;
					if (vars[34] > 20) {
						vars[34] = 20;
					}
					levelRow = levelTable[tableSet][vars[34]];
					vars[28] = 3;
				}
				break;
			default:
				break;
			}
			// draw the current state
			if (menuState != 0 && vars[3] != 7) {
				// A menu covers every screen except the text page.
				paintMenu(canvasGraphics);
			} else {

				switch (vars[3]) {
				case 0:
					canvasGraphics.setColor(0);
					canvasGraphics.fillRect(0, 0, vars[74], vars[60]);
					vars[0] = 0;
					break;
				case 1:
					// title screen
					canvasGraphics.setClip(0, 0, vars[74], vars[60]);
					canvasGraphics.setColor(0);
					canvasGraphics.fillRect(0, 0, vars[74], vars[60]);
					if (menuState == 0) {
						drawSprite(canvasGraphics, 1, 57, screenWidth - getRectWidth(1, 57) >> 1, layoutY[0]);
						canvasGraphics.setColor(0xFFFFFF);
						canvasGraphics.drawString(text.subtitle, screenWidth >> 1, layoutY[1], Graphics.TOP | Graphics.HCENTER);
						canvasGraphics.drawString(text.introText, screenWidth >> 1, layoutY[1] + ((layoutY[2] - layoutY[1]) >> 1),
								Graphics.TOP | Graphics.HCENTER);
						if (saveData[1] == 0) {
							canvasGraphics.drawString(text.muteHint, screenWidth >> 1, (layoutY[2] + ((layoutY[3] - layoutY[2]) >> 1)),
									Graphics.TOP | Graphics.HCENTER);
						} else {
							canvasGraphics.drawString(text.unmuteHint, screenWidth >> 1, (layoutY[2] + ((layoutY[3] - layoutY[2]) >> 1)),
									Graphics.TOP | Graphics.HCENTER);
						}
						if ((frameStart % 1500L) < 1000L) {
							canvasGraphics.setColor(0xFF0000);
							canvasGraphics.drawString(text.pressStartText, screenWidth >> 1, layoutY[2], Graphics.TOP | Graphics.HCENTER);
						}
						int copyrightTop = layoutY[3];
						drawSprite(canvasGraphics, 1, 56, screenWidth - getRectWidth(1, 56) >> 1, copyrightTop);
						copyrightTop = copyrightTop + (getRectHeight(1, 56) + (baselineOffset >> 1));
						canvasGraphics.setColor(0xFFFFFF);
						canvasGraphics.drawString(copyrightLines[0], screenWidth >> 1, copyrightTop, Graphics.TOP | Graphics.HCENTER);
						canvasGraphics.drawString(copyrightLines[1], screenWidth >> 1, copyrightTop + lineHeight,
								Graphics.TOP | Graphics.HCENTER);
					}
					break;
				case 2:
				case 4: {
					// vars[0] 2 asks for a full redraw: clear, top bar, maze and dots into the
					// buffer, lives and items. Setting 6 then draws the sound icon at the end of
					// paint.
					if (vars[0] == 2) {
						// full redraw
						canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
						canvasGraphics.setColor(0);
						canvasGraphics.fillRect(0, 0, vars[74], vars[60]);

						if (fruit[11] != 0 || fruit[12] != 0) {
							canvasGraphics.setColor(0x000000);
							canvasGraphics.fillRect((fruit[11] * 4 >> 4) + offsetX - 2, (fruit[12] * 4 >> 4) + fruit[6] + offsetY - 2, 5, 4);
						}

						drawTopBar(canvasGraphics);
						drawMaze(canvasGraphics, 2);
						drawLives(canvasGraphics);
						drawFruits(canvasGraphics);
						vars[0] = 6;
						flags[0] = 1;
					}

					// Erases the bonus item where it was last drawn.
					if (fruit[11] != 0 || fruit[12] != 0) {
						canvasGraphics.setColor(0x000000);
						canvasGraphics.fillRect((fruit[11] * 4 >> 4) + offsetX - 4, (fruit[12] * 4 >> 4) + fruit[6] + offsetY - 4,
								getRectWidth(1, 36 + fruit[0]), getRectHeight(1, 36 + fruit[0]));
					}

					// Bit 0x10 asks for lives and items, 0x20 also the top bar sprites, and a
					// nonzero low nibble the maze with dots.
					if ((vars[0] & 0x10) != 0) {
						if ((vars[0] & 0x20) != 0) {
							drawSprite(canvasGraphics, 1, 54, offsetX + 5, offsetY - 8);
							drawSprite(canvasGraphics, 1, 44, offsetX + 112 - 8 - 5, offsetY - 8);
						}
						if ((vars[0] & 0xf) != 0) {
							drawMaze(canvasGraphics, 2);
						}
						drawLives(canvasGraphics);
						drawFruits(canvasGraphics);
						vars[0] = 6;
					}

					if (vars[0] == 3) {
						vars[0] = 0;
					}
					if (vars[0] == 4) {
						drawMaze(canvasGraphics, 1);
						vars[0] = 0;
					}
					if (vars[0] == 5) {
						drawMaze(canvasGraphics, 0);
						vars[0] = 0;
					}

					// Each frame clears the maze strip and copies the buffer into it, then draws
					// the sprites on top.
					canvasGraphics.setColor(0);
					canvasGraphics.fillRect(0, offsetY, screenWidth, 124);
					canvasGraphics.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
					if (vars[75] == 1) {
						drawSprite(canvasGraphics, 1, 59, 36 + offsetX, 44 + offsetY - 1);
					}
					if (vars[76] == 1) {
						drawSprite(canvasGraphics, 1, 55, 40 + offsetX + 3, 68 + offsetY - 1);
					}
					// Pellets are drawn on the canvas every frame so they can blink.
					drawPowerPellet(canvasGraphics, powerPellets[stage * 4 + 0][0], powerPellets[stage * 4 + 0][1]);
					drawPowerPellet(canvasGraphics, powerPellets[stage * 4 + 1][0], powerPellets[stage * 4 + 1][1]);
					drawPowerPellet(canvasGraphics, powerPellets[stage * 4 + 2][0], powerPellets[stage * 4 + 2][1]);
					drawPowerPellet(canvasGraphics, powerPellets[stage * 4 + 3][0], powerPellets[stage * 4 + 3][1]);

					// One bonus life per game at 1000 tens.
					if (vars[37] == 0 && vars[11] >= 1000) {
						// bonus life
						vars[28]++;
						drawLives(canvasGraphics);
						vars[37]++;
						sound.play(4, true);
					}

					if (vars[23] != 0 && (fruit[11] != 0 || fruit[12] != 0)) {
						canvasGraphics.setColor(0);
						canvasGraphics.fillRect((fruit[11] * 4 >> 4) + offsetX - 4, (fruit[12] * 4 >> 4) + fruit[6] + offsetY - 4,
								getRectWidth(1, 36), getRectHeight(1, 36));
					}

					if (vars[1] == 24 || vars[0] == 7) {
						drawSprite(canvasGraphics, 1, 3, 52 + offsetX, 48 + offsetY);
						if (vars[0] == 7) {
							vars[0] = 0;
						}
					}

					if (vars[23] > 1) {
						if (vars[23] == 2) {
							if (vars[3] != 4 && vars[13] == 0 && vars[27] != 3 && vars[4] < stageThresholds[stage][2]) {
								// make the bonus item bounce
								long elapsed = System.currentTimeMillis() - bounceTime;
								// Toggles a one-pixel bounce every 200 ms.
								if (elapsed > 200L) {
									bounceTime += elapsed;
									fruit[6] ^= 1;
								}
							}
							drawSprite(canvasGraphics, 1, 36 + fruit[0], (fruit[1] * 4 >> 4) + offsetX - 4, (fruit[2] * 4 >> 4) + fruit[6] + offsetY - 4);
							fruit[11] = fruit[1];
							fruit[12] = fruit[2];
						} else if (vars[23] == 3) {
							// A caught item shows its points sprite until fruit[8], set to 15,
							// runs out.
							drawSprite(canvasGraphics, 1, 60 + fruit[0], (fruit[1] * 4 >> 4) + offsetX - 4, (fruit[2] * 4 >> 4) + fruit[6] + offsetY - 4);
							fruit[8]--;
							if (fruit[8] == 0) {
								vars[23] = 0;
							}
						}
					}

					// frightened ghosts and eyes go under Ms. Pac-Man
					for (int obj = 0; obj < 4; obj++) {
						int[] actor = actors[obj];
						// The drawn x comes from actor[2], which already has the tunnel wrap
						// applied.
						actor[3] = actor[2];
						actor[4] = actor[1];

						int tx2 = (actor[3] * 4 >> 4) + offsetX - 4;
						int ty2 = (actor[4] * 4 >> 4) + offsetY - 4;

						// Modes 2 and 3 are drawn here, under the player; mode 1 ghosts are drawn
						// later, on top.
						if (actors[obj][7] > 1) {
							if (prevActorMode[obj] == 1 && actor[6] == 34) {
								drawSprite(canvasGraphics, 1, 33, tx2, ty2);
							} else {
								drawSprite(canvasGraphics, 1, actor[6], tx2, ty2);
							}
						}
						prevActorMode[obj] = actors[obj][7];
					}

					if (vars[13] != 0) {
						// show the points for the eaten ghost
						vars[18] = vars[22];
						vars[19] = vars[17];
						// The points sprite for the chain step (78 for the first ghost) sits at
						// the player, kept inside the 112-pixel maze.
						int tx = ((vars[18] * 4) >> 4) - 4 - 1;
						int ty = ((vars[19] * 4) >> 4) - 4 + 2;
						if (tx < 0) {
							tx = 0;
						} else if (tx >= (112 - getRectWidth(1, vars[30] + 77))) {
							tx = 112 - getRectWidth(1, vars[30] + 77);
						}
						drawSprite(canvasGraphics, 1, vars[30] + 77, tx + offsetX, ty + offsetY);
					} else if (vars[27] != 0) {
						vars[18] = vars[22];
						vars[19] = vars[17];
						drawSprite(canvasGraphics, 1, vars[21] + 4, (vars[18] * 4 >> 4) + offsetX - 4, (vars[19] * 4 >> 4) + offsetY - 4);
					}
					for (int i = 0; i < 4; i++) {
						final int[] actor = actors[i];
						if (actor[7] == 1) {
							int tx2 = (actor[3] * 4 >> 4) + offsetX - 4;
							int ty2 = (actor[4] * 4 >> 4) + offsetY - 4;
							drawSprite(canvasGraphics, 1, actor[6], tx2, ty2);
						}
					}
					// hide sprites inside the tunnels
					canvasGraphics.setColor(0);
					// Black boxes at both maze sides on each row in tunnelRows hide sprites wrapping
					// through the edge.
					for (int i = 0; i < tunnelRows[2]; i++) {
						canvasGraphics.fillRect(offsetX - 8, tunnelRows[i] * 4 + offsetY + 2, 8, 8);
						canvasGraphics.fillRect(offsetX + 112, tunnelRows[i] * 4 + offsetY + 2, 16, 8);
					}

					// The score repaints only when asked. Digits go right to left before the fixed
					// 0, and a score of 0 draws no digits.
					if (vars[53] == 1 || flags[3] == 1) {
						flags[3] = 0;
						int scoreStartX = offsetX + 112 - 8 - 8;
						int score = vars[11];
						while (score != 0) {
							int digit = score % 10;
							score /= 10;
							drawSprite(canvasGraphics, 1, 44 + digit, scoreStartX - 5, offsetY - 8);
							scoreStartX -= 8;
						}
						vars[53] = 0;
					}
					// The paused box is centred on the play area.
					if (vars[3] == 4) {
						int width = font.stringWidth(text.pausedText);
						canvasGraphics.setColor(0);
						canvasGraphics.fillRect((vars[74] - width - 6) >> 1, (vars[60] - lineHeight - 6) >> 1, width + 6, lineHeight + 5);
						canvasGraphics.setColor(0xFFFFFF);
						canvasGraphics.drawRect((vars[74] - width - 6) >> 1, (vars[60] - lineHeight - 6) >> 1, width + 6, lineHeight + 5);
						canvasGraphics.setColor(0xFFFF00);
						canvasGraphics.drawString(text.pausedText, vars[74] / 2 - 1, (vars[60] - lineHeight) >> 1, Graphics.TOP | Graphics.HCENTER);
					}
					break;
				}
				case 3:
					// The game over frame is drawn once, when updateState has set vars[0] 9.
					if (vars[0] == 9) {
						drawMaze(canvasGraphics, 2);
						canvasGraphics.setColor(0);
						canvasGraphics.fillRect(0, offsetY, screenWidth, 124);
						canvasGraphics.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
						drawTopBar(canvasGraphics);
						drawFruits(canvasGraphics);
						drawSprite(canvasGraphics, 1, 58, 36 + offsetX, 68 + offsetY - 1);
						drawSoundIcon(canvasGraphics);
						vars[0] = 0;
					}
					break;
				case 5: {
					// loading screen
					canvasGraphics.setColor(0);
					canvasGraphics.fillRect(0, 0, vars[74], vars[60]);
					final int height = layoutY[4];
					canvasGraphics.setColor(0x202020);
					canvasGraphics.fillRect(13, height, vars[73] + 1, 20);
					canvasGraphics.setColor(0xFFFFFF);
					canvasGraphics.drawRect(13, height, vars[73] + 1, 20);
					canvasGraphics.fillRect(13, height, vars[42] + 1, 20);
					canvasGraphics.drawString(text.loadingText, vars[74] / 2, height - (lineHeight + lineHeight / 2) + 3, Graphics.TOP | Graphics.HCENTER);

					if (copyrightLines.length > 2) {
						int top = height + (20 + baselineOffset);
						for (int line = 0; line < copyrightLines.length; line++) {
							canvasGraphics.drawString(copyrightLines[line], screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
							top += lineHeight;
						}
					}
					break;
				}
				case 6:
					// When the scene finishes, vars[64] 0 lets updateState leave state 30.
					if (!intermissions.drawFrame(canvasGraphics)) {
						vars[64] = 0;
					}
					break;
				case 7: {
					// scrolling text page
					canvasGraphics.setColor(0);
					canvasGraphics.fillRect(0, 0, screenWidth, playHeight);
					canvasGraphics.setColor(0xFFFFFF);
					// Example: line height 12 and scrollPos 30 skip 2 lines and shift the rest up
					// by 6. A %C% prefix centres a line.
					int skip = scrollPos / lineHeight;
					int offset = scrollPos % lineHeight;
					for (int h = 0; h <= (playHeight / lineHeight); h++) {
						final String pageLine = text.pages[selectedPage][skip + h];
						if (pageLine.indexOf("%C%") == 0) {
							String centred = pageLine.substring("%C%".length());
							canvasGraphics.drawString(centred, getWidth() >> 1, lineHeight + (lineHeight >> 1) - offset + h * lineHeight,
									Graphics.TOP | Graphics.HCENTER);
						} else {
							canvasGraphics.drawString(pageLine, 1, lineHeight + (lineHeight >> 1) - offset + h * lineHeight, Graphics.TOP | Graphics.LEFT);
						}
						if ((skip + h) >= text.pages[selectedPage].length - 1) {
							break;
						}
					}
					break;
				}
				case 8: {
					// splash screen
					canvasGraphics.setColor(0);
					canvasGraphics.fillRect(0, 0, vars[74], vars[60]);
					int centerTop = (vars[60] - splashFrames[1].getHeight()) / 2;

					canvasGraphics.setColor(0xFFFFFF);
					canvasGraphics.fillRect(0, centerTop + 25, vars[74], 12);
					canvasGraphics.drawImage(splashFrames[1], vars[74] / 2, centerTop, Graphics.TOP | Graphics.HCENTER);
					// splashFrames[0] holds three 77-pixel frames side by side, and the clip shows
					// the one at offset 0, 77 or 154 to the left.
					int frame = splashCounter++ % 3;
					int y = centerTop - 28 + 0;
					int x = (vars[74] - 77) >> 1;
					canvasGraphics.setClip(x, y, 77, 14);
					if (frame >= 2) {
						canvasGraphics.drawImage(splashFrames[0], x, y, Graphics.TOP | Graphics.LEFT);
					} else if (frame >= 1) {
						canvasGraphics.drawImage(splashFrames[0], x - 77, y, Graphics.TOP | Graphics.LEFT);
					} else {
						canvasGraphics.drawImage(splashFrames[0], x - 154, y, Graphics.TOP | Graphics.LEFT);
					}
					break;
				}
				case 9:
				case 10: {
					// Start and end screens on red; the end screen adds the game over line.
					canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
					canvasGraphics.setColor(0xFF0000);
					canvasGraphics.fillRect(0, 0, vars[74], vars[60]);
					canvasGraphics.setColor(0xFFFFFF);
					int top = layoutY[0];
					canvasGraphics.drawString("Ms. PAC-MAN", screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
					top += lineHeight;
					canvasGraphics.drawString(text.subtitle, screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
					top += lineHeight + 3;
					canvasGraphics.drawImage(demoImage, screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
					top += demoImage.getHeight() + 3;
					if (vars[3] == 10) {
						canvasGraphics.drawString(text.gameOverText, screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
						top += lineHeight;
					}
					String[] lines = vars[3] == 9 ? text.demoStartLines : text.demoEndLines;
					for (int line = 0; line < lines.length; line++) {
						canvasGraphics.drawString(lines[line], screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
						top += lineHeight;
					}
					break;
				}
				default:
					break;
				}
			}
			// The sound icon is drawn after any screen that asked for it, except the intermission.
			if (vars[0] == 6 && vars[3] != 6) {
				drawSoundIcon(canvasGraphics);
				vars[0] = 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		drawFooter(g);
	}

	/**
	 * Always draws into the off-screen buffer. Bit 0 of phaseFlag picks the second of the phase's
	 * two mazeImageIds images; bit 1 also redraws the dots.
	 */
	private void drawMaze(Graphics graphics, int phaseFlag) {
		if ((phaseFlag & 1) == 0) {
			drawSprite(bufferGraphics, 2, mazeImageIds[phase * 2 + 0], 0, 0);
		} else {
			drawSprite(bufferGraphics, 2, mazeImageIds[phase * 2 + 1], 0, 0);
		}
		if ((phaseFlag & 2) == 2) {
			// draw the dots
			int index = 0;
			for (int y = 0; y < 31; y++) {
				for (int x = 0; x < 28; x++) {
					// A dot (value 1, or 0x21 on a flagged tile) is sheet 2 id 10 + phase, that is
					// dotRects[phase]. The last two columns of each 30-wide row are skipped.
					if ((tiles[index] & 0x0F) < 3 && (tiles[index] & 0x0F) != 0 && tiles[index] != 2) {
						drawSprite(bufferGraphics, 2, (tiles[index] & 0x0F) * 6 + phase + 4, x * 4 + 1, y * 4 + 1);
					}
					index++;
				}
				index += 2;
			}
			// Sprite 3 is redrawn at (52, 48), over the dots.
			drawSprite(bufferGraphics, 1, 3, 52, 48);
		}
	}

	/**
	 * Draws sprite 68 in the top-left corner when sound is on, or a black box there when muted.
	 */
	void drawSoundIcon(Graphics graphics) {
		if (saveData[1] == 0) {
			drawSprite(graphics, 1, 68, 0, 0);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, getRectWidth(1, 68), 9);
		}
	}

	/**
	 * Draws sprite 54 at the left and a fixed 0 digit (44) at the right; the score digits are
	 * drawn only when a redraw is requested.
	 */
	private void drawTopBar(Graphics graphics) {
		drawSprite(graphics, 1, 54, offsetX + 5, offsetY - 8);
		drawSprite(graphics, 1, 44, offsetX + 112 - 8 - 5, offsetY - 8);
		if (vars[53] == 1 || flags[3] == 1) {
			flags[3] = 0;
			int x = offsetX + 112 - 8 - 8 - 5;
			int score = vars[11];
			while (score != 0) {
				int digit = score % 10;
				score /= 10;
				drawSprite(graphics, 1, 44 + digit, x, offsetY - 8);
				x -= 8;
			}
			vars[53] = 0;
		}
	}

	/**
	 * Draws up to 5 life icons below the maze, 8 pixels apart. Example: 2 lives sit at 8 and 16
	 * from offsetX.
	 */
	private void drawLives(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(8 + offsetX, 124 + offsetY + 1, 30, 9);
		int shown = vars[28]; // lives
		if (shown > 5) {
			shown = 5;
		}
		for (int i = 0; i < shown; i++) {
			drawSprite(graphics, 1, 5, (2 + i * 2) * 4 + offsetX, 124 + offsetY + 1);
		}
	}

	/**
	 * Draws items for levels 0 to min(level, 6), right to left from x 96. Example: level 2 draws
	 * three, at 96, 88 and 80.
	 */
	private void drawFruits(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(48 + offsetX, 124 + offsetY + 1, 42, 6);
		int shown = vars[25]; // level
		if (shown > 6) {
			shown = 6;
		}
		for (int i = 0; i <= shown; i++) {
			drawSprite(graphics, 1, 36 + levelTable[tableSet][i][0], (24 - i * 2) * 4 + offsetX, 124 + offsetY + 1);
		}
	}

	/**
	 * x and y are tiles; id 16 + phase is dotRects[6 + phase]. The pellet is shown for 2 of
	 * every 4 counts of vars[26], with sprite 0 covering it otherwise.
	 */
	private void drawPowerPellet(Graphics graphics, int x, int y) {
		if ((tiles[y * 30 + x] & 0x0F) == 2) {
			if ((vars[26] & 3) < 2) {
				drawSprite(graphics, 2, 12 + phase + 4, x * 4 + offsetX, y * 4 + offsetY - 1);
			} else {
				drawSprite(graphics, 1, 0, x * 4 + offsetX, y * 4 + offsetY - 1);
			}
		}
	}

	/**
	 * Handles soft keys first, then # and *, then keys by screen: direction bits during play,
	 * scrolling on text pages, and menu navigation elsewhere.
	 */
	public void keyPressed(int keyCode) {
		// -6 and -7 are the soft key codes this canvas handles itself.
		try {
			// soft keys
			if (keyCode == -6 && leftCommand != null) {
				onCommand(leftCommand, null);
				return;
			}
			if (keyCode == -7 && rightCommand != null) {
				onCommand(rightCommand, null);
				return;
			}
		} catch (NoSuchElementException ok) {
		}
		switch (keyCode) {
		case 0:
			return;
		case KEY_POUND:
			if (vars[3] == 1) {
				openPurchaseUrl();
				return;
			}
			break;
		case KEY_STAR:
			// toggle sound
			if (menuState != 0 || vars[3] != 2 && vars[3] != 4 && vars[3] != 1 && vars[3] != 6) {
				return;
			}
			// Star toggles sound only on the title, in play, when paused or in the intermission,
			// and not while a menu is open. The change is saved and the screen redrawn.
			saveData[1] ^= 1;
			sound.setEnabled(saveData[1] == 0, null);
			saveRecord();
			vars[0] = 2;
			vars[53] = 1;
			return;
		default:
			break;
		}

		int gameAction = getGameAction(keyCode);
		if (vars[3] == 2) {
			// lastKey keeps the last key pressed and heldKeys all keys held. readDirection
			// combines them, so a key counts only while held and the newest one wins.
			int newKey = 0;
			if (gameAction == LEFT || keyCode == KEY_NUM4) {
				newKey = 4;
			}
			if (gameAction == RIGHT || keyCode == KEY_NUM6) {
				newKey = 32;
			}
			if (gameAction == UP || keyCode == KEY_NUM2) {
				newKey = 2;
			}
			if (gameAction == DOWN || keyCode == KEY_NUM8) {
				newKey = 64;
			}
			if (newKey != 0) {
				lastKey = newKey;
				heldKeys |= newKey;
			}
			return;
		}

		if (vars[3] == 7) {
			// text scrolling
			if (gameAction != UP && keyCode != KEY_NUM2) {
				// Scrolls down only while more text remains, at six lines per second.
				if ((gameAction == DOWN || keyCode == KEY_NUM8) && scrollPos < (text.pages[selectedPage].length + 1) * lineHeight - playHeight) {
					scrollVelocity = 6 * lineHeight;
				}
			} else if (scrollPos > 0) {
				scrollVelocity = -6 * lineHeight;
			}
			return;
		}

		switch (gameAction) {
		case UP:
			switch (menuState) {
			case 1:
				// Main menu rows wrap, so up from 0 goes to 7.
				menuCursor = (menuCursor - 1 + 8) % 8;
				repaint();
				break;
			case 2:
				menuCursor = menuCursor == 0 ? languageNames.length - 1 : menuCursor - 1;
				repaint();
				break;
			case 3:
			case 4:
				menuCursor ^= 1;
				repaint();
				break;
			default:
				break;
			}
			return;
		case DOWN:
			switch (menuState) {
			case 1:
				menuCursor = (menuCursor + 1) % 8;
				repaint();
				break;
			case 2:
				menuCursor = (menuCursor + 1) % languageNames.length;
				repaint();
				break;
			case 3:
			case 4:
				menuCursor ^= 1;
				repaint();
				break;
			default:
				break;
			}
			return;
		case FIRE:
			switch (menuState) {
			case 0:
				if (vars[3] == 1) {
					pendingAction = true;
				}
				break;
			case 1:
				// Rows 2 to 6 open text pages 0 to 4, saving the screen to return to.
				if (menuCursor >= 2 && menuCursor <= 6) {
					// open a text page
					flags[4] = vars[3];
					vars[3] = 7;
					selectedPage = menuCursor - 2;
					scrollVelocity = 0;
					scrollPos = 0;
					setCommands(7);
					repaint();
					break;
				}
				// Row 1 starts a game from the title, or asks for confirmation before leaving a
				// game.
				if (menuCursor == 1) {
					if (vars[3] == 1) {
						menuState = 0;
						pendingAction = true;
						break;
					}
					menuCursor = 0;
					menuState = 3;
					setCommands(8);
					repaint();
					break;
				}
				if (menuCursor == 7) {
					menuCursor = 0;
					// flags[4] keeps the menu to reopen if exit is declined.
					flags[4] = menuState;
					menuState = 4;
					setCommands(8);
					repaint();
					break;
				}
				if (menuCursor == 0) {
					openPurchaseUrl();
				}
				break;
			case 2:
				// Closing the picker ends the wait in run.
				menuState = 0;
				break;
			case 3:
				// Yes resets to the title screen with the stage 0 maze and resets the sounds; no
				// returns to the main menu.
				if (menuCursor == 0) {
					// back to the title screen
					loadMaze();
					vars[27] = 0;
					resetRound();
					resetActors(0);
					vars[3] = 1;
					vars[1] = 0;
					vars[0] = 1;
					vars[35] = 0;
					vars[76] = 0;
					vars[75] = 0;
					vars[77] = 0;
					levelRow = levelTable[tableSet][0];
					sound.reset();
					menuState = 0;
					vars[3] = 1;
					setCommands(4);
					break;
				}
				menuCursor = 0;
				menuState = 1;
				setCommands(6);
				repaint();
				break;
			case 4:
				if (menuCursor == 0) {
					midlet.notifyDestroyed();
					break;
				}
				menuCursor = 0;
				// No restores the saved menu, or the screen under it; the game over screen gets
				// redrawn.
				menuState = flags[4];
				if (menuState != 0) {
					setCommands(6);
				} else if (vars[3] == 3) {
					setCommands(5);
					vars[0] = 9;
					flags[3] = 1;
				} else {
					setCommands(4);
				}
				repaint();
				break;
			default:
				break;
			}
			return;
		default:
			return;
		}
	}

	/**
	 * The MIDlet ends if the platform must exit to open the purchase link; errors are ignored.
	 */
	private void openPurchaseUrl() {
		try {
			if (midlet.platformRequest(midlet.getAppProperty("NAMCO-PURCHASE-URL"))) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clears a released direction bit, and on a text page stops scrolling in the released key's
	 * direction.
	 */
	public void keyReleased(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (vars[3] == 2) {
			int newKey = 0;
			if (gameAction == LEFT || keyCode == KEY_NUM4) {
				newKey = 4;
			}
			if (gameAction == RIGHT || keyCode == KEY_NUM6) {
				newKey = 32;
			}
			if (gameAction == UP || keyCode == KEY_NUM2) {
				newKey = 2;
			}
			if (gameAction == DOWN || keyCode == KEY_NUM8) {
				newKey = 64;
			}
			if (newKey != 0) {
				heldKeys &= ~newKey;
			}
		} else if (vars[3] == 7) {
			if (gameAction != UP && keyCode != KEY_NUM2) {
				if ((gameAction == DOWN || keyCode == KEY_NUM8) && scrollVelocity > 0) {
					scrollVelocity = 0;
				}
			} else if (scrollVelocity < 0) {
				scrollVelocity = 0;
			}
		}
	}

	private void clearKeys() {
		lastKey = 0;
		heldKeys = 0;
	}

	/**
	 * Takes the last pressed key only while it is still held. Example: hold left and press up to
	 * get up; releasing up with left still held gives 4 & 2 = 0, so the choice stays up.
	 */
	private void readDirection() {
		switch (heldKeys & lastKey) {
		case 2:
			nextDirection = 3;
			break;
		case 4:
			nextDirection = 2;
			break;
		case 32:
			nextDirection = 0;
			break;
		case 64:
			nextDirection = 1;
			break;
		default:
			break;
		}
	}

	/**
	 * Soft keys and codes the platform rejects map to 0.
	 */
	public int getGameAction(int keyCode) {
		if (keyCode != -6 && keyCode != -7) {
			try {
				return super.getGameAction(keyCode);
			} catch (IllegalArgumentException iae) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * One font line plus a pixel, set in run.
	 */
	private int footerHeight;
	private Font footerFont;

	/**
	 * Left empty, so commands never reach the platform; the canvas draws them in the footer, and
	 * keyPressed fires them.
	 */
	public void addCommand(Command command) {
	}

	public void removeCommand(Command command) {
	}

	/**
	 * Draws a grey bar across the bottom with the left label at the left and the right label at
	 * the right. The clip is reset first because screens narrow it.
	 */
	private void drawFooter(Graphics graphics) {
		int height = getHeight();
		int width = getWidth();
		graphics.setClip(0, 0, width, height);
		graphics.setFont(footerFont);
		final int top = height - footerHeight;
		graphics.setColor(0x888888);
		graphics.fillRect(0, top, width, footerHeight);
		if (leftCommand != null || rightCommand != null) {
			int commandTop = top + 1;
			graphics.setColor(0x000000);
			if (leftCommand != null) {
				graphics.drawString(leftCommand.getLabel(), 1, commandTop, Graphics.TOP | Graphics.LEFT);
			}
			if (rightCommand != null) {
				graphics.drawString(rightCommand.getLabel(), width - 1, commandTop, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	/**
	 * Handles the soft-key commands, mostly through pendingAction, which paint reads on its next
	 * tick. Pause and menu during play save vars[3] in returnState. Back from the menu restores it
	 * with pendingAction set, so paint turns it into the paused screen.
	 */
	public void onCommand(Command command, Displayable disp) {
		if (command == commands[5]) {
			pendingAction = true;
			return;
		}
		if (command == commands[6]) {
			openPurchaseUrl();
			return;
		}
		if (command == commands[1]) {
			// pause
			returnState = vars[3];
			sound.pause();
			pendingAction = true;
			setCommands(2);
			return;
		}
		if (command == commands[3]) {
			// back
			if (vars[3] == 7) {
				// From a text page, back goes to the main menu, and paint then returns to the
				// saved screen.
				menuState = 1;
				setCommands(6);
				pendingAction = true;
				vars[0] = 2;
				vars[53] = 1;
			} else {
				if (menuState != 1) {
					return;
				}
				if (vars[3] == 1) {
					menuState = 0;
					setCommands(4);
				} else {
					menuState = 0;
					vars[3] = returnState;
					setCommands(2);
					pendingAction = true;
					vars[0] = 2;
					vars[53] = 1;
				}
			}
		} else if (command == commands[4]) {
			// menu
			if (vars[3] == 1) {
				menuState = 1;
				menuCursor = 0;
				setCommands(6);
			} else {
				// On the end screen, menu goes to the title.
				if (vars[3] != 10) {
					returnState = vars[3];
					menuState = 1;
					menuCursor = 0;
					setCommands(6);
					if (vars[3] == 2) {
						pendingAction = true;
					}
					return;
				}
				vars[3] = 1;
				vars[0] = 1;
				setCommands(4);
			}
		} else {
			if (command == commands[2]) {
				// resume
				if (vars[3] == 4) {
					vars[0] = 2;
					vars[53] = 1;
					vars[3] = 2;
					sound.resume();
					setCommands(1);
				}
				return;
			}
			// Exit is immediate on the loading, splash, start and title screens; elsewhere it
			// opens the exit dialog and remembers the open menu.
			if (command == commands[7]) {
				// exit
				if (vars[3] == 5 || vars[3] == 8 || vars[3] == 9 || vars[3] == 1) {
					midlet.notifyDestroyed();
				}
				menuCursor = 0;
				if (menuState != 4) {
					flags[4] = menuState;
				}
				menuState = 4;
				setCommands(8);
			} else if (command == commands[1] || command == commands[3]) {
				pendingAction = true;
			}
		}
	}

	/**
	 * Indices: 1 pause, 2 resume, 3 back, 4 menu, 5 play, 6 buy, 7 exit. leftCommandId is the
	 * left soft key and rightCommandId the right one.
	 */
	public void setCommands(int state) {
		removeCommand(leftCommand);
		removeCommand(rightCommand);
		rightCommand = null;
		leftCommand = null;
		int leftCommandId = 0;
		int rightCommandId = 0;
		// States without a case, such as 3, 8 and 11, leave both soft keys empty.
		switch (state) {
		case 1:
			leftCommandId = 1;
			rightCommandId = 4;
			break;
		case 2:
			leftCommandId = 2;
			rightCommandId = 4;
			break;
		case 4:
			leftCommandId = 7;
			rightCommandId = 4;
			break;
		case 5:
			leftCommandId = 7;
			break;
		case 6:
		case 7:
			leftCommandId = 3;
			break;
		case 9:
			leftCommandId = 7;
			rightCommandId = 5;
			break;
		case 10:
			leftCommandId = 6;
			rightCommandId = 4;
			break;
		default:
			break;
		}
		if (leftCommandId > 0) {
			addCommand(commands[leftCommandId]);
			leftCommand = commands[leftCommandId];
		}
		if (rightCommandId > 0) {
			addCommand(commands[rightCommandId]);
			rightCommand = commands[rightCommandId];
		}
	}

	/**
	 * Writes saveData as record 1, adding it when the store has none; failures are ignored.
	 */
	protected void saveRecord() {
		try {
			RecordStore db = RecordStore.openRecordStore("MP", true);
			try {
				db.setRecord(1, saveData, 0, saveData.length);
			} catch (InvalidRecordIDException ex) {
				db.addRecord(this.saveData, 0, this.saveData.length);
			}
			db.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	/**
	 * Reads record 1 when the store has records. A first byte other than 77 resets bytes 0 to 7
	 * and writes them back, which keeps the language index in byte 8.
	 */
	private void loadRecord() {
		try {
			RecordStore db = RecordStore.openRecordStore("MP", true);
			boolean defaultData = true;
			if (db.getNumRecords() > 0) {
				saveData = db.getRecord(1);
				defaultData = false;
			}
			if (saveData[0] != 77) {
				saveData[0] = 77; // magic
				saveData[1] = 0; // sound off flag
				saveData[2] = 0;
				saveData[3] = 0;
				saveData[4] = 0;
				saveData[5] = 0;
				saveData[6] = 0;
				saveData[7] = 0;
				if (defaultData) {
					db.addRecord(this.saveData, 0, this.saveData.length);
				} else {
					db.setRecord(1, saveData, 0, saveData.length);
				}
			}
			db.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}
}
