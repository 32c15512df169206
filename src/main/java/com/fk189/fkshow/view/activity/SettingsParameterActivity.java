/*
 * Edits the settings of one display: a DisplayModel and its card info are loaded through
 * ProgramManager, shown across the layout, and changed either directly (text fields, switches,
 * seek bars with number pickers) or through selector screens. Each selector is started with its
 * own request code, and onActivityResult writes the returned extra back into displayModel, then
 * updates one label or calls refreshUi to redraw everything. refreshUi sets ignoreEvents while it
 * writes to views, so listeners that test the flag do not write those view changes back into the
 * model. Leaving with back validates, saves and compares against the values captured at load time,
 * then waits in a background task before finishing. Smart profiles go through SmartManager, and
 * every use here first sets its mode to the display's color type.
 */
package com.fk189.fkshow.view.activity;

import app.albeno.BaseActivity;
import app.db.CardInfoDao;
import app.db.DatabaseManager;
import app.db.ModuleDao;
import dialog.AddModuleDialog;
import dialog.ConfirmDialog;
import dialog.HelpDialog;
import dialog.WaitDialog;
import app.display.PartitionManager;
import app.display.PartitionRenderer;
import app.display.ProgramManager;
import app.display.SmartManager;
import view.picker.StepDirection;
import view.picker.StepListener;
import R.DetailConfig;
import R.DeviceState;
import R.Packet.BitFlags;
import app.util.ActivityUtils;
import app.util.ColorUtils;
import app.util.NetworkUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.CardInfoModel;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.ICTypeModel;
import com.fk189.fkshow.model.ItemModel;
import com.fk189.fkshow.model.ModuleModel;
import com.fk189.fkshow.model.UISmartDetailModel;
import com.fk189.fkshow.model.UISmartListModel;
import com.fk189.fkshow.model.UISmartStepModel;
import com.fk189.fkshow.view.user.NumberPicker.NumberPicker;
import com.fk189.fkshow.view.user.SwitchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements View.OnClickListener itself, so the single onClick below handles every row that
 * bindListeners registers with setOnClickListener(this), switching on the clicked view's id.
 */
public class SettingsParameterActivity extends BaseActivity  implements View.OnClickListener {

    /**
     * The model being edited. Every listener and result handler writes into it.
     * onSaveInstanceState stores it, so a recreated activity resumes with the unsaved edits
     * instead of reloading from storage.
     */
    private DisplayModel displayModel = null;
    /**
     * Capabilities of the selected card: per-color gray lists, total dot budget, card name and
     * whether one-to-N height is offered. It is replaced when another card type comes back from
     * the card screen or from a device read-back.
     */
    private CardInfoModel cardInfo = null;
    /**
     * Snapshot of the fields that saveDisplay compares, taken in loadDisplay or restored in
     * onCreate. The initial values here are overwritten before any comparison, because one of
     * those two paths always runs first.
     */
    private byte originalColorType = 0;
    private int originalWidth = 0, originalHeight = 0;
    private byte originalGrayLevel = 0;
    private int originalGammaCorrection = 100;
    private byte originalRedCorrection = 100;
    private byte originalBlueCorrection = 100;
    private byte originalGreenCorrection = 100;

    /**
     * Holds the task started by saveAndExit. The task finishes the activity when its polling loop
     * ends.
     */
    private WaitSendTask saveTask = null;

    /**
     * True only while refreshUi is writing to views. Seek bar, picker, switch and text listeners
     * that test it return at once, so programmatic view updates do not change displayModel.
     */
    private boolean ignoreEvents = false;


    private TextView titleText;
    private TextView backText;
    private ImageView backIcon;

    private EditText nameEdit, addressEdit;

    private TextView countText;

    private EditText widthEdit;
    private TextView widthText;
    private EditText heightEdit;
    private TextView heightText;
    private LinearLayout oneToNLayout;
    private SwitchView oneToNSwitch;
    private TextView infoText;
    private TextView helpText;

    private LinearLayout cardLayout;
    private TextView cardNameText;

    private LinearLayout colorLayout;
    private TextView colorText;

    private LinearLayout grayLayout;
    private TextView grayText;

    private LinearLayout moduleCommonLayout;
    private TextView moduleNameText;
    private LinearLayout moduleUserLayout;

    private LinearLayout oePolarityLayout;
    private TextView oePolarityText;

    private LinearLayout dataPolarityLayout;
    private TextView dataPolarityText;

    private LinearLayout lineClearLayout;
    private TextView lineClearText;

    private LinearLayout advancedLayout;
    private SwitchView advancedSwitch;

    private LinearLayout dotFreqLayout;
    private TextView dotFreqText;

    private LinearLayout scanFreqLayout;
    private TextView scanFreqText;

    private LinearLayout latticeLayout;
    private TextView latticeText;

    private LinearLayout linePolarityLayout;
    private TextView linePolarityText;

    private LinearLayout ckPolarityLayout;
    private TextView ckPolarityText;

    private LinearLayout dataFlowLayout;
    private TextView dataFlowText;

    private LinearLayout rowOrderLayout;
    private TextView rowOrderText;

    private LinearLayout highLowLayout;
    private TextView highLowText;

    private LinearLayout lockPortLayout;
    private TextView lockPortText;

    private LinearLayout displayModeLayout;
    private TextView displayModeText;

    private LinearLayout gammaLayout;
    private SeekBar gammaSeek;
    private NumberPicker gammaPicker;

    private LinearLayout redLayout;
    private SeekBar redSeek;
    private NumberPicker redPicker;

    private LinearLayout greenLayout;
    private SeekBar greenSeek;
    private NumberPicker greenPicker;

    private LinearLayout blueLayout;
    private SeekBar blueSeek;
    private NumberPicker bluePicker;

    private LinearLayout saveLayout;

    private TextView messageText, sendButton, wifiText;



    /**
     * Smart profile store. Every lookup here first calls setMode with the display's color type,
     * because indices, lists and detail loads are all read under that mode.
     */
    private SmartManager smartDb = null;
    private LinearLayout smartLayout;
    private LinearLayout smartSingleLayout;
    private SwitchView smartSwitch;
    private LinearLayout icTypeLayout;
    private TextView icTypeText;
    private TextView smartNameText;
    private TextView smartMultiText;
    private TextView smartTestText, smartDeleteText, smartCheckText;




    /**
     * Toggled by refreshUi: grayContainer follows whether the gray level is non-zero, and
     * normalLayout is hidden in smart mode unless that would leave both sections hidden.
     */
    private LinearLayout grayContainer, normalLayout;
    /**
     * Detail of the selected smart profile. Its Width and UiHeight replace the module's unit size
     * whenever smart mode is selected. It stays null until refreshSmartSelection or
     * applyCardSetting assigns it.
     */
    private UISmartDetailModel smartDetail = null;
    /**
     * Dialog that asks for a name and description for a freshly scanned smart profile. It is
     * dismissed in onStop and rebuilt in onResume while smartInfoShown is set.
     */
    private AddModuleDialog smartScanDialog = null;
    /**
     * Scan result returned under request 28. smartScanCallback turns it into a profile and clears
     * it after use.
     */
    private UISmartStepModel smartStep = null;

    /**
     * confirmDialog and alertDialog are non-null only while shown. confirmSmartDelete,
     * confirmCardSetting and showMessage return early when theirs is set, so only one of each can
     * be open at a time.
     */
    private ConfirmDialog confirmDialog = null;
    private HelpDialog helpDialog = null;
    private ConfirmDialog alertDialog = null;
    /**
     * Created by saveDisplay and read by WaitSendTask, which walks its programs. saveDisplay must
     * run before that task starts.
     */
    private ProgramManager deviceHelper = null;

    /**
     * Set from the IsShowInfo entry of the launch map. When true, refreshUi copies
     * displayModel.getInfo() into infoText on every redraw.
     */
    private boolean showInfo = false;
    /**
     * True from the moment a scan result arrives (request 28) until the naming dialog is confirmed
     * or cancelled. onResume reopens the dialog while it is set, and it survives recreation
     * through the instance state.
     */
    private boolean smartInfoShown = false;
    /**
     * Handles the naming dialog for a scanned profile. An empty name shows a message and leaves
     * the dialog open. Otherwise the detail built from smartStep is matched against stored
     * profiles: a match is reused with a toast, and a new one is saved under the next free index.
     * Either way the profile is selected, applied with its polarity settings, redrawn and sent to
     * the device.
     */
    AddModuleDialog.AddModuleListener smartScanCallback = new AddModuleDialog.AddModuleListener() {
        @Override
        public void onConfirm(String title, String content) {
            String name, des;
            name = title;
            des = content;

            // Returning here skips the dismiss below, so the user can correct the name without
            // losing the scan result.
            if (true == name.isEmpty()) {
                showMessage(getString(R.string.msg_smart_name_empty));
                return;
            }
            // Every profile named here gets the U+25B3 triangle character as its first character,
            // so a typed name "A" is stored as the triangle followed by "A".
            name = "\u25B3" + name;



            // The dialog and flag are cleared before any lookups, so onResume will not reopen the
            // dialog after the send screen that follows.
            smartScanDialog.dismiss();
            smartScanDialog = null;
            smartInfoShown = false;
            smartDb.setMode(displayModel.getColorType());


            UISmartDetailModel detail = smartDb.buildDetail(smartStep, name, des);

            // findMatchingIndex returns -1 when no stored profile has the same detail. Any other
            // value selects the existing entry instead of storing a duplicate.
            int index = smartDb.findMatchingIndex(detail);
            if (-1 != index) {
                ActivityUtils.showLongToast(SettingsParameterActivity.this, getString(R.string.msg_smart_exists));
                displayModel.setSmartSelectedIndex(index);
                applySmartDetail(displayModel, true);
                refreshUi();
                smartStep = null;

                sendToDevice();
                return;
            }

            // No match: the profile is saved under getNextIndex, passed as a decimal string, and
            // that same int index is then selected.
            index = smartDb.getNextIndex();
            smartDb.saveSmart(detail, "" + index, name, des);


            ActivityUtils.showLongToast(SettingsParameterActivity.this, getString(R.string.msg_smart_saved));

            // applySmartDetail with true also copies data polarity, OE polarity and ChangeRG from
            // the profile. refreshUi then reloads smartDetail for the new index, and the model is
            // sent.
            displayModel.setSmartSelectedIndex(index);
            applySmartDetail(displayModel, true);
            refreshUi();
            smartStep = null;

            sendToDevice();
        }

        @Override
        public void onCancel() {
            // Clearing the flag stops onResume from showing the dialog again. smartStep keeps its
            // value, but no other path reads it.
            smartInfoShown = false;
        }
    };


