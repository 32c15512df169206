/*
 * Callback that BackgroundBuilder invokes once, after a build succeeds.
 */
package app.display;

public interface BuildListener {

    public abstract void complete();
}
