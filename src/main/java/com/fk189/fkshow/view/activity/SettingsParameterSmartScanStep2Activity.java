/*
 * Runs the second smart-scan step for a model handed over by step one: two checkboxes used as a
 * pair, a status switch and a data polarity row. Picking a checkbox sends the matching command
 * through SendActivity under request 29. The send sets COMStatus, any answer to request 29 clears
 * it, and while it is set the poller and most controls do nothing. With the switch on, a handler
 * runnable fires every 4 seconds, flips the selection and sends the other command, so the two
 * commands alternate. Next passes the model to step three, confirm and the hardware back key
 * return it to step one with returnType 1, and the title back returns 2.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;
import com.fk189.fkshow.model.ItemModel;
import com.fk189.fkshow.model.UISmartStepModel;
import com.fk189.fkshow.view.user.SwitchView;
import R.SmartStepConfig;

import java.util.HashMap;
import java.util.Map;

public class SettingsParameterSmartScanStep2Activity extends BaseActivity implements View.OnClickListener {
    private TextView titleText;
    private TextView actionText;
    private ImageView actionIcon;
    private LinearLayout checkRow;
    private CheckBox radioOne;
    private TextView radioOneLabel;
    private CheckBox radioTwo;
    private TextView radioTwoLabel;
    private SwitchView statusSwitch;
    private LinearLayout polarityRow;
    private TextView polarityText;
    private LinearLayout confirmRow;
    private LinearLayout nextButton;
    private LinearLayout backButton;

    private UISmartStepModel smartModel = null;
    /**
     * Zero means no usable polarity, which blocks Next. updateView sets it to DataPolarity+1,
     * while the selector sets it to the raw item value 0 to 2.
     */
    private int polarityIndex = 0;

    Handler handler = new Handler();
    /**
     * Kept false while updateView sets the widgets, so any listener call triggered by that early
     * return does nothing.
     */
    private boolean listening = false;
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only when no send is pending; otherwise this tick is skipped and retried 4
            // seconds later. With radio one selected, a tick selects two and sends on, and the
            // next tick after the answer selects one and sends off.
            if (smartModel.COMStatus == false) {
                smartModel.COMStatus = true;
                if (smartModel.SelectRadioButton2 == 0) {
                    selectRadioTwo();
                    sendStatusOn();
                }
                else {
                    selectRadioOne();
                    sendStatusOff();
                }
            }
            // Reschedules itself on every run, so only removeCallbacks in setPolling ends the
            // chain.
            handler.postDelayed(this, 4000);
        }
    };

    /**
     * The first run comes 4 seconds after enabling, not immediately.
     */
    private void setPolling(boolean bStatus) {
        if (bStatus) {
            handler.postDelayed(pollRunnable, 4000);
        } else {
            handler.removeCallbacks(pollRunnable);
        }
    }

    /**
     * Keeps the pair mutually exclusive and records 0 in SelectRadioButton2; selectRadioTwo
     * records 1.
     */
    private void selectRadioOne() {
        radioTwo.setChecked(false);
        radioOne.setChecked(true);
        smartModel.SelectRadioButton2 = 0;
    }

    private void selectRadioTwo() {
        radioOne.setChecked(false);
        radioTwo.setChecked(true);
        smartModel.SelectRadioButton2 = 1;
    }

    private SwitchView.OnCheckedChangeListener switchListener = new SwitchView.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (listening == false) {
                return;
            }
            // Stores the switch state in the model and starts or stops polling to match it.
            smartModel.CbxStatus2 = isChecked;
            setPolling(isChecked);
        }
    };

    private View.OnClickListener radioOneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listening == false) {
                return;
            }
            // While a send is pending the tap sends nothing. If the model says two is selected,
            // the pair is reset to two, undoing the toggle the click made.
            if (smartModel.COMStatus == true) {
                if (smartModel.SelectRadioButton2 == 1) {
                    selectRadioTwo();
                }
                return;
            }
            selectRadioOne();
            sendStatusOff();
        }
    };

    private View.OnClickListener radioTwoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listening == false) {
                return;
            }
            if (smartModel.COMStatus == true) {
                if (smartModel.SelectRadioButton2 == 0) {
                    selectRadioOne();
                }
                return;
            }
            selectRadioTwo();
            sendStatusOn();
        }
    };

    private void updateView() {
        if (smartModel == null) {
            return;
        }

        statusSwitch.setChecked(smartModel.CbxStatus2);

        // Any value other than 0 or 1 is shown as radio one, but the model keeps that value until
        // a selection changes it.
        if (smartModel.SelectRadioButton2 == 0) {
            radioOne.setChecked(true);
            radioTwo.setChecked(false);
        } else if (smartModel.SelectRadioButton2 == 1) {
            radioOne.setChecked(false);
            radioTwo.setChecked(true);
        } else {
            radioOne.setChecked(true);
            radioTwo.setChecked(false);
        }

        // For example, DataPolarity 0 gives polarityIndex 1 and reads resource item2. Items 1 to 3
        // correspond to selector values 0 to 2.
        polarityIndex = smartModel.DataPolarity + 1;
        String id = "settings_parameter_smart_scan_step2_status_item" + (polarityIndex + 1);
        int nId = getResources().getIdentifier(id, "string", getPackageName());

        String strPolarity = getString(nId);
        polarityText.setText(strPolarity);
    }

    /**
     * Marks a send pending before launching. Any answer to request 29 clears it.
     * Period 0 here and 1 in sendStatusOn is the only difference between the two commands.
     */
    private void sendStatusOff() {
        smartModel.COMStatus = true;

        SmartStepConfig config = new SmartStepConfig();
        config.timing.delay = 0;
        config.timing.period = 0;
        config.load(smartModel);

        Map<String, Object> map = new HashMap<>();
        map.put("CommandType", 82);
        map.put("Param1", config);
        map.put("CloseDelay", 1000);
        ActivityUtils.startActivityForResultNoAnim(this, SendActivity.class, map, 29);
    }

    private void sendStatusOn() {
        smartModel.COMStatus = true;

        SmartStepConfig config = new SmartStepConfig();
        config.timing.delay = 0;
        config.timing.period = 1;
        config.load(smartModel);

        Map<String, Object> map = new HashMap<>();
        map.put("CommandType", 82);
        map.put("Param1", config);
        map.put("CloseDelay", 1000);
        ActivityUtils.startActivityForResultNoAnim(this, SendActivity.class, map, 29);
    }

    /**
     * Re-sends whichever command the checkboxes currently show. This is used on opening and after
     * step three returns a model.
     */
    private void sendCurrentStatus() {
        if (radioOne.isChecked())
            sendStatusOff();
        else
            sendStatusOn();
    }

    private void bindViews() {
        titleText = (TextView) findViewById(com.fk189.fkshow.R.id.title_text);
        actionText = (TextView) findViewById(com.fk189.fkshow.R.id.title_back_text);
        actionIcon = (ImageView) findViewById(com.fk189.fkshow.R.id.title_back_icon);

        checkRow = (LinearLayout)findViewById(com.fk189.fkshow.R.id.smart_check_row_layout);
        radioOne = (CheckBox) findViewById(com.fk189.fkshow.R.id.smart_radio_one_check);
        radioOneLabel = (TextView) findViewById(com.fk189.fkshow.R.id.smart_radio_one_text);
        radioTwo = (CheckBox) findViewById(com.fk189.fkshow.R.id.smart_radio_two_check);
        radioTwoLabel = (TextView) findViewById(com.fk189.fkshow.R.id.smart_radio_two_text);

        statusSwitch = (SwitchView)findViewById(com.fk189.fkshow.R.id.smart_status_switch);

        polarityRow = (LinearLayout)findViewById(com.fk189.fkshow.R.id.smart_polarity_layout);
        polarityText = (TextView) findViewById(com.fk189.fkshow.R.id.smart_polarity_text);

        confirmRow = (LinearLayout)findViewById(com.fk189.fkshow.R.id.smart_confirm_layout);

        nextButton = (LinearLayout)findViewById(com.fk189.fkshow.R.id.smart_next_layout);
        backButton = (LinearLayout)findViewById(com.fk189.fkshow.R.id.smart_back_layout);
    }

    /**
     * Offers three polarity entries with values 0 to 2, preselecting the one whose name matches
     * the current label.
     */
    private void fillPolarityItems(Map<Integer, ItemModel> itemsStrList, Map<Integer, Boolean> selectedMap) {
        String strId;
        for (int i = 0; i < 3; ++i) {
            strId = "settings_parameter_smart_scan_step2_status_item" + (i+1);
            int nId = getResources().getIdentifier(strId, "string", getPackageName());

            ItemModel lineItem = new ItemModel();
            lineItem.setName(getString(nId));
            lineItem.setValue(i);
            itemsStrList.put(i, lineItem);

            if (polarityText.getText().equals(lineItem.getName()))
                selectedMap.put(i, true);
            else
                selectedMap.put(i, false);
        }
    }

    private void initTitleBar() {
        titleText.setText(getString(com.fk189.fkshow.R.string.title_smart_step2));
        actionText.setVisibility(View.VISIBLE);
        actionText.setText(getString(com.fk189.fkshow.R.string.title_display_parameters));
        actionIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Returns without the model. Step one reacts to returnType 2 by forwarding this intent to its
     * own caller and closing.
     */
    private void cancelAndReturn() {
        Intent intent = new Intent();
        intent.putExtra("returnType", 2);
        setResult(RESULT_OK, intent);
        ActivityUtils.finishWithAnim(this);
    }

    /**
     * Returns the edited model; step one replaces its model with it and redraws.
     */
    private void saveAndReturn() {
        Intent intent = new Intent();
        intent.putExtra("returnType", 1);
        intent.putExtra("SmartModel", smartModel);
        setResult(RESULT_OK, intent);
        ActivityUtils.finishWithAnim(this);
    }

    private void bindClickListeners() {
        actionText.setOnClickListener(this);
        actionIcon.setOnClickListener(this);
        polarityRow.setOnClickListener(this);
        confirmRow.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        statusSwitch.setOnCheckedChangeListener(switchListener);
        radioOne.setOnClickListener(radioOneListener);
        radioTwo.setOnClickListener(radioTwoListener);

        radioOneLabel.setOnClickListener(this);
        radioTwoLabel.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A failed or cancelled send still clears the pending flag so the controls respond again.
        // Other cancelled requests are ignored.
        if (resultCode != RESULT_OK) {
            if (requestCode == 29) {
                smartModel.COMStatus = false;
            }
            return;
        }

        switch (requestCode) {
            case 7:
                ItemModel findStatusModel = (ItemModel) data.getSerializableExtra("SelectedItem");
                polarityText.setText(findStatusModel.getName());
                polarityIndex = findStatusModel.getValue();
                // Item value v stores DataPolarity v-1. For example, value 2 stores 1, which
                // updateView later shows as item3. Value 0 also stores 0, but polarityIndex 0 then
                // blocks Next.
                if (findStatusModel.getValue() > 0) {
                    smartModel.DataPolarity = (byte) (findStatusModel.getValue() - 1);
                } else {
                    smartModel.DataPolarity = 0;
                }
                break;

            case 12:
                int returnType = (Integer) data.getSerializableExtra("returnType");
                if (returnType == 1) {
                    // The returned model is redrawn with the listeners muted, and then the current
                    // selection is sent again.
                    smartModel = (UISmartStepModel) data.getSerializableExtra("SmartModel");
                    listening = false;
                    updateView();
                    listening = true;
                    sendCurrentStatus();
                } else if (returnType == 2 || returnType == 3) {
                    setResult(RESULT_OK, data);
                    ActivityUtils.finishWithAnim(this);
                }
                break;

            // A successful send clears the pending flag here. A non-OK result clears it earlier
            // and returns.
            case 29:
                smartModel.COMStatus = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Map<String,Object> map;
        Map<Integer, ItemModel> itemsStrList;
        Map<Integer, java.lang.Boolean> selectedMap;

        switch (v.getId()) {
            case com.fk189.fkshow.R.id.smart_back_layout:
            case com.fk189.fkshow.R.id.title_back_icon:
            case com.fk189.fkshow.R.id.title_back_text:
                // Every action here is ignored while a send is pending. Polling is stopped before
                // leaving or opening another screen, and onStart restarts it from CbxStatus2.
                if (smartModel.COMStatus == true)
                    return;
                setPolling(false);
                cancelAndReturn();
                break;
            case com.fk189.fkshow.R.id.smart_polarity_layout:
                if (smartModel.COMStatus == true)
                    return;
                setPolling(false);
                map = new HashMap<>();
                map.put("Title", getString(com.fk189.fkshow.R.string.title_smart_status));
                map.put("BackTitle", getString(com.fk189.fkshow.R.string.label_back));
                selectedMap = new HashMap<>();
                itemsStrList = new HashMap<>();
                fillPolarityItems(itemsStrList, selectedMap);
                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);
                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, 7);
                break;

            case com.fk189.fkshow.R.id.smart_next_layout:
                if (smartModel.COMStatus == true)
                    return;
                // polarityIndex 0 means no usable polarity was chosen. Polling keeps running in
                // that case.
                if (polarityIndex == 0) {
                    ActivityUtils.showLongToast(this, getString(com.fk189.fkshow.R.string.msg_smart_choose_polarity));
                    return;
                }
                setPolling(false);

                map = new HashMap<>();
                map.put("SmartModel", smartModel);
                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterSmartScanStep3Activity.class, map, 12);
                break;

            case com.fk189.fkshow.R.id.smart_confirm_layout:
                if (smartModel.COMStatus == true)
                    return;
                setPolling(false);
                saveAndReturn();
                break;

            case com.fk189.fkshow.R.id.smart_radio_one_text:
                if (smartModel.COMStatus == true)
                    return;

                selectRadioOne();
                sendStatusOff();
                break;

            case com.fk189.fkshow.R.id.smart_radio_two_text:
                if (smartModel.COMStatus == true)
                    return;

                selectRadioTwo();
                sendStatusOn();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.fk189.fkshow.R.layout.activity_settings_parameter_smart_scan_step2);

        bindViews();
        initTitleBar();
        bindClickListeners();

        // The intent must carry a map holding SmartModel. The pending flag is cleared so the first
        // send is not blocked.
        Map<String,Object> map = (Map<String, Object>)getIntent().getSerializableExtra("map");
        smartModel = (UISmartStepModel) map.get("SmartModel");
        smartModel.COMStatus = false;

        listening = false;
        updateView();
        listening = true;

        // The current selection is sent once when the screen opens.
        sendCurrentStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setPolling(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a send is pending, the hardware back key is consumed. Otherwise it confirms with
        // returnType 1, unlike the title back, which cancels.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (smartModel.COMStatus == true)
                return true;

            saveAndReturn();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in onKeyDown
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate as well, so polling starts on opening whenever CbxStatus2 is set.
        setPolling(smartModel.CbxStatus2);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Always stops polling, so no timed sends occur while the screen is not visible.
        setPolling(false);
    }
}
