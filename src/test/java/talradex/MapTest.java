package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MapTest {
	private Driver d;

	@After
	public void stop() throws Exception {
		if (d != null) {
			d.stop();
		}
	}

	private Object unit(int id) throws Exception {
		return d.callStatic("unnamed.Unit", "getUnit", id);
	}

	@Test
	public void walkingMovesTheHeroAndTheCameraAndWallsStopHim() throws Exception {
		d = Driver.newGame();
		d.corridor(9);
		assertEquals(9, d.heroInt("col"));
		assertEquals(33, d.heroInt("row"));
		assertTrue("the view follows the hero", ((Number) Driver.get(d.game(), "viewX")).intValue() > 0);
		d.face(Driver.UP);
		for (int i = 0; i < 3; i++) {
			d.press(Driver.UP);
		}
		assertEquals("the wall above stops him", 33, d.heroInt("row"));
	}

	@Test
	public void talkingToTheOldManTurnsHimAndShowsHisWords() throws Exception {
		d = Driver.newGame();
		assertEquals(1, ((Number) Driver.get(unit(10), "dir")).intValue());
		d.press(Driver.FIRE);
		d.waitForText("村长在下面等你");
		assertEquals("he faces the hero", 2, ((Number) Driver.get(unit(10), "dir")).intValue());
		d.press(Driver.FIRE);
		d.waitFor("the words to end", () -> d.popup() == null);
		assertEquals("he turns back", 1, ((Number) Driver.get(unit(10), "dir")).intValue());
	}

	@Test
	public void aYesNoQuestionAndAThreeWayChoiceSetStoryFlags() throws Exception {
		d = Driver.newGame();
		d.corridor(8);
		d.face(Driver.DOWN);
		d.press(Driver.FIRE);
		d.waitForText("你愿意帮助村子吗？");
		d.press(Driver.FIRE);
		d.waitForText("太好了");
		assertEquals(1, d.flag(10));
		d.press(Driver.FIRE);
		d.waitFor("the words to end", () -> d.popup() == null);
		d.press(Driver.FIRE);
		d.waitFor("the choice", () -> d.popup() != null && d.popup().getClass().getName().equals("unnamed.ChoiceMenu"));
		d.press(Driver.DOWN, Driver.FIRE);
		d.waitFor("the choice to close", () -> d.popup() == null);
		assertEquals("the second of three answers", 2, d.flag(11));
	}

	@Test
	public void theChestGivesItsItemsOnce() throws Exception {
		d = Driver.newGame();
		d.face(Driver.LEFT);
		d.press(Driver.FIRE);
		d.waitForText("你获得金疮药3个");
		d.press(Driver.FIRE);
		d.waitFor("the box to close", () -> d.popup() == null);
		assertEquals(3, d.inventory()[1]);
		d.press(Driver.FIRE);
		Thread.sleep(300);
		assertNull(d.popup());
		assertEquals(3, d.inventory()[1]);
	}

	@Test
	public void theShopRefusesWithoutMoneyAndBuysAndSells() throws Exception {
		d = Driver.newGame();
		d.face(Driver.UP);
		d.press(Driver.FIRE);
		d.waitForText("欢迎光临");
		d.press(Driver.FIRE);
		d.waitFor("buy or sell", () -> d.popup() != null && d.popup().getClass().getName().equals("unnamed.ChoiceMenu"));
		d.press(Driver.FIRE);
		d.waitFor("the shop", () -> d.popup() != null && d.popup().getClass().getName().equals("unnamed.ShopPanel"));
		d.press(Driver.DOWN, Driver.FIRE, Driver.FIRE);
		d.waitForText("金钱不足，无法购买！");
		d.press(Driver.FIRE);
		d.waitFor("the shop again", () -> d.popup() != null && d.popup().getClass().getName().equals("unnamed.ShopPanel"));
		d.press(Driver.RIGHT_SOFT);
		d.waitFor("the shop to close", () -> d.popup() == null);

		d.walk(Driver.DOWN, 1);
		d.walk(Driver.LEFT, 2);
		d.face(Driver.LEFT);
		d.press(Driver.FIRE);
		d.waitForText("你获得300G金钱");
		d.press(Driver.FIRE);
		assertEquals(300, d.inventory()[0]);
		d.walk(Driver.RIGHT, 2);
		d.walk(Driver.UP, 1);
		d.face(Driver.UP);

		d.press(Driver.FIRE);
		d.waitForText("欢迎光临");
		d.press(Driver.FIRE);
		d.waitFor("buy or sell", () -> d.popup() != null && d.popup().getClass().getName().equals("unnamed.ChoiceMenu"));
		d.press(Driver.FIRE);
		d.waitFor("the shop", () -> d.popup() != null && d.popup().getClass().getName().equals("unnamed.ShopPanel"));
		d.press(Driver.DOWN, Driver.FIRE, Driver.FIRE);
		d.waitFor("the purchase", () -> d.inventory()[1] == 1);
		assertEquals(280, d.inventory()[0]);
		d.press(Driver.RIGHT_SOFT);
		d.waitFor("the shop to close", () -> d.popup() == null);

		d.press(Driver.FIRE);
		d.waitForText("欢迎光临");
		d.press(Driver.FIRE);
		d.waitFor("buy or sell", () -> d.popup() != null && d.popup().getClass().getName().equals("unnamed.ChoiceMenu"));
		d.press(Driver.DOWN, Driver.FIRE);
		d.waitFor("the sale counter", () -> d.popup() != null && d.popup().getClass().getName().equals("unnamed.ShopPanel"));
		d.press(Driver.DOWN, Driver.FIRE, Driver.FIRE);
		d.waitFor("the sale", () -> d.inventory()[1] == 0);
		assertEquals("half the price of 金疮药", 290, d.inventory()[0]);
	}

	@Test
	public void theVillageHeadGivesAKillQuestThatShowsUnderQuests() throws Exception {
		d = Driver.newGame();
		d.corridor(5);
		d.face(Driver.DOWN);
		d.press(Driver.FIRE);
		d.waitForText("请你击败两名山贼");
		d.press(Driver.FIRE);
		d.waitFor("the words to end", () -> d.popup() == null);
		assertEquals(1, ((byte[]) Driver.get(d.game(), "hotbar"))[0]);
		d.press(Driver.LEFT_SOFT, Driver.DOWN, Driver.DOWN, Driver.DOWN, Driver.FIRE);
		d.waitFor("the quest list", () -> d.popup() != null && d.popup().getClass().getName().equals("unnamed.QuestScene"));
		d.press(Driver.FIRE);
		d.waitForText("击杀山贼0/2");
	}

	@Test
	public void theEastDoorLeadsToMapTwoAndItsDoorBack() throws Exception {
		d = Driver.newGame();
		d.corridor(12);
		d.waitFor("map 2", () -> ((Number) Driver.get(d.game(), "mapId")).intValue() == 2 && d.heroInt("col") == 2);
		d.waitForMap();
		assertEquals(5, d.heroInt("row"));
		d.walk(Driver.LEFT, 1);
		d.waitFor("map 1", () -> ((Number) Driver.get(d.game(), "mapId")).intValue() == 1 && d.heroInt("col") == 11);
		assertEquals(33, d.heroInt("row"));
	}

	@Test
	public void talkingToTheBanditStartsAFight() throws Exception {
		d = Driver.newGame();
		d.corridor(7);
		d.face(Driver.DOWN);
		d.press(Driver.FIRE);
		d.waitForText("此路是我开");
		d.press(Driver.FIRE);
		d.waitFor("the battle with one bandit", () -> (Boolean) d.get("unnamed.FrameTimer", "ready")
				&& ((Number) Driver.get(d.game(), "playerCount")).intValue() == 1);
	}

	@Test
	public void aHeroJoinsTheParty() throws Exception {
		d = Driver.newGame();
		d.corridor(6);
		d.face(Driver.DOWN);
		d.press(Driver.FIRE);
		d.waitForText("我与你同行");
		d.press(Driver.FIRE);
		d.waitFor("the party of two", () -> ((Number) Driver.get(d.game(), "unitCount")).intValue() == 2);
		assertEquals("童渊", Driver.get(((Object[]) d.get("unnamed.FrameTimer", "units"))[1], "name"));
	}
}
