/*
 * Checks that the canvas's Scene-based sound player follows the game. The menu, the scripts and
 * the credits each start a numbered tune; pause stops it, start restarts it, and a saved volume of
 * zero mutes it. The tests read Scene's private player and the emulator player's fields to compare
 * its state, its loop count and the length of the loaded sequence, which is how the tunes are told
 * apart. The second test drives a fresh Scene directly and plugs in a proxy Player to watch the
 * level passed to its VolumeControl.
 */
package app.screens;

import static app.screens.Phone.canvas;
import static app.screens.Phone.field;
import static app.screens.Phone.newGame;
import static app.screens.Phone.press;
import static app.screens.Phone.waitFor;
import static app.screens.Phone.waitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.Sequencer;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Engine.Midlet;

/**
 * Job 12: the music that the screens and scripts ask Scene for, played by MicroEmulator's MIDI
 * player on the stand-in sound device.
 */
public class SoundTest {

	/**
	 * Scene's current player, or null when nothing is playing.
	 */
	private static Player playing(Scene scene) {
		return (Player) field(scene, "player");
	}

	/** The placeholder for sound id lasts id + 1 seconds. */
	private static void assertPlaying(int id, int loops) {
		Player player = playing(canvas.soundPlayer);
		assertNotNull("sound " + id, player);
		assertEquals(Player.STARTED, player.getState());
		// iLoopCount is the emulator player's loop setting, where -1 loops without end.
		assertEquals(loops, field(player, "iLoopCount"));
		// For id 2 this is (2 + 1) * 1000000 = 3000000 microseconds.
		assertEquals((id + 1) * 1000000L, ((Sequencer) field(player, "sequencer")).getMicrosecondLength());
	}

	@Test
	public void musicFollowsScreensScriptsVolumeAndVisibility() throws Exception {
		Phone.toMenu();
		waitFor("the menu's music", () -> playing(canvas.soundPlayer) != null);
		assertPlaying(0, -1);
		// Volume 3 is saved now and is what the menu's player gets after returning, read below as
		// level 30.
		ScreenUtil.soundVolume = 3;
		ScreenUtil.saveSoundVolume();

		ScriptExecutor player = newGame("/rules/sound.scp");
		waitLine(2, ScriptExecutor.CMD_T);
		assertPlaying(1, -1);
		// Calling the MIDlet's pause and start directly, as the device would, closes the tune and
		// then reopens it.
		MIDletBridge.getMIDletAccess(Midlet.instance).pauseApp();
		assertNull(playing(canvas.soundPlayer));
		MIDletBridge.getMIDletAccess(Midlet.instance).startApp();
		assertPlaying(1, -1);
		waitFor("the text", () -> (Boolean) field(player, "textFinished"));
		press("SELECT");
		waitLine(4, ScriptExecutor.CMD_T);
		assertNull(playing(canvas.soundPlayer));
		waitFor("the text", () -> (Boolean) field(player, "textFinished"));
		press("SELECT");
		waitLine(6, ScriptExecutor.CMD_T);
		assertPlaying(2, 3);

		// Returning to the menu brings back tune 0 at the saved volume: 3 * 10 = 30.
		Phone.backToMenu();
		assertPlaying(0, -1);
		assertEquals(30, field(canvas.soundPlayer, "level"));

		newGame("/rules/quit.scp");
		waitFor("the quit page", () -> canvas.scriptScreen.state == ScriptScreen.STATE_QUIT);
		// The quit page ignores keys during its first 500 ms.
		Phone.sleep(500);
		press("SELECT");
		waitFor("the credits", () -> Phone.active() == canvas.creditsScreen);
		assertPlaying(2, -1);
		waitFor("the thanks page", () -> canvas.creditsScreen.state == CreditsScreen.STATE_DONE);
		// Saved while the credits are still running, so it is read when the menu next opens.
		ScreenUtil.soundVolume = 0;
		ScreenUtil.saveSoundVolume();
		press("SELECT");
		Phone.toMenu();
		// a saved volume of 0 mutes the menu's music
		assertTrue((Boolean) field(canvas.soundPlayer, "muted"));
		assertNull(playing(canvas.soundPlayer));
	}

	@Test
	public void sceneClosesThePlayerBeforeMutesAndPassesTheLevel() throws Exception {
		Phone.start();
		Scene scene = new Scene();
		// open(id, loops) replaces any current player and starts the tune with that loop count.
		scene.open(0, -1);
		Player first = playing(scene);
		scene.open(1, 2);
		assertEquals(Player.CLOSED, first.getState());
		assertEquals(Player.STARTED, playing(scene).getState());
		// Muting drops the player, and open while muted starts nothing.
		scene.setMuted(true);
		assertNull(playing(scene));
		scene.open(0, -1);
		assertNull(playing(scene));
		scene.setMuted(false);
		scene.open(0, -1);
		first = playing(scene);
		// An id with no tune still closes the old player and leaves none behind.
		scene.open(99, -1);
		assertEquals(Player.CLOSED, first.getState());
		assertNull(playing(scene));

		// a level set while a player runs reaches its VolumeControl
		Vector levels = new Vector();
		// One proxy serves as both Player and VolumeControl: getControl returns the proxy itself,
		// setLevel records its argument, and every other method returns null.
		Object running = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {Player.class, VolumeControl.class}, (proxy, method, args) -> {
					if (method.getName().equals("setLevel")) {
						levels.addElement(args[0]);
						return 0;
					}
					return method.getName().equals("getControl") ? proxy : null;
				});
		// Set by reflection so that setVolume sees a running player.
		Field player = Scene.class.getDeclaredField("player");
		player.setAccessible(true);
		player.set(scene, running);
		scene.setVolume(40);
		assertEquals("[40]", levels.toString());
		scene.close();
	}
}
