/*
 * Shows a form for adding or editing a holiday: a name, a choice between holiday and workday, and
 * a month/day date. The constructor inflates the layout and, when it is given an existing
 * HolidayModel, preloads the form from it. The OK click validates the name and then calls the
 * listener set by setOkListener; the caller reads the result with buildHoliday. The holiday and
 * workday checkboxes and their text labels are kept mutually exclusive by setting one and clearing
 * the other. Back presses are reported through an optional BackListener.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.HolidayModel;
import com.fk189.fkshow.view.user.DatePicker;

import java.text.SimpleDateFormat;

public class HolidayEditDialog extends BaseDialog implements View.OnClickListener{

    /**
     * These listeners are static, so every instance of this class shares them, and the most recent
     * setter call from any instance is the one used.
     */
    private static DialogInterface.OnClickListener okListener;
    private static DialogInterface.OnClickListener cancelListener;
    /**
     * Passed to the listeners as their DialogInterface argument; it is a separate BaseDialog built
     * in the constructor, not this dialog.
     */
    private static BaseDialog dialogRef;

    private Context context;
    /**
     * Value 1 switches the title to the add text; any other value keeps the title from the layout.
     */
    private int mode = 0;

    private HolidayModel holiday;

    /**
     * True only while the constructor runs, so the checkbox click listeners ignore clicks during
     * setup.
     */
    private boolean initializing = false;

    private EditText nameEdit;
    private TextView errorText;

    private TextView okButton, cancelButton;

    private TextView titleText;
    private CheckBox workdayCheck, holidayCheck;
    private TextView workdayText, holidayText;
    private DatePicker datePicker;

    private BackListener callback;

    public HolidayEditDialog(Context context, int mode, HolidayModel holiday) {
        super(context);

        initializing = true;
        this.context = context;
        this.mode = mode;

        this.holiday = holiday;

        dialogRef = new BaseDialog(context);
        initViews();

        initializing = false;
    }

    /**
     * Returns false, focuses the name field and shows a warning when the trimmed name is empty or
     * longer than 64 characters. For example, a name of only spaces trims to empty and fails.
     */
    private boolean validateName(){

        String nameString = nameEdit.getText().toString().trim();

        if (nameString.isEmpty()){
            nameEdit.setFocusable(true);
            nameEdit.setFocusableInTouchMode(true);
            nameEdit.requestFocus();
            nameEdit.requestFocusFromTouch();

            errorText.setText(context.getString(R.string.holiday_edit_dialog_empty_warning));
            return false;
        }

        if (nameString.length() > 64){
            nameEdit.setFocusable(true);
            nameEdit.setFocusableInTouchMode(true);
            nameEdit.requestFocus();
            nameEdit.requestFocusFromTouch();

            errorText.setText(context.getString(R.string.holiday_edit_dialog_length_warning));
            return false;
        }

        return true;
    }

    private void initViews(){

        setContentView(R.layout.dialog_holiday_edit);

        titleText = (TextView)findViewById(R.id.dialog_title);

        nameEdit = (EditText)findViewById(R.id.he_name_edittext);
        errorText = (TextView)findViewById(R.id.he_error_message);

        cancelButton = (TextView)findViewById(R.id.dialog_cancel);
        okButton = (TextView)findViewById(R.id.dialog_ok);

        workdayCheck = (CheckBox)findViewById(R.id.he_workday_checkbox);
        workdayText = (TextView)findViewById(R.id.he_workday_textview);
        holidayCheck = (CheckBox)findViewById(R.id.he_holiday_checkbox);
        holidayText = (TextView)findViewById(R.id.he_holiday_textview);
        datePicker = (DatePicker)findViewById(R.id.he_date_picker);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        workdayCheck.setOnClickListener(workdayClickListener);
        holidayCheck.setOnClickListener(holidayClickListener);

        workdayText.setOnClickListener(this);
        holidayText.setOnClickListener(this);

        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        datePicker.setDateFormat(sdf);

        if (mode == 1){
            // add
            titleText.setText(context.getString(R.string.holiday_add));
        }

        // When preloading, type 1 checks the holiday box and any other type checks the workday
        // box.
        if (holiday != null){
            nameEdit.setText(holiday.getName());

            if (holiday.getType() == 1){
                holidayCheck.setChecked(true);
                workdayCheck.setChecked(false);
            }
            else{
                holidayCheck.setChecked(false);
                workdayCheck.setChecked(true);
            }

            // The model's month is 1-based and the picker's is 0-based, so month 3 is passed as 2;
            // buildHoliday adds the 1 back.
            datePicker.setDate(2021, holiday.getMonth() - 1, holiday.getDay());
        }

        datePicker.setShowYear(false);
    }

    /**
     * Dismisses only while the dialog is showing, so extra dismiss calls do nothing.
     */
    @Override
    public void dismiss() {
        if (isShowing())
            super.dismiss();
    }

    /**
     * Writes the form into the HolidayModel passed to the constructor, changing that same object.
     * With no such model, it writes into a new one whose ID is the current time in milliseconds as
     * a string. The name is only trimmed here; validation runs only on the OK click.
     */
    public HolidayModel buildHoliday(){

        HolidayModel model = new HolidayModel();

        if (holiday != null){
            model = holiday;
        }
        else{
            model.setID(System.currentTimeMillis() + "");
        }

        model.setName(nameEdit.getText().toString().trim());

        // Type 1 means the holiday box is checked; every other state stores 0.
        if (holidayCheck.isChecked()){
            model.setType((byte)1);
        }
        else{
            model.setType((byte)0);
        }

        // Converts the picker's 0-based month back to 1-based, so picker month 11 is stored as 12.
        model.setMonth((byte)(datePicker.getMonth() + 1));
        model.setDay((byte)datePicker.getDay());

        model.setIsUser(true);
        model.setOrderBy(1);

        return model;
    }

    public void setCallback(BackListener listener){
        callback = listener;
    }

    public void setOkListener(DialogInterface.OnClickListener listener){
        okListener = listener;
    }

    public void setCancelListener(DialogInterface.OnClickListener listener){
        cancelListener = listener;
    }

    /**
     * Notifies the BackListener after the default back handling has run.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (callback != null){
            callback.onBack();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            // An invalid name stops here without calling the listener. This method does not
            // dismiss the dialog on either path.
            case R.id.dialog_ok:{
                if (!validateName())
                    break;

                if (okListener != null){
                    okListener.onClick(dialogRef, 1);
                }
                break;
            }
            case R.id.dialog_cancel:{

                // The cancel listener is called only while the dialog is showing.
                if (isShowing() && cancelListener != null){
                    cancelListener.onClick(dialogRef, 1);
                }
                break;
            }
            // Tapping either text label acts like tapping its checkbox, leaving exactly one of the
            // two checked.
            case R.id.he_holiday_textview:{

                workdayCheck.setChecked(false);
                holidayCheck.setChecked(true);
                break;
            }
            case R.id.he_workday_textview:{
                workdayCheck.setChecked(true);
                holidayCheck.setChecked(false);
                break;
            }
        }
    }

    /**
     * Any back key-down notifies the BackListener before the default key handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (callback != null)
                callback.onBack();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Forces workday on and holiday off even when the tap would have unchecked the box, so a tap
     * never leaves both unchecked.
     */
    private View.OnClickListener workdayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (initializing)
                return;

            workdayCheck.setChecked(true);
            holidayCheck.setChecked(false);
        }
    };

    private View.OnClickListener holidayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (initializing)
                return;

            workdayCheck.setChecked(false);
            holidayCheck.setChecked(true);
        }
    };

    public interface BackListener{
        void onBack();
    }
}
