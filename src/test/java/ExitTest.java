/*
 * Walks the menu's exit item through its confirmation, menu state 4: No returns to menu state 1
 * with the MIDlet still running, and Yes ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest {
	@Test
	public void theExitConfirmationsNoReturnsToTheMenuAndYesEndsTheMidlet() throws Exception {
		Game.start(0);
		Game.key(Game.RIGHT_SOFT_KEY);
		Game.press(Canvas.UP);
		Game.press(Canvas.FIRE);
		assertEquals(4, Game.menuState());
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE);
		assertEquals(1, Game.menuState());
		assertFalse(destroyed());
		Game.press(Canvas.UP);
		Game.press(Canvas.FIRE);
		Game.press(Canvas.FIRE);
		assertTrue(destroyed());
	}

	// MicroEmulator's MIDlet keeps that notifyDestroyed was called.
	static boolean destroyed() throws Exception {
		// The field is declared on MIDlet itself, so it is looked up there rather than on the
		// game's subclass.
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		return destroyed.getBoolean(Game.midlet);
	}
}
