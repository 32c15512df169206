/*
 * Runs the program editor screen. It loads a program and its partitions from the intent extras and
 * the database, shows them in a ProgramView, and places one property fragment per partition type
 * in the right-hand pane. At start-up a background task builds the picker popups, then posts to
 * the main thread to wire up the view, the fragments and the click listeners. Fragments report
 * edits through change-type fields, and a 50 ms timer merges them into the selected renderer and
 * the screen renderer. Exiting, previewing or sending first waits in the background until every
 * renderer reports needsRedraw().
 */
package com.fk189.fkshow.view.activity;

import app.display.BuildListener;
import app.display.ClockFaceView;
import app.display.CountPartition;
import app.display.EffectItem;
import app.display.PartitionManager;
import app.display.PartitionRenderer;
import app.display.SubtitleElement;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.CardInfoModel;
import com.fk189.fkshow.model.ProgramModel;
import com.fk189.fkshow.view.user.CropImage.CropImageHelper;
import com.fk189.fkshow.view.user.ProgramView.ProgramView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.albeno.BaseActivity;
import app.albeno.OnDisplayActionListener;
import compat.ResourceUtils;
import app.config.FeatureChecker;
import app.db.DatabaseManager;
import dialog.ConfirmDialog;
import dialog.WaitDialog;
import app.base.BaseFragment;
import androidx.fragment.app.FragmentTransaction;
import app.picker.ListItem;
import app.picker.MenuPopup;
import app.picker.SelectPopup;
import app.util.ActivityUtils;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.LocaleHelper;
import app.util.NetworkUtils;

/**
 * The activity is its own click handler for the toolbar and navigation buttons, and the program
 * view's action listener. It is also the BuildListener whose complete() callback refreshes the
 * page counter.
 */
public class ProgramActivity extends BaseActivity implements OnDisplayActionListener, View.OnClickListener, BuildListener {
    /**
     * Maps a partition type (a Byte key from 0 to 13) to the one property fragment that edits
     * every partition of that type. Entries are created on demand by getHandler and reset to null
     * by clearHandlers and reloadPartitions. Keys must be boxed bytes: a lookup with an int would
     * box to Integer and find nothing.
     */
    private Map partitionHandlers = new HashMap();

    private TextView displayNameView;
    private TextView partitionNameView;
    private ImageView backButton;
    private ImageView settingIcon;
    private ImageView infoIcon;
    private ImageView sizeIcon;
    private LinearLayout addPropertyButton;
    private LinearLayout confirmDialogButton;
    private ConfirmDialog confirmDialog = null;
    private ProgramView programView = null;

    private LinearLayout partitionPanel;

    /**
     * Left and top margins of the program view, set in layoutProgramView. touchListener subtracts
     * them so that touch coordinates are relative to the view's own origin.
     */
    private int touchOffsetX = 0;
    private int touchOffsetY = 0;
    private RelativeLayout touchArea;
    private RelativeLayout toolbarLayout;
    private TextView countView;

    private String displayName;
    private int cardType;

    private ImageView inEffectPrevButton;
    private ImageView inEffectNextButton;
    private ImageView effectStopButton;
    private ImageView moveUpButton;
    private ImageView moveRightButton;
    private ImageView moveDownButton;
    private ImageView moveLeftButton;
    private ImageView firstPageButton;
    private ImageView prevPageButton;
    private ImageView nextPageButton;
    private ImageView lastPageButton;
    private ImageView zoomResetButton;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private ImageView previewButton;
    private ImageView orientationButton;

    private TextView positionView;

    private PartitionManager programController = null;

    private CardInfoModel cardInfo;

    private MenuPopup partitionList;
    private MenuPopup popupMenu;

    /**
     * Maps a Byte menu key to the SelectPopup that fragments open, bind and select through
     * showPropertyMenu, setMenuAdapter, getMenuItem and setMenuSelection. Keys 0, 2 to 8 and 10 to
     * 14 are filled by the init methods; no code here uses key 1.
     */
    private Map handlerMenus = new HashMap();

    private SelectPopup borderSingleList;
    private SelectPopup borderDoubleList;
    private SelectPopup borderAnimationList;
    private SelectPopup borderSpeedList;
    private SelectPopup backgroundAnimationList;
    private SelectPopup backgroundColorList;
    private SelectPopup itemCountList;
    private SelectPopup animationSpeedList;

    private SelectPopup inEffectList;
    private SelectPopup outSpeedList;
    private SelectPopup inSpeedList;
    private SelectPopup exitEffectList;
    private SelectPopup loopList;

    private LinearLayout uploadLayout;

    /**
     * Zoom factor passed to the screen renderer's unit calculations. The zoom buttons keep it
     * between 1 and 10, and the reset button sets it to 1 rather than back to this starting value
     * of 3.
     */
    private int zoomLevel = 3;

    /**
     * The most recent task of each kind. They are kept in fields so that onStop can cancel a
     * running initTask.
     */
    InitTask initTask = null;
    NavigateTask navigateTask = null;
    ProgramActivity.UploadTask uploadTask = null;

    /**
     * Set true in onCreate so that the first onStart only starts the timer; onStop clears it, so a
     * later onStart falls through to the initialized check.
     */
    private boolean resumed = false;

    private FragmentTransaction transaction = null;

    /**
     * Becomes true only after initProgramView has attached the first fragment and bound the
     * listeners. Until then syncPartitionEffects does nothing.
     */
    private boolean initialized = false;

    /**
     * Set from the background thread once every popup list is built; fragments can poll it through
     * isDataLoaded().
     */
    private boolean dataLoaded = false;

    private TextView tipView;

    private TimerTask pollTask;

    /**
     * Daemon timer that runs syncPartitionEffects every 50 ms between onStart and onStop.
     */
    private Timer pollTimer = null;

    /**
     * Builds all picker lists off the main thread while a modal "preparing" dialog is shown, then
     * hands the view set-up to the main thread through refreshHandler.
     */
    private class InitTask extends AsyncTask<Integer, Integer, Integer> {

        private WaitDialog progressDialog = null;

        /**
         * Creates the dialog once, marks it not cancelable so the user can't interact before
         * set-up ends, and shows it again on repeated calls. The other three tasks copy this
         * pattern with different messages.
         */
        private void showProgress() {
            if (this.progressDialog == null) {
                this.progressDialog = new WaitDialog(ProgramActivity.this);
                this.progressDialog.setCancelable(false);
                final String message = getString(R.string.msg_preparing);
                this.progressDialog.setMessage(message);
            }
            this.progressDialog.show();
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onInitFinished(result);
        }

        @Override
        protected void onCancelled() {
            dismissProgress();
            super.onCancelled();
        }

