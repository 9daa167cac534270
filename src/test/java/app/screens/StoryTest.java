/*
 * Plays the story from the main menu the way a player would. It covers continue with no save, the
 * full five-script run into the credits, the in-game menu's help, save and load, resuming a save
 * from the menu, the choice-list browser, and quitting into the credits. The tests run in name
 * order because c saves to the record store and d continues from that save. Scripts are swapped by
 * writing ScriptScreen.SCRIPT_PATHS[0], which the After hook restores. Most tests leave through
 * Phone.backToMenu or creditsToMenu, so the next test starts at the idle menu.
 */
package app.screens;

import static app.screens.Phone.active;
import static app.screens.Phone.canvas;
import static app.screens.Phone.field;
import static app.screens.Phone.newGame;
import static app.screens.Phone.player;
import static app.screens.Phone.press;
import static app.screens.Phone.shown;
import static app.screens.Phone.waitFor;
import static app.screens.Phone.waitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3, 4, 8, 9, 10 and 11: the story as a player plays it from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

	private static final String FIRST = ScriptScreen.SCRIPT_PATHS[0];

	@After
	public void restore() {
		ScriptScreen.SCRIPT_PATHS[0] = FIRST;
	}

	private static int state() {
		return canvas.scriptScreen.state;
	}

	/**
	 * RIGHT from entry 0 selects entry 1, continue, and the helper then waits for the executor to
	 * be running.
	 */
	private static void continueGame() {
		Phone.toMenu();
		press("RIGHT");
		press("SELECT");
		waitFor("the story", () -> active() == canvas.scriptScreen && player() != null
				&& player().mode == ScriptExecutor.MODE_RUN);
	}

	/** Waits for the credits' thanks page and returns with FIRE. */
	private static void creditsToMenu() {
		waitFor("the credits", () -> active() == canvas.creditsScreen);
		waitFor("the thanks page", () -> canvas.creditsScreen.state == CreditsScreen.STATE_DONE);
		press("SELECT");
		Phone.toMenu();
	}

	@Test
	public void a_continueWithoutASaveStartsANewGame() {
		Phone.toMenu();
		// With no save yet, continue loads SCRIPT_PATHS[0], which is browse.scp here.
		ScriptScreen.SCRIPT_PATHS[0] = "/rules/browse.scp";
		continueGame();
		assertEquals("/rules/browse.scp", player().scriptName);
		Phone.backToMenu();
	}

	@Test
	public void b_newGamePlaysTheFiveScriptsThenTheCredits() {
		Phone.newGame(FIRST);
		Vector played = new Vector();
		// Each poll records any new script name and presses SELECT whenever the story is waiting,
		// until the screen reports the story finished.
		waitFor("the end of the story", () -> {
			ScriptExecutor player = player();
			if (player.scriptName != null && !played.contains(player.scriptName)) {
				played.addElement(player.scriptName);
			}
			if (player.mode == ScriptExecutor.MODE_RUN && (Boolean) field(player, "waitingInput")) {
				press("SELECT");
			}
			return state() == ScriptScreen.STATE_FINISHED;
		});
		assertEquals("[/test.scp, /test1.scp, /test2.scp, /test3.scp, /test4.scp]", played.toString());
		// the end page, like the quit page, takes keys after 500 ms
		Phone.sleep(500);
		press("SELECT");
		waitFor("the credits", () -> active() == canvas.creditsScreen);
		// fromMenu is true after the full story and false after quitting, as test f checks.
		assertTrue(canvas.creditsScreen.fromMenu);
		waitFor("the text", () -> canvas.creditsScreen.state == CreditsScreen.STATE_SCROLL);
		String text = (String) field(canvas.creditsScreen, "text");
		// After a full run the credits begin with text 0; after quitting they show text 1 alone.
		assertTrue(text.startsWith(CreditsScreen.CREDIT_TEXTS[0]));
		int lines = (Integer) field(canvas.creditsScreen, "lineCount");
		int[] starts = (int[]) field(canvas.creditsScreen, "lineStarts");
		int[] lengths = (int[]) field(canvas.creditsScreen, "lineLengths");
		assertTrue(lines > 1);
		// Each wrapped line, margin included, must fit within 172 pixels.
		for (int i = 0; i < lines; i++) {
			String line = text.substring(starts[i], starts[i] + lengths[i]);
			assertTrue(line, CreditsScreen.TEXT_MARGIN + Engine.GameCanvas.FONT.stringWidth(line) <= 172);
		}
		// The last line ends at the end of the text, so wrapping drops nothing from the tail.
		assertEquals(text.length(), starts[lines - 1] + lengths[lines - 1]);
		// keys count only on the thanks page
		press("SELECT");
		assertSame(canvas.creditsScreen, active());
		creditsToMenu();
	}

	@Test
	public void c_inGameMenuShowsHelpSavesLoadsAndContinues() throws Exception {
		ScriptExecutor player = newGame("/rules/save.scp");
		waitLine(10, ScriptExecutor.CMD_T);
		waitFor("the text", () -> (Boolean) field(player, "textFinished"));
		// SOFT1 opens the in-game menu (MODE_SYSTEM) on entry 0, and DOWN to entry 1 then opens
		// the help.
		press("SOFT1");
		assertEquals(ScriptExecutor.MODE_SYSTEM, player.mode);
		press("DOWN");
		press("SELECT");
		waitFor("the help", () -> shown() instanceof InfoScreen);
		assertEquals("游戏帮助", shown().getTitle());
		press("SOFT1");
		waitFor("the story again", () -> shown() == canvas && canvas.visible);
		assertEquals(ScriptExecutor.MODE_SYSTEM, player.mode);
		// From entry 1, DOWN reaches entry 2, which saves and returns to the story, after which
		// the judge store holds one record.
		press("DOWN");
		press("SELECT");
		assertEquals(ScriptExecutor.MODE_RUN, player.mode);
		RecordStore judge = RecordStore.openRecordStore("judge", false);
		assertEquals(1, judge.getNumRecords());
		judge.closeRecordStore();

		// The script moves on and sets I0 to 12, which the load must undo.
		press("SELECT");
		waitLine(13, ScriptExecutor.CMD_T);
		assertEquals(12, ((int[]) field(player, "intVars"))[0]);
		waitFor("the text", () -> (Boolean) field(player, "waitingInput"));
		press("SOFT1");
		// Three DOWNs from entry 0 reach entry 3, load.
		for (int i = 0; i < 3; i++) {
			press("DOWN");
		}
		press("SELECT");
		// the load runs the saved line again with the saved values
		waitLine(10, ScriptExecutor.CMD_T);
		assertSaved(player);
		// SOFT1 then SELECT picks entry 0, which resumes the story.
		press("SOFT1");
		press("SELECT");
		assertEquals(ScriptExecutor.MODE_RUN, player.mode);
		Phone.backToMenu();
	}

	/**
	 * Shared by tests c and d, so the save written in c must still be in the record store when d
	 * runs.
	 */
	private static void assertSaved(ScriptExecutor player) {
		assertEquals("/rules/save.scp", player.scriptName);
		assertEquals(7, ((int[]) field(player, "intVars"))[0]);
		assertTrue(((boolean[]) field(player, "boolVars"))[0]);
		assertEquals("[4]", ((Vector[]) field(player, "choiceLists"))[0].toString());
		assertEquals(0, field(player, "bgPicIndex"));
		assertNotNull(field(player, "bgPic"));
		// slot, x, y, plays (the counters run on), pause
		Vector anims = (Vector) field(player, "animQueue");
		assertEquals("[0, 10, 10, 2]", anims.subList(0, 4).toString());
		assertEquals(-1, anims.elementAt(5));
		assertEquals(1, field(player, "effectId"));
	}

	@Test
	public void d_continueResumesTheSave() {
		// Slot 0 points at quit.scp, so a continue that started a new game would show the wrong
		// script, while assertSaved expects save.scp.
		ScriptScreen.SCRIPT_PATHS[0] = "/rules/quit.scp";
		continueGame();
		waitLine(10, ScriptExecutor.CMD_T);
		assertSaved(player());
		Phone.backToMenu();
	}

	@Test
	public void e_choiceListBrowserWalksListsEntriesAndPages() {
		ScriptExecutor player = newGame("/rules/browse.scp");
		waitLine(4, ScriptExecutor.CMD_T);
		waitFor("the text", () -> (Boolean) field(player, "waitingInput"));
		// Kept in order to check that the browser leaves the shown text as it was.
		int shownChars = (Integer) field(player, "textCharCount");
		// Key 0 opens the browser (MODE_STACK) on the first list's title.
		press("0");
		assertEquals(ScriptExecutor.MODE_STACK, player.mode);
		assertEquals("甲", field(player, "dialogTitle"));
		press("RIGHT");
		assertEquals("乙", field(player, "dialogTitle"));
		// RIGHT wraps from the last list back to the first.
		press("RIGHT");
		assertEquals("甲", field(player, "dialogTitle"));
		press("DOWN");
		// three lines of 14 characters were shown
		assertEquals(42, field(player, "scrollCharPos"));
		press("0");
		assertEquals("丙", field(player, "dialogTitle"));
		press("SOFT2");
		assertEquals(ScriptExecutor.MODE_RUN, player.mode);
		assertEquals(shownChars, field(player, "textCharCount"));
		Phone.backToMenu();
	}

	@Test
	public void f_quittingShowsTheEndThenTheCreditsWithoutTheMenuText() {
		newGame("/rules/quit.scp");
		waitFor("the quit page", () -> state() == ScriptScreen.STATE_QUIT);
		// A key during the quit page's first 500 ms is ignored, so the script screen stays active.
		press("SELECT");
		assertSame(canvas.scriptScreen, active());
		Phone.sleep(500);
		press("SELECT");
		waitFor("the credits", () -> active() == canvas.creditsScreen);
		assertFalse(canvas.creditsScreen.fromMenu);
		waitFor("the text", () -> canvas.creditsScreen.state == CreditsScreen.STATE_SCROLL);
		// Only text 1 is shown, with none of text 0 in front of it.
		assertEquals(CreditsScreen.CREDIT_TEXTS[1], field(canvas.creditsScreen, "text"));
		creditsToMenu();
	}
}
