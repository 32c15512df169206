/*
 * Android screen for editing how the app reaches a display's control card over WiFi and wired
 * network. The edits are kept in the DisplayModel held by displayHolder and handed to SendActivity
 * for delivery. onCreate binds views, registers listeners and fills every widget from the model
 * with suppressTextEvents raised, so these programmatic updates don't feed back into the model.
 * Three tabs share one apply button: tab 0 sends WiFi settings, tab 1 wired settings and tab 2 the
 * card WiFi on/off state, each launching SendActivity with its own request code. onActivityResult
 * folds returned card readings and send status into the model, the database and the widgets.
 * Leaving goes through confirmExit, which compares the communication-mode widgets with the saved
 * configuration and offers to save.
 */
package com.fk189.fkshow.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.CardInfoModel;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.view.user.SwitchView;

import app.albeno.BaseActivity;
import app.codec.ByteUtil;
import app.db.CardInfoDao;
import app.db.DatabaseManager;
import dialog.ConfirmDialog;
import app.display.DisplayRecordStore;
import app.display.ProgramManager;
import app.picker.ListItem;
import app.picker.SelectPopup;
import R.DeviceState;
import R.IpUtil;
import compat.ResourceUtils;
import app.util.ActivityUtils;
import app.util.NetworkUtils;
import util.PermissionUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// WiFi 设置页，负责编辑显示屏网络参数并提交给发送流程。
public class SettingsWifiActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Pause in milliseconds between two connectivity checks in WifiPollTask. The task also waits
     * this long once more after WiFi is up, before onPostExecute reads the network name.
     */
    private static int WIFI_WAIT_MILSEC = 150;
    /**
     * Number of connectivity checks WifiPollTask makes before it gives up. With the 150 ms pause
     * this caps the wait at 100 × 150 = 15000 ms, about 15 seconds.
     */
    private static int WIFI_WAIT_MAX = 100;

    /**
     * Clickable row that opens the system WiFi settings with request code 0. On return,
     * WifiPollTask waits for a connection and refreshes the shown network name.
     */
    private LinearLayout wifiSettingsLayout;
    private TextView titleText;
    private TextView connectedWifiText;
    private TextView closeButton;
    private ImageView backButton;
    /**
     * Header text views filled by updateHeaderText from the display name, card name, colour type
     * and size.
     */
    private TextView displayNameText;
    private TextView cardInfoText;
    private TextView defaultModeText;
    private TextView customModeText;
    /**
     * The two mode checkboxes are kept mutually exclusive by showDefaultModeLayout and
     * showCustomModeLayout. customModeCheck decides whether the fixed address and port get
     * validated and saved.
     */
    private CheckBox customModeCheck;
    private CheckBox defaultModeCheck;

    /**
     * Exactly one of these two layouts is visible: the default-mode one when WiFiSelectMode is
     * false, the custom-mode one when it is true.
     */
    private LinearLayout defaultModeLayout;
    private LinearLayout customModeLayout;

    /**
     * Four boxes holding the fixed card address of custom mode, one dotted segment per box. Their
     * watchers in setListeners cap each value at 255 and move focus to the next box.
     */
    private EditText fixedIp1;
    private EditText fixedIp2;
    private EditText fixedIp3;
    private EditText fixedIp4;
    /**
     * When checked, custom mode uses the domain name in fixedDomainNameText instead of the four
     * address boxes. validateFixedSettings, saveFixedSettings and isSettingsChanged all branch on
     * it.
     */
    private SwitchView fixedDomainSwitch;
    private TextView fixedDomainNameText;

    /**
     * Port used in custom mode. validateFixedSettings accepts it only when it is non-empty, at
     * most five characters and not above 65535.
     */
    private EditText fixedPortEdit;
    /**
     * On the WiFi tab this switch shows or hides the WiFi sub-settings area and enables or greys
     * out the apply button through setWifiSetVisible.
     */
    private SwitchView wifiSetViewSwitch;
    private LinearLayout wifiSetViewLayout;
    /**
     * Tapping this row opens connectModePicker below wifiSetViewSwitch. The picked position
     * becomes the connect mode byte.
     */
    private RelativeLayout pickerLayout;
    private TextView connectModeText;
    /**
     * Built by initConnectModePicker, which setListeners calls. loadFields calls selectItem on it,
     * so setListeners must run before loadFields or this would still be null.
     */
    private SelectPopup connectModePicker = null;
    /**
     * updateConnectMode shows apModeLayout for mode 0 and routerModeLayout for any other mode,
     * never both.
     */
    private LinearLayout apModeLayout;
    private LinearLayout routerModeLayout;
    private RelativeLayout routerSelectLayout;

    private SelectPopup routerPicker = null;

    /**
     * Wired-network address, mask, gateway and port boxes on tab 1. validateNetSettings checks
     * them and joins them into dotted strings for the model before sendNetSettings sends them.
     */
    private EditText netCardIp1;
    private EditText netCardIp2;
    private EditText netCardIp3;
    private EditText netCardIp4;
    private EditText netSubnet1;
    private EditText netSubnet2;
    private EditText netSubnet3;
    private EditText netSubnet4;
    private EditText netGateway1;
    private EditText netGateway2;
    private EditText netGateway3;
    private EditText netGateway4;
    private EditText netPortEdit;

    /**
     * Router name used in router mode. It is filled from the model by loadFields, from a picked
     * item by routerSelectListener, or from the first scan result by connectModeListener. It is
     * greyed out for cards with cardVersionType 2.
     */
    private EditText routerWifiNameEdit;
    private TextView routerWifiNameLabel;
    private TextView routerWifiPwdEdit;
    private TextView routerWifiPwdLabel;

    /**
     * Card address, mask, gateway and port sent with the WiFi settings. validateWifiSettings
     * requires every box to be non-empty and then joins each group of four into a dotted string.
     */
    private EditText wifiSetIp1;
    private EditText wifiSetIp2;
    private EditText wifiSetIp3;
    private EditText wifiSetIp4;
    private EditText wifiSetSubnet1;
    private EditText wifiSetSubnet2;
    private EditText wifiSetSubnet3;
    private EditText wifiSetSubnet4;
    private EditText wifiSetGateway1;
    private EditText wifiSetGateway2;
    private EditText wifiSetGateway3;
    private EditText wifiSetGateway4;

    private EditText wifiSetPortEdit;
    /**
     * When on, validateWifiSettings also checks the server block (address or domain, port, DNS,
     * cycle) and copies it into the model. When off, that block is neither checked nor written.
     */
    private SwitchView serverSelectSwitch;
    private LinearLayout serverLayout;
    private EditText serverIp1;
    private EditText serverIp2;
    private EditText serverIp3;
    private EditText serverIp4;
    private TextView serverDomainNameText;
    /**
     * Chooses between the four server address boxes (off) and serverDomainNameText (on), both in
     * validation and when writing to the model.
     */
    private SwitchView serverDomainSwitch;
    private EditText serverPortEdit;
    private EditText dnsIp1;
    private EditText dnsIp2;
    private EditText dnsIp3;
    private EditText dnsIp4;
    /**
     * Reporting cycle entered as whole digits. validateWifiSettings rejects an empty entry and
     * anything below 60.
     */
    private EditText serverCycleEdit;

    private LinearLayout sendWifiLayout;
    private TextView wifiNameHint;
    private TextView applyButton;
    /**
     * The three tab bodies. onClick keeps exactly one of them visible and records which one in
     * currentTab.
     */
    private LinearLayout cardTabPanel;
    private LinearLayout netTabPanel;
    private LinearLayout cardWifiTabPanel;
    /**
     * The tab headers. resetTabs and highlightTab recolour the child text and underline views
     * inside them.
     */
    private LinearLayout wifiTab;
    private LinearLayout netTab;
    private LinearLayout cardWifiTab;
    /**
     * On the wired tab this switch shows or hides the card WiFi name area and enables or disables
     * the apply button through setCardWifiNameVisible. It never writes to the model.
     */
    private SwitchView cardWifiSwitch;
    private LinearLayout cardWifiNameLayout;
    private EditText cardWifiNameEdit;
    private EditText cardWifiPwdEdit;
    /**
     * On/off state the card WiFi tab sends. initCardWifiView starts it checked.
     * applyCardWifiEnable copies it into the model and asks for confirmation before sending an off
     * state.
     */
    private SwitchView cardWifiEnableSwitch;
    /**
     * Non-null only while the confirmation for turning card WiFi off is showing.
     * showCardWifiDisableDialog returns early while it is set, so repeated taps can't stack
     * dialogs.
     */
    private ConfirmDialog cardWifiDialog;

    /**
     * In-memory display record whose DisplayModel every listener, validator and send method reads
     * and writes. onCreate sets it from saved instance state, loadFields loads it through
     * ProgramManager when still null, and confirmExit's save path replaces it with a fresh load.
     */
    private DisplayRecordStore displayHolder = null;
    /**
     * Card class derived from the card serial by updateCardVersionType: 1 or 2. With 2, router
     * name and password fields are greyed out and validateWifiSettings skips checking them.
     */
    private byte cardVersionType = 1;
    /**
     * Raw list whose entries are read as ScanResult. connectModeListener calls prepareScan only
     * while this is null, and reads an SSID only when the list has at least one entry.
     */
    private ArrayList scanResults = null;
    /**
     * Non-null only while the save-on-exit dialog is showing. confirmExit returns early while it
     * is set, and each dialog button clears it so the next exit attempt can show a new one.
     */
    private ConfirmDialog saveDialog = null;
    /**
     * Tab the apply button acts on: 0 WiFi settings, 1 wired settings, 2 card WiFi on/off. It
     * starts at 0 to match the panel initCardWifiView shows.
     */
    private int currentTab = 0;
    
    private boolean suppressTextEvents = false; // 为 true 时忽略控件的变化回调

	/**
	 * Passed to PermissionUtils from onRequestPermissionsResult. Request codes 5 and 6 each show a
	 * short toast naming the granted permission, and any other code does nothing.
	 */
	private PermissionUtils.PermissionCallback permissionCallback = new PermissionUtils.PermissionCallback(){

		@Override
		public void onResult(int requestCode) {
	        switch (requestCode) {
	            case 5:
	            	Toast.makeText(SettingsWifiActivity.this, "Result Permission Grant CODE_ACCESS_FINE_LOCATION", Toast.LENGTH_SHORT).show();
	            	break;
	            case 6:
	            	Toast.makeText(SettingsWifiActivity.this, "Result Permission Grant CODE_ACCESS_COARSE_LOCATION", Toast.LENGTH_SHORT).show();
	                	break;
	        }
		}
	};

    /**
     * Handles taps on the default-mode checkbox itself. Taps on its text label go through onClick
     * instead, and both paths end in selectDefaultMode.
     */
    private View.OnClickListener defaultModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignored while the screen is filling widgets, so a setChecked made by loadFields
            // can't rewrite the model.
            if (suppressTextEvents)
                return;
            selectDefaultMode();
        }
    };

    /**
     * Handles taps on the custom-mode checkbox. The text label reaches selectCustomMode through
     * onClick, so both switch the layout and set WiFiSelectMode to true.
     */
    private View.OnClickListener customModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (suppressTextEvents)
                return;
            selectCustomMode();
        }
    };

    /**
     * Keeps the domain field's look and the model's domain flag in step with the switch. The flag
     * is later saved by saveFixedSettings and compared by isSettingsChanged.
     */
    private SwitchView.OnCheckedChangeListener fixedDomainSwitchListener = new SwitchView.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean checked) {
            if (suppressTextEvents)
                return;
            setFixedDomainEnabled(checked);
            displayHolder.getDisplayModel().setWiFiFixedDomainSelect(checked);
        }
    };

    /**
     * Shows or hides the WiFi sub-settings area, toggles the apply button and records the choice
     * in the model so loadFields restores it on the next visit.
     */
    private SwitchView.OnCheckedChangeListener wifiSetViewListener = new SwitchView.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean checked) {
            if (suppressTextEvents)
                return;
            setWifiSetVisible(checked);
            displayHolder.getDisplayModel().setWiFiSetView(checked);
        }
    };

    /**
     * Maps the picked row to the connect mode byte: position 0 is AP, position 1 is router,
     * matching the order initConnectModePicker adds the items. The byte is written to the model
     * before anything else, so sendWifiSettings sees the new mode.
     */
    private SelectPopup.OnItemPickListener connectModeListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            if (suppressTextEvents)
                return;
            byte mode = (byte) position;
            updateConnectMode(mode);
            displayHolder.getDisplayModel().setWiFiConnectMode(mode);
            // Only router mode needs a router name and password, so picking AP stops after
            // switching the layout.
            if (position == 1) {
                // 该类型控制卡不支持修改路由器名称和密码
                if (cardVersionType == 2) {
                    // For cards of class 2 the router name and password are shown grey and can't
                    // be edited. The method returns before any name is filled in, leaving whatever
                    // loadFields put there.
                    routerWifiNameLabel.setTextColor(Color.GRAY);
                    routerWifiPwdLabel.setTextColor(Color.GRAY);
                    routerWifiNameEdit.setEnabled(false);
                    routerWifiPwdEdit.setEnabled(false);
                    return;
                }
                // A router name already stored in the model wins. Only when it is null or empty
                // does the code fall back to the scan list.
                if (displayHolder.getDisplayModel().getWiFiSetRouterWiFiName() != null
                        && !displayHolder.getDisplayModel().getWiFiSetRouterWiFiName().equals("")) {
                    routerWifiNameEdit.setText(displayHolder.getDisplayModel().getWiFiSetRouterWiFiName());
                } else {
                    // prepareScan is tried once per null list. An empty or still-null list leaves
                    // the name field as it is.
                    if (scanResults == null)
                        prepareScan();
                    if (scanResults != null && scanResults.size() > 0)
                        routerWifiNameEdit.setText(((ScanResult) scanResults.get(0)).SSID);
                }
            }
        }
    };

    /**
     * Copies the picked router's text into the name field. The model gets the name only later,
     * when validateWifiSettings runs.
     */
    private SelectPopup.OnItemPickListener routerSelectListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            if (suppressTextEvents)
                return;
            routerWifiNameEdit.setText(item.text);
        }
    };

    /**
     * Shows or hides the server block and stores the flag in the model. validateWifiSettings reads
     * the switch itself, not the model, when deciding what to check.
     */
    private SwitchView.OnCheckedChangeListener serverSelectListener = new SwitchView.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean checked) {
            if (suppressTextEvents)
                return;
            setServerLayoutVisible(checked);
            displayHolder.getDisplayModel().setWiFiSetServerSelect(checked);
        }
    };

    /**
     * Enables or greys the server domain field and stores the domain flag in the model, which
     * applyCardSetting also overwrites from card readings.
     */
    private SwitchView.OnCheckedChangeListener serverDomainListener = new SwitchView.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean checked) {
            if (suppressTextEvents)
                return;
            setServerDomainEnabled(checked);
            displayHolder.getDisplayModel().setWiFiSetServerDomainSelect(checked);
        }
    };

    /**
     * Only changes the visibility of the card WiFi name area and the apply button state. The model
     * is untouched.
     */
    private SwitchView.OnCheckedChangeListener cardWifiListener = new SwitchView.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean checked) {
            if (suppressTextEvents)
                return;
            setCardWifiNameVisible(checked);
        }
    };
	
	/**
	 * Opens the shared DatabaseManager, queries the card row for the given type and releases it
	 * again. updateTabVisibility and updateHeaderText use the result directly, so they need a row
	 * to exist for the card type.
	 */
	public CardInfoModel getCardInfo(int cardType) {
		DatabaseManager databaseManager = DatabaseManager.getInstance();
		databaseManager.init(this);
		CardInfoModel cardInfo = new CardInfoDao(databaseManager.getDatabase()).findByCardType(cardType);
		databaseManager.release();
		return cardInfo;
	}

	// 等待手机连上 WiFi 后刷新当前 WiFi 名称。
	private class WifiPollTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

        /**
         * Runs off the UI thread and only waits. It returns as soon as NetworkUtils reports WiFi,
         * or after WIFI_WAIT_MAX checks, and the result value is always null.
         */
        @Override
        protected Integer doInBackground(Integer... params) {

            // Counts completed checks. Each failed check sleeps WIFI_WAIT_MILSEC first, so after n
            // misses roughly n × 150 ms have passed.
            int timeout = 0;
            while (!NetworkUtils.isWifiConnected(SettingsWifiActivity.this)) {
                try {
                    Thread.sleep(WIFI_WAIT_MILSEC);
                } catch (Exception e) {
                }
                timeout++;
                // After 100 misses the task returns normally rather than cancelling, so
                // onPostExecute still runs and refreshes the name even though no WiFi came up.
                if (timeout == WIFI_WAIT_MAX) {
                    return null;
                }
            }

            // One more pause after the connection is reported, before onPostExecute reads the
            // network name.
            try {
                Thread.sleep(WIFI_WAIT_MILSEC);
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer integer) {
        	// onPostExecute runs on the UI thread, so it can update the hint and connected-name
        	// views directly.
        	refreshWifiName();
        }
    }

    // 视图初始化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Raised for the whole setup so that the setText and setChecked calls made by loadFields
        // and initCardWifiView are ignored by every watcher and listener.
        suppressTextEvents = true;

        // After a recreation, the model saved by onSaveInstanceState is wrapped in a new record
        // store. Because displayHolder is then non-null, loadFields skips loading from
        // ProgramManager and the unsaved edits survive.
        if(savedInstanceState != null){
        	DisplayModel displayModel = (DisplayModel)savedInstanceState.getSerializable("DisplayModel");
	        if (displayModel != null)
	            this.displayHolder = new DisplayRecordStore(this, displayModel);
        }

        this.setContentView(R.layout.activity_wifi_settings);

        // Must follow setContentView, since findViewById returns views only from the inflated
        // layout. Every later step dereferences these fields.
        this.bindViews();
        this.initCardWifiView();
        // Besides attaching listeners, this builds connectModePicker, which loadFields needs.
        // Swapping these two calls would leave the picker null when loadFields selects an item.
        this.setListeners();
        this.loadFields();
        // displayHolder is guaranteed non-null here because loadFields creates it when onCreate
        // did not.
        updateTabVisibility(displayHolder.getDisplayModel().getCardType());

        // From here on, text and switch changes come from the user, and the watchers start
        // enforcing segment and prefix rules.
        suppressTextEvents = false;
    }
    
    
    //处理ResultCode
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 0 is a return from system WiFi settings, 1 a card-settings read, 2 a WiFi
        // settings send, 3 a wired settings send. Other codes fall through without action.
        switch (requestCode) {
            // 从系统 WiFi 设置返回后，等待连接并刷新 WiFi 名称
            case 0:
                // A new task is created on every return, because an AsyncTask instance can be
                // executed only once.
                WifiPollTask task = new WifiPollTask();
                task.execute(0);
                break;
            case 1:
            	// 将读取到的控制卡参数写回 DisplayModel，供下次打开页面回显。
            	DeviceState deviceInfo = null;
                // The card reading arrives as a serializable extra under this key. Without data or
                // the key, nothing is applied.
                if (data != null && data.hasExtra("CardSetting"))
                {
                	deviceInfo = (DeviceState) data.getSerializableExtra("CardSetting");
                }

                if (deviceInfo != null)
                {
	                applyCardSetting(deviceInfo);
                }
                break;
            case 2:
            	boolean wifiSettingStatus = false;
            	// The status flag stays false unless the extra is present. Only a true flag copies
            	// the new WiFi address into the fixed settings through loadWifiSettings.
            	if(data != null && data.hasExtra("WifiSettingStatus"))
            		wifiSettingStatus = (Boolean)data.getSerializableExtra("WifiSettingStatus");
            	if(wifiSettingStatus)
                {
                	loadWifiSettings();
                }
                break;
            case 3:
            	boolean netSettingStatus = false;
            	// Same pattern as request code 2, with the wired send's status flag under its own
            	// key.
            	if(data != null && data.hasExtra("NetSettingStatus"))
            		netSettingStatus = (Boolean)data.getSerializableExtra("NetSettingStatus");
            	if(netSettingStatus)
            		reloadDisplay();
            	break;
        }
    }

    // 将设备侧已知网络参数写回当前页面和数据库缓存。
    // 这里不仅要更新控件，还要把新回显到的 MAC、IP、WiFi 参数同步到 DisplayModel。
    private void applyCardSetting(DeviceState deviceInfo) {
    	// Writes the card's reported values into the model, persists the record, refills every
    	// widget from the model and updates tab visibility for the reported card type.
    	DisplayModel displayModel = displayHolder.getDisplayModel();
    	
    	// The MAC address is copied every time, whatever the mode.
    	displayModel.setWiFiCardMac(deviceInfo.cardInfo.getMac());

        // Default mode with router connection: the fixed address and port follow the card's
        // reported network values. Custom mode keeps the user's fixed values.
        if (!displayModel.getWiFiSelectMode() && displayModel.getWiFiConnectMode() == 1) {
        	displayModel.setWiFiFixedCardIP(IpUtil.toDotted(ByteUtil.swapInt(deviceInfo.network.cardIp)));
        	displayModel.setWiFiFixedPort(deviceInfo.network.port);
        }

        // hasWifi returns false when the card-type lookup fails, so such cards take the branch
        // without WiFi.
        if (hasWifi(deviceInfo.cardInfo.cardType)) {
            // Card connect mode 0 maps to model mode 0 (AP) and card mode 2 to model mode 1
            // (router). Any other reported value leaves the model's mode unchanged.
            if (deviceInfo.wifi.connectMode == 0)
            	displayModel.setWiFiConnectMode((byte) 0);
            else if (deviceInfo.wifi.connectMode == 2)
            	displayModel.setWiFiConnectMode((byte) 1);
            displayModel.setWiFiCardWiFiName(deviceInfo.wifi.wifiName);
            displayModel.setWiFiCardPwd(deviceInfo.wifi.pwd);
            // The two edit boxes are filled from the model right after it was updated, so they
            // show the card's reported name and password.
            cardWifiNameEdit.setText(displayHolder.getDisplayModel().getWiFiCardWiFiName());
            cardWifiPwdEdit.setText(displayHolder.getDisplayModel().getWiFiCardPwd());
            displayModel.setWiFiSetRouterWiFiName(deviceInfo.wifi.routerWifiName);
            displayModel.setWiFiSetRouterPwd(deviceInfo.wifi.routerPwd);
        } else {
        	// Cards without WiFi are forced into router mode with a fixed literal router name and
        	// password.
        	displayModel.setWiFiConnectMode((byte)1);
        	displayModel.setWiFiSetRouterWiFiName("RouterWifi");
        	displayModel.setWiFiSetRouterPwd("88888888");
        }
        displayModel.setWiFiSetCardIP(IpUtil.toDotted(ByteUtil.swapInt(deviceInfo.network.cardIp)));
        displayModel.setWiFiSetSubnetIP(IpUtil.toDotted(ByteUtil.swapInt(deviceInfo.network.subnet)));
        displayModel.setWiFiSetGatewayIP(IpUtil.toDotted(ByteUtil.swapInt(deviceInfo.network.gateway)));
        displayModel.setWiFiSetPort(deviceInfo.network.port);
        // The server block is copied whether or not it is enabled on the card, so the widgets show
        // the card's stored values either way.
        displayModel.setWiFiSetServerSelect(deviceInfo.server.serverSelect);
        displayModel.setWiFiSetServerIP(IpUtil.toDotted(ByteUtil.swapInt(deviceInfo.server.serverIp)));
        displayModel.setWiFiSetServerPort(deviceInfo.server.serverPort);
        displayModel.setWiFiSetServerDomainSelect(deviceInfo.server.domainSelect);
        // The domain name arrives as bytes. String.trim drops leading and trailing characters at
        // or below U+0020, which includes zero bytes, so a padded buffer yields just the name.
        displayModel.setWiFiSetServerDomainName(new String(deviceInfo.server.domainName).trim());
        displayModel.setWiFiSetDnsServerIP(IpUtil.toDotted(ByteUtil.swapInt(deviceInfo.server.dnsIp)));
        displayModel.setWiFiSetServerCycle(deviceInfo.server.serverCycle);

        // The record is written to the database before the widgets are refilled, so a later
        // loadDisplay sees the card's values.
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        databaseManager.init(this);
        displayHolder.updateRecord(databaseManager.getDatabase());
        databaseManager.release();

        loadFields();
        // Uses the card type from the reading rather than the model, so the card WiFi tab matches
        // the card actually read.
        updateTabVisibility(deviceInfo.cardInfo.cardType);
    }

    // 显隐 WiFi 子配置区。
    private void setWifiSetVisible(boolean visible) {
        // Showing the area also enables the apply button in the active colour. Hiding it disables
        // the button and uses the bottom-bar colour, so tab 0 can only send while its settings are
        // visible.
        if(visible){
        	wifiSetViewLayout.setVisibility(View.VISIBLE);
        	applyButton.setEnabled(true);
        	applyButton.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.red_color));
        	// An empty stored name gets a generated default: the three-character prefix, then
        	// WiFi-, then the last four digits of the current millisecond count. A count ending in
        	// 4821 gives a suffix of 4821.
        	if(displayHolder.getDisplayModel().getWiFiCardWiFiName().isEmpty()){
        		String s = "" + System.currentTimeMillis();
        		String name = "FK-WiFi-" + s.substring(s.length() - 4);
        		cardWifiNameEdit.setText(name);
        	}
        	else
        		cardWifiNameEdit.setText(displayHolder.getDisplayModel().getWiFiCardWiFiName());
        }
        else{
        	wifiSetViewLayout.setVisibility(View.GONE);
        	applyButton.setEnabled(false);
        	applyButton.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.bottom_bar_color));
        }
    }

    // 显隐服务器地址配置区。
    private void setServerLayoutVisible(boolean visible) {
        if (visible)
            serverLayout.setVisibility(View.VISIBLE);
        else
            serverLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the title and header buttons, starts on the WiFi tab panel with the other two hidden,
     * and checks the card WiFi enable switch. It runs while suppressTextEvents is still raised.
     */
    private void initCardWifiView() {
        titleText.setText(getString(R.string.card_wifi));
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setText(getString(R.string.ok));
        backButton.setVisibility(View.VISIBLE);
        cardTabPanel.setVisibility(View.VISIBLE);
        netTabPanel.setVisibility(View.GONE);
        cardWifiTabPanel.setVisibility(View.GONE);
        cardWifiEnableSwitch.setChecked(true);
    }

    // 绑定所有静态控件引用，setContentView 之后调用。
    private void bindViews() {
        // Any id missing from activity_wifi_settings would leave its field null and fail at first
        // use, since the field is only checked when it is used.
        titleText = (TextView) findViewById(R.id.title_text);
        closeButton = (TextView) findViewById(R.id.close_button);
        backButton = (ImageView) findViewById(R.id.back_button);
        displayNameText = (TextView) findViewById(R.id.display_name_text);
        cardInfoText = (TextView) findViewById(R.id.card_info_text);
        defaultModeCheck = (CheckBox) findViewById(R.id.default_mode_check);
        defaultModeText = (TextView) findViewById(R.id.default_mode_text);
        customModeCheck = (CheckBox) findViewById(R.id.custom_mode_check);
        customModeText = (TextView) findViewById(R.id.custom_mode_text);
        defaultModeLayout = (LinearLayout) findViewById(R.id.default_mode_layout);
        wifiSettingsLayout = (LinearLayout) findViewById(R.id.wifi_settings);
        connectedWifiText = (TextView) findViewById(R.id.connected_wifi_text);
        customModeLayout = (LinearLayout) findViewById(R.id.custom_mode_layout);
        fixedDomainSwitch = (SwitchView) findViewById(R.id.fixed_domain_switch);
        fixedDomainNameText = (TextView) findViewById(R.id.fixed_domain_name_text);
        fixedIp1 = (EditText) findViewById(R.id.net_fixed_ip1);
        fixedIp2 = (EditText) findViewById(R.id.net_fixed_ip2);
        fixedIp3 = (EditText) findViewById(R.id.net_fixed_ip3);
        fixedIp4 = (EditText) findViewById(R.id.net_fixed_ip4);
        fixedPortEdit = (EditText) findViewById(R.id.wifi_fixed_port_edit);
        wifiSetViewSwitch = (SwitchView) findViewById(R.id.wifi_set_view_switch);
        wifiSetViewLayout = (LinearLayout) findViewById(R.id.wifi_set_view_layout);
        pickerLayout = (RelativeLayout) findViewById(R.id.picker_layout);
        connectModeText = (TextView) findViewById(R.id.connect_mode_text);
        apModeLayout = (LinearLayout) findViewById(R.id.ap_mode_layout);
        cardWifiNameEdit = (EditText) findViewById(R.id.card_wifi_name_edit);
        cardWifiPwdEdit = (EditText) findViewById(R.id.card_wifi_pwd_edit);
        routerModeLayout = (LinearLayout) findViewById(R.id.router_mode_layout);
        routerWifiNameEdit = (EditText) findViewById(R.id.router_wifi_name_edit);
        routerWifiPwdEdit = (EditText) findViewById(R.id.router_wifi_pwd_edit);
        routerWifiNameLabel = (TextView) findViewById(R.id.router_wifi_name_text);
        routerWifiPwdLabel = (TextView) findViewById(R.id.router_wifi_pwd_text);
        routerSelectLayout = (RelativeLayout) findViewById(R.id.router_select_layout);
        wifiSetIp1 = (EditText) findViewById(R.id.wifi_set_ip1);
        wifiSetIp2 = (EditText) findViewById(R.id.wifi_set_ip2);
        wifiSetIp3 = (EditText) findViewById(R.id.wifi_set_ip3);
        wifiSetIp4 = (EditText) findViewById(R.id.wifi_set_ip4);
        wifiSetSubnet1 = (EditText) findViewById(R.id.wifi_set_subnet1);
        wifiSetSubnet2 = (EditText) findViewById(R.id.wifi_set_subnet2);
        wifiSetSubnet3 = (EditText) findViewById(R.id.wifi_set_subnet3);
        wifiSetSubnet4 = (EditText) findViewById(R.id.wifi_set_subnet4);
        wifiSetGateway1 = (EditText) findViewById(R.id.wifi_set_gateway1);
        wifiSetGateway2 = (EditText) findViewById(R.id.wifi_set_gateway2);
        wifiSetGateway3 = (EditText) findViewById(R.id.wifi_set_gateway3);
        wifiSetGateway4 = (EditText) findViewById(R.id.wifi_set_gateway4);
        wifiSetPortEdit = (EditText) findViewById(R.id.wifi_set_port_edit);
        serverSelectSwitch = (SwitchView) findViewById(R.id.server_select_switch);
        serverLayout = (LinearLayout) findViewById(R.id.server_layout);
        serverIp1 = (EditText) findViewById(R.id.server_ip1);
        serverIp2 = (EditText) findViewById(R.id.server_ip2);
        serverIp3 = (EditText) findViewById(R.id.server_ip3);
        serverIp4 = (EditText) findViewById(R.id.server_ip4);
        serverDomainSwitch = (SwitchView) findViewById(R.id.server_domain_switch);
        serverDomainNameText = (TextView) findViewById(R.id.server_domain_name_text);
        serverPortEdit = (EditText) findViewById(R.id.server_port_edit);
        dnsIp1 = (EditText) findViewById(R.id.dns_ip1);
        dnsIp2 = (EditText) findViewById(R.id.dns_ip2);
        dnsIp3 = (EditText) findViewById(R.id.dns_ip3);
        dnsIp4 = (EditText) findViewById(R.id.dns_ip4);
        serverCycleEdit = (EditText) findViewById(R.id.server_cycle_edit);
        sendWifiLayout = (LinearLayout) findViewById(R.id.send_wifi_settings);
        wifiNameHint = (TextView) findViewById(R.id.wifi_name_hint);
        applyButton = (TextView) findViewById(R.id.apply_btn);
        cardTabPanel = (LinearLayout) findViewById(R.id.card_tab_panel);
        netTabPanel = (LinearLayout) findViewById(R.id.net_tab_panel);
        cardWifiTabPanel = (LinearLayout) findViewById(R.id.card_wifi_tab_panel);
        wifiTab = (LinearLayout) findViewById(R.id.wifi_tab);
        netTab = (LinearLayout) findViewById(R.id.net_tab);
        cardWifiTab = (LinearLayout) findViewById(R.id.card_wifi_tab);
        cardWifiEnableSwitch = (SwitchView) findViewById(R.id.wifi_set_view_switch2);
        cardWifiSwitch = (SwitchView) findViewById(R.id.card_wifi_switch);
        cardWifiNameLayout = (LinearLayout) findViewById(R.id.card_wifi_name_layout);
        netCardIp1 = (EditText) findViewById(R.id.net_card_ip1);
        netCardIp2 = (EditText) findViewById(R.id.net_card_ip2);
        netCardIp3 = (EditText) findViewById(R.id.net_card_ip3);
        netCardIp4 = (EditText) findViewById(R.id.net_card_ip4);
        netSubnet1 = (EditText) findViewById(R.id.net_subnet1);
        netSubnet2 = (EditText) findViewById(R.id.net_subnet2);
        netSubnet3 = (EditText) findViewById(R.id.net_subnet3);
        netSubnet4 = (EditText) findViewById(R.id.net_subnet4);
        netGateway1 = (EditText) findViewById(R.id.net_gateway1);
        netGateway2 = (EditText) findViewById(R.id.net_gateway2);
        netGateway3 = (EditText) findViewById(R.id.net_gateway3);
        netGateway4 = (EditText) findViewById(R.id.net_gateway4);
        netPortEdit = (EditText) findViewById(R.id.net_port_edit);
    }

    // 预留的 WiFi 扫描入口，当前为空实现。
    private void prepareScan(){
    	
    }
    
    /**
     * Fills every widget from the model, loading the model through ProgramManager first when none
     * exists yet. Callers raise suppressTextEvents during the first fill in onCreate.
     */
    private void loadFields() {
    	// 首次进入页面时补齐内存模型，避免直接使用空对象。
    	if(displayHolder == null){
	    	// Loads the stored display configuration and takes its record store. This happens only
	    	// on a first visit without saved instance state.
	    	ProgramManager programManager = new ProgramManager(this);
	    	programManager.loadDisplay();
	    	this.displayHolder = programManager.getDisplayConfig();
    	}
        // WiFiSelectMode false means default mode, true means custom mode. The matching layout is
        // shown and both checkboxes are set.
        if(!displayHolder.getDisplayModel().getWiFiSelectMode())
        	showDefaultModeLayout();
        else
        	showCustomModeLayout();

        // Index 1 to 4 selects which dotted segment of the stored fixed address goes into each
        // box. The third argument is the fallback address text handed to StringUtils.
        fixedIp1.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiFixedCardIP(), 1, "192.168.1.188"));
        fixedIp2.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiFixedCardIP(), 2, "192.168.1.188"));
        fixedIp3.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiFixedCardIP(), 3, "192.168.1.188"));
        fixedIp4.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiFixedCardIP(), 4, "192.168.1.188"));
        fixedPortEdit.setText(StringUtils.defaultIfEmpty(displayHolder.getDisplayModel().getWiFiFixedPort() + "", "5858"));

        // Also sets the switch itself, so the switch and the field's enabled look come from the
        // same stored flag.
        setFixedDomainEnabled(displayHolder.getDisplayModel().getWiFiFixedDomainSelect());
        fixedDomainNameText.setText(displayHolder.getDisplayModel().getWiFiFixedDomainName());
        // Only switches layouts and label text. The picker's own selection is synced later, after
        // the picker is known to exist.
        updateConnectMode(displayHolder.getDisplayModel().getWiFiConnectMode());

        String s, name;
        // Same generated default name as setWifiSetVisible: the fixed prefix, then WiFi-, then the
        // last four digits of the millisecond clock.
        if(displayHolder.getDisplayModel().getWiFiCardWiFiName().isEmpty()){
    		s = "" + System.currentTimeMillis();
    		name = "FK-WiFi-" + s.substring(s.length() - 4);
    		cardWifiNameEdit.setText(name);
    	}
    	else
    		cardWifiNameEdit.setText(displayHolder.getDisplayModel().getWiFiCardWiFiName());
        cardWifiPwdEdit.setText(displayHolder.getDisplayModel().getWiFiCardPwd());

        routerWifiNameEdit.setText(displayHolder.getDisplayModel().getWiFiSetRouterWiFiName());
        routerWifiPwdEdit.setText(displayHolder.getDisplayModel().getWiFiSetRouterPwd());

        wifiSetIp1.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetCardIP(), 1, "192.168.1.188"));
        wifiSetIp2.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetCardIP(), 2, "192.168.1.188"));
        wifiSetIp3.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetCardIP(), 3, "192.168.1.188"));
        wifiSetIp4.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetCardIP(), 4, "192.168.1.188"));

        // Mask boxes get their own fallback text, separate from the address and gateway fallbacks.
        wifiSetSubnet1.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetSubnetIP(), 1, "255.255.255.0"));
        wifiSetSubnet2.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetSubnetIP(), 2, "255.255.255.0"));
        wifiSetSubnet3.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetSubnetIP(), 3, "255.255.255.0"));
        wifiSetSubnet4.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetSubnetIP(), 4, "255.255.255.0"));

        wifiSetGateway1.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetGatewayIP(), 1, "192.168.1.1"));
        wifiSetGateway2.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetGatewayIP(), 2, "192.168.1.1"));
        wifiSetGateway3.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetGatewayIP(), 3, "192.168.1.1"));
        wifiSetGateway4.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetGatewayIP(), 4, "192.168.1.1"));

        wifiSetPortEdit.setText(StringUtils.defaultIfEmpty(displayHolder.getDisplayModel().getWiFiSetPort() + "", "5858"));

        // Only visibility follows the stored server flag here. The server switches keep whatever
        // state they have.
        setServerLayoutVisible(displayHolder.getDisplayModel().getWiFiSetServerSelect());

        serverIp1.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetServerIP(), 1, "192.168.1.1"));
        serverIp2.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetServerIP(), 2, "192.168.1.1"));
        serverIp3.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetServerIP(), 3, "192.168.1.1"));
        serverIp4.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetServerIP(), 4, "192.168.1.1"));
        setServerDomainEnabled(displayHolder.getDisplayModel().getWiFiSetServerDomainSelect());
        serverDomainNameText.setText(displayHolder.getDisplayModel().getWiFiSetServerDomainName());
        serverPortEdit.setText(StringUtils.defaultIfEmpty(displayHolder.getDisplayModel().getWiFiSetServerPort() + "", "6868"));

        dnsIp1.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetDnsServerIP(), 1, "192.168.1.1"));
        dnsIp2.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetDnsServerIP(), 2, "192.168.1.1"));
        dnsIp3.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetDnsServerIP(), 3, "192.168.1.1"));
        dnsIp4.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiSetDnsServerIP(), 4, "192.168.1.1"));
        // The cycle is shown as a plain number with no fallback, unlike the port fields.
        serverCycleEdit.setText("" + displayHolder.getDisplayModel().getWiFiSetServerCycle());

        // The wired tab's boxes are filled from the NetSet fields of the model, independently of
        // the WiFi ones above.
        netCardIp1.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getNetSetCardIP(), 1, "192.168.1.188"));
        netCardIp2.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getNetSetCardIP(), 2, "192.168.1.188"));
        netCardIp3.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getNetSetCardIP(), 3, "192.168.1.188"));
        netCardIp4.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getNetSetCardIP(), 4, "192.168.1.188"));

        netSubnet1.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getNetSetSubnetIP(), 1, "255.255.255.0"));
        netSubnet2.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getNetSetSubnetIP(), 2, "255.255.255.0"));
        netSubnet3.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getNetSetSubnetIP(), 3, "255.255.255.0"));
        netSubnet4.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getNetSetSubnetIP(), 4, "255.255.255.0"));

        netGateway1.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getNetSetGatewayIP(), 1, "192.168.1.1"));
        netGateway2.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getNetSetGatewayIP(), 2, "192.168.1.1"));
        netGateway3.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getNetSetGatewayIP(), 3, "192.168.1.1"));
        netGateway4.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getNetSetGatewayIP(), 4, "192.168.1.1"));

        netPortEdit.setText(StringUtils.defaultIfEmpty(displayHolder.getDisplayModel().getNetSetPort() + "", "5858"));

        // The switch is set before its area is shown, so the visible area and the switch agree.
        // setWifiSetVisible may replace the card WiFi name again with the stored or generated one.
        wifiSetViewSwitch.setChecked(displayHolder.getDisplayModel().getWiFiSetView());
        setWifiSetVisible(displayHolder.getDisplayModel().getWiFiSetView());

        // Syncs the picker's highlighted row with the stored mode byte. This needs
        // connectModePicker built by setListeners first.
        connectModePicker.selectItem(displayHolder.getDisplayModel().getWiFiConnectMode());
        // Also sets cardVersionType from the card serial, which connectModeListener and
        // validateWifiSettings read afterwards.
        updateHeaderText();
    }

    // 构造 WiFi 连接方式下拉框。
    private void initConnectModePicker() {
        // Item order defines the mode byte: the first item added is position 0 (AP) and the second
        // is position 1 (router). Reordering them would change what connectModeListener writes.
        this.connectModePicker = new SelectPopup(this, 1, this.getString(R.string.connect_mode));
        this.connectModePicker.setListener(this.connectModeListener);
        this.connectModePicker.addItem(new ListItem(this, this.getString(R.string.ap_mode), true));
        this.connectModePicker.addItem(new ListItem(this, this.getString(R.string.router_mode), false));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Stores the current model, edits included, so onCreate can rebuild the screen from it
    	// after a recreation instead of reloading the saved configuration.
    	if(displayHolder.getDisplayModel() != null)
    		outState.putSerializable("DisplayModel", displayHolder.getDisplayModel());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截系统返回键，强制走界面内的保存确认流程。
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // confirmExit either finishes at once or shows the save dialog. The key event is
                // consumed either way.
                confirmExit();
                break;
        }
        // Only the back key is consumed here. Every other key goes to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    // 保存确认关闭逻辑。
    private void confirmExit() {
    	// With nothing changed in the communication settings, the screen closes without asking.
    	if(!isSettingsChanged()){
    		ActivityUtils.finishWithAnim(this);
    		return;
    	}
    	
        // A dialog is already up, so this call is ignored.
        if (saveDialog != null)
            return;

        saveDialog = new ConfirmDialog(this, this.getString(R.string.are_you_want_save), ConfirmDialog.TYPE_CONFIRM);
        saveDialog.show();

        saveDialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// On a validation failure the dialog closes and the screen stays open. The failing
            	// field already has focus and a toast from validateFixedSettings.
            	if (!isInputValid()) {
                    saveDialog.dismiss();
                    saveDialog = null;
                    return;
            	}
            	
            	// Reloads the stored configuration and replaces displayHolder with it. Edits made
            	// elsewhere on this screen that only lived in the old model are dropped, and only
            	// the mode and the fixed settings read from the widgets are written into the fresh
            	// copy.
            	ProgramManager programManager = new ProgramManager(SettingsWifiActivity.this);
                programManager.loadDisplay();
                displayHolder = programManager.getDisplayConfig();
                // Custom mode writes the fixed address or domain and port from the boxes. Default
                // mode only clears the mode flag and keeps the stored fixed values.
                if(customModeCheck.isChecked()){
	                displayHolder.getDisplayModel().setWiFiSelectMode(true);
                	saveFixedSettings();
                }
                else
                	displayHolder.getDisplayModel().setWiFiSelectMode(false);
                // Saves through the same ProgramManager whose record displayHolder now points to.
                programManager.trySaveDisplayConfig();
                
                // The screen is finished before the dialog is dismissed and the field cleared.
                ActivityUtils.finishWithAnim(SettingsWifiActivity.this);
                saveDialog.dismiss();
                saveDialog = null;
            }
        });

        saveDialog.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Leaves without saving anything.
            	ActivityUtils.finishWithAnim(SettingsWifiActivity.this);
            	saveDialog.dismiss();
            	saveDialog = null;
            }
        });

        saveDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
            @Override
            public void onCancel() {
            	// Cancelling only closes the dialog. The screen stays and can be exited again.
            	saveDialog.dismiss();
            	saveDialog = null;
            }
        });
    }

    // 统一注册页面内控件监听器，避免和其它区域职责混杂。
    private void setListeners() {
    	// Text labels and tabs route through this activity's onClick, while the checkboxes and
    	// switches use their own listener fields. Both paths end in the same helper methods.
    	closeButton.setOnClickListener(this);
    	backButton.setOnClickListener(this);
        defaultModeCheck.setOnClickListener(this.defaultModeClickListener);
        defaultModeText.setOnClickListener(this);
        wifiSettingsLayout.setOnClickListener(this);
        customModeCheck.setOnClickListener(this.customModeClickListener);
        customModeText.setOnClickListener(this);
        fixedDomainSwitch.setOnCheckedChangeListener(this.fixedDomainSwitchListener);
        wifiTab.setOnClickListener(this);
        netTab.setOnClickListener(this);
        cardWifiTab.setOnClickListener(this);

        // Octet watcher pattern used for every first-to-third segment box: nothing happens until
        // the text is longer than two characters or contains a dot. Dots are then stripped, an
        // all-dot entry is cleared, a value above 255 becomes 255 with a toast and focus stays,
        // and anything else is written back without dots and focus moves on. Integer.parseInt
        // needs the rest to be digits.
        fixedIp1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                // Typing 1 then 9 does nothing yet. The next digit 2 makes three characters and
                // triggers the check. Typing 1 followed by a dot triggers it at two characters.
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                // The flag is raised around this box's own setText so the rewrite does not
		                // re-enter this watcher or set off the others.
		                suppressTextEvents = true;
                        fixedIp1.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        fixedIp1.setText("255");
                        fixedIp1.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                // Example: 1 plus a dot becomes 1, the cursor moves to the end, and focus
		                // jumps to fixedIp2 so the user can type the next segment without tapping.
		                suppressTextEvents = true;
                        fixedIp1.setText(s2);
                        fixedIp1.setSelection(s2.length());
		                suppressTextEvents = false;

                        fixedIp2.setFocusable(true);
                        fixedIp2.requestFocus();
                    }
                }
            }
        });

        // Second fixed-address segment, same rules as the first. A valid three-digit entry such as
        // 168 moves focus on to fixedIp3.
        fixedIp2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        fixedIp2.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        fixedIp2.setText("255");
                        fixedIp2.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        fixedIp2.setText(s2);
                        fixedIp2.setSelection(s2.length());
		                suppressTextEvents = false;

                        fixedIp3.setFocusable(true);
                        fixedIp3.requestFocus();
                    }
                }
            }
        });

        // Third fixed-address segment, same rules. Typing 12 and a dot leaves 12 and moves focus
        // to fixedIp4.
        fixedIp3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        fixedIp3.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        fixedIp3.setText("255");
                        fixedIp3.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        fixedIp3.setText(s2);
                        fixedIp3.setSelection(s2.length());
		                suppressTextEvents = false;

                        fixedIp4.setFocusable(true);
                        fixedIp4.requestFocus();
                    }
                }
            }
        });

        fixedIp4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                // The last segment strips dots but has no focus jump. It clamps the whole
                // trimmed text to 255 as soon as anything is typed, so a single digit is already
                // checked.
                if (s != null && s.length() > 0) {
                    String s2 = s.toString().trim().replace(".", "");

                    if (s2.equals(""))
                    {
                        suppressTextEvents = true;
                        fixedIp4.setText("");
                        suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
                        suppressTextEvents = true;
                        fixedIp4.setText("255");
                        fixedIp4.setSelection(3);
                        suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else if (s.toString().contains("."))
                    {
                        suppressTextEvents = true;
                        fixedIp4.setText(s2);
                        fixedIp4.setSelection(s2.length());
                        suppressTextEvents = false;
                    }
                }
            }
        });

        // These two rows are handled in onClick: one opens the connect mode picker, the other is
        // declared for router selection.
        wifiSetViewSwitch.setOnCheckedChangeListener(this.wifiSetViewListener);
        pickerLayout.setOnClickListener(this);
        routerSelectLayout.setOnClickListener(this);

        // First segment of the WiFi card address. Valid text above two characters, or any dotted
        // text, moves focus to wifiSetIp2. An entry such as 999 is capped to 255 with a toast.
        wifiSetIp1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        wifiSetIp1.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        wifiSetIp1.setText("255");
                        wifiSetIp1.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        wifiSetIp1.setText(s2);
                        wifiSetIp1.setSelection(s2.length());
		                suppressTextEvents = false;

                        wifiSetIp2.setFocusable(true);
                        wifiSetIp2.requestFocus();
                    }
                }
            }
        });

        // Second segment of the WiFi card address, same rules as the first. Entering 16 and a dot
        // leaves 16 and hands focus to wifiSetIp3.
        wifiSetIp2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        wifiSetIp2.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        wifiSetIp2.setText("255");
                        wifiSetIp2.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        wifiSetIp2.setText(s2);
                        wifiSetIp2.setSelection(s2.length());
		                suppressTextEvents = false;

                        wifiSetIp3.setFocusable(true);
                        wifiSetIp3.requestFocus();
                    }
                }
            }
        });

        // Third segment of the WiFi card address. A three-digit value up to 255 moves focus to
        // wifiSetIp4, while 256 snaps back to 255 and keeps focus here.
        wifiSetIp3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        wifiSetIp3.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        wifiSetIp3.setText("255");
                        wifiSetIp3.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        wifiSetIp3.setText(s2);
                        wifiSetIp3.setSelection(s2.length());
		                suppressTextEvents = false;

                        wifiSetIp4.setFocusable(true);
                        wifiSetIp4.requestFocus();
                    }
                }
            }
        });

        // Last segment of the WiFi card address. Like every fourth box it has no focus jump and
        // checks even single digits, so 7 stays 7 and 400 becomes 255.
        wifiSetIp4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0) {
                    String s2 = s.toString().trim().replace(".", "");

                    if (s2.equals(""))
                    {
                        suppressTextEvents = true;
                        wifiSetIp4.setText("");
                        suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
                        suppressTextEvents = true;
                        wifiSetIp4.setText("255");
                        wifiSetIp4.setSelection(3);
                        suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else if (s.toString().contains("."))
                    {
                        suppressTextEvents = true;
                        wifiSetIp4.setText(s2);
                        wifiSetIp4.setSelection(s2.length());
                        suppressTextEvents = false;
                    }
                }
            }
        });

        // First mask segment for the WiFi settings. Typing 255 is accepted as is and moves focus
        // to wifiSetSubnet2. Typing 256 snaps to 255 with the overflow toast.
        wifiSetSubnet1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        wifiSetSubnet1.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        wifiSetSubnet1.setText("255");
                        wifiSetSubnet1.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        wifiSetSubnet1.setText(s2);
                        wifiSetSubnet1.setSelection(s2.length());
		                suppressTextEvents = false;

                        wifiSetSubnet2.setFocusable(true);
                        wifiSetSubnet2.requestFocus();
                    }
                }
            }
        });

        // Second mask segment. Accepted values move focus to wifiSetSubnet3, and the check starts
        // at three characters or at the first dot.
        wifiSetSubnet2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        wifiSetSubnet2.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        wifiSetSubnet2.setText("255");
                        wifiSetSubnet2.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        wifiSetSubnet2.setText(s2);
                        wifiSetSubnet2.setSelection(s2.length());
		                suppressTextEvents = false;

                        wifiSetSubnet3.setFocusable(true);
                        wifiSetSubnet3.requestFocus();
                    }
                }
            }
        });

        // Third mask segment. A dot typed after 0 leaves 0 and moves focus to wifiSetSubnet4.
        wifiSetSubnet3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        wifiSetSubnet3.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        wifiSetSubnet3.setText("255");
                        wifiSetSubnet3.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        wifiSetSubnet3.setText(s2);
                        wifiSetSubnet3.setSelection(s2.length());
		                suppressTextEvents = false;

                        wifiSetSubnet4.setFocusable(true);
                        wifiSetSubnet4.requestFocus();
                    }
                }
            }
        });

        // Last mask segment: checked from the first character and never moves focus. 0 and 255
        // pass unchanged, and 300 is capped.
        wifiSetSubnet4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0) {
                    String s2 = s.toString().trim().replace(".", "");

                    if (s2.equals(""))
                    {
                        suppressTextEvents = true;
                        wifiSetSubnet4.setText("");
                        suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
                        suppressTextEvents = true;
                        wifiSetSubnet4.setText("255");
                        wifiSetSubnet4.setSelection(3);
                        suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else if (s.toString().contains("."))
                    {
                        suppressTextEvents = true;
                        wifiSetSubnet4.setText(s2);
                        wifiSetSubnet4.setSelection(s2.length());
                        suppressTextEvents = false;
                    }
                }
            }
        });

        // First gateway segment for the WiFi settings. A valid entry moves focus to
        // wifiSetGateway2, and a value such as 500 is capped at 255.
        wifiSetGateway1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        wifiSetGateway1.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        wifiSetGateway1.setText("255");
                        wifiSetGateway1.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        wifiSetGateway1.setText(s2);
                        wifiSetGateway1.setSelection(s2.length());
		                suppressTextEvents = false;

                        wifiSetGateway2.setFocusable(true);
                        wifiSetGateway2.requestFocus();
                    }
                }
            }
        });

        // Second gateway segment, moving focus to wifiSetGateway3 once a value of three digits, or
        // any dotted value, passes.
        wifiSetGateway2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        wifiSetGateway2.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        wifiSetGateway2.setText("255");
                        wifiSetGateway2.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        wifiSetGateway2.setText(s2);
                        wifiSetGateway2.setSelection(s2.length());
		                suppressTextEvents = false;

                        wifiSetGateway3.setFocusable(true);
                        wifiSetGateway3.requestFocus();
                    }
                }
            }
        });

        // Third gateway segment, handing focus to wifiSetGateway4 on success. An all-dot entry
        // clears the box.
        wifiSetGateway3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        wifiSetGateway3.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        wifiSetGateway3.setText("255");
                        wifiSetGateway3.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        wifiSetGateway3.setText(s2);
                        wifiSetGateway3.setSelection(s2.length());
		                suppressTextEvents = false;

                        wifiSetGateway4.setFocusable(true);
                        wifiSetGateway4.requestFocus();
                    }
                }
            }
        });

        // Last gateway segment: caps any value above 255 from the first digit and only rewrites
        // text that contained a dot.
        wifiSetGateway4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0) {
                    String s2 = s.toString().trim().replace(".", "");

                    if (s2.equals(""))
                    {
                        suppressTextEvents = true;
                        wifiSetGateway4.setText("");
                        suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
                        suppressTextEvents = true;
                        wifiSetGateway4.setText("255");
                        wifiSetGateway4.setSelection(3);
                        suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else if (s.toString().contains("."))
                    {
                        suppressTextEvents = true;
                        wifiSetGateway4.setText(s2);
                        wifiSetGateway4.setSelection(s2.length());
                        suppressTextEvents = false;
                    }
                }
            }
        });

        // The server block's switches are attached here, after the WiFi address boxes. Their
        // listeners stay silent while suppressTextEvents is raised.
        serverSelectSwitch.setOnCheckedChangeListener(this.serverSelectListener);

        // First server address segment. A valid entry moves focus to serverIp2, and 260 becomes
        // 255 with a toast.
        serverIp1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        serverIp1.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        serverIp1.setText("255");
                        serverIp1.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        serverIp1.setText(s2);
                        serverIp1.setSelection(s2.length());
		                suppressTextEvents = false;

                        serverIp2.setFocusable(true);
                        serverIp2.requestFocus();
                    }
                }
            }
        });

        // Second server address segment, moving focus to serverIp3 once a three-character or
        // dotted entry is accepted.
        serverIp2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        serverIp2.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        serverIp2.setText("255");
                        serverIp2.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        serverIp2.setText(s2);
                        serverIp2.setSelection(s2.length());
		                suppressTextEvents = false;

                        serverIp3.setFocusable(true);
                        serverIp3.requestFocus();
                    }
                }
            }
        });

        // Third server address segment. On success focus moves to serverIp4, which takes the final
        // segment.
        serverIp3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        serverIp3.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        serverIp3.setText("255");
                        serverIp3.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        serverIp3.setText(s2);
                        serverIp3.setSelection(s2.length());
		                suppressTextEvents = false;

                        serverIp4.setFocusable(true);
                        serverIp4.requestFocus();
                    }
                }
            }
        });

        // Final server address segment, with no focus jump and a cap at 255 from the first typed
        // digit.
        serverIp4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0) {
                    String s2 = s.toString().trim().replace(".", "");

                    if (s2.equals(""))
                    {
                        suppressTextEvents = true;
                        serverIp4.setText("");
                        suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
                        suppressTextEvents = true;
                        serverIp4.setText("255");
                        serverIp4.setSelection(3);
                        suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else if (s.toString().contains("."))
                    {
                        suppressTextEvents = true;
                        serverIp4.setText(s2);
                        serverIp4.setSelection(s2.length());
                        suppressTextEvents = false;
                    }
                }
            }
        });

        serverDomainSwitch.setOnCheckedChangeListener(this.serverDomainListener);

        // First DNS segment. Accepted entries move focus to dnsIp2, and a too-large value is
        // replaced by 255 while focus stays.
        dnsIp1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        dnsIp1.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        dnsIp1.setText("255");
                        dnsIp1.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        dnsIp1.setText(s2);
                        dnsIp1.setSelection(s2.length());
		                suppressTextEvents = false;

                        dnsIp2.setFocusable(true);
                        dnsIp2.requestFocus();
                    }
                }
            }
        });

        // Second DNS segment. Typing 8 followed by a dot yields 8 and moves focus to dnsIp3.
        dnsIp2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        dnsIp2.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        dnsIp2.setText("255");
                        dnsIp2.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        dnsIp2.setText(s2);
                        dnsIp2.setSelection(s2.length());
		                suppressTextEvents = false;

                        dnsIp3.setFocusable(true);
                        dnsIp3.requestFocus();
                    }
                }
            }
        });

        // Third DNS segment, moving focus to dnsIp4 after a valid three-digit or dotted entry.
        dnsIp3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        dnsIp3.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        dnsIp3.setText("255");
                        dnsIp3.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        dnsIp3.setText(s2);
                        dnsIp3.setSelection(s2.length());
		                suppressTextEvents = false;

                        dnsIp4.setFocusable(true);
                        dnsIp4.requestFocus();
                    }
                }
            }
        });

        // Last DNS segment: no focus jump, and the check runs from the first character, so 999
        // becomes 255 immediately.
        dnsIp4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0) {
                    String s2 = s.toString().trim().replace(".", "");

                    if (s2.equals(""))
                    {
                        suppressTextEvents = true;
                        dnsIp4.setText("");
                        suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
                        suppressTextEvents = true;
                        dnsIp4.setText("255");
                        dnsIp4.setSelection(3);
                        suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else if (s.toString().contains("."))
                    {
                        suppressTextEvents = true;
                        dnsIp4.setText(s2);
                        dnsIp4.setSelection(s2.length());
                        suppressTextEvents = false;
                    }
                }
            }
        });

        // Both rows send through onClick. The WiFi-settings row reads the card's settings, and the
        // apply button sends whatever the current tab holds.
        sendWifiLayout.setOnClickListener(this);
        applyButton.setOnClickListener(this);

        // 控制卡 WiFi 名称必须以 "FK-" 开头，删改前缀时恢复原文本。
        cardWifiNameEdit.addTextChangedListener(new TextWatcher() {

            // Becomes false when an edit starts inside the first three characters, telling
            // afterTextChanged to verify the prefix. It is reset to true after every check.
            private boolean nameHasFixPrefix = true;
            // Text as it was just before a prefix-touching edit, restored when the edit broke the
            // prefix.
            private String nameBeforeTextChanged;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            	if(suppressTextEvents)
            		return;
            	
                // Only edits beginning at index 0, 1 or 2 can damage the three-character prefix.
                // Edits further right are never checked.
                if(start < 3){
                    nameHasFixPrefix = false;
                    nameBeforeTextChanged = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0)
                {
                    // Text shorter than three characters, for example after deleting most of it,
                    // is replaced by the bare prefix with the cursor at the end.
                    if(s.length() < 3){
		                suppressTextEvents = true;
                        cardWifiNameEdit.setText("FK-");
                        cardWifiNameEdit.setSelection(cardWifiNameEdit.getText().length());
		                suppressTextEvents = false;
                        nameHasFixPrefix = true;
                    }else{
                        // Example: deleting the second character of the prefix gives text whose
                        // first three characters no longer match, so the earlier text comes back
                        // in full. An edit inside the prefix that keeps it intact is kept.
                        if(!nameHasFixPrefix){
                            if(!s.toString().substring(0, 3).equals("FK-")){
			                    suppressTextEvents = true;
                                cardWifiNameEdit.setText(nameBeforeTextChanged);
                                cardWifiNameEdit.setSelection(cardWifiNameEdit.getText().length());
			                    suppressTextEvents = false;
                            }
                        }
                        nameHasFixPrefix = true;
                    }
                }
            }
        });

        // Built here rather than in loadFields, and always before loadFields runs, because
        // loadFields selects the stored mode on this picker.
        initConnectModePicker();
        
        // Switch for the card WiFi name area on the wired tab. Its listener only changes
        // visibility and the apply button.
        cardWifiSwitch.setOnCheckedChangeListener(this.cardWifiListener);

        // First segment of the wired card address on tab 1. A valid entry moves focus to
        // netCardIp2, and 300 becomes 255.
        netCardIp1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        netCardIp1.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        netCardIp1.setText("255");
                        netCardIp1.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        netCardIp1.setText(s2);
                        netCardIp1.setSelection(s2.length());
		                suppressTextEvents = false;

                        netCardIp2.setFocusable(true);
                        netCardIp2.requestFocus();
                    }
                }
            }
        });

        // Second wired card address segment. Typing 0 and a dot leaves 0 and moves focus to
        // netCardIp3.
        netCardIp2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        netCardIp2.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        netCardIp2.setText("255");
                        netCardIp2.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        netCardIp2.setText(s2);
                        netCardIp2.setSelection(s2.length());
		                suppressTextEvents = false;

                        netCardIp3.setFocusable(true);
                        netCardIp3.requestFocus();
                    }
                }
            }
        });

        // Third wired card address segment, moving focus to netCardIp4 once a three-character or
        // dotted entry passes.
        netCardIp3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        netCardIp3.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        netCardIp3.setText("255");
                        netCardIp3.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        netCardIp3.setText(s2);
                        netCardIp3.setSelection(s2.length());
		                suppressTextEvents = false;

                        netCardIp4.setFocusable(true);
                        netCardIp4.requestFocus();
                    }
                }
            }
        });

        // Last wired card address segment: no focus jump, capped at 255 from the first character,
        // and rewritten only when a dot was typed.
        netCardIp4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0) {
                    String s2 = s.toString().trim().replace(".", "");

                    if (s2.equals(""))
                    {
                        suppressTextEvents = true;
                        netCardIp4.setText("");
                        suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
                        suppressTextEvents = true;
                        netCardIp4.setText("255");
                        netCardIp4.setSelection(3);
                        suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else if (s.toString().contains("."))
                    {
                        suppressTextEvents = true;
                        netCardIp4.setText(s2);
                        netCardIp4.setSelection(s2.length());
                        suppressTextEvents = false;
                    }
                }
            }
        });

        // First wired mask segment. Accepted values move focus to netSubnet2, and anything above
        // 255 is replaced by 255.
        netSubnet1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        netSubnet1.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        netSubnet1.setText("255");
                        netSubnet1.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        netSubnet1.setText(s2);
                        netSubnet1.setSelection(s2.length());
		                suppressTextEvents = false;

                        netSubnet2.setFocusable(true);
                        netSubnet2.requestFocus();
                    }
                }
            }
        });

        // Second wired mask segment, moving focus to netSubnet3 on a valid entry.
        netSubnet2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        netSubnet2.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        netSubnet2.setText("255");
                        netSubnet2.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        netSubnet2.setText(s2);
                        netSubnet2.setSelection(s2.length());
		                suppressTextEvents = false;

                        netSubnet3.setFocusable(true);
                        netSubnet3.requestFocus();
                    }
                }
            }
        });

        // Third wired mask segment. A valid value hands focus to netSubnet4 for the final segment.
        netSubnet3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        netSubnet3.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        netSubnet3.setText("255");
                        netSubnet3.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        netSubnet3.setText(s2);
                        netSubnet3.setSelection(s2.length());
		                suppressTextEvents = false;

                        netSubnet4.setFocusable(true);
                        netSubnet4.requestFocus();
                    }
                }
            }
        });

        // Last wired mask segment: checked from the first digit with no focus jump. 256 becomes
        // 255 with the overflow toast.
        netSubnet4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0) {
                    String s2 = s.toString().trim().replace(".", "");

                    if (s2.equals(""))
                    {
                        suppressTextEvents = true;
                        netSubnet4.setText("");
                        suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
                        suppressTextEvents = true;
                        netSubnet4.setText("255");
                        netSubnet4.setSelection(3);
                        suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else if (s.toString().contains("."))
                    {
                        suppressTextEvents = true;
                        netSubnet4.setText(s2);
                        netSubnet4.setSelection(s2.length());
                        suppressTextEvents = false;
                    }
                }
            }
        });

        // First wired gateway segment. On success focus moves to netGateway2, and an all-dot entry
        // empties the box.
        netGateway1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        netGateway1.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        netGateway1.setText("255");
                        netGateway1.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        netGateway1.setText(s2);
                        netGateway1.setSelection(s2.length());
		                suppressTextEvents = false;

                        netGateway2.setFocusable(true);
                        netGateway2.requestFocus();
                    }
                }
            }
        });

        // Second wired gateway segment, moving focus to netGateway3 after a valid entry.
        netGateway2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        netGateway2.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        netGateway2.setText("255");
                        netGateway2.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        netGateway2.setText(s2);
                        netGateway2.setSelection(s2.length());
		                suppressTextEvents = false;

                        netGateway3.setFocusable(true);
                        netGateway3.requestFocus();
                    }
                }
            }
        });

        // Third wired gateway segment, handing focus to netGateway4 when the value is accepted.
        netGateway3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0 && (s.length() > 2 || s.toString().trim().contains("."))) {
                    String s2;

                    if (s.toString().trim().contains("."))
                        s2 = s.toString().trim().replace(".", "");
                    else
                        s2 = s.toString().trim();

                    if (s2.equals(""))
                    {
		                suppressTextEvents = true;
                        netGateway3.setText("");
		                suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
		                suppressTextEvents = true;
                        netGateway3.setText("255");
                        netGateway3.setSelection(3);
		                suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else
                    {
		                suppressTextEvents = true;
                        netGateway3.setText(s2);
                        netGateway3.setSelection(s2.length());
		                suppressTextEvents = false;

                        netGateway4.setFocusable(true);
                        netGateway4.requestFocus();
                    }
                }
            }
        });

        // Final wired gateway segment: no focus jump, capped at 255, with dots removed only when
        // present.
        netGateway4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(suppressTextEvents)
            		return;
            	
                if (s != null && s.length() > 0) {
                    String s2 = s.toString().trim().replace(".", "");

                    if (s2.equals(""))
                    {
                        suppressTextEvents = true;
                        netGateway4.setText("");
                        suppressTextEvents = false;
                    }
                    else if (Integer.parseInt(s2) > 255)
                    {
                        suppressTextEvents = true;
                        netGateway4.setText("255");
                        netGateway4.setSelection(3);
                        suppressTextEvents = false;
                        ActivityUtils.showLongToast(getApplication(), getString(R.string.ip_address_over_flow));
                    }
                    else if (s.toString().contains("."))
                    {
                        suppressTextEvents = true;
                        netGateway4.setText(s2);
                        netGateway4.setSelection(s2.length());
                        suppressTextEvents = false;
                    }
                }
            }
        });
    	
    }

    // 高亮选中的标签页。
    private void highlightTab(int tab) {
        // Colours only the chosen tab's text and underline in the active colour. Callers run
        // resetTabs first so the previously active tab goes back to the inactive look. A value
        // other than 0, 1 or 2 changes nothing.
        int color = ResourceUtils.getColor(this, R.color.settings_tab_active_color);
        if (tab == 0) {
            ((TextView) wifiTab.findViewById(R.id.wifi_tab_wifi_text)).setTextColor(color);
            wifiTab.findViewById(R.id.wifi_tab_wifi_line).setBackgroundColor(color);
        } else if (tab == 1) {
            ((TextView) netTab.findViewById(R.id.wifi_tab_net_text)).setTextColor(color);
            netTab.findViewById(R.id.wifi_tab_net_line).setBackgroundColor(color);
        } else if (tab == 2) {
            ((TextView) cardWifiTab.findViewById(R.id.wifi_tab_card_wifi_text)).setTextColor(color);
            cardWifiTab.findViewById(R.id.wifi_tab_card_wifi_line).setBackgroundColor(color);
        }
    }

    // 显隐控制卡 WiFi 名称配置区。
    private void setCardWifiNameVisible(boolean visible) {
        // Same visibility and button pattern as setWifiSetVisible, applied to the card WiFi name
        // area on the wired tab. The generated default name follows the same time-based rule.
        if(visible){
        	cardWifiNameLayout.setVisibility(View.VISIBLE);
        	applyButton.setEnabled(true);
        	applyButton.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.red_color));
        	if(displayHolder.getDisplayModel().getWiFiCardWiFiName().isEmpty()){
        		String s = "" + System.currentTimeMillis();
        		String name = "FK-WiFi-" + s.substring(s.length() - 4);
        		cardWifiNameEdit.setText(name);
        	}
        	else
        		cardWifiNameEdit.setText(displayHolder.getDisplayModel().getWiFiCardWiFiName());
        }
        else{
        	cardWifiNameLayout.setVisibility(View.GONE);
        	applyButton.setEnabled(false);
        	applyButton.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.bottom_bar_color));
        }
    }

    // 按连接方式（0 为 AP，其它为路由器）切换输入区。
    private void updateConnectMode(byte mode) {
        // Only mode 0 shows the AP layout. Every other byte, not just 1, shows the router layout.
        if (mode == 0) {
            connectModeText.setText(getString(R.string.ap_mode));
            apModeLayout.setVisibility(View.VISIBLE);
            routerModeLayout.setVisibility(View.GONE);
        } else {
            connectModeText.setText(getString(R.string.router_mode));
            apModeLayout.setVisibility(View.GONE);
            routerModeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes only the domain field's enabled state, colour, focus and cursor. Unlike
     * setFixedDomainEnabled it leaves the switch as it is.
     */
    private void setServerDomainEnabled(boolean enabled) {
        if (enabled) {
            serverDomainNameText.setEnabled(true);
            serverDomainNameText.setTextColor(Color.BLACK);
            serverDomainNameText.requestFocus();
            serverDomainNameText.setCursorVisible(true);
        } else {
            serverDomainNameText.setEnabled(false);
            serverDomainNameText.setTextColor(Color.GRAY);
            serverDomainNameText.clearFocus();
            serverDomainNameText.setCursorVisible(false);
        }
    }

    /**
     * Used when the card WiFi tab opens: the name area is always shown and the apply button always
     * enabled, with the stored or time-based default name filled in.
     */
    private void showCardWifiNameLayout() {
        cardWifiNameLayout.setVisibility(View.VISIBLE);
        applyButton.setEnabled(true);
        applyButton.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.red_color));
        if (displayHolder.getDisplayModel().getWiFiCardWiFiName().isEmpty()) {
            String s = "" + System.currentTimeMillis();
            cardWifiNameEdit.setText("FK-WiFi-" + s.substring(s.length() - 4));
        } else {
            cardWifiNameEdit.setText(displayHolder.getDisplayModel().getWiFiCardWiFiName());
        }
    }

    // 关闭控制卡 WiFi 前先弹框确认。
    private void showCardWifiDisableDialog() {
        // Asks before the off state is sent. Only the positive button calls sendCardWifiEnable,
        // and every button clears the field so a later tap can ask again.
        if (cardWifiDialog != null)
            return;

        cardWifiDialog = new ConfirmDialog(this, getString(R.string.msg_card_wifi_off_confirm), ConfirmDialog.TYPE_CONFIRM);
        cardWifiDialog.show();

        cardWifiDialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field is cleared before sending, so the guard above does not block a new
                // dialog after this send.
                cardWifiDialog.dismiss();
                cardWifiDialog = null;
                sendCardWifiEnable();
            }
        });

        cardWifiDialog.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cardWifiDialog.dismiss();
                cardWifiDialog = null;
            }
        });

        cardWifiDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
            @Override
            public void onCancel() {
                cardWifiDialog.dismiss();
                cardWifiDialog = null;
            }
        });
    }

    // 判断该型号控制卡是否带 WiFi。
    private boolean hasWifi(int cardType) {
        // A failed lookup returns null and counts as a card without WiFi.
        CardInfoModel cardInfo = getCardInfoModel(cardType);
        return cardInfo != null && cardInfo.getWifi();
    }

    // 版本 8 及以上的控制卡才显示控制卡 WiFi 标签页。
    private void updateTabVisibility(int cardType) {
        // Cards whose version is 8 or more show the card WiFi tab. Version 7 hides it, version 8
        // shows it. getCardInfo must find a row for this card type.
        if (getCardInfo(cardType).getVersion() >= 8)
            cardWifiTab.setVisibility(View.VISIBLE);
        else
            cardWifiTab.setVisibility(View.GONE);
    }

    private void reloadDisplay() {
        displayHolder.getDisplayModel();
    }

    // 显示手机当前连接的 WiFi 名称。
    private void refreshWifiName() {
        // An empty name hides the hint and clears the label. Otherwise both show the same network
        // name. The check uses equals, so the name must not be null.
        String ssid = NetworkUtils.getCurrentSsid(this);
        if (ssid.equals("")) {
            wifiNameHint.setVisibility(View.GONE);
            connectedWifiText.setText("");
        } else {
            wifiNameHint.setVisibility(View.VISIBLE);
            wifiNameHint.setText(ssid);
            connectedWifiText.setText(ssid);
        }
    }

    // WiFi 参数发送成功后，按需把固定 IP 同步为新设置的 IP 并刷新显示。
    private void loadWifiSettings() {
        // After a successful WiFi send, the new WiFi address and port are copied into the fixed
        // settings when the card will be reached at that address, then the record is persisted and
        // the fixed boxes refreshed if anything changed.
        DisplayModel displayModel = displayHolder.getDisplayModel();
        boolean updateFixed;
        // Default mode copies the new address and port only in router mode. AP mode leaves the
        // fixed settings alone.
        if (!displayModel.getWiFiSelectMode()) {
            if (displayModel.getWiFiConnectMode() != 1) {
                updateFixed = false;
            } else {
                displayModel.setWiFiFixedCardIP(displayModel.getWiFiSetCardIP());
                displayModel.setWiFiFixedPort(displayModel.getWiFiSetPort());
                updateFixed = true;
            }
        } else if (displayModel.getWiFiFixedDomainSelect() || displayModel.getWiFiConnectMode() != 1
                || !isSameSubnet(displayModel.getWiFiFixedCardIP(), displayModel.getWiFiSetCardIP(), displayModel.getWiFiSetSubnetIP())) {
            updateFixed = false;
        } else {
            displayModel.setWiFiFixedCardIP(displayModel.getWiFiSetCardIP());
            displayModel.setWiFiFixedPort(displayModel.getWiFiSetPort());
            updateFixed = true;
        }

        // The record is saved whether or not the fixed values changed, since the send flow may
        // have changed other fields.
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        databaseManager.init(this);
        displayHolder.updateRecord(databaseManager.getDatabase());
        databaseManager.release();

        // Only copied values are pushed back into the fixed boxes. Otherwise the user's custom
        // entries stay on screen.
        if (updateFixed) {
            fixedIp1.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiFixedCardIP(), 1, "192.168.1.188"));
            fixedIp2.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiFixedCardIP(), 2, "192.168.1.188"));
            fixedIp3.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiFixedCardIP(), 3, "192.168.1.188"));
            fixedIp4.setText(StringUtils.getIpSegment(displayHolder.getDisplayModel().getWiFiFixedCardIP(), 4, "192.168.1.188"));
            fixedPortEdit.setText(StringUtils.defaultIfEmpty("" + displayHolder.getDisplayModel().getWiFiFixedPort(), "5858"));
        }
    }

    private boolean isInputValid() {
        // Default mode needs no checks. Custom mode must pass validateFixedSettings, which also
        // moves focus to the first bad field.
        return !customModeCheck.isChecked() || validateFixedSettings();
    }

    // 与已保存的配置比较，判断页面上的通信方式是否被修改。
    private boolean isSettingsChanged() {
        // Compares the communication-mode widgets against a freshly loaded copy of the stored
        // configuration, not against displayHolder, so edits already written into the in-memory
        // model still count as changes.
        ProgramManager programManager = new ProgramManager(this);
        programManager.loadDisplay();
        DisplayRecordStore savedHolder = programManager.getDisplayConfig();
        // In default mode only the mode itself is compared: the result is true exactly when the
        // stored mode is custom.
        if (defaultModeCheck.isChecked()) {
            return savedHolder.getDisplayModel().getWiFiSelectMode();
        }
        // Switching from a stored default mode to custom always counts as a change, without
        // comparing fields.
        if (customModeCheck.isChecked() && !savedHolder.getDisplayModel().getWiFiSelectMode()) {
            return true;
        }
        // In domain mode, a change of the domain flag or of the domain text counts. The address
        // boxes are not compared.
        if (fixedDomainSwitch.isChecked()) {
            if (!savedHolder.getDisplayModel().getWiFiFixedDomainSelect())
                return true;
            String domainName = fixedDomainNameText.getText().toString();
            if (!savedHolder.getDisplayModel().getWiFiFixedDomainName().equals(domainName))
                return true;
        } else {
            if (savedHolder.getDisplayModel().getWiFiFixedDomainSelect())
                return true;
            // The four boxes are joined with dots and compared as text with the stored fixed
            // address, so a box holding 01 differs from a stored 1.
            String ip = fixedIp1.getText().toString().trim() + "." + fixedIp2.getText().toString().trim() + "."
                    + fixedIp3.getText().toString().trim() + "." + fixedIp4.getText().toString().trim();
            if (!savedHolder.getDisplayModel().getWiFiFixedCardIP().equals(ip))
                return true;
        }
        String port = fixedPortEdit.getText().toString().trim();
        // The stored port is turned into text and compared with the trimmed box. A stored 5858
        // against a box of 05858 counts as a change.
        return !("" + savedHolder.getDisplayModel().getWiFiFixedPort()).equals(port);
    }

    // 校验自定义通信方式下的固定 IP（或域名）和端口。
    private boolean validateFixedSettings() {
        // Checks run in a fixed order and stop at the first failure. That field gets focus, in
        // touch mode too, and a toast naming the problem. Address mode needs all four boxes
        // non-empty, and domain mode needs a domain of 1 to 100 characters.
        if (!fixedDomainSwitch.isChecked()) {
            if (fixedIp1.getText().toString().trim().isEmpty()) {
                fixedIp1.setFocusable(true);
                fixedIp1.setFocusableInTouchMode(true);
                fixedIp1.requestFocus();
                fixedIp1.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
                return false;
            }
            if (fixedIp2.getText().toString().trim().isEmpty()) {
                fixedIp2.setFocusable(true);
                fixedIp2.setFocusableInTouchMode(true);
                fixedIp2.requestFocus();
                fixedIp2.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
                return false;
            }
            if (fixedIp3.getText().toString().trim().isEmpty()) {
                fixedIp3.setFocusable(true);
                fixedIp3.setFocusableInTouchMode(true);
                fixedIp3.requestFocus();
                fixedIp3.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
                return false;
            }
            if (fixedIp4.getText().toString().trim().isEmpty()) {
                fixedIp4.setFocusable(true);
                fixedIp4.setFocusableInTouchMode(true);
                fixedIp4.requestFocus();
                fixedIp4.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
                return false;
            }
        } else {
            String domainName = fixedDomainNameText.getText().toString();
            if (domainName.isEmpty()) {
                fixedDomainNameText.setFocusable(true);
                fixedDomainNameText.setFocusableInTouchMode(true);
                fixedDomainNameText.requestFocus();
                fixedDomainNameText.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.domain_is_empty));
                return false;
            }
            // A domain of 101 characters or more is rejected. Exactly 100 passes.
            if (domainName.length() > 100) {
                fixedDomainNameText.setFocusable(true);
                fixedDomainNameText.setFocusableInTouchMode(true);
                fixedDomainNameText.requestFocus();
                fixedDomainNameText.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.domain_over_length));
                return false;
            }
        }
        if (fixedPortEdit.getText().toString().trim().isEmpty()) {
            fixedPortEdit.setFocusable(true);
            fixedPortEdit.setFocusableInTouchMode(true);
            fixedPortEdit.requestFocus();
            fixedPortEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.port_is_empty));
            return false;
        }
        // Text longer than five characters fails before parsing, which also keeps the parsed
        // number well inside int range.
        if (fixedPortEdit.getText().toString().trim().length() > 5) {
            fixedPortEdit.setFocusable(true);
            fixedPortEdit.setFocusableInTouchMode(true);
            fixedPortEdit.requestFocus();
            fixedPortEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.invalid_port));
            return false;
        }
        // A five-digit value can still exceed the port range: 70000 passes the length check,
        // parses to 70000 and fails here, while 65535 passes.
        if (Integer.parseInt(fixedPortEdit.getText().toString().trim()) > 65535) {
            fixedPortEdit.setFocusable(true);
            fixedPortEdit.setFocusableInTouchMode(true);
            fixedPortEdit.requestFocus();
            fixedPortEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.invalid_port));
            return false;
        }
        return true;
    }

    // 校验 AP 模式下控制卡 WiFi 名称和密码，通过后写入 DisplayModel。
    private boolean validateCardWifiSettings() {
        // Name rules: after trimming it must be 1 to 32 characters. 32 passes, 33 fails.
        String name = cardWifiNameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            cardWifiNameEdit.setFocusable(true);
            cardWifiNameEdit.setFocusableInTouchMode(true);
            cardWifiNameEdit.requestFocus();
            cardWifiNameEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ssid_is_empty));
            return false;
        }
        if (name.length() > 32) {
            cardWifiNameEdit.setFocusable(true);
            cardWifiNameEdit.setFocusableInTouchMode(true);
            cardWifiNameEdit.requestFocus();
            cardWifiNameEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ssid_over_length));
            return false;
        }
        String pwd = cardWifiPwdEdit.getText().toString().trim();
        if (pwd.isEmpty()) {
            cardWifiPwdEdit.setFocusable(true);
            cardWifiPwdEdit.setFocusableInTouchMode(true);
            cardWifiPwdEdit.requestFocus();
            cardWifiPwdEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.password_is_empty));
            return false;
        }
        // 不允许使用出厂默认密码
        if (!pwd.equals("88888888") && !pwd.equals("12345678")) {
            // Any other password must be 8 to 64 characters after trimming and contain no
            // semicolon. 7 characters fail, 8 pass, 65 fail.
            if (pwd.length() < 8) {
                cardWifiPwdEdit.setFocusable(true);
                cardWifiPwdEdit.setFocusableInTouchMode(true);
                cardWifiPwdEdit.requestFocus();
                cardWifiPwdEdit.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.password_under_length));
                return false;
            }
            if (pwd.length() > 64) {
                cardWifiPwdEdit.setFocusable(true);
                cardWifiPwdEdit.setFocusableInTouchMode(true);
                cardWifiPwdEdit.requestFocus();
                cardWifiPwdEdit.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.password_over_length));
                return false;
            }
            if (pwd.contains(";")) {
                cardWifiPwdEdit.setFocusable(true);
                cardWifiPwdEdit.setFocusableInTouchMode(true);
                cardWifiPwdEdit.requestFocus();
                cardWifiPwdEdit.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.password_rule));
                return false;
            }
            // The name and password reach the model only after every check passes. A failed check
            // leaves the model unchanged.
            displayHolder.getDisplayModel().setWiFiCardWiFiName(name);
            displayHolder.getDisplayModel().setWiFiCardPwd(pwd);
            return true;
        }
        // Reached only when the password equals one of the two literals. The password box gets
        // focus and its own message.
        cardWifiPwdEdit.setFocusable(true);
        cardWifiPwdEdit.setFocusableInTouchMode(true);
        cardWifiPwdEdit.requestFocus();
        cardWifiPwdEdit.requestFocusFromTouch();
        ActivityUtils.showLongToast(this, getString(R.string.password_match_ap));
        return false;
    }

    // 校验有线网络参数，通过后写入 DisplayModel。
    private boolean validateNetSettings() {
        // Every wired address, mask and gateway box must be non-empty, checked in that order. The
        // first empty box gets focus and the incomplete-address toast. Port rules match the other
        // port fields.
        if (netCardIp1.getText().toString().trim().isEmpty()) {
            netCardIp1.setFocusable(true);
            netCardIp1.setFocusableInTouchMode(true);
            netCardIp1.requestFocus();
            netCardIp1.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }
        if (netCardIp2.getText().toString().trim().isEmpty()) {
            netCardIp2.setFocusable(true);
            netCardIp2.setFocusableInTouchMode(true);
            netCardIp2.requestFocus();
            netCardIp2.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }
        if (netCardIp3.getText().toString().trim().isEmpty()) {
            netCardIp3.setFocusable(true);
            netCardIp3.setFocusableInTouchMode(true);
            netCardIp3.requestFocus();
            netCardIp3.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }
        if (netCardIp4.getText().toString().trim().isEmpty()) {
            netCardIp4.setFocusable(true);
            netCardIp4.setFocusableInTouchMode(true);
            netCardIp4.requestFocus();
            netCardIp4.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }
        if (netSubnet1.getText().toString().trim().isEmpty()) {
            netSubnet1.setFocusable(true);
            netSubnet1.setFocusableInTouchMode(true);
            netSubnet1.requestFocus();
            netSubnet1.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }
        if (netSubnet2.getText().toString().trim().isEmpty()) {
            netSubnet2.setFocusable(true);
            netSubnet2.setFocusableInTouchMode(true);
            netSubnet2.requestFocus();
            netSubnet2.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }
        if (netSubnet3.getText().toString().trim().isEmpty()) {
            netSubnet3.setFocusable(true);
            netSubnet3.setFocusableInTouchMode(true);
            netSubnet3.requestFocus();
            netSubnet3.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }
        if (netSubnet4.getText().toString().trim().isEmpty()) {
            netSubnet4.setFocusable(true);
            netSubnet4.setFocusableInTouchMode(true);
            netSubnet4.requestFocus();
            netSubnet4.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }
        if (netGateway1.getText().toString().trim().isEmpty()) {
            netGateway1.setFocusable(true);
            netGateway1.setFocusableInTouchMode(true);
            netGateway1.requestFocus();
            netGateway1.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }
        if (netGateway2.getText().toString().trim().isEmpty()) {
            netGateway2.setFocusable(true);
            netGateway2.setFocusableInTouchMode(true);
            netGateway2.requestFocus();
            netGateway2.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }
        if (netGateway3.getText().toString().trim().isEmpty()) {
            netGateway3.setFocusable(true);
            netGateway3.setFocusableInTouchMode(true);
            netGateway3.requestFocus();
            netGateway3.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }
        if (netGateway4.getText().toString().trim().isEmpty()) {
            netGateway4.setFocusable(true);
            netGateway4.setFocusableInTouchMode(true);
            netGateway4.requestFocus();
            netGateway4.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }
        if (netPortEdit.getText().toString().trim().isEmpty()) {
            netPortEdit.setFocusable(true);
            netPortEdit.setFocusableInTouchMode(true);
            netPortEdit.requestFocus();
            netPortEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.port_is_empty));
            return false;
        }
        if (netPortEdit.getText().toString().trim().length() > 5) {
            netPortEdit.setFocusable(true);
            netPortEdit.setFocusableInTouchMode(true);
            netPortEdit.requestFocus();
            netPortEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.invalid_port));
            return false;
        }
        if (Integer.parseInt(netPortEdit.getText().toString().trim()) > 65535) {
            netPortEdit.setFocusable(true);
            netPortEdit.setFocusableInTouchMode(true);
            netPortEdit.requestFocus();
            netPortEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.invalid_port));
            return false;
        }
        displayHolder.getDisplayModel().setNetSetCardIP(netCardIp1.getText().toString().trim() + "." +
                netCardIp2.getText().toString().trim() + "." +
                netCardIp3.getText().toString().trim() + "." +
                netCardIp4.getText().toString().trim());
        displayHolder.getDisplayModel().setNetSetSubnetIP(netSubnet1.getText().toString().trim() + "." +
                netSubnet2.getText().toString().trim() + "." +
                netSubnet3.getText().toString().trim() + "." +
                netSubnet4.getText().toString().trim());
        displayHolder.getDisplayModel().setNetSetGatewayIP(netGateway1.getText().toString().trim() + "." +
                netGateway2.getText().toString().trim() + "." +
                netGateway3.getText().toString().trim() + "." +
                netGateway4.getText().toString().trim());
        // The port was checked above to be non-empty, at most five characters and not above 65535,
        // so this parse only sees accepted text.
        displayHolder.getDisplayModel().setNetSetPort(Integer.parseInt(netPortEdit.getText().toString().trim()));
        return true;
    }

    // 返回键由 onKeyDown 处理。
    @Override
    public void onBackPressed(){
    	
    }
    
    // 校验路由器模式下的 WiFi 参数，通过后写入 DisplayModel。
    private boolean validateWifiSettings(){
    	// Router name and password are checked only for cards outside class 2. Class 2 cards have
    	// these fields locked, so their content is taken as is.
    	if(cardVersionType != 2){
	    	String strName = routerWifiNameEdit.getText().toString().trim();
	        if (strName.isEmpty()) {
	            routerWifiNameEdit.setFocusable(true);
	            routerWifiNameEdit.setFocusableInTouchMode(true);
	            routerWifiNameEdit.requestFocus();
	            routerWifiNameEdit.requestFocusFromTouch();
	            ActivityUtils.showLongToast(this, getString(R.string.ssid_is_empty));
	            return false;
	        }
	
	        // The router name is limited to 32 characters after trimming, the same limit as the
	        // card WiFi name.
	        if (strName.length() > 32) {
	            routerWifiNameEdit.setFocusable(true);
	            routerWifiNameEdit.setFocusableInTouchMode(true);
	            routerWifiNameEdit.requestFocus();
	            routerWifiNameEdit.requestFocusFromTouch();
	            ActivityUtils.showLongToast(this, getString(R.string.ssid_over_length));
	            return false;
	        }
	
	        String strPwd = routerWifiPwdEdit.getText().toString().trim();
	        if (strPwd.isEmpty())
	        {
	            routerWifiPwdEdit.setFocusable(true);
	            routerWifiPwdEdit.setFocusableInTouchMode(true);
	            routerWifiPwdEdit.requestFocus();
	            routerWifiPwdEdit.requestFocusFromTouch();
	            ActivityUtils.showLongToast(this, getString(R.string.password_is_empty));
	            return false;
	        }

	        // Router passwords must be 8 to 64 characters. Unlike the card WiFi password, no
	        // literal values are refused and semicolons are allowed.
	        if (strPwd.length() < 8)
	        {
	            routerWifiPwdEdit.setFocusable(true);
	            routerWifiPwdEdit.setFocusableInTouchMode(true);
	            routerWifiPwdEdit.requestFocus();
	            routerWifiPwdEdit.requestFocusFromTouch();
	            ActivityUtils.showLongToast(this, getString(R.string.password_under_length));
	            return false;
	        }

	        if (strPwd.length() > 64)
	        {
	            routerWifiPwdEdit.setFocusable(true);
	            routerWifiPwdEdit.setFocusableInTouchMode(true);
	            routerWifiPwdEdit.requestFocus();
	            routerWifiPwdEdit.requestFocusFromTouch();
	            ActivityUtils.showLongToast(this, getString(R.string.password_over_length));
	            return false;
	        }
    	}
        
        // Card address, mask and gateway boxes must all be non-empty, checked in order. Values
        // above 255 were already capped by the watchers while typing.
        if (wifiSetIp1.getText().toString().trim().isEmpty())
        {
            wifiSetIp1.setFocusable(true);
            wifiSetIp1.setFocusableInTouchMode(true);
            wifiSetIp1.requestFocus();
            wifiSetIp1.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }

        if (wifiSetIp2.getText().toString().trim().isEmpty())
        {
            wifiSetIp2.setFocusable(true);
            wifiSetIp2.setFocusableInTouchMode(true);
            wifiSetIp2.requestFocus();
            wifiSetIp2.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }

        if (wifiSetIp3.getText().toString().trim().isEmpty())
        {
            wifiSetIp3.setFocusable(true);
            wifiSetIp3.setFocusableInTouchMode(true);
            wifiSetIp3.requestFocus();
            wifiSetIp3.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }

        if (wifiSetIp4.getText().toString().trim().isEmpty())
        {
            wifiSetIp4.setFocusable(true);
            wifiSetIp4.setFocusableInTouchMode(true);
            wifiSetIp4.requestFocus();
            wifiSetIp4.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }

        if (wifiSetSubnet1.getText().toString().trim().isEmpty())
        {
            wifiSetSubnet1.setFocusable(true);
            wifiSetSubnet1.setFocusableInTouchMode(true);
            wifiSetSubnet1.requestFocus();
            wifiSetSubnet1.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }

        if (wifiSetSubnet2.getText().toString().trim().isEmpty())
        {
            wifiSetSubnet2.setFocusable(true);
            wifiSetSubnet2.setFocusableInTouchMode(true);
            wifiSetSubnet2.requestFocus();
            wifiSetSubnet2.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }

        if (wifiSetSubnet3.getText().toString().trim().isEmpty())
        {
            wifiSetSubnet3.setFocusable(true);
            wifiSetSubnet3.setFocusableInTouchMode(true);
            wifiSetSubnet3.requestFocus();
            wifiSetSubnet3.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }

        if (wifiSetSubnet4.getText().toString().trim().isEmpty())
        {
            wifiSetSubnet4.setFocusable(true);
            wifiSetSubnet4.setFocusableInTouchMode(true);
            wifiSetSubnet4.requestFocus();
            wifiSetSubnet4.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }

        if (wifiSetGateway1.getText().toString().trim().isEmpty())
        {
            wifiSetGateway1.setFocusable(true);
            wifiSetGateway1.setFocusableInTouchMode(true);
            wifiSetGateway1.requestFocus();
            wifiSetGateway1.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }

        if (wifiSetGateway2.getText().toString().trim().isEmpty())
        {
            wifiSetGateway2.setFocusable(true);
            wifiSetGateway2.setFocusableInTouchMode(true);
            wifiSetGateway2.requestFocus();
            wifiSetGateway2.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }

        if (wifiSetGateway3.getText().toString().trim().isEmpty())
        {
            wifiSetGateway3.setFocusable(true);
            wifiSetGateway3.setFocusableInTouchMode(true);
            wifiSetGateway3.requestFocus();
            wifiSetGateway3.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }

        if (wifiSetGateway4.getText().toString().trim().isEmpty())
        {
            wifiSetGateway4.setFocusable(true);
            wifiSetGateway4.setFocusableInTouchMode(true);
            wifiSetGateway4.requestFocus();
            wifiSetGateway4.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
            return false;
        }

        // Same three port checks as elsewhere: non-empty, at most five characters, and not above
        // 65535 once parsed.
        if (wifiSetPortEdit.getText().toString().trim().isEmpty())
        {
            wifiSetPortEdit.setFocusable(true);
            wifiSetPortEdit.setFocusableInTouchMode(true);
            wifiSetPortEdit.requestFocus();
            wifiSetPortEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.port_is_empty));
            return false;
        }

        if (wifiSetPortEdit.getText().toString().trim().length() > 5)
        {
            wifiSetPortEdit.setFocusable(true);
            wifiSetPortEdit.setFocusableInTouchMode(true);
            wifiSetPortEdit.requestFocus();
            wifiSetPortEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.invalid_port));
            return false;
        }

        if (Integer.parseInt(wifiSetPortEdit.getText().toString().trim()) > 65535)
        {
            wifiSetPortEdit.setFocusable(true);
            wifiSetPortEdit.setFocusableInTouchMode(true);
            wifiSetPortEdit.requestFocus();
            wifiSetPortEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.invalid_port));
            return false;
        }

		// The domain text is kept here so the value checked below is the same one later written to
		// the model.
		String domainName = "";
        // The cycle keeps 60 unless the server block is on, in which case the parsed entry
        // replaces it. It reaches the model only in that case too.
        int cycle = 60;
        if (serverSelectSwitch.isChecked())
        {
            // With the server switch on, either the four address boxes or a domain of 1 to 100
            // characters is required, depending on the domain switch.
            if (!serverDomainSwitch.isChecked()) {
                if (serverIp1.getText().toString().trim().isEmpty())
                {
                    serverIp1.setFocusable(true);
                    serverIp1.setFocusableInTouchMode(true);
                    serverIp1.requestFocus();
                    serverIp1.requestFocusFromTouch();
                    ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
                    return false;
                }

                if (serverIp2.getText().toString().trim().isEmpty())
                {
                    serverIp2.setFocusable(true);
                    serverIp2.setFocusableInTouchMode(true);
                    serverIp2.requestFocus();
                    serverIp2.requestFocusFromTouch();
                    ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
                    return false;
                }

                if (serverIp3.getText().toString().trim().isEmpty())
                {
                    serverIp3.setFocusable(true);
                    serverIp3.setFocusableInTouchMode(true);
                    serverIp3.requestFocus();
                    serverIp3.requestFocusFromTouch();
                    ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
                    return false;
                }

                if (serverIp4.getText().toString().trim().isEmpty())
                {
                    serverIp4.setFocusable(true);
                    serverIp4.setFocusableInTouchMode(true);
                    serverIp4.requestFocus();
                    serverIp4.requestFocusFromTouch();
                    ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
                    return false;
                }
            }else{
	    		domainName = serverDomainNameText.getText().toString();
	    	    
	    	    if(domainName.isEmpty())
	        	{
	        		serverDomainNameText.setFocusable(true);
	        		serverDomainNameText.setFocusableInTouchMode(true);
	        		serverDomainNameText.requestFocus();
	        		serverDomainNameText.requestFocusFromTouch();
	        		
	        		ActivityUtils.showLongToast(this, getString(R.string.domain_is_empty));
	        		return false;
	        	}
	        	
	        	if(domainName.length() > 100){
	        		serverDomainNameText.setFocusable(true);
	        		serverDomainNameText.setFocusableInTouchMode(true);
	        		serverDomainNameText.requestFocus();
	        		serverDomainNameText.requestFocusFromTouch();
	        		
	        		ActivityUtils.showLongToast(this, getString(R.string.domain_over_length));
	        		return false;
	        	}
            }

            if (serverPortEdit.getText().toString().trim().isEmpty())
            {
                serverPortEdit.setFocusable(true);
                serverPortEdit.setFocusableInTouchMode(true);
                serverPortEdit.requestFocus();
                serverPortEdit.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.port_is_empty));
                return false;
            }

            if (serverPortEdit.getText().toString().trim().length() > 5)
            {
                serverPortEdit.setFocusable(true);
                serverPortEdit.setFocusableInTouchMode(true);
                serverPortEdit.requestFocus();
                serverPortEdit.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.invalid_port));
                return false;
            }

            if (Integer.parseInt(serverPortEdit.getText().toString().trim()) > 65535)
            {
                serverPortEdit.setFocusable(true);
                serverPortEdit.setFocusableInTouchMode(true);
                serverPortEdit.requestFocus();
                serverPortEdit.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.invalid_port));
                return false;
            }

            // The DNS address is required whenever the server block is on, whether the server is
            // given by address or by domain.
            if (dnsIp1.getText().toString().trim().isEmpty())
            {
                dnsIp1.setFocusable(true);
                dnsIp1.setFocusableInTouchMode(true);
                dnsIp1.requestFocus();
                dnsIp1.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
                return false;
            }

            if (dnsIp2.getText().toString().trim().isEmpty())
            {
                dnsIp2.setFocusable(true);
                dnsIp2.setFocusableInTouchMode(true);
                dnsIp2.requestFocus();
                dnsIp2.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
                return false;
            }

            if (dnsIp3.getText().toString().trim().isEmpty())
            {
                dnsIp3.setFocusable(true);
                dnsIp3.setFocusableInTouchMode(true);
                dnsIp3.requestFocus();
                dnsIp3.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
                return false;
            }

            if (dnsIp4.getText().toString().trim().isEmpty())
            {
                dnsIp4.setFocusable(true);
                dnsIp4.setFocusableInTouchMode(true);
                dnsIp4.requestFocus();
                dnsIp4.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.ip_address_not_complete));
                return false;
            }

            String s = serverCycleEdit.getText().toString().trim();
            if (s.isEmpty()) {
                serverCycleEdit.setFocusable(true);
                serverCycleEdit.setFocusableInTouchMode(true);
                serverCycleEdit.requestFocus();
                serverCycleEdit.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.cycle_is_empty));
                return false;
            }
            // Parsing happens only after the empty check, so this call always sees some text.
            cycle = Integer.parseInt(s);

            // The reporting cycle must be at least 60: 45 is rejected with the minimum-cycle
            // message, and 60 is accepted.
            if (cycle < 60) {
                serverCycleEdit.setFocusable(true);
                serverCycleEdit.setFocusableInTouchMode(true);
                serverCycleEdit.requestFocus();
                serverCycleEdit.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.minimum_cycle));
                return false;
            }
        }
        
        // Router name and password are written even for class 2 cards, whose locked fields still
        // hold what loadFields or applyCardSetting put there.
        displayHolder.getDisplayModel().setWiFiSetRouterWiFiName(routerWifiNameEdit.getText().toString().trim());
        displayHolder.getDisplayModel().setWiFiSetRouterPwd(routerWifiPwdEdit.getText().toString().trim());

        displayHolder.getDisplayModel().setWiFiSetCardIP(wifiSetIp1.getText().toString().trim() + "." +
                wifiSetIp2.getText().toString().trim() + "." +
                wifiSetIp3.getText().toString().trim() + "." +
                wifiSetIp4.getText().toString().trim());

        displayHolder.getDisplayModel().setWiFiSetSubnetIP(wifiSetSubnet1.getText().toString().trim() + "." +
                wifiSetSubnet2.getText().toString().trim() + "." +
                wifiSetSubnet3.getText().toString().trim() + "." +
                wifiSetSubnet4.getText().toString().trim());

        displayHolder.getDisplayModel().setWiFiSetGatewayIP(wifiSetGateway1.getText().toString().trim() + "." +
                wifiSetGateway2.getText().toString().trim() + "." +
                wifiSetGateway3.getText().toString().trim() + "." +
                wifiSetGateway4.getText().toString().trim());

        displayHolder.getDisplayModel().setWiFiSetPort(Integer.parseInt(wifiSetPortEdit.getText().toString().trim()));
    	
        // Server values are written only when the block is on. In address mode the stored domain
        // name stays, and in domain mode the stored server address stays.
        if(serverSelectSwitch.isChecked()){
            if (!serverDomainSwitch.isChecked()) {
    			displayHolder.getDisplayModel().setWiFiSetServerIP(serverIp1.getText().toString().trim() + "." +
	                serverIp2.getText().toString().trim() + "." +
	                serverIp3.getText().toString().trim() + "." +
	                serverIp4.getText().toString().trim());
            }else{
            	displayHolder.getDisplayModel().setWiFiSetServerDomainName(domainName);
            }
            displayHolder.getDisplayModel().setWiFiSetServerPort(Integer.parseInt(serverPortEdit.getText().toString().trim()));
            displayHolder.getDisplayModel().setWiFiSetDnsServerIP(dnsIp1.getText().toString().trim() + "." +
	                dnsIp2.getText().toString().trim() + "." +
	                dnsIp3.getText().toString().trim() + "." +
	                dnsIp4.getText().toString().trim());
            displayHolder.getDisplayModel().setWiFiSetServerCycle(cycle);
        }
        
        return true;
    }

    // 按卡型号查询控制卡信息，查询失败时返回 null。
    private CardInfoModel getCardInfoModel(int cardType) {
        // Any exception during the lookup is swallowed and null is returned. The database is
        // released in finally only when getInstance got that far.
        CardInfoModel cardInfo = null;
        DatabaseManager databaseManager = null;

        try {
            databaseManager = DatabaseManager.getInstance();
            databaseManager.init(this);
            cardInfo = new CardInfoDao(databaseManager.getDatabase()).findByCardType(cardType);

        } catch (Exception e) {
        } finally {
            if (databaseManager != null)
                databaseManager.release();
        }

        return cardInfo;
    }

    // 读取控制卡当前参数，结果在 onActivityResult 的请求码 1 中处理。
    private void readCardSettings() {
        // Asks SendActivity to read the card's current settings with command 1000 and request code
        // 1. The reading comes back through applyCardSetting.
        boolean selectMode = displayHolder.getDisplayModel().getWiFiSelectMode();
        Integer commandType = 1000;
        // In custom mode the fixed address or domain and port must validate and are written into
        // the model first, so the read uses what the user entered. A failed check stops the read.
        if (selectMode) {
            if (!validateFixedSettings())
                return;
            saveFixedSettings();
            Map<String, Object> map = new HashMap<>();
            map.put("CommandType", commandType);
            map.put("Display", displayHolder.getDisplayModel());
            map.put("ReturnData", Boolean.TRUE);
            ActivityUtils.startActivityForResultNoAnim(this, SendActivity.class, map, 1);
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("CommandType", commandType);
            map.put("Display", displayHolder.getDisplayModel());
            map.put("ReturnData", Boolean.TRUE);
            ActivityUtils.startActivityForResultNoAnim(this, SendActivity.class, map, 1);
        }
    }

    private void selectDefaultMode() {
        // The layout switch also sets the checkboxes. Only the model's mode flag changes here;
        // confirmExit decides later whether it is saved.
        showDefaultModeLayout();
        displayHolder.getDisplayModel().setWiFiSelectMode(false);
    }

    private void selectCustomMode() {
        showCustomModeLayout();
        displayHolder.getDisplayModel().setWiFiSelectMode(true);
    }

    private void sendNetSettings() {
        // validateNetSettings writes the wired values into the model before the send. If it fails
        // nothing is sent. The send uses command 28 and request code 3.
        Map<String, Object> map = new HashMap<>();
        if (!validateNetSettings())
            return;
        map.put("CommandType", 28);
        map.put("Display", displayHolder.getDisplayModel());
        map.put("ReturnData", Boolean.TRUE);
        ActivityUtils.startActivityForResultNoAnim(this, SendActivity.class, map, 3);
    }

    private void applyCardWifiEnable() {
        // The switch state is copied into the model before anything is sent, so both the confirmed
        // off path and the direct on path send the current state.
        displayHolder.getDisplayModel().setCardWiFiEnable(cardWifiEnableSwitch.isChecked());
        if (!cardWifiEnableSwitch.isChecked())
            showCardWifiDisableDialog();
        else
            sendCardWifiEnable();
    }

    private void sendWifiSettings() {
        // AP mode (0) validates the card's own WiFi name and password. Router mode (1) validates
        // the router and address fields. Both send command 73 with request code 2, and any other
        // mode byte sends nothing.
        Map<String, Object> map = new HashMap<>();
        byte connectMode = displayHolder.getDisplayModel().getWiFiConnectMode();
        if (connectMode == 0) {
            if (!validateCardWifiSettings())
                return;
            map.put("CommandType", 73);
            map.put("Display", displayHolder.getDisplayModel());
            map.put("ReturnData", Boolean.TRUE);
            ActivityUtils.startActivityForResultNoAnim(this, SendActivity.class, map, 2);
        } else if (connectMode == 1) {
            if (!validateWifiSettings())
                return;
            map.put("CommandType", 73);
            map.put("Display", displayHolder.getDisplayModel());
            map.put("ReturnData", Boolean.TRUE);
            ActivityUtils.startActivityForResultNoAnim(this, SendActivity.class, map, 2);
        }
    }

    // 将所有标签恢复为未选中样式。
    private void resetTabs() {
        // Gives every tab black text and an underline in the inactive colour. highlightTab then
        // recolours only the chosen one.
        int color = ResourceUtils.getColor(this, R.color.settings_tab_inactive_color);
        ((TextView) wifiTab.findViewById(R.id.wifi_tab_wifi_text)).setTextColor(Color.BLACK);
        wifiTab.findViewById(R.id.wifi_tab_wifi_line).setBackgroundColor(color);
        ((TextView) netTab.findViewById(R.id.wifi_tab_net_text)).setTextColor(Color.BLACK);
        netTab.findViewById(R.id.wifi_tab_net_line).setBackgroundColor(color);
        ((TextView) cardWifiTab.findViewById(R.id.wifi_tab_card_wifi_text)).setTextColor(Color.BLACK);
        cardWifiTab.findViewById(R.id.wifi_tab_card_wifi_line).setBackgroundColor(color);
    }

    // 把页面上的固定 IP（或域名）和端口写入 DisplayModel。
    private void saveFixedSettings() {
        // Address mode overwrites only the stored fixed address and keeps the old domain name.
        // Domain mode overwrites only the domain name and keeps the old address. The flag and the
        // port are written in both cases.
        String domainName = fixedDomainNameText.getText().toString();
        if (!fixedDomainSwitch.isChecked()) {
            displayHolder.getDisplayModel().setWiFiFixedCardIP(fixedIp1.getText().toString().trim() + "." +
                    fixedIp2.getText().toString().trim() + "." +
                    fixedIp3.getText().toString().trim() + "." +
                    fixedIp4.getText().toString().trim());
        } else {
            displayHolder.getDisplayModel().setWiFiFixedDomainName(domainName);
        }
        displayHolder.getDisplayModel().setWiFiFixedDomainSelect(fixedDomainSwitch.isChecked());
        // Parsing assumes the port already passed validateFixedSettings. Every caller validates
        // first.
        displayHolder.getDisplayModel().setWiFiFixedPort(Integer.parseInt(fixedPortEdit.getText().toString().trim()));
    }

    // 根据控制卡序列号区分卡的版本类型。
    private void updateCardVersionType(String serial) {
        // The serial is upper-cased before matching, so g gives class 2 just like G. F and W give
        // class 1, and any other serial also falls back to class 1.
        switch (serial.toUpperCase()) {
            case "F":
            case "W":
                cardVersionType = 1;
                break;
            case "G":
            case "X":
                cardVersionType = 2;
                break;
            default:
                cardVersionType = 1;
                break;
        }
    }

    /**
     * Sends the card WiFi on/off state from the model with command 77 and request code 4.
     */
    private void sendCardWifiEnable() {
        Map<String, Object> map = new HashMap<>();
        map.put("CommandType", 77);
        map.put("Display", displayHolder.getDisplayModel());
        map.put("ReturnData", Boolean.TRUE);
        ActivityUtils.startActivityForResultNoAnim(this, SendActivity.class, map, 4);
    }

    /**
     * Shows the default-mode layout and sets the checkboxes to match, keeping exactly one of them
     * checked.
     */
    private void showDefaultModeLayout() {
        defaultModeLayout.setVisibility(View.VISIBLE);
        customModeLayout.setVisibility(View.GONE);
        defaultModeCheck.setChecked(true);
        customModeCheck.setChecked(false);
    }

    /**
     * Mirror of showDefaultModeLayout for custom mode.
     */
    private void showCustomModeLayout() {
        defaultModeLayout.setVisibility(View.GONE);
        customModeLayout.setVisibility(View.VISIBLE);
        defaultModeCheck.setChecked(false);
        customModeCheck.setChecked(true);
    }

    // 将显屏名、卡类型、颜色和尺寸等头部信息同步到界面。
    private void updateHeaderText() {
        // Colour type 1 is single, 2 double and 4 full colour. Any other value, such as 3, falls
        // back to the single-colour label.
        byte colorType = displayHolder.getDisplayModel().getColorType();
        String colorName;
        if (colorType == 1)
            colorName = getString(R.string.label_color_single);
        else if (colorType == 2)
            colorName = getString(R.string.label_color_double);
        else if (colorType == 4)
            colorName = getString(R.string.label_color_full);
        else
            colorName = getString(R.string.label_color_single);
        // Also sets cardVersionType from the card serial, which later decides whether router
        // fields are locked and checked.
        CardInfoModel cardInfo = getCardInfo(displayHolder.getDisplayModel().getCardType());
        String cardName = cardInfo.getCardName();
        updateCardVersionType(cardInfo.getSerial());
        displayNameText.setText(displayHolder.getDisplayModel().getDisplayName());
        // The card name, colour label and size are separated by three spaces, so a width of 128
        // and a height of 64 end in 128 X 64.
        cardInfoText.setText(cardName + "   " + colorName + "   " + displayHolder.getDisplayModel().getWidth() + " X " + displayHolder.getDisplayModel().getHeight());
    }

    /**
     * Unlike setServerDomainEnabled, this also sets the switch. It is called both when loading
     * stored values and from the switch's own listener.
     */
    private void setFixedDomainEnabled(boolean enabled) {
        fixedDomainSwitch.setChecked(enabled);
        if (enabled) {
            fixedDomainNameText.setEnabled(true);
            fixedDomainNameText.setTextColor(Color.BLACK);
            fixedDomainNameText.requestFocus();
            fixedDomainNameText.setCursorVisible(true);
        } else {
            fixedDomainNameText.setEnabled(false);
            fixedDomainNameText.setTextColor(Color.GRAY);
            fixedDomainNameText.clearFocus();
            fixedDomainNameText.setCursorVisible(false);
        }
    }

    // 两个 IP 按子网掩码逐位比较，判断是否处于同一网段。
    boolean isSameSubnet(String ip1, String ip2, String mask) {
        boolean same = false;
        try {
            int ipValue1 = IpUtil.toInt(ip1);
            int ipValue2 = IpUtil.toInt(ip2);
            int maskValue = IpUtil.toInt(mask);
            if ((ipValue1 & maskValue) == (ipValue2 & maskValue))
                same = true;
        } catch (Exception e) {
        }
        return same;
    }

    @Override
    public void onClick(View view) {
        // Tab taps swap panels, update currentTab and reapply that tab's apply-button state. The
        // other cases route labels, rows and buttons to their helper methods.
        switch (view.getId()) {
            case R.id.net_tab:
                resetTabs();
                highlightTab(1);
                cardTabPanel.setVisibility(View.GONE);
                netTabPanel.setVisibility(View.VISIBLE);
                cardWifiTabPanel.setVisibility(View.GONE);
                currentTab = 1;
                // Reapplies the wired tab's visibility and button state from its switch, since
                // another tab may have left the apply button in a different state.
                setCardWifiNameVisible(cardWifiSwitch.isChecked());
                break;
            case R.id.wifi_tab:
                resetTabs();
                highlightTab(0);
                cardTabPanel.setVisibility(View.VISIBLE);
                netTabPanel.setVisibility(View.GONE);
                cardWifiTabPanel.setVisibility(View.GONE);
                currentTab = 0;
                // Reapplies the WiFi tab's state from its switch for the same reason.
                setWifiSetVisible(wifiSetViewSwitch.isChecked());
                break;
            case R.id.card_wifi_tab:
                resetTabs();
                highlightTab(2);
                cardTabPanel.setVisibility(View.GONE);
                netTabPanel.setVisibility(View.GONE);
                cardWifiTabPanel.setVisibility(View.VISIBLE);
                currentTab = 2;
                // The card WiFi tab always enables the apply button, whatever the other switches
                // say.
                showCardWifiNameLayout();
                break;
            case R.id.picker_layout:
                // The picker is anchored below the WiFi sub-settings switch rather than below the
                // tapped row.
                connectModePicker.showBelow(wifiSetViewSwitch);
                break;
            case R.id.default_mode_text:
                selectDefaultMode();
                break;
            case R.id.send_wifi_settings:
                readCardSettings();
                break;
            case R.id.custom_mode_text:
                selectCustomMode();
                break;
            case R.id.apply_btn:
                // In custom mode every send first validates and stores the fixed settings. A
                // failure cancels the whole apply, whichever tab is active.
                if (displayHolder.getDisplayModel().getWiFiSelectMode()) {
                    if (!validateFixedSettings())
                        return;
                    saveFixedSettings();
                }
                // currentTab picks the send: 0 WiFi settings, 1 wired settings, 2 card WiFi on/off
                // with confirmation when turning off.
                if (currentTab == 0)
                    sendWifiSettings();
                else if (currentTab == 1)
                    sendNetSettings();
                else if (currentTab == 2)
                    applyCardWifiEnable();
                break;
            case R.id.wifi_settings:
                // Opens the system WiFi settings screen by its intent action. Request code 0
                // starts WifiPollTask on return.
                startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 0);
                break;
            case R.id.back_button:
            case R.id.close_button:
                // The back arrow and the close button share the same save-or-leave flow as the
                // hardware back key.
                confirmExit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to PermissionUtils, which reports back through permissionCallback.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults, permissionCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the shown network name whenever the screen returns to the foreground, in
        // addition to the delayed refresh after the system WiFi settings.
        refreshWifiName();
    }
}
