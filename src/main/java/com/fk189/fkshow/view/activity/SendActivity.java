/*
 * Runs one operation through the shared DisplayController, shows its progress and status, and
 * hands results back to the caller through setResult. onCreate either reattaches to a controller
 * that is already connected, or reads the intent map, configures the controller for the command
 * and then starts sending. Before sending it may first check Wi-Fi: initWifi, NetworkWaitTask,
 * loadFkNetworks, the FK- network dialogs and SsidConnectTask. Controller callbacks and timer
 * events arrive on other threads and are posted to messageHandler, so screen changes happen on its
 * thread. The volatile finished flag, set just before the activity finishes, stops further posting
 * and ends onConnectionRequest's wait.
 */
package com.fk189.fkshow.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.albeno.BaseActivity;

import app.codec.ByteUtil;

import com.fk189.fkshow.model.CardInfoModel;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.SelectorItemModel;

import app.db.CardInfoDao;
import app.db.DatabaseManager;

import dialog.ConfirmDialog;
import dialog.PasswordInputDialog;
import dialog.SettingsDialog;
import dialog.SheetSelectDialog;
import dialog.NetworkPasswordDialog;

import app.display.DisplayController;
import app.display.PartitionRenderer;
import app.display.DisplayRecordStore;

import R.CardInfo;
import app.error.DeviceState;
import R.IpUtil;
import R.SaveData;
import R.Section;
import R.SmartStepConfig;

import compat.ResourceUtils;

import app.error.ConnectionManager;

import app.util.ActivityUtils;
import app.util.FileUtils;
import app.util.NetworkUtils;
import app.util.StringUtils;
import app.util.WifiChecker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 发送数据
 */
