package view.picker;

public interface ValueChanging {

    /**
     * Receives a value's change from the old to the new value.
     */
    void onValueChange(int oldValue, int newValue);
}
