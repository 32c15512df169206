/*
 * Drives the third screen of a multi-step smart-scan setup. It shows a UISmartStepModel received
 * from the previous screen, lets the user pick one of two mutually exclusive options and one of
 * three status items, and sends the chosen option through SendActivity. smartModel is the shared
 * state: sendOption0 and sendOption1 set its COMStatus flag, request 29 returning clears it, and
 * while it is set every click and back-key action is ignored. When the switch (CbxStatus3) is on,
 * a Handler-driven runnable flips to the other option and sends it every 4000 ms. The screen
 * finishes with returnType 1 (model saved) or 2 (cancelled) and passes step 4's results on to its
 * caller.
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
import R.SmartStepConfig;
import app.util.ActivityUtils;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.ItemModel;
import com.fk189.fkshow.model.UISmartStepModel;
import com.fk189.fkshow.view.user.SwitchView;

import java.util.HashMap;
import java.util.Map;

/**
 * 一路智能判断 第三步
 */

public class SettingsParameterSmartScanStep3Activity extends BaseActivity implements View.OnClickListener {
    private TextView titleText;
    private TextView backText;
    private ImageView backIcon;
    private LinearLayout rootLayout;
    private CheckBox option0CheckBox;
    private TextView option0Label;
    private CheckBox option1CheckBox;
    private TextView option1Label;
    private SwitchView switchView;
    private LinearLayout selectStatusLayout;
    private TextView statusText;
    private LinearLayout nextLayout;
    private LinearLayout confirmLayout;
    private LinearLayout backLayout;

    //状态的下拉控件的按钮序号
    private int selectedIndex = 0;
    //记录界面的参数
    private UISmartStepModel smartModel;
    /**
     * Created while the activity is constructed on the main thread, so pollRunnable's posts run on
     * the UI thread and may touch the widgets directly.
     */
    Handler handler = new Handler();
    //4秒请求刷新一次命令
    private final int REQ_POLL_INTERVAL = 4000;
    //界面刷新完成后才响应控件事件的标志
    private boolean updatingUi = false;

    /**
     * Copies smartModel into the widgets. Callers set updatingUi to false around this call so that
     * any switch change it triggers is ignored by switchListener and does not restart polling.
     */
    private void refreshUi() {
        if (null == smartModel) return;
        switchView.setChecked(smartModel.CbxStatus3);
        // Any SelectRadioButton3 value other than 0 or 1 falls back to option 0 being checked.
        if (smartModel.SelectRadioButton3 == 0) {
            option0CheckBox.setChecked(true);
            option1CheckBox.setChecked(false);
        } else if (smartModel.SelectRadioButton3 == 1) {
            option0CheckBox.setChecked(false);
            option1CheckBox.setChecked(true);
        } else {
            option0CheckBox.setChecked(true);
            option1CheckBox.setChecked(false);
        }
        // Worked mapping: OEPolarity 2 gives index 0, 1 gives 1, and 0 gives 2. The label is then
        // looked up by name, so index 0 shows the string ending in item1.
        selectedIndex = 2 - smartModel.OEPolarity;
        int valName = getResources().getIdentifier("settings_parameter_smart_scan_step3_status_item" + (selectedIndex + 1), "string", getPackageName());
        statusText.setText(getString(valName));
    }

    /**
     * Marks the model busy, builds a SmartStepConfig from the model with delay 1 and period 0, and
     * opens SendActivity as request 29 with command type 82 and a close delay of 1000.
     * onActivityResult clears COMStatus when request 29 returns.
     */
    private void sendOption0() {
        smartModel.COMStatus = true;
        SmartStepConfig smartStepConfig = new SmartStepConfig();
        smartStepConfig.timing.delay = 1;
        smartStepConfig.timing.period = 0;
        smartStepConfig.load(smartModel);
        Map<String, Object> mapData = new HashMap<String, Object>();
        mapData.put("CommandType", 82);
        mapData.put("Param1", smartStepConfig);
        mapData.put("CloseDelay", 1000);
        ActivityUtils.startActivityForResultNoAnim(SettingsParameterSmartScanStep3Activity.this, SendActivity.class, mapData, 29);
    }

