/*
 * Checks movement and field events on the first two maps: walls, talk, story flags, chests, the
 * shop, quests, doors, random fights, a scripted fight and a party join. Every test begins a new
 * game from the same start tile, so moves like corridor(n) and walk lead to fixed chests and
 * people. Results are read from game fields by reflection, and from unit objects fetched by id
 * through Unit.getUnit.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest extends GameCase {

	/**
	 * Looks a unit up by id through the static Unit.getUnit. Id 10 is the one the talk test drives
	 * from the start tile.
	 */
	private Object unit(int id) throws Exception {
		return d.callStatic("unnamed.Unit", "getUnit", id);
	}

	@Test
	public void walkingMovesTheHeroAndTheCameraAndWallsStopHim() throws Exception {
		d = Driver.newGame();
		d.corridor(9);
		assertEquals(9, d.heroInt("col"));
		assertEquals(33, d.heroInt("row"));
		// viewX above 0 at column 9 shows the camera scrolled along with the hero.
		assertTrue("the view follows the hero", ((Number) Driver.get(d.game(), "viewX")).intValue() > 0);
		// After face(UP), three UP presses must still leave the hero on row 33, since the wall
		// blocks each try.
		d.face(Driver.UP);
		for (int i = 0; i < 3; i++) {
			d.press(Driver.UP);
		}
		assertEquals("the wall above stops him", 33, d.heroInt("row"));
	}

	@Test
	public void talkingToTheOldManTurnsHimAndShowsHisWords() throws Exception {
		d = Driver.newGame();
		// The asserts take dir 1 as his resting facing and 2 as facing the hero. He returns to 1
		// once his words close.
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
		// Answering yes sets flag 10 to 1. The next talk gives a three-way choice, and one DOWN
		// picks the second answer, so flag 11 holds that answer's 1-based position, 2.
		d.talk(Driver.DOWN, "你愿意帮助村子吗？");
		d.press(Driver.FIRE);
		d.waitForText("太好了");
		assertEquals(1, d.flag(10));
		d.press(Driver.FIRE);
		d.waitFor("the words to end", () -> d.popup() == null);
		d.press(Driver.FIRE);
		d.waitForPopup("ChoiceMenu");
		d.press(Driver.DOWN, Driver.FIRE);
		d.waitFor("the choice to close", () -> d.popup() == null);
		assertEquals("the second of three answers", 2, d.flag(11));
	}

	@Test
	public void theChestGivesItsItemsOnce() throws Exception {
		d = Driver.newGame();
		d.open(Driver.LEFT, "你获得金疮药3个");
		assertEquals(3, d.inventory()[1]);
		// A second FIRE at the emptied chest must open no popup and leave the count at 3.
		d.press(Driver.FIRE);
		Thread.sleep(300);
		assertNull(d.popup());
		assertEquals(3, d.inventory()[1]);
	}

	/** Talks to the shop keeper north of the start and takes the buy (0) or sell (1) counter. */
	private void shop(int counter) throws Exception {
		d.talk(Driver.UP, "欢迎光临");
		d.press(Driver.FIRE);
		d.waitForPopup("ChoiceMenu");
		// The sell counter is one DOWN in the keeper's choice.
		if (counter == 1) {
			d.press(Driver.DOWN);
		}
		d.press(Driver.FIRE);
		d.waitForPopup("ShopPanel");
	}

	/** Picks the first goods and the first amount, one piece. */
	private void tradeOne() throws Exception {
		d.press(Driver.DOWN, Driver.FIRE, Driver.FIRE);
	}

	@Test
	public void theShopRefusesWithoutMoneyAndBuysAndSells() throws Exception {
		d = Driver.newGame();
		shop(0);
		tradeOne();
		d.waitForText("金钱不足，无法购买！");
		d.press(Driver.FIRE);
		d.waitForPopup("ShopPanel");
		d.press(Driver.RIGHT_SOFT);
		d.waitForNoPopup();

		// Down one and left two reach a chest with 300 gold. The steps back return the hero below
		// the keeper.
		d.walk(Driver.DOWN, 1);
		d.walk(Driver.LEFT, 2);
		d.open(Driver.LEFT, "你获得300G金钱");
		d.walk(Driver.RIGHT, 2);
		d.walk(Driver.UP, 1);

		shop(0);
		tradeOne();
		// Buying one of item 1 takes 20 of the 300, leaving 280. Selling it back pays half, 10,
		// giving 290.
		d.waitFor("the purchase", () -> d.inventory()[1] == 1);
		assertEquals(280, d.inventory()[0]);
		d.press(Driver.RIGHT_SOFT);
		d.waitForNoPopup();

		shop(1);
		tradeOne();
		d.waitFor("the sale", () -> d.inventory()[1] == 0);
		assertEquals("half the price of 金疮药", 290, d.inventory()[0]);
	}

	@Test
	public void theVillageHeadGivesAKillQuestThatShowsUnderQuests() throws Exception {
		d = Driver.newGame();
		d.corridor(5);
		d.open(Driver.DOWN, "请你击败两名山贼");
		// Taking the quest sets hotbar[0] to 1.
		assertEquals(1, ((byte[]) Driver.get(d.game(), "hotbar"))[0]);
		// Left soft opens the field menu, and three DOWNs with FIRE reach the quest screen. That
		// screen must fit on the display and be offset by ChoiceMenu's panel width and height.
		d.press(Driver.LEFT_SOFT, Driver.DOWN, Driver.DOWN, Driver.DOWN, Driver.FIRE);
		d.waitForPopup("QuestScene");
		d.assertWithinScreen(d.popup());
		assertEquals("the panel's width", d.get("unnamed.ChoiceMenu", "panelWidth"), Driver.get(d.popup(), "offsetX"));
		assertEquals("the panel's height", d.get("unnamed.ChoiceMenu", "panelHeight"), Driver.get(d.popup(), "offsetY"));
		d.press(Driver.FIRE);
		d.waitForText("击杀山贼0/2");
	}

	@Test
	public void theEastDoorLeadsToMapTwoAndItsDoorBack() throws Exception {
		d = Driver.newGame();
		// toMapTwo lands the hero on row 5. One step left goes through the door back to map 1, at
		// column 11, row 33.
		d.toMapTwo();
		assertEquals(5, d.heroInt("row"));
		d.walk(Driver.LEFT, 1);
		d.waitFor("map 1", () -> d.mapId() == 1 && d.heroInt("col") == 11);
		assertEquals(33, d.heroInt("row"));
	}

	@Test
	public void stepsOnMapTwoMeetRandomFights() throws Exception {
		d = Driver.newGame();
		d.toMapTwo();
		// A fight may already be drawn on the way down (loaded arms it, ready runs it).
		for (int i = 0; i < 2 && !(Boolean) d.get("unnamed.FrameTimer", "loaded") && !(Boolean) d.get("unnamed.FrameTimer", "ready"); i++) {
			d.walk(Driver.DOWN, 1);
		}
		// Up to 160 presses pace right twice, then left twice, keeping the hero on a short stretch
		// until a fight is ready. The test then waits for turnPhase 2 with ready still set.
		for (int step = 0; step < 160 && !(Boolean) d.get("unnamed.FrameTimer", "ready"); step++) {
			d.press(step % 4 < 2 ? Driver.RIGHT : Driver.LEFT);
		}
		d.waitFor("battle 2", () -> ((Number) Driver.get(d.game(), "turnPhase")).intValue() == 2
				&& (Boolean) d.get("unnamed.FrameTimer", "ready"));
	}

	@Test
	public void talkingToTheBanditStartsAFight() throws Exception {
		d = Driver.newGame();
		d.corridor(7);
		d.talk(Driver.DOWN, "此路是我开");
		d.press(Driver.FIRE);
		// A fight with one bandit shows as playerCount 1.
		d.waitFor("the battle with one bandit", () -> (Boolean) d.get("unnamed.FrameTimer", "ready")
				&& ((Number) Driver.get(d.game(), "playerCount")).intValue() == 1);
	}

	@Test
	public void aHeroJoinsTheParty() throws Exception {
		d = Driver.newGame();
		d.corridor(6);
		d.talk(Driver.DOWN, "我与你同行");
		d.press(Driver.FIRE);
		// unitCount reaching 2, with the second entry of FrameTimer.units named 童渊, shows the
		// join.
		d.waitFor("the party of two", () -> ((Number) Driver.get(d.game(), "unitCount")).intValue() == 2);
		assertEquals("童渊", Driver.get(((Object[]) d.get("unnamed.FrameTimer", "units"))[1], "name"));
	}
}
