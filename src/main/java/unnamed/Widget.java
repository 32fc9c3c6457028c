/*
 * Base for screen widgets that form a singly linked chain through next: keys are routed to the
 * last widget of the chain, and paintChain repaints the widgets marked dirty plus the last one, in
 * chain order. Subclasses supply paint, update and keyPressed, and can use checkRepeat to hold
 * back auto-repeat. Static helpers draw panels, bars, buttons, bordered frames and corner
 * brackets; drawFrame relies on the eight border images and tile counts set up in the static
 * initializer.
 */
package unnamed;

import talradex.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget {
   protected static int cellWidth = 6;
   protected static int cellHeight = 6;
   public Image tileImage;
   /**
    * Border pieces in order: top-left, left, bottom-left, top, bottom, top-right, right,
    * bottom-right.
    */
   private static Image[] frameImages;
   protected int posX;
   protected int posY;
   protected int offsetX;
   protected int offsetY;
   private WidgetListener listener;
   /**
    * Both direction components start at -1 until setDirection is called.
    */
   byte dirX = -1;
   byte dirY = -1;
   /**
    * Next widget in the chain; null marks the last one, which receives keys and is painted on
    * every paintChain.
    */
   Widget next;
   /**
    * Set by appendChild and markDirty, cleared once paintChain has painted this widget.
    */
   private boolean dirty;
   /**
    * lastKey, keyPressTime and lastRepeatTime hold the key-repeat state kept by checkRepeat.
    */
   private int lastKey;
   private long keyPressTime;
   private long lastRepeatTime;
   /**
    * Height of the filled band in drawFrame, computed in the static initializer from the font
    * height.
    */
   public static int frameHeight;
   /**
    * Counts of edge tiles drawFrame lays across the top and bottom and down each side.
    */
   private static int frameColumns;
   private static int frameRows;

   public final void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final int getOffsetY() {
      return this.offsetY;
   }

   public final int getPosX() {
      return this.posX;
   }

   public final int getPosY() {
      return this.posY;
   }

   public abstract void paint(Graphics graphics);

   public abstract void update();

   public abstract void keyPressed(int key);

   public final byte getDirX() {
      return this.dirX;
   }

   public final byte getDirY() {
      return this.dirY;
   }

   // Returns true while the same key is still held within 300 ms of its first press.
   protected final boolean checkRepeat(int key) {
      // A zero key means nothing is held and clears the remembered key.
      if (key == 0) {
         if (this.lastKey != 0) {
            this.lastKey = 0;
         }
      } else if (this.lastKey != 0 && this.lastKey == key) {
         long now;
         // Example: key 5 first seen at 1000 ms returns false; 5 again at 1200 ms is within 300 ms
         // and returns true; at 1400 ms it returns false.
         if ((now = System.currentTimeMillis()) - this.keyPressTime < 300L) {
            return true;
         }

         if (now - this.lastRepeatTime >= 0L) {
            this.lastRepeatTime = now;
         }
      } else {
         // A new key restarts the timer, so switching keys never counts as a repeat.
         this.lastKey = key;
         this.keyPressTime = System.currentTimeMillis();
      }

      return false;
   }

   // Keys go to the last widget of the chain; keys 25, 64 and 16 go to its listener when one is set.
   public final void dispatchKey(int key) {
      Widget target;
      // Walks to the end of the chain; the loop body is empty.
      for(target = this; target.next != null; target = target.next) {
      }

      if (target.listener != null) {
         if (key == 25) {
            target.listener.onSelect(target);
            return;
         }

         if (key == 64) {
            target.listener.onCancel(target);
            return;
         }

         if (key == 16) {
            target.listener.onConfirm(target);
            return;
         }
      }

      // Reached only for keys the listener did not take, so those three keys never set
      // GameMIDlet.started; any other non-zero key does.
      target.keyPressed(key);
      if (key != 0) {
         GameMIDlet.started = true;
      }
   }

   public final void setListener(WidgetListener listener) {
      this.listener = listener;
   }

   public final void setDirection(byte x, byte y) {
      this.dirX = x;
      this.dirY = y;
   }

   /**
    * Marks this widget for repaint on the next paintChain, whatever the argument.
    */
   public final void markDirty(boolean flag) {
      this.dirty = true;
   }

   /**
    * Recurses to the end of the chain, marking every widget it passes dirty so they all repaint;
    * the new child needs no flag because as the last widget it is painted anyway.
    */
   public final void appendChild(Widget child) {
      this.dirty = true;
      if (this.next != null) {
         this.next.appendChild(child);
      } else {
         this.next = child;
      }
   }

   /**
    * Paints in chain order, so later widgets draw over earlier ones; the last widget is painted on
    * every call, the others only when dirty.
    */
   public final void paintChain(Graphics graphics) {
      Widget current = this;

      while(true) {
         if (current.dirty || current.next == null) {
            current.paint(graphics);
            current.dirty = false;
         }

         if (current.next == null) {
            return;
         }

         current = current.next;
      }
   }

   /**
    * Draws at the graphics origin, clipped to width by height + 1: four nested borders, a filled
    * body, a dotted pattern and small corner squares. The clip is left set on return.
    */
   public static void drawPanel(int x, int y, int width, int height, Graphics graphics) {
      graphics.setClip(0, 0, width, height + 1);
      graphics.setColor(4534066);
      graphics.drawRect(0, 0, width - 1, height - 1);
      graphics.drawLine(0, height + 2, width, height + 2);
      graphics.setColor(10714695);
      graphics.drawRect(1, 1, width - 3, height - 3);
      graphics.setColor(4534066);
      graphics.drawRect(2, 2, width - 5, height - 5);
      graphics.setColor(10974520);
      graphics.drawRect(3, 3, width - 7, height - 7);
      graphics.setColor(10714695);
      graphics.fillRect(4, 4, width - 8, height - 8);
      // Subtraction binds tighter than shift, so width 100 gives (78 >> 1) + 1 = 40 dot columns at
      // x = 10, 12, ..., 88, and height 50 gives 22 rows at y = 4 to 46.
      int cols = (width - 22 >> 1) + 1;
      int rows = (height - 8 >> 1) + 1;
      graphics.setColor(16768136);

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            // A line from a point to itself plots a single pixel.
            graphics.drawLine(10 + (col << 1), 4 + (row << 1), 10 + (col << 1), 4 + (row << 1));
         }
      }

      graphics.setColor(10974520);
      // Small squares in two colours mark each corner over the border rings.
      graphics.drawRect(3, 3, 3, 3);
      graphics.drawRect(3, height + 3 - 10, 3, 3);
      graphics.drawRect(width + 3 - 10, 3, 3, 3);
      graphics.drawRect(width + 3 - 10, height + 3 - 10, 3, 3);
      graphics.setColor(4534066);
      graphics.drawRect(2, 2, 3, 3);
      graphics.drawRect(2, height + 2 - 8, 3, 3);
      graphics.drawRect(width + 2 - 8, 2, 3, 3);
      graphics.drawRect(width + 2 - 8, height + 2 - 8, 3, 3);
   }

   /**
    * Fills a horizontal bar across x = 0 to width at row y, with a lighter strip half a font
    * height tall near its top (font height 14 gives 7 pixels), darker bottom and right edges, and
    * corner squares; the clip stays on the bar.
    */
   public static void drawBar(int x, int y, int width, int height, Graphics graphics) {
      graphics.setClip(0, y, width, height);
      graphics.setColor(16763009);
      graphics.fillRect(0, y, width, height);
      graphics.setColor(16772004);
      graphics.fillRect(3, y + 3, width - 6, GameScreen.fontHeight >> 1);
      graphics.setColor(7818269);
      graphics.drawRect(0, y, width, height);
      graphics.setColor(3546372);
      graphics.drawLine(0, y + height - 1, width, y + height - 1);
      graphics.drawLine(width - 1, y, width - 1, y + height);
      graphics.setColor(9002289);
      graphics.drawRect(1, y + 1, width - 3, height - 3);
      graphics.drawRect(1, y + 1, 4, 4);
      graphics.drawRect(1, y + height - 6, 4, 4);
      graphics.drawRect(width - 6, y + 1, 4, 4);
      graphics.drawRect(width - 6, y + height - 6, 4, 4);
   }

   /**
    * Draws a bordered, filled button inside (x, y, width, height), then resets the clip to the
    * full screen so later drawing is not cut off.
    */
   public static void drawButton(int x, int y, int width, int height, Graphics graphics) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(4534066);
      graphics.drawRect(x + 0, y + 0, width - 1, height - 1);
      graphics.drawLine(x + 0, y + height + 2, x + width, y + height + 2);
      graphics.setColor(10714695);
      graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
      graphics.setColor(4534066);
      graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
      graphics.setColor(16772004);
      graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
      graphics.setColor(4534066);
      graphics.drawRect(x + 2, y + 2, 3, 3);
      graphics.drawRect(x + 2, y + 2 + height - 8, 3, 3);
      graphics.drawRect(x + 2 + width - 8, y + 2, 3, 3);
      graphics.drawRect(x + 2 + width - 8, y + 2 + height - 8, 3, 3);
      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   /**
    * Same layout as drawButton with a different fill colour.
    */
   public static void drawButtonAlt(int x, int y, int width, int height, Graphics graphics) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(4534066);
      graphics.drawRect(x + 0, y + 0, width - 1, height - 1);
      graphics.drawLine(x + 0, y + height + 2, x + width, y + height + 2);
      graphics.setColor(10714695);
      graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
      graphics.setColor(4534066);
      graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
      graphics.setColor(13015900);
      graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
      graphics.setColor(4534066);
      graphics.drawRect(x + 2, y + 2, 3, 3);
      graphics.drawRect(x + 2, y + 2 + height - 8, 3, 3);
      graphics.drawRect(x + 2 + width - 8, y + 2, 3, 3);
      graphics.drawRect(x + 2 + width - 8, y + 2 + height - 8, 3, 3);
      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   /**
    * Needs the border images from the static initializer. Anchor values are MIDP Graphics flags:
    * 20 is TOP|LEFT, 36 BOTTOM|LEFT, 24 TOP|RIGHT and 40 BOTTOM|RIGHT.
    */
   public static void drawFrame(int x, int y, int width, int height, Graphics graphics) {
      graphics.setClip(x, y, width, height);
      int innerX = x + frameImages[0].getWidth();
      int innerY = y + frameImages[0].getHeight();
      graphics.setColor(16048321);
      // The band uses frameHeight rather than height, less one top-left piece height above and
      // below.
      graphics.fillRect(x, innerY, width, frameHeight - (frameImages[0].getHeight() << 1));
      int offset = 0;

      // Top and bottom edges are tiled frameColumns times, starting right of the top-left corner.
      for(int col = 0; col < frameColumns; ++col) {
         graphics.drawImage(frameImages[3], innerX + offset, y + 3, 20);
         graphics.drawImage(frameImages[4], innerX + offset, y + height - 1, 36);
         offset += frameImages[3].getWidth();
      }

      offset = 0;

      // Side edges are tiled frameRows times, starting below the top-left corner.
      for(int row = 0; row < frameRows; ++row) {
         graphics.drawImage(frameImages[1], x, innerY + offset, 20);
         graphics.drawImage(frameImages[6], x + width, innerY + offset, 24);
         offset += frameImages[1].getHeight();
      }

      // Corners are drawn last so they cover the tile ends.
      graphics.drawImage(frameImages[0], x, y, 20);
      graphics.drawImage(frameImages[5], width, y, 24);
      graphics.drawImage(frameImages[2], x, y + height, 36);
      graphics.drawImage(frameImages[7], width, y + height, 40);
   }

   static {
      try {
         // The sheet is loaded before the eight named border pieces are fetched.
         SpriteSet.loadSprite("dhkframe", null, false, (byte)0);
         frameImages = new Image[8];
         frameImages[0] = SpriteSet.getSet("dhk_lefttop", false).createFrameImage();
         frameImages[1] = SpriteSet.getSet("dhk_left", false).createFrameImage();
         frameImages[2] = SpriteSet.getSet("dhk_leftbottom", false).createFrameImage();
         frameImages[3] = SpriteSet.getSet("dhk_top", false).createFrameImage();
         frameImages[4] = SpriteSet.getSet("dhk_bottom", false).createFrameImage();
         frameImages[5] = SpriteSet.getSet("dhk_righttop", false).createFrameImage();
         frameImages[6] = SpriteSet.getSet("dhk_right", false).createFrameImage();
         frameImages[7] = SpriteSet.getSet("dhk_rightbottom", false).createFrameImage();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Shift binds looser than addition, so font height 14 gives (16 << 1) + 20 = 52.
      frameHeight = (GameScreen.fontHeight + 2 << 1) + 20;
      // The +1 adds a tile for any remainder: a 240-pixel screen with 10-pixel corners and
      // 20-pixel top tiles gives 220 / 20 + 1 = 12 tiles; frameRows is found the same way.
      frameColumns = (GameScreen.screenWidth - frameImages[0].getWidth() - frameImages[5].getWidth()) / frameImages[3].getWidth() + 1;
      frameRows = (frameHeight - frameImages[0].getHeight() - frameImages[2].getHeight()) / frameImages[1].getHeight() + 1;
   }

   /**
    * Draws two nested L-shaped brackets at each corner of the box: outer arms reach 7 pixels from
    * the corner, inner ones start 1 pixel in and reach 6 further. The clip is left as is.
    */
   public static void drawCorners(int left, int top, int right, int bottom, int size, Graphics graphics) {
      graphics.setColor(16711935);
      graphics.drawLine(left, top, left + 7, top);
      graphics.drawLine(left, top, left, top + 7);
      graphics.drawLine(right - 7, top, right, top);
      graphics.drawLine(right, top, right, top + 7);
      graphics.drawLine(left, bottom, left, bottom - 7);
      graphics.drawLine(left, bottom, left + 7, bottom);
      graphics.drawLine(right - 7, bottom, right, bottom);
      graphics.drawLine(right, bottom, right, bottom - 7);
      graphics.drawLine(left + 1, top + 1, left + 1 + 6, top + 1);
      graphics.drawLine(left + 1, top + 1, left + 1, top + 1 + 6);
      graphics.drawLine(right - 1 - 6, top + 1, right - 1, top + 1);
      graphics.drawLine(right - 1, top + 1, right - 1, top + 1 + 6);
      graphics.drawLine(left + 1, bottom - 1, left + 1, bottom - 1 - 6);
      graphics.drawLine(left + 1, bottom - 1, left + 1 + 6, bottom - 1);
      graphics.drawLine(right - 1 - 6, bottom - 1, right - 1, bottom - 1);
      graphics.drawLine(right - 1, bottom - 1, right - 1, bottom - 1 - 6);
   }
}
