/*
 * First-in, first-out queue over singly linked ListNode cells; push appends at the tail, pop takes
 * from the head and returns null when empty.
 */
package unnamed;

public final class Queue {

   public int size = 0;

   private ListNode head = null;

   private ListNode tail = null;

   public final void push(Object value) {
      ListNode node = new ListNode(this);

      node.value = value;
      node.next = null;

      // With one element only head is set; tail is set and linked on the second push.
      if (this.size == 0) {
         this.head = node;
      } else if (this.size == 1) {
         this.tail = node;

         this.head.next = this.tail;
      } else {
         this.tail.next = node;
         this.tail = node;
      }

      this.size++;
   }

   public final Object pop() {
      if (this.size == 0) {
         return null;
      }

      Object value = this.head.value;

      this.head = this.head.next;

      this.size--;

      return value;
   }

}
