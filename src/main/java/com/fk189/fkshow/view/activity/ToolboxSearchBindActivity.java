/*
 * Binds one searched card to a stored display chosen by the user. The card row arrives as the
 * "UICardSet" entry of the serializable "map" intent extra. loadData lists every display name and
 * checks each one that already holds the card's MAC. A tap copies the card's MAC, IP and port into
 * the tapped display, may set its Wi-Fi select mode, and saves it. It then clears that MAC from
 * every other display, returns RESULT_OK and finishes.
 */
package com.fk189.fkshow.view.activity;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.UICardSetModel;

import app.db.DatabaseManager;
import app.albeno.BaseActivity;
import app.display.DisplayListManager;
import app.display.ProgramManager;
import app.codec.ByteUtil;
import app.util.ActivityUtils;
import app.util.NetworkUtils;
import ui.adapter.CheckedListAdapter;
import R.IpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolboxSearchBindActivity extends BaseActivity implements View.OnClickListener {
    private TextView cancelText;
    private TextView titleText;
    private ImageView backIcon;
    private ListView cardListView;
    private CheckedListAdapter cardAdapter;
    private DisplayListManager cardManager;
    private UICardSetModel cardSet;
    private List displayNames = null;
    /**
     * Maps Integer list positions to Boolean checked flags and is shared with the adapter. Its
     * positions line up with displayNames and with cardManager's displays because all three come
     * from the same reload.
     */
    private Map checkedStates;

    private void applyWifiSelectMode(DisplayModel model) {
        // 获取当前Wi-Fi状态
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        // 判断当前是否连接了 FK- 开头的 Wi-Fi 热点
        String ssid = NetworkUtils.getCurrentSsid(this);
        // A null SSID, or one shorter than three characters, skips the hotspot check and falls
        // through to setting select mode.
        if (ssid != null && ssid.length() >= 3) {
            String ssid3 = ssid.substring(0, 3); // 截取前三位
            if (ssid3.contains("FK-") && (dhcpInfo.gateway & dhcpInfo.netmask) == (wifiInfo.getIpAddress() & dhcpInfo.netmask)) {
                // 当前连接的是 FK- 开头的 Wi-Fi 热点，保持现有网关配置
                String gatewayString = IpUtil.toDotted(ByteUtil.swapInt(dhcpInfo.gateway));
                if (gatewayString != null && !gatewayString.isEmpty()) {
                    return;
                }
            }
        }

        // 当前没有连接 FK- 开头的 Wi-Fi 热点，或者不在同一网段，改为自动选择模式
        model.setWiFiSelectMode(true);
    }


    private void bindViews() {
        titleText = (TextView) findViewById(com.fk189.fkshow.R.id.title_text);
        cancelText = (TextView) findViewById(com.fk189.fkshow.R.id.title_back_text);
        backIcon = (ImageView) findViewById(com.fk189.fkshow.R.id.title_back_icon);
        cardListView = (ListView) findViewById(com.fk189.fkshow.R.id.search_bind_list);
    }

    private void loadData() {
        titleText.setText(getString(com.fk189.fkshow.R.string.title_bind_display));
        cancelText.setVisibility(View.VISIBLE);
        cancelText.setText(getString(com.fk189.fkshow.R.string.label_toolbox));
        backIcon.setVisibility(View.VISIBLE);
        cardManager = new DisplayListManager(this);
        cardManager.reload(false);
        List displays = cardManager.getDisplays();
        cardSet = (UICardSetModel) ((Map) getIntent().getSerializableExtra("map")).get("UICardSet");
        displayNames = new ArrayList();
        checkedStates = new HashMap();
        for (int i = 0; i < displays.size(); i++) {
            DisplayModel displayModel = ((ProgramManager) displays.get(i)).getDisplayConfig().getDisplayModel();
            displayNames.add(displayModel.getDisplayName());
            // Several displays can start checked if more than one already carries this card's MAC.
            if (displayModel.getWiFiCardMac().equals(cardSet.getWiFiCardMac())) {
                checkedStates.put(i, true);
            } else {
                checkedStates.put(i, false);
            }
        }
    }

    private void setupAdapter() {
        cardAdapter = new CheckedListAdapter(this, displayNames, checkedStates);
        cardListView.setAdapter(cardAdapter);
    }

    private void setListeners() {
        this.cancelText.setOnClickListener(this);
        this.backIcon.setOnClickListener(this);
        this.cardListView.setOnItemClickListener(this.itemClickListener);
    }

    android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView list, View view, int position, long id) {
            List displays = cardManager.getDisplays();
            // Records the tapped index so the clearing loop below skips the display that was just
            // bound.
            int pos = 0;
            for (int i = 0; i < displayNames.size(); i++) {
                if (i == position) {
                    checkedStates.put(i, true);
                    DisplayModel displayModel = ((ProgramManager) displays.get(i)).getDisplayConfig().getDisplayModel();
                    displayModel.setWiFiCardMac(cardSet.getWiFiCardMac());
                    displayModel.setWiFiFixedCardIP(cardSet.getWiFiSetCardIP());
                    displayModel.setWiFiFixedPort(cardSet.getWiFiSetPort());
                    // Only called when select mode is currently false; a display already in select
                    // mode keeps it.
                    if (!displayModel.getWiFiSelectMode()) {
                        applyWifiSelectMode(displayModel);
                    }
                    // The database singleton is initialised and released around each single record
                    // update.
                    DatabaseManager db = DatabaseManager.getInstance();
                    db.init(ToolboxSearchBindActivity.this);
                    ((ProgramManager) displays.get(i)).getDisplayConfig().updateRecord(db.getDatabase());
                    db.release();
                    pos = i;
                } else {
                    checkedStates.put(i, false);
                }
            }
            // unbind the card from every other display that still uses it
            for (int i2 = 0; i2 < displayNames.size(); i2++) {
                // Leaves at most one display holding the card. For example, if displays 0 and 2
                // had MAC X and row 1 is tapped, display 1 gets X and displays 0 and 2 are cleared
                // to "" and saved.
                if (i2 != pos && cardSet.getWiFiCardMac().equals(((ProgramManager) displays.get(i2)).getDisplayConfig().getDisplayModel().getWiFiCardMac())) {
                    ((ProgramManager) displays.get(i2)).getDisplayConfig().getDisplayModel().setWiFiCardMac("");
                    DatabaseManager db2 = DatabaseManager.getInstance();
                    db2.init(ToolboxSearchBindActivity.this);
                    ((ProgramManager) displays.get(i2)).getDisplayConfig().updateRecord(db2.getDatabase());
                    db2.release();
                }
            }
            cardAdapter.notifyDataSetChanged();
            Intent data = new Intent();
            // The search screen recomputes its bind flags on RESULT_OK when its request code was
            // 0.
            setResult(RESULT_OK, data);
            ActivityUtils.finishWithAnim(ToolboxSearchBindActivity.this);
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Going back sets no result, so the search screen leaves its bind flags unchanged.
        if (id == com.fk189.fkshow.R.id.title_back_icon || id == com.fk189.fkshow.R.id.title_back_text) {
            ActivityUtils.finishWithAnim(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.fk189.fkshow.R.layout.activity_toolbox_search_bind);
        // loadData must run before setupAdapter because the adapter is built from the name list
        // and checked map that loadData creates.
        bindViews();
        setListeners();
        loadData();
        setupAdapter();
    }
}
