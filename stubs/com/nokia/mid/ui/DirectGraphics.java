/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves and
 * MicroEmulator does not supply. drawImage's manipulation is a counter-clockwise turn of 0, 90,
 * 180 or 270 degrees, plus FLIP_HORIZONTAL for a left-right mirror after the turn; it is drawn
 * with MIDP's Graphics.drawRegion and the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	private static final int[] TURNS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 };
	private static final int[] MIRRORED_TURNS = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
			Sprite.TRANS_MIRROR_ROT270 };
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		// Unlike the Nokia API, this stub does not handle FLIP_VERTICAL.
		int turn = (manipulation & ~FLIP_HORIZONTAL) / 90 % 4;
		int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? MIRRORED_TURNS[turn] : TURNS[turn];
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
