/*
 * Drives one screen of a chained setup flow: four mutually exclusive options, an enable switch and
 * four colour selectors, all bound to a UISmartStepModel passed in by the calling screen. Choosing
 * an option builds a SmartStepConfig from the model and launches SendActivity. The choice can come
 * from a tap or from a 4-second polling cycle that the switch turns on. model.COMStatus stays true
 * from that launch until the send result arrives, and while it is true nearly every other action
 * is refused. Colour pickers and the next step run as child activities whose results write back
 * into the model. Confirm, back key or cancel return the outcome to the caller through a
 * returnType extra.
 */
package com.fk189.fkshow.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.ItemModel;
import com.fk189.fkshow.model.UISmartStepModel;
import com.fk189.fkshow.view.user.SwitchView;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;
import R.SmartStepConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener for the header, footer, colour and option label views; the four
 * option check boxes and the switch use their own listener fields instead.
 */
public class SettingsParameterSmartScanStep4Activity extends BaseActivity implements View.OnClickListener {
    private TextView         titleText;
    private TextView         backLabel;
    private ImageView        backIcon;

    private SwitchView       enableSwitch;

    /**
     * Show the names of the colours at model.SelectValue1 to SelectValue4; their current text is
     * also what buildColorItems compares against to mark the selected entry in the picker.
     */
    private TextView         colorValueText1, colorValueText2, colorValueText3, colorValueText4;

    private LinearLayout     confirmLayout;
    private LinearLayout     nextLayout;
    private LinearLayout     cancelLayout;

    /**
     * The four check boxes behave as one radio group: each selectOption method leaves exactly one
     * of them checked and records its index, 0 to 3, in model.SelectRadioButton4.
     */
    private CheckBox option1Box;
    private TextView option1Label;

    private CheckBox option2Box;
    private TextView option2Label;
    private CheckBox option3Box;
    private TextView option3Label;
    private CheckBox option4Box;
    private TextView option4Label;
    /**
     * Shared by every handler and handed on to the next step and back to the caller; its COMStatus
     * field is the busy flag that blocks input while a send is in flight.
     */
    private UISmartStepModel model = null;
    /**
     * Created when the activity instance is constructed, which is on the main thread, so
     * pollRunnable runs there and may touch the views directly.
     */
    Handler handler = new Handler();

    /**
     * False while refreshUi pushes model values into the views, so the switch and option listeners
     * return early during that window and neither change the model nor start a send.
     */
    private boolean ready = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bindViews needs the inflated layout, and showHeader and bindListeners need the fields
        // that bindViews fills, so these calls must stay in this order.
        setContentView(R.layout.activity_settings_parameter_smart_scan_step4);

        bindViews();
        showHeader();
        bindListeners();

        // The caller must supply the model under key SmartModel inside the serializable map extra;
        // it is dereferenced on the next lines before refreshUi's null check is ever reached.
        Map<String, Object> map = (Map<String, Object>)getIntent().getSerializableExtra("map");

