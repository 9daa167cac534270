/*
 * Takes one game through its opening logos, the main menu, the help and about forms, the FPS
 * toggle, pause and resume, the options volume, and finally exit. NAME_ASCENDING fixes the order
 * by the letter prefixes. Each test after the first begins with Phone.toMenu, so it starts from
 * the idle menu the previous test left. z_entryFiveExits ends the MIDlet, so it has to run last;
 * any test that sorts after it would find no game.
 */
package app.screens;

import static app.screens.Phone.active;
import static app.screens.Phone.canvas;
import static app.screens.Phone.field;
import static app.screens.Phone.press;
import static app.screens.Phone.shown;
import static app.screens.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import Engine.Midlet;

/**
 * Jobs 1, 2, 5, 6, 13 and 14 on one started game, in the order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	/**
	 * The main menu's current entry, read from its private field.
	 */
	private static int selection() {
		return (Integer) field(canvas.menuScreen, "menuSelection");
	}

	@Test
	public void a_logosThenIntroThenMenu() {
		Phone.start();
		waitFor("logo 1", () -> active() == canvas.welcomeScreen);
		// logoIndex becomes 1 when the second logo starts.
		waitFor("logo 2 after 20 ticks", () -> (Byte) field(canvas.welcomeScreen, "logoIndex") == 1);
		// a key after five ticks skips the second logo
		waitFor("five ticks", () -> (Integer) field(canvas.welcomeScreen, "frameCount") >= 5);
		press("SELECT");
		waitFor("the menu screen", () -> active() == canvas.menuScreen);
		// On arrival, the menu screen is in mode 0.
		assertEquals(0, field(canvas.menuScreen, "mode"));
		Phone.toMenu();
	}

	@Test
	public void b_menuWrapsAndSkipsTheOptionsSlot() {
		Phone.toMenu();
		assertEquals(0, selection());
		// From entry 0, LEFT wraps to 5, and the next LEFT goes to 3, passing over slot 4.
		press("LEFT");
		assertEquals(5, selection());
		press("LEFT");
		assertEquals(3, selection());
		press("RIGHT");
		assertEquals(5, selection());
		press("RIGHT");
		assertEquals(0, selection());
	}

	@Test
	public void c_helpAndAboutReplaceTheCanvasAndComeBack() {
		Phone.toMenu();
		// Two RIGHTs from entry 0 reach entry 2, the help.
		press("RIGHT");
		press("RIGHT");
		press("SELECT");
		waitFor("the help", () -> shown() instanceof InfoScreen);
		assertEquals("游戏帮助", shown().getTitle());
		assertTrue(((StringItem) ((Form) shown()).get(0)).getText().contains("左软键"));
		// The canvas reports itself hidden while the form is shown.
		assertFalse(canvas.visible);
		// SOFT1 fires the form's back command, which brings the canvas back.
		press("SOFT1");
		waitFor("the canvas again", () -> shown() == canvas && canvas.visible);
		assertSame(canvas.menuScreen, active());
		press("RIGHT");
		press("SELECT");
		waitFor("the about text", () -> shown() instanceof InfoScreen);
		assertEquals("关于游戏", shown().getTitle());
		press("SOFT1");
		waitFor("the canvas again", () -> shown() == canvas && canvas.visible);
		// From entry 3, the three LEFTs go to 2, then 1, then 0.
		press("LEFT");
		press("LEFT");
		press("LEFT");
		assertEquals(0, selection());
	}

	@Test
	public void d_keyOneTogglesTheFpsLine() {
		Phone.toMenu();
		press("1");
		assertTrue((Boolean) field(canvas, "showFps"));
		// fps stays at 0 until a full second of frames has been counted.
		waitFor("a second of frames", () -> (Long) field(canvas, "fps") > 0);
		press("1");
		assertFalse((Boolean) field(canvas, "showFps"));
	}

	@Test
	public void e_pauseReleasesTheHeldKeyAndStartResumes() throws Exception {
		Phone.toMenu();
		Phone.hold("UP");
		// While UP is held, the current key reads -1.
		assertEquals(-1, canvas.getCurrentKey());
		MIDletBridge.getMIDletAccess(Midlet.instance).pauseApp();
		assertFalse(canvas.visible);
		// Pausing clears the held key to 0 and stops the tick, so frameCounter stays the same for
		// 300 ms.
		assertEquals(0, canvas.getCurrentKey());
		long frames = (Long) field(canvas, "frameCounter");
		Phone.sleep(300);
		assertEquals(frames, field(canvas, "frameCounter"));
		MIDletBridge.getMIDletAccess(Midlet.instance).startApp();
		assertTrue(canvas.visible);
		waitFor("ticks again", () -> (Long) field(canvas, "frameCounter") != frames);
		Phone.release("UP");
		assertSame(canvas.menuScreen, active());
	}

	@Test
	public void f_optionsStepTheVolumeByOne() throws Exception {
		Phone.toMenu();
		// In MODE_OPTIONS each key steps the volume by one: RIGHT takes 5 to 6, and two LEFTs take
		// it to 4.
		ScreenUtil.soundVolume = 5;
		// slot 4's action, which the menu's own rule never selects
		Field mode = MainMenuScreen.class.getDeclaredField("mode");
		mode.setAccessible(true);
		mode.set(canvas.menuScreen, MainMenuScreen.MODE_OPTIONS);
		press("RIGHT");
		assertEquals(6, ScreenUtil.soundVolume);
		press("LEFT");
		press("LEFT");
		assertEquals(4, ScreenUtil.soundVolume);
		// The player's level is ten times the volume: 4 * 10 = 40.
		assertEquals(40, field(canvas.soundPlayer, "level"));
		// SOFT2 returns the volume to 5, the value it had before the steps.
		press("SOFT2");
		assertEquals(5, ScreenUtil.soundVolume);
	}

	@Test
	public void z_entryFiveExits() {
		Phone.toMenu();
		press("LEFT");
		assertEquals(5, selection());
		press("SELECT");
		// Midlet.instance becomes null when the MIDlet is destroyed, and the canvas drops its self
		// reference and its frame task.
		waitFor("the MIDlet to end", () -> Midlet.instance == null);
		assertNull(canvas.self);
		assertNull(field(canvas, "frameTask"));
	}
}
