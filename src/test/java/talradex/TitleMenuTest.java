/*
 * Drives the title menu: new game, load without a save, settings, the about and help pages, and
 * exit. Driver.title stops at the title with music off. RIGHT steps along the entries, so the
 * count of presses picks one. The text pages are judged from screen pixels, with lastLineStarted
 * spotting when a centred page reaches its last line.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuTest extends GameCase {

	@Test
	public void newGameStartsOnMapOneWithTheHeroAndHisFood() throws Exception {
		d = Driver.newGame();
		// A new game starts on map 1 at column 4, row 32, with one of item 18.
		assertEquals(1, ((Number) Driver.get(d.game(), "mapId")).intValue());
		assertEquals(4, d.heroInt("col"));
		assertEquals(32, d.heroInt("row"));
		assertEquals("王越", Driver.get(d.hero(), "name"));
		assertEquals(1, d.inventory()[18]);
	}

	@Test
	public void loadingWithNoSavedGameStartsANewOne() throws Exception {
		d = Driver.title();
		d.press(Driver.RIGHT, Driver.FIRE);
		d.waitForMap();
		// Loading with an empty store falls through to a new game. currentKind is -1, where
		// MainMenuTest sees 0 after a real load, and the hero is on the start row 32.
		assertEquals(-1, ((Number) d.get("unnamed.FrameTimer", "currentKind")).intValue());
		assertEquals(32, d.heroInt("row"));
	}

	@Test
	public void settingsTurnTheSoundBackOn() throws Exception {
		d = Driver.title();
		assertFalse((Boolean) d.callStatic("unnamed.FrameTimer", "isMusicEnabled"));
		// Two RIGHTs reach settings. FIRE on the list's first entry turns the music on.
		d.press(Driver.RIGHT, Driver.RIGHT, Driver.FIRE);
		d.waitFor("the settings list", () -> d.popup() != null);
		d.press(Driver.FIRE);
		d.waitFor("the list to close", () -> d.popup() == null);
		assertTrue((Boolean) d.callStatic("unnamed.FrameTimer", "isMusicEnabled"));
	}

	@Test
	public void aboutAndHelpShowTheirPagesUntilAKey() throws Exception {
		d = Driver.title();
		// Entry 3 takes three RIGHTs from the title. Entry 4 takes one more RIGHT from where
		// returning from entry 3 leaves the cursor.
		for (int entry = 3; entry <= 4; entry++) {
			for (int i = 0; i < (entry == 3 ? 3 : 1); i++) {
				d.press(Driver.RIGHT);
			}
			d.press(Driver.FIRE);
			d.waitFor("the text page", () -> d.screenIsBlack());
			if (entry == 3) {
				// On the about page, a key pressed while the last line types must complete the
				// page, not leave it.
				d.waitFor("the last line to type out", () -> lastLineStarted());
				d.press(Driver.FIRE);
				Thread.sleep(300);
				assertTrue("a key while the last line types completes the page, which stays", d.screenIsBlack());
			}
			// Up to six FIREs page on until the black text page gives way to the title.
			for (int i = 0; i < 6 && d.screenIsBlack(); i++) {
				d.press(Driver.FIRE);
			}
			d.waitForTitleMenu();
			assertFalse(d.screenIsBlack());
		}
	}

	/** True once a line has begun below the centre as far as the page's first line is above it: the last line of a centred page. */
	private boolean lastLineStarted() throws Exception {
		java.awt.image.BufferedImage image = d.screen();
		// Scans each row, skipping 40 pixels at both sides and the bottom 40, for any non-black
		// pixel. first marks the top of the first drawn run and lastStart the top of the latest
		// run.
		int first = -1, lastStart = -1;
		boolean previous = false;
		for (int y = 0; y < image.getHeight() - 40; y++) {
			boolean drawn = false;
			for (int x = 40; x < image.getWidth() - 40 && !drawn; x++) {
				drawn = (image.getRGB(x, y) & 0xffffff) != 0;
			}
			if (drawn && !previous) {
				first = first < 0 ? y : first;
				lastStart = y;
			}
			previous = drawn;
		}
		int lineHeight = ((Number) d.get("unnamed.GameScreen", "fontHeight")).intValue() + 2;
		// On a centred page, the last line starts as far below the middle as the first lies above
		// it, at height minus first, with a quarter line of slack. Example: height 320, first 100
		// and fontHeight 14 give lineHeight 16 and a threshold of 216.
		return first >= 0 && lastStart >= image.getHeight() - first - lineHeight / 4;
	}

	@Test
	public void exitAsksFirstAndThenEndsTheMidlet() throws Exception {
		d = Driver.title();
		// LEFT then FIRE picks exit, and right soft cancels it. debugMode must stay false.
		d.press(Driver.LEFT, Driver.FIRE);
		d.waitForText("你确定要退出游戏吗？");
		d.press(Driver.RIGHT_SOFT);
		d.waitForNoPopup();
		assertFalse((Boolean) d.get("talradex.GameMIDlet", "debugMode"));
		// FIRE now asks the same question again, and a second FIRE confirms, ending the MIDlet.
		d.press(Driver.FIRE);
		d.waitForText("你确定要退出游戏吗？");
		d.press(Driver.FIRE);
		d.waitFor("the MIDlet to end", () -> d.ended());
	}
}
