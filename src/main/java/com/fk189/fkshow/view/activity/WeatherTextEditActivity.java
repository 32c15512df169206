/*
 * Shows the editor for the selected text partition and lets its text be filled from a weather
 * query. onCreateView binds the views, sets up the pickers and registers the listeners once.
 * refreshAll then copies the partition's text model into the controls. Clicks, the font and size
 * menus, the colour picker callbacks and the text watcher write edits back into the model and set
 * changeType. suppressUpdates is raised while refreshAll fills the views, so those writes are
 * skipped during a refresh. A city query runs in a WeatherQueryTask, and its result comes back
 * through weatherHandler into textInput, which the text watcher then stores as the partition text.
 */
package com.fk189.fkshow.view.activity;

import app.display.TextDrawable;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import listener.ColorPickListener;
import app.picker.ListItem;
import app.picker.MenuPopup;
import app.util.ActivityUtils;
import app.util.LocaleHelper;
import dialog.WaitDialog;

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;

import java.util.List;
import java.util.Locale;

public class WeatherTextEditActivity extends BaseEffectFragment implements ColorPickListener {

    // 分区和文本输入
    private RelativeLayout inputContainer;
    /**
     * Holds the partition text. Edits reach the model only through textWatcher.
     */
    private EditText textInput;
    /**
     * Toggles inputContainer between collapsedHeight and MATCH_PARENT, and swaps its own icon to
     * match.
     */
    private ImageView expandButton;
    /**
     * Height of inputContainer as given by the layout, captured in initHooks before any listener
     * resizes the container. Both the expand toggle and the keyboard layout listener restore the
     * container to this value.
     */
    private int collapsedHeight;
    /**
     * True while inputContainer is meant to sit at collapsedHeight and false while it is meant to
     * fill its parent. The global layout listener reads it to decide which height to restore once
     * the touch point is visible again.
     */
    private boolean expanded = true;
    /**
     * Last touch position inside textInput, in that view's own coordinates. The global layout
     * listener adds the container's screen top to it to test whether the touched spot is still
     * inside the visible window frame.
     */
    private Point touchPoint = new Point();

    // 天气查询
    private LinearLayout weatherLayout;
    /**
     * City name sent to the weather query. refreshAll clears it on every refresh.
     */
    private EditText cityInput;
    private LinearLayout queryButton;

    // 分区设置
    private ImageView boldButton;
    private ImageView italicButton;
    private ImageView underlineButton;
    private TextView fontNameView;
    private LinearLayout fontNameLayout;
    private TextView fontSizeView;
    private LinearLayout fontSizeLayout;
    private TextView colorPreview;
    private LinearLayout colorPickerLayout;
    private LinearLayout colorEffectLayout2;
    private LinearLayout fontColorLayout;
    private TextView strokeColorView;
    private LinearLayout strokeColorLayout;
    private TextView partitionColorView;
    private LinearLayout partitionColorLayout;
    private ImageView alignLeftButton;
    private ImageView alignCenterButton;
    private ImageView alignRightButton;
    private ImageView alignTopButton;
    private ImageView alignMiddleButton;
    private ImageView alignBottomButton;
    private ImageView lineIntervalMinusButton;
    private ImageView lineIntervalPlusButton;
    private TextView lineIntervalView;
    private TextView mirrorView;

    /**
     * Fonts offered by fontPicker, in the same order as its items, so a menu position is also an
     * index into this list.
     */
    private List<FontModel> fontModels;
    /**
     * The selected partition cast to TextDrawable in refreshAll. Every handler reads and writes
     * its text model, so handlers assume refreshAll has already run.
     */
    private TextDrawable partitionEditor;

    /**
     * Popup listing fontModels by name. It is filled once in initFontPicker.
     */
    MenuPopup fontPicker = null;
    /**
     * Popup listing font sizes 5 to 300. It is filled once in initSizePicker.
     */
    MenuPopup sizePicker = null;

    FkShowApp app = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Lets the base class prepare its own state before rootView is checked.
        super.onCreateView(inflater, container, savedInstanceState);

        // Views are bound and listeners registered only on the first call. Later calls reuse the
        // same rootView, so listeners are not added twice.
        if (rootView == null) {
            app = (FkShowApp) activity.getApplication();
            rootView = inflater.inflate(R.layout.fragment_edit_weather, container, false);
            bindAllViews();
            initHooks();
            registerAllListeners();
        } else {
            // A reused rootView may still be attached to the container from an earlier call. An
            // Android view can have only one parent, so it is detached here before being returned.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // refreshAll returns immediately unless this flag is true, so it is set right before the
        // call.
        suppressListeners = true;
        refreshAll();
        return rootView;
    }

