/*
 * A ValueChanging implementation that ignores every value change.
 */
package view.picker;

public class EmptyValueListener implements ValueChanging {
   
    @Override
    public void onValueChange(int oldValue, int newValue) {
        // do nothing
    }
}
