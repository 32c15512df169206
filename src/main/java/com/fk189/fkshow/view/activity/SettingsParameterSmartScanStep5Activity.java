/*
 * Edits ControlRow, the scan step count, of a UISmartStepModel that arrives in the "map" extra;
 * this is one screen in a chain of step screens. onCreate binds the views, reads the model and at
 * once sends it through SendActivity as request 29. Until that request returns, COMStatus makes
 * every button and the back key do nothing. Tapping the value opens a selector for 1 to 128
 * (request 7). Next opens the Step6 screen (request 12) unless ControlRow is 1. Each exit returns
 * returnType 1 with the model (save, back key) or 2 (cancel), and a cancel from Step6 is forwarded
 * up unchanged.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;
import R.SmartStepConfig;
import com.fk189.fkshow.R;
import com.fk189.fkshow.model.ItemModel;
import com.fk189.fkshow.model.UISmartStepModel;

import java.util.HashMap;
import java.util.Map;

/**
 * 后台设置步进-扫描-扫描步数设置界面
 *
 */
public class SettingsParameterSmartScanStep5Activity extends BaseActivity implements View.OnClickListener{

    private TextView titleTextView;
    private TextView cancelTextView;
    private ImageView cancelImageView;

    private LinearLayout valueLayout;
    private TextView valueTextView;

    private LinearLayout saveLayout;
    private LinearLayout nextLayout;
    private LinearLayout cancelLayout;

    /**
     * This model is shared along the chain. It comes from the caller in onCreate, is replaced by
     * Step6's copy when Step6 saves, and goes back to the caller on save. Its COMStatus field is
     * this screen's busy lock.
     */
    private UISmartStepModel smartModel = null;

    private void showValue(){
        if(smartModel == null)
            return;
        // Shows ControlRow as plain decimal text, which buildItemList later compares with the
        // selector entry names.
        this.valueTextView.setText(smartModel.ControlRow + "");
    }
    private void sendStepCommand(){
        // Set before SendActivity is launched. Every button and the back key are then ignored
        // until request 29 returns, whatever its result.
        smartModel.COMStatus = true;

        SmartStepConfig sssc = new SmartStepConfig();
        // The only difference from the Step6 send is this delay: 3 here and 4 there. It is set
        // before load(smartModel).
        sssc.timing.delay = 3;
        sssc.load(smartModel);

        Map<String,Object> map = new HashMap<>();
        map.put("CommandType",82);
        map.put("Param1",sssc);
        map.put("CloseDelay",1000);

        // SendActivity gets the command type, the config and a close delay, and its result comes
        // back to onActivityResult as request 29.
        ActivityUtils.startActivityForResultNoAnim(this,SendActivity.class,map,29);
    }

    private void bindViews() {
        // 标题栏
        titleTextView = (TextView)findViewById(R.id.settings_parameter_common_title_tv);
        cancelTextView =(TextView)findViewById(R.id.settings_parameter_common_cancel_tv);// cancel
        cancelImageView =(ImageView)findViewById(R.id.settings_parameter_common_cancel_iv);

        // 主体 值
        this.valueLayout = (LinearLayout)findViewById(R.id.settings_parameter_smart_scan_step1_main_value_ic);
        this.valueTextView = (TextView)findViewById(R.id.settings_parameter_smart_scan_step1_main_value_tv);

        // 底部按钮
        this.saveLayout = (LinearLayout)findViewById(R.id.settings_parameter_smart_scan_step1_bottom_save_ic);
        this.nextLayout = (LinearLayout)findViewById(R.id.settings_parameter_smart_scan_step1_bottom_next_ic);
        this.cancelLayout = (LinearLayout)findViewById(R.id.settings_parameter_smart_scan_step1_bottom_cancel_ic);
    }


