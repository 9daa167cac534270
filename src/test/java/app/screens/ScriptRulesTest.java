/*
 * Runs small scripts from /rules through newGame and checks the executor's private state, read by
 * name through Phone.field, at chosen lines. waitLine pins each moment: a line index and its
 * command type must both match before anything is asserted. Key presses between the waits answer
 * the script's menus and pages. The After hook leaves through the in-game menu and puts back the
 * first script path, so every test starts from the main menu with the shipped scripts intact.
 */
package app.screens;

import static app.screens.Phone.field;
import static app.screens.Phone.newGame;
import static app.screens.Phone.press;
import static app.screens.Phone.waitFor;
import static app.screens.Phone.waitLine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The script language's rules, each through a script of its own run as a new game.
 */
public class ScriptRulesTest {

	/**
	 * Captured when the class loads, before any test replaces slot 0.
	 */
	private static final String FIRST = ScriptScreen.SCRIPT_PATHS[0];

	@After
	public void leave() {
		// Needs the story to be waiting for a key; if a test fails before that point, this wait
		// times out as well.
		Phone.backToMenu();
		ScriptScreen.SCRIPT_PATHS[0] = FIRST;
	}

	@Test
	public void headerLabelsJumpsVariablesListsAndConditions() {
		ScriptExecutor player = newGame("/rules/flow.scp");
		waitLine(38, ScriptExecutor.CMD_T);
		assertArrayEquals(new int[] {0xFF0000, 0x0000FF}, (int[]) field(player, "colorTable"));
		// CA 1 calls block 0, whose RE skips its last line; G skips the line after it
		assertArrayEquals(new int[] {6, 11, 6, 1325, 0, 0}, (int[]) field(player, "intVars"));
		assertArrayEquals(new boolean[] {false, false, true}, (boolean[]) field(player, "boolVars"));
		int[] strVars = (int[]) field(player, "strVars");
		assertEquals(6, strVars[2]);
		assertEquals(-6, strVars[3]);
		Vector[] lists = (Vector[]) field(player, "choiceLists");
		assertEquals("[5]", lists[0].toString());
		assertEquals("[7]", lists[1].toString());
		assertEquals(0, ((Vector) field(player, "callStack")).size());
		// a string-table number, and quoted text that keeps its $ escapes
		assertEquals("乙$\"乙", field(player, "nameText"));
		assertEquals("a$$b$\"c", field(player, "bodyText"));
		// SELECT only moves on once the text has fully appeared.
		waitFor("the text", () -> (Boolean) field(player, "textFinished"));
		press("SELECT");
		waitLine(39, ScriptExecutor.CMD_T);
		assertEquals("丙", field(player, "bodyText"));
	}

	@Test
	public void textPagesKeepTheirColourAndBreakAtDollarN() {
		ScriptExecutor player = newGame("/rules/text.scp");
		// textPaused means a page filled up before the text ended.
		waitFor("a full page", () -> (Boolean) field(player, "textPaused"));
		// 一二三$c(0)四五$n is line one, then two lines of 14 characters
		assertEquals(40, field(player, "pagePrefixLen"));
		// The colour set on the first page is saved, so the next page starts in red.
		assertEquals(0xFF0000, field(player, "savedTextColor"));
		press("SELECT");
		// After SELECT, the body holds the text from the page break onward.
		assertEquals("四五六七八九十百千", field(player, "bodyText"));
		assertEquals(0xFF0000, field(player, "currentTextColor"));
		waitFor("the rest", () -> (Boolean) field(player, "textFinished"));
		// At the end, the text is marked finished and no longer paused.
		assertFalse((Boolean) field(player, "textPaused"));
	}

