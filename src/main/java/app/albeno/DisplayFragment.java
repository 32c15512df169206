/*
 * Fragment that lists displays as groups, with their programs as children, in an expandable list
 * and drives sending to them. onCreateView inflates and binds the view once, then InitDisplayTask
 * reloads a DisplayListManager off the UI thread and posts to refreshHandler, which rebuilds the
 * adapter through refreshList and populateList. The load button gathers the selected programs of
 * the selected display into selectedPrograms, optionally validates them in ProgramLoadTask, then
 * opens SendActivity. The send button opens SendActivity for a result; handleReadDisplayResult
 * then shows showSendDialog, and SendDisplayTask sends, deletes the read file and refreshes the
 * list.
 */
package app.albeno;

import app.display.PartitionManager;

import android.app.Activity;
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
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.view.activity.ProgramActivity;
import com.fk189.fkshow.view.activity.SendActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import animation.cache.ProgramSender;
import app.base.BaseFragment;
import app.config.FeatureChecker;
import app.db.DatabaseManager;
import app.display.DisplayListManager;
import app.display.ProgramManager;
import R.SaveData;
import app.util.ActivityUtils;
import app.util.FileUtils;
import app.util.NetworkUtils;
import dialog.ConfirmDialog;
import dialog.WaitDialog;
import ui.adapter.ChannelListAdapter;

public class DisplayFragment extends BaseFragment
{
    /**
     * Inflated once and reused when the fragment's view is recreated; see onCreateView.
     */
    private View rootView = null;
    private Activity activity = null;

    private ExpandableListView programList;
    private TextView statusText;
    private TextView sendButton;
    private ChannelListAdapter displayAdapter;
    private TextView wifiButton;
    private LinearLayout sendLayout;
    /**
     * Non-null only while a send confirmation is showing; showSendDialog uses it to refuse opening
     * a second one.
     */
    private ConfirmDialog confirmDialog = null;
    /**
     * Replaced wholesale by loadDisplays; each adapter built in populateList reads whichever
     * instance is current at that moment.
     */
    private DisplayListManager displayStore = null;
    ProgramLoadTask loadTask = null;

    /**
     * Filled on the UI thread by loadClickListener and read by ProgramLoadTask in the background;
     * it is cleared at the start of every load click.
     */
    List selectedPrograms = new ArrayList();

