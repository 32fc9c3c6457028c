/*
 * Runs the game's canvas. A thread started by the constructor steps a small state machine that
 * builds scenes from a SceneFactory, passes the latest key code to the popup chain or the scene,
 * and paces frames at about 17 ms. Key and pointer callbacks on the UI thread write the shared
 * static keyState, which the game thread and blocking helpers such as showText and MessageBox read
 * and clear. All drawing goes into one offscreen image: renderFrame layers popups and soft-key
 * icons on it and forces a repaint, and paint only copies it to the screen. Static helpers slice
 * images, draw transformed regions, wrap text and draw shadowed text.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import talradex.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * System face, plain style, small size (MIDP constants 0, 0, 8). Every text measurement here,
	 * including wrapText and showText, uses this font, so changing it changes wrapping and page
	 * sizes.
	 */
	public static final Font font = Font.getFont(0, 0, 8);
	public static final int fontHeight = font.getHeight();
	public static final int halfFontHeight = fontHeight >> 1;
	/**
	 * Frame indices into images for the soft-key icons drawn by renderFrame; -1 hides that icon.
	 */
	private byte leftButton;
	private byte rightButton;
	/**
	 * Soft-key icons: /button.png cut into 14x14 frames, indexed by leftButton, rightButton and
	 * widgets' dirX/dirY. showText and the resume prompt draw images[0] and images[1] directly, so
	 * the sheet must hold at least two frames.
	 */
	private static Image[] images = splitImage(loadImage("/button.png"), 14, 14);
	private CanvasListener scene;
	/**
	 * -1 idle or hidden, 0 build pendingSceneId on the next tick, 1 running, 2 tear down the scene
	 * and then switch to nextSceneId. Starting at -1 keeps the game thread sleeping until
	 * setPendingScene is first called.
	 */
	private byte state = (byte) -1;
	private byte pendingSceneId;
	private byte nextSceneId;
	/**
	 * Holds one code at a time, not an OR of flags: 1, 2, 4, 8 or 16 for up, down, left, right and
	 * fire, 25 and 64 for the soft keys, or a raw key code. Written on the UI thread; read and
	 * reset to 0 by the game thread.
	 */
	public static int keyState = 0;
	private MIDlet midlet;
	private Graphics clipImageGraphics;
	private Image clipImage;
	private SceneFactory sceneFactory;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	private long frameStart;
	private long frameTime;
	/**
	 * Last image made by rotateImage; all callers share it, so each call replaces the previous
	 * result.
	 */
	private static Image regionImage = null;
	private static DirectGraphics directGraphics;
	public static boolean showResumePrompt = false;
	public static final int oneCharWidth = font.stringWidth("\u4e00");

	/**
	 * Sizes the offscreen buffer to the full canvas and starts the game thread at once. The thread
	 * only sleeps until a scene is requested, because state begins at -1.
	 */
	public GameScreen(MIDlet midlet) {
		this.midlet = midlet;
		screenWidth = super.getWidth();
		screenHeight = super.getHeight();
		clipImage = Image.createImage(screenWidth, screenHeight);
		clipImageGraphics = clipImage.getGraphics();
		if (clipImageGraphics != null) {
			clipImageGraphics.setFont(font);
		}

		(new Thread(this)).start();
	}

	public final Graphics getBufferGraphics() {
		return clipImageGraphics;
	}

	public final MIDlet getMidlet() {
		return midlet;
	}

	/**
	 * Head of the popup chain linked through Widget.next; the last node is the topmost one and the
	 * one popPopup removes.
	 */
	private Widget popups;

	/**
	 * Clears any held key so the press that opened the popup is not read again by it, then shows
	 * the new widget's soft-key icons.
	 */
	public final void pushPopup(Widget widget) {
		if (popups == null) {
			popups = widget;
		} else {
			popups.appendChild(widget);
		}
		keyState = 0;
		resetButtonIndices();
		setButtonIndices(widget.dirX, widget.dirY);
	}

	public final void flushPopups() {
		while (popups != null) {
			popPopup();
		}
	}

	/**
	 * Walks to the last popup and marks every node above it dirty so they repaint. With one popup
	 * the whole chain is dropped and the scene is updated; otherwise only the last node is
	 * unlinked, and the icons revert to those of the popup now on top.
	 */
	public final void popPopup() {
		if (popups == null)
			return;
		Widget last = popups;
		Widget prev = null;
		while (last.next != null) {
			prev = last;
			last.markDirty(true);
			last = last.next;
		}
		keyState = 0;
		resetButtonIndices();
		if (prev == null) {
			popups.update();
			popups = null;
			scene.update();
		} else {
			last.update();
			prev.next = null;
			setButtonIndices(prev.dirX, prev.dirY);
		}
	}

	public final Widget getBottomPopup() {
		if (popups == null)
			return null;
		Widget w = popups;
		while (w.next != null) {
			w = w.next;
		}
		return w;
	}

	public final CanvasListener getScene() {
		return scene;
	}

	/**
	 * While a scene runs, the switch is deferred: state 2 lets run() clean the scene up first, and
	 * run() then calls back here with state already 2, which takes the else branch. Example:
	 * running, request 5 → state 2, nextSceneId 5 → next tick cleanup → pendingSceneId 5, state 0
	 * → next tick createScene(5), state 1.
	 */
	public final void setPendingScene(byte sceneId) {
		if (state == 1) {
			state = 2;
			nextSceneId = sceneId;
		} else {
			pendingSceneId = sceneId;
			state = 0;
		}
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Each pass either routes the current key to the popup chain or the scene and renders, or
	 * performs a pending scene build or teardown. It then sleeps out the rest of a 17 ms frame: a
	 * 5 ms tick sleeps 12 ms, and a tick of 17 ms or more still sleeps 1 ms. Any exception shows
	 * its message in a MessageBox on this thread and ends the loop.
	 */
	public final void run() {
		while (true) {
			// With GameMIDlet.debugMode set, the loop exits at once and the MIDlet is asked to
			// quit.
			if (GameMIDlet.debugMode) {
				break;
			}
			try {
				frameStart = System.currentTimeMillis();
				if (state == 1) {
					if (popups != null) {
						popups.dispatchKey(keyState);
					} else {
						scene.keyPressed(keyState);
					}
					renderFrame();
				} else if (state == 0) {
					if (sceneFactory != null) {
						scene = sceneFactory.createScene(pendingSceneId);
						// The scene is initialized with this screen and updated once before state
						// 1 starts passing it keys.
						scene.initialize(this);
						scene.update();
					}
					state = 1;
				} else if (state == 2) {
					// Icons and keyState are cleared so the old scene's buttons and the key that
					// caused the switch don't carry into the new scene.
					resetButtonIndices();
					scene.cleanup();
					scene = null;
					setPendingScene(nextSceneId);
					keyState = 0;
				} else {
					frameTime = System.currentTimeMillis() - frameStart;
					if (frameTime < 17) {
						Thread.sleep(17 - frameTime);
					} else {
						Thread.sleep(1);
					}
				}
				frameTime = System.currentTimeMillis() - frameStart;
				if (frameTime < 17) {
					Thread.sleep(17 - frameTime);
				} else {
					Thread.sleep(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				MessageBox.showMessage(e.getMessage(), 5, (byte) 0, (byte) 0, (byte) 0, this, false);
				return;
			}
		}
		if (GameMIDlet.debugMode) {
			try {
				((GameMIDlet) midlet).quit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void setSceneFactory(SceneFactory factory) {
		sceneFactory = factory;
	}

	public static int getKeyState() {
		return keyState;
	}

	public static void resetKeyState() {
		keyState = 0;
	}

	// Directions map to bit flags; the left soft key maps to 25 and the right soft key to 64.
	public final void keyPressed(int keyCode) {
		if (keyCode == 0) {
			keyState = 0;
			return;
		}
		try {
			// MIDP game actions are tried first (UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8). The
			// numeric codes below cover keys without a game action: digits 2, 8, 4, 6 and 5. Any
			// other code is stored as is.
			int gameAction = getGameAction(keyCode);
			if (gameAction == 1) {
				keyState = 1;
				return;
			} else if (gameAction == 6) {
				keyState = 2;
				return;
			} else if (gameAction == 2) {
				keyState = 4;
				return;
			} else if (gameAction == 5) {
				keyState = 8;
				return;
			} else if (gameAction == 8) {
				keyState = 16;
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (keyCode == 50) {
			keyState = 1;
		} else if (keyCode == 56) {
			keyState = 2;
		} else if (keyCode == 52) {
			keyState = 4;
		} else if (keyCode == 54) {
			keyState = 8;
		} else if (keyCode == 53) {
			keyState = 16;
		} else if (keyCode == -6 || keyCode == -21 || keyCode == -202 || keyCode == 21 || keyCode == -11) {
			keyState = 25;
		} else if (keyCode == -7 || keyCode == -22 || keyCode == -203 || keyCode == 22 || keyCode == -8) {
			keyState = 64;
		} else {
			keyState = keyCode;
		}
	}

	/**
	 * Taps in 60-pixel squares at the bottom corners act as soft keys. On a 240x320 screen the
	 * left zone is x 1–59, y 261–319, and the right zone is x 181–239 with the same y range. Other
	 * taps leave keyState unchanged.
	 */
	public final void pointerPressed(int x, int y) {
		if (x > 0 && x < 60 && y > screenHeight - 60) {
			keyState = 25;
		} else if (x > screenWidth - 60 && x < screenWidth && y > screenHeight - 60) {
			keyState = 64;
		}
	}

	public final void pointerReleased(int x, int y) {
		keyState = 0;
	}

	/**
	 * Any release clears the key, so a key is seen only while it stays pressed.
	 */
	public final void keyReleased(int keyCode) {
		keyState = 0;
	}

	public final void setButtonIndices(byte left, byte right) {
		leftButton = left;
		rightButton = right;
	}

	public final void resetButtonIndices() {
		leftButton = (byte) -1;
		rightButton = (byte) -1;
	}

	/**
	 * Cuts frames row by row, left to right. A 42x28 image with 14x14 frames gives 3 columns and 2
	 * rows, with frame index row*3+col. Pixels past the last whole frame are dropped by the
	 * integer division.
	 */
	public static Image[] splitImage(Image img, int frameWidth, int frameHeight) {
		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();
		int framesX = imgWidth / frameWidth;
		int framesY = imgHeight / frameHeight;
		Image[] frames = new Image[framesX * framesY];
		int x, y;
		int index;
		x = y = 0;
		index = 0;
		for (int i = 0; i < framesY; i++) {
			x = 0;
			for (int j = 0; j < framesX; j++) {
				frames[index] = Image.createImage(img, x, y, frameWidth, frameHeight, Sprite.TRANS_NONE);
				x += frameWidth;
				index++;
			}
			y += frameHeight;
		}
		return frames;
	}

	public static void drawGradientBar(int left, int top, int width, int height, int thickness, int length, int minAlpha, int maxAlpha, boolean alphaIncreasing, Graphics g) {
		// Draws nested rectangles whose color steps from (198,156,109) toward (96,56,17), with the
		// per-step deltas kept in hundredths for precision. Thickness 10 gives diffR -1020, so
		// step 9 uses red 198 - 91 = 107. A nonzero thickness wins; length is used only when
		// thickness is 0.
		if (thickness != 0) {
			int diffR = 102 * -100 / thickness;
			int diffG = 100 * -100 / thickness;
			int diffB = 92 * -100 / thickness;
			for (int i = 0; i < thickness; i++) {
				g.setColor(198 + i * diffR / 100, 156 + i * diffG / 100, 109 + i * diffB / 100);
				g.drawRoundRect(i, 0, thickness - i, length, 0, 0);
			}
			return;
		}
		if (length != 0) {
			int diffR = 102 * -100 / length;
			int diffG = 100 * -100 / length;
			int diffB = 92 * -100 / length;
			for (int i = 0; i < length; i++) {
				g.setColor(198 + i * diffR / 100, 156 + i * diffG / 100, 109 + i * diffB / 100);
				g.drawRoundRect(0, i, thickness, length - i, 0, 0);
			}
		}
	}

	/**
	 * The shadow is drawn first, one pixel down and right, so the foreground drawn after it lies
	 * on top.
	 */
	public static void drawShadowText(String s, int x, int y, int fgColor, int shadowColor, int anchor, Graphics g) {
		g.setColor(shadowColor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(fgColor);
		g.drawString(s, x, y, anchor);
	}
	
	public static void drawShadowTextPlain(String s, int x, int y, int fgColor, int shadowColor, int anchor, Graphics g) {
		g.setColor(shadowColor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(fgColor);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Maps codes -1 to -6 to Sprite transforms of the source region. An unmatched code or a failed
	 * createImage leaves regionImage unchanged, so the previous result (or null) is returned.
	 */
	public static Image rotateImage(Image srcImage, int x, int y, int width, int height, int angle) {
		try {
			switch (angle) {
			case -1:
				regionImage = Image.createImage(srcImage, x, y, width, height, Sprite.TRANS_NONE);
				break;
			case -3:
				regionImage = Image.createImage(srcImage, x, y, width, height, Sprite.TRANS_MIRROR_ROT180);
				break;
			case -4:
				regionImage = Image.createImage(srcImage, x, y, width, height, Sprite.TRANS_ROT90);
				break;
			case -5:
				regionImage = Image.createImage(srcImage, x, y, width, height, Sprite.TRANS_ROT180);
				break;
			case -6:
				regionImage = Image.createImage(srcImage, x, y, width, height, Sprite.TRANS_ROT270);
				break;
			case -2:
				regionImage = Image.createImage(srcImage, x, y, width, height, Sprite.TRANS_MIRROR);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return regionImage;
	}

	/**
	 * Clips the destination to the region's drawn size. Codes -4 and -6 swap it to height x width
	 * because the region is turned a quarter. Each code then picks a selector 0–7 for
	 * drawRotatedRegion, and isMirror switches to the mirrored selector.
	 */
	public static void drawRotatedImage(Image srcImage, int x, int y, int width, int height, int angle, boolean isMirror,
			int canvasX, int canvasY, Graphics g) {
		try {
			switch (angle) {
				case -1:
					g.setClip(canvasX, canvasY, width, height);
					if (isMirror) {
						drawRotatedRegion(g, srcImage, x, y, width, height, 2, canvasX, canvasY, 0, isMirror);
					} else {
						drawRotatedRegion(g, srcImage, x, y, width, height, 0, canvasX, canvasY, 0, isMirror);
					}
					break;
				case -2:
					g.setClip(canvasX, canvasY, width, height);
					if (isMirror) {
						drawRotatedRegion(g, srcImage, x, y, width, height, 0, canvasX, canvasY, 0, isMirror);
					} else {
						drawRotatedRegion(g, srcImage, x, y, width, height, 2, canvasX, canvasY, 0, isMirror);
					}
					break;
				case -3:
					g.setClip(canvasX, canvasY, width, height);
					if (isMirror) {
						drawRotatedRegion(g, srcImage, x, y, width, height, 3, canvasX, canvasY, 0, isMirror);
					} else {
						drawRotatedRegion(g, srcImage, x, y, width, height, 1, canvasX, canvasY, 0, isMirror);
					}
					break;
				case -4:
					g.setClip(canvasX, canvasY, height, width);
					if (isMirror) {
						drawRotatedRegion(g, srcImage, x, y, width, height, 7, canvasX, canvasY, 0, isMirror);
					} else {
						drawRotatedRegion(g, srcImage, x, y, width, height, 5, canvasX, canvasY, 0, isMirror);
					}
					break;
				case -5:
					g.setClip(canvasX, canvasY, width, height);
					if (isMirror) {
						drawRotatedRegion(g, srcImage, x, y, width, height, 1, canvasX, canvasY, 0, isMirror);
					} else {
						drawRotatedRegion(g, srcImage, x, y, width, height, 3, canvasX, canvasY, 0, isMirror);
					}
					break;
				case -6:
					g.setClip(canvasX, canvasY, height, width);
					if (isMirror) {
						drawRotatedRegion(g, srcImage, x, y, width, height, 4, canvasX, canvasY, 0, isMirror);
					} else {
						drawRotatedRegion(g, srcImage, x, y, width, height, 6, canvasX, canvasY, 0, isMirror);
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the whole source image, placed so the chosen region lands at (destX, destY), and
	 * relies on the caller's clip to hide the rest. offsetX/offsetY locate the region's corner
	 * inside the transformed image, some measured from the image's far edges. For selector 2 with
	 * a 100-pixel-wide image, srcX 10 and width 20, offsetX = 70, so the image is drawn at destX -
	 * 70. Selector 0 uses plain Graphics; the others pass directTransform to DirectGraphics. With
	 * mirror set, the right anchor (24) at destX - offset + image width replaces top-left (20).
	 */
	private static void drawRotatedRegion(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int destX,
			int destY, int extra, boolean mirror) {
		int offsetX = 0;
		int offsetY = 0;
		int directTransform = 0;
		switch (transform) {
			case 0:
				if (mirror) {
					g.drawImage(img, destX - srcX + img.getWidth(), destY - srcY, 24);
				} else {
					g.drawImage(img, destX - srcX, destY - srcY, 20);
				}
				return;
			case 1:
				directTransform = 8372;
				offsetX = srcX;
				offsetY = img.getHeight() - (srcY + height);
				break;
			case 2:
				directTransform = 8192;
				offsetX = img.getWidth() - (srcX + width);
				offsetY = srcY;
				break;
			case 3:
				directTransform = 180;
				offsetX = img.getWidth() - (srcX + width);
				offsetY = img.getHeight() - (srcY + height);
				break;
			case 4:
				directTransform = 8462;
				offsetX = srcY;
				offsetY = srcX;
				break;
			case 5:
				directTransform = 270;
				offsetX = img.getHeight() - (srcY + height);
				offsetY = srcX;
				break;
			case 6:
				directTransform = 90;
				offsetX = srcY;
				offsetY = img.getWidth() - (srcX + width);
				break;
			case 7:
				directTransform = 8282;
				offsetX = img.getHeight() - (srcY + height);
				offsetY = img.getWidth() - (srcX + width);
		}

		directGraphics = DirectUtils.getDirectGraphics(g);
		if (mirror) {
			directGraphics.drawImage(img, destX - offsetX + img.getWidth(), destY - offsetY, 24, directTransform);
		} else {
			directGraphics.drawImage(img, destX - offsetX, destY - offsetY, 20, directTransform);
		}
	}

	/**
	 * Resumes only from -1 with a live scene, so visibility changes during a scene build (0) or
	 * teardown (2) leave the state machine alone.
	 */
	public final void showNotify() {
		if (scene != null && state == -1) {
			state = 1;
			repaint();
			scene.resumeRendering();
		}

	}

	/**
	 * State -1 makes run() only sleep until showNotify restores 1.
	 */
	public final void hideNotify() {
		if (scene != null && state == 1) {
			state = -1;
			scene.suspendRendering();
		}

	}

	public static int measureString(String s) {
		return font.stringWidth(s);
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Blocks the calling thread to show wrapped text one page at a time, revealing one character
	 * per tick with sleep ms between ticks. A page holds screenHeight / (fontHeight + 3) lines:
	 * fontHeight 16 on a 320-pixel screen gives 16 lines, so 35 lines take 3 pages. The first
	 * press of 25, 16 or 64 reveals the whole page, and a second press moves to the next page.
	 */
	public final void showText(String t, long sleep) {
		Vector lines = new Vector();
		wrapText(lines, t, screenWidth - 10);
		String[] allLines = new String[lines.size()];
		lines.copyInto(allLines);
		int lineHeight = fontHeight + 2;
		int linesPerPage = screenHeight / (lineHeight + 1);
		int count = allLines.length / linesPerPage + (allLines.length % linesPerPage != 0 ? 1 : 0);
		for (int i = 0; i < count; i++) {
			int startIndex = i * linesPerPage;
			int length = startIndex + linesPerPage < allLines.length ? linesPerPage : allLines.length - startIndex;
			String[] page = new String[length];
			System.arraycopy(allLines, startIndex, page, 0, length);
			int lineIndex = 0;
			int charIndex = 0;
			// Shift binds looser than minus, so this halves the free space and centers the page
			// vertically.
			int paddingY = screenHeight - lineHeight * page.length >> 1;
			int startY = paddingY;
			int linesToShow = page.length - 1;
			while (true) {
				clipImageGraphics.setColor(0);
				clipImageGraphics.fillRect(0, 0, screenWidth, screenHeight);
				startY = paddingY;
				clipImageGraphics.setColor(16777215);
				// keyState is read once per tick so the drawing and the key handling below see the
				// same value.
				int buttonState = keyState;
				clipImageGraphics.drawImage(images[0], 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
				if (buttonState != -1) {
					clipImageGraphics.drawImage(images[1], screenWidth - 1, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
				}
				for (int j = 0; j <= lineIndex; j++) {
					if (j == lineIndex) {
						clipImageGraphics.drawString(page[j].substring(0, charIndex), screenWidth - font.stringWidth(page[j]) >> 1,
								startY, Graphics.LEFT | Graphics.TOP);
					} else {
						clipImageGraphics.drawString(page[j], screenWidth - font.stringWidth(page[j]) >> 1, startY, Graphics.LEFT | Graphics.TOP);
					}
					startY += lineHeight;
				}
				if (buttonState == 25 || buttonState == 16) {
					if (lineIndex < linesToShow || charIndex < page[linesToShow].length()) {
						lineIndex = linesToShow;
						charIndex = page[linesToShow].length();
						keyState = 0;
						continue;
					} else {
						break;
					}
				} else if (buttonState == 64) {
					if (lineIndex < linesToShow || charIndex < page[linesToShow].length()) {
						lineIndex = linesToShow;
						charIndex = page[linesToShow].length();
						keyState = 0;
						continue;
					}
					break;
				} else if (lineIndex < linesToShow) {
					if (++charIndex >= page[lineIndex].length()) {
						charIndex = 0;
						lineIndex++;
					}
				} else if (charIndex < page[lineIndex].length()) {
					charIndex++;
				}
				renderFrame();
				try {
					Thread.sleep(sleep);
				} catch (Exception e) {}
			}

			keyState = 0;
		}
	}

	/**
	 * Cuts off the longest prefix that fits boundWidth or ends at a newline, adds it without the
	 * newline, and repeats on the rest; the remainder is added last, even when empty. For example,
	 * ab, newline, cd gives the lines ab and cd. A single character wider than the bound still
	 * becomes its own line, so each pass shortens the text.
	 */
	public static void wrapText(Vector list, String text, int boundWidth) {
		try {
			int index;
			int width;
			int maxWidth;
			do {
				maxWidth = 0;
				int newlinePos = 0;
				int previousIndex = 0;
				for (int i = 0; i < text.length(); ++i) {
					char c = text.charAt(i);
					width = font.charWidth(c);
					if (c == '\n') {
						if (i == 0) {
							newlinePos = previousIndex + 1;
						} else {
							newlinePos = previousIndex + 2;
						}
						break;
					}
					maxWidth += width;
					if (maxWidth > boundWidth) {
						newlinePos = previousIndex + 1;
						break;
					}
					previousIndex = i;
				}
				index = newlinePos;
				if (newlinePos == 0) {
					break;
				}
				if (text.charAt(index - 1) == '\n') {
					list.addElement(text.substring(0, index - 1));
				} else {
					list.addElement(text.substring(0, index));
				}
				text = text.substring(index, text.length());
			} while (true);
			list.addElement(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getTextWidth(String s) {
		return font.stringWidth(s);
	}

	/**
	 * Only copies the offscreen buffer; everything visible must already be drawn into clipImage.
	 */
	public final void paint(Graphics g) {
		g.drawImage(clipImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Layers popups and soft-key icons over whatever the scene has drawn into the buffer, then
	 * repaints and waits for the paint with serviceRepaints. When showResumePrompt is set, it
	 * first blocks and draws a centered prompt every 20 ms until any key arrives. It then lets the
	 * scene dispose resources and redraws the scene and up to three popups.
	 */
	public final void renderFrame() {
		if (showResumePrompt) {
			keyState = 0;
			while (true) {
				clipImageGraphics.setColor(0);
				clipImageGraphics.fillRect(0, 0, screenWidth, screenHeight);
				clipImageGraphics.setColor(16777215);
				clipImageGraphics.drawString("请按任意键返回!", screenWidth - font.stringWidth("请按任意键返回!") >> 1, screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
				if (keyState != 0) {
					keyState = 0;
					scene.disposeResources();
					getScene().paint(clipImageGraphics);
					if (popups != null) {
						popups.paint(clipImageGraphics);
						if (popups.next != null) {
							popups.next.paint(clipImageGraphics);
							if (popups.next.next != null) {
								popups.next.next.paint(clipImageGraphics);
							}
						}
					}
					break;
				}
				clipImageGraphics.setClip(0, 0, screenWidth, screenHeight);
				clipImageGraphics.drawImage(images[0], 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
				clipImageGraphics.drawImage(images[1], screenWidth - 1, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(20L);
				} catch (Exception e) {
				}
			}
		}
		if (popups != null) {
			popups.paintChain(clipImageGraphics);
		}
		clipImageGraphics.setClip(0, 0, screenWidth, screenHeight);
		if (leftButton != -1) {
			clipImageGraphics.drawImage(images[leftButton], 1, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (rightButton != -1) {
			clipImageGraphics.drawImage(images[rightButton], screenWidth - 1, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Outlines the string with four black copies offset one pixel around x on rows 1 to 3, then
	 * draws it white on row 2. All copies are right-anchored, so x is the right edge.
	 */
	public static void drawBoldText(String s, int x, int y, int r, int anchor, int color, Graphics g) {
		g.setColor(0);
		g.drawString(s, x - 1, 2, Graphics.RIGHT | Graphics.TOP);
		g.drawString(s, x, 1, Graphics.RIGHT | Graphics.TOP);
		g.drawString(s, x + 1, 2, Graphics.RIGHT | Graphics.TOP);
		g.drawString(s, x + 1, 3, Graphics.RIGHT | Graphics.TOP);
		g.setColor(0xffffff);
		g.drawString(s, x, 2, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Requests a repaint without waiting for it, then pauses 30 ms through FrameTimer.
	 */
	public final void waitFrame() {
		repaint();
		FrameTimer.sleep(30L);
	}
}
