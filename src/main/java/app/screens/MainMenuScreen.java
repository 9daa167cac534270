/*
 * Title screen with three modes. In intro mode, update() runs a staged animation: the main title
 * slides in and blinks through its frames, then the subtitle slides in, then a flash, a second
 * pass of title frames and a glare follow, until introStage reaches 4. render() then moves to
 * stage 5, switches to menu mode and starts track 0. In menu mode LEFT and RIGHT step through a
 * strip of item labels and FIRE runs performMenuAction. In options mode LEFT and RIGHT change
 * ScreenUtil.soundVolume, which is then saved or restored on leaving. Images load in onEnter;
 * onExit drops them and clears ImageCache.
 */
package app.screens;

import Engine.GameCanvas;
import Engine.Screen;
import Engine.ImageCache;
import Engine.Midlet;
import Engine.Sprite;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MainMenuScreen extends Screen 
{
    private final int initialFrame; /// Initial animation frame index of glare and title images.
    private static final int MODE_INTRO = 0; /// Intro mode. Plays the title animation.
    public static final int MODE_MENU = 4; /// Main menu mode. Shows the menu items.
    public static final int MODE_OPTIONS = 5;/// User options mode. A volume knob is displayed.
    
    boolean firstOptionsEntry; /// Whether the volume has to be stored on the next key press in options mode.
    /**
     * Set while the glare frames play during stage 2.
     */
    private boolean showGlare;
    /**
     * Set once the subtitle has settled and its wait is over; nothing in this class sets it back
     * to false.
     */
    private boolean showFlash;
    /**
     * Makes the second pass over the title frames run only once.
     */
    private boolean titleSlideDone;
    private int timer; /// Loop timer. Used by introductory animations.
    /**
     * Frame offset into the title strip in steps of 179: 0, 179, 358 and 537, the settled frame;
     * the second pass also visits 716 and 895.
     */
    private int titleFrame;
    /**
     * Subtitle frame offset, either 0 or the settled value 65.
     */
    private int subtitleFrame;
    private int flashX; ///Intro animation flash image frame x pointer
    /**
     * Glare frame offset in steps of 74; moving past 148 ends the glare.
     */
    private int glareX;
    private int[][] targetPositions; /// X-Y pairs of logo images in their final position.
    private int[][] currentPositions; /// X-Y pairs of logo images in their current position.
    int pendingIndex;
    public int savedVolume; /// Stored volume level to allow restoration if the user cancels.
    private Image backImage;  ///Background image.
    private Image glareImage;  ///Glare animation image.
    /**
     * Loaded from menu2.png to menu5.png: [0] is the options bar, [1] the volume knob, [2] the
     * menu panel and [3] a strip of item labels 13 pixels tall.
     */
    Image[] menuImages;
    private Image[] titleImages; /// Title and subtitle images.
    private Image flashImage; ///Intro animation flash image.

    /**
     * Counts intro updates; the title starts sliding only after 10 of them.
     */
    private int animTicks;
    private int menuSelection;  ///Currently selected menu item.
    /**
     * Intro progress from 0 to 5. update raises it to 4, and render takes it to 5 and ends the
     * intro.
     */
    private int introStage;
    private int mode; /// Current screen mode.
    int lastKey;
    private int blinkCounter; /// Used to advance some animations only every second tick.
    
    public MainMenuScreen()
    {
        this.initialFrame = 0;
        this.pendingIndex = 0;
        this.lastKey = 0;
        this.savedVolume = 0;
        this.firstOptionsEntry = true;
        this.mode = MODE_INTRO;
        
        this.titleImages = new Image[2];
        // Only the x values change. The title needs five 33-pixel steps from -145 (-112, -79, -46,
        // -13, 20) and then snaps to -5; the subtitle goes -66 to 99 and then snaps to 85.
        this.currentPositions = (new int[][] {{-145, 116}, {-66, 158}});
        this.targetPositions = (new int[][] {{-5, 116}, {85, 158}});
        this.timer = 0;
        this.blinkCounter = 0;
        this.showGlare = false;
        this.showFlash = false;
        this.titleSlideDone = false;
        this.introStage = 0;
        this.menuSelection = 0;
        this.menuImages = new Image[4];
    }
    
    public void onEnter()
    {
        try
        {
            backImage = ScreenUtil.loadImage("ani/back.png", false);
            flashImage = ScreenUtil.loadImage("ani/3.png", false);
            glareImage = ScreenUtil.loadImage("ani/glare.png", false);
            for(int i = 0; i < 2; ++i){
                titleImages[i] = ScreenUtil.loadImage((new StringBuffer()).append("ani/t").append(i).append(".png").toString(), false);
            }
            
            for(int i = 0; i < 4; ++i)
                menuImages[i] = ScreenUtil.loadImage((new StringBuffer()).append("menu").append(i + 2).append(".png").toString(), false);
            // Intialize the animation frames.
            glareX = flashX = subtitleFrame = titleFrame = initialFrame;
            // mode is not reset on exit, so on a later entry it is still MODE_MENU. The intro is
            // skipped by setting every frame to its settled value and starting track 0.
            if(mode == MODE_MENU)
            {
                canvas.soundPlayer.open(0, -1);
                titleFrame = 537;
                subtitleFrame = 65;
                flashX = 352;
                glareX = 148;
                showGlare = false;
                savedVolume = 0;
                firstOptionsEntry = true;
            }
            menuSelection = 0;
            animTicks = 0;
    
            // Reads the stored volume into ScreenUtil before menu or options use it.
            ScreenUtil.loadSoundVolume(canvas);
            
        }
        catch(Exception ex)
        {
            System.out.println((new StringBuffer()).append("menu:").append(ex).toString());
            
        }
        
    }
    
    public void update()
    {
      // Pixels that a sliding title moves in one update.
      int step = 33;
        switch(mode)
        {
            case MODE_INTRO:
                animTicks++;
                // Stages are checked from highest to lowest, so a stage raised by a block lower
                // down first runs on the next update. timer is one counter shared across the
                // stages: stage 1 waits until it reaches 2, stage 2 until 12, and stage 3 until
                // 18. From 12, the check passes on the seventh update.
                if(introStage >= 3)
                {
                    if(timer++ >= 18 && introStage == 3)
                        introStage = 4;
                } 
                
                if(introStage >= 2)
                {
                    if(flashX < 352)
                        flashX += 176;
                    else if(timer < 12)
                        timer++;
                    else if(titleFrame < 895 && !titleSlideDone)
                    {
                        // Second pass over the title frames: 537 goes to 716 and then 895, which
                        // is snapped back to 537 and marks the pass done.
                        titleFrame += 179;
                        if(!titleSlideDone && titleFrame == 895)
                        {
                            titleFrame = 537;
                            titleSlideDone = true;
                        }
                    } else
                    {
                        showGlare = true;
                        // blinkCounter is shared with the title blink, so the glare steps 0, 74,
                        // 148 on every other update. Reaching 222 hides the glare and moves stage
                        // 2 to stage 3.
                        if(glareX <= 148)
                        {
                            if(blinkCounter++ % 2 == 0)
                                glareX += 74;
                            if(glareX > 148)
                            {
                                showGlare = false;
                                if(introStage == 2)
                                    introStage = 3;
                            }
                        }
                    }
                }
                
                if(introStage >= 1)
                {
                    if(currentPositions[1][0] < targetPositions[1][0])
                        currentPositions[1][0] += step;
                    else
                    {
                        currentPositions[1][0] = targetPositions[1][0];
                        // The subtitle settles with one frame step from 0 to 65, and the timer
                        // wait runs after it.
                        if(subtitleFrame < 65)
                            subtitleFrame += 65;
                        else
                        if(timer < 2)
                        {
                            timer++;
                        }
                        else{
                            showFlash = true;
                            if (introStage == 1)
                                introStage = 2;
                        }
                    }
                }
                
                if(animTicks > 10)
                    if(currentPositions[0][0] < targetPositions[0][0])
                        currentPositions[0][0] += step;
                    else
                    {
                        currentPositions[0][0] = targetPositions[0][0];
                        // The title blinks through its frames, one every other update, and
                        // reaching 537 starts stage 1.
                        if(titleFrame < 537)
                        {
                            if(blinkCounter++ % 2 == 0)
                                titleFrame += 179;
                            System.out.println("Main title's current frame index is: " + titleFrame);
                        } 
                        else if (introStage == 0)
                            introStage = 1;
                    }
                break;
            case MODE_MENU: break;
            case MODE_OPTIONS: break;
            
        }
    }
    
    public void onExit()
    {
        backImage = null;
        glareImage = null;
        flashImage = null;
        for(int i = 0; i < 2; i++)
            titleImages[i] = null;
        
        for(int i = 0; i < 4; i++)
            menuImages[i] = null;
        // Clears the whole shared cache, not just the images this screen loaded.
        ImageCache.clearCache();
    }
    
    public void drawBackground(Graphics graphics)
    {
        try
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
              
            if(backImage == null)
                System.out.println("drawback1:back null");
            graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         
             // Each frame counter is passed along with its frame size, 179x36 for the title and
             // 65x11 for the subtitle, which is why the counters step by those widths.
             Sprite.drawClipped(graphics, titleImages[0], currentPositions[0][0], 116, titleFrame, 0, 179, 36);// 绘制主标题
             Sprite.drawClipped(graphics, titleImages[1], currentPositions[1][0], 158, subtitleFrame, 0, 65, 11);// 绘制副标题
             if(showFlash)
                 Sprite.drawClipped(graphics, flashImage, 0, 0, flashX, 0, 176, 208);// 绘制闪电
             if(showGlare)
                 Sprite.drawClipped(graphics, glareImage, 103, 85, glareX, 0, 74, 63);// 绘制闪光

            
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("drawBack:").append(e).toString());
        }
    }
    
    private void drawMenu(Graphics graphics)
    {
        // 绘制菜单背景图
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);//设置剪裁区域
        // The panel is centred horizontally, with its bottom 5 pixels above the screen bottom.
        int i = (SCREEN_WIDTH - menuImages[2].getWidth()) / 2;// 计算菜单绘制位置
        int j = (SCREEN_HEIGHT - menuImages[2].getHeight()) - 5;
        graphics.drawImage(menuImages[2], i, j, Graphics.TOP | Graphics.LEFT);
        // 绘制菜单文字
         Sprite.drawClipped(graphics, menuImages[3], i + 20, j + 4, 0, menuSelection * 13, 49, 13);// 绘制菜单文字
         // The arrows meet at the panel's vertical centre, with their tips 5 pixels outside each
         // side.
         int yPos = j + menuImages[2].getHeight() / 2;
         int xPos = i + menuImages[2].getWidth();
         /// draw menu arrows.
         drawTriangle(graphics, i - 5, yPos, i - 1, yPos - 4, i - 1, yPos + 4, 0xffffff);/// Left arrow.
         drawTriangle(graphics, xPos + 5, yPos, xPos + 1, yPos - 4, xPos + 1, yPos + 4, 0xffffff);/// Right arrow.
    }
    
    private void drawOptions(Graphics graphics)
    {
        int x = 40;
        int y = 141;
        graphics.drawImage(menuImages[0], x, y, Graphics.TOP | Graphics.LEFT);
        // The knob moves 4 pixels per volume step: volume 9 puts it at x 40+26+36 = 102.
        graphics.drawImage(menuImages[1], x + 26 + ScreenUtil.soundVolume * 4, y + 34, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int color){
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        // DirectGraphics takes ARGB colours, so the alpha byte is forced to 0xff to draw the
        // triangle opaque.
        dg.fillTriangle(x1, y1, x2, y2, x3, y3, 0xff000000 | color);
    }
    
    public void onHide()
    {
        if(canvas.soundPlayer != null)
            canvas.soundPlayer.close();
    }
    
    public void onKeyPressed(int keyCode)
    {
        int action = getKeyAction(keyCode);
        if(mode == MODE_MENU)
            switch(action)
            {
                case Canvas.LEFT:
                    {
                    menuSelection = (menuSelection + 5) % 6; /// +5 instead of -1 keeps the result non-negative
                    // Value 4 is stepped over in both directions: LEFT from 5 goes to 4 and then
                    // 3, and RIGHT from 3 goes to 5.
                    if(menuSelection == 4)
                    {
                        menuSelection--;
                    }
                    break;
                    }
                
                case Canvas.RIGHT:
                    {
                    menuSelection = (menuSelection + 1) % 6;
                    if(menuSelection == 4)
                    {
                        menuSelection++;
                    }
                    break;
                    }
                
                case KEY_SOFT_LEFT:
                case Canvas.FIRE:
                    performMenuAction(menuSelection);
                    break;
               
            }
        else if(mode == MODE_OPTIONS){
            // The first key in options mode records the volume before that key changes it, so
            // SOFT_RIGHT can restore it. Both ways out reset the flag.
            if (firstOptionsEntry){
                savedVolume = ScreenUtil.soundVolume;
                firstOptionsEntry = false;
            }
            switch(action)
            {
                case KEY_SOFT_LEFT:
                case Canvas.FIRE:
                    ScreenUtil.saveSoundVolume(); 
                    firstOptionsEntry = true;
                    mode = MODE_MENU;
                    // Since soundPlayer is the Scene player, muting closes the track and open
                    // returns at once while muted. So the player is unmuted before track 0
                    // restarts.
                    if(ScreenUtil.soundVolume == 0)
                        canvas.soundPlayer.setMuted(true);
                    else
                    {
                        canvas.soundPlayer.setMuted(false);
                        canvas.soundPlayer.open(0, -1);
                    }
                    break;
                case KEY_SOFT_RIGHT:
                    // Cancelling restores the volume recorded on entry and applies it to the
                    // player, without saving it.
                    ScreenUtil.soundVolume = savedVolume;
                    // The player level is 10 × volume, for example 90 at volume 9.
                    canvas.soundPlayer.setVolume(ScreenUtil.soundVolume * 10);
                    firstOptionsEntry= true;
                    mode = MODE_MENU;
                    break;
               
                case Canvas.LEFT:
                    if(ScreenUtil.soundVolume > 0)
                    {
                        // LEFT and RIGHT step the volume by one, within 0 and 9.
                        ScreenUtil.soundVolume--;
                        canvas.soundPlayer.setVolume(ScreenUtil.soundVolume * 10);
                    }
                    break;
                
                case Canvas.RIGHT:
                    if(ScreenUtil.soundVolume < 9)
                    {
                        ScreenUtil.soundVolume++;
                        canvas.soundPlayer.setVolume(ScreenUtil.soundVolume * 10);
                    }
                    break;
                
               
            }
        }
    }
        
    private void performMenuAction(int i)
    {
        switch(i)
        {
            case 0:// 开始新游戏.
                canvas.scriptScreen.restart = false;// 不读取存档
                canvas.switchToScreen(canvas.scriptScreen);
                canvas.soundPlayer.close();
                break;

            case 1:// 读取存档继续游戏
                canvas.scriptScreen.restart = true;// 读取存档
                try
                {
                    // The store is opened without creating it, just to see if a save exists; a
                    // missing store or any other failure clears restart, and the game starts
                    // fresh.
                    RecordStore rs = RecordStore.openRecordStore("judge", false);
                    rs.closeRecordStore();
                }
                catch (RecordStoreNotFoundException rsnfe)
                {
                        canvas.scriptScreen.restart = false;// 没有存档时重新开始
                }
                catch(Exception e)
                {
                    System.out.println("CMenuUI::mainMenuPressed error.");
                    e.printStackTrace();
                    canvas.scriptScreen.restart = false;
                }
                
                canvas.switchToScreen(canvas.scriptScreen);
                canvas.soundPlayer.close();
                break;
                
            case 2:
                    // InfoScreen is given to the Display directly instead of going through
                    // canvas.switchToScreen; the flag is true for item 2 and false for item 3.
                    InfoScreen info = new InfoScreen( canvas, true);
                    Display.getDisplay(  Midlet.instance ).setCurrent( info );
                break;
                
            case 3:
                    info = new InfoScreen(canvas,false);
                    Display.getDisplay(  Midlet.instance ).setCurrent( info );
                break;
                
            case 4:// 参数设置
                mode = MainMenuScreen.MODE_OPTIONS;
                break;

            case 5:// 游戏退出
               Midlet.instance.exitApp();
              break;  
        }
    }
  
    public void render(Graphics graphics)
    {
        ScreenUtil.fillScreen(graphics, 0);
        graphics.setFont(GameCanvas.FONT);
        
        switch(mode)
        {
            case MODE_INTRO:
                drawBackground(graphics);
                // This finishes the intro: stage 4 from update becomes 5, and in the same render
                // the mode changes to menu and track 0 starts.
                if(introStage == 4)
                {
                    introStage = 5;
                    animTicks = 0;
                }
                if(introStage == 5)
                {
                    mode = MODE_MENU;
                    canvas.soundPlayer.open(0, -1);
                }
                break;
                
            case MODE_MENU:
                drawBackground(graphics);
                drawMenu(graphics);
                break;
            case MODE_OPTIONS:
                drawBackground(graphics);
                drawOptions(graphics);
                break;
        }
    }
    
    public void onShow()
    {
        if(canvas.soundPlayer != null)
            canvas.soundPlayer.open(0, -1);
    }
}
