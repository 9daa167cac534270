/*
 * Exercises Engine's image cache, packed-image loader, Animation, Sprite and the canvas's screen
 * and overlay handling against the game already running in the emulator. startGame brings up the
 * shared canvas once for the class and waits for the main menu. Tests that switch screens return
 * to the menu, so the next test also starts from there. Probe subclasses Screen and logs every
 * callback as a string in a Vector that the tests compare as text. Its update can ask for a switch
 * in the middle of a tick, which shows when a switch takes effect.
 */
package Engine;

import static app.screens.Phone.field;
import static app.screens.Phone.press;
import static app.screens.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.Injected;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;

import app.screens.Phone;

/**
 * Job 15: what Engine offers its callers, on the running game's canvas.
 */
public class EngineTest {

	/**
	 * This is the canvas Phone.start returned, so screens added here run inside the real game
	 * loop.
	 */
	private static GameCanvas canvas;

	@BeforeClass
	public static void startGame() {
		canvas = Phone.start();
		Phone.toMenu();
	}

	/** A screen that records what the canvas tells it. */
	static class Probe extends Screen {
		/**
		 * Vector's own locking lets the test thread read this list while the canvas thread appends
		 * to it.
		 */
		final Vector calls = new Vector();
		/**
		 * A test sets this, and the first update that sees it clears it, so only one update asks
		 * for the switch.
		 */
		boolean switchInUpdate;
		/**
		 * Holds the canvas's activeScreen as read right after switchToScreen returns inside
		 * update.
		 */
		Object activeAfterSwitch;

		public void onAttach() { calls.addElement("attach"); }
		public void onEnter() { calls.addElement("enter"); }
		public void onExit() { calls.addElement("exit"); }
		public void onDetach() { calls.addElement("detach"); }
		public void update() {
			calls.addElement("update");
			if (switchInUpdate) {
				switchInUpdate = false;
				canvas.switchToScreen(canvas.menuScreen);
				activeAfterSwitch = field(canvas, "activeScreen");
			}
		}
		/**
		 * keyAction comes from Screen; logging it next to the raw key code lets a test check both
		 * values at once.
		 */
		public void onKeyPressed(int key) { calls.addElement("key " + key + " action " + keyAction); }
		public void onKeyReleased(int key) { calls.addElement("release " + key + " action " + keyAction); }
		public void render(Graphics g) { }
	}

	@Test
	public void imageCacheKeysDropOneLeadingSlashAndAreNeverReloaded() {
		// Loading by a path with a leading slash stores the image under the name without the
		// slash.
		ImageCache.loadImageByPath("/menu0.png");
		Image menu0 = ImageCache.getImage("menu0.png");
		assertEquals(34, menu0.getWidth());
		// A second load under a key that already holds an image keeps the first image.
		ImageCache.loadImage("/menu1.png", "menu0.png");
		assertSame(menu0, ImageCache.getImage("menu0.png"));
		Image knob = ImageCache.getOrLoadImage("menu3.png");
		assertEquals(8, knob.getWidth());
		assertSame(knob, ImageCache.getOrLoadImage("menu3.png"));
		ImageCache.removeImage("menu3.png");
		// After removeImage, the next getOrLoadImage reads the file again and returns a new
		// object.
		assertNotSame(knob, ImageCache.getOrLoadImage("menu3.png"));
		assertSame(ImageCache.getImage("menu3.png"), ImageCache.getOrLoadImage("/menu3.png"));
		// Loading a file that is absent must not throw here.
		ImageCache.loadImage("/missing.png", "missing");
		ImageCache.clearCache();
		// getImage on an absent key throws NullPointerException instead of returning null, and the
		// loop relies on that for every key.
		for (String key : new String[] {"menu0.png", "menu3.png", "missing"}) {
			try {
				ImageCache.getImage(key);
				fail(key);
			} catch (NullPointerException expected) {
				// cleared or never loaded
			}
		}
	}