    /**
     * Same as sendOption0 except that period is 1.
     */
    private void sendOption1() {
        smartModel.COMStatus = true;
        SmartStepConfig smartStepConfig = new SmartStepConfig();
            smartStepConfig.timing.delay = 1;
            smartStepConfig.timing.period = 1;
            smartStepConfig.load(smartModel);
            Map<String, Object> mapData = new HashMap<String, Object>();
            mapData.put("CommandType", 82);
            mapData.put("Param1", smartStepConfig);
            mapData.put("CloseDelay", 1000);
            ActivityUtils.startActivityForResultNoAnim(SettingsParameterSmartScanStep3Activity.this, SendActivity.class, mapData, 29);
    }

    /**
     * Reads the checkbox rather than the model field. It is only called right after refreshUi, so
     * the two agree.
     */
    private void sendSelectedOption(){
        if (true == option0CheckBox.isChecked()){
            sendOption0();
        }else {
            sendOption1();
        }
    }

    /**
     * Must run after setContentView and before initHeader and bindListeners, which both
     * dereference these fields.
     */
    private void bindViews() {
        titleText = findViewById(R.id.titleText);
        backText = findViewById(R.id.backText);
        backIcon = findViewById(R.id.backIcon);
        rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
        option0CheckBox = (CheckBox) findViewById(R.id.option0_checkbox);
        option0Label = (TextView) findViewById(R.id.option0_title);
        option1CheckBox = (CheckBox) findViewById(R.id.option1_checkbox);
        option1Label = (TextView) findViewById(R.id.option1_title);
        switchView = (SwitchView) findViewById(R.id.switchView);
        selectStatusLayout = (LinearLayout) findViewById(R.id.select_status_layout);
        statusText = (TextView) findViewById(R.id.status_text);

        confirmLayout = (LinearLayout) findViewById(R.id.confirm_layout);
        nextLayout = (LinearLayout) findViewById(R.id.next_layout);
        backLayout = (LinearLayout) findViewById(R.id.back_layout);

    }

    /**
     * 填充状态items
     */
    private void fillStatusItems(Map<Integer, ItemModel> itemsStrList, Map itemSelected) {
        // Builds the three entries with values 0 to 2. An entry is marked selected when its text
        // equals the status label, which lets the selector open with the current choice
        // highlighted.
        for (int i = 0; i < 3; i++) {
            int itemSName = getResources().getIdentifier("settings_parameter_smart_scan_step3_status_item" + (i + 1), "string", getPackageName());
            ItemModel itemModel = new ItemModel();
            itemModel.setName(getString(itemSName));
            itemModel.setValue(i);
            itemsStrList.put(i, itemModel);
            if (statusText.getText().equals(itemModel.getName())) {
                itemSelected.put(i, true);
            } else {
                itemSelected.put(i, false);
            }
        }
    }


    /**
     * 初始化头部
     */
    private void initHeader() {
        titleText.setText(getString(R.string.connect_header_title));
        backText.setVisibility(View.VISIBLE);
        backText.setText(getString(R.string.header_return));
        backIcon.setVisibility(View.VISIBLE);

        // This default check state is overwritten by refreshUi once onCreate has the model.
        option0CheckBox.setChecked(true);
        option1CheckBox.setChecked(false);
    }

    /**
     * Finishes with returnType 2 and without the model, so edits made on this screen are not
     * handed back.
     */
    private void cancelAndReturn(){
        setPollingEnabled(false);
        Intent intent = new Intent();
        intent.putExtra("returnType", 2);
        setResult(RESULT_OK, intent);
        ActivityUtils.finishWithAnim(SettingsParameterSmartScanStep3Activity.this);
    }

    /**
     * Finishes with returnType 1 and the edited model. Polling is stopped by each caller before
     * this runs.
     */
    private void saveAndReturn(){
        Intent intent = new Intent();
        intent.putExtra("returnType", 1);
        intent.putExtra("SmartModel", smartModel);
        setResult(RESULT_OK, intent);
        ActivityUtils.finishWithAnim(SettingsParameterSmartScanStep3Activity.this);
    }
    /**
     * 绑定监听事件
     */
    private void bindListeners() {
        backText.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        selectStatusLayout.setOnClickListener(this);
        confirmLayout.setOnClickListener(this);
        nextLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        // The two checkboxes get dedicated listeners that undo clicks made while busy. Their text
        // labels go through onClick instead.
        switchView.setOnCheckedChangeListener(switchListener);
        option0CheckBox.setOnClickListener(option0ClickListener);
        option1CheckBox.setOnClickListener(option1ClickListener);
        option0Label.setOnClickListener(this);
        option1Label.setOnClickListener(this);
    }

