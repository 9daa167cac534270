/*
 * Interprets a line-based script that drives backgrounds, sliding pictures, looping animations,
 * typed text, menus and a cursor on a MIDP canvas. loadScript reads a size-prefixed resource and
 * splits it into lines, and parseScript turns the leading '#' lines into tables (colours, menus,
 * hit boxes, slots, variables, strings, options, choice lists, label blocks), leaving the rest as
 * the main line list. The host calls stepScript each frame, which fetches a line when commandDone
 * is set and dispatches it through runCommand; every handler parses its arguments with nextToken
 * and readQuotedString through the shared tokenPos cursor. paint draws the scene and the waiting
 * command's overlay from the same fields, and onKeyPressed routes keys by mode and commandType to
 * the handler that sets commandDone and leaves its result in regs, which the script reads back as
 * S0 to S6. saveGame and loadGameAsync write and read this state as one record in matching field
 * order.
 */
package app.screens;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Runs a line-based script. loadScript reads and parses it, stepScript steps it once per frame,
 * paint draws the current state, and onKeyPressed passes keys to the command that is running. Each
 * script line starts with a command name from commandNames.
 */
public class ScriptExecutor {
    /**
     * Cursor for MO, built from cur.png in the constructor; drawCursor advances it while the
     * cursor is over a listed hit box and holds it at frame 0 everywhere else.
     */
    Engine.Animation cursorAnim;

    /**
     * arrowImages[0] is cut by source x: 0 is drawn at the dialog's left side, 8 at its right side
     * and 16 as the 7-pixel "more text" arrow; arrowImages[1] is cut by source y: 0 is drawn above
     * a scrolled list and 8 below a list with more rows.
     */
    Image[] arrowImages;

    /**
     * Drawn at textBoxTop on every run-mode frame, under each menu overlay and behind the system
     * menu and volume panel.
     */
    Image talkBoxImage;

    /**
     * [0] is the action-menu button background and [1] a strip of 28 by 14 icon cells used by
     * drawActionMenu and drawMenuRow; [2] and [3] are the volume panel and its level marker, which
     * onVolumeKey sets to null when the panel is confirmed.
     */
    Image[] menuImages;

    /**
     * Supplies soundPlayer, which PL, ST, the volume panel and loadGameAsync use to open, close,
     * mute and set the volume of the sound effect.
     */
    Engine.GameCanvas engine;

    /**
     * Resource path of the loaded script; saveGame writes it first, and loadGameAsync compares it
     * with the saved path to decide whether the script has to be reloaded before the state is
     * read.
     */
    public String scriptName = null;

    /**
     * The CMD_ values are positions in commandNames; fetchCommand stores one in commandType, and
     * runCommand, onKeyPressed and paint all switch on it.
     */
    public static final byte CMD_START = 0;

    public static final byte CMD_END = 1;

    public static final byte CMD_PS = 2;

    public static final byte CMD_PE = 3;

    public static final byte CMD_CS = 4;

    public static final byte CMD_LP = 5;

    public static final byte CMD_B = 6;

    public static final byte CMD_P = 7;

    public static final byte CMD_HP = 8;

    public static final byte CMD_RP = 9;

    public static final byte CMD_LA = 10;

    public static final byte CMD_A = 11;

    public static final byte CMD_HA = 12;

    public static final byte CMD_RA = 13;

    public static final byte CMD_R1 = 14;

    public static final byte CMD_R2 = 15;

    public static final byte CMD_R = 16;

    public static final byte CMD_T = 17;

    public static final byte CMD_M = 18;

    public static final byte CMD_O = 19;

    public static final byte CMD_S = 20;

    public static final byte CMD_L = 21;

    public static final byte CMD_AS = 22;

    public static final byte CMD_MO = 23;

    public static final byte CMD_ADD = 24;

    public static final byte CMD_MIN = 25;

    public static final byte CMD_ASS = 26;

    public static final byte CMD_INV = 27;

    public static final byte CMD_G = 28;

    public static final byte CMD_IF = 29;

    public static final byte CMD_FI = 30;

    public static final byte CMD_W = 31;

    public static final byte CMD_CA = 32;

    public static final byte CMD_RE = 33;

    public static final byte CMD_PU = 34;

    public static final byte CMD_PO = 35;

    public static final byte CMD_AK = 36;

    public static final byte CMD_CK = 37;

    public static final byte CMD_K = 38;

    public static final byte CMD_SK = 39;

    public static final byte CMD_UK = 40;

    public static final byte CMD_PL = 41;

    public static final byte CMD_ST = 42;

    public static final byte CMD_E = 43;

    public static final byte CMD_Q = 44;

    /**
     * Bounds the search in fetchCommand, so it has to match the number of entries in commandNames.
     */
    private static final byte COMMAND_COUNT = 45;

    /**
     * fetchCommand compares the first token of a line with these names exactly and
     * case-sensitively; a line's command name is the text up to the first space or operator
     * character.
     */
    private static final String[] commandNames = {"START", "END", "PS", "PE", "CS", "LP", "B", "P", "HP", "RP",
            "LA", "A", "HA", "RA", "R1", "R2", "R", "T", "M", "O", "S", "L", "AS", "MO", "ADD", "MIN", "ASS", "INV",
            "G", "IF", "FI", "W", "CA", "RE", "PU", "PO", "AK", "CK", "K", "SK", "UK", "PL", "ST", "E", "Q"};

    /**
     * Set on the Graphics at the start of every paint call, before any text is drawn.
     */
    private static final Font textFont = Engine.GameCanvas.FONT;

    /**
     * Number of wrapped lines drawDialog draws from dialogText per page, each 15 pixels below the
     * previous one.
     */
    private static int textLines = 3;

    private static final int LINE_HEIGHT = 13;

    /**
     * Handlers compare this value with the game action they receive, and onStackKey also with the
     * raw key code; it selects cancel or back in every menu.
     */
    private static final int BACK_KEY_CODE = -7;

    /**
     * 48 is the MIDP key code of the 0 key (Canvas.KEY_NUM0); in run mode it opens the choice
     * browser, and in the browser and in S it moves to the next choice list.
     */
    private static final int KEY_NUM0 = 48;

    /**
     * TOKEN_ codes 0 to 6 are positions in condTokens and the row and column indexes of
     * conditionTable; TOKEN_TRUE and TOKEN_FALSE stand for comparisons already evaluated and are
     * shifted before any table lookup, and topOperator skips them.
     */
    private static final byte TOKEN_CONDITION = 0;

    private static final byte TOKEN_NOT = 1;

    private static final byte TOKEN_AND = 2;

    private static final byte TOKEN_OR = 3;

    private static final byte TOKEN_OPEN = 4;

    private static final byte TOKEN_CLOSE = 5;

    /**
     * Marks both ends of a condition: evalCondition pushes it at the bottom of condStack and
     * appends it after the last pending token.
     */
    private static final byte TOKEN_HASH = 6;

    private static final byte TOKEN_TRUE = 7;

    private static final byte TOKEN_FALSE = 8;

    /**
     * Indexed as conditionTable[operator nearest the top of condStack][next pending token];
     * evalCondition's switch gives each entry its meaning.
     */
    private static final byte[][] conditionTable = {{3, 3, 0, 0, 3, 0, 0}, {1, 1, 0, 0, 1, 0, 0}, {1, 1, 0, 0, 1, 0, 0},
            {1, 1, 1, 0, 1, 0, 0}, {1, 1, 1, 1, 1, 2, 3}, {3, 3, 0, 0, 3, 0, 0}, {1, 1, 1, 1, 1, 3, 2}};

