package talradex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator, as its users do, and presses keys on the game's canvas.
 * The game's classes live in MicroEmulator's MIDlet class loader, so their state is read by
 * reflection.
 */
final class Driver {
	/**
	 * Keypad codes are the chars '2', '8', '4', '6', '5' (50, 56, 52, 54, 53); -6 and -7 are the
	 * soft keys.
	 */
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final MIDlet midlet;
	final ClassLoader loader;

	private Driver(MIDlet midlet) {
		this.midlet = midlet;
		// Null before the MIDlet exists; only waitFor() is used on such a driver.
		this.loader = midlet == null ? null : midlet.getClass().getClassLoader();
	}

	/** Starts the MIDlet with an empty record store and waits for the title screen. */
	static Driver start() throws Exception {
		// Remembered so a MIDlet still registered from an earlier start is not taken for the new
		// one.
		final MIDlet previous = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--resizableDevice", "240", "320", "talradex.GameMIDlet" });
		new Driver(null).waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != previous
				&& MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()) != null);
		Driver d = new Driver(MIDletBridge.getCurrentMIDlet());
		d.waitFor("the title screen", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return d.scene() != null && d.scene().getClass().getName().equals("unnamed.TitleScreen");
			}
		});
		return d;
	}

	/** Starts the MIDlet, answers the sound question with no and waits for the title menu. */
	static Driver title() throws Exception {
		Driver d = start();
		d.waitForText("声音");
		d.press(RIGHT_SOFT);
		d.waitForTitleMenu();
		return d;
	}

	void waitForTitleMenu() throws Exception {
		waitFor("the title menu", () -> scene() != null && scene().getClass().getName().equals("unnamed.TitleScreen")
				&& ((Number) get(scene(), "state")).intValue() == 2);
		// Waits one more frame so a key pressed right after is not cleared by the scene.
		waitForNextFrame();
	}

	/** Waits for the game loop's next pass: the scene clears the key state once more before it, losing a key pressed earlier. */
	void waitForNextFrame() throws Exception {
		final Object start = get(canvas(), "frameStart");
		// frameStart changes on every pass of the game loop.
		waitFor("the next frame", () -> !start.equals(get(canvas(), "frameStart")));
	}

	/** Starts a new game from the title and waits for map 1. */
	static Driver newGame() throws Exception {
		Driver d = title();
		d.press(FIRE);
		d.waitForMap();
		return d;
	}

	void waitForMap() throws Exception {
		waitFor("the map", () -> game() != null && ((Number) get(canvas(), "state")).intValue() == 1 && hero() != null);
		Thread.sleep(300);
	}

	boolean isPopup(String className) throws Exception {
		return popup() != null && popup().getClass().getName().equals("unnamed." + className);
	}

	/** Waits for the last popup to be of the given class (simple name). */
	void waitForPopup(final String className) throws Exception {
		waitFor("a " + className, () -> isPopup(className));
	}

	void waitForNoPopup() throws Exception {
		waitFor("the popups to close", () -> popup() == null);
		waitForNextFrame();
	}

	/** Opens the main menu with the left soft key and picks the given row (0 物品 … 6 退出). */
	void mainMenu(int row) throws Exception {
		press(LEFT_SOFT);
		waitForPopup("MainMenuScene");
		for (int i = 0; i < row; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Walks from the start into the corridor of row 33 and along it to the given column. */
	void corridor(int col) throws Exception {
		// The game starts at column 4, one row above the corridor.
		walk(DOWN, 1);
		if (col != 4) {
			walk(col > 4 ? RIGHT : LEFT, Math.abs(col - 4));
		}
	}

	/** Walks east along the corridor through the door to map 2. */
	void toMapTwo() throws Exception {
		corridor(12);
		waitFor("map 2", () -> mapId() == 2 && heroInt("col") == 2);
		waitForMap();
	}

	int mapId() throws Exception {
		return ((Number) get(game(), "mapId")).intValue();
	}

	/** Faces the chest or person in that direction, presses fire and waits for what it says. */
	void talk(int keyCode, String says) throws Exception {
		face(keyCode);
		press(FIRE);
		waitForText(says);
	}

	/** Talks, then closes what was said. */
	void open(int keyCode, String says) throws Exception {
		talk(keyCode, says);
		press(FIRE);
		waitForNoPopup();
	}

	/** True while most of the screen is black, as behind the game's full-screen texts. */
	boolean screenIsBlack() throws Exception {
		java.awt.image.BufferedImage image = screen();
		int black = 0;
		for (int y = 0; y < image.getHeight(); y += 4) {
			for (int x = 0; x < image.getWidth(); x += 4) {
				black += (image.getRGB(x, y) & 0xffffff) == 0 ? 1 : 0;
			}
		}
		// Every fourth pixel of every fourth row is sampled, each standing for 16 pixels; black
		// needs over 80% of them. E.g. 240 by 320 is 76800 pixels and 4800 samples, so over 3840
		// black samples.
		return black * 16 > image.getWidth() * image.getHeight() * 8 / 10;
	}

	/** What the game has drawn into its screen buffer. */
	java.awt.image.BufferedImage screen() throws Exception {
		return (java.awt.image.BufferedImage) call(get(canvas(), "clipImage"), "getImage");
	}

	Object canvas() {
		return Display.getDisplay(midlet).getCurrent();
	}

	Object scene() throws Exception {
		Object canvas = canvas();
		return canvas.getClass().getName().equals("unnamed.GameScreen") ? get(canvas, "scene") : null;
	}

	/** The in-game scene, once a game has been started or loaded. */
	Object game() throws Exception {
		Object scene = scene();
		return scene != null && scene.getClass().getName().equals("unnamed.FrameTimer") ? scene : null;
	}

	/**
	 * Holds the key for a few frames, longer while the game has not taken it (a handler that acts
	 * once clears the key state), but below the 300 ms after which menus repeat a held key.
	 */
	void press(int keyCode) throws Exception {
		Object canvas = canvas();
		// The hold is capped at 200 ms, below the 300 ms menu key repeat.
		long release = System.currentTimeMillis() + 200;
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
		// Held at least 60 ms so the game loop sees the key.
		Thread.sleep(60);
		// keyState stays nonzero until a handler takes the key, so the hold ends as soon as it is
		// cleared.
		while (System.currentTimeMillis() < release && ((Number) get("unnamed.GameScreen", "keyState")).intValue() != 0) {
			Thread.sleep(5);
		}
		canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
		// Gap after release so the next press counts as a new key.
		Thread.sleep(120);
	}

	void press(int... keyCodes) throws Exception {
		for (int i = 0; i < keyCodes.length; i++) {
			press(keyCodes[i]);
		}
	}

	Object hero() throws Exception {
		Object[] units = (Object[]) get("unnamed.FrameTimer", "units");
		return units == null ? null : units[0];
	}

	int[] inventory() throws Exception {
		return (int[]) get(game(), "inventory");
	}

	byte flag(int index) throws Exception {
		return ((byte[]) get(game(), "flags"))[index];
	}

	int heroInt(String field) throws Exception {
		return ((Number) get(hero(), field)).intValue();
	}

	/** Holds a direction key until the hero faces that way (keys 2 8 4 6 are directions 0 1 2 3). */
	void face(int keyCode) throws Exception {
		// Directions 0 to 3 are up, down, left, right.
		final int dir = keyCode == UP ? 0 : keyCode == DOWN ? 1 : keyCode == LEFT ? 2 : 3;
		hold(keyCode, "the hero to turn", () -> heroInt("dir") == dir);
	}

	/** Walks the given number of tiles, turning first if needed; each key hold ends as a step starts. */
	void walk(int keyCode, int tiles) throws Exception {
		int dx = keyCode == LEFT ? -1 : keyCode == RIGHT ? 1 : 0, dy = keyCode == UP ? -1 : keyCode == DOWN ? 1 : 0;
		int col = heroInt("col") + dx * tiles, row = heroInt("row") + dy * tiles;
		while (heroInt("col") != col || heroInt("row") != row) {
			final int c = heroInt("col"), r = heroInt("row");
			// Each hold ends as soon as the hero leaves the tile or its state is 10, so one held
			// key does not make a second step.
			hold(keyCode, "a step", () -> heroInt("col") != c || heroInt("row") != r || heroInt("state") == 10);
			waitFor("the step to end", () -> heroInt("state") == 0);
		}
		Thread.sleep(100);
	}

	private void hold(int keyCode, String what, Callable<Boolean> until) throws Exception {
		Object canvas = canvas();
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
		try {
			long end = System.currentTimeMillis() + 5000;
			// Polled every 2 ms to release the key promptly; after 5 s waitFor() keeps waiting
			// with the key still held, then fails with a message.
			while (!until.call() && System.currentTimeMillis() < end) {
				Thread.sleep(2);
			}
			waitFor(what, until);
		} finally {
			// Released even when the wait fails, so no key is left held.
			canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
		}
	}

	/** The last popup on the screen, or null. */
	Object popup() throws Exception {
		return call(canvas(), "getBottomPopup");
	}

	/** Fails unless the widget's box (posX, posY, offsetX wide, offsetY high) lies within the screen. */
	void assertWithinScreen(Object widget) throws Exception {
		int x = ((Number) get(widget, "posX")).intValue(), y = ((Number) get(widget, "posY")).intValue();
		int right = x + ((Number) get(widget, "offsetX")).intValue(), bottom = y + ((Number) get(widget, "offsetY")).intValue();
		if (x < 0 || y < 0 || right > ((Number) get("unnamed.GameScreen", "screenWidth")).intValue()
				|| bottom > ((Number) get("unnamed.GameScreen", "screenHeight")).intValue()) {
			throw new AssertionError(widget + " from (" + x + "," + y + ") to (" + right + "," + bottom + ") is off the screen");
		}
	}

	String popupText() throws Exception {
		Object box = popup();
		// Only a TextBox has text; any other popup gives null.
		if (box == null || !box.getClass().getName().equals("unnamed.TextBox")) {
			return null;
		}
		StringBuffer text = new StringBuffer();
		Object[] parts = (Object[]) get(box, "parts");
		for (int i = 0; parts != null && i < parts.length; i++) {
			String[] lines = (String[]) get(parts[i], "lines");
			for (int j = 0; j < lines.length; j++) {
				text.append(lines[j]);
			}
		}
		return text.toString();
	}

	void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Up to 20 s, polled every 50 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (" + shown() + ")");
			}
			Thread.sleep(50);
		}
	}

	/** What is on the screen, for failure messages. */
	private String shown() {
		try {
			return "scene " + scene() + ", popup " + popup() + " " + popupText();
		} catch (Throwable t) {
			return t.toString();
		}
	}

	void waitForText(final String part) throws Exception {
		waitFor("a box saying " + part, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String text = popupText();
				return text != null && text.indexOf(part) >= 0;
			}
		});
	}

	boolean ended() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** Ends the game's frame loop, which ends the MIDlet; one still inside a modal box is destroyed. */
	void stop() throws Exception {
		if (midlet == null || ended()) {
			return;
		}
		// Setting debugMode ends the game's frame loop and with it the MIDlet.
		loader.loadClass("talradex.GameMIDlet").getField("debugMode").setBoolean(null, true);
		long end = System.currentTimeMillis() + 3000;
		while (!ended() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		if (!ended()) {
			// A MIDlet still running after 3 s is destroyed outright.
			MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
		}
	}

	Class type(String name) throws Exception {
		return loader.loadClass(name);
	}

	Object get(String className, String field) throws Exception {
		return field(type(className), field).get(null);
	}

	void setStatic(String className, String field, Object value) throws Exception {
		field(type(className), field).set(null, value);
	}

	static Object get(Object target, String field) throws Exception {
		return field(target.getClass(), field).get(target);
	}

	Object callStatic(String className, String method, Object... args) throws Exception {
		return invoke(type(className), null, method, args);
	}

	static Object call(Object target, String method, Object... args) throws Exception {
		return invoke(target.getClass(), target, method, args);
	}

	private static Object invoke(Class type, Object target, String method, Object... args) throws Exception {
		// Superclasses are searched too. The first method with that name and argument count wins,
		// so overloads with equal counts are picked in getDeclaredMethods() order, which is
		// unspecified.
		for (Class c = type; c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(method) && methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					return methods[i].invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	private static Field field(Class type, String name) throws Exception {
		// The nearest declaration wins, hiding a same-named field in a superclass.
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
