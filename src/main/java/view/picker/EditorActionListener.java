/*
 * Commits a NumberPicker's typed text when the keyboard's Done action fires.
 */
package view.picker;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.fk189.fkshow.view.user.NumberPicker.NumberPicker;

public class EditorActionListener implements TextView.OnEditorActionListener {
   
    NumberPicker picker;
    
    public EditorActionListener(NumberPicker picker) {
        this.picker = picker;
    }
    
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // 完成当前内容的编辑
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            int value = picker.getMin();
            try {
                value = Integer.parseInt(textView.getText().toString());
            } catch (Exception e) {
                // 输入无效时使用最小值
            }
            
            picker.setValue(value);
            // Returns false, which lets the default Done handling run, only when the picker now
            // holds exactly the parsed number. Otherwise, and for every other action, it returns
            // true to mark the event as consumed.
            if (picker.getValue() == value) {
                return false;
            }
        }
        
        return true;
    }
}
