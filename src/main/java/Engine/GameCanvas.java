/*
 * Runs the game's full-screen canvas. A Timer fires a task every 50 ms that updates the active
 * Screen and any overlay, asks for a repaint, and samples frame rate and memory use about once a
 * second. Screens live in a fixed table of ten slots: addScreen gives each screen its slot index
 * as screenId, and switchToScreen exits the old screen and enters the new one on a separate
 * thread. The flags updating, switchingScreen and painting are shared by the timer task, the
 * switch thread and the paint and key callbacks, and they keep these from overlapping; a switch
 * requested during an update is deferred through pendingScreenId. Key events reach the overlay
 * first, then the active screen.
 */
package Engine;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import app.screens.CreditsScreen;
import app.screens.MainMenuScreen;
import app.screens.Scene;
import app.screens.ScriptScreen;
import app.screens.WelcomeScreen;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {

	public static final short SCREEN_WIDTH = 176;
	public static final short SCREEN_HEIGHT = 208;
	public static final long FRAME_PERIOD = 20L;
	/**
	 * Period of the frame task in milliseconds, which limits updates to at most 20 per second.
	 */
	private static final long TIMER_PERIOD = 50L;
	private static final byte MAX_SCREENS = 10;
	public static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final short TEXT_LINE_HEIGHT = 12;
	public static final short ROW_SPACING = 13;
	public static final short ITEM_HEIGHT = 12;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int FLAG_NONE = 0;
	public static final int FLAG_DEFAULT = 0;
	public static final int KEY_SOFT_RIGHT = -7;
	/**
	 * Optional screen that is updated, fed keys and drawn on top of the active screen.
	 */
	private Screen overlay;
	private Screen activeScreen;
	public GameCanvas self;
	/**
	 * Screen id to switch to on the next timer tick, or -1. It is set when a switch is requested
	 * during an update.
	 */
	private byte pendingScreenId;
	public boolean visible = true;
	private Screen[] screens;
	/**
	 * True from the start of a switch until the new screen's onEnter returns. The timer task, key
	 * handlers and paint all hold off while it is set.
	 */
	private boolean switchingScreen;
	private boolean updating;
	private boolean painting;
	private boolean showFps;
	/**
	 * Key code currently held, or 0. Only one key is tracked at a time.
	 */
	private int currentKey = 0;
	private long frameStartTime;
	private long lastFrameDuration;
	private long memoryKb;
	protected long fps;
	protected long lastSampleTime;
	protected long frameCounter;
	protected long spareTimestamp;
	public static final int SAMPLE_SIZE = 8;
	private byte pendingAction;
	private Timer timer;
	public Midlet midlet;
	public MainMenuScreen menuScreen;
	public ScriptScreen scriptScreen;
	public WelcomeScreen welcomeScreen;
	public Scene soundPlayer;
	public CreditsScreen creditsScreen;
	TimerTask frameTask;

	public GameCanvas(Midlet aMidlet) {
		this.fps = 0L;
		this.frameCounter = 0L;
		this.spareTimestamp = 0L;
		this.lastSampleTime = 0L;
		this.screens = new Screen[MAX_SCREENS];
		this.activeScreen = null;
		this.pendingScreenId = -1;
		this.updating = false;
		this.switchingScreen = false;
		this.frameStartTime = 0L;
		this.lastFrameDuration = 0L;
		this.memoryKb = 0L;
		this.showFps = false;
		this.pendingAction = 0;
		this.painting = false;
		this.menuScreen = null;
		this.scriptScreen = null;
		this.welcomeScreen = null;
		this.soundPlayer = null;
		this.creditsScreen = null;

		this.frameTask = new TimerTask() {
			public void run() {
				try {
					// Each guard skips the whole tick, so no update runs while the canvas is
					// hidden, during a switch or during a paint.
					if (!GameCanvas.this.visible) {
						return;
					}
					if (GameCanvas.this.activeScreen == null) {
						return;
					}
					if (GameCanvas.this.switchingScreen) {
						return;
					}
					if (GameCanvas.this.painting) {
						return;
					}
					// A deferred switch uses a tick of its own. updating is false at this point,
					// so switchToScreen carries out the switch instead of deferring it again.
					if (GameCanvas.this.pendingScreenId != -1) {
						GameCanvas.this.switchToScreen(GameCanvas.this.pendingScreenId);
						GameCanvas.this.pendingScreenId = -1;
						return;
					}
					// While updating is set, any switchToScreen call made from inside a screen's
					// update is recorded in pendingScreenId instead of swapping screens
					// mid-update.
					GameCanvas.this.updating = true;
					GameCanvas.this.frameStartTime = System.currentTimeMillis();
					GameCanvas.this.updateScreens();
					GameCanvas.this.repaint();
					GameCanvas.this.lastFrameDuration = (System.currentTimeMillis() - GameCanvas.this.frameStartTime);
					GameCanvas.this.updating = false;
					GameCanvas.this.frameCounter += 1L;
					// Ticks counted since the last sample become fps once more than a second has
					// passed; e.g. 19 ticks over just over 1000 ms gives fps 19.
					if (GameCanvas.this.frameStartTime - GameCanvas.this.lastSampleTime > 1000L) {
						GameCanvas.this.fps = GameCanvas.this.frameCounter;
						// Used heap in kilobytes, shown next to fps.
						GameCanvas.this.memoryKb = ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
								.freeMemory()) / 1024L);
						GameCanvas.this.frameCounter = 0L;
						GameCanvas.this.lastSampleTime = GameCanvas.this.frameStartTime;
					}
				} catch (Exception e) {
					System.out.println(new StringBuffer().append("Run:").append(e.toString()).append(" at ")
							.append(GameCanvas.this.activeScreen.screenId).toString());
					return;
				}
			}
		};
		this.self = this;
		for (byte i = 0; i < MAX_SCREENS; i++) {
			this.screens[i] = null;
		}
		this.overlay = null;
		this.midlet = aMidlet;
		this.painting = false;
		initScreens();
	}

	public void addScreen(Screen aScreen) {

		if (!(aScreen instanceof Screen)) {
			throw new IllegalStateException("AddUI: Point not Framework.");
		}
		byte i = 0;
		try {
			// The first empty slot is taken and its index becomes the screen's id, so the id holds
			// only while the screen stays in that slot.
			for (i = 0; i < MAX_SCREENS; i++) {
				if (this.screens[i] == null) {
					this.screens[i] = aScreen;
					this.screens[i].screenId = i;
					this.screens[i].canvas = this;
					this.screens[i].onAttach();
					break;
				}
			}
			// Leaving the loop without a break means all ten slots were full; the exception is
			// caught below and only logged.
			if (i >= MAX_SCREENS) {
				throw new IndexOutOfBoundsException(new StringBuffer().append("Index Error ").append(i).toString());
			}
			return;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("AddUI:").append(e.toString()).toString());
		}
	}

	private void switchToScreen(byte aScreenId) {
		try {
			if (this.switchingScreen) {
				return;
			}
			// A request made during an update is only recorded here; the frame task performs it on
			// the next tick.
			if (this.updating) {
				this.pendingScreenId = aScreenId;
				return;
			}
			this.switchingScreen = true;
			// Validation and onExit apply only when a screen is already active, so the first
			// switch from initScreens skips them.
			if (this.activeScreen != null) {
				if (aScreenId == this.activeScreen.screenId) {
					throw new IndexOutOfBoundsException("UI's ID is oneself");
				}
				if ((aScreenId < 0) || (aScreenId >= this.screens.length) || (this.screens[aScreenId] == null)) {
					throw new IndexOutOfBoundsException("UI's ID is error.");
				}
				this.activeScreen.onExit();
				this.activeScreen.keyAction = 0;

				this.activeScreen = null;
			}
			byte id = aScreenId;
			// Finds the slot whose screen carries the requested id, reusing the argument as the
			// loop counter.
			for (aScreenId = 0; aScreenId < MAX_SCREENS; aScreenId++) {
				if ((this.screens[aScreenId] != null) && (this.screens[aScreenId].screenId == id)) {
					break;
				}
			}
			if (this.screens[aScreenId] == null) {
				throw new NullPointerException("UI's ID is Null");
			}
			this.activeScreen = this.screens[aScreenId];
			this.activeScreen.keyAction = 0;

			// onEnter runs on its own thread, so loading does not block the caller.
			// switchingScreen stays set until onEnter returns, and meanwhile paint shows the
			// loading screen while ticks and keys are ignored.
			new Thread() {
				public void run() {
					GameCanvas.this.activeScreen.onEnter();
					GameCanvas.this.switchingScreen = false;
					GameCanvas.this.pendingScreenId = -1;
				}
			}.start();

			// Forgets any held key, so the new screen does not wait for a release it will never
			// receive.
			this.currentKey = 0;
		} catch (Exception e) {
			// A refused switch leaves the current screen running.
			this.switchingScreen = false;
			System.out.println(new StringBuffer().append("ChangeActiveUI:").append(e.toString()).append(" at ")
					.append(aScreenId).toString());
		}
		System.gc();
	}

	public void switchToScreen(Screen aScreen) {

		switchToScreen(aScreen.screenId);
	}

	/**
	 * Waits on the timer's monitor, so startTimer must have run first. Nothing in this class
	 * notifies that monitor, so the call returns after the given milliseconds unless it is
	 * interrupted.
	 */
	public void sleep(long time) {
		try {
			synchronized (this.timer) {
				this.timer.wait(time);
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Engine Delat:").append(e.toString()).toString());
		}
	}

	/**
	 * Creates the screens, registers four of them in slots 0 to 3 in this order, and opens the
	 * welcome screen. soundPlayer is created but not registered.
	 */
	private void initScreens() {
		try {
			this.welcomeScreen = new WelcomeScreen();
			this.menuScreen = new MainMenuScreen();
			this.scriptScreen = new ScriptScreen();
			this.creditsScreen = new CreditsScreen();
			this.soundPlayer = new Scene();
			addScreen(this.welcomeScreen);
			addScreen(this.menuScreen);
			addScreen(this.scriptScreen);
			addScreen(this.creditsScreen);
			switchToScreen(this.welcomeScreen);
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Init:").append(ex).toString());
			ex.printStackTrace();
		}
	}

	private void updateScreens() {
		try {
			if (this.activeScreen == null) {
				return;
			}
			// The overlay updates before the active screen on each tick.
			if (this.overlay != null) {
				this.overlay.update();
			}
			this.activeScreen.update();
		} catch (Exception e) {
			System.out.println(
					new StringBuffer().append("Process:").append(e.toString()).append(" at ").append(
					this.activeScreen.getClass().getName()).toString());
		}
	}

	public void removeScreen(Screen aScreen) {
		int id = aScreen.screenId;
		try {
			// The id is checked against the table size, and then the slot holding this id is
			// looked up.
			if (id > this.screens.length) {
				System.out.println(new StringBuffer().append("Change UI Error,ID=").append(id).toString());
				return;
			}
			int n = id;
			for (id = 0; id < MAX_SCREENS; id++) {
				if ((this.screens[id] != null) && (this.screens[id].screenId == n)) {
					break;
				}
			}
			// The active screen cannot be removed; the exception is caught and logged.
			if (id == this.activeScreen.screenId) {
				throw new IndexOutOfBoundsException("Remove UI's ID is oneself");
			}
			// Removal calls onExit and then onDetach, and frees the slot for a later addScreen.
			if (this.screens[id] != null) {
				this.screens[id].onExit();
				this.screens[id].onDetach();
				this.screens[id] = null;
				System.gc();
			}
			return;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("RemoveUI:").append(e.toString()).append(" at ").append(id)
					.toString());
		}
	}

	public void setOverlay(Screen ui) {

		// The new overlay is attached and entered at once, and from the next tick it receives
		// updates, keys and paints.
		this.overlay = ui;
		this.overlay.onAttach();
		this.overlay.onEnter();
	}

	public void clearOverlay() {

		// The overlay is detached before it exits, the reverse of the attach-then-enter order in
		// setOverlay.
		if (this.overlay != null) {
			this.overlay.onDetach();
			this.overlay.onExit();
		}
		this.overlay = null;
	}

	public int getCurrentKey() {

		return this.currentKey;
	}

	/**
	 * Loads a PNG from a packed resource: one count byte, then per file an 8-byte name and a
	 * 2-byte size, then the file bodies. Falls back to loading the file directly.
	 */
	public static Image loadPackedImage(String container, String spritePath) {
		Object imageData = null;
		Object fileName = null;
		byte[] rawName = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

		StringBuffer nameBuilder = new StringBuffer();
		short bodySize = 0;
		int bytesToSkip = 0;
		int pointIdx = 0;
		int totalFiles = 0;
		DataInputStream reader = null;

		if (container != null) {
			try {
				reader = new DataInputStream(container.getClass()
						.getResourceAsStream(container));
				// The header is one unsigned count byte, followed by a 10-byte entry per file (8
				// name bytes and a signed 16-bit body size); the bodies follow in header order.
				totalFiles = reader.readUnsignedByte();

				for (pointIdx = 0; pointIdx < totalFiles; pointIdx++) {
					reader.readFully(rawName, 0, 8);

					nameBuilder.delete(0, nameBuilder.length());
					// Zero bytes are dropped, so names shorter than 8 bytes are padded with zeros.
					// ".png" is then appended for matching.
					for (int i = 0; i < 8; i++) {
						if (rawName[i] != 0) {
							nameBuilder.append((char) rawName[i]);
						}
					}

					nameBuilder.append(".png");
					bodySize = reader.readShort();

					// An entry matches when the built name starts with spritePath.
					if (nameBuilder.toString().indexOf(spritePath) == 0) {
						break;
					}
					// The body sizes of earlier entries are summed so those bodies can be skipped
					// later.
					bytesToSkip += bodySize;
					nameBuilder.delete(0, nameBuilder.length());
				}

				// Skips the headers after the match and the bodies before it. For example, with 3
				// files and a match at index 1, it skips body 0 plus 10 bytes for header 2 and
				// lands on body 1.
				reader.skipBytes(
						bytesToSkip + 10 * (totalFiles - pointIdx - 1));

				byte[] pngBytes = new byte[bodySize];
				reader.readFully(pngBytes, 0, bodySize);
				Image result = Image.createImage(pngBytes, 0, pngBytes.length);

				pngBytes = null;
				reader.close();
				reader = null;
				rawName = null;
				nameBuilder = null;
				System.gc();
				return result;

			} catch (Exception e) {
				System.out.println(
						new StringBuffer().append("package :").append(
						spritePath).append(" ").append(bodySize).append(" ").append(e.
						toString()).toString());
				// reader may still be null here if the resource never opened; the nested catch
				// absorbs that.
				try {
					reader.close();
				} catch (Exception closing) {
					// no stream was opened
				}
				// Clearing container sends the failure on to the direct load below.
				container = null;
			}
		}

		if (container == null) {
			try {
				return Image.createImage(spritePath);
			} catch (Exception e) {
				System.out.println(
						new StringBuffer().append(
						"getPackgeFile:Open Png file Error:").append(container).toString());
			}
		}

		System.gc();
		// Reached only when both ways of loading have failed.
		throw new NullPointerException("getPackgeFile:Can't Open File.");
	}

	public void hideNotify() {
		if (!this.visible) {
			return;
		}
		this.visible = false;

		// A key held while the canvas is hidden is released first, so screens are not left with a
		// stuck key.
		if (this.currentKey != 0) {
			keyReleased(this.currentKey);
		}

		if (this.overlay != null) {
			this.overlay.onHide();
		}
		if (this.activeScreen == null) {
			return;
		}
		this.activeScreen.onHide();
	}

	public void keyPressed(int aKey) {
		try {

			// While a key is held, further presses are ignored until its release clears
			// currentKey.
			if (this.currentKey != 0) {
				return;
			}
			if (this.activeScreen == null) {
				return;
			}
			if (this.switchingScreen) {
				return;
			}
			this.currentKey = aKey;
			// Soft keys have no game action, so their raw codes go into keyAction. Other keys
			// store the result of getGameAction.
			if ((aKey == KEY_SOFT_LEFT) || (aKey == KEY_SOFT_RIGHT)) {
				if (this.overlay != null) {
					this.overlay.keyAction = aKey;
				}
				this.activeScreen.keyAction = aKey;
			} else {
				this.activeScreen.keyAction = getGameAction(aKey);
				if (this.overlay != null) {
					this.overlay.keyAction = this.activeScreen.keyAction;
				}
			}
			// Key 1 toggles the FPS and memory readout, and it still reaches the screens as well.
			if (aKey == Screen.KEY_NUM1) {
				this.showFps = !this.showFps;
			}
			if (this.overlay != null) {
				this.overlay.onKeyPressed(aKey);
			}
			this.activeScreen.onKeyPressed(aKey);
		} catch (Exception e) {
			System.out.println(
					new StringBuffer().append("keyPressed:").append(
					e.toString()).append(" at ").append(this.activeScreen.screenId).toString());
		}
	}

	public void keyReleased(int aKey) {
		try {
			if (this.activeScreen == null) {
				return;
			}
			if (this.switchingScreen) {
				return;
			}

			// A release stores keyAction the same way a press does, so onKeyReleased sees the
			// released key's action.
			this.currentKey = 0;
			if ((aKey == KEY_SOFT_LEFT) || (aKey == KEY_SOFT_RIGHT)) {
				this.activeScreen.keyAction = aKey;
				if (this.overlay != null) {
					this.overlay.keyAction = aKey;
				}
			} else {
				this.activeScreen.keyAction = getGameAction(aKey);
				if (this.overlay != null) {
					this.overlay.keyAction = this.activeScreen.keyAction;
				}
			}
			if (this.overlay != null) {
				this.overlay.onKeyReleased(aKey);
			}
			this.activeScreen.onKeyReleased(aKey);
		} catch (Exception e) {
			System.out.println(
					new StringBuffer().append("keyReleased:").append(
					e.toString()).append(" at ").append(this.activeScreen.screenId).toString());
		}
	}

	public void paint(Graphics g) {
		// painting blocks re-entry, and it also makes the frame task skip ticks while a paint is
		// running.
		if (this.painting) {
			return;
		}
		this.painting = true;
		try {
			g.setFont(FONT);

			// While a switch is pending or in progress, a black screen with a loading message is
			// drawn in place of the screens.
			if ((this.pendingScreenId == -1) && (!this.switchingScreen) && (this.activeScreen != null)) {
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				this.activeScreen.render(g);
				if (this.overlay != null) {
					this.overlay.render(g);
				}


			} else {
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setColor(0);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setColor(255, 255, 255);
				// x 88 is the horizontal centre of the 176-pixel width, and y 98 is just above the
				// middle of the 208-pixel height.
				g.drawString("读取中...", 88, 98, Graphics.TOP | Graphics.HCENTER);
			}
			if (this.showFps) {
				g.setColor(0);
				// Black box behind the readout; e.g. "FPS:19-350" means 19 frames per second and
				// 350 KB in use.
				g.fillRect(0, 0, 72, 16);
				g.setColor(255, 255, 255);
				g.drawString(
						new StringBuffer().append("FPS:").append(this.fps).append("-").append(this.memoryKb).
						toString(), 1, 1, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {

			System.out.println(new StringBuffer().append("paint:").append(e.toString()).append(" at ").append(
					this.activeScreen.screenId).toString());
		} finally {

			// Cleared in finally, so a failed paint does not block every later paint.
			this.painting = false;
		}
	}

	public void showNotify() {

		if (this.visible) {
			return;
		}
		this.visible = true;

		if (this.overlay != null) {
			this.overlay.onShow();
		}
		if (this.activeScreen == null) {
			return;
		}
		this.activeScreen.onShow();
		// Any key held before the hide is forgotten once the canvas is shown again.
		this.currentKey = 0;
	}

	public void startTimer() {

		this.timer = new Timer();
		// The first run comes after 1 ms and then one every TIMER_PERIOD. A TimerTask can be
		// scheduled only once and stopTimer discards it, so this method must be called at most
		// once.
		this.timer.schedule(this.frameTask, 1L, TIMER_PERIOD);
	}

	public void stopTimer() {

		this.timer.cancel();
		this.timer = null;
		this.frameTask.cancel();
		this.frameTask = null;
	}
}
