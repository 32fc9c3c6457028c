/*
 * Covers the run from launch through to play: the sound question, the settings record written to
 * the record store, and pause and resume. Driver.start begins at the logos, while newGame goes
 * straight into play. The record store reads check what the game wrote out, not only its fields in
 * memory.
 */
package talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class StartupTest extends GameCase {

	@Test
	public void logosLeadToTheTitleAndTheSettingsRecordIsWritten() throws Exception {
		d = Driver.start();
		d.waitForText("是否要打开声音？");
		// Record 1 of the talradex03 store is already written while the sound question shows. Byte
		// 0 holds 15 and byte 1 holds 7, labelled in the asserts as the marker and the config
		// length.
		byte[] settings = RecordStore.openRecordStore("talradex03", false).getRecord(1);
		assertEquals("settings marker", 15, settings[0]);
		assertEquals("config length", 7, settings[1]);
		d.press(Driver.FIRE);
		d.waitFor("the intro to end", () -> ((Number) Driver.get(d.scene(), "state")).intValue() == 2);
		assertTrue((Boolean) d.callStatic("unnamed.FrameTimer", "isMusicEnabled"));
	}

	@Test
	public void answeringNoToTheSoundQuestionTurnsTheMusicOffAndSavesIt() throws Exception {
		d = Driver.start();
		d.waitForText("是否要打开声音？");
		d.press(Driver.RIGHT_SOFT);
		d.waitFor("the box to close", () -> d.popup() == null);
		assertFalse((Boolean) d.callStatic("unnamed.FrameTimer", "isMusicEnabled"));
		byte[] settings = RecordStore.openRecordStore("talradex03", false).getRecord(1);
		// Answering no leaves the low bit of the stored config[0] at 0. That byte is at offset 2
		// of the record, after the marker and length.
		assertEquals("music bit of config[0]", 0, settings[2] & 1);
	}

	@Test
	public void pauseAndResumeAskForAnyKey() throws Exception {
		d = Driver.newGame();
		MIDletBridge.getMIDletAccess(d.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(d.midlet).startApp();
		// Pausing and resuming should raise the prompt. 200 ms later it must still be up, since
		// only a key clears it.
		d.waitFor("the resume prompt", () -> (Boolean) d.get("unnamed.GameScreen", "showResumePrompt"));
		Thread.sleep(200);
		assertTrue("the prompt stays until a key", (Boolean) d.get("unnamed.GameScreen", "showResumePrompt"));
		d.press(Driver.FIRE);
		d.waitFor("the game to go on", () -> !(Boolean) d.get("unnamed.GameScreen", "showResumePrompt"));
	}
}