    /**
     * Returning true consumes the click, so the list's default expand or collapse does not run and
     * a group click only toggles that display's selection.
     */
    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener()
    {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v,
                                    int groupPosition, long id)
        {
            ProgramManager m = (ProgramManager) displayAdapter.getGroup(groupPosition);
            displayAdapter.toggleGroupSelect(m);
            return true;
        }
    };

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener()
    {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id)
        {
            PartitionManager renderer = (PartitionManager) displayAdapter.getChild(groupPosition, childPosition);
            ProgramManager dm = (ProgramManager) displayAdapter.getGroup(groupPosition);
            displayAdapter.toggleItemSelect(renderer, dm, ChannelListAdapter.ClickSource.Content);

            // Selection is toggled first, then ProgramActivity opens with the child's program plus
            // its parent display's name and card type.
            Map<String, Object> extras = new HashMap<>();
            extras.put("Program", renderer.getScreen().getProgram());
            extras.put("DisplayName", dm.getDisplayConfig().getDisplayModel().getDisplayName());
            extras.put("CardType", dm.getDisplayConfig().getDisplayModel().getCardType());

            ActivityUtils.startActivityWithAnim(getActivity(), ProgramActivity.class, extras);
            // Returning false reports the child click as not handled.
            return false;
        }
    };

    private View.OnClickListener loadClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // With no display selected nothing is gathered and a toast explains why.
            if (!displayStore.hasSelection())
            {
                ActivityUtils.showLongToast(activity, activity.getString(R.string.channels_no_selection));
                return;
            }

            ProgramManager dm = displayStore.getSelected2();
            selectedPrograms.clear();
            // Only partitions whose program is flagged selected are kept; for example, a display
            // with three programs of which one is selected yields one entry.
            for (PartitionManager renderer : dm.getPrograms())
            {
                if (!renderer.getScreen().getProgram().getSelected())
                    continue;

                // The database is opened for each selected program, its partitions are loaded
                // from it, and the manager is released right after.
                DatabaseManager manager = DatabaseManager.getInstance();
                manager.init(getContext());
                renderer.loadPartitions(manager.getDatabase());
                manager.release();

                selectedPrograms.add(renderer);
            }

            // Reached when a display is selected but none of its programs are.
            if (selectedPrograms.size() == 0)
            {
                ActivityUtils.showLongToast(activity,
                        getString(R.string.channels_program_select_one));
                return;
            }

            // FeatureChecker decides whether the programs must first be validated in the
            // background; otherwise SendActivity opens directly.
            if (FeatureChecker.getInstance().isProgramLoadRequired(activity))
            {
                loadTask = new ProgramLoadTask();
                // An Integer[] must be passed as the array itself, because doInBackground casts
                // the raw varargs array to Integer[] and an Object[] built from separate arguments
                // would throw ClassCastException.
                loadTask.execute(new Integer[0]);
            }
            else
            {
                startSendActivity();
            }
        }
    };

    /**
     * Validates selectedPrograms through FeatureChecker off the UI thread behind a non-cancelable
     * wait dialog, then opens SendActivity or shows the sync error.
     */
    private class ProgramLoadTask extends AsyncTask
    {
        private WaitDialog progressDialog = null;

        private void showProgress()
        {
            if (progressDialog == null)
            {
                progressDialog = new WaitDialog(getContext());
                progressDialog.setCancelable(false);
                String hint = getString(R.string.more_background_sync_synchronizing);
                progressDialog.setMessage(hint);
            }
            progressDialog.show();
        }

        private void hideProgress()
        {
            if (progressDialog != null)
            {
                // Any exception from dismiss is swallowed so progressDialog is still cleared.
                try
                {
                    progressDialog.dismiss();
                }
                catch (Exception e)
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

        /**
         * Always returns null; finishSync reads the outcome from FeatureChecker, not from this
         * result.
         */
        protected Integer syncPrograms(Integer... params)
        {
            FeatureChecker.getInstance().validatePrograms(selectedPrograms);
            return null;
        }

        protected void finishSync(Integer result)
        {
            hideProgress();

            // with errors
            if (FeatureChecker.getInstance().hasSyncError())
            {
                // The message is formatted from the synced and total counts that FeatureChecker
                // reports.
                String error = getString(R.string.program_send_error_detail,
                        FeatureChecker.getInstance().getSyncedCount(),
                        FeatureChecker.getInstance().getTotalCount());
                FeatureChecker.getInstance().showErrorDialog(getContext(), error);
            }
            // without errors
            else
            {
                startSendActivity();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return syncPrograms((Integer[]) objects);
        }

        @Override
        protected void onCancelled()
        {
            hideProgress();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o)
        {
            finishSync((Integer) o);
        }
    }

    /**
     * Opens SendActivity without animation, passing a fixed command type, download file type and
     * the ProfessionVersion flag as extras.
     */
    private void startSendActivity()
    {
        Map<String, Object> params = new HashMap<>();
        params.put("CommandType", 27);
        params.put("DownloadFileType", 0);
        // pass the signal of profession version.
        params.put("ProfessionVersion", true);
        ActivityUtils.startActivityNoAnim(activity, SendActivity.class, params);
    }

    /**
     * Created with the looper of the thread that constructs the fragment, so refreshList runs
     * there rather than on InitDisplayTask's background thread; msg.what is never checked, so any
     * message rebuilds the list.
     */
    private Handler refreshHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            refreshList();
        }
    };

    /**
     * Reloads the display store in the background behind a wait dialog, then hides the dialog and
     * toasts any load error.
     */
    private class InitDisplayTask extends AsyncTask
    {
        private WaitDialog progressDialog = null;
        private Exception loadError = null;

        private void showProgress()
        {
            if (progressDialog == null)
            {
                progressDialog = new WaitDialog(activity);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(activity.getString(R.string.channels_loading));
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

        /**
         * Always returns null; success or failure is carried by loadError instead.
         */
        protected Integer initDisplays(Integer... params)
        {
            try
            {
                loadDisplays();
                Message msg = new Message();
                msg.what = 2;
                refreshHandler.sendMessage(msg);
            }
            catch (Exception e)
            {
                // A load failure is printed, the list is rebuilt from the previous store, and the
                // error is reported in finishInit after the progress dialog is hidden.
                e.printStackTrace();
                loadError = e;
                refreshHandler.sendEmptyMessage(2);
            }
            return null;
        }

        /**
         * Runs on the UI thread after initDisplays, so the toast text is the stored exception's
         * toString.
         */
        protected void finishInit(Integer result)
        {
            hideProgress();
            if (loadError != null)
            {
                ActivityUtils.showLongToast(activity, loadError.toString());
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return initDisplays((Integer[]) objects);
        }

        @Override
        protected void onCancelled()
        {
            hideProgress();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o)
        {
            finishInit((Integer) o);
        }
    }

    /**
     * Sends a read display file in one of two modes, chosen by the first execute argument, then
     * deletes that file and refreshes the list.
     */
    private class SendDisplayTask extends AsyncTask
    {
        /**
         * Must be set before execute; runSend passes it to sendProgram and deletes the directory
         * at its path.
         */
        public SaveData display;
        /**
         * Stays -1 when params[0] is neither 1 nor 2, which finishSend treats as a failure.
         */
        private int resultCode = -1;
        private WaitDialog progressDialog = null;

        private void showProgress()
        {
            if (progressDialog == null)
            {
                progressDialog = new WaitDialog(activity);
                progressDialog.setCancelable(false);
                String hint = getString(R.string.channels_loading_send_program);
                progressDialog.setMessage(hint);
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
                }
                catch (Exception e)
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

        /**
         * Mode 1 always creates a new display with a generated ID; mode 2 sends to the selected
         * display, or falls back to mode 1 when none is selected.
         */
        protected Integer runSend(Integer... params)
        {
            switch (params[0])
            {
                case 1:
                    resultCode = sendWithGeneratedName(display);
                    break;
                case 2:
                    resultCode = sendToSelectedDisplay(display);
                    break;
            }

            // delete the read display file
            File deleteFile = new File(display.path);
            // The file is removed whether or not the send succeeded.
            FileUtils.deleteRecursively(deleteFile);

            return null;
        }

        /**
         * The list is refreshed before the dialog is hidden; a resultCode of -1, from sendProgram
         * or left at its initial value, shows the failure toast.
         */
        protected void finishSend(Integer result)
        {
            refreshAfterSend();
            hideProgress();
            if (resultCode == -1)
            {
                ActivityUtils.showLongToast(activity, activity.getString(R.string.channels_loading_send_program_fail));
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return runSend((Integer[]) objects);
        }

        @Override
        protected void onCancelled()
        {
            hideProgress();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o)
        {
            finishSend((Integer) o);
        }
    }

    /**
     * Holds the most recent send task started from showSendDialog.
     */
    SendDisplayTask sendTask = null;

    /**
     * Opens SendActivity for a result with request code 2, asking it to return data, and includes
     * the first selected display's model when any display is selected.
     */
    private View.OnClickListener sendDisplayListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Map<String, Object> params = new HashMap<>();
            params.put("CommandType", 1002);
            if (displayStore.hasSelection())
            {
                for (ProgramManager dm : displayStore.getDisplays())
                {
                    // fetch one selected display
                    if (dm.getDisplayConfig().getDisplayModel().getSelected())
                    {
                        params.put("Display", dm.getDisplayConfig().getDisplayModel());
                        break;
                    }
                }
            }
            params.put("ReturnData", true);
            ActivityUtils.startActivityForResultNoAnim(activity, SendActivity.class, params, 2);
        }
    };

    /**
     * Save and send fresh display here
     *
     * @param display
     */
    private int sendToSelectedDisplay(SaveData display)
    {
        ProgramManager dm = displayStore.getSelected2();
        // When getSelected2 returns null, the program goes to a newly generated display instead.
        if (dm != null)
        {
            String displayID = dm.getDisplayConfig().getDisplayModel().getDisplayID();
            String displayName = dm.getDisplayConfig().getDisplayModel().getDisplayName();
            return (new ProgramSender()).sendProgram(2, display, displayStore, activity, displayID, displayName);
        }
        else
        {
            return sendWithGeneratedName(display);
        }
    }

    /**
     * The ID is the current time in milliseconds as a string, and the name is the default name
     * plus the ID's last three digits; for example, an ID ending in 456 gives the default name
     * followed by 456.
     */
    private int sendWithGeneratedName(SaveData display)
    {
        String displayID = "" + System.currentTimeMillis();
        String displayName = getString(R.string.channels_default_book_name) + displayID.substring(displayID.length() - 3);
        return (new ProgramSender()).sendProgram(1, display, displayStore, activity, displayID, displayName);
    }

    private View.OnClickListener wifiSettingsListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Opens the system Wi-Fi settings; onResume refreshes the SSID label when the user
            // returns.
            Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(wifiSettingsIntent, 0);
        }
    };

    /**
     * Bind layout objects to variables.
     *
     * @param v The root view.
     */
    private void bindViews(View v)
    {
        programList = (ExpandableListView) v.findViewById(R.id.channels_list);
        sendLayout = (LinearLayout) v.findViewById(R.id.channels_send_layout);
        statusText = (TextView) v.findViewById(R.id.channels_status);
        sendButton = (TextView) v.findViewById(R.id.channels_send_button);
        wifiButton = (TextView) v.findViewById(R.id.channels_wifi_button);
    }

    private void refreshAfterSend()
    {
        refreshList();
    }

    /**
     * Each call builds a new adapter from the current displayStore and replaces the previous one
     * on the list.
     */
    private void populateList()
    {
        displayAdapter = new ChannelListAdapter(getActivity(), displayStore, true);
        programList.setAdapter(displayAdapter);

        // Expand every group item.
        for (int i = 0; i < displayAdapter.getGroupCount(); i++)
        {
            programList.expandGroup(i);
        }

        // Scroll to last selected position.
        displayAdapter.scrollToLastSelected(programList);
    }

    /**
     * Rows carry their group and child positions as Integer tags under these two IDs, and a
     * missing tag would fail to unbox with NullPointerException. Either way, the adapter asks for
     * confirmation before deleting.
     */
    private void toggleSelection(View v)
    {
        int groupPosition = (Integer) v.getTag(R.id.tvItemText);
        int childPosition = (Integer) v.getTag(R.id.btnDelete);

        // Long click on group item.
        if (childPosition == -1)
        {
            ProgramManager dm = (ProgramManager) displayAdapter.getGroup(groupPosition);
            displayAdapter.confirmDeleteGroup(dm);
        }
        // Long click on child item.
        else
        {
            ProgramManager dm = (ProgramManager) displayAdapter.getGroup(groupPosition);
            PartitionManager renderer = (PartitionManager) displayAdapter.getChild(groupPosition, childPosition);
            displayAdapter.confirmDeleteItem(dm, renderer);
        }
    }

    /**
     * Must run after bindViews, since every listener is attached to a view bound there.
     */
    private void bindListeners()
    {
        // Group click listener.
        programList.setOnGroupClickListener(groupClickListener);

        // Child click listener.
        programList.setOnChildClickListener(childClickListener);

        // Send click listener.
        sendLayout.setOnClickListener(loadClickListener);

        // Send display listener.
        sendButton.setOnClickListener(sendDisplayListener);

        // Wifi settings listener.
        wifiButton.setOnClickListener(wifiSettingsListener);

        // Long click listener.
        programList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                toggleSelection(view);
                // Returning true consumes the long click.
                return true;
            }
        });
    }

    /**
     * Returns early while a confirmation is already showing. The positive button starts
     * SendDisplayTask in mode 1 and the negative button starts it in mode 2; cancelling sends
     * nothing. Every path dismisses the dialog and nulls the field so a later call can show a new
     * one.
     */
    private void showSendDialog(SaveData saveData)
    {
        if (confirmDialog != null)
            return;

        confirmDialog = new ConfirmDialog(activity, getString(R.string.channels_send_book_title),
                getString(R.string.channels_send_book_message),
                getString(R.string.dialog_new_book));
        confirmDialog.show();
        confirmDialog.setPositiveListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                confirmDialog.dismiss();
                confirmDialog = null;

                sendTask = new SendDisplayTask();
                sendTask.display = saveData;
                sendTask.execute(new Integer[]{1});
            }
        });
        confirmDialog.setNegativeListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                confirmDialog.dismiss();
                confirmDialog = null;

                sendTask = new SendDisplayTask();
                sendTask.display = saveData;
                sendTask.execute(new Integer[]{2});
            }
        });
        confirmDialog.setCancelListener(new ConfirmDialog.DialogCancelListener()
        {
            @Override
            public void onCancel()
            {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
        });
    }

    /**
     * Reload the display list.
     */
    public void loadDisplays()
    {
        // Replaces the store with a new instance once it has reloaded. Adapters built afterwards
        // in populateList use it.
        DisplayListManager store = new DisplayListManager(activity);
        // If reload throws, the assignment is skipped and displayStore keeps its previous
        // instance.
        store.reload(false);
        displayStore = store;
    }

    /**
     * Requires populateList to have run, since displayAdapter is only assigned there; the same
     * holds for the mode methods below, while resetSelection checks for null.
     */
    public void expandAllGroups()
    {
        displayAdapter.addGroup(programList);
    }

    public void collapseAllGroups()
    {
        displayAdapter.addItem(programList);
    }

    /**
     * Only result code 2 with a non-null ReadDisplayResult extra leads to the send dialog;
     * anything else is ignored.
     */
    public void handleReadDisplayResult(int resultCode, Intent data)
    {
        if (resultCode == 2)
        {
            SaveData saveData = null;
            if (data != null && data.hasExtra("ReadDisplayResult"))
            {
                saveData = (SaveData) data.getSerializableExtra("ReadDisplayResult");
            }
            if (saveData != null)
            {
                showSendDialog(saveData);
            }
        }
    }

    public void resetSelection()
    {
        if (displayAdapter != null)
            displayAdapter.disableSelection();
    }

    public void stopDisplayUpdates()
    {
        displayAdapter.setAutoMode();
    }

    public void startDisplayUpdates()
    {
        displayAdapter.resetModes();
    }

    public void cancelSelection()
    {
        displayAdapter.setSecondaryMode();
    }

    public void selectAll()
    {
        displayAdapter.setTertiaryMode();
    }

    public void updateStatusText()
    {
        // getCurrentSsid must not return null, as equals is called on its result; an empty SSID
        // hides the label.
        String ssid = NetworkUtils.getCurrentSsid(getActivity());
        if (ssid.equals(""))
        {
            statusText.setVisibility(View.GONE);
        }
        else
        {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(ssid);
        }
    }

    public void refreshList()
    {
        populateList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The view is inflated once; on later calls the cached view is detached from its old
        // parent, because adding a view that still has a parent throws IllegalStateException.
        if (rootView == null)
        {
            activity = getActivity();

            // Inflate the layout.
            rootView = inflater.inflate(R.layout.channel_layout, container, false);
            bindViews(rootView);
            bindListeners();

            // Init list view.
            displayStore = new DisplayListManager(activity);
            new InitDisplayTask().execute(new Integer[0]);
        }
        else
        {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
            {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        // Refreshes the SSID label whenever the fragment resumes, including on return from the
        // Wi-Fi settings.
        super.onResume();
        updateStatusText();
    }
}
