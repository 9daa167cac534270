package app.screens;

/**
 * Each constructed Scene replaces the static current.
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
}
