package unnamed;

import talradex.GameMIDlet;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game controller coordinating battle flow, unit actions,
 * rendering and the game loop thread.
 */
public final class FrameTimer implements WidgetListener, Runnable, CanvasListener {
	private String currencyName = "huangjin";
	GameScreen display;
	private GameMIDlet midlet;
	private MapRenderer battleField = null;
	static int screenWidth;
	static int screenHeight;
	int offsetX;
	int offsetY;
	private ChatLog battleField2 = null;
	private MainMenuScene effectManager;
	private Graphics graphics = null;
	static LootItem[] units;
	private byte[] generalIds;
	byte unitCount = 1;
	byte[] itemSlots = new byte[64];
	/** Entry count at index 0, then pairs of (unit id, effect id). */
	private byte[] buffRecord = new byte[64];
	int[] inventory = new int[128];
	static byte[] config = { 17, 0, 0, 0, 2, 0, 0 };
	public static StringBuffer logBuffer = new StringBuffer();
	public static String lastMessage;
	public static Byte[] buttonMap;
	private static byte binding;
	private boolean helpMode;
	int posX = 0;
	private byte mapId;
	private String pendingText;
	private Unit activeUnit;
	private String emptyText = "";
	private String actionLabel = " 行动中";
	private byte[] bufferBytes = new byte[10];
	boolean battleEnded = false;
	private byte mode = 0;
	public static boolean battleActive;
	private static boolean pendingStart;
	private byte battleLevel;
	int enemyCount;
	byte[] mapData;
	private int playerCount;
	private byte cursorRow;
	private byte cursorCol;
	private byte heroDir;
	private boolean hasBoss;
	Image logoImage;
	Image iconImage;
	Image background;
	private int scrollX;
	private int scrollY;
	int[] soldierScores;
	private Vector animQueue;
	private Image[] icons;
	private Image attHpImage;
	private Image attMpImage;
	byte loadStep = 0;
	private boolean loading;
	byte[][] formationSlots;

	/**
	 * Shows the defeat screen with a typewriter-style text reveal.
	 */
	final void showDefeat() {
		battleEnded = true;
		Unit.battleMode = false;
		renderAndWait(1000L);
		playMusic("/3.mid", (byte) 1);
		showMessage("战斗失败", (byte) 0, (byte) -1, true, true, true);
		paint(graphics);
		String[] lines = { "角色全部阵亡，游戏结束。 " };
		if (battleLevel == 1) {
			lines[0] = "战斗失败！";
		}
		int pick = Math.abs(new Random().nextInt() % lines.length);
		Vector vector = new Vector();
		GameScreen.wrapText(vector, lines[pick], screenWidth - 8);
		String[] wrapped = new String[vector.size()];
		vector.copyInto(wrapped);
		display.setSoftKeys((byte) 0, (byte) -1);
		int line = 0;
		int charCount = 0;
		// Centres the text block vertically. Example: view 200, font 16, three lines: (200 - (64 +
		// 48)) >> 1 = 44, plus topOffset.
		int top = (getViewHeight() - ((GameScreen.FONT_HEIGHT << 2) + 24 * (wrapped.length - 1)) >> 1)
				+ GameScreen.topOffset;
		GameScreen.clearKeys();
		int curtain = 0;
		int lastLine = wrapped.length - 1;
		while (true) {
			int y = top;
			graphics.setColor(0);
			// The curtain blacks out every other row and grows 10 pixels a frame until it passes
			// the view height plus 10.
			for (int row = 0; row < curtain; row += 2) {
				graphics.drawLine(0, row, screenWidth, row);
			}
			if (curtain <= getViewHeight() + 10) {
				curtain += 10;
			}
			graphics.setColor(16777215);
			for (int n = 0; n <= line; n++) {
				if (n == line) {
					graphics.setColor(0);
					graphics.fillRect(0, y, screenWidth, GameScreen.FONT_HEIGHT);
					graphics.setColor(16777215);
					graphics.drawString(wrapped[n].substring(0, charCount),
							screenWidth - GameScreen.font.stringWidth(wrapped[n]) >> 1, y, 20);
				} else {
					graphics.setColor(0);
					graphics.fillRect(0, y, screenWidth, GameScreen.FONT_HEIGHT);
					graphics.setColor(16777215);
					graphics.drawString(wrapped[n], screenWidth - GameScreen.font.stringWidth(wrapped[n]) >> 1, y, 20);
				}
				y += 24;
			}
			int key;
			if ((key = GameScreen.getKey()) != 25 && key != 16) {
				if (line < lastLine) {
					charCount++;
					if (charCount >= wrapped[line].length()) {
						line++;
						charCount = 0;
					}
				} else if (charCount < wrapped[line].length()) {
					charCount++;
				}
				display.renderFrame();
				sleep(50L);
				continue;
			}
			// The first skip key fills in the last line. Once the reveal has reached the last
			// line, a skip key ends the screen even if that line is only partly shown.
			if (line >= lastLine) {
				break;
			}
			// Skip the reveal and show all text at once
			line = lastLine;
			charCount = wrapped[line].length();
			GameScreen.clearKeys();
		}
		display.resetSoftKeys();
		graphics.setColor(0);
		// Fully blacks out the area the curtain reached before leaving the screen.
		graphics.fillRect(0, 0, screenWidth, curtain);
		// Level 1 is retried in place. Other levels go to victory when flag 27 is set, and
		// otherwise end the battle and return to screen 1.
		if (battleLevel != 1) {
			if (isFlagSet((byte) 27)) {
				showVictory();
				return;
			}
			battleActive = false;
			showMessage("请重新读取进度", (byte) 0, (byte) -1, true, true, false);
			midlet.showScreen((byte) 1);
			return;
		}
		battleEnded = false;
		if (activeUnit != null) {
			activeUnit.resetCooldown();
			activeUnit = null;
		}
		Effect.reset();
		resetMap();
	}

