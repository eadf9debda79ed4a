import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the game's sound slots through MMAPI: one effect at a time over one looping tune.
 */
public class SoundEngine implements AnimationHost, PlayerListener {
	// A MIDI file of a header and one empty track, to see whether music can play here.
	private static final byte[] SILENT_MIDI = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0,
			(byte) 0xFF, 0x2F, 0 };

	String[] files;

	/**
	 * Per slot, as run() sets them: kind 0 plays once, 1 loops, 2 has no sound and 3 is a generated
	 * tone; an effect starts only if its priority is at least that of the effect playing; channel 1
	 * is an effect, channel 0 a tune that plays under the effects.
	 */
	int[] kinds, priorities, channels;

	Player[] players;
	// Set once a slot's player has been started, so that a player the platform closed is loaded again.
	boolean[] started;
	int loaded = 0;
	int effect = -1;
	int tune = -1;
	boolean enabled = true;
	int supportLevel = -1;

	/**
	 * 1 when MMAPI plays no music, 2 when a MIDI player really opens, 4 when tone sequences are
	 * listed too, so that the dot sound can be a generated tone.
	 */
	public synchronized int getSupportLevel() {
		// The level is measured once and then cached; any exception leaves it at 1.
		if (supportLevel < 0) {
			supportLevel = 1;
			try {
				Player midi = Manager.createPlayer(new ByteArrayInputStream(SILENT_MIDI), "audio/midi");
				// A player that could not open its device is closed from the start.
				if (midi.getState() != Player.CLOSED) {
					midi.prefetch();
					supportLevel = 2;
					String[] types = Manager.getSupportedContentTypes(null);
					for (int i = 0; i < types.length; i++) {
						if (types[i].equals("audio/x-tone-seq")) {
							supportLevel = 4;
						}
					}
				}
				midi.close();
			} catch (Exception e) {
			}
		}
		return supportLevel;
	}

	/**
	 * The last array is not read. kinds, priorities and channels need an entry for every file.
	 */
	public synchronized void init(Object files, int[] kinds, int[] priorities, int[] channels, int[] unused) {
		this.files = (String[]) files;
		this.kinds = kinds;
		this.priorities = priorities;
		this.channels = channels;
		// Loading starts again from slot 0 into new players.
		players = new Player[this.files.length];
		started = new boolean[this.files.length];
		loaded = 0;
	}

	/**
	 * Loads one slot a call and returns 1, then 0 once all are through; a slot that fails stays
	 * empty and is passed over.
	 */
	public synchronized int loadNext() {
		if (loaded >= players.length) {
			return 0;
		}
		try {
			players[loaded] = load(loaded);
		} catch (Exception e) {
		}
		// A failed slot is counted too, so loading always reaches the end.
		loaded++;
		return 1;
	}

	private Player load(int slot) throws Exception {
		if (files[slot] == null) {
			return null;
		}
		// Any file not ending in .mid is opened as WAV.
		String type = files[slot].endsWith(".mid") ? "audio/midi" : "audio/x-wav";
		Player player = Manager.createPlayer(getClass().getResourceAsStream(files[slot]), type);
		// The listener clears the effect at its end, which lets lower priorities play again.
		player.addPlayerListener(this);
		player.realize();
		player.prefetch();
		if (kinds[slot] == 1) {
			player.setLoopCount(-1);
		}
		return player;
	}

	/**
	 * fromStart rewinds a player that has played before.
	 */
	public synchronized void play(int slot, boolean fromStart) {
		if (!enabled || kinds[slot] == 2) {
			return;
		}
		// Equal priority replaces the effect playing. The tune never blocks an effect.
		if (channels[slot] == 1 && effect >= 0 && priorities[slot] < priorities[effect]) {
			return;
		}
		if (kinds[slot] == 3) {
			try {
				// A tone takes no player and leaves the effect as it is, so it neither stops nor
				// replaces it.
				Manager.playTone(84, 30, 60);
			} catch (Exception e) {
			}
			return;
		}
		if (players[slot] == null) {
			return;
		}
		if (channels[slot] == 1) {
			stopPlayer(effect);
			effect = slot;
		} else {
			// Playing the tune already set does not stop it, so with fromStart false it goes on
			// from where it is.
			if (tune != slot) {
				stopPlayer(tune);
			}
			tune = slot;
		}
		start(slot, fromStart);
	}

	private void start(int slot, boolean fromStart) {
		try {
			// Some platforms close a player at its end; it is loaded again to play once more.
			if (started[slot] && players[slot].getState() == Player.CLOSED) {
				players[slot] = load(slot);
			}
			if (fromStart) {
				players[slot].setMediaTime(0);
			}
			players[slot].start();
			started[slot] = true;
		} catch (Exception e) {
		}
	}

	private void stopPlayer(int slot) {
		if (slot >= 0 && players[slot] != null) {
			try {
				players[slot].stop();
			} catch (Exception e) {
			}
		}
	}

	public synchronized void stop(int slot) {
		stopPlayer(slot);
		if (slot == effect) {
			effect = -1;
		}
		if (slot == tune) {
			tune = -1;
		}
	}

	public synchronized void stopAll() {
		for (int slot = 0; slot < players.length; slot++) {
			stopPlayer(slot);
		}
		effect = -1;
		tune = -1;
	}

	public synchronized void reset() {
		stopAll();
	}

	/**
	 * Stops what plays and keeps the tune, which resume() goes on with.
	 */
	public synchronized void pause() {
		stopPlayer(effect);
		stopPlayer(tune);
		effect = -1;
	}

	public synchronized void resume() {
		if (enabled && tune >= 0) {
			start(tune, false);
		}
	}

	/**
	 * settings is not read. Enabling again starts no sound, not even the kept tune.
	 */
	public synchronized void setEnabled(boolean enabled, int[] settings) {
		if (!enabled) {
			stopAll();
		}
		this.enabled = enabled;
	}

	public synchronized void playerUpdate(Player player, String event, Object data) {
		// An effect that has ended lets any other start.
		if (event.equals(END_OF_MEDIA) && effect >= 0 && player == players[effect]) {
			effect = -1;
		}
	}
}
