/*
 * Billing stand-in for the SMS payment service, which is not rebuilt here. It answers unpaid:
 * take() never reports a message sent, unless a test's own call sets sendSucceeds.
 */
package unnamed;

final class SmsOrder {
	static boolean sendSucceeds = false;
	byte messageCount = 1;
	byte baseCount = 1;
	String title;
	String detail;
	String successText;
	String failText;
	Receipt freeReceipt = new Receipt();

	static final class Receipt {
		String number;
		String content;
	}

	SmsOrder(byte itemId, GameScreen screen) {
		title = "服务" + itemId + "：";
		detail = "需发送" + messageCount + "条短信，";
		successText = "服务" + itemId + "已开通。";
		failText = "短信发送失败，服务" + itemId + "未开通。是否重试？";
	}

	byte take(byte itemId, byte count) {
		return sendSucceeds ? (byte) 0 : (byte) 1;
	}
}
