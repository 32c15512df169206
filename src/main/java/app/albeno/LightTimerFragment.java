/*
 * Shows and edits four timed brightness slots of the display model that comes from the host
 * SettingsBrightnessActivity. onCreateView inflates the layout once, binds each slot's row,
 * switch, time text and brightness text, and fills them from the model in refreshLightValues.
 * Tapping a row whose switch is on opens SettingsBrightnessTimerDetailActivity with that slot's
 * values under request code 0, 1, 2 or 4. onActivityResult writes the returned values into both
 * the row texts and the model. Switch changes recolor the row and set the slot's select flag, and
 * saveLightSettings writes the whole model back through DisplayDao.
 */
package app.albeno;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.view.activity.SettingsBrightnessActivity;
import com.fk189.fkshow.view.activity.SettingsBrightnessTimerDetailActivity;
import com.fk189.fkshow.view.user.SwitchView;

import app.db.DatabaseManager;
import app.db.DisplayDao;
import compat.ResourceUtils;
import app.base.BaseFragment;

import java.util.HashMap;
import java.util.Locale;

public class LightTimerFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Host activity, cast in onCreateView; it supplies the model and is the context for color
     * lookups and for opening the database.
     */
    private SettingsBrightnessActivity activity;
    /**
     * Kept across onCreateView calls so the views and their listeners are built only once per
     * fragment instance.
     */
    private View rootView;

    /**
     * The four slot rows; suffixes 1 to 4 line up with the switches, texts and the model's
     * numbered getters and setters.
     */
    private LinearLayout timerLayout1;
    private LinearLayout timerLayout2;
    private LinearLayout timerLayout3;
    private LinearLayout timerLayout4;
    private SwitchView lightSwitch1;
    private SwitchView lightSwitch2;
    private SwitchView lightSwitch3;
    private SwitchView lightSwitch4;
    private TextView timeText1;
    private TextView timeText2;
    private TextView timeText3;
    private TextView timeText4;
    private TextView brightnessText1;
    private TextView brightnessText2;
    private TextView brightnessText3;
    private TextView brightnessText4;

    /**
     * Edits are made on this object in memory and reach the database only when saveLightSettings
     * runs.
     */
    private DisplayModel displayModel;

    /**
     * Colors slot 1's row by its switch state and records the state in the model at once, so the
     * model matches the switch even if saveLightSettings is never called.
     */
    private SwitchView.CheckedChangeListener lightSwitchListener1 = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean checked) {
            // Both colors are looked up on every change; the row gets black_normal_color when
            // checked and background_color when not.
            int normalColor = ResourceUtils.getColor(activity, R.color.background_color);
            int selectedColor = ResourceUtils.getColor(activity, R.color.black_normal_color);

            if(checked)
                timerLayout1.setBackgroundColor(selectedColor);
            else
                timerLayout1.setBackgroundColor(normalColor);

            displayModel.setLightSelect1(checked);
        }
    };

    /**
     * Slot 2 counterpart of lightSwitchListener1, touching only timerLayout2 and the model's
     * select flag 2.
     */
    private SwitchView.CheckedChangeListener lightSwitchListener2 = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean checked) {
            int normalColor = ResourceUtils.getColor(activity, R.color.background_color);
            int selectedColor = ResourceUtils.getColor(activity, R.color.black_normal_color);

            if(checked)
                timerLayout2.setBackgroundColor(selectedColor);
            else
                timerLayout2.setBackgroundColor(normalColor);

            displayModel.setLightSelect2(checked);
        }
    };

    /**
     * Slot 3 counterpart, touching only timerLayout3 and the model's select flag 3.
     */
    private SwitchView.CheckedChangeListener lightSwitchListener3 = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean checked) {
            int normalColor = ResourceUtils.getColor(activity, R.color.background_color);
            int selectedColor = ResourceUtils.getColor(activity, R.color.black_normal_color);

            if(checked)
                timerLayout3.setBackgroundColor(selectedColor);
            else
                timerLayout3.setBackgroundColor(normalColor);

            displayModel.setLightSelect3(checked);
        }
    };

    /**
     * Slot 4 counterpart, touching only timerLayout4 and the model's select flag 4.
     */
    private SwitchView.CheckedChangeListener lightSwitchListener4 = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean checked) {
            int normalColor = ResourceUtils.getColor(activity, R.color.background_color);
            int selectedColor = ResourceUtils.getColor(activity, R.color.black_normal_color);

            if(checked)
                timerLayout4.setBackgroundColor(selectedColor);
            else
                timerLayout4.setBackgroundColor(normalColor);

            displayModel.setLightSelect4(checked);
        }
    };


    /**
     * Looks every view up through rootView, not through the parameter, so rootView must be
     * assigned before this runs, as onCreateView does.
     */
    private void bindViews(View view) {
        timerLayout1 = rootView.findViewById(R.id.timerLayout1);
        timerLayout2 = rootView.findViewById(R.id.timerLayout2);
        timerLayout3 = rootView.findViewById(R.id.timerLayout3);
        timerLayout4 = rootView.findViewById(R.id.timerLayout4);

        lightSwitch1 = rootView.findViewById(R.id.lightSwitch1);
        lightSwitch2 = rootView.findViewById(R.id.lightSwitch2);
        lightSwitch3 = rootView.findViewById(R.id.lightSwitch3);
        lightSwitch4 = rootView.findViewById(R.id.lightSwitch4);

        timeText1 = rootView.findViewById(R.id.timeText1);
        timeText2 = rootView.findViewById(R.id.timeText2);
        timeText3 = rootView.findViewById(R.id.timeText3);
        timeText4 = rootView.findViewById(R.id.timeText4);

        brightnessText1 = rootView.findViewById(R.id.brightnessText1);
        brightnessText2 = rootView.findViewById(R.id.brightnessText2);
        brightnessText3 = rootView.findViewById(R.id.brightnessText3);
        brightnessText4 = rootView.findViewById(R.id.brightnessText4);
    }

    /**
     * Copies the four slots from the model into the UI, formatting each stored second count as
     * zero-padded HH:MM:SS, then sets the four switches.
     */
    private void refreshLightValues() {
        int timeValue1 = displayModel.getLightTimeValue1();
        byte brightnessValue1 = displayModel.getLightValue1();
        // Worked example: 3725 seconds gives hour 1, minute (3725 % 3600) / 60 = 2, second 3725 -
        // 3600 - 120 = 5, shown as "01:02:05".
        int timeHour = (int) Math.floor(timeValue1 / 3600d);
        int timeMinute = (timeValue1 % 3600) / 60;
        int timeSecond = timeValue1 - timeHour * 3600 - timeMinute * 60;

        String timeHourStr = String.format(Locale.US, "%02d", timeHour);
        String timeMinuteStr = String.format(Locale.US, "%02d", timeMinute);
        String timeSecondStr = String.format(Locale.US, "%02d", timeSecond);

        timeText1.setText(timeHourStr + ":" + timeMinuteStr + ":" + timeSecondStr);
        // The brightness is a Java byte, so it prints as a signed decimal in the range -128 to
        // 127.
        brightnessText1.setText("" + brightnessValue1);

        int timeValue2 = displayModel.getLightTimeValue2();
        byte brightnessValue2 = displayModel.getLightValue2();
        timeHour = (int) Math.floor(timeValue2 / 3600d);
        timeMinute = (timeValue2 % 3600) / 60;
        timeSecond = timeValue2 - timeHour * 3600 - timeMinute * 60;

        timeHourStr = String.format(Locale.US, "%02d", timeHour);
        timeMinuteStr = String.format(Locale.US, "%02d", timeMinute);
        timeSecondStr = String.format(Locale.US, "%02d", timeSecond);

        timeText2.setText(timeHourStr + ":" + timeMinuteStr + ":" + timeSecondStr);
        brightnessText2.setText("" + brightnessValue2);

        int timeValue3 = displayModel.getLightTimeValue3();
        byte brightnessValue3 = displayModel.getLightValue3();
        timeHour = (int) Math.floor(timeValue3 / 3600d);
        timeMinute = (timeValue3 % 3600) / 60;
        timeSecond = timeValue3 - timeHour * 3600 - timeMinute * 60;

        timeHourStr = String.format(Locale.US, "%02d", timeHour);
        timeMinuteStr = String.format(Locale.US, "%02d", timeMinute);
        timeSecondStr = String.format(Locale.US, "%02d", timeSecond);

        timeText3.setText(timeHourStr + ":" + timeMinuteStr + ":" + timeSecondStr);
        brightnessText3.setText("" + brightnessValue3);

        int timeValue4 = displayModel.getLightTimeValue4();
        byte brightnessValue4 = displayModel.getLightValue4();
        timeHour = (int) Math.floor(timeValue4 / 3600d);
        timeMinute = (timeValue4 % 3600) / 60;
        timeSecond = timeValue4 - timeHour * 3600 - timeMinute * 60;

        timeHourStr = String.format(Locale.US, "%02d", timeHour);
        timeMinuteStr = String.format(Locale.US, "%02d", timeMinute);
        timeSecondStr = String.format(Locale.US, "%02d", timeSecond);

        timeText4.setText(timeHourStr + ":" + timeMinuteStr + ":" + timeSecondStr);
        brightnessText4.setText("" + brightnessValue4);


        // Switch states are set last, after every text is filled; the listeners attached in
        // bindListeners are already in place.
        lightSwitch1.setChecked(displayModel.getLightSelect1());
        lightSwitch2.setChecked(displayModel.getLightSelect2());
        lightSwitch3.setChecked(displayModel.getLightSelect3());
        lightSwitch4.setChecked(displayModel.getLightSelect4());
    }

    /**
     * All four rows share this fragment's onClick, which tells them apart by view id; each switch
     * gets its own slot listener.
     */
    private void bindListeners() {
        timerLayout1.setOnClickListener(this);
        timerLayout2.setOnClickListener(this);
        timerLayout3.setOnClickListener(this);
        timerLayout4.setOnClickListener(this);

        lightSwitch1.setOnCheckedChangeListener(lightSwitchListener1);
        lightSwitch2.setOnCheckedChangeListener(lightSwitchListener2);
        lightSwitch3.setOnCheckedChangeListener(lightSwitchListener3);
        lightSwitch4.setOnCheckedChangeListener(lightSwitchListener4);
    }


    /**
     * Receives the values chosen in the detail screen and applies them to the slot given by the
     * request code from onClick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled detail screen returns no data and leaves the slot as it was.
        if (data == null)
            return;

        Bundle bundle = data.getExtras();
        // Bundle.getInt returns 0 when a key is absent, so a result without these extras sets time
        // 0 and brightness 0.
        int timeValue = bundle.getInt("TimeValue");
        int brightnessValue = bundle.getInt("BrightnessValue");

        // Same split as in refreshLightValues, e.g. 59 seconds gives "00:00:59" and 7200 gives
        // "02:00:00".
        int second = timeValue;
        int hour = (int) Math.floor(second / 3600d);
        int minute = (second % 3600) / 60;
        int timeSecond = second - hour * 3600 - minute * 60;

        String hourStr = String.format(Locale.US, "%02d", hour);
        String minuteStr = String.format(Locale.US, "%02d", minute);
        String secondStr = String.format(Locale.US,"%02d", timeSecond);

        // Request codes must match those passed in onClick; the fourth slot uses 4 on both sides,
        // and any other code falls through with nothing changed.
        switch(requestCode) {
            case 0:
                timeText1.setText(hourStr + ":" + minuteStr + ":" + secondStr);
                brightnessText1.setText("" + brightnessValue);

                displayModel.setLightTimeValue1(timeValue);
                // The narrowing cast keeps only the low 8 bits of the returned int, while the text
                // view above shows the int as received.
                displayModel.setLightValue1((byte) brightnessValue);
                break;
            case 1:
                timeText2.setText(hourStr + ":" + minuteStr + ":" + secondStr);
                brightnessText2.setText("" + brightnessValue);

                displayModel.setLightTimeValue2(timeValue);
                displayModel.setLightValue2((byte) brightnessValue);
                break;
            case 2:
                timeText3.setText(hourStr + ":" + minuteStr + ":" + secondStr);
                brightnessText3.setText("" + brightnessValue);

                displayModel.setLightTimeValue3(timeValue);
                displayModel.setLightValue3((byte) brightnessValue);
                break;
            case 4:
                timeText4.setText(hourStr + ":" + minuteStr + ":" + secondStr);
                brightnessText4.setText("" + brightnessValue);

                displayModel.setLightTimeValue4(timeValue);
                displayModel.setLightValue4((byte) brightnessValue);
                break;
        }
    }


    /**
     * The first call inflates the layout and wires it; later calls reuse the cached rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup savedViewGroup, Bundle savedInstanceState) {
        if(rootView == null) {
            // The host must be a SettingsBrightnessActivity, otherwise this cast throws
            // ClassCastException.
            activity = (SettingsBrightnessActivity) getHostActivity();
            displayModel = activity.getDisplayModel();

            rootView = inflater.inflate(R.layout.fragment_display_brightness_timer,savedViewGroup,false);
            bindViews(rootView);
            bindListeners();
            refreshLightValues();
        } else {
            // A reused view may still be attached to the previous container; Android refuses to
            // add a view that already has a parent, so it is detached before being returned.
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null)
                p.removeView(rootView);
        }

        return rootView;
    }


    /**
     * Opens the detail screen for a tapped row; rows whose switch is off do nothing.
     */
    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.timerLayout1:
                if(lightSwitch1.isChecked()) {
                    // The current values go in a HashMap under "map", which is serializable; the
                    // detail screen's result comes back as separate int extras.
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("TimeValue", displayModel.getLightTimeValue1());
                    // getLightValue1 returns a byte, so this entry is stored boxed as a Byte, not
                    // an Integer.
                    dataMap.put("BrightnessValue", displayModel.getLightValue1());

                    Intent intent = new Intent();
                    intent.setClass(getHostActivity(), SettingsBrightnessTimerDetailActivity.class);
                    intent.putExtra("map", dataMap);
                    // Request code 0 selects case 0 in onActivityResult, so the result updates
                    // slot 1.
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.timerLayout2:
                if(lightSwitch2.isChecked()) {
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("TimeValue", displayModel.getLightTimeValue2());
                    dataMap.put("BrightnessValue", displayModel.getLightValue2());

                    Intent intent = new Intent();
                    intent.setClass(getHostActivity(), SettingsBrightnessTimerDetailActivity.class);
                    intent.putExtra("map", dataMap);
                    // Request code 1 routes the result to slot 2.
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.timerLayout3:
                if(lightSwitch3.isChecked()) {
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("TimeValue", displayModel.getLightTimeValue3());
                    dataMap.put("BrightnessValue", displayModel.getLightValue3());

                    Intent intent = new Intent();
                    intent.setClass(getHostActivity(), SettingsBrightnessTimerDetailActivity.class);
                    intent.putExtra("map", dataMap);
                    // Request code 2 routes the result to slot 3.
                    startActivityForResult(intent, 2);
                }
                break;
            case R.id.timerLayout4:
                if(lightSwitch4.isChecked()) {
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("TimeValue", displayModel.getLightTimeValue4());
                    dataMap.put("BrightnessValue", displayModel.getLightValue4());

                    Intent intent = new Intent();
                    intent.setClass(getHostActivity(), SettingsBrightnessTimerDetailActivity.class);
                    intent.putExtra("map", dataMap);
                    // Slot 4 uses request code 4, which must stay equal to the case 4 label in
                    // onActivityResult.
                    startActivityForResult(intent, 4);
                }
                break;
        }
    }


    /**
     * Persists the timer setup; it is public so the host can trigger the save, and it depends on
     * the views having been bound in onCreateView.
     */
    public void saveLightSettings() {
        // Marks the light setting as using the timed selection mode before the model is written.
        displayModel.setLightSelectMode(true);
        // Re-reads every switch so the stored flags match the screen even if a listener was
        // skipped.
        displayModel.setLightSelect1(lightSwitch1.isChecked());
        displayModel.setLightSelect2(lightSwitch2.isChecked());
        displayModel.setLightSelect3(lightSwitch3.isChecked());
        displayModel.setLightSelect4(lightSwitch4.isChecked());

        // The database must be initialised with a context before getDatabase is used, and it is
        // released right after the single update.
        DatabaseManager db = DatabaseManager.getInstance();
        db.init(activity);
        DisplayDao displayDao = new DisplayDao(db.getDatabase());

        displayDao.update(displayModel);
        db.release();
    }

}
