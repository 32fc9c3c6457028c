/*
 * A skill screen widget draws a row of portraits for the party's heroes, a list of the chosen
 * hero's skills three rows at a time, an item count and a bottom strip of text. The constructor
 * loads portraits, the background image and each unit's skill entries, and sets the strip to hero
 * 0's name. keyPressed moves heroIndex, skillIndex and firstVisible and rebuilds the title text,
 * and paint reads that state each frame and advances the strip's scroll. update drops the images,
 * strings and table, so it belongs after the menu's last paint or key event.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillMenu extends Widget {
    /**
     * Sheet from /i2.png; paint cuts one 16x16 region at x 224 from it to draw beside costText.
     */
    private Image iconSheet;
    private String titleLabel = "技   能";
    private StringTable skillTable;
    private int menuY;
    private int menuX;
    /**
     * Selected hero, kept within 0 to unitCount - 1 by the guards on keys 4 and 8.
     */
    byte heroIndex = 0;
    /**
     * Raised by key 2 up to a cap of 2, and reset to 0 when the selection returns to -1 or the
     * hero changes.
     */
    byte pressCount = 0;
    /**
     * -1 means no skill is selected and the strip shows the hero name; otherwise it is an index
     * into the hero's skills array.
     */
    int skillIndex;
    /**
     * Vertical offset of the skill panel below ChoiceMenu.panelY, set to 50 in the constructor.
     */
    private byte panelTop;
    private int iconX;
    private int iconY;
    /**
     * Built once in the constructor from inventory[88], so it keeps that count until another
     * SkillMenu is created.
     */
    static String costText;
    private String title;
    private int titleWidth;
    private long scrollWait;
    /**
     * Horizontal offset of the scrolling title from the strip's left padding; it goes negative as
     * the text slides left.
     */
    private int titleOffset = 0;
    /**
     * Index of the top visible skill row; key handling keeps skillIndex within firstVisible to
     * firstVisible + 2 when a skill is selected.
     */
    private byte firstVisible = 0;
    /**
     * Count of filled skill slots for the current hero; it only feeds the scroll bar's position
     * and size.
     */
    private byte skillCount = 1;
    /**
     * One buffer, cleared and refilled each time the title is rebuilt.
     */
    private StringBuffer text = new StringBuffer();
    private FrameTimer game;
    private Image[] portraits;

    public SkillMenu(FrameTimer game, GameScreen screen, int x, int y) {
        this.game = game;
        this.setOffset(x, y);

        try {
            // Only three icon slots exist, so unitCount must not exceed 3 or the loop overflows
            // the array.
            this.portraits = new Image[3];

            int hero;
            for(hero = 0; hero < this.game.unitCount; ++hero) {
                // Each portrait path is "/r" plus the unit's id plus ".png".
                this.portraits[hero] = GameScreen.loadImage("/r" + FrameTimer.units[hero].id + ".png");
            }

            this.panelTop = 50;
            this.skillIndex = -1;
            this.iconSheet = Image.createImage("/i2.png");
            SpriteSet.loadSprite("menubg", null, false, (byte)0);
            this.tileImage = SpriteSet.getSet("menubg", false).getFirstImage();
            // Subtraction binds tighter than the shift, so this centres the image: a 240-wide
            // screen and a 200-wide image give 20.
            this.menuX = FrameTimer.screenWidth - this.tileImage.getWidth() >> 1;
            this.menuY = FrameTimer.screenHeight - this.tileImage.getHeight() >> 1;
            // tileImage is taken before the sprite sets are cleared, and this widget keeps its own
            // reference to it.
            SpriteSet.clearAll();
            if (this.skillTable == null) {
                // skillTable has no initial value and is set nowhere else, so the data file is
                // opened on every construction.
                this.skillTable = ConfigEntry.openDataFile();
            }

            // The registry is cleared, then loaded once per party unit from skillTable.
            ConfigEntry.clearRegistry();

            for(hero = 0; hero < this.game.unitCount; ++hero) {
                ConfigEntry.loadAll(FrameTimer.units[hero], this.skillTable);
            }

            this.text = new StringBuffer();
            this.skillCount = countSkills(this.heroIndex);
            costText = new StringBuffer().append(" x ").append(this.game.inventory[88]).toString();
            // skillIndex was set to -1 above, so this branch always runs and the strip starts with
            // hero 0's name.
            if (this.skillIndex == -1) {
                this.title = null;
                this.text.delete(0, this.text.length());
                this.text.append(FrameTimer.units[this.heroIndex].name);
                this.title = this.text.toString();
                this.titleWidth = GameScreen.measureString(this.title);
            }
        } catch (Exception e) {
            // Any exception is printed and construction carries on, so fields assigned after the
            // failing step keep their defaults.
            e.printStackTrace();
        }
    }

    public final void update() {
        this.portraits = null;
        this.titleLabel = null;
        this.title = null;
        this.text = null;
        this.skillTable = null;
        this.iconSheet = null;
    }

    /**
     * Builds the title from the skill's name, a fixed label, its price and a second label, then
     * measures the result so paint knows when the text has scrolled fully out of view.
     */
    private void updateDescription(byte hero, byte skill) {
        this.text.delete(0, this.text.length());
        this.title = null;
        this.text.append(ConfigEntry.getName(FrameTimer.units[hero].skills[skill]));
        this.text.append("消耗");
        this.text.append(ConfigEntry.getPrice(FrameTimer.units[hero].skills[skill]));
        this.text.append("点MP");
        this.title = this.text.toString();
        this.titleWidth = GameScreen.measureString(this.title);
    }

    private void resetScroll() {
        // Starts the text 20 pixels to the right, and the zeroed counter holds it still for 20
        // frames before it moves.
        this.titleOffset = 20;
        this.scrollWait = 0L;
    }

    public final void paint(Graphics graphics) {
        // Anchor 20 is TOP|LEFT, so the background's top-left corner sits at the centred menuX,
        // menuY.
        graphics.drawImage(this.tileImage, this.menuX, this.menuY, 20);

        int selY;
        for(int hero = 0; hero < this.game.unitCount; ++hero) {
            // Cells are 34 pixels apart: hero 0 at +2, hero 1 at +36, hero 2 at +70.
            this.iconX = ChoiceMenu.panelX + this.posX + 2 + hero * 34;
            this.iconY = ChoiceMenu.panelY + this.posY + this.cellHeight + 15;
            graphics.setColor(11247616);
            graphics.fillRect(this.iconX - 1, this.iconY - 1 + 5, 31, 30);
            graphics.setColor(3546372);
            graphics.drawRect(this.iconX - 2, this.iconY - 2 + 5, 32, 32);
            graphics.setColor(16777215);
            graphics.drawRect(this.iconX - 1, this.iconY - 1 + 5, 30, 32);
            // The portrait is centred in a 30-pixel cell by (30 - width) >> 1 and clipped to
            // 24x24; a 24-wide image lands 4 pixels in. The full-screen clip is restored
            // afterwards so later drawing is not cut off.
            graphics.setClip(this.iconX + (30 - this.portraits[hero].getWidth() >> 1) + 1, this.iconY + 3 + 2, 24, 24);
            graphics.drawImage(this.portraits[hero], this.iconX + (30 - this.portraits[hero].getWidth() >> 1) + 1, this.iconY + 3 + 3, 20);
            graphics.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
        }

        graphics.setColor(16774248);
        // offsetX and offsetY serve as the panel's width and height; fontHeight + 8 is taken off
        // the height to leave room for the bottom strip.
        graphics.fillRect(this.posX + ChoiceMenu.panelX, ChoiceMenu.panelY + this.panelTop + 4, this.offsetX - 1, this.offsetY - this.panelTop - GameScreen.fontHeight - 6 - 2);
        graphics.setColor(16777215);
        graphics.drawRect(this.posX + ChoiceMenu.panelX + 1, ChoiceMenu.panelY + this.panelTop + 1 + 4, this.offsetX - 1 - 2, this.offsetY - this.panelTop - GameScreen.fontHeight - 6 - 2 - 2);
        graphics.setColor(3546372);
        graphics.drawRect(this.posX + ChoiceMenu.panelX, ChoiceMenu.panelY + this.panelTop + 4, this.offsetX - 1, this.offsetY - this.panelTop - GameScreen.fontHeight - 6 - 2);
        graphics.setColor(7687203);
        graphics.fillRect(this.posX + ChoiceMenu.panelX + 5 - 1, ChoiceMenu.panelY + this.panelTop + 5 + 3, this.offsetX - 10 + 1, this.offsetY - this.panelTop - GameScreen.fontHeight - 15);
        graphics.setColor(3546372);
        graphics.drawRect(this.posX + ChoiceMenu.panelX + 5 - 1, ChoiceMenu.panelY + this.panelTop + 5 + 3, this.offsetX - 10 + 1, this.offsetY - this.panelTop - GameScreen.fontHeight - 15);
        graphics.setColor(13016173);
        graphics.drawRect(this.posX + ChoiceMenu.panelX + 5 + 1 - 1, ChoiceMenu.panelY + this.panelTop + 5 + 1 + 3, this.offsetX - 10 - 2 + 1, this.offsetY - this.panelTop - GameScreen.fontHeight - 15 - 2);
        // Origin of the 146x95 list area; the two black lines that follow run along its bottom and
        // right edges.
        int panelX = this.posX + ChoiceMenu.panelX + 5 + 6 - 2;
        int panelY = ChoiceMenu.panelY + this.panelTop + 5 + 6 - 2;
        graphics.setColor(16777172);
        graphics.fillRect(panelX, panelY + 3, 146, 95);
        graphics.setColor(0);
        graphics.drawLine(panelX + 1, panelY + 96 + 2 + 4 - 4, panelX + 144 + 2, panelY + 96 + 2 + 4 - 4);
        graphics.drawLine(panelX + 144 + 2, panelY + 1 + 3 + 2, panelX + 144 + 2, panelY + 96 + 2 + 4 - 4);
        int rowOffset = 0;

        // Up to three skill rows are visible, starting at firstVisible
        for(int row = this.firstVisible; row < this.firstVisible + 3 && FrameTimer.units[this.heroIndex].skills[row] != 0; ++row) {
            if (this.skillIndex == row) {
                graphics.setColor(10974520);
            } else {
                graphics.setColor(7957260);
            }

            // Each row is filled at full font height, with black lines along its bottom and right
            // edges.
            graphics.fillRect(this.posX + ChoiceMenu.panelX + 14, panelY + 10 + rowOffset, this.offsetX - 40, GameScreen.fontHeight);
            graphics.setColor(0);
            graphics.drawLine(this.posX + ChoiceMenu.panelX + 14 + 2, panelY + 10 + GameScreen.fontHeight + rowOffset, this.posX + ChoiceMenu.panelX + 14 + this.offsetX - 40, panelY + 10 + GameScreen.fontHeight + rowOffset);
            graphics.drawLine(this.posX + ChoiceMenu.panelX + 14 + this.offsetX - 40, panelY + 10 + rowOffset, this.posX + ChoiceMenu.panelX + 14 + this.offsetX - 40, panelY + 10 + GameScreen.fontHeight + rowOffset);
            GameScreen.drawShadowTextPlain(ConfigEntry.getDescription(FrameTimer.units[this.heroIndex].skills[row]), this.posX + ChoiceMenu.panelX + 15 + 3, panelY + 10 + rowOffset + 1, 16777215, 2036747, 20, graphics);
            // Rows are 28 pixels apart, so three rows use 84 of the list's 95 pixels.
            rowOffset += 28;
        }

        // The bar appears only with more than two skills and a skill selected. With skillCount 6
        // and firstVisible 2, the thumb starts 11 + 190/6 = 42 pixels down and is 264/6 = 44 tall.
        if (this.skillCount > 2 && this.skillIndex >= 0) {
            graphics.setColor(16777172);
            graphics.fillRect(this.posX + ChoiceMenu.panelX + this.offsetX - 16, ChoiceMenu.panelY + this.panelTop + 10 + 3, 6, 93);
            graphics.setColor(2236962);
            graphics.drawRect(this.posX + ChoiceMenu.panelX + this.offsetX - 15, ChoiceMenu.panelY + this.panelTop + 11 + 95 * this.firstVisible / this.skillCount + 3, 4, 264 / this.skillCount);
            graphics.setColor(7687203);
            graphics.fillRect(this.posX + ChoiceMenu.panelX + this.offsetX - 15, ChoiceMenu.panelY + this.panelTop + 11 + 95 * this.firstVisible / this.skillCount + 3, 4, 264 / this.skillCount);
        }

        graphics.drawRegion(this.iconSheet, 224, 0, 16, 16, 0, this.posX + ChoiceMenu.panelX + 14, panelY + 96 + 5, 20);
        // The text sits right of the 16-pixel icon, shifted down by half the gap between the
        // sheet's height and the font height.
        GameScreen.drawShadowText(costText, this.posX + ChoiceMenu.panelX + 14 + 16, panelY + 96 + 5 + (this.iconSheet.getHeight() - GameScreen.fontHeight >> 1), 16312064, 10438694, 20, graphics);
        graphics.setColor(16774248);
        // Bottom strip where either the hero name or the scrolling skill description is drawn.
        graphics.fillRect(this.posX + ChoiceMenu.panelX, ChoiceMenu.panelY + this.offsetY - GameScreen.fontHeight - 4 + 2, this.offsetX - 1, GameScreen.fontHeight + 3 - 2);
        graphics.setColor(16777215);
        graphics.drawRect(this.posX + ChoiceMenu.panelX + 1, ChoiceMenu.panelY + this.offsetY - GameScreen.fontHeight - 4 + 1 + 2, this.offsetX - 1 - 2, GameScreen.fontHeight + 3 - 2 - 2);
        graphics.setColor(3546372);
        graphics.drawRect(this.posX + ChoiceMenu.panelX, ChoiceMenu.panelY + this.offsetY - GameScreen.fontHeight - 4 + 2, this.offsetX - 1, GameScreen.fontHeight + 3 - 2);
        graphics.setColor(16777172);
        graphics.fillRect(this.posX + ChoiceMenu.panelX + 3, ChoiceMenu.panelY + this.offsetY - GameScreen.fontHeight - 4 + 4 + 2, this.offsetX - 1 - 6, GameScreen.halfFontHeight);
        if (this.skillIndex >= 0) {
            // Scroll the skill description leftwards after a short delay
            if (this.titleOffset < -this.titleWidth) {
                // With a title 100 wide, the offset falls from 20 by 2 per frame; once it reaches
                // -102, the next paint resets it to 20 and waits again.
                this.resetScroll();
            }

            // The clip keeps scrolled text inside the strip.
            graphics.setClip(this.posX + ChoiceMenu.panelX + 1, ChoiceMenu.panelY + this.offsetY - GameScreen.fontHeight - 4 + 2, this.offsetX - 2, GameScreen.fontHeight + 3);
            GameScreen.drawShadowText(this.title, this.posX + ChoiceMenu.panelX + 3 + this.titleOffset, ChoiceMenu.panelY + this.offsetY - GameScreen.fontHeight - 2 + 2, 0, 16777215, 20, graphics);
            ++this.scrollWait;
            // scrollWait keeps counting past 20, so after the first wait the text moves on every
            // frame.
            if (this.scrollWait > 20L) {
                this.titleOffset -= 2;
            }
        } else {
            // Anchor 17 is TOP|HCENTER, so the hero name is centred on half of panelWidth and does
            // not scroll.
            GameScreen.drawShadowText(this.title, this.posX + ChoiceMenu.panelX + (ChoiceMenu.panelWidth >> 1), ChoiceMenu.panelY + this.offsetY - GameScreen.fontHeight - 2 + 2, 0, 16777215, 17, graphics);
        }

        graphics.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
        // The selected hero's cell uses the same 34-pixel step as the portrait row; it is
        // refilled, underlined and its portrait drawn again on top.
        int selX = ChoiceMenu.panelX + this.posX + 2 + this.heroIndex * 34;
        selY = ChoiceMenu.panelY + this.posY + this.cellHeight + 15;
        graphics.setColor(16777172);
        graphics.drawLine(selX, selY + 29 + 4, selX - 2 + 30, selY + 29 + 4);
        graphics.drawLine(selX, selY + 30 + 4, selX - 2 + 30, selY + 30 + 4);
        graphics.setColor(16777215);
        graphics.drawLine(selX - 1, selY + 29 + 4, selX - 1, selY + 29 + 5);
        graphics.drawLine(selX - 1 + 30, selY + 29 + 4, selX - 1 + 30, selY + 29 + 5);
        graphics.setColor(16774248);
        graphics.fillRect(selX, selY + 5, 29, 31);
        graphics.setClip(selX + (30 - this.portraits[this.heroIndex].getWidth() >> 1), selY + 2 + 3, 24, 24);
        graphics.drawImage(this.portraits[this.heroIndex], selX + (30 - this.portraits[this.heroIndex].getWidth() >> 1), selY + 2 + 3, 20);
        graphics.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
        // Header button 100 wide, centred on the screen.
        this.drawButton((FrameTimer.screenWidth >> 1) - 50, ChoiceMenu.panelY, 100, 22, graphics);
        // The shift applies last, so x = (screenWidth - 3 * oneCharWidth) >> 1; with a 240 screen
        // and 12-pixel characters that gives 102.
        GameScreen.drawShadowText(this.titleLabel, FrameTimer.screenWidth - (GameScreen.oneCharWidth << 1) - GameScreen.oneCharWidth >> 1, ChoiceMenu.panelY + (22 - GameScreen.fontHeight >> 1), 5977875, 16777215, 20, graphics);
    }

    public final void keyPressed(int key) {
        // While checkRepeat returns true, the key is ignored.
        if (this.checkRepeat(key)) {
            ;
        } else {

            // 1: previous skill, 2: next skill, 4: previous hero, 8: next hero
            if (key == 1) {
                --this.skillIndex;
                // From -1, the decrement gives -2 and is clamped back to -1, so the hero name
                // stays shown.
                if (this.skillIndex < 0) {
                    this.skillIndex = -1;
                    this.pressCount = 0;
                }

                if (this.skillIndex >= 0) {
                    this.updateDescription(this.heroIndex, (byte) this.skillIndex);
                    this.resetScroll();
                }

                if (this.skillIndex == -1) {
                    this.title = null;
                    this.text.delete(0, this.text.length());
                    this.text.append(FrameTimer.units[this.heroIndex].name);
                    this.title = this.text.toString();
                    this.titleWidth = GameScreen.measureString(this.title);
                }

                // When the selection moves above the top visible row, the list scrolls up by one.
                if (this.firstVisible > 0 && this.skillIndex - this.firstVisible < 0) {
                    --this.firstVisible;
                }
            } else {
                if (key == 2) {
                    if (this.pressCount <= 1) {
                        ++this.pressCount;
                    }

                    // From -1 this tests slot 0; if the next slot is empty, the key does nothing.
                    if (FrameTimer.units[this.heroIndex].skills[this.skillIndex + 1] != 0) {
                        ++this.skillIndex;
                        this.updateDescription(this.heroIndex, (byte) this.skillIndex);
                        this.resetScroll();
                    } else {
                        return;
                    }

                    // When the selection passes the third visible row, the list scrolls down by
                    // one.
                    if (this.skillIndex - this.firstVisible >= 3) {
                        ++this.firstVisible;
                    }
                } else {
                    if (key == 4) {
                        if (this.heroIndex <= 0) {
                            return;
                        }

                        // Changing hero resets the selection, list position, scroll and count, and
                        // the branch below always rebuilds the title as the new hero's name.
                        --this.heroIndex;
                        this.skillIndex = -1;
                        this.pressCount = 0;
                        this.firstVisible = 0;
                        this.resetScroll();
                        this.skillCount = countSkills(this.heroIndex);
                        if (this.skillIndex == -1) {
                            this.title = null;
                            this.text.delete(0, this.text.length());
                            this.text.append(FrameTimer.units[this.heroIndex].name);
                            this.title = this.text.toString();
                            this.titleWidth = GameScreen.measureString(this.title);
                        }

                        return;
                    }

                    // The upper bound keeps heroIndex below unitCount, so it stays within the icon
                    // and hero arrays.
                    if (key == 8 && this.heroIndex < this.game.unitCount - 1) {
                        ++this.heroIndex;
                        this.skillIndex = -1;
                        this.pressCount = 0;
                        this.resetScroll();
                        this.firstVisible = 0;
                        this.skillCount = countSkills(this.heroIndex);
                        if (this.skillIndex == -1) {
                            this.title = null;
                            this.text.delete(0, this.text.length());
                            this.text.append(FrameTimer.units[this.heroIndex].name);
                            this.title = this.text.toString();
                            this.titleWidth = GameScreen.measureString(this.title);
                            return;
                        }
                    }
                }
            }
        }
    }

    // Number of skills before the first empty (zero) slot, or all of them if no slot is empty
    private static byte countSkills(byte hero) {
        byte count = 0;
        int length = FrameTimer.units[hero].skills.length;

        // Skills {5, 9, 0, 7} give 2, because counting stops at the first zero.
        for(int i = 0; i < length; ++i) {
            if (FrameTimer.units[hero].skills[i] == 0) {
                return count;
            }

            ++count;
        }

        return count;
    }
}
