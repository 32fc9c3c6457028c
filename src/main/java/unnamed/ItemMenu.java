/*
 * Drives and draws an inventory screen with a row of category tabs, a six-column item grid showing
 * four rows at a time, a count and currency line, and a scrolling description bar. Either
 * constructor loads the images and fills items and itemIds through FrameTimer.collectItems.
 * keyPressed moves a cursor: pageIndex is the row, with 0 meaning the tabs, and cellIndex is the
 * column. Each move reselects the Buff under the cursor through selectItem, which rebuilds the
 * description text. paint reads this shared state every frame and also advances the description
 * marquee. useSelectedItem opens a ChoiceMenu of units, applies the item through
 * FrameTimer.useItem and reloads the list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemMenu extends Widget {
    private FrameTimer game;
    private GameScreen screen;
    private Image menuIcon;

    /**
     * Index of the highlighted category tab. It stays 0 in single-category menus, because
     * columnCount is 1 there and the right key cannot move past it.
     */
    private byte selectedColumn;
    /**
     * Vertical offset of the item panel below ChoiceMenu.panelY. Both constructors set it to 50
     * before anything is painted.
     */
    private byte panelTop;
    /**
     * Category last passed to loadItems. useSelectedItem reloads this category and does nothing
     * when it is 2.
     */
    private byte category;
    /**
     * 0 in the three-tab menu. In single-category menus it picks the item group, the tab icon and
     * the tab label.
     */
    private byte menuType;
    /**
     * Number of tabs: 3 by default and 1 from the menuType constructor. It also decides whether
     * reloads use the single-group mapping in loadItems.
     */
    private byte columnCount = 3;
    /**
     * Tab icon frame used by single-category menus: 0 for menuType 0, and 1 for menuType 1 and 2.
     */
    private byte iconIndex;
    /**
     * Top-left corner of the centred background tile.
     */
    private int originX;
    private int originY;
    private Image iconSheet0;
    private Image iconSheet1;
    private Image iconSheet2;
    /**
     * Items of the current category, with their ids in itemIds in the same order. List index
     * (pageIndex - 1) * 6 + cellIndex addresses both.
     */
    private Vector items = null;
    private byte[] itemIds = null;
    private Buff selectedItem = null;
    /**
     * Cursor row: 0 means the tabs and 1 to 6 is a grid row, so the grid can address up to 36
     * entries.
     */
    private byte pageIndex = 0;
    /**
     * Cursor column inside a grid row, from 0 to 5. It is reset to 0 whenever the cursor is on the
     * tabs.
     */
    private byte cellIndex = 0;
    /**
     * First visible grid row, from 0 to 2. The panel shows four rows, from scrollOffset to
     * scrollOffset + 3.
     */
    private byte scrollOffset = 0;
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Marquee state: scrollX is the text's x shift, scrollPause the ticks left before it moves,
     * and lastScrollTime the time of the last tick.
     */
    private int scrollX = 0;
    private byte scrollPause = 20;
    private long lastScrollTime;
    /**
     * Scratch reference that paint reuses for the item in each grid cell. It is not the selection.
     */
    private Buff hoverItem = null;
    private String title = "物   品";
    private String description;
    private int descWidth;
    /**
     * Count text shown when no item is selected.
     */
    private String placeholderText = "x0";
    /**
     * Count text of the selected item, "x" plus its inventory count, built by updateDescription.
     */
    private String selectedName;
    private static String currencyText;

    /**
     * Builds the three-tab menu starting on category 0. Any loading failure is only printed, which
     * can leave later fields such as the icon sheets null; paint checks the sheets for null before
     * drawing icons.
     */
    public ItemMenu(FrameTimer game, GameScreen screen, int x, int y) {
        this.game = game;
        this.screen = screen;
        this.setOffset(x, y);
        try {
            this.menuIcon = GameScreen.loadImage("/sprite/menuIcon.bin");
            this.panelTop = 50;
            // Fills the list before updateDescription. With pageIndex 0, only the tab label is
            // produced here.
            this.loadItems(this.category, false);
            SpriteSet.loadSprite("menubg", null, false, (byte) 0);
            // The background Image is taken from the menubg set before SpriteSet.clearAll runs,
            // and only this reference is kept.
            this.tileImage = SpriteSet.getSet("menubg", false).getFirstImage();
            // Subtraction binds tighter than the shift, so this is (screenWidth - width) / 2. For
            // example, a 240 px screen and a 176 px tile give 32.
            this.originX = FrameTimer.screenWidth - this.tileImage.getWidth() >> 1;
            this.originY = FrameTimer.screenHeight - this.tileImage.getHeight() >> 1;
            SpriteSet.clearAll();
            this.iconSheet0 = GameScreen.loadImage("/i0.png");
            this.iconSheet1 = GameScreen.loadImage("/i1.png");
            this.iconSheet2 = GameScreen.loadImage("/i2.png");
            this.updateDescription();
            // currencyText is static and rebuilt on each construction from inventory[0]. It does
            // not change while the menu stays open.
            currencyText = new StringBuffer().append(game.inventory[0]).append("G").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a one-tab menu for a single item group chosen by menuType. menuType values other than
     * 0, 1 and 2 leave iconIndex at 0.
     */
    public ItemMenu(FrameTimer game, GameScreen screen, int x, int y, byte menuType) {
        this.game = game;
        this.screen = screen;
        this.menuType = menuType;
        this.columnCount = 1;
        switch(menuType) {
            case 0:
                this.iconIndex = 0;
                break;
            case 1:
            case 2:
                this.iconIndex = 1;
        }

        this.setOffset(x, y);

        try {
            this.panelTop = 50;
            this.menuIcon = GameScreen.loadImage("/sprite/menuIcon.bin");
            // initial is true, so the category maps straight to one collectItems group.
            this.loadItems(menuType, true);
            SpriteSet.loadSprite("menubg", null, false, (byte) 0);
            this.tileImage = SpriteSet.getSet("menubg", false).getFirstImage();
            this.originX = FrameTimer.screenWidth - this.tileImage.getWidth() >> 1;
            this.originY = FrameTimer.screenHeight - this.tileImage.getHeight() >> 1;
            SpriteSet.clearAll();
            this.iconSheet0 = GameScreen.loadImage("/i0.png");
            this.iconSheet1 = GameScreen.loadImage("/i1.png");
            this.iconSheet2 = GameScreen.loadImage("/i2.png");
            this.updateDescription();
            currencyText = new StringBuffer().append(game.inventory[0]).append("G").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the category and rebuilds items and itemIds. With initial set, category n reads group
     * n alone. Otherwise tab 1 merges groups 1 and 2 and tab 2 merges groups 3 and 4, by passing
     * the first result into the second collectItems call. If collectItems returns null, itemIds
     * and the selection keep their previous values.
     */
    private void loadItems(byte category, boolean initial) {
        this.category = category;
        if (initial) {
            if (category == 0) {
                this.items = game.collectItems(null, (byte)0);
            } else if (category == 1) {
                this.items = game.collectItems(null, (byte)1);
            } else if (category == 2) {
                this.items = game.collectItems(null, (byte)2);
            }
        } else {
            switch(category) {
                case 0:
                    this.items = game.collectItems(null, (byte)0);
                    break;
                case 1:
                    this.items = game.collectItems(null, (byte)1);
                    this.items = game.collectItems(this.items, (byte)2);
                    break;
                case 2:
                    this.items = game.collectItems(null, (byte)3);
                    this.items = game.collectItems(this.items, (byte)4);
            }
        }

        if (this.items != null) {
            // itemIds follows the vector's order, so a cursor position indexes both arrays.
            this.itemIds = FrameTimer.vectorToIds(this.items);
            // Re-selects only while the cursor is in the grid and the index is still inside the
            // list. After an item is used up the list may shrink, so the old position can be past
            // the end, and the selection is cleared.
            if (this.itemIds != null && this.items.size() > (this.pageIndex - 1) * 6 + this.cellIndex && this.pageIndex > 0) {
                // Example: pageIndex 2 and cellIndex 3 give index 9, which needs at least 10
                // items.
                this.selectItem(this.itemIds[(this.pageIndex - 1) * 6 + this.cellIndex]);
            } else {
                this.selectedItem = null;
            }
        }

    }

    /**
     * Drops every image, list and string reference. Call it only when the menu is finished:
     * textBuffer and tileImage become null, so a later updateDescription or paint would fail.
     */
    public final void update() {
        this.menuIcon = null;
        this.textBuffer = null;
        this.items = null;
        this.itemIds = null;
        this.selectedItem = null;
        this.hoverItem = null;
        this.iconSheet0 = null;
        this.iconSheet1 = null;
        this.iconSheet2 = null;
        this.title = null;
        this.description = null;
        this.placeholderText = null;
        this.selectedName = null;
        this.tileImage = null;
    }

    /**
     * Looks up the Buff for itemId only when the cursor is on a grid row and the list reaches that
     * index; otherwise it clears the selection. The description is rebuilt only when an item is
     * found, so clearing leaves the old text in place.
     */
    private void selectItem(byte itemId) {
        if (this.items != null) {
            if (this.items.size() > (this.pageIndex - 1) * 6 + this.cellIndex && this.pageIndex > 0) {
                this.selectedItem = Buff.findById(itemId);
            } else {
                this.selectedItem = null;
            }
        } else {
            this.selectedItem = null;
        }

        if (this.selectedItem != null) {
            this.updateDescription();
        }

    }

    /**
     * Returns 0 when nothing is selected, so callers can't tell that case apart from a Buff whose
     * typeId is 0.
     */
    public final byte getSelectedItemId() {
        return this.selectedItem != null ? this.selectedItem.typeId : 0;
    }

    /**
     * Applies the selected item to a unit the player picks. Nothing happens for category 2, an
     * empty list, no selection, or an item kind other than 0, 1 and 2. Kind 0 labels each unit
     * with the 使用 suffix, and kinds 1 and 2 with the 装备 suffix.
     */
    final void useSelectedItem() {
        if (this.category != 2) {
            if (this.items != null && this.items.size() != 0) {
                if (this.selectedItem != null) {
                    String[] labels = FrameTimer.getHeroNames();
                    byte[] flags = FrameTimer.getHeroIds();
                    int i;
                    if (this.selectedItem.kind == 0) {
                        // Writes one label per unit, so the array from getHeroNames must hold at
                        // least unitCount entries.
                        for(i = 0; i < this.game.unitCount; ++i) {
                            labels[i] = new StringBuffer().append(FrameTimer.units[i].name).append("使用").toString();
                        }
                    } else {
                        if (this.selectedItem.kind != 1 && this.selectedItem.kind != 2) {
                            return;
                        }

                        for(i = 0; i < this.game.unitCount; ++i) {
                            labels[i] = new StringBuffer().append(FrameTimer.units[i].name).append("装备").toString();
                        }
                    }

                    ChoiceMenu menu = new ChoiceMenu(this.offsetX >> 1, 3, null, labels, null, flags, this.screen, null, this);
                    menu.setDirection((byte)0, (byte)1);
                    // runSelection returns the chosen slot, or -1 when the choice is cancelled.
                    byte slot = menu.runSelection(true, menu, this.screen);
                    if (slot != -1) {
                        // The chosen slot is mapped to a unit index before the item is applied by
                        // its typeId.
                        this.game.useItem(FrameTimer.indexOfUnit((byte)slot), this.selectedItem.typeId);
                    }

                    // Reloads even after a cancel, so the list and counts reflect any use. Passing
                    // columnCount == 1 keeps single-group menus on their one-group mapping.
                    this.loadItems(this.category, this.columnCount == 1);
                }
            }
        }
    }

    /**
     * Moves the cursor: key 1 is up, 2 down, 4 left and 8 right. Keys 51 and 57, and keys for
     * which checkRepeat returns true, are ignored. Up and down change the row and adjust
     * scrollOffset so the row stays visible. On the tabs, left and right switch category and
     * reload; on a grid row they move cellIndex. Every move reselects the item under the cursor.
     */
    public final void keyPressed(int keyCode) {
        if (!this.checkRepeat(keyCode)) {
            if (keyCode != 51 && keyCode != 57) {
                if (keyCode == 1) {
                    // Moving up from row 1 reaches the tabs, where the tab label replaces the item
                    // text.
                    if (this.pageIndex > 0 && this.pageIndex <= 6) {
                        --this.pageIndex;
                        if (this.pageIndex == 0) {
                            this.cellIndex = 0;
                            this.updateDescription();
                        }

                        if (this.items != null) {
                            if (this.itemIds != null) {
                                if (this.items.size() > (this.pageIndex - 1) * 6 + this.cellIndex && this.pageIndex > 0) {
                                    this.selectItem(this.itemIds[(this.pageIndex - 1) * 6 + this.cellIndex]);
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

                    // Keeps the new row visible when moving back up. Row 2 needs offset 1 or less
                    // and row 1 needs offset 0. For example, offset 2 shows rows 3 to 6; moving up
                    // to row 2 sets offset 1, so that row lands in the top slot.
                    if (this.pageIndex == 2 && this.scrollOffset != 0) {
                        this.scrollOffset = 1;
                    }

                    if (this.pageIndex == 1) {
                        this.scrollOffset = 0;
                    }
                } else if (keyCode == 2) {
                    if (this.pageIndex >= 0 && this.pageIndex < 6) {
                        ++this.pageIndex;
                        if (this.items != null) {
                            if (this.itemIds != null) {
                                if (this.items.size() > (this.pageIndex - 1) * 6 + this.cellIndex && this.pageIndex > 0) {
                                    this.selectItem(this.itemIds[(this.pageIndex - 1) * 6 + this.cellIndex]);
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

                    // Row 5 needs an offset of at least 1 and row 6 needs offset 2. From offset 0,
                    // moving to row 5 sets offset 1 and shows rows 2 to 5; an offset already at 2
                    // is kept.
                    if (this.pageIndex == 5 && this.scrollOffset != 2) {
                        this.scrollOffset = 1;
                    }

                    if (this.pageIndex == 6) {
                        this.scrollOffset = 2;
                    }
                } else if (keyCode == 4) {
                    // On the tabs, left moves to the previous tab and reloads its items. The cell
                    // resets so the grid is re-entered at column 0.
                    if (this.pageIndex == 0) {
                        this.cellIndex = 0;
                        if (this.selectedColumn > 0) {
                            --this.selectedColumn;
                            this.loadItems(this.selectedColumn, false);
                            this.updateDescription();
                        }
                    } else if (this.cellIndex > 0 && this.cellIndex <= 5) {
                        --this.cellIndex;
                        if (this.items != null) {
                            if (this.itemIds != null) {
                                if (this.items.size() > (this.pageIndex - 1) * 6 + this.cellIndex && this.pageIndex > 0) {
                                    this.selectItem(this.itemIds[(this.pageIndex - 1) * 6 + this.cellIndex]);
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
                    if (this.pageIndex == 0) {
                        this.cellIndex = 0;
                        // Stops at the last tab. With columnCount 1 this test never passes, so
                        // single-category menus cannot switch tabs.
                        if (this.selectedColumn < this.columnCount - 1) {
                            ++this.selectedColumn;
                            // On the tabs, the description depends only on selectedColumn and
                            // menuType, so calling it before loadItems gives the same label.
                            this.updateDescription();
                            if (this.selectedColumn == 2) {
                                this.loadItems((byte)2, false);
                            } else {
                                this.loadItems(this.selectedColumn, false);
                            }
                        }
                    } else if (this.cellIndex >= 0 && this.cellIndex < 5) {
                        ++this.cellIndex;
                        if (this.items != null) {
                            if (this.itemIds != null) {
                                if (this.items.size() > (this.pageIndex - 1) * 6 + this.cellIndex && this.pageIndex > 0) {
                                    this.selectItem(this.itemIds[(this.pageIndex - 1) * 6 + this.cellIndex]);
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
    }

    // Maps an item type to its 16px column within the matching icon sheet.
    private static byte iconIndexFor(byte typeId) {
        switch(typeId) {
            case 0:
                return -1;
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
            case 8:
            case 9:
                return 5;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return 6;
            case 15:
                return 7;
            case 16:
                return 8;
            case 17:
                return 9;
            case 18:
                return 7;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                return 0;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                return 1;
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
                return 2;
            case 42:
            case 43:
            case 44:
            case 45:
                return 3;
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                return 4;
            case 51:
            case 52:
            case 53:
            case 54:
                return 5;
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                return 6;
            case 60:
            case 61:
            case 62:
            case 63:
                return 7;
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
                return 8;
            case 69:
            case 70:
            case 71:
            case 72:
                return 9;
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
                return (byte)(typeId - 73);
            case 87:
                return 10;
            case 88:
                return 14;
            case 89:
                return 9;
            default:
                return -1;
        }
    }

    /**
     * Draws everything from the current state and also advances the description marquee, so the
     * scroll speed follows how often paint is called. The selected tab is drawn after the panel,
     * and the clip is restored to the full screen after each clipped part.
     */
    public final void paint(Graphics g) {
        g.drawImage(this.tileImage, this.originX, this.originY, 20);
        int i;
        int x;
        int y;
        // Three-tab menus show frame i of menuIcon on tab i; single menus show frame iconIndex on
        // their only tab.
        if (this.menuType == 0) {
            for(i = 0; i < this.columnCount; ++i) {
                // Tabs are 34 px apart. Each box is 30 px square, with a second outline 1 px
                // outside it.
                x = ChoiceMenu.panelX + this.posX + 2 + i * 34;
                y = ChoiceMenu.panelY + this.posY + this.cellHeight + 15;
                g.setColor(11247616);
                g.fillRect(x - 1, y - 1 + 5, 30, 30);
                g.setColor(16777215);
                g.drawRect(x - 1, y - 1 + 5, 30, 30);
                g.setColor(3546372);
                g.drawRect(x - 2, y - 2 + 5, 32, 32);
                g.drawRegion(this.menuIcon, i * 24, 0, 24, 26, 0, x + 3 + 1 - 1, y + 3 + 3 + (i < 3 ? 1 : 0), 20);
            }
        } else {
            for(i = 0; i < this.columnCount; ++i) {
                x = ChoiceMenu.panelX + this.posX + 2 + i * 34;
                y = ChoiceMenu.panelY + this.posY + this.cellHeight + 15;
                g.setColor(11247616);
                g.fillRect(x - 1, y - 1 + 5, 30, 30);
                g.setColor(16777215);
                g.drawRect(x - 1, y - 1 + 5, 30, 30);
                g.setColor(3546372);
                g.drawRect(x - 2, y - 2 + 5, 32, 32);
                g.drawRegion(this.menuIcon, this.iconIndex * 24, 0, 24, 26, 0, x + 3 + 1 - 1, y + 3 + 3 + (i < 3 ? 1 : 0), 20);
            }
        }

        g.setColor(16774248);
        g.fillRect(this.posX + ChoiceMenu.panelX, ChoiceMenu.panelY + this.panelTop + 4, this.offsetX - 1, this.offsetY - this.panelTop - GameScreen.fontHeight - 6 - 2);
        g.setColor(16777215);
        g.drawRect(this.posX + ChoiceMenu.panelX + 1, ChoiceMenu.panelY + this.panelTop + 1 + 4, this.offsetX - 1 - 2, this.offsetY - this.panelTop - GameScreen.fontHeight - 6 - 2 - 2);
        g.setColor(3546372);
        g.drawRect(this.posX + ChoiceMenu.panelX, ChoiceMenu.panelY + this.panelTop + 4, this.offsetX - 1, this.offsetY - this.panelTop - GameScreen.fontHeight - 6 - 2);
        g.setColor(7687203);
        g.fillRect(this.posX + ChoiceMenu.panelX + 5 - 1, ChoiceMenu.panelY + this.panelTop + 5 + 3, this.offsetX - 10 + 1, this.offsetY - this.panelTop - GameScreen.fontHeight - 15);
        g.setColor(3546372);
        g.drawRect(this.posX + ChoiceMenu.panelX + 5 - 1, ChoiceMenu.panelY + this.panelTop + 5 + 3, this.offsetX - 10 + 1, this.offsetY - this.panelTop - GameScreen.fontHeight - 15);
        g.setColor(13016173);
        g.drawRect(this.posX + ChoiceMenu.panelX + 5 + 1 - 1, ChoiceMenu.panelY + this.panelTop + 5 + 1 + 3, this.offsetX - 10 - 2 + 1, this.offsetY - this.panelTop - GameScreen.fontHeight - 15 - 2);
        x = this.posX + ChoiceMenu.panelX + 5 + 6 - 2;
        y = ChoiceMenu.panelY + this.panelTop + 5 + 6 - 2;
        g.setColor(16777172);
        // Light background behind the grid, 146 by 99 px, with dark edge lines drawn on its right
        // and bottom.
        g.fillRect(x, y + 3, 146, 99);
        g.setColor(0);
        g.drawLine(x + 1, y + 96 + 2 + 4, x + 144 + 2, y + 96 + 2 + 4);
        g.drawLine(x + 144 + 2, y + 1 + 3, x + 144 + 2, y + 96 + 2 + 4);

        // Four visible rows by six columns. Visible row i shows list row i + scrollOffset, so a
        // cell's list index is (i + scrollOffset) * 6 + col.
        for(i = 0; i < 4; ++i) {
            for(int col = 0; col < 6; ++col) {
                int startX = this.posX + ChoiceMenu.panelX + 5 + 6 + col * 24;
                y = ChoiceMenu.panelY + this.panelTop + 5 + 6 + i * 24;
                g.setColor(0);
                g.fillRect(startX + 1, y + 1 + 4, 21, 21);
                // The cursor cell is on visible row pageIndex - 1 - scrollOffset. For example,
                // pageIndex 5 with offset 1 highlights visible row 3.
                if (this.pageIndex != 0 && i == this.pageIndex - 1 - this.scrollOffset && col == this.cellIndex) {
                    g.setColor(12037985);
                } else {
                    g.setColor(7957260);
                }

                g.fillRect(startX, y + 4, 21, 21);
                if (this.items != null) {
                    if (this.itemIds != null) {
                        if (this.items.size() > (i + this.scrollOffset) * 6 + col) {
                            this.hoverItem = Buff.findById(this.itemIds[(i + this.scrollOffset) * 6 + col]);
                        } else {
                            this.hoverItem = null;
                        }
                    } else {
                        this.hoverItem = null;
                    }
                } else {
                    this.hoverItem = null;
                }

                if (this.hoverItem != null) {
                    g.setClip(startX + 2, y + 2 + 4, 16, 16);
                    // typeIds up to 18 use sheet 0, up to 72 sheet 1, and the rest sheet 2. The
                    // column times 16 gives the source x; for example, typeId 30 maps to column 1
                    // and x 16 in sheet 1.
                    if (this.hoverItem.typeId <= 18) {
                        if (this.iconSheet0 != null) {
                            g.drawRegion(this.iconSheet0, iconIndexFor(this.hoverItem.typeId) << 4, 0, 16, 16, 0, startX + 2, y + 2 + 4, 20);
                        }
                    } else if (this.hoverItem.typeId <= 72) {
                        if (this.iconSheet1 != null) {
                            g.drawRegion(this.iconSheet1, iconIndexFor(this.hoverItem.typeId) << 4, 0, 16, 16, 0, startX + 2, y + 2 + 4, 20);
                        }
                    } else if (this.iconSheet2 != null) {
                        g.drawRegion(this.iconSheet2, iconIndexFor(this.hoverItem.typeId) << 4, 0, 16, 16, 0, startX + 2, y + 2 + 4, 20);
                    }

                    g.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
                }
            }
        }

        g.setColor(16777172);
        g.fillRect(this.posX + ChoiceMenu.panelX + this.offsetX - 16, ChoiceMenu.panelY + this.panelTop + 10 + 3, 6, 96);
        g.setColor(2236962);
        // The scrollbar thumb moves down by 95 * scrollOffset / 6 px with integer division: 0, 15
        // or 31 px for offsets 0, 1 and 2.
        g.drawRect(this.posX + ChoiceMenu.panelX + this.offsetX - 15, ChoiceMenu.panelY + this.panelTop + 11 + 95 * this.scrollOffset / 6 + 3, 4, 63);
        g.setColor(7687203);
        g.fillRect(this.posX + ChoiceMenu.panelX + this.offsetX - 15, ChoiceMenu.panelY + this.panelTop + 11 + 95 * this.scrollOffset / 6 + 3, 4, 63);
        // y still holds the top of the last grid row from the loop, so the count line sits 28 px
        // below it.
        g.drawRegion(this.menuIcon, 96, 13, 13, 13, 0, this.posX + ChoiceMenu.panelX + 5 + 6, y + 28 + 2, 20);
        if (this.selectedItem != null) {
            GameScreen.drawShadowText(this.selectedName, this.posX + ChoiceMenu.panelX + 5 + 6 + 13 + 2, y + 28 - (GameScreen.fontHeight - 13 >> 1) + 3, 16312064, 10438694, 20, g);
        } else {
            GameScreen.drawShadowText(this.placeholderText, this.posX + ChoiceMenu.panelX + 5 + 6 + 13 + 2, y + 28 - (GameScreen.fontHeight - 13 >> 1) + 3, 16312064, 10438694, 20, g);
        }

        // The currency icon and text are placed leftward from the right edge by the measured
        // currencyText width, so they stay right-aligned as the amount grows.
        g.drawRegion(this.menuIcon, 96, 0, 13, 13, 0, this.posX + ChoiceMenu.panelX + this.offsetX - 13 - GameScreen.measureString(currencyText) - 25, y + 28 + 3, 20);
        GameScreen.drawShadowText(currencyText, this.posX + ChoiceMenu.panelX + this.offsetX - GameScreen.measureString(currencyText) - 25, y + 28 - (GameScreen.fontHeight - 13 >> 1) + 3, 16312064, 10438694, 20, g);
        g.setColor(16774248);
        g.fillRect(this.posX + ChoiceMenu.panelX, ChoiceMenu.panelY + this.offsetY - GameScreen.fontHeight - 4 + 2, this.offsetX - 1, GameScreen.fontHeight + 3 - 2);
        g.setColor(16777215);
        g.drawRect(this.posX + ChoiceMenu.panelX + 1, ChoiceMenu.panelY + this.offsetY - GameScreen.fontHeight - 4 + 1 + 2, this.offsetX - 1 - 2, GameScreen.fontHeight + 3 - 2 - 2);
        g.setColor(3546372);
        g.drawRect(this.posX + ChoiceMenu.panelX, ChoiceMenu.panelY + this.offsetY - GameScreen.fontHeight - 4 + 2, this.offsetX - 1, GameScreen.fontHeight + 3 - 2);
        g.setColor(16777172);
        g.fillRect(this.posX + ChoiceMenu.panelX + 3, ChoiceMenu.panelY + this.offsetY - GameScreen.fontHeight - 4 + 4 + 2, this.offsetX - 1 - 6, GameScreen.halfFontHeight);
        // Clips to the description bar so that text scrolled past either side is hidden.
        g.setClip(this.posX + ChoiceMenu.panelX + 3, ChoiceMenu.panelY + this.offsetY - GameScreen.fontHeight - 4, this.offsetX - 4, GameScreen.fontHeight + 4);
        // On the tabs, the category label is centred (anchor 17). Otherwise the item text is drawn
        // at scrollX, and only while an item is selected.
        if (this.pageIndex == 0) {
            GameScreen.drawShadowText(this.description, FrameTimer.screenWidth >> 1, ChoiceMenu.panelY + this.offsetY - GameScreen.fontHeight - 2 + 2, 0, 16777215, 17, g);
        } else if (this.selectedItem != null) {
            // Once the text has fully left on the left side (scrollX below minus its width), the
            // marquee restarts 20 px in.
            if (this.scrollX < -this.descWidth) {
                this.resetScroll();
            }

            GameScreen.drawShadowText(this.description, this.posX + ChoiceMenu.panelX + 3 + this.scrollX, ChoiceMenu.panelY + this.offsetY - GameScreen.fontHeight - 1, 0, 16777215, 20, g);
            // At most one tick per paint, and only after more than 10 ms. The first 20 ticks only
            // count down scrollPause; after that, each tick moves the text 2 px left.
            if (System.currentTimeMillis() - this.lastScrollTime > 10L) {
                this.lastScrollTime = System.currentTimeMillis();
                if (this.scrollPause > 0) {
                    --this.scrollPause;
                } else {
                    this.scrollX -= 2;
                }
            }
        }

        g.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
        x = ChoiceMenu.panelX + this.posX + 2 + this.selectedColumn * 34;
        y = ChoiceMenu.panelY + this.posY + this.cellHeight + 15;
        // The selected tab is refilled in the panel colour, one pixel taller while the cursor is
        // on the tabs, and its icon is redrawn on top.
        if (this.pageIndex == 0) {
            g.setColor(16774248);
            g.fillRect(x, y + 4 + 1, 29, 32);
        } else {
            g.setColor(16774248);
            g.fillRect(x, y + 4 + 1, 29, 31);
        }

        g.drawLine(x + 1, y + 29 + 4, x - 2 + 32 - 1, y + 29 + 4);
        g.setColor(16777215);
        g.drawLine(x - 1, y + 29 + 4, x - 1, y + 29 + 4);
        if (this.menuType == 0) {
            g.drawRegion(this.menuIcon, this.selectedColumn * 24, 0, 24, 26, 0, x + 3 - 1, y + 2 + 3 + 1, 20);
        } else {
            g.drawRegion(this.menuIcon, this.iconIndex * 24, 0, 24, 26, 0, x + 3 - 1, y + 2 + 4 + 1, 20);
        }

        // Title button, 100 px wide and centred at the top of the panel, with the title centred
        // inside it.
        this.drawButton((FrameTimer.screenWidth >> 1) - 50, ChoiceMenu.panelY, 100, 22, g);
        GameScreen.drawShadowText(this.title, FrameTimer.screenWidth >> 1, ChoiceMenu.panelY + (22 - GameScreen.fontHeight >> 1), 5977875, 16777215, 17, g);
    }

    /**
     * Puts the marquee back at x 20 with a 20-tick pause. lastScrollTime becomes 20, far below
     * currentTimeMillis, so the next paint ticks at once.
     */
    private void resetScroll() {
        this.scrollX = 20;
        this.lastScrollTime = (long)this.scrollX;
        this.scrollPause = 20;
    }

    /**
     * Rebuilds description and its pixel width. On the tabs it is the label for selectedColumn,
     * with menuType choosing the label for column 0. On a grid row with a selection, it first sets
     * selectedName to "x" plus the inventory count, then forms 【name】description。 and restarts the
     * marquee. With neither, description stays null and descWidth keeps its old value.
     */
    private void updateDescription() {
        this.textBuffer.delete(0, this.textBuffer.length());
        this.description = null;
        if (this.pageIndex == 0) {
            if (this.selectedColumn == 0) {
                if (this.menuType == 0) {
                    this.textBuffer.append("【补药】");
                } else if (this.menuType == 1 || this.menuType == 2) {
                    this.textBuffer.append("【装备】");
                }
            } else if (this.selectedColumn == 1) {
                this.textBuffer.append("【装备】");
            } else if (this.selectedColumn == 2) {
                this.textBuffer.append("【特殊品】");
            }
        } else if (this.selectedItem != null) {
            this.textBuffer.append("x");
            // inventory is indexed by typeId, so it must cover every typeId a Buff can
            // carry.
            this.textBuffer.append(this.game.inventory[this.selectedItem.typeId]);
            // selectedName is taken out before the buffer is cleared and reused for the
            // description.
            this.selectedName = this.textBuffer.toString();
            this.textBuffer.delete(0, this.textBuffer.length());
            this.textBuffer.append("【");
            this.textBuffer.append(this.selectedItem.name);
            this.textBuffer.append("】");
            this.textBuffer.append(this.selectedItem.description);
            this.textBuffer.append("。");
            this.resetScroll();
            this.scrollX = 20;
        }

        // An empty buffer leaves description null. Measuring only real text keeps descWidth as the
        // bound that paint uses to restart the marquee.
        if (this.textBuffer.length() > 0) {
            this.description = this.textBuffer.toString();
            this.descWidth = GameScreen.measureString(this.description);
        }

    }
}