    //绑定判断的开关的监听事件
    private SwitchView.CheckedChangeListener switchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            // Ignores changes made while refreshUi runs. Turning the switch on schedules the first
            // poll 4000 ms later; turning it off cancels any pending poll.
            if (!updatingUi) return;
            //事件处理
            smartModel.CbxStatus3 = isChecked;
            setPollingEnabled(isChecked);
        }
    };

    /**
     * Enabling posts a single delayed run, and the runnable reposts itself from then on.
     * removeCallbacks drops every pending post of pollRunnable, which also ends that
     * self-reposting chain.
     */
    private void setPollingEnabled(boolean enabled){
        if (enabled){
            handler.postDelayed(pollRunnable, REQ_POLL_INTERVAL);
        }else {
            handler.removeCallbacks(pollRunnable);
        }
    }

    /**
     * Updates the widgets and the model but sends nothing; callers decide whether to send.
     */
    private void selectOption0(){
        option1CheckBox.setChecked(false);
        option0CheckBox.setChecked(true);
        smartModel.SelectRadioButton3 = 0;
    }

    private void selectOption1(){
        option0CheckBox.setChecked(false);
        option1CheckBox.setChecked(true);
        smartModel.SelectRadioButton3 = 1;
    }

    /**
     * 单选框1点击时发送对应的命令
     */
    private View.OnClickListener option0ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A CheckBox toggles itself before its click listener runs. So while a send is in
            // flight, this branch puts the boxes back to match SelectRadioButton3 instead of
            // sending.
            if (!updatingUi) return;
            if(true == smartModel.COMStatus) {
                if(1 == smartModel.SelectRadioButton3)
                    selectOption1();
                else
                    option0CheckBox.setChecked(true);
                return;
            }
            selectOption0();
            sendOption0();
        }
    };

    /**
     * 单选框2点击时发送对应的命令
     */
    private View.OnClickListener option1ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!updatingUi) return;
            // Same undo as for option 0, applied to clicks on option 1 while busy.
            if(true == smartModel.COMStatus){
                if(0 == smartModel.SelectRadioButton3)
                    selectOption0();
                else if(1 == smartModel.SelectRadioButton3)
                    option1CheckBox.setChecked(true);
                return;
            }
            selectOption1();
            sendOption1();
        }
    };

    @Override
    public void onClick(View view) {
        // Every case except default returns early while COMStatus is set, so nothing navigates
        // away or sends a second command during a send.
        switch (view.getId()) {

            default:
                break;
            case R.id.backIcon:
            case R.id.backText:
            case R.id.back_layout:
                if (true == smartModel.COMStatus) return;
                setPollingEnabled(false);
                cancelAndReturn();
                break;
            case R.id.confirm_layout:
                if (true == smartModel.COMStatus) return;
                setPollingEnabled(false);
                saveAndReturn();
                break;
            case R.id.option0_title:
                if (true == smartModel.COMStatus) return;
                selectOption0();
                sendOption0();
                break;
            case R.id.option1_title:
                if (true == smartModel.COMStatus) return;
                selectOption1();
                sendOption1();
                break;
            case R.id.next_layout:
                if (true == smartModel.COMStatus) return;
                // Index 0 means there is no further step. Polling keeps running when only the
                // toast is shown.
                if (selectedIndex == 0) {
                    ActivityUtils.showLongToast(SettingsParameterSmartScanStep3Activity.this, getString(R.string.toast_last_step));
                    return;
                }
                // Polling stops before step 4 opens as request 12. Its result is handled in
                // onActivityResult.
                setPollingEnabled(false);
                Map<String, Object> mapData = new HashMap<String, Object>();
                mapData.put("SmartModel", smartModel);
                ActivityUtils.startActivityForResultWithAnim(SettingsParameterSmartScanStep3Activity.this, SettingsParameterSmartScanStep4Activity.class, mapData, 12);
                break;
            case R.id.select_status_layout:
                if (true == smartModel.COMStatus) return;
                // Polling stops while the selector (request 7) is open. onStart re-enables it from
                // CbxStatus3 once this screen is started again.
                setPollingEnabled(false);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("Title", getString(R.string.common_selector_title_smart_scan_status));
                map.put("BackTitle", getString(R.string.catchline_set_3));
                Map<Integer, Boolean> ItemSelected = new HashMap<Integer, Boolean>();
                Map<Integer, ItemModel> ItemsStrList = new HashMap<Integer, ItemModel>();
                fillStatusItems(ItemsStrList, ItemSelected);
                //选中的参数对象数据
                map.put("ItemsStrList", ItemsStrList);
                map.put("SelectedMap", ItemSelected);

                ActivityUtils.startActivityForResultWithAnim(SettingsParameterSmartScanStep3Activity.this, SettingsParameterCommonSelectorActivity.class, map, 7);
                break;
        }
    }

    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only when no send is pending. It selects and sends the option that is not
            // currently selected, so with the switch on the two options alternate. Example: with
            // SelectRadioButton3 at 0, this tick sends option 1; the first idle tick after that
            // send returns sends option 0.
            if (false == smartModel.COMStatus){
                smartModel.COMStatus = true;
                if (smartModel.SelectRadioButton3 == 0) {
                    selectOption1();
                    sendOption1();
                }else{
                    selectOption0();
                    sendOption0();
                }
            }
            // Reposts on every run, including busy ones, so a tick that finds a send pending just
            // waits for the next interval.
            handler.postDelayed(this, REQ_POLL_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_parameter_smart_scan_step3);

        bindViews();
        initHeader();
        bindListeners();

        // The caller must pass a serializable map under "map" that holds a UISmartStepModel under
        // "SmartModel".
        Map<String, Object> map = (Map<String, Object>) getIntent().getSerializableExtra("map");
        //将传进来的参数保存下来
        smartModel = (UISmartStepModel) map.get("SmartModel");
        // Clears any busy flag carried in with the model. sendSelectedOption below sets it again
        // right away.
        smartModel.COMStatus = false;
        updatingUi = false;
        refreshUi();
        updatingUi = true;

        // Sends the current option as soon as the screen opens.
        sendSelectedOption();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While busy, the back key is consumed by returning true. Otherwise the screen saves
            // with returnType 1, unlike the on-screen back controls, which cancel with returnType
            // 2.
            if (true == smartModel.COMStatus) return true;
            setPollingEnabled(false);
            saveAndReturn();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling runs only while the screen is started and the switch is on. onStop always
        // cancels it, so no commands are sent while the screen is hidden.
        setPollingEnabled(smartModel.CbxStatus3);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setPollingEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 29) smartModel.COMStatus = false;
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 12:
                //处理返回的视图类型标志
                int returnType = (Integer) data.getSerializableExtra("returnType");
                switch (returnType) {
                    default:
                        break;
                    case 1:
                        smartModel = (UISmartStepModel) data.getSerializableExtra("SmartModel");
                        // The flag is lowered around refreshUi so that the switch listener does
                        // not react to the redraw.
                        updatingUi = false;
                        refreshUi();
                        updatingUi = true;
                        sendSelectedOption();
                        break;
                    case 2:
                    case 3:
                        setResult(RESULT_OK, data);
                        //动画方式关闭当前界面
                        ActivityUtils.finishWithAnim(this);
                        break;
                }
                break;
            case 7:
                ItemModel item = (ItemModel) data.getSerializableExtra("SelectedItem");
                statusText.setText(item.getName());
                // Kept consistent with refreshUi's formula. Example: picking value 2 stores
                // polarity 0, and 2 - 0 gives index 2 again on the next refresh.
                selectedIndex = item.getValue();
                // Value 1 stores polarity 1 and value 2 stores polarity 0. Value 0 stores 2.
                if(item.getValue()>0){
                    smartModel.OEPolarity = (byte)(2 - item.getValue());
                }
                else{
                    smartModel.OEPolarity = 2;
                }
                break;
            case 29:
                // The busy flag set by sendOption0 and sendOption1 is cleared whenever the send
                // screen returns, whatever its result.
                smartModel.COMStatus = false;
                break;
        }

    }


}
