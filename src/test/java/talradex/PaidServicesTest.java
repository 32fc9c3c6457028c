/*
 * Checks the SMS-paid services reached through the menus. With SmsOrder.sendSucceeds left false,
 * take reports no send, so each order ends in the failure text and the game state is unchanged.
 * With sendSucceeds set, the gold order adds 20000. Each test reaches the order dialog, then sends
 * it through sendTheOrder.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaidServicesTest extends GameCase {

	/** Answers the order question with the left soft key, the only key that sends. */
	private void sendTheOrder(String service) throws Exception {
		d.waitForText(service);
		d.press(Driver.LEFT_SOFT);
	}

	@Test
	public void theServiceMenuShowsTheOrderThenTheRefusalAndChangesNothing() throws Exception {
		d = Driver.newGame();
		// The flags are cloned so the final compare checks against the old values and not the same
		// live array.
		byte[] flags = ((byte[]) Driver.get(d.game(), "flags")).clone();
		d.press(Driver.RIGHT_SOFT);
		d.waitForPopup("ChoiceMenu");
		d.press(Driver.DOWN, Driver.FIRE);
		d.waitForText("服务13");
		d.assertWithinScreen(d.popup());
		sendTheOrder("服务13");
		d.waitForText("短信发送失败");
		d.press(Driver.RIGHT_SOFT);
		d.waitForPopup("ChoiceMenu");
		d.press(Driver.RIGHT_SOFT);
		d.waitForNoPopup();
		// Money at 0, hero stage at 1 and unchanged flags show that the refused order granted
		// nothing.
		assertEquals(0, d.inventory()[0]);
		assertEquals(1, ((Number) Driver.get(d.hero(), "stage")).intValue());
		assertTrue(java.util.Arrays.equals(flags, (byte[]) Driver.get(d.game(), "flags")));
	}

	@Test
	public void aPaidOrderOf20000GoldAddsItToTheMoney() throws Exception {
		d = Driver.newGame();
		// With sendSucceeds set, SmsOrder.take returns 0, and the order reports the service
		// opened.
		d.setStatic("unnamed.SmsOrder", "sendSucceeds", true);
		d.press(Driver.RIGHT_SOFT);
		d.waitForPopup("ChoiceMenu");
		d.press(Driver.DOWN, Driver.FIRE);
		sendTheOrder("服务13");
		d.waitForText("服务13已开通");
		assertEquals(20000, d.inventory()[0]);
	}

	@Test
	public void thePaidVictoryInABattleIsRefusedAndTheFightGoesOn() throws Exception {
		d = Driver.newGame();
		d.toMapTwo();
		// The paid victory is offered from the battle's menu. After the refusal, the fight still
		// has playerCount 1 and stays ready.
		d.talk(Driver.RIGHT, "哪里走");
		d.press(Driver.FIRE);
		d.waitForPopup("WarMenu");
		d.press(Driver.RIGHT_SOFT);
		d.waitForPopup("ChoiceMenu");
		d.press(Driver.FIRE);
		sendTheOrder("服务25");
		d.waitForText("短信发送失败");
		d.press(Driver.RIGHT_SOFT);
		d.waitForPopup("ChoiceMenu");
		d.press(Driver.RIGHT_SOFT);
		d.waitForPopup("WarMenu");
		assertEquals(1, ((Number) Driver.get(d.game(), "playerCount")).intValue());
		assertTrue((Boolean) d.get("unnamed.FrameTimer", "ready"));
	}

	@Test
	public void theFerrymansPaidCrossingIsRefused() throws Exception {
		d = Driver.newGame();
		d.corridor(9);
		// The ferryman's crossing fails the same way, so the hero stays on map 1 at column 9.
		d.talk(Driver.DOWN, "服务31");
		d.press(Driver.LEFT_SOFT);
		d.waitForText("短信发送失败");
		d.press(Driver.RIGHT_SOFT);
		d.waitForNoPopup();
		assertEquals(1, d.mapId());
		assertEquals(9, d.heroInt("col"));
	}
}
