/*
 * Shows a modal popup list of text options inside a bordered panel, with optional wrapped title
 * lines above a scrolling window of option rows. The constructor sizes and centers the panel.
 * keyPressed moves the selection and the window, and paint draws the rows, sliding the highlighted
 * row back and forth when its text is too wide. runSelection and runWithPopup push a popup, poll
 * keys every 20 ms until confirm or cancel, and then pop. runWithPopup also stacks a TextBox below
 * the list whose text follows the selection. The static panelX, panelY and lastSelected values are
 * shared by every instance.
 */
package unnamed;

import talradex.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceMenu extends Widget {

    private GameScreen screen;
    private Widget parent;

    private String textLines[]; // wrapped title lines, empty when there is no title
    private String options[];
    private Image capIcons[];
    private byte capSelValues[];
    private boolean optDisabled[];  // whether each option is disabled
    /**
     * keyPressed keeps curOptSel inside the visible window, which starts at options[optWinOffset]
     * and holds at most maxVisibleOpts rows.
     */
    private int maxVisibleOpts;
    private int curOptSel;
    private int optWinOffset;

    /**
     * Static, so it is shared across menus; keyPressed sets it on every call, and runWithPopup
     * falls back to it when the selection is disabled.
     */
    private static int lastSelected = 0;
    private int rowHeight = GameScreen.fontHeight + 2;   // text height + extra vertical space for each row
    private int runIconOffset;

    /**
     * The panel size is fixed, while panelX and panelY are recomputed by each constructor.
     */
    public static int  panelWidth = 176;
    public static int  panelHeight = 208;
    public static int panelX = 0;
    public static int panelY = 0;

    private boolean redrawPending = false;
    private Image cachedImages[];

    // marquee implementation
    private int marqueeOffset;
    /**
     * True moves the text left (the offset decreases); paint flips it at either end of the travel.
     */
    private boolean dirReachBoundary = true;  // scroll direction of the marquee
    private int rowY[]; // y of each visible option row

    public ChoiceMenu(int width, int numVisibleOpts, String title, String[] opts, Image capImgs[], byte values[], GameScreen ui, CanvasListener listener, Widget parent) {
        this.screen = ui;
        this.parent = parent;

        // Centers the fixed 176x208 panel on larger screens, e.g. a 240 wide screen gives panelX
        // = 32. The value is static, so every menu shares the latest result.
        if (ui.getWidth() > panelWidth)
            panelX = (ui.getWidth() - panelWidth) >> 1;
        if (ui.getHeight() > panelHeight)
            panelY = (ui.getHeight() - panelHeight) >> 1;

        maxVisibleOpts = numVisibleOpts;

        // The height is the rows plus the top and bottom borders plus 2; with a rowHeight of 14, a
        // cellHeight of 8 and 4 rows, that is 56 + 16 + 2 = 74.
        setOffset(width, numVisibleOpts * rowHeight + (cellHeight << 1) + 2);

        setPosition((GameScreen.getScreenWidth() - offsetX) >> 1, (GameScreen.getScreenHeight() - offsetY) >> 1);

        if (title != null) {
            Vector lines = new Vector();
            // Title lines wrap to the panel width minus one border cell and 2 pixels.
            GameScreen.wrapText(lines, title, offsetX - cellWidth - 2);
            textLines = new String[lines.size()];
            lines.copyInto(textLines);
        } else {
            textLines = new String[0];
        }

        if (opts != null) {
            // n ends one past the last entry that is not "-", so {"A","B","-","-"} gives n = 2; a
            // list that is all "-" still keeps its first entry.
            int n = 1, len = opts.length;
            for (int i = 0; i < len; i++)
              if (opts[i] != "-")
                n = i + 1;

            options = new String[n];    // drop the trailing "-" entries
            for (int i =0; i < n; i++)
                options[i] = opts[i];
        }

        // the icon images passed in are not used
        this.capIcons     = null;
        this.capSelValues = values;

        if (capIcons != null) {
            runIconOffset = capIcons[0].getWidth() + 1 + 1;
        } else {
            runIconOffset = 1; // 1 pixel larger
        }

        // shrink the menu when all rows fit
        if ((opts.length + textLines.length) < maxVisibleOpts)  {
            // Only the height shrinks to fit all rows; the earlier x position is kept and the menu
            // is centered again vertically.
            numVisibleOpts = opts.length + textLines.length;
            setOffset(offsetX, numVisibleOpts * rowHeight + (cellHeight << 1) + 2);

            setPosition(posX, (GameScreen.getScreenHeight() - offsetY) >> 1);
        }

        redrawPending = false;
        GameMIDlet.started = true;
    }


    public final void keyPressed(int key) {
        // Keys for which checkRepeat returns true are ignored.
        if (checkRepeat(key))   return;

        if (key == 1) { // previous option
            // Wrapping to the last option also moves the window to the last page; with 10 options
            // and 4 visible, optWinOffset becomes 6, showing 6 to 9.
            if (--curOptSel < 0) {
                curOptSel = options.length - 1;
                if (maxVisibleOpts < options.length)
                    optWinOffset = options.length - maxVisibleOpts;
            } else {   // move up for a line
                // Scrolls up one row once the selection goes above the window's first row.
                if (optWinOffset > curOptSel) {
                    --optWinOffset;
                }
            }

            // A newly selected row starts its marquee from the unscrolled position.
            marqueeOffset = 0;
            dirReachBoundary = true;
        } else if (key == 2) { // next option
            // Wrapping to the first option resets the window to the top.
            if (++curOptSel >= options.length) {
                curOptSel = 0;
                optWinOffset = 0;
            } else {  // move down for a line
                // With optWinOffset 0 and 4 visible, moving to index 4 sets optWinOffset to 1, so
                // the selection sits on the bottom row.
                if (curOptSel >= (optWinOffset + maxVisibleOpts)) {
                        ++optWinOffset;
                }
            }

            marqueeOffset = 0;
            dirReachBoundary = true;
        }

        lastSelected = curOptSel;
    }


    public final void setSelected(int curSelect) {
        curOptSel = curSelect;

        // Puts the selection on the window's bottom row; 7 with 4 visible gives optWinOffset 4,
        // showing 4 to 7. A smaller index leaves the window unchanged.
        if (curSelect >= maxVisibleOpts)
            optWinOffset = curSelect - maxVisibleOpts + 1;
    }


    // returns -2 for a disabled option
    public final int getSelectedIndex() {
        // optDisabled is indexed like options, so it needs at least options.length entries.
        if (optDisabled != null)
            if (optDisabled[curOptSel])  return -2;

        return curOptSel;
    }
    // returns -2 for a disabled option, -1 when there are no values
    public final int getSelectedValue() {
        // capSelValues runs parallel to options, and the value at curOptSel is returned.
        if (capSelValues != null && capSelValues.length > 0) {
            if (optDisabled != null)
                if (optDisabled[curOptSel]) return -2;
            return capSelValues[curOptSel];
        } else
            return -1;
    }

    public final void setOption(String string, int index) {
        // An out-of-range index is ignored.
        if (index >= 0 && index < options.length)
            options[index] = string;
    }

    public final void setDisabled(boolean[] disabledOpts) {
        optDisabled = disabledOpts;
    }


    public final void update() {
        cachedImages = null;
        capIcons = null;
    }


    public final void paint(Graphics g) {
        drawButton(posX, posY, offsetX, offsetY, g);

        // The content origin lies just inside the border cell.
        int x = posX + 1 + cellWidth;
        int y = posY + 1 + cellHeight;

        int w = offsetX - (cellWidth << 1) - 2;
        // leave room for a scroll bar when not all options fit
        boolean needShowScrBar = (options.length + textLines.length) > maxVisibleOpts + textLines.length;
        // textLines.length appears on both sides of the test, so the scroll bar gap (w - 5 instead
        // of w - 1) is reserved only when options.length exceeds maxVisibleOpts.
        int textWidth = needShowScrBar ? w - 3 - 2 : w - 1;
        if (capIcons != null) {
            textWidth = textWidth - capIcons[0].getWidth() - 1;
        }

        // draw the title lines, centered with an outline
        if (textLines.length != 0) {
            for (int i = 0; i < textLines.length; i++) {
                String line = textLines[i];
                int centerX = posX + (offsetX >> 1);
                int lineY = y + 1;
                // Four white copies offset by one pixel form an outline, and then the dark text is
                // drawn over them.
                g.setColor(0xFFFFFF);
                g.drawString(line, centerX - 1, lineY, Graphics.TOP | Graphics.HCENTER);
                g.drawString(line, centerX, lineY - 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString(line, centerX + 1, lineY, Graphics.TOP | Graphics.HCENTER);
                g.drawString(line, centerX, lineY + 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0x1F140B);
                g.drawString(line, centerX, lineY, Graphics.TOP | Graphics.HCENTER);

                // Each title line takes one row height and pushes the options down.
                y += rowHeight;
            }
        }

        // Allocated once; holds the y of each visible row, indexed from the window start.
        if (rowY == null) {
          rowY = new int[maxVisibleOpts];
        }

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int h = options.length;
        for (int i=optWinOffset; i<(optWinOffset + maxVisibleOpts)
          && i<h
          ; i++)
        {
            // an empty option ends the list
            if (options[i] == "") {
                break;
            }

            // Each row is clipped to its text box so that marquee text cannot spill past the row.
            g.setClip(x + runIconOffset, y, textWidth, rowHeight);

            rowY[i - optWinOffset] = y;
            if (i == curOptSel) { // highlighted option with marquee
                g.setColor(0x5B3713);
                g.fillRect(x + runIconOffset, y, textWidth, rowHeight);
                g.setColor(0x000000);

                // scroll text wider than the row back and forth
                int len = GameScreen.font.stringWidth(options[i]) - textWidth;
                // len is how far the text overflows. With 20 pixels of overflow, each paint moves
                // the offset 2 pixels: 0 down to -32 (below -30), then it flips and climbs to 12
                // (above 10), then it flips again.
                if (len > 0) {
                    if (dirReachBoundary) {
                        marqueeOffset -= 2;
                    } else {
                        marqueeOffset += 2;
                    }

                    if (marqueeOffset > 10
                    || marqueeOffset < -len - 10) {
                        dirReachBoundary = !dirReachBoundary;
                    }
                }

                // A disabled highlighted option is drawn in grey, one pixel lower.
                if (optDisabled != null && optDisabled[i]) {
                    GameScreen.drawShadowText(options[i], x + runIconOffset + marqueeOffset, y + 1, 0x999999, 0x000000, 0x14, g);
                } else {
                    g.setColor(0x004E00);
                    GameScreen.drawShadowText(options[i], x + runIconOffset + marqueeOffset, y, 0xffffff, 0x000000, 0x14, g);
                }
            } else if (optDisabled != null && optDisabled[i]) {
                // A disabled option is drawn in grey with a white shadow.
                g.setColor(0x004E00);
                GameScreen.drawShadowText(options[i], x + runIconOffset, y, 0x999999, 0xffffff, 0x14, g);
            } else {
                g.setColor(0x000000);
                GameScreen.drawShadowText(options[i], x + runIconOffset, y  + 1, 0x000000, 0xffffff, 0x14, g);
            }

            y += rowHeight;
        }
        // Restores the full-screen clip that was narrowed for each row.
        g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }


    // Shows the menu modally; returns the selected value or index, or -1 when cancelled
    public final byte runSelection(boolean usedForValue, ChoiceMenu menu, GameScreen screen) {
        // The scene is painted into the buffer once before polling starts.
        screen.pushPopup(menu);
        // A direction of -1 turns off confirm (dirX) or cancel (dirY).
        byte dirX = menu.getDirX(), dirY = menu.getDirY();
        screen.getScene().paint(screen.getBufferGraphics());
        while (true) {
            int key = GameScreen.getKeyState();
            // 25 or 16 confirms, 64 cancels
            if (dirX != -1 && (key == 25 || key == 16)) {
                screen.popPopup();
                // The result is cast to a byte, so -2 for a disabled option is passed through.
                return (byte)(usedForValue ? menu.getSelectedValue() : menu.getSelectedIndex());
            }
            if (dirY != -1 && key == 64) {
                screen.popPopup();
                return -1;
            }

            menu.keyPressed(key);
            if (this.parent != null) {
                // Marks the parent dirty so it redraws beneath the popup each frame.
                this.parent.markDirty(true);
            }
            screen.renderFrame();

            try {
               Thread.sleep(20L);
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    // Shows the menu with a text box below it that previews content[] for the selected option
    public static byte runWithPopup(boolean usedForIndex, ChoiceMenu unfolder, String[] content, GameScreen screen, FrameTimer app) {
        TextBox preview = new TextBox(screen, panelWidth, panelHeight, app);
        // set first preview content
        int idxSel = unfolder.getSelectedIndex();
        // A disabled initial option returns -2, so its raw index is still used to pick the preview
        // text.
        if (idxSel == -2) idxSel = unfolder.curOptSel;
        preview.setText(content[idxSel], 0x4);
        // Placed at the panel's left edge, directly below the menu.
        preview.setPosition(panelX, unfolder.posY + unfolder.offsetY);
        preview.markDirty(true);
        preview.setDirection((byte)0, (byte)1);
        screen.pushPopup(preview);
        screen.getScene().paint(screen.getBufferGraphics());
        screen.renderFrame();

        unfolder.parent = preview;
        // The menu is drawn as a child of the preview rather than pushed as its own popup.
        preview.appendChild(unfolder);

        byte dirX = unfolder.getDirX(), dirY = unfolder.getDirY();
        while (true) {
            int key = GameScreen.getKeyState();
            // 25 or 16 confirms, 64 cancels
            if (dirX != -1 && (key == 25 || key == 16)) {
                screen.popPopup();
                screen.popPopup();
                return (byte)unfolder.getSelectedValue();
            } else if (dirY != -1 && key == 64) {
                screen.popPopup();
                screen.popPopup();
                return -1;
            }

            unfolder.keyPressed(key);

            int sel = unfolder.getSelectedIndex();
            // The text is replaced only when the index changes; for a disabled option -2 comes
            // back, and lastSelected, which keyPressed set to curOptSel, picks the content.
            if (sel != idxSel) {
                if (sel == -2) sel = lastSelected;
                preview.setText(content[sel], 0x4);
                idxSel = sel;
            }
            // The preview is marked dirty every tick so the marquee keeps animating.
            preview.markDirty(true);

            screen.renderFrame();

            try {
               Thread.sleep(20L);
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

}
