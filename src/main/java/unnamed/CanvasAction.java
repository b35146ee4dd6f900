package unnamed;

/**
 * Marks the owner that the canvas paints and keys through (MainController). Nothing is called through this type.
 */
public interface CanvasAction {
}
