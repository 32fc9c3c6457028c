package talradex;

import org.junit.After;

/** A test that drives one run of the MIDlet and ends it afterwards. */
abstract class GameCase {
	protected Driver d;

	@After
	public void stop() throws Exception {
		// A test that throws before setting d leaves it null, so there is nothing to stop.
		if (d != null) {
			d.stop();
		}
	}
}