	/**
	 * Displays a victory screen showing unit achievements and rewards.
	 */
	final void showVictory() {
		int maxRound;
		playMusic("/2.mid", (byte) 1);
		if (activeUnit != null) {
			activeUnit.resetCooldown();
			activeUnit = null;
		}

		maxRound = 1;
		for (int i = 0; i < unitCount; i++) {
			if (maxRound <= soldierScores[i]) {
				maxRound = soldierScores[i];
			}
		}
		// Units in phase 60 get one hp and phase 0. The others are set idle, and the loop below
		// waits until no unit is in phase 70.
		for (int i = 0; i < unitCount; i++) {
			if (units[i].phase != 60) {
				units[i].setIdle();
			} else {
				units[i].hp++;
				units[i].phase = 0;
			}
		}
		while (true) {
			boolean stillAnimating = false;
			for (int i = 0; i < unitCount; i++) {
				if (units[i].phase == 70) {
					stillAnimating = true;
					break;
				}
			}
			if (!stillAnimating) {
				break;
			}
			paint(graphics);
			display.renderFrame();
			sleep(33L);
			Unit.updateAll();
		}
		// The round count is only mentioned for wins taking three or more rounds. maxRound starts
		// at 1.
		if (maxRound >= 3) {
			showMessage("经过#r" + maxRound + "#个回合激战后胜利！", (byte) 0, (byte) -1, true, true, true);
		} else {
			showMessage("战斗胜利！", (byte) 0, (byte) -1, true, true, true);
		}
		boolean allMaxLevel = true;
		for (int i = 0; i < unitCount; i++) {
			if (units[i].stage < 80) {
				allMaxLevel = false;
				break;
			}
		}
		// scrollX holds the enemy exp summed in startBattle, scaled by config[5] + 1 and split
		// evenly. Example: 90 exp, config[5] = 0, three units gives 30 each. unitCount must not be
		// zero here.
		int expPerPlayer = scrollX * (config[5] + 1) / unitCount;
		String str = "";
		if (!allMaxLevel) {
			str = str + "所有角色获得经验#r" + expPerPlayer + "#点";
		}
		str = str + "\n获得金钱奖励#r" + scrollY + "#G";
		inventory[0] += scrollY;
		if (itemSlots[0] > 0) {
			EntityDef.resetCache();
			// itemSlots holds a count at index 0, then triples of (kind, killed, required). i % 3
			// == 1 marks the start of a triple, and the loop bound 3 * count still reaches its i +
			// 2.
			int startIdx = (itemSlots[0] << 1) + itemSlots[0];
			for (int i = 1; i < startIdx; i++) {
				if (i % 3 == 1) {
					String[] stats = EntityDef.labelsFor(itemSlots[i]);
					if (stats[0] == "")
						continue;
					// A finished quest shows required/required, so overkills are not displayed.
					if (itemSlots[i + 1] >= itemSlots[i + 2])
						str = str + "\n已杀" + stats[0] + "数目#r" + itemSlots[i + 2]
								+ "/" + itemSlots[i + 2] + "#(已完成)";
					else
						str = str + "\n已杀" + stats[0] + "数目#r" + itemSlots[i + 1]
								+ "/" + itemSlots[i + 2] + "#";
				}
			}

			EntityDef.dataLoader = null;
		}

		String action;
		if ((action = rollLoot()) != null) {
			str = str + "\n" + action;
		}
		displayMessage(7, str, (byte) 0, (byte) -1, true,
				ChoiceMenu.panelWidth, ChoiceMenu.panelHeight);
		for (int i = 0; i < unitCount; i++) {
			// Units at stage 80 or above are pinned to their stage's exp rather than gaining more.
			if (units[i].stage >= 80)
				units[i].exp = LootItem.expFor((int) units[i].stage);
			else
				units[i].exp += expPerPlayer;
			if (learnSkills(units[i], true)) {
				String msg = units[i].name
						+ "的等级升到了#r" + units[i].stage + "级#";
				// Extra text from learnSkills is appended to one level-up message and then
				// cleared.
				if (pendingText != null) {
					msg = msg + "" + pendingText;
					pendingText = null;
				}
				showMessage(msg, (byte) 0, (byte) -1, true, true, true);
			}
		}

		Effect.reset();
		resetMap();
	}

