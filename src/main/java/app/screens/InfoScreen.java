/*
 * The boolean given at construction picks both the title and one of two fixed texts, and the form
 * acts as its own command listener.
 */
package app.screens;

import Engine.GameCanvas;
import Engine.Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows the help text or the about text in place of the canvas. The back command puts the canvas
 * back, and its showNotify resumes the screen that was left.
 */
public class InfoScreen extends Form implements CommandListener
{
    /**
     * StartTest checks that the help form's text contains 左软键, so that key name has to stay in
     * this text.
     */
    static final String HELP_TEXT = "菜单: 左右键选择, 确定键或左软键执行.\n"
            + "剧情: 确定键继续对话和翻页, 方向键移动光标和选择.\n"
            + "左软键: 打开游戏菜单.\n"
            + "0键: 查看选项列表, 右软键返回.\n"
            + "1键: 显示或隐藏帧数.";

    static final String ABOUT_TEXT = "示例游戏\n掌中娱乐\n示例荣誉出品\nwww.studio.example";

    private GameCanvas canvas;

    public InfoScreen(GameCanvas canvas, boolean help)
    {
        super(help ? "游戏帮助" : "关于游戏");
        this.canvas = canvas;
        append(help ? HELP_TEXT : ABOUT_TEXT);
        addCommand(new Command("返回", Command.BACK, 1));
        setCommandListener(this);
    }

    /**
     * Only the back command is added, so every command on this form ends up here; the method does
     * not check which command fired or which displayable sent it.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        Display.getDisplay(Midlet.instance).setCurrent(canvas);
    }
}
