import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The game's texts in one language, read from /text_xx.txt: UTF-8 lines of key=value, where a '|'
 * starts a new line in the line lists and the pages.
 */
public class LocalizedText {
	public String startItemLabel, mainMenuItemLabel, buyItemLabel, firstPageLabel, secondPageLabel, thirdPageLabel,
			fourthPageLabel, fifthPageLabel, exitItemLabel, menuTitle, yesLabel, noLabel;

	public String exitLabel, backLabel, playLabel, buyLabel, pauseLabel, resumeLabel, menuLabel;

	public String subtitle, introText, pressStartText, muteHint, unmuteHint, pausedText, loadingText, gameOverText;

	public String[] confirmMainMenuLines, confirmExitLines, demoStartLines, demoEndLines;

	public String[][] pages = new String[5][];

	private Hashtable texts;

	/**
	 * Only the first two letters of the language count, so en-US reads the English texts.
	 */
	public LocalizedText(String language) {
		// The language needs at least two characters, or substring throws.
		texts = load(language);
		startItemLabel = get("startItemLabel");
		mainMenuItemLabel = get("mainMenuItemLabel");
		buyItemLabel = get("buyItemLabel");
		firstPageLabel = get("firstPageLabel");
		secondPageLabel = get("secondPageLabel");
		thirdPageLabel = get("thirdPageLabel");
		fourthPageLabel = get("fourthPageLabel");
		fifthPageLabel = get("fifthPageLabel");
		exitItemLabel = get("exitItemLabel");
		menuTitle = get("menuTitle");
		yesLabel = get("yesLabel");
		noLabel = get("noLabel");
		exitLabel = get("exitLabel");
		backLabel = get("backLabel");
		playLabel = get("playLabel");
		buyLabel = get("buyLabel");
		pauseLabel = get("pauseLabel");
		resumeLabel = get("resumeLabel");
		menuLabel = get("menuLabel");
		subtitle = get("subtitle");
		introText = get("introText");
		pressStartText = get("pressStartText");
		muteHint = get("muteHint");
		unmuteHint = get("unmuteHint");
		pausedText = get("pausedText");
		loadingText = get("loadingText");
		gameOverText = get("gameOverText");
		// A list key, or page1 to page5, that the file lacks gives null, which split() cannot
		// take, so these keys must be present. A missing label key only leaves its field null.
		confirmMainMenuLines = split(get("confirmMainMenuLines"));
		confirmExitLines = split(get("confirmExitLines"));
		demoStartLines = split(get("demoStartLines"));
		demoEndLines = split(get("demoEndLines"));
		for (int page = 0; page < pages.length; page++) {
			pages[page] = split(get("page" + (page + 1)));
		}
		// The table is dropped once every field is filled, so get() works only inside this
		// constructor.
		texts = null;
	}

	/**
	 * The name of a language in that language, as its own text file gives it.
	 */
	public static String languageName(String code) {
		return (String) load(code).get("languageName");
	}

	private String get(String key) {
		return (String) texts.get(key);
	}

	private static Hashtable load(String language) {
		Hashtable entries = new Hashtable();
		try {
			InputStreamReader reader = new InputStreamReader(LocalizedText.class.getResourceAsStream("/text_" + language.substring(0, 2)
					+ ".txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				// The end of input closes the last line too, so a file without a final newline
				// still gives its last entry.
				if (c == '\n' || c == -1) {
					String entry = line.toString();
					int equals = entry.indexOf('=');
					// A line with no '=', or one that starts with '=', is skipped. The key ends at
					// the first '=', so a value may hold more of them. A later line with the same
					// key wins, and nothing is trimmed.
					if (equals > 0) {
						entries.put(entry.substring(0, equals), entry.substring(equals + 1));
					}
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c != -1);
			reader.close();
		} catch (IOException e) {
		}
		// A read error keeps the entries read before it.
		return entries;
	}

	private static String[] split(String text) {
		Vector lines = new Vector();
		int start = 0;
		int end;
		// "a||b" gives "a", "" and "b". A text without '|' gives one line, so the result is never
		// empty.
		while ((end = text.indexOf('|', start)) >= 0) {
			lines.addElement(text.substring(start, end));
			start = end + 1;
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Breaks the line lists and the pages into lines that fit width; labels and one-line texts stay
	 * as they are.
	 */
	public void layout(Font font, int width) {
		// Pages are drawn from x 1, so a pixel is kept free on either side.
		int fit = width - 2;
		confirmMainMenuLines = wrap(confirmMainMenuLines, font, fit);
		confirmExitLines = wrap(confirmExitLines, font, fit);
		demoStartLines = wrap(demoStartLines, font, fit);
		demoEndLines = wrap(demoEndLines, font, fit);
		for (int page = 0; page < pages.length; page++) {
			pages[page] = wrap(pages[page], font, fit);
		}
	}

	/**
	 * Breaks at the last space that fits, or inside a word longer than width; every piece of a %C%
	 * line keeps the marker, so that all of it is centred.
	 */
	private static String[] wrap(String[] lines, Font font, int width) {
		Vector wrapped = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String marker = lines[i].startsWith("%C%") ? "%C%" : "";
			String rest = lines[i].substring(marker.length());
			// An empty line still gives one empty line, so blank lines in a page survive.
			do {
				int end = rest.length();
				if (font.stringWidth(rest) > width) {
					end = rest.lastIndexOf(' ');
					// Steps back through the spaces until the part before one fits; a space at
					// index 0 counts as none.
					while (end > 0 && font.stringWidth(rest.substring(0, end)) > width) {
						end = rest.lastIndexOf(' ', end - 1);
					}
					// When no space gives a break that fits, the word is cut. The cut keeps at
					// least one character, so the rest always shortens, even when one character is
					// wider than width.
					if (end <= 0) {
						end = rest.length();
						while (end > 1 && font.stringWidth(rest.substring(0, end)) > width) {
							end--;
						}
					}
				}
				wrapped.addElement(marker + rest.substring(0, end));
				// trim drops the spaces at the break and any at the start of the next piece.
				rest = rest.substring(end).trim();
			} while (rest.length() > 0);
		}
		String[] result = new String[wrapped.size()];
		wrapped.copyInto(result);
		return result;
	}
}
