/*
 * Drives the title scene. initialize loads the title artwork, asks once whether to enable sound
 * and starts the music; paint, called each frame, then plays an intro and finally shows a one-line
 * main menu over rising particles. The state field gates input: keyPressed ignores keys until
 * paint sets state to 2 at the end of the intro, after which two keys cycle the shown entry and a
 * confirm key runs its action. Actions request scene 4 from the canvas, open a save-slot list,
 * show text, ask to exit, or push a settings popup whose choices come back through onSelect and
 * onCancel. suspendRendering, resumeRendering and disposeResources share a paused flag and control
 * the MIDI player.
 */
package unnamed;

import talradex.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen
implements WidgetListener, CanvasListener {
    private GameScreen canvas;
    /**
     * Six labels indexed by menuIndex; menuActions maps each position to the case that keyPressed
     * runs on confirm.
     */
    private String[] menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u8bbe\u7f6e", "\u5173\u4e8e\u6211\u4eec", "\u6e38\u620f\u8bf4\u660e", "\u9000\u51fa\u6e38\u620f"};
    private byte[] menuActions;
    private int screenWidth;
    private int screenHeight;
    private ChoiceMenu menu;
    /**
     * Static, so the highlighted entry survives between title screen instances; initialize moves
     * it to the second entry when any save slot flag is set.
     */
    private static int menuIndex;
    private Graphics graphics;
    private Image titleImage;
    private int menuCount;
    /**
     * 0 while the intro plays and 2 once the menu accepts keys.
     */
    private byte state;
    private Image arrowImage;
    private SpriteSet eyesSprite;
    private SpriteSet fmtjSprite;
    private Image title0Image;
    private Image title1Image;
    /**
     * Shared by two phases: it is the height of the closing bars in phase 1, then the distance the
     * title words have slid in phase 3.
     */
    private short slideOffset;
    /**
     * startX and endX place the two title words 90 pixels beyond the left and right edges, so they
     * enter from off screen.
     */
    private int startX;
    private int title0Y;
    private int endX;
    private int title1Y;
    private byte phase = 0;
    private ParticleSet starField;
    private int alphaCurrent;
    private int alphaTarget;
    private boolean allFaded;
    private String copyright = "\u00a9 \u9752\u6728 2010 ";
    /**
     * Cycles 0 to 16, giving a 17-frame period for sprite steps and the arrow blink.
     */
    private int frameCounter;
    /**
     * Counts frames after the title words arrive; counts 1, 4 and 7 flash the screen, and it stops
     * at 9.
     */
    private byte blinkCount = (byte)0;
    private boolean paused;

    public final void initialize(GameScreen gameScreen) {
        this.canvas = gameScreen;
        this.graphics = this.canvas.getBufferGraphics();
        this.screenWidth = GameScreen.getScreenWidth();
        this.screenHeight = GameScreen.getScreenHeight();
        // Centres the shared ChoiceMenu panel when the canvas is larger, e.g. width 240 with
        // panelWidth 176 gives panelX 32; on a smaller canvas the existing position is kept.
        if (this.canvas.getWidth() > ChoiceMenu.panelWidth) {
            ChoiceMenu.panelX = this.canvas.getWidth() - ChoiceMenu.panelWidth >> 1;
        }
        if (this.canvas.getHeight() > ChoiceMenu.panelHeight) {
            ChoiceMenu.panelY = this.canvas.getHeight() - ChoiceMenu.panelHeight >> 1;
        }
        this.canvas.resetButtonIndices();
        try {
            this.startX = -90;
            // The two words sit 50 pixels above and 5 pixels below the vertical centre.
            this.title0Y = (this.screenHeight >> 1) - 50;
            this.endX = this.screenWidth + 90;
            this.title1Y = (this.screenHeight >> 1) + 5;
            // Starting height of the closing bars in phase 1.
            this.slideOffset = (short)50;
            SpriteSet.loadSprite("titleword", null, false, (byte)0);
            this.title0Image = (SpriteSet.getSet("title_0", false)).getFirstImage();
            this.title1Image = (SpriteSet.getSet("title_1", false)).getFirstImage();
            SpriteSet.loadSprite("arrow", null, false, (byte)0);
            this.arrowImage = (SpriteSet.getSet("arrowleft", false)).getFirstImage();
            SpriteSet.loadSprite("fmtj", null, false, (byte)0);
            this.fmtjSprite = SpriteSet.getSet("fmtj_0", false);
            SpriteSet.loadSprite("eyes", null, false, (byte)0);
            this.eyesSprite = SpriteSet.getSet("eyes_0", false);
            this.menuActions = new byte[]{0, 1, 2, 3, 4, 5};
            this.menuCount = this.menuActions.length;
            // Config slots 1 to 3 are the same save flags that the load entry checks.
            if (FrameTimer.config[1] != 0 || FrameTimer.config[2] != 0 || FrameTimer.config[3] != 0) {
                menuIndex = 1;
            }
            this.titleImage = GameScreen.loadImage("/title.png");
            // The sound prompt appears only while FrameTimer.autoPlay is false. Setting it true
            // afterwards suppresses later prompts and also enables the intro branch in paint.
            if (!FrameTimer.autoPlay) {
                if (MessageBox.showChoice("\u662f\u5426\u8981\u6253\u5f00\u58f0\u97f3\uff1f", 3, (byte)0, (byte)1, (byte)0, this.canvas, true, ChoiceMenu.panelWidth, ChoiceMenu.panelHeight)) {
                    FrameTimer.setMusicEnabled((byte)1, false);
                } else {
                    FrameTimer.setMusicEnabled((byte)0, false);
                }
            }
            FrameTimer.autoPlay = true;
            this.state = (byte)0;
            this.starField = new ParticleSet(this.canvas);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        if (FrameTimer.isMusicEnabled()) {
            FrameTimer.playMusicTrack((byte)0, (byte)-1);
        }
    }

    public final void update() {
        this.canvas.setButtonIndices((byte)0, (byte)-1);
    }

    public final void cleanup() {
        this.title0Image = null;
        this.title1Image = null;
        this.eyesSprite = null;
        this.fmtjSprite = null;
        this.titleImage = null;
        this.arrowImage = null;
        // Stops the music after the image fields are cleared, then gives the collector a
        // moment to reclaim memory before the next scene loads.
        FrameTimer.stopMusic((byte)100);
        System.gc();
        try {
            Thread.sleep(20L);
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public final void keyPressed(int key) {
        // Keys are handled only once the menu is active; in every other state the frame is just
        // repainted.
        if (this.state != (byte)0 && this.state == (byte)2) {
            // Keys 4 and 8 step the entry with wrap-around, e.g. key 4 at entry 0 selects entry 5;
            // keys 16 and 25 confirm.
            if (key == 4) {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = this.menuCount - 1;
                }
            } else if (key == 8) {
                ++menuIndex;
                if (menuIndex >= this.menuCount) {
                    menuIndex = 0;
                }
            } else if (key == 16 || key == 25) {
                switch (this.menuActions[menuIndex]) {
                    case 0: {
                        // Stores -1 in currentKind, where the load entry would store a slot
                        // number, then requests scene 4.
                        FrameTimer.currentKind = (byte)-1;
                        this.canvas.setPendingScene((byte)4);
                        break;
                    }
                    case 1: {
                        byte slot;
                        byte[] slots = new byte[]{FrameTimer.config[1], FrameTimer.config[2], FrameTimer.config[3]};
                        String[] slotNames = null;
                        // All three slot labels are listed as soon as any slot flag is nonzero;
                        // with none set, the entry acts like the first one.
                        for (int i = 0; i < slots.length; i++) {
                            if (slots[i] != 0) {
                                slotNames = new String[]{FrameTimer.labels[0], FrameTimer.labels[1], FrameTimer.labels[2]};
                                break;
                            }
                        }
                        if (slotNames != null) {
                            ChoiceMenu choiceMenu = new ChoiceMenu(this.screenWidth, slotNames.length + 1, "\u6545\u4e8b\u8fdb\u5ea6", slotNames, null, null, this.canvas, this, null);
                            choiceMenu.setPosition(ChoiceMenu.panelX, (this.screenHeight >> 1) - (choiceMenu.getOffsetY() >> 1));
                            choiceMenu.setOffset(ChoiceMenu.panelWidth, choiceMenu.getOffsetY());
                            choiceMenu.setDirection((byte)0, (byte)1);
                            // only a slot that holds a saved game can be loaded
                            if ((slot = choiceMenu.runSelection(false, choiceMenu, this.canvas)) != -1 && FrameTimer.config[slot + 1] == 1) {
                                // runSelection returns a 0-based row, while the slot flags start
                                // at index 1, hence slot + 1 when checking and slot when storing.
                                FrameTimer.currentKind = slot;
                                this.canvas.setPendingScene((byte)4);
                            }
                        } else {
                            FrameTimer.currentKind = (byte)-1;
                            this.canvas.setPendingScene((byte)4);
                        }
                        break;
                    }
                    case 2: {
                        byte[] values = new byte[]{0, 1};
                        String[] options = new String[]{FrameTimer.isMusicEnabled() ? "\u58f0\u97f3-\u5df2\u5f00" : "\u58f0\u97f3-\u5df2\u5173"};
                        this.menu = new ChoiceMenu(this.screenWidth, values.length + 1, "\u7cfb\u7edf\u9009\u9879", options, null, values, this.canvas, this, null);
                        this.menu.setPosition(ChoiceMenu.panelX, (this.screenHeight >> 1) - (this.menu.getOffsetY() >> 1));
                        this.menu.setOffset(ChoiceMenu.panelWidth, this.menu.getOffsetY());
                        this.menu.setListener(this);
                        this.menu.setDirection((byte)0, (byte)1);
                        // The popup stays on the canvas until onSelect or onCancel pops it; its
                        // result reaches this object as the listener.
                        this.canvas.pushPopup(this.menu);
                        break;
                    }
                    case 3: {
                        // Key state and buttons are reset before the text is shown, and button
                        // indices (0, 1) are set while it is up.
                        GameScreen.resetKeyState();
                        this.canvas.resetButtonIndices();
                        this.canvas.showText("\n\u300a\u5730\u4e0b\u57ce\u4e0e\u9ec4\u5dfe\u52c7\u58eb\u300b\n[\u5f00\u53d1\u5236\u4f5c] \u9752\u6728\u5de5\u4f5c\u5ba4\n[\u5ba2\u670d\u7535\u8bdd]+860000000000 \n[\u5ba2\u670d\u90ae\u7bb1]support@studio.example \n\u9752\u6728 \u73a9\u5bb6QQ\u4ea4\u6d41\u7fa4\uff1a10000001\u300110000002\u300110000003 \n\u00a9 \u9752\u6728 2010", 60L);
                        this.canvas.setButtonIndices((byte)0, (byte)1);
                        break;
                    }
                    case 4: {
                        GameScreen.resetKeyState();
                        this.canvas.resetButtonIndices();
                        this.canvas.showText("\u64cd\u4f5c\u8bf4\u660e\uff1a\n\u65b9\u5411\u952e\u3001\u6570\u5b57\u952e2\u30014\u30016\u30018\uff1a\n \u5149\u6807/\u4eba\u7269\u7684\u4e0a\u3001\u5de6\u3001\u53f3\u3001\u4e0b\u79fb\u52a8\n\u5de6\u529f\u80fd\u952e\u3001\u786e\u8ba4\u952e\u3001\u6570\u5b57\u952e5\uff1a\n \u9009\u62e9/\u5bf9\u8bdd\u4e92\u52a8\n\u53f3\u529f\u80fd\u952e\uff1a\u53d6\u6d88/\u8fd4\u56de\n \n\u6e38\u620f\u7b80\u4ecb\uff1a\u6c49\u672b\u9996\u8005\u6d1b\u9633\u57ce\u51fa\u73b0\u4e86\u4e00\u4ef6\u5927\u4e8b,\u7687\u5e1d\u88ab\u523a\u6740\u3002\u4e3b\u4eba\u516c\u738b\u8d8a\u89e6\u5de7\u5728\u7ae5\u6e0a\u6293\u6355\u523a\u5ba2\u65f6\u51fa\u73b0,\u4e8b\u540e\u523a\u5ba2\u9003\u6389,\u738b\u8d8a\u88ab\u5e26\u56de\u5c06\u519b\u5e9c\u7ae5\u6e0a\u624d\u77e5\u9053\u738b\u8d8a\u4e5f\u662f\u4e00\u540d\u4f8d\u536b\u5b98\u3002\u5728\u518d\u6b21\u8ffd\u6355\u523a\u5ba2\u65f6,\u7ed3\u8bc6\u4e86\u5973\u4e3b\u89d2\u675c\u6587\u96c1\u3002\u5f00\u59cb\u4e86\u4e00\u6bb5\u611f\u60c5\u7684\u6545\u4e8b\u3002\n", 60L);
                        this.canvas.setButtonIndices((byte)0, (byte)1);
                        break;
                    }
                    case 5: {
                        // Only a confirmed answer sets GameMIDlet.debugMode; declining leaves the
                        // menu as it was.
                        if (MessageBox.showChoice("\u4f60\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f", 3, (byte)0, (byte)1, (byte)0, this.canvas, true, ChoiceMenu.panelWidth, ChoiceMenu.panelHeight)) {
                            GameMIDlet.debugMode = true;
                            break;
                        }
                    }
                }
            }
            // paint reads keyState at the end of the intro to decide whether to reset the buttons;
            // clearing it here keeps a handled confirm key from reaching that check.
            GameScreen.resetKeyState();
        }
        // Every key press, handled or not, redraws the frame at once.
        this.paint(this.graphics);
    }

    public final void paint(Graphics graphics) {
        Graphics buffer = this.canvas.getBufferGraphics();
        // Screen size is re-read from the canvas each frame and written back to the shared
        // GameScreen fields, so the layout follows size changes.
        GameScreen.screenWidth = this.canvas.getWidth();
        GameScreen.screenHeight = this.canvas.getHeight();
        this.screenWidth = GameScreen.screenWidth;
        this.screenHeight = GameScreen.screenHeight;
        buffer.setColor(0);
        buffer.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.copyright != null) {
            // Anchor 17 is TOP|HCENTER, which centres the line just above the bottom edge.
            GameScreen.drawShadowText(this.copyright, this.screenWidth >> 1, this.screenHeight - GameScreen.fontHeight - 2, 0xFFFFFF, 0, 17, buffer);
        }
        // The counter is incremented before the check, so it runs 1 to 16 and then returns to 0.
        if (++this.frameCounter > 16) {
            this.frameCounter = 0;
        }
        // intro phases: 0 eyes animation, 1 closing bars, 2 fade, 3 title slide-in and flash
        if (FrameTimer.autoPlay) {
            if (this.phase == 0) {
                this.eyesSprite.paintMetrics(this.screenWidth >> 1, this.screenHeight >> 1, buffer);
                buffer.setClip(0, 0, this.screenWidth, this.screenHeight);
                // The eyes step on frames 0, 3, 6, 9, 12 and 15 of each cycle, and the intro moves
                // on once their last frame is reached.
                if (this.frameCounter % 3 == 0) {
                    this.eyesSprite.nextIndex();
                }
                if (this.eyesSprite.currentIndex >= this.eyesSprite.getCount() - 1) {
                    this.phase = (byte)1;
                }
            } else if (this.phase == 1) {
                this.eyesSprite.paintMetrics(this.screenWidth >> 1, this.screenHeight >> 1, buffer);
                buffer.setClip(0, 0, this.screenWidth, this.screenHeight);
                // Holds the eyes on their last frame while two black bars grow by 5 pixels per
                // frame, one from y = 50 and one from 50 pixels above the bottom.
                this.eyesSprite.currentIndex = (byte)(this.eyesSprite.getCount() - 1);
                buffer.setColor(0);
                buffer.fillRect(0, 50, this.screenWidth, this.slideOffset);
                buffer.fillRect(0, this.screenHeight - 50 - this.slideOffset, this.screenWidth, this.slideOffset);
                this.slideOffset += 5;
                // Ends once the bar height passes half the screen. For example, on a
                // 320-pixel-high screen the drawn heights run 50 to 160, the switch happens at
                // 165, and slideOffset is reset to 0 for the slide-in.
                if (this.slideOffset > this.screenHeight >> 1) {
                    this.phase = (byte)3;
                    this.slideOffset = (short)0;
                }
            } else if (this.phase == 2) {
                this.allFaded = true;
                int count = ((int[])null).length;
                int i = 0;
                while (i < count) {
                    this.alphaCurrent = (((int[])null)[i] & 0xFF000000) >>> 24;
                    this.alphaTarget = (((int[])null)[i] & 0xFF000000) >>> 24;
                    if (this.alphaCurrent < this.alphaTarget) {
                        if (this.alphaCurrent + 4 < this.alphaTarget) {
                            ((int[])null)[i] = this.alphaCurrent + 4 << 24 | ((int[])null)[i] & 0xFFFFFF;
                        } else {
                            ((int[])null)[i] = this.alphaCurrent + 1 << 24 | ((int[])null)[i] & 0xFFFFFF;
                        }
                        this.allFaded = false;
                    }
                    ++i;
                }
                buffer.drawRGB(null, 0, 0, 0, 0, 0, 0, true);
                if (this.allFaded) {
                    this.phase = (byte)3;
                }
            } else if (this.phase == 3) {
                // Anchor 3 is HCENTER|VCENTER.
                buffer.drawImage(this.titleImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                this.fmtjSprite.paintMetrics(this.screenWidth >> 1, (this.screenHeight - this.titleImage.getHeight() >> 1) + 65, buffer);
                // The fmtj sprite steps on 4 of the 17 frames in each cycle.
                switch (this.frameCounter) {
                    case 0: 
                    case 4: 
                    case 8: 
                    case 12: {
                        this.fmtjSprite.nextIndex();
                    }
                }
                buffer.setClip(0, 0, this.screenWidth, this.screenHeight);
                // Both words reach the centre when slideOffset equals width/2 + 90, because -90 +
                // offset and width + 90 - offset both equal width/2 there. Past that point they
                // are drawn fixed at the centre.
                if (this.slideOffset > (this.screenWidth >> 1) + 90) {
                    buffer.drawImage(this.title0Image, this.screenWidth >> 1, this.title0Y, 3);
                    buffer.drawImage(this.title1Image, this.screenWidth >> 1, this.title1Y, 3);
                }
                boolean arrived = false;
                if (this.slideOffset > (this.screenWidth >> 1) + 90) {
                    arrived = true;
                } else {
                    // the title words slow down as they approach the centre
                    if (this.slideOffset > (this.screenWidth >> 1) + 90 - 30) {
                        // Steps are 20 until within 60 of the goal, then 8, then 5 for the last
                        // 30. For example, at width 240 (goal 210) the offsets run 20, 40 … 160,
                        // then 168, 176, 184, then 189 … 214.
                        this.slideOffset = (short)(this.slideOffset + 5);
                    } else if (this.slideOffset > (this.screenWidth >> 1) + 90 - 60) {
                        this.slideOffset = (short)(this.slideOffset + 8);
                    } else {
                        this.slideOffset = (short)(this.slideOffset + 20);
                    }
                    buffer.drawImage(this.title0Image, this.startX + this.slideOffset, this.title0Y, 3);
                    buffer.drawImage(this.title1Image, this.endX - this.slideOffset, this.title1Y, 3);
                }
                if (arrived) {
                    boolean flashDone = false;
                    // After the ninth arrived frame, blinkCount is pinned at 9 and flashDone stays
                    // true on every later frame.
                    if (++this.blinkCount > 8) {
                        this.blinkCount = (byte)9;
                        flashDone = true;
                    } else {
                        if (this.blinkCount == 1 || this.blinkCount == 4 || this.blinkCount == 7) {
                            // White fills on counts 1, 4 and 7 give three short flashes, with the
                            // words redrawn on top.
                            buffer.setColor(0xFFFFFF);
                            buffer.fillRect(0, 0, this.screenWidth, this.screenHeight);
                            buffer.drawImage(this.title0Image, this.screenWidth >> 1, this.title0Y, 3);
                            buffer.drawImage(this.title1Image, this.screenWidth >> 1, this.title1Y, 3);
                        }
                        flashDone = false;
                    }
                    if (flashDone) {
                        // Cleared once as the menu becomes active; on later frames that would drop
                        // a key pressed while the frame is drawn.
                        if (this.state != (byte)2) {
                            GameScreen.resetKeyState();
                        }
                        this.state = (byte)2;
                        // Button indices are reset unless a confirm key (16 or 25) is currently
                        // held.
                        if (GameScreen.keyState != 16 && GameScreen.keyState != 25) {
                            this.canvas.setButtonIndices((byte)0, (byte)-1);
                        }
                    }
                }
            }
        }
        // The menu is drawn after the intro branch on every frame, so it layers over the phase 3
        // artwork.
        if (this.state == (byte)2) {
            String item = this.menuItems[menuIndex];
            int x = this.screenWidth >> 1;
            int y = this.screenHeight - GameScreen.fontHeight - 40;
            // Four red copies offset by one pixel in each direction form an outline under the
            // white text.
            buffer.setColor(0xFF0000);
            buffer.drawString(item, x - 1, y, Graphics.TOP | Graphics.HCENTER);
            buffer.drawString(item, x, y - 1, Graphics.TOP | Graphics.HCENTER);
            buffer.drawString(item, x + 1, y, Graphics.TOP | Graphics.HCENTER);
            buffer.drawString(item, x, y + 1, Graphics.TOP | Graphics.HCENTER);
            buffer.setColor(0xFFFFFF);
            buffer.drawString(item, x, y, Graphics.TOP | Graphics.HCENTER);
            // The starField object's fields are driven directly here. Its kind field counts frames
            // between velocity changes and resets after 21 frames.
            ParticleSet particleSet = this.starField;
            // pick new random velocities every 20 frames
            if (++particleSet.kind > 20) {
                particleSet.kind = 0;
                for (int i = 0; i < particleSet.positions.length; i++) {
                    // Horizontal speed is nextInt() % 3, which keeps the sign, giving -2 to 2.
                    // Vertical speed maps 0 to -1 and 1 to -2, so particles always move up.
                    particleSet.velocities[i][0] = particleSet.rng.nextInt() % 3;
                    particleSet.velocities[i][1] = Math.abs(particleSet.rng.nextInt()) % 2;
                    if (particleSet.velocities[i][1] == 0) {
                        particleSet.velocities[i][1] = -1;
                    } else if (particleSet.velocities[i][1] > 0) {
                        particleSet.velocities[i][1] = particleSet.velocities[i][1] - 3;
                    }
                }
            }
            // respawn particles that left the screen below the bottom edge
            for (int i = 0; i < particleSet.positions.length; i++) {
                // A particle is respawned once it rises above y = -3 or leaves either side. It
                // restarts at a random x, 50 pixels below the bottom edge, so it climbs back into
                // view.
                if (particleSet.positions[i][1] < -3 || particleSet.positions[i][0] < 0 || particleSet.positions[i][0] > GameScreen.screenWidth) {
                    particleSet.positions[i][0] = Math.abs(particleSet.rng.nextInt()) % GameScreen.screenWidth;
                    particleSet.positions[i][1] = GameScreen.screenHeight + 50;
                }
            }
            for (int i = 0; i < particleSet.positions.length; i++) {
                particleSet.positions[i][0] = particleSet.positions[i][0] + particleSet.velocities[i][0];
                particleSet.positions[i][1] = particleSet.positions[i][1] + particleSet.velocities[i][1];
                buffer.setColor(0xD93D0D);
                // Each particle is a 3x3 orange square with a single yellow pixel at its centre;
                // drawLine with equal endpoints draws one pixel.
                buffer.fillRect(particleSet.positions[i][0] - 1, particleSet.positions[i][1] - 1, 3, 3);
                buffer.setColor(0xFFFF00);
                buffer.drawLine(particleSet.positions[i][0], particleSet.positions[i][1], particleSet.positions[i][0], particleSet.positions[i][1]);
            }
            // The phase 3 branch keeps running while the menu shows, so on frames 0, 4, 8 and 12
            // the fmtj sprite steps twice.
            switch (this.frameCounter) {
                case 0: 
                case 4: 
                case 8: 
                case 12: {
                    this.fmtjSprite.nextIndex();
                }
            }
            // blinking arrows on both sides of the selected item
            if (this.frameCounter < 8) {
                // Arrows show on frames 0 to 7 of each cycle. Both draw the left half of
                // arrowImage, and the right one uses transform 3 (Sprite.TRANS_ROT180) to point
                // the other way. Each is placed three character widths from the screen centre and
                // centred on the text line.
                buffer.drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth() >> 1, this.arrowImage.getHeight(), 0, (this.screenWidth - (GameScreen.oneCharWidth << 2) >> 1) - GameScreen.oneCharWidth, this.screenHeight - GameScreen.fontHeight - 40 + (GameScreen.fontHeight - this.arrowImage.getHeight() >> 1), 17);
                buffer.drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth() >> 1, this.arrowImage.getHeight(), 3, (this.screenWidth >> 1) + (GameScreen.oneCharWidth << 1) + GameScreen.oneCharWidth, this.screenHeight - GameScreen.fontHeight - 40 + (GameScreen.fontHeight - this.arrowImage.getHeight() >> 1), 17);
            }
        }
    }

    public final void onSelect(Widget widget) {
        if (widget == this.menu) {
            // Value 0 toggles music and value 1 switches the move speed between 4 and 8, based on
            // isHardMode. Each updates its option label just before the popup closes.
            if (this.menu.getSelectedValue() == 0) {
                if (FrameTimer.isMusicEnabled()) {
                    FrameTimer.setMusicEnabled((byte)0, false);
                    this.menu.setOption("\u58f0\u97f3-\u5df2\u5173", this.menu.getSelectedIndex());
                } else {
                    FrameTimer.setMusicEnabled((byte)1, false);
                    this.menu.setOption("\u58f0\u97f3-\u5df2\u5f00", this.menu.getSelectedIndex());
                }
            } else if (this.menu.getSelectedValue() == 1) {
                if (FrameTimer.isHardMode()) {
                    FrameTimer.setMoveSpeed((byte)4);
                    this.menu.setOption("\u79fb\u52a8\u901f\u5ea6-\u6162", this.menu.getSelectedIndex());
                } else {
                    FrameTimer.setMoveSpeed((byte)8);
                    this.menu.setOption("\u79fb\u52a8\u901f\u5ea6-\u5feb", this.menu.getSelectedIndex());
                }
            }
            // Clearing menu before popping means a later callback from that widget no longer
            // matches and is ignored.
            this.menu = null;
            this.canvas.popPopup();
            GameScreen.resetKeyState();
            this.canvas.setButtonIndices((byte)0, (byte)-1);
        }
    }

    public final void onCancel(Widget widget) {
        if (widget == this.menu) {
            this.menu = null;
            this.canvas.popPopup();
            GameScreen.resetKeyState();
            this.canvas.setButtonIndices((byte)0, (byte)-1);
        }
    }

    public final void onConfirm(Widget widget) {
        // Confirm is handled the same way as select.
        this.onSelect(widget);
    }

    public final void resumeRendering() {
        // The paused flag makes repeated resume or suspend calls do nothing.
        if (!this.paused) {
            return;
        }
        // Drawing graphics are fetched again from the canvas, and GameScreen.showResumePrompt is
        // raised.
        this.graphics = this.canvas.getBufferGraphics();
        GameScreen.showResumePrompt = true;
        this.paused = false;
    }

    public final void suspendRendering() {
        if (this.paused) {
            return;
        }
        MidiPlayer.stopSafely();
        this.paused = true;
    }

    public final void disposeResources() {
        GameScreen.showResumePrompt = false;
        // MIDI restarts only when bit 0 of config[0] is set.
        if ((FrameTimer.config[0] & 1) != 0) {
            MidiPlayer.restart();
        }
    }
}
