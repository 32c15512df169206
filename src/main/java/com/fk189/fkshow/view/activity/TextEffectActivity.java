/*
 * Edits the text subtitle of the selected display partition: its content, font, size, colours,
 * stroke, style toggles, alignment, spacing, vertical scale, orientation and loop flag. For
 * Chinese locales it can also fill the content from a weather lookup. onCreateView binds the
 * views, runs initHooks to build the font, size and scale pickers, registers the listeners, and
 * then calls refreshAll. refreshAll copies the selected SubtitleElement's EffectModel into the
 * widgets while suppressUpdates is held. Every listener and onClick branch writes back into that
 * same model and ORs bits into the inherited changeType, so the base class knows what to redraw.
 */
package com.fk189.fkshow.view.activity;

import listener.ColorPickListener;
import app.display.SubtitleElement;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.picker.ListItem;
import app.picker.MenuPopup;
import app.util.ActivityUtils;
import app.util.LocaleHelper;

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.EffectModel;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.view.user.SwitchView;

import dialog.WaitDialog;

import java.util.List;
import java.util.Locale;

/**
 * Fragment for the text partition. It is the ColorPickListener for the shared colour picker,
 * handling index 2 (background), 3 (font) and 21 (stroke) in both directions.
 */
public class TextEffectActivity extends BaseEffectFragment implements ColorPickListener {
    private EditText contentEdit;
    private ImageView expandButton;
    private RelativeLayout editContainer;
    private LinearLayout searchButton;
    private LinearLayout weatherContainer;
    private EditText cityEdit;
    private TextView fontNameView;
    private LinearLayout fontLayout;
    private TextView fontSizeView;
    private LinearLayout fontSizeLayout;
    private LinearLayout fontColorLayout;
    private TextView fontColorView;
    private LinearLayout presetColorLayoutA;
    private LinearLayout presetColorLayoutB;
    private LinearLayout partitionColorLayout;
    private TextView partitionColorView;
    private ImageView fontTypeButton;
    private TextView mirrorButton;
    private ImageView boldButton;
    private ImageView italicButton;
    private ImageView underlineButton;
    private ImageView alignLeftButton;
    private ImageView alignCenterButton;
    private ImageView alignRightButton;
    private TextView intervalView;
    private LinearLayout intervalLayout;
    private TextView scaleYView;
    private LinearLayout scaleYLayout;
    private ImageView orientationButton;
    private SwitchView loopSwitch;
    /**
     * Downloaded fonts in the order they were added to fontPicker. fontSelectListener relies on
     * the picker position being the index into this list.
     */
    private List fontModels;
    /**
     * Height of editContainer as inflated, captured in initHooks before any listener resizes it.
     * Both the layout listener and the expand button restore the container to this height.
     */
    private int defaultEditHeight;
    /**
     * Element selected in the controller, set by refreshAll. Every listener reads and writes its
     * getSubtitle() model, so none may run before the first refreshAll.
     */
    private SubtitleElement currentItem;
    private LinearLayout typeLayout;
    private LinearLayout strokeLayout;
    private TextView strokeColorView;
    /**
     * Last touch position inside contentEdit, in the view's own coordinates. The global layout
     * listener uses it to tell whether the tapped spot is now hidden by the soft keyboard.
     */
    private Point touchPoint = new Point();
    /**
     * True when editContainer should sit at defaultEditHeight, false when it should fill its
     * parent. The expand button flips it and the layout listener restores it.
     */
    private boolean editExpanded = true;
    /**
     * Set by the global layout listener from the visible window frame. The expand button refuses
     * to toggle while it is false.
     */
    private boolean keyboardHidden = true;
    private MenuPopup fontPicker = null;
    private MenuPopup sizePicker = null;
    private MenuPopup scaleYPicker = null;
    private MenuPopup intervalPicker = null;
    /**
     * Mirror of the model's font type (0 to 3). It decides whether the interval list has a leading
     * default entry, which shifts every position by one.
     */
    private int fontType = 0;
    private FkShowApp app = null;
    /**
     * True while the model's interval is -1, the default. Cycling the font type uses it to tell an
     * interval forced to 0 by the type switch from a 0 the user actually picked.
     */
    private boolean noInterval = true;
    /**
     * Uses the picked position to look up the FontModel. It only updates the model and typeface
     * when the font ID really changes, so picking the current font again marks nothing dirty.
     */
    private MenuPopup.OnMenuItemClickListener fontSelectListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if (suppressUpdates) {
                return;
            }
            fontNameView.setText(item.text);
            FontModel mModel = (FontModel) fontModels.get(position);
            if (!mModel.getFontID().equals(currentItem.getSubtitle().getFontID())) {
                currentItem.getSubtitle().setFontID(mModel.getFontID());
                currentItem.setFont(mModel);
                currentItem.setTypeface(app.getTypeface(activity, mModel));
                changeType = 1 | 2;
            }
        }
    };
    /**
     * The size list holds the numbers 5 to 300 as text, so the value is parsed from the item label
     * rather than taken from the position.
     */
    private MenuPopup.OnMenuItemClickListener sizeSelectListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if (suppressUpdates) {
                return;
            }
            fontSizeView.setText(item.text);
            int mValue = Integer.parseInt(item.text.toString());
            if (mValue != currentItem.getSubtitle().getFontSize()) {
                currentItem.getSubtitle().setFontSize(mValue);
                changeType = 1 | 2;
            }
        }
    };
    /**
     * Pushes typed content into the model. Non-breaking spaces are turned into plain spaces before
     * comparing, so text that differs only in them causes no update. Clearing the box stores the
     * partition name instead of an empty string.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable str) {
            if (suppressUpdates) {
                return;
            }
            if (!isAdded()) {
                return;
            }
            if (currentItem == null) {
                return;
            }
            String mStr = str.toString().replace("\u00a0", " ");
            if (mStr.equals(currentItem.getSubtitle().getText())) {
                return;
            }

            // The flag is held around the model write so that widget callbacks which check it do
            // nothing during the update.
            suppressUpdates = true;
            if (mStr.equals("")) {
                currentItem.getSubtitle().setText(currentItem.getSubtitle().getPartitionName());
            } else {
                currentItem.getSubtitle().setText(mStr);
            }

            suppressUpdates = false;
            changeType = 1 | 2;
        }

        public void beforeTextChanged(CharSequence str, int start, int count,
                                      int after) {
            if (suppressUpdates) {
                return;
            }
        }

        public void onTextChanged(CharSequence str, int start, int before,
                                  int count) {
            if (suppressUpdates) {
                return;
            }
        }
    };
    /**
     * Receives the weather text posted from WeatherTask's background thread and hands it to
     * showWeatherResult, which sets contentEdit.
     */
    private Handler weatherHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String mContent = String.valueOf(msg.obj);
            showWeatherResult(mContent);
        }
    };
    /**
     * Writes the loop switch state straight into the model. It is ignored while refreshAll is
     * setting the switch from the model.
     */
    protected SwitchView.CheckedChangeListener loopToggleListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) {
                return;
            }
            currentItem.getSubtitle().setLoopFlag(isChecked);
            changeType = 1 | 2;
        }
    };
    /**
     * Converts a list position to an interval value. For font types 0 and 2, position 0 is the
     * default entry: position - 1 gives -1 for it, and tapping "3" at position 4 gives 3. For
     * types 1 and 3 the list starts at "0", so the -1 is undone: position 3 gives 3.
     */
    private MenuPopup.OnMenuItemClickListener intervalSelectListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if (suppressUpdates) {
                return;
            }
            intervalView.setText(item.text);
            position = position - 1;
            if (fontType == 1 || fontType == 3) {
                position = position + 1;
            }

            // The model treats -1 as the default interval. noInterval follows it so that a later
            // font-type cycle knows whether a 0 came from the user.
            if (position != currentItem.getSubtitle().getFontInterval()) {
                if (position == -1) {
                    noInterval = true;
                } else {
                    noInterval = false;
                }

                currentItem.getSubtitle().setFontInterval(position);
                changeType = 1 | 2;
            }
        }
    };
    /**
     * The scale list runs 0 to 200 from position 0, so the position is stored directly as the
     * scale value.
     */
    private MenuPopup.OnMenuItemClickListener scaleYSelectListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if (suppressUpdates) {
                return;
            }
            scaleYView.setText(item.text);
            if (position != currentItem.getSubtitle().getFontScaleY()) {
                currentItem.getSubtitle().setFontScaleY(position);
                changeType = 1 | 2;
            }
        }
    };

    /**
     * Builds the font menu once, from the app's downloaded fonts. Each item's position matches its
     * index in fontModels.
     */
    private void initFontPicker() {
        fontPicker = new MenuPopup(activity);
        fontPicker.setListener(fontSelectListener);

        // 加载字体列表
        fontModels = app.getDownloadedFonts();
        for(FontModel model : (List<FontModel>) fontModels) {
            fontPicker.addItem(new ListItem(activity, model.getFontName()));
        }
    }

    /**
     * Builds the size menu with 296 entries, 5 through 300. sizeSelectListener parses the label
     * back to an int.
     */
    private void initSizePicker() {
        sizePicker = new MenuPopup(activity);
        sizePicker.setListener(sizeSelectListener);
        for(int i = 5; i <= 300; i++) {
            sizePicker.addItem(new ListItem(activity, "" + i));
        }
    }

    /**
     * Rebuilds the interval menu for the current fontType. Any earlier popup is cleared and
     * dismissed first, so a stale list with or without the default entry is never shown. It is
     * called from refreshAll and after each font-type change.
     */
    private void initIntervalPicker() {
        if(intervalPicker != null) {
            intervalPicker.clearItems();
            intervalPicker.dismiss();
        }
        intervalPicker = new MenuPopup(activity);
        intervalPicker.setListener(intervalSelectListener);

        if(fontType == 0 || fontType == 2) {
            // 默认
            intervalPicker.addItem(new ListItem(activity, getString(R.string.intervalDefault)));
        }
        // 100 numeric entries, 0 to 99. With the default entry in front, the list has 101 items
        // for types 0 and 2.
        for(int i = 0; i < 100; i++) {
            intervalPicker.addItem(new ListItem(activity, "" + i));
        }
    }

    /**
     * Builds the vertical-scale menu with 201 entries, 0 through 200. Any previous popup is
     * cleared and dismissed before the new one is made.
     */
    private void initScaleYPicker() {
        if(scaleYPicker != null) {
            scaleYPicker.clearItems();
            scaleYPicker.dismiss();
        }
        scaleYPicker = new MenuPopup(activity);
        scaleYPicker.setListener(scaleYSelectListener);
        for(int i = 0; i <= 200; i++) {
            scaleYPicker.addItem(new ListItem(activity, "" + i));
        }
    }

    /**
     * Applies a font colour chosen in the picker. Values 3, 5, 7 and 9 are preset codes, and 2
     * asks to switch between the two presets that fit the partition's colour type. Any real change
     * clears the dynamic colour effect first and sets changeType to 32, then the redraw bits are
     * added on top.
     */
    private void setFontColor(int value) {
        if (suppressUpdates) {
            return;
        }

        int mColorRGB = currentItem.getSubtitle().getFontColorRGB();
        if(value == 2) {    // 在两种预设色之间切换
            // With colour type 2, a current value of 5 becomes 3 and anything else becomes 5. With
            // colour type 4, 9 becomes 7 and anything else becomes 9. For other colour types the
            // value stays 2.
            byte colorType = controller.getSelected().getPartitionModel().getColorType();
            switch (colorType) {
                case 2: {
                    value = mColorRGB == 5 ? 3 : 5;
                    break;
                }
                case 4: {
                    value = mColorRGB == 9 ? 7 : 9;
                    break;
                }
            }
        }

        if (value != mColorRGB) {
            // A new solid colour replaces any dynamic colour effect, so its content and number are
            // reset and the base class is told through clearColorEffect.
            currentItem.getSubtitle().setColorEffectContent("");  // 设置颜色时清空动态色内容
            currentItem.getSubtitle().setColorEffectNumber(0);
            changeType = 32;
            clearColorEffect();
        }

        // Preset codes are always written back so the model holds the resolved preset. Other
        // colours are written only when they differ from the stored value.
        if(value == 3 || value == 7 || value == 5 || value == 9) { // 如果是预设色
            currentItem.getSubtitle().setFontColorRGB(value);
            changeType = changeType | 2 | 1;
        } else {
            if (value != currentItem.getSubtitle().getFontColorRGB()) {
                currentItem.getSubtitle().setFontColorRGB(value);
                changeType = changeType | 2 | 1;
            }
        }

        // Refreshes the swatch or the preset strip so the UI shows the colour just stored.
        updateFontColorViews();
    }

    /**
     * Stores a new background colour. A real change also drops any dynamic colour effect and flags
     * 32 | 2 | 1.
     */
    private void setPartitionColor(int value) {
        if (suppressUpdates) {
            return;
        }

        partitionColorView.setBackgroundColor(value);
        if (value != currentItem.getSubtitle().getPartitionColorRGB()) {
            currentItem.getSubtitle().setPartitionColorRGB(value);
            currentItem.getSubtitle().setColorEffectContent("");  // 设置颜色时清空动态色内容
            currentItem.getSubtitle().setColorEffectNumber(0);
            clearColorEffect();
            changeType = 32 | 2 | 1;
        }
    }

    /**
     * Stores a stroke colour, where the value 2 means no stroke. The swatch is reset to black with
     * no label before each branch repaints it.
     */
    private void setStrokeColor(int value) {
        if (suppressUpdates) {
            return;
        }

        strokeColorView.setBackgroundColor(Color.BLACK);
        strokeColorView.setText("");
        // Turning the stroke off only clears the flag and labels the swatch. The stored stroke
        // colour is kept, and the colour effect is left alone.
        if (value == 2)  {
            // 无描边色
            currentItem.getSubtitle().setStrokeFlag(false);
            strokeColorView.setText(R.string.color_none);
            changeType = 1 | 2;
        } else {
            strokeColorView.setBackgroundColor(value);
            // The first time a stroke is turned on, the colour is stored together with the flag.
            // Both this branch and the colour-change branch clear the dynamic colour effect and
            // flag 32 | 2 | 1.
            if(!currentItem.getSubtitle().getStrokeFlag()) {
                currentItem.getSubtitle().setStrokeFlag(true);
                currentItem.getSubtitle().setStrokeColorRGB(value);

                currentItem.getSubtitle().setColorEffectContent("");  // 设置颜色时清空动态色内容
                currentItem.getSubtitle().setColorEffectNumber(0);
                clearColorEffect();
                changeType = 32 | 2 | 1;
            } else if(value != currentItem.getSubtitle().getStrokeColorRGB()) {
                currentItem.getSubtitle().setStrokeColorRGB(value);

                currentItem.getSubtitle().setColorEffectContent("");  // 设置颜色时清空动态色内容
                currentItem.getSubtitle().setColorEffectNumber(0);
                clearColorEffect();
                changeType = 32 | 2 | 1;
            }
        }
    }

    /**
     * Picks which of three font-colour displays is visible. Codes 3 and 5 show preset strip A,
     * codes 7 and 9 show strip B, and any other value is painted as a plain swatch.
     */
    private void updateFontColorViews() {
        if (currentItem.getSubtitle().getFontColorRGB() == 3 || currentItem.getSubtitle().getFontColorRGB() == 5) {
            // 预设色-A
            fontColorView.setVisibility(View.GONE);
            presetColorLayoutA.setVisibility(View.VISIBLE);
            presetColorLayoutB.setVisibility(View.GONE);
        } else if (currentItem.getSubtitle().getFontColorRGB() == 7 || currentItem.getSubtitle().getFontColorRGB() == 9) {
            // 预设色-B
            fontColorView.setVisibility(View.GONE);
            presetColorLayoutA.setVisibility(View.GONE);
            presetColorLayoutB.setVisibility(View.VISIBLE);
        } else {
            // 非预设色
            fontColorView.setBackgroundColor(currentItem.getSubtitle().getFontColorRGB());
            fontColorView.setVisibility(View.VISIBLE);
            presetColorLayoutA.setVisibility(View.GONE);
            presetColorLayoutB.setVisibility(View.GONE);
        }
    }

    /**
     * Highlights in red the alignment button for the given position: 0 left/top, 1 centre, 2
     * right/bottom. The other two stay white, and any other value leaves all three white.
     */
    private void updateAlignmentIcons(byte positionX) {
        alignLeftButton.setColorFilter(Color.WHITE);
        alignCenterButton.setColorFilter(Color.WHITE);
        alignRightButton.setColorFilter(Color.WHITE);
        switch (positionX) {
            case 0: {
                alignLeftButton.setColorFilter(Color.RED);
                break;
            }
            case 1: {
                alignCenterButton.setColorFilter(Color.RED);
                break;
            }
            case 2: {
                alignRightButton.setColorFilter(Color.RED);
                break;
            }
        }
    }

    @Override
    protected void registerAllListeners() {
        super.registerAllListeners();
        contentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Returning true for an Enter key event marks the editor action as handled. Any
                // other action falls through to the default behaviour.
                return (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
            }
        });
        contentEdit.addTextChangedListener(textWatcher);
        contentEdit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Only records the position. Returning false lets the EditText still handle the
                // touch for cursor placement and focus.
                touchPoint.x = (int) event.getX();
                touchPoint.y = (int) event.getY();
                return false;
            }
        });
        // Runs on every layout pass to react to the soft keyboard. It shrinks editContainer so the
        // tapped spot stays visible, and restores the chosen height once that spot is visible
        // again.
        editContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // 输入控件没有焦点时不处理
                if (!contentEdit.isFocused()) {
                    return;
                }

                Rect mRect = new Rect();
                editContainer.getWindowVisibleDisplayFrame(mRect);

                // 获得屏幕的尺寸
                WindowManager wm = activity.getWindowManager();
                Display mDisplay = wm.getDefaultDisplay();
                Point mSize = new Point();
                mDisplay.getSize(mSize);

                // When the visible frame ends above the bottom of the screen, something covers the
                // lower part, and the code treats that as the keyboard being open.
                if (mRect.bottom < mSize.y) {   // 软键盘已经显示
                    keyboardHidden = false;
                } else {
                    keyboardHidden = true;
                }

                int[] mOut = new int[2];
                editContainer.getLocationOnScreen(mOut);
                // The touch Y is local to contentEdit, so the container's screen top is added
                // before testing it against the visible frame.
                if (!mRect.contains(touchPoint.x, touchPoint.y + mOut[1])) {   //触点不在显示区域内
                    // Example: a frame bottom of 900 and a container top of 600 give a usable
                    // height of 300 px. Heights below 50 are ignored so the box never collapses to
                    // a sliver.
                    int mHeight = mRect.bottom - mOut[1];   // 底端减去控件的顶部就是它可以显示的高度
                    if (mHeight < 50) {
                        return;
                    }
                    if(mHeight != editContainer.getLayoutParams().height) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
                        editContainer.setLayoutParams(params);
                    } else {
                        // When the container already has that height, the edit text is scrolled
                        // instead, moving the caret area back into view.
                        contentEdit.setScrollY(mHeight);
                    }
                } else {
                    if (editExpanded && editContainer.getLayoutParams().height != defaultEditHeight) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultEditHeight);
                        editContainer.setLayoutParams(params);
                    }
                    if (!editExpanded && editContainer.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        editContainer.setLayoutParams(params);
                    }
                }
            }
        });

        fontTypeButton.setOnClickListener(this);
        mirrorButton.setOnClickListener(this);
        boldButton.setOnClickListener(this);
        italicButton.setOnClickListener(this);
        underlineButton.setOnClickListener(this);
        alignLeftButton.setOnClickListener(this);
        alignCenterButton.setOnClickListener(this);
        alignRightButton.setOnClickListener(this);
        fontLayout.setOnClickListener(this);
        fontSizeLayout.setOnClickListener(this);
        fontColorLayout.setOnClickListener(this);
        partitionColorLayout.setOnClickListener(this);
        expandButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        loopSwitch.setOnCheckedChangeListener(this.loopToggleListener);
        intervalLayout.setOnClickListener(this);
        scaleYLayout.setOnClickListener(this);
        strokeLayout.setOnClickListener(this);
        orientationButton.setOnClickListener(this);
    }

    @Override
    public void refreshAll() {
        if (!suppressListeners) {
            return;
        }
        if(controller.getSelected().getPartitionModel().getPartitionType() != 1) {
            return;
        }

        suppressUpdates = true;
        super.refreshAll();
        cityEdit.setText("");

        this.currentItem = (SubtitleElement) controller.getSelected();
        // Stored text is shown only when the element is not ready and the text is non-empty.
        // Otherwise the partition name becomes the text, a redraw is flagged, and the element is
        // marked not ready.
        if (!currentItem.isReady() && currentItem.getSubtitle().getText() != null && !currentItem.getSubtitle().getText().isEmpty()) {
            contentEdit.setText(currentItem.getSubtitle().getText());
        } else {
            // 初始化将分区名称设置为默认显示文本
            currentItem.getSubtitle().setText(currentItem.getSubtitle().getPartitionName());
            contentEdit.setText(currentItem.getSubtitle().getPartitionName());
            changeType = 1 | 2;
            currentItem.setReady(false);
        }

        fontNameView.setText(currentItem.getFont().getFontName());
        // The typeface is resolved again on each refresh so the element draws with the font its
        // model names.
        currentItem.setTypeface(app.getTypeface(activity, currentItem.getFont()));
        fontSizeView.setText("" + currentItem.getSubtitle().getFontSize());

        updateFontColorViews();
        partitionColorView.setBackgroundColor(currentItem.getSubtitle().getPartitionColorRGB());
        if (currentItem.getSubtitle().getFontBold()) {
            boldButton.setColorFilter(Color.RED);
        } else {
            boldButton.setColorFilter(Color.WHITE);
        }
        if (currentItem.getSubtitle().getFontItalic()) {
            italicButton.setColorFilter(Color.RED);
        } else {
            italicButton.setColorFilter(Color.WHITE);
        }
        if (currentItem.getSubtitle().getFontUnderline()) {
            underlineButton.setColorFilter(Color.RED);
        } else {
            underlineButton.setColorFilter(Color.WHITE);
        }

        // Vertical text reuses the same three alignment buttons as top, centre and bottom.
        if(currentItem.getSubtitle().getIsHorizontalText()) {
            alignLeftButton.setImageResource(R.drawable.ic_align_left);
            alignCenterButton.setImageResource(R.drawable.ic_align_center);
            alignRightButton.setImageResource(R.drawable.ic_align_right);
        } else {
            alignLeftButton.setImageResource(R.drawable.ic_vertical_align_top);
            alignCenterButton.setImageResource(R.drawable.ic_vertical_align_center);
            alignRightButton.setImageResource(R.drawable.ic_vertical_align_bottom);
        }
        // 根据字位方式设置文字对齐显示
        updateAlignmentIcons(currentItem.getSubtitle().getFontPositionX());
        if (currentItem.getSubtitle().getMirrorFlag()) {
            mirrorButton.setTextColor(Color.RED);
        } else {
            mirrorButton.setTextColor(Color.WHITE);
        }

        // fontType must be set before initIntervalPicker below, because it decides whether the
        // list starts with a default entry.
        fontType = currentItem.getSubtitle().getFontT();
        switch (currentItem.getSubtitle().getFontT()) {
            case 0:{
                fontTypeButton.setImageResource(R.drawable.ic_box);
                break;
            }
            case 1:{
                fontTypeButton.setImageResource(R.drawable.ic_truetype);
                break;
            }
            case 2:{
                fontTypeButton.setImageResource(R.drawable.ic_dot_matrix);
                break;
            }
            case 3:{
                fontTypeButton.setImageResource(R.drawable.ic_dot_matrix_2312);
                break;
            }
        }
        if(currentItem.getSubtitle().getIsHorizontalText()) {   // 正常方向
            orientationButton.setImageResource(R.drawable.ic_horizontal_rotate);
        } else {    // 旋转值
            orientationButton.setImageResource(R.drawable.ic_vertical_rotate);
        }
        loopSwitch.setChecked(currentItem.getSubtitle().getLoopFlag());

        initIntervalPicker();
        // -1 in the model means the default interval and is shown with the default label. Any
        // other value is shown as the number.
        if (currentItem.getSubtitle().getFontInterval() == -1) {  // 默认
            noInterval = true;
            intervalView.setText(getString(R.string.intervalDefault));
        } else {
            noInterval = false;
            intervalView.setText("" + currentItem.getSubtitle().getFontInterval());
        }
        scaleYView.setText("" + currentItem.getSubtitle().getFontScaleY());
        strokeColorView.setText("");
        strokeColorView.setBackgroundColor(Color.BLACK);
        if (currentItem.getSubtitle().getStrokeFlag()) {        // 描边效果
            strokeColorView.setBackgroundColor(currentItem.getSubtitle().getStrokeColorRGB());
        } else {
            strokeColorView.setText(R.string.color_none);
        }
        suppressUpdates = false;
    }

    /**
     * Puts fetched weather text into the content box, which flows through textWatcher into the
     * model. Empty or null content shows a failure toast instead, in simplified Chinese for a CN
     * locale and traditional Chinese otherwise.
     */
    public void showWeatherResult(String content) {
        if(content == null || content.equals("")) {
            if (LocaleHelper.getInstance().getLocale().getCountry().equals("CN")) {
                ActivityUtils.showLongToast(activity, "天气信息取得失败，可能没有链接到互联网，或者输入了不存在的城市名称，或者服务器暂时不提供信息。");
            } else {
                ActivityUtils.showLongToast(activity, "天氣資訊取得失敗，可能沒有連結到互聯網，或者輸入了不存在的都市名稱，或者服務器暫時不提供資訊。");
            }
            return;
        }
        contentEdit.setText(content);
    }

    @Override
    public void onColorChanged(int position, int value) {
        super.onColorChanged(position, value);

        switch (position) {
            case 2: {   // 分区底色
                setPartitionColor(value);
                break;
            }
            case 3: {   // 字体颜色
                setFontColor(value);
                break;
            }
            case 21: {  // 描边色
                setStrokeColor(value);
                break;
            }
        }
    }

    @Override
    public int getColorForIndex(int index) {
        int color = super.getColorForIndex(index);
        switch (index) {
            case 2: {   // 区域底色
                color = currentItem.getSubtitle().getPartitionColorRGB();
                break;
            }
            case 3: {   // 字体颜色
                color = currentItem.getSubtitle().getFontColorRGB();
                if(color == 3 || color == 7 || color == 2 || color == 5 || color == 9) {
                    color = Color.RED;
                }
                break;
            }
            case 21: {  // 字体边框颜色
                color = currentItem.getSubtitle().getStrokeColorRGB();
                break;
            }
        }
        return color;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            app = (FkShowApp) activity.getApplication();
            rootView = inflater.inflate(R.layout.fragment_text_effect, container, false);

            bindAllViews();
            // initHooks reads editContainer's layout params and builds the pickers, so it must
            // follow bindAllViews. Listeners are registered last so they see bound views.
            initHooks();
            registerAllListeners();
        } else {
            ViewGroup mParent = (ViewGroup) rootView.getParent();
            if (mParent != null) {
                mParent.removeView(rootView);
            }
        }
        // suppressListeners must be true before refreshAll, because that method returns early otherwise.
        suppressListeners = true;
        refreshAll();

        return rootView;
    }

    @Override
    protected void onColorEffectSelected() {
        // 无描边色
        currentItem.getSubtitle().setStrokeFlag(false);
        strokeColorView.setBackgroundColor(Color.BLACK);
        strokeColorView.setText(R.string.color_none);
    }

    @Override
    protected void bindAllViews() {
        super.bindAllViews();
        contentEdit = (EditText) rootView.findViewById(R.id.etContent);
        expandButton = (ImageView) rootView.findViewById(R.id.ivExpand);
        editContainer = (RelativeLayout) rootView.findViewById(R.id.rlEdit);
        searchButton = (LinearLayout) rootView.findViewById(R.id.llSearch);
        weatherContainer = (LinearLayout) rootView.findViewById(R.id.llWeather);
        cityEdit = (EditText) rootView.findViewById(R.id.etCity);

        fontTypeButton = (ImageView) rootView.findViewById(R.id.ivFontType);
        mirrorButton = (TextView) rootView.findViewById(R.id.tvMirror);
        boldButton = (ImageView) rootView.findViewById(R.id.ivBold);
        italicButton = (ImageView) rootView.findViewById(R.id.ivItalic);
        underlineButton = (ImageView) rootView.findViewById(R.id.ivUnderline);
        alignLeftButton = (ImageView) rootView.findViewById(R.id.ivAlignLeft);
        alignCenterButton = (ImageView) rootView.findViewById(R.id.ivAlignCenter);
        alignRightButton = (ImageView) rootView.findViewById(R.id.ivAlignRight);

        intervalView = (TextView) rootView.findViewById(R.id.tvInterval);
        intervalLayout = (LinearLayout) rootView.findViewById(R.id.llInterval);
        scaleYView = (TextView) rootView.findViewById(R.id.tvScaleY);
        scaleYLayout = (LinearLayout) rootView.findViewById(R.id.llScaleY);
        fontNameView = (TextView) rootView.findViewById(R.id.tvFont);
        fontLayout = (LinearLayout) rootView.findViewById(R.id.llFont);
        fontSizeView = (TextView) rootView.findViewById(R.id.tvFontSize);
        fontSizeLayout = (LinearLayout) rootView.findViewById(R.id.llFontSize);
        fontColorView = (TextView) rootView.findViewById(R.id.tvColor);
        presetColorLayoutA = (LinearLayout) rootView.findViewById(R.id.ll_presetA);
        presetColorLayoutB = (LinearLayout) rootView.findViewById(R.id.ll_presetB);
        fontColorLayout = (LinearLayout) rootView.findViewById(R.id.llColor);
        partitionColorView = (TextView) rootView.findViewById(R.id.tvPartitionColor);
        partitionColorLayout = (LinearLayout) rootView.findViewById(R.id.llPartitionColor);
        orientationButton = (ImageView) rootView.findViewById(R.id.ivOrientation);
        loopSwitch = (SwitchView) rootView.findViewById(R.id.swLoop);

        typeLayout = (LinearLayout) rootView.findViewById(R.id.llType);
        strokeColorView = (TextView) rootView.findViewById(R.id.tvStrokeColor);
        strokeLayout = (LinearLayout) rootView.findViewById(R.id.llStroke);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int mViewId = view.getId();
        // The old alignment is read before the switch so the align branches can skip a click on
        // the alignment that is already active.
        byte mOldPositionX = currentItem.getSubtitle().getFontPositionX();
        switch (mViewId) {
            // Cycles the font type 0 → 1 → 2 → 3 → 0. Types 1 and 3 have no default interval, so
            // -1 becomes 0. Moving to 2 or 0 turns an interval of 0 back into -1 only if
            // noInterval shows the user never picked 0 on purpose.
            case R.id.ivFontType: {
                byte mType = currentItem.getSubtitle().getFontT();
                switch (mType) {
                    case 0: {
                        currentItem.getSubtitle().setFontT((byte) 1);
                        fontTypeButton.setImageResource(R.drawable.ic_truetype);
                        fontType = 1;
                        if(currentItem.getSubtitle().getFontInterval() == -1) {
                            currentItem.getSubtitle().setFontInterval(0);
                            intervalView.setText("0");
                        }
                        break;
                    }
                    case 1: {
                        currentItem.getSubtitle().setFontT((byte) 2);
                        fontTypeButton.setImageResource(R.drawable.ic_dot_matrix);
                        fontType = 2;
                        if(currentItem.getSubtitle().getFontInterval() == 0 && noInterval) {
                            currentItem.getSubtitle().setFontInterval(-1);
                            intervalView.setText(getString(R.string.intervalDefault));
                        }
                        break;
                    }
                    case 2: {
                        currentItem.getSubtitle().setFontT((byte) 3);
                        fontTypeButton.setImageResource(R.drawable.ic_dot_matrix_2312);
                        fontType = 3;
                        if (currentItem.getSubtitle().getFontInterval() == -1) {
                            currentItem.getSubtitle().setFontInterval(0);
                            intervalView.setText("0");
                        }
                        break;
                    }
                    case 3: {
                        currentItem.getSubtitle().setFontT((byte) 0);
                        fontTypeButton.setImageResource(R.drawable.ic_box);
                        fontType = 0;
                        if(currentItem.getSubtitle().getFontInterval() == 0 && noInterval) {
                            currentItem.getSubtitle().setFontInterval(-1);
                            intervalView.setText(getString(R.string.intervalDefault));
                        }
                        break;
                    }
                }
                // 设置方向text
                updateWordDirectionUi(currentItem, currentItem.getSubtitle().getInEffectsIndex());

                // 设置间距picker
                initIntervalPicker();
                changeType = 1 | 2;
                break;
            }
            case R.id.tvMirror: {   // 镜像
                if (currentItem.getSubtitle().getMirrorFlag()) {
                    currentItem.getSubtitle().setMirrorFlag(false);
                    mirrorButton.setTextColor(Color.WHITE);
                } else {
                    currentItem.getSubtitle().setMirrorFlag(true);
                    mirrorButton.setTextColor(Color.RED);
                }

                // 设置方向text
                updateWordDirectionUi(currentItem, currentItem.getSubtitle().getInEffectsIndex());
                changeType = 1 | 2;
                break;
            }
            case R.id.ivBold: { // 加粗
                if (currentItem.getSubtitle().getFontBold()) {
                    currentItem.getSubtitle().setFontBold(false);
                    boldButton.setColorFilter(Color.WHITE);
                } else {
                    currentItem.getSubtitle().setFontBold(true);
                    boldButton.setColorFilter(Color.RED);
                }
                changeType = 1 | 2;
                break;
            }
            case R.id.ivItalic: {   // 斜体
                if (currentItem.getSubtitle().getFontItalic()) {
                    currentItem.getSubtitle().setFontItalic(false);
                    italicButton.setColorFilter(Color.WHITE);
                } else {
                    currentItem.getSubtitle().setFontItalic(true);
                    italicButton.setColorFilter(Color.RED);
                }
                changeType = 1 | 2;
                break;
            }
            case R.id.ivUnderline: {   // 下划线
                if (currentItem.getSubtitle().getFontUnderline()) {
                    currentItem.getSubtitle().setFontUnderline(false);
                    underlineButton.setColorFilter(Color.WHITE);
                } else {
                    currentItem.getSubtitle().setFontUnderline(true);
                    underlineButton.setColorFilter(Color.RED);
                }
                changeType = 1 | 2;
                break;
            }
            case R.id.ivAlignLeft: {    // 左对齐
                // With effect index 2 or 3, alignment clicks are ignored, so the model keeps the
                // position applyTextEffectChange set.
                if (currentItem.getSubtitle().getInEffectsIndex() == 2 || currentItem.getSubtitle().getInEffectsIndex() == 3) {
                    break;
                }

                if (mOldPositionX != 0) {
                    currentItem.getSubtitle().setFontPositionX((byte) 0);
                    updateAlignmentIcons((byte) 0);
                    changeType = 1 | 2;
                }
                break;
            }
            case R.id.ivAlignCenter: {  // 中间对齐
                if (currentItem.getSubtitle().getInEffectsIndex() == 2 || currentItem.getSubtitle().getInEffectsIndex() == 3) {
                    break;
                }

                if (mOldPositionX != 1) {
                    currentItem.getSubtitle().setFontPositionX((byte) 1);
                    updateAlignmentIcons((byte) 1);
                    changeType = 1 | 2;
                }
                break;
            }
            case R.id.ivAlignRight: {   // 右对齐
                if (currentItem.getSubtitle().getInEffectsIndex() == 2 || currentItem.getSubtitle().getInEffectsIndex() == 3) {
                    break;
                }

                if (mOldPositionX != 2) {
                    currentItem.getSubtitle().setFontPositionX((byte) 2);
                    updateAlignmentIcons((byte) 2);
                    changeType = 1 | 2;
                }
                break;
            }
            case R.id.llFont: {
                fontPicker.showBelow(fontNameView);
                break;
            }
            case R.id.llFontSize: {
                sizePicker.showBelow(fontSizeView);
                break;
            }
            case R.id.llInterval: {
                intervalPicker.showBelow(intervalView);
                break;
            }
            case R.id.llScaleY: {
                scaleYPicker.showBelow(scaleYView);
                break;
            }
            case R.id.llColor: { // 颜色选择
                // The font colour picker allows effects unless the colour type is 1 or the UI
                // language is Arabic. Dynamic colour and gradients are allowed only when the grey
                // level is non-zero.
                boolean mAllowEffect = false;
                if(currentItem.getSubtitle().getColorType() != 1 && !LocaleHelper.getInstance().getLocale().getLanguage().equals("ar")) {
                    mAllowEffect = true;
                }
                boolean mAllowDynamicColor;
                boolean mAllowColorGradient;
                if(currentItem.getSubtitle().getGrayLevel() == 0) {
                    mAllowDynamicColor = false;
                    mAllowColorGradient = false;
                } else {
                    mAllowDynamicColor = true;
                    mAllowColorGradient = true;
                }

                showColorPicker(3, mAllowEffect, false, mAllowDynamicColor, mAllowColorGradient, false);
                break;
            }
            case R.id.llPartitionColor: {    // 底色颜色选择
                boolean mAllowDynamicColor;
                boolean mAllowColorGradient;
                boolean mAllowLedColor = true;
                if(currentItem.getSubtitle().getGrayLevel() == 0) {
                    mAllowDynamicColor = false;
                    mAllowColorGradient = false;
                } else {
                    mAllowDynamicColor = true;
                    mAllowColorGradient = true;
                }

                // The background picker never allows effects. Dynamic colour and gradient follow
                // the grey level as for the font colour, and the LED colour option is on.
                showColorPicker(2, false, false, mAllowDynamicColor, mAllowColorGradient, mAllowLedColor);
                break;
            }
            case R.id.llStroke: {   // 描边色
                boolean mAllowLedColor = true;
                boolean mAllowDynamicColor;
                boolean mAllowColorGradient;
                boolean mAllowNoneColor = true;
                if(currentItem.getSubtitle().getGrayLevel() == 0) {
                    mAllowDynamicColor = false;
                    mAllowColorGradient = false;
                } else {
                    mAllowDynamicColor = true;
                    mAllowColorGradient = true;
                }

                // For the stroke, the second flag is the allow-none option. That is how
                // setStrokeColor can receive the value 2 meaning no stroke.
                showColorPicker(21, mAllowNoneColor, false, mAllowDynamicColor, mAllowColorGradient, mAllowLedColor);
                break;
            }
            case R.id.llSearch: {
                // An empty city name focuses the city box and shows a prompt instead of starting a
                // lookup.
                String mCity = cityEdit.getText().toString().trim();
                if (mCity.equals("")) {
                    cityEdit.setFocusable(true);
                    cityEdit.setFocusableInTouchMode(true);
                    cityEdit.requestFocus();
                    cityEdit.requestFocusFromTouch();
                    if (LocaleHelper.getInstance().getLocale().getCountry().equals("CN")) {
                        ActivityUtils.showLongToast(activity, "请输入城市名称。");
                    } else {
                        ActivityUtils.showLongToast(activity, "請輸入都市名稱。");
                    }
                    break;
                }
                new WeatherTask().execute();
                break;
            }
            case R.id.ivExpand: {   // 展开与收缩
                // Resizing is blocked while the keyboard is open, because the layout listener is
                // adjusting the same container's height then.
                if (!keyboardHidden) {  // 如果键盘还没有隐藏，禁止切换
                    break;
                }
                // A full-height container goes back to the default height (editExpanded true), and
                // any other height goes to full height (editExpanded false).
                if (editContainer.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    expandButton.setImageResource(R.drawable.ic_expand);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultEditHeight);
                    editContainer.setLayoutParams(params);
                    editExpanded = true;
                } else {
                    expandButton.setImageResource(R.drawable.ic_collapse);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    editContainer.setLayoutParams(params);
                    editExpanded = false;
                }
                break;
            }
            case R.id.ivOrientation: {
                boolean mHorizontal = currentItem.getSubtitle().getIsHorizontalText(); // 是否是横式
                currentItem.getSubtitle().setIsHorizontalText(!mHorizontal);
                if (currentItem.getSubtitle().getIsHorizontalText()) {   // 正常方向
                    orientationButton.setImageResource(R.drawable.ic_horizontal_rotate);
                } else {    // 旋转值
                    orientationButton.setImageResource(R.drawable.ic_vertical_rotate);
                }
                // The new direction comes from rotateOrientationLeft, applied to the stored
                // orientation and effect index after the horizontal flag has been flipped. The
                // word-direction UI is then updated with it.
                byte directionT = currentItem.rotateOrientationLeft(currentItem.getSubtitle().getOrientationT(), currentItem.getSubtitle().getInEffectsIndex());
                updateWordDirectionUi(currentItem, directionT);

                if (currentItem.getSubtitle().getIsHorizontalText()) {
                    alignLeftButton.setImageResource(R.drawable.ic_align_left);
                    alignCenterButton.setImageResource(R.drawable.ic_align_center);
                    alignRightButton.setImageResource(R.drawable.ic_align_right);
                } else {
                    alignLeftButton.setImageResource(R.drawable.ic_vertical_align_top);
                    alignCenterButton.setImageResource(R.drawable.ic_vertical_align_center);
                    alignRightButton.setImageResource(R.drawable.ic_vertical_align_bottom);
                }
                // 65535 sets every low bit at once, so each kind of change is treated as dirty
                // after a rotation.
                changeType = 65535; // 旋转值改变触发各个方向的刷新,直接设置刷新值为最大值
                break;
            }
        }
    }

    @Override
    protected void applyTextEffectChange(byte newOrientationT, byte newEffectsIndex) {
        EffectModel mEffect = currentItem.getSubtitle();

        byte mOldPositionX = mEffect.getFontPositionX();
        mEffect.setFontPositionX((byte) 1); // 默认居中
        if(currentItem.getSubtitle().getIsHorizontalText()) {   // 横向方向
            if(newEffectsIndex == 2 || newEffectsIndex == 3 || newEffectsIndex == 6 || newEffectsIndex == 7) {
                mEffect.setFontPositionX((byte) 0);
            }
        } else {    // 纵向方向
            if(newEffectsIndex == 4 || newEffectsIndex == 5 || newEffectsIndex == 8 || newEffectsIndex == 9) {
                mEffect.setFontPositionX((byte) 0);
            }
        }

        // 根据字位方式设置文字对齐显示
        updateAlignmentIcons(mEffect.getFontPositionX());

        super.applyTextEffectChange(newOrientationT, newEffectsIndex);

        // Compared after the base call so that a moved alignment adds bit 2 on top of whatever
        // changeType the base class set.
        if (mOldPositionX != mEffect.getFontPositionX()) {
            changeType = changeType | 2;
        }
    }

    @Override
    protected void initHooks() {
        super.initHooks();

        defaultEditHeight = editContainer.getLayoutParams().height;

        Locale mLocale = LocaleHelper.getInstance().getLocale();
        String mCountry = mLocale.getCountry();

        if(mCountry.equals("CN") || mCountry.equals("TW")){
            weatherContainer.setVisibility(View.VISIBLE);
        }else {
            weatherContainer.setVisibility(View.GONE);
        }

        if(mLocale.getLanguage().equals("ar")){
            fontTypeButton.setVisibility(View.GONE);
            typeLayout.setVisibility(View.GONE);
        }else {
            fontTypeButton.setVisibility(View.VISIBLE);
            typeLayout.setVisibility(View.VISIBLE);
        }

        initFontPicker();
        initSizePicker();
        initScaleYPicker();
    }

    /**
     * Fetches weather for the typed city off the main thread with a blocking wait dialog. The text
     * goes through weatherHandler to showWeatherResult, and the dialog closes when the task
     * finishes or is cancelled.
     */
    private class WeatherTask extends AsyncTask<Integer, Integer, Integer> {
        private WaitDialog progressDialog = null;

        /**
         * Reads the city text from the background thread and passes it, trimmed, to the inherited
         * fetchWeatherText.
         */
        private String fetchWeather() {
            return fetchWeatherText(cityEdit.getText().toString().trim());
        }

        /**
         * Creates the non-cancellable dialog lazily, with its message chosen by locale, so the
         * user cannot interact while the lookup runs.
         */
        private void showProgress() {
            if(progressDialog == null) {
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

        /**
         * Nulling the field after dismissing means a second call does nothing, so cancellation and
         * completion can both call it.
         */
        private void dismissProgress() {
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        /**
         * Runs in doInBackground. The result is posted as a message with what = 1 rather than
         * returned, and any exception is printed and swallowed, so onPostExecute always gets null.
         */
        protected Integer loadWeather(Integer... arg0) {
            try {
                String weather = fetchWeather();
                Message m = new Message();
                m.what = 1;
                m.obj = weather;
                weatherHandler.sendMessage(m);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void finishLoading(Integer result) {
            dismissProgress();
        }

        @Override
        protected Integer doInBackground(Integer... arg0) {
            return loadWeather(arg0);
        }

        @Override
        protected void onCancelled() {
            dismissProgress();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer result) {
            finishLoading(result);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }
}