        /**
         * dismiss() can throw if the window is already gone, for example after the activity has
         * stopped; the exception is swallowed and the reference cleared either way.
         */
        public void dismissProgress() {
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                }
                this.progressDialog = null;
            }
        }

        /**
         * Runs on the worker thread. If any list fails to build, the exception is printed,
         * dataLoaded stays false and no message is posted, so initProgramView never runs and the
         * screen stays uninitialized.
         */
        protected Integer runInitialization(Integer... params) {
            try {
                initAllLists();
                dataLoaded = true;

                // initProgramView touches views and fragments, so it is sent to refreshHandler,
                // which runs on the main thread, instead of being called here.
                Message message = new Message();
                message.what = 1;
                refreshHandler.sendMessage(message);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground. By then the message that triggers
         * initProgramView has already been queued, so the count label is set right after set-up.
         */
        protected void onInitFinished(Integer result) {
            dismissProgress();
            updateCountText();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return runInitialization(params);
        }
    }

    /**
     * Waits until every partition has saved, behind a "please wait" dialog, then runs the action
     * chosen by the caller. Action 0 leaves, 1 opens the preview, 2 and 3 open the send screen
     * with or without the profession flag.
     */
    private class NavigateTask extends AsyncTask<Integer, Integer, Integer> {

        private WaitDialog progressDialog = null;
        /**
         * Must be set before execute(). Any value other than 0 to 3 just closes the dialog and
         * does nothing else.
         */
        public int action;

        private void showProgress() {
            if (this.progressDialog == null) {
                this.progressDialog = new WaitDialog(ProgramActivity.this);
                this.progressDialog.setCancelable(false);
                final String message = getString(R.string.msg_please_wait);
                this.progressDialog.setMessage(message);
            }
            this.progressDialog.show();
        }

        private void dismissProgress() {
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                }
                this.progressDialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onWaitFinished(result);
        }

        @Override
        protected void onCancelled() {
            dismissProgress();
            super.onCancelled();
        }

        /**
         * Polls every 500 ms until every renderer's needsRedraw() returns true; the code treats
         * false as a save still in progress. There is no timeout, so the loop ends only when all
         * of them report true or an exception ends it early.
         */
        protected Integer waitForSaves(Integer... params) {
            try {
                while (true) {
                    boolean gotAll = true;
                    for (PartitionRenderer renderer : (List<PartitionRenderer>) programController.getPartitions()) {
                        if (!renderer.needsRedraw()) {
                            gotAll = false;
                            break;
                        }
                    }
                    if (gotAll) {
                        break;
                    } else {
                        Thread.sleep(500);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread. For preview, the screen's ProgramModel, the display name and
         * the card type go into the parameter map in the same shape that loadIntentModel reads,
         * and this activity is finished.
         */
        protected void onWaitFinished(Integer result) {
            dismissProgress();
            // Action 0 comes from exitWithSave and action 1 from the preview button. Action 2
            // comes from startSendProgram; nothing here sets 3.
            if (this.action == 1) {
                Map paramMap = new HashMap();
                paramMap.put("Program", programController.getScreen().getProgramModel());
                paramMap.put("DisplayName", displayName);
                paramMap.put("CardType", cardType);
                ActivityUtils.startActivityWithAnim(ProgramActivity.this, ProgramPreviewActivity.class, paramMap);
                ActivityUtils.finishWithAnim(ProgramActivity.this);
            } else if (this.action == 0) {
                ActivityUtils.finishWithAnim(ProgramActivity.this);
            } else if (this.action == 2) {
                Map paramMap = new HashMap();
                paramMap.put("CommandType", 27);
                paramMap.put("DownloadFileType", 0);
                paramMap.put("ProfessionVersion", true);
                ActivityUtils.startActivityNoAnim(ProgramActivity.this, SendActivity.class, paramMap);
            } else if (this.action == 3) {
                Map paramMap = new HashMap();
                paramMap.put("CommandType", 27);
                paramMap.put("DownloadFileType", 0);
                paramMap.put("ProfessionVersion", false);
                ActivityUtils.startActivityNoAnim(ProgramActivity.this, SendActivity.class, paramMap);
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return waitForSaves(params);
        }
    }

    /**
     * Runs the feature-count check on a worker thread for this program only, then either warns or
     * moves on to sending.
     */
    private class UploadTask extends AsyncTask<Integer, Integer, Integer> {

        private WaitDialog progressDialog = null;

        private void showProgress() {
            if (this.progressDialog == null) {
                this.progressDialog = new WaitDialog(ProgramActivity.this);
                this.progressDialog.setCancelable(false);
                final String message = getString(R.string.msg_loading);
                this.progressDialog.setMessage(message);
            }
            this.progressDialog.show();
        }

        private void dismissProgress() {
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                }
                this.progressDialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onUploadFinished(result);
        }

        @Override
        protected void onCancelled() {
            dismissProgress();
            super.onCancelled();
        }

        /**
         * Wraps the single PartitionManager in a list because checkPrograms takes a collection of
         * programs.
         */
        protected Integer uploadProgram(Integer... params) {
            List list = new ArrayList();
            list.add(programController);
            FeatureChecker.getInstance().checkPrograms(list);
            return null;
        }

        /**
         * If the check reports an error, the warning string is formatted with the used count and
         * the maximum count and sending stops there. Otherwise startSendProgram begins the
         * wait-then-send flow.
         */
        protected void onUploadFinished(Integer result) {
            dismissProgress();
            if (FeatureChecker.getInstance().hasError()) {
                final String format = getString(R.string.feature_check_warning, FeatureChecker.getInstance().getUsedCount(), FeatureChecker.getInstance().getMaxCount());
                FeatureChecker.getInstance().showMessage(ProgramActivity.this, format);
            } else {
                startSendProgram();
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return uploadProgram(params);
        }
    }

    /**
     * Deletes the selected partition once it has finished saving, then selects the screen
     * (partition type 0) and its fragment.
     */
    private class SwitchPartitionTask extends AsyncTask<Integer, Integer, Integer> {
        private WaitDialog progressDialog = null;

        private void showProgress() {
            if (this.progressDialog == null) {
                this.progressDialog = new WaitDialog(ProgramActivity.this);
                this.progressDialog.setCancelable(false);
                final String message = getString(R.string.msg_saving);
                this.progressDialog.setMessage(message);
            }
            this.progressDialog.show();
        }

        private void dismissProgress() {
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                }
                this.progressDialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onSwitchFinished(result);
        }

        @Override
        protected void onCancelled() {
            dismissProgress();
            super.onCancelled();
        }

        /**
         * Runs on the worker thread. If the selection still has pending work,
         * onLayoutChanged(false) is triggered and isEditable() is polled every 100 ms with no
         * timeout, so the deletion below never races a save in progress.
         */
        protected Integer waitForSave(Integer... params) {
            try {
                if (!programController.getSelected().needsRedraw()) {
                    programController.getSelected().onLayoutChanged(false);

                    while (!programController.getSelected().isEditable()){
                        try {
                            Thread.sleep(100);
                        } catch (Exception ignored){
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after the wait. The old type is read before deletion because the
         * renderer is gone from the controller afterwards.
         */
        protected void onSwitchFinished(Integer result) {
            dismissProgress();

            PartitionRenderer curRenderer = programController.getSelected();
            byte oldPartitionType = curRenderer.getPartitionModel().getPartitionType();
            // The same position is removed from the popup list so that list indexes keep matching
            // the controller's partition indexes, which selectPartition relies on.
            programController.deletePartition(curRenderer, true);
            partitionList.removeSelected();

            // Selection falls back to the screen renderer, and list item 0 is highlighted with it,
            // so the code relies on the screen being the first entry.
            PartitionRenderer nextRenderer = programController.getScreen();
            programController.setSelected(nextRenderer);
            nextRenderer.setHost(ProgramActivity.this);
            byte newPartitionType = nextRenderer.getPartitionModel().getPartitionType();

            ProgramPropertyFragment oldHandler = getHandler(oldPartitionType);
            ProgramPropertyFragment newHandler = getHandler(newPartitionType);
            // switchHandler runs even when both types are equal, for example when the deleted
            // partition was itself a screen-type entry; it hides and re-shows the same fragment.
            switchHandler(oldHandler, newHandler);

            refreshHandler(newPartitionType);

            partitionList.clearSelection();
            partitionList.selectItem(0);

            updateCountText();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return waitForSave(params);
        }
    }

    /**
     * The partition popup's positions equal indexes into programController.getPartitions(). The
     * screen (type 0) is not pushed to the program view as a highlighted selection.
     */
    private MenuPopup.OnMenuItemClickListener partitionClickListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int index) {
            selectPartition(index);
            if (programController.getSelected().getPartitionModel().getPartitionType() != 0) {
                programView.setSelectedPartition(programController.getSelected());
            }
        }
    };

    /**
     * Maps a tap in the "add partition" menu to a partition type and adds it. Items whose
     * highlighted flag is false, such as the disabled lunar entry, are ignored.
     */
    private MenuPopup.OnMenuItemClickListener effectClickListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int index) {
            if (item.highlighted) {
                // Menu position plus one gives the partition type, following the item order in
                // initPopupMenu: subtitle 1 through time 10, then temperature 11, humidity 12,
                // count 13. Without the temperature and humidity items the count item sits at
                // position 10, so offset 11 is remapped to 13.
                int offset = index + 1;
                // Without temp/humidity support the count item follows the tenth directly.
                if (offset == 11 && !cardInfo.getTempHumidity())
                    offset = 13;
                // only one count partition is allowed
                if (offset == 13) {
                    for (PartitionRenderer renderer : (List<PartitionRenderer>) programController.getPartitions()) {
                        if(renderer.getPartitionModel().getPartitionType() == 13){
                            ActivityUtils.showLongToast(ProgramActivity.this, getString(R.string.msg_one_count_partition));
                            return;
                        }
                    }
                }
                // The partition list includes the screen entry, so size minus one is the number of
                // added partitions. Adding stops at 255, for example when the list holds 256
                // entries.
                if (programController.getPartitions().size() - 1 >= 255) {
                    ActivityUtils.showLongToast(ProgramActivity.this, getString(R.string.msg_partition_limit));
                    return;
                }
                addPartition((byte)offset);
            }
        }
    };

    /**
     * Forwards touches on the touch area to the program view in view-relative coordinates.
     * ACTION_CANCEL and the other actions are ignored.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int rawx = (int)event.getX();
            int rawy = (int)event.getY();
            // Example: a touch at x=300 with a left margin of 240 reaches the view as x=60.
            int px = rawx - touchOffsetX;
            int py = rawy - touchOffsetY;

            int action = event.getAction();
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    programView.onTouchDown(px, py);
                    break;
                case MotionEvent.ACTION_MOVE:
                    programView.onTouchMove(px, py);
                    break;
                case MotionEvent.ACTION_UP:
                    programView.onTouchUp(px, py);
                    break;
            }

            // Returning true consumes every event, including DOWN, which Android requires before
            // it keeps sending MOVE and UP events to this listener.
            return true;
        }
    };

    /**
     * Upload button. A count partition's form must pass validation before anything is sent.
     */
    private View.OnClickListener uploadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (programController.getSelected().getPartitionModel().getPartitionType() == 13
                    && !((DisplayItemFragment) getHandler((byte) 13)).validateForm()) {
                return;
            }
            // When a feature check is required, the send starts only from UploadTask's completion;
            // otherwise it starts at once.
            if (FeatureChecker.getInstance().isCheckRequired(ProgramActivity.this)) {
                uploadTask = new UploadTask();
                uploadTask.execute();
                return;
            }
            startSendProgram();
        }
    };


    /**
     * Sixteen entries are read from numbered string resources; the first starts out highlighted.
     * Registered under menu key 5.
     */
    private void initBackgroundAnimationList() {
        this.backgroundAnimationList = new SelectPopup(this, 1, getString(R.string.background_title));
        for (int i = 1; i <= 16; i++) {
            String paramName = "program_property_background_animation_item" + i;
            int paramId = getResources().getIdentifier(paramName, "string", getPackageName());
            if (i == 1) {
                this.backgroundAnimationList.addItem(new ListItem(this, getString(paramId), true));
            } else {
                this.backgroundAnimationList.addItem(new ListItem(this, getString(paramId), false));
            }
        }
        handlerMenus.put((byte) 5, this.backgroundAnimationList);
    }

    /**
     * Position 0 is the "repeat" label and positions 1 to 16 show the matching number, so the list
     * position equals the count. Registered under key 7.
     */
    private void initItemCountList() {
        this.itemCountList = new SelectPopup(this, 1, getString(R.string.repeat_title));
        this.itemCountList.addItem(new ListItem(this, getString(R.string.repeat_item), true));
        for (int i = 1; i <= 16; i++) {
            this.itemCountList.addItem(new ListItem(this, i + "", false));
        }
        this.handlerMenus.put((byte) 7, this.itemCountList);
    }

    /**
     * Created on the main thread along with the activity, so it runs InitTask's set-up request
     * (message 1) on the UI thread. Other message codes are ignored.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    initProgramView();
                    break;
            }
        }
    };

    /**
     * Requires both the temperature and humidity flag and a card version above 6. The "add
     * partition" menu checks only the flag.
     */
    public boolean supportsTempHumidity() {
        return this.cardInfo.getTempHumidity() && this.cardInfo.getVersion() > 6;
    }

    /**
     * Builds the background-image picker under key 6, reusing the popup on later calls and
     * replacing its items. partitionType picks which comma-separated set of 1-based indexes to
     * offer, and bgindex is the zero-based index to mark as checked.
     */
    private void initBackgroundColorList(int partitionType, int bgindex) {
        if (this.backgroundColorList == null) {
            this.backgroundColorList = new SelectPopup(this, 4, getString(R.string.background_image_title));
            this.handlerMenus.put((byte) 6, this.backgroundColorList);
        }
        this.backgroundColorList.clearItems();
        AssetManager assets = getResources().getAssets();
        String folder = "background";
        final List files = BitmapUtils.listAssets(assets, folder, false);
        // With no asset listing the popup is left empty; it is still registered under key 6.
        if (files == null) {
            return;
        }

        String name;
        // Types 9, 10 and 11 use one index set, type 14 another, and every other type the default
        // set.
        if (partitionType == 10 || partitionType == 9 || partitionType == 11) {
            name = getString(R.string.background_sets_three);
        } else if (partitionType == 14) {
            name = getString(R.string.background_sets_one);
        } else {
            name = getString(R.string.background_sets_two);
        }

        // Each index n from 1 to 7 selects asset files.get(n - 1), and indexes outside that range
        // add nothing. For example a set "1,3" adds the text item for file 0 and the image of file
        // 2, and with bgindex 2 the image is checked.
        String[] nums = name.split("[,]");
        for (String data : nums) {
            int bgIndex = Integer.parseInt(data);
            for (int i = 0; i < 7; i++) {
                if (bgIndex == (i + 1)) {
                    String backgroundFile = (String) files.get(i);
                    // Checked is compared with the zero-based position i, while the set holds
                    // 1-based numbers.
                    boolean checked = (bgindex == i);
                    if (i == 0) {
                        this.backgroundColorList.addItem(new ListItem(this, getString(R.string.background_image_none), i, checked));
                    } else {
                        Bitmap bitmap = BitmapUtils.loadAssetBitmap(assets, folder, backgroundFile);
                        // The background tile is repeated to four times its width so the sample
                        // shows as a strip in the picker.
                        bitmap = BitmapUtils.tileHorizontally(bitmap, bitmap.getWidth() * 4);
                        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                        this.backgroundColorList.addItem(new ListItem(this, drawable, i, checked));
                    }
                }
            }
        }
    }

    /**
     * Twenty speed entries where position p is speed p+1. The ends carry "fastest" and "slowest"
     * labels, and speed 3 starts highlighted. Registered under key 8.
     */
    private void initAnimationSpeedList() {
        this.animationSpeedList = new SelectPopup(this, 1, getString(R.string.leave_speed_title));
        for (int i = 1; i <= 20; i++) {
            if (i == 1) {
                String paramName = "program_property_speed_fastest";
                int paramId = getResources().getIdentifier(paramName, "string", getPackageName());
                this.animationSpeedList.addItem(new ListItem(this, "1 - " + getString(paramId), false));
            } else if (i == 3) {
                this.animationSpeedList.addItem(new ListItem(this, "3", true));
            } else if (i == 20) {
                String paramName = "program_property_speed_slowest";
                int paramId = getResources().getIdentifier(paramName, "string", getPackageName());
                this.animationSpeedList.addItem(new ListItem(this, "20 - " + getString(paramId), false));
            } else {
                this.animationSpeedList.addItem(new ListItem(this, i + "", false));
            }
        }
        this.handlerMenus.put((byte) 8, this.animationSpeedList);
    }

    /**
     * Builds the border-animation popup with the defaults for partition type 0 and border 0, then
     * registers it under key 3. It must run after loadIntentModel, because
     * initBorderAnimationItems reads the selected partition.
     */
    private void initBorderAnimationList() {
        this.borderAnimationList = new SelectPopup(this, 1, getString(R.string.border_title));
        initBorderAnimationItems(0, 0);
        this.handlerMenus.put((byte) 3, this.borderAnimationList);
    }

    /**
     * Rebuilds the border animations offered for the selected partition's colour type. Type 0 with
     * no border uses the single-colour set and every other case the full-colour set, each with a
     * variant when colorType is 1. The set is a comma-separated list of 1-based item numbers from
     * 1 to 13.
     */
    public void initBorderAnimationItems(int partitionType, int border) {
        byte colorType = programController.getSelected().getPartitionModel().getColorType();
        String name;
        if (border == 0) {
            if (partitionType == 0) {
                name = colorType == 1 ? getString(R.string.color_single_black) : getString(R.string.color_single);
            } else {
                name = colorType == 1 ? getString(R.string.color_full_black) : getString(R.string.color_full);
            }
        } else {
            name = colorType == 1 ? getString(R.string.color_full_black) : getString(R.string.color_full);
        }

        // Items follow the order of the set, not their number order. Numbers outside 1 to 13, or
        // numbers with no matching string resource (getIdentifier returns 0), are skipped.
        String[] nums = name.split("[,]");
        borderAnimationList.clearItems();
        for (String data : nums) {
            int index = Integer.parseInt(data);
            for (int i = 1; i < 14; i++) {
                if (index == i) {
                    String paramName = "program_property_border_animation_item" + i;
                    int paramId = getResources().getIdentifier(paramName, "string", getPackageName());
                    if (paramId != 0) {
                        if (i == 1) {
                            this.borderAnimationList.addItem(new ListItem(this, getString(paramId), true));
                        } else {
                            borderAnimationList.addItem(new ListItem(this, getString(paramId), false));
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists the images under border/double in the assets as picker items tiled to a quarter of the
     * screen width. Each item carries the source bitmap height as text and the file name. The
     * first starts highlighted, and the list is registered under key 2 only if the listing
     * succeeds.
     */
    private void initBorderDoubleList() {
        this.borderDoubleList = new SelectPopup(this, 2, getString(R.string.border_double_title));
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Example: a 1080-pixel-wide screen gives 270-pixel samples.
        int width = size.x / 4;
        AssetManager assets = getResources().getAssets();
        String folder = "border/double";
        boolean filterImageOnly = true;
        List files = BitmapUtils.listAssets(assets, folder, filterImageOnly);
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.size(); i++) {
            String fileName = (String) files.get(i);
            Bitmap bitmap = BitmapUtils.loadAssetBitmap(assets, folder, fileName);
            Bitmap resizedBitmap = BitmapUtils.tileHorizontally(bitmap, width);
            Drawable drawable = new BitmapDrawable(getResources(), resizedBitmap);
            if (i == 0) {
                this.borderDoubleList.addItem(new ListItem(bitmap.getHeight() + "", fileName, drawable, true));
            } else {
                this.borderDoubleList.addItem(new ListItem(bitmap.getHeight() + "", fileName, drawable, false));
            }
        }
        this.handlerMenus.put((byte) 2, this.borderDoubleList);
    }

    private void initBorderSingleList() {
        this.borderSingleList = new SelectPopup(this, 2, getString(R.string.border_single_title));
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x / 4;
        AssetManager assets = getResources().getAssets();
        String folder = "border/single";

        List files = BitmapUtils.listAssets(assets, folder, true);
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.size(); i++) {
            String fileName = (String) files.get(i);
            Bitmap bitmap = BitmapUtils.loadAssetBitmap(assets, folder, fileName);
            Bitmap resizedBitmap = BitmapUtils.tileHorizontally(bitmap, width);
            Drawable drawable = new BitmapDrawable(getResources(), resizedBitmap);
            if (i == 0) {
                this.borderSingleList.addItem(new ListItem(bitmap.getHeight() + "", fileName, drawable, true));
            } else {
                this.borderSingleList.addItem(new ListItem(bitmap.getHeight() + "", fileName, drawable, false));
            }
        }
        this.handlerMenus.put((byte) 0, this.borderSingleList);
    }

    /**
     * Same layout as the other speed lists, with speed 5 highlighted by default; registered under
     * key 4 for the border speed.
     */
    private void initBorderSpeedList() {
        this.borderSpeedList = new SelectPopup(this, 1, getString(R.string.blink_speed_title));
        for (int i = 1; i <= 20; i++) {
            if (i == 1) {
                String paramName = "program_property_speed_fastest";
                int paramId = getResources().getIdentifier(paramName, "string", getPackageName());
                this.borderSpeedList.addItem(new ListItem(this, "1 - " + getString(paramId), false));
            } else if (i == 5) {
                this.borderSpeedList.addItem(new ListItem(this, "5", true));
            } else if (i == 20) {
                String paramName = "program_property_speed_slowest";
                int paramId = getResources().getIdentifier(paramName, "string", getPackageName());
                this.borderSpeedList.addItem(new ListItem(this, "20 - " + getString(paramId), false));
            } else {
                this.borderSpeedList.addItem(new ListItem(this, i + "", false));
            }
        }
        this.handlerMenus.put((byte) 4, this.borderSpeedList);
    }

    /**
     * Runs on InitTask's worker thread. Key 3's list reads the selected partition, so the
     * controller must already be loaded.
     */
    private void initAllLists() {
        initBorderSingleList();
        initBorderAnimationList();
        initBorderSpeedList();
        initBorderDoubleList();
        initBackgroundAnimationList();
        initBackgroundColorList(0, 0);
        initItemCountList();
        initAnimationSpeedList();
    }

    /**
     * Shows only the fragment for the selected partition's type: every cached fragment is hidden
     * and this one is added the first time and marked pending refresh. If the commit throws, it
     * returns false so initProgramView stops before binding listeners.
     */
    private boolean attachPartitionFragment() {
        byte partitionType = programController.getSelected().getPartitionModel().getPartitionType();
        programController.getSelected().setHost(this);
        ProgramPropertyFragment newHandler = getHandler(partitionType);
        this.transaction = getSupportFragmentManager().beginTransaction();
        // Hides type slots 0 to 13. Right after clearHandlers only the newly created handler is
        // present.
        for (byte i = 0; i < 14; i++) {
            if (this.partitionHandlers.get(i) != null) {
                this.transaction.hide((BaseFragment) this.partitionHandlers.get(i));
            }
        }

        if (!newHandler.isAdded()) {
            this.transaction.add(R.id.right_layout, newHandler);
            newHandler.setPendingRefresh(true);
        }

        this.transaction.show(newHandler);

        try {
            this.transaction.commitAllowingStateLoss();
        } catch (Exception ignored) {
            return false;
        }
        updatePageText();

        if (programController.getSelected().getPartitionModel().getPartitionType() != 0) {
            programView.setSelectedPartition(programController.getSelected());
        }
        return true;
    }

    /**
     * Reads the "map" extra with the keys "Program", "DisplayName" and "CardType", as built by
     * NavigateTask and the preview branch. CardType is unboxed, so it must be present.
     */
    private void loadIntentModel() {
        Map paramMap = (Map) getIntent().getSerializableExtra("map");
        final ProgramModel programModel = (ProgramModel) paramMap.get("Program");
        this.displayName = (String) paramMap.get("DisplayName");
        this.cardType = (Integer) paramMap.get("CardType");
        this.partitionNameView.setText(programModel.getPartitionName());
        this.displayNameView.setText(this.displayName);
        this.programController = new PartitionManager(this, programModel);
        // The database is opened only for the card-info lookup and the partition load, then
        // released.
        DatabaseManager dbmgr = DatabaseManager.getInstance();
        dbmgr.init(this);
        this.cardInfo = this.programController.getCardInfo(dbmgr.getDatabase(), this.cardType);
        this.programController.loadPartitions(dbmgr.getDatabase());
        dbmgr.release();
        // Every loaded count partition (type 13) is told whether the card keeps the last count,
        // the same way addPartition sets up new ones.
        for (PartitionRenderer renderer : (List<PartitionRenderer>) this.programController.getPartitions()) {
            if (renderer.getPartitionModel().getPartitionType() == 13) {
                if (!this.cardInfo.getRemLastCount()) {
                    ((CountPartition) renderer).setReady2(false);
                } else {
                    ((CountPartition) renderer).setReady2(true);
                }
            }
        }
    }

    /**
     * Resets the fragment cache so that getHandler creates fresh fragments; the old ones are not
     * removed from the fragment manager here.
     */
    private void clearHandlers() {
        for (byte i = 0; i < 14; i++) {
            this.partitionHandlers.put(i, null);
        }
    }

    /**
     * One popup item per partition in controller order, with the current selection highlighted, so
     * popup positions equal partition indexes.
     */
    private void setupPartitionList() {
        this.partitionList = new MenuPopup(this);
        for (PartitionRenderer renderer : (List<PartitionRenderer>) programController.getPartitions()) {
            if (renderer == programController.getSelected()) {
                partitionList.addItem(new ListItem(this, renderer.getPartitionModel().getPartitionName(), true));
            } else {
                partitionList.addItem(new ListItem(this, renderer.getPartitionModel().getPartitionName(), false));
            }
        }
    }

    /**
     * Sizes and centres the program view for the current orientation and zoom, and records the
     * margins that touchListener subtracts.
     */
    private void layoutProgramView() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        // The default height is a third of the screen height left after the toolbar.
        int viewHeight = (size.y - toolbarLayout.getLayoutParams().height) / 3;

        int w = programController.getScreen().getOrientedWidthUnits(programController.getScreen().getProgramModel().getOrientationT(), zoomLevel);
        int h = programController.getScreen().getOrientedHeightUnits(programController.getScreen().getProgramModel().getOrientationT(), zoomLevel);
        // If the scaled program fits that height, the view shrinks to it, plus room for the
        // horizontal scroll bar when it is wider than the screen minus 40. Otherwise the height
        // stays at a third and the width grows by the vertical scroll bar.
        if (h <= viewHeight) {
            if (w > screenWidth - 40) {
                viewHeight = ResourceUtils.getDrawable(this, R.drawable.program_view_horizontal_bar).getIntrinsicHeight() + h;
            } else {
                viewHeight = h;
            }
        } else {
            w += ResourceUtils.getDrawable(this, R.drawable.program_view_vertical_bar).getIntrinsicWidth();
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, viewHeight);
        // Wide content gets fixed 20-pixel side margins; narrower content is centred. Example:
        // screen 1080 and w 600 give margins of 240.
        if (w + 40 > screenWidth) {
            params.leftMargin = 20;
            params.rightMargin = 20;
        } else {
            params.leftMargin = (screenWidth - w) / 2;
            params.rightMargin = params.leftMargin;
        }
        params.topMargin = 20;
        params.bottomMargin = 20;
        touchOffsetX = params.leftMargin;
        touchOffsetY = 20;
        programView.setLayoutParams(params);

        // The visible region is the screen width minus both side margins, at the height chosen
        // above.
        Rect viewRegion = new Rect(0, 0, screenWidth - params.leftMargin * 2, viewHeight);
        programView.setViewRegion(viewRegion);
        programView.setZoomLevel(zoomLevel);
    }

    /**
     * Sets the preview icon from the requested screen orientation, copies the screen's orientation
     * to every partition model, and shows the matching icon for orientation 0 to 3. Other values
     * leave the icon unchanged.
     */
    private void updateOrientationIcon() {
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            this.previewButton.setImageResource(R.drawable.screen_landscape_icon);
        } else {
            this.previewButton.setImageResource(R.drawable.screen_portrait_icon);
        }
        for (int i = 0; i < programController.getPartitions().size(); i++) {
            ((PartitionRenderer) programController.getPartitions().get(i)).getPartitionModel().setOrientationT(programController.getScreen().getProgramModel().getOrientationT());
        }
        byte orientation = programController.getScreen().getProgramModel().getOrientationT();
        if (orientation == 0) {
            orientationButton.setImageResource(R.drawable.orientation_0_icon);
        } else if (orientation == 1) {
            orientationButton.setImageResource(R.drawable.orientation_90_icon);
        } else if (orientation == 2) {
            orientationButton.setImageResource(R.drawable.orientation_180_icon);
        } else if (orientation == 3) {
            orientationButton.setImageResource(R.drawable.orientation_270_icon);
        }
    }

    /**
     * Runs on the main thread after the lists are built. The order matters: the list and layout
     * need the controller, and clearHandlers must come before attachPartitionFragment so a fresh
     * fragment is attached.
     */
    private void initProgramView() {
        this.programView.setProgramCtrl(this.programController);
        this.programView.setCallback(this);

        setupPartitionList();

        layoutProgramView();

        clearHandlers();

        // On a failed commit the listeners stay unbound and initialized stays false, so the
        // timer's sync also stays idle.
        if (!attachPartitionFragment()) {
            return;
        }

        bindClickListeners();

        initialized = true;
    }

    /**
     * Called on the timer thread every 50 ms and once from stopTimer. It is synchronized on the
     * activity, the same lock onActivityResult holds when it writes a fragment's changeType.
     */
    private synchronized void syncPartitionEffects() {
        if (!initialized) {
            return;
        }
        if (this.programController == null || this.programController.getSelected() == null ||
                this.partitionHandlers == null || this.partitionHandlers.isEmpty()) {
            return;
        }

        PartitionRenderer selected = this.programController.getSelected();
        if (selected == null) {
        	return;
        }
        if (this.partitionHandlers.get(selected.getPartitionModel().getPartitionType()) == null) {
            return;
        }
        // A non-zero change type from the selected type's fragment is merged into the renderer.
        // When a save is already pending (needsRedraw() false) the bits are ORed into getFlags();
        // otherwise they replace it. Example: flags 0x1 and change 0x2 become 0x3.
        int changeType = ((ProgramPropertyFragment) this.partitionHandlers.get(selected.getPartitionModel().getPartitionType())).getChangeType();
        if (changeType != 0) {
            if (!selected.needsRedraw()) {
                int old = selected.getFlags();
                selected.setStartRow(old | changeType);
            } else {
                selected.setStartRow(changeType);
            }
            ((ProgramPropertyFragment) this.partitionHandlers.get(selected.getPartitionModel().getPartitionType())).setChangeType(0);
            // The field is reset to 0 before the layout change and refresh, so the same change is
            // not applied twice on the next tick.
            if (!selected.needsRedraw()) {
                selected.onLayoutChanged(true);
            }
            selected.refresh();
        }
        // The screen is both the selection and the target of secondary changes, so the step below
        // is skipped when it is selected.
        if (selected.getPartitionModel().getPartitionType() == 0) {
        	return;
        }
        // A fragment's secondary change type is applied to the screen renderer with the same
        // merge, reset and refresh rules.
        changeType = ((ProgramPropertyFragment) this.partitionHandlers.get(selected.getPartitionModel().getPartitionType())).getSecondaryChangeType();
        if (changeType != 0) {
            if (!this.programController.getScreen().needsRedraw()) {
                int old = this.programController.getScreen().getFlags();
                this.programController.getScreen().setStartRow(old | changeType);
            } else {
                this.programController.getScreen().setStartRow(changeType);
            }
            ((ProgramPropertyFragment) this.partitionHandlers.get(selected.getPartitionModel().getPartitionType())).setSecondaryChangeType(0);
            if (!this.programController.getScreen().needsRedraw()) {
                this.programController.getScreen().onLayoutChanged(true);
            }
            this.programController.getScreen().refresh();
        }
    }

    /**
     * Called only once the first fragment is attached, so no button can act on a half-built
     * screen.
     */
    private void bindClickListeners() {
        this.displayNameView.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.addPropertyButton.setOnClickListener(this);
        this.confirmDialogButton.setOnClickListener(this);
        this.partitionPanel.setOnClickListener(this);

        this.partitionList.setListener(this.partitionClickListener);
        this.popupMenu.setListener(this.effectClickListener);

        this.inEffectPrevButton.setOnClickListener(this);
        this.inEffectNextButton.setOnClickListener(this);
        this.effectStopButton.setOnClickListener(this);

        this.moveUpButton.setOnClickListener(this);
        this.moveRightButton.setOnClickListener(this);
        this.moveDownButton.setOnClickListener(this);
        this.moveLeftButton.setOnClickListener(this);

        this.firstPageButton.setOnClickListener(this);
        this.prevPageButton.setOnClickListener(this);
        this.nextPageButton.setOnClickListener(this);
        this.lastPageButton.setOnClickListener(this);

        this.zoomResetButton.setOnClickListener(this);
        this.zoomInButton.setOnClickListener(this);
        this.zoomOutButton.setOnClickListener(this);

        this.previewButton.setOnClickListener(this);
        this.orientationButton.setOnClickListener(this);

        this.touchArea.setOnTouchListener(this.touchListener);

        this.uploadLayout.setOnClickListener(this.uploadClickListener);
    }

    /**
     * Writes the same orientation value into every partition model, the screen included.
     */
    private void setOrientationAll(byte value) {
        for (int i = 0; i < programController.getPartitions().size(); i++) {
            ((PartitionRenderer) programController.getPartitions().get(i)).getPartitionModel().setOrientationT(value);
        }
    }

    /**
     * In the page helpers, getEndRow() is the current 1-based page and getEndCol() the total; this
     * one jumps to the last page.
     */
    private void lastPage() {
        programController.getSelected().setEndRow(programController.getSelected().getEndCol());
    }

    /**
     * The screen entry is not counted, so a program with only the screen shows "(0)".
     */
    private void updateCountText() {
        countView.setText("(" + (programController.getPartitions().size() - 1) + ")");
    }

    /**
     * Moves forward one page and clamps to the total. Example: page 5 of 5 stays at 5.
     */
    private void nextPage() {
        int nextRow = programController.getSelected().getEndRow();
        int totalRows = programController.getSelected().getEndCol();
        if (nextRow < totalRows) {
            programController.getSelected().setEndRow(++nextRow);
        } else {
            programController.getSelected().setEndRow(totalRows);
        }

    }

    /**
     * Moves back one page and never goes below 1.
     */
    private void previousPage() {
        int prevRow = programController.getSelected().getEndRow();
        if (prevRow > 1) {
            programController.getSelected().setEndRow(prevRow - 1);
        } else {
            programController.getSelected().setEndRow(1);
        }
    }

    private void firstPage() {
        programController.getSelected().setEndRow(1);
    }

    /**
     * Creates a partition of the given type and makes it the selection. The switch is abandoned if
     * the current count form fails validation.
     */
    private void addPartition(byte type) {
        byte oldPartitionType = programController.getSelected().getPartitionModel().getPartitionType();
        ProgramPropertyFragment oldHandler = getHandler(oldPartitionType);
        if (oldHandler instanceof DisplayItemFragment) {
            if (!((DisplayItemFragment) oldHandler).validateForm()) {
                return;
            }
        }

        byte newPartitionType = type;
        PartitionRenderer selected = programController.createPartition(newPartitionType);
        selected.setHost(this);
        // New count partitions get the same "keep last count" flag as those loaded in
        // loadIntentModel.
        if (newPartitionType == 13) {
            if (!this.cardInfo.getRemLastCount()) {
                ((CountPartition) selected).setReady2(false);
            } else {
                ((CountPartition) selected).setReady2(true);
            }
        }

        ProgramPropertyFragment newHandler = getHandler(newPartitionType);
        // Fragments are shared per type, so they are swapped only when the type changes;
        // refreshHandler below reloads the values either way.
        if (oldPartitionType != newPartitionType) {
            this.switchHandler(oldHandler, newHandler);
        }

        programController.setSelected(selected);

        refreshHandler(newPartitionType);
        updatePageText();

        // The new item is appended at the end of the popup, so popup positions keep matching the
        // partition list only while createPartition also appends at the end.
        partitionList.clearSelection();

        partitionList.addItem(new ListItem(this, selected.getPartitionModel().getPartitionName(), true));

        programView.setSelectedPartition(programController.getSelected());

        updateCountText();
    }

    /**
     * Every button here reads the selected partition first, so it relies on bindClickListeners
     * running only after set-up has selected one.
     */
    @Override
    public void onClick(View v) {
        byte partitionType = programController.getSelected().getPartitionModel().getPartitionType();
        byte orientation;
        switch (v.getId()) {
            case R.id.add_effect: {
                popupMenu.showAtCenter(findViewById(R.id.tool_bar));
                break;
            }
            case R.id.cancel: {
                // While a confirmation dialog is open, further taps on the delete button are
                // ignored; each dialog path sets the field back to null.
                if (confirmDialog != null) {
                    return;
                }

                // The screen can't be deleted: its dialog is in exit mode, and its positive button
                // only closes it.
                if (programController.getSelected().getPartitionModel().getPartitionType() == 0) {
                    confirmDialog = new ConfirmDialog(this,
                            getString(R.string.msg_cannot_delete_screen),
                            ConfirmDialog.MODE_EXIT);
                } else {

                    confirmDialog = new ConfirmDialog(this,
                            getString(R.string.msg_delete_partition),
                            ConfirmDialog.MODE_SWITCH_PARTITION);
                }
                confirmDialog.show();
                confirmDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs only when the dialog reports switch-partition mode,
                        // through SwitchPartitionTask, which waits for saves first.
                        if (confirmDialog.getResult() == ConfirmDialog.MODE_SWITCH_PARTITION) {
                            startSwitchPartitionTask();
                        }
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                });
                confirmDialog.setNegativeListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                });
                confirmDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
                    @Override
                    public void onCancel() {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                });
                break;
            }
            // The back icon and the display name both leave through the save check.
            case R.id.left_icon:
            case R.id.display_name: {
                exitWithSave();
                break;
            }
            case R.id.partition_panel: {
                partitionList.showBelow(partitionPanel);
                break;
            }
            // The size buttons map to fragment calls by screen orientation: prev uses top at
            // orientations 0 and 2 and right at 1 and 3, next does the reverse, and stop always
            // uses left.
            case R.id.in_effect_prev: {
                orientation = programController.getScreen().getProgramModel().getOrientationT();
                if (orientation == 0) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshSizeOnTop();
                } else if (orientation == 1) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshSizeOnRight();
                } else if (orientation == 2) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshSizeOnTop();
                } else if (orientation == 3) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshSizeOnRight();
                }
                break;
            }
            case R.id.in_effect_next: {
                orientation = programController.getScreen().getProgramModel().getOrientationT();
                if (orientation == 0) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshSizeOnRight();
                } else if (orientation == 1) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshSizeOnTop();
                } else if (orientation == 2) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshSizeOnRight();
                } else if (orientation == 3) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshSizeOnTop();
                }
                break;
            }
            case R.id.effect_stop: {
                ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshSizeOnLeft();
                break;
            }
            // The four move buttons remap screen directions for the rotated model. Up is top,
            // bottom, right or left for orientations 0 to 3; down, left and right follow their own
            // rotations of the same table.
            case R.id.move_up: {
                orientation = programController.getScreen().getProgramModel().getOrientationT();
                if (orientation == 0) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnTop();
                } else if (orientation == 1) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnBottom();
                } else if (orientation == 2) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnRight();
                } else if (orientation == 3) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnLeft();
                }
                if (programController.getSelected().getPartitionModel().getPartitionType() != 0) {
                    programView.setSelectedPartition(programController.getSelected());
                }
                break;
            }
            case R.id.move_down: {
                orientation = programController.getScreen().getProgramModel().getOrientationT();
                if (orientation == 0) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnBottom();
                } else if (orientation == 1) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnRight();
                } else if (orientation == 2) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnLeft();
                } else if (orientation == 3) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnTop();
                }
                if (programController.getSelected().getPartitionModel().getPartitionType() != 0) {
                    programView.setSelectedPartition(programController.getSelected());
                }
                break;
            }
            case R.id.move_left: {
                orientation = programController.getScreen().getProgramModel().getOrientationT();
                if (orientation == 0) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnLeft();
                } else if (orientation == 1) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnTop();
                } else if (orientation == 2) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnBottom();
                } else if (orientation == 3) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnRight();
                }
                if (programController.getSelected().getPartitionModel().getPartitionType() != 0) {
                    programView.setSelectedPartition(programController.getSelected());
                }
                break;
            }
            case R.id.move_right: {
                orientation = programController.getScreen().getProgramModel().getOrientationT();
                if (orientation == 0) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnRight();
                } else if (orientation == 1) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnLeft();
                } else if (orientation == 2) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnTop();
                } else if (orientation == 3) {
                    ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionOnBottom();
                }
                if (programController.getSelected().getPartitionModel().getPartitionType() != 0) {
                    programView.setSelectedPartition(programController.getSelected());
                }
                break;
            }
            case R.id.first_page: {
                firstPage();
                updatePageText();
                break;
            }
            case R.id.prev_page: {
                previousPage();
                updatePageText();
                break;
            }
            case R.id.next_page: {
                nextPage();
                updatePageText();
                break;
            }
            case R.id.last_page: {
                lastPage();
                updatePageText();
                break;
            }
            // All three zoom buttons relayout the view, then restore the selection highlight for
            // any partition other than the screen.
            case R.id.zoom_reset: {
                zoomLevel = 1;
                layoutProgramView();
                if (programController.getSelected().getPartitionModel().getPartitionType() != 0) {
                    programView.setSelectedPartition(programController.getSelected());
                }
                break;
            }
            case R.id.zoom_in: {
                zoomLevel++;
                if (zoomLevel > 10) {
                    zoomLevel = 10;
                }
                layoutProgramView();
                if (programController.getSelected().getPartitionModel().getPartitionType() != 0) {
                    programView.setSelectedPartition(programController.getSelected());
                }
                break;
            }
            case R.id.zoom_out: {
                zoomLevel--;
                if (zoomLevel < 1) {
                    zoomLevel = 1;
                }
                layoutProgramView();
                if (programController.getSelected().getPartitionModel().getPartitionType() != 0) {
                    programView.setSelectedPartition(programController.getSelected());
                }
                break;
            }
            // If any renderer still has a save pending, preview waits through NavigateTask action
            // 1. Otherwise the preview opens at once and this activity finishes.
            case R.id.preview: {
                boolean hasUnsaved = false;
                for (PartitionRenderer renderer : (List<PartitionRenderer>) programController.getPartitions()) {
                    if (!renderer.needsRedraw()) {
                        hasUnsaved = true;
                        break;
                    }
                }
                if (hasUnsaved) {
                    navigateTask = new NavigateTask();
                    navigateTask.action = 1;
                    navigateTask.execute();
                } else {
                    Map paramMap = new HashMap();
                    paramMap.put("Program", programController.getScreen().getProgramModel());
                    paramMap.put("DisplayName", displayName);
                    paramMap.put("CardType", cardType);
                    ActivityUtils.startActivityWithAnim(this, ProgramPreviewActivity.class, paramMap);
                    ActivityUtils.finishWithAnim(this);
                    return;
                }
                break;
            }
            // Cycles the orientation 0→1→2→3→0 across all partitions, relayouts, then remaps each
            // partition's effect directions from the old orientation (tmpOrientation) to the new
            // one.
            case R.id.orientation: {
                byte tmpOrientation = programController.getScreen().getProgramModel().getOrientationT();
                if (tmpOrientation == 0) {
                    setOrientationAll((byte) 1);
                    orientationButton.setImageResource(R.drawable.orientation_90_icon);
                } else if (tmpOrientation == 1) {
                    setOrientationAll((byte) 2);
                    orientationButton.setImageResource(R.drawable.orientation_180_icon);
                } else if (tmpOrientation == 2) {
                    setOrientationAll((byte) 3);
                    orientationButton.setImageResource(R.drawable.orientation_270_icon);
                } else if (tmpOrientation == 3) {
                    setOrientationAll((byte) 0);
                    orientationButton.setImageResource(R.drawable.orientation_0_icon);
                }
                layoutProgramView();

                int t = 0;

                // re-map the in/out effect indexes of every effect partition to the new orientation
                for (PartitionRenderer renderer : (List<PartitionRenderer>) programController.getPartitions()) {
                    // Type 6 partitions re-centre their text. Types 1, 2 and 8 are effect items
                    // whose in and out effect indexes depend on direction.
                    if (renderer.getPartitionModel().getPartitionType() == 6) {
                        ((ClockFaceView) renderer).centerText();
                    } else if (renderer.getPartitionModel().getPartitionType() == 1 ||
                            renderer.getPartitionModel().getPartitionType() == 2 ||
                            renderer.getPartitionModel().getPartitionType() == 8) {
                        EffectItem effectPartition = (EffectItem) renderer;
                        // Each index is first rotated back from the old orientation to the
                        // unrotated frame, then forward into the new one.
                        t = effectPartition.rotateOrientationLeft(tmpOrientation, effectPartition.getEffect().getInEffectsIndex());
                        t = effectPartition.rotateOrientationRight(renderer.getPartitionModel().getOrientationT(), (byte) t);
                        effectPartition.getEffect().setInEffectsIndex((byte) t);
                        // Subtitle partitions (type 1) also get a word direction: the new
                        // in-effect index rotated back by the new orientation.
                        if (renderer.getPartitionModel().getPartitionType() == 1) {
                            int t1 = effectPartition.rotateOrientationLeft(renderer.getPartitionModel().getOrientationT(), (byte) t);
                            ((SubtitleElement) renderer).applyWordDirection((byte) t1);
                        }

                        t = effectPartition.rotateOrientationLeft(tmpOrientation, effectPartition.getEffect().getOutEffectsIndex());
                        t = effectPartition.rotateOrientationRight(renderer.getPartitionModel().getOrientationT(), (byte) t);
                        effectPartition.getEffect().setOutEffectsIndex((byte) t);
                    }
                }

                // The open fragment reloads its values from the model. Effect types also rebuild
                // all their views because their effect choices changed.
                if (programController.getSelected().getPartitionModel().getPartitionType() != 0) {
                    programView.setSelectedPartition(programController.getSelected());

                    if (this.programController.getSelected().getPartitionModel().getPartitionType() == 1 ||
                            this.programController.getSelected().getPartitionModel().getPartitionType() == 2 ||
                            this.programController.getSelected().getPartitionModel().getPartitionType() == 8) {
                        ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).loadPartitionValues();
                        ((BaseEffectFragment) partitionHandlers.get(partitionType)).refreshAllViews();
                    } else {
                        ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).loadPartitionValues();
                    }

                }
                // The screen model is marked selected before the controller applies the
                // orientation.
                programController.getScreen().getProgramModel().setSelected(true);
                this.programController.applyOrientation();
                break;
            }
        }
    }

    /**
     * Converts a zero-based border animation type to its position in the current, possibly
     * filtered, popup by matching the item text. Example: with items built from "1,3,5", type 4
     * (item5) gives position 2.
     */
    public int getBorderAnimationIndex(int type) {
        String paramName = "program_property_border_animation_item" + (type + 1);
        int paramId = getResources().getIdentifier(paramName, "string", getPackageName());
        int index = borderAnimationList.indexOfItem(getString(paramId));
        return index;
    }

    public void setPartitionName(String value) {
        this.partitionNameView.setText(value);
    }

    /**
     * Leaves the editor, first requiring a valid count form when one is selected. If any renderer
     * reports needsRedraw() false, the exit goes through NavigateTask action 0 so it waits for the
     * saves.
     */
    private void exitWithSave() {
        if (programController.getSelected().getPartitionModel().getPartitionType() == 13) {
            if (!((DisplayItemFragment) getHandler((byte) 13)).validateForm()) {
                return;
            }
        }
        boolean hasUnsaved = false;
        for (PartitionRenderer renderer : (List<PartitionRenderer>) programController.getPartitions()) {
            if (renderer.needsRedraw()) {
                continue;
            }
            hasUnsaved = true;
            break;
        }

        if (hasUnsaved) {
            navigateTask = new NavigateTask();
            navigateTask.action = 0;
            navigateTask.execute();
        } else {
            ActivityUtils.finishWithAnim(this);
        }
    }

    /**
     * Left empty so that the default finish doesn't happen. Back is handled in onKeyDown, and the
     * super call there would otherwise close the activity before saves finish.
     */
    @Override
    public void onBackPressed() {
    }

    public int getCardType() {
        return cardType;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /**
     * Clears the type cache and removes every fragment the manager holds, such as ones it restored
     * from saved state, so getHandler builds fresh ones. Each fragment is cast to
     * ProgramPropertyFragment, so no other fragment type may be added to this activity.
     */
    private void reloadPartitions() {
        for (byte i = 0; i < 14; i++) {
            this.partitionHandlers.put(i, null);
        }

        List list = getSupportFragmentManager().getFragments();
        if (list == null) {
            return;
        }
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < list.size(); i++) {
            ProgramPropertyFragment fragment = (ProgramPropertyFragment) list.get(i);
            if (fragment == null) {
                continue;
            }
            trans.remove(fragment);
        }
        try {
            trans.commitAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Order matters: fragments are cleared before views are bound, and the model is loaded before
     * the orientation icon and the popup menu, which reads cardInfo. The lists are then built
     * asynchronously.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the onStart that follows only start the timer instead of starting a second
        // InitTask.
        resumed = true;
        setContentView(R.layout.activity_program);
        this.reloadPartitions();
        this.bindViews();
        this.loadIntentModel();
        this.updateOrientationIcon();
        this.initPopupMenu();

        initialized = false;

        dataLoaded = false;

        initTask = new InitTask();
        initTask.execute(0);

        programView.setProfessionalVersion(true);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        clearWebViews();
    }

    /**
     * Empties the container with id group, then clears the history and cache of each former child
     * and loads a blank page. Every child is cast to WebView.
     */
    private void clearWebViews() {
        ViewGroup group = (LinearLayout) findViewById(R.id.group);
        List locals = new ArrayList();
        for (int i = 0; i < group.getChildCount(); i++) {
            locals.add(group.getChildAt(i));
        }
        group.removeAllViews();
        for (int i = 0; i < locals.size(); i++) {
            WebView view = (WebView) locals.get(i);
            if (view == null) {
                continue;
            }
            view.clearHistory();
            view.clearCache(true);
            view.loadUrl("about:blank");
        }
    }

    /**
     * Hides the old fragment and shows the new one in one transaction. isPendingRefresh() marks a
     * fragment that has been added before, so an unmarked fragment is added to the right pane and
     * then marked.
     */
    private void switchHandler(final ProgramPropertyFragment oldHandler, final ProgramPropertyFragment newHandler) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.hide(oldHandler);

        if (newHandler.isPendingRefresh()) {
            if (newHandler.isAdded()) {
                trans.show(newHandler);
            }
        } else {
            trans.add(R.id.right_layout, newHandler);
            newHandler.setPendingRefresh(true);
        }
        trans.commitAllowingStateLoss();
    }

    /**
     * Starts the background wait and deletion of the selected partition; it is reached only from
     * the delete confirmation.
     */
    private void startSwitchPartitionTask() {
        SwitchPartitionTask task = new SwitchPartitionTask();
        task.execute();
    }

    /**
     * Back goes through the save check. super then calls the empty onBackPressed, so the activity
     * is closed only by exitWithSave's own path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitWithSave();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Selects the partition at this popup or view position, which must be a valid index into
     * getPartitions(). If the current count form is invalid, the selection is left unchanged.
     */
    private void selectPartition(int position) {
        PartitionRenderer renderer = (PartitionRenderer) programController.getPartitions().get(position);
        renderer.setHost(this);

        PartitionRenderer oldRenderer = programController.getSelected();
        byte oldPartitionType = oldRenderer.getPartitionModel().getPartitionType();
        ProgramPropertyFragment oldHandler = getHandler(oldPartitionType);
        if (oldHandler instanceof DisplayItemFragment) {
            if (!((DisplayItemFragment) oldHandler).validateForm()) {
                return;
            }
        }
        byte newPartitionType = renderer.getPartitionModel().getPartitionType();
        ProgramPropertyFragment newHandler = getHandler(newPartitionType);
        if (oldPartitionType != newPartitionType) {
            switchHandler(oldHandler, newHandler);
        }
        // The screen model's selected flag is never cleared here; only the flags of other
        // partitions are turned off when they lose the selection.
        if (oldPartitionType != 0) {
            oldRenderer.getPartitionModel().setSelected(false);
        }
        renderer.getPartitionModel().setSelected(true);
        programController.setSelected(renderer);

        // The new selection is stored by the controller right after it is set.
        programController.persistSelected();

        updatePageText();

        // A shared fragment reloads when the type changes or when a different partition of the
        // same type is picked. Re-selecting the same partition skips the reload.
        if (oldPartitionType != newPartitionType) {
            refreshHandler(newPartitionType);
        } else {
            if (renderer != oldRenderer) {
                refreshHandler(newPartitionType);
            }
        }
        partitionList.clearSelection();
        partitionList.selectItem(position);
    }

    /**
     * Assumes the fragment for this type is already cached, as getHandler has done in every
     * caller.
     */
    private void refreshHandler(byte partitionType) {
        ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshAll();
    }

    /**
     * Sending always waits for pending saves first, then opens the send screen with the profession
     * flag set.
     */
    private void startSendProgram() {
        navigateTask = new NavigateTask();
        navigateTask.action = 2;
        navigateTask.execute();
    }

    private void bindViews() {
        this.partitionNameView = (TextView) findViewById(R.id.year);
        this.displayNameView = (TextView) findViewById(R.id.display_name);
        this.backButton = (ImageView) findViewById(R.id.left_icon);
        this.settingIcon = (ImageView) findViewById(R.id.power_icon);
        this.infoIcon = (ImageView) findViewById(R.id.memory_icon);
        this.sizeIcon = (ImageView) findViewById(R.id.max_icon);
        this.addPropertyButton = (LinearLayout) findViewById(R.id.add_effect);
        this.confirmDialogButton = (LinearLayout) findViewById(R.id.cancel);
        this.partitionPanel = (LinearLayout) findViewById(R.id.partition_panel);
        this.programView = (ProgramView) findViewById(R.id.program_view);
        this.touchArea = (RelativeLayout) findViewById(R.id.touch_area);
        this.toolbarLayout = (RelativeLayout) findViewById(R.id.tool_bar);
        this.countView = (TextView) findViewById(R.id.partition_count);
        this.inEffectPrevButton = (ImageView) findViewById(R.id.in_effect_prev);
        this.inEffectNextButton = (ImageView) findViewById(R.id.in_effect_next);
        this.effectStopButton = (ImageView) findViewById(R.id.effect_stop);
        this.moveUpButton = (ImageView) findViewById(R.id.move_up);
        this.moveRightButton = (ImageView) findViewById(R.id.move_right);
        this.moveDownButton = (ImageView) findViewById(R.id.move_down);
        this.moveLeftButton = (ImageView) findViewById(R.id.move_left);
        this.firstPageButton = (ImageView) findViewById(R.id.first_page);
        this.prevPageButton = (ImageView) findViewById(R.id.prev_page);
        this.nextPageButton = (ImageView) findViewById(R.id.next_page);
        this.lastPageButton = (ImageView) findViewById(R.id.last_page);
        this.positionView = (TextView) findViewById(R.id.position_text);
        this.zoomResetButton = (ImageView) findViewById(R.id.zoom_reset);
        this.zoomInButton = (ImageView) findViewById(R.id.zoom_in);
        this.zoomOutButton = (ImageView) findViewById(R.id.zoom_out);
        this.previewButton = (ImageView) findViewById(R.id.preview);
        this.orientationButton = (ImageView) findViewById(R.id.orientation);
        this.uploadLayout = (LinearLayout) findViewById(R.id.upload_layout);

        this.tipView = (TextView) findViewById(R.id.tipView);
    }

    /**
     * Returns the cached fragment for a type from 0 to 13, creating and caching it on first use,
     * so each type has exactly one fragment instance. Any other type returns null.
     */
    private ProgramPropertyFragment getHandler(byte type) {
        ProgramPropertyFragment partitionFragment = null;
        switch (type) {
            case 0:
                partitionFragment = (ProgramPropertyFragment) partitionHandlers.get(type);
                if (partitionFragment == null) {
                    partitionFragment = new ProgramPlayFragment();
                    partitionHandlers.put(type, partitionFragment);
                }
                break;
            case 1:
                partitionFragment = (ProgramPropertyFragment) partitionHandlers.get(type);
                if (partitionFragment == null) {
                    partitionFragment = new TextEffectActivity();
                    partitionHandlers.put(type, partitionFragment);
                }
                break;
            case 2:
                partitionFragment = (ProgramPropertyFragment) partitionHandlers.get(type);
                if (partitionFragment == null) {
                    partitionFragment = new WeatherTextEditActivity();
                    partitionHandlers.put(type, partitionFragment);
                }
                break;
            case 3:
                partitionFragment = (ProgramPropertyFragment) partitionHandlers.get(type);
                if (partitionFragment == null) {
                    partitionFragment = new ImagePropertyFragment();
                    partitionHandlers.put(type, partitionFragment);
                }
                break;
            case 4:
                partitionFragment = (ProgramPropertyFragment) partitionHandlers.get(type);
                if (partitionFragment == null) {
                    partitionFragment = new MediaEditFragment();
                    partitionHandlers.put(type, partitionFragment);
                }
                break;
            case 5:
                partitionFragment = (ProgramPropertyFragment) partitionHandlers.get(type);
                if (partitionFragment == null) {
                    partitionFragment = new CoolTextEditFragment();
                    partitionHandlers.put(type, partitionFragment);
                }
                break;
            case 6:
                partitionFragment = (ProgramPropertyFragment) partitionHandlers.get(type);
                if (partitionFragment == null) {
                    partitionFragment = new ClockEditFragment();
                    partitionHandlers.put(type, partitionFragment);
                }
                break;
            case 7:
                partitionFragment = (ProgramPropertyFragment) partitionHandlers.get(type);
                if (partitionFragment == null) {
                    partitionFragment = new ProgramTextPropertyFragment();
                    partitionHandlers.put(type, partitionFragment);
                }
                break;
            case 8:
                partitionFragment = (ProgramPropertyFragment) partitionHandlers.get(type);
                if (partitionFragment == null) {
                    partitionFragment = new PagePropertyFragment();
                    partitionHandlers.put(type, partitionFragment);
                }
                break;
            case 9:
                partitionFragment = (ProgramPropertyFragment) partitionHandlers.get(type);
                if (partitionFragment == null) {
                    partitionFragment = new SettingsActivity();
                    partitionHandlers.put(type, partitionFragment);
                }
                break;
            case 10:
                partitionFragment = (ProgramPropertyFragment) partitionHandlers.get(type);
                if (partitionFragment == null) {
                    partitionFragment = new TextDateFragment();
                    partitionHandlers.put(type, partitionFragment);
                }
                break;
            case 11:
                partitionFragment = (ProgramPropertyFragment) partitionHandlers.get(type);
                if (partitionFragment == null) {
                    partitionFragment = new SensorPropertyFragment();
                    partitionHandlers.put(type, partitionFragment);
                }
                break;
            case 12:
                partitionFragment = (ProgramPropertyFragment) partitionHandlers.get(type);
                if (partitionFragment == null) {
                    partitionFragment = new HumidityUnitFragment();
                    partitionHandlers.put(type, partitionFragment);
                }
                break;
            case 13:
                partitionFragment = (ProgramPropertyFragment) partitionHandlers.get(type);
                if (partitionFragment == null) {
                    partitionFragment = new DisplayItemFragment();
                    partitionHandlers.put(type, partitionFragment);
                }
                break;
        }
        return partitionFragment;
    }

    /**
     * Builds the "add partition" menu. Its item order defines the partition type each position
     * maps to in effectClickListener. Lunar is enabled only for CN or TW locales, and the
     * temperature, humidity and count items are added only when the card supports them.
     */
    private void initPopupMenu() {
        this.popupMenu = new MenuPopup(this, 4, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupMenu.addItem(new ListItem(this, R.string.partition_type_subtitle, R.drawable.partition_type_subtitle_icon, true));
        this.popupMenu.addItem(new ListItem(this, R.string.partition_type_text, R.drawable.partition_type_text_icon, true));
        this.popupMenu.addItem(new ListItem(this, R.string.partition_type_picture, R.drawable.partition_type_picture_icon, true));
        this.popupMenu.addItem(new ListItem(this, R.string.partition_type_animation, R.drawable.partition_type_animation_icon, true));
        this.popupMenu.addItem(new ListItem(this, R.string.partition_type_cool_text, R.drawable.partition_type_cool_text_icon, true));
        this.popupMenu.addItem(new ListItem(this, R.string.partition_type_clock, R.drawable.partition_type_clock_icon, true));
        this.popupMenu.addItem(new ListItem(this, R.string.partition_type_date, R.drawable.partition_type_date_icon, true));
        this.popupMenu.addItem(new ListItem(this, R.string.partition_type_table, R.drawable.partition_type_table_icon, true));
        String lang = LocaleHelper.getInstance().getLocale().getCountry();
        if (!lang.equals("CN") && !lang.equals("TW")) {
            this.popupMenu.addItem(new ListItem(this, R.string.partition_type_lunar, R.drawable.partition_type_lunar_disabled_icon, false));
        } else {
            this.popupMenu.addItem(new ListItem(this, R.string.partition_type_lunar, R.drawable.partition_type_lunar_icon, true));
        }
        this.popupMenu.addItem(new ListItem(this, R.string.partition_type_time, R.drawable.partition_type_time_icon, true));
        if (this.cardInfo.getTempHumidity()) {
            popupMenu.addItem(new ListItem(this, R.string.partition_type_temperature, R.drawable.partition_type_temperature_icon, true));
            popupMenu.addItem(new ListItem(this, R.string.partition_type_humidity, R.drawable.partition_type_humidity_icon, true));
        }
        if (this.cardInfo.getCount()) {
            this.popupMenu.addItem(new ListItem(this, R.string.partition_type_count, R.drawable.partition_type_count_icon, true));
        }
    }

    /**
     * Play mode picker with count (the default) and time, registered under key 14.
     */
    private void initLoopList() {
        this.loopList = new SelectPopup(this, 1, getString(R.string.play_mode_title));
        this.loopList.addItem(new ListItem(this, getString(R.string.play_mode_count), true));
        this.loopList.addItem(new ListItem(this, getString(R.string.play_mode_time), false));
        this.handlerMenus.put((byte) 14, this.loopList);
    }

    /**
     * Speed picker under key 11 with speed 2 highlighted; position p is speed p+1.
     */
    private void initInSpeedList() {
        this.inSpeedList = new SelectPopup(this, 1, getString(R.string.enter_speed_title));
        for (int i = 1; i <= 20; i++) {
            if (i == 1) {
                String paramName = "program_property_speed_fastest";
                int paramId = getResources().getIdentifier(paramName, "string", getPackageName());
                this.inSpeedList.addItem(new ListItem(this, "1 - " + getString(paramId), false));
            } else if (i == 2) {
                this.inSpeedList.addItem(new ListItem(this, "2", true));
            } else if (i == 20) {
                String paramName = "program_property_speed_slowest";
                int paramId = getResources().getIdentifier(paramName, "string", getPackageName());
                this.inSpeedList.addItem(new ListItem(this, "20 - " + getString(paramId), false));
            } else {
                this.inSpeedList.addItem(new ListItem(this, i + "", false));
            }
        }
        this.handlerMenus.put((byte) 11, this.inSpeedList);
    }

    /**
     * Forty entry animations from numbered string resources, the first highlighted, registered
     * under key 10.
     */
    private void initInEffectList() {
        this.inEffectList = new SelectPopup(this, 1, getString(R.string.animation_title));
        for (int i = 1; i <= 40; i++) {
            String paramName = "program_property_animation_type" + i;
            int paramId = getResources().getIdentifier(paramName, "string", getPackageName());
            if (i == 1) {
                this.inEffectList.addItem(new ListItem(this, getString(paramId), true));
            } else {
                this.inEffectList.addItem(new ListItem(this, getString(paramId), false));
            }
        }
        this.handlerMenus.put((byte) 10, this.inEffectList);
    }

    private void initOutSpeedList() {
        this.outSpeedList = new SelectPopup(this, 1, getString(R.string.stay_speed_title));
        for (int i = 1; i <= 20; i++) {
            if (i == 1) {
                String paramName = "program_property_speed_fastest";
                int paramId = getResources().getIdentifier(paramName, "string", getPackageName());
                this.outSpeedList.addItem(new ListItem(this, "1 - " + getString(paramId), false));
            } else if (i == 2) {
                this.outSpeedList.addItem(new ListItem(this, "2", true));
            } else if (i == 20) {
                String paramName = "program_property_speed_slowest";
                int paramId = getResources().getIdentifier(paramName, "string", getPackageName());
                this.outSpeedList.addItem(new ListItem(this, "20 - " + getString(paramId), false));
            } else {
                this.outSpeedList.addItem(new ListItem(this, i + "", false));
            }
        }
        this.handlerMenus.put((byte) 13, this.outSpeedList);
    }

    /**
     * Fourteen exit animations from numbered string resources, the first highlighted, registered
     * under key 12.
     */
    private void initExitEffectList() {
        this.exitEffectList = new SelectPopup(this, 1, getString(R.string.exit_animation_title));
        for (int i = 1; i <= 14; i++) {
            String paramName = "program_property_animation_exit_type" + i;
            int paramId = getResources().getIdentifier(paramName, "string", getPackageName());
            if (i == 1) {
                this.exitEffectList.addItem(new ListItem(this, getString(paramId), true));
            } else {
                this.exitEffectList.addItem(new ListItem(this, getString(paramId), false));
            }
        }
        this.handlerMenus.put((byte) 12, this.exitEffectList);
    }

    /**
     * Opens the popup for a menu key below the program view; unknown keys, or lists whose asset
     * listing failed, are ignored.
     */
    public void showPropertyMenu(byte index) {
        if (handlerMenus.containsKey(index)) {
            SelectPopup popup = (SelectPopup) handlerMenus.get(index);
            popup.showBelow(programView);
        }
    }

    /**
     * Lets the fragment for the current type rebuild the background picker for its own index set
     * and current choice.
     */
    public void reloadBackgroundColorList(int partitionType, int bgindex) {
        initBackgroundColorList(partitionType, bgindex);
    }

    /**
     * Builds the effect popups (keys 10 to 14) only once, using inEffectList as the marker that
     * they exist.
     */
    public void initEffectMenus() {
        if(inEffectList != null) {
            return;
        }
        initInEffectList();
        initInSpeedList();
        initLoopList();
        initExitEffectList();
        initOutSpeedList();
    }

    /**
     * Sets which listener receives picks from a popup; keys that are not registered are ignored.
     */
    public void setMenuAdapter(byte index, SelectPopup.OnItemPickListener listener) {
        if (handlerMenus.containsKey(index)) {
            SelectPopup popup = (SelectPopup) handlerMenus.get(index);
            popup.setListener(listener);
        }
    }

    /**
     * Returns null for a key that is not registered instead of throwing.
     */
    public ListItem getMenuItem(byte menuIndex, int listIndex) {
        if (handlerMenus.containsKey(menuIndex)) {
            SelectPopup popup = (SelectPopup) handlerMenus.get(menuIndex);
            return popup.getItem2(listIndex);
        } else {
            return null;
        }
    }

    /**
     * Highlights a position in a registered popup; unknown keys are ignored.
     */
    public void setMenuSelection(byte index, int offset) {
        if (handlerMenus.containsKey(index)) {
            SelectPopup popup = (SelectPopup) handlerMenus.get(index);
            popup.selectItem(offset);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTip();
    }

    /**
     * An empty tip hides the view; any other text is shown.
     */
    public void updateTip() {
        String tip = NetworkUtils.getTip(this);
        if (tip.equals("")) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(tip);
        }
    }

    public PartitionManager getProgramController() {
        return programController;
    }

    public ProgramView getProgramView() {
        return programView;
    }

    /**
     * Shows "current/total" pages for the selection using Locale.US so the digits stay ASCII.
     * Example: page 3 of 5 is formatted with 3 and 5.
     */
    public void updatePageText() {
        final String pageText = this.getString(R.string.position_format);
        if (this.positionView != null) {
            final String textValue = String.format(Locale.US, pageText, programController.getSelected().getEndRow(), programController.getSelected().getEndCol());
            this.positionView.setText(textValue);
        }
    }

    /**
     * After a stop, the activity either only restarts the timer if it is still initialized, or
     * clears the fragments and runs InitTask again to rebuild the screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.resumed) {
            startTimer();
            return;
        }
        if (this.initialized) {
            startTimer();
            return;
        }
        this.initialized = false;
        this.dataLoaded = false;

        this.reloadPartitions();
        this.initTask = new InitTask();
        this.initTask.execute(0);
        startTimer();

        programView.setProfessionalVersion(true);
    }

    /**
     * The timer stops first, flushing one last sync. A running InitTask is cancelled, which
     * dismisses its dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopTimer();
        if (initTask.getStatus() == AsyncTask.Status.RUNNING) {
            initTask.cancel(true);
        }
        this.resumed = false;
    }

    /**
     * Creates a new daemon timer each time. stopTimer must run between two calls, or the earlier
     * timer keeps running.
     */
    public void startTimer() {
        this.pollTimer = new Timer(true);
        this.pollTask = new TimerTask() {
            @Override
            public void run() {
                syncPartitionEffects();
            }
        };
        this.pollTimer.schedule(this.pollTask, 0, 50);
    }

    /**
     * Runs a final sync so that a pending fragment change is applied before polling stops.
     */
    public void stopTimer() {
        syncPartitionEffects();
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer = null;
        }
        if (this.pollTask != null) {
            this.pollTask.cancel();
            this.pollTask = null;
        }
    }

    /**
     * Build callback that may arrive on any thread. It posts to layoutHandler so the page label is
     * updated on the main thread.
     */
    @Override
    public void complete() {
        Message message = new Message();
        message.what = 1;
        this.layoutHandler.sendMessage(message);
    }

    /**
     * Created along with the activity, so it runs on the main thread; it handles only message 1.
     */
    private Handler layoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                case 1:
                    ProgramActivity.this.updatePageText();
                    break;
            }
        }
    };

    /**
     * Picking a partition in the program view goes through the same selection path as the popup
     * list.
     */
    @Override
    public void onPositionChanged(int index) {
        selectPartition(index);
    }

    /**
     * When the view clears its selection, the fragment for the still-selected type refreshes its
     * position and effect fields.
     */
    @Override
    public void onSelectionCleared() {
        Byte partitionType = programController.getSelected().getPartitionModel().getPartitionType();
        ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPositionAndEffect();
    }

    @Override
    public void onRefresh() {
        byte partitionType = programController.getSelected().getPartitionModel().getPartitionType();
        ((ProgramPropertyFragment) partitionHandlers.get(partitionType)).refreshPreviewPosition();
    }

    /**
     * Left empty: selection from the view arrives through onPositionChanged instead.
     */
    @Override
    public void onProgramSelected(PartitionRenderer renderer) {
    }

    /**
     * Handles image and media picks for the selected partition. Failed or cancelled results are
     * ignored, and request code 7 skips all handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode != 7) {
            // A cropped image for a picture partition (type 3) is saved as Org/org.png. changeType
            // 3 is set under the activity lock so the next timer tick reprocesses the partition.
            if (this.programController.getSelected().getPartitionModel().getPartitionType() == 3) {
                Bitmap bitmap = BitmapUtils.decodeUri(this, CropImageHelper.getActivityResult(data).getUri());
                this.programController.getSelected().saveBitmapToFile(bitmap, "Org", "org.png");
                synchronized (this) {
                    ((ProgramPropertyFragment) this.partitionHandlers.get((byte) 3)).changeType = 3;
                }
            } else if (this.programController.getSelected().getPartitionModel().getPartitionType() == 13) {
                Bitmap bitmap = BitmapUtils.decodeUri(this, CropImageHelper.getActivityResult(data).getUri());
                // For a count partition the "type" extra chooses between two image slots, with 0
                // or a missing value meaning 3.png. The 65535 change type is picked up by the
                // timer's next sync.
                if (data.getIntExtra("type", 0) == 0) {
                    this.programController.getSelected().saveBitmapToFile(bitmap, "Org", "3.png");
                } else {
                    this.programController.getSelected().saveBitmapToFile(bitmap, "Org", "4.png");
                }
                synchronized (this) {
                    ((ProgramPropertyFragment) this.partitionHandlers.get((byte) 13)).changeType = 65535;
                }
            } else if (this.programController.getSelected().getPartitionModel().getPartitionType() == 4) {
                // For media partitions (type 4) only 3GP, AVI, GIF and MP4 files, matched by their
                // upper-cased extension, are passed to the fragment for conversion; other files
                // show a format message.
                final Uri uri = data.getData();
                final String filePath = FileUtils.getPathFromUri(this, uri);
                final String extension = FileUtils.getFileExtension(filePath).toUpperCase();
                switch (extension) {
                    case "3GP":
                    case "AVI":
                    case "GIF":
                    case "MP4":
                        ((MediaEditFragment) this.partitionHandlers.get((byte) 4)).mediaUri = uri;
                        ((MediaEditFragment) this.partitionHandlers.get((byte) 4)).startConversion();
                        break;
                    default:
                        ActivityUtils.showLongToast(this, getString(R.string.msg_video_format));
                        break;
                }
            }
        }
    }
}
