package animation.cache;

/**
 * Signal that saving restored frames failed. applyLayout rethrows it instead of returning
 * false.
 */
public class RenderAbortException
extends RuntimeException {
}
