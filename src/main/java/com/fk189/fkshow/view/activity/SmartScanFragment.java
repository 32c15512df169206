/*
 * Lets the user step a display through a list of scan-type entries, sending each entry's
 * parameters to the controller and showing the device's replies, then save the chosen entry as a
 * new module. setData supplies the entry list, the display model that every send rewrites, and the
 * size model, and onCreateView then builds the list, counter and buttons around them. The scan
 * button checks Wi-Fi, may wait for a connection in WaitTask, then runs ScanTask, which walks the
 * list on a background thread at the chosen interval. A progress dialog lets the user stop, pick
 * another entry, switch to polling or save. Device results from onResult and list highlighting
 * both reach the UI through handler, and saving writes a ModuleModel to the database and reports
 * it to the registered ModuleSelectListener.
 */
package com.fk189.fkshow.view.activity;

import app.display.BitFields;
import app.display.DisplayController;
import app.display.LabelInfo;
import app.db.DatabaseManager;
import app.db.ModuleDao;
import app.error.DeviceState;
import app.util.ActivityUtils;
import app.util.NetworkUtils;
import app.util.WifiChecker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.ModuleModel;
import com.fk189.fkshow.model.SelectorItemModel;
import com.fk189.fkshow.model.UISmartScanModel;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

import dialog.AddModuleDialog;
import dialog.BaseFragment;
import dialog.ConfirmDialog;
import dialog.FragmentHost;
import dialog.ScanProgressDialog;