    @Override
    public void refreshAll() {
        // Runs only while suppressListeners is true.
        if (!suppressListeners) {
            return;
        }
        // Only partitions of type 2 are shown here. For any other type the views are left as they
        // are.
        if (controller.getSelected().getPartitionModel().getPartitionType() != 2) {
            return;
        }

        // Raised so that the setText and picker updates below do not pass through textWatcher or
        // the colour handlers back into the model. It is lowered again at the end.
        suppressUpdates = true;
        super.refreshAll();

        cityInput.setText("");

        // The selected partition is cast to TextDrawable, so the selection must be one for this
        // refresh to succeed.
        partitionEditor = (TextDrawable) controller.getSelected();

        // A partition that is still marked ready, or that has null or empty text, gets its
        // partition name as text. It is then marked not ready, so later refreshes keep what the
        // user typed.
        if (partitionEditor.isReady() || (partitionEditor.getTextModel().getText() == null) || (partitionEditor.getTextModel().getText().isEmpty())) {
            partitionEditor.getTextModel().setText(partitionEditor.getTextModel().getPartitionName());
            textInput.setText(partitionEditor.getTextModel().getPartitionName());
            changeType = 3;
            partitionEditor.setReady(false);
        } else {
            textInput.setText(partitionEditor.getTextModel().getText());
        }

        fontNameView.setText(partitionEditor.getFont().getFontName());
        // Reapplies the typeface for the stored font, so the drawable matches the font name shown
        // above.
        partitionEditor.setTypeface(app.getTypeface(activity, partitionEditor.getFont()));
        fontSizeView.setText(partitionEditor.getTextModel().getFontSize() + "");

        updateColorViews();
        // Toggle buttons below follow one convention: a red filter (0xFFFF0000) means the option
        // is on and a white filter means it is off.
        partitionColorView.setBackgroundColor(partitionEditor.getTextModel().getPartitionColorRGB());

        if (partitionEditor.getTextModel().getFontBold() == true) {
            boldButton.setColorFilter(0xFFFF0000);
        } else {
            boldButton.setColorFilter(0xFFFFFFFF);
        }

        if (partitionEditor.getTextModel().getFontItalic() == true) {
            italicButton.setColorFilter(0xFFFF0000);
        } else {
            italicButton.setColorFilter(0xFFFFFFFF);
        }

        if (partitionEditor.getTextModel().getFontUnderline() == true) {
            underlineButton.setColorFilter(0xFFFF0000);
        } else {
            underlineButton.setColorFilter(0xFFFFFFFF);
        }

        this.updateHorizontalAlign(partitionEditor.getTextModel().getFontPositionX());
        this.updateVerticalAlign(partitionEditor.getTextModel().getFontPositionY());

        if (partitionEditor.getTextModel().getMirrorFlag()) {
            mirrorView.setTextColor(0xFFFF0000);
        } else {
            mirrorView.setTextColor(0xFFFFFFFF);
        }

        this.updateLineIntervalLabel();

        // The stroke swatch is reset to empty text on black first. Then either the stroke colour
        // or the "none" label is shown, depending on the stroke flag.
        strokeColorView.setText("");
        strokeColorView.setBackgroundColor(0xFF000000);
        if (partitionEditor.getTextModel().getStrokeFlag()) {
            strokeColorView.setBackgroundColor(partitionEditor.getTextModel().getStrokeColorRGB());
        } else {
            strokeColorView.setText(R.string.common_none);
        }

        // From here on, view changes made by the user are written back to the model.
        suppressUpdates = false;
    }

