/*
 * Draws a scrolling chat log in the lower half of the screen. paint asks drawLines for at most
 * maxVisible lines from the front of lines. drawLines moves the text up one pixel per 100 ms and
 * clips it to a band that starts at mid-screen. Once the front line has risen a full line's height
 * above mid-screen, drawLines removes it from lines and lineTypes together and pushes scrollPixels
 * back down by one line. update drops both vectors.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChatLog extends Widget
{
    Vector lines;
    private Vector lineTypes;
    private int lineSpacing;
    private String[] channelPrefixes;
    private int maxVisible;
    /**
     * Vertical offset added to every row's y; scrolling lowers it one pixel at a time, and each
     * removal of the front line raises it by lineSpacing.
     */
    private int scrollPixels;
    private long lastScrollTime;

    public ChatLog(GameScreen screen)
    {
        this.channelPrefixes = new String[]{"【系统】: ", "【私聊】: ", "【场景】: ", "【世界】: "};
        this.maxVisible = 8;
        this.lines = new Vector();
        this.lineTypes = new Vector();
        this.lineSpacing = GameScreen.fontHeight + 2;
        this.setOffset(GameScreen.screenWidth, GameScreen.screenHeight);
        this.setPosition(0, 0);
    }

    public final void keyPressed(int key)
    {
    }

    private void drawLines(int start, int count, Graphics g)
    {
        this.lines.elementAt(0);
        int textX = this.posX + 10;

        // scroll up by one pixel at most every 100 ms
        if (this.scrollPixels > (GameScreen.screenHeight >> 1) - this.lineSpacing
                && System.currentTimeMillis() - this.lastScrollTime >= 100L)
        {
            --this.scrollPixels;
            this.lastScrollTime = System.currentTimeMillis();
        }

        if (count == this.maxVisible)
        {
            // With a full page the row count is worked out from the scroll offset. With
            // screenHeight 320, lineSpacing 14 and scrollPixels 160, it gives (146 + 112 - 160) /
            // 14 = 7 rows.
            count = ((GameScreen.screenHeight >> 1) - this.lineSpacing + this.lineSpacing * this.maxVisible - this.scrollPixels) / this.lineSpacing;
        }

        // The band starts at mid-screen and is lineSpacing * (maxVisible - 1) minus half a line
        // tall, so 14 * 7 - 7 = 91 px in the example above.
        g.setClip(this.posX, GameScreen.screenHeight >> 1, this.offsetX, this.lineSpacing * (this.maxVisible - 1) - (this.lineSpacing >> 1));

        for (int row = 0; row < count; ++row)
        {
            String line = (String)this.lines.elementAt(row + start);
            // The last drawn row, and row 0 while scrollPixels is at most half the screen height,
            // get the first colour pair; other rows get the second.
            if (row == count - 1 && row != this.lines.size())
            {
                GameScreen.drawShadowText(line, textX, this.lineSpacing * row + this.scrollPixels, 14540253, 10066329, 20, g);
            }
            else if (this.scrollPixels <= GameScreen.screenHeight >> 1 && row == 0)
            {
                GameScreen.drawShadowText(line, textX, this.lineSpacing * row + this.scrollPixels, 14540253, 10066329, 20, g);
            }
            else
            {
                GameScreen.drawShadowText(line, textX, this.lineSpacing * row + this.scrollPixels, 16777215, 10066329, 20, g);
            }
        }

        g.setClip(0, 0, this.offsetX, this.offsetY);

        // once the top line has scrolled out, drop it
        if (this.scrollPixels <= (GameScreen.screenHeight >> 1) - this.lineSpacing)
        {
            // In the example the threshold is 146. At 146 the offset becomes 160 and every row
            // index drops by one, so each remaining row keeps its pixel position.
            this.scrollPixels += this.lineSpacing;
            this.lines.removeElementAt(0);
            if (this.lineTypes.size() > 0)
            {
                this.lineTypes.removeElementAt(0);
            }
        }

    }

    public final void update()
    {
        this.lines = null;
        this.lineTypes = null;
    }

    public final void paint(Graphics g)
    {
        if (this.lines.size() > 0)
        {
            if (this.lines.size() < this.maxVisible)
            {
                this.drawLines(0, this.lines.size(), g);
            }
            else
            {
                this.drawLines(0, this.maxVisible, g);
            }
        }

    }
}