    private void buildItemList(Map<Integer,ItemModel> itemModelMap,Map<Integer,Boolean> selectMap){
        // Builds 128 entries keyed 0 to 127 and named and valued 1 to 128, so key = value - 1. The
        // entry whose name equals the shown text is marked selected. For example, a shown "16"
        // sets key 15 to true and every other key to false. A shown value outside 1 to 128 leaves
        // no entry selected.
        for (int i = 1; i <= 128; i++) {
            ItemModel itemModel = new ItemModel();
            itemModel.setName(i + "");
            itemModel.setValue(i);
            itemModelMap.put(i-1, itemModel);

            if (this.valueTextView.getText().equals(itemModel.getName()))
                selectMap.put(i - 1, true);
            else
                selectMap.put(i - 1, false);
        }
    }
    private void setupLabels() {
        this.titleTextView.setText(getString(R.string.settings_parameter_pagename_setting_smart_scan_scan_steps));
        this.cancelTextView.setVisibility(View.VISIBLE);
        this.cancelTextView.setText(getString(R.string.common_back));
        this.cancelImageView.setVisibility(View.VISIBLE);
    }
    /**
     * returnType 2 tells the caller to drop the edit, so no model is sent back.
     */
    private void cancelAndFinish(){
        Intent intent = new Intent();
        intent.putExtra("returnType",2);
        setResult(RESULT_OK,intent);
        ActivityUtils.finishWithAnim(this);
    }
    /**
     * returnType 1 returns the edited model under SmartModel, in the same shape that case 12 below
     * reads from Step6.
     */
    private void saveAndFinish(){
        Intent intent = new Intent();
        intent.putExtra("returnType",1);
        intent.putExtra("SmartModel",smartModel);
        setResult(RESULT_OK,intent);
        ActivityUtils.finishWithAnim(this);
    }
    private void bindClickListeners() {
        this.cancelTextView.setOnClickListener(this);
        this.cancelImageView.setOnClickListener(this);
        this.saveLayout.setOnClickListener(this);
        this.nextLayout.setOnClickListener(this);
        this.cancelLayout.setOnClickListener(this);
        this.valueLayout.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returning send always clears COMStatus. Other non-OK results are dropped.
        if (requestCode == 29) smartModel.COMStatus = false;
        if (resultCode != RESULT_OK)	return;
        switch (requestCode){
            case 29:// 发送回来
                smartModel.COMStatus = false;
                break;
            case 7:// 选择回来
            {
                // The selector returns the chosen ItemModel. Its value goes straight into
                // ControlRow with no resend here.
                ItemModel selectItem = (ItemModel)data.getSerializableExtra("SelectedItem");
                this.valueTextView.setText(selectItem.getName());
                this.smartModel.ControlRow = selectItem.getValue();
            }
            break;
            case 12:// 下一页回来
            {
                // Step6 sets returnType to 2 from its cancel and to 1 from its save or back key; 3
                // is treated like 2.
                int actionCode = (Integer)data.getSerializableExtra("returnType");
                switch (actionCode){
                    case 3:
                    case 2:// Cancel / Back
                    {
                        // Passes Step6's result intent on unchanged, so a cancel there also closes
                        // this screen and reaches this screen's caller with the same extras.
                        setResult(RESULT_OK,data);
                        ActivityUtils.finishWithAnim(this);
                    }
                    break;
                    case 1:// Save / Next
                    {
                        // Takes the copy Step6 edited, because that screen worked on its own
                        // deserialized model, then shows it and sends it again.
                        smartModel = (UISmartStepModel)data.getSerializableExtra("SmartModel");
                        showValue();
                        sendStepCommand();
                    }
                    break;
                }
            }
            break;
        }
    }
    @Override
    public void onClick(View v) {
        // Every branch returns early while a send is pending, so no screen opens and nothing
        // finishes mid-send.
        switch (v.getId()){
            case R.id.settings_parameter_common_cancel_tv: // cancel
            case R.id.settings_parameter_common_cancel_iv: // cancel
            case R.id.settings_parameter_smart_scan_step1_bottom_cancel_ic: // cancel
            {
                if(true == smartModel.COMStatus)return; // 正在发送
                cancelAndFinish();
            }
            break;
            case R.id.settings_parameter_smart_scan_step1_main_value_ic: // 选择扫描帧数
            {
                if(true == smartModel.COMStatus)return;// 正在发送
                Map<String, Object> buildMap = new HashMap<>();
                buildMap.put("Title",getString(R.string.title_smart_rows));
                buildMap.put("BackTitle",getString(R.string.label_back));
                Map<Integer,Boolean> selectMap = new HashMap<>();
                Map<Integer,ItemModel> itemStrsMap = new HashMap<>();
                buildItemList(itemStrsMap,selectMap);
                buildMap.put("ItemsStrList",itemStrsMap);
                buildMap.put("SelectedMap",selectMap);
                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, buildMap, 7);
            }
            break;
            case R.id.settings_parameter_smart_scan_step1_bottom_save_ic: // save
            {
                if(true == smartModel.COMStatus)return;// 正在发送
                saveAndFinish();
            }
            break;
            case R.id.settings_parameter_smart_scan_step1_bottom_next_ic: // next
            {
                if(true == smartModel.COMStatus)return;// 正在发送
                // A ControlRow of 1 stops here with the no-scanning message, so Step6 never opens
                // for a single step.
                if(smartModel.ControlRow == 1)	{
                    ActivityUtils.showLongToast(this,getString(R.string.configsettings_msg_no_scanning));
                    return;
                }
                Map<String, Object> buildMap = new HashMap<>();
                buildMap.put("SmartModel",smartModel);
                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterSmartScanStep6Activity.class, buildMap, 12);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_settings_parameter_smart_scan_step53);

        bindViews();
        setupLabels();
        bindClickListeners();

        // The caller packs its arguments into a serializable map. If SmartModel is missing, the
        // COMStatus line below throws.
        Map<String,Object> buildMap = (Map<String,Object>)getIntent().getSerializableExtra("map");
        smartModel = (UISmartStepModel) buildMap.get("SmartModel");
        // Starts with the flag clear, whatever value the model arrived with; sendStepCommand sets
        // it again at once.
        smartModel.COMStatus = false;

        showValue();
        // Each time the screen opens, the current model is sent once before any input is accepted.
        sendStepCommand();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:// back
            {
                // While a send is pending, back is consumed and ignored. Otherwise back saves with
                // returnType 1, unlike the cancel buttons.
                if(true == smartModel.COMStatus)return true;// 正在发送
                saveAndFinish();
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {

    }
}