    /**
     * Script key numbers to key codes: evalInt turns "Kn" into keyCodeMap[n] and parseScript
     * stores #M key columns through it, so n must lie within the 19 entries.
     */
    private static final int[] keyCodeMap = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -6, -7, 1, 6,
            2, 5, 8};

    private static final byte OP_CONDITION = 0;

    private static final byte OP_NOT = 1;

    private static final byte OP_AND = 2;

    private static final byte OP_OR = 3;

    private static final int LEVEL_ZERO = 0;

    private static final int LEVEL_ONE = 1;

    private static final int LEVEL_TWO = 2;

    private static final int LEVEL_THREE = 3;

    private static final int LEVEL_FOUR = 4;

    private static final int LEVEL_FIVE = 5;

    private static final int LEVEL_SIX = 6;

    /**
     * tokenIndex matches only entries 1 to 5 (the operators and parentheses); any other word it is
     * given maps to -1.
     */
    private final String[] condTokens = {"condition", "!", "&&", "||", "(", ")", "#", "true", "false"};

    /**
     * MODE_PAUSE and MODE_EXIT, set by END and E, stop the script, because stepScript only steps
     * in MODE_RUN.
     */
    public static final byte MODE_LOAD = 0;

    public static final byte MODE_RUN = 1;

    public static final byte MODE_INIT = 2;

    public static final byte MODE_STACK = 3;

    public static final byte MODE_SYSTEM = 4;

    public static final byte MODE_PAUSE = 5;

    public static final byte MODE_EXIT = 6;

    public static final byte MODE_VOLUME = 7;

    /**
     * Size of strVars, the "%n" integer slots; unlike intVars it does not come from the script
     * header, and saveGame and loadGameAsync always write and read all of them.
     */
    private static final byte STR_VAR_COUNT = 20;

    static final String[][] localizedTexts = {{"调查", "移动", "交谈", "物品"}, {"调查", "交谈"}, {"调查", "移动"},
            {"调查", "移动", "交谈"}, {"", "移动", "交谈", "物品"}};

    /**
     * Position i runs runMenuAction(i), so reordering entries means changing that switch as well.
     */
    private static final String[] systemMenu = {"继续游戏", "游戏帮助", "保存游戏", "载入游戏",
            "返回主菜单"}; //继续 帮助 保存 读取 主菜单
    /**
     * Upper bound on the system menu rows drawn at once; with five entries and five rows, menuTop
     * stays 0 and menuLast stays -1, so neither scroll arrow appears.
     */
    private static int visibleItems = 5;

    /**
     * Height reserved for the talk box at the bottom of the screen; the constructor sets
     * textBoxTop to screenHeight minus this value.
     */
    static final int TEXT_BOX_SIZE = 58;

    /**
     * Wrapped lines per page of a T text; drawTextBox pauses the text when more characters are
     * revealed than these lines hold.
     */
    static final int TALK_LINE_COUNT = 3;

    static final int TALK_BOX_LEFT = 0;

    /**
     * Wrap width in pixels; drawWrapped's overflow check uses this constant directly, and every
     * caller also passes it as limitWidth.
     */
    private static final int TEXT_WIDTH = 170;

    /**
     * Pixel width of the longest system menu entry, measured once in the constructor; it sizes the
     * system menu box and its highlight bar.
     */
    private static int maxTextWidth = 0;

    /**
     * True until the first key arrives in the volume panel, which then records savedVolume so that
     * BACK can restore the level the panel opened with.
     */
    private boolean firstVolumeKey;

    /**
     * The line being run, still ending in '\r' from the file; handlers set tokenPos to 0 and read
     * its tokens again when they run.
     */
    private String currentLine;

    /**
     * Position inside the current choice list while browsing in MODE_STACK; reset to 0 whenever
     * the browser opens or switches lists.
     */
    private int choiceIndex;
    /**
     * Parallel to listMenuItems: true for entries L marked, which drawListMenu draws wider and
     * with a red dot.
     */
    private boolean[] listMenuFlags;
    /**
     * One of the MODE_ constants; stepScript only steps in MODE_RUN, and paint and onKeyPressed
     * branch on it; the loader threads also write it.
     */
    public byte mode;
    /**
     * Set by system menu entry 4; stepScript consumes it and switches to the engine's menu screen
     * on its next call.
     */
    private boolean quitRequested;
    /**
     * CMD_ value of the current line, -1 before the first fetch; it stays set after the command
     * has finished, so paint and key routing keep seeing it until the next fetch.
     */
    private byte commandType;
    private int labelIndex;
    /**
     * Index in bodyText where the next page starts, recorded by drawTextBox when a page fills;
     * onTypewriterKey cuts bodyText at this index.
     */
    private int pagePrefixLen;
    private int linePos;

    /**
     * Frames per revealed character, set by #TS: 1 reveals one per frame, 3 one every third frame;
     * typewriterText takes frameCounter modulo this value, so it must not be 0.
     */
    private int charSpeed;
    /**
     * Frames since the current line was fetched; it is 0 on a command's first run, which is when
     * handlers read their arguments, and paint draws a command overlay only once it is non-zero.
     */
    private int frameCounter;
    /**
     * Default text colour packed as 0xRRGGBB from #TC; each T command starts its text in this
     * colour.
     */
    private int textColor;
    /**
     * Colour drawTextBox starts a page in; onTypewriterKey sets it to savedTextColor so that a $c
     * colour change carries over to the next page.
     */
    private int currentTextColor;
    int screenWidth;
    int screenHeight;
    /**
     * Y of the talk box top; pictures without a fixed y are bottom-aligned to it, and lists, menus
     * and the cursor are kept above it.
     */
    int textBoxTop;
    // top of the speaker name box, just above the talk box
    int nameBoxTop;
    private int textAreaWidth;
    /**
     * Shift-reduce stack of token codes used by evalCondition and reduceCondition; ifCondition
     * empties it after each evaluation.
     */
    private Vector condStack;
    /**
     * Fill colour used when no background picture is set; CS sets it from colorTable and saveGame
     * stores it.
     */
    private int backgroundColor;
    /**
     * True while a picture or animation slot is being built; paint returns without drawing
     * anything during that time.
     */
    boolean loading;
    /**
     * Sound id started by PL, -1 when none; replayEffect and loadGameAsync reopen it with
     * effectArg, and ST sets it back to -1.
     */
    private int effectId;
    /**
     * Second argument of the last PL, either a positive count or -1 (PL turns any negative value
     * into -1).
     */
    private int effectArg;
    /**
     * Frame count for W, read on the command's first frame.
     */
    private int waitFrames;
    /**
     * While set, paint shifts the scene by one shakeOffsets pair per frame; paint clears it after
     * the last pair, and UK clears it at once.
     */
    private boolean shaking;
    /**
     * Set by AK and cleared by CK; onKeyPressed checks it only for the 0-key and left-soft-key
     * shortcuts, so a command's own key handler still runs when it is clear.
     */
    private boolean inputEnabled;
    /**
     * Volume level when the volume panel received its first key; BACK restores it.
     */
    private int savedVolume;
    /**
     * This class never assigns it; onKeyPressed reads it through getKeyAction and passes it to
     * every handler as the game action of the pressed key.
     */
    public int keyAction;

    public int getKeyAction() {
        return this.keyAction;
    }

    /**
     * Shared read position of nextToken and readQuotedString in whatever string they are given;
     * every parse sets it to 0 first, and evalCondition also sets it to 0, so no parse of
     * currentLine can resume across an evalCondition call.
     */
    private int tokenPos;

    /**
     * Set when the current command is done; stepScript then fetches the next line.
     */
    private boolean commandDone;

    /**
     * Visible characters drawWrapped has drawn in the current pass; the draw routines reset it
     * before drawing a text, and drawWrapped stops once it reaches textCharCount.
     */
    private int textCharPos;

    /**
     * Limit on visible characters drawWrapped draws: in T it grows one at a time for the typing
     * effect; for dialogs and list titles it is set to the full text length.
     */
    private int textCharCount;

    /**
     * Set by commands that wait for a key; stepScript clears it at each fetch, and onKeyPressed
     * allows the run-mode shortcuts only while it is set.
     */
    private boolean waitingInput;

    /**
     * Width of menuImages[0]; action-menu buttons are placed this far apart.
     */
    int menuItemWidth;

    /**
     * Left edge of the action-menu row, recomputed on each draw so that the buttons are centred.
     */
    int menuX;

    /**
     * Row of menuTable chosen by M; its first column decides how many buttons are shown and which
     * icon cells they use.
     */
    private int menuIndex;

    /**
     * Top of the action-menu row; the selected button is drawn here and the others 5 pixels
     * higher.
     */
    int menuY;

    /**
     * Option index of the entry currently shown by S; written to regs[1] when the choice is
     * confirmed.
     */
    private int choiceValue;

    /**
     * Set by AS when its count is followed by "C"; only then does BACK end the list with regs[3] =
     * -1.
     */
    private boolean cancellable;

    /**
     * First AS item shown in the list panel; the arrow keys move it by one when the selection
     * leaves the visible rows.
     */
    private int scrollTop;

    /**
     * Last AS item that fitted, -1 until drawItemList first runs out of room; while it is -1 or 0
     * the arrow keys do not scroll.
     */
    private int lastVisibleItem;

    /**
     * Texts of the visible L entries, in command order.
     */
    private String[] listMenuItems;

    /**
     * Box width for L entries, 48 pixels capped at the screen width; flagged entries are drawn 8
     * pixels wider.
     */
    private int listMenuWidth;

    /**
     * First visible L entry drawn in the list.
     */
    private int listMenuTop;

    /**
     * Last L entry that fitted above the talk box, -1 until the first draw runs out of room; it
     * scrolls together with listMenuTop.
     */
    private int listMenuLast;

    /**
     * Cursor position for MO in screen pixels.
     */
    private int cursorX;

    private int cursorY;

    /**
     * Game action of the key held during MO, 0 when none; moveCursor moves the cursor 5 pixels per
     * frame while it is set, and onKeyReleased clears it.
     */
    private int moveKey;

    /**
     * Where drawDialog stopped in dialogText; DOWN copies it to scrollCharPos so the next paint
     * shows the following page.
     */
    private int pageCharStart;

    /**
     * Text length drawDialog last used; the DOWN handlers compare it with scrollCharPos and return
     * to the first page once nothing remains.
     */
    private int pageCharEnd;

    /**
     * Index in dialogText where the page drawDialog shows starts; clearTextPos sets it back to 0.
     */
    private int scrollCharPos;

    /**
     * Title, text and image of the shown option, filled by loadDialog from optionTable and drawn
     * by drawDialog.
     */
    private String dialogTitle;

    private String dialogText;

    private Image dialogImage;

    /**
     * Set by drawDialog; onDialogKey ignores keys until the dialog has been drawn once.
     */
    private boolean dialogShown;

    /**
     * Text of the current T command with $ escapes; after each page it is cut at pagePrefixLen so
     * the next page starts at its beginning.
     */
    private String bodyText;

    /**
     * Speaker name of the current T; the name box is drawn only when it measures more than 0
     * pixels.
     */
    private String nameText;

    /**
     * textCharPos and textCharCount saved by saveTextPos before a dialog or the browser replaces
     * them; restoreTextPos puts them back and zeroes the copies.
     */
    private int savedCharPos;

    private int savedCharCount;

    /**
     * Set by typewriterText once every character of the page is revealed; it shows the blinking
     * arrow and lets FIRE end the command.
     */
    private boolean textFinished;

    /**
     * Set when T has a third argument: the text then ends by itself, and paint keeps drawing its
     * text box under later commands until CS or B clears this flag or another T starts.
     */
    private boolean autoAdvance;

    /**
     * Set by drawTextBox when a page is full while characters remain; typewriterText then waits
     * for FIRE to show the next page.
     */
    private boolean textPaused;

    /**
     * Colour left on the Graphics after the last full page, so that a $c change made on that page
     * carries into the next one.
     */
    private int savedTextColor;

    /**
     * Toggles the page arrow: drawTextBox draws it when the count is even, sets the count to 0 and
     * then adds 1, so the arrow shows on every other paint.
     */
    int blinkCounter;

    /**
     * Background slot set by B; null means backgroundColor is used instead.
     */
    private PicSlot bgPic;

    /**
     * Slot index of bgPic, -1 when none; it is saved so that the background can be linked to the
     * reloaded slot after loading.
     */
    private int bgPicIndex;

    /**
     * Flat triples of slot index, x and y; the first triple is the newest picture, and P keeps at
     * most two triples, the second being the picture sliding out.
     */
    private Vector picQueue;

    /**
     * Flat groups of seven: slot, x, y, repeat count, repeats left, pause length and pause frames
     * left; paint counts the fourth and sixth values down.
     */
    private Vector animQueue;

    /**
     * Animation slots sized by the header; LA fills them and RA, R and R2 empty them.
     */
    private AnimSlot[] anims;

    /**
     * Percent of the script bytes scanned so far; paint shows it with the loading bar in
     * MODE_LOAD.
     */
    public int loadProgress;

    /**
     * X of the newest picture [0] and of the previous one [1] while a slide is running; paint
     * moves them by 10 pixels per frame.
     */
    int[] picPos;

    int picY;

    /**
     * 0 while a picture slides in, 3 when the slide has finished, -1 when no slide is running;
     * stepScript neither fetches nor runs commands while it is 0.
     */
    int picMoveState;

    /**
     * One translation (x, y) per frame of a shake; paint applies them in order, so a shake lasts
     * nine painted frames.
     */
    private final int[][] shakeOffsets = {{-3, 3}, {3, 3}, {0, 0}, {-3, -3}, {3, -3}, {0, 0}, {-3, 3}, {-3, -3}, {0, 0}};

    /**
     * Index of the next shakeOffsets pair; SK sets it to 0.
     */
    private int shakeStep;

    /**
     * Choice list shown by S or browsed in MODE_STACK.
     */
    private int choiceListIndex;

    /**
     * Maps each visible L position to the entry's position among all entries of the command.
     */
    private int[] listMenuIndex;

    /**
     * Selected system menu entry; drawn relative to menuTop.
     */
    private int systemMenuIndex;

    /**
     * First system menu row shown.
     */
    private int menuTop;

    /**
     * Last system menu row shown, -1 until drawSystemMenu finds more entries than rows.
     */
    private int menuLast;
    /**
     * Lists of option indexes, one per header count, each created empty; PU appends to them, PO
     * removes from them, and S and the browser show their entries through loadDialog.
     */
    private Vector[] choiceLists;
    /**
     * Title and item texts of the current AS command, read from the line on its first frame.
     */
    private String choiceTitle;
    private String[] choiceTexts;

    /**
     * Holds every script line while loading; after parseScript it holds only the main script,
     * whose index 0 is the first line after the header, and G and IF targets count from there.
     */
    private Vector lines;

    /**
     * Label blocks from the #P lines. labelIndex selects one, and -1 selects lines.
     */
    private Vector[] labelLists;

    /**
     * Pairs of labelIndex and linePos pushed by CA.
     */
    private Vector callStack;

    /**
     * Result registers read as S0 to S6: M writes 0, S 1, L 2, AS 3, MO 4, and K writes the key
     * code to 5 and the game action to 6; cancel keys store -1.
     */
    private int[] regs;

    /**
     * Integer slots read and written as "%n" by ADD, MIN, ASS and evalInt.
     */
    private int[] strVars;

    /**
     * Picture slots sized by the header; LP fills them, while RP, R1, R and clearPics empty them.
     */
    private PicSlot[] pics;

    /**
     * Colours from #C, indexed by CS and by the $c text escape.
     */
    private int[] colorTable;

    /**
     * Rows of five from #M: the menu type in column 0, then four key codes looked up through
     * keyCodeMap, with -1 where the script gives '-'.
     */
    private int[][] menuTable;

    /**
     * Rectangles (x, y, width, height) from #R; MO lists which of them count as hits.
     */
    private int[][] hitBoxes;

    /**
     * Values read and written as "In"; initial values come from #I.
     */
    private int[] intVars;

    /**
     * Values read and written as "Bn"; initial values come from #B.
     */
    private boolean[] boolVars;

    /**
     * Strings from #S lines in order; readQuotedString returns entry n when an argument is the
     * number n instead of a quoted string.
     */
    private String[] stringTable;

    /**
     * Rows of title, text and image name from #O lines; loadDialog shows one row, and choice lists
     * store row indexes.
     */
    private String[][] optionTable;

    /**
     * Cursor position when MO was last confirmed; if either coordinate is 0 the next MO starts at
     * the centre instead.
     */
    private int savedCursorX;

    private int savedCursorY;

    /**
     * Hit box indexes listed by the current MO; FIRE reports the position in this array, not the
     * hit box index.
     */
    private int[] hitIndices;

    /**
     * Frame image of option dialogs; drawDialog centres it above the talk box and lays out the
     * title, picture and arrows relative to it.
     */
    Image objectImage;

    /**
     * Sets every field to its idle value, derives the layout from the screen size and loads the
     * shared images; mode ends as MODE_INIT, so nothing steps until a script is loaded.
     */
    public ScriptExecutor(Engine.GameCanvas engine, int width, int height) {
        super();
        lines = new Vector(500);
        labelLists = null;
        callStack = new Vector();
        regs = new int[7];

        for (int j = 0; j < 7; j++)
            regs[j] = 0;
        strVars = new int[STR_VAR_COUNT];
        pics = null;
        anims = null;
        bgPic = null;
        bgPicIndex = -1;
        picQueue = new Vector(5);
        animQueue = new Vector();
        colorTable = null;
        menuTable = null;
        hitBoxes = null;
        intVars = null;
        boolVars = null;
        stringTable = null;
        optionTable = null;
        choiceLists = null;
        linePos = 0;
        currentLine = null;
        commandType = -1;
        labelIndex = -1;
        commandDone = true;
        tokenPos = 0;
        frameCounter = 0;
        inputEnabled = true;
        waitingInput = false;
        choiceIndex = 0;
        systemMenuIndex = 0;
        mode = MODE_INIT;
        backgroundColor = 0;
        charSpeed = 1;
        textColor = 0xFFFFFF;
        currentTextColor = 0xFFFFFF;
        savedTextColor = 0xFFFFFF;
        nameText = null;
        bodyText = null;
        textCharPos = 0;
        textCharCount = 0;
        pagePrefixLen = 0;
        scrollCharPos = 0;
        pageCharEnd = 0;
        pageCharStart = 0;
        savedCharPos = 0;
        savedCharCount = 0;
        textPaused = false;
        autoAdvance = false;
        textFinished = false;
        quitRequested = false;
        waitFrames = 0;
        dialogShown = false;
        menuIndex = 0;
        dialogTitle = null;
        dialogText = null;
        dialogImage = null;
        choiceListIndex = 0;
        choiceValue = 0;
        choiceTitle = null;
        choiceTexts = null;
        cancellable = false;
        scrollTop = 0;
        lastVisibleItem = -1;
        listMenuItems = null;
        listMenuFlags = null;
        listMenuIndex = null;
        listMenuWidth = 0;
        listMenuTop = 0;
        listMenuLast = -1;
        hitIndices = null;
        cursorX = 0;
        cursorY = 0;
        savedCursorX = 0;
        savedCursorY = 0;
        menuTop = 0;
        menuLast = -1;
        moveKey = 0;
        shaking = false;
        shakeStep = 0;
        effectId = -1;
        effectArg = 0;
        firstVolumeKey = true;
        savedVolume = 0;
        loading = false;

        int i = 0;
        int temp = 0;
        // The loop picks the entry with the most characters, the first one on ties, and only that
        // entry is then measured in pixels.
        maxTextWidth = systemMenu[0].length();
        for (i = 1; i < systemMenu.length; i++) {
            if (maxTextWidth < systemMenu[i].length()) {
                temp = i;
                maxTextWidth = systemMenu[i].length();
            }
        }
        maxTextWidth = measureText(systemMenu[temp]);
        condStack = new Vector(30);
        cursorAnim = null;
        arrowImages = new Image[2];
        talkBoxImage = null;
        menuImages = new Image[4];
        blinkCounter = 0;
        loadProgress = 0;
        picPos = new int[2];
        picMoveState = -1;
        this.engine = engine;
        screenWidth = width;
        screenHeight = height;
        // For a 208-pixel screen, textBoxTop is 208 - 58 = 150 and nameBoxTop is 150 - 20 = 130.
        textBoxTop = screenHeight - TEXT_BOX_SIZE;
        nameBoxTop = textBoxTop - 21 + 1;
        textAreaWidth = 144 > screenWidth - 8 ? screenWidth - 8 : 144;
        for (i = 0; i < STR_VAR_COUNT; i++) {
            strVars[i] = 0;
        }
        mode = MODE_INIT;
        // All images load in one try block, so if one fails the images after it stay null and only
        // the exception is printed.
        try {
            talkBoxImage = ScreenUtil.loadImage("talkbox.png", false);
            menuImages[0] = ScreenUtil.loadImage("menu0.png", false);
            menuImages[1] = ScreenUtil.loadImage("menu1.png", false);
            menuImages[2] = ScreenUtil.loadImage("menu2.png", false);
            menuImages[3] = ScreenUtil.loadImage("menu3.png", false);
            menuY = 0;
            // Buttons of the action menu are spaced by the width of this background image.
            menuItemWidth = menuImages[0].getWidth();
            objectImage = ScreenUtil.loadImage("object.png", false);
            cursorAnim = new Engine.Animation(1);
            cursorAnim.addStrip(ScreenUtil.loadImage("cur.png", false), 2);
            arrowImages[0] = ScreenUtil.loadImage("arrow0.png", false);
            arrowImages[1] = ScreenUtil.loadImage("arrow1.png", false);
        } catch (Exception ex) {
            System.out.println("load error " + ex);
        }
        return;
    }

    /**
     * Draws only the talk box image; the text inside it is drawn by the callers.
     */
    private void drawTalkBox(Graphics graphics) {
        graphics.drawImage(talkBoxImage, 0, textBoxTop, Graphics.TOP | Graphics.LEFT);
        return;
    }

    /**
     * Handles "ADD %n v" and "ADD In v": a '%' prefix adds to strVars[n], any other prefix adds to
     * intVars[n]; v is any evalInt operand, so "ADD I3 S1" adds register 1 to intVars[3].
     */
    private void addVariable() {
        String str2 = null;
        int i = 0;
        int j = 0;
        this.tokenPos = 0;
        // The first token is the command name and is skipped.
        nextToken(this.currentLine);
        str2 = nextToken(this.currentLine);
        if (str2.charAt(0) == '%') {
            i = Integer.parseInt(str2.substring(1));
            str2 = nextToken(this.currentLine);
            j = evalInt(str2);
            this.strVars[i] += j;
        } else {
            i = Integer.parseInt(str2.substring(1));
            str2 = nextToken(this.currentLine);
            j = evalInt(str2);
            this.intVars[i] += j;
        }
        this.commandDone = true;
        return;
    }

    /**
     * AK: lets the 0-key and left-soft-key shortcuts work again while a command waits.
     */
    private void enableInput() {
        this.inputEnabled = true;
        this.commandDone = true;
        return;
    }

    /**
     * Handles ASS: "ASS In v" stores an evalInt value, "ASS Bn b" an evalBool value such as 1, 0
     * or another Bm, and any other prefix writes strVars through evalInt.
     */
    private void setVariable() {
        String s2 = null;
        int i = 0;
        boolean j = false;
        this.tokenPos = 0;
        nextToken(this.currentLine);
        s2 = nextToken(this.currentLine);
        if (s2.charAt(0) == 'I') {
            i = Integer.parseInt(s2.substring(1));
            s2 = nextToken(this.currentLine);
            int j1 = evalInt(s2);
            this.intVars[i] = j1;
        } else if (s2.charAt(0) == 'B') {
            i = Integer.parseInt(s2.substring(1));
            s2 = nextToken(this.currentLine);
            j = evalBool(s2);
            this.boolVars[i] = j;
        } else {
            i = Integer.parseInt(s2.substring(1));
            s2 = nextToken(this.currentLine);
            int j1 = evalInt(s2);
            this.strVars[i] = j1;
        }
        this.commandDone = true;
        return;
    }

    /**
     * CA n: pushes labelIndex and linePos, which already points at the line after CA, so PE or RE
     * resumes there; calls may nest because each call pushes its own pair.
     */
    private void pushState() {
        int[] i = new int[2];
        i[0] = this.labelIndex;
        i[1] = this.linePos;
        this.callStack.addElement(i);
        this.tokenPos = 0;
        nextToken(this.currentLine);
        this.labelIndex = Integer.parseInt(nextToken(this.currentLine));
        // Label blocks are run from index 0, their PS line.
        this.linePos = 0;
        this.commandDone = true;
        return;
    }

    /**
     * CK: blocks the run-mode shortcuts until AK.
     */
    private void disableInput() {
        this.inputEnabled = false;
        this.commandDone = true;
        return;
    }

    /**
     * CS n: sets the fill colour, drops any background picture and clears autoAdvance, which stops
     * paint redrawing an auto-advanced text box.
     */
    private void setBackgroundColor() {
        this.tokenPos = 0;
        nextToken(this.currentLine);
        int i = Integer.parseInt(nextToken(this.currentLine));
        this.backgroundColor = this.colorTable[i];
        this.bgPic = null;
        this.bgPicIndex = -1;
        this.autoAdvance = false;
        this.commandDone = true;
        return;
    }

    /**
     * END leaves commandDone clear, so if mode were set back to MODE_RUN the END line would run
     * again.
     */
    private void enterPauseMode() {
        this.mode = MODE_PAUSE;
        return;
    }

    /**
     * FI does nothing but advance; it only marks a place in the script.
     */
    private void skipEndIf() {
        this.commandDone = true;
        return;
    }

    private void enterExitMode() {
        this.mode = MODE_EXIT;
        return;
    }

    /**
     * K never sets commandDone itself: it runs each frame doing nothing until onWaitKey stores the
     * key and sets the flag.
     */
    private void waitKey() {
        if (this.frameCounter == 0) {
        }
        return;
    }

    /**
     * G n: the next line fetched is index n of the current list, the main lines or the running
     * label block, never the other one.
     */
    private void gotoLine() {
        this.tokenPos = 0;
        nextToken(this.currentLine);
        this.linePos = Integer.parseInt(nextToken(this.currentLine));
        this.commandDone = true;
        return;
    }

    /**
     * HA k: removes every queue group for slot k, but the slot stays loaded; after a removal j
     * steps back by 7 so that the group moved into that place is checked too.
     */
    private void hideAnim() {
        this.tokenPos = 0;
        nextToken(this.currentLine);
        int i = Integer.parseInt(nextToken(this.currentLine));
        int j = 0;
        while (j < this.animQueue.size()) {
            if (((Integer) this.animQueue.elementAt(0 + j)).intValue() == i) {
                // Elements are removed from the highest index down so that the lower indexes of
                // the group stay valid.
                this.animQueue.removeElementAt(6 + j);
                this.animQueue.removeElementAt(5 + j);
                this.animQueue.removeElementAt(4 + j);
                this.animQueue.removeElementAt(3 + j);
                this.animQueue.removeElementAt(2 + j);
                this.animQueue.removeElementAt(j + 1);
                this.animQueue.removeElementAt(0 + j);
                j -= 7;
            }
            j += 7;
        }
        this.commandDone = true;
        return;
    }

    /**
     * HP i: removes every queue triple of slot i without freeing the slot; i = -1 empties the
     * whole queue.
     */
    private void hidePic() {
        this.tokenPos = 0;
        nextToken(this.currentLine);
        int i = Integer.parseInt(nextToken(this.currentLine));
        if (i != -1) {
            int j = 0;
            while (j < this.picQueue.size()) {
                if (((Integer) this.picQueue.elementAt(0 + j)).intValue() == i) {
                    this.picQueue.removeElementAt(2 + j);
                    this.picQueue.removeElementAt(j + 1);
                    this.picQueue.removeElementAt(0 + j);
                    j -= 3;
                }
                j += 3;
            }
            // Stops any slide, so that stepScript no longer waits on it.
            this.picMoveState = -1;
        } else
            this.picQueue.removeAllElements();
        this.commandDone = true;
        return;
    }

    private void ifCondition() {
        StringBuffer buffer = null;
        int t = this.currentLine.length();
        buffer = new StringBuffer();
        int u = 3;
        char c;
        while (u < t) {
            c = this.currentLine.charAt(u);
            if (c == ' ') {
                u += 1;
                // nextToken stops only at '\r', so the cut-out expression needs one at its end.
                buffer.append('\r');
                break;
            }
            buffer.append(c);
            u += 1;
        }
        // evalCondition resets tokenPos, which is safe here because the rest of this method scans
        // with its own index u.
        boolean j = evalCondition(buffer.toString());
        this.condStack.removeAllElements();
        System.gc();
        buffer.delete(0, buffer.length());
        while (u < t) {
            c = this.currentLine.charAt(u);
            if ((c < '0') || (c > '9')) break;
            buffer.append(c);
            u += 1;
        }
        int i = Integer.parseInt(buffer.toString());
        if (!j)
            this.linePos = i;
        this.commandDone = true;
        return;
    }

    /**
     * INV n: flips boolVars[n].
     */
    private void toggleBoolVar() {
        this.tokenPos = 0;
        nextToken(this.currentLine);
        int i = Integer.parseInt(nextToken(this.currentLine));
        this.boolVars[i] = !this.boolVars[i];
        this.commandDone = true;
        return;
    }

    /**
     * LA i "name" rows columns frames: releases the animation already in slot i before building
     * the new one; queue entries that name slot i then draw the new animation.
     */
    private void loadAnimSlot() {
        this.loading = true;
        this.tokenPos = 0;
        nextToken(this.currentLine);
        int i = Integer.parseInt(nextToken(this.currentLine));
        String s = readQuotedString(this.currentLine);
        byte j = Byte.parseByte(nextToken(this.currentLine));
        byte k = Byte.parseByte(nextToken(this.currentLine));
        byte z = Byte.parseByte(nextToken(this.currentLine));
        if (this.anims[i] != null) {
            this.anims[i].animation.release();
            this.anims[i] = null;
            System.gc();
        }
        this.anims[i] = new AnimSlot(s, j, k, z);
        this.commandDone = true;
        this.loading = false;
    }

    /**
     * LP i "name" sizes the slot from the image; LP i "name" x y w h stores an explicit offset and
     * size, which PicSlot.draw and the centring in paint then use.
     */
    private void loadPic() {
        this.loading = true;
        this.tokenPos = 0;
        nextToken(this.currentLine);
        int i = Integer.parseInt(nextToken(this.currentLine));
        String s = readQuotedString(this.currentLine);
        String j = nextToken(this.currentLine);
        // readQuotedString has already consumed the name, so a null token here means nothing
        // follows it.
        if (j == null)
            loadPicSlot(i, s);
        else
            loadPicSlotAt(i, s, Integer.parseInt(j), Integer.parseInt(nextToken(this.currentLine)), Integer.parseInt(nextToken(this.currentLine)), Integer.parseInt(nextToken(this.currentLine)));
        this.commandDone = true;
        this.loading = false;
    }

    /**
     * MIN mirrors ADD: '%n' subtracts from strVars, any other prefix from intVars, by an evalInt
     * operand.
     */
    private void subtractVariable() {
        String str = null;
        int i = 0;
        int j = 0;
        this.tokenPos = 0;
        nextToken(this.currentLine);
        str = nextToken(this.currentLine);
        if (str.charAt(0) == '%') {
            i = Integer.parseInt(str.substring(1));
            str = nextToken(this.currentLine);
            j = evalInt(str);
            this.strVars[i] -= j;
        } else {
            i = Integer.parseInt(str.substring(1));
            str = nextToken(this.currentLine);
            j = evalInt(str);
            this.intVars[i] -= j;
        }
        this.commandDone = true;
        return;
    }

    /**
     * Handles PL id n. When id is 0 or more and n is not 0, it starts the effect through
     * engine.soundPlayer, passing any negative n as -1. Both values are kept so that replayEffect
     * and saved games can start it again. Otherwise it only advances.
     */
    private void playEffect() {
        int i = 0;
        int j = 0;
        this.tokenPos = 0;
        nextToken(this.currentLine);
        i = Integer.parseInt(nextToken(this.currentLine));
        j = Integer.parseInt(nextToken(this.currentLine));
        if ((i >= 0) && (j != 0)) {
            if (j < 0)
                j = -1;
            this.effectId = i;
            this.effectArg = j;
            this.engine.soundPlayer.open(i, j);
            this.commandDone = true;
        } else {
            this.commandDone = true;
        }
        return;
    }

    /**
     * PO n v: removes every occurrence of v from choice list n; k steps back after each removal so
     * that the element shifted into place is tested too.
     */
    private void removeChoice() {
        int i = 0;
        int j = 0;
        this.tokenPos = 0;
        nextToken(this.currentLine);
        i = Integer.parseInt(nextToken(this.currentLine));
        j = Integer.parseInt(nextToken(this.currentLine));
        int k = 0;
        while (k < this.choiceLists[i].size()) {
            if (j == ((Integer) this.choiceLists[i].elementAt(0 + k)).intValue()) {
                this.choiceLists[i].removeElementAt(0 + k);
                k -= 1;
            }
            k += 1;
        }
        this.commandDone = true;
        return;
    }

    /**
     * PE, the last entry of a label block, pops the frame pushed by CA and continues after the
     * calling line; callStack must not be empty.
     */
    private void popStateSimple() {
        int h = this.callStack.size();
        int[] i = (int[]) this.callStack.elementAt(h - 1);
        this.callStack.removeElementAt(h - 1);
        this.labelIndex = i[0];
        this.linePos = i[1];
        this.commandDone = true;
        return;
    }

    /**
     * PS starts every label block and only advances.
     */
    private void skipLabelStart() {
        this.commandDone = true;
        return;
    }

    /**
     * PU n v: appends v even when it is already in the list; the order of appends is the order S
     * and the browser show.
     */
    private void addChoice() {
        int i = 0;
        int j = 0;
        this.tokenPos = 0;
        nextToken(this.currentLine);
        i = Integer.parseInt(nextToken(this.currentLine));
        j = Integer.parseInt(nextToken(this.currentLine));
        this.choiceLists[i].addElement(new Integer(j));
        this.commandDone = true;
        return;
    }

    /**
     * R: clears the background, both queues and every picture and animation slot.
     */
    private void resetAll() {
        this.bgPic = null;
        this.bgPicIndex = -1;
        if (this.picQueue != null)
            this.picQueue.removeAllElements();
        clearPics();
        if (this.animQueue != null)
            this.animQueue.removeAllElements();
        clearAnims();
        this.commandDone = true;
        return;
    }

    /**
     * R2: clears the animation queue and frees every animation slot, leaving pictures as they are.
     */
    private void clearAllAnims() {
        if (this.animQueue != null)
            this.animQueue.removeAllElements();
        clearAnims();
        this.commandDone = true;
        return;
    }

    /**
     * R1: clears the background and picture queue and frees every picture slot, which also empties
     * the image cache.
     */
    private void clearScreen() {
        this.bgPic = null;
        this.bgPicIndex = -1;
        if (this.picQueue != null)
            this.picQueue.removeAllElements();
        clearPics();
        this.commandDone = true;
        return;
    }

    /**
     * RA k: removes slot k's queue groups, drops its image from the cache and releases the
     * animation; exceptions are caught and ignored.
     */
    private void removeAnimSlot() {
        try {
            this.tokenPos = 0;
            nextToken(this.currentLine);
            int i = Integer.parseInt(nextToken(this.currentLine));
            int j = 0;
            while (j < this.animQueue.size()) {
                if (((Integer) this.animQueue.elementAt(0 + j)).intValue() == i) {
                    this.animQueue.removeElementAt(6 + j);
                    this.animQueue.removeElementAt(5 + j);
                    this.animQueue.removeElementAt(4 + j);
                    this.animQueue.removeElementAt(3 + j);
                    this.animQueue.removeElementAt(2 + j);
                    this.animQueue.removeElementAt(j + 1);
                    this.animQueue.removeElementAt(0 + j);
                    j -= 7;
                }
                j += 7;
            }
            if (this.anims[i] != null) {
                Engine.ImageCache.removeImage(this.anims[i].imageName);
                this.anims[i].animation.release();
                this.anims[i] = null;
            }
            System.gc();
            this.commandDone = true;
        } catch (Exception ex) {
        }
        return;
    }

    /**
     * RP i: like HP for slot i, but it also clears the background when that slot is the background
     * and frees the slot and its cached image.
     */
    private void removePic() {
        try {
            this.tokenPos = 0;
            nextToken(this.currentLine);
            int i = Integer.parseInt(nextToken(this.currentLine));
            if (i == this.bgPicIndex) {
                this.bgPic = null;
                this.bgPicIndex = -1;
            }
            int j = 0;
            while (j < this.picQueue.size()) {
                if (((Integer) this.picQueue.elementAt(0 + j)).intValue() == i) {
                    this.picQueue.removeElementAt(2 + j);
                    this.picQueue.removeElementAt(j + 1);
                    this.picQueue.removeElementAt(0 + j);
                    j -= 3;
                }
                j += 3;
            }
            if (this.pics[i] != null) {
                Engine.ImageCache.removeImage(this.pics[i].picName);
                this.pics[i].picImage = null;
                this.pics[i] = null;
            }
            System.gc();
            this.commandDone = true;
        } catch (Exception ex) {
        }
        return;
    }

    /**
     * RE pops the frame pushed by CA, in the same way as PE.
     */
    private void popState() {
        int h = this.callStack.size();
        int[] i = (int[]) this.callStack.elementAt(h - 1);
        this.callStack.removeElementAt(h - 1);
        this.labelIndex = i[0];
        this.linePos = i[1];
        this.commandDone = true;
        return;
    }

    /**
     * B i: uses loaded slot i as the background; an unloaded slot prints a message and keeps the
     * current background. It also clears autoAdvance, as CS does.
     */
    private void showPicBackground() {
        this.autoAdvance = false;
        this.tokenPos = 0;
        nextToken(this.currentLine);
        int i = Integer.parseInt(nextToken(this.currentLine));
        if ((this.pics[i] == null) || (this.pics[i].picImage == null)) {
            System.out.println("script setBackGround error.");
            System.out.println("unLoaded picture variable found.");
        } else {
            this.bgPic = this.pics[i];
            this.bgPicIndex = i;
        }
        this.commandDone = true;
        return;
    }

    /**
     * SK: paint runs through shakeOffsets from the first pair and stops the shake by itself.
     */
    private void startShake() {
        this.shaking = true;
        this.shakeStep = 0;
        this.commandDone = true;
        return;
    }

    /**
     * A x y k c: queues slot k at (x, y) with c repeats, starting from its first frame; when a
     * fifth token follows, the token after it gives the pause frames, otherwise the pause is -1.
     */
    private void showAnim() {
        this.tokenPos = 0;
        nextToken(this.currentLine);
        int i = Integer.parseInt(nextToken(this.currentLine));
        int j = Integer.parseInt(nextToken(this.currentLine));
        int k = Integer.parseInt(nextToken(this.currentLine));
        int z = Integer.parseInt(nextToken(this.currentLine));
        if (this.anims[k] == null) {
            System.out.println("script _showAni error.");
            System.out.println("unLoaded animate variable found.");
        } else {
            this.anims[k].animation.reset();
            this.animQueue.addElement(new Integer(k));
            this.animQueue.addElement(new Integer(i));
            this.animQueue.addElement(new Integer(j));
            this.animQueue.addElement(new Integer(z));
            this.animQueue.addElement(new Integer(z));
            // This check consumes a token, so the pause value is read from the token that follows
            // it.
            if (nextToken(this.currentLine) == null) {
                this.animQueue.addElement(new Integer(-1));
                this.animQueue.addElement(new Integer(-1));
            } else {
                int ac = Integer.parseInt(nextToken(this.currentLine));
                this.animQueue.addElement(new Integer(ac));
                this.animQueue.addElement(new Integer(ac));
            }
        }
        this.commandDone = true;
        return;
    }

    /**
     * AS n [C] "title" then n quoted items: reads its arguments on the first frame only and waits;
     * FIRE ends it with the 0-based selection in regs[3].
     */
    private void showItemList() {
        int i = 0;
        if (this.frameCounter != 0) return;
        this.tokenPos = 0;
        nextToken(this.currentLine);
        i = Integer.parseInt(nextToken(this.currentLine));
        // The position is remembered so that the token can be read again when it is not "C".
        int j = this.tokenPos;
        if (nextToken(this.currentLine).compareTo("C") == 0)
            this.cancellable = true;
        else {
            this.cancellable = false;
            this.tokenPos = j;
        }
        this.choiceTitle = readQuotedString(this.currentLine);
        this.choiceTexts = new String[i];
        int k = 0;
        while (k < i) {
            this.choiceTexts[k] = readQuotedString(this.currentLine);
            k += 1;
        }
        this.regs[3] = 0;
        this.scrollTop = 0;
        this.lastVisibleItem = -1;
        this.waitingInput = true;
        return;
    }

    /**
     * Handles L n followed by n triples: visible flag, marked flag, text. Only visible entries are
     * listed. listMenuIndex keeps each entry's position among all n, and FIRE stores that position
     * in regs[2], so hidden entries do not renumber the rest. A marked entry gets a red dot and a
     * wider box. The width is four 12-pixel characters, 48, capped at the screen width.
     */
    private void showListMenu() {
        int j = 0;
        int k = 0;
        if (this.frameCounter != 0) return;
        this.tokenPos = 0;
        nextToken(this.currentLine);
        int i = Integer.parseInt(nextToken(this.currentLine));
        // first pass: count the visible entries
        for (k = 0; k < i; k += 1) {
            if (evalBool(nextToken(this.currentLine))) j += 1;
            evalBool(nextToken(this.currentLine));
            readQuotedString(this.currentLine);
        }
        this.tokenPos = 0;
        nextToken(this.currentLine);
        nextToken(this.currentLine);
        this.listMenuItems = new String[j];
        this.listMenuFlags = new boolean[j];
        this.listMenuIndex = new int[j];
        k = 0;
        this.listMenuWidth = 4 * 12;
        for (int mm = 0; mm < i; mm += 1) {
            if (evalBool(nextToken(this.currentLine))) {
                this.listMenuFlags[k] = evalBool(nextToken(this.currentLine));
                this.listMenuItems[k] = readQuotedString(this.currentLine);
                this.listMenuIndex[k] = mm;
                measureText(this.listMenuItems[k]);
                k += 1;
            } else {
                nextToken(this.currentLine);
                readQuotedString(this.currentLine);
            }
        }
        this.regs[2] = 0;
        this.listMenuTop = 0;
        this.listMenuLast = -1;
        if (this.listMenuWidth > screenWidth) {
            this.listMenuWidth = screenWidth;
        }
        this.waitingInput = true;
        return;
    }

    /**
     * M n: selects menu row n and waits with regs[0] as the button position.
     */
    private void showActionMenu() {
        if (this.frameCounter != 0) return;
        this.tokenPos = 0;
        nextToken(this.currentLine);
        this.menuIndex = Integer.parseInt(nextToken(this.currentLine));
        this.regs[0] = 0;
        this.waitingInput = true;
        return;
    }

    /**
     * MO n h1 ... hn: reads the hit box list on the first frame; each later frame moves the cursor
     * by the held key.
     */
    private void showCursor() {
        if (this.frameCounter != 0) {
            moveCursor();
            return;
        }
        this.tokenPos = 0;
        nextToken(this.currentLine);
        int i = Integer.parseInt(nextToken(this.currentLine));
        this.hitIndices = null;
        this.hitIndices = new int[i];
        int j = 0;
        while (j < i) {
            this.hitIndices[j] = Integer.parseInt(nextToken(this.currentLine));
            j++;
        }
        this.regs[4] = 0;
        // A saved position is reused only when both coordinates are non-zero.
        if ((this.savedCursorX == 0) || (this.savedCursorY == 0)) {
            this.cursorX = this.screenWidth / 2;
            this.cursorY = (this.textBoxTop / 2);
        } else {
            this.cursorX = this.savedCursorX;
            this.cursorY = this.savedCursorY;
        }
        this.moveKey = 0;
        this.waitingInput = true;
        return;
    }

    /**
     * O n: shows option n as a dialog; any key pressed after the first draw closes it.
     */
    private void showObjectDialog() {
        if (this.frameCounter != 0) return;
        this.tokenPos = 0;
        // The dialog starts at its first page, and the text counters are saved before drawDialog
        // overwrites them.
        clearTextPos();
        saveTextPos();
        System.out.println("index=" + this.textCharPos + " num" + this.textCharCount);
        nextToken(this.currentLine);
        int i = Integer.parseInt(nextToken(this.currentLine));
        loadDialog(i);
        this.dialogShown = false;
        this.waitingInput = true;
        return;
    }

    /**
     * P i shows slot i with a slide; P x y i places it with x and y from evalInt, where -1 and -2
     * pick centred and aligned positions in paint. Showing the slot already in front changes
     * nothing.
     */
    private void showPic() {
        this.tokenPos = 0;
        nextToken(this.currentLine);
        String s = nextToken(this.currentLine);
        String r = nextToken(this.currentLine);
        int i = 0;
        int u = -1;
        int n = -1;
        if (r != null) {
            u = evalInt(s);
            n = evalInt(r);
            System.out.println("_showPic:x=" + u + " y=" + n);
            i = Integer.parseInt(nextToken(this.currentLine));
        } else {
            u = -1;
            n = -1;
            i = Integer.parseInt(s);
        }
        if (this.pics[i] != null) {
            // Only two pictures are kept: any triple behind the front one is dropped before a new
            // one is inserted.
            if (this.picQueue.size() > 3)
                try {
                    this.picQueue.removeElementAt(3);
                    this.picQueue.removeElementAt(3);
                    this.picQueue.removeElementAt(3);
                } catch (Exception ex) {
                    System.out.println("_showPic:" + ex + "size=" + this.picQueue.size());
                }
            if (this.picQueue.size() != 0) {
                int w = ((Integer) this.picQueue.elementAt(0)).intValue();
                if (w != i) {
                    this.picQueue.insertElementAt(new Integer(i), 0);
                    this.picQueue.insertElementAt(new Integer(u), 1);
                    this.picQueue.insertElementAt(new Integer(n), 2);
                    // The previous picture starts its slide-out from its centred x, and the new
                    // one starts just off the right edge.
                    this.picPos[1] = ((this.screenWidth - this.pics[w].picWidth) / 2);
                    this.picPos[0] = this.screenWidth;
                    this.picY = 0;
                    this.picMoveState = 0;
                }
            } else {
                this.picQueue.addElement(new Integer(i));
                this.picQueue.addElement(new Integer(u));
                this.picQueue.addElement(new Integer(n));
                // With nothing shown before, both positions start off screen and only the new
                // picture slides in.
                this.picPos[0] = this.screenWidth;
                this.picPos[1] = this.screenWidth;
                this.picY = 0;
                this.picMoveState = 0;
            }
        }
        this.commandDone = true;
        return;
    }

    /**
     * S n: shows the first entry of choice list n, which must not be empty; it sets no
     * waitingInput, so the run-mode shortcuts stay off while it runs.
     */
    private void showChoiceList() {
        if (this.frameCounter != 0) return;
        this.tokenPos = 0;
        saveTextPos();
        nextToken(this.currentLine);
        this.choiceListIndex = Integer.parseInt(nextToken(this.currentLine));
        this.choiceValue = ((Integer) this.choiceLists[this.choiceListIndex].elementAt(0)).intValue();
        this.regs[1] = 0;
        // Values outside optionTable are kept in choiceValue but show no dialog.
        if ((this.choiceValue >= 0) && (this.choiceValue < this.optionTable.length))
            loadDialog(this.choiceValue);
        return;
    }

    /**
     * T "name" "text" [x]: the first frame reads the arguments and resets the page state; later
     * frames reveal one character each charSpeed frames, and once all are shown the command ends
     * by itself with autoAdvance or waits for FIRE without it.
     */
    private void typewriterText() {
        int i = 0;
        if (this.frameCounter == 0) {
            this.tokenPos = 0;
            nextToken(this.currentLine);
            this.textCharCount = 0;
            this.textPaused = false;
            this.textFinished = false;
            this.pagePrefixLen = 0;
            this.currentTextColor = this.textColor;
            this.nameText = readQuotedString(this.currentLine);
            this.bodyText = readQuotedString(this.currentLine);
            // Any third token sets autoAdvance; its value is not read.
            String s = nextToken(this.currentLine);
            if (s == null)
                this.autoAdvance = false;
            else
                this.autoAdvance = true;
        } else if (this.textPaused) {
            this.waitingInput = true;
        } else {
            i = textLength(this.bodyText);
            if (this.textCharCount < i) {
                // With charSpeed 2, characters appear on frames 2, 4, 6 and so on; frame 0 reveals
                // none.
                if (this.frameCounter % this.charSpeed == 0)
                    this.textCharCount += 1;
            } else {
                this.textFinished = true;
                if (this.autoAdvance)
                    this.commandDone = true;
                else
                    this.waitingInput = true;
            }
        }
        return;
    }

    /**
     * START only advances.
     */
    private void skipStart() {
        this.commandDone = true;
        return;
    }

    /**
     * Q only advances.
     */
    private void skipQ() {
        this.commandDone = true;
        return;
    }

    /**
     * ST: closes the sound and forgets the effect, so neither replayEffect nor a saved game
     * restarts it.
     */
    private void clearEffect() {
        this.engine.soundPlayer.close();
        this.effectId = -1;
        this.commandDone = true;
        return;
    }

    /**
     * UK: stops the shake at once, leaving any offset already applied until the next paint undoes
     * it.
     */
    private void stopShake() {
        this.shaking = false;
        this.commandDone = true;
        return;
    }

    /**
     * W n: parses n on the first frame and ends once frameCounter reaches n; W 10 sets the flag on
     * its eleventh run, so the next line runs one frame later, and W 0 ends at once.
     */
    private void setWaitFrames() {
        if (this.frameCounter == 0) {
            this.tokenPos = 0;
            nextToken(this.currentLine);
            this.waitFrames = Integer.parseInt(nextToken(this.currentLine));
            if (this.waitFrames <= 0)
                this.commandDone = true;
        } else if (this.frameCounter >= this.waitFrames) {
            this.commandDone = true;
        }
    }

    /**
     * Widths used for wrapping and centring: 8 for a normal or ideographic space, 12 for any
     * character above U+0100, and the font's width for the rest.
     */
    private int charWidth(char c) {
        if ((c == ' ') || (c == '\u3000')) return 8;
        if (c > '\u0100') return 12;
        return Engine.GameCanvas.FONT.charWidth(c);
    }

    /**
     * Sets commandType from the first token of currentLine; when no name matches, commandType
     * keeps its previous value.
     */
    private void fetchCommand() {
        if (this.currentLine == null) return;
        this.tokenPos = 0;
        String s = nextToken(this.currentLine);
        for (byte n = 0; n < COMMAND_COUNT; n++) {
            if (s.compareTo(commandNames[n]) != 0) continue;
            this.commandType = n;
            break;
        }
        return;
    }

    /**
     * Maps "!", "&&", "||", "(" and ")" to their TOKEN_ codes and every other word to -1.
     */
    int tokenIndex(String token) {
        int i = 1;
        while (i < 6) {
            if (token.compareTo(this.condTokens[i]) == 0)
                return i;
            i += 1;
        }
        return -1;
    }

    /**
     * Draws AS: a title panel from the top down to 54 pixels above the bottom and an item panel in
     * those 54 pixels. On a 208-pixel screen the rows start at 159, 174 and 189, and a row must
     * end 3 pixels above the bottom, so three items fit and lastVisibleItem becomes 2.
     */
    private void drawItemList(Graphics graphics) {
        int j = countLines(this.choiceTitle, TEXT_WIDTH);
        int h = this.screenHeight - 12 - 42;
        ScreenUtil.drawButton(graphics, 0, 0, this.screenWidth, h);
        graphics.setColor(255, 255, 255);
        int z = 0;
        // drawWrapped moves textCharPos and textCharCount, so they are saved here and restored
        // after the title has been drawn in full.
        int m = this.textCharPos;
        int n = this.textCharCount;
        this.textCharPos = 0;
        this.textCharCount = textLength(this.choiceTitle);
        int i = 0;
        while (i < j) {
            z = drawWrapped(graphics, this.choiceTitle, z, 5, 5 + i * 15, TEXT_WIDTH);
            i += 1;
        }
        this.textCharCount = n;
        this.textCharPos = m;
        int itemCount = this.choiceTexts.length;
        int listHeight = this.screenHeight - h;
        int x = 0;
        int bt = h;
        ScreenUtil.drawButton(graphics, x, bt, this.screenWidth, listHeight);
        int ct = 15;
        int cw = this.screenWidth - 6 - 2;
        int cx = x + 4;
        // The highlight bar follows regs[3] relative to the first shown item.
        int cy = bt + 4 + (this.regs[3] - this.scrollTop) * ct;
        graphics.setColor(153, 153, 153);
        graphics.fillRect(cx, cy, cw, ct);
        graphics.setColor(255, 255, 255);
        int i3 = this.scrollTop;
        while (i3 < itemCount) {
            // An item is drawn only when its 13-pixel row ends 3 pixels above the screen bottom;
            // the first row that does not fit fixes lastVisibleItem.
            if (bt + 5 + (i3 - this.scrollTop) * 15 + 13 < this.screenHeight - 3) {
                drawText(graphics, (i3 + 1) + "." + this.choiceTexts[i3], x + 5, bt + 5 + (i3 - this.scrollTop) * 15,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                if (this.lastVisibleItem < 0) this.lastVisibleItem = (i3 - 1);
                break;
            }
            i3++;
        }
        // The up arrow shows once the list has scrolled; the down arrow shows while items remain
        // below the last visible one.
        if (this.scrollTop > 0)
            Engine.Sprite.drawClipped(graphics, this.arrowImages[1], this.screenWidth - 10, h + 2, 0, 0, 8, 8);
        if ((this.lastVisibleItem > 0) && (this.lastVisibleItem < itemCount - 1))
            Engine.Sprite.drawClipped(graphics, this.arrowImages[1], this.screenWidth - 10, this.screenHeight - 10, 0,
                    8, 8, 8);
        return;
    }

    /**
     * Stacks the visible entries from y = 3, 23 pixels apart, while they end above the talk box.
     * listMenuLast is set on the first draw that runs out of room.
     */
    private void drawListMenu(Graphics graphics) {
        if (this.listMenuItems == null && this.listMenuItems.length > 0) return;
        // Each entry box is 21 pixels high, and rows are placed 23 pixels apart from y = 3. With
        // textBoxTop 150, row 5 ends at 3 + 115 + 21 = 139 and row 6 would end at 162, so six rows
        // fit.
        int itemHeight = 13 + 4 + 4;
        int itemWidth = this.listMenuWidth + 4 + 4;
        int itemLeftX = (this.screenWidth - itemWidth) / 2;
        int itemX = 3;
        int itemY = 0;

        int k = this.listMenuItems.length;
        // Pairs of border-and-text colour and fill colour: the first pair for the selected row,
        // the second for the rest.
        int[][] colorScheme = {{8519680, 16777215}, {4079166, 10000536}};
        int i = this.listMenuTop;
        while (i < k) {
            if (itemX + (i - this.listMenuTop) * (itemHeight + 2) + itemHeight < this.textBoxTop) {
                if (this.regs[2] == i) {
                    itemY = 0;
                } else
                    itemY = 1;
                // Flagged entries are 8 pixels wider, re-centred, to make room for the red dot.
                if (this.listMenuFlags[i]) {
                    itemWidth = this.listMenuWidth + 4 + 4 + 8;
                    itemLeftX = (this.screenWidth - itemWidth) / 2;
                } else {
                    itemWidth = this.listMenuWidth + 4 + 4;
                    itemLeftX = (this.screenWidth - itemWidth) / 2;
                }
                graphics.setColor(colorScheme[itemY][1]);
                graphics.fillRect(itemLeftX, itemX + (i - this.listMenuTop) * (itemHeight + 2), itemWidth, itemHeight);
                graphics.setColor(colorScheme[itemY][0]);
                graphics.drawRect(itemLeftX, itemX + (i - this.listMenuTop) * (itemHeight + 2), itemWidth, itemHeight);
                graphics.drawRect(itemLeftX + 1, itemX + (i - this.listMenuTop) * (itemHeight + 2) + 1,
                        itemWidth - 2, itemHeight - 2);
                drawText(graphics, this.listMenuItems[i], this.screenWidth / 2, itemX + (i - this.listMenuTop)
                        * (itemHeight + 2) + 4, Graphics.TOP | Graphics.HCENTER);
                if (this.listMenuFlags[i]) {
                    graphics.setColor(255, 0, 0);
                    graphics.fillArc(itemLeftX + 3, itemX + (i - this.listMenuTop) * (itemHeight + 2) + 4 + 2,
                            6, 6, 0, 360);
                }
                // The talk box and prompt are drawn after each row, so the last row drawn leaves
                // them on top.
                drawTalkBox(graphics);
                graphics.setColor(this.textColor);
                drawText(graphics, "请选择.", 5, this.textBoxTop + 5, Graphics.TOP | Graphics.LEFT);
                i++;
                continue;
            }
            // listMenuLast is fixed on the first draw that runs out of room and from then on only
            // the key handler moves it.
            if (this.listMenuLast < 0)
                this.listMenuLast = (i - 1);
            break;
        }
        // The arrows sit to the right of the last drawn box: the up arrow beside the first row,
        // the down arrow beside the last visible row.
        if (this.listMenuTop > 0)
            Engine.Sprite.drawClipped(graphics, this.arrowImages[1], itemLeftX + itemWidth + 4, itemX
                    + itemHeight / 2 - 4, 0, 0, 8, 8);
        if ((this.listMenuLast > 0) && (this.listMenuLast < k - 1))
            Engine.Sprite.drawClipped(graphics, this.arrowImages[1], itemLeftX + itemWidth + 4, itemX
                    + (this.listMenuLast - this.listMenuTop) * (itemHeight + 2) + itemHeight
                    / 2 - 4, 0, 8, 8, 8);
        return;
    }

    /**
     * Draws the M buttons. The menu type in menuTable column 0 gives the count: 0 shows 2 buttons,
     * 1 shows 3, and 2, 3 and 4 show that many. The icon cells used are 0 and 2 for type 0, 0 to 2
     * for type 1, 0 and 1 for type 2, 1 to 3 for type 3 and 0 to 3 for type 4.
     */
    private void drawActionMenu(Graphics graphics) {
        int j = 0;
        int k = 2;
        int m = 0;
        if (this.menuTable[this.menuIndex][0] == 0)
            m = 2;
        else if (this.menuTable[this.menuIndex][0] == 1)
            m = 3;
        else
            m = this.menuTable[this.menuIndex][0];
        // Centres the row: with 40-pixel buttons, three buttons and a 176-pixel screen, menuX is
        // (176 - 120) / 2 = 28.
        this.menuX = ((this.screenWidth - this.menuItemWidth * m) / 2);
        System.out.println("m_nMenuPara=" + this.menuTable[this.menuIndex][0]);
        int i;
        switch (this.menuTable[this.menuIndex][0]) {
            case 0:
                for (i = 0; i < 2; i++) {
                    int fd = 0;
                    // For type 0 the second button uses icon cell 2 instead of 1.
                    if (i == 1) fd = 1;
                    if (this.regs[0] == i) {
                        graphics.drawImage(this.menuImages[0], this.menuX + i * this.menuItemWidth, this.menuY,
                                Graphics.TOP | Graphics.LEFT);
                        Engine.Sprite.drawClipped(graphics, this.menuImages[1], this.menuX + i * this.menuItemWidth + 3,
                                this.menuY + 2, (i + fd) * 28, 0, 28, 14);
                    } else {
                        graphics.drawImage(this.menuImages[0], this.menuX + i * this.menuItemWidth, this.menuY - 5,
                                Graphics.TOP | Graphics.LEFT);
                        Engine.Sprite.drawClipped(graphics, this.menuImages[1], this.menuX + i * this.menuItemWidth + 3,
                                this.menuY, (i + fd) * 28, 0, 28, 14);
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
                // Type 3 skips icon cell 0 and type 1 uses cells 0 to 2; j shifts the icon so that
                // regs[0] still counts from 0.
                if (this.menuTable[this.menuIndex][0] == 3) {
                    j = 1;
                    k = 4;
                }
                if (this.menuTable[this.menuIndex][0] == 1) {
                    j = 0;
                    k = 3;
                }
                for (i = j; i < k; i++)
                    if (this.regs[0] == i - j) {
                        graphics.drawImage(this.menuImages[0], this.menuX + (i - j) * this.menuItemWidth, this.menuY,
                                Graphics.TOP | Graphics.LEFT);
                        Engine.Sprite.drawClipped(graphics, this.menuImages[1], this.menuX + (i - j) * this.menuItemWidth + 3,
                                this.menuY + 4, i * 28, 0, 28, 14);
                    } else {
                        graphics.drawImage(this.menuImages[0], this.menuX + (i - j) * this.menuItemWidth, this.menuY - 5,
                                Graphics.TOP | Graphics.LEFT);
                        Engine.Sprite.drawClipped(graphics, this.menuImages[1], this.menuX + (i - j) * this.menuItemWidth + 3,
                                this.menuY, i * 28, 0, 28, 14);
                    }
                break;
            case 4:
                for (i = 0; i < 4; i++)
                    if (this.regs[0] == i) {
                        graphics.drawImage(this.menuImages[0], this.menuX + i * this.menuItemWidth, this.menuY,
                                Graphics.TOP | Graphics.LEFT);
                        Engine.Sprite.drawClipped(graphics, this.menuImages[1], this.menuX + i * this.menuItemWidth + 3,
                                this.menuY + 2, i * 28, 0, 28, 14);
                    } else {
                        graphics.drawImage(this.menuImages[0], this.menuX + i * this.menuItemWidth, this.menuY - 5,
                                Graphics.TOP | Graphics.LEFT);
                        Engine.Sprite.drawClipped(graphics, this.menuImages[1], this.menuX + i * this.menuItemWidth + 3,
                                this.menuY, i * 28, 0, 28, 14);
                    }
                break;
            default:
                break;
        }
        drawTalkBox(graphics);
        graphics.setColor(this.textColor);
        drawText(graphics, "请选择要执行的操作.", 5, this.textBoxTop + 5, Graphics.TOP | Graphics.LEFT);
        return;
    }

    /**
     * Draws one button at the top-left with icon cell row on it; MO uses cell 0 and dialogs cell
     * 3.
     */
    public void drawMenuRow(Graphics g, int row) {
        g.drawImage(this.menuImages[0], 0, -5, Graphics.TOP | Graphics.LEFT);
        Engine.Sprite.drawClipped(g, this.menuImages[1], 2, 0, row * 28, 0, 28, 14);
    }

    /**
     * Draws MO: the icon button, the cursor animation and the prompt; the animation advances only
     * while the cursor is inside one of the listed hit boxes.
     */
    private void drawCursor(Graphics graphics) {
        boolean f = false;
        drawMenuRow(graphics, 0);
        this.cursorAnim.draw(graphics, this.cursorX, this.cursorY);
        int i = 0;
        while (i < this.hitIndices.length) {
            f = false;
            if (hitTest(this.cursorX, this.cursorY, this.hitBoxes[this.hitIndices[i]])) {
                this.cursorAnim.advance();
                f = true;
                break;
            }
            i++;
        }
        if (!f)
            this.cursorAnim.setFrameIndex(0);
        drawTalkBox(graphics);
        graphics.setColor(this.textColor);
        drawText(graphics, "请选择要调查的物品.", 5, this.textBoxTop + 5, Graphics.TOP | Graphics.LEFT);
        return;
    }

    /**
     * Draws an option: the frame centred above the talk box, the title in yellow centred in the
     * frame, a page of text in the talk box, the option picture centred in an 86 by 44 area at
     * (17, 28) within the frame, and left and right arrows when showArrows is set.
     */
    private void drawDialog(Graphics g, boolean showArrows) {
        int x = (this.screenWidth - this.objectImage.getWidth()) / 2;
        int y = (screenHeight - (screenHeight - textBoxTop) - objectImage.getHeight()) / 2;
        int s = this.scrollCharPos;
        drawMenuRow(g, 3);
        g.drawImage(this.objectImage, x, y, Graphics.TOP | Graphics.LEFT);
        if ((this.dialogTitle != null) && (this.dialogTitle.length() > 0)) {
            g.setColor(255, 255, 0);
            drawText(g, this.dialogTitle,
                    x + (this.objectImage.getWidth() - measureText(this.dialogTitle)) / 2, y + 5,
                    Graphics.TOP | Graphics.LEFT);
        }
        drawTalkBox(g);
        if ((this.dialogText != null) && (this.dialogText.length() > 0)) {
            g.setColor(255, 255, 255);
            // Drawing starts at scrollCharPos so that DOWN pages through long text.
            this.textCharPos = s;
            this.textCharCount = textLength(this.dialogText);
            int i = 0;
            while (i < textLines) {
                s = drawWrapped(g, this.dialogText, s, 5, textBoxTop + 15 * i + 5, TEXT_WIDTH);
                i++;
            }
        }
        // Records where this page stopped; the "more" arrow is drawn only while characters remain
        // after it.
        if (this.textCharCount - s >= 0) {
            this.pageCharEnd = this.textCharCount;
            this.pageCharStart = s;
            if (this.textCharCount - s > 0)
                Engine.Sprite.drawClipped(g, this.arrowImages[0], this.screenWidth / 2 - 4, this.screenHeight - 7, 16, 0, 7, 8);
        }
        if (this.dialogImage != null)
            g.drawImage(this.dialogImage, x + 17 + (86 - this.dialogImage.getWidth()) / 2, y
                    + 28 + (44 - this.dialogImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        int leftX = 7 + x + 2;
        int rightX = 102 + x;
        int arrowY = 34 + y + 10;

        if (showArrows) {
            Engine.Sprite.drawClipped(g, this.arrowImages[0], leftX, arrowY, 0, 0, 8, 8);
            Engine.Sprite.drawClipped(g, this.arrowImages[0], rightX, arrowY, 8, 0, 8, 8);
        }
        this.dialogShown = true;
        return;
    }

    /**
     * Draws without a shadow; the shadowed text comes from drawWrapped.
     */
    private void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws the system menu box centred on screen; with five rows its height is 13 × 5 + 2 × 6 + 6
     * = 83 pixels, and the highlight bar is 15 pixels high at the selected row relative to
     * menuTop.
     */
    private void drawSystemMenu(Graphics g) {
        int visibleCount = visibleItems;
        if (systemMenu.length < visibleItems) {
            visibleCount = systemMenu.length;
        }

        int menuBoxHeight = 13 * visibleCount + 2 * (visibleCount + 1) + 6;
        int menuBoxWidth = maxTextWidth + 4 + 6;
        int menuBoxX = (screenWidth - menuBoxWidth) / 2;
        int menuBoxY = (screenHeight - menuBoxHeight) / 2;
        ScreenUtil.drawButton(g, menuBoxX, menuBoxY, menuBoxWidth, menuBoxHeight);

        int itemHeight = 15;
        int highlightWidth = maxTextWidth + 2;
        int highlightX = menuBoxX + 4;
        int highlightY = menuBoxY + 4 + (systemMenuIndex - menuTop) * itemHeight;
        // The highlight uses the bitwise complement of the colour currently set on the Graphics.
        g.setColor(~g.getColor());
        g.fillRect(highlightX, highlightY, highlightWidth, itemHeight);
        g.setColor(255, 255, 255);

        int dy = 0;
        while (dy < visibleCount) {
            drawText(g, systemMenu[dy + menuTop], screenWidth / 2,
                    menuBoxY + 5 + 15 * dy, Graphics.TOP | Graphics.HCENTER);
            dy++;
        }

        // menuLast is fixed only once and only when entries extend past the visible rows.
        if (menuTop + visibleCount < systemMenu.length && menuLast < 0) {
            menuLast = menuTop + visibleCount - 1;
        }
        if (menuTop > 0) {
            Engine.Sprite.drawClipped(g, arrowImages[1], menuBoxX + menuBoxWidth / 2 - 5, menuBoxY - 4,
                    0, 0, 8, 8);
        }
        if (menuLast > 0 && menuLast < systemMenu.length - 1) {
            Engine.Sprite.drawClipped(g, arrowImages[1], menuBoxX + menuBoxWidth / 2 - 5, menuBoxY + menuBoxHeight - 3, 0, 8, 8, 8);
        }
        return;
    }

    private void drawTextBox(Graphics graphics) {
        int i = 21;
        int j = 0;
        int k = 0;
        int m = 0;
        if (this.nameText != null)
            j = measureText(this.nameText);
        graphics.setFont(Engine.GameCanvas.FONT);
        k = j + 2 + 6;
        if (j > 0) {
            ScreenUtil.drawButton(graphics, 0, this.nameBoxTop, k, i);
            graphics.setColor(0);
            drawText(graphics, this.nameText, 5, this.nameBoxTop + 5, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(255, 255, 255);
            drawText(graphics, this.nameText, 4, this.nameBoxTop + 4, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(this.talkBoxImage, 0, this.textBoxTop, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(this.currentTextColor);
        int l = 0;
        // textCharPos counts from 0 on every paint, so the page always draws from the start of
        // bodyText up to textCharCount.
        this.textCharPos = 0;
        for (m = 0; m < TALK_LINE_COUNT; m++)
            if (this.bodyText != null)
                l = drawWrapped(graphics, this.bodyText, l, 5, this.textBoxTop + m
                        * 15 + 3, TEXT_WIDTH);
        if (this.textCharPos < this.textCharCount) {
            this.pagePrefixLen = l;
            this.textPaused = true;
            this.savedTextColor = graphics.getColor();
        }
        // The arrow blinks only while T waits for FIRE, not for auto-advancing text.
        if ((!this.autoAdvance) && ((this.textFinished) || (this.textPaused)) && (this.blinkCounter % 2 == 0)) {
            Engine.Sprite.drawClipped(graphics, this.arrowImages[0], this.screenWidth / 2 - 4, this.screenHeight - 7, 16,
                    0, 7, 8);
            this.blinkCounter = 0;
        }
        this.blinkCounter += 1;
        return;
    }

    /**
     * The cases are the CMD_ constants, which are positions in commandNames. A new command has to
     * be added to both in the same order, and COMMAND_COUNT has to be raised.
     */
    private void runCommand() {
        switch (this.commandType) {
            case CMD_START:
                skipStart();
                break;
            case CMD_END:
                enterPauseMode();
                break;
            case CMD_PS:
                skipLabelStart();
                break;
            case CMD_PE:
                popStateSimple();
                break;
            case CMD_CS:
                setBackgroundColor();
                break;
            case CMD_LP:
                loadPic();
                break;
            case CMD_B:
                showPicBackground();
                break;
            case CMD_P:
                showPic();
                break;
            case CMD_HP:
                hidePic();
                break;
            case CMD_RP:
                removePic();
                break;
            case CMD_LA:
                loadAnimSlot();
                break;
            case CMD_A:
                showAnim();
                break;
            case CMD_HA:
                hideAnim();
                break;
            case CMD_RA:
                removeAnimSlot();
                break;
            case CMD_R1:
                clearScreen();
                break;
            case CMD_R2:
                clearAllAnims();
                break;
            case CMD_R:
                resetAll();
                break;
            case CMD_T:
                typewriterText();
                break;
            case CMD_M:
                showActionMenu();
                break;
            case CMD_O:
                showObjectDialog();
                break;
            case CMD_S:
                showChoiceList();
                break;
            case CMD_L:
                showListMenu();
                break;
            case CMD_AS:
                showItemList();
                break;
            case CMD_MO:
                showCursor();
                break;
            case CMD_ADD:
                addVariable();
                break;
            case CMD_MIN:
                subtractVariable();
                break;
            case CMD_ASS:
                setVariable();
                break;
            case CMD_INV:
                toggleBoolVar();
                break;
            case CMD_G:
                gotoLine();
                break;
            case CMD_IF:
                ifCondition();
                break;
            case CMD_FI:
                skipEndIf();
                break;
            case CMD_W:
                setWaitFrames();
                break;
            case CMD_CA:
                pushState();
                break;
            case CMD_RE:
                popState();
                break;
            case CMD_PU:
                addChoice();
                break;
            case CMD_PO:
                removeChoice();
                break;
            case CMD_AK:
                enableInput();
                break;
            case CMD_CK:
                disableInput();
                break;
            case CMD_K:
                waitKey();
                break;
            case CMD_SK:
                startShake();
                break;
            case CMD_UK:
                stopShake();
                break;
            case CMD_PL:
                playEffect();
                break;
            case CMD_ST:
                clearEffect();
                break;
            case CMD_E:
                enterExitMode();
                break;
            case CMD_Q:
                skipQ();
                break;
            default:
                break;
        }

    }

    /**
     * linePos is the index of the line after the current one. labelIndex -1 means the main list;
     * any other value is a label block. Jumps work by setting linePos before the next fetch.
     */
    private void loadNextLine() {
        if (this.labelIndex == -1) {
            this.currentLine = ((String) this.lines.elementAt(this.linePos));
            this.linePos += 1;
        } else {
            this.currentLine = ((String) this.labelLists[this.labelIndex].elementAt(this.linePos));
            this.linePos += 1;
        }
        return;
    }

    /**
     * Draws one line of text starting at string index index, stopping at limitWidth pixels, at
     * textCharCount visible characters or at a "$n" escape, and returns the index where the next
     * line should start. Each run is drawn twice, in black one pixel down and right and then in
     * the current colour.
     */
    private int drawWrapped(Graphics graphics, String text, int index, int x,
                            int y, int limitWidth) {
        int i = 0;
        int k = 0;
        int n = index;
        StringBuffer run = new StringBuffer();
        StringBuffer digits = new StringBuffer();
        // Both limits are checked before each character, so the line can end mid-text while the
        // typewriter count is still growing.
        while ((this.textCharPos < this.textCharCount) && (i < limitWidth)) {
            n = index;
            char c = text.charAt(index);
            // "$" starts an escape: "$\"" and "$$" draw the character itself, "$c" changes colour,
            // "$n" ends the line, and for any other character the '$' is skipped and the character
            // is drawn normally.
            if (c == '$') {
                index += 1;
                char escaped = text.charAt(index);
                switch (escaped) {
                    case '"':
                    case '$':
                        run.append(escaped);
                        k += charWidth(escaped);
                        i += charWidth(escaped);
                        this.textCharPos += 1;
                        index += 1;
                        continue;
                    // The text drawn so far is flushed in the old colour and x moves past it,
                    // because the Graphics colour is about to change.
                    case 'c':
                        if (run.length() > 0) {
                            int color = graphics.getColor();
                            graphics.setColor(0);
                            drawText(graphics, run.toString(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                            graphics.setColor(color);
                            drawText(graphics, run.toString(), x, y, Graphics.TOP | Graphics.LEFT);
                            run.delete(0, run.length());
                            x += k;
                            k = 0;
                        }
                        digits.delete(0, digits.length());
                        // The colour escape is "$c", one character, digits and one more character:
                        // "$c[2]" switches to colorTable[2].
                        index += 2;
                        for (char d = text.charAt(index); (d >= '0') && (d <= '9'); d = text.charAt(index)) {
                            digits.append(d);
                            index += 1;
                        }
                        graphics.setColor(this.colorTable[Integer.parseInt(digits.toString())]);
                        index += 1;
                        continue;
                    // A forced line break: the run is flushed and the index after 'n' is returned,
                    // so the next call starts the next line.
                    case 'n':
                        if (run.length() > 0) {
                            int color = graphics.getColor();
                            graphics.setColor(0);
                            drawText(graphics, run.toString(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                            graphics.setColor(color);
                            drawText(graphics, run.toString(), x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        index += 1;
                        return index;
                    default:
                        continue;
                }
            }
            run.append(c);
            k += charWidth(c);
            i += charWidth(c);
            this.textCharPos += 1;
            index += 1;
        }
        if (run.length() > 0) {
            // When the line reached the width, its last character is taken back (index and
            // textCharPos go back by one) so that it starts the next line. With 12-pixel
            // characters, 14 of them make 168 pixels; the 15th makes 180 and moves to the next
            // line.
            if (i >= TEXT_WIDTH) {
                run.deleteCharAt(run.length() - 1);
                index = n;
                this.textCharPos -= 1;
            }
            int color = graphics.getColor();
            graphics.setColor(0);
            drawText(graphics, run.toString(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(color);
            drawText(graphics, run.toString(), x, y, Graphics.TOP | Graphics.LEFT);
        }
        return index;
    }

    /**
     * Sums charWidth over the raw string; escapes are not interpreted, so a "$" code counts as the
     * characters it is written with.
     */
    private int measureText(String text) {
        int j = 0;
        for (int i = 0; i < text.length(); i++) {
            j += charWidth(text.charAt(i));
        }
        return j;
    }

    /**
     * Restarts the last PL effect with its stored arguments, when one is set and a player exists.
     */
    public void replayEffect() {
        if ((this.effectId >= 0) && (this.engine.soundPlayer != null)) {
            this.engine.soundPlayer.open(this.effectId, this.effectArg);
        }
    }

    /**
     * "1" is true, "Bn" is boolVars[n], and "0" or anything else is false.
     */
    private boolean evalBool(String expr) {
        boolean result = false;
        if (expr.compareTo("1") == 0)
            result = true;
        else if (expr.compareTo("0") == 0) result = false;
        if (expr.length() > 1) {
            if (expr.charAt(0) == 'B') {
                String t = expr.substring(1);
                result = this.boolVars[Integer.parseInt(t)];
            }
        }

        return result;
    }

    /**
     * Compares as integers when both sides are integer operands, with =, <>, <, <=, > and >=;
     * otherwise, when both sides are boolean tokens, only = is supported; any other mix gives
     * false. "1" and "0" count as integers, so the integer branch is tried first.
     */
    private boolean evalCompare(String left, String op, String right) {
        boolean result = false;
        if (isIntOperand(left) && isIntOperand(right)) {
            int lv = evalInt(left);
            int rv = evalInt(right);
            if (op.compareTo("=") == 0) {
                if (lv == rv) {
                    result = true;
                }
            } else if (op.compareTo("<>") == 0) {
                if (lv != rv) {
                    result = true;
                }
            } else if (op.compareTo("<") == 0) {
                if (lv < rv) {
                    result = true;
                }
            } else if (op.compareTo("<=") == 0) {
                if (lv <= rv) {
                    result = true;
                }
            } else if (op.compareTo(">") == 0) {
                if (lv > rv) {
                    result = true;
                }
            } else if (op.compareTo(">=") == 0) {
                if (lv >= rv) {
                    result = true;
                }
            }
        } else if (isBoolToken(left) && isBoolToken(right)) {
            boolean lb = evalBool(left);
            boolean rb = evalBool(right);
            if (op.compareTo("=") == 0) {
                if (lb == rb) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Estimates the wrapped line count from the total visible width: 200 pixels at a width of 170
     * gives 200 / 170 + 1 = 2, and exactly 170 also gives 2. "$c" and "$p" codes add no width.
     */
    private int countLines(String t, int lineWidth) {
        int width = 0;
        int j = t.length();
        char c = 0;
        int i = 0;
        while (i < j) {
            c = t.charAt(i);
            if (c == '$') {
                i += 1;
                c = t.charAt(i);
                switch (c) {
                    case '"':
                    case '$':
                        width += charWidth(c);
                        break;
                    case 'p':
                    case 'c':
                        i += 2;
                        for (c = t.charAt(i); (c >= '0') && (c <= '9'); c = t.charAt(i)) {
                            i += 1;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                width += charWidth(c);
            }
            i += 1;
        }
        return width / lineWidth + 1;
    }

    /**
     * Evaluates an operand: a signed integer literal, or In (intVars), Sn (regs), Kn (keyCodeMap)
     * or %n (strVars); anything else, including a single non-digit character, is 0.
     */
    private int evalInt(String expr) {
        int result = 0;
        if (isInteger(expr)) {
            result = Integer.parseInt(expr);
        } else if (expr.length() > 1) {
            char num = expr.charAt(0);
            if (num == 'I') {
                String t = expr.substring(1);
                result = this.intVars[Integer.parseInt(t)];
            } else if (num == 'S') {
                String t = expr.substring(1);
                result = this.regs[Integer.parseInt(t)];
            } else if (num == 'K') {
                String t = expr.substring(1);
                result = keyCodeMap[Integer.parseInt(t)];//按键
            } else if (num == '%') {
                String t = expr.substring(1);
                result = this.strVars[Integer.parseInt(t)];
            } else {
                result = 0;
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Evaluates a condition such as "(I0=1||I1=2)&&!B0=1". Each comparison is first reduced to
     * TOKEN_TRUE or TOKEN_FALSE, and the operators and parentheses are then combined by an
     * operator-precedence parse over condStack, whose final state must be HASH, value, HASH. A
     * null expression is false.
     */
    boolean evalCondition(String expression) {
        boolean result = false;
        if (expression == null) {
            result = false;
        } else {
            // Holds the token codes still to be read, in order, ending with TOKEN_HASH.
            Vector pending = new Vector();
            this.condStack.removeAllElements();
            this.condStack.addElement(new Integer(TOKEN_HASH));
            this.tokenPos = 0;
            String tk = nextToken(expression);
            while (tk != null) {
                String tok = "";
                int j = 0;
                // An operand starts a comparison: it and the next two tokens (operator and right
                // side) become one TOKEN_TRUE or TOKEN_FALSE.
                if (isIntOperand(tk)) {
                    tok = nextToken(expression);
                    String right = nextToken(expression);
                    boolean truthy = evalCompare(tk, tok, right);
                    if (truthy) {
                        pending.addElement(new Integer(TOKEN_TRUE));
                    } else {
                        pending.addElement(new Integer(TOKEN_FALSE));
                    }
                } else if (isBoolToken(tk)) {
                    tok = nextToken(expression);
                    String right = nextToken(expression);
                    boolean truthy = evalCompare(tk, tok, right);
                    if (truthy) {
                        pending.addElement(new Integer(TOKEN_TRUE));
                    } else {
                        pending.addElement(new Integer(TOKEN_FALSE));
                    }
                } else {
                    // Every other token becomes its operator code, or -1 when it is not one.
                    j = tokenIndex(tk);
                    pending.addElement(new Integer(j));
                }
                tk = nextToken(expression);
            }
            pending.addElement(new Integer(TOKEN_HASH));
            // operator-precedence parse: 0 reduces, 1 and 2 shift, 3 is a syntax error
            while (pending.size() > 0) {
                int j = topOperator(this.condStack);
                int c = ((Integer) pending.elementAt(0)).intValue();
                // Values are shifted onto condStack without looking at the table.
                if ((c == TOKEN_TRUE) || (c == TOKEN_FALSE)) {
                    pending.removeElementAt(0);
                    this.condStack.addElement(new Integer(c));
                    continue;
                }
                if (j < 0) {
                    result = false;
                    return result;
                }
                switch (conditionTable[j][c]) {
                    case 3:
                        result = false;
                        return result;
                    case 0:
                        result = reduceCondition();
                        if (!result) {
                            return result;
                        }
                        break;
                    case 2:
                    case 1:
                        pending.removeElementAt(0);
                        this.condStack.addElement(new Integer(c));
                        break;
                    default:
                        break;
                }
            }
            // A fully reduced, well-formed expression leaves exactly three entries, the value in
            // the middle.
            if (this.condStack.size() == 3) {
                if (((Integer) this.condStack.elementAt(1)).intValue() == TOKEN_TRUE) {
                    result = true;
                } else if (((Integer) this.condStack.elementAt(1)).intValue() == TOKEN_FALSE) {
                    result = false;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Reads the token at tokenPos and leaves tokenPos just after it. It returns null on '\r' and
     * reads characters without a bounds check, so every line it scans must end in '\r'. Script
     * files therefore need CRLF line ends, and ifCondition appends '\r' to the expression it cuts
     * out. Operators come back as tokens of their own: "I2>=3" gives "I2", ">=" and "3". A '"'
     * also comes back alone, so quoted text must be read with readQuotedString.
     */
    private String nextToken(String line) {
        char c = '\000';
        StringBuffer t = new StringBuffer();
        // Skips spaces and tabs; a line must therefore contain some non-blank character, at least
        // its '\r', after tokenPos.
        while (true) {
            c = line.charAt(this.tokenPos);
            if ((c != ' ') && (c != '\t')) {
                break;
            }
            this.tokenPos += 1;
        }
        c = line.charAt(this.tokenPos);
        switch (c) {
            // '\r' is the end of the line: null tells callers that no more arguments follow, and
            // tokenPos is not advanced, so later calls return null again.
            case '\r':
                return null;
            case '!':
                this.tokenPos += 1;
                t.append('!');
                break;
            case '"':
                this.tokenPos += 1;
                t.append('"');
                break;
            case '&':
                this.tokenPos += 1;
                c = line.charAt(this.tokenPos);
                if (c == '&') {
                    this.tokenPos += 1;
                    t.append("&&");
                } else {
                    t.append('&');
                }
                break;
            case '(':
                this.tokenPos += 1;
                t.append('(');
                break;
            case ')':
                this.tokenPos += 1;
                t.append(')');
                break;
            case '<':
                this.tokenPos += 1;
                c = line.charAt(this.tokenPos);
                if (c == '=') {
                    this.tokenPos += 1;
                    t.append("<=");
                } else if (c == '>') {
                    this.tokenPos += 1;
                    t.append("<>");
                } else {
                    t.append('<');
                }
                break;
            case '=':
                this.tokenPos += 1;
                t.append('=');
                break;
            case '>':
                this.tokenPos += 1;
                c = line.charAt(this.tokenPos);
                if (c == '=') {
                    this.tokenPos += 1;
                    t.append(">=");
                } else {
                    t.append('>');
                }
                break;
            case '[':
                this.tokenPos += 1;
                t.append('[');
                break;
            case ']':
                this.tokenPos += 1;
                t.append(']');
                break;
            case '|':
                this.tokenPos += 1;
                c = line.charAt(this.tokenPos);
                if (c == '|') {
                    this.tokenPos += 1;
                    t.append("||");
                } else {
                    t.append('|');
                }
                break;
            default:
                break;
        }
        // A punctuation or operator token was found and is returned alone.
        if (t.length() > 0) {
            return t.toString();
        }
        t.delete(0, t.length());
        // Otherwise a word runs up to the next blank, operator, quote, bracket or '\r'; that
        // character is left for the next call.
        c = line.charAt(this.tokenPos);
        while ((c != ' ') && (c != '\t') && (c != '>') && (c != '<') && (c != '=') && (c != '"') && (c != '[')
                && (c != ']') && (c != '(') && (c != ')') && (c != '!') && (c != '&') && (c != '|')
                && (c != '\r')) {
            t.append(c);
            this.tokenPos += 1;
            c = line.charAt(this.tokenPos);
        }
        return t.toString();
    }

    /**
     * Fills the dialog fields from optionTable[index]; an index outside the table leaves all three
     * null. The image is loaded only when a name is given.
     */
    private void loadDialog(int index) {
        this.dialogTitle = null;
        this.dialogText = null;
        this.dialogImage = null;
        if ((index >= 0) && (index < this.optionTable.length)) {
            this.dialogTitle = this.optionTable[index][0];
            this.dialogText = this.optionTable[index][1];
            String pic = this.optionTable[index][2];
            if ((pic != null) && (pic.length() > 0)) {
                this.dialogImage = ScreenUtil.loadImage(pic, false);
            }
        }
        return;
    }

    /**
     * Counts visible characters the way drawWrapped counts them: "A$c[2]B$$" gives 3 (A, B and $).
     * Colour and "$p" codes count 0, and so do "$n" and other escapes.
     */
    private int textLength(String t) {
        int result = 0;
        int length = 0;
        if (t == null) {
            return 0;
        }
        length = t.length();
        result = 0;
        for (int i = 0; i < length; i++) {
            char c = t.charAt(i);
            if (c == '$') {
                i += 1;
                c = t.charAt(i);
                switch (c) {
                    case '"':
                    case '$':
                        result += 1;
                        break;
                    case 'c':
                    case 'p':
                        i += 2;
                        c = t.charAt(i);
                        while ((c >= '0') && (c <= '9')) {
                            i += 1;
                            c = t.charAt(i);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                result += 1;
            }
        }
        return result;
    }

    /**
     * Reads the header line of 11 counts (colours, menus, hit boxes, pictures, animations, int
     * vars, bool vars, strings, options, choice lists, labels), sizes the tables, then consumes
     * '#' lines until the first other line. A count of 0 leaves that table null.
     */
    private void parseScript() {
        String tk = null;
        this.tokenPos = 0;
        String num = nextToken((String) this.lines.elementAt(0));
        int intCount = Integer.parseInt(num);
        num = nextToken((String) this.lines.elementAt(0));
        int menuCount = Integer.parseInt(num);
        num = nextToken((String) this.lines.elementAt(0));
        int rangeCount = Integer.parseInt(num);
        num = nextToken((String) this.lines.elementAt(0));
        int picCount = Integer.parseInt(num);
        num = nextToken((String) this.lines.elementAt(0));
        int animCount = Integer.parseInt(num);
        num = nextToken((String) this.lines.elementAt(0));
        int intVarCount = Integer.parseInt(num);
        num = nextToken((String) this.lines.elementAt(0));
        int boolVarCount = Integer.parseInt(num);
        num = nextToken((String) this.lines.elementAt(0));
        int strVarCount = Integer.parseInt(num);
        num = nextToken((String) this.lines.elementAt(0));
        int optionCount = Integer.parseInt(num);
        num = nextToken((String) this.lines.elementAt(0));
        int choiceCount = Integer.parseInt(num);
        num = nextToken((String) this.lines.elementAt(0));
        int labelCount = Integer.parseInt(num);
        // The count line is dropped, so element 0 is always the next unread line.
        this.lines.removeElementAt(0);
        if (intCount > 0)
            this.colorTable = new int[intCount];
        if (menuCount > 0)
            this.menuTable = new int[menuCount][5];
        if (rangeCount > 0)
            this.hitBoxes = new int[rangeCount][4];
        if (picCount > 0)
            this.pics = new PicSlot[picCount];
        for (int i = 0; i < picCount; i++) {
            this.pics[i] = null;
        }
        if (animCount > 0)
            this.anims = new AnimSlot[animCount];
        for (int i = 0; i < animCount; i++) {
            this.anims[i] = null;
        }
        if (intVarCount > 0)
            this.intVars = new int[intVarCount];
        if (boolVarCount > 0)
            this.boolVars = new boolean[boolVarCount];
        if (strVarCount > 0)
            this.stringTable = new String[strVarCount];
        if (optionCount > 0)
            this.optionTable = new String[optionCount][3];
        if (choiceCount > 0)
            this.choiceLists = new Vector[choiceCount];
        for (int i = 0; i < choiceCount; i++) {
            this.choiceLists[i] = new Vector();
        }
        if (labelCount > 0)
            this.labelLists = new Vector[labelCount];
        for (int i = 0; i < labelCount; i++) {
            this.labelLists[i] = new Vector();
        }
        // intIdx counts #O lines, strIdx #S lines and labelIdx label blocks; each table fills in
        // file order.
        int intIdx = 0;
        int strIdx = 0;
        int labelIdx = 0;
        while (this.lines.size() > 0) {
            tk = (String) this.lines.elementAt(0);
            // the header block ends at the first line not starting with '#'; the rest is the main script
            if (tk.charAt(0) != '#') {
                System.gc();
                return;
            }
            // The second character picks the table; lines with an unknown letter are dropped
            // without effect.
            switch (tk.charAt(1)) {
                case 'C':
                    this.tokenPos = 0;
                    nextToken((String) this.lines.elementAt(0));
                    for (int i = 0; i < intCount; i++) {
                        num = nextToken((String) this.lines.elementAt(0));
                        // A #C line holds one r g b triple per colour, packed as 0xRRGGBB: "255 0
                        // 0" gives 0xFF0000.
                        int r = Integer.parseInt(num) << 16;
                        num = nextToken((String) this.lines.elementAt(0));
                        int g = Integer.parseInt(num) << 8;
                        num = nextToken((String) this.lines.elementAt(0));
                        int b = Integer.parseInt(num);
                        r += g + b;
                        this.colorTable[i] = r;
                    }
                    break;
                case 'M':
                    this.tokenPos = 0;
                    nextToken((String) this.lines.elementAt(0));
                    int menuTmp = 0;
                    for (int i = 0; i < menuCount; i++) {
                        num = nextToken((String) this.lines.elementAt(0));
                        this.menuTable[i][0] = Integer.parseInt(num);
                        num = nextToken((String) this.lines.elementAt(0));
                        menuTmp = Integer.parseInt(num);
                        // A #M line holds five values per menu: the type and three key numbers
                        // through keyCodeMap, then a fourth key number or a value starting with
                        // '-' for -1.
                        this.menuTable[i][1] = keyCodeMap[menuTmp];
                        num = nextToken((String) this.lines.elementAt(0));
                        menuTmp = Integer.parseInt(num);
                        this.menuTable[i][2] = keyCodeMap[menuTmp];
                        num = nextToken((String) this.lines.elementAt(0));
                        menuTmp = Integer.parseInt(num);
                        this.menuTable[i][3] = keyCodeMap[menuTmp];
                        num = nextToken((String) this.lines.elementAt(0));
                        if (num.charAt(0) == '-')
                            this.menuTable[i][4] = -1;
                        else {
                            menuTmp = Integer.parseInt(num);
                            this.menuTable[i][4] = keyCodeMap[menuTmp];
                        }
                    }
                    break;
                case 'R':
                    this.tokenPos = 0;
                    nextToken((String) this.lines.elementAt(0));
                    for (int i = 0; i < rangeCount; i++) {
                        num = nextToken((String) this.lines.elementAt(0));
                        this.hitBoxes[i][0] = Integer.parseInt(num);
                        num = nextToken((String) this.lines.elementAt(0));
                        this.hitBoxes[i][1] = Integer.parseInt(num);
                        num = nextToken((String) this.lines.elementAt(0));
                        this.hitBoxes[i][2] = Integer.parseInt(num);
                        num = nextToken((String) this.lines.elementAt(0));
                        this.hitBoxes[i][3] = Integer.parseInt(num);
                    }
                    break;
                case 'I':
                    this.tokenPos = 0;
                    nextToken((String) this.lines.elementAt(0));
                    for (int i = 0; i < intVarCount; i++) {
                        num = nextToken((String) this.lines.elementAt(0));
                        this.intVars[i] = Integer.parseInt(num);
                    }
                    break;
                case 'B':
                    this.tokenPos = 0;
                    nextToken((String) this.lines.elementAt(0));
                    for (int i = 0; i < boolVarCount; i++) {
                        num = nextToken((String) this.lines.elementAt(0));
                        // Only the first character is tested: "1" is true and anything else is
                        // false.
                        if (num.charAt(0) == '1')
                            this.boolVars[i] = true;
                        else
                            this.boolVars[i] = false;
                    }
                    break;
                case 'S':
                    this.tokenPos = 0;
                    nextToken((String) this.lines.elementAt(0));
                    // Each #S line holds one string, so the string table grows by one per line.
                    this.stringTable[strIdx] = readQuotedString((String) this.lines.elementAt(0));
                    strIdx++;
                    break;
                case 'O':
                    this.tokenPos = 0;
                    nextToken((String) this.lines.elementAt(0));
                    // Each #O line holds the title, the text and the image name, in that order.
                    this.optionTable[intIdx][0] = readQuotedString((String) this.lines.elementAt(0));
                    this.optionTable[intIdx][1] = readQuotedString((String) this.lines.elementAt(0));
                    this.optionTable[intIdx][2] = readQuotedString((String) this.lines.elementAt(0));
                    intIdx++;
                    break;
                // #TC r g b sets the default text colour, #TS n the characters' speed, and #TL's
                // number is read and not used.
                case 'T':
                    this.tokenPos = 0;
                    if (tk.charAt(2) == 'C') {
                        nextToken((String) this.lines.elementAt(0));
                        this.textColor = (Integer.parseInt(nextToken((String) this.lines.elementAt(0))) << 16);
                        this.textColor += (Integer.parseInt(nextToken((String) this.lines.elementAt(0))) << 8);
                        this.textColor += Integer.parseInt(nextToken((String) this.lines.elementAt(0)));
                        this.currentTextColor = this.textColor;
                    } else if (tk.charAt(2) == 'S') {
                        nextToken((String) this.lines.elementAt(0));
                        this.charSpeed = Integer.parseInt(nextToken((String) this.lines.elementAt(0)));
                    } else if (tk.charAt(2) == 'L') {
                        nextToken((String) this.lines.elementAt(0));
                        Integer.parseInt(nextToken((String) this.lines.elementAt(0)));
                    }
                    break;
                case 'P':
                    // A #P line opens a label block: it and every following line up to the next
                    // '#' line are stored without the '#' on the first one, so the block starts
                    // with its PS entry.
                    this.labelLists[labelIdx].addElement(tk.substring(1));
                    this.lines.removeElementAt(0);
                    for (tk = (String) this.lines.elementAt(0); tk.charAt(0) != '#'; tk = (String) this.lines
                            .elementAt(0)) {
                        this.labelLists[labelIdx].addElement(tk);
                        this.lines.removeElementAt(0);
                    }
                    // A closing #PE line is stored as "PE..." and moves on to the next block; the
                    // line itself is removed by the removal after the switch.
                    if ((tk.charAt(1) == 'P') && (tk.charAt(2) == 'E'))
                        this.labelLists[(labelIdx++)].addElement(tk.substring(1));
                    break;
                default:
                    break;
            }

            // Removes the processed header line, so the loop always looks at element 0.
            this.lines.removeElementAt(0);
        }
    }

    /**
     * Reads one string argument at tokenPos: a number n returns stringTable[n], or null when n is
     * out of range; a quoted string is read up to its closing quote, with "$\"" and "$$" kept
     * whole so that the escapes reach drawWrapped intact. A missing or unterminated quote returns
     * null and restores tokenPos.
     */
    private String readQuotedString(String line) {
        StringBuffer t = new StringBuffer();
        int n = line.length();

        boolean overStart = false;

        int index = 0;
        String tk = null;
        int j = this.tokenPos;
        tk = nextToken(line);
        if (isInteger(tk)) {
            index = Integer.parseInt(tk);
            if ((index >= 0) && (index < this.stringTable.length)) {
                return this.stringTable[index];
            }
            this.tokenPos = j;
            return null;
        }
        this.tokenPos = j;
        while ((line.charAt(this.tokenPos) == ' ') || (line.charAt(this.tokenPos) == '\t')) {
            this.tokenPos += 1;
        }
        if (line.charAt(this.tokenPos) == '"') {
            for (int i = this.tokenPos + 1; i < n; i++) {
                char c = line.charAt(i);
                // The character after a '$' is copied without being checked, so an escaped quote
                // does not end the string.
                if (overStart) {
                    t.append(c);
                    overStart = false;
                } else {
                    if (c == '"') {
                        this.tokenPos = (i + 1);
                        return t.toString();
                    }
                    if (c == '$') {
                        overStart = true;
                        t.append(c);
                    } else {
                        t.append(c);
                    }
                }
            }
            this.tokenPos = j;
            return null;
        }
        this.tokenPos = j;
        return null;
    }

    /**
     * Returns the operator code nearest the top of the stack, skipping the TRUE and FALSE values,
     * or -1 when there is none.
     */
    private int topOperator(Vector p) {
        int i = 0;
        for (i = p.size() - 1; i >= 0; i--) {
            int op = ((Integer) p.elementAt(i)).intValue();
            if ((op >= TOKEN_CONDITION) && (op <= TOKEN_HASH)) {
                return op;
            }
        }
        return -1;
    }

    /**
     * Closes the sound player but keeps effectId, so replayEffect can still restart the effect.
     */
    public void stopSound() {
        if (this.engine.soundPlayer != null) {
            this.engine.soundPlayer.close();
        }
        return;
    }

    /**
     * True for "1", "0" and any "B" token longer than one character.
     */
    private boolean isBoolToken(String expr) {
        if ((expr.compareTo("1") == 0) || (expr.compareTo("0") == 0)) {
            return true;
        }
        if (expr.length() > 1) {
            char num = expr.charAt(0);
            if (num == 'B') {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True for a string of digits with an optional leading '-': "-5" is a number, while "-", ""
     * and null are not.
     */
    boolean isInteger(String expr) {
        int p = 0;
        if (expr == null) {
            return false;
        }
        int n = expr.length();
        p = 0;
        if (n <= 0) {
            return false;
        }
        if (n > 1) {
            char q = expr.charAt(0);
            if (q == '-') p = 1;
        }
        for (int i = p; i < n; i++) {
            char c = expr.charAt(i);
            if ((c < '0') || (c > '9')) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for integer literals and for tokens of two or more characters starting with I, S, K or
     * %.
     */
    private boolean isIntOperand(String token) {
        if (isInteger(token)) {
            return true;
        }
        if (token.length() > 1) {
            char num = token.charAt(0);
            if ((num == 'I') || (num == 'S') || (num == 'K') || (num == '%'))
                return true;
            return false;
        }
        return false;
    }

    /**
     * Key handlers get the raw key code and getKeyAction(). They compare the second value with the
     * Canvas game actions, KEY_SOFT_LEFT (-6) and BACK_KEY_CODE (-7).
     */
    public void onKeyPressed(int keyCode) {
        try {
            // Game action of the key, which every handler receives next to the raw code.
            int i = getKeyAction();
            switch (this.mode) {
                case MODE_RUN:
                    // The shortcuts need both inputEnabled and a command that set waitingInput.
                    if ((this.inputEnabled) && (this.waitingInput)) {
                        // The 0 key opens the choice browser at the first entry of list 0; the
                        // text counters are saved first, because drawDialog overwrites them.
                        if ((this.choiceLists != null) && (this.choiceLists.length > 0)
                                && (keyCode == KEY_NUM0) && (this.mode != MODE_STACK)) {
                            System.out.println("showStack");
                            this.mode = MODE_STACK;
                            clearTextPos();
                            saveTextPos();
                            this.choiceListIndex = 0;
                            this.choiceIndex = 0;
                            if ((this.choiceLists != null) && (this.choiceLists[this.choiceListIndex].size() > 0)) {
                                loadDialog(((Integer) this.choiceLists[this.choiceListIndex].elementAt(this.choiceIndex)).intValue());
                            }
                            return;
                        }
                        // The left soft key opens the system menu from its first entry.
                        if (keyCode == Engine.GameCanvas.KEY_SOFT_LEFT) {
                            this.mode = MODE_SYSTEM;
                            this.systemMenuIndex = 0;
                            this.menuTop = 0;
                            this.menuLast = -1;
                            return;
                        }
                    }
                    // Handlers run whether or not waitingInput is set, so each one ignores the
                    // keys it does not need.
                    switch (this.commandType) {
                        case CMD_T:
                            onTypewriterKey(keyCode, i);
                            break;
                        case CMD_M:
                            onActionMenuKey(keyCode, i);
                            break;
                        case CMD_O:
                            onDialogKey(keyCode, i);
                            break;
                        case CMD_S:
                            onChoiceKey(keyCode, i);
                            break;
                        case CMD_L:
                            onListMenuKey(keyCode, i);
                            break;
                        case CMD_AS:
                            onItemListKey(keyCode, i);
                            break;
                        case CMD_MO:
                            onCursorKey(keyCode, i);
                            break;
                        case CMD_K:
                            onWaitKey(keyCode, i);
                            break;
                        default:
                            break;
                    }
                    break;
                case MODE_SYSTEM:
                    onSystemMenuKey(keyCode, i);
                    break;
                case MODE_STACK:
                    onStackKey(keyCode, i);
                    break;
                case MODE_VOLUME:
                    onVolumeKey(keyCode, i);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("keyPressed " + e);
        }
        return;
    }

    /**
     * Releasing any key during MO stops the cursor, because only one held direction is tracked.
     */
    public void onKeyReleased(int key) {
        try {
            if (this.mode == MODE_RUN) {
                if (this.commandType == CMD_MO) {
                    this.moveKey = 0;
                }
            }
        } catch (Exception ex) {
            System.out.println("keyRelease " + ex);
        }
        return;
    }

    /**
     * Moves the cursor 5 pixels in the held direction per frame, staying between the screen's left
     * edge, its right edge and the talk box top.
     */
    private void moveCursor() {
        switch (this.moveKey) {
            case Canvas.UP:
                if (this.cursorY >= 5)
                    this.cursorY -= 5;
                break;
            case Canvas.DOWN:
                if (this.cursorY <= this.textBoxTop - 5)
                    this.cursorY += 5;
                break;
            case Canvas.LEFT:
                if (this.cursorX >= 5)
                    this.cursorX -= 5;
                break;
            case Canvas.RIGHT:
                if (this.cursorX <= this.screenWidth - 6)
                    this.cursorX += 5;
                break;
            default:
                break;
        }
        return;
    }

    /**
     * K: stores the key code in regs[5] and the game action in regs[6], then ends the wait.
     */
    private void onWaitKey(int key, int dir) {
        this.regs[5] = key;
        this.regs[6] = dir;
        this.commandDone = true;
        return;
    }

    /**
     * Keys in the choice browser: 0 cycles through the lists when there are more than one, LEFT
     * and RIGHT cycle through entries and load the option, DOWN shows the next page of text, and
     * BACK restores the text counters and returns to run mode.
     */
    private void onStackKey(int key, int dir) {
        if ((key != KEY_NUM0) && (key != BACK_KEY_CODE) && (dir != Canvas.LEFT) && (dir != Canvas.RIGHT)
                && (dir != Canvas.UP) && (dir != Canvas.DOWN)) return;
        int count = this.choiceLists.length;
        int i = this.choiceLists[this.choiceListIndex].size();
        boolean j = false;
        if ((key == KEY_NUM0) && (count > 1)) {
            this.choiceListIndex = ((this.choiceListIndex + 1) % count);
            this.choiceIndex = 0;
            if ((this.choiceLists != null) && (this.choiceLists[this.choiceListIndex].size() > 0))
                loadDialog(((Integer) this.choiceLists[this.choiceListIndex].elementAt(this.choiceIndex)).intValue());
            return;
        }
        if (key == BACK_KEY_CODE) {
            restoreTextPos();
            clearTextPos();
            this.mode = MODE_RUN;
            return;
        }
        if (i > 0) {
            switch (dir) {
                case Canvas.RIGHT: {
                    int k = this.choiceIndex;
                    // Wraps around: with 3 entries, RIGHT from 2 goes to 0 and LEFT from 0 goes to
                    // (0 + 3 - 1) % 3 = 2.
                    this.choiceIndex = ((this.choiceIndex + 1) % i);
                    if (this.choiceIndex != k) {
                        j = true;
                        clearTextPos();
                    }
                    break;
                }
                case Canvas.DOWN:
                    this.scrollCharPos = this.pageCharStart;
                    // After the last page, the next DOWN returns to the first.
                    if (this.pageCharEnd - this.scrollCharPos <= 0) {
                        clearTextPos();
                    }
                    break;
                case Canvas.LEFT: {
                    int k = this.choiceIndex;
                    this.choiceIndex = ((this.choiceIndex + i - 1) % i);
                    if (this.choiceIndex != k) {
                        j = true;
                        clearTextPos();
                    }
                    break;
                }
                default:
                    break;
            }
            if ((this.choiceLists != null) && (this.choiceLists[this.choiceListIndex].size() > 0) && (j)) {
                int k = ((Integer) this.choiceLists[this.choiceListIndex].elementAt(this.choiceIndex)).intValue();
                loadDialog(k);
            }
        }
        return;
    }

    /**
     * UP and DOWN move regs[3] within the items and scroll by one row when it leaves the visible
     * rows; FIRE ends the command, and BACK ends it with -1 only when AS was given "C".
     */
    private void onItemListKey(int key, int dir) {
        int j = this.choiceTexts.length;
        switch (dir) {
            case Canvas.UP:
                if (this.regs[3] > 0) {
                    this.regs[3] -= 1;
                }
                if ((this.lastVisibleItem > 0) && (this.regs[3] < this.scrollTop) && (this.scrollTop > 0)) {
                    this.scrollTop -= 1;
                    this.lastVisibleItem -= 1;
                }
                break;
            case Canvas.FIRE:
                this.commandDone = true;
                break;
            case Canvas.DOWN:
                if (this.regs[3] < j - 1) {
                    this.regs[3] += 1;
                }
                // With three rows shown (lastVisibleItem 2), DOWN to item 3 moves scrollTop to 1
                // and lastVisibleItem to 3.
                if ((this.lastVisibleItem > 0) && (this.regs[3] > this.lastVisibleItem) &&
                        (this.lastVisibleItem < j - 1)) {
                    this.scrollTop += 1;
                    this.lastVisibleItem += 1;
                }
                break;
            case BACK_KEY_CODE:
                if (this.cancellable) {
                    this.regs[3] = -1;
                    this.commandDone = true;
                }
                break;
            default:
                break;
        }
        return;
    }

    /**
     * UP and DOWN move regs[2] over the visible entries and scroll them; FIRE ends the command,
     * and BACK ends it with -1.
     */
    private void onListMenuKey(int key, int dir) {
        if (this.listMenuItems == null) return;
        int j = this.listMenuItems.length;
        switch (dir) {
            case Canvas.DOWN:
                if (this.regs[2] < j - 1) {
                    this.regs[2] += 1;
                }
                if ((this.listMenuLast > 0) && (this.regs[2] > this.listMenuLast) &&
                        (this.listMenuLast < j - 1)) {
                    this.listMenuTop += 1;
                    this.listMenuLast += 1;
                }
                break;
            case Canvas.FIRE: {
                int i = this.regs[2];
                // The visible position is turned into the entry's position in the command: with
                // entry 1 hidden, visible positions 0, 1 and 2 are entries 0, 2 and 3, so choosing
                // position 1 gives regs[2] = 2.
                this.regs[2] = this.listMenuIndex[i];
                this.commandDone = true;
                break;
            }
            case Canvas.UP:
                if (this.regs[2] > 0) {
                    this.regs[2] -= 1;
                }
                if ((this.listMenuLast > 0) && (this.regs[2] < this.listMenuTop) && (this.listMenuTop > 0)) {
                    this.listMenuTop -= 1;
                    this.listMenuLast -= 1;
                }
                break;
            case BACK_KEY_CODE:
                this.regs[2] = -1;
                this.commandDone = true;
                break;
            default:
                break;
        }
        return;
    }

    /**
     * LEFT and RIGHT wrap regs[0] over the button count of the menu type; FIRE ends the command
     * with that position.
     */
    private void onActionMenuKey(int key, int dir) {
        int m = 0;
        if (this.menuTable[this.menuIndex][0] == 0)
            m = 2;
        else if (this.menuTable[this.menuIndex][0] == 1)
            m = 3;
        else
            m = this.menuTable[this.menuIndex][0];
        switch (dir) {
            case Canvas.LEFT:
                this.regs[0] = ((this.regs[0] + m - 1) % m);
                break;
            case Canvas.RIGHT:
                this.regs[0] = ((this.regs[0] + 1) % m);
                break;
            case Canvas.FIRE:
                this.commandDone = true;
                break;
            default:
                break;
        }

        return;
    }

    /**
     * Only one key is handled until release. FIRE ends MO with regs[4] set to the position of the
     * first listed hit box that contains the cursor, or to the list length when none does: with
     * "MO 3 4 7 9" and the cursor inside box 7, regs[4] is 1.
     */
    private void onCursorKey(int key, int dir) {
        if (this.moveKey != 0) return;
        this.moveKey = dir;
        int i = 0;
        switch (dir) {
            case Canvas.FIRE:
                this.regs[4] = this.hitIndices.length;
                i = 0;
                while (i < this.hitIndices.length) {
                    if (hitTest(this.cursorX, this.cursorY, this.hitBoxes[this.hitIndices[i]])) {
                        this.regs[4] = i;
                        break;
                    }
                    i++;
                }
                this.savedCursorX = this.cursorX;
                this.savedCursorY = this.cursorY;
                this.commandDone = true;
                break;
            case BACK_KEY_CODE:
                this.regs[4] = -1;
                this.savedCursorX = 0;
                // Cancelling clears the saved position, so the next MO starts at the centre.
                this.savedCursorY = 0;
                this.commandDone = true;
                break;
            default:
                break;
        }

        return;
    }

    /**
     * Any key pressed after the dialog has been drawn clears it and ends O.
     */
    private void onDialogKey(int key, int dir) {
        if (!this.dialogShown) return;
        this.dialogTitle = null;
        this.dialogText = null;
        this.dialogImage = null;
        this.commandDone = true;
        switch (dir) {
            case Canvas.DOWN:
                this.scrollCharPos = this.pageCharStart;
                if (this.pageCharEnd - this.scrollCharPos <= 0) {
                    clearTextPos();
                }
                break;
            default:
                break;
        }

        return;
    }

    /**
     * Keys for S: LEFT and RIGHT step regs[1] through the list and load that option, 0 switches to
     * the next list at its first entry, DOWN pages the text, FIRE or the left soft key ends with
     * regs[1] set to the option index shown, and BACK ends with -1.
     */
    private void onChoiceKey(int key, int dir) {
        if ((dir != Canvas.LEFT) && (dir != Canvas.RIGHT) && (dir != Canvas.FIRE) && (dir != Canvas.UP)
                && (dir != Canvas.DOWN) && (dir != Engine.GameCanvas.KEY_SOFT_LEFT) && (dir != BACK_KEY_CODE)
                && (key != KEY_NUM0)) return;
        Vector list = this.choiceLists[this.choiceListIndex];
        int i = list.size();
        boolean j = false;
        if (key == KEY_NUM0) {
            this.choiceListIndex = ((this.choiceListIndex + 1) % this.choiceLists.length);
            list = this.choiceLists[this.choiceListIndex];
            list.size();
            this.regs[1] = 0;
            j = true;
            clearTextPos();
        } else {
            switch (dir) {
                case Canvas.LEFT: {
                    int k = this.regs[1];
                    this.regs[1] = ((this.regs[1] + i - 1) % i);
                    if (k != this.regs[1]) {
                        j = true;
                        clearTextPos();
                    }
                    break;
                }
                case Canvas.RIGHT: {
                    int k = this.regs[1];
                    this.regs[1] = ((this.regs[1] + 1) % i);
                    if (k != this.regs[1]) {
                        j = true;
                        clearTextPos();
                    }
                    break;
                }
                case Canvas.DOWN:
                    this.scrollCharPos = this.pageCharStart;
                    if (this.pageCharEnd - this.scrollCharPos <= 0) {
                        clearTextPos();
                    }
                    break;
                case Engine.GameCanvas.KEY_SOFT_LEFT:
                case Canvas.FIRE:
                    this.regs[1] = this.choiceValue;
                    restoreTextPos();
                    clearTextPos();
                    this.commandDone = true;
                    break;
                case BACK_KEY_CODE:
                    this.regs[1] = -1;
                    restoreTextPos();
                    clearTextPos();
                    this.commandDone = true;
                    break;
                default:
                    break;
            }

        }
        if (j) {
            // regs[1] is still the position here; it becomes the option index only when the choice
            // is confirmed.
            this.choiceValue = ((Integer) list.elementAt(this.regs[1])).intValue();
            if (this.choiceValue >= 0) {
                loadDialog(this.choiceValue);
            }
        }
        return;
    }

    /**
     * FIRE on a full page starts the next one from the cut point with no characters revealed; FIRE
     * on finished text ends T.
     */
    private void onTypewriterKey(int key, int dir) {
        if (dir != Canvas.FIRE) return;
        if (this.textPaused) {
            this.textCharCount = 0;
            this.bodyText = this.bodyText.substring(this.pagePrefixLen);
            this.currentTextColor = this.savedTextColor;
            this.textPaused = false;
            this.waitingInput = false;
        } else if (this.textFinished)
            this.commandDone = true;
        return;
    }

    /**
     * Volume panel keys: LEFT drops the level straight to 0 and RIGHT raises it straight to 9, and
     * the player gets level × 10, so 0 or 90. FIRE or the left soft key stores the level, mutes at
     * 0 or unmutes and restarts the effect, and returns to the system menu; BACK restores the
     * level the panel opened with.
     */
    private void onVolumeKey(int key, int dir) {
        if (this.firstVolumeKey) {
            this.savedVolume = ScreenUtil.soundVolume;
            this.firstVolumeKey = false;
        }
        switch (dir) {
            case Canvas.LEFT:
                if (ScreenUtil.soundVolume > 0) {
                    ScreenUtil.soundVolume = 0;
                    this.engine.soundPlayer.setVolume(ScreenUtil.soundVolume * 10);
                }
                break;
            case Canvas.RIGHT:
                if (ScreenUtil.soundVolume < 9) {
                    ScreenUtil.soundVolume = 9;
                    this.engine.soundPlayer.setVolume(ScreenUtil.soundVolume * 10);
                }
                break;
            case Canvas.FIRE:
            case Engine.GameCanvas.KEY_SOFT_LEFT:
                ScreenUtil.saveSoundVolume();
                this.firstVolumeKey = true;
                this.menuImages[2] = null;
                this.menuImages[3] = null;
                if (ScreenUtil.soundVolume == 0) {
                    this.engine.soundPlayer.setMuted(true);
                } else {
                    this.engine.soundPlayer.setMuted(false);
                    replayEffect();
                }
                this.mode = MODE_SYSTEM;
                break;
            case BACK_KEY_CODE:
                ScreenUtil.soundVolume = this.savedVolume;
                this.engine.soundPlayer.setVolume(ScreenUtil.soundVolume * 10);
                this.firstVolumeKey = true;
                this.mode = MODE_SYSTEM;
                break;
            default:
                break;
        }
        return;
    }

    /**
     * UP and DOWN move through the entries and wrap at both ends; the wrap resets the scroll
     * window to the first or last visible rows. FIRE or the left soft key runs the entry, and BACK
     * returns to the script.
     */
    private void onSystemMenuKey(int key, int dir) {
        int i = systemMenu.length;
        int j = visibleItems;
        if (i < visibleItems) {
            j = i;
        }
        switch (dir) {
            case Canvas.DOWN:
                if (this.systemMenuIndex < i - 1) {
                    this.systemMenuIndex += 1;
                } else {
                    this.systemMenuIndex = 0;
                    this.menuTop = 0;
                    this.menuLast = -1;
                }
                if ((this.menuLast > 0) && (this.systemMenuIndex > this.menuLast) && (this.menuLast < i - 1)) {
                    this.menuTop += 1;
                    this.menuLast += 1;
                }
                break;
            case Canvas.UP:
                if (this.systemMenuIndex > 0) {
                    this.systemMenuIndex -= 1;
                } else {
                    this.systemMenuIndex = (i - 1);
                    this.menuTop = (i - j);
                    this.menuLast = (i - 1);
                }
                if ((this.menuLast > 0) && (this.systemMenuIndex < this.menuTop) && (this.menuTop > 0)) {
                    this.menuTop -= 1;
                    this.menuLast -= 1;
                }
                break;
            case Engine.GameCanvas.KEY_SOFT_LEFT:
            case Canvas.FIRE:
                runMenuAction(this.systemMenuIndex);
                break;
            case BACK_KEY_CODE:
                this.mode = MODE_RUN;
                break;
            default:
                break;
        }

        return;
    }

    /**
     * Reads the record written by saveGame on a separate thread, in the same order as the writes
     * there. The script is reloaded only when the saved one differs from the loaded one; otherwise
     * mode drops to MODE_LOAD while the state is replaced. Exceptions end the thread silently.
     */
    public void loadGameAsync() {
        // The tables are sized by the script's header, so the script has to be loaded before the
        // saved values are read into them.
        Thread t = new Thread() {
            public void run() {
                try {
                    InputStream bais = null;
                    DataInputStream dis = null;
                    // Throws when nothing has been saved yet; the catch below then ends the
                    // thread, and the mode stays as it was.
                    RecordStore rs = RecordStore.openRecordStore("judge", false);
                    byte[] data = rs.getRecord(1);
                    rs.closeRecordStore();
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    String file = dis.readUTF();
                    if (ScriptExecutor.this.scriptName != null) {
                        if (file.compareTo(ScriptExecutor.this.scriptName) != 0) {
                            ScriptExecutor.this.resetState();
                            ScriptExecutor.this.loadScript(file);
                        } else {
                            ScriptExecutor.this.mode = MODE_LOAD;
                        }
                    } else {
                        ScriptExecutor.this.resetState();
                        ScriptExecutor.this.loadScript(file);
                    }
                    // The saved linePos points at the line that was running, and commandDone makes
                    // stepScript fetch it again.
                    ScriptExecutor.this.commandDone = true;
                    ScriptExecutor.this.labelIndex = dis.readInt();
                    ScriptExecutor.this.linePos = dis.readInt();
                    int count = dis.readInt();
                    ScriptExecutor.this.callStack.removeAllElements();
                    for (int j = 0; j < count; j++) {
                        int[] info = new int[2];
                        int v1 = dis.readInt();
                        info[0] = v1;
                        v1 = dis.readInt();
                        info[1] = v1;
                        ScriptExecutor.this.callStack.addElement(info);
                    }
                    ScriptExecutor.this.regs[0] = dis.readInt();
                    ScriptExecutor.this.regs[1] = dis.readInt();
                    ScriptExecutor.this.regs[2] = dis.readInt();
                    ScriptExecutor.this.regs[3] = dis.readInt();
                    ScriptExecutor.this.regs[4] = dis.readInt();
                    ScriptExecutor.this.regs[5] = dis.readInt();
                    ScriptExecutor.this.regs[6] = dis.readInt();
                    ScriptExecutor.this.clearPics();
                    if (ScriptExecutor.this.pics != null) {
                        // One entry per picture slot of the loaded script; "$" marks an empty
                        // slot, and other slots are rebuilt with their saved offset and size.
                        for (int j = 0; j < ScriptExecutor.this.pics.length; j++) {
                            String name = dis.readUTF();
                            int x;
                            int y;
                            int w;
                            int h;
                            if (name.compareTo("$") == 0) {
                                ScriptExecutor.this.pics[j] = null;
                            } else {
                                x = dis.readInt();
                                y = dis.readInt();
                                w = dis.readInt();
                                h = dis.readInt();
                                ScriptExecutor.this.loadPicSlotAt(j, name, x, y, w, h);
                            }
                        }
                    }
                    ScriptExecutor.this.clearAnims();
                    if (ScriptExecutor.this.anims != null) {
                        for (int j = 0; j < ScriptExecutor.this.anims.length; j++) {
                            String name = dis.readUTF();
                            if (name.compareTo("$") == 0) {
                                ScriptExecutor.this.anims[j] = null;
                            } else {
                                byte a = dis.readByte();
                                byte b = dis.readByte();
                                byte c = dis.readByte();
                                ScriptExecutor.this.anims[j] = null;
                                ScriptExecutor.this.anims[j] = ScriptExecutor.this.new AnimSlot(name, a, b, c);
                            }
                        }
                    }
                    ScriptExecutor.this.bgPicIndex = dis.readInt();
                    // The background is linked to the rebuilt slot only when that slot holds a
                    // picture.
                    if ((ScriptExecutor.this.bgPicIndex >= 0) && (ScriptExecutor.this.pics != null) && (ScriptExecutor.this.pics[ScriptExecutor.this.bgPicIndex] != null)) {
                        ScriptExecutor.this.bgPic = ScriptExecutor.this.pics[ScriptExecutor.this.bgPicIndex];
                    } else {
                        ScriptExecutor.this.bgPic = null;
                    }
                    ScriptExecutor.this.backgroundColor = dis.readInt();
                    count = dis.readInt();
                    ScriptExecutor.this.picQueue.removeAllElements();
                    for (int j = 0; j < count; j++) {
                        int v1 = dis.readInt();
                        ScriptExecutor.this.picQueue.addElement(new Integer(v1));
                    }
                    count = dis.readInt();
                    ScriptExecutor.this.animQueue.removeAllElements();
                    for (int j = 0; j < count; j++) {
                        int v1 = dis.readInt();
                        ScriptExecutor.this.animQueue.addElement(new Integer(v1));
                    }
                    // strVars is always allocated, so this block always reads all of its slots.
                    if (ScriptExecutor.this.strVars != null) {
                        for (int j = 0; j < STR_VAR_COUNT; j++) {
                            ScriptExecutor.this.strVars[j] = dis.readInt();
                        }
                    }
                    if (ScriptExecutor.this.intVars != null) {
                        for (int j = 0; j < ScriptExecutor.this.intVars.length; j++) {
                            ScriptExecutor.this.intVars[j] = dis.readInt();
                        }
                    }
                    if (ScriptExecutor.this.boolVars != null) {
                        for (int j = 0; j < ScriptExecutor.this.boolVars.length; j++) {
                            ScriptExecutor.this.boolVars[j] = dis.readBoolean();
                        }
                    }
                    if (ScriptExecutor.this.choiceLists != null) {
                        for (int j = 0; j < ScriptExecutor.this.choiceLists.length; j++) {
                            ScriptExecutor.this.choiceLists[j].removeAllElements();
                            count = dis.readInt();
                            for (int k = 0; k < count; k++) {
                                int v1 = dis.readInt();
                                ScriptExecutor.this.choiceLists[j].addElement(new Integer(v1));
                            }
                        }
                    }
                    // A saved effect is reopened; otherwise any playing sound is closed.
                    ScriptExecutor.this.effectId = dis.readInt();
                    ScriptExecutor.this.effectArg = dis.readInt();
                    if (ScriptExecutor.this.effectId >= 0) {
                        ScriptExecutor.this.engine.soundPlayer.open(ScriptExecutor.this.effectId, ScriptExecutor.this.effectArg);
                    } else {
                        ScriptExecutor.this.engine.soundPlayer.close();
                    }
                    dis.close();
                    bais.close();
                    // Stepping resumes only after every field has been replaced.
                    ScriptExecutor.this.mode = MODE_RUN;
                } catch (RecordStoreNotFoundException ex) {
                } catch (Exception ex) {
                }
            }
        };
        t.start();
        return;
    }

    /**
     * Replaces slot index with a picture loaded by name, using an explicit offset and size;
     * loading stays true meanwhile so that paint skips the frame.
     */
    private void loadPicSlotAt(int index, String name, int x, int y, int width, int height) {
        this.loading = true;
        if (this.pics[index] != null)
            this.pics[index] = null;
        this.pics[index] = new PicSlot(name, x, y, width, height);
        this.loading = false;
        return;
    }

    /**
     * Same as loadPicSlotAt, with the offset at 0 and the size taken from the image.
     */
    private void loadPicSlot(int index, String name) {
        this.loading = true;
        if (this.pics[index] != null)
            this.pics[index] = null;
        this.pics[index] = new PicSlot(name);
        this.loading = false;
        return;
    }

    /**
     * Reads the resource named file: a two-byte count, then that many bytes, split at each '\n'
     * into UTF-8 lines that keep their '\r'. Bytes after the last '\n' are not added. Any
     * exception is caught and ends the load.
     */
    private void loadScript(String file) {
        this.scriptName = file;
        // MODE_LOAD keeps stepScript idle and makes paint show the loading bar.
        this.mode = MODE_LOAD;
        try {
            int offset = 0;
            int length = 0;
            InputStream is = null;
            byte[] buffer = null;
            is = getClass().getResourceAsStream(this.scriptName);
            // two-byte big-endian size header
            short totalSize = (short) (is.read() * 256 + is.read());
            buffer = new byte[totalSize];
            new DataInputStream(is).readFully(buffer, 0, totalSize);
            is.close();
            System.gc();
            offset = 0;
            length = 0;
            for (int i = 0; i < buffer.length; i++) {
                // Progress in percent: for 1000 bytes, index 499 gives (49900 + 1) / 1000 = 49.
                this.loadProgress = ((i * 100 + 1) / buffer.length);
                if (this.loadProgress >= 100) {
                    this.loadProgress = 100;
                }
                if ((char) buffer[i] == '\n') {
                    byte[] tmp = new byte[length];
                    for (int k = 0; k < length; k++) {
                        tmp[k] = buffer[(k + offset)];
                    }
                    this.lines.addElement(new String(tmp, "UTF-8"));
                    offset = i + 1;
                    length = 0;
                } else {
                    length++;
                }
            }
            System.gc();

            // Builds the tables from the header and leaves only the main script in lines.
            parseScript();
        } catch (Exception ex) {
        }
    }

    public void loadScriptAsync(final String script) {
        // Loads on a separate thread so that paint can show progress in the meantime.
        Thread t = new Thread() {
            public void run() {
                ScriptExecutor.this.loadScript(script);
                // Set after loadScript returns, whether or not it succeeded, because loadScript
                // catches its own exceptions.
                ScriptExecutor.this.mode = MODE_RUN;
            }
        };
        t.start();
        return;
    }

    /**
     * Quit only sets a flag; stepScript switches screens on its next call.
     */
    private void runMenuAction(int which) {
        // Entries: 0 resumes, 1 shows the help screen, 2 saves and resumes, 3 starts loading (the
        // loader sets MODE_RUN when done), and 4 asks stepScript to quit.
        switch (which) {
            case 0:
                this.mode = MODE_RUN;
                break;
            case 3:
                loadGameAsync();
                break;
            case 2:
                saveGame();
                this.mode = MODE_RUN;
                break;
            case 4:
                this.quitRequested = true;
                break;
            case 1: {
                // Replaces the displayed screen; this object keeps its state and mode.
                InfoScreen helpScreen = new InfoScreen(this.engine, true);
                Display.getDisplay(Midlet.instance).setCurrent(helpScreen);
                break;
            }
            default:
                break;
        }
        return;
    }

    /**
     * Draws according to mode: in MODE_RUN the background, the picture queue, the animation queue,
     * the talk box and the current command's overlay; in MODE_STACK, MODE_SYSTEM and MODE_VOLUME
     * the background, the talk box and that panel; in MODE_LOAD the loading bar; in the other
     * modes nothing.
     */
    public void paint(Graphics graphics) {
        graphics.setFont(textFont);
        graphics.setClip(0, 0, this.screenWidth, screenHeight);

        // A slot is being replaced on another thread, so the frame is skipped.
        if (this.loading) {
            return;
        }
        switch (this.mode) {
            case MODE_RUN: {
                int x = graphics.getTranslateX();
                int y = graphics.getTranslateY();
                // Any translation left from the previous frame is undone first, so the offsets do
                // not add up.
                if (this.shaking) {
                    graphics.translate(-x, -y);
                    x = this.shakeOffsets[this.shakeStep][0];
                    y = this.shakeOffsets[this.shakeStep][1];
                    // The strip uncovered by the shift is filled white.
                    graphics.setColor(255, 255, 255);
                    if (x > 0) {
                        graphics.fillRect(0, 0, x, this.screenHeight);
                    }
                    if (x < 0) {
                        graphics.fillRect(this.screenWidth + x, 0, -x, this.screenHeight);
                    }
                    if (y > 0) {
                        graphics.fillRect(0, 0, this.screenWidth, y);
                    }
                    if (y < 0) {
                        graphics.fillRect(0, this.screenHeight + y, this.screenWidth, -y);
                    }
                    graphics.translate(x, y);
                    // The last pair is applied once more and shaking then stops.
                    if (this.shakeStep == this.shakeOffsets.length - 1) {
                        this.shaking = false;
                    } else {
                        this.shakeStep += 1;
                    }
                } else if ((x != 0) || (y != 0)) {
                    graphics.translate(-x, -y);
                }
                if (this.bgPic != null) {
                    this.bgPic.draw(graphics, 0, 0);
                } else {
                    graphics.setColor(this.backgroundColor);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                boolean p = false;
                // Pictures are hidden while the cursor (MO) or the list menu (L) is shown.
                if ((this.picQueue != null) && (this.picQueue.size() >= 3) && (this.commandType != CMD_MO) && (this.commandType != CMD_L)) {
                    for (int j = 0; j < this.picQueue.size(); j += 3) {
                        int k = ((Integer) this.picQueue.elementAt(j)).intValue();
                        if ((this.pics != null) && (this.pics[k] != null)) {
                            int s = ((Integer) this.picQueue.elementAt(j + 1)).intValue();
                            int t = ((Integer) this.picQueue.elementAt(j + 2)).intValue();
                            // Only pictures shown without a position slide.
                            if ((s == -1) && (t == -1)) {
                                // slide the new picture in and the previous one out
                                if ((j >= 0) && (j <= 2)) {
                                    // The new picture moves left 10 pixels per frame until
                                    // centred, then sets picMoveState 3. With a 176-pixel screen
                                    // and an 80-pixel picture it goes 176, 166, ..., 56, then 48.
                                    if (this.picPos[0] - 10 > (this.screenWidth - this.pics[k].picWidth) / 2) {
                                        this.picPos[0] -= 10;
                                    } else {
                                        this.picPos[0] = ((this.screenWidth - this.pics[k].picWidth) / 2);
                                        this.picMoveState = 3;
                                    }
                                } else if (this.picPos[1] + 10 <= this.screenWidth) {
                                    // The previous picture moves right 10 pixels per frame; once
                                    // past the edge its triple is removed and the loop steps back.
                                    this.picPos[1] += 10;
                                } else {
                                    this.picPos[1] = this.screenWidth;
                                    this.picQueue.removeElementAt(3);
                                    this.picQueue.removeElementAt(3);
                                    this.picQueue.removeElementAt(3);
                                    j -= 3;
                                    p = true;
                                }
                                if (!p) {
                                    // Sliding pictures stand on the talk box top.
                                    this.picY = (this.textBoxTop - this.pics[k].picHeight);
                                    this.pics[k].draw(graphics, this.picPos[(j / 3)], this.picY);
                                }
                            } else {
                                // A fixed position of -1 centres the picture horizontally and -2
                                // aligns it to the right edge; for y, -1 puts it on the talk box
                                // top and -2 centres it in the space above the box.
                                if (s == -1) {
                                    s = (this.screenWidth - this.pics[k].picWidth) / 2;
                                }
                                if (s == -2) {
                                    s = this.screenWidth - this.pics[k].picWidth;
                                }
                                if (t == -1) {
                                    t = this.textBoxTop - this.pics[k].picHeight;
                                }
                                if (t == -2) {
                                    t = (this.textBoxTop - this.pics[k].picHeight) / 2;
                                }
                                // A position still negative after that is not drawn.
                                if ((s >= 0) && (t >= 0)) {
                                    this.pics[k].draw(graphics, s, t);
                                }
                                this.picMoveState = -1;
                            }
                        }
                    }
                }
                if (this.animQueue != null) {
                    for (int j = 0; j < this.animQueue.size(); j += 7) {
                        int k = ((Integer) this.animQueue.elementAt(j)).intValue();
                        // Entries whose slot is empty are skipped but kept in the queue.
                        if ((this.anims == null) || (this.anims[k] == null)) continue;
                        int s = ((Integer) this.animQueue.elementAt(j + 1)).intValue();
                        int t = ((Integer) this.animQueue.elementAt(j + 2)).intValue();
                        int c = ((Integer) this.animQueue.elementAt(j + 3)).intValue();
                        int d = ((Integer) this.animQueue.elementAt(j + 4)).intValue();
                        int u = ((Integer) this.animQueue.elementAt(j + 5)).intValue();
                        int pauseLeft = ((Integer) this.animQueue.elementAt(j + 6)).intValue();
                        this.anims[k].animation.draw(graphics, s, t);
                        this.anims[k].animation.advance();
                        // After each play, repeats left drop by one and the animation restarts
                        // until they reach 0; it then holds its last frame.
                        if ((c > 0) && (d > 0) && (this.anims[k].animation.isFinished())) {
                            d -= 1;
                            if (d <= 0) {
                                this.animQueue.setElementAt(new Integer(d), j + 4);
                            } else {
                                this.anims[k].animation.reset();
                                this.animQueue.setElementAt(new Integer(d), j + 4);
                            }
                        }
                        // With a pause set, the finished animation waits that many frames, then
                        // restarts with its repeats refilled. With repeats 2 and pause 30 it plays
                        // twice, waits about 30 frames and plays again.
                        if ((u > 0) && (d <= 0) && (this.anims[k].animation.isFinished())) {
                            pauseLeft -= 1;
                            if (pauseLeft <= 0) {
                                this.anims[k].animation.reset();
                                this.animQueue.setElementAt(new Integer(u), j + 6);
                                this.animQueue.setElementAt(new Integer(c), j + 4);
                            } else {
                                this.animQueue.setElementAt(new Integer(pauseLeft), j + 6);
                            }
                        }
                    }
                }
                drawTalkBox(graphics);
                // An auto-advanced text stays on screen under the following commands.
                if ((this.textFinished) && (this.autoAdvance)) {
                    drawTextBox(graphics);
                }
                // Overlays start on the second frame of a command, once its first frame has read
                // the arguments.
                if (this.frameCounter != 0) {
                    switch (this.commandType) {
                        case CMD_T:
                            drawTextBox(graphics);
                            break;
                        case CMD_M:
                            drawActionMenu(graphics);
                            break;
                        case CMD_O:
                            drawDialog(graphics, false);
                            break;
                        case CMD_S:
                            // More than one entry in the list adds the left and right arrows.
                            if ((this.choiceLists == null) || (this.choiceLists[this.choiceListIndex] == null)) break;
                            if (this.choiceLists[this.choiceListIndex].size() > 1) {
                                drawDialog(graphics, true);
                                break;
                            }
                            drawDialog(graphics, false);
                            break;
                        case CMD_L:
                            drawListMenu(graphics);
                            break;
                        case CMD_AS:
                            drawItemList(graphics);
                            break;
                        case CMD_MO:
                            drawCursor(graphics);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case MODE_STACK:
                if (this.bgPic != null) {
                    this.bgPic.draw(graphics, 0, 0);
                } else {
                    graphics.setColor(this.backgroundColor);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                drawTalkBox(graphics);
                if ((this.choiceLists != null) && (this.choiceLists[this.choiceListIndex] != null)) {
                    if (this.choiceLists[this.choiceListIndex].size() > 1) {
                        drawDialog(graphics, true);
                    } else {
                        drawDialog(graphics, false);
                    }
                }
                break;
            case MODE_SYSTEM:
                if (this.bgPic != null) {
                    this.bgPic.draw(graphics, 0, 0);
                } else {
                    graphics.setColor(this.backgroundColor);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                drawTalkBox(graphics);
                drawSystemMenu(graphics);
                break;
            case MODE_VOLUME: {
                if (this.bgPic != null) {
                    this.bgPic.draw(graphics, 0, 0);
                } else {
                    graphics.setColor(this.backgroundColor);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                drawTalkBox(graphics);
                // The panel is drawn 48 pixels left of centre and 25 above, with the marker 4
                // pixels further right per level.
                int i = this.screenWidth / 2 - 48;
                int j = this.screenHeight / 2 - 25;
                graphics.drawImage(this.menuImages[2], i, j, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.menuImages[3], i + 26 + ScreenUtil.soundVolume * 4, j + 34, Graphics.TOP | Graphics.LEFT);
                break;
            }
            // MODE_INIT, MODE_PAUSE and MODE_EXIT draw nothing; only MODE_LOAD shows progress.
            default:
                if (this.mode != MODE_INIT)
                    if (this.mode == MODE_LOAD)
                        ScreenUtil.drawLoadingBar(graphics, this.loadProgress, 100);
                break;
        }

        return;
    }

    /**
     * Steps the script once per frame. commandDone is the advance flag. When it is set, the next
     * line is fetched and frameCounter goes back to 0, and runCommand then runs that line in the
     * same frame, so a command that sets the flag at once runs exactly once. A command that leaves
     * the flag clear runs again every frame until a key handler or a timer sets it. Stepping also
     * stops while a picture slides in (picMoveState 0); only 3 (slide done) or -1 (no slide) let
     * it go on.
     */
    public void stepScript() {
        // The quit request is handled in every mode, before any stepping.
        if (this.quitRequested) {
            this.quitRequested = false;
            Midlet.instance.canvas.switchToScreen(Midlet.instance.canvas.menuScreen);
        }
        if (this.mode == MODE_RUN) {
            // A slide in progress holds back both the fetch and the command.
            if (this.commandDone && (this.picMoveState == 3 || this.picMoveState == -1)) {
                loadNextLine();
                fetchCommand();
                this.commandDone = false;
                this.waitingInput = false;
                this.frameCounter = 0;
            }
            if (this.picMoveState == 3 || this.picMoveState == -1) {
                runCommand();
            }
            // Counted after the command runs, so a command first sees 0 and then 1, 2 and so on.
            this.frameCounter++;
        }
        return;
    }

    /**
     * Tests a box (x, y, width, height) with the left and top edges inside and the right and
     * bottom edges outside.
     */
    private boolean hitTest(int x, int y, int[] box) {
        int i = box[0];
        int j = box[1];
        int k = box[2];
        int m = box[3];
        if ((x < i + k) && (x >= i) && (y < j + m) && (y >= j)) return true;
        return false;
    }

    /**
     * Releases and empties every animation slot, leaving the array in place.
     */
    private void clearAnims() {
        if (this.anims != null) {
            for (int i = 0; i < this.anims.length; i++)
                if (this.anims[i] != null) {
                    this.anims[i].animation.release();
                    this.anims[i] = null;
                }
            System.gc();
            return;
        }
        return;
    }

    /**
     * Clears the background and every picture slot, then empties the whole image cache, not only
     * the pictures' entries.
     */
    private void clearPics() {
        this.bgPic = null;
        this.bgPicIndex = -1;
        if (this.pics != null) {
            for (int i = 0; i < this.pics.length; i++)
                if (this.pics[i] != null) {
                    this.pics[i].picImage = null;
                    this.pics[i] = null;
                }
            Engine.ImageCache.clearCache();
            System.gc();
            return;
        }
        return;
    }

    public void resetState() {
        this.scriptName = null;
        this.lines.removeAllElements();
        if (this.labelLists != null) {
            for (int i = 0; i < this.labelLists.length; i++) {
                this.labelLists[i].removeAllElements();
            }
            this.labelLists = null;
        }
        this.callStack.removeAllElements();
        for (int i = 0; i < this.regs.length; i++) {
            this.regs[i] = 0;
        }
        clearPics();
        this.pics = null;
        clearAnims();
        this.anims = null;
        this.bgPic = null;
        this.bgPicIndex = -1;
        this.picQueue.removeAllElements();
        this.animQueue.removeAllElements();
        this.colorTable = null;
        this.menuTable = null;
        this.hitBoxes = null;
        this.intVars = null;
        this.boolVars = null;
        this.stringTable = null;
        this.optionTable = null;
        if (this.choiceLists != null) {
            for (int i = 0; i < this.choiceLists.length; i++) {
                this.choiceLists[i].removeAllElements();
                this.choiceLists[i] = null;
            }
            this.choiceLists = null;
        }
        this.linePos = 0;
        this.currentLine = null;
        this.commandType = -1;
        this.labelIndex = -1;
        this.commandDone = true;
        this.inputEnabled = true;
        this.waitingInput = false;
        this.mode = MODE_INIT;
        this.moveKey = 0;
        this.shaking = false;
        Engine.ImageCache.clearCache();
        System.gc();
        return;
    }

    /**
     * Puts dialog paging back at the first page.
     */
    private void clearTextPos() {
        this.pageCharEnd = 0;
        this.pageCharStart = 0;
        this.scrollCharPos = 0;
        return;
    }

    /**
     * Restores the counters saved by saveTextPos and clears the saved copies.
     */
    private void restoreTextPos() {
        this.textCharPos = this.savedCharPos;
        this.textCharCount = this.savedCharCount;
        this.savedCharPos = 0;
        this.savedCharCount = 0;
        return;
    }

    /**
     * Writes the whole state into record 1 of the "judge" record store, in the order loadGameAsync
     * reads it: script name, position, call stack, registers, slots, background, queues,
     * variables, choice lists and effect. Failures are printed, and the game goes on.
     */
    public void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            dos.writeUTF(this.scriptName);
            dos.writeInt(this.labelIndex);
            dos.writeInt(this.linePos - 1);
            dos.writeInt(this.callStack.size());
            for (int i = 0; i < this.callStack.size(); i++) {
                int[] j = (int[]) this.callStack.elementAt(i);
                dos.writeInt(j[0]);
                dos.writeInt(j[1]);
            }
            dos.writeInt(this.regs[0]);
            dos.writeInt(this.regs[1]);
            dos.writeInt(this.regs[2]);
            dos.writeInt(this.regs[3]);
            dos.writeInt(this.regs[4]);
            dos.writeInt(this.regs[5]);
            dos.writeInt(this.regs[6]);
            // Every slot is written, "$" for an empty one, so the reader can walk the same slot
            // count.
            if (this.pics != null) {
                for (int i = 0; i < this.pics.length; i++) {
                    if (this.pics[i] != null) {
                        dos.writeUTF(this.pics[i].picName);
                        dos.writeInt(this.pics[i].offsetX);
                        dos.writeInt(this.pics[i].offsetY);
                        dos.writeInt(this.pics[i].picWidth);
                        dos.writeInt(this.pics[i].picHeight);
                        continue;
                    }
                    dos.writeUTF("$");
                }
            }
            if (this.anims != null) {
                for (int i = 0; i < this.anims.length; i++) {
                    if (this.anims[i] != null) {
                        dos.writeUTF(this.anims[i].imageName);
                        dos.writeByte(this.anims[i].rows);
                        dos.writeByte(this.anims[i].columns);
                        dos.writeByte(this.anims[i].frames);
                        continue;
                    }
                    dos.writeUTF("$");
                }
            }
            dos.writeInt(this.bgPicIndex);
            dos.writeInt(this.backgroundColor);
            dos.writeInt(this.picQueue.size());
            for (int i = 0; i < this.picQueue.size(); i++) {
                dos.writeInt(((Integer) this.picQueue.elementAt(i)).intValue());
            }
            dos.writeInt(this.animQueue.size());
            for (int i = 0; i < this.animQueue.size(); i++) {
                // counters are saved with their initial values
                if ((i % 7 == 4) || (i % 7 == 6)) {
                    dos.writeInt(((Integer) this.animQueue.elementAt(i - 1)).intValue());
                } else {
                    dos.writeInt(((Integer) this.animQueue.elementAt(i)).intValue());
                }
            }
            if (this.strVars != null) {
                for (int i = 0; i < STR_VAR_COUNT; i++) {
                    dos.writeInt(this.strVars[i]);
                }
            }
            if (this.intVars != null) {
                for (int i = 0; i < this.intVars.length; i++) {
                    dos.writeInt(this.intVars[i]);
                }
            }
            if (this.boolVars != null) {
                for (int i = 0; i < this.boolVars.length; i++) {
                    dos.writeBoolean(this.boolVars[i]);
                }
            }
            if (this.choiceLists != null) {
                for (int i = 0; i < this.choiceLists.length; i++) {
                    dos.writeInt(this.choiceLists[i].size());
                    for (int m = 0; m < this.choiceLists[i].size(); m++)
                        dos.writeInt(((Integer) this.choiceLists[i].elementAt(m)).intValue());
                }
            }
            dos.writeInt(this.effectId);
            dos.writeInt(this.effectArg);
            byte[] record = bytes.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("judge", true);
            try {
                // The first save adds the record, which is record 1 of a new store; later saves
                // overwrite record 1.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(record, 0, record.length);
                } else {
                    recordStore.setRecord(1, record, 0, record.length);
                }
            } finally {
                recordStore.closeRecordStore();
            }
            System.gc();
        } catch (Exception ex) {
            System.out.println("CScriptExecutor::saveGame() error.");
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the text counters before a dialog changes them.
     */
    private void saveTextPos() {
        this.savedCharPos = this.textCharPos;
        this.savedCharCount = this.textCharCount;
        return;
    }

    /**
     * Reduces the top of condStack for the operator found: "!" needs ! and a value, "&&" and "||"
     * need value, operator and value, and ")" needs (, a value and ). It returns false when the
     * stack has no such shape or the operator cannot be reduced, which evalCondition treats as a
     * false condition.
     */
    private boolean reduceCondition() {
        boolean result = false;
        int op = topOperator(this.condStack);
        int size = this.condStack.size();
        int left = 0;
        int mid = 0;
        int right = 0;
        switch (op) {
            case TOKEN_CONDITION:
                result = false;
                return result;
            case TOKEN_NOT:
                if (size >= 2) {
                    right = ((Integer) this.condStack.elementAt(size - 1)).intValue();
                    mid = ((Integer) this.condStack.elementAt(size - 2)).intValue();
                    if ((mid == TOKEN_NOT) && (right == TOKEN_TRUE)) {
                        this.condStack.removeElementAt(this.condStack.size() - 1);
                        this.condStack.removeElementAt(this.condStack.size() - 1);
                        this.condStack.addElement(new Integer(TOKEN_FALSE));
                        result = true;
                    } else if ((mid == TOKEN_NOT) && (right == TOKEN_FALSE)) {
                        this.condStack.removeElementAt(this.condStack.size() - 1);
                        this.condStack.removeElementAt(this.condStack.size() - 1);
                        this.condStack.addElement(new Integer(TOKEN_TRUE));
                        result = true;
                    }
                }
                break;
            case TOKEN_AND:
                if (size >= 3) {
                    right = ((Integer) this.condStack.elementAt(size - 1)).intValue();
                    mid = ((Integer) this.condStack.elementAt(size - 2)).intValue();
                    left = ((Integer) this.condStack.elementAt(size - 3)).intValue();
                    if ((mid == TOKEN_AND) && ((right == TOKEN_TRUE) || (right == TOKEN_FALSE)) &&
                            ((left == TOKEN_TRUE) || (left == TOKEN_FALSE))) {
                        this.condStack.removeElementAt(this.condStack.size() - 1);
                        this.condStack.removeElementAt(this.condStack.size() - 1);
                        this.condStack.removeElementAt(this.condStack.size() - 1);
                        if ((right == TOKEN_TRUE) && (left == TOKEN_TRUE))
                            this.condStack.addElement(new Integer(TOKEN_TRUE));
                        else
                            this.condStack.addElement(new Integer(TOKEN_FALSE));
                        result = true;
                    }
                }
                break;
            case TOKEN_OR:
                if (size >= 3) {
                    right = ((Integer) this.condStack.elementAt(size - 1)).intValue();
                    mid = ((Integer) this.condStack.elementAt(size - 2)).intValue();
                    left = ((Integer) this.condStack.elementAt(size - 3)).intValue();
                    if ((mid == TOKEN_OR) && ((right == TOKEN_TRUE) || (right == TOKEN_FALSE)) &&
                            ((left == TOKEN_TRUE) || (left == TOKEN_FALSE))) {
                        this.condStack.removeElementAt(this.condStack.size() - 1);
                        this.condStack.removeElementAt(this.condStack.size() - 1);
                        this.condStack.removeElementAt(this.condStack.size() - 1);
                        if ((right == TOKEN_FALSE) && (left == TOKEN_FALSE)) {
                            this.condStack.addElement(new Integer(TOKEN_FALSE));
                        } else {
                            this.condStack.addElement(new Integer(TOKEN_TRUE));
                        }
                        result = true;
                    }
                }
                break;
            case TOKEN_OPEN:
                result = false;
                return result;
            case TOKEN_CLOSE:
                if (size >= 3) {
                    right = ((Integer) this.condStack.elementAt(size - 1)).intValue();
                    mid = ((Integer) this.condStack.elementAt(size - 2)).intValue();
                    left = ((Integer) this.condStack.elementAt(size - 3)).intValue();
                    if ((right == TOKEN_CLOSE) && ((mid == TOKEN_TRUE) || (mid == TOKEN_FALSE)) &&
                            (left == TOKEN_OPEN)) {
                        this.condStack.removeElementAt(this.condStack.size() - 1);
                        this.condStack.removeElementAt(this.condStack.size() - 1);
                        this.condStack.removeElementAt(this.condStack.size() - 1);
                        if (mid == TOKEN_TRUE)
                            this.condStack.addElement(new Integer(TOKEN_TRUE));
                        else
                            this.condStack.addElement(new Integer(TOKEN_FALSE));
                        result = true;
                    }
                }
                break;
            case TOKEN_HASH:
                result = false;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * A loaded animation: the image split into columns × rows frames. It does not loop, so the
     * isFinished checks in paint control repeats. The constructor takes rows, columns, frames in
     * the order saveGame writes them.
     */
    class AnimSlot {
        public Engine.Animation animation;
        public String imageName;
        public int columns;
        public int frames;
        public int rows;

        /**
         * Loads the image named imageName and splits it into a non-looping animation of frames
         * cells laid out as columns by rows; the three sizes are kept so that saveGame can rebuild
         * the slot.
         */
        AnimSlot(String imageName, byte rows, byte columns, byte frames) {
            animation = null;
            this.imageName = null;
            this.rows = 1;
            this.columns = 1;
            this.frames = 1;
            this.imageName = imageName;
            Image image = ScreenUtil.loadImage(imageName, true);
            this.rows = rows;
            this.columns = columns;
            this.frames = frames;
            animation = new Engine.Animation(frames);
            animation.addGrid(image, columns, rows);
            animation.setLooping(false);
        }

        /**
         * An empty slot with no animation; its sizes default to 1.
         */
        AnimSlot() {
            animation = null;
            imageName = null;
            rows = 1;
            columns = 1;
            frames = 1;
        }
    }

    /**
     * A picture slot: the image, its name for saving and cache removal, and the offset and size
     * used to draw and centre it.
     */
    class PicSlot {
        public String picName;
        private int picHeight;
        public Image picImage;
        private int picWidth;
        private int offsetX;
        private int offsetY;

        /**
         * Uses an image the caller already has, with an explicit offset and size.
         */
        PicSlot(String picName, Image picImage, int offsetX, int offsetY, int picWidth, int picHeight) {
            this.picImage = null;
            this.picName = null;
            this.offsetX = 0;
            this.offsetY = 0;
            this.picWidth = 0;
            this.picHeight = 0;
            this.picName = picName;
            this.picImage = picImage;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.picWidth = picWidth;
            this.picHeight = picHeight;
        }

        /**
         * Loads the image by name; the size given is kept as it is and is not compared with the
         * image.
         */
        PicSlot(String picName, int offsetX, int offsetY, int picWidth, int picHeight) {
            picImage = null;
            this.picName = null;
            this.offsetX = 0;
            this.offsetY = 0;
            this.picWidth = 0;
            this.picHeight = 0;
            this.picName = picName;
            picImage = ScreenUtil.loadImage(picName, true);
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.picWidth = picWidth;
            this.picHeight = picHeight;
        }

        /**
         * Uses an image the caller already has; a null image gives a size of 0 by 0.
         */
        PicSlot(String picName, Image picImage) {
            this.picImage = null;
            this.picName = null;
            offsetX = 0;
            offsetY = 0;
            picWidth = 0;
            picHeight = 0;
            this.picName = picName;
            this.picImage = picImage;
            offsetX = 0;
            offsetY = 0;
            if (this.picImage == null) {
                picWidth = 0;
                picHeight = 0;
            } else {
                picWidth = this.picImage.getWidth();
                picHeight = this.picImage.getHeight();
            }
        }

        /**
         * Loads the image by name and takes its size from the image.
         */
        PicSlot(String picName) {
            picImage = null;
            this.picName = null;
            offsetX = 0;
            offsetY = 0;
            picWidth = 0;
            picHeight = 0;
            this.picName = picName;
            picImage = ScreenUtil.loadImage(picName, true);
            offsetX = 0;
            offsetY = 0;
            picWidth = picImage.getWidth();
            picHeight = picImage.getHeight();
        }

        /**
         * An empty slot with no image, which draw skips.
         */
        PicSlot() {
            picImage = null;
            picName = null;
            offsetX = 0;
            offsetY = 0;
            picWidth = 0;
            picHeight = 0;
        }

        /**
         * The offsets shift the image up and to the left.
         */
        public void draw(Graphics graphics, int x, int y) {
            if (picImage != null) {
                graphics.drawImage(picImage, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

}
