/*
 * Shows a full-screen choice of five fixed positions on a background image, drawing the ball and
 * word sprite only at the highlighted one. Up/left and down/right cycle highlightIndex over the
 * five positions and valueIndex over the values array, each wrapping on its own. runMenu pushes
 * the menu, polls keys every 25 ms, and returns values[valueIndex] on confirm or -3 on cancel. The
 * constructor loads the sprites through SpriteSet, and update releases them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WarMenu extends Widget {

    private GameScreen screen;

    private String lines[];
    /**
     * valueIndex steps together with highlightIndex but wraps at values.length, so the two match
     * only when there are five values.
     */
    private byte[] values;
    private int valueIndex;

    private Image background;
    private SpriteSet wordImages[];
    private SpriteSet ballImage;

    private byte highlightIndex = 0;

    /**
     * Screen space kept above and below the background when centering it vertically.
     */
    public static byte topMargin = 30;
    public static byte bottomMargin = 66;

    // top-left of the background image and offset of a word inside the ball
    private int imageX = 0;
    private int imageY = 0;
    private int ballOffsetX = 0;
    private int ballOffsetY = 0;
    // ball positions relative to the background image
    private byte[][] positions = {
            {41,25},
            {64, 46},
            {36, 70},
            {68,  79},
            {41,  105},
    };


    public WarMenu(String titleContent, String[] vals, byte[] selValues, GameScreen screen, FrameTimer app) {
        this.screen = screen;

        try {
            if (background == null) {
                // clearAll runs right after the background image is kept and before the word and
                // ball sets are loaded.
                SpriteSet.loadSprite("warmenubg", null, false, (byte)0);
                background = SpriteSet.getSet("warmenubg", false).getFirstImage();
                SpriteSet.clearAll();
            }

            if (wordImages == null) {
                wordImages = new SpriteSet[5];

                SpriteSet.loadSprite("warword", null, false, (byte)0);
                int len = wordImages.length;
                for (int i=0; i < len; i++) {
                  // Builds the names warword_0 to warword_4 in the shared text buffer.
                  FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
                  FrameTimer.textBuffer.append("warword_");
                  FrameTimer.textBuffer.append(Integer.toString(i));
                  FrameTimer.pendingText = null;
                  FrameTimer.pendingText = FrameTimer.textBuffer.toString();
                  wordImages[i] = SpriteSet.getSet(FrameTimer.pendingText, false);
                }
            }

            if (ballImage == null) {
                SpriteSet.loadSprite("warball", null, false, (byte)0);
                ballImage = SpriteSet.getSet("warball", false);
            }

            highlightIndex = 0;
            // For example, a 176-pixel screen and a 120-pixel image give imageX 28; a 208-pixel
            // screen and a 100-pixel image give imageY 30 + (208 - 100 - 30 - 66) / 2 = 36.
            imageX = (GameScreen.screenWidth - background.getWidth()) >> 1;
            imageY = topMargin + 
              ((GameScreen.screenHeight - background.getHeight() - topMargin - bottomMargin) >> 1);

            // Centers the word inside the ball using half the difference of their getSize and
            // getExtent values.
            ballOffsetX = (ballImage.getSize() - wordImages[0].getSize()) >> 1;
            ballOffsetY = (ballImage.getExtent() - wordImages[0].getExtent()) >> 1;

            // Covers the whole screen from the origin.
            setOffset(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            setPosition(0, 0);
        } catch (Exception ex) { ex.printStackTrace(); }

        // the title is not shown
        String info = null;

        if (info != null) {
            Vector wrapped = new Vector();
            GameScreen.wrapText(wrapped, info, offsetX - cellWidth - 2);
            this.lines = new String[wrapped.size()];
            wrapped.copyInto(this.lines);
        } else {
            this.lines = new String[0];
        }
        this.values = selValues;
    }

    public final void keyPressed(int key) {
        if (checkRepeat(key))   return;

        if (key == 1 || key == 4) { // previous option
            // Moving back from 0 wraps to 4, the last position.
            if (--highlightIndex < 0) {
                highlightIndex = 4;
            }

            if (--valueIndex < 0) {
                // With three values, stepping back from 0 gives 2.
                valueIndex = values.length - 1;
            }
        } else if (key == 2 || key == 8) { // next option
            if (++highlightIndex > 4) {
                highlightIndex = 0;
            }

            if (++valueIndex >= values.length) {
                valueIndex = 0;
            }
        }
    }


    public final void update() {
        // Releases the images; paint needs them again afterwards.
        background = null;
        wordImages = null;
        ballImage = null;
        lines = null;
    }


    public final void paint(Graphics g) {
        g.setClip(0, 0, screen.getWidth(), screen.getHeight());

        // The y matches the imageY formula.
        g.drawImage(background, imageX, topMargin + 
          ((GameScreen.screenHeight - background.getHeight() - topMargin - bottomMargin) >> 1)
          , Graphics.TOP | Graphics.LEFT);

        // draw the ball and its word at the highlighted position
        int len = positions.length;
        for (int i =0; i < len; i++) {
            // Only the highlighted position is drawn, so the loop stops there.
            if (i == highlightIndex) {
                ballImage.paint(imageX + positions[i][0], imageY + positions[i][1], g);
                // The word sits one pixel right of the ball's centered offset.
                wordImages[i].paint(imageX + positions[i][0] + ballOffsetX + 1, imageY + positions[i][1] + ballOffsetY, g);
                break;
            }
        }
    }


    // Shows the menu modally; returns the selected value, -1 without values, or -3 when cancelled
    public static byte runMenu(WarMenu menu, GameScreen screen) {
        screen.pushPopup(menu);
        byte   dirX = menu.getDirX(),
               dirY = menu.getDirY();

        screen.getScene().paint(screen.getBufferGraphics());

        while (true) {
            int key = GameScreen.getKeyState();

            // 25 or 16 confirms, 64 cancels
            if (dirX != -1 && (key == 25 || key == 16)) {
                screen.popPopup();
                // Returns -1 when there are no values.
                return (menu.values != null && menu.values.length > 0) ? menu.values[menu.valueIndex] : -1;
            } else if (dirY != -1 && key == 64) {
                screen.popPopup();
                return -3;
            }

            menu.keyPressed(key);

            screen.renderFrame();

            try {
                // Polls every 25 ms, slightly slower than ChoiceMenu.
                Thread.sleep(25L);
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

}
