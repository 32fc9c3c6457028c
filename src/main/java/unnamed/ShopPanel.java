/*
 * Runs a modal shop screen that lets the player either buy from a goods list or sell from a
 * carried list, depending on the sellMode flag fixed at construction. Key presses move a cursor
 * between a tab row (page 0) and six rows of six item cells (pages 1 to 6). setMode rebuilds the
 * visible item Vector and its id array, selectItem and updateInfo turn the cursor cell into the
 * selected item and its scrolling description, and paint draws four of the six rows at a time
 * using scrollOffset. confirmTrade opens a ChoiceMenu for the quantity, changes gold in
 * game.inventory[0] and the item count in game.inventory[typeId], then rebuilds the list. update
 * drops every resource, so the panel must not be painted or used after it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopPanel extends Widget {
    private FrameTimer game;
    private GameScreen screen;
    /**
     * Index 0 holds the goods offered for purchase and index 1 the player's sellable items;
     * addItem grows index 0 and removeItem shrinks index 1, replacing the arrays each time.
     */
    private Buff[][] itemLists = new Buff[2][];
    private Image bigIcon;
    /**
     * Stays 0 unless a buy shop has only equipment-kind goods, in which case it is 1; paint then
     * uses specialIcon for every tab instead of one icon per tab.
     */
    private byte category;
    /**
     * Number of tab cells drawn and the upper bound for selectedTab; 3 in sell mode, and in buy
     * mode the count of kind groups found in the goods, so 0 to 2.
     */
    private byte tabCount = 3;
    /**
     * Column of bigIcon (24px wide) drawn on every tab when category is not 0.
     */
    private byte specialIcon;
    private int bgX;
    private int bgY;
    /**
     * Tab under the cursor; it is what the left/right keys change and what the sell path rebuilds
     * with.
     */
    private byte selectedTab;
    private byte contentTop;
    private boolean sellMode = false;
    /**
     * Filter last passed to setMode; can differ from selectedTab in a one-tab equipment shop,
     * where it is 1 while selectedTab stays 0.
     */
    private byte mode;
    private Image iconSheet0;
    private Image iconSheet1;
    private Image iconSheet2;
    /**
     * Flags for which goods groups exist: [0] for kind 0, [1] for kind 1 or 2. Only filled in buy
     * mode.
     */
    private boolean[] showTabs = new boolean[2];
    /**
     * Filtered items for the current tab; itemIds holds their ids in the same order, and both are
     * indexed as row * 6 + column.
     */
    private Vector visibleItems;
    private byte[] itemIds;
    private Buff selectedItem;
    /**
     * 0 means the cursor is on the tab row; 1 to 6 is the item row, so the item index is (page -
     * 1) * 6 + slot.
     */
    private byte page = (byte) 0;
    /**
     * Cursor column within a row, 0 to 5.
     */
    private byte slot = (byte) 0;
    /**
     * How many item rows are scrolled off the top of the four-row grid, 0 to 2, kept so the
     * highlighted row page - 1 - scrollOffset stays within 0..3.
     */
    private byte scrollOffset = (byte) 0;
    private String actionText;
    private String infoText;
    private int infoWidth;
    private String emptyCountText = "x0";
    private String countText;
    /**
     * Static, so the gold text is shared by every ShopPanel and is only refreshed in the
     * constructor and at the end of confirmTrade.
     */
    private static String goldStr;
    private StringBuffer infoBuffer = new StringBuffer();
    /**
     * Horizontal offset of the scrolling description relative to the info bar's left edge; moves
     * left by 2px per tick and wraps in paint.
     */
    private int textX = 0;
    /**
     * Ticks left before the description starts moving; each tick is one paint call that finds more
     * than 10 ms since lastMove.
     */
    private byte scrollDelay = (byte) 20;
    /**
     * Time of the last scroll tick; resetScroll sets it to 20 so the first check in paint already
     * counts as elapsed.
     */
    private long lastMove;
    /**
     * Scratch reference reused for each grid cell during paint; it holds no state between frames.
     */
    private Buff cellItem = null;

    /**
     * Takes the shop's goods and the player's sellable items; in buy mode goods must be non-null
     * because its length is read.
     */
    public ShopPanel(FrameTimer game, GameScreen screen, Buff[] goods, Buff[] packs, boolean sellMode) {
        this.game = game;
        this.screen = screen;
        this.itemLists[0] = goods;
        this.itemLists[1] = packs;
        this.sellMode = sellMode;
        // Sell mode always shows three fixed tabs, matching the three cases of setMode's sell
        // branch.
        if (this.sellMode) {
            this.tabCount = (byte) 3;
        } else {
            this.tabCount = (byte) 0;
            int l = this.itemLists[0].length;

            // Scans every good so that a tab is counted once per group present, regardless of how
            // many items fall in it; kinds other than 0, 1 and 2 add no tab.
            for (int i = 0; i < l; ++i) {
                switch (this.itemLists[0][i].kind) {
                case 0:
                    this.showTabs[0] = true;
                    break;

                case 1:
                case 2:
                    this.showTabs[1] = true;
                    break;
                }
            }

            if (this.showTabs[0]) {
                ++this.tabCount;
            }

            if (this.showTabs[1]) {
                ++this.tabCount;
            }

            // With a single tab the tab index stays 0, so the filter (mode) and the icon are
            // chosen from the group actually present; e.g. only kind-2 goods gives category 1,
            // specialIcon 1 and mode 1. With two tabs all three stay 0.
            if (this.tabCount == 1) {
                if (this.showTabs[0]) {
                    this.category = 0;
                    this.specialIcon = (byte) 0;
                    this.mode = 0;
                } else if (this.showTabs[1]) {
                    this.category = 1;
                    this.specialIcon = (byte) 1;
                    this.mode = 1;
                }
            }
        }

        // paint later sizes every frame from offsetX and offsetY, so these must be set before the
        // first paint.
        this.setOffset(ChoiceMenu.panelWidth, ChoiceMenu.panelHeight);

        try {
            this.bigIcon = GameScreen.loadImage("/sprite/menuIcon.bin");
            // Vertical start of the item area; paint derives the frame, grid, count line and
            // scrollbar positions from it.
            this.contentTop = (byte) 50;
            // Builds the first tab's list; page is still 0, so no item is selected yet.
            this.setMode(this.mode);
            SpriteSet.loadSprite("menubg", null, false, (byte) 0);
            // The tile image reference is taken before SpriteSet.clearAll below, so the background
            // stays available after the sprite set is cleared.
            this.tileImage = SpriteSet.getSet("menubg", false)
                    .getFirstImage();
            // Shift binds after subtraction, so this centres the image: a 240px screen and a 176px
            // tile give (240 - 176) >> 1 = 32.
            this.bgX = FrameTimer.screenWidth - this.tileImage.getWidth() >> 1;
            this.bgY = FrameTimer.screenHeight - this.tileImage.getHeight() >> 1;
            SpriteSet.clearAll();
            this.iconSheet0 = GameScreen.loadImage("/i0.png");
            this.iconSheet1 = GameScreen.loadImage("/i1.png");
            this.iconSheet2 = GameScreen.loadImage("/i2.png");
            // With page 0 this only fills infoText with the current tab's label.
            this.updateInfo();
            // Gold lives in inventory slot 0; the text is the amount followed by G.
            goldStr = new StringBuffer().append(game.inventory[0])
                    .append("G").toString();
            this.actionText = !this.sellMode ? "购   买" : "卖   出";
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the visible list for the given tab. Modes 1 in both lists merge filters 1 and 2 into one
     * Vector. A mode with no case leaves the previous list in place.
     */
    private void setMode(byte tab) {
        this.mode = tab;
        if (this.sellMode) {
            switch (tab) {
            case 0:
                this.visibleItems = FrameTimer.collectItemsFrom(this.itemLists[1],
                                                     null, (byte) 0);
                break;

            case 1:
                this.visibleItems = FrameTimer.collectItemsFrom(this.itemLists[1],
                                                     null, (byte) 1);
                this.visibleItems = FrameTimer.collectItemsFrom(this.itemLists[1],
                                                     this.visibleItems, (byte) 2);
                break;

            case 2:
                this.visibleItems = FrameTimer.collectItemsFrom(this.itemLists[1],
                                                     null, (byte) 4);
                break;
            }
        } else {
            switch (tab) {
            case 0:
                this.visibleItems = FrameTimer.collectItemsFrom(this.itemLists[0],
                                                     null, (byte) 0);
                break;

            case 1:
                this.visibleItems = FrameTimer.collectItemsFrom(this.itemLists[0],
                                                     null, (byte) 1);
                this.visibleItems = FrameTimer.collectItemsFrom(this.itemLists[0],
                                                     this.visibleItems, (byte) 2);
            }
        }

        // The page > 0 test keeps the tab row from selecting an item, and the size test rejects
        // cursor cells past the end of a short list, e.g. 8 items with page 2 and slot 3 gives
        // index 9, which is out of range.
        if (this.visibleItems != null) {
            this.itemIds = FrameTimer.vectorToIds(this.visibleItems);
            if (this.itemIds != null
                && this.visibleItems.size() > (this.page - 1) * 6
                                              + this.slot && this.page > 0) {
                this.selectItem(this.itemIds[(this.page - 1) * 6 + this.slot]);
            }
        }

    }

    /**
     * Repeats the bounds test of the callers, then resolves the id through Buff.findById. Only a
     * found item refreshes the info text, so a null result leaves infoText as it was.
     */
    private void selectItem(byte id) {
        if (this.visibleItems != null) {
            if (this.visibleItems.size() > (this.page - 1) * 6 + this.slot
                && this.page > 0) {
                this.selectedItem = Buff.findById(id);
            } else {
                this.selectedItem = null;
            }
        } else {
            this.selectedItem = null;
        }

        if (this.selectedItem != null) {
            this.updateInfo();
        }

    }

    /**
     * Adds q to the goods list unless an entry with the same typeId already exists, so repeated
     * purchases never duplicate an entry; a null list becomes a one-element array.
     */
    private void addItem(Buff q) {
        if (this.itemLists[0] != null) {
            int l = this.itemLists[0].length;

            for (int i = 0; i < l; ++i) {
                if (this.itemLists[0][i].typeId == q.typeId) {
                    return;
                }
            }

            Buff[] d = new Buff[this.itemLists[0].length + 1];
            System.arraycopy(this.itemLists[0], 0, d, 0,
                             this.itemLists[0].length);
            d[d.length - 1] = q;
            this.itemLists[0] = d;
        } else {
            this.itemLists[0] = new Buff[1];
            this.itemLists[0][0] = q;
        }

    }

    // Drops the first entry of the sell list whose owned count reached zero.
    private void removeItem() {
        int l = this.itemLists[1].length;
        int i = 0;

        // Walks until it finds a zero count or runs off the end; e.g. [A, B, C] with B at count 0
        // stops at i = 1, then C is shifted down and the array is cut to [A, C].
        while (true) {
            if (i < l) {
                if (this.game.inventory[this.itemLists[1][i].typeId]
                    != 0) {
                    ++i;
                    continue;
                }

                this.itemLists[1][i] = null;
            }

            // No zero-count entry: the list is left untouched.
            if (i == this.itemLists[1].length) {
                return;
            }

            // Removing the last remaining entry sets the list to null rather than to an empty
            // array.
            if (this.itemLists[1].length == 1) {
                this.itemLists[1] = null;
            } else {
                l = this.itemLists[1].length - 1;

                int n;
                for (n = i; n < l; ++n) {
                    this.itemLists[1][n] = this.itemLists[1][n + 1];
                }

                Buff[] d = new Buff[this.itemLists[1].length
                                            - 1];
                System.arraycopy(this.itemLists[1], 0, d, 0,
                                 this.itemLists[1].length - 1);
                this.itemLists[1] = d;
            }

            // The removed entry may be the selected one, so the selection is always dropped; the
            // following setMode picks a new one from the cursor.
            this.selectedItem = null;
            return;
        }
    }

    /**
     * Key codes 1 and 2 change the row (page), 4 and 8 change the column or, on the tab row, the
     * tab. Keys rejected by checkRepeat are ignored.
     */
    public final void keyPressed(int keyCode) {
        if (!this.checkRepeat(keyCode)) {
            if (keyCode == 1) {
                // Moving from page 1 to 0 returns the cursor to the tab row, resets the column and
                // restores the tab label.
                if (this.page > 0 && this.page <= 6) {
                    --this.page;
                    if (this.page == 0) {
                        this.slot = 0;
                        this.updateInfo();
                    }

                    if (this.visibleItems != null) {
                        if (this.itemIds != null) {
                            if (this.visibleItems.size() > (this.page - 1) * 6
                                                           + this.slot
                                && this.page > 0) {
                                this.selectItem(this.itemIds[(this.page - 1) * 6
                                                             + this.slot]);
                            } else {
                                this.selectedItem = null;
                            }
                        } else {
                            this.selectedItem = null;
                        }
                    } else {
                        this.selectedItem = null;
                    }
                }

                // Keeps the highlight on the top visible row while moving back up: page 2 with
                // offset 1 gives row 2 - 1 - 1 = 0, and at page 1 the view is back at offset 0.
                if (this.page == 2 && this.scrollOffset != 0) {
                    this.scrollOffset = 1;
                }

                if (this.page == 1) {
                    this.scrollOffset = 0;
                }
            } else if (keyCode == 2) {
                // The page is capped at 6, the last of the six rows that the index (page - 1) * 6
                // + slot can reach.
                if (this.page >= 0 && this.page < 6) {
                    ++this.page;
                    if (this.visibleItems != null) {
                        if (this.itemIds != null) {
                            if (this.visibleItems.size() > (this.page - 1) * 6
                                                           + this.slot
                                && this.page > 0) {
                                this.selectItem(this.itemIds[(this.page - 1) * 6
                                                             + this.slot]);
                            } else {
                                this.selectedItem = null;
                            }
                        } else {
                            this.selectedItem = null;
                        }
                    } else {
                        this.selectedItem = null;
                    }
                }

                // Keeps the highlight on the bottom visible row: page 5 with offset 1 gives row 5
                // - 1 - 1 = 3, and page 6 with offset 2 also gives row 3.
                if (this.page == 5 && this.scrollOffset != 2) {
                    this.scrollOffset = 1;
                }

                if (this.page == 6) {
                    this.scrollOffset = 2;
                }
            } else if (keyCode == 4) {
                // On the tab row this changes the tab and rebuilds the list for it; the column
                // resets so the next row starts at the left.
                if (this.page == 0) {
                    this.slot = 0;
                    if (this.selectedTab > 0) {
                        --this.selectedTab;
                        this.setMode(this.selectedTab);
                        this.updateInfo();
                    }
                } else if (this.slot > 0 && this.slot <= 5) {
                    --this.slot;
                    if (this.visibleItems != null) {
                        if (this.itemIds != null) {
                            if (this.visibleItems.size() > (this.page - 1) * 6
                                                           + this.slot
                                && this.page > 0) {
                                this.selectItem(this.itemIds[(this.page - 1) * 6
                                                             + this.slot]);
                            } else {
                                this.selectedItem = null;
                            }
                        } else {
                            this.selectedItem = null;
                        }
                    } else {
                        this.selectedItem = null;
                    }
                }
            } else if (keyCode == 8) {
                if (this.page == 0) {
                    this.slot = 0;
                    // The tab count bounds the right move, so a shop with one tab never changes
                    // tab. This branch refreshes the label before rebuilding the list, the reverse
                    // of the left branch; both end with the same label because page is 0.
                    if (this.selectedTab < this.tabCount - 1) {
                        ++this.selectedTab;
                        this.updateInfo();
                        this.setMode(this.selectedTab);
                    }
                } else if (this.slot >= 0 && this.slot < 5) {
                    ++this.slot;
                    if (this.visibleItems != null) {
                        if (this.itemIds != null) {
                            if (this.visibleItems.size() > (this.page - 1) * 6
                                                           + this.slot
                                && this.page > 0) {
                                this.selectItem(this.itemIds[(this.page - 1) * 6
                                                             + this.slot]);
                            } else {
                                this.selectedItem = null;
                            }
                        } else {
                            this.selectedItem = null;
                        }
                    } else {
                        this.selectedItem = null;
                    }
                }
            }

        }
    }

    /**
     * Builds infoText from scratch: on the tab row it is the label of the current tab, otherwise
     * the selected item's name, price and description, with the owned count split off into
     * countText first.
     */
    private void updateInfo() {
        this.infoBuffer.delete(0, this.infoBuffer.length());
        this.infoText = null;
        if (this.page == 0) {
            if (this.selectedTab == 0) {
                // In a one-tab buy shop selectedTab is 0, so category decides whether the
                // consumable or the equipment label is shown.
                if (this.category == 0) {
                    this.infoBuffer.append("【补药】");
                } else if (this.category == 1 || this.category == 2) {
                    this.infoBuffer.append("【装备】");
                }
            } else if (this.selectedTab == 1) {
                this.infoBuffer.append("【装备】");
            } else if (this.selectedTab == 2) {
                this.infoBuffer.append("【特殊品】");
            }
        } else if (this.selectedItem != null) {
            this.infoBuffer.append("x");
            this.infoBuffer.append(this.game.inventory[this.selectedItem.typeId]);
            // The buffer is reused: the count text is copied out and the buffer cleared before the
            // description is appended.
            this.countText = this.infoBuffer.toString();
            this.infoBuffer.delete(0, this.infoBuffer.length());
            this.infoBuffer.append("【");
            this.infoBuffer.append(this.selectedItem.name);
            this.infoBuffer.append("】");
            this.infoBuffer.append("价格：");
            this.infoBuffer.append(this.selectedItem.points).append("G");
            this.infoBuffer.append("；");
            this.infoBuffer.append(this.selectedItem.description);
            this.infoBuffer.append("。");
            resetScroll();
            this.textX = 20;
        }

        // infoWidth is what paint compares against to restart the scroll once the text has fully
        // left the bar.
        if (this.infoBuffer.length() > 0) {
            this.infoText = this.infoBuffer.toString();
            this.infoWidth = GameScreen.measureString(this.infoText);
        }

    }

    /**
     * Puts the description back at 20px from the bar edge and restarts the 20-tick pause before it
     * moves.
     */
    private void resetScroll() {
        this.textX = 20;
        this.lastMove = 20L;
        this.scrollDelay = (byte) 20;
    }

    /**
     * Does nothing without a selected item. Otherwise the quantity menu's result is applied to
     * gold and the item count, the list is rebuilt and the gold text refreshed.
     */
    public final void confirmTrade() {
        if (this.selectedItem == null) {
            return;
        }

        ChoiceMenu choiceMenu;
        byte choice;
        if (!this.sellMode) {
            String[] strs = new String[]{"\u8d2d\u4e701\u4e2a", "\u8d2d\u4e705\u4e2a",
                    "\u8d2d\u4e7010\u4e2a"};
            // Each option is disabled when gold is short for that quantity; e.g. 45 gold and a
            // price of 10 allows 1 but disables 5 (50) and 10 (100).
            boolean[] disabled = new boolean[]
                {
                this.game.inventory[0]
                    < this.selectedItem.points,
                    this.game.inventory[0]
                    < this.selectedItem.points * 5,
                    this.game.inventory[0]
                    < this.selectedItem.points * 10
            };
            choiceMenu = new ChoiceMenu(this.offsetX >> 1, 3, null, strs,
                                        null, null, this.screen, null, this);
            choiceMenu.setPosition(ChoiceMenu.panelX
                                   + (this.offsetX >> 2),
                                   ChoiceMenu.panelY + (this.offsetY >> 2));
            choiceMenu.setDisabled(disabled);
            choiceMenu.setDirection((byte) 0, (byte) 1);
            // runSelection returns the index of the chosen option; the buy options add 1, 5 or 10
            // to stock at price times that count.
            if ((choice = choiceMenu.runSelection(
                    false, choiceMenu, this.screen)) == 0) {
                this.game.inventory[0] -= this.selectedItem.points;
                this.game.addStock(this.selectedItem.typeId, 1);
                this.addItem(this.selectedItem);
            } else if (choice == 1) {
                this.game.inventory[0] -= this.selectedItem.points * 5;
                this.game.addStock(this.selectedItem.typeId, 5);
                this.addItem(this.selectedItem);
            } else if (choice == 2) {
                this.game.inventory[0] -= this.selectedItem.points * 10;
                this.game.addStock(this.selectedItem.typeId, 10);
                this.addItem(this.selectedItem);
            } else if (choice == -2) {
                this.game.showMessage("金钱不足，无法购买！", (byte) 0,
                                            (byte) 1, true, true, false);
            }

            // Rebuilds with mode rather than selectedTab, so a one-tab equipment shop (mode 1,
            // selectedTab 0) keeps its own filter.
            this.setMode(this.mode);
        } else {
            String[] strs = new String[]{
                "卖出1个", "卖出5个", "卖出10个", "卖出全部"
            };
            // Options are disabled by the owned count; "sell all" is only disabled at zero.
            boolean[] disabled = new boolean[]
                {
                this.game.inventory[this.selectedItem.typeId] <= 0,
                this.game.inventory[this.selectedItem.typeId] < 5,
                this.game.inventory[this.selectedItem.typeId] < 10,
                this.game.inventory[this.selectedItem.typeId] <= 0
            };
            choiceMenu = new ChoiceMenu(this.offsetX >> 1, 4, null, strs,
                                        null, null, this.screen, null, null);
            choiceMenu.setPosition(ChoiceMenu.panelX
                                   + (this.offsetX >> 2),
                                   ChoiceMenu.panelY + (this.offsetY >> 2));
            choiceMenu.setDisabled(disabled);
            choiceMenu.setDirection((byte) 0, (byte) 1);
            if ((choice = choiceMenu.runSelection(
                    false, choiceMenu, this.screen)) == 0) {
                --this.game.inventory[this.selectedItem.typeId];
                // Selling pays half the price, rounded down per item before multiplying: a price
                // of 15 pays 7 each, so 5 items give 35.
                this.game.inventory[0] += this.selectedItem.points / 2;
                this.removeItem();
            } else if (choice == 1) {
                this.game.inventory[this.selectedItem.typeId] -= 5;
                this.game.inventory[0] += this.selectedItem.points / 2 * 5;
                this.removeItem();
            } else if (choice == 2) {
                this.game.inventory[this.selectedItem.typeId] -= 10;
                this.game.inventory[0] += this.selectedItem.points / 2 * 10;
                this.removeItem();
            } else if (choice == 3) {
                // Pays for the whole count at the halved price, then zeroes it, so removeItem will
                // then find that entry.
                this.game.inventory[0] += this.selectedItem.points / 2
                                           * this.game.inventory[this.selectedItem.typeId];
                this.game.inventory[this.selectedItem.typeId] = 0;
                this.removeItem();
            }

            // Sell mode always has tabCount 3 and mode follows selectedTab there, so the current
            // tab is rebuilt.
            this.setMode(this.selectedTab);
        }

        // Refreshed for both paths, including a cancelled menu, because paint only reads this
        // cached text.
        goldStr = new StringBuffer()
                .append(this.game.inventory[0]).append("G")
                .toString();
    }

    // Maps an item type id to its 16px column in the matching icon sheet.
    private static byte iconIndexFor(byte typeId) {
        // The paint code takes the sheet from the typeId range (up to 18, up to 72, above 72) and
        // shifts this index by 4 to get the x offset in pixels.
        switch (typeId) {
        case 0:
            return (byte) -1;

        case 1:
            return (byte) 0;

        case 2:
            return (byte) 1;

        case 3:
            return (byte) 2;

        case 4:
        case 5:
            return (byte) 3;

        case 6:
            return (byte) 4;

        case 7:
        case 8:
        case 9:
            return (byte) 5;

        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
            return (byte) 6;

        case 15:
            return (byte) 8;

        case 16:
            return (byte) 4;

        case 17:
            return (byte) 9;

        case 18:
            return (byte) 7;

        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
            return (byte) 0;

        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
            return (byte) 1;

        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
            return (byte) 2;

        case 42:
        case 43:
        case 44:
        case 45:
            return (byte) 3;

        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
            return (byte) 4;

        case 51:
        case 52:
        case 53:
        case 54:
            return (byte) 5;

        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
            return (byte) 6;

        case 60:
        case 61:
        case 62:
        case 63:
            return (byte) 7;

        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
            return (byte) 8;

        case 69:
        case 70:
        case 71:
        case 72:
            return (byte) 9;

        case 73:
        case 74:
        case 75:
        case 76:
        case 77:
        case 78:
        case 79:
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85:
        case 86:
            // These fourteen ids map straight to columns 0 to 13 of the third sheet; e.g. typeId
            // 80 gives column 7, drawn from x = 112.
            return (byte) (typeId - 73);

        case 87:
            return (byte) 10;

        case 88:
            return (byte) 14;

        case 89:
            return (byte) 9;

        default:
            return (byte) -1;
        }
    }

    /**
     * Releases the panel's images, strings and lists. infoBuffer becomes null, so updateInfo, and
     * any path that calls it, fails afterwards; the panel must be discarded.
     */
    public final void update() {
        this.bigIcon = null;
        this.infoBuffer = null;
        this.visibleItems = null;
        this.itemIds = null;
        this.selectedItem = null;
        this.cellItem = null;
        this.iconSheet0 = null;
        this.iconSheet1 = null;
        this.iconSheet2 = null;
        this.actionText = null;
        this.infoText = null;
        this.emptyCountText = null;
        this.countText = null;
        this.tileImage = null;
    }

    /**
     * Draws, in order, the background, the tab cells, the framed item area with its 4×6 grid, the
     * scrollbar, the count and gold line, the info bar, the highlighted tab and the action button;
     * the clip is reset to the full screen between sections that narrow it.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.drawImage(this.tileImage, this.bgX, this.bgY, 20);
        int cellY;
        int cellX;
        int i;
        // Tabs sit 34px apart; with category 0 tab i shows the 24px-wide column i of bigIcon,
        // otherwise every tab shows specialIcon.
        if (this.category == 0) {
            for (i = 0; i < this.tabCount; ++i) {
                cellX = ChoiceMenu.panelX + this.posX + 2 + i * 34;
                cellY = ChoiceMenu.panelY + this.posY + this.cellHeight
                         + 15;
                g.setColor(11247616);
                g.fillRect(cellX - 1, cellY - 1 + 5, 30, 30);
                g.setColor(16777215);
                g.drawRect(cellX - 1, cellY - 1 + 5, 30, 30);
                g.setColor(3546372);
                g.drawRect(cellX - 2, cellY - 2 + 5, 32, 32);
                g.drawRegion(this.bigIcon, i * 24, 0, 24, 26, 0, cellX + 3 + 1 - 1,
                             cellY + 3 + 3 + (i < 3 ? 1 : 0), 20);
            }
        } else {
            for (i = 0; i < this.tabCount; ++i) {
                cellX = ChoiceMenu.panelX + this.posX + 2 + i * 34;
                cellY = ChoiceMenu.panelY + this.posY + this.cellHeight
                         + 15;
                g.setColor(11247616);
                g.fillRect(cellX - 1, cellY - 1 + 5, 30, 30);
                g.setColor(16777215);
                g.drawRect(cellX - 1, cellY - 1 + 5, 30, 30);
                g.setColor(3546372);
                g.drawRect(cellX - 2, cellY - 2 + 5, 32, 32);
                g.drawRegion(this.bigIcon, this.specialIcon * 24, 0, 24, 26, 0,
                             cellX + 3 + 1 - 1, cellY + 3 + 3 + (i < 3 ? 1 : 0),
                             20);
            }
        }

        // Outer frame of the item area, sized from offsetX and offsetY and leaving room below for
        // the one-line info bar.
        g.setColor(16774248);
        g.fillRect(this.posX + ChoiceMenu.panelX,
                   ChoiceMenu.panelY + this.contentTop + 4, this.offsetX - 1,
                   this.offsetY - this.contentTop
                   - GameScreen.fontHeight - 6 - 2);
        g.setColor(16777215);
        g.drawRect(this.posX + ChoiceMenu.panelX + 1,
                   ChoiceMenu.panelY + this.contentTop + 1 + 4,
                   this.offsetX - 1 - 2,
                   this.offsetY - this.contentTop
                   - GameScreen.fontHeight - 6 - 2 - 2);
        g.setColor(3546372);
        g.drawRect(this.posX + ChoiceMenu.panelX,
                   ChoiceMenu.panelY + this.contentTop + 4, this.offsetX - 1,
                   this.offsetY - this.contentTop
                   - GameScreen.fontHeight - 6 - 2);
        g.setColor(7687203);
        g.fillRect(this.posX + ChoiceMenu.panelX + 5 - 1,
                   ChoiceMenu.panelY + this.contentTop + 5 + 3,
                   this.offsetX - 10 + 1,
                   this.offsetY - this.contentTop
                   - GameScreen.fontHeight - 15);
        g.setColor(3546372);
        g.drawRect(this.posX + ChoiceMenu.panelX + 5 - 1,
                   ChoiceMenu.panelY + this.contentTop + 5 + 3,
                   this.offsetX - 10 + 1,
                   this.offsetY - this.contentTop
                   - GameScreen.fontHeight - 15);
        g.setColor(13016173);
        g.drawRect(this.posX + ChoiceMenu.panelX + 5 + 1 - 1,
                   ChoiceMenu.panelY + this.contentTop + 5 + 1 + 3,
                   this.offsetX - 10 - 2 + 1,
                   this.offsetY - this.contentTop
                   - GameScreen.fontHeight - 15 - 2);
        // Light backdrop behind the grid with a dark right and bottom edge; its 146×99 size covers
        // six 24px columns and four rows.
        cellX = this.posX + ChoiceMenu.panelX + 5 + 6 - 2;
        cellY = ChoiceMenu.panelY + this.contentTop + 5 + 6 - 2;
        g.setColor(16777172);
        g.fillRect(cellX, cellY + 3, 146, 99);
        g.setColor(0);
        g.drawLine(cellX + 1, cellY + 96 + 2 + 4, cellX + 144 + 2, cellY + 96 + 2 + 4);
        g.drawLine(cellX + 144 + 2, cellY + 1 + 3, cellX + 144 + 2, cellY + 96 + 2 + 4);

        // Cells are 24px apart. Row i on screen shows list row i + scrollOffset, so the grid shows
        // four of the six logical rows.
        for (int row = 0; row < 4; ++row) {
            for (i = 0; i < 6; ++i) {
                cellX = this.posX + ChoiceMenu.panelX + 5 + 6 + i * 24;
                cellY = ChoiceMenu.panelY + this.contentTop + 5 + 6
                        + row * 24;
                g.setColor(0);
                g.fillRect(cellX + 1, cellY + 1 + 4, 21, 21);
                // Only the cell matching the cursor row, after scrolling, and column gets the
                // highlight colour; on the tab row no cell is highlighted.
                if (this.page != 0 && row == this.page - 1 - this.scrollOffset
                    && i == this.slot) {
                    g.setColor(12037985);
                } else {
                    g.setColor(7957260);
                }

                g.fillRect(cellX, cellY + 4, 21, 21);
                if (this.visibleItems != null) {
                    if (this.itemIds != null) {
                        // Cells past the end of the list stay empty; e.g. 10 items with offset 1
                        // shows items 6 to 9 in the top row and leaves the rest empty.
                        if (this.visibleItems.size() > (row + this.scrollOffset)
                                                       * 6 + i) {
                            this.cellItem = Buff.findById(
                                    this.itemIds[(row + this.scrollOffset)
                                                  * 6 + i]);
                        } else {
                            this.cellItem = null;
                        }
                    } else {
                        this.cellItem = null;
                    }
                } else {
                    this.cellItem = null;
                }

                if (this.cellItem != null) {
                    // The clip confines the 16px icon to its cell so a wrong region of the sheet
                    // cannot spill over neighbours.
                    g.setClip(cellX + 2, cellY + 2 + 4, 16, 16);
                    if (this.cellItem.typeId <= 18) {
                        if (this.iconSheet0 != null) {
                            g.drawRegion(this.iconSheet0,
                                         iconIndexFor(this.cellItem.typeId)
                                         << 4, 0, 16, 16, 0, cellX + 2,
                                         cellY + 2 + 4, 20);
                        }
                    } else if (this.cellItem.typeId <= 72) {
                        if (this.iconSheet1 != null) {
                            g.drawRegion(this.iconSheet1,
                                         iconIndexFor(this.cellItem.typeId)
                                         << 4, 0, 16, 16, 0, cellX + 2,
                                         cellY + 2 + 4, 20);
                        }
                    } else if (this.iconSheet2 != null) {
                        g.drawRegion(this.iconSheet2,
                                     iconIndexFor(this.cellItem.typeId) << 4, 0,
                                     16, 16, 0, cellX + 2, cellY + 2 + 4,
                                     20);
                    }

                    // Restores the full clip so the following cell backgrounds are not cut off.
                    g.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
                }
            }
        }

        // Scrollbar track on the right of the item area; the thumb is 63px tall.
        g.setColor(16777172);
        g.fillRect(this.posX + ChoiceMenu.panelX + this.offsetX
                         - 16, ChoiceMenu.panelY + this.contentTop
                                                    + 10 + 3, 6, 96);
        g.setColor(2236962);
        // Thumb offset is 95 * scrollOffset / 6 in integer maths, so offsets 0, 1 and 2 put it 0,
        // 15 and 31px down.
        g.drawRect(this.posX + ChoiceMenu.panelX + this.offsetX
                         - 15, ChoiceMenu.panelY + this.contentTop
                                                    + 11 + 95 * this.scrollOffset
                                                             / 6 + 3, 4, 63);
        g.setColor(7687203);
        g.fillRect(
                this.posX + ChoiceMenu.panelX + this.offsetX - 15,
                ChoiceMenu.panelY + this.contentTop + 11
                + 95 * this.scrollOffset / 6 + 3, 4, 63);
        // cellY still holds the last grid row's top from the loop above, so this line sits just
        // below the grid; moving or reordering that loop moves this line.
        g.drawRegion(this.bigIcon, 96, 13, 13, 13, 0,
                     this.posX + ChoiceMenu.panelX + 5 + 6,
                     cellY + 24 + 4 + 2, 20);
        if (this.selectedItem != null) {
            // Shows the selected item's owned count, or the fixed x0 text when nothing is
            // selected; (fontHeight - 13) >> 1 centres the text against the 13px icon.
            GameScreen.drawShadowText(this.countText,
                                      this.posX + ChoiceMenu.panelX + 5
                                      + 6 + 13 + 2,
                                      cellY + 24 + 4
                                      - (GameScreen.fontHeight - 13 >> 1) + 3,
                                      16312064, 10438694, 20, g);
        } else {
            GameScreen.drawShadowText(this.emptyCountText,
                                      this.posX + ChoiceMenu.panelX + 5
                                      + 6 + 13 + 2,
                                      cellY + 24 + 4
                                      - (GameScreen.fontHeight - 13 >> 1) + 3,
                                      16312064, 10438694, 20, g);
        }

        // Gold icon and text are right-aligned: the text ends 25px from the panel's right edge and
        // the icon sits 13px to its left.
        g.drawRegion(this.bigIcon, 96, 0, 13, 13, 0,
                     this.posX + ChoiceMenu.panelX + this.offsetX - 13
                     - GameScreen.measureString(goldStr)
                     - 25, cellY + 24 + 4 + 3, 20);
        GameScreen.drawShadowText(goldStr,
                                  this.posX + ChoiceMenu.panelX
                                  + this.offsetX
                                  - GameScreen.measureString(goldStr) - 25,
                                  cellY + 24 + 4
                                  - (GameScreen.fontHeight - 13 >> 1) + 3,
                                  16312064, 10438694, 20, g);
        // Info bar along the bottom of the panel, one font height tall, framed like the item area.
        g.setColor(16774248);
        g.fillRect(this.posX + ChoiceMenu.panelX,
                   ChoiceMenu.panelY + this.offsetY
                                                 - GameScreen.fontHeight - 4
                                                 + 2, this.offsetX - 1,
                   GameScreen.fontHeight + 3 - 2);
        g.setColor(16777215);
        g.drawRect(this.posX + ChoiceMenu.panelX + 1,
                   ChoiceMenu.panelY + this.offsetY
                                                 - GameScreen.fontHeight - 4
                                                 + 1 + 2, this.offsetX - 1 - 2,
                   GameScreen.fontHeight + 3 - 2 - 2);
        g.setColor(3546372);
        g.drawRect(this.posX + ChoiceMenu.panelX,
                   ChoiceMenu.panelY + this.offsetY
                                                 - GameScreen.fontHeight - 4
                                                 + 2, this.offsetX - 1,
                   GameScreen.fontHeight + 3 - 2);
        g.setColor(16777172);
        g.fillRect(this.posX + ChoiceMenu.panelX + 3,
                   ChoiceMenu.panelY + this.offsetY
                                                 - GameScreen.fontHeight - 4
                                                 + 4 + 2, this.offsetX - 1 - 6,
                   GameScreen.halfFontHeight);
        // Clips to the bar so the scrolling description is cut at its edges.
        g.setClip(this.posX + ChoiceMenu.panelX + 3,
                  ChoiceMenu.panelY + this.offsetY
                                               - GameScreen.fontHeight - 4,
                  this.offsetX - 4, GameScreen.fontHeight + 4);
        // The tab label is centred on the screen; anchor 17 is HCENTER|TOP and 20 is TOP|LEFT in
        // the MIDP Graphics constants.
        if (this.page == 0) {
            GameScreen.drawShadowText(this.infoText, FrameTimer.screenWidth >> 1,
                                      ChoiceMenu.panelY + this.offsetY
                                      - GameScreen.fontHeight - 2 + 2, 0,
                                      16777215, 17, g);
        } else if (this.selectedItem != null) {
            // Once the text has moved fully past the left edge (textX below minus its width) it
            // restarts at the right, so long descriptions loop; e.g. a 300px text restarts after
            // moving from 20 to -302, 161 steps of 2px.
            if (this.textX < -this.infoWidth) {
                this.resetScroll();
            }

            GameScreen.drawShadowText(this.infoText,
                                      this.posX + ChoiceMenu.panelX
                                      + 3 + this.textX,
                                      ChoiceMenu.panelY + this.offsetY
                                      - GameScreen.fontHeight - 1, 0,
                                      16777215, 20, g);
            // Scrolls the description left after a short initial delay.
            if (System.currentTimeMillis() - this.lastMove > 10L) {
                this.lastMove = System.currentTimeMillis();
                if (this.scrollDelay > 0) {
                    --this.scrollDelay;
                } else {
                    this.textX -= 2;
                }
            }
        }

        g.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
        // Covers the current tab cell with the panel colour so it merges with the item area, one
        // pixel taller while the tab row has focus.
        if (this.page == 0) {
            g.setColor(16774248);
            g.fillRect(ChoiceMenu.panelX + this.posX + 2 + this.selectedTab
                                * 34,
                       ChoiceMenu.panelY + this.posY + this.cellHeight
                                    + 15 + 4 + 1, 29, 32);
        } else {
            g.setColor(16774248);
            g.fillRect(ChoiceMenu.panelX + this.posX + 2 + this.selectedTab
                                * 34,
                       ChoiceMenu.panelY + this.posY + this.cellHeight
                                    + 15 + 4 + 1, 29, 31);
        }

        g.drawLine(ChoiceMenu.panelX + this.posX + 2 + this.selectedTab * 34 + 1,
                ChoiceMenu.panelY + this.posY + this.cellHeight + 15 + 29 + 4,
                ChoiceMenu.panelX + this.posX + 2 + this.selectedTab * 34 - 2 + 32 - 1,
                ChoiceMenu.panelY + this.posY + this.cellHeight + 15 + 29 + 4);
        g.setColor(16777215);
        g.drawLine(ChoiceMenu.panelX + this.posX + 2 + this.selectedTab * 34 - 1,
                ChoiceMenu.panelY + this.posY + this.cellHeight + 15 + 29 + 4,
                ChoiceMenu.panelX + this.posX + 2 + this.selectedTab * 34 - 1,
                ChoiceMenu.panelY + this.posY + this.cellHeight + 15 + 29 + 4);
        // The icon is redrawn over the cover using the same column rule as the tab row, so the
        // current tab keeps its icon.
        if (this.category == 0) {
            g.drawRegion(this.bigIcon, this.selectedTab * 24, 0, 24, 26, 0,
                         ChoiceMenu.panelX + this.posX + 2 + this.selectedTab
                                             * 34 + 3 - 1,
                         ChoiceMenu.panelY + this.posY + this.cellHeight
                                           + 15 + 2 + 3 + 1, 20);
        } else {
            g.drawRegion(this.bigIcon, this.specialIcon * 24, 0, 24, 26, 0,
                         ChoiceMenu.panelX + this.posX + 2 + this.selectedTab
                                             * 34 + 3 - 1,
                         ChoiceMenu.panelY + this.posY + this.cellHeight
                                           + 15 + 2 + 4 + 1, 20);
        }

        // Button across the top centre of the panel, 100 by 22 px.
        this.drawButton((FrameTimer.screenWidth >> 1) - 50, ChoiceMenu.panelY,
                        100, 22, g);
        // Shift binds after subtraction, so x is (screenWidth - 3 * oneCharWidth) / 2; y centres
        // the font within the 22px button.
        GameScreen.drawShadowText(this.actionText, FrameTimer.screenWidth
                                                          - (GameScreen.oneCharWidth
                                                             << 1)
                                                          - GameScreen.oneCharWidth
                                                          >> 1,
                                  ChoiceMenu.panelY + (22
                                                         - GameScreen.fontHeight >> 1),
                                  5977875, 16777215, 20, g);
    }
}