	static void setFastMode(boolean enabled) {
		MapRenderer.fastMode = enabled;
	}

	/**
	 * Updates and draws one frame, then pauses.
	 * @param millis the pause length in milliseconds
	 */
	final void renderAndWait(long millis) {
		// Any exception from the update, paint or sleep is only printed.
		try {
			Unit.updateAll();
			paint(graphics);
			display.renderFrame();
			Thread.sleep(millis);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Attaches an effect sprite to a unit; -127 clears the stored effect.
	 * @param unitId the unit id
	 * @param effectId the effect id
	 */
	final void setUnitEffect(byte unitId, byte effectId) {
		Unit unit;
		// -127 clears the shown effect and drops the unit's record. It returns whether or not a
		// record was found.
		if ((unit = Unit.byId(unitId)) != null && effectId == -127) {
			unit.setEffect((Sprite) null);
			if (buffRecord[0] > 0) {
				// Removing a record shifts every later (unit id, effect id) pair down two slots,
				// then zeroes the vacated last pair and decrements the count, so the pairs stay
				// packed from index 1.
				int end = buffRecord[0] << 1;
				for (int i = 1; i < end; i++) {
					if (i % 2 == 1 && buffRecord[i] == unit.id) {
						if (buffRecord[0] > 1) {
							int last = (buffRecord[0] << 1) - 1;
							for (int j = i; j < last; j++) {
								buffRecord[j] = buffRecord[j + 2];
							}
						}
						buffRecord[buffRecord[0] << 1] = 0;
						buffRecord[(buffRecord[0] << 1) - 1] = 0;
						buffRecord[0]--;
						return;
					}
				}
			}
			return;
		}
		Sprite effect = null;
		// Non-negative ids play a one-shot "bq<id>_0" sprite, loading the "bq<id>" resource only
		// on a cache miss. This path returns without touching buffRecord.
		if (unit != null && effectId >= 0) {
			logBuffer.delete(0, logBuffer.length());
			logBuffer.append("bq");
			logBuffer.append(Integer.toString(effectId));
			logBuffer.append("_0");
			lastMessage = null;
			Sprite sprite;
			if ((sprite = Sprite.get(lastMessage = logBuffer.toString(), false)) == null) {
				logBuffer.delete(0, logBuffer.length());
				logBuffer.append("bq");
				logBuffer.append(Integer.toString(effectId));
				lastMessage = null;
				Sprite.load(lastMessage = logBuffer.toString(), null, false, (byte) 0);
				logBuffer.delete(0, logBuffer.length());
				logBuffer.append("bq");
				logBuffer.append(Integer.toString(effectId));
				logBuffer.append("_0");
				lastMessage = null;
				sprite = Sprite.get(lastMessage = logBuffer.toString(), false);
			}
			unit.playEffect(sprite);
			return;
		}
		// -1 and -2 load fixed persistent sprites. Any other negative id except -127 sets a null
		// effect but is still recorded below.
		if (unit != null && effectId == -1) {
			Sprite.load("bqa", null, false, (byte) 0);
			effect = Sprite.get("bqa_0", true);
		} else if (unit != null && effectId == -2) {
			Sprite.load("bqb", null, false, (byte) 0);
			effect = Sprite.get("bqb_0", true);
		}
		if (unit == null) {
			return;
		}
		unit.setEffect(effect);
		if (buffRecord[0] > 0) {
			int end = buffRecord[0] << 1;
			for (int i = 1; i < end; i++) {
				if (i % 2 == 1 && buffRecord[i] == unit.id) {
					if (buffRecord[0] > 1) {
						int last = (buffRecord[0] << 1) - 1;
						for (int j = i; j < last; j++) {
							buffRecord[j] = buffRecord[j + 2];
						}
					}
					buffRecord[buffRecord[0] << 1] = 0;
					buffRecord[(buffRecord[0] << 1) - 1] = 0;
					buffRecord[0]--;
					break;
				}
			}
		}
		// A unit's old record was removed above, so each unit holds at most one entry. The cap of
		// 30 keeps the last pair at indices 59 and 60, inside the 64-byte array; past it, new
		// entries are dropped.
		if (buffRecord[0] < 30) {
			buffRecord[0]++;
			buffRecord[2 * buffRecord[0] - 1] = (byte) unit.id;
			buffRecord[2 * buffRecord[0]] = effectId;
		}
	}

	static void setUnitStatus(byte unitId, byte status) {
		Unit unit;
		if ((unit = Unit.byId(unitId)) != null) {
			unit.setStatus(status);
		}
	}

	static void faceUnit(byte unitId, byte direction) {
		Unit.byId(unitId).setFace(direction, (byte) 1);
	}

	/**
	 * Plays an animation on a map tile a number of times.
	 * @param col the tile column
	 * @param row the tile row
	 * @param animId the animation resource id
	 * @param frameSet the frame set within the resource
	 * @param repeats how many times the animation runs
	 */
	final void playAnimationAt(byte col, byte row, byte animId, byte frameSet, byte repeats) {
		logBuffer.delete(0, logBuffer.length());
		logBuffer.append("r");
		logBuffer.append(Integer.toString(animId));
		lastMessage = null;
		Sprite.load(lastMessage = logBuffer.toString(), null, false, (byte) 0);
		logBuffer.delete(0, logBuffer.length());
		logBuffer.append("r");
		logBuffer.append(Integer.toString(animId));
		logBuffer.append("_");
		logBuffer.append(Integer.toString(frameSet));
		lastMessage = null;
		Sprite anim = Sprite.get(lastMessage = logBuffer.toString(), false);
		// A repeat is counted when the frame reaches the second-to-last index, and the frame then
		// restarts at 0.
		while (repeats > 0) {
			Unit.updateAll();
			paint(graphics);
			anim.draw(col * MapRenderer.tileWidth - offsetX + MapRenderer.originX,
					row * MapRenderer.tileHeight - offsetY + MapRenderer.tileHeight, graphics);
			anim.nextFrame();
			if (anim.frame >= anim.frameCount() - 1) {
				anim.setFrame((byte) 0);
				repeats--;
			}
			display.renderFrame();
			sleep(50L);
		}
		Sprite.releaseCache();
	}

	/**
	 * Moves a unit straight in one direction over free tiles.
	 * @param unitId the unit id
	 * @param flag passed on to the move
	 * @param direction 0 up, 1 down, 2 left, 3 right
	 * @param steps the number of tiles to try
	 * @param speed the move speed used for this move
	 */
	final void slideUnit(byte unitId, boolean flag, byte direction, byte steps, byte speed) {
		Unit unit = Unit.byId(unitId);
		Vector vector = new Vector();
		byte x = (byte) unit.tileX;
		byte y = (byte) unit.tileY;
		switch (direction) {
		case 0:
			// A blocked tile stops progress, because later steps test the same neighbour again.
			// There is no bounds check, so the map edge must be blocked terrain.
			for (int i = 0; i < steps; i++) {
				if (Unit.terrain[y - 1][x] >= 0 && Unit.grid[y - 1][x] == null) {
					y--;
					vector.addElement(new byte[] { x, y });
				}
			}
			break;
		case 1:
			for (int i = 0; i < steps; i++) {
				if (Unit.terrain[y + 1][x] >= 0 && Unit.grid[y + 1][x] == null) {
					y++;
					vector.addElement(new byte[] { x, y });
				}
			}
			break;
		case 2:
			for (int i = 0; i < steps; i++) {
				if (Unit.terrain[y][x - 1] >= 0 && Unit.grid[y][x - 1] == null) {
					x--;
					vector.addElement(new byte[] { x, y });
				}
			}
			break;
		case 3:
			for (int i = 0; i < steps; i++) {
				if (Unit.terrain[y][x + 1] >= 0 && Unit.grid[y][x + 1] == null) {
					x++;
					vector.addElement(new byte[] { x, y });
				}
			}
			break;
		default:
			break;
		}
		// The speed is only overridden for this move and restored afterwards.
		int savedSpeed = unit.moveSpeed;
		unit.moveSpeed = speed;
		moveAlong(null, unit, x, y, vector, flag);
		unit.moveSpeed = savedSpeed;
	}

	/**
	 * Moves a unit along a found path to the target tile.
	 * @param unitId the unit id
	 * @param flag passed on to the move
	 * @param targetX the target column
	 * @param targetY the target row
	 * @param speed the move speed used for this move
	 */
	final void walkUnit(byte unitId, boolean flag, byte targetX, byte targetY, byte speed) {
		Unit unit;
		Vector path = MapRenderer.findPath((unit = Unit.byId(unitId)).tileX, unit.tileY, targetX, targetY, false);
		int savedSpeed = unit.moveSpeed;
		unit.moveSpeed = speed;
		// The step counter restarts so the path is followed from its first node.
		unit.moveStep = 0;
		moveAlong(null, unit, targetX, targetY, path, flag);
		unit.moveSpeed = savedSpeed;
	}

	static void removeUnit(byte unitId) {
		Unit.remove(unitId);
	}

	/**
	 * Starts a battle. The first call only picks the battle level
	 * (-1 picks a random one); the next call loads and sets it up.
	 * @param battleId the battle level, or -1 for a random one
	 */
	final void startBattle(short battleId) {
		scrollY = 0;
		// The first call only records the level and arms pendingStart. The load happens on the
		// next call.
		if (!pendingStart) {
			if (battleId == -1) {
				int pick = Math.abs(new Random().nextInt()) % 10;
				// A zero entry among the ten candidates means no battle is started.
				if (bufferBytes[pick] == 0) {
					return;
				}
				battleLevel = bufferBytes[pick];
			} else {
				battleLevel = (byte) battleId;
			}
			pendingStart = true;
			return;
		}
		// The hero's tile and facing are saved before units are cleared.
		helpMode = false;
		cursorRow = (byte) units[0].tileX;
		cursorCol = (byte) units[0].tileY;
		heroDir = (byte) units[0].direction;
		display.clearInput();
		fadeOut(graphics);
		// loadStep counts loading progress and is reset to 0 once setup is done.
		loadStep++;
		pendingStart = false;
		battleActive = true;
		animQueue = new Vector();
		// The old map, units and sprite cache are released before the battle data loads, with
		// collections and short sleeps in between to free memory first.
		battleField.dispose();
		Unit.clearAll();
		Sprite.releaseCache();
		Sprite.cache.clear();
		Sprite.cache = null;
		battleField = null;
		sleep(80L);
		System.gc();
		byte[] data = loadBattleData(battleLevel);
		System.gc();
		sleep(100L);
		// Example: height 320 gives ((20 - 6) >> 1) + 3 = 10. Screens under 220 pixels high move
		// it up one row and tighten the spread to 2.
		int midRow = ((screenHeight >> 4) - 6 >> 1) + 2 + 1;
		int spread = 3;
		if (screenHeight < 220) {
			midRow--;
			spread = 2;
		}
		int cols = screenWidth >> 4;
		int margin = cols >> 2;
		int leftCol = 2;
		if (screenWidth < 200) {
			leftCol = 1;
		} else if (screenWidth > 300) {
			leftCol = 4;
		}
		// Slots 0-2 hold the enemies, slots 3-5 the player's units
		formationSlots = new byte[][] { { (byte) leftCol, (byte) midRow },
				{ (byte) (leftCol + 1), (byte) (midRow - spread) },
				{ (byte) (leftCol + 1), (byte) (midRow + spread) },
				{ (byte) (cols - margin), (byte) midRow },
				{ (byte) (cols - margin - 1), (byte) (midRow - spread) },
				{ (byte) (cols - margin - 1), (byte) (midRow + spread) } };
		Unit.battleMode = true;
		battleField = new MapRenderer(data[1], this, (byte) 0);
		offsetX = 0;
		offsetY = 0;
		Unit.setMap(battleField);
		playMusic("/" + data[2] + ".mid", (byte) -1);
		System.gc();
		sleep(100L);
		enemyCount = data[3];
		mapData = null;
		mapData = new byte[enemyCount];
		loadStep++;
		hasBoss = data[4] == 1;
		// Players fill slots 3 to 5 in order, so at most three player units fit.
		byte[] slots = unitCount == 0 ? new byte[] { 3 }
				: unitCount == 1 ? new byte[] { 3, 4 } : new byte[] { 3, 4, 5 };
		EffectLayer layer = Effect.currentLayer();
		loadStep++;
		playerCount = unitCount;
		soldierScores = new int[playerCount];
		for (int i = 0; i < playerCount; i++) {
			units[i].reset();
			byte slot = slots[i];
			units[i].tileX = formationSlots[slot][0];
			units[i].tileY = formationSlots[slot][1];
			units[i].updatePosition();
			units[i].loadSprite();
			units[i].target = null;
			Unit.add(units[i]);
			units[i].actionDelay = 500;
			Effect.attach(units[i], layer);
			units[i].prepare();
			System.gc();
			sleep(2L);
			loadStep++;
		}
		loadStep++;
		icons = new Image[4];
		Sprite.load("warface", null, false, (byte) 0);
		int length = icons.length;
		for (int i = 0; i < length; i++) {
			logBuffer.delete(0, logBuffer.length());
			logBuffer.append("warface_");
			logBuffer.append(Integer.toString(i));
			lastMessage = null;
			lastMessage = logBuffer.toString();
			icons[i] = Sprite.get(lastMessage, false).getImage();
		}
		if (battleField.topBar == null) {
			battleField.topBar = Image.createImage(screenWidth, Layout.topBarHeight);
			Graphics g = battleField.topBar.getGraphics();
			Panel.drawBackground(0, 0, screenWidth, Layout.topBarHeight, g);
		}
		if (battleField.bottomBar == null) {
			battleField.bottomBar = Image.createImage(screenWidth, Layout.bottomBarHeight);
			Graphics g = battleField.bottomBar.getGraphics();
			Panel.drawBackground(0, 0, screenWidth, Layout.bottomBarHeight, g);
			int spacing = 58;
			if (screenWidth > 208) {
				spacing = 68;
			}
			for (int i = 0; i < playerCount; i++) {
				// Icons are centred as if three units were present and are picked by unit id. A
				// unit id of 4 or more would fall outside icons.
				int x = (screenWidth - spacing * 3 >> 1) + i * spacing;
				g.drawImage(icons[units[i].id], x, 4, 20);
			}
		}
		EntityDef.resetCache();
		for (int i = 0; i < 3; i++) {
			int enemyId;
			// data[5..7] are the enemy ids for slots 0 to 2, and 0 leaves a slot empty. data[1] to
			// data[4] are the map, music number, enemy count and boss flag.
			if ((enemyId = data[i + 5]) != 0) {
				String[] labels = EntityDef.labelsFor(enemyId);
				// kind keeps the original id, while the unit id is raised to the first one not in
				// use.
				byte kind = (byte) enemyId;
				// Find the first free unit id
				for (; Unit.byId(enemyId) != null; enemyId++) {
				}
				EntityDef enemy;
				(enemy = new EntityDef((byte) enemyId, kind, labels, formationSlots[i][0], formationSlots[i][1], false))
						.reset();
				enemy.updatePosition();
				enemy.loadSprite();
				Unit.add(enemy);
				enemy.actionDelay = 500;
				// Staggers enemy turns: delays of 500, 468 and 436.
				enemy.actionDelay -= i << 5;
				Effect.attach(enemy, layer);
				// Each enemy overwrites the split, so the last enemy loaded sets it. Example:
				// attack 100 gives 33 and 67.
				Unit.attackShare = enemy.attackValue / 3;
				Unit.attackRest = enemy.attackValue - Unit.attackShare;
				scrollX += enemy.exp;
				scrollY += enemy.gold;
				loadResources(enemy.resourceData);
				enemy.resourceData = null;
				System.gc();
				sleep(2L);
				loadStep++;
			}
		}
		EntityDef.dataLoader = null;
		loadStep++;
		logoImage = GameScreen.loadImage("/num3.png");
		iconImage = GameScreen.loadImage("/num4.png");
		background = GameScreen.loadImage("/miss.png");
		Sprite.load("sysatt", null, false, (byte) 0);
		attHpImage = Sprite.get("atthp", false).getImage();
		attMpImage = Sprite.get("attmp", false).getImage();
		loadStep++;
		Sprite.animations.remove("warinfo");
		Sprite.sheets.remove("warinfo");
		Sprite.releaseCache();
		loadStep = 0;
		renderBattle(graphics, false);
	}

	/**
	 * Leaves the battle and reloads the current map.
	 */
	final void reloadMap() {
		helpMode = false;
		cursorRow = (byte) units[0].tileX;
		cursorCol = (byte) units[0].tileY;
		heroDir = (byte) units[0].direction;
		display.clearInput();
		display.resetSoftKeys();
		display.clearInput();
		fadeOut(graphics);
		pendingStart = false;
		battleField.dispose();
		Unit.clearAll();
		Sprite.releaseCache();
		Sprite.cache.clear();
		Sprite.cache = null;
		battleField = null;
		battleField = new MapRenderer(mapId, this);
		display.setSoftKeys((byte) 0, (byte) 1);
		// The map reloads in mode 0 with loading set.
		mode = 0;
		loading = true;
		Unit.setMap(battleField);
		System.gc();
		sleep(50L);
	}
}
