/*
 * Plays whole battles through the Driver the way a player would: walking to an enemy, talking to
 * start the fight and picking commands on the battle wheel. Each test then checks popup texts and
 * game fields read by reflection. Every test starts a fresh game and waits for the expected popup
 * between key presses, so no press lands before the screen meant to take it.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends GameCase {
	/**
	 * Each value is the number of DOWN presses command makes before FIRE.
	 */
	private static final int ATTACK = 0, ITEMS = 1, SHOP = 2, ESCAPE = 3, DEFEND = 4;

	/** Talks to the bandit south of the corridor, which starts battle 1, and waits for the wheel. */
	private void fightTheBandit() throws Exception {
		d.corridor(7);
		d.talk(Driver.DOWN, "此路是我开");
		d.press(Driver.FIRE);
		d.waitForPopup("WarMenu");
	}

	/** Picks a command on the wheel: 攻 物 商 逃 防. */
	private void command(int index) throws Exception {
		// Waiting for the wheel first keeps the presses from landing on an earlier screen.
		d.waitForPopup("WarMenu");
		for (int i = 0; i < index; i++) {
			d.press(Driver.DOWN);
		}
		d.press(Driver.FIRE);
	}

	private boolean inBattle() throws Exception {
		// FrameTimer.ready is read as true while a battle runs.
		return (Boolean) d.get("unnamed.FrameTimer", "ready");
	}

	private int hp() throws Exception {
		return ((Number) Driver.get(d.hero(), "hp")).intValue();
	}

	@Test
	public void anAttackWinsWithExperienceMoneyALevelAndQuestProgress() throws Exception {
		d = Driver.newGame();
		d.corridor(5);
		d.open(Driver.DOWN, "请你击败两名山贼");
		d.walk(Driver.RIGHT, 2);
		d.talk(Driver.DOWN, "此路是我开");
		d.press(Driver.FIRE);
		command(ATTACK);
		d.waitForPopup("ChoiceMenu");
		d.press(Driver.FIRE);
		// FIRE on the ChoiceMenu takes its first row; the target cursor that follows has no popup,
		// so its FIRE waits until the popups are gone.
		d.waitFor("the target cursor", () -> d.popup() == null);
		d.press(Driver.FIRE);
		d.waitForText("战斗胜利");
		d.press(Driver.FIRE);
		d.waitForText("所有角色获得经验120点");
		assertTrue(d.popupText().indexOf("获得金钱奖励40G") >= 0);
		assertTrue(d.popupText().indexOf("已杀山贼数目1/2") >= 0);
		// Results come as a series of boxes, and up to five presses page on until the level-up
		// text shows.
		for (int i = 0; i < 5 && d.popupText() != null && d.popupText().indexOf("等级升到了") < 0; i++) {
			d.press(Driver.FIRE);
			Thread.sleep(300);
		}
		assertTrue(d.popupText().indexOf("王越的等级升到了4级") >= 0);
		d.press(Driver.FIRE);
		d.waitFor("the field", () -> !inBattle() && d.popup() == null);
		// inventory[0] is the money total, checked against the 40G reward.
		assertEquals(40, d.inventory()[0]);
		// stage must match the level 4 announced above.
		assertEquals(4, ((Number) Driver.get(d.hero(), "stage")).intValue());
		// itemSlots[2] must read 1 after this first of the two bandits.
		assertEquals(1, ((byte[]) Driver.get(d.game(), "itemSlots"))[2]);
	}

	@Test
	public void aSkillWithoutEnoughMpIsRefused() throws Exception {
		d = Driver.newGame();
		fightTheBandit();
		int mp = ((Number) Driver.get(d.hero(), "mp")).intValue();
		command(ATTACK);
		d.waitForPopup("ChoiceMenu");
		// DOWN then FIRE picks the second row, a skill the hero cannot pay for; mp is compared
		// before and after.
		d.press(Driver.DOWN, Driver.FIRE);
		d.waitForText("MP不足,不可施放技能");
		d.press(Driver.FIRE);
		d.waitForPopup("WarMenu");
		assertEquals(mp, ((Number) Driver.get(d.hero(), "mp")).intValue());
	}

	@Test
	public void medicineIsUsedInBattle() throws Exception {
		d = Driver.newGame();
		// The chest left of the start gives three medicines, so inventory[1] drops from 3 to 2
		// when one is used.
		d.open(Driver.LEFT, "你获得金疮药3个");
		fightTheBandit();
		command(ITEMS);
		d.waitForPopup("ItemMenu");
		d.press(Driver.DOWN, Driver.FIRE);
		d.waitFor("the ally cursor", () -> d.popup() == null);
		d.press(Driver.FIRE);
		d.waitFor("the medicine used", () -> d.inventory()[1] == 2);
		d.waitForPopup("WarMenu");
		assertTrue(inBattle());
	}

	@Test
	public void theBattleShopSellsMedicineOnly() throws Exception {
		d = Driver.newGame();
		fightTheBandit();
		command(SHOP);
		d.waitForPopup("ShopPanel");
		Object[][] lists = (Object[][]) Driver.get(d.popup(), "itemLists");
		// The first list in ShopPanel.itemLists must hold 15 entries.
		assertEquals("items 1 to 14 and 18", 15, lists[0].length);
		d.press(Driver.RIGHT_SOFT);
		d.waitForPopup("WarMenu");
	}

	@Test
	public void defendingEndsTheTurnTheEnemyStrikesAndDefendingHeals() throws Exception {
		d = Driver.newGame();
		fightTheBandit();
		int max = hp();
		command(DEFEND);
		d.waitFor("the bandit's blow", () -> hp() < max);
		d.waitForPopup("WarMenu");
		// Expected HP after one more defend is a twentieth of max added, capped at max; for
		// example, max 200 and hp 150 give 160.
		final int healed = Math.min(max, hp() + max / 20);
		command(DEFEND);
		d.waitFor("a twentieth of the hero's HP back", () -> hp() == healed);
	}

	@Test
	public void escapeWorksWhereAllowedAndNotWhereForbidden() throws Exception {
		d = Driver.newGame();
		fightTheBandit();
		// Escape can fail, so it is tried up to 30 times until the box says 成功.
		for (int i = 0; i < 30 && inBattle(); i++) {
			command(ESCAPE);
			d.waitFor("the outcome", () -> d.popupText() != null && d.popupText().indexOf("逃跑") >= 0);
			String said = d.popupText();
			d.press(Driver.FIRE);
			if (said.indexOf("成功") >= 0) {
				break;
			}
		}
		d.waitFor("the field", () -> !inBattle());
		d.waitForMap();
		// A successful escape leaves the hero on the corridor tile where the fight began, column
		// 7.
		assertEquals(7, d.heroInt("col"));

		// Five steps east from column 7 reach the door to map 2.
		d.walk(Driver.RIGHT, 5);
		d.waitFor("map 2", () -> d.mapId() == 2 && d.heroInt("col") == 2);
		d.waitForMap();
		d.talk(Driver.RIGHT, "哪里走");
		d.press(Driver.FIRE);
		command(ESCAPE);
		d.waitForText("该战斗不允许逃跑！");
		d.press(Driver.FIRE);
		Thread.sleep(300);
		// The refused escape must leave the battle running.
		assertTrue(inBattle());
	}

	@Test
	public void losingToTheDemonEndsTheGameAndTheUnpaidReviveIsRefused() throws Exception {
		d = Driver.newGame();
		d.toMapTwo();
		d.talk(Driver.UP, "受死吧");
		d.press(Driver.FIRE);
		d.waitForText("战斗失败");
		d.press(Driver.FIRE);
		d.waitFor("the closing words", () -> d.popup() == null);
		// Pressing on after the defeat texts reaches the box with 服务27, which RIGHT_SOFT turns
		// down before the reload notice.
		d.press(Driver.FIRE, Driver.FIRE);
		d.waitForText("服务27");
		d.press(Driver.RIGHT_SOFT);
		d.waitForText("请重新读取进度");
		d.press(Driver.FIRE);
		d.waitForTitleMenu();
	}
}
