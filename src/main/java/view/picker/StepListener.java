/*
 * A callback for a picker step, which receives a value and the step's direction.
 */
package view.picker;

public interface StepListener {
   
    void onStep(int value, StepDirection direction);
}
