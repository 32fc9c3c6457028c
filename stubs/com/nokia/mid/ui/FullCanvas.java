/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves and
 * MicroEmulator does not supply: a MIDP Canvas that runs in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