    /**
     * Replaces any open naming dialog with a fresh one wired to smartScanCallback. onResume calls
     * it while smartInfoShown is set. Because onActivityResult runs before onResume, the dialog
     * appears right after the scan screen returns.
     */
    public void showSmartScanDialog(){
        if (null != smartScanDialog) {

            smartScanDialog.dismiss();
            smartScanDialog = null;

        }

        smartScanDialog = new AddModuleDialog();
        smartScanDialog.setListener(smartScanCallback);
        if (smartScanDialog.isAdded() != true)
            smartScanDialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Shows or hides the advanced rows and records the choice in the model, so initHeader restores
     * it next time. Unlike the other listeners, it does not test ignoreEvents.
     */
    private SwitchView.CheckedChangeListener advancedListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (isChecked == true) {
                advancedLayout.setVisibility(View.VISIBLE);
            }
            else {
                advancedLayout.setVisibility(View.GONE);
            }

            displayModel.setAdvancedSetView(isChecked);
        }
    };

    /**
     * Seek bar progress is gamma minus one, so progress 0 maps to gamma 1 and progress 99 to gamma
     * 100. The picker is moved to match, and the model is written only when the value actually
     * changed.
     */
    private SeekBar.OnSeekBarChangeListener gammaSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (ignoreEvents)
                return;

            gammaPicker.setValue(i + 1);

            if (i + 1 != displayModel.getGammaCorrection())
                displayModel.setGammaCorrection(i + 1);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Reverse of the gamma seek bar mapping: picker value 100 moves the bar to progress 99. The
     * model is written only on a change.
     */
    private StepListener gammaPickerListener = new StepListener() {
        @Override
        public void onStep(int value, StepDirection direction) {
            if (ignoreEvents)
                return;

            gammaSeek.setProgress(value - 1);

            if (value != displayModel.getGammaCorrection())
                displayModel.setGammaCorrection(value);
        }
    };

    /**
     * Color bars are offset by 50: progress 0 is correction 50, and progress 50 is correction 100.
     * The picker mirrors the bar, and the model stores the value as a byte.
     */
    private SeekBar.OnSeekBarChangeListener redSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (ignoreEvents)
                return;

            redPicker.setValue(i + 50);

            if (i + 50 != (int)displayModel.getRedCorrection())
                displayModel.setRedCorrection((byte)(i + 50));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Picker value minus 50 gives the bar position; for example, 80 sets progress 30. The model is
     * compared as an int and written as a byte.
     */
    private StepListener redPickerListener = new StepListener() {
        @Override
        public void onStep(int value, StepDirection direction) {
            if (ignoreEvents)
                return;

            redSeek.setProgress(value - 50);

            if (value != (int)displayModel.getRedCorrection())
                displayModel.setRedCorrection((byte)value);
        }
    };

    /**
     * Same mapping as red: progress plus 50 is the green correction, mirrored into greenPicker.
     */
    private SeekBar.OnSeekBarChangeListener greenSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (ignoreEvents)
                return;

            greenPicker.setValue(i + 50);

            if (i + 50 != (int)displayModel.getGreenCorrection())
                displayModel.setGreenCorrection((byte)(i + 50));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Green picker value minus 50 sets the bar, and the model is updated only when the value
     * differs.
     */
    private StepListener greenPickerListener = new StepListener() {
        @Override
        public void onStep(int value, StepDirection direction) {
            if (ignoreEvents)
                return;

            greenSeek.setProgress(value - 50);

            if (value != (int)displayModel.getGreenCorrection())
                displayModel.setGreenCorrection((byte)value);
        }
    };

    /**
     * Same mapping as red: progress plus 50 is the blue correction, mirrored into bluePicker.
     */
    private SeekBar.OnSeekBarChangeListener blueSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (ignoreEvents)
                return;

            bluePicker.setValue(i + 50);

            if (i + 50 != (int)displayModel.getBlueCorrection())
                displayModel.setBlueCorrection((byte)(i + 50));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Blue picker value minus 50 sets the bar, and the model is updated only when the value
     * differs.
     */
    private StepListener bluePickerListener = new StepListener() {
        @Override
        public void onStep(int value, StepDirection direction) {
            if (ignoreEvents)
                return;

            blueSeek.setProgress(value - 50);

            if (value != (int)displayModel.getBlueCorrection())
                displayModel.setBlueCorrection((byte)value);
        }
    };



    /**
     * Loads the stored display once. When onCreate has already restored displayModel from the
     * bundle, it returns at once, which also keeps the restored original snapshot intact.
     */
    private void loadDisplay() {
        if (displayModel != null)
            return;

        ProgramManager programManager = new ProgramManager(this);

        programManager.loadDisplay();

        displayModel = programManager.getDisplayConfig().getDisplayModel();

        cardInfo = programManager.getCardInfo();

        // These originals are what saveDisplay compares against to choose between updateDisplay
        // and a plain save.
        originalColorType = displayModel.getColorType();
        originalWidth = displayModel.getWidth();
        originalHeight = displayModel.getHeight();

        originalGrayLevel = displayModel.getGrayLevel();
        originalGammaCorrection = displayModel.getGammaCorrection();
        originalRedCorrection = displayModel.getRedCorrection();
        originalBlueCorrection = displayModel.getBlueCorrection();
        originalGreenCorrection = displayModel.getGreenCorrection();
    }

    /**
     * Back path. validateInput focuses the first bad field and shows a toast, and nothing is saved
     * then. Otherwise saveDisplay creates deviceHelper, which the wait task started next needs,
     * and the task finishes the activity.
     */
    private void saveAndExit() {
        if (validateInput() == false)
            return;

        saveDisplay();

        saveTask = new WaitSendTask();
        saveTask.execute();
    }

    /**
     * The help dialog is created on first use and reused afterwards.
     */
    private void showHelp() {
        if (helpDialog == null)
            helpDialog = new HelpDialog(this);

        helpDialog.show();
    }

    /**
     * Records the smart switch in the model, then redraws. refreshUi swaps the normal and smart
     * sections and recomputes unit size from smartDetail or the module.
     */
    private SwitchView.CheckedChangeListener smartSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (ignoreEvents)
                return;

            if (isChecked == true) {
                displayModel.setSmartSelected(true);
                refreshUi();
            }
            else {
                displayModel.setSmartSelected(false);
                refreshUi();
            }
        }
    };

    /**
     * Stores the one-to-N height choice. refreshUi forces it false when the card does not offer
     * it.
     */
    private SwitchView.CheckedChangeListener oneToNListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (ignoreEvents)
                return;

            displayModel.setOneToNHeigth(isChecked);
        }
    };

    /**
     * Saves the current model through a short-lived ProgramManager, then opens SendActivity with
     * command type 15. It asks for no result back, so nothing returns to onActivityResult.
     */
    private void sendToDevice() {


        ProgramManager tempdeviceHelper = new ProgramManager(this, displayModel);

        tempdeviceHelper.trySaveDisplayConfig();

        Map<String, Object> data = new HashMap<>();
        data.put("CommandType", 15);

        ActivityUtils.startActivityNoAnim(this, SendActivity.class, data);
    }

    /**
     * Shows at most one alert. A message that arrives while another alert is open is dropped. Both
     * the button and cancel clear alertDialog so the next message can appear.
     */
    private void showMessage(String message)
    {
        if (alertDialog != null)
            return;

        alertDialog = new ConfirmDialog(this, message, ConfirmDialog.STYLE_ALERT);
        alertDialog.show();

        alertDialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        });

        alertDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
            @Override
            public void onCancel() {
                alertDialog.dismiss();
                alertDialog = null;
            }
        });
    }

    /**
     * Shows the gray level row only when the card offers gray levels for the current color type: 1
     * reads the single list, 2 the double list and 4 the three list.
     */
    private void updateGrayText() {
        String[] grays;

        switch (displayModel.getColorType()) {
            case 1:
                grays = cardInfo.getSingleGray().split(",");
                break;
            case 2:
                grays = cardInfo.getDoubleGray().split(",");
                break;
            case 4:
                grays = cardInfo.getThreeGray().split(",");
                break;
            default:
                // "".split(",") yields a one-element array holding an empty string, so color types
                // other than 1, 2 and 4 do not match the single-"0" test below.
                grays = "".split(",");
                break;
        }

        // A list consisting of just "0" hides the row; a list such as "0,3,4" has three elements
        // and shows it.
        if (grays.length == 1 && grays[0].equals("0")) {
            grayLayout.setVisibility(View.GONE);
        } else {
            grayLayout.setVisibility(View.VISIBLE);

            // The label is looked up by resource name built from the gray level, so level 3 reads
            // string settings_parameter_gray_level_item3.
            int id = getResources().getIdentifier("settings_parameter_gray_level_item" + displayModel.getGrayLevel(), "string", getPackageName());

            grayText.setText(getString(id));
        }
    }

    /**
     * Copies one module's wiring and geometry into the model. In smart mode the unit size comes
     * from smartDetail instead of the module, so smartDetail must already be loaded when smart
     * mode is on.
     */
    private void applyModule(ModuleModel module) {
        displayModel.setModuleID(module.getModuleID());
        displayModel.setScanTypeValue(module.getScanTypeValue());

        if (displayModel.getSmartSelected()) {
            displayModel.setUnitWidth(smartDetail.Width);
            displayModel.setUnitHeight(smartDetail.UiHeight);
        }
        else {
            displayModel.setUnitWidth(module.getUnitWidth());
            displayModel.setUnitHeight(module.getUnitHeight());
        }

        displayModel.setLockPort(module.getLockPort());
        displayModel.setDataPolarity(module.getDataPolarity());
        displayModel.setOEPolarity(module.getOEPolarity());
        displayModel.setLineClearShadow(module.getLineClearShadow());
        displayModel.setChangeRG(module.getChangeRG());
        displayModel.setDataFlow(module.getDataFlow());
        displayModel.setScanDot(module.getScanDot());
        displayModel.setCKPolarity(module.getCKPolarity());
        displayModel.setLinePolarity(module.getLinePolarity());
        displayModel.setRowOrder(module.getRowOrder());
        displayModel.setHighLow(module.getHighLow());
        displayModel.setICTypeID(module.getICTypeID());
        displayModel.setDecodeType(module.getDecodeType());
    }

    /**
     * Pushes the model's corrections into bars and pickers; bars hold the value minus its offset,
     * so red 100 becomes progress 50. Row visibility follows the gray level and color type.
     */
    private void updateSliders() {
        gammaSeek.setProgress(displayModel.getGammaCorrection() - 1);
        gammaPicker.setValue(displayModel.getGammaCorrection());

        redSeek.setProgress(displayModel.getRedCorrection() - 50);
        redPicker.setValue(displayModel.getRedCorrection());

        greenSeek.setProgress(displayModel.getGreenCorrection() - 50);
        greenPicker.setValue(displayModel.getGreenCorrection());

        blueSeek.setProgress(displayModel.getBlueCorrection() - 50);
        bluePicker.setValue(displayModel.getBlueCorrection());

        // Gray level 0 hides every correction row and the display mode row, and the return skips
        // the color switch below.
        if (displayModel.getGrayLevel() == 0) {
            gammaLayout.setVisibility(View.GONE);
            redLayout.setVisibility(View.GONE);
            greenLayout.setVisibility(View.GONE);
            blueLayout.setVisibility(View.GONE);

            displayModeLayout.setVisibility(View.GONE);
            return;
        }

        displayModeLayout.setVisibility(View.VISIBLE);

        // This switch only makes rows visible and never hides one: type 1 shows gamma and red, 2
        // adds green, and 4 adds blue.
        switch (displayModel.getColorType()) {
            case 1:
                gammaLayout.setVisibility(View.VISIBLE);
                redLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                gammaLayout.setVisibility(View.VISIBLE);
                redLayout.setVisibility(View.VISIBLE);
                greenLayout.setVisibility(View.VISIBLE);
                break;
            case 4:
                gammaLayout.setVisibility(View.VISIBLE);
                redLayout.setVisibility(View.VISIBLE);
                greenLayout.setVisibility(View.VISIBLE);
                blueLayout.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Live preview of the width in dots, without touching the model: the typed module count times
     * the unit width, so 4 modules 32 wide show 128. Blank text shows 0, and text longer than five
     * characters leaves the preview as it was. validateInput later writes the width into the
     * model.
     */
    private TextWatcher widthWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (ignoreEvents)
                return;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (ignoreEvents)
                return;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (ignoreEvents)
                return;

            String str = s.toString();

            if (str.equals("") || true == str.trim().isEmpty()) {
                widthText.setText("0" + getString(R.string.unit_dots));
                return;
            }

            if (str.trim().length() > 5)
                return;

            int width = Integer.parseInt(str);

            // A module lookup runs on every edit to get the current unit width. Smart mode then
            // replaces that width with smartDetail.Width.
            ProgramManager programManager = new ProgramManager(SettingsParameterActivity.this, displayModel);
            ModuleModel module = programManager.getModule(displayModel.getModuleID(), displayModel.getColorType());

            int unitWidth = module.getUnitWidth();

            if (displayModel.getSmartSelected()) {
                unitWidth = smartDetail.Width;
            }

            width *= unitWidth;

            widthText.setText(width + getString(R.string.unit_dots));
        }
    };

    /**
     * Height counterpart of the width preview: typed module count times unit height, so 3 modules
     * 16 high show 48 dots. Smart mode uses smartDetail.UiHeight.
     */
    private TextWatcher heightWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (ignoreEvents)
                return;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (ignoreEvents)
                return;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (ignoreEvents)
                return;

            String str = s.toString();

            if (str.equals("") || true == str.trim().isEmpty()) {
                heightText.setText("0" + getString(R.string.unit_dots));
                return;
            }

            if (str.trim().length() > 5)
                return;

            int height = Integer.parseInt(str);

            ProgramManager programManager = new ProgramManager(SettingsParameterActivity.this, displayModel);
            ModuleModel module = programManager.getModule(displayModel.getModuleID(), displayModel.getColorType());

            int unitHeight = module.getUnitHeight();

            if (displayModel.getSmartSelected()) {
                unitHeight = smartDetail.UiHeight;
            }

            height *= unitHeight;

            heightText.setText(height + getString(R.string.unit_dots));
        }
    };

    /**
     * Wires every row to onClick and attaches the dedicated listeners. It must run after
     * bindViews, since each reference here comes from findViewById there.
     */
    private void bindListeners() {

        backText.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        cardLayout.setOnClickListener(this);
        colorLayout.setOnClickListener(this);
        grayLayout.setOnClickListener(this);
        moduleCommonLayout.setOnClickListener(this);
        moduleUserLayout.setOnClickListener(this);
        oePolarityLayout.setOnClickListener(this);
        dataPolarityLayout.setOnClickListener(this);
        lineClearLayout.setOnClickListener(this);
        advancedSwitch.setOnCheckedChangeListener(advancedListener);
        dotFreqLayout.setOnClickListener(this);
        scanFreqLayout.setOnClickListener(this);
        latticeLayout.setOnClickListener(this);
        linePolarityLayout.setOnClickListener(this);
        ckPolarityLayout.setOnClickListener(this);
        dataFlowLayout.setOnClickListener(this);
        rowOrderLayout.setOnClickListener(this);
        highLowLayout.setOnClickListener(this);
        lockPortLayout.setOnClickListener(this);
        displayModeLayout.setOnClickListener(this);
        icTypeLayout.setOnClickListener(this);
        gammaSeek.setOnSeekBarChangeListener(gammaSeekListener);
        gammaPicker.setValueChangedListener(gammaPickerListener);
        redSeek.setOnSeekBarChangeListener(redSeekListener);
        redPicker.setValueChangedListener(redPickerListener);
        greenSeek.setOnSeekBarChangeListener(greenSeekListener);
        greenPicker.setValueChangedListener(greenPickerListener);
        blueSeek.setOnSeekBarChangeListener(blueSeekListener);
        bluePicker.setValueChangedListener(bluePickerListener);
        saveLayout.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        wifiText.setOnClickListener(this);
        smartSingleLayout.setOnClickListener(this);
        smartSwitch.setOnCheckedChangeListener(smartSwitchListener);
        smartTestText.setOnClickListener(this);
        smartDeleteText.setOnClickListener(this);
        smartMultiText.setOnClickListener(this);
        smartCheckText.setOnClickListener(this);
        smartNameText.setOnClickListener(this);
        oneToNSwitch.setOnCheckedChangeListener(oneToNListener);
        helpText.setOnClickListener(this);

        widthEdit.addTextChangedListener(widthWatcher);
        heightEdit.addTextChangedListener(heightWatcher);
    }

    /**
     * Asks SendActivity, under command type 1003, to report whether the device supports smart
     * scanning. It closes after a 1000 delay and answers under request 1003, where a true Support
     * extra opens the first scan step.
     */
    private void sendTestPattern() {
        Map<String, Object> data = new HashMap<>();
        data.put("CommandType", 1003);
        data.put("ReturnData", true);
        data.put("CloseDelay", 1000);

        ActivityUtils.startActivityForResultNoAnim(this,
                SendActivity.class,
                data,
                1003);
    }



    /**
     * Resolves the selected smart index under the current color mode, shows its name and loads its
     * detail into smartDetail. refreshUi calls it before computing unit sizes, which read
     * smartDetail in smart mode.
     */
    private void refreshSmartSelection() {
        smartDb.setMode(displayModel.getColorType());


        UISmartListModel item = smartDb.findByIndex(displayModel.getSmartSelectedIndex());
        if (null != item) {
            displayModel.setSmartSelectedIndex(item.Index);
            smartNameText.setText(item.Name);


            smartDetail = smartDb.loadDetail(item.Index);

            // Zero sizes in a stored profile fall back to 32 wide and 16 high. refreshUi divides
            // the panel size and the dot budget by these values.
            if (smartDetail.Width == 0)
                smartDetail.Width = 32;

            if (smartDetail.UiHeight == 0)
                smartDetail.UiHeight = 16;
        } else {

            // When no profile matches, only the name is cleared, and smartDetail keeps whatever it
            // held before.
            smartNameText.setText("");
        }
    }

    /**
     * Rebuilds every view from displayModel and also normalizes the model. Unit size is resolved,
     * width and height are snapped to whole modules, and one-to-N is cleared when the card lacks
     * it. ignoreEvents stays true throughout, so the listener callbacks these writes trigger do
     * nothing.
     */
    private void refreshUi() {
        ignoreEvents = true;


        if (displayModel.getGrayLevel() != 0)
            grayContainer.setVisibility(View.VISIBLE);
        else
            grayContainer.setVisibility(View.GONE);


        if (displayModel.getSmartSelected()) {
            smartSwitch.setChecked(true);
            normalLayout.setVisibility(View.GONE);
            smartLayout.setVisibility(View.VISIBLE);
        } else {
            smartSwitch.setChecked(false);
            normalLayout.setVisibility(View.VISIBLE);
            smartLayout.setVisibility(View.GONE);
        }


        // In smart mode with gray level 0 both sections would be hidden, so the normal section is
        // shown anyway.
        if (normalLayout.getVisibility() == View.GONE && grayContainer.getVisibility() == View.GONE) {
            normalLayout.setVisibility(View.VISIBLE);
        }


        // This runs before the unit size is computed, because the smart branch below reads
        // smartDetail.
        refreshSmartSelection();


        ProgramManager programManager = new ProgramManager(this, displayModel);
        ModuleModel module = programManager.getModule(displayModel.getModuleID(), displayModel.getColorType());
        int unitWidth = module.getUnitWidth();
        int unitHeight = module.getUnitHeight();


        if (displayModel.getSmartSelected()) {
            unitWidth = smartDetail.Width;
            unitHeight = smartDetail.UiHeight;
        }

        // The resolved unit size is written back so that the saved model, the previews and
        // validateInput agree on it.
        displayModel.setUnitWidth(unitWidth);
        displayModel.setUnitHeight(unitHeight);
        // In smart mode the scan type is left as applySmartDetail set it; otherwise it follows the
        // module.
        if (!displayModel.getSmartSelected())
            displayModel.setScanTypeValue(module.getScanTypeValue());


        // Name and address are filled only into empty fields, so text the user typed survives
        // later redraws.
        if (nameEdit.getText().toString().trim().isEmpty())
            nameEdit.setText(displayModel.getDisplayName());

        if (addressEdit.getText().toString().trim().isEmpty())
            addressEdit.setText(displayModel.getDisplayAddr());


        // Width is rounded down to whole modules. With width 100 and unit 32, value is 3, the
        // field shows 3 and the model width becomes 96.
        int value = displayModel.getWidth() / unitWidth;
        if (value > 0) {
            widthEdit.setText("" + value);
            widthText.setText(unitWidth * value + getString(R.string.unit_dots));
            displayModel.setWidth(unitWidth * value);
        }
        else {
            // A width smaller than one module, including 0, becomes exactly one module.
            widthEdit.setText("1");
            widthText.setText(unitWidth + getString(R.string.unit_dots));
            displayModel.setWidth(unitWidth);
        }



        // Same snapping for height: height 40 with unit 16 gives 2 modules and a model height of
        // 32; below one module it becomes one.
        value = displayModel.getHeight() / unitHeight;
        if (value > 0) {
            heightEdit.setText("" + value);
            heightText.setText(unitHeight * value + getString(R.string.unit_dots));
            displayModel.setHeight(unitHeight * value);
        } else {
            heightEdit.setText("1");
            heightText.setText(unitHeight + getString(R.string.unit_dots));
            displayModel.setHeight(unitHeight);
        }

        // The one-to-N row starts hidden and unchecked. It is shown, and checked from the model,
        // only when the card supports it; otherwise the model flag is cleared.
        oneToNLayout.setVisibility(View.GONE);
        oneToNSwitch.setChecked(false);
        if (cardInfo.getOneToNHeigth()) {
            oneToNLayout.setVisibility(View.VISIBLE);
            if (displayModel.getOneToNHeigth()) {
                oneToNSwitch.setChecked(true);
            }
        }
        else {
            displayModel.setOneToNHeigth(false);
        }

        cardNameText.setText(cardInfo.getCardName());

        byte colorType = displayModel.getColorType();
        // The card's total dot count is scaled by ColorUtils for the color type and gray level.
        // Dividing it by one module's dot count gives the module count shown; a scaled budget of
        // 65536 with 32×16 units gives 128.
        int totalDot = ColorUtils.scaleDownByBits(colorType, displayModel.getGrayLevel(), cardInfo.getTotalDot());

        String text = "";
        // The resource name prefix picks localized stock module names per color type, with the
        // single-color prefix used for type 1 and any other type.
        String moduleNamePrefix = "settings_parameter_module_common_single_item";
        switch (colorType) {
            case 1:
                text = getString(R.string.label_color_single);

                value = totalDot / (unitWidth * unitHeight);
                break;
            case 2:
                text = getString(R.string.label_color_double);

                moduleNamePrefix = "settings_parameter_module_common_double_item";
                value = totalDot / (unitWidth * unitHeight);
                break;
            case 4:
                text = getString(R.string.label_color_full);


                moduleNamePrefix = "settings_parameter_module_common_three_item";
                value = totalDot / (unitWidth * unitHeight);
                break;
            default:
                text = getString(R.string.label_color_single);
                value = totalDot / (unitWidth * unitHeight);
                break;
        }
        colorText.setText(text);
        updateGrayText();

        countText.setText("" + value);

        // Stock modules (unit type false) show a localized name looked up from prefix plus order
        // number. When no such string exists (id 0), the stored name is used. Custom modules
        // always show their stored name.
        if (module.getUnitType() == false) {
            int id = getResources().getIdentifier(moduleNamePrefix + module.getOrderNo(), "string", getPackageName());

            if (id != 0)
                moduleNameText.setText(getString(id));
            else
                moduleNameText.setText(module.getModuleName());
        } else {
            moduleNameText.setText(module.getModuleName());
        }

        // True OE polarity is shown as low level and false as high level; line polarity, CK
        // polarity and lock port below follow the same mapping.
        if (displayModel.getOEPolarity()) {
            oePolarityText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
        } else {
            oePolarityText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));
        }

        if (displayModel.getDataPolarity()) {
            dataPolarityText.setText(getString(R.string.common_reverse));
        } else {
            dataPolarityText.setText(getString(R.string.common_normal));
        }

        // Only values 0, 1 and 2 have labels; any other value leaves the previous text in place.
        switch (displayModel.getLineClearShadow()) {
            case 0:
                lineClearText.setText(getString(R.string.settings_parameter_0_ns));
                break;
            case 1:
                lineClearText.setText(getString(R.string.settings_parameter_500_ns));
                break;
            case 2:
                lineClearText.setText(getString(R.string.settings_parameter_1_us));
                break;
        }

        // Low nibble holds the scan frequency, high nibble the dot frequency.
        byte Freq = displayModel.getScanDot();
        // Scan nibble 0 is the default label, and 1 to 15 map to 60 to 200 Hz in 10 Hz steps. For
        // example, scanDot 0x25 has scan nibble 5, shown as 100Hz.
        switch ((byte) (Freq & 0x0F)) {
            case 0:
                scanFreqText.setText(getString(R.string.label_default));
                break;
            case 1:
                scanFreqText.setText("60Hz");
                break;
            case 2:
                scanFreqText.setText("70Hz");
                break;
            case 3:
                scanFreqText.setText("80Hz");
                break;
            case 4:
                scanFreqText.setText("90Hz");
                break;
            case 5:
                scanFreqText.setText("100Hz");
                break;
            case 6:
                scanFreqText.setText("110Hz");
                break;
            case 7:
                scanFreqText.setText("120Hz");
                break;
            case 8:
                scanFreqText.setText("130Hz");
                break;
            case 9:
                scanFreqText.setText("140Hz");
                break;
            case 10:
                scanFreqText.setText("150Hz");
                break;
            case 11:
                scanFreqText.setText("160Hz");
                break;
            case 12:
                scanFreqText.setText("170Hz");
                break;
            case 13:
                scanFreqText.setText("180Hz");
                break;
            case 14:
                scanFreqText.setText("190Hz");
                break;
            case 15:
                scanFreqText.setText("200Hz");
                break;
            default:
                scanFreqText.setText(getString(R.string.label_default));
                break;

        }

        // Masking with 0xF0 before the shift keeps the result in 0..15 even when the byte is
        // negative after promotion. For example, 0x25 gives dot frequency 2, and (byte)0x80 gives
        // 8.
        switch ((byte) ((Freq & 0xF0) >> 4)) {
            case 0:
                dotFreqText.setText(getString(R.string.label_default));
                break;
            case 1:
                dotFreqText.setText("1");
                break;
            case 2:
                dotFreqText.setText("2");
                break;
            case 3:
                dotFreqText.setText("3");
                break;
            case 4:
                dotFreqText.setText("4");
                break;
            case 5:
                dotFreqText.setText("5");
                break;
            case 6:
                dotFreqText.setText("6");
                break;
            case 7:
                dotFreqText.setText("7");
                break;
            case 8:
                dotFreqText.setText("8");
                break;
            case 9:
                dotFreqText.setText("9");
                break;
            case 10:
                dotFreqText.setText("10");
                break;
            case 11:
                dotFreqText.setText("11");
                break;
            case 12:
                dotFreqText.setText("12");
                break;
            case 13:
                dotFreqText.setText("13");
                break;
            case 14:
                dotFreqText.setText("14");
                break;
            case 15:
                dotFreqText.setText("15");
                break;
            default:
                dotFreqText.setText(getString(R.string.label_default));
                break;

        }

        // ChangeRG 0 and any value outside 1 to 5 show the off label.
        switch (displayModel.getChangeRG()) {
            case 0:
                latticeText.setText(getString(R.string.settings_parameter_shut));
                break;
            case 1:
                latticeText.setText(getString(R.string.settings_parameter_8_8_4));
                break;
            case 2:
                latticeText.setText(getString(R.string.settings_parameter_8_4_8));
                break;
            case 3:
                latticeText.setText(getString(R.string.settings_parameter_4_8_8));
                break;
            case 4:
                latticeText.setText(getString(R.string.settings_parameter_8_8_8));
                break;
            case 5:
                latticeText.setText(getString(R.string.settings_parameter_16_8_8));
                break;
            default:
                latticeText.setText(getString(R.string.settings_parameter_shut));
                break;
        }

        if (displayModel.getLinePolarity())
            linePolarityText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
        else
            linePolarityText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));

        // Only bit 0 of the CK polarity byte drives the label. The upper bits are kept by the
        // request 13 handler but not shown.
        if ((byte) (displayModel.getCKPolarity() & 0x01) == 0x01)
            ckPolarityText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
        else
            ckPolarityText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));

        if (displayModel.getDataFlow())
            dataFlowText.setText(getString(R.string.label_data_flow_forward));
        else
            dataFlowText.setText(getString(R.string.label_data_flow_reverse));

        switch (displayModel.getRowOrder()) {
            case 0:
                rowOrderText.setText(getString(R.string.strings_settings_row_sequence_upToDown));
                break;
            case 1:
                rowOrderText.setText(getString(R.string.strings_settings_row_sequence_bottomToUp));
                break;
            case 2:
                rowOrderText.setText(getString(R.string.strings_settings_row_sequence_singleDual));
                break;
            default:
                rowOrderText.setText(getString(R.string.strings_settings_row_sequence_upToDown));
                break;
        }

        if (displayModel.getHighLow())
            highLowText.setText(getString(R.string.label_high));
        else
            highLowText.setText(getString(R.string.label_low));

        // Lock port shows its bit 0 the same way as CK polarity.
        if ((byte) (displayModel.getLockPort() & 0x01) == 0x01)
            lockPortText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
        else
            lockPortText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));

        // Display mode 0 is the up label, and any other value is the down label.
        if (displayModel.getDisplayMode() == 0)
            displayModeText.setText(getString(R.string.settings_grey_up));
        else
            displayModeText.setText(getString(R.string.settings_grey_down));


        // smartSwitch was set from the model earlier in this method, so the IC type row is hidden
        // exactly when smart mode is on.
        if (smartSwitch.isChecked()) {

            icTypeLayout.setVisibility(View.GONE);
        } else {

            icTypeLayout.setVisibility(View.VISIBLE);
        }


        // The IC type label is looked up by resource name from the type's order number.
        ICTypeModel ictype = programManager.getIcType();
        int id = getResources().getIdentifier("settings_parameter_ic_type_item" + ictype.getOrderNo(), "string", getPackageName());
        icTypeText.setText(getString(id));

        // Slider updates run while ignoreEvents is still true, so their setProgress and setValue
        // calls do not write back into the model.
        updateSliders();

        if (showInfo)
            infoText.setText(displayModel.getInfo());

        ignoreEvents = false;
    }



    /**
     * onResume calls this, so returning from the system Wi-Fi screen refreshes the notice. An
     * empty SSID hides it; otherwise the network name is shown.
     */
    private void updateWifiNotice() {
        String ssid = NetworkUtils.getCurrentSsid(this);

        if (ssid.equals(""))
            messageText.setVisibility(View.GONE);
        else {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(ssid);
        }
    }



    /**
     * Saves through a new ProgramManager, kept in deviceHelper for WaitSendTask. When any snapshot
     * field differs from the model, the helper is given the original values and updateDisplay is
     * called; otherwise the config is saved with trySaveDisplayConfig.
     */
    private void saveDisplay() {
        deviceHelper = new ProgramManager(this, displayModel);
        deviceHelper.applyCardType();

        if (originalColorType != displayModel.getColorType() ||
                originalWidth != displayModel.getWidth() ||
                originalHeight != displayModel.getHeight() ||
                originalGrayLevel != displayModel.getGrayLevel() ||
                originalGammaCorrection != displayModel.getGammaCorrection() ||
                originalRedCorrection != displayModel.getRedCorrection() ||
                originalBlueCorrection != displayModel.getBlueCorrection() ||
                originalGreenCorrection != displayModel.getGreenCorrection()) {
            deviceHelper.setColorType(originalColorType);
            deviceHelper.setWidth(originalWidth);
            deviceHelper.setHeight(originalHeight);
            deviceHelper.setGrayLevel(originalGrayLevel);
            deviceHelper.setGammaCorrection(originalGammaCorrection);
            deviceHelper.setRedCorrection(originalRedCorrection);
            deviceHelper.setBlueCorrection(originalBlueCorrection);
            deviceHelper.setGreenCorrection(originalGreenCorrection);
            deviceHelper.updateDisplay();
        } else {
            deviceHelper.trySaveDisplayConfig();
        }
    }

    /**
     * Checks address, name, width, height and then capacity, in that order. The first failure
     * focuses its field, shows a toast and returns false. Fields that passed earlier are already
     * written into the model even when a later check fails.
     */
    private boolean validateInput() {
        ProgramManager programManager = new ProgramManager(SettingsParameterActivity.this, displayModel);

        // The address may be empty but is limited to 100 characters after trimming.
        String text = addressEdit.getText().toString().trim();

        if (text.length() > 100) {
            addressEdit.setFocusable(true);
            addressEdit.setFocusableInTouchMode(true);
            addressEdit.requestFocus();
            addressEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.msg_address_too_long));
            return false;
        } else
            displayModel.setDisplayAddr(text);


        text = nameEdit.getText().toString().trim();

        if (true == text.isEmpty()) {
            nameEdit.setFocusable(true);
            nameEdit.setFocusableInTouchMode(true);
            nameEdit.requestFocus();
            nameEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.msg_name_empty));
            return false;
        } else if (text.length() > 100) {
            nameEdit.setFocusable(true);
            nameEdit.setFocusableInTouchMode(true);
            nameEdit.requestFocus();
            nameEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.msg_name_too_long));
            return false;
        } else
            displayModel.setDisplayName(text);


        // Unit size comes from the module, or from smartDetail in smart mode, matching what
        // refreshUi and the previews used.
        ModuleModel module = programManager.getModule(displayModel.getModuleID(), displayModel.getColorType());

        int unitWidth = module.getUnitWidth();
        int unitHeight = module.getUnitHeight();
        int totalDot;
        if (displayModel.getSmartSelected() == true) {
            unitWidth = smartDetail.Width;
            unitHeight = smartDetail.UiHeight;
        }

        // The empty test runs on the untrimmed text, while the five-character limit is measured
        // after trimming.
        text = widthEdit.getText().toString();
        if (true == text.isEmpty()) {

            widthEdit.setFocusable(true);
            widthEdit.setFocusableInTouchMode(true);
            widthEdit.requestFocus();
            widthEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.msg_width_empty));
            return false;
        } else if (text.trim().length() > 5) {
            widthEdit.setFocusable(true);
            widthEdit.setFocusableInTouchMode(true);
            widthEdit.requestFocus();
            widthEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.msg_width_too_long));
            return false;
        } else {
            // The field holds a module count: "4" with unit width 32 stores width 128, and "0" is
            // rejected.
            int width = Integer.parseInt(text);

            if (width == 0) {
                widthEdit.setFocusable(true);
                widthEdit.setFocusableInTouchMode(true);
                widthEdit.requestFocus();
                widthEdit.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.msg_width_zero));
                return false;
            }

            displayModel.setWidth(width * unitWidth);
        }


        text = heightEdit.getText().toString();
        if (true == text.isEmpty()) {
            heightEdit.setFocusable(true);
            heightEdit.setFocusableInTouchMode(true);
            heightEdit.requestFocus();
            heightEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.msg_height_empty));
            return false;
        } else if (text.trim().length() > 5) {
            heightEdit.setFocusable(true);
            heightEdit.setFocusableInTouchMode(true);
            heightEdit.requestFocus();
            heightEdit.requestFocusFromTouch();
            ActivityUtils.showLongToast(this, getString(R.string.msg_height_too_long));
            return false;
        } else {
            int height = Integer.parseInt(text);

            if (height == 0) {
                heightEdit.setFocusable(true);
                heightEdit.setFocusableInTouchMode(true);
                heightEdit.requestFocus();
                heightEdit.requestFocusFromTouch();
                ActivityUtils.showLongToast(this, getString(R.string.msg_height_zero));
                return false;
            }

            displayModel.setHeight(height * unitHeight);
        }

        // This local cardInfo is fetched fresh from the ProgramManager and shadows the field for
        // the capacity check.
        CardInfoModel cardInfo = programManager.getCardInfo();

        // The panel must not exceed the scaled dot budget: 128×64 is 8192 dots, which passes
        // against 65536. The budget is formatted into the message with Locale.US.
        totalDot = ColorUtils.scaleDownByBits(displayModel.getColorType(), displayModel.getGrayLevel(), cardInfo.getTotalDot());
        if (displayModel.getWidth() * displayModel.getHeight() > totalDot) {
            widthEdit.setFocusable(true);
            widthEdit.setFocusableInTouchMode(true);
            widthEdit.requestFocus();
            widthEdit.requestFocusFromTouch();
            String errorText = String.format(Locale.US, getString(R.string.msg_size_over_capacity), totalDot);
            ActivityUtils.showLongToast(this, errorText);
            return false;
        }

        return true;
    }

    /**
     * Asks before deleting the selected profile. onClick reaches this only when isUserIndex
     * returned false for the selected index. On yes, the entry is removed, selection moves to
     * getBaseIndex and the screen is redrawn.
     */
    private void confirmSmartDelete() {
        if (confirmDialog != null)
            return;

        confirmDialog = new ConfirmDialog(this, getString(R.string.msg_smart_delete_confirm));
        confirmDialog.show();

        confirmDialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The mode is set again inside the click, since the color type could have changed
                // while the dialog was open.
                smartDb.setMode(displayModel.getColorType());
                smartDb.removeUserEntry(displayModel.getSmartSelectedIndex());

                displayModel.setSmartSelectedIndex(smartDb.getBaseIndex());
                refreshUi();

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
    }

    /**
     * Detaches every child of the web container first, then blanks each one by clearing history
     * and cache and loading about:blank. Each child is cast to WebView, so the container must hold
     * only WebViews.
     */
    private void clearWebViews() {
        LinearLayout adViews = (LinearLayout) findViewById(R.id.common_web_layout);
        List<View> oldViews = new ArrayList<>();
        for (int i = 0; i < adViews.getChildCount(); i++)
            oldViews.add(adViews.getChildAt(i));

        adViews.removeAllViews();

        for (int i = 0; i < oldViews.size(); i++) {
            WebView wv = (WebView) oldViews.get(i);
            if (wv == null)
                continue;

            wv.clearHistory();
            wv.clearCache(true);
            wv.loadUrl("about:blank");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The web views are cleared after super.onDestroy, so the layout is still reachable
        // through findViewById.
        clearWebViews();

    }

    /**
     * The back key saves and exits through the same path as the back button. Other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                saveAndExit();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refreshes the Wi-Fi notice and reopens the naming dialog when a scan result is waiting for a
     * name.
     */
    @Override
    public void onResume() {
        super.onResume();


        updateWifiNotice();


        if (smartInfoShown) {
            showSmartScanDialog();
        }

    }

    /**
     * Left empty, so a back press that reaches here does nothing; the back key is consumed in
     * onKeyDown, which saves first.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Stores the model, the original snapshot and the dialog flag only once a model exists.
     * onCreate reads them back with getSerializable and unboxes each with a cast to its original
     * type.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (displayModel != null) {
            outState.putSerializable("DisplayModel", displayModel);
            outState.putSerializable("OriginalColorType", originalColorType);
            outState.putSerializable("OriginalWidth", originalWidth);
            outState.putSerializable("OriginalHeight", originalHeight);
            outState.putSerializable("OriginalGrayLevel", originalGrayLevel);
            outState.putSerializable("OriginalGammaCorrection", originalGammaCorrection);
            outState.putSerializable("OriginalRedCorrection", originalRedCorrection);
            outState.putSerializable("OriginalBlueCorrection", originalBlueCorrection);
            outState.putSerializable("OriginalGreenCorrection", originalGreenCorrection);
            outState.putSerializable("IsShownSmartInfoDialog", smartInfoShown);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The naming dialog is dismissed here, but smartInfoShown stays set, so onResume shows a new
     * one.
     */
    @Override
    protected void onStop() {
        super.onStop();


        if (null != smartScanDialog) {

            smartScanDialog.dismiss();
            smartScanDialog = null;
        }

    }

    /**
     * Downloads the system profile pack off the UI thread behind a wait dialog that cannot be
     * cancelled. The outcome reaches checkHandler as message what 1 (success) or 2 (failure or
     * exception). The task's own result is always null.
     */
    private class SmartCheckTask extends AsyncTask<Integer, Integer, Integer> {
        private WaitDialog progressDialog = null;

        public String label = "";

        private void showProgress() {
            if (null == progressDialog) {
                progressDialog = new WaitDialog(SettingsParameterActivity.this);
                progressDialog.setCancelable(false);

                String message = getString(R.string.msg_reading_card);
                progressDialog.setMessageText(message);
            }

            progressDialog.show();
        }

        /**
         * dismiss can throw when the window is already gone; the exception is swallowed and the
         * field is cleared anyway.
         */
        private void hideProgress() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
                progressDialog = null;
            }
        }

        /**
         * The finally block sends the message even after an exception, so checkHandler always
         * hears back exactly once per run.
         */
        protected Integer checkSmart(Integer... arg0) {

            boolean ok = false;
            try {

                smartDb.setMode(displayModel.getColorType());



                ok = smartDb.downloadSystemPack();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Message msg = new Message();

                if (ok)
                    msg.what = 1;
                else
                    msg.what = 2;

                checkHandler.sendMessage(msg);
            }

            return null;
        }

        protected void onCheckFinished(Integer result) {
            hideProgress();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return checkSmart(params);
        }

        @Override
        protected void onCancelled() {
            hideProgress();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onCheckFinished(result);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Runs backupAndUpload for the selected profile index off the UI thread and reports through
     * deleteHandler with what 1 on success and 2 otherwise.
     */
    private class SmartDeleteTask extends AsyncTask<Integer, Integer, Integer> {
        private WaitDialog progressDialog = null;

        public String label = "";

        private void showProgress() {
            if (null == progressDialog) {
                progressDialog = new WaitDialog(SettingsParameterActivity.this);
                progressDialog.setCancelable(false);

                String message = getString(R.string.msg_testing_smart);
                progressDialog.setMessageText(message);
            }

            progressDialog.show();
        }

        private void hideProgress() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
                progressDialog = null;
            }
        }

        protected Integer deleteSmart(Integer... arg0) {

            boolean del = false;
            try {

                smartDb.setMode(displayModel.getColorType());



                del = smartDb.backupAndUpload(displayModel.getSmartSelectedIndex());

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // As in the check task, the message is sent from finally, so an exception still
                // produces the failure message.
                Message msg = new Message();

                if (del)
                    msg.what = 1;
                else
                    msg.what = 2;

                deleteHandler.sendMessage(msg);
            }

            return null;
        }

        protected void onDeleteFinished(Integer result) {
            hideProgress();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return deleteSmart(params);
        }

        @Override
        protected void onCancelled() {
            hideProgress();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onDeleteFinished(result);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Started by saveAndExit after saveDisplay. It polls deviceHelper's programs once a second
     * behind a wait dialog, and when polling ends it finishes the activity.
     */
    private class WaitSendTask extends AsyncTask<Integer, Integer, Integer> {
        private WaitDialog progressDialog = null;

        private void showProgress() {
            if (progressDialog == null) {
                progressDialog = new WaitDialog(SettingsParameterActivity.this);
                progressDialog.setCancelable(false);

                String message = getString(R.string.msg_please_wait);
                progressDialog.setMessageText(message);
            }

            progressDialog.show();
        }

        private void hideProgress() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
                progressDialog = null;
            }
        }

        /**
         * Each round sets waiting when any partition's needsRedraw() is not true, and then sleeps
         * one second. The loop ends only when every partition returns true or there are none. An
         * exception anywhere ends the wait early, and the activity still finishes.
         */
        protected Integer waitForSend(Integer... arg0) {
            boolean waiting;

            try {
                while (true) {
                    waiting = false;

                    Iterator<PartitionManager> pms = deviceHelper.getPrograms().iterator();

                    while (pms.hasNext()) {
                        PartitionManager pm = pms.next();

                        List<PartitionRenderer> partitions = pm.getPartitions();
                        Iterator<PartitionRenderer> ps = partitions.iterator();

                        while (ps.hasNext()) {
                            PartitionRenderer p = ps.next();

                            // break leaves only the inner loop. The outer loop still visits later
                            // programs, but waiting is already true.
                            if (p.needsRedraw() != true) {
                                waiting = true;
                                break;
                            }
                        }
                    }

                    if (waiting == false)
                        break;

                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Called on the UI thread after the wait, so the dialog is closed and the activity
         * finished with its exit animation.
         */
        protected void onWaitFinished(Integer result) {
            hideProgress();
            ActivityUtils.finishWithAnim(SettingsParameterActivity.this);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return waitForSend(params);
        }

        @Override
        protected void onCancelled() {
            hideProgress();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onWaitFinished(result);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Results other than RESULT_OK are ignored. Each case matches a request code used when the
     * screen was started, and copies the returned extras into displayModel.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            // Card type screen. Choosing the same card type changes nothing. A different card
            // resets gray, IC type, color bytes, display mode, decode type and smart mode, then
            // loads the default module: color type 1, or type 4 for a card whose serial is "F".
            case 1: {
                CardInfoModel newCardInfo = (CardInfoModel) data.getSerializableExtra("CardInfo");

                if (newCardInfo.getCardType() == cardInfo.getCardType())
                    break;

                cardInfo = newCardInfo;

                cardNameText.setText(newCardInfo.getCardName());

                displayModel.setCardType(cardInfo.getCardType());

                displayModel.setGrayLevel((byte) 0);
                displayModel.setICTypeID(0);
                displayModel.setColorBytes((byte) 0);
                displayModel.setDisplayMode((byte) 0);
                displayModel.setDecodeType((byte) 0);
                displayModel.setSmartSelected(false);

                byte tempColorType = 1;

                displayModel.setColorType(tempColorType);

                if (cardInfo.getSerial().equals("F"))
                    displayModel.setColorType((byte) 4);

                ProgramManager programManager = new ProgramManager(this, displayModel);

                ModuleModel module = programManager.getModuleByType((byte) 1);

                if (cardInfo.getSerial().equals("F"))
                    module = programManager.getModuleByType((byte) 4);

                // Smart mode was switched off above, so applyModule takes the unit size from the
                // module rather than from smartDetail.
                applyModule(module);

                refreshUi();

                break;
            }
            // Color screen. The label is always updated, but the model is reset only when the type
            // changed: the default module for the new type is applied, and gray, color bytes, IC
            // type, mode and decode type are zeroed.
            case 2: {
                byte tempColorType1 = data.getByteExtra("ColorType", (byte) 1);
                String tempColorName = data.getStringExtra("ColorName");

                colorText.setText(tempColorName);
                byte oldColorType = displayModel.getColorType();
                displayModel.setColorType(tempColorType1);

                if (oldColorType != tempColorType1) {
                    ProgramManager tempProgramManager = new ProgramManager(this, displayModel);
                    ModuleModel tempModuleModel = tempProgramManager.getModuleByType(tempColorType1);

                    // Smart mode goes off before applyModule, so the new module's own unit size is
                    // used.
                    displayModel.setSmartSelected(false);

                    applyModule(tempModuleModel);
                    displayModel.setGrayLevel((byte) 0);
                    displayModel.setColorBytes((byte) 0);
                    displayModel.setICTypeID(0);
                    displayModel.setDisplayMode((byte) 0);
                    displayModel.setDecodeType((byte) 0);
                    displayModel.setSmartSelected(false);

                    refreshUi();
                }
                break;
            }
            // Both module screens return a whole DisplayModel, which replaces the current one
            // before redrawing.
            case 3:
                displayModel = (DisplayModel) data.getSerializableExtra("Display");
                refreshUi();
                break;
            case 4:
                displayModel = (DisplayModel) data.getSerializableExtra("Display");
                refreshUi();
                break;
            // OE polarity screen returns Polar, which defaults to true when the extra is absent.
            case 6: {
                boolean tempPolar = data.getBooleanExtra("Polar", true);
                displayModel.setOEPolarity(tempPolar);
                if (tempPolar)
                    oePolarityText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
                else
                    oePolarityText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));
                break;
            }
            case 7: {
                boolean tempPolarity = data.getBooleanExtra("Polar", true);
                displayModel.setDataPolarity(tempPolarity);
                if (tempPolarity)
                    dataPolarityText.setText(getString(R.string.common_reverse));
                else
                    dataPolarityText.setText(getString(R.string.common_normal));
                break;
            }
            // Row blank time screen returns both the value and its display name; the name is shown
            // as given.
            case 8: {
                byte rowBlankTimeValue = data.getByteExtra("RowBlankTime", (byte) 0);
                String rowBlankTimeName = data.getStringExtra("RowBlankTimeName");

                displayModel.setLineClearShadow(rowBlankTimeValue);

                lineClearText.setText(rowBlankTimeName);
                break;
            }
            // Scan frequency goes into the low nibble while the dot frequency nibble is kept:
            // scanDot 0x30 with frequency 5 becomes 0x35.
            case 10: {

                byte temp = data.getByteExtra("ScanFrequency", (byte) 0);
                String scanFrequencyName = data.getStringExtra("ScanFrequencyName");
                temp = (byte) ((byte) (displayModel.getScanDot() & 0xF0) | temp);

                displayModel.setScanDot(temp);

                scanFreqText.setText(scanFrequencyName);
                break;
            }
            // Dot frequency is shifted into the high nibble and the scan nibble is kept: 0x35 with
            // dot frequency 7 becomes 0x75.
            case 9: {

                byte temp2 = data.getByteExtra("DotFrequency", (byte) 0);
                String dotFrequencyName = data.getStringExtra("DotFrequencyName");
                temp2 = (byte) ((temp2 << 4) | (byte) (displayModel.getScanDot() & 0x0F));
                displayModel.setScanDot(temp2);

                dotFreqText.setText(dotFrequencyName);
                break;
            }
            case 11: {
                byte latticeValue = data.getByteExtra("Lattice", (byte) 0);
                String latticeName = data.getStringExtra("LatticeName");
                displayModel.setChangeRG(latticeValue);

                latticeText.setText(latticeName);
                break;
            }
            case 12: {
                boolean tempPolarity = data.getBooleanExtra("Polar", true);
                displayModel.setLinePolarity(tempPolarity);
                if (tempPolarity)
                    linePolarityText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
                else
                    linePolarityText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));
                break;
            }
            // Bit 0 carries CK polarity. The high nibble is kept and bits 1 to 3 are cleared: 0x36
            // with true becomes 0x31, and with false it becomes 0x30.
            case 13: {
                boolean tempPolar = data.getBooleanExtra("Polar", true);
                byte scanDot = displayModel.getCKPolarity();
                if (tempPolar == true) {
                    scanDot = (byte) ((scanDot & 0xf0) | 0x01);
                }
                else {
                    scanDot = (byte) ((scanDot & 0xf0));
                }

                displayModel.setCKPolarity(scanDot);

                if (tempPolar)
                    ckPolarityText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
                else
                    ckPolarityText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));
                break;
            }
            case 14: {
                boolean tempPolarity = data.getBooleanExtra("Polar", true);
                displayModel.setDataFlow(tempPolarity);
                if (tempPolarity)
                    dataFlowText.setText(getString(R.string.label_data_flow_forward));
                else
                    dataFlowText.setText(getString(R.string.label_data_flow_reverse));
                break;
            }
            case 15: {
                byte tempRowSequence = data.getByteExtra("RowSequence", (byte) 0);
                String tempRowSequenceName = data.getStringExtra("RowSequenceName");
                displayModel.setRowOrder(tempRowSequence);

                rowOrderText.setText(tempRowSequenceName);
                break;
            }
            case 16: {
                boolean tempPolarity = data.getBooleanExtra("Polar", true);
                displayModel.setHighLow(tempPolarity);
                if (tempPolarity)
                    highLowText.setText(getString(R.string.label_high));
                else
                    highLowText.setText(getString(R.string.label_low));
                break;
            }
            // Lock port uses the same bit layout as CK polarity: true sets bit 0, and the high
            // nibble is kept.
            case 17: {
                boolean tempPolar = data.getBooleanExtra("Polar", true);
                byte scanDot2 = displayModel.getLockPort();
                if (tempPolar == true) {
                    scanDot2 = (byte) ((scanDot2 & 0xf0) | 0x01);
                }
                else {
                    scanDot2 = (byte) ((scanDot2 & 0xf0));
                }

                displayModel.setLockPort(scanDot2);

                if (tempPolar)
                    lockPortText.setText(getString(R.string.settings_parameter_xth_100_LOW_LEVEL));
                else
                    lockPortText.setText(getString(R.string.settings_parameter_xth_100_HIGH_LEVEL));
                break;
            }
            // Polar true maps to display mode 0, and false to mode 1.
            case 25: {
                boolean tempPolarity = data.getBooleanExtra("Polar", true);

                if (tempPolarity) {
                    displayModeText.setText(getString(R.string.settings_grey_up));
                    displayModel.setDisplayMode((byte) 0);
                } else {
                    displayModeText.setText(getString(R.string.settings_grey_down));
                    displayModel.setDisplayMode((byte) 1);
                }
                break;
            }
            // Reply to sendDisplayData. A CardSetting read back from the device is applied only
            // after the user confirms it.
            case 24: {

                DeviceState cardSetting = null;
                if (data != null && data.hasExtra("CardSetting")) {
                    cardSetting = (DeviceState) data.getSerializableExtra("CardSetting");
                }

                if(cardSetting != null){
                    confirmCardSetting(cardSetting);
                }
                break;
            }
            // Profile list selection. The chosen index is applied with its polarity settings, and
            // refreshUi reloads smartDetail for it.
            case 27: {
                ItemModel smartModel = (ItemModel) data.getSerializableExtra("SelectedItem");
                displayModel.setSmartSelectedIndex(smartModel.getValue());

                applySmartDetail(displayModel, true);

                refreshUi();
                break;
            }
            // Gray level selection. Color bytes are recomputed from the color type and level.
            // Level 0 turns smart mode off with display mode 0; full color (type 4) with gray gets
            // mode 1, and other types get mode 0.
            case 26: {
                ItemModel grayModel = (ItemModel) data.getSerializableExtra("SelectedItem");
                displayModel.setGrayLevel((byte) grayModel.getValue());
                displayModel.setColorBytes(ColorUtils.getChannelFactor(displayModel.getColorType(), displayModel.getGrayLevel()));

                if (displayModel.getGrayLevel() == 0) {
                    displayModel.setSmartSelected(false);
                    displayModel.setDisplayMode((byte) 0);
                } else if (displayModel.getColorType() == 4) {
                    displayModel.setDisplayMode((byte) 1);
                } else {
                    displayModel.setDisplayMode((byte) 0);
                }

                refreshUi();
                break;
            }
            // Single-step smart scan returns a DisplayModel. Smart mode is switched off, and when
            // a model came back, the stored module with its id and color type is copied field by
            // field into the current model.
            case 32: {
                DisplayModel moduleModel = (DisplayModel) data.getSerializableExtra("DisplayModel");
                displayModel.setSmartSelected(false);

                if (null != moduleModel) {
                    ProgramManager programManager = new ProgramManager(this, displayModel);
                    ModuleModel oldModule = programManager.getModule(moduleModel.getModuleID(), moduleModel.getColorType());

                    displayModel.setModuleID(moduleModel.getModuleID());
                    displayModel.setColorType(oldModule.getColorType());
                    displayModel.setScanTypeValue(oldModule.getScanTypeValue());
                    displayModel.setUnitWidth(oldModule.getUnitWidth());
                    displayModel.setUnitHeight(oldModule.getUnitHeight());
                    displayModel.setLockPort(oldModule.getLockPort());
                    displayModel.setDataPolarity(oldModule.getDataPolarity());
                    displayModel.setOEPolarity(oldModule.getOEPolarity());
                    displayModel.setLineClearShadow(oldModule.getLineClearShadow());
                    displayModel.setChangeRG(oldModule.getChangeRG());
                    displayModel.setDataFlow(oldModule.getDataFlow());
                    displayModel.setScanDot(oldModule.getScanDot());
                    displayModel.setCKPolarity(oldModule.getCKPolarity());
                    displayModel.setLinePolarity(oldModule.getLinePolarity());
                    displayModel.setRowOrder(oldModule.getRowOrder());
                    displayModel.setHighLow(oldModule.getHighLow());
                    displayModel.setICTypeID(oldModule.getICTypeID());
                    displayModel.setDecodeType(oldModule.getDecodeType());
                }
                refreshUi();
                break;
            }
            // IC type selection. Only the ID and its label change, with the label looked up by the
            // type's order number.
            case 30: {
                ICTypeModel icTypeModel = (ICTypeModel) data.getSerializableExtra("ICTypeModel");
                displayModel.setICTypeID(icTypeModel.getICTypeID());

                int id = getResources().getIdentifier("settings_parameter_ic_type_item" + icTypeModel.getOrderNo(), "string", getPackageName());

                icTypeText.setText(getString(id));
                break;
            }
            // A returnType of 3 carries a scan result. It is kept in smartStep, and the flag makes
            // onResume open the naming dialog.
            case 28:

                if (((Integer) data.getSerializableExtra("returnType")) == 3) {
                    smartStep = (UISmartStepModel) data.getSerializableExtra("SmartModel");
                    smartInfoShown = true;
                }
                break;
            // Reply to the test pattern command. When the device reports Support, the first smart
            // scan step opens with the color type, and its result comes back under request 28.
            case 1003:
                if (data != null && data.hasExtra("Support")) {
                    boolean support = (boolean) data.getSerializableExtra("Support");

                    if (support == true) {

                        Map<String, Object> dt = new HashMap<>();
                        dt.put("ColorType", displayModel.getColorType());
                        ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterSmartScanStep1Activity.class, dt, 28);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Most rows open a selector with the current value and a request code that onActivityResult
     * handles. Back saves and exits, save validates and sends, and the smart rows test, delete,
     * check or list profiles.
     */
    @Override
    public void onClick(View v) {
        Map<String, Object> data;

        switch (v.getId()) {
            case R.id.top_back_text:
            case R.id.top_back_icon:
                saveAndExit();
                break;
            case R.id.settings_parameter_card_layout:
                data = new HashMap<>();
                data.put("CardInfo", cardInfo);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCardTypeActivity.class, data, 1);
                break;
            case R.id.settings_parameter_color_layout:
                data = new HashMap<>();
                data.put("ColorType", displayModel.getColorType());
                data.put("CardType", displayModel.getCardType());

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterColorActivity.class, data, 2);
                break;
            case R.id.settings_parameter_gray_level_layout:
                data = new HashMap<>();
                data.put("Title", getString(R.string.title_gray_level));
                data.put("BackTitle", getString(R.string.title_display_parameters));

                HashMap<Integer, Boolean> selectedMap6 = new HashMap<>();
                HashMap<Integer, ItemModel> itemsStrList6 = new HashMap<>();

                fillGrayItems(itemsStrList6, selectedMap6);

                data.put("ItemsStrList", itemsStrList6);
                data.put("SelectedMap", selectedMap6);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, data, 26);
                break;
            case R.id.settings_parameter_common_layout:
                data = new HashMap<>();
                data.put("Display", displayModel);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterModuleCommonActivity.class, data, 3);
                break;
            case R.id.settings_parameter_user_layout:
                data = new HashMap<>();
                data.put("Display", displayModel);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterModuleUserActivity.class, data, 4);
                break;
            case R.id.settings_parameter_oe_polarity_layout:
                data = new HashMap<>();
                data.put("Title", getString(R.string.title_oe_polarity));
                data.put("Polar", displayModel.getOEPolarity());
                data.put("Type", (byte) 1);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, data, 6);
                break;
            case R.id.settings_parameter_data_polarity_layout:
                data = new HashMap<>();
                data.put("Title", getString(R.string.title_data_polarity));
                data.put("Polar", displayModel.getDataPolarity());
                data.put("Type", (byte) 2);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, data, 7);
                break;
            case R.id.settings_parameter_line_on_time_layout:
                data = new HashMap<>();
                data.put("RowBlankTime", displayModel.getLineClearShadow());

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterRowBlankTimeActivity.class, data, 8);
                break;
            // The selector receives only the dot frequency nibble: scanDot 0x75 passes 7.
            case R.id.settings_parameter_dot_frequency_layout:
                data = new HashMap<>();
                data.put("DotFrequency", (byte) ((displayModel.getScanDot() & 0xF0) >> 4));

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterDotFrequencyActivity.class, data, 9);
                break;
            case R.id.settings_parameter_scan_frequency_layout:
                data = new HashMap<>();
                data.put("ScanFrequency", (byte) (displayModel.getScanDot() & 0x0F));

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterScanFrequencyActivity.class, data, 10);
                break;
            case R.id.settings_parameter_lattice_layout:
                data = new HashMap<>();
                data.put("Lattice", displayModel.getChangeRG());

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterLatticeActivity.class, data, 11);
                break;
            case R.id.settings_parameter_line_polarity_layout:
                data = new HashMap<>();
                data.put("Title", getString(R.string.title_line_polarity));
                data.put("Polar", displayModel.getLinePolarity());
                data.put("Type", (byte) 1);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, data, 12);
                break;
            // Only bit 0 of CK polarity is offered to the selector, and the result handler
            // rebuilds the byte around it.
            case R.id.settings_parameter_ck_polarity_layout:
                data = new HashMap<>();
                data.put("Title", getString(R.string.title_ck_polarity));
                if ((byte) (displayModel.getCKPolarity() & 0x01) == 0x01)
                    data.put("Polar", true);
                else
                    data.put("Polar", false);
                data.put("Type", (byte) 1);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, data, 13);
                break;
            case R.id.settings_parameter_data_flow_layout:
                data = new HashMap<>();
                data.put("Title", getString(R.string.title_data_flow));
                data.put("Polar", displayModel.getDataFlow());
                data.put("Type", (byte) 3);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, data, 14);
                break;
            case R.id.settings_parameter_row_sequence_layout:
                data = new HashMap<>();
                data.put("RowSequence", displayModel.getRowOrder());

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterRowSequenceActivity.class, data, 15);
                break;
            case R.id.settings_parameter_high_low_layout:
                data = new HashMap<>();
                data.put("Title", getString(R.string.title_high_low));
                data.put("Polar", displayModel.getHighLow());
                data.put("Type", (byte) 4);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, data, 16);
                break;
            case R.id.settings_parameter_lock_port_layout:
                data = new HashMap<>();
                data.put("Title", getString(R.string.title_lock_port));
                if ((byte) (displayModel.getLockPort() & 0x01) == 0x01)
                    data.put("Polar", true);
                else
                    data.put("Polar", false);
                data.put("Type", (byte) 1);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, data, 17);
                break;
            case R.id.settings_parameter_ic_type_layout:
                data = new HashMap<>();
                data.put("IcTypeID", displayModel.getICTypeID());
                data.put("ColorType", displayModel.getColorType());

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterChipModuleActivity.class, data, 30);
                break;
            case R.id.settings_parameter_display_mode_layout:
                data = new HashMap<>();
                data.put("Title", getString(R.string.title_display_mode));
                // Display mode 0 is offered as Polar true, matching the mapping in the request 25
                // handler.
                if (displayModel.getDisplayMode() == 0)
                    data.put("Polar", true);
                else
                    data.put("Polar", false);
                data.put("Type", (byte) 5);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterPolarActivity.class, data, 25);
                break;
            // Opens the system Wi-Fi settings under request 0. No case handles 0, so the notice is
            // refreshed by onResume on return.
            case R.id.common_wifi_text:
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, 0);
                break;
            // Save validates and then sends without the wait task, so the activity stays open.
            case R.id.common_save_layout:
                if (validateInput() == false)
                    break;

                sendToDevice();

                break;
            case R.id.settings_parameter_send_layout:
                sendDisplayData();
                break;
            case R.id.settings_parameter_smart_scan_layout:
                data = new HashMap<>();
                data.put("DisplayModel", displayModel);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterSmartScanSingleStep1Activity.class, data, 32);
                break;
            case R.id.settings_parameter_smart_name_textview:
                data = new HashMap<>();
                data.put("Title", getString(R.string.title_smart_profile));
                data.put("BackTitle", getString(R.string.title_display_parameters));

                HashMap<Integer, Boolean> selectedMap7 = new HashMap<>();
                HashMap<Integer, ItemModel> itemsStrList7 = new HashMap<>();

                fillSmartItems(itemsStrList7, selectedMap7);

                data.put("ItemsStrList", itemsStrList7);
                data.put("SelectedMap", selectedMap7);

                ActivityUtils.startActivityForResultWithAnim(this, SettingsParameterCommonSelectorActivity.class, data, 27);
                break;
            case R.id.settings_parameter_smart_test_textview:
                sendTestPattern();
                break;
            // When isUserIndex is true for the selected index, a message is shown instead of
            // offering deletion.
            case R.id.settings_parameter_smart_one_delete_textview:
                smartDb.setMode(displayModel.getColorType());
                if (true == smartDb.isUserIndex(displayModel.getSmartSelectedIndex())) {
                    showMessage(getString(R.string.msg_smart_system_no_delete));
                } else {
                    confirmSmartDelete();
                }
                break;
            // The same isUserIndex test guards the backup task; when it is false, SmartDeleteTask
            // runs for the selected index.
            case R.id.settings_parameter_smart_all_delete_textview:
                smartDb.setMode(displayModel.getColorType());
                if (true == smartDb.isUserIndex(displayModel.getSmartSelectedIndex())) {
                    showMessage(getString(R.string.msg_smart_system_selected));
                } else {
                    SmartDeleteTask smartDeleteTask = new SmartDeleteTask();
                    smartDeleteTask.execute(0);
                }
                break;
            case R.id.settings_parameter_smart_check_textview:

                SmartCheckTask smartCheckTask = new SmartCheckTask();
                smartCheckTask.execute(0);
                break;

            case R.id.settings_parameter_help_text:
                showHelp();
                break;
            default:
                break;
        }
    }

    /**
     * Created on the UI thread with the default constructor, so it is bound to that thread's
     * looper. Messages posted from SmartDeleteTask's background thread are handled where dialogs
     * can be shown.
     */
    private Handler deleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1)
                showMessage(getString(R.string.msg_smart_delete_done));
            else
                showMessage(getString(R.string.msg_smart_delete_failed));

        }
    };

    /**
     * Handles the pack download result on the UI thread. Failure shows a message. Otherwise, when
     * isSystemUpdated is false the store is reported up to date; when it is true,
     * applySystemEntries(true) runs and an updated message is shown.
     */
    private Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 2) {
                showMessage(getString(R.string.msg_smart_check_failed));
                return;
            }

            smartDb.setMode(displayModel.getColorType());
            if (smartDb.isSystemUpdated() == false) {
                showMessage(getString(R.string.msg_smart_up_to_date));
                return;
            }

            smartDb.applySystemEntries(true);
            showMessage(getString(R.string.msg_smart_updated));
        }
    };



    /**
     * Order matters here. State is restored first so that loadDisplay skips reloading, and smartDb
     * exists before refreshUi calls refreshSmartSelection. Views are bound before listeners,
     * header and the first redraw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            DisplayModel tempDisplay = (DisplayModel) savedInstanceState.getSerializable("DisplayModel");
            if (tempDisplay != null) {
                displayModel = tempDisplay;

                // Card info is not saved in the bundle; it is looked up again from the restored
                // model.
                ProgramManager programManager = new ProgramManager(this, displayModel);
                cardInfo = programManager.getCardInfo();

                originalColorType = (byte) savedInstanceState
                        .getSerializable("OriginalColorType");
                originalWidth = (int) savedInstanceState.getSerializable("OriginalWidth");
                originalHeight = (int) savedInstanceState.getSerializable("OriginalHeight");

                originalGrayLevel = (byte) savedInstanceState.getSerializable("OriginalGrayLevel");
                originalGammaCorrection = (int) savedInstanceState
                        .getSerializable("OriginalGammaCorrection");
                originalRedCorrection = (byte) savedInstanceState
                        .getSerializable("OriginalRedCorrection");
                originalBlueCorrection = (byte) savedInstanceState
                        .getSerializable("OriginalBlueCorrection");
                originalGreenCorrection = (byte) savedInstanceState
                        .getSerializable("OriginalGreenCorrection");

                // A recreated activity with a pending scan result reopens the naming dialog in
                // onResume.
                smartInfoShown = (boolean) savedInstanceState.getSerializable("IsShownSmartInfoDialog");
            }
        }

        smartDb = new SmartManager(this);

        loadDisplay();
        setContentView(R.layout.activity_settings_parameter);

        bindViews();

        bindListeners();

        initHeader();

        refreshUi();
    }

    private void bindViews() {
        titleText = (TextView) findViewById(R.id.top_title_text);
        backText = (TextView) findViewById(R.id.top_back_text);
        backIcon = (ImageView) findViewById(R.id.top_back_icon);

        nameEdit = (EditText) findViewById(R.id.settings_parameter_name_edit);
        addressEdit = (EditText) findViewById(R.id.settings_parameter_name_addr_edit);

        countText = (TextView) findViewById(R.id.settings_parameter_count_text);

        widthEdit = (EditText) findViewById(R.id.settings_parameter_area_width_edit);
        widthText = (TextView) findViewById(R.id.settings_parameter_area_width_text);
        heightEdit = (EditText) findViewById(R.id.settings_parameter_area_height_edit);
        heightText = (TextView) findViewById(R.id.settings_parameter_area_height_text);
        oneToNLayout = (LinearLayout) findViewById(R.id.settings_parameter_one_to_n_layout);
        oneToNSwitch = (SwitchView) findViewById(R.id.settings_parameter_one_to_n_switch);
        helpText = (TextView) findViewById(R.id.settings_parameter_help_text);

        cardLayout = (LinearLayout) findViewById(R.id.settings_parameter_card_layout);
        cardNameText = (TextView) findViewById(R.id.settings_parameter_card_text);

        colorLayout = (LinearLayout) findViewById(R.id.settings_parameter_color_layout);
        colorText = (TextView) findViewById(R.id.settings_parameter_color_text);

        grayLayout = (LinearLayout) findViewById(R.id.settings_parameter_gray_level_layout);
        grayText = (TextView) findViewById(R.id.settings_parameter_gray_level_text);

        moduleCommonLayout = (LinearLayout) findViewById(R.id.settings_parameter_common_layout);
        moduleNameText = (TextView) findViewById(R.id.settings_parameter_module_text);
        moduleUserLayout = (LinearLayout) findViewById(R.id.settings_parameter_user_layout);

        oePolarityLayout = (LinearLayout) findViewById(R.id.settings_parameter_oe_polarity_layout);
        oePolarityText = (TextView) findViewById(R.id.settings_parameter_oe_polarity_text);

        dataPolarityLayout = (LinearLayout) findViewById(R.id.settings_parameter_data_polarity_layout);
        dataPolarityText = (TextView) findViewById(R.id.settings_parameter_data_polarity_text);

        lineClearLayout = (LinearLayout) findViewById(R.id.settings_parameter_line_on_time_layout);
        lineClearText = (TextView) findViewById(R.id.settings_parameter_line_on_time_text);

        advancedLayout = (LinearLayout) findViewById(R.id.settings_parameter_advanced_web_layout);
        advancedSwitch = (SwitchView) findViewById(R.id.settings_parameter_advanced_switch);

        dotFreqLayout = (LinearLayout) findViewById(R.id.settings_parameter_dot_frequency_layout);
        dotFreqText = (TextView) findViewById(R.id.settings_parameter_dot_frequency_text);

        scanFreqLayout = (LinearLayout) findViewById(R.id.settings_parameter_scan_frequency_layout);
        scanFreqText = (TextView) findViewById(R.id.settings_parameter_scan_frequency_text);

        latticeLayout = (LinearLayout) findViewById(R.id.settings_parameter_lattice_layout);
        latticeText = (TextView) findViewById(R.id.settings_parameter_lattice_text);

        linePolarityLayout = (LinearLayout) findViewById(R.id.settings_parameter_line_polarity_layout);
        linePolarityText = (TextView) findViewById(R.id.settings_parameter_line_polarity_text);

        ckPolarityLayout = (LinearLayout) findViewById(R.id.settings_parameter_ck_polarity_layout);
        ckPolarityText = (TextView) findViewById(R.id.settings_parameter_ck_polarity_text);

        dataFlowLayout = (LinearLayout) findViewById(R.id.settings_parameter_data_flow_layout);
        dataFlowText = (TextView) findViewById(R.id.settings_parameter_data_flow_text);

        rowOrderLayout = (LinearLayout) findViewById(R.id.settings_parameter_row_sequence_layout);
        rowOrderText = (TextView) findViewById(R.id.settings_parameter_row_sequence_text);

        highLowLayout = (LinearLayout) findViewById(R.id.settings_parameter_high_low_layout);
        highLowText = (TextView) findViewById(R.id.settings_parameter_high_low_text);

        lockPortLayout = (LinearLayout) findViewById(R.id.settings_parameter_lock_port_layout);
        lockPortText = (TextView) findViewById(R.id.settings_parameter_lock_port_text);

        displayModeLayout = (LinearLayout) findViewById(R.id.settings_parameter_display_mode_layout);
        displayModeText = (TextView) findViewById(R.id.settings_parameter_display_mode_text);

        gammaSeek = (SeekBar) findViewById(R.id.settings_parameter_gamma_seekbar);
        gammaPicker = (NumberPicker) findViewById(R.id.settings_parameter_gamma_picker);
        gammaLayout = (LinearLayout) findViewById(R.id.settings_parameter_gamma_layout);

        redSeek = (SeekBar) findViewById(R.id.settings_parameter_red_seekbar);
        redPicker = (NumberPicker) findViewById(R.id.settings_parameter_red_picker);
        redLayout = (LinearLayout) findViewById(R.id.settings_parameter_red_layout);

        greenSeek = (SeekBar) findViewById(R.id.settings_parameter_green_seekbar);
        greenPicker = (NumberPicker) findViewById(R.id.settings_parameter_green_picker);
        greenLayout = (LinearLayout) findViewById(R.id.settings_parameter_green_layout);

        blueSeek = (SeekBar) findViewById(R.id.settings_parameter_blue_seekbar);
        bluePicker = (NumberPicker) findViewById(R.id.settings_parameter_blue_picker);
        blueLayout = (LinearLayout) findViewById(R.id.settings_parameter_blue_layout);

        saveLayout = (LinearLayout) findViewById(R.id.common_save_layout);
        messageText = (TextView) findViewById(R.id.common_message_text);
        sendButton = (TextView) findViewById(R.id.settings_parameter_send_layout);
        wifiText = (TextView) findViewById(R.id.common_wifi_text);

        smartSingleLayout = (LinearLayout) findViewById(R.id.settings_parameter_smart_scan_layout);
        grayContainer = (LinearLayout) findViewById(R.id.settings_parameter_gray_level_container);
        smartSwitch = (SwitchView) findViewById(R.id.settings_parameter_smart_switch);
        smartTestText = (TextView) findViewById(R.id.settings_parameter_smart_test_textview);
        smartDeleteText = (TextView) findViewById(R.id.settings_parameter_smart_one_delete_textview);
        smartMultiText = (TextView) findViewById(R.id.settings_parameter_smart_all_delete_textview);
        smartCheckText = (TextView) findViewById(R.id.settings_parameter_smart_check_textview);
        smartNameText = (TextView) findViewById(R.id.settings_parameter_smart_name_textview);
        smartLayout = (LinearLayout) findViewById(R.id.settings_parameter_smart_select_layout);
        normalLayout = (LinearLayout) findViewById(R.id.settings_parameter_normal_ui_layout);
        icTypeText = (TextView) findViewById(R.id.settings_parameter_ic_type_text);
        icTypeLayout = (LinearLayout) findViewById(R.id.settings_parameter_ic_type_layout);

        infoText = (TextView) findViewById(R.id.common_error_text);
    }

    /**
     * Builds selector entries from the card's gray list for the current color type, keyed by
     * position. The entry equal to the current level is marked selected: list "0,3,4" with level 3
     * gives three items with item 1 selected. Each value must parse as an int and have a matching
     * string resource.
     */
    private void fillGrayItems(Map<Integer, ItemModel> items, Map<Integer, Boolean> isSelectedrray) {
        String[] grays;

        switch (displayModel.getColorType()) {
            case 1:
                grays = cardInfo.getSingleGray().split(",");
                break;
            case 2:
                grays = cardInfo.getDoubleGray().split(",");
                break;
            case 4:
                grays = cardInfo.getThreeGray().split(",");
                break;
            default:
                grays = "".split(",");
                break;
        }

        for (int i = 0; i < grays.length; i++) {
            String gray = grays[i];

            int id = getResources().getIdentifier("settings_parameter_gray_level_item" + gray, "string", getPackageName());

            ItemModel item = new ItemModel();
            item.setName(getString(id));
            item.setValue(Integer.parseInt(gray));

            items.put(i, item);

            if (displayModel.getGrayLevel() == item.getValue())
                isSelectedrray.put(i, true);
            else
                isSelectedrray.put(i, false);
        }
    }



    /**
     * Opens the shared database, looks up a module by scan type, color type, CK polarity and lock
     * port, then releases it. A null result is possible and is handled in applyCardSetting.
     */
    private ModuleModel queryModule(long scanType, int type, byte ck, byte lock) {
        ModuleModel module = null;
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(this);

        ModuleDao moduleDao = new ModuleDao(manager.getDatabase());
        module = moduleDao.getByScanType(scanType, type, ck, lock);

        manager.release();

        return module;
    }


    /**
     * Lists every profile for the current color mode, marking the selected index. When none match,
     * position 0 is marked after the last item. An empty list leaves both maps empty.
     */
    private void fillSmartItems(Map<Integer, ItemModel> items, Map<Integer, Boolean> isSelectedrray) {
        smartDb.setMode(displayModel.getColorType());


        List<UISmartListModel> list = smartDb.listAll();

        boolean hasChecked = false;
        for (int i = 0; i < list.size(); i++) {
            UISmartListModel smartModel = list.get(i);

            ItemModel item = new ItemModel();
            item.setName(smartModel.Name);
            item.setValue(smartModel.Index);

            items.put(i, item);

            if (displayModel.getSmartSelectedIndex() == smartModel.Index) {
                isSelectedrray.put(i, true);
                hasChecked = true;
            } else {
                isSelectedrray.put(i, false);
            }


            // Only on the last pass, and only if nothing was marked, position 0 is flagged as the
            // fallback selection.
            if (i == list.size() - 1 && hasChecked == false) {
                isSelectedrray.put(0, true);
            }
        }
    }

    /**
     * Sets the title and back label from the launch map, whose BackTitle entry must be present.
     * IsShowInfo is optional and controls the info line. The advanced section starts from the
     * model's saved choice.
     */
    private void initHeader() {
        titleText.setText(getString(R.string.title_display_parameters));
        backText.setVisibility(View.VISIBLE);

        Map<String, Object> data = (Map<String, Object>)getIntent().getSerializableExtra("map");
        backText.setText(data.get("BackTitle").toString());

        if (data.containsKey("IsShowInfo")) {
            showInfo = (boolean) data.get("IsShowInfo");
            infoText.setVisibility(View.VISIBLE);
        }
        else {
            infoText.setVisibility(View.GONE);
        }

        backIcon.setVisibility(View.VISIBLE);
        advancedSwitch.setChecked(false);
        advancedLayout.setVisibility(View.GONE);

        gammaPicker.setDisplayPercent(true);

        if (displayModel.getAdvancedSetView() == true) {
            advancedSwitch.setChecked(true);
            advancedLayout.setVisibility(View.VISIBLE);
        } else {
            advancedSwitch.setChecked(false);
            advancedLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Rebuilds the model from a state read back from the device. Packet color 0, 1 and 2 become
     * types 1, 2 and 4, and other values keep the current type. Polarities, frequencies, scan type
     * and decode type are copied. The unit size then comes from a smart profile, a stored module
     * or a derived custom module, and card info is reloaded when the card type changed.
     */
    void applyCardSetting(DeviceState state) {
        displayModel.setCardType(state.cardInfo.cardType);

        displayModel.setWidth(state.packet.width);
        displayModel.setHeight(state.packet.height);

        switch (state.packet.colorType) {
            case 0:
                displayModel.setColorType((byte) 1);
                break;
            case 1:
                displayModel.setColorType((byte) 2);
                break;
            case 2:
                displayModel.setColorType((byte) 4);
                break;
        }

        displayModel.setGrayLevel((byte) state.packet.getGrayLevel());
        displayModel.setColorBytes((byte) state.packet.getColorBytes());
        displayModel.setDataPolarity(false);
        // Each polarity starts false and becomes true only when the packet field equals 1.
        if (true == ((state.packet.dataPolarity == 1) ? true : false))
            displayModel.setDataPolarity(true);
        displayModel.setOEPolarity(false);
        if (true == ((state.packet.oePolarity == 1) ? true : false))
            displayModel.setOEPolarity(true);
        displayModel.setLinePolarity(false);
        if (true == ((state.packet.linePolarity == 1) ? true : false))
            displayModel.setLinePolarity(true);

        displayModel.setLockPort((byte) state.packet.lockPort);
        displayModel.setCKPolarity((byte) state.packet.ckPolarity);
        displayModel.setChangeRG((byte) state.packet.getChangeRG());
        displayModel.setDisplayMode((byte) state.packet.getDisplayMode());
        displayModel.setDataFlow(false);
        // Bit 0 holds the data flow, bits 4-7 the row order.
        if (true == (((state.packet.flowBits & 0x01) == 1) ? true : false))
            displayModel.setDataFlow(true);

        // Row order is bits 4 to 7 of flowBits: 0x21 gives data flow true and row order 2.
        displayModel.setRowOrder((byte) (state.packet.flowBits >> 4 & 0x0F));

        // scanDot keeps both nibbles, while lineClearShadow keeps only the low four bits of the
        // packet value.
        displayModel.setScanDot((byte) (state.packet.scanDot & 0xFF));
        displayModel.setLineClearShadow((byte) (state.packet.lineClearShadow & 0x0F));


        long scanTypeValue = BitFlags.toScanTypeValue(state.packet.scanType, false);

        displayModel.setScanTypeValue(scanTypeValue);

        // IC type and one-to-N are cleared first, so they stay off unless the chip info block
        // below sets them.
        displayModel.setICTypeID(0);
        displayModel.setOneToNHeigth(false);
        displayModel.setDecodeType((byte) (BitFlags.getDecodeType(state.packet.scanType) & 0xFF));


        if (BitFlags.hasChipInfo(state.packet.scanType)) {
            if (state.frame != null) {


                // Packet color 2 is full color, so only full-color panels take their IC type and
                // one-to-N flag from the frame. The frame's decode type applies for every color.
                if (state.packet.colorType == 2) {


                    displayModel.setICTypeID(state.frame.icTypeId);

                    if (state.frame.oneToN == 1) {
                        displayModel.setOneToNHeigth(true);
                    }
                }

                displayModel.setDecodeType((byte) (state.frame.decodeType & 0xFF));
            }
        }


        // With smart info present, the device's profile is matched against stored ones or saved as
        // new under the next index, then selected. applySmartDetail with false keeps the
        // polarities just read from the device. The unit size comes from the detail, and when no
        // module exists for the current id, the default module for the color type supplies the ID.
        if (BitFlags.hasSmartInfo(state.packet.scanType) && state.detail != null) {
            UISmartDetailModel detail = state.detail.toModel();


            smartDb.setMode(displayModel.getColorType());

            int selectedIndex = smartDb.findMatchingIndex(detail);
            int newIndex;
            if (-1 == selectedIndex) {
                newIndex = smartDb.getNextIndex();
                smartDb.saveSmart(detail, "" + newIndex, detail.Name, "");

                displayModel.setSmartSelected(true);
                displayModel.setSmartSelectedIndex(newIndex);
            } else {

                displayModel.setSmartSelected(true);
                displayModel.setSmartSelectedIndex(selectedIndex);
            }

            applySmartDetail(displayModel, false);

            // From here smartDetail is the device's detail rather than one loaded from the store,
            // so the unit sizes set next come from it.
            smartDetail = detail;

            displayModel.setUnitWidth(detail.Width);
            displayModel.setUnitHeight(smartDetail.UiHeight);


            ProgramManager programManager = new ProgramManager(this, displayModel);
            ModuleModel module = programManager.getModule(displayModel.getModuleID(), displayModel.getColorType());

            if (null == module)
                module = programManager.getModuleByType(displayModel.getColorType());

            displayModel.setModuleID(module.getModuleID());
        } else {
            int unitWidth, unitHeight;

            // Module sizes indexed by the packet's sizeIndex minus one, so sizeIndex 1 is 16*8 and
            // 24 is 96*48.
            String modulePatterns[] = {
                    "16*8", "32*16", "64*32", "64*16",
                    "8*8", "32*8", "64*8", "96*8",
                    "128*8", "16*16", "96*16", "128*16",
                    "32*32", "96*32", "128*32", "20*10",
                    "24*12", "64*64", "128*64", "128*128",
                    "40*20", "80*40", "48*24", "96*48"
            };




            // Without smart info, a stored module with the same scan type, color, CK polarity and
            // lock port supplies the ID and unit size.
            ModuleModel module = queryModule(displayModel.getScanTypeValue(), displayModel.getColorType(), displayModel.getCKPolarity(), displayModel.getLockPort());

            if (module != null) {
                displayModel.setModuleID(module.getModuleID());
                displayModel.setUnitWidth(module.getUnitWidth());
                displayModel.setUnitHeight(module.getUnitHeight());
            } else {
                // No stored module matches: derive the unit size from the size index or the panel size.
                if (state.packet.unitFlag != 0 || state.packet.sizeIndex >= 25) {
                    // Width under 32 is rounded down to a multiple of 8, and anything wider uses
                    // 32: width 20 gives 16, and width 200 gives 32.
                    unitWidth = displayModel.getWidth();
                    if (unitWidth < 32)
                        unitWidth = unitWidth >> 3 << 3;
                    else
                        unitWidth = 32;

                    // Height under 16 is rounded down to a multiple of 8, and taller panels use
                    // 16: height 12 gives 8.
                    unitHeight = displayModel.getHeight();
                    if (unitHeight < 16)
                        unitHeight = unitHeight >> 3 << 3;
                    else
                        unitHeight = 16;
                } else {
                    String moduleSize;
                    // sizeIndex 0 or below falls back to 32*16; sizeIndex 3 gives 64*32, which
                    // splits into width 64 and height 32.
                    int index = state.packet.sizeIndex - 1;
                    if (index >= 0) {
                        moduleSize = modulePatterns[index];
                    } else {
                        moduleSize = "32*16";
                    }

                    String[] values = moduleSize.split("\\*");
                    unitWidth = Integer.parseInt(values[0]);
                    unitHeight = Integer.parseInt(values[1]);
                }

                // The derived module gets the current time in milliseconds as its ID and is stored
                // as a custom module, so later reads with the same wiring find it through
                // queryModule.
                String moduleID = "" + System.currentTimeMillis();

                displayModel.setModuleID(moduleID);
                displayModel.setUnitWidth(unitWidth);
                displayModel.setUnitHeight(unitHeight);

                saveCustomModule(moduleID);
            }
            displayModel.setSmartSelected(false);
        }

        // A different card type reloads card info from the database. When that card has no gray
        // levels for any color, the gray-related fields and smart mode are reset.
        if (displayModel.getCardType() != cardInfo.getCardType()) {
            DatabaseManager manager = DatabaseManager.getInstance();
            manager.init(this);

            CardInfoDao cardInfoDao = new CardInfoDao(manager.getDatabase());
            cardInfo = cardInfoDao.findByCardType(displayModel.getCardType());

            manager.release();

            if (cardInfo.getSingleGray().equalsIgnoreCase("0") &&
                    cardInfo.getDoubleGray().equalsIgnoreCase("0") &&
                    cardInfo.getThreeGray().equalsIgnoreCase("0")) {
                displayModel.setSmartSelected(false);
                displayModel.setICTypeID(0);
                displayModel.setColorBytes((byte) 0);
                displayModel.setGrayLevel((byte) 0);
                displayModel.setDecodeType((byte) 0);
            }
        }
    }

    /**
     * Shows one confirmation at a time. Only the positive button applies the device state and
     * redraws; negative and cancel just close the dialog.
     */
    void confirmCardSetting(final DeviceState state) {
        if (confirmDialog != null)
            return;

        String hint = getString(R.string.msg_apply_card_setting);
        confirmDialog = new ConfirmDialog(this, hint);
        confirmDialog.show();
        confirmDialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                applyCardSetting(state);
                refreshUi();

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
    }

    /**
     * Sends the model to the device under command 1001 and asks for data back. The reply arrives
     * under request 24, where a CardSetting extra starts the confirmation.
     */
    void  sendDisplayData() {
        Map<String, Object> data = new HashMap<>();
        data.put("CommandType", 1001);
        data.put("Display", displayModel);
        data.put("ReturnData", true);

        ActivityUtils.startActivityForResultNoAnim(this,
                SendActivity.class,
                data,
                24);
    }


    /**
     * Applies the selected stored profile to a model; nothing changes when no detail exists for
     * the index. The scan type gets the smart bit set and its line, mode and option bits cleared,
     * and IC type and decode type come from the profile's config. includeSettings decides whether
     * the config's data polarity, OE polarity and ChangeRG overwrite the model's.
     */
    void applySmartDetail(final DisplayModel model, boolean includeSettings) {
        smartDb.setMode(model.getColorType());

        UISmartDetailModel detail = smartDb.loadDetail(model.getSmartSelectedIndex());
        if (detail != null) {
            // DetailConfig.applyModel fills param1, dummy1 and dummy2 from the detail, and every
            // decision below reads those fields.
            DetailConfig config = new DetailConfig();
            config.applyModel(detail, model.getSmartSelectedIndex());

            long scanTypeValue = model.getScanTypeValue();
            scanTypeValue = BitFlags.setSmartBit(scanTypeValue, true);
            scanTypeValue = BitFlags.setLineBit(scanTypeValue, 0);
            scanTypeValue = BitFlags.setModeBit(scanTypeValue, 0);
            scanTypeValue = BitFlags.setOptionBit(scanTypeValue, 0);

            model.setScanTypeValue(scanTypeValue);
            // The IC type is reset to 0 and replaced only by a non-zero dummy1.
            model.setICTypeID(0);

            if (config.dummy1 != 0)
                model.setICTypeID(config.dummy1);

            // A non-zero dummy2 gives decode type dummy2 >> 1. For example, 0x05 gives
            // 2. A zero value keeps the current decode type.
            if (config.dummy2 != 0)
                model.setDecodeType((byte) (config.dummy2 >> 1 & 0xFF));

            // Bit 0 of param1 is data polarity, bit 1 OE polarity, and bits 4-6 ChangeRG. For
            // example, param1 0x93 gives data true, OE true and ChangeRG 1.
            if(true == includeSettings){

                // Data polarity is bit 0 and OE polarity bit 1; a clear bit writes false rather
                // than leaving the old value.
                if (1 == (config.param1 & 0x01)) {
                    model.setDataPolarity(true);
                } else {
                    model.setDataPolarity(false);
                }

                if (1 == (config.param1 >> 1 & 0x01)) {
                    model.setOEPolarity(true);
                } else {
                    model.setOEPolarity(false);
                }

                model.setChangeRG((byte) (config.param1 >> 4 & 0x07));
            }

            // Bit 7 of param1 turns the line bit on and takes line polarity from bit 0 of
            // dummy2. Without it, line polarity is false and the line bit is cleared. This
            // part runs regardless of includeSettings.
            if ((config.param1 & 0x80) != 0) {
                // The line bit was cleared above, so it is set here again only when the profile
                // asks for it.
                if ((config.dummy2 & 0x01) == 0x00) {
                    model.setLinePolarity(false);
                } else {
                    model.setLinePolarity(true);
                }

                scanTypeValue = model.getScanTypeValue();
                scanTypeValue = BitFlags.setLineBit(scanTypeValue, 1);

                model.setScanTypeValue(scanTypeValue);
            } else {
                model.setLinePolarity(false);

                scanTypeValue = model.getScanTypeValue();
                scanTypeValue = BitFlags.setLineBit(scanTypeValue, 0);
                model.setScanTypeValue(scanTypeValue);
            }
        }
    }

    /**
     * Stores the model's current wiring as a custom module (unit type true) named by unit size,
     * such as 32*16. Only the dot frequency nibble of scanDot is kept, so 0x35 is stored as 0x30.
     * The database is opened and released around the insert.
     */
    void saveCustomModule(String moduleId) {
        ModuleModel newModule = new ModuleModel();

        newModule.setModuleID(moduleId);
        newModule.setModuleName(displayModel.getUnitWidth()
                + "*"
                + displayModel.getUnitHeight());
        newModule.setScanTypeValue(displayModel.getScanTypeValue());
        newModule.setColorType(displayModel.getColorType());
        newModule.setUnitType(true);
        newModule.setUnitWidth(displayModel.getUnitWidth());
        newModule.setUnitHeight(displayModel.getUnitHeight());
        newModule.setLockPort(displayModel.getLockPort());
        newModule.setDataPolarity(displayModel.getDataPolarity());
        newModule.setOEPolarity(displayModel.getOEPolarity());
        newModule.setLineClearShadow(displayModel.getLineClearShadow());
        newModule.setChangeRG(displayModel.getChangeRG());
        newModule.setDataFlow(displayModel.getDataFlow());
        newModule.setScanDot((byte) (displayModel.getScanDot() & 0xF0));
        newModule.setCKPolarity(displayModel.getCKPolarity());
        newModule.setLinePolarity(displayModel.getLinePolarity());
        newModule.setRowOrder(displayModel.getRowOrder());
        newModule.setHighLow(displayModel.getHighLow());
        newModule.setICTypeID(displayModel.getICTypeID());
        newModule.setDecodeType(displayModel.getDecodeType());

        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(this);
        new ModuleDao(manager.getDatabase()).insert(newModule);
        manager.release();
    }

}
