/*
 * Drives the in-game main menu through key presses and checks the results by reading game fields
 * reflectively. It covers item use and equipping, the role screen, skill upgrades, the world map,
 * saving and loading, and the sound switch. Each test starts its own run in d. Helpers such as
 * takeSwords, useOnTheHero and slot assume the hero or cursor is where the previous step left it,
 * so the order of calls matters. The inventory is read as an array indexed by item id, with each
 * value the count held.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest extends GameCase {

	/**
	 * Reads the game's deckIds array. The tests expect slot 1 to hold 37 once the first sword is
	 * equipped, and 0 after it is taken off.
	 */
	private byte[] deck() throws Exception {
		return (byte[]) Driver.get(d.game(), "deckIds");
	}

	/** Opens the two sword chests north of the corridor, at columns 10 and 11. */
	private void takeSwords() throws Exception {
		// Column 10 puts the first chest directly above the hero. The second is reached by one
		// step right, so the two opens must stay in this order.
		d.corridor(10);
		d.open(Driver.UP, "你获得铁剑1个");
		d.walk(Driver.RIGHT, 1);
		d.open(Driver.UP, "你获得青锋剑1个");
	}

	/** Picks the item under the cursor for the hero and closes what the game says back. */
	private void useOnTheHero(String says) throws Exception {
		// The first FIRE opens the target choice and the second picks its first entry, the hero.
		// The last FIRE dismisses the message and returns to the item list, so the next call
		// starts from the same cursor.
		d.press(Driver.FIRE);
		d.waitForPopup("ChoiceMenu");
		d.press(Driver.FIRE);
		d.waitForText(says);
		d.press(Driver.FIRE);
		d.waitForPopup("ItemMenu");
	}

	@Test
	public void itemsAreUsedAndEquippedButNotAboveTheHerosLevel() throws Exception {
		d = Driver.newGame();
		// The left chest adds three of item 1 before the swords, so using item 1 once takes its
		// count from 3 to 2.
		d.open(Driver.LEFT, "你获得金疮药3个");
		takeSwords();
		d.mainMenu(0);
		d.waitForPopup("ItemMenu");
		d.press(Driver.DOWN);
		useOnTheHero("王越的HP已恢复");
		assertEquals(2, d.inventory()[1]);

		// RIGHT moves to item 18, of which the hero holds one. Using it empties that entry, and
		// the popup's selection falls back to 0 instead of pointing at the gone item.
		d.press(Driver.RIGHT);
		useOnTheHero("已恢复");
		assertEquals(0, d.inventory()[18]);
		assertEquals("the used-up last item is no longer selected", 0, ((Number) Driver.call(d.popup(), "getSelectedItemId")).intValue());

		// UP, RIGHT, DOWN bring the cursor to the first sword. Equipping moves it from the
		// inventory into deck slot 1, so its count drops from 1 to 0.
		d.press(Driver.UP, Driver.RIGHT, Driver.DOWN);
		useOnTheHero("王越已经装备了铁剑");
		assertEquals(37, deck()[1]);
		assertEquals(0, d.inventory()[37]);

		// The cursor now rests on the second sword, which the game refuses for the hero's level.
		// Deck slot 1 keeps 37 and item 38 stays at 1.
		useOnTheHero("王越还不能装备青锋剑");
		assertEquals(37, deck()[1]);
		assertEquals(1, d.inventory()[38]);
	}

	@Test
	public void theRoleScreenEquipsAndTakesOffAWeapon() throws Exception {
		d = Driver.newGame();
		takeSwords();
		// Attack is read before the sword goes on, so the +8 and the later return are both
		// measured against the hero's own base value.
		int attack = ((Number) Driver.call(d.hero(), "getAtk")).intValue();
		d.mainMenu(1);
		d.waitForPopup("RoleScene");
		d.press(Driver.DOWN, Driver.FIRE);
		d.waitForPopup("ItemMenu");
		d.press(Driver.DOWN, Driver.FIRE);
		d.waitForText("王越已经装备了铁剑");
		d.press(Driver.FIRE);
		d.waitForPopup("RoleScene");
		assertEquals(37, deck()[1]);
		assertEquals(attack + 8, ((Number) Driver.call(d.hero(), "getAtk")).intValue());

		// FIRE on the equipped row opens a choice whose second entry takes the weapon off, putting
		// 37 back in the inventory and deck slot 1 back to 0.
		d.press(Driver.FIRE);
		d.waitForPopup("ChoiceMenu");
		d.press(Driver.DOWN, Driver.FIRE);
		d.waitForPopup("RoleScene");
		assertEquals(0, deck()[1]);
		assertEquals(1, d.inventory()[37]);
		assertEquals(attack, ((Number) Driver.call(d.hero(), "getAtk")).intValue());
	}

	@Test
	public void skillsUpgradeWithStonesButNotTheBasicAttack() throws Exception {
		d = Driver.newGame();
		// The second hero waits below column 6. He joins first so the skill menu has another
		// hero's row to test.
		d.corridor(6);
		d.talk(Driver.DOWN, "我与你同行");
		d.press(Driver.FIRE);
		d.waitForText("童渊加入了队伍！");
		d.press(Driver.FIRE);
		d.waitForNoPopup();
		d.mainMenu(2);
		d.waitForPopup("SkillMenu");
		d.press(Driver.DOWN, Driver.FIRE);
		d.waitForText("普通攻击不能升级");
		d.press(Driver.FIRE);
		d.waitForPopup("SkillMenu");

		// With no stones in stock, the upgrade asks for 10 and then reports that all 10 are still
		// missing.
		d.press(Driver.DOWN, Driver.FIRE);
		d.waitForText("升级技能需要10个玄冥石");
		d.press(Driver.FIRE);
		d.waitForText("玄冥石数量不足!仍需要10个");
		d.press(Driver.FIRE);
		d.waitForPopup("SkillMenu");

		// After RIGHT and FIRE on the other hero's name row and a short wait, the popup must still
		// be the SkillMenu. Two right soft presses then close it back to the field.
		d.press(Driver.RIGHT, Driver.FIRE);
		Thread.sleep(300);
		assertEquals("another hero's name row answers nothing", "unnamed.SkillMenu", d.popup().getClass().getName());
		d.press(Driver.RIGHT_SOFT, Driver.RIGHT_SOFT);
		d.waitForNoPopup();

		// Four steps right from column 6 reach a chest with 10 stones, exactly the price. After
		// the upgrade, skill 1 is at level 2 and item 88 is back at 0.
		d.walk(Driver.RIGHT, 4);
		d.open(Driver.DOWN, "你获得玄冥石10个");
		d.mainMenu(2);
		d.waitForPopup("SkillMenu");
		d.press(Driver.DOWN, Driver.DOWN, Driver.FIRE);
		d.waitForText("升级技能需要10个玄冥石");
		d.press(Driver.FIRE);
		d.waitForText("现在技能等级为2");
		assertEquals(2, ((byte[]) Driver.get(d.hero(), "skillLevels"))[1]);
		assertEquals(0, d.inventory()[88]);
	}

	@Test
	public void theWorldMapOpensAndLeadsBackToTheSameTile() throws Exception {
		d = Driver.newGame();
		d.corridor(6);
		d.mainMenu(4);
		// The world map counts as an active effect with no popup. Right soft ends it, and the hero
		// must be back on his tile at column 6, row 33.
		d.waitFor("the world map", () -> (Boolean) Driver.get(d.game(), "effectActive") && d.popup() == null);
		d.press(Driver.RIGHT_SOFT);
		d.waitFor("the field", () -> !(Boolean) Driver.get(d.game(), "effectActive"));
		d.waitForMap();
		assertEquals(6, d.heroInt("col"));
		assertEquals(33, d.heroInt("row"));
	}

	/** Main menu, 系统, then 游戏存档 (0) or 游戏加载 (1), then the first slot. */
	private void slot(int saveOrLoad) throws Exception {
		d.mainMenu(5);
		d.waitForPopup("ChoiceMenu");
		// DOWN selects the load entry. Both paths then confirm the first slot with FIRE.
		if (saveOrLoad == 1) {
			d.press(Driver.DOWN);
		}
		d.press(Driver.FIRE);
		d.waitForPopup("ChoiceMenu");
		d.press(Driver.FIRE);
	}

	private void closeMainMenu() throws Exception {
		d.waitForPopup("MainMenuScene");
		d.press(Driver.RIGHT_SOFT);
		d.waitForNoPopup();
	}

	@Test
	public void aSavedGameIsLoadedInGameAndFromTheTitleButAnEmptySlotIsNot() throws Exception {
		d = Driver.newGame();
		slot(0);
		d.waitForText("记录已经保存!");
		d.press(Driver.FIRE);
		closeMainMenu();
		// Once a save exists, the test expects FrameTimer.config[1] to read 1.
		assertEquals(1, ((byte[]) d.get("unnamed.FrameTimer", "config"))[1]);

		// Saving again into the filled slot asks to overwrite. Right soft declines, so the slot
		// keeps the game saved without the potions.
		slot(0);
		d.waitForText("你确定要覆盖原来的记录吗?");
		d.press(Driver.RIGHT_SOFT);
		closeMainMenu();

		// The potions are taken after the save. The load is proven when item 1 drops from 3 back
		// to 0.
		d.open(Driver.LEFT, "你获得金疮药3个");
		slot(1);
		d.waitFor("the saved game", () -> d.game() != null && d.hero() != null && d.inventory()[1] == 0);
		d.waitForMap();

		// Quits to the title and tries the second slot, which is empty, so the scene must not
		// become FrameTimer. The first slot then loads the save, with currentKind 0 and no
		// potions.
		d.mainMenu(6);
		d.waitForText("你确定要退出游戏吗？");
		d.press(Driver.FIRE);
		d.waitForTitleMenu();
		d.press(Driver.FIRE);
		d.waitForPopup("ChoiceMenu");
		d.press(Driver.DOWN, Driver.FIRE);
		Thread.sleep(300);
		assertFalse("an empty slot loads nothing", d.scene().getClass().getName().equals("unnamed.FrameTimer"));
		d.press(Driver.FIRE);
		d.waitForPopup("ChoiceMenu");
		d.press(Driver.FIRE);
		d.waitForMap();
		assertEquals(0, ((Number) d.get("unnamed.FrameTimer", "currentKind")).intValue());
		assertEquals(0, d.inventory()[1]);
	}

	@Test
	public void theSystemMenuTurnsTheSoundOn() throws Exception {
		d = Driver.newGame();
		// Music is off at the start of this run. The system menu's third entry turns it on, which
		// sets the low bit of config[0].
		assertFalse((Boolean) d.callStatic("unnamed.FrameTimer", "isMusicEnabled"));
		d.mainMenu(5);
		d.waitForPopup("ChoiceMenu");
		d.press(Driver.DOWN, Driver.DOWN, Driver.FIRE);
		d.waitFor("the sound on", () -> (Boolean) d.callStatic("unnamed.FrameTimer", "isMusicEnabled"));
		assertTrue(((byte[]) d.get("unnamed.FrameTimer", "config"))[0] % 2 == 1);
	}
}