	@Test
	public void packedImageIsCutOutOfItsContainerOrLoadedPlain() throws Exception {
		// A phone, and the emulator's MIDlet class loader, find a resource through any class; the
		// packed loader relies on that, so it is called here as the emulator loads it.
		MIDletClassLoader loader = new MIDletClassLoader(EngineTest.class.getClassLoader());
		MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
		config.setDelegationType("relaxed");
		loader.configure(config, true);
		for (Class<?> own : new Class<?>[] {Injected.class, MIDletThread.class, MIDletTimer.class, MIDletTimerTask.class}) {
			loader.disableClassPreporcessing(own);
		}
		// The game and test classes are reached through the new loader, so Engine.GameCanvas is
		// defined a second time inside it.
		loader.addURL(new File("target/classes").toURI().toURL());
		loader.addURL(new File("target/test-classes").toURI().toURL());
		// The emulator's resource loader is swapped for this loader and put back in finally, so
		// later tests read resources as before.
		ClassLoader before = MIDletResourceLoader.classLoader;
		MIDletResourceLoader.classLoader = loader;
		try {
			Class<?> loaded = loader.loadClass("Engine.GameCanvas");
			// A different Class object proves that the method runs in the emulated loader and not
			// in the one the tests share.
			assertNotSame(GameCanvas.class, loaded);
			Method load = loaded.getMethod("loadPackedImage", String.class, String.class);
			// Expected width and height of each entry in pack.bin, in the same order as names; for
			// example a.png is 2 by 3.
			int[][] sizes = {{2, 3}, {4, 5}, {6, 7}};
			String[] names = {"a.png", "bb.png", "c.png"};
			for (int i = 0; i < 3; i++) {
				Image image = (Image) load.invoke(null, "/pack.bin", names[i]);
				assertEquals(names[i], sizes[i][0], image.getWidth());
				assertEquals(names[i], sizes[i][1], image.getHeight());
			}
		} finally {
			MIDletResourceLoader.classLoader = before;
		}
		// With no container, or with a container that is absent, the name is loaded as a plain
		// image; menu3.png is 8 pixels wide, as in the cache test.
		assertEquals(8, GameCanvas.loadPackedImage(null, "/menu3.png").getWidth());
		assertEquals(8, GameCanvas.loadPackedImage("/none.bin", "/menu3.png").getWidth());
		try {
			GameCanvas.loadPackedImage(null, "/none.png");
			fail();
		} catch (NullPointerException expected) {
			// neither packed nor plain
		}
	}

	@Test
	public void animationStepsHoldsLoopsAndFinishes() {
		Animation strip = new Animation(1);
		// addStrip splits the image into 3 frames, and each region here is 176 pixels wide.
		strip.addStrip(ImageCache.getOrLoadImage("ani/3.png"), 3);
		assertEquals(3, strip.getFrameCount());
		assertEquals(176, strip.getSprite(2).getRegionWidth());
		// Each slot records the index before that slot's advance, so seen[0] is the starting frame
		// 0 and seen[6] shows the wrap.
		int[] seen = new int[7];
		for (int i = 0; i < seen.length; i++) {
			seen[i] = strip.getCurrentIndex();
			strip.advance();
		}
		// a delay of 1 holds each frame for two calls, and looping wraps to frame 0
		assertEquals("[0, 0, 1, 1, 2, 2, 0]", java.util.Arrays.toString(seen));

		// With delay 0, each advance moves one frame: 0 to 1, then 1 to 2. The third advance finds
		// no next frame, so the animation is finished at index 2.
		Animation grid = new Animation(0);
		grid.addGrid(ImageCache.getOrLoadImage("ani/glare.png"), 3, 1);
		grid.setLooping(false);
		grid.advance();
		grid.advance();
		assertFalse(grid.isFinished());
		grid.advance();
		assertTrue(grid.isFinished());
		assertEquals(2, grid.getCurrentIndex());
		// a finished animation measures its last frame: one region, not the whole image
		assertEquals(74, grid.getFrameWidth());
		assertEquals(63, grid.getFrameHeight());
		// A 6 by 4 image cut 3 across and 2 down gives 2 by 2 frames, so the height is 4 / 2 = 2.
		Animation rows = new Animation();
		rows.addGrid(Image.createImage(6, 4), 3, 2);
		assertEquals(2, rows.getFrameHeight());
		// Advancing a finished animation that does not loop leaves it finished.
		grid.advance();
		assertTrue(grid.isFinished());
		// An index past the last frame (9, with three frames) leaves the index at 2.
		grid.setFrameIndex(9);
		assertEquals(2, grid.getCurrentIndex());
		// Turning looping back on resets the index to 0.
		grid.setLooping(true);
		assertEquals(0, grid.getCurrentIndex());
		assertEquals(74, grid.getSprite(1).getRegionWidth());
	}

	@Test
	public void spriteDrawsOnlyItsRegionAndFlipsIt() {
		// red, blue / green, yellow
		int[] argb = {0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFFFFFF00};
		// A 2 by 2 image with alpha, whose top left pixel is red.
		Image image = Image.createRGBImage(argb, 2, 2, true);
		int[] flips = {Sprite.NO_FLIP, Sprite.FLIP_HORIZONTAL, Sprite.FLIP_VERTICAL, Sprite.FLIP_BOTH};
		for (int flip : flips) {
			Image screen = Image.createImage(3, 3);
			Graphics g = screen.getGraphics();
			// Each pass takes only the 1 by 1 top left region, so every flip draws the same red
			// pixel.
			Sprite topLeft = Sprite.create(image, 0, 0, 1, 1);
			topLeft.setTransform(flip);
			topLeft.draw(g, 1, 1);
			// On the 3 by 3 screen, index 4 is (1,1), where the sprite is drawn. Indexes 5 and 7
			// are its right and lower neighbours, and they stay at the mutable image's white
			// because nothing outside the region is drawn.
			int[] pixels = new int[9];
			screen.getRGB(pixels, 0, 3, 0, 0, 3, 3);
			assertEquals("flip " + flip, 0xFF0000, pixels[4] & 0xFFFFFF);
			assertEquals("flip " + flip, 0xFFFFFF, pixels[5] & 0xFFFFFF);
			assertEquals("flip " + flip, 0xFFFFFF, pixels[7] & 0xFFFFFF);
		}
		// a flipped whole image: its top right pixel lands top left
		Image screen = Image.createImage(2, 2);
		// drawTransformed draws the whole image, not one region of it.
		Sprite.drawTransformed(screen.getGraphics(), image, 0, 0, Sprite.FLIP_HORIZONTAL);
		int[] pixels = new int[4];
		screen.getRGB(pixels, 0, 2, 0, 0, 2, 2);
		// Index 0 is top left and now holds blue from the top right; index 2 is bottom left and
		// now holds yellow from the bottom right.
		assertEquals(0x0000FF, pixels[0] & 0xFFFFFF);
		assertEquals(0xFFFF00, pixels[2] & 0xFFFFFF);
	}

