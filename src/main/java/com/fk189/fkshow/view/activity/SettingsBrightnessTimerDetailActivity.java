/*
 * Edits one brightness timer entry made of a time of day, to the second, and a brightness level on
 * a seek bar. bindContent starts with brightness 15, then, if the intent carries a "map" extra,
 * splits its TimeValue seconds into hour, minute and second and applies its BrightnessValue. Both
 * the title back controls and the back key put the total seconds and the brightness into an OK
 * result and finish. The caller therefore gets a result even when nothing was changed.
 */
package com.fk189.fkshow.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;

import com.fk189.fkshow.R;
import com.fk189.fkshow.view.user.TimePickerWithSecond;

import java.util.HashMap;
import java.util.Map;

public class SettingsBrightnessTimerDetailActivity extends BaseActivity implements View.OnClickListener {

    private TimePickerWithSecond timePicker;
    private SeekBar brightnessSeekBar;
    private TextView brightnessLabel;
    private TextView titleText;
    private TextView backButton;
    private ImageView backIcon;

    /**
     * Bound in bindListeners before bindContent runs, so the setProgress calls there also update
     * the label; fromUser is ignored.
     */
    private SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            brightnessLabel.setText(getString(R.string.brightness_desc) + progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_brightness_timer_detail);

        initViews();
        bindListeners();
        bindContent();
    }

    @Override
    public void onBackPressed() {}

    private void initViews() {
        titleText = findViewById(R.id.text_title);
        backButton = findViewById(R.id.text_back);
        backIcon = findViewById(R.id.image_back);
        timePicker = findViewById(R.id.timepicker);
        brightnessSeekBar = findViewById(R.id.seekbar_value);
        brightnessLabel = findViewById(R.id.text_value_change);
    }

    private void bindContent() {
        titleText.setText(getString(R.string.settings_brightness_timer_item_add_title));
        backButton.setVisibility(View.VISIBLE);
        backButton.setText(getString(R.string.settings_title));
        backIcon.setVisibility(View.VISIBLE);
        // These defaults remain for a new entry, when the intent has no map.
        brightnessSeekBar.setProgress(15);
        brightnessLabel.setText(getString(R.string.brightness_desc) + "15");
        Map map = (HashMap)getIntent().getSerializableExtra("map");

        if (map == null) {
            return;
        }

        // The raw map values are unboxed, so TimeValue must be an Integer and BrightnessValue a
        // Byte; a missing key or another boxed type makes the cast fail.
        int timeValue = (int)map.get("TimeValue");
        byte brightnessValue = (byte)map.get("BrightnessValue");

        int hour, minute, second;
        // For example, 45296 seconds gives hour 12 (12.58 floored), minute (45296 % 3600 = 2096) /
        // 60 = 34, and second 45296 - 43200 - 2040 = 56.
        hour = (int)Math.floor(timeValue / 3600.0);
        minute = (timeValue % 3600) / 60;
        second = timeValue - hour * 3600 - minute * 60;

        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        timePicker.setSecond(second);

        brightnessSeekBar.setProgress((int)brightnessValue);
        brightnessLabel.setText(getString(R.string.brightness_desc) + brightnessValue);
    }

    private void saveResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        int timeValue, brightnessValue;
        // This is the inverse of the split in bindContent: 12 * 3600 + 34 * 60 + 56 gives back
        // 45296.
        timeValue = timePicker.getHour() * 3600 + timePicker.getMinute() * 60 + timePicker.getSecond();
        brightnessValue = brightnessSeekBar.getProgress();
        bundle.putInt("TimeValue", timeValue);
        // Brightness is returned as an int, although it arrives as a byte.
        bundle.putInt("BrightnessValue", brightnessValue);
        intent.putExtras(bundle);
        // Only sets the result; the callers in onClick and onKeyDown finish the activity
        // afterwards.
        setResult(Activity.RESULT_OK, intent);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        brightnessSeekBar.setOnSeekBarChangeListener(progressListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.text_back:
            case R.id.image_back:
                saveResult();
                ActivityUtils.finishWithAnim(this);
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sets the result and finishes, as the title back does; onBackPressed is empty.
            saveResult();
            ActivityUtils.finishWithAnim(this);
        }
        return super.onKeyDown(keyCode, event);
    }
}
