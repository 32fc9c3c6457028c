/*
 * Billing stand-in for the SMS payment service, which is not rebuilt here: it keeps how many
 * messages of each order were sent, as the callers read them.
 */
package unnamed;

import java.util.Hashtable;

final class SmsSender {
	private static Hashtable sent = new Hashtable();

	static int countFor(int slot, byte baseCount) {
		return baseCount - sentFor(slot >> 1);
	}

	static int remainingAfter(byte itemId, byte messageCount) {
		return messageCount - sentFor(itemId);
	}

	static void record(int itemId, int count) {
		sent.put(new Integer(itemId), new Integer(count));
	}

	private static int sentFor(int itemId) {
		Integer count = (Integer) sent.get(new Integer(itemId));
		return count == null ? 0 : count.intValue();
	}
}
