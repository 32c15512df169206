/*
 * A click handler bound at construction to one NumberPicker and one StepDirection. Each click
 * forwards to the picker's increment or decrement method, depending on that direction.
 */
package view.picker;

import android.view.View;

import com.fk189.fkshow.view.user.NumberPicker.NumberPicker;

public class StepClickListener implements View.OnClickListener {
    
    NumberPicker picker;
    
    StepDirection direction;
   
    public StepClickListener(NumberPicker picker, StepDirection direction) {
        this.picker = picker;
        this.direction = direction;
    }
    
    @Override
    public void onClick(View view) {
        switch (direction) {
            // 加1
            case INCREMENT:
                picker.increment();
                break;
            // 减1    
            case DECREMENT:
                picker.decrement();
                break;
        }
    }
    
}
