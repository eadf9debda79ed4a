/*
 * Provides one Java Sound mixer whose lines take SourceDataLine writes and Clip data, pace them
 * against the wall clock, print start and stop, and drop the sound.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN AUDIO DEVICE, not part of the game: a Java Sound mixer for machines without a sound
 * card. Its lines take the audio, pace themselves in real time as a device would, print a line
 * when they start and when they stop, and drop the sound. Only what Java Sound and the emulator's
 * MMAPI call does real work.
 */
public class SilentMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stand-in", "Takes audio in real time and drops it", "1.0") {
	};

	static final SilentMixer MIXER = new SilentMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != null && info != INFO) {
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		}
		return MIXER;
	}

	static class SilentMixer implements Mixer {
		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public boolean isLineSupported(Line.Info info) {
			return info.getLineClass() == SourceDataLine.class || info.getLineClass() == Clip.class;
		}

		public Line getLine(Line.Info info) {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("not supported: " + info);
			}
			return new SilentLine();
		}

		public int getMaxLines(Line.Info info) {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { new DataLine.Info(SourceDataLine.class, null), new DataLine.Info(Clip.class, null) };
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? new Line.Info[] { info } : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		/**
		 * Always empty, unlike a Java Sound mixer, which lists its open source lines.
		 */
		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public void open() {
		}

		public void close() {
		}

		/**
		 * Always true, even before open(), unlike a Java Sound mixer, which is open only between
		 * open() and close().
		 */
		public boolean isOpen() {
			return true;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	/**
	 * Both a SourceDataLine, whose writes block while the written frames run ahead of the clock by
	 * more than the buffer, and a Clip, which plays its frames on a thread of its own.
	 */
	static class SilentLine implements SourceDataLine, Clip, Runnable {
		AudioFormat format;
		int bufferSize;
		boolean open;
		boolean running;
		// Frames taken since start and the clock time at which they began.
		long frames;
		long startMillis;
		// The clip's audio, its position in frames and the loops still to play.
		byte[] data;
		int position;
		int loops;
		Thread player;
		final Vector listeners = new Vector();

		public synchronized void open(AudioFormat format, int bufferSize) {
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() / 2) * frameSize();
			open = true;
		}

		public void open(AudioFormat format) {
			open(format, AudioSystem.NOT_SPECIFIED);
		}

		public void open(AudioFormat format, byte[] audio, int offset, int length) {
			data = new byte[length];
			System.arraycopy(audio, offset, data, 0, length);
			open(format, length);
		}

		public void open(AudioInputStream stream) throws IOException {
			ByteArrayOutputStream audio = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = stream.read(buffer)) > 0) {
				audio.write(buffer, 0, read);
			}
			open(stream.getFormat(), audio.toByteArray(), 0, audio.size());
		}

		int frameSize() {
			return format.getFrameSize() > 0 ? format.getFrameSize() : 1;
		}

		long millis(long frameCount) {
			return (long) (frameCount * 1000 / format.getFrameRate());
		}

		// The clip's frames from its position to its end.
		int remaining() {
			return data.length / frameSize() - position;
		}

		public void start() {
			synchronized (this) {
				if (!open || running) {
					return;
				}
				running = true;
				frames = 0;
				startMillis = System.currentTimeMillis();
				System.out.println("[silent mixer] line started: " + format);
				if (data != null) {
					player = new Thread(this, "silent clip");
					player.setDaemon(true);
					player.start();
				}
			}
			fire(LineEvent.Type.START);
		}

		public void stop() {
			synchronized (this) {
				if (!running) {
					return;
				}
				if (data != null) {
					// The part of the pass that the clock says has played before the stop.
					long played = Math.min((System.currentTimeMillis() - startMillis) * (long) format.getFrameRate() / 1000 - frames, remaining());
					if (played > 0) {
						frames += played;
						position += (int) played;
					}
				}
				halt();
			}
			fire(LineEvent.Type.STOP);
		}

		void halt() {
			running = false;
			notifyAll();
			System.out.println("[silent mixer] line stopped: " + format + ", " + frames + " frames");
		}

		/**
		 * The clip's thread: plays to the end as often as the loops ask, then stops.
		 */
		public void run() {
			boolean ended = false;
			synchronized (this) {
				while (running && player == Thread.currentThread()) {
					long wait = startMillis + millis(frames + remaining()) - System.currentTimeMillis();
					if (wait > 0) {
						try {
							wait(wait);
						} catch (InterruptedException e) {
							return;
						}
						continue;
					}
					frames += remaining();
					position = 0;
					if (loops == 0 || remaining() == 0) {
						halt();
						ended = true;
					} else if (loops > 0) {
						loops--;
					}
				}
			}
			if (ended) {
				fire(LineEvent.Type.STOP);
			}
		}

		public int write(byte[] audio, int offset, int length) {
			int taken = length - length % frameSize();
			synchronized (this) {
				frames += taken / frameSize();
				// Waits while more than the buffer lies ahead of the clock.
				long ahead = startMillis + millis(frames) - millis(bufferSize / frameSize()) - System.currentTimeMillis();
				while (running && ahead > 0) {
					try {
						wait(ahead);
					} catch (InterruptedException e) {
						break;
					}
					ahead = startMillis + millis(frames) - millis(bufferSize / frameSize()) - System.currentTimeMillis();
				}
			}
			return taken;
		}

		public void close() {
			stop();
			synchronized (this) {
				open = false;
			}
		}

		public void loop(int count) {
			synchronized (this) {
				loops = count;
			}
			start();
		}

		public synchronized void setFramePosition(int frame) {
			position = frame;
		}

		public synchronized void setMicrosecondPosition(long microseconds) {
			position = (int) (microseconds * format.getFrameRate() / 1000000);
		}

		/**
		 * Ignored here, unlike Clip, whose loops run between the loop points; this stub loops over
		 * the whole clip.
		 */
		public void setLoopPoints(int start, int end) {
		}

		public int getFrameLength() {
			return data == null ? AudioSystem.NOT_SPECIFIED : data.length / frameSize();
		}

		public long getMicrosecondLength() {
			return data == null ? AudioSystem.NOT_SPECIFIED : millis(getFrameLength()) * 1000;
		}

		public void drain() {
			synchronized (this) {
				while (running && System.currentTimeMillis() < startMillis + millis(frames)) {
					try {
						wait(startMillis + millis(frames) - System.currentTimeMillis());
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}

		/**
		 * Does nothing, unlike SourceDataLine.flush, which discards queued data.
		 */
		public void flush() {
		}

		public synchronized boolean isRunning() {
			return running;
		}

		public synchronized boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		public synchronized int available() {
			// Always the whole buffer, unlike a Java Sound line, whose free space shrinks as
			// written data waits.
			return bufferSize;
		}

		public synchronized int getFramePosition() {
			return (int) getLongFramePosition();
		}

		public synchronized long getLongFramePosition() {
			return frames;
		}

		public long getMicrosecondPosition() {
			return millis(getLongFramePosition()) * 1000;
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line.Info getLineInfo() {
			return new DataLine.Info(data != null ? Clip.class : SourceDataLine.class, format);
		}

		public void open() {
			throw new IllegalArgumentException("a line opens with its format");
		}

		public synchronized boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		public void addLineListener(LineListener listener) {
			listeners.addElement(listener);
		}

		public void removeLineListener(LineListener listener) {
			listeners.removeElement(listener);
		}

		void fire(LineEvent.Type type) {
			Object[] each = listeners.toArray();
			for (int i = 0; i < each.length; i++) {
				((LineListener) each[i]).update(new LineEvent(this, type, getLongFramePosition()));
			}
		}
	}
}