        model = (UISmartStepModel) map.get("SmartModel");
        // Cleared so that a busy state carried in by the incoming model cannot block input;
        // sendSelectedOption sets it again straight away.
        model.COMStatus = false;
        ready = false;
        refreshUi();
        ready = true;
        // The stored choice is sent once on entry, so the screen starts out busy until the send
        // screen returns.
        sendSelectedOption();
    }

    private void refreshUi() {
        if (model == null)return;

        enableSwitch.setChecked(model.CbxStatus4);

        // Values outside 0 to 3 match no case and leave the boxes as they were; sendSelectedOption
        // then sends whichever box is checked, or the fourth option when none is.
        switch (model.SelectRadioButton4) {
            case 0:
                selectOption1();
                break;
            case 1:
                selectOption2();
                break;
            case 2:
                selectOption3();
                break;
            case 3:
                selectOption4();
                break;
        }

        // The resource name is the stored index plus one. For example, SelectValue1 = 0 gives
        // settings_parameter_smart_scan_step4_color1, the same names buildColorItems offers.
        // getIdentifier returns 0 for a name that does not exist, and getString then throws.
        int colorId = getResources().getIdentifier("settings_parameter_smart_scan_step4_color" + (model.SelectValue1 + 1), "string", getPackageName());
        colorValueText1.setText(getString(colorId));

        colorId = getResources().getIdentifier("settings_parameter_smart_scan_step4_color" + (model.SelectValue2 + 1), "string", getPackageName());
        colorValueText2.setText(getString(colorId));

        colorId = getResources().getIdentifier("settings_parameter_smart_scan_step4_color" + (model.SelectValue3 + 1), "string", getPackageName());
        colorValueText3.setText(getString(colorId));

        colorId = getResources().getIdentifier("settings_parameter_smart_scan_step4_color" + (model.SelectValue4 + 1), "string", getPackageName());
        colorValueText4.setText(getString(colorId));
    }

    /**
     * Takes the first checked box in order; when no box is checked, the fourth option is sent.
     */
    private void sendSelectedOption() {
        if (option1Box.isChecked()) {
            sendFirstOption();
        } else if (option2Box.isChecked()) {
            sendSecondOption();
        } else if (option3Box.isChecked()) {
            sendThirdOption();
        } else {
            sendFourthOption();
        }
    }

    /**
     * Marks the screen busy before launching SendActivity under request code 29; onActivityResult
     * clears the flag when that screen returns. The four send methods differ only in
     * config.timing.period, which equals the option index, 0 to 3.
     */
    private void sendFirstOption() {
        model.COMStatus = true;

        int cmd = 0x52;
        SmartStepConfig config = new SmartStepConfig();
        config.timing.delay = 2;
        config.timing.period = 0;
        config.load(model);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("CommandType", cmd);
        map.put("Param1", config);
        // Passed to the send screen along with the command and config.
        map.put("CloseDelay", 1000);

        ActivityUtils.startActivityForResultNoAnim(this, SendActivity.class, map, 29);
    }

    /**
     * Same as sendFirstOption, with period 1.
     */
    private void sendSecondOption() {
        model.COMStatus = true;

        int cmd = 0x52;
        SmartStepConfig config = new SmartStepConfig();
        config.timing.delay = 2;
        config.timing.period = 1;
        config.load(model);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("CommandType", cmd);
        map.put("Param1", config);
        map.put("CloseDelay", 1000);

        ActivityUtils.startActivityForResultNoAnim(this, SendActivity.class, map, 29);
    }

    /**
     * Same as sendFirstOption, with period 2.
     */
    private void sendThirdOption() {
        model.COMStatus = true;

        int cmd = 0x52;
        SmartStepConfig config = new SmartStepConfig();
        config.timing.delay = 2;
        config.timing.period = 2;
        config.load(model);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("CommandType", cmd);
        map.put("Param1", config);
        map.put("CloseDelay", 1000);

        ActivityUtils.startActivityForResultNoAnim(this, SendActivity.class, map, 29);
    }

    /**
     * Same as sendFirstOption, with period 3.
     */
    private void sendFourthOption() {
        model.COMStatus = true;

        int cmd = 0x52;
        SmartStepConfig config = new SmartStepConfig();
        config.timing.delay = 2;
        config.timing.period = 3;
        config.load(model);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("CommandType", cmd);
        map.put("Param1", config);
        map.put("CloseDelay", 1000);

        ActivityUtils.startActivityForResultNoAnim(this, SendActivity.class, map, 29);
    }

    /**
     * Pending poll ticks are removed in onStop, which runs before this.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up every view the other methods use; each field stays null until this runs.
     */
    private void bindViews() {
        titleText      = findViewById(R.id.titleNameText);
        backLabel      = findViewById(R.id.backLabel);
        backIcon       = findViewById(R.id.backIcon);

        option1Box = findViewById(R.id.optionBox1);
        option1Label = findViewById(R.id.optionText1);

        option2Box = findViewById(R.id.optionBox2);
        option2Label = findViewById(R.id.optionText2);

        option3Box = findViewById(R.id.optionBox3);
        option3Label = findViewById(R.id.optionText3);

        option4Box = findViewById(R.id.optionBox4);
        option4Label = findViewById(R.id.optionText4);

        enableSwitch = findViewById(R.id.enableSwitch);
        colorValueText1 = findViewById(R.id.colorValueText1);
        colorValueText2 = findViewById(R.id.colorValueText2);
        colorValueText3 = findViewById(R.id.colorValueText3);
        colorValueText4 = findViewById(R.id.colorValueText4);
        confirmLayout  = findViewById(R.id.confirmLayout);
        nextLayout  = findViewById(R.id.nextLayout);
        cancelLayout  = findViewById(R.id.cancelLayout);
    }

    private void showHeader() {
        titleText.setText(getString(R.string.title_smart_step4));
        backLabel.setVisibility(View.VISIBLE);
        backLabel.setText(getString(R.string.title_display_parameters));
        backIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The check boxes get dedicated listeners rather than this activity's onClick, so a click on a
     * box can be reverted when the screen is busy.
     */
    private void bindListeners() {
        backLabel.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        confirmLayout.setOnClickListener(this);
        nextLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);
        enableSwitch.setOnCheckedChangeListener(switchListener);
        option1Box.setOnClickListener(option1ClickListener);
        option2Box.setOnClickListener(option2ClickListener);
        option3Box.setOnClickListener(option3ClickListener);
        option4Box.setOnClickListener(option4ClickListener);
        option1Label.setOnClickListener(this);
        option2Label.setOnClickListener(this);
        option3Label.setOnClickListener(this);
        option4Label.setOnClickListener(this);
        colorValueText1.setOnClickListener(this);
        colorValueText2.setOnClickListener(this);
        colorValueText3.setOnClickListener(this);
        colorValueText4.setOnClickListener(this);
    }

    /**
     * Returns returnType 2 without the model, whereas confirmAndReturn returns type 1 together
     * with the edited model. Polling is stopped first so that no queued tick launches a send after
     * the screen finishes.
     */
    private void cancelAndReturn() {
        setPolling(false);
        Intent intent = new Intent();
        int returnType = 2;
        intent.putExtra("returnType", returnType);
        setResult(Activity.RESULT_OK, intent);
        ActivityUtils.finishWithAnim(this);
    }

    /**
     * Puts the boxes back to the stored choice after a refused click. A CheckBox toggles itself
     * before its click listener runs, so without this a box clicked while busy would show the
     * wrong state. Out-of-range values fall back to option 1 here, whereas refreshUi leaves the
     * boxes alone.
     */
    private void restoreRadioSelection() {
        switch (model.SelectRadioButton4) {
            case 0:
                selectOption1();
                break;
            case 1:
                selectOption2();
                break;
            case 2:
                selectOption3();
                break;
            case 3:
                selectOption4();
                break;
            default:
                selectOption1();
                break;
        }
    }

    /**
     * Derives model.ChangeRG from the four colour choices just before moving to the next step.
     */
    private void computeChangeRg() {
        if (model.DisplayType == 0) {
            // the four selected colors packed one per nibble
            switch (((model.SelectValue1) & 0x0F) | (((model.SelectValue2) & 0x0F) << 4) |
                    ((((model.SelectValue3) & 0x0F) << 8) | (((model.SelectValue4) & 0x0F) << 12))) {
                // Only the six orders where SelectValue4 is 3 and the first three values are a
                // permutation of 0, 1 and 2 get their own result. For example, SelectValue1 = 2,
                // SelectValue2 = 1, SelectValue3 = 0 and SelectValue4 = 3 pack to 0x3012 and give
                // 3. Any other combination, duplicates included, falls to default and gives 0.
                case 0x3012: {
                    model.ChangeRG = 3;
                    break;
                }
                case 0x3021: {
                    model.ChangeRG = 5;
                    break;
                }
                case 0x3102: {
                    model.ChangeRG = 4;
                    break;
                }
                case 0x3120: {
                    model.ChangeRG = 2;
                    break;
                }
                case 0x3201: {
                    model.ChangeRG = 1;
                    break;
                }
                case 0x3210: {
                    model.ChangeRG = 0;
                    break;
                }
                default: {
                    model.ChangeRG = 0;
                    break;
                }
            }
        } else {
            // For any other display type only the first colour matters: 0 gives 0 and every other
            // value gives 1.
            if (model.SelectValue1 == 0) {
                model.ChangeRG = 0;
            } else {
                model.ChangeRG = 1;
            }
        }
    }

    private void confirmAndReturn() {
        Intent intent = new Intent();
        int returnType = 1;

        intent.putExtra("returnType", returnType);
        intent.putExtra("SmartModel", model);
        setResult(Activity.RESULT_OK, intent);
        ActivityUtils.finishWithAnim(this);
    }

    /**
     * Starting or stopping the poll here makes the switch take effect immediately; onStart applies
     * it again from CbxStatus4 when the screen returns to the foreground.
     */
    private SwitchView.CheckedChangeListener switchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean checked) {
            if (ready == false) return;
            model.CbxStatus4 = checked;
            setPolling(checked);
        }
    };

    /**
     * While busy, the click is undone rather than queued; otherwise the option is selected and
     * sent at once. The other three box listeners follow the same pattern.
     */
    private View.OnClickListener option1ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ready == false) return;
            if (true == model.COMStatus) {
                restoreRadioSelection();
                return;
            }
            selectOption1();
            sendFirstOption();
        }
    };

    private View.OnClickListener option2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ready == false) return;
            if (true == model.COMStatus) {
                restoreRadioSelection();
                return;
            }
            selectOption2();
            sendSecondOption();
        }
    };

    private View.OnClickListener option3ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ready == false) return;
            if (true == model.COMStatus) {
                restoreRadioSelection();
                return;
            }
            selectOption3();
            sendThirdOption();
        }
    };

    private View.OnClickListener option4ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ready == false) return;
            if (true == model.COMStatus) {
                restoreRadioSelection();
                return;
            }
            selectOption4();
            sendFourthOption();
        }
    };

    // steps to the next option and sends it every 4 seconds while enabled
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick that finds a send still in flight skips this step but still reschedules
            // itself below, so the cycle resumes on a later tick instead of stopping.
            if (model.COMStatus == false) {
                model.COMStatus = true;
                // Advances the selection 0 → 1 → 2 → 3 → 0 and sends the new option; an
                // out-of-range index restarts the cycle at option 2.
                switch (model.SelectRadioButton4) {
                    case 0: {
                        model.SelectRadioButton4 = 1;
                        selectOption2();
                        sendSecondOption();
                        break;
                    }
                    case 1: {
                        model.SelectRadioButton4 = 2;
                        selectOption3();
                        sendThirdOption();
                        break;
                    }
                    case 2: {
                        model.SelectRadioButton4 = 3;
                        selectOption4();
                        sendFourthOption();
                        break;
                    }
                    case 3: {
                        model.SelectRadioButton4 = 0;
                        selectOption1();
                        sendFirstOption();
                        break;
                    }
                    default: {
                        model.SelectRadioButton4 = 1;
                        selectOption2();
                        sendSecondOption();
                        break;
                    }
                }
            }
            // Posting from inside run keeps the cycle going until setPolling(false) removes it.
            handler.postDelayed(this, 4000);
        }
    };

    /**
     * Each call with true queues one delayed tick; removeCallbacks drops every pending post of
     * pollRunnable.
     */
    private void setPolling(boolean enable) {
        if (enable) {
            handler.postDelayed(pollRunnable, 4000);
        } else {
            handler.removeCallbacks(pollRunnable);
        }
    }

    private void selectOption1() {
        option1Box.setChecked(true);
        option2Box.setChecked(false);
        option3Box.setChecked(false);
        option4Box.setChecked(false);
        model.SelectRadioButton4 = 0;
    }

    private void selectOption2() {
        option1Box.setChecked(false);
        option2Box.setChecked(true);
        option3Box.setChecked(false);
        option4Box.setChecked(false);
        model.SelectRadioButton4 = 1;
    }

    private void selectOption3() {
        option1Box.setChecked(false);
        option2Box.setChecked(false);
        option3Box.setChecked(true);
        option4Box.setChecked(false);
        model.SelectRadioButton4 = 2;
    }

    private void selectOption4() {
        option1Box.setChecked(false);
        option2Box.setChecked(false);
        option3Box.setChecked(false);
        option4Box.setChecked(true);
        model.SelectRadioButton4 = 3;
    }

    /**
     * Fills both maps under keys 0 to 3, using each key as the item value and color1 to color4 as
     * the names. An entry is marked selected only when its name equals the current text. For
     * example, if the text matches the color2 name, the selected map is {0: false, 1: true, 2:
     * false, 3: false}.
     */
    private void buildColorItems(Map<Integer, ItemModel> items, Map<Integer, Boolean> selected, String current) {
        for (int i = 0; i < 4; i++) {
            int id = getResources().getIdentifier("settings_parameter_smart_scan_step4_color" + (i + 1), "string", getPackageName());

            ItemModel item = new ItemModel();
            item.setName(getString(id));
            item.setValue(i);
            items.put(i, item);

            if (current.equals(item.getName())) {
                selected.put(i, true);
            } else {
                selected.put(i, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every navigation and colour action is refused while a send is in flight. Each one stops
        // polling first, so no tick fires a send while another screen is on top.
        switch (v.getId()) {
            case R.id.backIcon:
            case R.id.backLabel:
            case R.id.cancelLayout:
                if (true == model.COMStatus) return;
                setPolling(false);
                cancelAndReturn();
                break;

            case R.id.confirmLayout:
                if (true == model.COMStatus) return;
                setPolling(false);
                confirmAndReturn();
                break;

            // ChangeRG is computed here so the next step receives it in the model; that screen's
            // result comes back under request code 12.
            case R.id.nextLayout: {
                if (true == model.COMStatus) return;
                setPolling(false);
                computeChangeRg();

                Map<String, Object> map = new HashMap<String, Object>();

                map.put("SmartModel", model);
                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterSmartScanStep5Activity.class, map, 12);
                break;
            }

            // Request codes 8 to 11 tie each picker back to the text view and model field it edits
            // in onActivityResult.
            case R.id.colorValueText1: {
                if (true == model.COMStatus) return;
                setPolling(false);
                Map<String, Object> map = new HashMap<String, Object>();

                String path = getString(R.string.title_smart_color1);

                map.put("Title", path);
                map.put("BackTitle", getString(R.string.label_back));

                Map<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();
                Map<Integer, ItemModel> itemsStrList = new HashMap<Integer, ItemModel>();
                buildColorItems(itemsStrList, selectedMap, colorValueText1.getText().toString());

                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, 8);
                break;
            }

            case R.id.colorValueText2: {
                if (true == model.COMStatus) return;
                setPolling(false);
                Map<String, Object> map = new HashMap<String, Object>();

                String path = getString(R.string.title_smart_color2);

                map.put("Title", path);
                map.put("BackTitle", getString(R.string.label_back));

                Map<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();
                Map<Integer, ItemModel> itemsStrList = new HashMap<Integer, ItemModel>();
                buildColorItems(itemsStrList, selectedMap, colorValueText2.getText().toString());

                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, 9);
                break;
            }

            case R.id.colorValueText3: {
                if (true == model.COMStatus) return;
                setPolling(false);
                Map<String, Object> map = new HashMap<String, Object>();

                String path = getString(R.string.title_smart_color3);

                map.put("Title", path);
                map.put("BackTitle", getString(R.string.label_back));

                Map<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();
                Map<Integer, ItemModel> itemsStrList = new HashMap<Integer, ItemModel>();
                buildColorItems(itemsStrList, selectedMap, colorValueText3.getText().toString());

                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, 10);
                break;
            }

            case R.id.colorValueText4: {
                if (true == model.COMStatus) return;
                setPolling(false);
                Map<String, Object> map = new HashMap<String, Object>();

                String path = getString(R.string.title_smart_color4);

                map.put("Title", path);
                map.put("BackTitle", getString(R.string.label_back));

                Map<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();
                Map<Integer, ItemModel> itemsStrList = new HashMap<Integer, ItemModel>();
                buildColorItems(itemsStrList, selectedMap, colorValueText4.getText().toString());

                map.put("ItemsStrList", itemsStrList);
                map.put("SelectedMap", selectedMap);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, map, 11);
                break;
            }

            // Label taps mirror the check box listeners but need no revert when busy, because
            // tapping a label does not toggle a box.
            case R.id.optionText1: {
                if (true == model.COMStatus) return;
                selectOption1();
                sendFirstOption();
                break;
            }
            case R.id.optionText2: {
                if (true == model.COMStatus) return;
                selectOption2();
                sendSecondOption();
                break;
            }
            case R.id.optionText3: {
                if (true == model.COMStatus) return;
                selectOption3();
                sendThirdOption();
                break;
            }
            case R.id.optionText4: {
                if (true == model.COMStatus) return;
                selectOption4();
                sendFourthOption();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The send screen has finished, whatever its result, which ends the busy state set by the
        // send methods. Other results than RESULT_OK are ignored.
        if (29 == requestCode) {
            model.COMStatus = false;
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // The picked item's value is the index buildColorItems assigned, so SelectValue1 stays
            // in step with the resource name now shown; the next three cases do the same for the
            // other colours.
            case 8:
            {
                ItemModel item = (ItemModel) data.getSerializableExtra("SelectedItem");
                colorValueText1.setText(item.getName());
                model.SelectValue1 = item.getValue();
                break;
            }
            case 9:
            {
                ItemModel item = (ItemModel) data.getSerializableExtra("SelectedItem");
                colorValueText2.setText(item.getName());
                model.SelectValue2 = item.getValue();
                break;
            }
            case 10: {
                ItemModel item = (ItemModel) data.getSerializableExtra("SelectedItem");
                colorValueText3.setText(item.getName());
                model.SelectValue3 = item.getValue();
                break;
            }
            case 11: {
                ItemModel item = (ItemModel) data.getSerializableExtra("SelectedItem");
                colorValueText4.setText(item.getName());
                model.SelectValue4 = item.getValue();
                break;
            }
            // Step 5 answers with returnType 1 and its possibly edited model, which is reloaded
            // and sent again here. Types 2 and 3 are passed up unchanged, so the caller sees the
            // same outcome and this screen closes too. Any other type leaves the screen as it is.
            case 12: {
                int returnType = (Integer) data.getSerializableExtra("returnType");
                switch (returnType) {
                    case 1:
                        model = (UISmartStepModel) data.getSerializableExtra("SmartModel");
                        ready = false;
                        refreshUi();
                        ready = true;
                        sendSelectedOption();
                        break;

                    case 2:
                    case 3:
                        setResult(Activity.RESULT_OK, data);
                        ActivityUtils.finishWithAnim(this);
                        break;
                }
                break;
            }
        }
    }

    /**
     * The back key confirms and returns the model, unlike the back icon and label, which cancel.
     * While busy, the key is consumed and nothing happens.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (true == model.COMStatus) return true;
            setPolling(false);
            confirmAndReturn();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        // Resumes the 4-second cycle if the switch was left on; together with onStop, no send is
        // launched while the screen is not visible.
        super.onStart();
        setPolling(model.CbxStatus4);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setPolling(false);
    }

    /**
     * Left empty so the default back handling does not finish the screen; leaving by the back key
     * goes through onKeyDown instead.
     */
    @Override
    public void onBackPressed() {
    }
}
