/*
 * The two directions a picker step can take, used by the picker listeners.
 */
package view.picker;

public enum StepDirection {
    INCREMENT,
    DECREMENT
}
