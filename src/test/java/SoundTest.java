/*
 * Checks SoundEngine first through the running game and then on four-slot engines built here, with
 * MicroEmulator's MMAPI playing in real time, so waits are in wall-clock time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sound engine, played through MicroEmulator's MMAPI on the stand-in audio device.
 */
public class SoundTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start(0);
	}

	@Test
	public void theGamesSoundsGoThroughTheEngine() throws Exception {
		SoundEngine engine = (SoundEngine) PacmanCanvas.sound;
		assertTrue("music can play", engine.getSupportLevel() >= 2);
		Game.newGame();
		assertTrue("the start tune", engine.started[0]);
		// The start plays slot 0, with tune slot 10 under it.
		assertEquals(10, engine.tune);
		// Longer than the tune's two seconds: a tune that did not loop would be closed by now.
		Thread.sleep(2500);
		assertEquals(Player.STARTED, engine.players[10].getState());
		Game.quitToTitle();
		// KEY_STAR on the title mutes, and byte 1 of the record saves the setting as 1.
		Game.key(Canvas.KEY_STAR);
		assertFalse(engine.enabled);
		assertEquals(1, Game.savedRecord()[1]);
	}

	/** Slots: two effects of priority 2 and 1, a looping tune, and an effect whose file is missing. */
	static SoundEngine engine() {
		SoundEngine engine = new SoundEngine();
		// There is no resource /missing.mid, so its load throws and slot 3 stays null.
		engine.init(new String[] { "/s5.mid", "/s6.mid", "/s10.mid", "/missing.mid" }, new int[] { 0, 0, 1, 0 }, new int[] { 2, 1, 1, 1 },
				new int[] { 1, 1, 0, 1 }, null);
		// loadNext returns 1 per slot and 0 after the fourth.
		while (engine.loadNext() != 0) {
		}
		return engine;
	}

	static boolean playing(SoundEngine engine, int slot) {
		return engine.players[slot].getState() == Player.STARTED;
	}

	@Test
	public void aLowerPriorityWaitsForTheEffectToEndAndAHigherOneCutsIt() throws Exception {
		SoundEngine engine = engine();
		engine.play(0, true);
		// Priority 1 is below the 2 of slot 0, which is playing, so this returns; once
		// END_OF_MEDIA clears effect, slot 1 starts, and slot 0's priority 2 then cuts it.
		engine.play(1, true);
		assertTrue(playing(engine, 0));
		assertFalse(playing(engine, 1));
		Game.waitFor("the effect to end", new Game.Condition() {
			boolean met() {
				return engine.effect == -1;
			}
		});
		engine.play(1, true);
		assertTrue(playing(engine, 1));
		engine.play(0, true);
		assertFalse(playing(engine, 1));
		assertTrue(playing(engine, 0));
	}

	@Test
	public void pauseStopsAllAndResumeGoesOnWithTheTune() {
		SoundEngine engine = engine();
		engine.play(2, true);
		engine.play(0, true);
		engine.pause();
		assertFalse(playing(engine, 2));
		assertFalse(playing(engine, 0));
		engine.resume();
		assertTrue(playing(engine, 2));
		// pause drops the effect but keeps tune 2, so resume restarts only the tune.
		assertFalse(playing(engine, 0));
	}

	@Test
	public void aDisabledEngineStaysSilent() {
		SoundEngine engine = engine();
		engine.play(2, true);
		engine.setEnabled(false, null);
		assertFalse(playing(engine, 2));
		// While disabled, play and resume return at once; setEnabled(false) has already stopped
		// slot 2.
		engine.play(0, true);
		engine.resume();
		assertFalse(playing(engine, 0));
		assertFalse(playing(engine, 2));
		engine.setEnabled(true, null);
		engine.play(0, true);
		assertTrue(playing(engine, 0));
	}

	@Test
	public void aSlotThatFailsToLoadIsPassedOver() {
		SoundEngine engine = engine();
		assertNull(engine.players[3]);
		assertEquals(4, engine.loaded);
		// A null player makes play return before effect changes, so slot 1 still starts.
		engine.play(3, true);
		engine.play(1, true);
		assertTrue(playing(engine, 1));
	}
}
