/*
 * Returns the CanvasListener scene for a given id byte.
 */
package unnamed;

public interface SceneFactory {
	CanvasListener createScene(byte id);
}
