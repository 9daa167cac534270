/*
 * Stand-in for a sound card, for machines that have none: a Java Sound output device whose lines
 * take the synthesizer's audio and discard it, as slowly as it would play. Java Sound finds it
 * through META-INF/services after the JDK's own devices, so where a sound card is present the
 * game is heard through that.
 */
package silentaudio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

	static final Mixer.Info INFO = new Mixer.Info("Silent output", "stand-in", "Discards audio in real time", "1.0") {
	};

	private static final Mixer MIXER = new SilentMixer();

	private static final Line.Info[] NONE = new Line.Info[0];

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != null && info != INFO) {
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		}
		return MIXER;
	}

	/** Hands out any number of source lines. */
	static class SilentMixer extends Base implements Mixer {

		SilentMixer() {
			super(new Line.Info(Mixer.class));
		}

		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] {new DataLine.Info(SourceDataLine.class, (AudioFormat) null)};
		}

		public Line.Info[] getTargetLineInfo() {
			return NONE;
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : NONE;
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return NONE;
		}

		public boolean isLineSupported(Line.Info info) {
			return info.getLineClass().isAssignableFrom(SourceDataLine.class);
		}

		public Line getLine(Line.Info info) {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("no such line: " + info);
			}
			return new SilentLine();
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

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
			throw new IllegalArgumentException("no synchronization");
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}
	}

	/** Takes bytes as fast as its format plays them, and drops them. */
	static class SilentLine extends Base implements SourceDataLine {

		private AudioFormat format;
		private int bufferSize;
		private boolean running;
		private long frames;
		private long playedUntil;

		SilentLine() {
			super(new DataLine.Info(SourceDataLine.class, (AudioFormat) null));
		}

		public void open(AudioFormat format, int bufferSize) {
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() * format.getFrameSize() / 2;
			open();
		}

		public void open(AudioFormat format) {
			open(format, AudioSystem.NOT_SPECIFIED);
		}

		/**
		 * A trailing partial frame is dropped and len is still returned, where a SourceDataLine
		 * throws IllegalArgumentException; the call sleeps until 20 ms before the audio written so
		 * far would end, so 4410 frames at 44100 Hz add 100 ms.
		 */
		public int write(byte[] b, int off, int len) {
			int frameCount = len / format.getFrameSize();
			long now = System.currentTimeMillis();
			playedUntil = Math.max(playedUntil, now) + (long) (frameCount * 1000L / format.getFrameRate());
			frames += frameCount;
			try {
				Thread.sleep(Math.max(0, playedUntil - now - 20));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return len;
		}

		/**
		 * Returns at once instead of blocking until queued data has played, because write has
		 * already waited.
		 */
		public void drain() {
		}

		public void flush() {
		}

		public void start() {
			running = true;
		}

		public void stop() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		/**
		 * Always reports the whole buffer free, unlike a real line, so pacing comes only from
		 * write.
		 */
		public int available() {
			return bufferSize;
		}

		public int getFramePosition() {
			return (int) frames;
		}

		public long getLongFramePosition() {
			return frames;
		}

		public long getMicrosecondPosition() {
			return (long) (frames * 1000000L / format.getFrameRate());
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}
	}

	/** What every line has: its info, open and closed, and no controls. */
	abstract static class Base implements Line {

		private final Line.Info info;
		private boolean open;

		Base(Line.Info info) {
			this.info = info;
		}

		public Line.Info getLineInfo() {
			return info;
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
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

		/**
		 * Listeners are dropped, so they get none of the OPEN, CLOSE, START or STOP events a real
		 * line sends.
		 */
		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}
}
