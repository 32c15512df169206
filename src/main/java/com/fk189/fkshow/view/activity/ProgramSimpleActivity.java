/*
 * Runs the simple-mode editor for one program of a display: it loads the display and program named
 * by a saved "displayId,programId" pair, or creates new ones, previews the program in
 * ProgramSimpleView and lets the user add, remove, lay out and edit up to three partitions after
 * index 0. onStart calls loadProgramState, which prepares the program and starts DisplayLoadTask.
 * That task builds the pickers once and reaches onDisplayReady through updateHandler, which wires
 * the preview, the editor fragment and the click listeners. A 50 ms Timer polls
 * refreshPartitionStates, and the AsyncTask subclasses share currentDisplay, currentProgram,
 * displayList and pendingDisplay with the main thread.
 */
package com.fk189.fkshow.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.view.user.ProgramView.ProgramSimpleView;

import app.config.FeatureChecker;

import app.db.DatabaseManager;

import dialog.ConfirmDialog;
import dialog.InputConfirmDialog;
import dialog.ItemListDialog;
import dialog.WaitDialog;
import dialog.NetworkPasswordDialog;

import app.display.CoolPartitionView;
import app.display.DatePartition;
import app.display.DisplayListManager;
import app.display.BuildListener;
import app.display.PartitionRenderer;
import app.display.PartitionManager;
import app.display.ProgramManager;
import app.display.SubtitleElement;
import app.display.TextDrawable;

import app.albeno.BaseActivity;
import app.albeno.ClockPropertyFragment;
import app.albeno.ClockPartitionFragment;
import app.albeno.OnDisplayActionListener;
import app.albeno.PlaySettingsFragment;
import app.albeno.ProgramEditorFragment;
import app.albeno.TextEditFragment;
import app.albeno.SubtitleEditFragment;
import app.albeno.TextPartitionFragment;

import app.picker.ListItem;
import app.picker.MenuPopup;
import app.picker.SelectPopup;

import R.SaveData;

import animation.cache.ProgramSender;

