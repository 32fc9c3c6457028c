package unnamed;

/**
 * customized node class for {@link Queue}.
 */
final class ListNode {

	/**
	 * the storage object.
	 */
	Object value;

	/**
	 * the next pointer.
	 */
	ListNode next;

	/**
	 * The queue argument is not used.
	 */
	ListNode(Queue q) {
	}
}
