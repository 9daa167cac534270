package app.screens;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Each constructed Scene replaces the static current. It is also the game's sound player
 * (GameCanvas.soundPlayer): sound id plays the resource /id.mid.
 */
public final class Scene {
    public static final int SCENE_MAIN_MENU = 2;
    public static final int SCENE_QUIT = 5;
    public static final int SCENE_LOGO = 1;
    public static final int SCENE_GAME = 4;
    public static final int SCENE_DEMO = 3;
    boolean active;
    private static Scene current;
    private int frameIndex;
    private Player player;
    private boolean muted;
    private int level = 90;
    
    public Scene()
    {
        current = this;
        frameIndex = 0;
    }
    
    public void onEnter()
    {
    }
    
    public void onKey(int key)
    {
    }
    
    public boolean isActive()
    {
        return active;
    }
    
    public void onPointer(int x, int y)
    {
    }

    /**
     * onActivate runs on every call with true, even if the scene was already active.
     */
    public void setActive(boolean active)
    {
        this.active = active;
        if(this.active)
            onActivate();
    }
    
    public void onActivate()
    { }

    /**
     * Starts sound id, closing the one before it; loop is the loop count, -1 for ever. While muted
     * nothing plays. A missing resource or a player error is logged and nothing plays.
     */
    public void open(int id, int loop)
    {
        close();
        if(muted)
            return;
        try
        {
            InputStream in = getClass().getResourceAsStream("/" + id + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(loop);
            player.realize();
            setVolume(level);
            player.start();
        }
        catch(Exception e)
        {
            System.out.println(new StringBuffer().append("play sound ").append(id).append(" error.").toString());
            close();
        }
    }

    public void close()
    {
        if(player != null)
            player.close();
        player = null;
    }

    /**
     * Sets the level, 0..100, for the running player and the ones started later.
     */
    public void setVolume(int level)
    {
        this.level = level;
        if(player != null)
        {
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            if(control != null)
                control.setLevel(level);
        }
    }

    /**
     * Muting stops what plays.
     */
    public void setMuted(boolean muted)
    {
        this.muted = muted;
        if(muted)
            close();
    }
}
