/*
 * Modal text popups. Each method pushes a TextBox onto the GameScreen and then polls the shared
 * key state every 20 ms on the calling thread, scrolling and rendering until a soft key closes the
 * box. It pops the box before returning true for confirm or false for cancel.
 */
package unnamed;

public final class MessageBox {
	private static Widget lastPopup;
	
	/**
	 * Codes 25 and 16 confirm and 64 cancels. Whatever indices are passed, both icons are set to
	 * frame 0.
	 */
	public static boolean showMessage(String text, int flags, byte leftIndex, byte rightIndex, byte extra, GameScreen screen, boolean showBackground) {
		TextBox box = new TextBox(screen);
		box.setText(text, 5);
		box.setPosition(box.getX(), GameScreen.getScreenHeight() - box.getHeight() >> 1);
		box.setButtons((byte) 0, (byte) 0);
		screen.pushPopup(box);
		int keyState;
		while (true) {
			keyState = GameScreen.getKeyState();
			if (keyState == 25 || keyState == 16) {
				break;
			} else if (keyState == 64) {
				screen.popPopup();
				return false;
			} else {
				box.scroll(keyState);
				screen.renderFrame();
				try{
					Thread.sleep(20L);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		screen.popPopup();
		return true;
	}

	/**
	 * The popup beneath is recorded before the push so it can be marked dirty each frame and keep
	 * repainting under the box. An index of -1 disables that side's key.
	 */
	public static boolean showChoice(String text, int lines, byte leftIndex, byte rightIndex, byte extra, GameScreen screen, boolean showBackground, int width, int height) {
		TextBox box = new TextBox(screen, width, height);
		box.setText(text, lines);
		box.setPosition(GameScreen.getScreenWidth() - width >> 1, GameScreen.getScreenHeight() - box.getHeight() >> 1);
		lastPopup = screen.getBottomPopup();
		box.setButtons(leftIndex, rightIndex);
		screen.pushPopup(box);
		if (showBackground) {
			screen.getScene().paint(screen.getBufferGraphics());
		}
		while (true) {
			int keyState = GameScreen.getKeyState();
			// confirming is only allowed once the text has been scrolled to its end
			if (leftIndex != -1 && (keyState == 25 || keyState == 16 && leftIndex != 3) && box.scrollY >= box.contentHeight
					- box.viewHeight) {
				screen.popPopup();
				return true;
			}
			if (rightIndex != -1 && keyState == 64) {
				screen.popPopup();
				return false;
			}
			box.scroll(keyState);
			if (lastPopup != null) {
				lastPopup.markDirty(true);
			}
			screen.renderFrame();
			try{
				Thread.sleep(20L);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
