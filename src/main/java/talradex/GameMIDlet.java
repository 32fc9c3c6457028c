/*
 * On its first start the MIDlet shows a logo canvas in two 2.5-second phases, repainting about
 * every 100 ms. It then frees the logo images, loads settings from record 1 of store "talradex03"
 * into FrameTimer, and builds the GameScreen with itself as the scene factory. Later starts only
 * resume that screen. createScene turns scene ids into listeners, and quit stops music before
 * ending the MIDlet.
 */
package talradex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.FrameTimer;
import unnamed.LogoCanvas;
import unnamed.RecordStoreUtil;
import unnamed.MidiPlayer;
import unnamed.SceneFactory;
import unnamed.GameScreen;
import unnamed.TitleScreen;
import unnamed.CanvasListener;

public class GameMIDlet extends MIDlet implements SceneFactory {
	
	public static boolean debugMode;
	
	static { debugMode = false; }

	private Display display;
	private GameScreen gameCanvas;
	
	public static boolean started = true;

	protected void startApp() {
		try {
			// initialize
			if (gameCanvas == null) {
				// create start canvas
				display = Display.getDisplay(this);
				LogoCanvas logo = new LogoCanvas();
				long startTime = System.currentTimeMillis();
				display.setCurrent(logo);
				
				// show first 'logo' part
				LogoCanvas.logoIndex = 0;
				// Busy-waits until 2500 ms have passed since the start time, so each phase gets
				// about 25 repaints.
				while (System.currentTimeMillis() - startTime < 2500) {
					try { logo.repaint(); Thread.sleep(100); }
					catch (Exception e) { e.printStackTrace(); }
				}
				
				// show second 'logo' part
				LogoCanvas.logoIndex = 1;
				startTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - startTime < 2500) {
					try { logo.repaint(); Thread.sleep(100); }
					catch (Exception e) { e.printStackTrace(); }
				}

				// clear logo images
				logo.logoImages = null;
				// Runs the collector twice with a short sleep between, so the logo memory can be
				// reclaimed before the game screen is allocated.
				System.gc();
				try { Thread.sleep(100); } catch (Exception e){}
				System.gc();

				// load records
				RecordStoreUtil.openAndFillRecords("talradex03", 1, null);
				// Only record 1 of store "talradex03" is read. Its bytes are handed to
				// FrameTimer.loadSettings before the store is closed.
				java.io.DataInputStream settings = RecordStoreUtil.readRecordStream(1);
				FrameTimer.loadSettings(settings);
				RecordStoreUtil.closeStore();

				// create the game canvas
				gameCanvas = new GameScreen(this);
				gameCanvas.setSceneFactory(this);
				showScreen((byte) 1);
			}
			else gameCanvas.showNotify();
		} catch (Exception e) { e.printStackTrace(); }
		// Set even when startup threw, because the catch above swallows the exception.
		started = true;
	}

	/**
	 * Relies on startApp having created gameCanvas.
	 */
	protected void pauseApp() { gameCanvas.hideNotify(); }

	protected void destroyApp(boolean arg0) {}

	/**
	 * Returns null for any id other than 1 or 4.
	 */
	public final CanvasListener createScene(byte id) {
		switch (id) {
			case 1: return new TitleScreen();
			case 4: return new FrameTimer();
			default: return null;
		}
	}

	public final void showScreen(byte id) {
		gameCanvas.setPendingScene((byte) 1);
		if (display.getCurrent() != gameCanvas) display.setCurrent(gameCanvas);
	}

	public final void quit() {
		try {
			MidiPlayer.stopSafely();
			destroyApp(false);
			notifyDestroyed();
		} catch (Exception e) { e.printStackTrace(); }
	}

}