    @Override
    protected void bindAllViews() {
        super.bindAllViews();

        textInput = (EditText) rootView.findViewById(R.id.edit_weather_content);
        expandButton = (ImageView) rootView.findViewById(R.id.btn_edit_expand);
        inputContainer = (RelativeLayout) rootView.findViewById(R.id.edit_weather_container);
        queryButton = (LinearLayout) rootView.findViewById(R.id.btn_edit_refresh);
        weatherLayout = (LinearLayout) rootView.findViewById(R.id.edit_weather_layout);
        cityInput = (EditText) rootView.findViewById(R.id.edit_weather_city_name);
        boldButton = (ImageView) rootView.findViewById(R.id.btn_edit_bold);
        italicButton = (ImageView) rootView.findViewById(R.id.btn_edit_italic);
        underlineButton = (ImageView) rootView.findViewById(R.id.btn_edit_underline);
        alignLeftButton = (ImageView) rootView.findViewById(R.id.btn_edit_align_left);
        alignCenterButton = (ImageView) rootView.findViewById(R.id.btn_edit_align_center);
        alignRightButton = (ImageView) rootView.findViewById(R.id.btn_edit_align_right);
        mirrorView = (TextView) rootView.findViewById(R.id.btn_edit_mirror);
        fontNameView = (TextView) rootView.findViewById(R.id.edit_font_name);
        fontNameLayout = (LinearLayout) rootView.findViewById(R.id.edit_font_name_layout);
        fontSizeView = (TextView) rootView.findViewById(R.id.edit_font_size);
        fontSizeLayout = (LinearLayout) rootView.findViewById(R.id.edit_font_size_layout);
        colorPreview = (TextView) rootView.findViewById(R.id.edit_color_preview);
        colorPickerLayout = (LinearLayout) rootView.findViewById(R.id.edit_color_picker_layout);
        colorEffectLayout2 = (LinearLayout) rootView.findViewById(R.id.effect_color_layout);
        fontColorLayout = (LinearLayout) rootView.findViewById(R.id.edit_font_color_layout);
        partitionColorView = (TextView) rootView.findViewById(R.id.edit_partition_color_view);
        partitionColorLayout = (LinearLayout) rootView.findViewById(R.id.edit_partition_color_layout);
        alignTopButton = (ImageView) rootView.findViewById(R.id.btn_edit_align_top);
        alignMiddleButton = (ImageView) rootView.findViewById(R.id.btn_edit_align_middle);
        alignBottomButton = (ImageView) rootView.findViewById(R.id.btn_edit_align_bottom);
        lineIntervalMinusButton = (ImageView) rootView.findViewById(R.id.btn_edit_line_interval_minus);
        lineIntervalPlusButton = (ImageView) rootView.findViewById(R.id.btn_edit_line_interval_plus);
        lineIntervalView = (TextView) rootView.findViewById(R.id.edit_line_interval_label);
        strokeColorView = (TextView) rootView.findViewById(R.id.edit_edge_color_view);
        strokeColorLayout = (LinearLayout) rootView.findViewById(R.id.edit_edge_color_layout);
    }

    @Override
    protected void initHooks() {
        super.initHooks();

        // Read before any listener changes the layout params, so this is the height given by the
        // layout file.
        collapsedHeight = inputContainer.getLayoutParams().height;

        // The weather query area is shown only when the locale's country is CN or TW. Its prompts
        // and messages come in those two scripts only.
        String currentCountry = LocaleHelper.getInstance().getLocale().getCountry();
        if (currentCountry.equals("CN") || currentCountry.equals("TW")) {
            weatherLayout.setVisibility(View.VISIBLE);
        } else {
            weatherLayout.setVisibility(View.GONE);
        }

        // Both popups are built once per rootView, because initHooks runs only on the first
        // onCreateView.
        initFontPicker();
        initSizePicker();
    }

