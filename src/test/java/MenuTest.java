/*
 * Starts in the second language, French, and checks its texts and saved choice, the menu and its
 * scrolling pages, leaving a game, pause and resume, and the wrapping that layout does.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The texts and the screens that show them, with French chosen at the first start.
 */
public class MenuTest {
	static int[] vars = PacmanCanvas.vars;

	@BeforeClass
	public static void start() throws Exception {
		Game.start(1);
	}

	@Test
	public void theSecondLanguageGivesItsTexts() throws Exception {
		assertEquals("Jouer", Game.canvas.text.playLabel);
		// Byte 8 of record 1 keeps the chosen language's place.
		assertEquals("saved to be offered first", 1, Game.savedRecord()[8]);
	}

	@Test
	public void theMenuOpensAPageThatScrollsAndBackReturnsToTheMenu() throws Exception {
		Game.key(Game.RIGHT_SOFT_KEY);
		assertEquals(1, Game.menuState());
		// Two DOWNs and FIRE open a page, screen 7; five held frames of DOWN scroll it.
		Game.press(Canvas.DOWN);
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE);
		assertEquals(7, vars[3]);
		Game.hold(Canvas.DOWN, 5);
		assertTrue(Game.field("scrollPos") > 0);
		// The left soft key leaves the page for the title with the menu still open; a second press
		// closes the menu.
		Game.key(Game.LEFT_SOFT_KEY);
		Game.frames(1);
		assertEquals(1, vars[3]);
		assertEquals(1, Game.menuState());
		Game.key(Game.LEFT_SOFT_KEY);
		assertEquals(0, Game.menuState());
	}

	@Test
	public void mainMenusYesFromAGameReturnsToTheTitle() throws Exception {
		Game.newGame();
		Game.quitToTitle();
		assertEquals(1, vars[3]);
		assertEquals(0, Game.menuState());
	}

	@Test
	public void pauseShowsThePausedStateAndResumeGoesOn() throws Exception {
		Game.newGame();
		Game.key(Game.LEFT_SOFT_KEY);
		Game.frames(1);
		assertEquals(4, vars[3]);
		int x = vars[16];
		// While the game is paused, three frames of LEFT leave the x in vars[16] as it was.
		Game.hold(Canvas.LEFT, 3);
		assertEquals(x, vars[16]);
		Game.key(Game.LEFT_SOFT_KEY);
		assertEquals(2, vars[3]);
		Game.hold(Canvas.LEFT, 3);
		assertTrue(vars[16] != x);
	}

	@Test
	public void layoutBreaksLinesToFitTheWidth() {
		LocalizedText text = new LocalizedText("fr");
		Font font = Game.canvas.font;
		int pageLines = text.pages[0].length;
		// layout keeps a pixel free on each side, so lines fit within 78, inside the 80 checked
		// here.
		text.layout(font, 80);
		assertTrue(text.pages[0].length > pageLines);
		String[][] lists = { text.confirmMainMenuLines, text.confirmExitLines, text.demoStartLines, text.demoEndLines, text.pages[0],
				text.pages[1], text.pages[2], text.pages[3], text.pages[4] };
		for (int list = 0; list < lists.length; list++) {
			for (int line = 0; line < lists[list].length; line++) {
				// The centring marker is not drawn, so it is left out of the width.
				String shown = lists[list][line].startsWith("%C%") ? lists[list][line].substring(3) : lists[list][line];
				assertTrue(shown, font.stringWidth(shown) <= 80);
			}
		}
	}
}