	@Test
	public void menusWriteTheirRegistersAndMinusOneOnBack() {
		ScriptExecutor player = newGame("/rules/menus.scp");
		// each menu's register is copied to I0..I10 by the line after it
		waitLine(3, ScriptExecutor.CMD_M);
		press("LEFT");
		press("SELECT");
		waitLine(5, ScriptExecutor.CMD_S);
		press("RIGHT");
		press("SELECT");
		waitLine(7, ScriptExecutor.CMD_S);
		// SOFT2 backs out, so this menu's register gets -1, and the same happens for each later
		// SOFT2.
		press("SOFT2");
		waitLine(9, ScriptExecutor.CMD_L);
		press("DOWN");
		press("SELECT");
		waitLine(11, ScriptExecutor.CMD_L);
		press("SOFT2");
		waitLine(13, ScriptExecutor.CMD_AS);
		press("DOWN");
		press("DOWN");
		press("SELECT");
		waitLine(15, ScriptExecutor.CMD_AS);
		press("SOFT2");
		waitLine(17, ScriptExecutor.CMD_MO);
		// SELECT with the cursor still where it started hits no box.
		press("SELECT");
		waitLine(19, ScriptExecutor.CMD_MO);
		// The cursor moves while RIGHT is held, so the test holds it until x reaches 100, inside
		// box 1.
		Phone.hold("RIGHT");
		waitFor("the cursor in box 1", () -> (Integer) field(player, "cursorX") >= 100);
		Phone.release("RIGHT");
		press("SELECT");
		waitLine(21, ScriptExecutor.CMD_MO);
		press("SOFT2");
		waitLine(23, ScriptExecutor.CMD_K);
		// K stores the key code of the key that was pressed.
		press("3");
		waitLine(25, ScriptExecutor.CMD_T);
		// M wraps left to its third button; S gives the option number at position 1, not the
		// position; L counts hidden entries; MO gives the count of boxes when none is hit
		assertArrayEquals(new int[] {2, 0, -1, 2, -1, 2, -1, 2, 1, -1, 51}, (int[]) field(player, "intVars"));
	}

	@Test
	public void picturesSlideInTurnAndAnimationsRepeat() {
		ScriptExecutor player = newGame("/rules/pics.scp");
		Vector xs = new Vector();
		waitFor("the first slide", () -> {
			int x = ((int[]) field(player, "picPos"))[0];
			if ((Integer) field(player, "linePos") == 4 && !xs.contains(x)) {
				xs.addElement(x);
			}
			return (Integer) field(player, "linePos") > 4;
		});
		// 10 pixels a frame from the right edge, then centred: (176 - 120) / 2
		assertEquals(28, xs.lastElement());
		for (int i = 1; i < xs.size(); i++) {
			assertTrue(xs.toString(), (Integer) xs.elementAt(i - 1) - (Integer) xs.elementAt(i) <= 10);
		}
		waitLine(10, ScriptExecutor.CMD_T);
		// This is the same Vector the executor updates, so the wait below sees it change.
		Vector queue = (Vector) field(player, "picQueue");
		waitFor("the old picture out", () -> queue.size() == 3);
		assertEquals("[1, -1, -1]", queue.toString());

		Vector anims = (Vector) field(player, "animQueue");
		Vector paused = new Vector();
		// Element 4 is read as plays left and element 6 as pause left. The wait first sees the
		// pause count down with 0 plays left, then sees the plays refilled to 2.
		waitFor("a refill after the pause", () -> {
			int left = (Integer) anims.elementAt(4);
			int pauseLeft = (Integer) anims.elementAt(6);
			if (left == 0 && pauseLeft < 3 && !paused.contains(pauseLeft)) {
				paused.addElement(pauseLeft);
			}
			return !paused.isEmpty() && left == 2;
		});
		// A on the unloaded slot 2 adds nothing; the one without a pause stops after its two plays
		assertEquals(14, anims.size());
		assertEquals(0, anims.elementAt(11));
		Object[] slots = (Object[]) field(player, "anims");
		// The animation slot without a pause stops, so its Animation reports that it is finished.
		assertTrue(((ScriptExecutor.AnimSlot) slots[1]).animation.isFinished());
	}

	@Test
	public void clearsInputSwitchesAndWaits() {
		ScriptExecutor player = newGame("/rules/clear.scp");
		waitLine(8, ScriptExecutor.CMD_O);
		// R1 drops the background and the pictures, and keeps the animations
		assertEquals(null, field(player, "bgPic"));
		assertEquals(0, ((Vector) field(player, "picQueue")).size());
		assertEquals(null, ((Object[]) field(player, "pics"))[0]);
		assertEquals(7, ((Vector) field(player, "animQueue")).size());
		// with input off (CK) the left soft key is the dialog's key, not the in-game menu
		press("SOFT1");
		assertEquals(ScriptExecutor.MODE_RUN, player.mode);
		int[] waited = new int[1];
		waitFor("R2", () -> {
			if ((Integer) field(player, "linePos") == 11) {
				waited[0] = Math.max(waited[0], (Integer) field(player, "frameCounter"));
			}
			return (Integer) field(player, "linePos") > 12;
		});
		assertTrue((Boolean) field(player, "inputEnabled"));
		assertTrue(String.valueOf(waited[0]), waited[0] >= 10);
		// R2 clears the animations that R1 kept.
		assertEquals(0, ((Vector) field(player, "animQueue")).size());
		assertEquals(null, ((Object[]) field(player, "anims"))[0]);
	}
}
