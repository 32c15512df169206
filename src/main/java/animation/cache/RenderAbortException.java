package animation.cache;

/**
 * Checked signal that saving restored frames failed. applyLayout rethrows it instead of returning
 * false.
 */
public class RenderAbortException
extends Exception {
}
