/*
 * Collects two whole numbers in a titled dialog and exposes them through getFirstValue and
 * getSecondValue and their aliases getRows and getColumns. A TextWatcher on each field clamps the
 * value to 500 as the user types. The OK click checks that both fields are non-empty and at most
 * 1000 before calling the confirm listener. Cancel calls the cancel listener while the dialog is
 * showing, and back key presses go to an optional BackListener. The listeners are kept in static
 * fields, so all instances share them.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fk189.fkshow.R;

import app.util.StringUtils;

public class NumberInputDialog extends BaseDialog implements View.OnClickListener{

    private static DialogInterface.OnClickListener confirmListener;
    private static DialogInterface.OnClickListener cancelListener;
    /**
     * A separate BaseDialog passed to the listeners as their DialogInterface argument instead of
     * this dialog.
     */
    private static BaseDialog dialogRef;

    private String title;
    private TextView titleText;
    private EditText firstInput, secondInput;
    private TextView cancelButton, okButton;
    private TextView errorText;

    private BackListener callback;

    /**
     * Set while a watcher rewrites its own field. The afterTextChanged call that setText triggers
     * then returns at once instead of running the clamp again.
     */
    private boolean updating = false;

    public NumberInputDialog(Context context, String titleString) {
        super(context);

        title = titleString;

        dialogRef = new BaseDialog(context);

        initViews();
    }

    /**
     * Checks the first field and then the second, stopping at the first failure and showing its
     * warning. Each field is checked for being empty, then for being greater than 1000.
     */
    private boolean validateInputs(){
        if (StringUtils.isEmpty(firstInput.getText().toString().trim())){
            errorText.setText(context.getString(R.string.custom_distance_zero_warning));
            return false;
        }

        if (Integer.parseInt(firstInput.getText().toString().trim()) > 1000){
            errorText.setText(context.getString(R.string.custom_distance_maxvalue_warning));
            return false;
        }

        if (StringUtils.isEmpty(secondInput.getText().toString().trim())){
            errorText.setText(context.getString(R.string.custom_green_warning));
            return false;
        }

        if (Integer.parseInt(secondInput.getText().toString().trim()) > 1000){
            errorText.setText(context.getString(R.string.custom_green_maxvalue_warning));
            return false;
        }

        return true;
    }

    private void initViews(){

        setContentView(R.layout.dialog_number_input);

        titleText = (TextView)findViewById(R.id.dialog_title);
        titleText.setText(title);

        firstInput = (EditText)findViewById(R.id.dni_first_input);
        secondInput = (EditText)findViewById(R.id.dni_second_input);

        // Places the cursor after any text the layout preloaded into each field.
        firstInput.setSelection(firstInput.getText().toString().length());
        secondInput.setSelection(secondInput.getText().toString().length());

        cancelButton = (TextView)findViewById(R.id.dialog_cancel);
        okButton = (TextView)findViewById(R.id.dialog_ok);

        errorText = (TextView) findViewById(R.id.dni_error_message);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        firstInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (updating)
                    return;

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (updating)
                    return;

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (updating)
                    return;

                // Clamp example: typing 7, 5, 0 gives 7, then 75, then 750. The 750 is replaced by
                // 500, with the cursor at index 3, the end of that text.
                if (editable != null && editable.length() > 0){

                    int value = Integer.parseInt(editable.toString());

                    if (value > 500){

                        updating = true;

                        firstInput.setText("500");
                        firstInput.setSelection(3);

                        updating = false;
                    }
                }
            }
        });

        secondInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (updating)
                    return;

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (updating)
                    return;
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (updating)
                    return;

                // Same clamp as the first field: any value above 500 becomes 500.
                if (editable != null && editable.length() > 0){

                    int value = Integer.parseInt(editable.toString());

                    if (value > 500){

                        updating = true;

                        secondInput.setText("500");
                        secondInput.setSelection(3);

                        updating = false;
                    }
                }
            }
        });
    }

    /**
     * Dismisses only while the dialog is showing, so dismiss does nothing once the dialog is
     * hidden.
     */
    @Override
    public void dismiss() {
        if (isShowing())
            super.dismiss();
    }

    /**
     * Parses the trimmed text. An empty field makes Integer.parseInt throw NumberFormatException,
     * so read the value only after validateInputs has passed.
     */
    public int getSecondValue(){
        String strValue = secondInput.getText().toString().trim();

        return Integer.parseInt(strValue);
    }

    public int getFirstValue(){
        String strValue = firstInput.getText().toString().trim();

        return Integer.parseInt(strValue);
    }

    /**
     * Alias: rows come from the first field and columns from the second.
     */
    public int getRows(){
        return getFirstValue();
    }

    public int getColumns(){
        return getSecondValue();
    }

    public void setCallback(BackListener listener){
        this.callback = listener;
    }

    public void setCancelListener(DialogInterface.OnClickListener listener){
        cancelListener = listener;
    }

    public void setConfirmListener(DialogInterface.OnClickListener listener){
        confirmListener = listener;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            // Invalid input leaves the dialog open with its warning shown. On success the confirm
            // listener receives which value 1; this method does not dismiss the dialog.
            case R.id.dialog_ok:{

                if (!validateInputs())
                    break;

                if (confirmListener != null){
                    confirmListener.onClick(dialogRef, 1);
                }
                break;
            }
            case R.id.dialog_cancel:{

                if (isShowing() && cancelListener != null){

                    cancelListener.onClick(dialogRef, 1);
                }
                break;
            }
        }
    }

    /**
     * A back key-down notifies the BackListener, then falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (callback != null){
                callback.onBack();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public interface BackListener{
        void onBack();
    }
}
