/*
 * Full-screen canvas that paints one of two logo images centred on white. The static logoIndex
 * picks the image, so other code can switch logos by setting it and repainting; image load errors
 * are only printed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoCanvas extends Canvas {

	/**
	 * the logo array.
	 */
	public Image[] logoImages;

	/**
	 * the index that is used to access images.
	 */
	public static int logoIndex;

	public LogoCanvas() {
		try {
			logoImages = new Image[2];
			logoImages[0] = Image.createImage("/sprite/splogo.png");
			logoImages[1] = Image.createImage("/sprite/logo.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// hides title bar
		setFullScreenMode(true);
	}

	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(logoImages[logoIndex], getWidth() >> 1, getHeight() >> 1,
				Graphics.HCENTER | Graphics.VCENTER);
	}
}
