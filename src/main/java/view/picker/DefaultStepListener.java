/*
 * A StepListener implementation whose onStep changes no state.
 */
package view.picker;

public class DefaultStepListener implements StepListener {
  
    @Override
    public void onStep(int newValue, StepDirection direction) {
        StepDirection increment = StepDirection.INCREMENT;
    }
}
