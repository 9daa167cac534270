/*
 * Shows the two logo images one after another on a white screen. update() counts frames no faster
 * than FRAME_DELAY ms apart and moves to the next logo every 20 frames. A key press after the
 * first 5 frames of a logo skips to the next one. Passing the last logo sets finished, and the
 * next update switches to the menu screen.
 */
package app.screens;

import Engine.Screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WelcomeScreen extends Screen 
{
    //
    // CONSTANTS
    //
    /**
     * Minimum time between two animation ticks in milliseconds.
     */
    public static final short FRAME_DELAY = 10;
    
    /**
     * The logo image file names.
     */
    private static final String[] LOGO_FILES = {"logo1.png", "logo2.png"};
    
    /**
     * Current logo index.
     */
    private byte logoIndex;

    /**
     * Logo images.
     */
    private Image[] logos;
    
    /**
     * Number of frames played.
     */
    private int frameCount;
    
    /**
     * Indicates whether the animation has ended.
     */
    boolean finished = false;
    
    /**
     * Last tick time of the animation in milliseconds.
     */
    protected long lastTick;
    
    public WelcomeScreen()
    {
        this.frameCount = 0;
    }
    
    public void onEnter()
    {
        try
        {
            this.lastTick = 0;
            this.logoIndex = 0;
            this.logos = new Image[LOGO_FILES.length];
            for(int i = 0; i < LOGO_FILES.length; ++i)
                this.logos[i] = ScreenUtil.loadImage(LOGO_FILES[i], false);
            this.finished = false;
        }
        catch (Exception ex)
        {
            System.out.println (new StringBuffer().append(ex.toString()).append("in create of CWelcome").toString());
        }
    }
    
    public void update()
    {
        // The switch happens on the update after finished was set, and the rest of that update
        // still runs.
        if (finished)
            canvas.switchToScreen(canvas.menuScreen);

        if(System.currentTimeMillis() - lastTick < FRAME_DELAY)
            return;
        lastTick = System.currentTimeMillis();
        frameCount += 1;
        // At least 10 ms per frame and 20 frames per logo means each logo shows for at least 200
        // ms.
        if (frameCount % 20 == 0)
        {
            logoIndex++;
            if (logoIndex >= LOGO_FILES.length)
            {
                finished = true;
            }
        }

    }
    
    public void onExit()
    {
        this.logos = null;
        // The logo references are dropped first so that the collection request can free them.
        System.gc();
    }
    
    public void onKeyPressed(int keyCode)
    {
        // Keys are ignored for the first 5 frames of each logo, because a skip resets frameCount.
        if (frameCount < 5)
            return;
        
        logoIndex++;

        frameCount = 0;
        if(logoIndex >= LOGO_FILES.length)
            finished = true;
    }
    
    static final int[] CORNER_X = {0, 176, 176, 0};
    static final int[] CORNER_Y = {0, 0, 208, 208};
    
    public void render(Graphics g)
    {
        g.setClip(0 , 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(255, 255, 255);
        g.fillRect (0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);


        // Once the last logo has passed, logoIndex equals the array length and only the white fill
        // is drawn.
        if(logoIndex < LOGO_FILES.length)
            g.drawImage(logos[logoIndex], 88, 104, Graphics.VCENTER | Graphics.HCENTER);
     }
}