public class SendActivity extends BaseActivity implements DisplayController.OnResultListener,
        View.OnClickListener, ConnectionManager.ConnectionListener {
    // 进度条
    private ProgressBar progressBar;

    // 百分比
    private TextView percentText;

    // 状态
    private TextView statusText;

    // 设置布局
    private LinearLayout settingsLayout;

    // 取消按钮
    private TextView cancelView;

    // 控制器
    private DisplayController deviceController;

    // 参数指令
    private int commandType = 0;

    // 指定文件类型
    private int downloadFileType = 0;

    /**
     * Program identifier read from the ProgramId entry for commands 3 and 27. When it is empty,
     * readIntentExtras forces downloadFileType to 0 and ignores any DownloadFileType entry.
     */
    private String programId = "";

    // 解析接口选用
    private int professionVersion = 1;

    // 设置对话框
    private SettingsDialog settingsDialog = null;

    /**
     * Model from the intent map's Display entry. When it is null the controller is initialised
     * without a model, and command 1002 then always goes through initWifi. handleStatus reads its
     * Wi-Fi enable flag to pick the code 77 texts.
     */
    DisplayModel displayModel = null;

    // 返回数据
    private boolean returnData = false;

    // Wi-Fi选择器
    private SheetSelectDialog wifiSelectDialog = null;
    /**
     * Selector entries built by loadFkNetworks, one for each scanned network whose SSID contains
     * FK-. Only the first entry starts out selected. Message 4 and the select dialog both take the
     * name of the first entry flagged as selected.
     */
    private ArrayList wifiItems = null;

    // Wi-Fi设置对话框
    private ConfirmDialog wifiSettingsDialog = null;

    // Wi-Fi扫描帮助类
    private WifiChecker wifiHelper;
    /**
     * FK- scan results in the same order as wifiItems. showPasswordDialog passes them to
     * addNetwork so the helper can build a configuration for the chosen SSID.
     */
    private List scanResults;

    // Wi-Fi连接密码输入框
    private PasswordInputDialog passwordDialog = null;

    // 连接Wi-Fi异步任务
    SsidConnectTask connectTask = null;

    // Wi-Fi网络等待任务
    NetworkWaitTask waitTask = null;

    // 是否已结束Activity
    private volatile boolean finished = false;

    // 延迟关闭
    private int closeDelay = 2000;

    // Wi-Fi密码输入对话框
    private NetworkPasswordDialog inputDialog = null;

    // 界面线程消息处理器
    public Handler messageHandler = new Handler() {
        // Work posted from other threads or from timers runs here. Message 2 is a device status, 3
        // starts the send, 4 connects to the chosen SSID, 5 closes the activity and 6 shows the
        // Wi-Fi password dialog. Other values are ignored.
        @Override
        public void handleMessage(Message msg) {
            // Once finished is set, late messages such as status updates or a delayed close are
            // dropped, so nothing touches views of an activity that is being finished.
            if (finished)
                return;

            switch (msg.what) {
            case 2:
                // onResult puts the DeviceState in obj, so this cast matches what the sender
                // stored.
                DeviceState state = (DeviceState) msg.obj;
                handleStatus(state);
                break;

            // Waits 500 ms on the handler's own thread and then starts the send. An interrupt
            // during the pause is ignored and the send still starts.
            case 3:
                try {
                    // 等待500毫秒
                    Thread.sleep(500);
                } catch (Exception ex) {

                }

                deviceController.sendAllParams();
                break;

            case 4:
                // Reads the name of the first selected entry. If no entry is selected the name
                // stays empty, and SsidConnectTask looks that name up like any other.
                String selectSsid = "";
                for (int i = 0; i < wifiItems.size(); i++) {
                    if (((SelectorItemModel) wifiItems.get(i)).getSelected()) {
                        selectSsid = ((SelectorItemModel) wifiItems.get(i))
                                .getName();
                        break;
                    }
                }

                // A new task is made for each message because an AsyncTask instance can run only
                // once. Keeping it in the field lets message 5 and cancelAndFinish cancel it.
                connectTask = new SsidConnectTask();
                connectTask.targetSsid = selectSsid;
                // doInBackground casts its parameters to Integer[], so an Integer array must be
                // passed even though waitForSsid never reads the value.
                connectTask.execute(new Integer[]{0});
                break;

            case 5:
                // Both background tasks are cancelled with interruption before the send is
                // stopped. A cancelled AsyncTask calls onCancelled instead of onPostExecute, so
                // neither sendAllParams nor loadFkNetworks runs after this point.
                if (waitTask != null) {
                    if (waitTask.getStatus() != AsyncTask.Status.FINISHED) {
                        waitTask.cancel(true);
                    }
                }

                if (connectTask != null) {
                    if (connectTask.getStatus() != AsyncTask.Status.FINISHED) {
                        connectTask.cancel(true);
                    }
                }

                deviceController.cancelSend();

                // finished is set before finishActivity. From then on onResult, waitForDevice and
                // sendShowWifiList stop posting, and the polling loop in onConnectionRequest gives
                // up with state 0.
                finished = true;
                ActivityUtils.finishActivity(SendActivity.this);
                break;
            // Posted by onConnectionRequest from its own thread, because the dialog has to be
            // built on this handler's thread.
            case 6:
                showInputDialog();
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Both views send clicks to onClick, which tells them apart by view id. This must run after
     * findViews, otherwise the fields are still null.
     */
    private void bindClickListeners() {
        cancelView.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
    }

    // 连接请求的输入结果
    ConnectionManager.ConnectionListener.ConnectionResponse dialogResult = new ConnectionManager.ConnectionListener.ConnectionResponse();

    /**
     * Shown by message 6 while onConnectionRequest waits. Only one dialog exists at a time; a
     * request that arrives while it is open shows nothing new and waits on the same dialogResult.
     * This dialog's listeners release the waiting thread, as does the activity finishing.
     */
    private void showInputDialog() {
        if (inputDialog != null)
            return;

        inputDialog = new NetworkPasswordDialog(this,
                getString(com.fk189.fkshow.R.string.send_card_wifi_input),
                NetworkUtils.getCurrentSsid(this));
        inputDialog.show();

        inputDialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An invalid entry leaves the dialog open and state at 2, so onConnectionRequest
                // keeps polling.
                if (!inputDialog.isInputValid())
                    return;

                // Writing 1 ends the polling loop in onConnectionRequest, which then returns this
                // same object with the typed password and name.
                dialogResult.state = 1;
                dialogResult.password = inputDialog.getPassword();
                dialogResult.ssid = inputDialog.getInputName();

                // The password is also kept in wifiPassword. The success branches for code 27 port
                // 31 and code 1004 copy it into the display model before the record is saved.
                wifiPassword = inputDialog.getPassword();

                // 关闭对话框
                inputDialog.dismiss();

                // Clearing the field lets the next connection request build a new dialog instead
                // of returning early.
                inputDialog = null;
            }
        });

        inputDialog.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 关闭对话框
                if (inputDialog != null)
                    inputDialog.dismiss();

                inputDialog = null;

                dialogResult.state = 3;
            }
        });

        inputDialog.setCancelListener(new NetworkPasswordDialog.CancelListener() {
            @Override
            public void onCancel() {
                // 关闭对话框
                inputDialog.dismiss();

                inputDialog = null;

                dialogResult.state = 0;
            }
        });
    }

    /**
     * Shows the FK- networks from wifiItems in a sheet. Picking one either enables a saved
     * configuration or asks for a password, and cancelling abandons the whole operation. The null
     * check keeps it to one open sheet.
     */
    private void showWifiSelectDialog() {
        if (wifiSelectDialog != null)
            return;

        wifiSelectDialog = new SheetSelectDialog(this,
                getString(com.fk189.fkshow.R.string.send_wifi_choose), wifiItems);
        wifiSelectDialog.show();

        wifiSelectDialog
                .setItemListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 关闭对话框
                        wifiSelectDialog.dismiss();

                        wifiSelectDialog = null;

                        // The choice is read back from the entry flagged selected in wifiItems,
                        // not from the which index. It is then wrapped in double quotes, the form
                        // Android uses for saved SSIDs, before findNetworkId. A result of -1 means
                        // no configuration is saved for it.
                        String selectSsid = "";
                        for (int i = 0; i < wifiItems.size(); i++) {
                            if (((SelectorItemModel) wifiItems.get(i))
                                    .getSelected()) {
                                selectSsid = ((SelectorItemModel) wifiItems
                                        .get(i)).getName();
                                break;
                            }
                        }

                        // 检查WIFI是否已存在
                        int networkId = wifiHelper.findNetworkId("\""
                                + selectSsid + "\"");

                        // 判断是否需要输入WIFI密码
                        if (networkId != -1) {
                            // 已保存，直接连接
                            wifiHelper.enableNetwork(networkId);

                            // Posts message 4, which starts SsidConnectTask. That task polls until
                            // the phone is on this SSID, or until about 15 s pass, and then sends.
                            sendShowWifiList();
                        } else {
                            // 显示密码输入框
                            showPasswordDialog(selectSsid);
                        }
                    }
                });

        wifiSelectDialog
                .setCancelListener(new SheetSelectDialog.SheetSelectCancelListener() {
                    @Override
                    public void onCancel() {
                        // 关闭对话框
                        wifiSelectDialog.dismiss();

                        wifiSelectDialog = null;

                        // Wi-Fi选择取消
                        cancelAndFinish();
                    }
                });
    }

    /**
     * Shown when WifiChecker reports state 1. Every way out, including the back button, finishes
     * the activity without sending. The positive button first opens the system Wi-Fi settings
     * screen.
     */
    private void showWifiSettingsDialog() {
        if (wifiSettingsDialog == null) {
            // 打开Wi-Fi设置提示
            wifiSettingsDialog = new ConfirmDialog(this,
                    getString(com.fk189.fkshow.R.string.send_wifi_settings_hint),
                    ConfirmDialog.TYPE_WIFI);
            wifiSettingsDialog.show();

            wifiSettingsDialog
                    .setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ACTION_WIFI_SETTINGS is the platform's Wi-Fi settings page. The
                            // activity finishes right after starting it, so nothing resumes here
                            // when the user comes back.
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);

                            // 关闭对话框
                            wifiSettingsDialog.dismiss();

                            wifiSettingsDialog = null;

                            finished = true;
                            ActivityUtils.finishActivity(SendActivity.this);
                        }
                    });

            wifiSettingsDialog
                    .setNegativeListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 关闭对话框
                            wifiSettingsDialog.dismiss();

                            wifiSettingsDialog = null;

                            finished = true;
                            ActivityUtils.finishActivity(SendActivity.this);
                        }
                    });

            wifiSettingsDialog
                    .setBackListener(new ConfirmDialog.DialogCancelListener() {
                        @Override
                        public void onCancel() {
                            // 关闭对话框
                            wifiSettingsDialog.dismiss();

                            wifiSettingsDialog = null;

                            finished = true;
                            ActivityUtils.finishActivity(SendActivity.this);
                        }
                    });
        }
    }

    /**
     * The button roles are set as follows. The negative listener reads the password and adds the
     * network. The positive listener and the back button cancel the whole operation through
     * cancelAndFinish.
     */
    private void showPasswordDialog(final String ssid) {
        if (passwordDialog != null)
            return;

        passwordDialog = new PasswordInputDialog(this,
                getString(com.fk189.fkshow.R.string.send_wifi_password));
        passwordDialog.show();

        passwordDialog
                .setNegativeListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String pass = passwordDialog.getInputText();

                        // 添加到Wi-Fi列表
                        int networkId = wifiHelper.addNetwork(scanResults,
                                ssid, pass);
                        // The configuration is saved before it is enabled. Message 4 then waits
                        // for the phone to join this SSID before starting the send.
                        if (networkId != -1) {
                            // 保存配置信息
                            wifiHelper.saveConfig();

                            // 连接
                            wifiHelper.enableNetwork(networkId);

                            sendShowWifiList();
                        }

                        // 关闭对话框
                        passwordDialog.dismiss();

                        passwordDialog = null;
                    }
                });

        passwordDialog
                .setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 关闭对话框
                        passwordDialog.dismiss();

                        passwordDialog = null;

                        // Wi-Fi选择取消
                        cancelAndFinish();
                    }
                });

        // Going back from the password dialog is treated like the positive button: the operation
        // is abandoned.
        passwordDialog.setBackListener(new PasswordInputDialog.OnBackListener() {
            @Override
            public void onBack() {
                // 关闭对话框
                passwordDialog.dismiss();

                passwordDialog = null;

                // Wi-Fi选择取消
                cancelAndFinish();
            }
        });
    }

    /**
     * 显示等待图标
     */
    private void showLoadingIndicator() {
        // 创建绘制对象
        Drawable drawable = ResourceUtils.getDrawable(this,
                com.fk189.fkshow.R.drawable.send_loading);

        // The drawable is sized to the progress bar's current width and height, which stay 0 until
        // the bar has been laid out.
        drawable.setBounds(0, 0, progressBar.getWidth(), progressBar.getHeight());

        // 设置绘制对象
        progressBar.setIndeterminateDrawable(drawable);
    }

    /**
     * 获取卡对应的型号名称
     */
    private String getCardName(int controlCard) {
        // Looks up the model name for a card type through CardInfoDao. An unknown type, or any
        // exception, leaves the empty string, which handleStatus then appends to its message. The
        // finally block releases the manager whenever getInstance returned one.
        String cardName = "";

        DatabaseManager databaseManager = null;
        try {
            databaseManager = DatabaseManager.getInstance();
            // init must come before getDatabase, because the DAO is built on the database that
            // init opens.
            databaseManager.init(this);

            // 查询控制卡信息
            CardInfoDao dao = new CardInfoDao(databaseManager.getDatabase());
            CardInfoModel model = dao.findByCardType(controlCard);
            if (model != null) {
                cardName = model.getCardName();
            }
        } catch (Exception ex) {

        } finally {
            if (databaseManager != null) {
                // 释放资源
                databaseManager.release();
            }
        }

        return cardName;
    }

    /**
     * 延迟关闭
     */
    private void closeAfterDelay() {
        // closeDelay is 2000 ms unless the intent map supplies a CloseDelay entry.
        scheduleClose(closeDelay);
    }

    private void scheduleClose(int delay) {
        // A daemon timer does not keep the process alive. Its task only posts message 5, and the
        // actual close runs on the handler's thread.
        Timer closeTimer = new Timer(true);

        // 使用定时器关闭界面
        closeTimer.schedule(closeTimer2, delay);
    }

    private void waitForDevice() {
        // In Wi-Fi select mode, a phone on a non-FK network only shows a waiting text and the
        // loader, and nothing is sent from here. For example, SSID Office waits, while FK-01 or a
        // blank SSID go on to message 3.
        if (deviceController.isWifiSelectMode()) {
            // 判断是否连接哪一个FK开头的wifi
            String ssid = NetworkUtils.getCurrentSsid(this);
            if (!StringUtils.isBlank(ssid) && !ssid.contains("FK-")) {
                // 已连接到网络，等待服务端连接
                statusText.setText(this.getString(com.fk189.fkshow.R.string.send_wait_card));

                showLoadingIndicator();
                return;
            }
        }

        // The send is posted rather than called directly, so onCreate can return first. Message 3
        // then waits 500 ms before calling sendAllParams.
        Message msg = new Message();
        msg.what = 3;
        if (!finished) {
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Only posts message 4. The handler then starts SsidConnectTask for the entry selected in
     * wifiItems.
     */
    private void sendShowWifiList() {
        Message msg = new Message();
        msg.what = 4;
        if (!finished) {
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Filters the scan to SSIDs containing FK- and shows them in the select dialog. For a scan of
     * Home, FK-A and FK-B, wifiItems holds FK-A (selected) and FK-B. With no results, a phone
     * already on an FK- network, or no match, it goes straight to waitForDevice.
     */
    private void loadFkNetworks() {
        wifiHelper.startScan();
        if (wifiHelper.getScanResults() == null) {
            waitForDevice();
            return;
        }

        // 是否已连接FK网络
        String ssid = NetworkUtils.getCurrentSsid(this);
        // If the phone is already on an FK- network, no selection dialog is needed.
        if (ssid.contains("FK-")) {
            waitForDevice();
            return;
        }

        // 网络选项
        wifiItems = new ArrayList();

        // 网络扫描结果
        scanResults = new ArrayList();

        // 选择项
        int selectIndex = 0;

        // 读取结果
        for (int i = 0; i < wifiHelper.getScanResults().size(); i++) {
            ScanResult result = wifiHelper.getScanResults().get(i);

            // 获取SSID
            String netName = result.SSID;

            // 显示名称为FK开头的Wi-Fi
            if (netName.contains("FK-")) {
                // 添加到扫描结果
                scanResults.add(wifiHelper.getScanResults().get(i));

                // 创建选项
                SelectorItemModel item = new SelectorItemModel();
                item.setName(netName);
                // selectIndex counts only matching networks, so the first FK- network is the
                // default choice whatever its position in the scan.
                if (selectIndex == 0) {
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }

                // 添加到选项
                wifiItems.add(item);

                // 索引
                selectIndex++;
            }
        }

        // If no network name contains FK-, the dialog is skipped and waitForDevice applies its own
        // SSID rule.
        if (scanResults.size() == 0) {
            waitForDevice();
            return;
        }

        showWifiSelectDialog();
    }

    /**
     * There are three outcomes. State 1 asks the user to open the Wi-Fi settings. Wi-Fi not
     * connected starts NetworkWaitTask, which calls loadFkNetworks after at most about 15 s. Wi-Fi
     * connected calls loadFkNetworks now.
     */
    private void initWifi() {
        // 获取Wi-Fi连接状态
        wifiHelper = new WifiChecker(this);
        wifiHelper.init();
        int wifiState = wifiHelper.getState();
        if (wifiState == 1) {
            showWifiSettingsDialog();
            return;
        }

        if (!NetworkUtils.isWifiConnected(this)) {
            waitTask = new NetworkWaitTask();
            waitTask.execute(new Integer[]{0});
        } else {
            loadFkNetworks();
        }
    }

    // Wi-Fi连接任务
    private class SsidConnectTask extends AsyncTask {
        /**
         * Set by message 4 before execute. The polling loop compares it with the current SSID.
         */
        public String targetSsid = "";

        @Override
        protected Object doInBackground(Object[] params) {
            return waitForSsid((Integer[]) params);
        }

        // 显示连接中
        @Override
        protected void onPreExecute() {
            statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_connecting));
        }

        // 切换到界面线程
        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. waitForSsid always returns null, so the send starts whether
            // the phone joined the SSID, ran out of retries or had no saved configuration.
            onSsidConnected((Integer) result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * 等待连接
         */
        protected Integer waitForSsid(Integer... params) {
            // 检查WIFI是否已存在
            int networkId = wifiHelper.findNetworkId("\"" + targetSsid + "\"");
            // With no saved configuration for the SSID the wait is skipped, and onPostExecute
            // still starts the send.
            if (networkId == -1) {
                return null;
            }

            // 连接时重试
            int retryCount = 100;
            // Polls every 150 ms until the Wi-Fi network is connected with an SSID equal to
            // targetSsid, or until it is cancelled. It gives up after 100 tries, so 100 × 150 ms
            // is about 15 s.
            while (true) {
                if (isCancelled())
                    break;

                // 先检查网络连接是否完成
                ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectionManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Both conditions are needed: being connected to some other Wi-Fi network does not
                // end the wait.
                if (info.isConnected()
                        && NetworkUtils.getCurrentSsid(SendActivity.this).equals(targetSsid)) {
                    // After a match it pauses one more 150 ms before returning, which delays
                    // sendAllParams slightly further.
                    try {
                        Thread.sleep(150);
                    } catch (Exception ex) {

                    }
                    break;
                }

                try {
                    Thread.sleep(150);
                } catch (Exception ex) {

                }

                retryCount--;
                if (retryCount == 0)
                    break;
            }

            return null;
        }

        /**
         * 连接完成处理
         */
        protected void onSsidConnected(Integer result) {
            deviceController.sendAllParams();
        }
    }

    // Wi-Fi网络等待任务
    private class NetworkWaitTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return waitForNetwork((Integer[]) params);
        }

        // 显示连接中
        @Override
        protected void onPreExecute() {
            statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_connecting));
        }

        // 切换到界面线程
        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. loadFkNetworks is called even when the loop ran out without a
            // connection, because waitForNetwork always returns null.
            onNetworkReady((Integer) result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * 等待连接
         */
        protected Integer waitForNetwork(Integer... params) {
            // 连接时重试
            int retryCount = 100;
            // Same pattern as in SsidConnectTask: up to 100 polls 150 ms apart, about 15 s. Here
            // any connected Wi-Fi network ends the wait, whatever its SSID.
            while (true) {
                if (isCancelled())
                    break;

                // 先检查网络连接是否完成
                if (NetworkUtils.isWifiConnected(SendActivity.this)) {
                    try {
                        Thread.sleep(150);
                    } catch (Exception ex) {

                    }
                    break;
                }

                try {
                    Thread.sleep(150);
                } catch (Exception ex) {

                }

                retryCount--;
                if (retryCount == 0)
                    break;
            }

            return null;
        }

        /**
         * 连接完成处理
         */
        protected void onNetworkReady(Integer result) {
            loadFkNetworks();
        }
    }

    /**
     * All five views come from activity_send. Every later method uses these fields, so this runs
     * first in onCreate.
     */
    private void findViews() {
        progressBar = (ProgressBar) this.findViewById(com.fk189.fkshow.R.id.send_progress);
        percentText = (TextView) this.findViewById(com.fk189.fkshow.R.id.send_percent);
        statusText = (TextView) this.findViewById(com.fk189.fkshow.R.id.send_status);
        cancelView = (TextView) this.findViewById(com.fk189.fkshow.R.id.send_cancel);
        settingsLayout = (LinearLayout) this.findViewById(com.fk189.fkshow.R.id.send_settings_layout);
    }

    @SuppressWarnings("unchecked")
    private void readIntentExtras() {
        // The caller must put a serializable Map under the key map, holding at least CommandType.
        // Unboxing a missing CommandType, or any other required Integer or Boolean entry, throws
        // NullPointerException.
        Map<String, Object> map = (Map<String, Object>) getIntent()
                .getSerializableExtra("map");
        commandType = (Integer) map.get("CommandType");

        displayModel = (DisplayModel) map.get("Display");

        returnData = false;
        if (map.containsKey("ReturnData")) {
            // ReturnData decides whether the result helpers later put data into the result intent
            // or store it locally.
            returnData = (Boolean) map.get("ReturnData");
        }

        // 延迟关闭
        if (map.containsKey("CloseDelay")) {
            closeDelay = (Integer) map.get("CloseDelay");
        }

        // The controller is initialised for commandType, with or without the passed model, before
        // the command-specific setters below are called.
        if (displayModel == null) {
            deviceController.init(this, commandType);
        } else {
            // 使用初始化的model
            deviceController.initWithModel(this, commandType, displayModel);
        }

        if (commandType == 10) {
            // For command 10, Param1 equal to 1 sets deletePrograms. For example 0 or 2 give
            // false. Param2 to Param4 are passed through unchanged.
            int itemIndex = (Integer) map.get("Param1");
            String fileName = (String) map.get("Param2");
            boolean deletePrograms = (itemIndex == 1) ? true : false;
            boolean deviceStartNow = (Boolean) map.get("Param3");
            int cycleCount = (Integer) map.get("Param4");

            // 传递给发送管理器
            deviceController.setProgramState(deletePrograms, fileName, deviceStartNow, cycleCount);
        } else if (commandType == 64) {
            // The FirmwareInfo entry is optional for command 64. Without it, setReadbackParams is
            // not called.
            CardInfo firmwareInfo = (CardInfo) map.get("FirmwareInfo");
            if (firmwareInfo != null) {
                deviceController.setReadbackParams(firmwareInfo);
            }
        } else if (commandType == 80) {
            int powerOnToggle = (Integer) map.get("Param1");
            int powerOnTimeout = (Integer) map.get("Param2");

            deviceController.setScreenCodes(powerOnToggle, powerOnTimeout);
        } else if (commandType == 82) {
            SmartStepConfig smartstepConfig = (SmartStepConfig) map
                    .get("Param1");

            deviceController.setPowerParams(smartstepConfig);
        } else if (commandType == 3 || commandType == 27) {
            // For commands 3 and 27: without ProgramId the type is 0; with ProgramId but no
            // DownloadFileType it is 1; ProfessionVersion true selects 2, and false or absent
            // selects 1.
            programId = "";
            if (map.containsKey("ProgramId")) {
                programId = (String) map.get("ProgramId");
            }

            if (programId.length() == 0) {
                downloadFileType = 0;
            } else {
                // 指定类型
                if (map.containsKey("DownloadFileType")) {
                    downloadFileType = (Integer) map.get("DownloadFileType");
                } else {
                    downloadFileType = 1;
                }
            }

            // 接口选用
            professionVersion = 1;
            if (map.containsKey("ProfessionVersion")) {
                boolean newVersion = (Boolean) map.get("ProfessionVersion");
                if (newVersion) {
                    professionVersion = 2;
                } else {
                    professionVersion = 1;
                }
            }

            // 传递给发送管理器
            deviceController.setProgramInfo(downloadFileType, programId, professionVersion);
        } else if (commandType == 1004) {
            // For command 1004, wifiPassword is set whenever the key exists, but the credentials
            // reach the controller only when both SSID and password are non-empty.
            String setSsid = "";
            if (map.containsKey("WifiSSID")) {
                setSsid = (String) map.get("WifiSSID");
            }

            // 密码
            String setPassword = "";
            if (map.containsKey("WifiPassword")) {
                setPassword = (String) map.get("WifiPassword");
                wifiPassword = setPassword;
            }

            // 传递给发送管理器
            if (setSsid.length() > 0 && setPassword.length() > 0) {
                deviceController.setNetCredentials(setSsid, setPassword);
            }

        } else if (commandType == 96) {
            // Param1 is passed to setSmartParams unchanged.
            Section sd = (Section) map.get("Param1");

            deviceController.setSmartParams(sd);
        }

        // 结果回调
        deviceController.setResultListener(this);
        deviceController.getSendManager().setConnectionListener(this);
    }

    /**
     * Turns one DeviceState into screen and result changes using its size, code, port and payload.
     * It checks in this order: size 5 progress, size 7 with its port list, size 8, size 6, ports
     * 20 and 3, port 23, and finally a per-code block in which sizes 3, 7 and 8 pick texts and
     * results. Several checks return early, so the order matters.
     */
    private void handleStatus(DeviceState deviceState) {
        if (finished)
            return;

        try {
            // 隐藏设置图标
            settingsLayout.setVisibility(View.GONE);

            // 显示进度
            if (deviceState.getSize() == 5) {
                // The count is shown as text and set on the bar directly. For example, 42 gives
                // 42% and progress 42.
                int prog = deviceState.getCount();
                String percent = prog + "%";
                percentText.setText(percent);

                progressBar.setProgress(prog);
            }

            // 复位
            if (deviceState.getSize() == 7) {
                // This block runs for size 7 before the code-specific result handling. It resets
                // the percent text to 0% and relabels the cancel view.
                showLoadingIndicator();

                cancelView.setText(com.fk189.fkshow.R.string.send_close);

                percentText.setText("0%");

                // Code 64 reports a failed firmware result, code 80 closes after the delay, and
                // code 82 returns RESULT_OK and then closes.
                if (deviceState.getCode() == 64) {
                    setFirmwareUpdateResult(false);
                } else if (deviceState.getCode() == 80) {
                    closeAfterDelay();
                } else if (deviceState.getCode() == 82) {
                    // 返回成功
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK, returnIntent);

                    closeAfterDelay();
                }

                // Every listed port except 36 returns here, so the later port and code blocks
                // never see those states. Port 36 and unlisted ports fall through to the checks
                // below.
                switch (deviceState.getPort()) {
                case 6:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_refused_6));

                    showLoadingIndicator();
                    return;

                case 9:
                    // 控制卡类型
                    Integer controlCard = (Integer) deviceState.getPayload();

                    // 显示控制器型号
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_other_card) + getCardName(controlCard));

                    showLoadingIndicator();
                    return;

                case 11:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_no_reply));

                    showLoadingIndicator();
                    return;

                case 14:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_refused_14));

                    showLoadingIndicator();
                    return;

                case 25:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_refused_25));

                    showLoadingIndicator();
                    return;

                case 26:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_refused_26));

                    showLoadingIndicator();
                    return;

                case 27:
                    statusText.setText(getString(com.fk189.fkshow.R.string.msg_no_program_checked));

                    showLoadingIndicator();
                    return;

                case 28:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_refused_28));

                    showLoadingIndicator();
                    return;

                case 29:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_refused_29));

                    showLoadingIndicator();
                    return;

                case 30:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_not_supported));

                    showLoadingIndicator();
                    return;

                case 36:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_refused_36));

                    showLoadingIndicator();
                    break;
                }
            }

            // 连接
            if (deviceState.getSize() == 8) {
                // Size 8 only updates the button and loader here. The text for the command is
                // chosen later in the code switch.
                cancelView.setText(com.fk189.fkshow.R.string.send_close);

                showLoadingIndicator();
            }

            // Size 6 returns before any port or code check, so no result or close is triggered for
            // it.
            if (deviceState.getSize() == 6) {
                statusText.setText(getString(com.fk189.fkshow.R.string.send_connecting));
                return;
            }

            // Ports 20 and 3 show the settings icon again after it was hidden above, which lets
            // the user open SettingsDialog. The same code 64, 80 and 82 result handling runs, then
            // it returns.
            if (deviceState.getPort() == 20
                    || deviceState.getPort() == 3) {
                cancelView.setText(com.fk189.fkshow.R.string.send_close);

                // 显示设置图标
                settingsLayout.setVisibility(View.VISIBLE);

                // 连接
                statusText.setText(getString(com.fk189.fkshow.R.string.send_unreachable));

                showLoadingIndicator();

                if (deviceState.getCode() == 64) {
                    setFirmwareUpdateResult(false);
                } else if (deviceState.getCode() == 80) {
                    closeAfterDelay();
                } else if (deviceState.getCode() == 82) {
                    // 返回成功
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK, returnIntent);

                    closeAfterDelay();
                }

                return;
            }

            // One empty intent is shared by the per-code branches below that call setResult. Only
            // command 1003 adds extras to it.
            Intent intent = new Intent();

            // Port 23 gets its own text but the same code 64, 80 and 82 result handling as ports
            // 20 and 3.
            if (deviceState.getPort() == 23) {
                cancelView.setText(com.fk189.fkshow.R.string.send_close);

                statusText.setText(getString(com.fk189.fkshow.R.string.send_no_answer));

                showLoadingIndicator();

                if (deviceState.getCode() == 64) {
                    setFirmwareUpdateResult(false);
                } else if (deviceState.getCode() == 80) {
                    closeAfterDelay();
                } else if (deviceState.getCode() == 82) {
                    // 返回成功
                    setResult(Activity.RESULT_OK, intent);

                    closeAfterDelay();
                }

                return;
            }

            // Each code has its own block. In most of them size 3, 7 and 8 each set one text, and
            // other sizes leave the text unchanged.
            switch (deviceState.getCode()) {
            case 10:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_clock_start));
                    break;

                case 7:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_clock_fail));
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_clock_done));
                    break;
                }
                break;

            case 25:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_module_start));
                    break;

                case 7:
                    // Inside size 7, the port chooses between the plain failure text and failure
                    // plus the no-reply text. Other ports leave the text unchanged.
                    switch (deviceState.getPort()) {
                    case 4:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_module_fail));
                        break;

                    case 11:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_module_fail)
                                + getString(com.fk189.fkshow.R.string.send_no_reply));
                        break;
                    }
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_module_done));
                    break;
                }
                break;

            case 64:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_firmware_start));
                    break;

                // Size 7 reports a failed firmware result to the caller before the port-specific
                // text. Size 8 below reports success.
                case 7:
                    if (deviceState.getCode() == 64) {
                        setFirmwareUpdateResult(false);
                    }

                    switch (deviceState.getPort()) {
                    case 4:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_firmware_fail));
                        break;

                    case 11:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_firmware_fail)
                                + getString(com.fk189.fkshow.R.string.send_no_reply));
                        break;
                    }
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_firmware_done));

                    setFirmwareUpdateResult(true);
                    break;
                }
                break;

            case 73:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_start));
                    break;

                case 7:
                    switch (deviceState.getPort()) {
                    case 4:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_fail));
                        break;

                    case 11:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_fail)
                                + getString(com.fk189.fkshow.R.string.send_no_reply));
                        break;
                    }
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_done));

                    // The result is handled before saveWifiPassword. saveWifiPassword reads the
                    // password stored in the display model, not the wifiPassword field.
                    setWifiSettingResult();

                    // 保存Wi-Fi密码
                    saveWifiPassword();

                    break;
                }
                break;

            case 77:
                switch (deviceState.getSize()) {
                case 3:
                    // The model's Wi-Fi enable flag chooses between the on and off texts at each
                    // stage.
                    if (displayModel.getCardWiFiEnable()) {
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_on_start));
                    } else {
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_off_start));
                    }
                    break;

                case 7:
                    switch (deviceState.getPort()) {
                    case 4:
                        if (displayModel.getCardWiFiEnable()) {
                            statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_on_fail));
                        } else {
                            statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_off_fail));
                        }
                        break;

                    case 11:
                        if (displayModel.getCardWiFiEnable()) {
                            statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_on_fail) + getString(com.fk189.fkshow.R.string.send_no_reply));
                        } else {
                            statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_off_fail) + getString(com.fk189.fkshow.R.string.send_no_reply));
                        }
                        break;
                    }
                    break;

                case 8:
                    if (displayModel.getCardWiFiEnable()) {
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_on_done));
                    } else {
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_off_done));
                    }
                    break;
                }
                break;

            case 80:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_command_start));
                    break;

                case 7:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_command_fail));

                    // Command 80 closes after the delay on both failure and success.
                    closeAfterDelay();
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_command_done));

                    closeAfterDelay();
                    break;
                }
                break;

            case 82:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_command_start));
                    break;

                case 7:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_command_fail));
                    // Command 82 returns RESULT_OK with no extras for both failure and success,
                    // then closes after the delay.
                    setResult(Activity.RESULT_OK, intent);

                    closeAfterDelay();
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_command_done));
                    setResult(Activity.RESULT_OK, intent);

                    closeAfterDelay();
                    break;
                }
                break;

            case 27:
                switch (deviceState.getSize()) {
                case 3:
                    // At size 3, port 21 gets a different start text from the other ports.
                    if (deviceState.getPort() == 21) {
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_program_making));
                    } else {
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_program_start));
                    }
                    break;

                case 7:
                    switch (deviceState.getPort()) {
                    case 4:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_program_fail));
                        break;

                    case 8:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_program_too_big));
                        break;

                    case 11:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_program_fail) + getString(com.fk189.fkshow.R.string.send_no_reply));
                        break;

                    case 13:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_program_none));
                        break;

                    case 22:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_program_not_made));
                        break;

                    case 32:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_fail));
                        break;

                    case 33:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_program_fail));
                        // Port 33 schedules the close with zero delay, so message 5 is posted
                        // almost at once.
                        scheduleClose(0);
                        break;

                    case 37:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_program_no_display));
                        break;

                    case 38: {
                        String message = getString(com.fk189.fkshow.R.string.send_unsupported_items);
                        // For port 38 the payload is a LinkedList. The first renderer's display
                        // name goes in brackets before the text, for example [Main] followed by
                        // the message. If the list is empty, the display config's model name is
                        // used instead. If both are unavailable, the text alone is shown.
                        LinkedList list = (LinkedList) deviceState.getPayload();
                        if (list != null && list.size() > 0) {
                            message = "[" + ((PartitionRenderer) list.get(0)).getDisplayName() + "]"
                                    + message;
                        } else if (deviceController != null && deviceController.getDisplayManager() != null
                                && deviceController.getDisplayManager().getDisplayConfig() != null) {
                            message = "["
                                    + deviceController.getDisplayManager().getDisplayConfig().getDisplayModel().getDisplayName()
                                    + "]" + message;
                        }
                        statusText.setText(message);
                        break;
                    }
                    }
                    break;

                case 8:
                    // For port 31, wifiPassword is copied into the display model before
                    // updateRecord and before saveWifiPassword. The order matters because
                    // saveWifiPassword reads the password back from the model, not from the field.
                    if (deviceState.getPort() == 31) {
                        DisplayRecordStore recordStore = deviceController.getDisplayManager().getDisplayConfig();
                        recordStore.getDisplayModel().setWiFiCardPwd(wifiPassword);

                        DatabaseManager databaseManager = DatabaseManager.getInstance();
                        // Like every database write in this class, init comes before getDatabase
                        // and release after updateRecord.
                        databaseManager.init(this);
                        recordStore.updateRecord(databaseManager.getDatabase());
                        databaseManager.release();

                        // 保存Wi-Fi密码
                        saveWifiPassword();

                        statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_done));
                    } else {
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_program_done));
                    }
                    break;
                }
                break;

            case 28:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_net_start));
                    break;

                case 7:
                    switch (deviceState.getPort()) {
                    case 4:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_net_fail));
                        break;

                    case 11:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_net_fail)
                                + getString(com.fk189.fkshow.R.string.send_no_reply));
                        break;
                    }
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_net_done));

                    // On success the net result is returned only when returnData is set. The
                    // activity stays open.
                    setNetSettingResult();
                    break;
                }
                break;

            case 96:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_smart_start));
                    break;

                case 7:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_smart_fail));
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_smart_done));
                    break;
                }
                break;

            case 97:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_extend_io_start));
                    break;

                case 7:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_extend_io_fail));
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_extend_io_done));

                    // The payload is cast to Section. setExtendIoResult then ends the activity
                    // through cancelAndFinish.
                    setExtendIoResult((Section) deviceState.getPayload());
                    break;
                }
                break;

            case 15:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_params_start));
                    break;

                case 7:
                    // At size 7 only port 4 changes the text, so other ports keep the previous
                    // text.
                    if (deviceState.getPort() == 4) {
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_params_fail));
                    }
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_params_done));
                    break;
                }
                break;

            case 16:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_time_start));
                    break;

                case 7:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_time_fail));
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_time_done));
                    break;
                }
                break;

            case 17:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_power_on_start));
                    break;

                case 7:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_power_on_fail));
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_power_on_done));
                    break;
                }
                break;

            case 18:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_power_off_start));
                    break;

                case 7:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_power_off_fail));
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_power_off_done));
                    break;
                }
                break;

            case 19:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_power_times_start));
                    break;

                case 7:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_power_times_fail));
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_power_times_done));
                    break;
                }
                break;

            case 20:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_light_times_start));
                    break;

                case 7:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_light_times_fail));
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_light_times_done));
                    break;
                }
                break;

            case 21:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_brightness_start));
                    break;

                case 7:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_brightness_fail));
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_brightness_done));
                    break;
                }
                break;

            case 1000:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_read_card_start));
                    break;

                case 7:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_read_card_fail));
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_read_card_done));

                    // The payload is the card setting read from the device. applyCardSetting
                    // either returns it or stores it in the display record.
                    applyCardSetting((R.DeviceState) deviceState.getPayload());
                    break;
                }
                break;

            case 1001:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_params_read_start));
                    break;

                case 7:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_params_read_fail));
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_params_read_done));

                    // Unlike 1000, this only returns the setting when returnData is set and never
                    // stores it.
                    setCardSettingResult((R.DeviceState) deviceState.getPayload());
                    break;
                }
                break;

            case 1002:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_readback_start));
                    break;

                case 7:
                    switch (deviceState.getPort()) {
                    case 4:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_readback_fail));
                        break;

                    case 11:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_readback_fail)
                                + getString(com.fk189.fkshow.R.string.send_no_reply));
                        break;

                    case 13:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_readback_empty));
                        break;
                    }
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_readback_done));

                    // setReadDisplayResult ends the activity at once through cancelAndFinish, not
                    // after closeDelay.
                    setReadDisplayResult((SaveData) deviceState.getPayload());
                    break;
                }
                break;

            case 1003:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_support_start));
                    break;

                case 7:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_not_supported));

                    closeAfterDelay();
                    break;

                case 8:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_support_done));

                    // Only with returnData does the caller receive Support set to TRUE. Failure
                    // sets no result, and both outcomes close after the delay.
                    if (returnData) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("Support", Boolean.TRUE);
                        intent.putExtras(bundle);

                        setResult(Activity.RESULT_OK, intent);
                    }

                    closeAfterDelay();
                    break;
                }
                break;

            case 1004:
                switch (deviceState.getSize()) {
                case 3:
                    statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_start));
                    break;

                case 7:
                    switch (deviceState.getPort()) {
                    case 4:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_fail));
                        break;

                    case 11:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_fail)
                                + getString(com.fk189.fkshow.R.string.send_no_reply));
                        break;

                    case 32:
                        statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_fail));
                        break;
                    }
                    break;

                // Same steps as code 27 port 31: copy wifiPassword into the model, save the
                // record, then merge the password into the saved list.
                case 8: {
                    DisplayRecordStore recordStore = deviceController.getDisplayManager().getDisplayConfig();
                    recordStore.getDisplayModel().setWiFiCardPwd(wifiPassword);

                    DatabaseManager databaseManager = DatabaseManager.getInstance();
                    databaseManager.init(this);
                    recordStore.updateRecord(databaseManager.getDatabase());
                    databaseManager.release();

                    // 保存Wi-Fi密码
                    saveWifiPassword();

                    statusText.setText(getString(com.fk189.fkshow.R.string.send_wifi_done));
                    break;
                }
                }
                break;
            }

            // Reached only when no branch above returned. The loader drawable is reset for the
            // final sizes 7 and 8.
            if (deviceState.getSize() == 7 || deviceState.getSize() == 8) {
                showLoadingIndicator();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels both background tasks, stops the send and finishes the activity. The cancel button,
     * the back key, the Wi-Fi dialogs and the read-back and extend-IO results all end up here.
     */
    private void cancelAndFinish() {
        if (waitTask != null) {
            if (waitTask.getStatus() != AsyncTask.Status.FINISHED) {
                waitTask.cancel(true);
            }
        }

        if (connectTask != null) {
            if (connectTask.getStatus() != AsyncTask.Status.FINISHED) {
                connectTask.cancel(true);
            }
        }

        // For command 82, any earlier result is replaced by an empty RESULT_OK. For other
        // commands, a result already set, for example by setReadDisplayResult, is kept.
        if (commandType == 82) {
            // 返回成功
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
        }

        deviceController.cancelSend();

        // finished is set before finishActivity, so callbacks arriving during teardown are dropped
        // and a waiting onConnectionRequest returns.
        if (returnData) {
            finished = true;
            ActivityUtils.finishActivity(SendActivity.this);
        } else {
            finished = true;
            ActivityUtils.finishActivity(SendActivity.this);
        }
    }

    /**
     * Set from a confirmed password dialog or the intent's WifiPassword entry. The success
     * branches for code 27 port 31 and code 1004 copy it into the display model.
     */
    private String wifiPassword;

    /**
     * Puts the model's password first in a semicolon-separated list and removes its older copies.
     * For example, with model password b and stored list a;b;c, the saved list becomes b;a;c. With
     * an empty list, just b is saved.
     */
    private void saveWifiPassword() {
        DisplayRecordStore recordStore = deviceController.getDisplayManager()
                .getDisplayConfig();
        // This local shadows the field and reads the model's value. Callers set the model from the
        // field first, so both usually match.
        String wifiPassword = recordStore.getDisplayModel().getWiFiCardPwd();

        // 读取历史密码
        String origPassword = FileUtils.readPassword(this);
        if (!origPassword.equals("")) {
            String[] items = origPassword.split(";");
            String newPassword = wifiPassword;
            for (int i = 0; i < items.length; i++) {
                if (!items[i].equals(wifiPassword)) {
                    newPassword += ";";
                    newPassword += items[i];
                }
            }
            wifiPassword = newPassword;
        }

        // 保存密码列表
        FileUtils.savePassword(this, wifiPassword);
    }

    /**
     * With returnData, the setting goes back to the caller and nothing is stored. Otherwise the
     * MAC is always stored, and IP and port only when not in Wi-Fi select mode; then updateRecord
     * is given an open database between init and release.
     */
    void applyCardSetting(R.DeviceState cardSetting) {
        if (returnData) {
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putSerializable("CardSetting", cardSetting);
            intent.putExtras(bundle);

            setResult(Activity.RESULT_OK, intent);
        } else {
            DisplayRecordStore recordStore = deviceController.getDisplayManager()
                    .getDisplayConfig();

            // 网卡Mac
            recordStore.getDisplayModel().setWiFiCardMac(cardSetting.cardInfo.getMac());

            if (!recordStore.getDisplayModel().getWiFiSelectMode()) {
                // IP
                String cardIP = IpUtil.toDotted(ByteUtil.swapInt(cardSetting.network.cardIp));
                recordStore.getDisplayModel().setWiFiFixedCardIP(cardIP);

                // 端口号
                recordStore.getDisplayModel().setWiFiFixedPort(cardSetting.network.port);
            }

            DatabaseManager databaseManager = DatabaseManager.getInstance();
            databaseManager.init(this);
            recordStore.updateRecord(databaseManager.getDatabase());
            databaseManager.release();
        }
    }

    /**
     * Only fills the result when returnData is set. It never finishes the activity, so the caller
     * sees the last value set before the close.
     */
    void setFirmwareUpdateResult(boolean updateSuccess) {
        if (returnData) {
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putSerializable("FirmwareUpdateStatus", updateSuccess);
            intent.putExtras(bundle);

            setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * 判断两个IP地址是否在同一网段
     */
    boolean isSameSubnet(String addr1, String addr2, String subnetMask) {
        try {
            // IPv4
            int nipv1 = IpUtil.parseAddress(addr1);
            int nipv2 = IpUtil.parseAddress(addr2);
            int nmask = IpUtil.parseAddress(subnetMask);
            return ((nipv1 & nmask) == (nipv2 & nmask));
        } catch (Exception ex) {
            return false;
        }
    }

    void setNetSettingResult() {
        if (returnData) {
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putSerializable("NetSettingStatus", true);
            intent.putExtras(bundle);

            setResult(Activity.RESULT_OK, intent);
        }
    }

    void setCardSettingResult(R.DeviceState cardSetting) {
        if (returnData) {
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putSerializable("CardSetting", cardSetting);
            intent.putExtras(bundle);

            setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * The result is set first and then cancelAndFinish ends the activity. For command 82 that
     * result is replaced by an empty RESULT_OK.
     */
    void setReadDisplayResult(SaveData saveData) {
        if (returnData) {
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putSerializable("ReadDisplayResult", saveData);
            intent.putExtras(bundle);

            setResult(Activity.RESULT_OK, intent);
        }

        cancelAndFinish();
    }

    /**
     * Like setReadDisplayResult: an optional ExtendIoInfo result, then cancelAndFinish.
     */
    void setExtendIoResult(Section io) {
        if (returnData) {
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putSerializable("ExtendIoInfo", io);
            intent.putExtras(bundle);

            setResult(Activity.RESULT_OK, intent);
        }

        cancelAndFinish();
    }

    /**
     * Without returnData, the set IP and port are copied into the fixed fields and the record is
     * saved. In select mode without domain select the copy happens only when both IPs share a
     * subnet. With domain select nothing is copied, but the record is still written.
     */
    void setWifiSettingResult() {
        if (returnData) {
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putSerializable("WifiSettingStatus", true);
            intent.putExtras(bundle);

            setResult(Activity.RESULT_OK, intent);
        } else {
            // 发送完成，更新显示
            DisplayRecordStore recordStore = deviceController.getDisplayManager()
                    .getDisplayConfig();
            if (!recordStore.getDisplayModel().getWiFiSelectMode()) {
                // 克隆IP地址
                recordStore.getDisplayModel().setWiFiFixedCardIP(
                        recordStore.getDisplayModel().getWiFiSetCardIP());

                // 端口号
                recordStore.getDisplayModel().setWiFiFixedPort(
                        recordStore.getDisplayModel().getWiFiSetPort());
            } else {
                if (!recordStore.getDisplayModel().getWiFiFixedDomainSelect()) {
                    // 实际IP
                    String cardIP = recordStore.getDisplayModel()
                            .getWiFiFixedCardIP();

                    // 设置IP
                    String setIP = recordStore.getDisplayModel()
                            .getWiFiSetCardIP();

                    // 子网掩
                    String subnetMask = recordStore.getDisplayModel()
                            .getWiFiSetSubnetIP();

                    // 判断是否同网段
                    if (isSameSubnet(cardIP, setIP, subnetMask)) {
                        // 克隆IP地址
                        recordStore.getDisplayModel().setWiFiFixedCardIP(
                                recordStore.getDisplayModel().getWiFiSetCardIP());

                        // 端口号
                        recordStore.getDisplayModel().setWiFiFixedPort(
                                recordStore.getDisplayModel().getWiFiSetPort());
                    }
                }
            }

            DatabaseManager databaseManager = DatabaseManager.getInstance();
            databaseManager.init(this);
            recordStore.updateRecord(databaseManager.getDatabase());
            databaseManager.release();
        }
    }

    /**
     * Called by the controller, possibly from another thread. The state is handed to
     * messageHandler so handleStatus touches views only on the handler's thread.
     */
    @Override
    public void onResult(DeviceState deviceState) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = deviceState;
        if (!finished) {
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on a thread other than the one that owns messageHandler. It posts message 6 so that
     * showInputDialog runs on the handler's thread, then polls every 150 ms while
     * dialogResult.state is 2. The wait ends when a listener of that dialog changes the
     * state: 1 after a valid confirm, 3 on the negative button, 0 on cancel; or with state 0 once
     * the activity is finished. If this ran on the
     * handler's own thread it would never return, because the dialog could not be shown. The same
     * dialogResult instance is returned on every call, so with state 3 or 0 its password and ssid
     * still hold their previous values.
     */
    @Override
    public ConnectionManager.ConnectionListener.ConnectionResponse onConnectionRequest(String remoteSsid) {
        // 切换到主线程
        Message msg = new Message();
        msg.what = 6;
        if (!finished) {
            messageHandler.sendMessage(msg);
        }

        // 等待输入完成
        dialogResult.state = 2;
        while (dialogResult.state == 2) {
            if (finished) {
                dialogResult.state = 0;
                break;
            }
            try {
                Thread.sleep(150);
            } catch (Exception ex) {

            }
        }

        return dialogResult;
    }

    /**
     * The cancel view abandons the operation. The settings view opens at most one SettingsDialog
     * at a time, tracked by the field and cleared by its close and back listeners. Exceptions are
     * printed and otherwise ignored.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
            case com.fk189.fkshow.R.id.send_cancel:
                cancelAndFinish();
                break;

            case com.fk189.fkshow.R.id.send_settings_layout:
                if (settingsDialog != null)
                    return;

                settingsDialog = new SettingsDialog(this);
                settingsDialog.show();

                settingsDialog
                        .setCloseListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // 关闭对话框
                                settingsDialog.dismiss();

                                settingsDialog = null;
                            }
                        });

                settingsDialog
                        .setBackListener(new SettingsDialog.CancelListener() {
                            @Override
                            public void onCancel() {
                                // 关闭对话框
                                settingsDialog.dismiss();

                                // Going back also turns off the transition animation for this
                                // close.
                                settingsDialog = null;

                                // 取消提示框的动画效果
                                overridePendingTransition(0, 0);
                            }
                        });

                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the screen on while the operation runs. If the shared controller is already connected,
     * it only redisplays the current state and reattaches the listeners, without reading the
     * intent. Otherwise it reads the intent and starts through initWifi or waitForDevice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(com.fk189.fkshow.R.layout.activity_send);

        // 开始状态
        finished = false;

        findViews();
        bindClickListeners();

        deviceController = DisplayController.getInstance();
        // DisplayController is a shared instance, so an operation started by an earlier
        // SendActivity may still be running. This activity then just takes over its callbacks.
        if (deviceController.isConnected()) {
            // 显示当前状态
            DeviceState deviceState = deviceController.getCurrentState();
            if (deviceState != null) {
                handleStatus(deviceState);
            }

            // 结果回调
            deviceController.setResultListener(this);
            deviceController.getSendManager().setConnectionListener(this);
        } else {
            readIntentExtras();

            // 读取卡中存储的记录
            if (commandType == 1002 && displayModel == null) {
                // Command 1002 without a model always goes through the Wi-Fi checks, even when the
                // controller is not in Wi-Fi select mode.
                initWifi();
            } else {
                if (deviceController.isWifiSelectMode()) {
                    initWifi();
                } else {
                    waitForDevice();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key cancels the operation and finishes. super.onKeyDown still runs
            // afterwards.
            cancelAndFinish();
        }

        return super.onKeyDown(keyCode, event);
    }

    // 定时关闭界面
    TimerTask closeTimer2 = new TimerTask() {
        // Runs on the Timer's thread and posts message 5 without checking finished. The handler
        // drops it if the activity has already finished.
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 5;
            messageHandler.sendMessage(msg);
        }
    };

    /**
     * Left empty so the default back handling does not finish the activity. The back key is
     * handled in onKeyDown through cancelAndFinish.
     */
    @Override
    public void onBackPressed() {
    }
}