    @Override
    protected void registerAllListeners() {
        super.registerAllListeners();

        // The watcher is added once. Text set while suppressUpdates is true is ignored by it.
        textInput.addTextChangedListener(textWatcher);

        textInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                touchPoint.x = (int) event.getX();
                touchPoint.y = (int) event.getY();
                return false;
            }
        });
        // Resizes the input container when the window's visible frame changes, for example when
        // the soft keyboard opens. It does nothing unless textInput has focus.
        inputContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (!textInput.isFocused()) {
                    return;
                }
                Rect r = new Rect();
                // r receives the window area that is currently visible, in screen coordinates.
                inputContainer.getWindowVisibleDisplayFrame(r);

                int[] cids = new int[2];
                // cids[1] is the container's top edge on screen. The touch point is relative to
                // the container, so the two are added for the contains test.
                inputContainer.getLocationOnScreen(cids);

                // The touched spot is hidden, so the container is shrunk to end at the visible
                // bottom. For example, with r.bottom 1200 and a container top of 300, the new
                // height is 900. Heights under 50 are ignored.
                if (!r.contains(touchPoint.x, touchPoint.y + cids[1])) {
                    int newHeight = r.bottom - cids[1];

                    if (newHeight < 50) {
                        return;
                    }
                    if (newHeight != inputContainer.getLayoutParams().height) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                newHeight);
                        inputContainer.setLayoutParams(params);
                    } else {
                        // The height already matches, so the text is scrolled instead, to keep the
                        // touched area in view.
                        textInput.setScrollY(newHeight);
                    }
                } else {
                    // The touched spot is visible again, so the height chosen by the expand toggle
                    // is restored.
                    if (expanded) {
                        if (inputContainer.getLayoutParams().height != collapsedHeight) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    collapsedHeight);
                            inputContainer.setLayoutParams(params);
                        }
                    }
                    if (!expanded) {
                        if (inputContainer.getLayoutParams().height != LinearLayout.LayoutParams.MATCH_PARENT) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);
                            inputContainer.setLayoutParams(params);
                        }
                    }
                }
            }
        });

        // Every control sends its clicks to this fragment's onClick, which dispatches on the view
        // id.
        boldButton.setOnClickListener(this);
        italicButton.setOnClickListener(this);
        underlineButton.setOnClickListener(this);
        alignLeftButton.setOnClickListener(this);
        alignCenterButton.setOnClickListener(this);
        alignRightButton.setOnClickListener(this);
        alignTopButton.setOnClickListener(this);
        alignMiddleButton.setOnClickListener(this);
        alignBottomButton.setOnClickListener(this);
        lineIntervalMinusButton.setOnClickListener(this);
        lineIntervalPlusButton.setOnClickListener(this);
        mirrorView.setOnClickListener(this);
        fontNameLayout.setOnClickListener(this);
        fontSizeLayout.setOnClickListener(this);
        fontColorLayout.setOnClickListener(this);
        partitionColorLayout.setOnClickListener(this);
        queryButton.setOnClickListener(this);
        expandButton.setOnClickListener(this);
        strokeColorLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class gets every click first, and this method then handles the ids it knows.
        // Ids not listed here fall through the switch untouched.
        super.onClick(v);

        int id = v.getId();

        // The current alignment is read once, so each alignment case can skip the update when its
        // value is already set.
        byte x = partitionEditor.getTextModel().getFontPositionX();
        byte y = partitionEditor.getTextModel().getFontPositionY();

        switch (id) {
            case R.id.btn_edit_bold: {
                if (partitionEditor.getTextModel().getFontBold()) {
                    partitionEditor.getTextModel().setFontBold(false);
                    boldButton.setColorFilter(0xFFFFFFFF);
                } else {
                    partitionEditor.getTextModel().setFontBold(true);
                    boldButton.setColorFilter(0xFFFF0000);
                }
                // Each style toggle flips the model flag and the button tint together, and sets
                // changeType to 3.
                changeType = 3;
                break;
            }
            case R.id.btn_edit_italic: {
                if (partitionEditor.getTextModel().getFontItalic()) {
                    partitionEditor.getTextModel().setFontItalic(false);
                    italicButton.setColorFilter(0xFFFFFFFF);
                } else {
                    partitionEditor.getTextModel().setFontItalic(true);
                    italicButton.setColorFilter(0xFFFF0000);

                }
                changeType = 3;
                break;
            }
            case R.id.btn_edit_underline: {
                if (partitionEditor.getTextModel().getFontUnderline()) {
                    partitionEditor.getTextModel().setFontUnderline(false);
                    underlineButton.setColorFilter(0xFFFFFFFF);
                } else {
                    partitionEditor.getTextModel().setFontUnderline(true);
                    underlineButton.setColorFilter(0xFFFF0000);

                }
                changeType = 3;
                break;
            }
            case R.id.btn_edit_align_left: {
                // Horizontal position values are 0, 1 and 2, matching updateHorizontalAlign.
                // Choosing the value that is already set changes nothing and leaves changeType
                // alone.
                if (x != 0) {
                    partitionEditor.getTextModel().setFontPositionX((byte) 0);
                    this.updateHorizontalAlign((byte) 0);
                    changeType = 3;
                }

                break;
            }
            case R.id.btn_edit_align_center: {
                if (x != 1) {
                    partitionEditor.getTextModel().setFontPositionX((byte) 1);
                    this.updateHorizontalAlign((byte) 1);
                    changeType = 3;
                }
                break;
            }
            case R.id.btn_edit_align_right: {
                if (x != 2) {
                    partitionEditor.getTextModel().setFontPositionX((byte) 2);
                    this.updateHorizontalAlign((byte) 2);
                    changeType = 3;
                }
                break;
            }
            case R.id.btn_edit_align_top: {
                int index = partitionEditor.getTextModel().getInEffectsIndex();
                if ((index == 4) || (index == 5)) {    // 进入效果为4或5时不改变垂直对齐
                    return;
                }
                if (y != 0) {
                    partitionEditor.getTextModel().setFontPositionY((byte) 0);
                    this.updateVerticalAlign((byte) 0);
                    changeType = 3;
                }
                break;
            }
            case R.id.btn_edit_align_middle: {
                int index = partitionEditor.getTextModel().getInEffectsIndex();
                if ((index == 4) || (index == 5)) { // 进入效果为4或5时不改变垂直对齐
                    return;
                }
                if (y != 1) {
                    partitionEditor.getTextModel().setFontPositionY((byte) 1);
                    this.updateVerticalAlign((byte) 1);
                    changeType = 3;
                }
                break;
            }
            case R.id.btn_edit_align_bottom: {
                int index = partitionEditor.getTextModel().getInEffectsIndex();
                if ((index == 4) || (index == 5)) {    // 进入效果为4或5时不改变垂直对齐
                    return;
                }
                if (y != 2) {
                    partitionEditor.getTextModel().setFontPositionY((byte) 2);
                    this.updateVerticalAlign((byte) 2);
                    this.changeType = 3;
                }
                break;
            }
            case R.id.btn_edit_line_interval_minus: {
                // The model change happens inside decreaseLineInterval only when the result stays
                // in range. The label is refreshed either way.
                decreaseLineInterval();
                updateLineIntervalLabel();
                break;
            }
            case R.id.btn_edit_line_interval_plus: {
                increaseLineInterval();
                updateLineIntervalLabel();
                break;
            }
            case R.id.btn_edit_mirror: {
                if (partitionEditor.getTextModel().getMirrorFlag()) {
                    partitionEditor.getTextModel().setMirrorFlag(false);
                    mirrorView.setTextColor(0xFFFFFFFF);
                } else {
                    partitionEditor.getTextModel().setMirrorFlag(true);
                    mirrorView.setTextColor(0xFFFF0000);
                }
                changeType = 3;
                break;
            }
            case R.id.edit_font_name_layout: {
                // The chosen font is handled later in fontSelectListener, not here.
                fontPicker.showBelow(fontNameView);
                break;
            }
            case R.id.edit_font_size_layout: {
                sizePicker.showBelow(fontSizeView);
                break;
            }
            case R.id.edit_font_color_layout: {
                // The effect option is offered unless the text model's colour type is 1. The
                // in-effect and transparent options appear only when the gray level is non-zero.
                // Index 4 ties this picker to the font colour cases in getColorForIndex and
                // onColorChanged.
                boolean showEffect = (partitionEditor.getTextModel().getColorType() == 1) ? false : true;
                boolean showInEffect = false;
                boolean showTransparent = false;
                if (partitionEditor.getTextModel().getGrayLevel() != 0) {
                    showInEffect = true;
                    showTransparent = true;
                }
                // Font colour is picked under index 4. The handlers route that index to
                // applyFontColor.
                this.showColorPicker(4, showEffect, false, showInEffect, showTransparent, false);
                break;
            }
            case R.id.edit_partition_color_layout: {
                boolean showInEffect = false;
                boolean showTransparent = false;
                if (partitionEditor.getTextModel().getGrayLevel() != 0) {
                    showInEffect = true;
                    showTransparent = true;
                }
                // Partition background colour is picked under index 2, which is routed to
                // applyPartitionColor.
                this.showColorPicker(2, false, false, showInEffect, showTransparent, true);
                break;
            }
            case R.id.edit_edge_color_layout: {
                boolean showInEffect = false;
                boolean showTransparent = false;
                if (partitionEditor.getTextModel().getGrayLevel() != 0) {
                    showInEffect = true;
                    showTransparent = true;
                }
                // Stroke colour is picked under index 21, which is routed to applyStrokeColor.
                this.showColorPicker(21, true, false, showInEffect, showTransparent, true);
                break;
            }
            case R.id.btn_edit_refresh: {
                // An empty or blank city name moves focus to the city field and shows a prompt,
                // and no query is started.
                if (cityInput.getText().toString().trim().equals("")) {
                    cityInput.setFocusable(true);
                    cityInput.setFocusableInTouchMode(true);
                    cityInput.requestFocus();
                    cityInput.requestFocusFromTouch();

                    if (LocaleHelper.getInstance().getLocale().getCountry().equals("CN")) {
                        ActivityUtils.showLongToast(activity, "请输入城市名称。");
                    } else {
                        ActivityUtils.showLongToast(activity, "請輸入都市名稱。");
                    }
                    return;
                }

                // A new task is created for each query, since an AsyncTask instance can be
                // executed only once.
                new WeatherQueryTask().execute();
                break;
            }
            case R.id.btn_edit_expand: {
                // The toggle acts only at the two known heights. If the keyboard listener has set
                // some other height, a click does nothing.
                if (inputContainer.getLayoutParams().height == LinearLayout.LayoutParams.MATCH_PARENT) {
                    expandButton.setImageResource(R.drawable.expand_down);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            collapsedHeight);
                    inputContainer.setLayoutParams(params);
                    expanded = true;
                } else if (inputContainer.getLayoutParams().height == collapsedHeight) {
                    expandButton.setImageResource(R.drawable.expand_up);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    inputContainer.setLayoutParams(params);
                    expanded = false;
                }
                break;
            }
        }
    }

    @Override
    public void onColorChanged(int index, int color) {
        // The colour index chosen when the picker was opened selects which model colour is
        // updated. Other indices are left to the base class.
        super.onColorChanged(index, color);
        switch (index) {
            case 4: {
                applyFontColor(color);
                break;
            }
            case 2: {
                applyPartitionColor(color);
                break;
            }
            case 21: {
                applyStrokeColor(color);
                break;
            }
        }
    }

    @Override
    public int getColorForIndex(int index) {
        // Starts from the base class value, so any index not handled below keeps that value.
        int firstColor = super.getColorForIndex(index);
        switch (index) {
            case 4: {
                firstColor = partitionEditor.getTextModel().getFontColorRGB();
                // Font colours 2, 3 and 7 are handled specially elsewhere in this class, so the
                // picker opens on red instead of one of them.
                if ((firstColor == 3) || (firstColor == 7) || (firstColor == 2)) {
                    firstColor = Color.RED;
                }
                break;
            }
            case 2: {
                firstColor = partitionEditor.getTextModel().getPartitionColorRGB();
                break;
            }
            case 21: {
                firstColor = partitionEditor.getTextModel().getStrokeColorRGB();
                break;
            }
        }
        return firstColor;
    }

    public void showWeatherResult(String result) {
        // Null covers the case where the task hit an exception and sent an empty message. Null and
        // empty both show the failure toast and leave the text unchanged.
        if ((result == null) || (result.equals(""))) {
            if (LocaleHelper.getInstance().getLocale().getCountry().equals("CN")) {
                ActivityUtils.showLongToast(activity, "天气信息取得失败，可能没有链接到互联网，或者输入了不存在的城市名称，或者服务器暂时不提供信息。");
            } else {
                ActivityUtils.showLongToast(activity, "天氣資訊取得失敗，可能沒有連結到互聯網，或者輸入了不存在的都市名稱，或者服務器暫時不提供資訊。");
            }
        } else {
            // Setting the text triggers textWatcher, which stores the result as the partition
            // text.
            textInput.setText(result);
        }
    }

    @Override
    protected void onColorEffectSelected() {
        // 取消描边
        partitionEditor.getTextModel().setStrokeFlag(false);
        strokeColorView.setBackgroundColor(0xFF000000);
        strokeColorView.setText(R.string.common_none);
    }

    private void initFontPicker() {
        fontPicker = new MenuPopup(activity);
        fontPicker.setListener(fontSelectListener);
        // Items are added in list order, so menu position i maps to fontModels.get(i).
        fontModels = app.getDownloadedFonts();

        for (FontModel fontModel : fontModels) {
            fontPicker.addItem(new ListItem(activity, fontModel.getFontName()));
        }
    }

    private void initSizePicker() {
        sizePicker = new MenuPopup(activity);
        sizePicker.setListener(sizeSelectListener);
        // Adds 296 items, so position 0 is size 5 and position 295 is size 300. sizeSelectListener
        // parses the item text rather than using the position.
        for (int size = 5; size <= 300; size++) {
            sizePicker.addItem(new ListItem(activity, size + ""));
        }
    }

    private void applyFontColor(int newColor) {
        // Skipped while refreshAll is filling the views.
        if (suppressUpdates == true) {
            return;
        }

        // Colour 2 is replaced by 3 when the partition's colour type is 2, or by 7 when it is 4.
        // For any other colour type it stays 2.
        if (newColor == 2) {
            byte colorType = controller.getSelected().getPartitionModel().getColorType();
            if (colorType == 2) {
                newColor = 3;
            } else if (colorType == 4) {
                newColor = 7;
            }
        }

        // A change of font colour clears the colour effect content and number and sets changeType
        // to 32. The next block ORs in 3, giving 35 (32 | 3).
        if (newColor != partitionEditor.getTextModel().getFontColorRGB()) {
            partitionEditor.getTextModel().setColorEffectContent("");
            partitionEditor.getTextModel().setColorEffectNumber(0);
            changeType = 32;
            clearColorEffect();
        }

        // Colours 3 and 7 are always written back, even when unchanged. Any other colour is
        // written only when it differs from the stored one.
        if ((newColor == 3) || (newColor == 7)) {
            partitionEditor.getTextModel().setFontColorRGB(newColor);
            changeType |= 3;
        } else if (newColor != partitionEditor.getTextModel().getFontColorRGB()) {
            partitionEditor.getTextModel().setFontColorRGB(newColor);
            changeType |= 3;
        }

        // Switches between the swatch and the two alternative layouts according to the stored
        // colour.
        updateColorViews();
    }

    private void applyPartitionColor(int newColor) {
        if (suppressUpdates == true) {
            return;
        }

        // The swatch is updated even when the colour is unchanged. The model, the colour effect
        // and changeType change only on a real difference.
        partitionColorView.setBackgroundColor(newColor);

        if (newColor != partitionEditor.getTextModel().getPartitionColorRGB()) {
            partitionEditor.getTextModel().setPartitionColorRGB(newColor);
            partitionEditor.getTextModel().setColorEffectContent("");
            partitionEditor.getTextModel().setColorEffectNumber(0);
            clearColorEffect();
            changeType = 35;
        }
    }

    private void applyStrokeColor(int newColor) {
        if (suppressUpdates == true) {
            return;
        }
        // The swatch starts from black with no text, and the branches below then fill it in.
        strokeColorView.setBackgroundColor(0xFF000000);
        strokeColorView.setText("");

        // Colour 2 turns the stroke off and shows the "none" label. Its stored stroke colour is
        // left as it was.
        if (newColor == 2) {
            partitionEditor.getTextModel().setStrokeFlag(false);
            strokeColorView.setText(R.string.common_none);

            changeType = 3;
        } else {
            strokeColorView.setBackgroundColor(newColor);
            // Turning the stroke on, or changing its colour, also clears the colour effect and
            // sets changeType to 35.
            if (partitionEditor.getTextModel().getStrokeFlag() == false) {
                partitionEditor.getTextModel().setStrokeFlag(true);
                partitionEditor.getTextModel().setStrokeColorRGB(newColor);
                partitionEditor.getTextModel().setColorEffectContent("");
                partitionEditor.getTextModel().setColorEffectNumber(0);
                clearColorEffect();

                this.changeType = 35;
            } else if (newColor != partitionEditor.getTextModel().getStrokeColorRGB()) {
                partitionEditor.getTextModel().setStrokeColorRGB(newColor);
                partitionEditor.getTextModel().setColorEffectContent("");
                partitionEditor.getTextModel().setColorEffectNumber(0);
                clearColorEffect();

                changeType = 35;
            }
        }
    }

    private void updateColorViews() {
        // Font colour 3 shows colorPickerLayout and 7 shows colorEffectLayout2. Any other value is
        // drawn as a plain colour in colorPreview.
        if (partitionEditor.getTextModel().getFontColorRGB() == 3) {
            colorPreview.setVisibility(View.GONE);
            colorPickerLayout.setVisibility(View.VISIBLE);
            colorEffectLayout2.setVisibility(View.GONE);
        } else if (partitionEditor.getTextModel().getFontColorRGB() == 7) {
            colorPreview.setVisibility(View.GONE);
            colorPickerLayout.setVisibility(View.GONE);
            colorEffectLayout2.setVisibility(View.VISIBLE);
        } else {
            colorPreview.setBackgroundColor(partitionEditor.getTextModel().getFontColorRGB());
            colorPreview.setVisibility(View.VISIBLE);
            colorPickerLayout.setVisibility(View.GONE);
            colorEffectLayout2.setVisibility(View.GONE);
        }
    }

    private void updateHorizontalAlign(byte x) {
        // All three buttons are reset to white first, so exactly one is red for values 0 to 2 and
        // none is red for any other value.
        alignLeftButton.setColorFilter(0xFFFFFFFF);
        alignCenterButton.setColorFilter(0xFFFFFFFF);
        alignRightButton.setColorFilter(0xFFFFFFFF);

        switch (x) {
            case 0:
                alignLeftButton.setColorFilter(0xFFFF0000);
                break;
            case 1:
                alignCenterButton.setColorFilter(0xFFFF0000);
                break;
            case 2:
                alignRightButton.setColorFilter(0xFFFF0000);
                break;
        }
    }

    private void updateVerticalAlign(byte y) {
        // Same scheme as updateHorizontalAlign: values 0, 1 and 2 light top, middle and bottom.
        alignTopButton.setColorFilter(0xFFFFFFFF);
        alignMiddleButton.setColorFilter(0xFFFFFFFF);
        alignBottomButton.setColorFilter(0xFFFFFFFF);

        switch (y) {
            case 0:
                alignTopButton.setColorFilter(0xFFFF0000);
                break;
            case 1:
                alignMiddleButton.setColorFilter(0xFFFF0000);
                break;
            case 2:
                alignBottomButton.setColorFilter(0xFFFF0000);
                break;
        }
    }

    private void decreaseLineInterval() {
        // The lower limit is 0. At 0 the decrease is ignored and changeType stays as it was.
        int lineInterval = partitionEditor.getTextModel().getLineInterval() - 1;
        if (lineInterval >= 0) {
            partitionEditor.getTextModel().setLineInterval(lineInterval);
            changeType = 3;
        }
    }

    private void increaseLineInterval() {
        // The upper limit is 100. At 100 the increase is ignored.
        int lineInterval = partitionEditor.getTextModel().getLineInterval() + 1;
        if (lineInterval <= 100) {
            partitionEditor.getTextModel().setLineInterval(lineInterval);
            this.changeType = 3;
        }
    }

    private void updateLineIntervalLabel() {
        // Locale.US keeps the number in ASCII digits whatever the app locale is. The null check
        // guards calls made before bindAllViews has run.
        String strFormat = getString(R.string.edit_weather_lineinterval_text);
        if (lineIntervalView != null) {
            lineIntervalView.setText(String.format(Locale.US, strFormat, partitionEditor.getTextModel().getLineInterval()));
        }
    }

    /**
     * Only afterTextChanged does any work. The other two callbacks just return.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            if (suppressUpdates == true) {
                return;
            }
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (suppressUpdates == true) {
                return;
            }
        }

        public void afterTextChanged(final Editable s) {
            if (suppressUpdates == true) {
                return;
            }
            // Ignores text events while the fragment is detached or before refreshAll has set
            // partitionEditor.
            if (isAdded() == false) {
                return;
            }
            if (partitionEditor == null) {
                return;
            }

            // Non-breaking spaces are turned into plain spaces before the comparison, so text that
            // differs only in those characters is not treated as a change.
            String tagString = s.toString().replace("\u00A0", " ");
            if (tagString.equals(partitionEditor.getTextModel().getText())) {
                return;
            }
            // Raised while the model is written, so nothing reacting to the change writes back
            // through this class.
            suppressUpdates = true;

            // Clearing the field stores the partition name as the text, but the field itself stays
            // empty.
            if (tagString.equals("")) {
                partitionEditor.getTextModel().setText(partitionEditor.getTextModel().getPartitionName());
            } else {
                partitionEditor.getTextModel().setText(tagString);
            }
            suppressUpdates = false;
            changeType = 3;
        }
    };

    /**
     * Runs the weather query off the main thread and shows a non-cancelable wait dialog meanwhile.
     * The text is handed to weatherHandler rather than returned, so onPostExecute only closes the
     * dialog.
     */
    private class WeatherQueryTask extends AsyncTask<Integer, Void, Integer> {
        private WaitDialog progressDialog = null;

        public WeatherQueryTask() {
        }

        private String queryWeather() {
            // Reads the city field again at run time, from the background thread.
            return fetchWeatherText(cityInput.getText().toString().trim());
        }

        private void showProgress() {
            // The dialog is built on first show and reused until hideProgress drops it.
            if (progressDialog == null) {
                progressDialog = new WaitDialog(activity);
                progressDialog.setCancelable(false);

                if (LocaleHelper.getInstance().getLocale().getCountry().equals("CN")) {
                    progressDialog.setMessage("天气信息取得中... ...");
                } else {
                    progressDialog.setMessage("天氣資訊取得中... ...");
                }
            }
            progressDialog.show();
        }

        private void hideProgress() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        /**
         * Called from doInBackground. On success the result goes in msg.obj. On any exception an
         * empty message is sent, so obj is null and showWeatherResult reports failure. The return
         * value is always null.
         */
        protected Integer runQuery(Integer... params) {
            try {
                String message = queryWeather();
                Message msg = new Message();
                msg.what = 1;
                msg.obj = message;
                weatherHandler.sendMessage(msg);
            } catch (Exception ex) {
                {
                    ex.printStackTrace();
                    weatherHandler.sendEmptyMessage(1);
                }
            }

            return null;
        }

        protected void onQueryDone(Integer code) {
            hideProgress();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return runQuery(params);
        }

        @Override
        protected void onCancelled() {
            hideProgress();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer code) {
            // Only closes the dialog. The text itself arrives through weatherHandler.
            onQueryDone(code);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

    }

    private MenuPopup.OnMenuItemClickListener fontSelectListener = new MenuPopup.OnMenuItemClickListener() {

        @Override
        public void onMenuItemClick(ListItem item, int position) {
            // Ignored during refreshAll. The name label is then updated before the model check, so
            // it always shows the clicked item.
            if (suppressUpdates == true) {
                return;
            }
            fontNameView.setText(item.text);

            // The position indexes fontModels, which shares its order with the menu items.
            FontModel fontModel = fontModels.get(position);
            if (fontModel.getFontID().equals(partitionEditor.getTextModel().getFontID())) {
                return;
            }

            partitionEditor.getTextModel().setFontID(fontModel.getFontID());
            // The font ID, the font and the typeface are set together, so the model and the
            // drawing stay consistent.
            partitionEditor.setFont(fontModel);
            partitionEditor.setTypeface(app.getTypeface(activity, fontModel));
            changeType = 3;
        }
    };

    private MenuPopup.OnMenuItemClickListener sizeSelectListener = new MenuPopup.OnMenuItemClickListener() {

        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if (suppressUpdates == true) {
                return;
            }
            fontSizeView.setText(item.text);

            // Item text is always a decimal from initSizePicker, so parseInt gets a valid number.
            // Choosing the current size changes nothing in the model.
            int newSize = Integer.parseInt(item.text.toString());
            if (newSize == partitionEditor.getTextModel().getFontSize()) {
                return;
            }

            partitionEditor.getTextModel().setFontSize(newSize);
            changeType = 3;
        }
    };

    /**
     * Receives the message from WeatherQueryTask and hands its obj to showWeatherResult. msg.what
     * is not checked.
     */
    private Handler weatherHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showWeatherResult((String) msg.obj);
        }

    };

}
