/*
 * Declares the callbacks a GameScreen makes on its current scene: setup, frame update, keys,
 * painting and teardown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface CanvasListener {
	void initialize(GameScreen screen);

	void update();

	void keyPressed(int keyState);

	void paint(Graphics g);

	void cleanup();

	void resumeRendering();

	void suspendRendering();

	void disposeResources();
}
