/*
 * Edits the border, background and cool-background settings of a program, showing model values in
 * the views and writing the user's choices back. The constructor builds the listener objects,
 * bindViews looks up the views, setupListeners attaches the listeners, and initState registers the
 * pop-up pickers with the host activity before copying model values into the views. Each change
 * writes to the selected partition's model or the screen's model and then calls setStartCol to ask
 * for a redraw. Border changes that alter size and cool-background picks run AsyncTasks that wait
 * off the UI thread, then hide a progress dialog or launch a picker activity. While the shared
 * suppressEvents flag is set, every listener returns without acting.
 */
package app.albeno;

import listener.ColorPickListener;
import app.core.ProgramSettings;
import app.display.ClockFaceView;
import app.display.PartitionManager;
import app.display.PartitionRenderer;
import app.picker.ListItem;
import app.picker.SelectPopup;
import app.util.ActivityUtils;
import app.util.BitmapUtils;
import app.util.FileUtils;
import dialog.ConfirmDialog;
import dialog.WaitDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fk189.fkshow.R;
import com.fk189.fkshow.view.activity.CoolBackgroundImageGridActivity;
import com.fk189.fkshow.view.activity.ProgramSimpleActivity;
import com.fk189.fkshow.view.activity.UserUploadActivity;
import com.fk189.fkshow.view.user.ColorPicker.ColorPickerDialog;
import com.fk189.fkshow.view.user.ProgramView.ProgramSimpleView;
import com.fk189.fkshow.view.user.SwitchView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Fragment base for editing program properties (border, background, cool background).
 */
public abstract class ProgramEditorFragment extends Fragment implements View.OnClickListener, ColorPickListener {

    /**
     * Request code for the bundled cool-background grid picker. onActivityResult uses its result
     * to rebuild the non-user part of the cool-background content string.
     */
    private static final int REQUEST_COOL_BACKGROUND_PICK = 8;
    /**
     * Request code for the upload activity. Its result appends one uploaded image entry to the
     * content string and copies the file beside the partition.
     */
    private static final int REQUEST_COOL_BACKGROUND_FROM_USER = 9;

    /**
     * Passed to fillBorderAnimations so the activity fills the border-animation list for single
     * borders; the next constant does the same for double borders.
     */
    private static final int DIALOG_TYPE_SINGLE = 0x00;
    private static final int DIALOG_TYPE_DOUBLE = 0x01;

    /** The root view. */
    protected View rootView;

    /**
     * Host activity, cast in onCreateView. It owns the pop-up panels that registerPickers, onClick
     * and the refresh methods address by byte id.
     */
    protected ProgramSimpleActivity activity;
    /** Program view. */
    protected ProgramSimpleView programView;
    /** The controller. */
    protected PartitionManager controller;
    /** The current item. */
    private PartitionRenderer currentItem;
    /** The enabled. */
    protected boolean enabled = false;
    /** The suppress events. */
    protected boolean suppressEvents = false;

    /**
     * Non-null only while a border-resize confirmation is on screen. The border pickers return
     * early while it is set, so a second pick cannot stack a second dialog, and each of the
     * dialog's three listeners resets it to null.
     */
    private ConfirmDialog confirmDialog = null;

    /** The speed target. */
    private int speedTarget = 0;


    /** The load task. */
    LoadTask loadTask = null;

    private SwitchView borderSwitch;
    /** The border panel. */
    private LinearLayout borderPanel;
    /**
     * Row that opens the single-border panel, id 0, when clicked.
     */
    private RelativeLayout borderTypeLayout;
    private ImageView singleBorderCheck;
    /** The double border check. */
    private ImageView doubleBorderCheck;
    /** The single border name. */
    private TextView singleBorderName;
    /** The single border image. */
    private ImageView singleBorderImage;
    /**
     * Row that opens the border color picker. onClick reacts to it only while the border type is
     * single.
     */
    private RelativeLayout borderColorLayout;
    /** The border color. */
    private TextView borderColorSwatch;
    /** The double border name. */
    private TextView doubleBorderName;
    /** The double border image. */
    private ImageView doubleBorderImage;
    /**
     * Row that opens the double-border panel, id 2.
     */
    private RelativeLayout doubleBorderLayout;
    /**
     * Row that opens the border effect panel, id 3.
     */
    private RelativeLayout borderEffectLayout;
    /** The border effects. */
    private TextView borderEffectText;
    /**
     * Row that opens the border speed panel, id 4.
     */
    private RelativeLayout borderSpeedLayout;
    /** The border speed. */
    private TextView borderSpeedText;
    /** The refreshing. */
    private boolean refreshing = false;
    /** The border type single. */
    private final int typeSingle = DIALOG_TYPE_SINGLE;
    /** The border type double. */
    private final int typeDouble = DIALOG_TYPE_DOUBLE;
    private SwitchView backgroundSwitch;
    /** The background panel. */
    private LinearLayout backgroundPanel;
    /**
     * Row that opens the background effect panel, id 5.
     */
    private RelativeLayout backgroundEffectLayout;
    /** The background effects. */
    private TextView backgroundEffectText;
    /**
     * Row that rebuilds and then opens the background image panel, id 6.
     */
    private RelativeLayout backgroundImageLayout;
    /** The background image. */
    private ImageView backgroundImage;
    /** The background image text. */
    private TextView backgroundImageText;
    /**
     * Row that opens the background number panel, id 7.
     */
    private RelativeLayout backgroundNumberLayout;
    /** The background number. */
    private TextView backgroundNumberText;
    /**
     * Row that opens the shared speed panel, id 8, with speedTarget set to 0.
     */
    private RelativeLayout backgroundSpeedLayout;
    /** The background speed. */
    private TextView backgroundSpeedText;
    /**
     * Row that opens the color picker for dialog type 1, the screen background.
     */
    private RelativeLayout backgroundColorLayout;
    /** The background color. */
    private TextView backgroundColorText;
    /** The cool background switch. */
    private SwitchView coolBackgroundSwitch;
    /** The cool background panel. */
    private LinearLayout coolBackgroundPanel;
    /** The cool background preview. */
    private ImageView coolBackgroundPreview;
    /** The cool background name. */
    private TextView coolBackgroundName;
    /**
     * Row that starts CoolBackgroundPickTask in mode 0 to choose from the bundled cool
     * backgrounds.
     */
    private RelativeLayout coolBackgroundAddLayout;
    /**
     * Row that reuses speed panel 8 with speedTarget set to 1, so the pick goes to the
     * cool-background speed.
     */
    private RelativeLayout coolBackgroundSpeedLayout;
    /** The cool background speed. */
    private TextView coolBackgroundSpeedText;
    /** The cool background stay time. */
    private EditText coolBackgroundStayInput;
    /** The cool background count. */
    private TextView coolBackgroundCountText;
    /** The cool background add. */
    private TextView coolBackgroundAddButton;
    /** The cool background remove. */
    private TextView coolBackgroundRemoveButton;
    /**
     * Shown by showDefaultPanel, which hides imagePanel and altPanel at the same time.
     */
    private LinearLayout defaultPanel;
    /** The image panel. */
    private LinearLayout imagePanel;
    /** The alternate panel. */
    private LinearLayout altPanel;
    /** The cool background root panel. */
    private LinearLayout coolBackgroundRootPanel;

    // Listeners

    private SwitchView.OnCheckedChangeListener borderSwitchListener;
    /**
     * Pickers for panels 0, 2, 3 and 4. They are built in the constructor and handed to the
     * activity by registerPickers.
     */
    private SelectPopup.OnItemPickListener singleBorderPicker;
    private SelectPopup.OnItemPickListener doubleBorderPicker;
    private SelectPopup.OnItemPickListener borderEffectPicker;
    private SelectPopup.OnItemPickListener borderSpeedPicker;

    /**
     * The background switch listener calls setBackgroundEnabled. The four pickers below serve
     * panels 5 to 8, and the speed picker is shared with the cool background through speedTarget.
     */
    private SwitchView.OnCheckedChangeListener backgroundSwitchListener;
    private SelectPopup.OnItemPickListener backgroundEffectPicker;
    private SelectPopup.OnItemPickListener backgroundImagePicker;
    private SelectPopup.OnItemPickListener backgroundNumberPicker;
    private SelectPopup.OnItemPickListener backgroundSpeedPicker;

    /**
     * Toggling the cool-background switch calls setCoolBackgroundEnabled.
     */
    private SwitchView.OnCheckedChangeListener coolBackgroundSwitchListener;

    /**
     * Builds every listener object up front, so bindBorderListeners, bindBackgroundListeners and
     * registerPickers find them non-null. No view or controller exists at this point; the
     * listeners read those fields only when events arrive.
     */
    public ProgramEditorFragment() {
        initBorderListeners();
        initBackgroundListeners();
    }

