/*
 * Base class for each screen that GameCanvas manages. The canvas calls onAttach when it registers
 * the screen, onEnter and onExit when it switches to or from it, update once per tick and render
 * on each paint. Key and visibility hooks are called as those events arrive. Only onEnter, onExit
 * and render must be implemented.
 */
package Engine;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {

    public static final short KEY_NUM0 = 48;
    public static final short KEY_NUM1 = 49;
    public static final short KEY_NUM2 = 50;
    public static final short KEY_NUM3 = 51;
    public static final short KEY_NUM4 = 52;
    public static final short KEY_NUM5 = 53;
    public static final short KEY_NUM6 = 54;
    public static final short KEY_NUM7 = 55;
    public static final short KEY_NUM8 = 56;
    public static final short KEY_NUM9 = 57;
    public static final short KEY_STAR = 42;
    public static final short KEY_POUND = 35;
    public static final short KEY_SOFT_LEFT = -6;
    public static final short KEY_SOFT_RIGHT = -7;
    public static final short GAME_KEY_UP = 1;
    public static final short GAME_KEY_LEFT = 2;
    public static final short GAME_KEY_RIGHT = 5;
    public static final short GAME_KEY_DOWN = 6;
    public static final short GAME_KEY_FIRE = 8;
    public static final short SCREEN_WIDTH = GameCanvas.SCREEN_WIDTH;
    public static final short SCREEN_HEIGHT = GameCanvas.SCREEN_HEIGHT;
    public GameCanvas canvas;
    /**
     * Game action of the last key pressed or released, or the raw code for soft keys. The canvas
     * writes it before each key hook runs and clears it on screen switches.
     */
    protected int keyAction;
    /**
     * Slot index assigned by addScreen; it stays -1 until the screen is registered.
     */
    protected byte screenId = -1;

    public void onAttach() {
    }

    public abstract void onEnter();

    public void update() {
    }

    public void onDetach() {
    }

    public abstract void onExit();

    /**
     * Returns the stored keyAction; the argument is not used.
     */
    public final int getKeyAction(int action) {

        return this.keyAction;
    }

    public void onHide() {
    }

    public void onKeyPressed(int keyAction) {
    }

    public void onKeyReleased(int keyAction) {
    }

    public abstract void render(Graphics g);

    public void onShow() {
    }
}
