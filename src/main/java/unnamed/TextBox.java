/*
 * Lays out text with inline colour marks as WrappedText runs and paints them inside a bordered box
 * that scrolls by whole lines. setText splits the string at each '#' and wraps each run so it
 * continues on the line where the previous one stopped. It then sizes the box to the rows shown.
 * scroll moves scrollY within the content, and paint offsets every line by it under a clip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A bordered box of word-wrapped text that scrolls a line at a time. In the text, "#r" and "#b"
 * start red and blue runs and "#" goes back to the plain colour.
 */
public final class TextBox extends Widget {

    /**
     * Indexed by colorIndex: 0 for plain text, 1 for #r and 2 for #b.
     */
    private static final int[] COLORS = { 0x1F140B, 0xC00000, 0x0000C0 };

    private WrappedText[] parts;
    /**
     * Line pitch in pixels: the font height plus 2.
     */
    private int rowHeight = GameScreen.fontHeight + 2;
    /**
     * Extra inset on both sides, which narrows the wrap width and the text clip by twice its
     * value.
     */
    private int margin;

    // first line shown, number of lines, number of lines that fit
    int scrollY;
    int contentHeight;
    int viewHeight;

    public TextBox(GameScreen screen) {
        this(screen, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    public TextBox(GameScreen screen, int width, int height) {
        setOffset(width, height);
        // Centres the box across the screen; the shift binds after the subtraction, so a 200-pixel
        // box on a 240-pixel screen sits at x 20.
        setPosition(GameScreen.getScreenWidth() - width >> 1, 0);
    }

    public TextBox(GameScreen screen, int width, int height, FrameTimer app) {
        this(screen, width, height);
    }

    public final void setText(String text, int lines) {
        setText(text, lines, 0);
    }

    public final void setText(String text, int lines, int margin) {
        this.margin = margin;
        // Width available for text: the box width minus two border cells, 2 pixels and both
        // margins.
        int lineWidth = offsetX - (cellWidth << 1) - 2 - (margin << 1);
        Vector wrapped = new Vector();
        int color = 0;
        int used = 0;
        int free = lineWidth;
        int lineNumber = 0;
        int start = 0;
        // Running to length inclusive flushes the final run at the end, the same way as a run that
        // ends at '#'.
        for (int i = 0; i <= text.length(); i++) {
            if (i < text.length() && text.charAt(i) != '#') {
                continue;
            }
            // Nothing is added for an empty run, such as "#r" followed directly by "#".
            if (i > start) {
                // Each part starts at the width already used on the current line with the space
                // left there, and numbers its lines from lineNumber on.
                WrappedText part = new WrappedText(this, color, text.substring(start, i), free, used, lineWidth);
                lineNumber = part.assignLineNumbers(lineNumber);
                used = part.lastLineWidth;
                free = part.leftover;
                wrapped.addElement(part);
            }
            // A '#' not followed by r or b resets to colour 0 and is itself dropped.
            color = 0;
            start = i + 1;
            if (i + 1 < text.length() && (text.charAt(i + 1) == 'r' || text.charAt(i + 1) == 'b')) {
                color = text.charAt(i + 1) == 'r' ? 1 : 2;
                start = i + 2;
            }
            // Puts i on the last consumed character so the loop's i++ lands on start. For example,
            // "a#rbc#d" yields the runs "a" plain, "bc" red and "d" plain.
            i = start - 1;
        }
        parts = new WrappedText[wrapped.size()];
        wrapped.copyInto(parts);
        WrappedText last = parts.length == 0 ? null : parts[parts.length - 1];
        // Total lines is the last line number plus 1; empty text gives 0.
        contentHeight = last == null ? 0 : last.lineNumbers[last.lines.length - 1] + 1;
        // Rows shown are capped by the request and by how many rowHeight rows fit in the screen
        // height less the borders.
        viewHeight = Math.min(lines, (GameScreen.getScreenHeight() - (cellHeight << 1) - 2) / rowHeight);
        scrollY = 0;
        // The height is refitted to the rows shown plus the borders; the width is kept.
        setOffset(offsetX, viewHeight * rowHeight + (cellHeight << 1) + 2);
        markDirty(true);
    }

    public final int getX() {
        return posX;
    }

    public final int getHeight() {
        return offsetY;
    }

    public final void setButtons(byte left, byte right) {
        setDirection(left, right);
    }

    public final void scroll(int key) {
        // A key that checkRepeat rejects does nothing.
        if (checkRepeat(key)) return;

        // Key 1 scrolls up and keys 2, 16 and 25 scroll down, one line each. scrollY stays between
        // 0 and contentHeight - viewHeight, so text that fits never scrolls.
        if (key == 1 && scrollY > 0) {
            scrollY--;
        } else if ((key == 2 || key == 16 || key == 25) && scrollY < contentHeight - viewHeight) {
            scrollY++;
        }
    }

    public final void keyPressed(int key) {
        scroll(key);
    }

    public final void update() {
        // Drops the laid-out text; paint then draws only the box until setText runs again.
        parts = null;
    }

    public final void paint(Graphics g) {
        drawButton(posX, posY, offsetX, offsetY, g);
        int x = posX + 1 + cellWidth + margin;
        int y = posY + 1 + cellHeight;
        // Clips to the text area so lines above scrollY or below the last shown row are cut off.
        g.setClip(x, y, offsetX - (cellWidth << 1) - 2 - (margin << 1), viewHeight * rowHeight);
        int lineX = 0;
        for (int i = 0; parts != null && i < parts.length; i++) {
            WrappedText part = parts[i];
            g.setColor(COLORS[part.colorIndex]);
            for (int j = 0; j < part.lines.length; j++) {
                // A line's y is its number minus scrollY, in rows; only a part's first line is
                // shifted by lineX to continue a shared line.
                g.drawString(part.lines[j], x + (j == 0 ? lineX : 0), y + (part.lineNumbers[j] - scrollY) * rowHeight, Graphics.TOP | Graphics.LEFT);
            }
            // A part with leftover 0 filled its last line, so the next part starts at the left
            // edge.
            lineX = part.leftover == 0 ? 0 : part.lastLineWidth;
        }
        // a scroll mark at the bottom right while more lines follow
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // The mark is drawn only while lines remain below the view; the clip is reset just above
        // so the mark, which lies in the border, is not cut off.
        if (scrollY < contentHeight - viewHeight) {
            g.setColor(COLORS[0]);
            g.fillTriangle(posX + offsetX - 12, posY + offsetY - 8, posX + offsetX - 6, posY + offsetY - 8, posX + offsetX - 9, posY + offsetY - 5);
        }
    }
}