import app.util.ActivityUtils;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.LocaleHelper;
import app.util.NetworkUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProgramSimpleActivity extends BaseActivity implements OnDisplayActionListener, View.OnClickListener, BuildListener {
    private ImageView previewImage;
    private SelectPopup staySpeedPanel;
    private ImageView partitionSettingsButton;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private ImageView zoomResetButton;
    private TextView positionText;
    private LinearLayout layoutMenuLayout;
    private ImageView layoutIcon;
    private MenuPopup toolbarPopup;
    private LinearLayout partition0Layout;
    private LinearLayout partition1Layout;
    private LinearLayout partition2Layout;
    private LinearLayout partition3Layout;
    private ImageView addPartitionButton;
    private TextView partition1Label;
    private ImageView partition1Icon;
    private TextView partition2Label;
    private ImageView partition2Icon;
    private TextView partition3Label;
    private ImageView partition3Icon;
    private TimerTask refreshTask;
    private MenuPopup partitionPopup;
    private LinearLayout sendLayout;
    private TextView versionText;
    private TextView sendButton;
    private TextView wifiButton;
    private MenuPopup toolbarPopup2;
    private int cardType;
    private SelectPopup borderSinglePanel;
    private TextView titleText;
    private SelectPopup borderDoublePanel;
    private ImageView backButton;
    private SelectPopup borderPanel;
    private RelativeLayout previewContainer;
    private SelectPopup blinkSpeedPanel;
    private LinearLayout menuLayout;
    private SelectPopup backgroundPanel;
    private ImageView prevProgramButton;
    private SelectPopup backgroundImagePanel;
    private ImageView nextProgramButton;
    private SelectPopup repeatPanel;
    private LinearLayout toolbarLayout;
    private SelectPopup leaveSpeedPanel;
    private TextView alignButton;
    private SelectPopup animationPanel;
    private ImageView alignAllButton;
    private SelectPopup enterSpeedPanel;
    private ImageView moveEarlierButton;
    private SelectPopup timePanel;
    private ImageView moveLaterButton;
    private SelectPopup exitAnimationPanel;
    /**
     * Holds the editor fragment for each partition type, keyed by Byte 0..13. resetEffectCache and
     * resetEffectHandlers put null under all fourteen keys. getEffectHandler fills a slot on first
     * use, for types 0, 1, 2, 5, 6 and 7 only. refreshPartitionEffect casts the entry for a type
     * and calls it, so that slot must already be filled.
     */
    private Map effectCache = new HashMap<>();
    private ConfirmDialog confirmDialog = null;
    private ProgramSimpleView programView = null;
    /**
     * The display being edited. Prev/next navigation and the saved "displayId,programId" pair both
     * read its program list and ids, so most code here expects it to be non-null once
     * loadDisplayAndProgram has run.
     */
    private ProgramManager currentDisplay = null;
    /**
     * The program being edited. Its partition list is indexed directly: sortPartitions and the tab
     * labelling leave index 0 out, and indexes 1..3 map to the three partition tabs. That is why
     * the add button refuses once the list holds more than three entries.
     */
    private PartitionManager currentProgram = null;
    /**
     * Holds the SelectPopup pickers keyed by property byte. createAllPanels fills keys 0, 2, 3, 4,
     * 5, 6, 7, 8 and 14, and ensurePanels adds 10..13. For a key that is not present, attachPanel,
     * setPanelValue and setPanelListener do nothing and getPanelItem returns null.
     */
    private Map propertyPanels = new HashMap<>();
    private NetworkPasswordDialog networkPasswordDialog = null;
    /**
     * Preview zoom factor. The zoom buttons keep it within 1..10. updatePreviewLayout(true) resets
     * it to 3, or to 2 when the program would not fit at 3.
     */
    private int previewScale = 3;
    /**
     * Set by loadProgramState, the next/previous buttons and ReadDisplayTask. onStop reads its
     * status to cancel a load that is still running.
     */
    DisplayLoadTask loadTask = null;
    SaveWaitTask saveWaitTask = null;
    UploadCheckTask uploadCheckTask = null;
    private boolean resumed = false;
    /**
     * Built by refreshEffects or commitEffectTransaction. Each call begins a fresh transaction, so
     * it only lives for one commit.
     */
    private FragmentTransaction viewTransaction = null;
    private InputConfirmDialog passwordDialog = null;
    private InputConfirmDialog exitDialog = null;
    private ItemListDialog selectLayoutDialog = null;
    /**
     * When true, the next loadProgramState only restarts the timer and clears the flag, keeping
     * the current program, fragments and selection. It is set by the About menu entry, by
     * startActivityFromFragment and by onActivityResult.
     */
    private boolean returningFromSettings = false;
    /**
     * True only after onDisplayReady has committed the editor fragment; refreshPartitionStates
     * ignores timer ticks until then. loadProgramState clears it before touching the program, so
     * timer ticks stop walking the partition list while it is being replaced.
     */
    private boolean programLoaded = false;
    /**
     * Makes DisplayLoadTask build the pickers of createAllPanels once per activity instance; later
     * loads reuse them.
     */
    private boolean initialized = false;
    private DisplayListManager displayList = null;
    /**
     * Set before opening the program list, both by the back button and by SaveWaitTask mode 0.
     * onResume reloads while it is still set. loadProgramState clears it first, so a return that
     * passes through onStart loads once. Only a resume without onStart reloads from onResume.
     */
    private boolean restartOnResume = false;
    /**
     * Maps positions of partitionPopup to partition-type codes for createPartitionOfType. The
     * positions follow the order in which createPartitionPanel adds its items: subtitle, text,
     * cool text, date, clock. They map to 1, 2, 5, 7 and 6. Only highlighted items act.
     */
    private MenuPopup.OnMenuItemClickListener partitionPopupListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if (item.highlighted) {
                switch (position) {
                    case 0: {
                        ProgramSimpleActivity.this.applyPartitionType(1);
                        break;
                    }
                    case 1: {
                        ProgramSimpleActivity.this.applyPartitionType(2);
                        break;
                    }
                    case 2: {
                        ProgramSimpleActivity.this.applyPartitionType(5);
                        break;
                    }
                    case 3: {
                        ProgramSimpleActivity.this.applyPartitionType(7);
                        break;
                    }
                    case 4: {
                        ProgramSimpleActivity.this.applyPartitionType(6);
                        break;
                    }
                }
            }
        }
    };
    /**
     * Switches layouts from the layout menu, keyed by the number of user partitions (list size
     * minus one). With two, position 0 asks for mode 9 and position 1 for mode 10; with three,
     * positions 0..3 ask for modes 11..14. A request is skipped when the program already sits in
     * the exact mode seven lower (2, 3, 4..7), which classifyLayout assigns when the partitions
     * tile the area exactly. With one user partition no case matches, so its single item changes
     * nothing.
     */
    private MenuPopup.OnMenuItemClickListener layoutPopupListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            switch (ProgramSimpleActivity.this.currentProgram.getPartitions().size() - 1) {
                case 2: {
                    if (position == 0) {
                        if (ProgramSimpleActivity.this.currentProgram.getLayoutMode() != 2) {
                            // Example: three partitions in exact two-column mode 2 and position 0
                            // picked: nothing happens. From mode 9 instead, mode 9 is set again,
                            // and applyLayout, the icon refresh and clearSelection run.
                            ProgramSimpleActivity.this.currentProgram.setLayoutMode(9);
                            ProgramSimpleActivity.this.currentProgram.applyLayout();
                            ProgramSimpleActivity.this.updateLayoutIcon();
                            ProgramSimpleActivity.this.programView.clearSelection();
                        }
                    } else if (ProgramSimpleActivity.this.currentProgram.getLayoutMode() != 3) {
                        ProgramSimpleActivity.this.currentProgram.setLayoutMode(10);
                        ProgramSimpleActivity.this.currentProgram.applyLayout();
                        ProgramSimpleActivity.this.updateLayoutIcon();
                        ProgramSimpleActivity.this.programView.clearSelection();
                    }
                    break;
                }
                case 3: {
                    if (position == 0) {
                        if (ProgramSimpleActivity.this.currentProgram.getLayoutMode() != 4) {
                            ProgramSimpleActivity.this.currentProgram.setLayoutMode(11);
                            ProgramSimpleActivity.this.currentProgram.applyLayout();
                            ProgramSimpleActivity.this.updateLayoutIcon();
                            ProgramSimpleActivity.this.programView.clearSelection();
                        }
                    } else if (position == 1) {
                        if (ProgramSimpleActivity.this.currentProgram.getLayoutMode() != 5) {
                            ProgramSimpleActivity.this.currentProgram.setLayoutMode(12);
                            ProgramSimpleActivity.this.currentProgram.applyLayout();
                            ProgramSimpleActivity.this.updateLayoutIcon();
                            ProgramSimpleActivity.this.programView.clearSelection();
                        }
                    } else if (position == 2) {
                        if (ProgramSimpleActivity.this.currentProgram.getLayoutMode() != 6) {
                            ProgramSimpleActivity.this.currentProgram.setLayoutMode(13);
                            ProgramSimpleActivity.this.currentProgram.applyLayout();
                            ProgramSimpleActivity.this.updateLayoutIcon();
                            ProgramSimpleActivity.this.programView.clearSelection();
                        }
                    } else if (position == 3) {
                        if (ProgramSimpleActivity.this.currentProgram.getLayoutMode() != 7) {
                            ProgramSimpleActivity.this.currentProgram.setLayoutMode(14);
                            ProgramSimpleActivity.this.currentProgram.applyLayout();
                            ProgramSimpleActivity.this.updateLayoutIcon();
                            ProgramSimpleActivity.this.programView.clearSelection();
                        }
                    }
                    break;
                }
            }
        }
    };
    /**
     * Handles menu actions by position, in the order createPartitionMenu adds its entries.
     * Positions 0 (parameters) and 4 (Wi-Fi) sit behind the shared password dialog. Positions
     * 1..3, 5..7 and 9 open other screens, and 8 opens the language picker for result 11. Position
     * 10, the professional entry, calls showExitDialog, and 11 and 12 start the two exit screens.
     */
    private MenuPopup.OnMenuItemClickListener toolbarPopupListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            switch (position) {
                case 0: {
                    // Only one password dialog at a time: a second tap while it is open does
                    // nothing.
                    if (ProgramSimpleActivity.this.passwordDialog != null) {
                        break;
                    }
                    ProgramSimpleActivity.this.passwordDialog = new InputConfirmDialog(ProgramSimpleActivity.this, ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.password_prompt), "", 0);
                    ProgramSimpleActivity.this.passwordDialog.show();
                    // The OK listener decides where a valid entry leads. passwordOkListener opens
                    // parameter settings; position 4 gives the same dialog wifiSettingsOkListener
                    // instead.
                    ProgramSimpleActivity.this.passwordDialog.setOnOkListener(ProgramSimpleActivity.this.passwordOkListener);
                    ProgramSimpleActivity.this.passwordDialog.setOnCancelListener(ProgramSimpleActivity.this.dialogCancelListener);
                    // Every way out of the dialog (cancel, close, valid OK) dismisses and nulls
                    // passwordDialog, which reopens the guard above for the next tap.
                    ProgramSimpleActivity.this.passwordDialog.setOnCloseListener(new InputConfirmDialog.OnCloseListener() {
                        @Override
                        public void onClose() {
                            ProgramSimpleActivity.this.passwordDialog.dismiss();
                            ProgramSimpleActivity.this.passwordDialog = null;
                        }
                    });
                    break;
                }
                case 1: {
                    Map data2 = new HashMap();
                    data2.put("BackTitle", ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.default_program_name));
                    ActivityUtils.startActivityWithAnim(ProgramSimpleActivity.this, SettingsBrightnessActivity.class, data2);
                    break;
                }
                case 2: {
                    Map data2 = new HashMap();
                    data2.put("BackTitle", ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.default_program_name));
                    ActivityUtils.startActivityWithAnim(ProgramSimpleActivity.this, SettingsPowerActivity.class, data2);
                    break;
                }
                case 3: {
                    Map data2 = new HashMap();
                    data2.put("BackTitle", ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.menu_parameters));
                    ActivityUtils.startActivityWithAnim(ProgramSimpleActivity.this, SettingsTimerActivity.class, data2);
                    break;
                }
                case 4: {
                    if (ProgramSimpleActivity.this.passwordDialog != null) {
                        break;
                    }
                    ProgramSimpleActivity.this.passwordDialog = new InputConfirmDialog(ProgramSimpleActivity.this, ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.password_prompt), "", 0);
                    ProgramSimpleActivity.this.passwordDialog.show();
                    ProgramSimpleActivity.this.passwordDialog.setOnOkListener(ProgramSimpleActivity.this.wifiSettingsOkListener);
                    ProgramSimpleActivity.this.passwordDialog.setOnCancelListener(ProgramSimpleActivity.this.dialogCancelListener);
                    ProgramSimpleActivity.this.passwordDialog.setOnCloseListener(new InputConfirmDialog.OnCloseListener() {
                        @Override
                        public void onClose() {
                            ProgramSimpleActivity.this.passwordDialog.dismiss();
                            ProgramSimpleActivity.this.passwordDialog = null;
                        }
                    });
                    break;
                }
                case 5: {
                    ActivityUtils.startActivityWithAnim(ProgramSimpleActivity.this, MoreWifiPasswordActivity.class, null);
                    break;
                }
                case 6: {
                    Map data = new HashMap();
                    data.put("BackTitle", ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.default_program_name));
                    ActivityUtils.startActivityWithAnim(ProgramSimpleActivity.this, ToolboxFontActivity.class, data);
                    break;
                }
                case 7: {
                    ActivityUtils.startActivityWithAnim(ProgramSimpleActivity.this, SettingsFirmwareActivity.class, null);
                    break;
                }
                case 8: {
                    Map data = new HashMap();
                    data.put("BackTitle", ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.default_program_name));
                    data.put("Language", ProgramSimpleActivity.this.getLanguageName(LocaleHelper.getInstance().getLocaleIndex()));
                    // Request code 11 comes back in onActivityResult, which reads the Language
                    // extra, applies and stores it, and may recreate this activity.
                    ActivityUtils.startActivityForResultWithAnim(ProgramSimpleActivity.this, ToolboxLanguageActivity.class, data, 11);
                    break;
                }
                case 9: {
                    Map data = new HashMap();
                    data.put("BackTitle", ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.default_program_name));
                    ActivityUtils.startActivityWithAnim(ProgramSimpleActivity.this, MoreAboutActivity.class, data);
                    // Set right after starting the About screen, so the onStart on return only
                    // restarts the timer instead of reloading the program. No other entry of this
                    // listener sets it.
                    ProgramSimpleActivity.this.returningFromSettings = true;
                    break;
                }
                case 10: {
                    // The professional entry switches only after the password in showExitDialog is
                    // accepted.
                    ProgramSimpleActivity.this.showExitDialog();
                    break;
                }
                case 11: {
                    ProgramSimpleActivity.this.startActivity(new Intent(ProgramSimpleActivity.this, MoreExitLoginActivity.class));
                    break;
                }
                case 12: {
                    ProgramSimpleActivity.this.startActivity(new Intent(ProgramSimpleActivity.this, MoreExitActivity.class));
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Shared cancel path of both password flows. It nulls passwordDialog so the menu can open a
     * new one.
     */
    private DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ProgramSimpleActivity.this.passwordDialog.dismiss();
            ProgramSimpleActivity.this.passwordDialog = null;
        }
    };
    /**
     * A valid entry opens parameter settings and closes the dialog. An invalid one shows a toast
     * and leaves the dialog open for another try.
     */
    private DialogInterface.OnClickListener passwordOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (ProgramSimpleActivity.this.passwordDialog.isInputValid()) {
                Map data = new HashMap();
                data.put("BackTitle", ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.default_program_name));
                ActivityUtils.startActivityWithAnim(ProgramSimpleActivity.this, SettingsParameterActivity.class, data);
                ProgramSimpleActivity.this.passwordDialog.dismiss();
                ProgramSimpleActivity.this.passwordDialog = null;
                return;
            }
            ActivityUtils.showLongToast(ProgramSimpleActivity.this, ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.msg_wrong_password));
        }
    };
    /**
     * Same flow as passwordOkListener, but a valid entry leads to the Wi-Fi settings screen.
     */
    private DialogInterface.OnClickListener wifiSettingsOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (ProgramSimpleActivity.this.passwordDialog.isInputValid()) {
                ActivityUtils.startActivityWithAnim(ProgramSimpleActivity.this, SettingsWifiActivity.class, null);
                ProgramSimpleActivity.this.passwordDialog.dismiss();
                ProgramSimpleActivity.this.passwordDialog = null;
                return;
            }
            ActivityUtils.showLongToast(ProgramSimpleActivity.this, ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.msg_wrong_password));
        }
    };
    /**
     * Created on the main thread together with the activity, so the no-argument Handler delivers
     * there. DisplayLoadTask sends what == 1 from its worker thread, and onDisplayReady then runs
     * where views may be touched.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                ProgramSimpleActivity.this.onDisplayReady();
            }
        }
    };
    /**
     * Receives what == 1 from complete() and updates the position text on the main thread,
     * whatever thread called complete().
     */
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                ProgramSimpleActivity.this.updatePositionText();
            }
        }
    };
    private Timer refreshTimer = null;
    /**
     * When FeatureChecker's check is enabled, UploadCheckTask checks the program first and saves
     * only if no conflict is found. Otherwise the save-and-send starts at once.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (FeatureChecker.getInstance().isCheckEnabled(ProgramSimpleActivity.this)) {
                ProgramSimpleActivity.this.uploadCheckTask = new UploadCheckTask();
                ProgramSimpleActivity.this.uploadCheckTask.execute(new Integer[0]);
                return;
            }
            ProgramSimpleActivity.this.saveCurrentDisplay();
        }
    };
    /**
     * Display built by importDisplay from read data. onReadDone, or the OK of showNoDisplayDialog,
     * adds it to displayList; cancel or close of that dialog drops it.
     */
    private ProgramManager pendingDisplay = null;
    ReadDisplayTask readTask = null;
    /**
     * Opens SendActivity for result 12. The first display whose model is marked selected is passed
     * along, if any. onActivityResult imports the returned SaveData.
     */
    private View.OnClickListener sendCommandListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Map data = new HashMap();
            data.put("CommandType", 1002);
            if (ProgramSimpleActivity.this.displayList.hasSelection()) {
                Iterator iterator = ProgramSimpleActivity.this.displayList.getDisplays().iterator();
                while (iterator.hasNext()) {
                    ProgramManager disp = (ProgramManager) iterator.next();
                    if (disp.getDisplayConfig().getModel().getSelected()) {
                        data.put("Display", disp.getDisplayConfig().getModel());
                        break;
                    }
                }
            }
            data.put("ReturnData", Boolean.TRUE);
            ActivityUtils.startActivityForResultNoAnim(ProgramSimpleActivity.this, SendActivity.class, data, 12);
        }
    };
    /**
     * Opens the system Wi-Fi settings. Request code 0 has no branch of its own in
     * onActivityResult.
     */
    private View.OnClickListener wifiSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent sit = new Intent("android.settings.WIFI_SETTINGS");
            ProgramSimpleActivity.this.startActivityForResult(sit, 0);
        }
    };
    private DialogInterface.OnClickListener exitCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ProgramSimpleActivity.this.exitDialog.dismiss();
            ProgramSimpleActivity.this.exitDialog = null;
        }
    };
    /**
     * On a valid password, calls FileUtils.saveProfession(this, true) and shows the restart
     * prompt, whose OK starts MainActivity and finishes this activity. An invalid one keeps the
     * dialog open and shows a toast.
     */
    private DialogInterface.OnClickListener exitOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (ProgramSimpleActivity.this.exitDialog.isInputValid()) {
                ProgramSimpleActivity.this.exitDialog.dismiss();
                ProgramSimpleActivity.this.exitDialog = null;
                FileUtils.saveProfession(ProgramSimpleActivity.this, true);
                ProgramSimpleActivity.this.showRestartDialog();
                return;
            }
            ActivityUtils.showLongToast(ProgramSimpleActivity.this, ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.msg_wrong_password));
        }
    };
    /**
     * Each dialog field doubles as a guard: its show method returns while the field is non-null,
     * and each listener nulls it after dismissing.
     */
    private ConfirmDialog restartDialog = null;
    private ConfirmDialog displayDialog = null;

    /**
     * Sizes the preview to the full window width and a quarter of the height left after
     * previewContainer's height, then centres the program. Example: window 1080x1920, container
     * 240, program 128x32 units: sh = (1920 - 240) / 4 = 420. Since 384 <= 1080 and 96 <= 420,
     * scale stays 3; startX = (1080 - 384) / 2 = 348 and startY = (420 - 96) / 2 = 162, so the
     * viewport origin is (116, 54). When the scaled size plus 40 exceeds the space, the offset is
     * 20 pixels instead.
     */
    private void updatePreviewLayout(boolean autoAdjust) {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Orientation-adjusted size of the program at factor 1. The factor is applied here through
        // previewScale.
        int bitmapWidth = this.currentProgram.getScreen().getOrientedWidthUnits(this.currentProgram.getScreen().getProgram().getOrientationT(), 1);
        int bitmapHeight = this.currentProgram.getScreen().getOrientedHeightUnits(this.currentProgram.getScreen().getProgram().getOrientationT(), 1);
        int sw = size.x;
        int sh = (size.y - this.previewContainer.getLayoutParams().height) / 4;
        // Auto mode only chooses 3 or 2; it never goes below 2, however large the program is.
        if (autoAdjust) {
            this.previewScale = 3;
            if (bitmapWidth * 3 > sw || bitmapHeight * 3 > sh) {
                this.previewScale = 2;
            }
        }
        this.programView.setScale(this.previewScale);
        int startX = bitmapWidth * this.previewScale + 40 > sw ? 20 : (sw - bitmapWidth * this.previewScale) / 2;
        int startY = bitmapHeight * this.previewScale + 40 > sh ? 20 : (sh - bitmapHeight * this.previewScale) / 2;
        this.programView.setScreenRect(new Rect(0, 0, sw, sh));
        // Integer division turns the pixel offsets into program units, rounding down to whole
        // units.
        this.programView.updateViewport(startX / this.previewScale, startY / this.previewScale);
        this.programView.setLayoutParams(new LinearLayout.LayoutParams(sw, sh));
    }

    /**
     * Creates a partition of the given type code in currentProgram. It sets this activity as host,
     * marks it not ready, and marks its model selected. createPartitionOfType then makes it the
     * program's selection.
     */
    private PartitionRenderer newPartition(int partitionType) {
        PartitionRenderer partition = this.currentProgram.createPartition((byte) partitionType);
        partition.setHost(this);
        partition.setReady(false);
        partition.getPartitionModel().setSelected(true);
        return partition;
    }

    /**
     * Runs once, from onCreate. -16777216 is opaque black as an ARGB int. The popups are only
     * built here; bindListeners attaches their listeners once a program is ready.
     */
    private void setupUi() {
        this.toolbarLayout.setVisibility(View.INVISIBLE);
        this.addPartitionButton.setColorFilter(-16777216);
        createPartitionPanel();
        createPartitionMenu();
        createToolbarMenu();
    }

    /**
     * Entry point of partitionPopupListener. With only the partition at index 0, mode 8 is set and
     * the add runs at once. Otherwise the user first picks a layout from buildLayoutChoices, and
     * the dialog's which argument goes to setLayoutMode as it is. ApplyPartitionTask mode 1 then
     * waits for the partitions and calls createPartitionOfType with the type on its worker thread.
     */
    private void applyPartitionType(int partitionType) {
        // An open layout dialog blocks a second add until it is answered or closed.
        if (this.selectLayoutDialog != null) {
            return;
        }
        if (this.currentProgram.getPartitions().size() == 1) {
            this.currentProgram.setLayoutMode(8);
            ApplyPartitionTask task = new ApplyPartitionTask();
            task.mode = 1;
            task.execute(new Integer[]{Integer.valueOf(partitionType)});
        } else {
            ArrayList choices = buildLayoutChoices(this.currentProgram.getPartitions().size());
            this.selectLayoutDialog = new ItemListDialog(this, choices);
            this.selectLayoutDialog.show();
            this.selectLayoutDialog.setOnItemClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProgramSimpleActivity.this.selectLayoutDialog.dismiss();
                    ProgramSimpleActivity.this.selectLayoutDialog = null;
                    ProgramSimpleActivity.this.currentProgram.setLayoutMode(which);
                    ApplyPartitionTask task = new ApplyPartitionTask();
                    task.mode = 1;
                    task.execute(new Integer[]{Integer.valueOf(partitionType)});
                }
            });
            this.selectLayoutDialog.setOnCloseListener(new ItemListDialog.OnCloseListener() {
                @Override
                public void onClose() {
                    ProgramSimpleActivity.this.selectLayoutDialog.dismiss();
                    ProgramSimpleActivity.this.selectLayoutDialog = null;
                }
            });
        }
    }

    /**
     * Refills the layout menu for the current number of user partitions. For orientations 1 and 3,
     * the icons of each group change order, while layoutPopupListener maps a position to the same
     * mode either way; only the picture for a position follows the orientation. One user partition
     * gets a single icon, and none leaves the menu empty.
     */
    private void populateLayoutMenu() {
        this.toolbarPopup.clearItems();
        switch (this.currentProgram.getPartitions().size() - 1) {
            case 1: {
                this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_single_icon));
                break;
            }
            case 2: {
                switch (this.currentProgram.getScreen().getProgramModel().getOrientationT()) {
                    case 0:
                    case 2: {
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_two_columns_icon));
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_two_rows_icon));
                        break;
                    }
                    case 1:
                    case 3: {
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_two_rows_icon));
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_two_columns_icon));
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (this.currentProgram.getScreen().getProgramModel().getOrientationT()) {
                    case 0: {
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_three_columns_icon));
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_three_rows_icon));
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_left_column_icon));
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_right_column_icon));
                        break;
                    }
                    case 1: {
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_three_rows_icon));
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_three_columns_icon));
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_top_row_icon));
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_bottom_row_icon));
                        break;
                    }
                    case 2: {
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_three_columns_icon));
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_three_rows_icon));
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_right_column_icon));
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_left_column_icon));
                        break;
                    }
                    case 3: {
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_three_rows_icon));
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_three_columns_icon));
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_bottom_row_icon));
                        this.toolbarPopup.addItem(new ListItem(this, "", com.fk189.fkshow.R.drawable.layout_top_row_icon));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the partition chosen in the add menu, on ApplyPartitionTask's worker thread. Subtitle
     * (1) and text (2) partitions start with the partition's own name as text. A type 5 partition
     * starts with the counter_default_text string, in-speed value 6 and stop value 0; types 6 and
     * 7 keep their defaults. The new partition becomes the selection before applyLayout places it
     * under the mode set by applyPartitionType.
     */
    private void createPartitionOfType(int partitionType) {
        PartitionRenderer dp = null;
        switch (partitionType) {
            case 1: {
                dp = newPartition(1);
                ((SubtitleElement) dp).getSubtitle().setText(dp.getPartitionModel().getPartitionName());
                break;
            }
            case 2: {
                dp = newPartition(2);
                ((TextDrawable) dp).getTextModel().setText(dp.getPartitionModel().getPartitionName());
                break;
            }
            case 5: {
                dp = newPartition(5);
                CoolPartitionView counter = (CoolPartitionView) dp;
                counter.getCoolModel().setText(getString(com.fk189.fkshow.R.string.counter_default_text));
                counter.getCoolModel().setInSpeedValue((byte) 6);
                counter.getCoolModel().setInStopValue(0);
                break;
            }
            case 6: {
                dp = newPartition(6);
                break;
            }
            case 7: {
                dp = newPartition(7);
                break;
            }
        }
        this.currentProgram.setSelected(dp);
        this.currentProgram.applyLayout();
        // The icon is a view; this runs on ApplyPartitionTask's worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgramSimpleActivity.this.updateLayoutIcon();
            }
        });
    }

    /**
     * Runs on the main thread after DisplayLoadTask. The view gets the program and callback before
     * updatePreviewLayout sizes it. The cached fragment references are dropped so
     * commitEffectTransaction creates a fresh editor for the selected partition. When that commit
     * throws, programLoaded stays false, the timer keeps ignoring ticks and this call binds no
     * listeners.
     */
    private void onDisplayReady() {
        this.programView.setProgramCtrl(this.currentProgram);
        this.programView.setCallback(this);
        updatePreviewLayout(true);
        resetEffectHandlers();
        if (!applyEffects()) {
            this.programLoaded = false;
            return;
        }
        bindListeners();
        this.programLoaded = true;
    }

    /**
     * Leaves the editor once every partition reports needsRedraw() true. If any reports false,
     * SaveWaitTask polls until all do and then takes the same step. Mode 0 (back button) sets
     * restartOnResume and opens the program list; mode 1 (back key) finishes with the exit
     * animation. Example: three partitions where the last still returns false show the wait dialog
     * instead of leaving at once.
     */
    private void navigateAfterSave(int mode) {
        boolean allReady = true;
        for (int i = 0; i < this.currentProgram.getPartitions().size(); i++) {
            if (!((PartitionRenderer) this.currentProgram.getPartitions().get(i)).needsRedraw()) {
                allReady = false;
                break;
            }
        }
        if (allReady) {
            if (mode == 0) {
                this.restartOnResume = true;
                startActivity(new Intent(this, ProgramListSimpleActivity.class));
            } else if (mode == 1) {
                ActivityUtils.finishWithAnim(this);
            }
        } else {
            this.saveWaitTask = new SaveWaitTask();
            this.saveWaitTask.mode = mode;
            this.saveWaitTask.execute(new Integer[0]);
        }
    }

    /**
     * Drops every editor fragment. All fourteen cache slots become null, and each fragment in the
     * support manager is removed; the cast requires each to be a ProgramEditorFragment.
     * commitAllowingStateLoss lets this run after the state has been saved, and an exception from
     * the commit is ignored. Called from onCreate and before each program switch.
     */
    private void resetEffectCache() {
        for (byte i = (byte) 0; i < (byte) 14; i = (byte) (i + 1)) {
            this.effectCache.put(Byte.valueOf(i), null);
        }
        List fragments = getSupportFragmentManager().getFragments();
        // No fragments means nothing to remove once the cache slots are cleared.
        if (fragments == null) {
            return;
        }
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        for (int i2 = 0; i2 < fragments.size(); i2++) {
            ProgramEditorFragment fragment = (ProgramEditorFragment) fragments.get(i2);
            if (fragment != null) {
                tx.remove(fragment);
            }
        }
        try {
            tx.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    /**
     * Asks how to store read display data. OK starts ReadDisplayTask with action 1, which adds the
     * imported display as a new one. Cancel starts it with action 2, which replaces the current
     * display. Close imports nothing, and a second call while the dialog is open is ignored.
     */
    private void showImportDialog(final SaveData saveData) {
        if (this.confirmDialog != null) {
            return;
        }
        this.confirmDialog = new ConfirmDialog(this, getString(com.fk189.fkshow.R.string.read_display_store_as), getString(com.fk189.fkshow.R.string.read_display_current), getString(com.fk189.fkshow.R.string.read_display_new));
        this.confirmDialog.show();
        this.confirmDialog.setOnOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgramSimpleActivity.this.confirmDialog.dismiss();
                ProgramSimpleActivity.this.confirmDialog = null;
                ProgramSimpleActivity.this.readTask = new ReadDisplayTask();
                ProgramSimpleActivity.this.readTask.displayData = saveData;
                ProgramSimpleActivity.this.readTask.execute(new Integer[]{Integer.valueOf(1)});
            }
        });
        this.confirmDialog.setOnCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgramSimpleActivity.this.confirmDialog.dismiss();
                ProgramSimpleActivity.this.confirmDialog = null;
                ProgramSimpleActivity.this.readTask = new ReadDisplayTask();
                ProgramSimpleActivity.this.readTask.displayData = saveData;
                ProgramSimpleActivity.this.readTask.execute(new Integer[]{Integer.valueOf(2)});
            }
        });
        this.confirmDialog.setOnCloseListener(new ConfirmDialog.OnCloseListener() {
            @Override
            public void onClose() {
                ProgramSimpleActivity.this.confirmDialog.dismiss();
                ProgramSimpleActivity.this.confirmDialog = null;
            }
        });
    }

    /**
     * Resets all four tabs (background, text and marker) to the inactive colour with black text.
     * highlightPartition then recolours the selected tab, so this must run first.
     */
    private void applyPartitionColors() {
        int color = ContextCompat.getColor(this, com.fk189.fkshow.R.color.settings_tab_inactive_color);
        this.partition0Layout.setBackgroundColor(color);
        ((TextView) this.partition0Layout.findViewById(com.fk189.fkshow.R.id.partition0_layout_text)).setTextColor(-16777216);
        this.partition0Layout.findViewById(com.fk189.fkshow.R.id.partition0_layout_mark).setBackgroundColor(color);
        this.partition1Layout.setBackgroundColor(color);
        ((TextView) this.partition1Layout.findViewById(com.fk189.fkshow.R.id.partition1_layout_text)).setTextColor(-16777216);
        this.partition1Layout.findViewById(com.fk189.fkshow.R.id.partition1_layout_mark).setBackgroundColor(color);
        this.partition2Layout.setBackgroundColor(color);
        ((TextView) this.partition2Layout.findViewById(com.fk189.fkshow.R.id.partition2_layout_text)).setTextColor(-16777216);
        this.partition2Layout.findViewById(com.fk189.fkshow.R.id.partition2_layout_mark).setBackgroundColor(color);
        this.partition3Layout.setBackgroundColor(color);
        ((TextView) this.partition3Layout.findViewById(com.fk189.fkshow.R.id.partition3_layout_text)).setTextColor(-16777216);
        this.partition3Layout.findViewById(com.fk189.fkshow.R.id.partition3_layout_mark).setBackgroundColor(color);
    }

    /**
     * Deletes the partition at the given list index from currentProgram, passing true to
     * deletePartition; an index at or past the list size is ignored. Called from
     * applyPartitionSelection on ApplyPartitionTask's worker thread.
     */
    private void selectPartitionAt(int index) {
        if (index >= this.currentProgram.getPartitions().size()) {
            return;
        }
        this.currentProgram.deletePartition((PartitionRenderer) this.currentProgram.getPartitions().get(index), true);
    }

    /**
     * Runs on the Timer thread every 50 ms and once from stopTimer; synchronized keeps calls from
     * overlapping. A non-zero startCol is consumed: it is ORed into startRow when needsRedraw() is
     * false, or replaces startRow when true. startCol is then cleared and the partition refreshed.
     * Example: startCol 17, startRow 2, needsRedraw() false gives startRow 17 | 2 = 19, then
     * onLayoutChanged(true) and refresh(). applyAlignment and the program buttons queue this work
     * by setting startCol.
     */
    private synchronized void refreshPartitionStates() {
        if (!this.programLoaded) {
            return;
        }
        // Cleared or unset programs are skipped as well, since ticks start before the first load
        // completes.
        if (this.currentProgram == null) {
            return;
        }
        for (int i = 0; i < this.currentProgram.getPartitions().size(); i++) {
            PartitionRenderer partition = (PartitionRenderer) this.currentProgram.getPartitions().get(i);
            int status = partition.getStartCol();
            if (status != 0) {
                if (!partition.needsRedraw()) {
                    partition.setStartRow(status | partition.getStartRow());
                } else {
                    partition.setStartRow(status);
                }
                partition.setStartCol(0);
                if (!partition.needsRedraw()) {
                    partition.onLayoutChanged(true);
                }
                partition.refresh();
            }
        }
    }

    /**
     * Asks before removing the partition at the given index (1..3, from the tab icons). The
     * removal task starts only when the dialog's getResult() equals
     * ConfirmDialog.BUTTONS_OK_CANCEL. ApplyPartitionTask mode 0 then deletes the partition on its
     * worker thread.
     */
    private void confirmRemovePartition(int partitionIndex) {
        if (this.confirmDialog != null) {
            return;
        }
        this.confirmDialog = new ConfirmDialog(this, getString(com.fk189.fkshow.R.string.msg_delete_partition), ConfirmDialog.BUTTONS_OK_CANCEL);
        this.confirmDialog.show();
        this.confirmDialog.setOnOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ProgramSimpleActivity.this.confirmDialog.getResult() == ConfirmDialog.BUTTONS_OK_CANCEL) {
                    ApplyPartitionTask task = new ApplyPartitionTask();
                    task.mode = 0;
                    task.execute(new Integer[]{Integer.valueOf(partitionIndex)});
                }
                ProgramSimpleActivity.this.confirmDialog.dismiss();
                ProgramSimpleActivity.this.confirmDialog = null;
            }
        });
        this.confirmDialog.setOnCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgramSimpleActivity.this.confirmDialog.dismiss();
                ProgramSimpleActivity.this.confirmDialog = null;
            }
        });
        this.confirmDialog.setOnCloseListener(new ConfirmDialog.OnCloseListener() {
            @Override
            public void onClose() {
                ProgramSimpleActivity.this.confirmDialog.dismiss();
                ProgramSimpleActivity.this.confirmDialog = null;
            }
        });
    }

    /**
     * Deletes a partition, selects the last one left and steps the layout mode down to one for one
     * fewer partition, on ApplyPartitionTask's worker thread. Modes 2 and 3 become 8, the value
     * classifyLayout gives a lone partition not filling the area. Modes 4 and 5 become 9 and 10,
     * its values for two side-by-side or stacked partitions, and mode 1 becomes 0. In modes 6 and
     * 7, removing the full-height column (index 1 or 3) leaves a stacked pair, mode 10; any other
     * removal leaves mode 9.
     */
    private void applyPartitionSelection(int partitionIndex) {
        selectPartitionAt(partitionIndex);
        PartitionRenderer program1 = (PartitionRenderer) this.currentProgram.getPartitions().get(this.currentProgram.getPartitions().size() - 1);
        program1.getPartitionModel().setSelected(true);
        this.currentProgram.setSelected(program1);
        switch (this.currentProgram.getLayoutMode()) {
            case 1:
                this.currentProgram.setLayoutMode(0);
                break;
            case 2:
            case 3:
                this.currentProgram.setLayoutMode(8);
                break;
            case 4:
                this.currentProgram.setLayoutMode(9);
                break;
            case 5:
                this.currentProgram.setLayoutMode(10);
                break;
            case 6:
                if (partitionIndex == 1) {
                    this.currentProgram.setLayoutMode(10);
                    break;
                }
                this.currentProgram.setLayoutMode(9);
                break;
            case 7:
                if (partitionIndex == 3) {
                    this.currentProgram.setLayoutMode(10);
                    break;
                }
                this.currentProgram.setLayoutMode(9);
                break;
            default:
                break;
        }
        this.currentProgram.applyLayout();
        // The icon is a view; this runs on ApplyPartitionTask's worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgramSimpleActivity.this.updateLayoutIcon();
            }
        });
    }

    /**
     * Called from every successful onDisplayReady. setOnClickListener replaces earlier listeners,
     * so repeated calls do not stack. Listeners for tabs 1..3 sit on their icon and label views;
     * partition 0's whole layout is clickable. Until the first call, none of these views react.
     */
    private void bindListeners() {
        this.backButton.setOnClickListener(this);
        this.menuLayout.setOnClickListener(this);
        this.prevProgramButton.setOnClickListener(this);
        this.nextProgramButton.setOnClickListener(this);
        this.toolbarPopup2.setListener(this.toolbarPopupListener);
        this.alignButton.setOnClickListener(this);
        this.alignAllButton.setOnClickListener(this);
        this.moveEarlierButton.setOnClickListener(this);
        this.moveLaterButton.setOnClickListener(this);
        this.previewImage.setOnClickListener(this);
        this.partitionSettingsButton.setOnClickListener(this);
        this.zoomInButton.setOnClickListener(this);
        this.zoomOutButton.setOnClickListener(this);
        this.zoomResetButton.setOnClickListener(this);
        this.layoutMenuLayout.setOnClickListener(this);
        this.partition0Layout.setOnClickListener(this);
        if (this.partition1Layout != null) {
            this.partition1Icon.setOnClickListener(this);
            this.partition1Label.setOnClickListener(this);
        }
        if (this.partition2Layout != null) {
            this.partition2Icon.setOnClickListener(this);
            this.partition2Label.setOnClickListener(this);
        }
        if (this.partition3Layout != null) {
            this.partition3Icon.setOnClickListener(this);
            this.partition3Label.setOnClickListener(this);
        }
        this.addPartitionButton.setOnClickListener(this);
        this.sendLayout.setOnClickListener(this.sendClickListener);
        this.sendButton.setOnClickListener(this.sendCommandListener);
        this.wifiButton.setOnClickListener(this.wifiSettingsListener);
        this.partitionPopup.setListener(this.partitionPopupListener);
        this.toolbarPopup.setListener(this.layoutPopupListener);
    }

    /**
     * Mode 2 makes SaveWaitTask wait for all partitions and then open SendActivity with command
     * type 27.
     */
    private void saveCurrentDisplay() {
        this.saveWaitTask = new SaveWaitTask();
        this.saveWaitTask.mode = 2;
        this.saveWaitTask.execute(new Integer[0]);
    }

    /**
     * Marks one tab with the active colour. An index outside 0..3, such as -1 from
     * indexOfPartition, matches no case and changes nothing.
     */
    private void highlightPartition(int index) {
        int color = ContextCompat.getColor(this, com.fk189.fkshow.R.color.settings_tab_active_color);
        switch (index) {
            case 0: {
                ((TextView) this.partition0Layout.findViewById(com.fk189.fkshow.R.id.partition0_layout_text)).setTextColor(color);
                this.partition0Layout.findViewById(com.fk189.fkshow.R.id.partition0_layout_mark).setBackgroundColor(color);
                break;
            }
            case 1: {
                this.partition1Label.setTextColor(color);
                this.partition1Layout.findViewById(com.fk189.fkshow.R.id.partition1_layout_mark).setBackgroundColor(color);
                break;
            }
            case 2: {
                this.partition2Label.setTextColor(color);
                this.partition2Layout.findViewById(com.fk189.fkshow.R.id.partition2_layout_mark).setBackgroundColor(color);
                break;
            }
            case 3: {
                this.partition3Label.setTextColor(color);
                this.partition3Layout.findViewById(com.fk189.fkshow.R.id.partition3_layout_mark).setBackgroundColor(color);
                break;
            }
        }
    }

    // Snaps the partitions back to the layout grid and swaps their order where the layout requires it.
    private void applyAlignment() {
        // Modes 2 and 3 need three partitions. Modes 4..7 need four and a selected partition whose
        // type is not 0; without that selection, a toast with the program_list_deleted string
        // appears. Each case rewrites the models' x or y, calls swapPartitions and ORs 17 into
        // startCol, which the next refreshPartitionStates tick consumes.
        switch (this.currentProgram.getLayoutMode()) {
            case 2: {
                if (this.currentProgram.getPartitions().size() < 3) {
                    return;
                }
                // Two columns: partition 2 moves to the area origin and partition 1 right after
                // it, then swapPartitions is called on the pair. Example: origin x 0 and partition
                // 2 width 64 give partition 2 x = 0 and partition 1 x = 64.
                int x = this.currentProgram.getScreen().getCenteredPoint(0, 0, 1).x;
                PartitionRenderer p1 = (PartitionRenderer) this.currentProgram.getPartitions().get(1);
                PartitionRenderer p2 = (PartitionRenderer) this.currentProgram.getPartitions().get(2);
                p2.getPartitionModel().setX(x);
                p1.getPartitionModel().setX(x + p2.getPartitionModel().getWidth());
                this.currentProgram.swapPartitions(p1, p2);
                p1.setStartCol(p1.getStartCol() | 17);
                p2.setStartCol(p2.getStartCol() | 17);
                break;
            }
            case 3: {
                if (this.currentProgram.getPartitions().size() < 3) {
                    return;
                }
                // Two rows, the same move along y: partition 2 takes the origin y and partition 1
                // goes below it by partition 2's height.
                int y = this.currentProgram.getScreen().getCenteredPoint(0, 0, 1).y;
                PartitionRenderer p1 = (PartitionRenderer) this.currentProgram.getPartitions().get(1);
                PartitionRenderer p2 = (PartitionRenderer) this.currentProgram.getPartitions().get(2);
                p2.getPartitionModel().setY(y);
                p1.getPartitionModel().setY(y + p2.getPartitionModel().getHeight());
                this.currentProgram.swapPartitions(p1, p2);
                p1.setStartCol(p1.getStartCol() | 17);
                p2.setStartCol(p2.getStartCol() | 17);
                break;
            }
            case 4:
                if (this.currentProgram.getSelected() != null && this.currentProgram.getSelected().getPartitionModel().getPartitionType() != 0) {
                    if (this.currentProgram.getPartitions().size() < 4) {
                        break;
                    }
                    // Three columns: the selected partition picks the pair, 1 with 2 when index 1
                    // is selected and 2 with 3 otherwise. The pair keeps the first one's x as its
                    // start and changes order along x.
                    int index = this.currentProgram.indexOfPartition(this.currentProgram.getSelected());
                    PartitionRenderer p12;
                    PartitionRenderer p22;
                    if (index == 1) {
                        p12 = (PartitionRenderer) this.currentProgram.getPartitions().get(1);
                        p22 = (PartitionRenderer) this.currentProgram.getPartitions().get(2);
                    } else if (index == 2) {
                        p12 = (PartitionRenderer) this.currentProgram.getPartitions().get(2);
                        p22 = (PartitionRenderer) this.currentProgram.getPartitions().get(3);
                    } else {
                        p12 = (PartitionRenderer) this.currentProgram.getPartitions().get(2);
                        p22 = (PartitionRenderer) this.currentProgram.getPartitions().get(3);
                    }
                    int x = p12.getPartitionModel().getX();
                    p22.getPartitionModel().setX(x);
                    p12.getPartitionModel().setX(x + p22.getPartitionModel().getWidth());
                    this.currentProgram.swapPartitions(p12, p22);
                    p12.setStartCol(p12.getStartCol() | 17);
                    p22.setStartCol(p22.getStartCol() | 17);
                    break;
                }
                ActivityUtils.showLongToast(this, getString(com.fk189.fkshow.R.string.program_list_deleted));
                break;
            case 5:
                if (this.currentProgram.getSelected() != null && this.currentProgram.getSelected().getPartitionModel().getPartitionType() != 0) {
                    if (this.currentProgram.getPartitions().size() < 4) {
                        break;
                    }
                    int index2 = this.currentProgram.indexOfPartition(this.currentProgram.getSelected());
                    PartitionRenderer p13;
                    PartitionRenderer p23;
                    if (index2 == 1) {
                        p13 = (PartitionRenderer) this.currentProgram.getPartitions().get(1);
                        p23 = (PartitionRenderer) this.currentProgram.getPartitions().get(2);
                    } else if (index2 == 2) {
                        p13 = (PartitionRenderer) this.currentProgram.getPartitions().get(2);
                        p23 = (PartitionRenderer) this.currentProgram.getPartitions().get(3);
                    } else {
                        p13 = (PartitionRenderer) this.currentProgram.getPartitions().get(2);
                        p23 = (PartitionRenderer) this.currentProgram.getPartitions().get(3);
                    }
                    int y = p13.getPartitionModel().getY();
                    p23.getPartitionModel().setY(y);
                    p13.getPartitionModel().setY(y + p23.getPartitionModel().getHeight());
                    this.currentProgram.swapPartitions(p13, p23);
                    p13.setStartCol(p13.getStartCol() | 17);
                    p23.setStartCol(p23.getStartCol() | 17);
                    break;
                }
                ActivityUtils.showLongToast(this, getString(com.fk189.fkshow.R.string.program_list_deleted));
                break;
            case 6:
                if (this.currentProgram.getSelected() != null && this.currentProgram.getSelected().getPartitionModel().getPartitionType() != 0) {
                    if (this.currentProgram.getPartitions().size() < 4) {
                        break;
                    }
                    // With the column at index 1 selected, partitions 2 and 3 move to its x and
                    // the column moves right of them. Two swaps follow, and the mode switches to 7
                    // at once, with the icon updated and the preview selection cleared.
                    if (this.currentProgram.indexOfPartition(this.currentProgram.getSelected()) == 1) {
                        PartitionRenderer p14 = (PartitionRenderer) this.currentProgram.getPartitions().get(1);
                        PartitionRenderer p24 = (PartitionRenderer) this.currentProgram.getPartitions().get(2);
                        PartitionRenderer p3 = (PartitionRenderer) this.currentProgram.getPartitions().get(3);
                        int x = p14.getPartitionModel().getX();
                        p24.getPartitionModel().setX(x);
                        p3.getPartitionModel().setX(x);
                        p14.getPartitionModel().setX(x + p24.getPartitionModel().getWidth());
                        this.currentProgram.swapPartitions(p14, p24);
                        this.currentProgram.swapPartitions(p14, p3);
                        p14.setStartCol(p14.getStartCol() | 17);
                        p24.setStartCol(p24.getStartCol() | 17);
                        p3.setStartCol(p24.getStartCol() | 17);
                        this.currentProgram.setLayoutMode(7);
                        updateLayoutIcon();
                        this.programView.clearSelection();
                        break;
                    }
                    // Otherwise the stacked pair at indexes 2 and 3 changes places along y,
                    // starting from partition 2's y.
                    PartitionRenderer p15 = (PartitionRenderer) this.currentProgram.getPartitions().get(2);
                    PartitionRenderer pa3 = (PartitionRenderer) this.currentProgram.getPartitions().get(3);
                    int y = p15.getPartitionModel().getY();
                    pa3.getPartitionModel().setY(y);
                    p15.getPartitionModel().setY(y + pa3.getPartitionModel().getHeight());
                    this.currentProgram.swapPartitions(p15, pa3);
                    p15.setStartCol(p15.getStartCol() | 17);
                    pa3.setStartCol(pa3.getStartCol() | 17);
                    break;
                }
                ActivityUtils.showLongToast(this, getString(com.fk189.fkshow.R.string.program_list_deleted));
                break;
            case 7:
                if (this.currentProgram.getSelected() != null && this.currentProgram.getSelected().getPartitionModel().getPartitionType() != 0) {
                    if (this.currentProgram.getPartitions().size() < 4) {
                        break;
                    }
                    // With the column at index 3 selected, it moves to partition 1's x and both
                    // stacked partitions move right of it by its width. Two swaps follow, and the
                    // mode switches to 6 at once.
                    if (this.currentProgram.indexOfPartition(this.currentProgram.getSelected()) == 3) {
                        PartitionRenderer p16 = (PartitionRenderer) this.currentProgram.getPartitions().get(1);
                        PartitionRenderer p2b = (PartitionRenderer) this.currentProgram.getPartitions().get(2);
                        PartitionRenderer p3b = (PartitionRenderer) this.currentProgram.getPartitions().get(3);
                        int x = p16.getPartitionModel().getX();
                        p3b.getPartitionModel().setX(x);
                        p16.getPartitionModel().setX(p3b.getPartitionModel().getWidth() + x);
                        p2b.getPartitionModel().setX(x + p3b.getPartitionModel().getWidth());
                        this.currentProgram.swapPartitions(p2b, p3b);
                        this.currentProgram.swapPartitions(p16, p3b);
                        p16.setStartCol(p16.getStartCol() | 17);
                        p2b.setStartCol(p2b.getStartCol() | 17);
                        p3b.setStartCol(p2b.getStartCol() | 17);
                        this.currentProgram.setLayoutMode(6);
                        updateLayoutIcon();
                        this.programView.clearSelection();
                        break;
                    }
                    // Otherwise the stacked pair at indexes 1 and 2 changes places along y,
                    // starting from partition 1's y.
                    PartitionRenderer p17 = (PartitionRenderer) this.currentProgram.getPartitions().get(1);
                    PartitionRenderer p2c = (PartitionRenderer) this.currentProgram.getPartitions().get(2);
                    int y = p17.getPartitionModel().getY();
                    p2c.getPartitionModel().setY(y);
                    p17.getPartitionModel().setY(y + p2c.getPartitionModel().getHeight());
                    this.currentProgram.swapPartitions(p17, p2c);
                    p17.setStartCol(p17.getStartCol() | 17);
                    p2c.setStartCol(p2c.getStartCol() | 17);
                    break;
                }
                ActivityUtils.showLongToast(this, getString(com.fk189.fkshow.R.string.program_list_deleted));
                break;
            default:
                break;
        }
        // Tab labels and the highlight follow the new list order. The early returns for modes 2
        // and 3 with fewer than three partitions skip this.
        updatePartitionVisibility();
        highlightPartition(indexOfPartition(this.currentProgram.getSelected()));
    }

    /**
     * Labels the tab for list index 1..3; other indexes are ignored.
     */
    private void setPartitionLabel(int index, String text) {
        switch (index) {
            case 1: {
                this.partition1Label.setText(text);
                break;
            }
            case 2: {
                this.partition2Label.setText(text);
                break;
            }
            case 3: {
                this.partition3Label.setText(text);
                break;
            }
        }
    }

    /**
     * Returns the index of the next program after currentProgram that is a basic layout, or -1
     * when none follows. Each candidate's partitions are loaded from the database, opening and
     * releasing DatabaseManager per candidate, before isBasicLayout is asked. Example: programs
     * [current, B not basic, C basic] return 2, skipping B.
     */
    private int findNextProgram() {
        int i = this.currentDisplay.getPrograms().indexOf(this.currentProgram) + 1;
        if (i > this.currentDisplay.getPrograms().size() - 1) {
            return -1;
        }
        int i2 = i;
        while (i2 < this.currentDisplay.getPrograms().size()) {
            PartitionManager program = this.currentDisplay.getPrograms().get(i2);
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            databaseManager.init(this);
            program.loadPartitions(databaseManager.getDatabase());
            databaseManager.release();
            if (program.isBasicLayout()) {
                return i2;
            }
            i2++;
        }
        return -1;
    }

    /**
     * Shows the icon for mapOrientation's result from orientation and layout mode. Results 0 and 1
     * share the single icon, and results outside 0..9 leave the icon as it is. It touches a view,
     * so worker-thread callers post it to the main thread.
     */
    private void updateLayoutIcon() {
        switch (this.currentProgram.mapOrientation(this.currentProgram.getScreen().getProgramModel().getOrientationT(), this.currentProgram.getLayoutMode())) {
            case 0:
            case 1:
                this.layoutIcon.setImageResource(com.fk189.fkshow.R.drawable.layout_single_icon);
                break;
            case 2:
                this.layoutIcon.setImageResource(com.fk189.fkshow.R.drawable.layout_two_columns_icon);
                break;
            case 3:
                this.layoutIcon.setImageResource(com.fk189.fkshow.R.drawable.layout_two_rows_icon);
                break;
            case 4:
                this.layoutIcon.setImageResource(com.fk189.fkshow.R.drawable.layout_three_columns_icon);
                break;
            case 5:
                this.layoutIcon.setImageResource(com.fk189.fkshow.R.drawable.layout_three_rows_icon);
                break;
            case 6:
                this.layoutIcon.setImageResource(com.fk189.fkshow.R.drawable.layout_left_column_icon);
                break;
            case 7:
                this.layoutIcon.setImageResource(com.fk189.fkshow.R.drawable.layout_right_column_icon);
                break;
            case 8:
                this.layoutIcon.setImageResource(com.fk189.fkshow.R.drawable.layout_top_row_icon);
                break;
            case 9:
                this.layoutIcon.setImageResource(com.fk189.fkshow.R.drawable.layout_bottom_row_icon);
                break;
            default:
                break;
        }
    }

    /**
     * The backward counterpart of findNextProgram: returns the nearest basic-layout program before
     * currentProgram, or -1 when currentProgram is first or none qualifies.
     */
    private int findPreviousProgram() {
        int currentIndex = this.currentDisplay.getPrograms().indexOf(this.currentProgram);
        int i = currentIndex - 1;
        if (i < 0) {
            return -1;
        }
        int i2 = i;
        while (i2 >= 0) {
            PartitionManager program = this.currentDisplay.getPrograms().get(i2);
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            databaseManager.init(this);
            program.loadPartitions(databaseManager.getDatabase());
            databaseManager.release();
            if (program.isBasicLayout()) {
                return i2;
            }
            i2--;
        }
        return -1;
    }

    /**
     * Sets the selected partition's endRow to its endCol, the upper bound that
     * incrementPartitionValue also stops at; updatePositionText then shows both values.
     */
    private void clearPartitionContent() {
        this.currentProgram.getSelected().setEndRow(this.currentProgram.getSelected().getEndCol());
    }

    /**
     * Looks up every view once from activity_program_simple. Must run after setContentView and
     * before setupUi, which uses toolbarLayout and addPartitionButton.
     */
    private void bindViews() {
        this.titleText = (TextView) findViewById(com.fk189.fkshow.R.id.title_text);
        this.backButton = (ImageView) findViewById(com.fk189.fkshow.R.id.back_button_2);
        this.menuLayout = (LinearLayout) findViewById(com.fk189.fkshow.R.id.menu_layout);
        this.prevProgramButton = (ImageView) findViewById(com.fk189.fkshow.R.id.prev_program_button);
        this.nextProgramButton = (ImageView) findViewById(com.fk189.fkshow.R.id.next_program_button);
        this.programView = (ProgramSimpleView) findViewById(com.fk189.fkshow.R.id.program_view_2);
        this.previewContainer = (RelativeLayout) findViewById(com.fk189.fkshow.R.id.preview_container);
        this.alignButton = (TextView) findViewById(com.fk189.fkshow.R.id.align_button);
        this.alignAllButton = (ImageView) findViewById(com.fk189.fkshow.R.id.align_all_button);
        this.moveEarlierButton = (ImageView) findViewById(com.fk189.fkshow.R.id.move_earlier_button);
        this.moveLaterButton = (ImageView) findViewById(com.fk189.fkshow.R.id.move_later_button);
        this.previewImage = (ImageView) findViewById(com.fk189.fkshow.R.id.preview_image);
        this.partitionSettingsButton = (ImageView) findViewById(com.fk189.fkshow.R.id.partition_settings_button);
        this.positionText = (TextView) findViewById(com.fk189.fkshow.R.id.position_text_2);
        this.zoomInButton = (ImageView) findViewById(com.fk189.fkshow.R.id.zoom_in_button);
        this.zoomOutButton = (ImageView) findViewById(com.fk189.fkshow.R.id.zoom_out_button);
        this.zoomResetButton = (ImageView) findViewById(com.fk189.fkshow.R.id.zoom_reset_button);
        this.layoutMenuLayout = (LinearLayout) findViewById(com.fk189.fkshow.R.id.layout_menu_layout);
        this.layoutIcon = (ImageView) findViewById(com.fk189.fkshow.R.id.layout_icon);
        this.partition0Layout = (LinearLayout) findViewById(com.fk189.fkshow.R.id.partition0_layout);
        this.partition1Layout = (LinearLayout) findViewById(com.fk189.fkshow.R.id.partition1_layout);
        this.partition2Layout = (LinearLayout) findViewById(com.fk189.fkshow.R.id.partition2_layout);
        this.partition3Layout = (LinearLayout) findViewById(com.fk189.fkshow.R.id.partition3_layout);
        this.addPartitionButton = (ImageView) findViewById(com.fk189.fkshow.R.id.add_partition_button);
        this.toolbarLayout = (LinearLayout) findViewById(com.fk189.fkshow.R.id.toolbar_layout);
        this.partition1Icon = (ImageView) findViewById(com.fk189.fkshow.R.id.partition1_icon);
        this.partition1Label = (TextView) findViewById(com.fk189.fkshow.R.id.partition1_layout_text);
        this.partition2Icon = (ImageView) findViewById(com.fk189.fkshow.R.id.partition2_icon);
        this.partition2Label = (TextView) findViewById(com.fk189.fkshow.R.id.partition2_layout_text);
        this.partition3Icon = (ImageView) findViewById(com.fk189.fkshow.R.id.partition3_icon);
        this.partition3Label = (TextView) findViewById(com.fk189.fkshow.R.id.partition3_layout_text);
        this.sendLayout = (LinearLayout) findViewById(com.fk189.fkshow.R.id.send_layout_2);
        this.versionText = (TextView) findViewById(com.fk189.fkshow.R.id.version_text);
        this.sendButton = (TextView) findViewById(com.fk189.fkshow.R.id.send_button);
        this.wifiButton = (TextView) findViewById(com.fk189.fkshow.R.id.wifi_button);
    }

    /**
     * Moves endRow of the selected partition up by one, capped at endCol. Example: endRow 3 with
     * endCol 5 gives 4, endRow 5 stays 5, and an endRow above endCol is pulled down to endCol.
     */
    private void incrementPartitionValue() {
        int v = this.currentProgram.getSelected().getEndRow();
        int p = this.currentProgram.getSelected().getEndCol();
        if (v < p) {
            this.currentProgram.getSelected().setEndRow(v + 1);
        } else {
            this.currentProgram.getSelected().setEndRow(p);
        }
    }

    /**
     * Moves endRow down by one with a floor of 1, so values of 1 or less become 1; together these
     * buttons keep endRow within 1..endCol.
     */
    private void decrementPartitionValue() {
        int v = this.currentProgram.getSelected().getEndRow();
        if (v > 1) {
            this.currentProgram.getSelected().setEndRow(v - 1);
        } else {
            this.currentProgram.getSelected().setEndRow(1);
        }
    }

    private void resetPartitionValue() {
        this.currentProgram.getSelected().setEndRow(1);
    }

    /**
     * Returns -1 for a partition not in the list, which highlightPartition ignores.
     */
    private int indexOfPartition(PartitionRenderer targetPartition) {
        return this.currentProgram.getPartitions().indexOf(targetPartition);
    }

    /**
     * Shown when importDisplay returns -2. OK replaces the display from displayList.getSelected2()
     * with pendingDisplay, which takes over the old order number, and deletes the old display. It
     * then calls FileUtils.saveProfession(this, true) and restarts at MainActivity. Cancel and
     * close drop pendingDisplay.
     */
    private void showNoDisplayDialog() {
        if (this.displayDialog != null) {
            return;
        }
        this.displayDialog = new ConfirmDialog(this, getString(com.fk189.fkshow.R.string.msg_create_display), ConfirmDialog.BUTTONS_OK_CANCEL);
        this.displayDialog.show();
        this.displayDialog.setOnOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgramManager currentDisp = ProgramSimpleActivity.this.displayList.getSelected2();
                if (currentDisp != null) {
                    ProgramSimpleActivity.this.pendingDisplay.getDisplayConfig().getModel().setOrderNo(currentDisp.getDisplayConfig().getModel().getOrderNo());
                    ProgramSimpleActivity.this.displayList.getDisplays().remove(currentDisp);
                    currentDisp.deleteDisplay();
                }
                if (ProgramSimpleActivity.this.pendingDisplay != null) {
                    ProgramSimpleActivity.this.displayList.addItem(ProgramSimpleActivity.this.pendingDisplay);
                }
                FileUtils.saveProfession(ProgramSimpleActivity.this, true);
                Intent intent = new Intent(ProgramSimpleActivity.this, MainActivity.class);
                ProgramSimpleActivity.this.startActivity(intent);
                ProgramSimpleActivity.this.finish();
                ProgramSimpleActivity.this.displayDialog.dismiss();
                ProgramSimpleActivity.this.displayDialog = null;
            }
        });
        this.displayDialog.setOnCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgramSimpleActivity.this.pendingDisplay = null;
                ProgramSimpleActivity.this.displayDialog.dismiss();
                ProgramSimpleActivity.this.displayDialog = null;
            }
        });
        this.displayDialog.setOnCloseListener(new ConfirmDialog.OnCloseListener() {
            @Override
            public void onClose() {
                ProgramSimpleActivity.this.pendingDisplay = null;
                ProgramSimpleActivity.this.displayDialog.dismiss();
                ProgramSimpleActivity.this.displayDialog = null;
            }
        });
    }

    // Orders the partitions left to right, then top to bottom within a column.
    private void sortPartitions() {
        int i;
        int j;
        // Fewer than three entries means at most one user partition, so there is nothing to order.
        if (this.currentProgram.getPartitions().size() < 3) {
            return;
        }
        // First pass: index 0 stays put, and for each later pair the one with the smaller x is
        // moved first. Example: x 64 at index 1 and x 0 at index 2 lead to swapPartitions on them.
        for (i = 1; i < this.currentProgram.getPartitions().size(); i++) {
            for (j = i + 1; j < this.currentProgram.getPartitions().size(); j++) {
                if (((PartitionRenderer) this.currentProgram.getPartitions().get(i)).getPartitionModel().getX() > ((PartitionRenderer) this.currentProgram.getPartitions().get(j)).getPartitionModel().getX()) {
                    this.currentProgram.swapPartitions((PartitionRenderer) this.currentProgram.getPartitions().get(i), (PartitionRenderer) this.currentProgram.getPartitions().get(j));
                }
            }
        }
        // Second pass: swaps a pair only when the earlier one has the greater y and is not to the
        // right of the later one, so order within a column goes top to bottom while columns keep
        // their order.
        for (i = 1; i < this.currentProgram.getPartitions().size(); i++) {
            for (j = i + 1; j < this.currentProgram.getPartitions().size(); j++) {
                if (((PartitionRenderer) this.currentProgram.getPartitions().get(i)).getPartitionModel().getY() > ((PartitionRenderer) this.currentProgram.getPartitions().get(j)).getPartitionModel().getY() && ((PartitionRenderer) this.currentProgram.getPartitions().get(i)).getPartitionModel().getX() >= ((PartitionRenderer) this.currentProgram.getPartitions().get(j)).getPartitionModel().getX()) {
                    this.currentProgram.swapPartitions((PartitionRenderer) this.currentProgram.getPartitions().get(i), (PartitionRenderer) this.currentProgram.getPartitions().get(j));
                }
            }
        }
    }

    /**
     * Returns the cached editor fragment for a partition type, creating it on first use: 0
     * PlaySettingsFragment, 1 SubtitleEditFragment, 2 TextPartitionFragment, 5 TextEditFragment, 6
     * ClockPartitionFragment, 7 ClockPropertyFragment. Any other type returns null and caches
     * nothing.
     */
    private ProgramEditorFragment getEffectHandler(Byte effectType) {
        ProgramEditorFragment handler = null;
        switch (effectType.byteValue()) {
            case 0: {
                handler = (ProgramEditorFragment) this.effectCache.get(effectType);
                if (handler == null) {
                    handler = new PlaySettingsFragment();
                    this.effectCache.put(effectType, handler);
                }
                break;
            }
            case 1: {
                handler = (ProgramEditorFragment) this.effectCache.get(effectType);
                if (handler == null) {
                    handler = new SubtitleEditFragment();
                    this.effectCache.put(effectType, handler);
                }
                break;
            }
            case 2: {
                handler = (ProgramEditorFragment) this.effectCache.get(effectType);
                if (handler == null) {
                    handler = new TextPartitionFragment();
                    this.effectCache.put(effectType, handler);
                }
                break;
            }
            case 5: {
                handler = (ProgramEditorFragment) this.effectCache.get(effectType);
                if (handler == null) {
                    handler = new TextEditFragment();
                    this.effectCache.put(effectType, handler);
                }
                break;
            }
            case 6: {
                handler = (ProgramEditorFragment) this.effectCache.get(effectType);
                if (handler == null) {
                    handler = new ClockPartitionFragment();
                    this.effectCache.put(effectType, handler);
                }
                break;
            }
            case 7: {
                handler = (ProgramEditorFragment) this.effectCache.get(effectType);
                if (handler == null) {
                    handler = new ClockPropertyFragment();
                    this.effectCache.put(effectType, handler);
                }
                break;
            }
        }
        return handler;
    }

    /**
     * Builds the layout choices shown before a partition is added, sized by the current list
     * length, so the modes describe the list after the add. Each item carries its mode, and the
     * first is highlighted. Two entries offer 10 (stacked) and 9 (side by side); three offer
     * 11..14, the values layoutPopupListener uses for three user partitions. Example: two entries,
     * orientation 0: [10 with the two-rows icon, 9 with the two-columns icon]; orientations 1 and
     * 3 only swap the icons.
     */
    private ArrayList buildLayoutChoices(int partitionCount) {
        ArrayList list = new ArrayList<>();
        switch (partitionCount) {
            case 1:
                list.add(new ListItem(this, "", 8, com.fk189.fkshow.R.drawable.layout_single_icon, true));
                break;
            case 2:
                switch (this.currentProgram.getScreen().getProgramModel().getOrientationT()) {
                    case 0:
                    case 2:
                        list.add(new ListItem(this, "", 10, com.fk189.fkshow.R.drawable.layout_two_rows_icon, true));
                        list.add(new ListItem(this, "", 9, com.fk189.fkshow.R.drawable.layout_two_columns_icon, false));
                        break;
                    case 1:
                    case 3:
                        list.add(new ListItem(this, "", 10, com.fk189.fkshow.R.drawable.layout_two_columns_icon, true));
                        list.add(new ListItem(this, "", 9, com.fk189.fkshow.R.drawable.layout_two_rows_icon, false));
                        break;
                }
                break;
            case 3:
                switch (this.currentProgram.getScreen().getProgramModel().getOrientationT()) {
                    case 0:
                        list.add(new ListItem(this, "", 11, com.fk189.fkshow.R.drawable.layout_three_columns_icon, true));
                        list.add(new ListItem(this, "", 12, com.fk189.fkshow.R.drawable.layout_three_rows_icon, false));
                        list.add(new ListItem(this, "", 13, com.fk189.fkshow.R.drawable.layout_left_column_icon, false));
                        list.add(new ListItem(this, "", 14, com.fk189.fkshow.R.drawable.layout_right_column_icon, false));
                        break;
                    case 1:
                        list.add(new ListItem(this, "", 11, com.fk189.fkshow.R.drawable.layout_three_rows_icon, true));
                        list.add(new ListItem(this, "", 12, com.fk189.fkshow.R.drawable.layout_three_columns_icon, false));
                        list.add(new ListItem(this, "", 13, com.fk189.fkshow.R.drawable.layout_top_row_icon, false));
                        list.add(new ListItem(this, "", 14, com.fk189.fkshow.R.drawable.layout_bottom_row_icon, false));
                        break;
                    case 2:
                        list.add(new ListItem(this, "", 11, com.fk189.fkshow.R.drawable.layout_three_columns_icon, true));
                        list.add(new ListItem(this, "", 12, com.fk189.fkshow.R.drawable.layout_three_rows_icon, false));
                        list.add(new ListItem(this, "", 13, com.fk189.fkshow.R.drawable.layout_right_column_icon, false));
                        list.add(new ListItem(this, "", 14, com.fk189.fkshow.R.drawable.layout_left_column_icon, false));
                        break;
                    case 3:
                        list.add(new ListItem(this, "", 11, com.fk189.fkshow.R.drawable.layout_three_rows_icon, true));
                        list.add(new ListItem(this, "", 12, com.fk189.fkshow.R.drawable.layout_three_columns_icon, false));
                        list.add(new ListItem(this, "", 13, com.fk189.fkshow.R.drawable.layout_bottom_row_icon, false));
                        list.add(new ListItem(this, "", 14, com.fk189.fkshow.R.drawable.layout_top_row_icon, false));
                        break;
                }
                break;
        }
        return list;
    }

    /**
     * Swaps the visible editor to the one for a partition type. Every cached fragment is hidden,
     * and the one for the type is added to partition_editor_container on first use, with
     * setRefreshing(true), then shown. An exception from the commit is ignored.
     */
    private void refreshEffects(int effectType) {
        this.viewTransaction = getSupportFragmentManager().beginTransaction();
        for (byte i = (byte) 0; i < (byte) 14; i = (byte) (i + 1)) {
            if (this.effectCache.get(Byte.valueOf(i)) != null) {
                this.viewTransaction.hide((Fragment) this.effectCache.get(Byte.valueOf(i)));
            }
        }
        ProgramEditorFragment handler = getEffectHandler(Byte.valueOf((byte) effectType));
        if (handler != null && !handler.isAdded()) {
            this.viewTransaction.add(com.fk189.fkshow.R.id.partition_editor_container, handler);
            handler.setRefreshing(true);
        }
        this.viewTransaction.show(handler);
        try {
            this.viewTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    // Derives the layout mode from the current partition geometry.
    private void classifyLayout() {
        // The screen's inner size and origin at factor 1 are the reference that exact layouts must
        // match.
        int areaWidth = this.currentProgram.getScreen().getInnerWidthUnits((byte) 0, 1);
        int areaHeight = this.currentProgram.getScreen().getInnerHeightUnits((byte) 0, 1);
        int originX = this.currentProgram.getScreen().getCenteredPoint(0, 0, 1).x;
        int originY = this.currentProgram.getScreen().getCenteredPoint(0, 0, 1).y;
        // Only index 0 gives mode 0. One user partition gives 1 when it covers the whole inner
        // area, otherwise 8.
        if (this.currentProgram.getPartitions().size() < 2) {
            this.currentProgram.setLayoutMode(0);
        } else if (this.currentProgram.getPartitions().size() < 3) {
            PartitionRenderer p1a = (PartitionRenderer) this.currentProgram.getPartitions().get(1);
            if (p1a.getPartitionModel().getX() == originX && p1a.getPartitionModel().getWidth() == areaWidth
                    && p1a.getPartitionModel().getY() == originY && p1a.getPartitionModel().getHeight() == areaHeight) {
                this.currentProgram.setLayoutMode(1);
            } else {
                this.currentProgram.setLayoutMode(8);
            }
        } else if (this.currentProgram.getPartitions().size() == 3) {
            PartitionRenderer p1b = (PartitionRenderer) this.currentProgram.getPartitions().get(1);
            PartitionRenderer p2a = (PartitionRenderer) this.currentProgram.getPartitions().get(2);
            // Two user partitions: partition 1 left of partition 2 counts as columns, 2 when they
            // tile the area exactly and 9 otherwise; anything else counts as rows, 3 or 10.
            // Example: area 96x32 at (0, 0), partition 1 at x 0 width 32 and partition 2 at x 32
            // width 64, both at y 0 with height 32, give 2. Partition 2 at x 40 gives 9.
            if (p1b.getPartitionModel().getX() < p2a.getPartitionModel().getX()) {
                if (p1b.getPartitionModel().getX() == originX
                        && p1b.getPartitionModel().getX() + p1b.getPartitionModel().getWidth() == p2a.getPartitionModel().getX()
                        && p1b.getPartitionModel().getWidth() + p2a.getPartitionModel().getWidth() == areaWidth
                        && p1b.getPartitionModel().getY() == originY && p2a.getPartitionModel().getY() == originY
                        && p1b.getPartitionModel().getHeight() == areaHeight && p2a.getPartitionModel().getHeight() == areaHeight) {
                    this.currentProgram.setLayoutMode(2);
                } else {
                    this.currentProgram.setLayoutMode(9);
                }
            } else if (p1b.getPartitionModel().getY() == originY
                    && p1b.getPartitionModel().getY() + p1b.getPartitionModel().getHeight() == p2a.getPartitionModel().getY()
                    && p1b.getPartitionModel().getHeight() + p2a.getPartitionModel().getHeight() == areaHeight
                    && p1b.getPartitionModel().getX() == originX && p2a.getPartitionModel().getX() == originX
                    && p1b.getPartitionModel().getWidth() == areaWidth && p2a.getPartitionModel().getWidth() == areaWidth) {
                this.currentProgram.setLayoutMode(3);
            } else {
                this.currentProgram.setLayoutMode(10);
            }
        } else if (this.currentProgram.getPartitions().size() == 4) {
            PartitionRenderer p1c = (PartitionRenderer) this.currentProgram.getPartitions().get(1);
            PartitionRenderer p2b = (PartitionRenderer) this.currentProgram.getPartitions().get(2);
            PartitionRenderer p3b = (PartitionRenderer) this.currentProgram.getPartitions().get(3);
            // Three user partitions: 4 three columns, 5 three rows, 6 a full-height column at the
            // left with two stacked on the right, and 7 two stacked on the left with a full-height
            // column at the right; anything else gives 11. Lists with more than four entries leave
            // the mode unchanged.
            if (p1c.getPartitionModel().getX() == originX
                    && p1c.getPartitionModel().getX() + p1c.getPartitionModel().getWidth() == p2b.getPartitionModel().getX()
                    && p2b.getPartitionModel().getX() + p2b.getPartitionModel().getWidth() == p3b.getPartitionModel().getX()
                    && p1c.getPartitionModel().getY() == originY && p2b.getPartitionModel().getY() == originY
                    && p3b.getPartitionModel().getY() == originY && p1c.getPartitionModel().getHeight() == areaHeight
                    && p2b.getPartitionModel().getHeight() == areaHeight && p3b.getPartitionModel().getHeight() == areaHeight) {
                this.currentProgram.setLayoutMode(4);
            } else if (p1c.getPartitionModel().getY() == originY
                    && p1c.getPartitionModel().getY() + p1c.getPartitionModel().getHeight() == p2b.getPartitionModel().getY()
                    && p2b.getPartitionModel().getY() + p2b.getPartitionModel().getHeight() == p3b.getPartitionModel().getY()
                    && p1c.getPartitionModel().getX() == originX && p2b.getPartitionModel().getX() == originX
                    && p3b.getPartitionModel().getX() == originX && p1c.getPartitionModel().getWidth() == areaWidth
                    && p2b.getPartitionModel().getWidth() == areaWidth && p3b.getPartitionModel().getWidth() == areaWidth) {
                this.currentProgram.setLayoutMode(5);
            } else if (p1c.getPartitionModel().getX() == originX && p1c.getPartitionModel().getHeight() == areaHeight
                    && p2b.getPartitionModel().getX() == p3b.getPartitionModel().getX()
                    && p1c.getPartitionModel().getX() + p1c.getPartitionModel().getWidth() == p2b.getPartitionModel().getX()
                    && p2b.getPartitionModel().getWidth() == p3b.getPartitionModel().getWidth()
                    && p1c.getPartitionModel().getWidth() + p2b.getPartitionModel().getWidth() == areaWidth
                    && p2b.getPartitionModel().getY() == originY
                    && p2b.getPartitionModel().getY() + p2b.getPartitionModel().getHeight() == p3b.getPartitionModel().getY()
                    && p2b.getPartitionModel().getHeight() + p3b.getPartitionModel().getHeight() == areaHeight) {
                this.currentProgram.setLayoutMode(6);
            } else if (p1c.getPartitionModel().getX() == originX && p2b.getPartitionModel().getX() == originX
                    && p1c.getPartitionModel().getWidth() == p2b.getPartitionModel().getWidth()
                    && p1c.getPartitionModel().getY() + p1c.getPartitionModel().getHeight() == p2b.getPartitionModel().getY()
                    && p1c.getPartitionModel().getHeight() + p2b.getPartitionModel().getHeight() == areaHeight
                    && p3b.getPartitionModel().getY() == originY && p3b.getPartitionModel().getHeight() == areaHeight
                    && p1c.getPartitionModel().getX() + p1c.getPartitionModel().getWidth() == p3b.getPartitionModel().getX()
                    && p1c.getPartitionModel().getWidth() + p3b.getPartitionModel().getWidth() == areaWidth) {
                this.currentProgram.setLayoutMode(7);
            } else {
                this.currentProgram.setLayoutMode(11);
            }
        }
    }

    /**
     * Makes a partition the selection, from a tap in the preview or a tab. Tab colours reset and
     * the new index is highlighted. The editor fragment is swapped only when the type code
     * differs, since one cached fragment serves all partitions of a type. The old model is
     * deselected unless its type is 0, the new one is selected, and persistSelected is called.
     * initState then reloads the editor, and runs a second time when the type or the partition
     * changed.
     */
    private void selectPartition(PartitionRenderer partition) {
        partition.setHost(this);
        PartitionRenderer currentPartition = this.currentProgram.getSelected();
        byte newType = partition.getPartitionModel().getPartitionType();
        byte oldType = currentPartition.getPartitionModel().getPartitionType();
        applyPartitionColors();
        highlightPartition(indexOfPartition(partition));
        if (oldType != newType) {
            refreshEffects(newType);
        }
        if (oldType != (byte) 0) {
            currentPartition.getPartitionModel().setSelected(false);
        }
        partition.getPartitionModel().setSelected(true);
        this.currentProgram.setSelected(partition);
        this.currentProgram.persistSelected();
        refreshPartitionEffect(newType);
        if (oldType != newType) {
            refreshPartitionEffect(newType);
        } else if (partition != currentPartition) {
            refreshPartitionEffect(newType);
        }
    }

    /**
     * Runs on ReadDisplayTask's worker thread. Builds a new DisplayModel named
     * default_display_name plus the last three digits of the current millisecond time, so a time
     * ending in 4567 gives 567. Keeps its ProgramManager in pendingDisplay and returns
     * ProgramSender.sendToCard's code; onReadDone treats -1 and -2 specially and any other code as
     * success.
     */
    private int importDisplay(SaveData saveData) {
        ProgramSender sender = new ProgramSender();
        String fileName = "" + System.currentTimeMillis();
        String deviceName = getString(com.fk189.fkshow.R.string.default_display_name) + fileName.substring(fileName.length() - 3);
        DisplayModel model = new DisplayModel();
        model.setCompanyID("1");
        model.setDisplayID(fileName);
        model.setDisplayName(deviceName);
        model.setColorType((byte) 1);
        model.setModuleID("100000");
        return sender.sendToCard(this.pendingDisplay = new ProgramManager(this, model), saveData, this.displayList, this);
    }

    /**
     * One restart prompt at a time. Its OK starts MainActivity and finishes this activity.
     */
    private void showRestartDialog() {
        if (this.restartDialog != null) {
            return;
        }
        this.restartDialog = new ConfirmDialog(this, getString(com.fk189.fkshow.R.string.msg_restart_needed), ConfirmDialog.BUTTONS_OK);
        this.restartDialog.show();
        this.restartDialog.setOnOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ProgramSimpleActivity.this, MainActivity.class);
                ProgramSimpleActivity.this.startActivity(intent);
                ProgramSimpleActivity.this.finish();
                ProgramSimpleActivity.this.restartDialog.dismiss();
                ProgramSimpleActivity.this.restartDialog = null;
            }
        });
        this.restartDialog.setOnCloseListener(new ConfirmDialog.OnCloseListener() {
            @Override
            public void onClose() {
                ProgramSimpleActivity.this.restartDialog.dismiss();
                ProgramSimpleActivity.this.restartDialog = null;
            }
        });
    }

    /**
     * Called from onStart, and from onResume while restartOnResume is still set. A return flagged
     * by returningFromSettings only restarts the timer. Otherwise programLoaded is cleared so
     * timer ticks stop, and old fragments are removed. The program is then loaded, sorted and
     * classified; sorting must come first because classifyLayout reads partitions by index.
     * DisplayLoadTask finishes the setup, and clearing restartOnResume first keeps the onResume
     * after onStart from loading twice.
     */
    private void loadProgramState() {
        this.restartOnResume = false;
        if (this.returningFromSettings) {
            startTimer();
            this.returningFromSettings = false;
            return;
        }
        this.programLoaded = false;
        resetEffectCache();
        loadDisplayAndProgram();
        sortPartitions();
        classifyLayout();
        this.currentProgram.applyLayout();
        updateLayoutIcon();
        this.programView.clearSelection();
        this.loadTask = new DisplayLoadTask();
        this.loadTask.execute(new Integer[]{Integer.valueOf(0)});
        startTimer();
    }

    /**
     * Calls initState on the cached editor for a type. The slot must hold a fragment, which
     * commitEffectTransaction or refreshEffects fill for the selected type before this runs.
     */
    private void refreshPartitionEffect(byte partitionType) {
        ((ProgramEditorFragment) this.effectCache.get(Byte.valueOf(partitionType))).initState();
    }

    /**
     * The item order is the position order that partitionPopupListener maps to type codes, so the
     * two must change together.
     */
    private void createPartitionPanel() {
        this.partitionPopup = new MenuPopup(this, 4, -2, -2);
        this.partitionPopup.addItem(new ListItem(this, com.fk189.fkshow.R.string.partition_type_subtitle, com.fk189.fkshow.R.drawable.partition_type_subtitle_icon, true));
        this.partitionPopup.addItem(new ListItem(this, com.fk189.fkshow.R.string.partition_type_text, com.fk189.fkshow.R.drawable.partition_type_text_icon, true));
        this.partitionPopup.addItem(new ListItem(this, com.fk189.fkshow.R.string.partition_type_cool_text, com.fk189.fkshow.R.drawable.partition_type_cool_text_icon, true));
        this.partitionPopup.addItem(new ListItem(this, com.fk189.fkshow.R.string.partition_type_date, com.fk189.fkshow.R.drawable.partition_type_date_icon, true));
        this.partitionPopup.addItem(new ListItem(this, com.fk189.fkshow.R.string.partition_type_clock, com.fk189.fkshow.R.drawable.partition_type_clock_icon, true));
    }

    /**
     * Play-mode picker under key 14: position 0 by count, highlighted, and position 1 by time.
     */
    private void createTimePanel() {
        this.timePanel = new SelectPopup(this, 1, getString(com.fk189.fkshow.R.string.play_mode_title));
        this.timePanel.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.play_mode_count), true));
        this.timePanel.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.play_mode_time), false));
        this.propertyPanels.put(Byte.valueOf((byte) 14), this.timePanel);
    }

    /**
     * Entry speed picker under key 11: twenty items where position n shows value n + 1, with the
     * ends labelled by the fastest and slowest strings, looked up by name at runtime. Value 2 is
     * highlighted.
     */
    private void createEnterSpeedPanel() {
        this.enterSpeedPanel = new SelectPopup(this, 1, getString(com.fk189.fkshow.R.string.enter_speed_title));
        for (int i = 1; i <= 20; i++) {
            if (i == 1) {
                int tmpResId = getResources().getIdentifier("program_property_speed_fastest", "string", getPackageName());
                this.enterSpeedPanel.addItem(new ListItem(this, "1 - " + getString(tmpResId), false));
            } else if (i == 2) {
                this.enterSpeedPanel.addItem(new ListItem(this, "2", true));
            } else if (i == 20) {
                int tmpResId2 = getResources().getIdentifier("program_property_speed_slowest", "string", getPackageName());
                this.enterSpeedPanel.addItem(new ListItem(this, "20 - " + getString(tmpResId2), false));
            } else {
                this.enterSpeedPanel.addItem(new ListItem(this, "" + i, false));
            }
        }
        this.propertyPanels.put(Byte.valueOf((byte) 11), this.enterSpeedPanel);
    }

    /**
     * Animation picker under key 10 with forty items named program_property_animation_type1..40,
     * looked up by name at runtime; item 1 is highlighted.
     */
    private void createAnimationPanel() {
        this.animationPanel = new SelectPopup(this, 1, getString(com.fk189.fkshow.R.string.animation_title));
        for (int i = 1; i <= 40; i++) {
            int tmpResId = getResources().getIdentifier("program_property_animation_type" + i, "string", getPackageName());
            if (i == 1) {
                this.animationPanel.addItem(new ListItem(this, getString(tmpResId), true));
            } else {
                this.animationPanel.addItem(new ListItem(this, getString(tmpResId), false));
            }
        }
        this.propertyPanels.put(Byte.valueOf((byte) 10), this.animationPanel);
    }

    /**
     * Stay speed picker under key 13, built like the entry speed picker, with value 2 highlighted.
     */
    private void createStaySpeedPanel() {
        this.staySpeedPanel = new SelectPopup(this, 1, getString(com.fk189.fkshow.R.string.stay_speed_title));
        for (int i = 1; i <= 20; i++) {
            if (i == 1) {
                int tmpResId = getResources().getIdentifier("program_property_speed_fastest", "string", getPackageName());
                this.staySpeedPanel.addItem(new ListItem(this, "1 - " + getString(tmpResId), false));
            } else if (i == 2) {
                this.staySpeedPanel.addItem(new ListItem(this, "2", true));
            } else if (i == 20) {
                int tmpResId2 = getResources().getIdentifier("program_property_speed_slowest", "string", getPackageName());
                this.staySpeedPanel.addItem(new ListItem(this, "20 - " + getString(tmpResId2), false));
            } else {
                this.staySpeedPanel.addItem(new ListItem(this, "" + i, false));
            }
        }
        this.propertyPanels.put(Byte.valueOf((byte) 13), this.staySpeedPanel);
    }

    /**
     * Exit animation picker under key 12 with fourteen items named
     * program_property_animation_exit_type1..14; item 1 is highlighted.
     */
    private void createExitAnimationPanel() {
        this.exitAnimationPanel = new SelectPopup(this, 1, getString(com.fk189.fkshow.R.string.exit_animation_title));
        for (int i = 1; i <= 14; i++) {
            int tmpResId = getResources().getIdentifier("program_property_animation_exit_type" + i, "string", getPackageName());
            if (i == 1) {
                this.exitAnimationPanel.addItem(new ListItem(this, getString(tmpResId), true));
            } else {
                this.exitAnimationPanel.addItem(new ListItem(this, getString(tmpResId), false));
            }
        }
        this.propertyPanels.put(Byte.valueOf((byte) 12), this.exitAnimationPanel);
    }

    /**
     * Background animation picker under key 5 with sixteen items named
     * program_property_background_animation_item1..16; item 1 is highlighted.
     */
    private void createBackgroundPanel() {
        this.backgroundPanel = new SelectPopup(this, 1, getString(com.fk189.fkshow.R.string.background_title));
        for (int i = 1; i <= 16; i++) {
            int tmpResId = getResources().getIdentifier("program_property_background_animation_item" + i, "string", getPackageName());
            if (i == 1) {
                this.backgroundPanel.addItem(new ListItem(this, getString(tmpResId), true));
            } else {
                this.backgroundPanel.addItem(new ListItem(this, getString(tmpResId), false));
            }
        }
        this.propertyPanels.put(Byte.valueOf((byte) 5), this.backgroundPanel);
    }

    /**
     * Repeat picker under key 7. Position 0 is the repeat_item text, highlighted, and positions
     * 1..16 show their own number, so a position equals its count.
     */
    private void createRepeatPanel() {
        this.repeatPanel = new SelectPopup(this, 1, getString(com.fk189.fkshow.R.string.repeat_title));
        this.repeatPanel.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.repeat_item), true));
        for (int i = 1; i <= 16; i++) {
            this.repeatPanel.addItem(new ListItem(this, "" + i, false));
        }
        this.propertyPanels.put(Byte.valueOf((byte) 7), this.repeatPanel);
    }

    /**
     * Fills the background image picker under key 6 for an effect; the panel is made once and
     * cleared on every call. Effects 9, 10 and 11 use background_sets_three, 14 uses
     * background_sets_one, and all others use background_sets_two. Each comma-separated token n in
     * 1..7 adds the n-th asset under background; other tokens add nothing. Index 0 becomes a
     * "none" text item, and the others show the bitmap tiled to four times its width.
     */
    private void createBackgroundImagePanel(int effect, int selectedFile) {
        if (this.backgroundImagePanel == null) {
            this.backgroundImagePanel = new SelectPopup(this, 4, getString(com.fk189.fkshow.R.string.background_image_title));
            this.propertyPanels.put(Byte.valueOf((byte) 6), this.backgroundImagePanel);
        }
        this.backgroundImagePanel.clearItems();
        AssetManager am = getResources().getAssets();
        List images = BitmapUtils.listAssets(am, "background", false);
        if (images == null) {
            return;
        }
        String sets;
        if (effect != 9 && effect != 10 && effect != 11) {
            sets = effect == 14 ? getString(com.fk189.fkshow.R.string.background_sets_one) : getString(com.fk189.fkshow.R.string.background_sets_two);
        } else {
            sets = getString(com.fk189.fkshow.R.string.background_sets_three);
        }
        String[] tokens = sets.split("[,]");
        for (String token : tokens) {
            // Example: token "3" picks images.get(2), marked selected when selectedFile is 2.
            int item = Integer.parseInt(token);
            for (int i = 0; i < 7; i++) {
                if (item == i + 1) {
                    String bname = (String) images.get(i);
                    boolean selected = selectedFile == i;
                    if (i == 0) {
                        this.backgroundImagePanel.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.background_image_none), i, selected));
                    } else {
                        Bitmap b = BitmapUtils.loadAssetBitmap(am, "background", bname);
                        Bitmap bt = BitmapUtils.tileHorizontally(b, b.getWidth() * 4);
                        this.backgroundImagePanel.addItem(new ListItem(this, new BitmapDrawable(getResources(), bt), i, selected));
                    }
                }
            }
        }
    }

    /**
     * Leave speed picker under key 8, built like the entry speed picker but with value 3
     * highlighted.
     */
    private void createLeaveSpeedPanel() {
        this.leaveSpeedPanel = new SelectPopup(this, 1, getString(com.fk189.fkshow.R.string.leave_speed_title));
        for (int i = 1; i <= 20; i++) {
            if (i == 1) {
                int tmpResId = getResources().getIdentifier("program_property_speed_fastest", "string", getPackageName());
                this.leaveSpeedPanel.addItem(new ListItem(this, "1 - " + getString(tmpResId), false));
            } else if (i == 3) {
                this.leaveSpeedPanel.addItem(new ListItem(this, "3", true));
            } else if (i == 20) {
                int tmpResId2 = getResources().getIdentifier("program_property_speed_slowest", "string", getPackageName());
                this.leaveSpeedPanel.addItem(new ListItem(this, "20 - " + getString(tmpResId2), false));
            } else {
                this.leaveSpeedPanel.addItem(new ListItem(this, "" + i, false));
            }
        }
        this.propertyPanels.put(Byte.valueOf((byte) 8), this.leaveSpeedPanel);
    }

    /**
     * Border animation picker under key 3. Its items depend on the selected partition and are
     * refilled by fillBorderAnimations.
     */
    private void createBorderPanel() {
        this.borderPanel = new SelectPopup(this, 1, getString(com.fk189.fkshow.R.string.border_title));
        fillBorderAnimations(0, 0);
        this.propertyPanels.put(Byte.valueOf((byte) 3), this.borderPanel);
    }

    /**
     * Double border picker under key 2: one item per asset in border/double, tiled across a
     * quarter of the screen width. Each item has the bitmap height as text and the file name as
     * value, and the first is highlighted. When the asset list is null, the picker is created but
     * not put into propertyPanels.
     */
    private void createDoubleBorderPanel() {
        this.borderDoublePanel = new SelectPopup(this, 2, getString(com.fk189.fkshow.R.string.border_double_title));
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int bw = size.x / 4;
        AssetManager am = getResources().getAssets();
        List images = BitmapUtils.listAssets(am, "border/double", true);
        if (images == null) {
            return;
        }
        for (int i = 0; i < images.size(); i++) {
            String bname = (String) images.get(i);
            Bitmap b = BitmapUtils.loadAssetBitmap(am, "border/double", bname);
            Bitmap bt = BitmapUtils.tileHorizontally(b, bw);
            if (i == 0) {
                this.borderDoublePanel.addItem(new ListItem("" + b.getHeight(), bname, new BitmapDrawable(getResources(), bt), true));
            } else {
                this.borderDoublePanel.addItem(new ListItem("" + b.getHeight(), bname, new BitmapDrawable(getResources(), bt), false));
            }
        }
        this.propertyPanels.put(Byte.valueOf((byte) 2), this.borderDoublePanel);
    }

    /**
     * Single border picker under key 0, built the same way from border/single.
     */
    private void createSingleBorderPanel() {
        this.borderSinglePanel = new SelectPopup(this, 2, getString(com.fk189.fkshow.R.string.border_single_title));
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int bw = size.x / 4;
        AssetManager am = getResources().getAssets();
        List images = BitmapUtils.listAssets(am, "border/single", true);
        if (images == null) {
            return;
        }
        for (int i = 0; i < images.size(); i++) {
            String bname = (String) images.get(i);
            Bitmap b = BitmapUtils.loadAssetBitmap(am, "border/single", bname);
            Bitmap bt = BitmapUtils.tileHorizontally(b, bw);
            if (i == 0) {
                this.borderSinglePanel.addItem(new ListItem("" + b.getHeight(), bname, new BitmapDrawable(getResources(), bt), true));
            } else {
                this.borderSinglePanel.addItem(new ListItem("" + b.getHeight(), bname, new BitmapDrawable(getResources(), bt), false));
            }
        }
        this.propertyPanels.put(Byte.valueOf((byte) 0), this.borderSinglePanel);
    }

    /**
     * Blink speed picker under key 4, built like the entry speed picker, with value 5 highlighted.
     */
    private void createBlinkSpeedPanel() {
        this.blinkSpeedPanel = new SelectPopup(this, 1, getString(com.fk189.fkshow.R.string.blink_speed_title));
        for (int i = 1; i <= 20; i++) {
            if (i == 1) {
                int tmpResId = getResources().getIdentifier("program_property_speed_fastest", "string", getPackageName());
                this.blinkSpeedPanel.addItem(new ListItem(this, "1 - " + getString(tmpResId), false));
            } else if (i == 5) {
                this.blinkSpeedPanel.addItem(new ListItem(this, "5", true));
            } else if (i == 20) {
                int tmpResId2 = getResources().getIdentifier("program_property_speed_slowest", "string", getPackageName());
                this.blinkSpeedPanel.addItem(new ListItem(this, "20 - " + getString(tmpResId2), false));
            } else {
                this.blinkSpeedPanel.addItem(new ListItem(this, "" + i, false));
            }
        }
        this.propertyPanels.put(Byte.valueOf((byte) 4), this.blinkSpeedPanel);
    }

    /**
     * Runs once, on DisplayLoadTask's worker thread. createBorderPanel reads currentProgram's
     * selected partition, so the program must be loaded first. The four animation and speed
     * pickers are left to ensurePanels.
     */
    private void createAllPanels() {
        createSingleBorderPanel();
        createBorderPanel();
        createBlinkSpeedPanel();
        createTimePanel();
        createDoubleBorderPanel();
        createBackgroundPanel();
        createBackgroundImagePanel(0, 0);
        createRepeatPanel();
        createLeaveSpeedPanel();
    }

    /**
     * The entry order is the position order that toolbarPopupListener switches on.
     */
    private void createPartitionMenu() {
        this.toolbarPopup2 = new MenuPopup(this, 1, -2, -2);
        this.toolbarPopup2.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.menu_parameters), false));
        this.toolbarPopup2.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.menu_brightness), false));
        this.toolbarPopup2.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.menu_power), false));
        this.toolbarPopup2.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.menu_timer), false));
        this.toolbarPopup2.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.menu_wifi), false));
        this.toolbarPopup2.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.menu_wifi_password), false));
        this.toolbarPopup2.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.menu_fonts), false));
        this.toolbarPopup2.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.menu_firmware), false));
        this.toolbarPopup2.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.menu_language), false));
        this.toolbarPopup2.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.menu_about), false));
        this.toolbarPopup2.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.menu_professional), false));
        this.toolbarPopup2.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.menu_exit_login), false));
        this.toolbarPopup2.addItem(new ListItem(this, getString(com.fk189.fkshow.R.string.menu_exit), false));
    }

    /**
     * Returns false when committing the editor fragment throws; onDisplayReady then keeps
     * programLoaded false.
     */
    private boolean applyEffects() {
        this.currentProgram.getSelected().setHost(this);
        updatePartitionVisibility();
        return commitEffectTransaction();
    }

    /**
     * Picks the display and program to edit. A saved "displayId,programId" pair is matched by id;
     * an unknown display falls back to displayList.getSelected2(). With no saved pair, the list's
     * selection and its first program are used. wasLoaded ends true when no display or program was
     * found, or when the program is not a basic layout. In that case a new display is added with a
     * program holding one type 1 partition.
     */
    private void loadDisplayAndProgram() {
        boolean wasLoaded;
        PartitionManager focusProgram = null;
        if (this.displayList == null) {
            this.displayList = new DisplayListManager(this);
        }
        this.displayList.reload(false);
        String value = FileUtils.readSimple(this);
        if (!StringUtils.isEmpty(value)) {
            String[] parts = value.split(",");
            String savedDisplayId = parts[0];
            String savedProgramId = parts[1];
            this.currentDisplay = null;
            for (int i = 0; i < this.displayList.getDisplays().size(); i++) {
                if (savedDisplayId.equals(this.displayList.getDisplays().get(i).getDisplayConfig().getModel().getDisplayID())) {
                    this.currentDisplay = this.displayList.getDisplays().get(i);
                    break;
                }
            }
            if (this.currentDisplay != null) {
                for (int i2 = 0; i2 < this.currentDisplay.getPrograms().size(); i2++) {
                    if (savedProgramId.equals(this.currentDisplay.getPrograms().get(i2).getScreen().getProgramModel().getProgramID())) {
                        focusProgram = this.currentDisplay.getPrograms().get(i2);
                        break;
                    }
                }
            } else {
                // A saved display id that matches nothing leaves focusProgram null, so the
                // fallback display's selected program is taken below.
                this.currentDisplay = this.displayList.getSelected2();
            }
        } else {
            ProgramManager display = this.displayList.ensureSelection();
            this.currentDisplay = display;
            if (display != null) {
                focusProgram = display.getOrSelectFirstProgram();
            }
        }
        if (this.currentDisplay != null) {
            if (focusProgram == null) {
                focusProgram = this.currentDisplay.getSelectedProgram();
            }
            // A display without a selected program also gets a new display and program.
            wasLoaded = focusProgram == null;
        } else {
            wasLoaded = true;
        }
        if (focusProgram != null) {
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            databaseManager.init(this);
            focusProgram.loadPartitions(databaseManager.getDatabase());
            databaseManager.release();
            // A program that is not a basic layout is not opened here; a new display and program
            // are created instead.
            if (!focusProgram.isBasicLayout()) {
                wasLoaded = true;
            } else {
                this.currentProgram = focusProgram;
            }
        }
        if (wasLoaded) {
            // New ids are the current millisecond time as text, and names append its last three
            // digits; a time ending in 4567 gives 567.
            String newId = "" + System.currentTimeMillis();
            String newName = getString(com.fk189.fkshow.R.string.default_display_name) + newId.substring(newId.length() - 3);
            if (this.currentDisplay == null) {
                this.displayList.clearSelection();
                this.displayList.addDisplay(newId, newName);
            } else {
                DatabaseManager dbMgr2 = DatabaseManager.getInstance();
                dbMgr2.init(this);
                // With an existing display, the new one is a ProgramManager loaded through
                // loadDisplay inside an open DatabaseManager session, then renamed and numbered
                // after the existing displays: two displays give order number 3, none gives 1.
                ProgramManager newDisplay = new ProgramManager(this);
                newDisplay.loadDisplay();
                dbMgr2.release();
                DisplayModel display2 = newDisplay.getDisplayConfig().getModel();
                if (display2 != null) {
                    display2.setDisplayID(newId);
                    display2.setDisplayName(newName);
                    if (this.displayList.getDisplays() != null && this.displayList.getDisplays().size() != 0) {
                        display2.setOrderNo(this.displayList.getDisplays().size() + 1);
                    } else {
                        display2.setOrderNo(1);
                    }
                }
                this.displayList.clearSelection();
                this.displayList.addItem(newDisplay);
            }
            this.currentDisplay = this.displayList.getSelected2();
            String programGroupId = "" + System.currentTimeMillis();
            String programName = getString(com.fk189.fkshow.R.string.default_program_name) + programGroupId.substring(programGroupId.length() - 3);
            this.currentDisplay.addProgram(programGroupId, programName);
            PartitionManager newProgram = this.currentDisplay.getPrograms().get(0);
            this.currentProgram = newProgram;
            // The new program starts in subtitle mode with one type 1 partition whose startRow is
            // 3, refreshed once.
            newProgram.subtitleMode = true;
            PartitionRenderer screen = newProgram.createPartition((byte) 1);
            screen.setStartRow(3);
            screen.refresh();
        }
        // The next loadDisplayAndProgram reads this pair back, as do the program switches that
        // rewrite it.
        FileUtils.saveSimple(this, this.currentDisplay.getDisplayConfig().getDisplayModel().getDisplayID() + "," + this.currentProgram.getScreen().getProgram().getProgramID());
        this.cardType = this.currentDisplay.getDisplayConfig().getModel().getCardType();
        this.titleText.setText(this.currentProgram.getScreen().getProgramModel().getPartitionName());
    }

    /**
     * Nulls the fourteen cache slots without removing fragments from the manager, unlike
     * resetEffectCache. onDisplayReady uses it after its callers have already removed the
     * fragments.
     */
    private void resetEffectHandlers() {
        for (byte i = (byte) 0; i < (byte) 14; i = (byte) (i + 1)) {
            this.effectCache.put(Byte.valueOf(i), null);
        }
    }

    /**
     * Shows the editor for the selected partition's type. Cached fragments are hidden, and the
     * handler is created if needed, then added to partition_editor_container with
     * setRefreshing(true) on first use and shown. The selected tab is highlighted. Returns true
     * when the commit went through and false when it threw.
     */
    private boolean commitEffectTransaction() {
        this.viewTransaction = getSupportFragmentManager().beginTransaction();
        for (byte i = (byte) 0; i < (byte) 14; i = (byte) (i + 1)) {
            if (this.effectCache.get(Byte.valueOf(i)) != null) {
                this.viewTransaction.hide((Fragment) this.effectCache.get(Byte.valueOf(i)));
            }
        }
        ProgramEditorFragment handler = getEffectHandler(Byte.valueOf(this.currentProgram.getSelected().getPartitionModel().getPartitionType()));
        highlightPartition(indexOfPartition(this.currentProgram.getSelected()));
        if (handler != null && !handler.isAdded()) {
            this.viewTransaction.add(com.fk189.fkshow.R.id.partition_editor_container, handler);
            handler.setRefreshing(true);
        }
        if (handler != null) {
            this.viewTransaction.show(handler);
        }
        try {
            this.viewTransaction.commitAllowingStateLoss();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows one tab per user partition (list size minus one, at most three) and labels it by type
     * code. A type outside 1, 2, 5, 6 and 7 keeps its old label. Colours are reset first, so a
     * highlightPartition call must follow to mark the selection.
     */
    private void updatePartitionVisibility() {
        applyPartitionColors();
        this.partition1Layout.setVisibility(View.GONE);
        this.partition2Layout.setVisibility(View.GONE);
        this.partition3Layout.setVisibility(View.GONE);
        if (this.currentProgram.getPartitions().size() == 4) {
            this.partition1Layout.setVisibility(View.VISIBLE);
            this.partition2Layout.setVisibility(View.VISIBLE);
            this.partition3Layout.setVisibility(View.VISIBLE);
        } else if (this.currentProgram.getPartitions().size() == 3) {
            this.partition1Layout.setVisibility(View.VISIBLE);
            this.partition2Layout.setVisibility(View.VISIBLE);
        } else if (this.currentProgram.getPartitions().size() == 2) {
            this.partition1Layout.setVisibility(View.VISIBLE);
        }
        for (int i = 1; i < this.currentProgram.getPartitions().size(); i++) {
            switch (((PartitionRenderer) this.currentProgram.getPartitions().get(i)).getPartitionModel().getPartitionType()) {
                case 1: {
                    setPartitionLabel(i, getString(com.fk189.fkshow.R.string.partition_label_subtitle));
                    break;
                }
                case 2: {
                    setPartitionLabel(i, getString(com.fk189.fkshow.R.string.partition_label_text));
                    break;
                }
                case 5: {
                    setPartitionLabel(i, getString(com.fk189.fkshow.R.string.partition_type_cool_text));
                    break;
                }
                case 6: {
                    setPartitionLabel(i, getString(com.fk189.fkshow.R.string.partition_type_clock));
                    break;
                }
                case 7: {
                    setPartitionLabel(i, getString(com.fk189.fkshow.R.string.partition_type_date));
                    break;
                }
            }
        }
    }

    private void createToolbarMenu() {
        this.toolbarPopup = new MenuPopup(this, 1, 200, -2);
    }

    /**
     * Password prompt behind the professional menu entry. exitDialog guards it, so a second call
     * while it is open does nothing, and exitOkListener checks the entry.
     */
    public void showExitDialog() {
        if (this.exitDialog != null) {
            return;
        }
        this.exitDialog = new InputConfirmDialog(this, getString(com.fk189.fkshow.R.string.exit_login_prompt), "", 1);
        this.exitDialog.show();
        this.exitDialog.setOnOkListener(this.exitOkListener);
        this.exitDialog.setOnCancelListener(this.exitCancelListener);
        this.exitDialog.setOnCloseListener(new InputConfirmDialog.OnCloseListener() {
            @Override
            public void onClose() {
                ProgramSimpleActivity.this.exitDialog.dismiss();
                ProgramSimpleActivity.this.exitDialog = null;
            }
        });
    }

    /**
     * Refills the border animation picker. colorIndex 0 with effect 0 takes color_single, and
     * every other case takes color_full, each in its _black form when the selected partition's
     * colour type is 1. Each token in 1..13 adds the string program_property_border_animation_item
     * plus the token, skipping names that do not resolve, and item 1 is highlighted. Example:
     * tokens "1,4,20" give item 1, highlighted, and item 4; 20 is dropped.
     */
    public void fillBorderAnimations(int effect, int colorIndex) {
        byte blackBg = this.currentProgram.getSelected().getPartitionModel().getColorType();
        String sets;
        if (colorIndex == 0) {
            if (effect == 0) {
                sets = blackBg == 1 ? getString(com.fk189.fkshow.R.string.color_single_black) : getString(com.fk189.fkshow.R.string.color_single);
            } else {
                sets = blackBg == 1 ? getString(com.fk189.fkshow.R.string.color_full_black) : getString(com.fk189.fkshow.R.string.color_full);
            }
        } else {
            sets = blackBg == 1 ? getString(com.fk189.fkshow.R.string.color_full_black) : getString(com.fk189.fkshow.R.string.color_full);
        }
        String[] tokens = sets.split("[,]");
        this.borderPanel.clearItems();
        for (String token : tokens) {
            int item = Integer.parseInt(token);
            for (int i = 1; i < 14; i++) {
                if (item == i) {
                    int tmpResId = getResources().getIdentifier("program_property_border_animation_item" + i, "string", getPackageName());
                    if (tmpResId != 0) {
                        if (i == 1) {
                            this.borderPanel.addItem(new ListItem(this, getString(tmpResId), true));
                        } else {
                            this.borderPanel.addItem(new ListItem(this, getString(tmpResId), false));
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a property's picker below the preview; unknown keys are ignored.
     */
    public void attachPanel(byte propertyId) {
        if (this.propertyPanels.containsKey(Byte.valueOf(propertyId))) {
            ((SelectPopup) this.propertyPanels.get(Byte.valueOf(propertyId))).showBelow(this.programView);
        }
    }

    /**
     * Marks the item at value in a property's picker; unknown keys are ignored.
     */
    public void setPanelValue(byte propertyId, int value) {
        if (this.propertyPanels.containsKey(Byte.valueOf(propertyId))) {
            ((SelectPopup) this.propertyPanels.get(Byte.valueOf(propertyId))).selectItem(value);
        }
    }

    /**
     * Finds a 0-based border animation value in the current, filtered borderPanel list by its
     * label text. Example: value 3 looks up item4's text, and its position depends on which tokens
     * fillBorderAnimations kept.
     */
    public int findBorderAnimationIndex(int keyValue) {
        int tmpResId = getResources().getIdentifier("program_property_border_animation_item" + (keyValue + 1), "string", getPackageName());
        return this.borderPanel.indexOfItem(getString(tmpResId));
    }

    /**
     * Lets a caller receive picks from a property's picker; unknown keys are ignored.
     */
    public void setPanelListener(byte propertyId, SelectPopup.OnItemPickListener l) {
        if (this.propertyPanels.containsKey(Byte.valueOf(propertyId))) {
            ((SelectPopup) this.propertyPanels.get(Byte.valueOf(propertyId))).setListener(l);
        }
    }

    /**
     * Card type of the current display, stored by loadDisplayAndProgram.
     */
    public int getCardType() {
        return this.cardType;
    }

    /**
     * Returns the language_N string for indexes 1..13 and language_0 for any other index.
     */
    public String getLanguageName(int index) {
        String result = getString(com.fk189.fkshow.R.string.language_0);
        switch (index) {
            case 1:
                result = getString(com.fk189.fkshow.R.string.language_1);
                break;
            case 2:
                result = getString(com.fk189.fkshow.R.string.language_2);
                break;
            case 3:
                result = getString(com.fk189.fkshow.R.string.language_3);
                break;
            case 4:
                result = getString(com.fk189.fkshow.R.string.language_4);
                break;
            case 5:
                result = getString(com.fk189.fkshow.R.string.language_5);
                break;
            case 6:
                result = getString(com.fk189.fkshow.R.string.language_6);
                break;
            case 7:
                result = getString(com.fk189.fkshow.R.string.language_7);
                break;
            case 8:
                result = getString(com.fk189.fkshow.R.string.language_8);
                break;
            case 9:
                result = getString(com.fk189.fkshow.R.string.language_9);
                break;
            case 10:
                result = getString(com.fk189.fkshow.R.string.language_10);
                break;
            case 11:
                result = getString(com.fk189.fkshow.R.string.language_11);
                break;
            case 12:
                result = getString(com.fk189.fkshow.R.string.language_12);
                break;
            case 13:
                result = getString(com.fk189.fkshow.R.string.language_13);
                break;
            default:
                break;
        }
        return result;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Shows endRow and endCol of the selected partition with the position_format pattern.
     * Locale.US keeps the digits ASCII whatever the app language. Does nothing before bindViews
     * has found the view.
     */
    public void updatePositionText() {
        String format = getString(com.fk189.fkshow.R.string.position_format);
        TextView view = this.positionText;
        if (view != null) {
            view.setText(String.format(Locale.US, format, Integer.valueOf(this.currentProgram.getSelected().getEndRow()), Integer.valueOf(this.currentProgram.getSelected().getEndCol())));
        }
    }

    public ListItem getPanelItem(byte propertyId, int index) {
        if (this.propertyPanels.containsKey(Byte.valueOf(propertyId))) {
            return ((SelectPopup) this.propertyPanels.get(Byte.valueOf(propertyId))).getItem(index);
        }
        return null;
    }

    /**
     * Shows the current Wi-Fi SSID from NetworkUtils in versionText and hides the view when the
     * SSID is the empty string; onResume calls it each time.
     */
    public void updateVersionText() {
        String ssid = NetworkUtils.getCurrentSsid(this);
        if (ssid.equals("")) {
            this.versionText.setVisibility(View.GONE);
            return;
        }
        this.versionText.setVisibility(View.VISIBLE);
        this.versionText.setText(ssid);
    }

    public PartitionManager getCurrentProgram() {
        return this.currentProgram;
    }

    public ProgramSimpleView getProgramView() {
        return this.programView;
    }

    /**
     * Starts a daemon Timer that calls refreshPartitionStates at once and then every 50 ms. Each
     * call creates a new Timer and task, and stopTimer cancels the ones held in the fields.
     */
    public void startTimer() {
        this.refreshTimer = new Timer(true);
        this.refreshTask = new TimerTask() {
            @Override
            public void run() {
                ProgramSimpleActivity.this.refreshPartitionStates();
            }
        };
        this.refreshTimer.schedule(this.refreshTask, 0L, 50L);
    }

    /**
     * Runs one last refreshPartitionStates so pending startCol values are applied, then cancels
     * and drops the timer and its task.
     */
    public void stopTimer() {
        refreshPartitionStates();
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
            this.refreshTask = null;
        }
    }

    @Override
    public void onSelectionCleared() {
    }

    /**
     * Callback from the preview when a partition is tapped.
     */
    @Override
    public void onProgramSelected(PartitionRenderer partition) {
        selectPartition(partition);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onPositionChanged(int totalRows) {
    }

    /**
     * Builds the four animation and speed pickers (keys 10..13) on the first call; a non-null
     * animationPanel marks them built.
     */
    public void ensurePanels() {
        if (this.animationPanel != null) {
            return;
        }
        createAnimationPanel();
        createEnterSpeedPanel();
        createExitAnimationPanel();
        createStaySpeedPanel();
    }

    /**
     * The panels start their pickers through here. Their results go straight back to the panel,
     * not through onActivityResult, so the flag is set here for the onStart that follows.
     */
    @Override
    public void startActivityFromFragment(android.app.Fragment fragment, Intent intent, int requestCode, Bundle options) {
        this.returningFromSettings = true;
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    /**
     * Sets returningFromSettings for every result. Only RESULT_OK (-1) continues. Request 11
     * applies and stores the language from ToolboxLanguageActivity and recreates the activity on
     * API level 24 and above. Request 12 offers to import the SaveData that SendActivity returned
     * under ReadDisplayResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.returningFromSettings = true;
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != -1) {
            return;
        }
        if (requestCode == 11) {
            int localeId = data.getIntExtra("Language", 0);
            LocaleHelper.getInstance().updateLocale(this, localeId);
            FileUtils.saveLanguage(this, localeId);
            if (Build.VERSION.SDK_INT >= 24) {
                recreate();
            }
        } else if (requestCode == 12) {
            SaveData r = null;
            if (data != null && data.hasExtra("ReadDisplayResult")) {
                r = (SaveData) data.getSerializableExtra("ReadDisplayResult");
            }
            if (r != null) {
                showImportDialog(r);
            }
        }
    }

    /**
     * Dispatches clicks for the views bound in bindListeners, by id. Tab icons remove partitions
     * 1..3 and tab labels select them, and next/previous switch programs. The value buttons move
     * endRow of the selected partition within 1..endCol. The layout and menu entries open their
     * popups.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case com.fk189.fkshow.R.id.partition1_icon:
                confirmRemovePartition(1);
                break;
            case com.fk189.fkshow.R.id.partition2_icon:
                confirmRemovePartition(2);
                break;
            case com.fk189.fkshow.R.id.partition3_icon:
                confirmRemovePartition(3);
                break;
            case com.fk189.fkshow.R.id.back_button_2:
                navigateAfterSave(0);
                break;
            case com.fk189.fkshow.R.id.next_program_button: {
                int nextIndex = findNextProgram();
                // Switching programs repeats loadProgramState's preparation without touching
                // displays. The new program's screen is marked selected, with startCol 1 queuing a
                // refresh for the timer. The pair is saved, fragments are removed, and partitions
                // are sorted and classified. DisplayLoadTask then rebuilds the editor.
                if (nextIndex != -1 && nextIndex <= this.currentDisplay.getPrograms().size() - 1) {
                    this.currentProgram = this.currentDisplay.getPrograms().get(nextIndex);
                    this.currentProgram.getScreen().getProgramModel().setSelected(true);
                    this.currentProgram.getScreen().setStartCol(1);
                    FileUtils.saveSimple(this, this.currentDisplay.getDisplayConfig().getDisplayModel().getDisplayID() + "," + this.currentProgram.getScreen().getProgram().getProgramID());
                    this.programView.clearSelection();
                    resetEffectCache();
                    sortPartitions();
                    classifyLayout();
                    this.currentProgram.applyLayout();
                    updateLayoutIcon();
                    this.titleText.setText(this.currentProgram.getScreen().getProgramModel().getPartitionName());
                    this.loadTask = new DisplayLoadTask();
                    this.loadTask.execute(new Integer[]{Integer.valueOf(0)});
                    break;
                }
                ActivityUtils.showLongToast(this, getString(com.fk189.fkshow.R.string.msg_no_next_program));
                break;
            }
            case com.fk189.fkshow.R.id.prev_program_button: {
                int prevIndex = findPreviousProgram();
                if (prevIndex < 0) {
                    ActivityUtils.showLongToast(this, getString(com.fk189.fkshow.R.string.msg_no_previous_program));
                    break;
                }
                this.currentProgram = this.currentDisplay.getPrograms().get(prevIndex);
                this.currentProgram.getScreen().getProgramModel().setSelected(true);
                this.currentProgram.getScreen().setStartCol(1);
                FileUtils.saveSimple(this, this.currentDisplay.getDisplayConfig().getDisplayModel().getDisplayID() + "," + this.currentProgram.getScreen().getProgram().getProgramID());
                this.programView.clearSelection();
                resetEffectCache();
                sortPartitions();
                classifyLayout();
                this.currentProgram.applyLayout();
                updateLayoutIcon();
                this.titleText.setText(this.currentProgram.getScreen().getProgramModel().getPartitionName());
                this.loadTask = new DisplayLoadTask();
                this.loadTask.execute(new Integer[]{Integer.valueOf(0)});
                break;
            }
            case com.fk189.fkshow.R.id.align_button:
            case com.fk189.fkshow.R.id.align_all_button:
                applyAlignment();
                this.programView.clearSelection();
                break;
            // zoom_in sets the scale to 1, zoom_out raises it and zoom_reset lowers it, each
            // within 1..10. updatePreviewLayout(false) keeps the chosen value.
            case com.fk189.fkshow.R.id.zoom_in_button:
                this.previewScale = 1;
                updatePreviewLayout(false);
                break;
            case com.fk189.fkshow.R.id.partition_settings_button:
                clearPartitionContent();
                updatePositionText();
                break;
            case com.fk189.fkshow.R.id.preview_image:
                incrementPartitionValue();
                updatePositionText();
                break;
            case com.fk189.fkshow.R.id.move_later_button:
                decrementPartitionValue();
                updatePositionText();
                break;
            case com.fk189.fkshow.R.id.move_earlier_button:
                resetPartitionValue();
                updatePositionText();
                break;
            case com.fk189.fkshow.R.id.zoom_out_button:
                this.previewScale++;
                if (this.previewScale > 10) {
                    this.previewScale = 10;
                }
                updatePreviewLayout(false);
                break;
            case com.fk189.fkshow.R.id.zoom_reset_button:
                this.previewScale--;
                if (this.previewScale < 1) {
                    this.previewScale = 1;
                }
                updatePreviewLayout(false);
                break;
            // More than three entries means three user partitions already exist; otherwise the add
            // menu opens.
            case com.fk189.fkshow.R.id.add_partition_button:
                if (this.currentProgram.getPartitions().size() > 3) {
                    ActivityUtils.showLongToast(this, getString(com.fk189.fkshow.R.string.partition_limit_three));
                    break;
                }
                this.partitionPopup.showAtCenter(this.addPartitionButton);
                break;
            case com.fk189.fkshow.R.id.partition0_layout:
                selectPartition(this.currentProgram.getScreen());
                break;
            case com.fk189.fkshow.R.id.partition1_layout_text:
                selectPartition((PartitionRenderer) this.currentProgram.getPartitions().get(1));
                break;
            case com.fk189.fkshow.R.id.partition2_layout_text:
                selectPartition((PartitionRenderer) this.currentProgram.getPartitions().get(2));
                break;
            case com.fk189.fkshow.R.id.partition3_layout_text:
                selectPartition((PartitionRenderer) this.currentProgram.getPartitions().get(3));
                break;
            // The layout menu is refilled on each open because its items depend on the partition
            // count and orientation.
            case com.fk189.fkshow.R.id.layout_menu_layout:
                populateLayoutMenu();
                this.toolbarPopup.showBelow(this.layoutMenuLayout);
                break;
            case com.fk189.fkshow.R.id.menu_layout:
                this.toolbarPopup2.showBelow(this.menuLayout);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the activity without loading a program, which waits for onStart. resetEffectCache
     * removes fragments restored after recreate() before bindViews and setupUi build the views and
     * popups.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resumed = true;
        this.displayList = new DisplayListManager(this);
        setContentView(com.fk189.fkshow.R.layout.activity_program_simple);
        resetEffectCache();
        // After recreate() the panels restored from the saved state go now, before they get views
        // without a program; onStart adds new ones.
        getFragmentManager().executePendingTransactions();
        bindViews();
        setupUi();
    }

    /**
     * Key code 4 is KEYCODE_BACK. The back key leaves through navigateAfterSave(1), which finishes
     * once the partitions are ready; the event still goes on to the default handling, and
     * onBackPressed is empty.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            navigateAfterSave(1);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * updateVersionText runs on every resume, so the SSID shown follows network changes. The
     * program reloads here only while restartOnResume is still set.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateVersionText();
        if (this.restartOnResume) {
            loadProgramState();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadProgramState();
    }

    /**
     * Stops the refresh timer and cancels a running DisplayLoadTask, whose onCancelled then
     * dismisses the wait dialog instead of onPostExecute.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopTimer();
        if (this.loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.loadTask.cancel(true);
        }
        this.resumed = false;
    }

    /**
     * BuildListener callback. It only posts to timeHandler, so the position text updates on the
     * main thread whatever thread calls it.
     */
    @Override
    public void complete() {
        Message message = new Message();
        message.what = 1;
        this.timeHandler.sendMessage(message);
    }

    /**
     * Lets a caller refill the background image picker for another effect and selected file.
     */
    public void reloadBackgroundImagePanel(int effect, int selectedFile) {
        createBackgroundImagePanel(effect, selectedFile);
    }

    /**
     * Being empty, the default back handling does nothing; the back key is handled in onKeyDown.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Shows a wait dialog while the pickers are built on a worker thread, then hands over to
     * onDisplayReady on the main thread through updateHandler. An exception while building is
     * printed and no message is sent, so onDisplayReady does not run for that load.
     */
    private class DisplayLoadTask extends AsyncTask {
        private WaitDialog progressDialog = null;

        /**
         * Dismisses a dialog left from an earlier show before making a new one.
         */
        private void showDialog() {
            dismissDialog();
            this.progressDialog = new WaitDialog(ProgramSimpleActivity.this);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.msg_preparing));
            this.progressDialog.show();
        }

        protected Integer loadPanels(Integer... params) {
            try {
                // initialized makes the pickers a one-time cost for this activity; later loads
                // only post the message.
                if (!ProgramSimpleActivity.this.initialized) {
                    ProgramSimpleActivity.this.createAllPanels();
                    ProgramSimpleActivity.this.initialized = true;
                }
                Message message = new Message();
                message.what = 1;
                ProgramSimpleActivity.this.updateHandler.sendMessage(message);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void onLoadDone(Integer result) {
            dismissDialog();
        }

        public void dismissDialog() {
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                }
                this.progressDialog = null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPanels((Integer[]) params);
        }

        @Override
        protected void onCancelled() {
            dismissDialog();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            onLoadDone((Integer) o);
        }

        @Override
        protected void onPreExecute() {
            showDialog();
        }
    }

    /**
     * Shows a non-cancelable wait dialog and polls on a worker thread until every partition's
     * needsRedraw() is true. onPostExecute then runs the action chosen by mode: 0 sets
     * restartOnResume and opens the program list, 1 finishes, and 2 opens SendActivity.
     */
    private class SaveWaitTask extends AsyncTask {
        private WaitDialog progressDialog = null;
        public int mode = 0;

        private void showDialog() {
            if (this.progressDialog == null) {
                this.progressDialog = new WaitDialog(ProgramSimpleActivity.this);
                this.progressDialog.setCancelable(false);
                this.progressDialog.setMessage(ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.msg_please_wait));
            }
            this.progressDialog.show();
        }

        private void dismissDialog() {
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                }
                this.progressDialog = null;
            }
        }

        /**
         * The poll rereads the partition list every 500 ms and has no time limit. It ends when all
         * partitions report true, or when an exception, including an interrupt of the sleep, is
         * printed.
         */
        protected Integer waitForSaving(Integer... params) {
            try {
                while (true) {
                    boolean allReady = true;
                    for (int i = 0; i < ProgramSimpleActivity.this.currentProgram.getPartitions().size(); i++) {
                        if (!((PartitionRenderer) ProgramSimpleActivity.this.currentProgram.getPartitions().get(i)).needsRedraw()) {
                            allReady = false;
                            break;
                        }
                    }
                    if (allReady) {
                        return null;
                    }
                    Thread.sleep(500L);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        protected void finishSave(Integer result) {
            dismissDialog();
            if (this.mode == 0) {
                ProgramSimpleActivity.this.restartOnResume = true;
                ProgramSimpleActivity.this.startActivity(new Intent(ProgramSimpleActivity.this, ProgramListSimpleActivity.class));
            } else if (this.mode == 1) {
                ActivityUtils.finishWithAnim(ProgramSimpleActivity.this);
            } else if (this.mode == 2) {
                // Send request: command type 27 with download file type 0 and ProfessionVersion
                // false, opened without animation.
                Map data = new HashMap();
                data.put("CommandType", 27);
                data.put("DownloadFileType", 0);
                data.put("ProfessionVersion", Boolean.FALSE);
                ActivityUtils.startActivityNoAnim(ProgramSimpleActivity.this, SendActivity.class, data);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return waitForSaving((Integer[]) params);
        }

        @Override
        protected void onCancelled() {
            dismissDialog();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            finishSave((Integer) o);
        }

        @Override
        protected void onPreExecute() {
            showDialog();
        }
    }

    /**
     * Runs FeatureChecker on a list holding only currentProgram, on a worker thread. onPostExecute
     * shows FeatureChecker's warning with the conflict's name and detail when one was found, and
     * otherwise starts saveCurrentDisplay.
     */
    private class UploadCheckTask extends AsyncTask {
        private WaitDialog progressDialog = null;

        private void showProgress() {
            if (this.progressDialog == null) {
                this.progressDialog = new WaitDialog(ProgramSimpleActivity.this);
                this.progressDialog.setCancelable(false);
                this.progressDialog.setMessage(ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.msg_loading));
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

        protected Integer checkAndSend(Integer... params) {
            List programs = new ArrayList<>();
            programs.add(ProgramSimpleActivity.this.currentProgram);
            FeatureChecker.getInstance().check(programs);
            return null;
        }

        protected void onCheckDone(Integer result) {
            dismissProgress();
            if (FeatureChecker.getInstance().hasConflict()) {
                String warning = ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.feature_check_warning, FeatureChecker.getInstance().getConflictName(), FeatureChecker.getInstance().getConflictDetail());
                FeatureChecker.getInstance().showWarning(ProgramSimpleActivity.this, warning);
                return;
            }
            ProgramSimpleActivity.this.saveCurrentDisplay();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return checkAndSend((Integer[]) params);
        }

        @Override
        protected void onCancelled() {
            dismissProgress();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            onCheckDone((Integer) o);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Imports display data read back through SendActivity. importDisplay runs on a worker thread;
     * onPostExecute then adds or swaps in the resulting display and reloads the editor on its
     * selected program.
     */
    private class ReadDisplayTask extends AsyncTask {
        public SaveData displayData;
        private int resultCode = -1;
        private WaitDialog progressDialog = null;
        /**
         * 1 adds the imported display as a new one and 2 replaces the current one; set from the
         * first execute parameter.
         */
        private int action = 1;

        private void showReadProgress() {
            if (this.progressDialog == null) {
                this.progressDialog = new WaitDialog(ProgramSimpleActivity.this);
                this.progressDialog.setCancelable(false);
                this.progressDialog.setMessage(ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.msg_importing));
            }
            this.progressDialog.show();
        }

        private void dismissReadProgress() {
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                }
                this.progressDialog = null;
            }
        }

        protected Integer readDisplay(Integer... params) {
            this.action = params[0];
            this.resultCode = ProgramSimpleActivity.this.importDisplay(this.displayData);
            return null;
        }

        protected void onReadDone(Integer result) {
            dismissReadProgress();
            // sendToCard's code -1 only shows the msg_read_display_done toast and changes nothing.
            // -2 asks through showNoDisplayDialog, and any other code installs pendingDisplay.
            if (this.resultCode == -1) {
                ActivityUtils.showLongToast(ProgramSimpleActivity.this, ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.msg_read_display_done));
            } else if (this.resultCode == -2) {
                ProgramSimpleActivity.this.showNoDisplayDialog();
            } else {
                if (this.action == 2) {
                    if (ProgramSimpleActivity.this.currentDisplay != null) {
                        // Replacing: the new display takes the old one's order number, and the old
                        // display is deleted with its programs when it is dropped from the list.
                        ProgramSimpleActivity.this.pendingDisplay.getDisplayConfig().getModel().setOrderNo(ProgramSimpleActivity.this.currentDisplay.getDisplayConfig().getModel().getOrderNo());
                        ProgramSimpleActivity.this.displayList.getDisplays().remove(ProgramSimpleActivity.this.currentDisplay);
                        ProgramSimpleActivity.this.currentDisplay.deleteDisplay();
                    }
                    if (ProgramSimpleActivity.this.pendingDisplay != null) {
                        ProgramSimpleActivity.this.displayList.addItem(ProgramSimpleActivity.this.pendingDisplay);
                    }
                    ProgramSimpleActivity.this.currentDisplay = ProgramSimpleActivity.this.displayList.getSelected2();
                    if (ProgramSimpleActivity.this.currentDisplay != null) {
                        for (int i = 0; i < ProgramSimpleActivity.this.currentDisplay.getPrograms().size(); i++) {
                            if (ProgramSimpleActivity.this.currentDisplay.getPrograms().get(i).getScreen().getProgramModel().getSelected()) {
                                ProgramSimpleActivity.this.currentProgram = ProgramSimpleActivity.this.currentDisplay.getPrograms().get(i);
                                // Partitions after index 0 are marked not ready. Date partitions
                                // (type 7) get their date, week and time format strings from their
                                // 0-based indexes plus one; date index 0 names
                                // program_property_date_date_format_item1. The last partition
                                // whose model is selected becomes the program's selection.
                                for (int j = 1; j < ProgramSimpleActivity.this.currentProgram.getPartitions().size(); j++) {
                                    ((PartitionRenderer) ProgramSimpleActivity.this.currentProgram.getPartitions().get(j)).setReady(false);
                                    if (((PartitionRenderer) ProgramSimpleActivity.this.currentProgram.getPartitions().get(j)).getPartitionModel().getPartitionType() == 7) {
                                        DatePartition clock = (DatePartition) ProgramSimpleActivity.this.currentProgram.getPartitions().get(j);
                                        int tmpResId = ProgramSimpleActivity.this.getResources().getIdentifier("program_property_date_date_format_item" + (clock.getDateModel().getDateFormatIndex() + 1), "string", ProgramSimpleActivity.this.getPackageName());
                                        clock.setDateFormat(ProgramSimpleActivity.this.getString(tmpResId));
                                        tmpResId = ProgramSimpleActivity.this.getResources().getIdentifier("program_property_date_week_format_item" + (clock.getDateModel().getWeekFormatIndex() + 1), "string", ProgramSimpleActivity.this.getPackageName());
                                        clock.setWeekFormat(ProgramSimpleActivity.this.getString(tmpResId));
                                        tmpResId = ProgramSimpleActivity.this.getResources().getIdentifier("program_property_date_time_format_item" + (clock.getDateModel().getTimeFormatIndex() + 1), "string", ProgramSimpleActivity.this.getPackageName());
                                        clock.setTimeFormat(ProgramSimpleActivity.this.getString(tmpResId));
                                    }
                                    if (((PartitionRenderer) ProgramSimpleActivity.this.currentProgram.getPartitions().get(j)).getPartitionModel().getSelected()) {
                                        ProgramSimpleActivity.this.currentProgram.setSelected((PartitionRenderer) ProgramSimpleActivity.this.currentProgram.getPartitions().get(j));
                                    }
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // Appending clears the selection and numbers the new display after the
                    // existing ones; three displays give order 4.
                    if (ProgramSimpleActivity.this.pendingDisplay != null) {
                        ProgramSimpleActivity.this.displayList.clearSelection();
                        if (ProgramSimpleActivity.this.displayList.getDisplays() != null && ProgramSimpleActivity.this.displayList.getDisplays().size() != 0) {
                            ProgramSimpleActivity.this.pendingDisplay.getDisplayConfig().getModel().setOrderNo(ProgramSimpleActivity.this.displayList.getDisplays().size() + 1);
                        } else {
                            ProgramSimpleActivity.this.pendingDisplay.getDisplayConfig().getModel().setOrderNo(1);
                        }
                        ProgramSimpleActivity.this.displayList.addItem(ProgramSimpleActivity.this.pendingDisplay);
                    }
                    ProgramSimpleActivity.this.currentDisplay = ProgramSimpleActivity.this.displayList.getSelected2();
                    if (ProgramSimpleActivity.this.currentDisplay != null) {
                        for (int i = 0; i < ProgramSimpleActivity.this.currentDisplay.getPrograms().size(); i++) {
                            if (ProgramSimpleActivity.this.currentDisplay.getPrograms().get(i).getScreen().getProgramModel().getSelected()) {
                                ProgramSimpleActivity.this.currentProgram = ProgramSimpleActivity.this.currentDisplay.getPrograms().get(i);
                                for (int j = 1; j < ProgramSimpleActivity.this.currentProgram.getPartitions().size(); j++) {
                                    ((PartitionRenderer) ProgramSimpleActivity.this.currentProgram.getPartitions().get(j)).setReady(false);
                                    if (((PartitionRenderer) ProgramSimpleActivity.this.currentProgram.getPartitions().get(j)).getPartitionModel().getPartitionType() == 7) {
                                        DatePartition clock = (DatePartition) ProgramSimpleActivity.this.currentProgram.getPartitions().get(j);
                                        int tmpResId = ProgramSimpleActivity.this.getResources().getIdentifier("program_property_date_date_format_item" + (clock.getDateModel().getDateFormatIndex() + 1), "string", ProgramSimpleActivity.this.getPackageName());
                                        clock.setDateFormat(ProgramSimpleActivity.this.getString(tmpResId));
                                        tmpResId = ProgramSimpleActivity.this.getResources().getIdentifier("program_property_date_week_format_item" + (clock.getDateModel().getWeekFormatIndex() + 1), "string", ProgramSimpleActivity.this.getPackageName());
                                        clock.setWeekFormat(ProgramSimpleActivity.this.getString(tmpResId));
                                        tmpResId = ProgramSimpleActivity.this.getResources().getIdentifier("program_property_date_time_format_item" + (clock.getDateModel().getTimeFormatIndex() + 1), "string", ProgramSimpleActivity.this.getPackageName());
                                        clock.setTimeFormat(ProgramSimpleActivity.this.getString(tmpResId));
                                    }
                                    if (((PartitionRenderer) ProgramSimpleActivity.this.currentProgram.getPartitions().get(j)).getPartitionModel().getSelected()) {
                                        ProgramSimpleActivity.this.currentProgram.setSelected((PartitionRenderer) ProgramSimpleActivity.this.currentProgram.getPartitions().get(j));
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                // Runs the same reload sequence as a program switch, but hands the program to the
                // preview here before DisplayLoadTask rebuilds the editor.
                FileUtils.saveSimple(ProgramSimpleActivity.this, ProgramSimpleActivity.this.currentDisplay.getDisplayConfig().getDisplayModel().getDisplayID() + "," + ProgramSimpleActivity.this.currentProgram.getScreen().getProgram().getProgramID());
                ProgramSimpleActivity.this.programView.clearSelection();
                ProgramSimpleActivity.this.resetEffectCache();
                ProgramSimpleActivity.this.sortPartitions();
                ProgramSimpleActivity.this.classifyLayout();
                ProgramSimpleActivity.this.currentProgram.applyLayout();
                ProgramSimpleActivity.this.updateLayoutIcon();
                ProgramSimpleActivity.this.titleText.setText(ProgramSimpleActivity.this.currentProgram.getScreen().getProgramModel().getPartitionName());
                ProgramSimpleActivity.this.programView.setProgramCtrl(ProgramSimpleActivity.this.currentProgram);
                ProgramSimpleActivity.this.loadTask = new DisplayLoadTask();
                ProgramSimpleActivity.this.loadTask.execute(new Integer[]{Integer.valueOf(0)});
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return readDisplay((Integer[]) params);
        }

        @Override
        protected void onCancelled() {
            dismissReadProgress();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            onReadDone((Integer) o);
        }

        @Override
        protected void onPreExecute() {
            showReadProgress();
        }
    }

    /**
     * Adds a partition (mode 1, the parameter is a type code) or removes one (mode 0, the
     * parameter is a list index) once the partitions are editable. The work runs on a worker
     * thread behind a non-cancelable saving dialog. onPostExecute then rebuilds the editor for the
     * new selection.
     */
    private class ApplyPartitionTask extends AsyncTask {
        public int mode;
        private WaitDialog progressDialog = null;

        private void showApplyProgress() {
            if (this.progressDialog == null) {
                this.progressDialog = new WaitDialog(ProgramSimpleActivity.this);
                this.progressDialog.setCancelable(false);
                this.progressDialog.setMessage(ProgramSimpleActivity.this.getString(com.fk189.fkshow.R.string.msg_saving));
            }
            this.progressDialog.show();
        }

        private void dismissApplyProgress() {
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                }
                this.progressDialog = null;
            }
        }

        protected Integer applyAction(Integer... params) {
            try {
                // Every partition gets onLayoutChanged(false) before the wait starts.
                for (int i = 0; i < ProgramSimpleActivity.this.currentProgram.getPartitions().size(); i++) {
                    ((PartitionRenderer) ProgramSimpleActivity.this.currentProgram.getPartitions().get(i)).onLayoutChanged(false);
                }
                while (true) {
                    int i2;
                    // Count the leading partitions that are already editable.
                    for (i2 = 0; i2 < ProgramSimpleActivity.this.currentProgram.getPartitions().size()
                            && ((PartitionRenderer) ProgramSimpleActivity.this.currentProgram.getPartitions().get(i2)).isEditable(); i2++) {
                    }
                    // Proceeds when at most the last partition is still not editable. Example:
                    // with three partitions where 0 and 1 are editable, the count stops at 2, and
                    // 2 >= 3 - 1 lets the action run. If partition 1 were not editable, the count
                    // would stay at 1 and the loop would sleep 100 ms and check again.
                    if (i2 >= ProgramSimpleActivity.this.currentProgram.getPartitions().size() - 1) {
                        int idx = params[0];
                        if (this.mode == 0) {
                            ProgramSimpleActivity.this.applyPartitionSelection(idx);
                            return null;
                        }
                        ProgramSimpleActivity.this.createPartitionOfType(idx);
                        return null;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e2) {
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Back on the main thread, the editor for the selected partition's type is committed and
         * initialised. After a removal, the preview's selection is also cleared.
         */
        protected void onApplyDone(Integer result) {
            dismissApplyProgress();
            ProgramSimpleActivity.this.applyEffects();
            ProgramSimpleActivity.this.refreshPartitionEffect(ProgramSimpleActivity.this.currentProgram.getSelected().getPartitionModel().getPartitionType());
            if (this.mode == 0) {
                ProgramSimpleActivity.this.programView.clearSelection();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return applyAction((Integer[]) params);
        }

        @Override
        protected void onCancelled() {
            dismissApplyProgress();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            onApplyDone((Integer) o);
        }

        @Override
        protected void onPreExecute() {
            showApplyProgress();
        }
    }
}
