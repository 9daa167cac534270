/*
 * Plays the story scripts in SCRIPT_PATHS order through a ScriptExecutor. onEnter creates the
 * executor and asks for a load. update then loads the current script, or a saved game when restart
 * is set, steps the executor, and moves to the next script when the executor reports MODE_PAUSE.
 * An executor exit, or running past the last script, shows a game-over page, and a key pressed
 * after 500 ms opens the credits. The menu must set restart before switching here, and a single
 * load uses it up.
 */
package app.screens;

import Engine.Screen;

import javax.microedition.lcdui.Graphics;

public class ScriptScreen extends Screen 
{
    public static final String[] SCRIPT_PATHS = {"/test.scp", "/test1.scp", "/test2.scp", "/test3.scp", "/test4.scp"};
    
    public static final int STATE_FINISHED = 4;
    public static final int STATE_NEXT = 3;
    public static final int STATE_QUIT = 5;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAY = 2;
    public static final int STATE_LOAD = 1;
    public boolean restart;


    int state;
    int scriptIndex;
    
    
    /**
     * Created in each onEnter and dropped in onExit, so it is null only outside that span.
     */
    ScriptExecutor player = null;
    long stateStartTime;
    
    public ScriptScreen()
    {
        this.state = STATE_IDLE;
        this.stateStartTime = 0;
        this.scriptIndex = 0;
        this.restart = false;
    }
    
    public void onEnter()
    {
        state = STATE_LOAD;
        this.stateStartTime = 0;
        scriptIndex = 0;
        player = new ScriptExecutor(canvas, SCREEN_WIDTH, SCREEN_HEIGHT);
    }
    
    public void update()
    {
        switch(state)
        {
            case STATE_LOAD: 
                if(!restart)
                {
                    // The executor state is reset before each fresh script load, but not before
                    // loading a save.
                    player.resetState();
                    player.loadScriptAsync(SCRIPT_PATHS[scriptIndex]);
                    state = STATE_PLAY;
                }
                else
                {
                    // restart is cleared so the next script after the saved game loads from
                    // SCRIPT_PATHS.
                    player.loadGameAsync();
                    state = STATE_PLAY;
                    this.restart = false;
                }
                break;
                
            case STATE_PLAY:
              // 游戏执行当前剧情脚本.
                player.stepScript();
              // 检查当前脚本是否播放完毕...
                if(player.mode == ScriptExecutor.MODE_PAUSE)
                    state = STATE_NEXT;
              // 检测用户是否按键退出...
                if(player.mode == ScriptExecutor.MODE_EXIT)
                {
                    state = STATE_QUIT;
                    // QUIT and FINISHED record their start time for the 500 ms key wait.
                    stateStartTime = System.currentTimeMillis();
                }
                break;
            
            case STATE_NEXT: 
              //继续下一个脚本       
                syncScriptIndex();// 确保加载正确的脚本文件
                scriptIndex++;// 更新脚本索引以选取正确的一个脚本
                // After the last path, index 4, the count 5 is reached and the game is finished.
                if(scriptIndex < SCRIPT_PATHS.length)
                    state = STATE_LOAD;
                else
                {
                    state = STATE_FINISHED;
                    stateStartTime = System.currentTimeMillis();
                }
                break;
        }
    }
    
    public void onExit()
    {
        player = null;
    }
    
    private void syncScriptIndex()
    {
        // 检查引擎是否已经更改剧情脚本
        if(player == null)
            return;
        // If the executor has switched scripts, for example by loading a save, the index is moved
        // to match its scriptName. "/test2.scp" gives index 2, so the next load is "/test3.scp". A
        // name not found in the list is only logged, and the index stays as it was.
        if(player.scriptName.compareTo(SCRIPT_PATHS[scriptIndex]) != 0)
        {
            for(int i = 0; i < SCRIPT_PATHS.length; i++)
            {
                
                if(player.scriptName.compareTo(SCRIPT_PATHS[i]) == 0)
                {
                    scriptIndex = i;
                    return;
                }
            }
           
          System.out.println("CMainUI::getScpIndex error.");
        }
    }
    
    public void onHide()
    {
        // The music stops whenever the screen is hidden.
        if(player != null)
            player.stopSound();
    }
    
    public void onKeyPressed(int key)
    {
        // 检测状态是否为退出或播放结束
        if(state == STATE_FINISHED || state == STATE_QUIT)
        {
            // 进入该状态500毫秒后才响应按键
            if(System.currentTimeMillis() - stateStartTime > 500L)
            {
                // Quitting passes false to creditsScreen and finishing passes true.
                if(state == STATE_QUIT)
                    canvas.creditsScreen.setFromMenu(false);
                else
                    canvas.creditsScreen.setFromMenu(true);
                canvas.switchToScreen(canvas.creditsScreen);
            }
        } 
        else
        {
            // The key action must be stored in keyAction before forwarding, because the player reads it
            // through getKeyAction while handling the key.
            player.keyAction = getKeyAction(key);
            player.onKeyPressed(key);
            
        }
    }
    
    public void onKeyReleased(int key)
    {
        // 检测游戏状态是否为播放结束
        if(state == STATE_FINISHED)
            return;
        // Releases are still forwarded in the quit state; only the finished state drops them.
        player.keyAction = getKeyAction(key);
        player.onKeyReleased(key);
    }
    
    public void render(Graphics graphics)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // In the load and next states nothing is drawn this frame.
        switch(state)
        {
            case STATE_PLAY:
                player.paint(graphics);
                break;
                
            case STATE_FINISHED:
            case STATE_QUIT: 
                ScreenUtil.fillScreen(graphics, 0);
                graphics.setColor(0xffffff);
                graphics.drawString("游戏结束", 88, 104, Graphics.TOP | Graphics.HCENTER);
                break;

        }
    }
    
    public void onShow()
    {
        if(player != null)
            player.replayEffect();
        
    }
}