	@Test
	public void screensAreAddedSwitchedRemovedAndTakeOneKeyAtATime() {
		Probe probe = new Probe();
		// addScreen gives the probe the next free id, which is 4 here, and sets its canvas.
		canvas.addScreen(probe);
		assertEquals((byte) 4, field(probe, "screenId"));
		assertSame(canvas, probe.canvas);
		canvas.switchToScreen(probe);
		// The switch happens on the canvas thread, so the test waits for the probe's first update.
		waitFor("the probe", () -> probe.calls.contains("update"));
		assertTrue(canvas.menuScreen != field(canvas, "activeScreen"));

		// LEFT is held while RIGHT is pressed and released, then LEFT is released; SOFT2 and
		// SELECT follow as single presses.
		Phone.hold("LEFT");
		press("RIGHT");
		Phone.release("LEFT");
		press("SOFT2");
		press("SELECT");
		// a copy: the canvas goes on adding updates while the probe is active
		Vector keys = new Vector(probe.calls);
		// Only press lines are kept. LEFT arrives as -3 with action 2, SOFT2 keeps -7 as its
		// action, and SELECT maps -5 to 8.
		keys.removeIf(call -> !call.toString().startsWith("key"));
		// RIGHT came while LEFT was held and is dropped; soft keys stay raw, others are actions
		assertEquals("[key -3 action 2, key -7 action -7, key -5 action 8]", keys.toString());

		// Removing the active screen does not detach it right away; it keeps getting updates until
		// it is left.
		canvas.removeScreen(probe);
		assertFalse(probe.calls.contains("detach"));

		// The probe itself asks for the menu during its next update.
		probe.switchInUpdate = true;
		waitFor("the menu", () -> field(canvas, "activeScreen") == canvas.menuScreen);
		// a switch asked for during an update waits for the next tick
		assertSame(probe, probe.activeAfterSwitch);
		assertTrue(probe.calls.contains("exit"));
		Phone.toMenu();
		// Once the probe is no longer active, removing it detaches it at once.
		canvas.removeScreen(probe);
		assertEquals("detach", probe.calls.lastElement());
		Probe again = new Probe();
		// The freed id 4 is handed out again.
		canvas.addScreen(again);
		assertEquals((byte) 4, field(again, "screenId"));
		canvas.removeScreen(again);
		// a switch to the active screen, or to a removed one, is refused and the menu runs on
		for (Screen refused : new Screen[] {canvas.menuScreen, again}) {
			canvas.switchToScreen(refused);
			// pendingScreenId goes back to -1 once the canvas has dealt with the request.
			waitFor("the switch to be taken", () -> (Byte) field(canvas, "pendingScreenId") == -1);
			Phone.toMenu();
		}
	}

	@Test
	public void overlayIsUpdatedAndTakesKeysUntilCleared() {
		Probe overlay = new Probe();
		// The exact call list checked right away shows that attach and enter happen before
		// setOverlay returns.
		canvas.setOverlay(overlay);
		assertEquals("[attach, enter]", overlay.calls.toString());
		waitFor("an update", () -> overlay.calls.contains("update"));
		press("UP");
		Vector keys = new Vector(overlay.calls);
		// With updates removed, the list shows the overlay got UP's press and release, with -1
		// mapped to action 1.
		keys.removeIf("update"::equals);
		assertEquals("[attach, enter, key -1 action 1, release -1 action 1]", keys.toString());
		// clearOverlay calls onExit before it returns, and no detach is recorded.
		canvas.clearOverlay();
		assertEquals("exit", overlay.calls.lastElement());
		int count = overlay.calls.size();
		// The pause lets any tick in progress finish; if a later UP were still logged, the overlay
		// would still be receiving input.
		Phone.sleep(200);
		press("UP");
		assertEquals(count, overlay.calls.size());
		assertNull(field(canvas, "overlay"));
	}
}
