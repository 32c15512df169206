package listener;

/**
 * Told by the colour picker which colour was picked for the request id it was opened with, or
 * that it closed without a pick.
 */
public interface ColorPickListener {
    void onColorChanged(int id, int color);

    default void onColorPickCancelled(int id) {
    }
}
