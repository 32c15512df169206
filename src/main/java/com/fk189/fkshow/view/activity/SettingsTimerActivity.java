/*
 * Runs the timing screen for the currently selected display. It loads that display's DisplayModel
 * from the database, shows its name and card summary, and offers a timer switch with date and time
 * pickers, a time-sync switch and an optional signed time offset. Tapping the start row saves the
 * signed offset and opens SendActivity with a command map. onCreate must call loadSettings,
 * initViews, initData and bindListeners in that order, because each step uses what the one before
 * it set. Meanwhile initialized stays false, so guarded listeners ignore the events that setup
 * itself fires.
 */
package com.fk189.fkshow.view.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.albeno.BaseActivity;
import app.db.CardInfoDao;
import app.db.DisplayDao;
import app.db.DatabaseManager;
import app.picker.ListItem;
import app.picker.SelectPopup;
import app.util.ActivityUtils;
import app.util.NetworkUtils;
import app.util.StringUtils;
import com.fk189.fkshow.R;
import com.fk189.fkshow.model.CardInfoModel;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.view.user.DatePicker;
import com.fk189.fkshow.view.user.SwitchView;
import com.fk189.fkshow.view.user.TimePickerWithSecond;

import compat.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SettingsTimerActivity extends BaseActivity implements View.OnClickListener {
	private TextView titleText,backTitleText;
	private ImageView backButton;
	
	private TextView displayNameText, cardInfoText;
	private RelativeLayout dateLayout, timeLayout;
	private DatePicker datePicker;
	private TimePickerWithSecond timePicker;
	private SwitchView timerSwitch;
	private LinearLayout sendLayout;
	
	private SwitchView adjustTimeSwitch;
	private SwitchView offsetSwitch;
	private LinearLayout offsetLayout, inputLayout;
	private CheckBox positiveCheck, negativeCheck;
	private TextView positiveLabel, negativeLabel;
	private RelativeLayout signLayout;
	private TextView signText;
	private EditText offsetEdit;
	
	private TextView infoText;
	
	/**
	 * Stays null until loadSettings fills it. initData, refreshCardInfo and the listeners all
	 * dereference it without a check.
	 */
	private DisplayModel displayModel = null;
	/**
	 * Most listeners return at once while this is false. The offset text watcher also clears it
	 * briefly so that its own setText does not re-enter.
	 */
	private boolean initialized = false;
	
	private void initViews(){
		titleText = (TextView) findViewById(R.id.txtTitle);
		backTitleText = (TextView) findViewById(R.id.txtBack);
		backButton = (ImageView) findViewById(R.id.btnBack);
		
		displayNameText = (TextView) findViewById(R.id.txtDisplayName);
		cardInfoText = (TextView) findViewById(R.id.txtCardInfo);
		timerSwitch = (SwitchView) findViewById(R.id.swTimer);
		dateLayout = (RelativeLayout) findViewById(R.id.layDate);
		timeLayout = (RelativeLayout) findViewById(R.id.layTime);
		datePicker = (DatePicker) findViewById(R.id.dpDate);
		timePicker = (TimePickerWithSecond) findViewById(R.id.tpTime);
		sendLayout = (LinearLayout) findViewById(R.id.layStartTimer);
		
		infoText = (TextView) findViewById(R.id.txtInfo);
		
		adjustTimeSwitch = (SwitchView) findViewById(R.id.swAdjustTime);
		offsetSwitch = (SwitchView) findViewById(R.id.swOffset);
		offsetLayout = (LinearLayout) findViewById(R.id.layOffset);
		positiveCheck = (CheckBox) findViewById(R.id.chkPositive);
		positiveLabel = (TextView) findViewById(R.id.txtPositive);
		negativeCheck = (CheckBox) findViewById(R.id.chkNegative);
		negativeLabel = (TextView) findViewById(R.id.txtNegative);
		inputLayout = (LinearLayout) findViewById(R.id.layInput);
		signLayout = (RelativeLayout) findViewById(R.id.layPositive);
		signText = (TextView) findViewById(R.id.txtPositiveMode);
		offsetEdit = (EditText) findViewById(R.id.edtTimeOffset);
		
	}
	
	/**
	 * Uses Locale.US so the digits stay ASCII whatever the device locale. One is added to the
	 * picker's month, and every field after the year is zero-padded to two digits, so hour 9
	 * becomes "09".
	 */
	private String getTimeString(){
		String timerStr = "";
		
		timerStr = String.format(Locale.US,"%d-%02d-%02d %02d:%02d:%02d",
							datePicker.getYear(),
							datePicker.getMonth() + 1,
							datePicker.getDay(),
							timePicker.getHour(),
							timePicker.getMinute(),
							timePicker.getSecond()
							);
		
		return timerStr;
	}
	
	private SelectPopup signDialog = null;
	private ArrayList<ListItem> signItems = null;
	
	/**
	 * Item order matters: index 0 is positive and index 1 is negative. signCallback and the
	 * layPositive click both rely on this mapping.
	 */
	private void initSignDialog(){
		signDialog = new SelectPopup(SettingsTimerActivity.this, 1, getString(R.string.title_arrival_mode));
		signDialog.setListener(signCallback);
		signDialog.addItem(new ListItem(SettingsTimerActivity.this, getString(R.string.label_positive), true));
		signDialog.addItem(new ListItem(SettingsTimerActivity.this, getString(R.string.label_negative), false));
	}
	
	/**
	 * Holds the sign applied when the offset is saved. It is set from the stored offset in
	 * initData and then from the picker in signCallback.
	 */
	private boolean signPositive = true;
	
	/**
	 * Expects an intent extra "map" holding a "BackTitle" entry, and needs loadSettings to have
	 * run first. The screen starts with the timer switch on, the pickers locked and the offset
	 * section hidden.
	 */
	private void initData(){
		titleText.setText(getString(R.string.title_timing));
		backTitleText.setVisibility(View.VISIBLE);
		
		Map<String,Object> map = (Map<String,Object>)getIntent().getSerializableExtra("map");
		
		backTitleText.setText(map.get("BackTitle").toString());
		
		backButton.setVisibility(View.VISIBLE);
		
		timerSwitch.setChecked(true);
		datePicker.setEditEnable(false);
		timePicker.setEditEnable(false);
		
		adjustTimeSwitch.setChecked(displayModel.getAdjustTime());
		offsetSwitch.setChecked(false);
		offsetLayout.setVisibility(View.GONE);
		
		//判断正负状态
		if( displayModel.getTimeOffset() >= 0){
			signPositive = true;
			signText.setText(getString(R.string.label_positive));
		} else {
			signPositive = false;
			signText.setText(getString(R.string.label_negative));
		}
		
		offsetEdit.setText(Math.abs(displayModel.getTimeOffset()) + "");
		
		refreshCardInfo();
		
		// Built after signText is set; the dialog only changes the label when an item is picked
		// later.
		initSignDialog();
	}
	
	/**
	 * Opens the shared database, reads the selected display and releases the database again. If a
	 * model is already loaded, the load is skipped.
	 */
	private void loadSettings(){
		if( displayModel != null){
			return;
		}
		
		DatabaseManager databaseManager = DatabaseManager.getInstance();
		databaseManager.init(this);
		DisplayDao displayDao = new DisplayDao(databaseManager.getDatabase());
		
		displayModel = displayDao.loadSelected();
		databaseManager.release();
	}
	
	//正负号选择事件触发，选择好之后
	private SelectPopup.OnItemPickListener signCallback = new SelectPopup.OnItemPickListener() {
		@Override
		public void onItemPick(ListItem item, int index) {
			if(!initialized){ return; }
			
			signText.setText(item.text.toString());
			
			// Index 0 is positive and any other index is negative, which matches the item order in
			// initSignDialog.
			if(index == 0){
				signPositive = true;
			} else {
				signPositive = false;
			}
		}
		
	};
	
	/**
	 * Attached to both the checkbox and its text label, so tapping either one selects positive
	 * mode.
	 */
	private View.OnClickListener positiveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!initialized){ return; }
			
			setPositiveMode();
		}
	};
	
	private View.OnClickListener negativeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!initialized){ return; }
			
			setNegativeMode();
		}
	};
	
	//打开、关闭定时
	private SwitchView.CheckedChangeListener timerSwitchListener = new SwitchView.CheckedChangeListener() {
		@Override
		public void onCheckedChanged(boolean checked) {
			// With the switch checked, the date and time rows are tinted with lineColor and both
			// pickers are locked. Unchecked, the rows turn white and the pickers become editable.
			// This listener does not check initialized.
			int disableColor = ResourceUtils.getColor(getApplicationContext(), R.color.lineColor);
			
			if(checked){
				dateLayout.setBackgroundColor(disableColor);
				timeLayout.setBackgroundColor(disableColor);
				datePicker.setEditEnable(false);
				timePicker.setEditEnable(false);
			} else {
				dateLayout.setBackgroundColor(Color.WHITE);
				timeLayout.setBackgroundColor(Color.WHITE);
				datePicker.setEditEnable(true);
				timePicker.setEditEnable(true);
			}
			
		}
	};
	
	//是否校时
	private SwitchView.CheckedChangeListener adjustTimeListener = new SwitchView.CheckedChangeListener() {
		@Override
		public void onCheckedChanged(boolean checked) {
			if(!initialized){ return; }
			
			// Saves the sync flag to the database at once. The offset, by contrast, is only saved
			// when the start row is tapped.
			DatabaseManager db = DatabaseManager.getInstance();
			db.init(SettingsTimerActivity.this);
			DisplayDao displayDao = new DisplayDao(db.getDatabase());
			
			displayModel.setAdjustTime(checked);
			displayDao.update(displayModel);
			
			db.release();
		}
	};
	
	private SwitchView.CheckedChangeListener offsetSwitchListener = new SwitchView.CheckedChangeListener() {
		@Override
		public void onCheckedChanged(boolean checked) {
			if(!initialized){ return; }
			
			// Only toggles visibility. The switch state itself is read again in onClick to decide
			// whether any offset is used.
			if(checked){
				offsetLayout.setVisibility(View.VISIBLE);
			} else {
				offsetLayout.setVisibility(View.GONE);
			}
		}
	};
	
	
	private void setNegativeMode(){
		inputLayout.setVisibility(View.GONE);
		positiveCheck.setChecked(false);
		negativeCheck.setChecked(true);
	}
	
	private void setPositiveMode(){
		inputLayout.setVisibility(View.VISIBLE);
		positiveCheck.setChecked(true);
		negativeCheck.setChecked(false);
	}
	
	/**
	 * Runs after initData, so the initial setChecked and setText calls in initData happen before
	 * any of these listeners are attached.
	 */
	private void bindListeners(){
		backTitleText.setOnClickListener(this);
		backButton.setOnClickListener(this);
		positiveCheck.setOnClickListener( positiveClickListener );
		positiveLabel.setOnClickListener(positiveClickListener);
		negativeCheck.setOnClickListener(negativeClickListener);
		negativeLabel.setOnClickListener(negativeClickListener);
		timerSwitch.setOnCheckedChangeListener(timerSwitchListener);
		sendLayout.setOnClickListener(this);
		
		adjustTimeSwitch.setOnCheckedChangeListener(adjustTimeListener);
		offsetSwitch.setOnCheckedChangeListener(offsetSwitchListener);
		
		signLayout.setOnClickListener(this);
		
		//监听编辑框内容写入事件，最大值为300
		offsetEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { if(!initialized){ return; } }
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { if(!initialized){ return; } }
			
			@Override
			public void afterTextChanged(Editable s) {
				if(!initialized){ return; }
				if(s == null){ return; }
				if(s.length() <= 0){ return; }
				
				String text = s.toString();
				
				//空字符串返回
				if(StringUtils.isEmpty(text)){ return; }
				
				int offset = Integer.parseInt(text);
				
				// Caps the offset at 300. Typing 350, for example, replaces the text with "300".
				// initialized is cleared around the setText call, so the nested afterTextChanged
				// that setText triggers returns at once.
				if(offset > 300){
					//暂停响应事件
					initialized = false;
					offsetEdit.setText("300");
					initialized = true;
				}
			}
		});
		
	}
	
	//更新连接信息
	private void updateInfoText(){
		// Called from onResume, so the network name shown is refreshed each time the screen
		// returns. The label is hidden when the name comes back empty.
		String connectInfo = NetworkUtils.getCurrentSsid(this);
		if(connectInfo.equals("")){
			infoText.setVisibility(View.GONE);
		} else {
			infoText.setVisibility(View.VISIBLE);
			infoText.setText(connectInfo);
		}
	}
	
	/**
	 * 查询卡类属性
	 */
	public CardInfoModel getCardInfo(int cardType) {
		// Opens the shared database for the lookup and releases it before returning the model.
		DatabaseManager db = DatabaseManager.getInstance();
		db.init(SettingsTimerActivity.this);
		CardInfoDao cardInfoDao = new CardInfoDao(db.getDatabase());
		CardInfoModel cardInfoModel =  cardInfoDao.findByCardType(cardType);
		db.release();
		
		return cardInfoModel;
	}
	
	/**
	 * 刷新当前显示屏的信息
	 */
	private void refreshCardInfo() {
		String colorName = "";
		int colorType = displayModel.getColorType();
		// Color type 1 maps to the red-green name, 2 to yellow and 4 to full color. Any other
		// value falls back to the red-green name.
		switch (colorType) {
			case 1:
				colorName = getString(R.string.name_color_rg);
				break;
			case 2:
				colorName = getString(R.string.name_color_yellow);
				break;
			case 4:
				colorName = getString(R.string.name_color_full);
				break;
			default:
				colorName = getString(R.string.name_color_rg);
				break;
		}
		
		CardInfoModel cardInfoModel = getCardInfo(displayModel.getCardType());
		
		displayNameText.setText(displayModel.getDisplayName());
		// Produces the card name, the color name and the size, separated by three spaces. A 64 by
		// 32 display, for example, ends with "64 X 32".
		cardInfoText.setText(cardInfoModel.getCardName() + "   " + colorName + "   " + displayModel.getWidth() + " X " + displayModel.getHeight());
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
		case R.id.txtBack:
			ActivityUtils.finishWithAnim(this);
			break;
		// Preselects the item that matches the current sign before the popup opens under the sign
		// row.
		case R.id.layPositive:
			if(signPositive){
				signDialog.selectItem(0);
			} else {
				signDialog.selectItem(1);
			}
			
			signDialog.showBelow(signLayout);
			break;
		case R.id.layStartTimer:
			//启动定时
			int timeOffset = 0;

			// The offset counts only when the offset switch is on and the positive box is checked.
			// If the negative box is checked, the offset is forced back to 0. For example, switch
			// on, positive checked, text "120" and the negative sign selected gives 120, which is
			// stored as -120.
			if(offsetSwitch.isChecked()){
				//正数补偿
				if(positiveCheck.isChecked()){
					//获取当前数字
					String intText = offsetEdit.getText().toString().trim();
					if(!StringUtils.isEmpty(intText)){
						timeOffset = Integer.parseInt(intText);
					}
				}

				//负数补偿
				if(negativeCheck.isChecked()){
					timeOffset = 0; //时间差清零	
				}
			} else {
				timeOffset = 0;
			}
			
			//根据正负设定标志，设置设备延时
			if(signPositive){
				displayModel.setTimeOffset(timeOffset);
			} else {
				displayModel.setTimeOffset(-timeOffset);
			}
			
			//更新数据库
			DatabaseManager db = DatabaseManager.getInstance();
			db.init(SettingsTimerActivity.this);
			DisplayDao displayDao = new DisplayDao(db.getDatabase());
			
			displayDao.update(displayModel);
			db.release();
			//数据库更新完毕
			
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("CommandType", 10);
			
			// Param1 is 1 when the timer switch is on and 0 otherwise. Param2 is always filled
			// from the pickers.
			if(timerSwitch.isChecked()){
				map.put("Param1", 0x01);
			} else {
				map.put("Param1", 0);
			}
			
			map.put("Param2", getTimeString());
			map.put("Param3", offsetSwitch.isChecked());
			//将时间滞差值一起传递入发送流程
			map.put("Param4", displayModel.getTimeOffset());
			
			ActivityUtils.startActivityNoAnim(this, SendActivity.class, map);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer);
		
		// Cleared before setup so that listener callbacks fired by initData and bindListeners are
		// ignored until setup ends.
		initialized = false;
		
		//加载设置
		loadSettings();
		//初始化所有View
		initViews();
		//数据初始化
		initData();
		//添加事件
		bindListeners();
		
		initialized = true;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		updateInfoText();
		
	}
}
