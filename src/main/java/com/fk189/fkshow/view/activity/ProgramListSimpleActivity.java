/*
 * Shows displays and their programs as an expandable, checkable list, and drives three flows from
 * it: sending checked programs, reading a display back, and reopening a saved program. On create,
 * a LoadProgramTask rebuilds programManager off the main thread and then posts a message whose
 * handler builds the adapter, so the list has no adapter until that message arrives. Sending
 * gathers the checked programs of the selected display into selectedPrograms, optionally validates
 * them in SendProgramTask, and then opens SendActivity. Reading starts SendActivity for a result,
 * and ReadDisplayTask stores the returned SaveData under a new or the selected display, as chosen
 * in a confirm dialog.
 */
package com.fk189.fkshow.view.activity;

import app.display.PartitionManager;
import app.display.ProgramManager;
import app.display.DisplayListManager;
import app.config.FeatureChecker;
import R.SaveData;
import animation.cache.ProgramSender;
import app.db.DatabaseManager;
import app.util.ActivityUtils;
import app.util.FileUtils;
import util.SettingsReader;
import app.util.StringUtils;
import app.albeno.BaseActivity;
import ui.adapter.ChannelListAdapter;
import dialog.ConfirmDialog;
import dialog.ProgressDialog;
import app.picker.ListItem;
import app.picker.MenuPopup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The back key, back_view and cancel_text all leave through openSavedProgram rather than finish(),
 * and the text of actionText doubles as the record of whether a selection mode is active.
 */
