/*
 * Receives the select, cancel and confirm keys routed by Widget.dispatchKey.
 */
package unnamed;

public interface WidgetListener {

   void onConfirm(Widget widget);

   void onSelect(Widget widget);

   void onCancel(Widget widget);

}