import ui.adapter.IndexedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmartScanFragment extends BaseFragment implements View.OnClickListener, DisplayController.OnResultListener {
    protected View rootView;
    private Context context;

    private TextView titleText;
    private TextView hintText;
    private ImageView iconView;
    private LinearLayout backLayout;
    private LinearLayout addLayout;
    private RelativeLayout intervalLayout;
    private TextView intervalText;
    private ListView listView;
    private TextView countText;
    private TextView scanButton;
    private TextView startButton;

    private IndexedListAdapter adapter;

    /**
     * LabelInfo entries; setData replaces this list, and each entry's key holds the packed scan
     * type that both sending and saving unpack.
     */
    private List items = new ArrayList();
    /**
     * Shared by the UI thread and ScanTask: list clicks, the selector result and the scan button
     * set it, while a repeated scan advances it by one per send.
     */
    private int currentIndex = 0;
    ScanTask scanTask = null;
    private ScanProgressDialog progressDialog = null;
    protected boolean paused = false;
    private UISmartScanModel scanModel = null;
    private DisplayModel displayModel;
    private DisplayController controller = null;
    /**
     * Set by the stop and save buttons and read by ScanTask between steps; each start method
     * clears it so a stop from an earlier run does not end the new one.
     */
    private boolean stopRequested = false;
    private WifiChecker wifiChecker;

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long ID) {
            // Storing the click in currentIndex makes it the entry used by a single scan and,
            // through the adapter's selection, by the add-module dialog.
            adapter.setSelectedPosition(position);
            currentIndex = position;
        }
    };

    private ConfirmDialog messageDialog = null;

    /**
     * Only one message dialog exists at a time; while it is open, later messages are dropped
     * rather than queued.
     */
    private void showMessage(String msg) {
        if (messageDialog != null) {
            return;
        }
        messageDialog = new ConfirmDialog(getContext(), msg, ConfirmDialog.TYPE_OK);
        messageDialog.show();
        messageDialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                messageDialog.dismiss();
                messageDialog = null;
            }
        });
        messageDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {

            @Override
            public void onCancel() {
                messageDialog.dismiss();
                messageDialog = null;
            }
        });
    }

    private void setupTexts() {
        String s = getString(R.string.fragment_smart_scan_title) + "2";
        titleText.setText(s);
        hintText.setVisibility(View.VISIBLE);
        hintText.setText(getString(R.string.fragement_smart_scan_hint));
        iconView.setVisibility(View.VISIBLE);
    }

    private void bindClickListeners() {
        hintText.setOnClickListener(this);
        iconView.setOnClickListener(this);
        intervalLayout.setOnClickListener(this);
        intervalText.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        addLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
    }

    private void setupAdapter() {
        adapter = new IndexedListAdapter(getContext(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    private void updateCount() {
        // Besides refreshing the entry count, this reapplies currentIndex to the adapter so the
        // highlight matches after the index is reset.
        countText.setText(String.format(getString(R.string.fragment_smart_scan_count), items.size()));
        adapter.setSelectedPosition(currentIndex);
    }

    /**
     * Seconds ScanTask sleeps between entries in a repeated scan; the picker limits it to 1
     * through 20.
     */
    private int intervalSeconds = 3;

    private void showIntervalPicker() {
        final List values = new ArrayList();
        // Fills the picker with 1 to 20; the selected option index maps back to its value through
        // the same list, so option 0 gives 1 second.
        for (int i = 1; i < 21; i++) {
            values.add(i);
        }
        OptionsPickerView picker = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int optionsX, int optionsY, int optionsZ, View v) {
                int value = ((Integer)values.get(optionsX)).intValue();
                intervalText.setText("" + value);
                intervalSeconds = value;
            }
        }).setTitleText(getString(R.string.fragement_setting_param_list_interval)).setSubmitColor(0xFF000000)
                .setCancelColor(0xFF000000).setContentTextSize(20).setOutSideCancelable(true).build();
        picker.setPicker(values);
        picker.show();
    }

    private AddModuleDialog addModuleDialog = null;
    /**
     * Saves the entry currently highlighted in the adapter as a new module, derived from the
     * shared displayModel.
     */
    AddModuleDialog.AddModuleListener addModuleCallback = new AddModuleDialog.AddModuleListener() {
        @Override
        public void onConfirm(String moduleName, String resultText) {
            // An empty name shows a hint and returns without dismissing, so the add dialog stays
            // open for another try.
            if (moduleName.isEmpty()) {
                showMessage(getString(R.string.fragment_add_module_hint));
                return;
            }
            LabelInfo info = (LabelInfo)items.get(adapter.getSelectedPosition());
            long scanType = info.key;
            displayModel.setScanTypeValue(scanType);
            // Bits 36-39 of the scan type go to the high nibble of the lock port
            byte lport = (byte)(((int)(scanType >> 36 & 0xFL)) << 4);
            // Only the high nibble changes and the low nibble of the current lock port is kept;
            // for example bits 36 to 39 equal to 5 give 0x50, so a lock port of 0x23 becomes 0x53.
            displayModel.setLockPort((byte)(
                    (displayModel.getLockPort() & 0x0F) | lport));
            // Bits 32-35 of the scan type go to the high nibble of the CK polarity
            lport = (byte)(((int)(scanType >> 32 & 0xFL)) << 4);
            displayModel.setCKPolarity((byte)(
                    (displayModel.getCKPolarity() & 0x0F) | lport));

            // The name gets a fixed marker character in front before it is stored.
            moduleName = "\u25B3" + moduleName;
            ModuleModel model = new ModuleModel();
            // The module ID is the current time in milliseconds as a decimal string, and it is
            // copied back to displayModel after the insert.
            model.setModuleID(System.currentTimeMillis() + "");
            model.setUnitType(true);
            model.setModuleName(moduleName);
            // The module keeps only the low 32 bits of the key, while displayModel above received
            // the full long value.
            model.setScanTypeValue((int)scanType);
            model.setColorType(displayModel.getColorType());
            model.setUnitWidth(displayModel.getUnitWidth());
            model.setUnitHeight(displayModel.getUnitHeight());
            model.setLockPort(displayModel.getLockPort());
            model.setDataPolarity(displayModel.getDataPolarity());
            model.setOEPolarity(displayModel.getOEPolarity());
            model.setLineClearShadow(displayModel.getLineClearShadow());
            model.setChangeRG(displayModel.getChangeRG());
            model.setDataFlow(displayModel.getDataFlow());
            // Only the high nibble of the scan dot is copied; the low nibble is stored as zero.
            model.setScanDot((byte)(displayModel.getScanDot() & 0xF0));
            model.setCKPolarity(displayModel.getCKPolarity());
            model.setLinePolarity(displayModel.getLinePolarity());
            model.setRowOrder(displayModel.getRowOrder());
            model.setHighLow(displayModel.getHighLow());
            model.setICTypeID(displayModel.getICTypeID());
            model.setDecodeType(displayModel.getDecodeType());

            // The manager must be initialised with a context before getDatabase is used, and it is
            // released right after the single insert.
            DatabaseManager db = DatabaseManager.getInstance();
            db.init(getContext());
            ModuleDao dao = new ModuleDao(db.getDatabase());
            dao.insert(model);
            db.release();
            displayModel.setModuleID(model.getModuleID());

            if (moduleListener != null) {
                moduleListener.onModuleAdded(model);
            }
            // After saving, both the add dialog and this fragment are closed, so the listener call
            // above is the only way the caller learns of the new module.
            addModuleDialog.dismiss();
            addModuleDialog = null;
            dismiss();
        }

        @Override
        public void onCancel() {

        }
    };

    private void showAddModuleDialog() {
        // Any dialog still open is dismissed first, so at most one add dialog is shown.
        if (addModuleDialog != null) {
            addModuleDialog.dismiss();
            addModuleDialog = null;
        }
        addModuleDialog = new AddModuleDialog();
        addModuleDialog.setAddModuleListener(addModuleCallback);
        if (addModuleDialog.isAdded()) {
            return;
        }
        addModuleDialog.show(getParentFragmentManager(), "dialog");
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.wsg_left_1_text:
                dismiss();
                break;

            case R.id.ssi_middle_1_layout:
            case R.id.ssi_middle_1_text:
                showIntervalPicker();
                break;

            case R.id.ssi_scan_button:
                // A new scan always starts from the first entry; updateCount redraws the highlight
                // there before the Wi-Fi check.
                currentIndex = 0;
                updateCount();
                checkWifiAndScan();
                break;

            case R.id.ssi_start_button:
                startSingleScan();
                break;

            // Unlike the back text and icon, which only close the fragment, the back layout also
            // reports the cancel to the listener.
            case R.id.wsg_left_1_layout:
            {
                dismiss();
                if (moduleListener != null) {
                    moduleListener.onSelectionCancelled();
                }
            }
            break;

            case R.id.wsg_right_3_layout:
                showAddModuleDialog();
                break;

            case R.id.wsg_left_1_icon:
                dismiss();
                break;
        }
    }

    /**
     * Background sender that runs one pass over the list (loop) or a single send of the current
     * entry; it must be a new instance for every run because an AsyncTask executes only once.
     */
    private class ScanTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * true walks the list from currentIndex to the end; false sends only the current entry.
         */
        public boolean loop = true;
        /**
         * Switched from the progress dialog's mode control; while true the loop stops sending and
         * only posts status refreshes, yet keeps sleeping between checks.
         */
        public boolean pollOnly = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The title is formatted as index.text(key), for example 0.Name(1234), and the dialog
            // is shown only when the index points into the list.
            if (currentIndex >= 0 && currentIndex < items.size()) {
                String s = String.format("%d.%s(%d)", currentIndex,
                        ((LabelInfo)items.get(currentIndex)).text,
                        ((LabelInfo)items.get(currentIndex)).key);
                showProgress(s, getContext().getString(R.string.msg_sending_params), loop);
            }
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            try {
                if (loop) {
                    // stopRequested and isCancelled are checked before each step, so a stop takes
                    // effect at the next check rather than in the middle of a send.
                    if (isCancelled() || stopRequested) return 1;
                    controller.sendWithWifi(25);
                    for (;;) {
                        if (isCancelled() || stopRequested) {
                            return 1;
                        }
                        if (pollOnly) {
                            if (progressDialog != null && !progressDialog.isPaused()) {
                                android.os.Message message = new android.os.Message();
                                message.what = 2;
                                handler.sendMessage(message);
                            }
                        } else {
                            // Message 1 asks the handler to highlight currentIndex and show its
                            // label before scanNextItem sends it and advances the index.
                            android.os.Message message = android.os.Message.obtain();
                            message.what = 1;
                            handler.sendMessage(message);
                            scanNextItem();
                        }
                        // With three entries: 0 is sent and the index becomes 1, then 2, then
                        // after the third send it is 3, which is stepped back to 2 so the last
                        // entry stays selected and the loop ends without a final sleep.
                        if (currentIndex >= items.size()) {
                            currentIndex = currentIndex - 1;
                            return 1;
                        }
                        // The sleep is where cancel(true) usually lands; the interrupt throws, the
                        // catch logs it and the finally block still runs.
                        Thread.sleep(intervalSeconds * 1000);
                    }
                } else {
                    if (isCancelled() || stopRequested) return 1;
                    controller.sendWithWifi(25);
                    if (isCancelled() || stopRequested) return 1;
                    scanCurrentItem();
                    // Holds the single send open for two seconds so device replies can show in the
                    // dialog before it is dismissed.
                    Thread.sleep(2000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The finally block runs on every exit, whether after a return, an exception or an
                // interrupt, so any send in progress is cancelled when the task ends.
                if (controller != null) {
                    controller.cancelSend();
                }
            }

            // Only an exception path reaches this null; normal exits return 1 from inside the try,
            // and neither value is examined by onScanDone.
            return null;
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after cancel, so progress is dismissed
            // on either ending.
            if (controller != null) {
                controller.cancelSend();
            }
            dismissProgress();
            super.onCancelled();
        }

        protected void onScanDone(Integer result) {
            dismissProgress();
        }

        protected void onPostExecute(Integer result) {
            onScanDone(result);
        }
    }

    private ConfirmDialog wifiDialog = null;

    /**
     * The dialog is built once; every button and the cancel path finish the host activity, and the
     * positive button opens the system Wi-Fi settings first.
     */
    private void showWifiDialog() {
        if (wifiDialog == null) {
            wifiDialog = new ConfirmDialog(getContext(), getContext().getString(R.string.msg_no_wifi),
                    ConfirmDialog.TYPE_OK_CANCEL);
            wifiDialog.show();
            wifiDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    getContext().startActivity(i);

                    wifiDialog.dismiss();
                    wifiDialog = null;
                    ActivityUtils.finishActivity(getActivity());
                }
            });
            wifiDialog.setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    wifiDialog.dismiss();
                    wifiDialog = null;
                    ActivityUtils.finishActivity(getActivity());
                }
            });
            wifiDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
                @Override
                public void onCancel() {
                    wifiDialog.dismiss();
                    wifiDialog = null;
                    ActivityUtils.finishActivity(getActivity());
                }
            });
        }
    }

    private void checkWifiAndScan() {
        wifiChecker = new WifiChecker(getContext());
        wifiChecker.refresh();
        // A checker state of 1 shows the Wi-Fi dialog and stops; otherwise, without a Wi-Fi
        // connection, WaitTask waits and then starts the scan, and with a connection the scan
        // starts at once.
        if (wifiChecker.getState() == 1) {
            showWifiDialog();
            return;
        } else if (!NetworkUtils.isWifiConnected(getContext())) {
            waitTask = new WaitTask();
            waitTask.execute(0);
            return;
        }

        startRepeatedScan();
    }

    /**
     * Copies the width and height into displayModel, prepares the shared controller with it and
     * sends only the current entry once.
     */
    private void startSingleScan() {
        stopRequested = false;
        displayModel.setUnitWidth(scanModel.Width);
        displayModel.setUnitHeight(scanModel.Height);
        controller = DisplayController.getInstance();
        controller.initWithModel(getContext(), 25, displayModel);
        controller.setResultListener(this);
        scanTask = new ScanTask();
        scanTask.loop = false;
        scanTask.execute();
    }

    /**
     * Same preparation as startSingleScan, but the task walks the list from currentIndex at
     * intervalSeconds per entry.
     */
    private void startRepeatedScan() {
        stopRequested = false;
        displayModel.setUnitWidth(scanModel.Width);
        displayModel.setUnitHeight(scanModel.Height);
        controller = DisplayController.getInstance();
        controller.initWithModel(getContext(), 25, displayModel);
        controller.setResultListener(this);
        scanTask = new ScanTask();
        scanTask.loop = true;
        scanTask.execute();
    }

    /**
     * Stop button: raises stopRequested, cancels the controller's send and interrupts whichever
     * task is running so a sleeping loop wakes at once.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            stopRequested = true;
            if (controller != null) {
                controller.cancelSend();
            }
            if (waitTask != null) {
                waitTask.cancel(true);
            }
            if (scanTask != null) {
                scanTask.cancel(true);
            }
        }
    };

    /**
     * Option 1 puts the running scan into poll-only mode; any other option resumes sending.
     */
    private DialogInterface.OnClickListener modeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 1) {
                scanTask.pollOnly = true;
            } else {
                scanTask.pollOnly = false;
            }
        }
    };

    /**
     * Save button: stops the scan like the stop button, then opens the add dialog for the entry
     * currently highlighted.
     */
    private DialogInterface.OnClickListener cancelAndStopListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            stopRequested = true;
            if (controller != null) {
                controller.cancelSend();
            }
            scanTask.cancel(true);
            showAddModuleDialog();
        }
    };

    /**
     * The dialog and its texts are set only when it is created; later calls reuse it and just show
     * it again, with the select listener attached on every call.
     */
    private void showProgress(String title, String msg, boolean loop) {
        if (progressDialog == null) {
            progressDialog = new ScanProgressDialog(context);
            progressDialog.setStopListener(cancelListener);
            progressDialog.setModeListener(modeListener);
            progressDialog.setAddListener(cancelAndStopListener);
            progressDialog.setCancelable(false);
            progressDialog.setStatusText(msg);
            progressDialog.setItemText(title);
        }

        progressDialog.setSelectListener(selectorListener);

        // A single scan or a wait called from a detached fragment switches the dialog to its
        // single-entry layout.
        if (!loop) {
            progressDialog.setSingleMode();
        }
        progressDialog.show();
    }

    /**
     * Opens the entry selector; its answer is handled by onActivityResult.
     */
    private DialogInterface.OnClickListener selectorListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            HashMap map = new HashMap();
            map.put("Title", getString(R.string.msg_select_item));
            map.put("BackTitle", getString(R.string.fragment_list_manage_title));
            // During a repeated scan currentIndex already points one past the entry just sent, so
            // index 4 preselects entry 3, while index 0 stays at 0.
            int selectedIndex = currentIndex;
            // Preselect the previous item
            if (currentIndex > 0) {
                selectedIndex = currentIndex - 1;
            }
            fillSelectorItems(selectorItems, selectedIndex);
            map.put("Data", selectorItems);

            Intent intent = new Intent();
            intent.setClass(getActivity(), CommonSelectorActivity.class);
            intent.putExtra("map", map);
            // Request code 9 goes to onActivityResult, which reads the result without checking the
            // code.
            startActivityForResult(intent, 9);
        }
    };

    private ArrayList selectorItems = new ArrayList();
    /**
     * Rebuilds the given list in place, one selector item per entry named as "i. text(key)", with
     * value i and only selectedIndex marked selected.
     */
    private void fillSelectorItems(ArrayList items, int selectedIndex) {
        items.clear();
        for (int i = 0; i < this.items.size(); i++)
        {
            SelectorItemModel data = new SelectorItemModel();
            data.setName( i + ". " + ((LabelInfo)this.items.get(i)).text+"(" + ((LabelInfo)this.items.get(i)).key +")");
            data.setValue(i);
            if (selectedIndex == data.getValue()) {
                data.setSelected(true);
            } else {
                data.setSelected(false);
            }
            items.add(data);
        }
    }

    @Override
    public int getTitleResId() {
        return titleResId;
    }

    public interface ModuleSelectListener {
        void onModuleAdded(ModuleModel model);
        void onSelectionCancelled();
    }

    private ModuleSelectListener moduleListener;

    public void setModuleListener(ModuleSelectListener l) {
        moduleListener = l;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selector returns no data and keeps the current item.
        if (data == null)
            return;

        // The chosen value becomes currentIndex, so a running repeated scan continues from that
        // entry on its next step.
        SelectorItemModel selectedItem = (SelectorItemModel)data.getSerializableExtra("SelectedItem");
        currentIndex = selectedItem.getValue();
        adapter.setSelectedPosition(currentIndex);
        if (progressDialog != null) {
            progressDialog.setItemText(selectedItem.getName());
        }
    }

    private WaitTask waitTask = null;
    /**
     * Polls Wi-Fi every 150 ms for up to 100 tries, about 15 seconds, then starts the repeated
     * scan whether or not a connection came up.
     */
    private class WaitTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // isAdded() is passed as the loop flag, so the dialog uses its full layout while the
            // fragment is attached.
            showProgress("", getContext().getString(R.string.msg_no_connection), isAdded());
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            int tick = 0;
            for (;;) {
                if (isCancelled()) {
                    break;
                }

                if (NetworkUtils.isWifiConnected(getContext())) {
                    try {
                        Thread.sleep(150);
                    } catch (Exception ex) {
                    }
                    break;
                } else {
                    try {
                        Thread.sleep(150);
                    } catch (Exception ex) {
                    }
                    tick = tick + 1;
                    // After the hundredth failed check the loop gives up; a connection ends it
                    // early after one more 150 ms pause.
                    if (tick == 100) {
                        break;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            dismissProgress();
            super.onCancelled();
        }

        /**
         * Reached only if the wait was not cancelled; a cancelled wait goes to onCancelled and
         * starts no scan.
         */
        protected void onWaitDone(Integer result) {
            dismissProgress();
            startRepeatedScan();
        }

        protected void onPostExecute(Integer result) {
            onWaitDone(result);
        }
    }

    /**
     * Dismiss errors are ignored and the field is always cleared, so the next showProgress builds
     * a new dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
            }
            progressDialog = null;
        }
    }

    /**
     * Created with the no-argument constructor, this handler runs on the looper of the thread that
     * builds the fragment, and it is how ScanTask and onResult reach the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Highlights and scrolls to currentIndex and shows its label in the dialog,
                // clearing the last status; out-of-range indexes are ignored.
                case 1:
                    if (currentIndex < items.size()) {
                        listView.requestFocusFromTouch();
                        listView.setSelection(currentIndex);
                        adapter.setSelectedPosition(currentIndex);
                        if (progressDialog != null) {
                            String s = String.format("%d.%s(%d)",
                                    currentIndex, ((LabelInfo)items.get(currentIndex)).text,
                                    ((LabelInfo)items.get(currentIndex)).key);
                            progressDialog.setItemText(s);
                            progressDialog.setStatusText("");
                        }
                    }

                    break;

                // Carries a DeviceState from onResult, or the poll-only refresh, into
                // handleScanResult.
                case 2:
                    handleScanResult((DeviceState)msg.obj);
                    break;
            }
        }
    };

    private void showProgressMessage(String s) {
        if (progressDialog != null) {
            progressDialog.setStatusText(s);
        }
    }

    private void setProgressValue(int value) {
        if (progressDialog != null) {
            progressDialog.updateProgress(value);
        }
    }

    /**
     * Maps a device state to a status text by testing size, then port, then code in this order;
     * the first check that shows a message returns, so later checks never see that state.
     */
    private void handleScanResult(DeviceState msg) {
        try {
            // A state of size 5 only moves the progress bar to its count, then falls through to
            // the remaining checks.
            if (msg.getSize() == 5) {
                setProgressValue(msg.getCount());
            }
            // Size 7 resets progress, and ports 6, 11 and 14 each show their own message and stop
            // here.
            if (msg.getSize() == 7) {
                setProgressValue(0);

                if (msg.getPort() == 6) {
                    showProgressMessage(getString(R.string.msg_no_module));
                    return;
                }
                if (msg.getPort() == 11) {
                    showProgressMessage(getString(R.string.msg_when_sending_params));
                    return;
                }
                if (msg.getPort() == 14) {
                    showProgressMessage(getString(R.string.msg_scan_error));
                    return;
                }
            }

            // Any state of size 6 shows the preparing text regardless of port or code.
            if (msg.getSize() == 6) {
                showProgressMessage(getString(R.string.msg_when_preparing_params));
                return;
            }

            // Ports 20 and 3 share the sending-file text.
            if (msg.getPort() == 20 || msg.getPort() == 0x3) {
                showProgressMessage(getString(R.string.msg_when_sending_file));
                return;
            }
            if (msg.getPort() == 23) {
                showProgressMessage(getString(R.string.msg_when_sending_dynamic_params));
                return;
            }

            // Code 25 picks a message by size; sizes other than 7, 8 and 3 leave the status text
            // unchanged.
            if (msg.getCode() == 25) {
                switch (msg.getSize()) {
                    case 7:
                        if (msg.getPort() == 4) {
                            showProgressMessage(getString(R.string.msg_scan_result));
                        } else if (msg.getPort() == 11) {
                            showProgressMessage(getString(R.string.msg_scan_result) + getString(R.string.msg_when_sending_params));
                        }
                        break;

                    case 8:
                        showProgressMessage(getString(R.string.msg_things_wrong));
                        break;

                    case 3:
                        showProgressMessage(getString(R.string.msg_special_ghost));
                        break;
                }
            }
        } catch (Exception ex) {
            // Any exception while reading the state is logged and the status text is left as it
            // was.
            ex.printStackTrace();
        }
    }

    @Override
    public void onResult(DeviceState msg) {
        android.os.Message message = new android.os.Message();
        message.what = 2;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Sends the entry at currentIndex and then advances the index; past the end nothing is sent
     * and false is returned.
     */
    private boolean scanNextItem() {
        boolean result = false;

        if (currentIndex < items.size()) {
            long scanType = ((LabelInfo)items.get(currentIndex)).key;
            // Only the low 32 bits of the key reach the scan type; bits 36 to 39 and 32 to 35 go
            // to the high nibbles of the lock port and CK polarity, as in the save path.
            displayModel.setScanTypeValue((int)scanType);
            byte lport = (byte) (((int)(scanType >> 36 & 0xFL)) << 4);
            displayModel.setLockPort((byte)((displayModel.getLockPort() & 0x0F) | lport));
            lport = (byte) (((int)(scanType >> 32 & 0xFL)) << 4);
            displayModel.setCKPolarity((byte)((displayModel.getCKPolarity() & 0x0F) | lport));
            // The decode type is taken from the full 64-bit key by BitFields.getField40.
            displayModel.setDecodeType(BitFields.getField40(scanType));
            result = controller.sendDisplayParams();

            // The index moves even when the send reports failure, so one bad entry does not stall
            // the walk.
            currentIndex++;
        }

        return result;
    }

    /**
     * Sends the entry at currentIndex without advancing, so repeated single scans resend the same
     * entry.
     */
    private boolean scanCurrentItem() {
        // An index past the end, as after a changed list, is clamped to the last entry.
        if (currentIndex >= items.size()) {
            currentIndex = items.size() - 1;
        }
        boolean result = false;

        long scanType = ((LabelInfo)items.get(currentIndex)).key;
        displayModel.setScanTypeValue((int)scanType);
        byte lport = (byte) (((int)(scanType >> 36 & 0xFL)) << 4);
        displayModel.setLockPort((byte)((displayModel.getLockPort() & 0x0F) | lport));
        lport = (byte) (((int)(scanType >> 32 & 0xFL)) << 4);
        displayModel.setCKPolarity((byte)((displayModel.getCKPolarity() & 0x0F) | lport));
        displayModel.setDecodeType(BitFields.getField40(scanType));
        result = controller.sendDisplayParams();

        return result;
    }

    @Override
    public void onChildAttached(FragmentHost host, BaseFragment child) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        context = getContext();
        // rootView is inflated and wired only once; on later calls the kept view is detached from
        // its old parent, since a view can have only one parent before it is returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_smart_scan_2, container, false);
            bindViews();
            bindClickListeners();
            setupTexts();
            setupAdapter();
            updateCount();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * Must be called before onCreateView, because setupAdapter wraps whatever list items holds at
     * that moment, and the scan and save paths read the two models.
     */
    public void setData(List data, DisplayModel displayModel, UISmartScanModel scanModel) {
        items = data;
        this.displayModel = displayModel;
        this.scanModel = scanModel;
    }

    /**
     * Must run right after inflation, before bindClickListeners, setupTexts and setupAdapter
     * dereference these fields.
     */
    private void bindViews() {
        titleText = (TextView) rootView.findViewById(R.id.wsg_title_text);
        hintText = (TextView) rootView.findViewById(R.id.wsg_left_1_text);
        iconView = (ImageView) rootView.findViewById(R.id.wsg_left_1_icon);
        countText = (TextView) rootView.findViewById(R.id.ssi_middle_2_text);
        listView = (ListView) rootView.findViewById(R.id.ssi_item_list);
        intervalLayout = (RelativeLayout) rootView.findViewById(R.id.ssi_middle_1_layout);
        intervalText = (TextView) rootView.findViewById(R.id.ssi_middle_1_text);
        scanButton = (TextView) rootView.findViewById(R.id.ssi_scan_button);
        startButton = (TextView) rootView.findViewById(R.id.ssi_start_button);
        addLayout = (LinearLayout) rootView.findViewById(R.id.wsg_right_3_layout);
        backLayout = (LinearLayout) rootView.findViewById(R.id.wsg_left_1_layout);
    }
}
