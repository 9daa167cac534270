/*
 * Shows the end credits as a small state machine. update() moves from idle to prepare, where
 * wrapText splits the credit text into lines, and then to scroll, where scrollY grows. render()
 * counts ticks, draws the visible lines through drawLines, and moves to the done state once no
 * line is left to draw. In the done state a fixed thank-you page is shown, and FIRE or the left
 * soft key returns to the menu. The caller sets fromMenu before entry; it picks the music track
 * and whether a blank lead-in is prepended.
 */
package app.screens;

import Engine.GameCanvas;
import Engine.Screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CreditsScreen extends Screen
{
    public static final int TEXT_MARGIN = 4;
    public static final int STATE_CREDITS = 3;
    public static final int TEXT_HEIGHT = 168;
    public static final int MAX_LINES = 100;
    public static final int TEXT_TOP = 20;
    static final int STATE_DONE = 3;
    static final String[] CREDIT_TEXTS = {"  ",

        "《科南》系列游戏精华版到此结束了，感谢广大玩家对这个游戏的支持和厚爱，我们会继续努力，请期待我们的下一部作品。"};
    
    static final int STATE_IDLE = 0;
    static final int STATE_SCROLL = 2;
    static final int STATE_PREPARE = 1;
    boolean fromMenu;
    /**
     * Incremented in render and reset in onEnter; update scrolls only on even values, so scrolling
     * runs at half the render rate.
     */
    short tick;
    
    private String text;
    /**
     * lineStarts and lineLengths hold a character offset and a length into text for each wrapped
     * line, lineCount entries in all.
     */
    private int[] lineLengths;
    private int[] lineStarts;
    private int lineCount;
    /**
     * Pixel offset of the text top relative to the band top; a negative value means the first line
     * still sits lower in the band.
     */
    private int scrollY;
    private int scrollSpeed = 4;    
    byte state;
    
    public CreditsScreen()
    {
        text = null;
        fromMenu = false;
    }
    
    public void onEnter()
    {
        // Going back to idle on every entry makes the text wrap again, because clearText drops it
        // on exit.
        state = STATE_IDLE;
        try
        {
            if(fromMenu)
                canvas.soundPlayer.open(4, -1);
            else
                canvas.soundPlayer.open(2, -1);
            tick = 0;
            
        }
        catch(Exception e)
        {
            System.out.println(new StringBuffer().append("over = ").append(e).toString());
        }
    }
    
    /**
     * Returns whether any line was drawn; render reads false as the end of the credits.
     */
    private boolean drawLines(Graphics graphics, boolean alreadyCleared)
    {
        graphics.setFont(GameCanvas.FONT);
        graphics.setClip(0, TEXT_TOP, SCREEN_WIDTH, TEXT_HEIGHT);
        
        if(!alreadyCleared)
        {
            graphics.setColor(0);
            graphics.fillRect(0, TEXT_TOP, SCREEN_WIDTH, TEXT_HEIGHT);
        }
        
        int firstLine;
        int lineNum;
        int drawY;
        int lineHeight = 16;
        
        // Before the text reaches the top, it starts -scrollY pixels down. At the initial scrollY
        // of -167, drawY is 167 and lineNum is (168-167+15)/16 = 1.
        if(scrollY < 0)
        {
            firstLine = 0;
            drawY = -scrollY;
            lineNum = (TEXT_HEIGHT - drawY + lineHeight - 1) / lineHeight;
        } else
        {
            // Once scrolled, the partly hidden top line starts above the band and is clipped. For
            // example, scrollY 40 gives firstLine 2, drawY -8 and lineNum (168+8-1+15)/16 = 11.
            firstLine = scrollY / lineHeight;
            drawY = -(scrollY % lineHeight);
            lineNum = (TEXT_HEIGHT + scrollY % lineHeight - 1 + lineHeight - 1) / lineHeight;
        }
        
        // The count is capped at the lines that remain. With lineCount 3 and scrollY 48, firstLine
        // is 3 and lineNum becomes 0, so nothing is drawn and false ends the credits.
        if(lineNum + firstLine > lineCount)
            lineNum = lineCount - firstLine;
        
        for(int i = 0; i < lineNum; i++)
        {
            String line = text.substring(lineStarts[i + firstLine], lineStarts[i + firstLine] + lineLengths[i + firstLine]);
            // 绘制文本边框.
            int x = TEXT_MARGIN;
            // A leading tab marks a centred line. The width is measured with the tab still in
            // place, and the tab is then removed before drawing.
            if(line.charAt(0) == '\t')
            {
                x = (SCREEN_WIDTH - GameCanvas.FONT.stringWidth(line)) / 2;
                line = line.substring(1, line.length());
            }
            
            // A black copy offset by one pixel is drawn first as a shadow, then white on top.
            graphics.setColor(0);
            // drawY is shifted by TEXT_TOP for the shadow and shifted back, so it stays relative
            // to the band from one line to the next.
            drawY += TEXT_TOP;
            graphics.drawString(line, x + 1, drawY + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            drawY -= TEXT_TOP;
            graphics.drawString(line, x, drawY + TEXT_TOP, Graphics.TOP | Graphics.LEFT);
            drawY += lineHeight;
        }
        
        return lineNum > 0;
    }
    
   // 分割文本, 以便能够正确绘制.
    private void wrapText(String creditString)
    {
        // Wraps greedily: widths are summed from TEXT_MARGIN, and a character that would push the
        // total past 172 ends the line before it and is measured again on the next line. A newline
        // ends a line and is skipped. A tab counts zero width and stays in the line for drawLines.
        int txtIndex = 0;
        int skipCount = 0;
        int lineIndex = 0;
        
        text = creditString;
        // The text must wrap to at most MAX_LINES lines, since both arrays have that fixed size.
        lineStarts = new int[MAX_LINES];
        lineLengths = new int[MAX_LINES];
        int curWidth = TEXT_MARGIN;
        int startLineIndex = 0;
        int charWidth = 0;
        
        while (txtIndex < text.length())
        {
            // 当前行中断否？
            
        
        
        boolean needBreak = false;
        // 处理制表符
        if(creditString.charAt(txtIndex) == '\t')
        {
            charWidth = 0;
            skipCount = 1;
        }
        else if(creditString.charAt(txtIndex) == '\n')
        {
            needBreak = true;
            skipCount = 1;
            
        } else
        {
            charWidth = GameCanvas.FONT.charWidth(creditString.charAt(txtIndex));
            // For example, at curWidth 164 a 12-pixel glyph gives 176 > 172, so the line breaks
            // there and the glyph starts the next line at width 4.
            if(curWidth + charWidth > 172)
            {
                needBreak = true;
                skipCount = 0;
            }
        }
        
        if(needBreak)
        {
            lineStarts[lineIndex] = startLineIndex;
            lineLengths[lineIndex] = txtIndex - startLineIndex;
            
            txtIndex += skipCount;
            startLineIndex = txtIndex;
            lineIndex++;
            curWidth = TEXT_MARGIN;
        } else
        {
            curWidth += charWidth;
            txtIndex++;
        }
    }
    
    // Characters after the last break form the final line, which has no terminating newline.
    if(startLineIndex < creditString.length())
    {
        lineStarts[lineIndex] = startLineIndex;
        lineLengths[lineIndex] = creditString.length() - startLineIndex;
        
        
        lineIndex++;
    }
    lineCount = lineIndex;
    
    // The first line starts at band y 167, just inside the bottom of the 168-pixel band, and then
    // scrolls up.
    scrollY = -167;
    
}
    public void update()
    {  
        switch(state)
        {
        // The first update after entry only moves on, so wrapping happens on the following update.
        case STATE_IDLE: 
            state = STATE_PREPARE;
            break;
            
        case STATE_PREPARE:
            // When fromMenu is set, CREDIT_TEXTS[0] is placed before the main text.
            if(!fromMenu)
                wrapText(CREDIT_TEXTS[1]);
            else
            {
                wrapText((new StringBuffer()).append(CREDIT_TEXTS[0]).append(CREDIT_TEXTS[1]).toString());
            }
            state = STATE_SCROLL;
            break;
            
        case STATE_SCROLL:     
            // Scrolls 4 pixels every second render, because tick is advanced in render, not here.
            if(tick % 2 == 0)
                scrollY += scrollSpeed;
            break;
        }
    }
    
    public void onExit()
    {
        clearText();
    }
            
   private void clearText()
    {
        text = null;
        lineStarts=null;
        lineLengths = null;
    }
   
   public void setFromMenu(boolean f)
    {
        fromMenu = f;
    }
   
   public void onHide()
    {          
       if(canvas.soundPlayer != null)
            canvas.soundPlayer.close();
    }
   
   public void onKeyPressed(int key)
    {
       switch(getKeyAction(key))
       {
           case KEY_SOFT_LEFT:
           case Canvas.FIRE: 
                // Keys act only once the credits are done; during scrolling they are ignored.
                switch(state)
                {
                    case STATE_DONE: 
                        clearText();
                        canvas.switchToScreen(canvas.menuScreen);
                        break;
                        
                }
            default:
                break;
        }
    }
   
    public void render(Graphics graphics)
    {
        int baseY;
        // The tick counts renders, and update reads it to pace the scroll.
        tick++;
        
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        
        switch(state)
        {
            case STATE_SCROLL: 
                // true is passed because the whole screen was just filled black, so drawLines
                // skips clearing its band again.
                if(!drawLines(graphics, true))
                    state = STATE_DONE;
                break;
                
            case STATE_DONE:
                graphics.setColor(0xffffff);
                // The done page places five lines around baseY 97 and a prompt at y 193, all
                // centred at x 88.
                baseY = 97;
               // 显示感谢语.
                graphics.drawString("感谢玩示例游戏", 88, baseY - 26 - 5, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("掌中娱乐", 88, baseY - 13 - 3, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("游戏在您手中", 88, baseY - 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("示例荣誉出品", 88, baseY + 13 + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("www.studio.example", 88, baseY + 26 + 2, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("按确定键返回", 88, 193, Graphics.TOP | Graphics.HCENTER);
                break;   
        }
    }
    
    public void onShow()
    {
        // Resumes track 4 whatever fromMenu is, while onEnter may have picked track 2.
        if(canvas.soundPlayer != null)
            canvas.soundPlayer.open(4, -1);
    }
}
