/*
 * Drives the single emulated game for every test class. start boots the MIDlet through the
 * Headless host once and keeps its canvas, and every other helper assumes that has already
 * happened. The button helpers press emulated J2SE buttons by name and sleep 120 ms after each
 * press or release so the game's tick can see it. The waiting helpers poll a condition every 20 ms
 * for up to 30 seconds and read private game state through field. newGame, waitLine and backToMenu
 * combine these into the steps a player takes through the story.
 */
package app.screens;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import Engine.GameCanvas;
import Engine.Midlet;
import Engine.Screen;

/**
 * The game as a player has it: Engine.Midlet started once per test JVM by MicroEmulator's
 * Headless host, and the emulated phone's buttons pressed.
 */
public final class Phone {

	/**
	 * Set once and never cleared here, so tests keep using this canvas even after the MIDlet ends.
	 */
	public static GameCanvas canvas;

	/**
	 * synchronized so that two test classes cannot boot the MIDlet twice.
	 */
	public static synchronized GameCanvas start() {
		if (canvas == null) {
			// The system application class loader lets the game run with the same classes the
			// tests reference directly.
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Engine.Midlet"});
			waitFor("the canvas", () -> Midlet.instance != null && Midlet.instance.canvas != null);
			canvas = Midlet.instance.canvas;
		}
		return canvas;
	}

	/** Presses and releases a button of the phone: SOFT1, SOFT2, LEFT, RIGHT, UP, DOWN, SELECT, 0..9. */
	public static void press(String button) {
		hold(button);
		release(button);
	}

	public static void hold(String button) {
		input().buttonPressed(button(button), '\0');
		// Without this sleep, a press and its release could fall within a single tick.
		sleep(120);
	}

	public static void release(String button) {
		input().buttonReleased(button(button), '\0');
		sleep(120);
	}

	private static J2SEInputMethod input() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	private static J2SEButton button(String name) {
		for (Object b : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) b).getName().equals(name)) {
				return (J2SEButton) b;
			}
		}
		// An unknown name fails at once instead of pressing nothing.
		throw new IllegalArgumentException(name);
	}

	public static Displayable shown() {
		return Display.getDisplay(Midlet.instance).getCurrent();
	}

	public static Screen active() {
		return (Screen) field(canvas, "activeScreen");
	}

	/** Waits for the main menu to take keys. */
	public static void toMenu() {
		start();
		// All three conditions matter: the menu screen can be active while a switch is still
		// running, or while it is in another mode.
		waitFor("the main menu", () -> active() == canvas.menuScreen && !(Boolean) field(canvas, "switchingScreen")
				&& (Integer) field(canvas.menuScreen, "mode") == MainMenuScreen.MODE_MENU);
	}

	public static ScriptExecutor player() {
		return canvas.scriptScreen.player;
	}

	/** Runs script in place of the first shipped one, as menu entry 0 starts it. */
	public static ScriptExecutor newGame(String script) {
		toMenu();
		// This writes over a shared array slot, which callers restore afterwards, as
		// ScriptRulesTest and StoryTest do.
		ScriptScreen.SCRIPT_PATHS[0] = script;
		// Steps LEFT until entry 0; the menu wraps to the left, as StartTest shows.
		while ((Integer) field(canvas.menuScreen, "menuSelection") != 0) {
			press("LEFT");
		}
		press("SELECT");
		// Waits until the executor has loaded this script and moved past its load and init modes.
		waitFor(script, () -> active() == canvas.scriptScreen && player() != null && script.equals(player().scriptName)
				&& player().mode != ScriptExecutor.MODE_LOAD && player().mode != ScriptExecutor.MODE_INIT);
		return player();
	}

	/** Waits until main-list line index runs as command and has drawn once. */
	public static void waitLine(int index, int command) {
		// linePos is one past the running line, so waitLine(10, CMD_T) waits for linePos 11;
		// frameCounter > 1 means the line has been drawn.
		waitFor("line " + index, () -> player().mode == ScriptExecutor.MODE_RUN
				&& (Integer) field(player(), "linePos") == index + 1 && (Byte) field(player(), "commandType") == command
				&& (Integer) field(player(), "frameCounter") > 1);
	}

	/** Waits for the story to take keys, then leaves it through the in-game menu. */
	public static void backToMenu() {
		waitFor("a wait for a key", () -> (Boolean) field(player(), "waitingInput"));
		press("SOFT1");
		// The in-game menu opens on entry 0, so four DOWNs select entry 4, the one that returns to
		// the main menu.
		for (int i = 0; i < 4; i++) {
			press("DOWN");
		}
		press("SELECT");
		toMenu();
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		// While the condition is false, this re-polls every 20 ms until 30 s have passed, then
		// fails with the description.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited in vain for " + what);
			}
			sleep(20);
		}
	}

	public static Object field(Object owner, String name) {
		// Walks up from the runtime class, so private fields declared in a superclass such as
		// Screen are found too.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that a caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
