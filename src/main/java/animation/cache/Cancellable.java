/*
 * Lets work be stopped from another thread. cancel sets a volatile flag, and the working code
 * calls checkCancelled at safe points to abort with AbortException.
 */
package animation.cache;

import app.error.AbortException;

public abstract class Cancellable {

    volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }
    
    public void checkCancelled() {
        if (cancelled)
            throw rethrow(new AbortException());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