    /**
     * Counts user-uploaded entries in the screen's cool-background content. Everything from the
     * first "u" onward is taken as the user section, and its length plus one is divided by 17. An
     * upload entry is a name such as "u1.png" plus six ";0" fields, 18 characters, with a comma
     * before each later entry: one entry gives (18 + 1) / 17 = 1, two give (37 + 1) / 17 = 2, five
     * give (94 + 1) / 17 = 5. Content without a "u" gives 0.
     */
    private int coolBackgroundCount() {
        int offset = controller.getScreen().getPartitionModel().getCoolBackgroundContent().indexOf("u");
        if (offset == -1) {
            return 0;
        } else {
            String entries = controller.getScreen().getPartitionModel().getCoolBackgroundContent().substring(offset);
            return (entries.length() + 1) / (1 + 16);
        }
    }

    private void emptyStep() {
    }

    private void showDefaultPanel() {
        defaultPanel.setVisibility(View.VISIBLE);
        imagePanel.setVisibility(View.GONE);
        altPanel.setVisibility(View.GONE);
    }

    private void showCoolBackgroundPanel() {
        coolBackgroundRootPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Hook that setupListeners calls before any listener is attached; the base version does
     * nothing.
     */
    protected void initDefaults() {}

    private void initExtra() {
    }

    /**
     * Makes the cool-background bar visible and switches the background area to the default panel,
     * hiding the image and alternate panels.
     */
    protected void showDefaultViews() {
        emptyStep();
        showCoolBackgroundPanel();
        showDefaultPanel();
    }

    /**
     * Hands each picker to the activity under the byte id its panel is opened with: 0 single
     * border, 2 double border, 3 border effect, 4 border speed, 5 background effect, 6 background
     * image, 7 background number, 8 speed. onClick's attachPanel calls and the setPanelValue and
     * getPanelItem calls in the refresh methods use the same ids, so all of them must stay in
     * step.
     */
    protected void registerPickers() {
        activity.setPanelListener((byte) 0, singleBorderPicker);
        activity.setPanelListener((byte) 2, doubleBorderPicker);
        activity.setPanelListener((byte) 3, borderEffectPicker);
        activity.setPanelListener((byte) 4, borderSpeedPicker);

        activity.setPanelListener((byte) 5, backgroundEffectPicker);
        activity.setPanelListener((byte) 6, backgroundImagePicker);
        activity.setPanelListener((byte) 7, backgroundNumberPicker);
        activity.setPanelListener((byte) 8, backgroundSpeedPicker);
    }

    /**
     * Acts only where a model flag is on. setChecked runs first, then setBackgroundEnabled or
     * setCoolBackgroundEnabled writes the flag, hides the panel and asks for a redraw; for the
     * cool background this also empties the content string.
     */
    protected void resetSwitches() {
        if (controller.getScreen().getPartitionModel().getBackgroundFlag()) {
            backgroundSwitch.setChecked(false);
            setBackgroundEnabled(false);
        }
        if (controller.getScreen().getPartitionModel().getCoolBackgroundFlag()) {
            coolBackgroundSwitch.setChecked(false);
            setCoolBackgroundEnabled(false);
        }
    }

    /**
     * Copies the model into the views. It does nothing without a controller or a selected
     * partition, and it stores the selection in currentItem, which the border switch listener
     * later redraws.
     */
    public void initState() {
        if (controller == null) {
            return;
        }

        currentItem = controller.getSelected();

        if (currentItem == null) {
            return;
        }

        // Polls every 100 ms until the activity reports it is initialized, blocking the calling
        // thread meanwhile. The panels must exist before registerPickers and the refresh methods
        // query them.
        while (!activity.isInitialized()) {
            try {
                Thread.sleep(100);
            } catch (Exception ignored) {
            }
        }

        // Registration comes before refreshing because refreshBorder and refreshBackground set and
        // read panel values by id.
        registerPickers();
        initExtra();

        refreshBorderSection();
        refreshBackgroundSection();
    }

    /**
     * Refresh border section.
     */
    private void refreshBorderSection() {
        // Border state is read from the selected partition, while the background sections read the
        // screen's model. refreshBorder gets true, so displaying the existing state never starts a
        // LoadTask.
        if (controller.getSelected().getPartitionModel().getBorderFlag()) {
            borderSwitch.setChecked(true);
            borderPanel.setVisibility(View.VISIBLE);
            refreshBorder(true);
        } else {
            borderSwitch.setChecked(false);
            borderPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Refresh background section.
     */
    private void refreshBackgroundSection() {
        if (controller.getScreen().getPartitionModel().getBackgroundFlag()) {
            backgroundSwitch.setChecked(true);
            backgroundPanel.setVisibility(View.VISIBLE);
            refreshBackground();
        } else {
            backgroundSwitch.setChecked(false);
            backgroundPanel.setVisibility(View.GONE);
        }

        // The cool background shows as on only when its flag is set and its content string is
        // non-empty. A set flag with empty content shows the switch off.
        if (controller.getScreen().getPartitionModel().getCoolBackgroundFlag() &&
                !controller.getScreen().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
            coolBackgroundSwitch.setChecked(true);
            coolBackgroundPanel.setVisibility(View.VISIBLE);
            refreshCoolBackgroundOptions();
        } else {
            coolBackgroundSwitch.setChecked(false);
            coolBackgroundPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Refresh border.
     *
     * @param skipLoad the skip load
     */
    private void refreshBorder(boolean skipLoad) {
        int blockPosition;
        ListItem selectedItem;

        byte borderType = controller.getSelected().getPartitionModel().getBorderType();
        int borderIndex = controller.getSelected().getPartitionModel().getBorderIndex();

        // Type 1 is the single border; any other value is handled as double. The stored index
        // selects the row in panel 0 or 2, and that row's subtitle, the asset name the apply
        // methods load, is written back to the model as the border name.
        if (borderType == 1) {
            activity.fillBorderAnimations(borderIndex, DIALOG_TYPE_SINGLE);
            singleBorderCheck.setVisibility(View.VISIBLE);
            doubleBorderCheck.setVisibility(View.INVISIBLE);

            blockPosition = borderIndex;
            activity.setPanelValue((byte) 0, blockPosition);
            selectedItem = activity.getPanelItem((byte) 0, blockPosition);
            if (selectedItem != null) {
                singleBorderName.setText(selectedItem.text.toString());
                singleBorderImage.setImageDrawable(selectedItem.icon);
                controller.getSelected().getPartitionModel().setBorderName(selectedItem.subtitle.toString());
            }

            // Only single borders show a color swatch here; double borders keep their asset
            // colors.
            int borderColor = controller.getSelected().getPartitionModel().getBorderColorRGB();
            borderColorSwatch.setBackgroundColor(borderColor);
        } else {
            activity.fillBorderAnimations(borderIndex, DIALOG_TYPE_DOUBLE);
            singleBorderCheck.setVisibility(View.INVISIBLE);
            doubleBorderCheck.setVisibility(View.VISIBLE);

            blockPosition = borderIndex;
            activity.setPanelValue((byte) 2, blockPosition);
            selectedItem = activity.getPanelItem((byte) 2, blockPosition);
            if (selectedItem != null) {
                doubleBorderName.setText(selectedItem.text.toString());
                doubleBorderImage.setImageDrawable(selectedItem.icon);
                controller.getSelected().getPartitionModel().setBorderName(selectedItem.subtitle.toString());
            }
        }

        byte effectIndex = controller.getSelected().getPartitionModel().getBorderEffectsIndex();
        // The stored effect index becomes a panel position through findBorderAnimationIndex
        // instead of being used directly. The border speed picker's inverse step writes position +
        // 1 back.
        blockPosition = activity.findBorderAnimationIndex(effectIndex);
        activity.setPanelValue((byte) 3, blockPosition);
        selectedItem = activity.getPanelItem((byte) 3, blockPosition);
        borderEffectText.setText(selectedItem.text);

        // Speeds are stored starting at 1 and listed starting at 0: a stored speed of 3 selects
        // row 2.
        byte speedIndex = (byte) (controller.getSelected().getPartitionModel().getBorderSpeedValue() - 1);
        activity.setPanelValue((byte) 4, speedIndex);
        selectedItem = activity.getPanelItem((byte) 4, speedIndex);
        borderSpeedText.setText(selectedItem.text);

        // Only partitions of type 0 reload through the asynchronous LoadTask, and only when the
        // caller did not pass skipLoad.
        if ((controller.getSelected().getPartitionModel().getPartitionType() == 0) && !skipLoad) {
            startLoading();
        }
    }

    /**
     * Refresh background.
     */
    private void refreshBackground() {
        // The background effect index is used directly as the panel 5 position, which matches the
        // effect picker storing its position.
        int animIndex = controller.getScreen().getPartitionModel().getBackgroundEffectsIndex();
        activity.setPanelValue((byte) 5, animIndex);
        ListItem item = activity.getPanelItem((byte) 5, animIndex);
        if (item != null) {
            backgroundEffectText.setText(item.text.toString());
        }

        backgroundImageText.setText("");
        backgroundImage.setImageDrawable(null);

        AssetManager assetManager = getResources().getAssets();

        // Index 0 means no image. Any other index selects a file from the listing of the
        // "background" asset folder, but only when the listing is long enough; index 3, for
        // example, needs at least four files. The preview bitmap is tiled horizontally to four
        // times its width.
        byte imageIndex = controller.getScreen().getPartitionModel().getBackgroundImageIndex();
        if (imageIndex == 0) {
            backgroundImageText.setText(getString(R.string.no_image_name));
        } else {
            List<String> assets = BitmapUtils.listAssets(assetManager, "background", false);
            if (assets.size() > imageIndex) {
                Bitmap unscaled = BitmapUtils.loadAssetBitmap(assetManager, "background", assets.get(imageIndex));
                Bitmap scaled = BitmapUtils.tileHorizontally(unscaled, unscaled.getWidth() * 4);

                BitmapDrawable drawable = new BitmapDrawable(getResources(), scaled);
                backgroundImage.setImageDrawable(drawable);
            }
        }

        // Resetting to an empty white swatch first means neither an old text nor an old color
        // remains. A random color then shows text, and otherwise the stored RGB fills the swatch.
        backgroundColorText.setText("");
        backgroundColorText.setBackgroundColor(Color.WHITE);
        if (controller.getScreen().getPartitionModel().getBackgroundColorRandom()) {
            backgroundColorText.setText(getString(R.string.no_image_name));
        } else {
            int bgColor = controller.getScreen().getPartitionModel().getBackgroundColorRGB();
            backgroundColorText.setBackgroundColor(bgColor);
        }

        // The background number is stored as the 0-based panel position. Position 0 shows the
        // zero_prefix string instead of the row's own text.
        byte backgroundNumber = controller.getScreen().getPartitionModel().getBackgroundNumberValue();
        activity.setPanelValue((byte) 7, backgroundNumber);
        ListItem selectedItem = activity.getPanelItem((byte) 7, backgroundNumber);
        if (selectedItem != null) {
            if (backgroundNumber == 0) {
                backgroundNumberText.setText(getString(R.string.zero_prefix));
            } else {
                backgroundNumberText.setText(selectedItem.text);
            }
        }

        // The speed is shown as the stored number itself, not as a panel label.
        int backgroundSpeed = controller.getScreen().getPartitionModel().getBackgroundSpeedValue();
        backgroundSpeedText.setText("" + backgroundSpeed);
    }

    /**
     * Refresh cool background options.
     */
    private void refreshCoolBackgroundOptions() {
        refreshCoolBackgroundPreview();

        int backgroundSpeed = controller.getScreen().getPartitionModel().getCoolBackgroundSpeed();
        coolBackgroundSpeedText.setText("" + backgroundSpeed);

        // The stay time is stored in milliseconds and shown as seconds with two decimals. 2500
        // gives 2 and 500 / 10 = 50, shown as "2.50"; 1005 shows "1.00" because the last
        // millisecond digit is dropped. The stay-time TextWatcher converts back by multiplying by
        // 1000.
        int backgroundTime = controller.getScreen().getPartitionModel().getCoolBackgroundStayValue();
        int wholeSeconds = backgroundTime / 1000;
        int decimalPlaces = backgroundTime % 1000 / 10;
        String seconds = String.format(Locale.US, "%02d", decimalPlaces);
        coolBackgroundStayInput.setText(wholeSeconds + "." + seconds);
    }

    /**
     * Refresh cool background preview.
     */
    private void refreshCoolBackgroundPreview() {
        coolBackgroundName.setText("");
        coolBackgroundPreview.setImageBitmap(null);

        // Empty content, or content whose first "u" is at position 0 (only uploads), shows the
        // default name. Otherwise the first field of the first entry names a file in the
        // "coolbackground" assets; it is lower-cased, and "swf" is replaced by "png" so that a
        // still image is loaded as the preview.
        if (controller.getScreen().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
            coolBackgroundName.setText(getString(R.string.default_background_name));
        } else {
            int index = controller.getScreen().getPartitionModel().getCoolBackgroundContent().indexOf("u");
            if (index == 0) {
                coolBackgroundName.setText(getString(R.string.default_background_name));
            } else {
                String name = controller.getScreen().getPartitionModel()
                        .getCoolBackgroundContent().split(",")[0].split(";")[0].toLowerCase();
                if (name.contains("swf")) {
                    name = name.replace("swf", "png");
                }

                AssetManager assetManager = getResources().getAssets();
                Bitmap unscaled = BitmapUtils.loadAssetBitmap(assetManager, "coolbackground", name);
                coolBackgroundPreview.setImageBitmap(unscaled);
            }
        }

        // The count label shows only user-uploaded entries, as computed by coolBackgroundCount.
        int bgCount = coolBackgroundCount();
        coolBackgroundCountText.setText("" + bgCount);
    }

    /**
     * Start loading.
     */
    private void startLoading() {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        loadTask = new LoadTask();
        loadTask.execute();
    }

    /**
     * Gets the color for slot.
     *
     * @param type 0 = border, 1 = background
     * @return the color for slot
     */
    public int getColorForSlot(int type) {
        // Type 0 reads the selected partition's border color and type 1 the screen's background
        // color; any other type falls back to red. The types match the dialog type passed in
        // showColorPicker and routed in onColorChanged.
        switch (type) {
            case 0:
                return controller.getSelected().getPartitionModel().getBorderColorRGB();
            case 1:
                return controller.getScreen().getPartitionModel().getBackgroundColorRGB();
            default:
                return Color.RED;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker left with the back key returns no data and changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Each case rewrites the screen model's cool-background content. The content is a
        // comma-separated list of entries whose fields are separated by semicolons. Each case then
        // sets the flag from whether the content is empty and calls setStartCol with a value other
        // than the 1 used for ordinary edits.
        switch (requestCode) {
            case REQUEST_COOL_BACKGROUND_PICK:
                coolBackgroundName.setText("");
                coolBackgroundPreview.setImageBitmap(null);
                // The grid activity returns its chosen items as a serialized list. Each item
                // becomes one entry of seven fields in the order title, fontSize, exitMode, speed,
                // stayTime, entryMode, direction, with a comma only between entries.
                @SuppressWarnings("unchecked")
                ArrayList<ProgramSettings> items = (ArrayList<ProgramSettings>)
                        data.getSerializableExtra("extra_result_items");
                String newContent = "";

                if (items.size() != 0) {
                    for (int i = 0; i < items.size(); i++) {
                        if (i != 0) {
                            newContent += ",";
                        }

                        newContent += items.get(i).title + ";" +
                                items.get(i).fontSize + ";" +
                                items.get(i).exitMode + ";" +
                                items.get(i).speed + ";" +
                                items.get(i).stayTime + ";" +
                                items.get(i).entryMode + ";" +
                                items.get(i).direction;
                    }

                    AssetManager assetManager = getResources().getAssets();

                    try {
                        // The preview asset path is the first item's fontName, or its content
                        // field when italic is set. Any failure to open or decode leaves the
                        // preview empty and does not stop the content update.
                        String filename = items.get(0).fontName;
                        if (items.get(0).italic) {
                            filename = items.get(0).content;
                        }

                        InputStream inputStream = assetManager.open(filename);
                        Bitmap thumbnail = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        coolBackgroundPreview.setImageBitmap(thumbnail);
                    } catch (Exception ignored) {}
                } else {
                    coolBackgroundName.setText(getString(R.string.default_background_name));
                }

                // The grid picker is never shown the section from the first "u" onward, so that
                // user section is appended back after the picked entries, or becomes the whole
                // content when nothing was picked. For example, a picked "A;1;0;1;2;0;0" and a
                // kept "u1.png;0;0;0;0;0;0" are joined with one comma.
                int index = controller.getScreen().getPartitionModel().getCoolBackgroundContent().indexOf("u");
                if (index != -1) {
                    String userBackgrounds =
                            controller.getScreen().getPartitionModel().getCoolBackgroundContent().substring(index);
                    if (newContent.equals("")) {
                        newContent = userBackgrounds;
                    } else {
                        newContent += "," + userBackgrounds;
                    }
                }
                // The flag follows the content: empty content switches the cool background off and
                // anything else switches it on.
                controller.getScreen().getPartitionModel().setCoolBackgroundContent(newContent);
                if (controller.getScreen().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
                    controller.getScreen().getPartitionModel().setCoolBackgroundFlag(false);
                } else {
                    controller.getScreen().getPartitionModel().setCoolBackgroundFlag(true);
                }
                controller.getScreen().setStartCol(65535);
                break;
            case REQUEST_COOL_BACKGROUND_FROM_USER:
                // A returnType of 1 means a file was chosen. Any other value only clears the flag
                // when the content is empty and asks for a redraw.
                int result = (Integer) data.getSerializableExtra("returnType");
                if (result == 1) {
                    Uri path = data.getData();
                    String resultPath = FileUtils.getPathFromUri(getActivity(), path);
                    String extension = FileUtils.getFileExtension(resultPath);
                    int count = 0;
                    String coolBgContent = "";

                    String backgroundName;
                    // The extension is compared in upper case, so "png" and "PNG" both pass, but
                    // the stored name keeps the original case.
                    switch (extension.toUpperCase()) {
                        case "GIF":
                        case "JPG":
                        case "PNG":
                        case "BMP":
                            // New uploads are numbered after the existing ones: with one upload
                            // present the next name is u2.<ext>. With none it is u1.<ext>, which
                            // stands alone in empty content or follows a comma otherwise.
                            int userLocation = controller.getScreen().getPartitionModel()
                                    .getCoolBackgroundContent().indexOf("u");
                            if (userLocation != -1) {
                                count = coolBackgroundCount() + 1;
                                backgroundName = "u" + count + "." + extension;
                                coolBgContent = controller.getScreen().getPartitionModel().getCoolBackgroundContent();
                                coolBgContent += "," + backgroundName;
                            } else {
                                count = 1;
                                backgroundName = "u1." + extension;
                                coolBgContent = controller.getScreen().getPartitionModel().getCoolBackgroundContent();
                                if (coolBgContent.equals("")) {
                                    coolBgContent = backgroundName;
                                } else {
                                    coolBgContent += "," + backgroundName;
                                }
                            }

                            // Six ";0" fields give the upload entry the same seven fields as a
                            // picked entry. With a three-letter extension and a one-digit number
                            // the entry is 18 characters, the size that coolBackgroundCount relies
                            // on.
                            coolBgContent += ";";
                            coolBgContent += "0";
                            coolBgContent += ";";
                            coolBgContent += "0";
                            coolBgContent += ";";
                            coolBgContent += "0";
                            coolBgContent += ";";
                            coolBgContent += "0";
                            coolBgContent += ";";
                            coolBgContent += "0";
                            coolBgContent += ";";
                            coolBgContent += "0";
                            int num = count;
                            // The file is copied into the UserBackground folder of the partition
                            // directory under the generated name, so the content entry and the
                            // file on disk share that name. The count label is updated before the
                            // model is written.
                            String fileLocation = controller.getScreen().getPartitionDir() +
                                    File.separator + "UserBackground";
                            coolBackgroundCountText.setText("" + num);
                            controller.getScreen().getPartitionModel().setCoolBackgroundContent(coolBgContent);
                            FileUtils.copyFileInto(resultPath, fileLocation, backgroundName);
                            if (controller.getScreen().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
                                controller.getScreen().getPartitionModel().setCoolBackgroundFlag(false);
                            } else {
                                controller.getScreen().getPartitionModel().setCoolBackgroundFlag(true);
                            }
                            controller.getScreen().setStartCol(0xffff);
                            break;
                        default:
                            ActivityUtils.showLongToast(getActivity(), getString(R.string.background_file_type_error));
                            break;
                    }
                } else {
                    if (controller.getScreen().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
                        controller.getScreen().getPartitionModel().setCoolBackgroundFlag(false);
                    }
                    controller.getScreen().setStartCol(0xffff);
                }
                break;
        }
    }

    /**
     * Returns the fixed palette for the selected partition's color type: type 1 is red only, type
     * 2 adds green and yellow, and type 4 offers seven colors up to white. serial puts black
     * first, so type 2 with serial yields four colors. Any other type gets an empty palette.
     */
    protected int[] getPaletteColors(boolean serial) {
        int[] paletteColors;

        switch (controller.getSelected().getPartitionModel().getColorType()) {
            case 1:
                paletteColors = (serial) ? new int[] { Color.BLACK, Color.RED } : new int[] { Color.RED };
                break;
            case 2:
                paletteColors = (serial) ? new int[] { Color.BLACK, Color.RED, Color.GREEN, Color.YELLOW } :
                        new int[] { Color.RED, Color.GREEN, Color.YELLOW };
                break;
            case 4:
                paletteColors = (serial) ? new int[] { Color.BLACK, Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE,
                        Color.MAGENTA, Color.CYAN, Color.WHITE } : new int[] { Color.RED, Color.GREEN, Color.YELLOW,
                        Color.BLUE, Color.MAGENTA, Color.CYAN, Color.WHITE };
                break;
            default:
                paletteColors = new int[0];
                break;
        }
        return paletteColors;
    }

    /**
     * Show color picker.
     *
     * @param type    0 = border, 1 = background
     * @param allowRgb the allow rgb
     * @param allowGray the allow gray
     * @param grayMode the gray mode
     * @param onlyGray the only gray
     * @param serial the serial
     */
    public void showColorPicker(int type, boolean allowRgb, boolean allowGray, boolean grayMode, boolean onlyGray,
                                boolean serial) {
        // The dialog starts from the slot's current color and carries type both as its dialog type
        // and as its fragment tag. onColorChanged receives the same type back and routes the
        // result by it.
        ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                .setGrayMode(grayMode).setAllowRgb(allowRgb).setAllowGray(allowGray)
                .setOnlyGray(onlyGray).setInitialColor(getColorForSlot(type))
                .setDialogType(type).setPaletteColors(getPaletteColors(serial))
                .setColorType(controller.getSelected().getPartitionModel().getColorType()).build();

        dialog.setColorPickListener(this);
        dialog.show(getActivity().getFragmentManager(), type + "");
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the host activity, its current program controller and its program view, which the
        // other methods read. The method builds no view itself and returns null.
        activity = (ProgramSimpleActivity) getActivity();
        controller = activity.getCurrentProgram();
        programView = activity.getProgramView();

        return  null;
    }

    @Override
    public void onColorPickCancelled(int type) {
    }

    @Override
    public void onColorChanged(int type, int color) {
        // Type 0 goes to the border color and type 1 to the background color, the same mapping
        // that getColorForSlot uses.
        switch (type) {
            case 0:
                setBorderColor(color);
                break;
            case 1:
                setBackgroundColorValue(color);
                break;
        }
    }

    /**
     * Sets the border color.
     *
     * @param color the new border color
     */
    void setBorderColor(int color) {
        // Ignored while events are suppressed or when the color is unchanged. The model is updated
        // first. If no border bitmap is loaded yet, loadBorderBitmap is called; otherwise pixels
        // of the old color in the current bitmap are replaced with the new color, for example red
        // with green.
        if (suppressEvents) {
            return;
        }

        int currentBorderColor = controller.getSelected().getPartitionModel().getBorderColorRGB();
        if (color == currentBorderColor) {
            return;
        }

        borderColorSwatch.setBackgroundColor(color);
        controller.getSelected().getPartitionModel().setBorderColorRGB(color);
        Bitmap border;
        if (controller.getSelected().getBorderBitmap() == null) {
            controller.getSelected().loadBorderBitmap();
        } else {
            border = controller.getSelected().getBorderBitmap();
            border = animation.cache.BitmapUtils.replaceColor(border, currentBorderColor, color);
            controller.getSelected().setBorderBitmap(border);
        }

        controller.getSelected().setStartCol(1);
    }

    private void setBackgroundColorValue(int value) {
        if (suppressEvents) {
            return;
        }

        // A value of exactly 2 is treated as the random-color choice rather than an RGB value: it
        // sets the random flag and shows the no_image_name text. Any other value clears the random
        // flag before the equality check, so picking the unchanged color still turns random off,
        // although the view and redraw are then skipped.
        if (value == 2) {
            if (controller.getScreen().getPartitionModel().getBackgroundColorRandom()) {
                return;
            }

            backgroundColorText.setBackgroundColor(Color.WHITE);
            backgroundColorText.setText("");
            controller.getScreen().getPartitionModel().setBackgroundColorRandom(true);
            controller.getScreen().setStartCol(1);
            backgroundColorText.setText(getString(R.string.no_image_name));
        } else {
            controller.getScreen().getPartitionModel().setBackgroundColorRandom(false);
            if (controller.getScreen().getPartitionModel().getBackgroundColorRGB() == value) {
                return;
            }

            backgroundColorText.setBackgroundColor(Color.WHITE);
            backgroundColorText.setText("");
            backgroundColorText.setBackgroundColor(value);
            controller.getScreen().getPartitionModel().setBackgroundColorRGB(value);
            controller.getScreen().setStartCol(1);
        }
    }

    /**
     * The load task.
     */
    private class LoadTask extends AsyncTask<Integer, Void, Integer> {

        /** The progress dialog. */
        private WaitDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            // Called prior to background execution.
            showProgress();
        }

        @Override
        protected Integer doInBackground(Integer... meta) {
            // Executed on a background thread.
            return loadInBackground(meta);
        }

        /**
         * Cancellation also closes the progress dialog, which onPostExecute would otherwise close
         * through onFinished.
         */
        @Override
        protected void onCancelled() {
            hideProgress();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(final Integer status) {
            onFinished(status);
        }

        /*
         * Executes on a background thread; waits until every partition has been redrawn.
         */
        private Integer loadInBackground(Integer... meta) {
            try {
                // After advanceLayout and a redraw request on the screen, the loop polls the
                // partitions once a second.
                controller.advanceLayout();
                controller.getScreen().setStartCol(1);

                while (true) {
                    boolean loading = false;

                    // Sleeps one second while any partition returns false from needsRedraw, and
                    // stops once all of them return true; an empty list ends the loop at once. Any
                    // exception, including an interrupt, is printed and the task still finishes,
                    // so the dialog closes.
                    for (PartitionRenderer item : (List<PartitionRenderer>) controller.getPartitions()) {
                        if (!item.needsRedraw()) {
                            loading = true;
                            break;
                        }
                    }

                    if (loading) {
                        Thread.sleep(1000);
                    } else {
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /*
         * Executes on UI thread.
         */
        protected void onFinished(Integer surface) {
            hideProgress();
        }

        /**
         * Show progress.
         */
        private void showProgress() {
            // The dialog is created once per task and cannot be dismissed by the user.
            // hideProgress sets it to null, so a later show builds a new one.
            if (progressDialog == null) {
                progressDialog = new WaitDialog(activity);
                progressDialog.setCancelable(false);
                String message = activity.getString(R.string.loading);
                progressDialog.setMessage(message);
            }
            progressDialog.show();
        }

        /**
         * Hide progress.
         */
        private void hideProgress() {
            // Errors thrown by dismiss are ignored, and the reference is cleared either way.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
                progressDialog = null;
            }
        }
    }

    /**
     * The Class CoolBackgroundPickTask.
     */
    private class CoolBackgroundPickTask extends AsyncTask<Integer, Void, Integer> {

        /** The mode. */
        public int mode = 0;

        /** The progress dialog. */
        private WaitDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            // Called prior to background execution.
            showProgress();
        }

        @Override
        protected Integer doInBackground(Integer... meta) {
            // Executed on a background thread.
            return waitForPrepare(meta);
        }

        @Override
        protected void onCancelled() {
            hideProgress();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(final Integer status) {
            launchPicker(status);
        }

        /*
         * Executes on a background thread.
         */
        protected Integer waitForPrepare(Integer... meta) {
            try {
                // Only when the screen reports no pending redraw is onLayoutChanged(false) called;
                // the thread then polls every 100 ms until the screen is editable. Otherwise it
                // returns at once, and any exception is printed before launchPicker runs.
                if (!controller.getScreen().needsRedraw()) {
                    controller.getScreen().onLayoutChanged(false);

                    while (!controller.getScreen().isEditable()) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /*
         * Executes on UI thread.
         */
        protected void launchPicker(Integer meta) {
            hideProgress();

            HashMap<String, Object> map = new HashMap<>();
            String startBackground;
            Intent intent;

            // Mode 0 opens the bundled grid picker and mode 1 the upload activity. Both pass the
            // screen's current setStartCol value as changeType, and their results return to
            // onActivityResult under the matching request code.
            switch (mode) {
                case 0:
                    map.put("folder", "coolbackground");
                    startBackground = controller.getScreen().getPartitionModel().getCoolBackgroundContent();
                    // The grid is preselected with the content before the first "u", so uploads
                    // are left out. For example, "A;..,u1.png;.." passes "A;..," including the
                    // separating comma.
                    int index = controller.getScreen().getPartitionModel().getCoolBackgroundContent().indexOf("u");
                    if (index != -1) {
                        startBackground =
                                controller.getScreen().getPartitionModel().getCoolBackgroundContent().substring(0, index);
                    }
                    map.put("select", startBackground);
                    map.put("colorType", controller.getScreen().getPartitionModel().getColorType());
                    map.put("greyLevel", controller.getScreen().getPartitionModel().getGrayLevel());
                    map.put("property", controller.getScreen().getCoolBackgroundMap());
                    map.put("changeType", controller.getScreen().getStartCol());

                    intent = new Intent();
                    intent.setClass(getActivity(), CoolBackgroundImageGridActivity.class);
                    intent.putExtra("map", map);

                    startActivityForResult(intent, REQUEST_COOL_BACKGROUND_PICK);
                    break;
                case 1:
                    map.put("changeType", controller.getScreen().getStartCol());

                    intent = new Intent();
                    intent.setClass(getActivity(), UserUploadActivity.class);
                    intent.putExtra("map", map);
                    startActivityForResult(intent, REQUEST_COOL_BACKGROUND_FROM_USER);
                    break;
            }
        }

        /**
         * Show progress.
         */
        private void showProgress() {
            // Same lifecycle as the load task's dialog, but with the R.string.load message.
            if (progressDialog == null) {
                progressDialog = new WaitDialog(activity);
                progressDialog.setCancelable(false);
                String message = getString(R.string.load);
                progressDialog.setMessage(message);
            }
            progressDialog.show();
        }

        /**
         * Hide progress.
         */
        private void hideProgress() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
                progressDialog = null;
            }
        }
    }

    /**
     * Shows or hides the panel and writes the flag to the screen model. When enabling, it also
     * refreshes the panel from the model, and it asks for a redraw in both cases.
     */
    protected void setBackgroundEnabled(boolean checked) {
        if (checked) {
            backgroundPanel.setVisibility(View.VISIBLE);
            controller.getScreen().getPartitionModel().setBackgroundFlag(true);
            refreshBackground();
        } else {
            backgroundPanel.setVisibility(View.GONE);
            controller.getScreen().getPartitionModel().setBackgroundFlag(false);
        }

        controller.getScreen().setStartCol(1);
    }

    /**
     * Enabling only shows the panel, loads the controller's background models into the screen and
     * refreshes the options; the flag becomes true later, once a pick or an upload writes
     * non-empty content. Disabling clears both the flag and the content, so upload entries are
     * dropped as well.
     */
    protected void setCoolBackgroundEnabled(boolean checked) {
        if (checked) {
            coolBackgroundPanel.setVisibility(View.VISIBLE);
            controller.getScreen().setCoolModels(controller.getBackgrounds());

            refreshCoolBackgroundOptions();
        } else {
            coolBackgroundPanel.setVisibility(View.GONE);
            controller.getScreen().getPartitionModel().setCoolBackgroundFlag(false);
            controller.getScreen().getPartitionModel().setCoolBackgroundContent("");
            controller.getScreen().setStartCol(513);
        }
    }

    /**
     * Requires rootView to be set already. It must run before setupListeners and initState, which
     * use the fields it fills.
     */
    protected void bindViews() {
        bindBorderViews();
        bindBackgroundViews();
    }

    /**
     * Also binds the cool-background root bar, which showDefaultViews makes visible.
     */
    private void bindBorderViews() {
        coolBackgroundRootPanel = rootView.findViewById(R.id.program_background_bar);

        borderSwitch = rootView.findViewById(R.id.program_property_border_switch);
        borderPanel = rootView.findViewById(R.id.program_property_border_panel);
        singleBorderCheck = rootView.findViewById(R.id.program_property_border_check1);
        doubleBorderCheck = rootView.findViewById(R.id.program_property_border_check2);
        singleBorderName = rootView.findViewById(R.id.program_property_border_title1);
        singleBorderImage = rootView.findViewById(R.id.program_property_border_image1);
        borderTypeLayout = rootView.findViewById(R.id.program_property_border_layout1);
        borderColorLayout = rootView.findViewById(R.id.program_property_border_layout2);
        borderColorSwatch = rootView.findViewById(R.id.program_property_border_color);
        doubleBorderName = rootView.findViewById(R.id.program_property_border_title2);
        doubleBorderImage = rootView.findViewById(R.id.program_property_border_image2);
        doubleBorderLayout = rootView.findViewById(R.id.program_property_border_layout3);
        borderEffectLayout = rootView.findViewById(R.id.program_property_border_layout4);
        borderEffectText = rootView.findViewById(R.id.program_property_border_name4);
        borderSpeedLayout = rootView.findViewById(R.id.program_property_border_layout5);
        borderSpeedText = rootView.findViewById(R.id.program_property_border_name5);
    }

    /**
     * Also binds the default, image and alternate panels that showDefaultPanel switches between.
     */
    private void bindBackgroundViews() {
        defaultPanel = rootView.findViewById(R.id.program_background_common_panel);

        backgroundSwitch = rootView.findViewById(R.id.program_background_switch);
        backgroundPanel = rootView.findViewById(R.id.program_background_panel);
        backgroundEffectLayout = rootView.findViewById(R.id.program_background_layout1);
        backgroundEffectText = rootView.findViewById(R.id.program_background_name1);
        backgroundImageLayout = rootView.findViewById(R.id.program_background_layout2);
        backgroundImage = rootView.findViewById(R.id.program_background_image);
        backgroundImageText = rootView.findViewById(R.id.program_background_image_text);
        backgroundNumberLayout = rootView.findViewById(R.id.program_background_layout3);
        backgroundNumberText = rootView.findViewById(R.id.program_background_name3);
        backgroundSpeedLayout = rootView.findViewById(R.id.program_background_layout4);
        backgroundSpeedText = rootView.findViewById(R.id.program_background_name4);
        backgroundColorLayout = rootView.findViewById(R.id.program_background_layout5);
        backgroundColorText = rootView.findViewById(R.id.program_background_name5);

        imagePanel = rootView.findViewById(R.id.program_background_image_panel);
        altPanel = rootView.findViewById(R.id.program_background_custom_panel);

        coolBackgroundSwitch = rootView.findViewById(R.id.program_cool_background_switch);
        coolBackgroundPanel = rootView.findViewById(R.id.program_cool_background_panel);
        coolBackgroundAddLayout = rootView.findViewById(R.id.program_cool_background_layout1);
        coolBackgroundPreview = rootView.findViewById(R.id.program_cool_background_preview);
        coolBackgroundName = rootView.findViewById(R.id.program_cool_background_title1);
        coolBackgroundSpeedLayout = rootView.findViewById(R.id.program_cool_background_layout2);
        coolBackgroundSpeedText = rootView.findViewById(R.id.program_cool_background_title2);
        coolBackgroundStayInput = rootView.findViewById(R.id.program_cool_background_input);
        coolBackgroundAddButton = rootView.findViewById(R.id.program_cool_background_add);
        coolBackgroundRemoveButton = rootView.findViewById(R.id.program_cool_background_sub);
        coolBackgroundCountText = rootView.findViewById(R.id.program_cool_background_count);
    }

    /**
     * Calls the initDefaults hook, then attaches the listener objects from the constructor to the
     * bound views. Clicks on rows and buttons all go to onClick, while the switches get their own
     * listeners.
     */
    protected void setupListeners() {
        initDefaults();
        bindBorderListeners();
        bindBackgroundListeners();
    }

    private void bindBorderListeners() {
        borderTypeLayout.setOnClickListener(this);
        borderSwitch.setOnCheckedChangeListener(borderSwitchListener);
        borderColorLayout.setOnClickListener(this);
        doubleBorderLayout.setOnClickListener(this);
        borderEffectLayout.setOnClickListener(this);
        borderSpeedLayout.setOnClickListener(this);
    }

    private void initBorderListeners() {
        this.borderSwitchListener = new SwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                if (suppressEvents) {
                    return;
                }
    
                // Turning the border on loads a border bitmap when none exists, and
                // refreshBorder(false) may then start a LoadTask for type-0 partitions. Turning it
                // off always starts one.
                if (checked) {
                    borderPanel.setVisibility(View.VISIBLE);
                    controller.getSelected().getPartitionModel().setBorderFlag(true);
                    if (controller.getSelected().getBorderBitmap() == null) {
                        controller.getSelected().loadBorderBitmap();
                    }
    
                    refreshBorder(false);
                } else {
                    borderPanel.setVisibility(View.GONE);
                    controller.getSelected().getPartitionModel().setBorderFlag(false);
                    startLoading();
                }
    
                // A partition of type 6 is cast to ClockFaceView, its text is re-centered, and
                // setStartCol gets 1; other types get 547. currentItem comes from initState, so
                // initState must have run with a selection.
                if (controller.getSelected().getPartitionModel().getPartitionType() == 6) {
                    ((ClockFaceView) controller.getSelected()).centerText();
                    currentItem.setStartCol(1);
                } else {
                    currentItem.setStartCol(547);
                }
            }
        };

        this.singleBorderPicker = new SelectPopup.OnItemPickListener() {

            @Override
            public void onItemPick(ListItem item, int position) {
                if (suppressEvents) {
                    return;
                }

                // A pick that matches the current single type and index changes nothing.
                if (controller.getSelected().getPartitionModel().getBorderType() == 1 &&
                        controller.getSelected().getPartitionModel().getBorderIndex() == position) {
                    return;
                }

                // The row text is parsed as an integer border size and checked with fitsInCanvas.
                // A border that does not fit triggers a confirmation instead of being applied.
                if (!fitsInCanvas(Integer.parseInt(item.text.toString()))) {
                    if (confirmDialog != null) {
                        return;
                    }
                    confirmDialog = new ConfirmDialog(activity, activity.getString(R.string.confirm_resize),
                            ConfirmDialog.TYPE_CONFIRM);
                    confirmDialog.show();
                    // The positive choice applies row 0 of panel 0, not the picked row. The
                    // negative and cancel listeners only close the dialog.
                    confirmDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            confirmDialog.dismiss();
                            confirmDialog = null;
                            activity.setPanelValue((byte) 0, 0);
                            ListItem selectedItem = activity.getPanelItem((byte) 0, 0);
                            applySingleBorder(selectedItem, 0);
                        }
                    });
                    confirmDialog.setNegativeListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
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
                } else {
                    applySingleBorder(item, position);
                }
            }
        };

        this.doubleBorderPicker = new SelectPopup.OnItemPickListener() {

            @Override
            public void onItemPick(ListItem item, int position) {
                if (suppressEvents) {
                    return;
                }

                // Mirrors the single-border picker with type 2 and panel 2, including the fallback
                // to row 0 when the size does not fit.
                if (controller.getSelected().getPartitionModel().getBorderType() == 2 &&
                        controller.getSelected().getPartitionModel().getBorderIndex() == position) {
                    return;
                }

                if (!fitsInCanvas(Integer.parseInt(item.text.toString()))) {
                    if (confirmDialog != null) {
                        return;
                    }
                    confirmDialog = new ConfirmDialog(activity, activity.getString(R.string.confirm_resize),
                            ConfirmDialog.TYPE_CONFIRM);
                    confirmDialog.show();
                    confirmDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            confirmDialog.dismiss();
                            confirmDialog = null;
                            activity.setPanelValue((byte) 2, 0);
                            ListItem selectedItem = activity.getPanelItem((byte) 2, 0);
                            applyDoubleBorder(selectedItem, 0);
                        }
                    });
                    confirmDialog.setNegativeListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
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
                } else {
                    applyDoubleBorder(item, position);
                }
            }
        };

        this.borderEffectPicker = new SelectPopup.OnItemPickListener() {

            @Override
            public void onItemPick(ListItem item, int position) {
                if (suppressEvents) {
                    return;
                }

                // The stored index comes from matching the row label against the animation strings
                // in findEffectIndex, not from the row position.
                String title = item.text.toString();
                int index = findEffectIndex(title);

                if (controller.getSelected().getPartitionModel().getBorderEffectsIndex() == index) {
                    return;
                }

                borderEffectText.setText(item.text.toString());
                controller.getSelected().getPartitionModel().setBorderEffectsIndex((byte) index);
                controller.getSelected().setStartCol(1);
            }
        };

        this.borderSpeedPicker = new SelectPopup.OnItemPickListener() {

            @Override
            public void onItemPick(ListItem item, int position) {
                if (suppressEvents) {
                    return;
                }

                // Position 0 is stored as speed 1, so picking the third row stores 3. An equal
                // value returns without a redraw.
                byte borderSpeed = controller.getSelected().getPartitionModel().getBorderSpeedValue();
                if (borderSpeed == (position + 1)) {
                    return;
                }

                borderSpeedText.setText(item.text.toString());
                controller.getSelected().getPartitionModel().setBorderSpeedValue((byte) (position + 1));
                controller.getSelected().setStartCol(1);
            }
        };
    }

    private void initBackgroundListeners() {
        this.backgroundSwitchListener = new SwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                if (suppressEvents) {
                    return;
                }
    
                setBackgroundEnabled(checked);
            }
        };

        this.backgroundEffectPicker = new SelectPopup.OnItemPickListener() {

            @Override
            public void onItemPick(ListItem item, int position) {
                if (suppressEvents) {
                    return;
                }
                // Changing the effect also resets the background image to index 0 and shows the
                // no_image_name text.
                if (controller.getScreen().getPartitionModel().getBackgroundEffectsIndex() == position) {
                    return;
                }

                backgroundEffectText.setText(item.text.toString());
                controller.getScreen().getPartitionModel().setBackgroundEffectsIndex((byte) position);
                controller.getScreen().getPartitionModel().setBackgroundImageIndex((byte) 0);
                backgroundImage.setImageDrawable(null);
                backgroundImageText.setText(getString(R.string.no_image_name));
                controller.getScreen().setStartCol(1);
            }
        };

        this.backgroundImagePicker = new SelectPopup.OnItemPickListener() {

            @Override
            public void onItemPick(ListItem item, int position) {
                if (suppressEvents) {
                    return;
                }

                // The stored image index is the row's group, not its position. Group 0 means no
                // image and clears the preview.
                byte currentImageIndex = controller.getScreen().getPartitionModel().getBackgroundImageIndex();
                int selectedImageIndex = item.group;
                if (currentImageIndex == selectedImageIndex) {
                    return;
                }

                if (selectedImageIndex == 0) {
                    backgroundImageText.setText(getString(R.string.no_image_name));
                    backgroundImage.setImageDrawable(null);
                } else {
                    backgroundImage.setImageDrawable(item.icon);
                    backgroundImageText.setText("");
                }

                controller.getScreen().getPartitionModel().setBackgroundImageIndex((byte) item.group);
                controller.getScreen().setStartCol(1);
            }
        };

        this.backgroundNumberPicker = new SelectPopup.OnItemPickListener() {

            @Override
            public void onItemPick(ListItem item, int position) {
                if (suppressEvents) {
                    return;
                }

                // The background number is stored as the row position itself, the same value
                // refreshBackground passes to panel 7.
                if (controller.getScreen().getPartitionModel().getBackgroundNumberValue() == position) {
                    return;
                }

                backgroundNumberText.setText(item.text.toString());
                controller.getScreen().getPartitionModel().setBackgroundNumberValue((byte) position);
                controller.getScreen().setStartCol(1);
            }
        };

        this.backgroundSpeedPicker = new SelectPopup.OnItemPickListener() {

            @Override
            public void onItemPick(ListItem item, int position) {
                if (suppressEvents) {
                    return;
                }

                // speedTarget, which onClick sets just before opening panel 8, decides which value
                // this shared picker writes: 0 writes the background speed and 1 the
                // cool-background speed, both stored as position + 1.
                if (speedTarget == 0) {
                    byte speedValue = controller.getScreen().getPartitionModel().getBackgroundSpeedValue();
                    if (speedValue == (position + 1)) {
                        return;
                    }

                    backgroundSpeedText.setText(item.text.toString());
                    controller.getScreen().getPartitionModel().setBackgroundSpeedValue((byte) (position + 1));
                } else {
                    byte speedValue = controller.getScreen().getPartitionModel().getCoolBackgroundSpeed();
                    if (speedValue == (position + 1)) {
                        return;
                    }

                    coolBackgroundSpeedText.setText(item.text.toString());
                    controller.getScreen().getPartitionModel().setCoolBackgroundSpeed((byte) (position + 1));
                }

                controller.getScreen().setStartCol(1);
            }
        };

        this.coolBackgroundSwitchListener = new SwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                if (suppressEvents) {
                    return;
                }

                setCoolBackgroundEnabled(checked);
            }
        };
    }

    private void bindBackgroundListeners() {
        backgroundEffectLayout.setOnClickListener(this);
        backgroundSwitch.setOnCheckedChangeListener(backgroundSwitchListener);
        backgroundImageLayout.setOnClickListener(this);
        backgroundNumberLayout.setOnClickListener(this);
        backgroundSpeedLayout.setOnClickListener(this);
        backgroundColorLayout.setOnClickListener(this);
        coolBackgroundSwitch.setOnCheckedChangeListener(coolBackgroundSwitchListener);
        coolBackgroundAddLayout.setOnClickListener(this);
        coolBackgroundSpeedLayout.setOnClickListener(this);
        coolBackgroundAddButton.setOnClickListener(this);
        coolBackgroundRemoveButton.setOnClickListener(this);

        // Keeps the stay-time text to at most three integer digits, or two integer digits plus two
        // decimals, and writes it to the model in milliseconds. Each deletion changes the
        // Editable, which calls this method again with the shorter text, so the method returns
        // right after each correction.
        coolBackgroundStayInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                if (suppressEvents) {
                    return;
                }
                // Text changes that arrive while the fragment is not attached to its activity are
                // ignored.
                if (!isAdded()) {
                    return;
                }

                String text = editable.toString();
                int pointIndex = text.indexOf(".");
                if (pointIndex < 0) {
                    // Without a point, a fourth digit is removed, so "1234" becomes "123", and
                    // empty text leaves the model unchanged. Values above 100 become "100" and
                    // 100000 ms; suppressEvents is held while the text is set so that the
                    // replacement does not re-enter, and the cursor moves to the end.
                    if (text.length() > 3) {
                        editable.delete(text.length() - 1, text.length());
                        return;
                    } else if (editable.toString().equals("")) {
                        return;
                    } else {
                        if (Integer.parseInt(editable.toString()) > 100) {
                            suppressEvents = true;
                            coolBackgroundStayInput.setText("100");
                            coolBackgroundStayInput.setSelection(coolBackgroundStayInput.getText().length());
                            controller.getScreen().getPartitionModel().setCoolBackgroundStayValue(100000);
                            suppressEvents = false;
                            controller.getScreen().setStartCol(1);
                            return;
                        }
                    }
                } else if (pointIndex >= 3) {
                    editable.delete(text.length() - 1, text.length());
                    return;
                } else if ((text.length() - pointIndex - 1) > 2) {
                    editable.delete(pointIndex + 3, pointIndex + 4);
                    return;
                }

                String fraction = editable.toString();
                // A lone point is read as 0. Otherwise the text is read as seconds and scaled to
                // milliseconds: "2.5" gives 2500 and ".5" gives 500. The model is written and a
                // redraw requested only when the value differs.
                if (fraction.equals(".")) {
                    fraction = "0";
                }
                float decimalPart = Float.parseFloat(fraction);

                float currentValue = controller.getScreen().getPartitionModel().getCoolBackgroundStayValue();
                float newValue = decimalPart * 1000;
                if (currentValue == newValue) {
                    return;
                }

                controller.getScreen().getPartitionModel().setCoolBackgroundStayValue((int) newValue);
                controller.getScreen().setStartCol(1);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int startPosition, int lengthBeforeChanged,
                                          int lengthAfterChanged) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int startPosition, int lengthBeforeChanged,
                                      int lengthAfterChanged) {
            }
        });
    }

    /**
     * Applies a single border from a panel row whose subtitle names the asset under border/single.
     * When the current border color is not red, the asset's pure red pixels are replaced with it.
     * Type, index, bitmap and name go into the model, the effect list is refilled for this border,
     * and the effect resets to row 0.
     */
    private void applySingleBorder(ListItem item, int position) {
        singleBorderName.setText(item.text.toString());
        singleBorderImage.setImageDrawable(item.icon);
        singleBorderCheck.setVisibility(View.VISIBLE);
        doubleBorderCheck.setVisibility(View.INVISIBLE);

        Bitmap old = controller.getSelected().getBorderBitmap();
        Bitmap sImage = BitmapUtils.loadAssetBitmap(activity.getResources().getAssets(),
                "border/single", item.subtitle.toString());
        int color = controller.getSelected().getPartitionModel().getBorderColorRGB();
        if (color != Color.RED) {
            sImage = animation.cache.BitmapUtils.replaceColor(sImage, Color.RED, color);
        }
        controller.getSelected().getPartitionModel().setBorderType((byte) 1);
        controller.getSelected().getPartitionModel().setBorderIndex(position);
        controller.getSelected().setBorderBitmap(sImage);
        controller.getSelected().getPartitionModel().setBorderName(item.subtitle.toString());
        activity.fillBorderAnimations(position, DIALOG_TYPE_SINGLE);

        controller.getSelected().getPartitionModel().setBorderEffectsIndex((byte) 0);
        borderEffectText.setText(getString(R.string.no_action_animation));

        // A new bitmap with the same height as the old one only needs a redraw. Otherwise type-0
        // partitions start a LoadTask and other partitions get setStartCol(547); types 7 and 6
        // then have it overwritten with 1, and type 6 re-centers its clock text first.
        if (old != null && old.getHeight() == sImage.getHeight()) {
            controller.getSelected().setStartCol(1);
        } else {
            if (controller.getSelected().getPartitionModel().getPartitionType() == 0) {
                startLoading();
            } else {
                controller.getSelected().setStartCol(547);
                if (controller.getSelected().getPartitionModel().getPartitionType() == 7) {
                    controller.getSelected().setStartCol(1);
                }
                if (controller.getSelected().getPartitionModel().getPartitionType() == 6) {
                    ((ClockFaceView) controller.getSelected()).centerText();
                    controller.getSelected().setStartCol(1);
                }
            }
        }
    }

    /**
     * Works like applySingleBorder but loads from border/double, recolors nothing, and fills the
     * animation list with index 0 rather than the picked position.
     */
    private void applyDoubleBorder(ListItem item, int position) {
        doubleBorderName.setText(item.text.toString());
        doubleBorderImage.setImageDrawable(item.icon);
        singleBorderCheck.setVisibility(View.INVISIBLE);
        doubleBorderCheck.setVisibility(View.VISIBLE);

        Bitmap oldBitmap = controller.getSelected().getBorderBitmap();
        Bitmap newBitmap = BitmapUtils.loadAssetBitmap(activity.getResources().getAssets(),
                "border/double", item.subtitle.toString());
        controller.getSelected().setBorderBitmap(newBitmap);
        controller.getSelected().getPartitionModel().setBorderName(item.subtitle.toString());
        controller.getSelected().getPartitionModel().setBorderType((byte) 2);
        controller.getSelected().getPartitionModel().setBorderIndex(position);
        activity.fillBorderAnimations(0, DIALOG_TYPE_DOUBLE);

        controller.getSelected().getPartitionModel().setBorderEffectsIndex((byte) 0);
        borderEffectText.setText(getString(R.string.no_action_animation));

        // The height comparison and the choice of redraw follow applySingleBorder.
        if (oldBitmap != null && oldBitmap.getHeight() == newBitmap.getHeight()) {
            controller.getSelected().setStartCol(1);
        } else {
            if (controller.getSelected().getPartitionModel().getPartitionType() == 0) {
                startLoading();
            } else {
                controller.getSelected().setStartCol(547);
                if (controller.getSelected().getPartitionModel().getPartitionType() == 7) {
                    controller.getSelected().setStartCol(1);
                }
                if (controller.getSelected().getPartitionModel().getPartitionType() == 6) {
                    ((ClockFaceView) controller.getSelected()).centerText();
                    controller.getSelected().setStartCol(1);
                }
            }
        }
    }

    /**
     * Looks up string resources named with the animation-item prefix and the numbers 1 to 13. The
     * first one whose trimmed text equals title gives its number minus 1, so item3 gives 2.
     * Missing resources are skipped, and no match returns 0.
     */
    private int findEffectIndex(String title) {
        int index = 1;

        while (index < 14) {
            // program_property_border_animation_item<index>
            int labelId = getResources().getIdentifier("program_property_border_animation_item" + index,
                    "string", activity.getPackageName());
            if (labelId != 0) {
                String label = getString(labelId);
                if (label.trim().equals(title)) {
                    // Found
                    return (index - 1);
                }
            }

            index++;
        }

        return 0;
    }

    /**
     * Each click opens an activity panel by the ids from registerPickers, opens a color picker,
     * starts a cool-background task, or removes uploads.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.program_property_border_layout1:
                activity.attachPanel((byte) 0);
                break;
            case R.id.program_property_border_layout2:
                // The border color can be edited only for single borders. A non-zero gray level
                // turns on both gray mode and gray-only in the picker, and RGB is never offered
                // for borders.
                if (controller.getSelected().getPartitionModel().getBorderType() == 1) {
                    boolean serialType = controller.getSelected().getPartitionModel().getGrayLevel() != 0;
                    showColorPicker(0, false, false, serialType, serialType, false);
                }
                break;
            case R.id.program_property_border_layout3:
                activity.attachPanel((byte) 2);
                break;
            case R.id.program_property_border_layout4:
                activity.attachPanel((byte) 3);
                break;
            case R.id.program_property_border_layout5:
                activity.attachPanel((byte) 4);
                break;
            case R.id.program_background_layout1:
                activity.attachPanel((byte) 5);
                break;
            case R.id.program_background_layout2:
                // The image panel is rebuilt from the program's current effect and image index
                // before it is attached.
                activity.reloadBackgroundImagePanel(controller.getScreen().getProgram().getBackgroundEffectsIndex(),
                        controller.getScreen().getProgram().getBackgroundImageIndex());
                activity.attachPanel((byte) 6);
                break;
            case R.id.program_background_layout3:
                activity.attachPanel((byte) 7);
                break;
            case R.id.program_background_layout4:
                // speedTarget 0 routes the shared speed panel to the background speed, and the
                // panel is preset to the stored speed minus 1.
                speedTarget = 0;
                byte speedIndex = (byte) (controller.getScreen().getPartitionModel().getBackgroundSpeedValue() - 1);
                activity.setPanelValue((byte) 8, speedIndex);
                activity.attachPanel((byte) 8);
                break;
            case R.id.program_background_layout5:
                // RGB is offered unless the screen has color type 1 with gray level 0; gray mode
                // follows a non-zero gray level.
                boolean serialType = controller.getScreen().getPartitionModel().getGrayLevel() != 0;
                boolean allowRgb = controller.getScreen().getPartitionModel().getColorType() != 1 ||
                        controller.getScreen().getPartitionModel().getGrayLevel() != 0;
                showColorPicker(1, allowRgb, false, serialType, serialType, false);
                break;
            case R.id.program_cool_background_add:
                // At most five uploads are allowed: with five already counted, a toast is shown
                // instead of starting the upload task.
                if (coolBackgroundCount() >= 5) {
                    ActivityUtils.showLongToast(getActivity(), getString(R.string.background_max));
                } else {
                    CoolBackgroundPickTask task2 = new CoolBackgroundPickTask();
                    task2.mode = 1;
                    task2.execute();
                }
                break;
            case R.id.program_cool_background_layout1:
                CoolBackgroundPickTask task1 = new CoolBackgroundPickTask();
                task1.mode = 0;
                task1.execute();
                break;
            case R.id.program_cool_background_layout2:
                speedTarget = 1;
                byte backgroundSpeed = (byte) (controller.getScreen().getPartitionModel().getCoolBackgroundSpeed() - 1);
                activity.setPanelValue((byte) 8, backgroundSpeed);
                activity.attachPanel((byte) 8);
                break;
            case R.id.program_cool_background_sub:
                // Removes the whole upload section at once. If the section starts the string the
                // content becomes empty; otherwise it is cut just before the comma in front of the
                // first "u", so "A;..,u1.png;..,u2.png;.." becomes "A;..". The count label resets
                // to 0, and nothing happens when there are no uploads.
                int index = controller.getScreen().getPartitionModel().getCoolBackgroundContent().indexOf("u");
                if (index != -1) {
                    if (index == 0) {
                        controller.getScreen().getPartitionModel().setCoolBackgroundContent("");
                    } else {
                        String newContent = controller.getScreen().getPartitionModel().
                                getCoolBackgroundContent().substring(0, index - 1);
                        controller.getScreen().getPartitionModel().setCoolBackgroundContent(newContent);
                    }
                    coolBackgroundCountText.setText("0");
                    if (controller.getScreen().getPartitionModel().getCoolBackgroundContent().isEmpty()) {
                        controller.getScreen().getPartitionModel().setCoolBackgroundFlag(false);
                    } else {
                        controller.getScreen().getPartitionModel().setCoolBackgroundFlag(true);
                    }
                    controller.getScreen().setStartCol(513);
                }
                break;
        }
    }

    /**
     * A border of the given size fits when twice the size is strictly less than both the area's
     * width and its height. Type-0 partitions are measured against the whole program. For example,
     * size 8 in a 16 × 32 area fails because 16 is not less than 16.
     */
    private boolean fitsInCanvas(int size) {
        int areaWidth = controller.getSelected().getPartitionModel().getWidth();
        int areaHeight = controller.getSelected().getPartitionModel().getHeight();

        if (controller.getSelected().getPartitionModel().getPartitionType() == 0) {
            areaWidth = controller.getScreen().getProgram().getWidth();
            areaHeight = controller.getScreen().getProgram().getHeight();
        }

        size *= 2;
        return size < areaWidth && size < areaHeight;
    }
}