public class ProgramListSimpleActivity
    extends BaseActivity implements View.OnClickListener
{

    private TextView titleText;
    private ImageView backButton;
    private TextView actionText;
    private TextView cancelText;
    private View backView;
    private ExpandableListView programList;
    private LinearLayout sendLayout;
    private TextView countText;
    private TextView readButton;
    private TextView wifiButton;

    /**
     * Replaced as a whole by loadProgramData on the worker thread; each setupAdapter call wraps
     * whatever instance this field holds at that moment.
     */
    private DisplayListManager programManager = null;
    /**
     * A new instance is created on every reload and the old one is dropped; it stays null until
     * the first reload runs.
     */
    private ChannelListAdapter adapter;

    private MenuPopup topPopup;
    private MenuPopup bottomPopup;

    /**
     * Must run after setContentView, because each lookup searches the inflated layout;
     * bindListeners relies on every one of these fields being set.
     */
    private void bindViews()
    {
        titleText = findViewById(com.fk189.fkshow.R.id.title_text_2);
        backButton = findViewById(com.fk189.fkshow.R.id.back_button_3);
        actionText = findViewById(com.fk189.fkshow.R.id.action_text);
        cancelText = findViewById(com.fk189.fkshow.R.id.cancel_text);
        backView = findViewById(com.fk189.fkshow.R.id.back_view);
        programList = findViewById(com.fk189.fkshow.R.id.program_list);
        sendLayout = findViewById(com.fk189.fkshow.R.id.send_layout);
        countText = findViewById(com.fk189.fkshow.R.id.count_text);
        readButton = findViewById(com.fk189.fkshow.R.id.send_button);
        wifiButton = findViewById(com.fk189.fkshow.R.id.wifi_button);
    }

    private void initTexts()
    {
        titleText.setText(getString(com.fk189.fkshow.R.string.program_list_title));
        actionText.setText(getString(com.fk189.fkshow.R.string.program_list_action));
    }

    private void initFirstPopup()
    {
        topPopup = new MenuPopup(this, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topPopup.setListener(topPopupListener);
        // The order of these three entries matters: topPopupListener dispatches on position 0, 1
        // and 2.
        topPopup.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.program_list_edit)));
        topPopup.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.program_list_check_all)));
        topPopup.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.program_list_uncheck_all)));
    }

    private void initSecondPopup()
    {
        bottomPopup = new MenuPopup(this, 1, 500, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomPopup.setListener(bottomPopupListener);
        // Position 0 is select all and position 1 is unselect all, matching the switch in
        // bottomPopupListener.
        bottomPopup.addItem(new ListItem(this, com.fk189.fkshow.R.string.program_list_select_all, com.fk189.fkshow.R.drawable.program_list_select_all_icon));
        bottomPopup.addItem(new ListItem(this, com.fk189.fkshow.R.string.program_list_unselect_all, com.fk189.fkshow.R.drawable.program_list_unselect_all_icon));
    }

    private void bindListeners()
    {
        backButton.setOnClickListener(this);
        actionText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        backView.setOnClickListener(this);
        programList.setOnGroupClickListener(groupClickListener);
        programList.setOnChildClickListener(childClickListener);
        sendLayout.setOnClickListener(sendClickListener);
        readButton.setOnClickListener(readDisplayListener);
        wifiButton.setOnClickListener(wifiListener);

        // A long press on any row goes to deleteItemAt; returning true consumes the event so no
        // click follows it.
        programList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                deleteItemAt(view);
                return true;
            }
        });
    }

    private void setupAdapter()
    {
        adapter = new ChannelListAdapter(this, programManager, false);
        programList.setAdapter(adapter);
        // Every group is expanded after each rebuild so all programs are visible, and the list
        // then scrolls to the last selected row.
        for (int i = 0; i < adapter.getGroupCount(); i++)
            programList.expandGroup(i);
        adapter.scrollToLastSelected(programList);
    }

    private void deleteItemAt(View view)
    {
        // Each row view carries its group and child positions as tags under these two ids, so
        // every row the adapter builds must set both or the int cast fails; a child position of -1
        // marks a group row, which offers the whole display for deletion instead of one program.
        int groupPosition = (int) view.getTag(com.fk189.fkshow.R.id.tvItemText);
        int childPosition = (int) view.getTag(com.fk189.fkshow.R.id.btnDelete);
        if (childPosition == -1)
        {
            adapter.confirmDeleteGroup((ProgramManager)adapter.getGroup(groupPosition));
        }
        else
        {
            adapter.confirmDeleteItem((ProgramManager)adapter.getGroup(groupPosition), (PartitionManager)adapter.getChild(groupPosition, childPosition));
        }
    }

    private void openSavedProgram()
    {
        // An empty stored value means nothing was saved, so the screen stays open and shows a
        // toast.
        String value = FileUtils.readSimple(this);
        if (StringUtils.isEmpty(value))
        {
            ActivityUtils.showLongToast(this, getString(com.fk189.fkshow.R.string.msg_name_empty_2));
            return;
        }

        String displayID;
        String programID;

        // Stored as "displayID,programID"
        String[] values = value.split(",");
        // For a stored "D1,P7", displayID becomes "D1" and programID "P7"; only the first two
        // comma parts are used.
        displayID = values[0];
        programID = values[1];
        ProgramManager group = null;
        // Takes the first display whose ID matches; the program is then searched only inside that
        // display, so the same program ID under another display never matches.
        for(int i = 0; i < programManager.getDisplays().size(); i++)
        {
            if (displayID.equals(programManager.getDisplays().get(i).getDisplayConfig().getDisplayModel().getDisplayID()))
            {
                group = programManager.getDisplays().get(i);
                break;
            }
        }

        PartitionManager item = null;
        if (group != null)
        {
            for(int i = 0; i < group.getPrograms().size(); i++)
            {
                if (programID.equals(group.getPrograms().get(i).getScreen().getProgram().getProgramID()))
                {
                    item = group.getPrograms().get(i);
                    break;
                }
            }
        }

        // Only when both lookups succeed is the activity stack cleared and ProgramSimpleActivity
        // opened; the found group and item are not passed on, so the match only checks that the
        // saved pair still exists.
        if (group == null || item == null)
        {
            ActivityUtils.showLongToast(this, getString(com.fk189.fkshow.R.string.msg_name_empty_2));
        }
        else
        {
            ActivityUtils.finishAll();
            ActivityUtils.startActivityWithAnim(this, ProgramSimpleActivity.class, null);
        }
    }

    /**
     * Runs loadProgramData on a worker thread behind a progress dialog that cannot be cancelled,
     * then signals messageHandler to rebuild the list.
     */
    private class LoadProgramTask extends AsyncTask<Integer, Integer, Integer>
    {
        private ProgressDialog progressDialog = null;

        private void showProgress()
        {
            if (progressDialog == null)
            {
                progressDialog = new ProgressDialog(ProgramListSimpleActivity.this);
                progressDialog.setCancelable(false);
                final String msg = getString(com.fk189.fkshow.R.string.msg_reading_display);
                progressDialog.setMessage(msg);
            }

            progressDialog.show();
        }

        private void hideProgress()
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        protected void onPreExecute()
        {
            showProgress();
        }

        @Override
        protected Integer doInBackground(Integer ... params)
        {
            try
            {
                // If loading throws, the exception is only printed and no message is sent, so the
                // list is not rebuilt; onPostExecute still hides the dialog.
                loadProgramData();
                Message msg = new Message();
                msg.what = LOAD_END;
                messageHandler.sendMessage(msg);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer)
        {
            hideProgress();
        }

        @Override
        protected void onCancelled()
        {
            hideProgress();
            super.onCancelled();
        }
    }

    /**
     * Sent by LoadProgramTask once loadProgramData returns.
     */
    private static final int LOAD_END = 2;

    /**
     * Validates selectedPrograms through FeatureChecker on a worker thread, then on the main
     * thread either shows the sync warning or continues to startDownloadSend.
     */
    private class SendProgramTask extends AsyncTask<Integer, Integer, Integer>
    {
        private ProgressDialog progressDialog = null;

        private void showProgress()
        {
            if (progressDialog == null)
            {
                progressDialog = new ProgressDialog(ProgramListSimpleActivity.this);
                progressDialog.setCancelable(false);
                final String msg = getString(com.fk189.fkshow.R.string.msg_loading);
                progressDialog.setMessage(msg);
            }

            progressDialog.show();
        }

        private void hideProgress()
        {
            if (progressDialog != null)
            {
                // Any exception from dismiss is swallowed, and the field is still cleared so a
                // later show builds a new dialog.
                try
                {
                    progressDialog.dismiss();
                } catch (Exception ex)
                {
                }
                progressDialog = null;
            }
        }

        @Override
        protected void onPreExecute()
        {
            showProgress();
        }

        @Override
        protected Integer doInBackground(Integer ... params)
        {
            // Reads the list that sendClickListener filled just before execute; the outcome stays
            // inside FeatureChecker and is read back in onPostExecute.
            FeatureChecker.getInstance().validatePrograms(selectedPrograms);
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer)
        {
            hideProgress();

            // On a sync error the warning is formatted with the synced and total counts, for
            // example 3 of 5, and sending stops there.
            if (FeatureChecker.getInstance().hasSyncError())
            {
                String msg = getString(com.fk189.fkshow.R.string.feature_check_warning, FeatureChecker.getInstance().getSyncedCount(), FeatureChecker.getInstance().getTotalCount());
                FeatureChecker.getInstance().showErrorDialog(ProgramListSimpleActivity.this, msg);
            }
            else
            {
                ProgramListSimpleActivity.this.startDownloadSend();
            }
        }

        @Override
        protected void onCancelled()
        {
            hideProgress();
            super.onCancelled();
        }
    }

    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener()
    {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
        {
            ProgramManager group = (ProgramManager) adapter.getGroup(groupPosition);
            adapter.toggleGroupSelect(group);
            // Returning true consumes the group click, so tapping a display header toggles its
            // selection instead of collapsing it; the groups stay expanded as setupAdapter left
            // them.
            return true;
        }
    };

    /**
     * Raw list of PartitionManager items checked under the selected display; it is cleared and
     * refilled on each send tap and then read by SendProgramTask.
     */
    List selectedPrograms = new ArrayList();

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener()
    {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
        {
            PartitionManager item = (PartitionManager) adapter.getChild(groupPosition, childPosition);
            // A disabled program only shows a toast; an enabled one is toggled with Content as the
            // source, and the screen closes at once.
            if (!adapter.isItemEnabled(item))
            {
                ActivityUtils.showLongToast(ProgramListSimpleActivity.this, getString(com.fk189.fkshow.R.string.msg_cannot_open));
                return false;
            }
            ProgramManager group = (ProgramManager) adapter.getGroup(groupPosition);
            adapter.toggleItemSelect(item, group, ChannelListAdapter.ClickSource.Content);
            ProgramListSimpleActivity.this.finish();
            return false;
        }
    };

    SendProgramTask sendTask = null;
    private View.OnClickListener sendClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // With no displays at all, a toast is shown and the search for a selection is skipped.
            if (!!programManager.getDisplays().isEmpty())
            {
                ActivityUtils.showLongToast(ProgramListSimpleActivity.this, getString(com.fk189.fkshow.R.string.msg_no_display));
                return;
            }

            ProgramManager group;
            // getSelected2 yields the display to send from, or null when none is selected.
            group = programManager.getSelected2();
            if (group == null)
            {
                ActivityUtils.showLongToast(ProgramListSimpleActivity.this, getString(com.fk189.fkshow.R.string.msg_no_program_checked));
                return;
            }
            selectedPrograms.clear();
            for (PartitionManager item : group.getPrograms())
            {
                // Only checked programs are queued; each first has its partitions loaded, and the
                // database is opened and released around every single item.
                if (item.getScreen().getProgram().getSelected())
                {
                    DatabaseManager ds = DatabaseManager.getInstance();
                    ds.init(ProgramListSimpleActivity.this);
                    item.loadPartitions(ds.getDatabase());
                    ds.release();
                    selectedPrograms.add(item);
                }
            }

            // A selected display with no checked programs is reported with the same message as
            // having no display selected.
            if (selectedPrograms.size() == 0)
            {
                ActivityUtils.showLongToast(ProgramListSimpleActivity.this, getString(com.fk189.fkshow.R.string.msg_no_program_checked));
                return;
            }

            // Validation in SendProgramTask runs only when FeatureChecker requires it; otherwise
            // the send screen opens directly.
            if (FeatureChecker.getInstance().isProgramLoadRequired(ProgramListSimpleActivity.this))
            {
                sendTask = new SendProgramTask();
                sendTask.execute();
            }
            else
            {
                startDownloadSend();
            }
        }
    };

    private void startDownloadSend()
    {
        // SendActivity receives fixed parameters: command type 27, download file type 0 and the
        // profession flag set to false.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("CommandType", 27);
        param.put("DownloadFileType", 0);
        param.put("ProfessionVersion", false);
        ActivityUtils.startActivity(this, SendActivity.class, param);
    }

    /**
     * Created by the no-argument constructor while the activity is built on the main thread, so
     * handleMessage runs where views may be touched.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // msg.what is not inspected: every message delivered here rebuilds the adapter.
            ProgramListSimpleActivity.this.reloadGroups();
        }
    };

    private int sendWithDisplay(SaveData displayInfo)
    {
        ProgramManager group;
        group = programManager.getSelected2();
        // With no selected display, this falls back to storing under a new name with mode 1.
        if (group == null)
            return sendWithNewName(displayInfo);
        String selectedDisplay = group.getDisplayConfig().getDisplayModel().getDisplayID();
        String selectedDisplayName = group.getDisplayConfig().getDisplayModel().getDisplayName();
        ProgramSender sender = new ProgramSender();
        // Mode 2 stores the read data under the selected display's ID and name.
        return sender.sendProgram(2, displayInfo, programManager, this, selectedDisplay, selectedDisplayName);
    }

    private int sendWithNewName(SaveData displayInfo)
    {
        ProgramSender sender = new ProgramSender();
        String groupPostfix = System.currentTimeMillis() + "";
        // The group ID is the current time in milliseconds as text, and the name is the default
        // display name plus that text's last three digits; a postfix of "12345678" gives the
        // default name followed by "678".
        String groupName = getString(com.fk189.fkshow.R.string.default_display_name) + groupPostfix.substring(groupPostfix.length() - 3);
        return sender.sendProgram(1, displayInfo, programManager, this, groupPostfix, groupName);
    }

    ReadDisplayTask displayTask = null;
    /**
     * Stores a SaveData that was read back, either under a new name or under the selected
     * display, depending on the mode passed to execute.
     */
    private class ReadDisplayTask extends AsyncTask<Integer, Integer, Integer>
    {
        /**
         * Set by showConfirmDialog just before execute and read in doInBackground.
         */
        public SaveData displayInfo;
        /**
         * Stays -1 unless the send call returns another value, including when params[0] is neither
         * 1 nor 2.
         */
        private int result = -1;
        private ProgressDialog progressDialog = null;

        private void showProgress()
        {
            if (progressDialog == null)
            {
                progressDialog = new ProgressDialog(ProgramListSimpleActivity.this);
                progressDialog.setCancelable(false);
                final String msg = getString(com.fk189.fkshow.R.string.msg_importing);
                progressDialog.setMessage(msg);
            }

            progressDialog.show();
        }

        private void hideProgress()
        {
            if (progressDialog != null)
            {
                try
                {
                    progressDialog.dismiss();
                } catch (Exception ex)
                {
                }
                progressDialog = null;
            }
        }

        @Override
        protected void onPreExecute()
        {
            showProgress();
        }

        @Override
        protected Integer doInBackground(Integer ... params)
        {
            // params[0] comes from showConfirmDialog: 2 from the positive button stores under the
            // selected display, 1 from the negative button stores under a new name.
            switch (params[0])
            {
                case 1:
                    result = sendWithNewName(displayInfo);
                    break;
                case 2:
                    result = sendWithDisplay(displayInfo);
                    break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer integer)
        {
            // The list is rebuilt from programManager before the dialog closes; the done toast
            // appears only while result is still -1.
            refreshList();
            hideProgress();

            if (result == -1)
            {
                ActivityUtils.showLongToast(ProgramListSimpleActivity.this, getString(com.fk189.fkshow.R.string.msg_read_display_done));
            }
        }

        @Override
        protected void onCancelled()
        {
            hideProgress();
            super.onCancelled();
        }
    }

    /**
     * Non-null while a dialog is showing; showConfirmDialog returns early in that case, so two
     * results cannot stack two dialogs.
     */
    private ConfirmDialog confirmDialog = null;

    private void showConfirmDialog(final SaveData displayInfo)
    {
        if (confirmDialog != null)
            return;

        final String msg = getString(com.fk189.fkshow.R.string.read_display_store_as);
        final String newName = getString(com.fk189.fkshow.R.string.read_display_new);
        final String oldName = getString(com.fk189.fkshow.R.string.read_display_current);
        confirmDialog = new ConfirmDialog(this, msg, newName, oldName);
        // Shown before its listeners are attached; each button and the close action dismiss it and
        // clear the field, so the next result can open a new one.
        confirmDialog.show();
        confirmDialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                confirmDialog.dismiss();
                confirmDialog = null;

                displayTask = new ReadDisplayTask();
                displayTask.displayInfo = displayInfo;
                displayTask.execute(2);
            }
        });
        confirmDialog.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                confirmDialog.dismiss();
                confirmDialog = null;

                displayTask = new ReadDisplayTask();
                displayTask.displayInfo = displayInfo;
                displayTask.execute(1);
            }
        });
        confirmDialog.setCloseListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onClose()
            {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
        });
    }

    private View.OnClickListener readDisplayListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("CommandType", 1002);
            // Only the first display whose model is marked selected is put as "Display"; when none
            // is selected the key is left out.
            if (!programManager.getDisplays().isEmpty())
            {
                ProgramManager group;
                for (Iterator<ProgramManager> it = programManager.getDisplays().iterator(); it.hasNext(); )
                {
                    group = it.next();
                    if (group.getDisplayConfig().getDisplayModel().getSelected() == true)
                    {
                        param.put("Display", group.getDisplayConfig().getDisplayModel());
                        break;
                    }
                }
            }

            param.put("ReturnData", true);
            // Request code 2 is the one onActivityResult handles. The result comes back as a
            // SaveData under "ReadDisplayResult".
            ActivityUtils.startActivityForResult(ProgramListSimpleActivity.this, SendActivity.class, param, 2);
        }
    };

    private View.OnClickListener wifiListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // Opens the system Wi-Fi settings; onActivityResult ignores request code 0, so nothing
            // happens on return.
            startActivityForResult(intent, 0);
        }
    };

    ////////////////////////// Processing List ////////////////////////////////

    private void refreshList()
    {
        // Same effect as reloadGroups: a new adapter is built over the current manager.
        reloadGroups();
    }

    public void selectAll()
    {
        adapter.addGroup(programList);
    }

    public void unselectAll()
    {
        adapter.addItem(programList);
    }

    public void loadProgramData()
    {
        // Called on LoadProgramTask's worker thread, so it only builds and reloads the manager and
        // touches no views.
        programManager = new DisplayListManager(this);
        programManager.reload(false);
    }

    public void onPopupEditAction()
    {
        // Each top-menu choice puts the adapter in one mode; exitSelectionMode, reached through
        // resetTitle, resets them all.
        adapter.setAutoMode();
    }

    public void exitSelectionMode()
    {
        adapter.resetModes();
    }

    public void onPopupAction1()
    {
        adapter.setSecondaryMode();
    }

    public void onPopupAction2()
    {
        adapter.setTertiaryMode();
    }

    private MenuPopup.OnMenuItemClickListener topPopupListener = new MenuPopup.OnMenuItemClickListener()
    {
        @Override
        public void onMenuItemClick(ListItem popupMenuItem, int position)
        {
            // Any choice first sets the label to done, which onClick and resetTitle read as a mode
            // being active.
            actionText.setText(getString(com.fk189.fkshow.R.string.program_list_done));
            switch (position)
            {
                case 0:
                    onPopupEditAction();
                    break;

                case 1:
                    onPopupAction1();
                    break;

                case 2:
                    onPopupAction2();
                    break;
            }
        }
    };

    private MenuPopup.OnMenuItemClickListener bottomPopupListener = new MenuPopup.OnMenuItemClickListener()
    {
        @Override
        public void onMenuItemClick(ListItem popupMenuItem, int position)
        {
            switch (position)
            {
                case 0:
                    selectAll();
                    break;

                case 1:
                    unselectAll();
                    break;
            }
        }
    };

    public void refreshCountText()
    {
        String s = SettingsReader.getCountText(this);
        // An empty count text hides the view entirely; any other text shows it.
        if (s.equals(""))
        {
            countText.setVisibility(View.GONE);
        }
        else
        {
            countText.setVisibility(View.VISIBLE);
            countText.setText(s);
        }
    }

    public void reloadGroups()
    {
        setupAdapter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Canceled or failed results are dropped before the request code is examined.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode)
        {
            case 2:
                SaveData displayInfo = null;
                // A missing or null extra ends the handling quietly; otherwise the confirm dialog
                // decides how the SaveData is stored.
                if (data != null && data.hasExtra("ReadDisplayResult"))
                {
                    displayInfo = (SaveData)data.getSerializableExtra("ReadDisplayResult");
                }

                if (displayInfo != null)
                {
                    showConfirmDialog(displayInfo);
                }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // back_view and cancel_text share the back key's path through openSavedProgram.
            case com.fk189.fkshow.R.id.back_view:
                openSavedProgram();
                break;

            case com.fk189.fkshow.R.id.cancel_text:
                openSavedProgram();
                break;

            case com.fk189.fkshow.R.id.action_text:
                // actionText works as a two-state toggle. The com.fk189.fkshow.R.string.program_list_action label opens the top menu.
                // The com.fk189.fkshow.R.string.program_list_done label, set by any top-menu choice, means a mode is active, and a
                // tap leaves that mode.
                if (actionText.getText().equals(getString(com.fk189.fkshow.R.string.program_list_action)))
                {
                    topPopup.showBelow(actionText);
                }
                else  if(actionText.getText().equals(getString(com.fk189.fkshow.R.string.program_list_done)))
                {
                    resetTitle();
                }
                break;

            case com.fk189.fkshow.R.id.back_button_3:
                // Leaves any active mode before showing the select-all menu below the back button.
                resetTitle();
                bottomPopup.showBelow(findViewById(com.fk189.fkshow.R.id.back_button_3));
                break;
        }
    }
    ////////////////////////// Processing List End ////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(com.fk189.fkshow.R.layout.activity_program_list_simple);

        bindViews();
        initTexts();
        initFirstPopup();
        initSecondPopup();
        bindListeners();

        // Gives programManager a non-null value before loading finishes; LoadProgramTask replaces
        // it once the load is done.
        programManager = new DisplayListManager(this);
        new LoadProgramTask().execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only back is consumed. Back reopens the saved program instead of finishing this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            openSavedProgram();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void resetTitle()
    {
        // Acts only while the label reads done; otherwise the label and modes are left as they
        // are, so a call with no active mode does nothing.
        if (actionText.getText().equals(getString(com.fk189.fkshow.R.string.program_list_done)))
        {
            actionText.setText(getString(com.fk189.fkshow.R.string.program_list_action));
            exitSelectionMode();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every return to this screen, so the count text picks up changes made on other
        // screens.
        refreshCountText();
    }

    @Override
    public void onBackPressed()
    {
    }
}
