/*
 * Abstract property page for a sensor item. It edits integer and decimal digit counts, a
 * single-page switch, and the font, size, colour, bold, italic and underline of three text parts
 * (content, unit and an extra text). It also edits an error mode with its numeric value, and
 * optional extra text. refreshAll copies the selected SensorView's model into the widgets. The
 * listeners write each user edit back into that same model and set the inherited changeType.
 * bindAllViews must run before registerAllListeners, and initHooks, which builds every popup, must
 * run before refreshAll, which dereferences those popups.
 */
package com.fk189.fkshow.view.activity;

import app.display.SensorView;

import android.graphics.Color;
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

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.view.user.SwitchView;

import app.picker.ListItem;
import app.picker.MenuPopup;
import app.picker.SelectPopup;
import listener.ColorPickListener;

import java.util.List;

/**
 * Implements ColorPickListener so that colour picks for indices 15, 16 and 17 come back through
 * onColorChanged, and getColorForIndex supplies their current values.
 */
public abstract class TextStyleFragment extends ProgramPropertyFragment implements ColorPickListener {

    /**
     * text style
     */
    private LinearLayout optionalLayout;

    /**
     * Tapping a row opens its picker. The TextView beside it shows the label of the chosen item,
     * which is also the digit count.
     */
    private RelativeLayout integerLengthRow;
    private TextView      integerLengthText;
    private RelativeLayout decimalLengthRow;
    private TextView      decimalLengthText;// 小数
    /**
     * Shown inverted: checked means the model's singleSelect is false, in both the listener and
     * refreshAll.
     */
    private SwitchView singleSelectSwitch; //单页显示

    /**
     * Each font row opens the shared fontPicker. Its name label is both the popup's anchor and the
     * place the chosen font name is written.
     */
    private LinearLayout contentFontRow;
    private TextView contentFontNameText;
    private LinearLayout unitFontRow;
    private TextView unitFontNameText;
    private LinearLayout textFontRow;
    private TextView textFontNameText;

    /**
     * Each size row opens the shared fontSizePicker, anchored below its size label.
     */
    private LinearLayout contentFontSizeRow;
    private TextView contentFontSizeText;
    private LinearLayout unitFontSizeRow;
    private TextView unitFontSizeText;
    private LinearLayout textFontSizeRow;
    private TextView textFontSizeText;

    /**
     * The swatch TextViews show a part's colour only through their background colour; they hold no
     * text.
     */
    private LinearLayout contentColorRow;
    private TextView contentColorSwatch;
    private LinearLayout unitColorRow;
    private TextView unitColorSwatch;
    private LinearLayout textColorRow;
    private TextView textColorSwatch;

    /**
     * Style icons carry state through their tint: red means the style is on and white means it is
     * off, set both in refreshAll and on each click.
     */
    private ImageView contentBoldIcon;
    private ImageView contentItalicIcon;
    private ImageView contentUnderlineIcon;

    private ImageView unitBoldIcon;
    private ImageView unitItalicIcon;
    private ImageView unitUnderlineIcon;

    private ImageView textBoldIcon;
    private ImageView textItalicIcon;
    private ImageView textUnderlineIcon;

    /**
     * The error-value input is protected, so subclasses can reach it along with its label.
     */
    private RelativeLayout errorTypeRow;
    private TextView errorTypeText;
    private RelativeLayout errorValueRow;
    protected TextView errorValueLabel;
    protected EditText errorValueInput;

    /**
     * Extended settings (if included)
     */
    private LinearLayout extendedOptionsLayout;
    protected TextView sectionTitleText2;
    private SwitchView textSelectSwitch;                        //文字显示
    private LinearLayout textValueLayout;
    private EditText textValueInput;

    /**
     * The sensor being edited, assigned in refreshAll from controller.getSelected(). Every
     * listener dereferences it, so none may fire before the first refresh.
     */
    private SensorView editItem;

    /**
     * These popups stay null until initHooks calls the build methods.
     */
    SelectPopup integerLengthPicker = null; // 设置整数位数
    SelectPopup decimalLengthPicker = null;    // 设置小数位数

    SelectPopup errorTypePicker = null; // 错误提示
    MenuPopup   fontPicker      = null;               // 字体设置
    MenuPopup fontSizePicker = null; // 字体大小

    /**
     * Set in onClick just before a shared font or size menu is shown. fontListener and
     * fontSizeListener read it to decide which part receives the pick.
     */
    private int pickerTarget = 0;//0内容、1单位、2文字

    /**
     * Package-private and not assigned in this class. buildFontPicker, the font listener and
     * refreshAll all call through it, so it must be set before initHooks runs.
     */
    FkShowApp app = null;

    /**
     * Set in onCreateView from the host activity and read in initHooks to show or hide
     * extendedOptionsLayout.
     */
    boolean showExtendedOptions = false;//是否展示扩展操作

    /**
     * The picker holds items "0" to "6", so the picked position equals the new integer length;
     * picking "4" stores 4. If the position matches the stored length, nothing changes and
     * changeType keeps its value.
     */
    private SelectPopup.OnItemPickListener integerLengthListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int pos) {
            // Every listener returns at once while the inherited suppressUpdates flag is set, so
            // programmatic updates are not written back as user edits.
            if (suppressUpdates) return;

            int v = editItem.getSensorModel().getIntegerLength();
            if (v == pos) {
                return;
            }

            integerLengthText.setText(item.text);
            editItem.getSensorModel().setIntegerLength((byte) pos);
            changeType = 1;
        }
    };

    /**
     * Same pattern as the integer listener, over items "0" to "4": picking position 2 stores a
     * decimal length of 2 and updates the label.
     */
    private SelectPopup.OnItemPickListener decimalLengthListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int pos) {
            if (suppressUpdates) return;

            int v = editItem.getSensorModel().getDecimalLength();
            if (v == pos) {
                return;
            }

            decimalLengthText.setText(item.text);
            editItem.getSensorModel().setDecimalLength((byte) pos);
            changeType = 1;
        }
    };

    /**
     * Position 0 is the set-value mode and 1 is the show-zero mode, in the order
     * buildErrorTypePicker adds them. There is no equality check, so re-picking the current item
     * still sets changeType to 1.
     */
    private SelectPopup.OnItemPickListener errorTypeListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int pos) {
            if (suppressUpdates) return;

            errorTypeText.setText(item.text.toString());
            editItem.getSensorModel().setErrorType((byte) pos);
            changeType = 1;
        }
    };

    /**
     * Inverts the switch state into the model: switching on stores singleSelect false, and
     * switching off stores true.
     */
    private SwitchView.CheckedChangeListener singleSelectListener = new SwitchView.CheckedChangeListener() {

        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) return;

            if (isChecked) {
                editItem.getSensorModel().setSingleSelect(false);
            } else {
                editItem.getSensorModel().setSingleSelect(true);
            }
            changeType = 195;
        }
    };

    /*********************************************************************************************/
    //字体选择弹框
    private List fontModels;

    /**
     * One menu serves all three parts; pickerTarget 0, 1 or 2 selects content, unit or extra text.
     * Each branch updates the label, the model's font ID, the view's FontModel and the view's
     * typeface from app.getTypeface.
     */
    private MenuPopup.OnMenuItemClickListener fontListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int pos) {
            if (suppressUpdates) return;

            if (pickerTarget == 0) {
                // The label is written before the ID comparison, so picking the current font
                // rewrites the same name and returns without marking a change.
                contentFontNameText.setText(item.text);

                // Position pos in the menu corresponds to element pos of fontModels, because both
                // were filled from the same iteration.
                FontModel fontModel = (FontModel) fontModels.get(pos);

                //点击item与原数据ID对比
                String OldFontID = editItem.getSensorModel().getContentFontID();
                // If the picked font's ID equals the stored one, return before any model update,
                // which also skips setting changeType.
                if (OldFontID.equals(fontModel.getFontID()))
                    return;

                editItem.getSensorModel().setContentFontID(fontModel.getFontID());
                editItem.setContentFont(fontModel);

                // The view's typeface is refreshed along with the stored ID and FontModel, so all
                // three stay in step.
                editItem.setContentTypeface(app.getTypeface(activity, fontModel));
            } else if (pickerTarget == 1) {
                unitFontNameText.setText(item.text);

                FontModel fontModel = (FontModel) fontModels.get(pos);

                //点击item与原数据ID对比
                String OldFontID = editItem.getSensorModel().getUnitFontID();
                if (OldFontID.equals(fontModel.getFontID()))
                    return;

                editItem.getSensorModel().setUnitFontID(fontModel.getFontID());
                editItem.setUnitFont(fontModel);

                editItem.setUnitTypeface(app.getTypeface(activity, fontModel));
            } else {
                textFontNameText.setText(item.text);

                FontModel fontModel = (FontModel) fontModels.get(pos);

                //点击item与原数据ID对比
                String OldFontID = editItem.getSensorModel().getTextFontID();
                if (OldFontID.equals(fontModel.getFontID()))
                    return;

                editItem.getSensorModel().setTextFontID(fontModel.getFontID());
                editItem.setTextFont(fontModel);

                editItem.setTextTypeface(app.getTypeface(activity, fontModel));
            }

            // Reached only when one of the three branches actually changed a font ID.
            changeType = 195;
        }
    };

    /**
     * Builds the shared font menu from app.getDownloadedFonts(), adding one item per font,
     * labelled with its name, in list order. Positions therefore line up with fontModels.
     */
    private void buildFontPicker() {
        fontPicker = new MenuPopup(activity);
        fontPicker.setListener(fontListener);

        fontModels = app.getDownloadedFonts();
        for (FontModel fontModel : (List<FontModel>) fontModels) {
            fontPicker.addItem(new ListItem(activity, fontModel.getFontName()));
        }
    }

    /**
     * Reads the size back from the picked label rather than the position; picking "24" for the
     * unit part stores unit font size 24. Each branch returns early if the size is unchanged.
     */
    private MenuPopup.OnMenuItemClickListener fontSizeListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int pos) {
            if (suppressUpdates) return;

            if (pickerTarget == 0) {
                contentFontSizeText.setText(item.text);

                // The parse cannot fail for labels from buildFontSizePicker, which only adds
                // decimal integers.
                int fontSize = Integer.parseInt(item.text.toString());

                //点击item与原数据对比
                int oldFontSize = editItem.getSensorModel().getContentFontSize();
                if (oldFontSize == fontSize)
                    return;

                editItem.getSensorModel().setContentFontSize(fontSize);
            } else if (pickerTarget == 1) {
                unitFontSizeText.setText(item.text);

                int fontSize = Integer.parseInt(item.text.toString());

                //点击item与原数据对比
                int oldFontSize = editItem.getSensorModel().getUnitFontSize();
                if (oldFontSize == fontSize)
                    return;

                editItem.getSensorModel().setUnitFontSize(fontSize);
            } else {
                textFontSizeText.setText(item.text);

                int fontSize = Integer.parseInt(item.text.toString());

                //点击item与原数据对比
                int oldFontSize = editItem.getSensorModel().getTextFontSize();
                if (oldFontSize == fontSize)
                    return;

                editItem.getSensorModel().setTextFontSize(fontSize);
            }

            // Set only when some part's font size actually changed.
            changeType = 195;
        }
    };

    /**
     * Adds 296 items, labelled "5" to "300", so menu position p shows size p + 5. The listener
     * parses the label and never relies on this offset.
     */
    private void buildFontSizePicker() {
        fontSizePicker = new MenuPopup(activity);
        fontSizePicker.setListener(fontSizeListener);

        for (int i = 5; i <= 300; i++) {
            fontSizePicker.addItem(new ListItem(activity, i + ""));
        }
    }

    /**
     * Seven items, "0" to "6". Their positions double as stored integer lengths, and refreshAll
     * selects an item by the stored length.
     */
    private void buildIntegerPicker() {
        integerLengthPicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.itemEditInteger));
        integerLengthPicker.setListener(integerLengthListener);
        for (int i = 0; i < 7; ++i) {
            integerLengthPicker.addItem(new ListItem(activity, i + "", false));
        }
    }

    /**
     * Five items, "0" to "4". refreshAll uses the stored decimal length as a position, so stored
     * values must stay in this range.
     */
    private void buildDecimalPicker() {
        decimalLengthPicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.itemEditDecimal));
        decimalLengthPicker.setListener(decimalLengthListener);
        for (int i = 0; i < 5; ++i) {
            decimalLengthPicker.addItem(new ListItem(activity, i + "", false)); //默认不选中
        }
    }

    /**
     * Item order fixes the stored errorType: 0 is the set-value item, added pre-selected, and 1 is
     * the show-zero item.
     */
    private void buildErrorTypePicker() {
        errorTypePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.itemEditError));
        errorTypePicker.setListener(errorTypeListener);

        errorTypePicker.addItem(new ListItem(activity, activity.getString(R.string.itemEditSetValue), true));
        errorTypePicker.addItem(new ListItem(activity, activity.getString(R.string.itemEditShowZero), false));
    }

    /*******************************************************************************
     * Implement the event listeners
     */
    @Override
    protected void registerAllListeners() {
        // Calls the base registration first, then wires every row and icon to this fragment's
        // onClick. All fields used here must already be bound by bindAllViews, or the calls throw
        // a NullPointerException.
        super.registerAllListeners();
        // 设置整数位数
        integerLengthRow.setOnClickListener(this);
        //设置小数
        decimalLengthRow.setOnClickListener(this);
        //单页显示
        singleSelectSwitch.setOnCheckedChangeListener(singleSelectListener);
        //内容字体
        contentFontRow.setOnClickListener(this);
        //单位字体
        unitFontRow.setOnClickListener(this);
        //文字字体
        textFontRow.setOnClickListener(this);
        //内容字号
        contentFontSizeRow.setOnClickListener(this);
        //单位字号
        unitFontSizeRow.setOnClickListener(this);
        //文字字号
        textFontSizeRow.setOnClickListener(this);
        //内容颜色
        contentColorRow.setOnClickListener(this);
        //单位颜色
        unitColorRow.setOnClickListener(this);
        //文字颜色
        textColorRow.setOnClickListener(this);
        //内容字符粗体
        contentBoldIcon.setOnClickListener(this);
        //单位字符粗体
        unitBoldIcon.setOnClickListener(this);
        //文字字符粗体
        textBoldIcon.setOnClickListener(this);
        //内容字符斜体
        contentItalicIcon.setOnClickListener(this);
        //单位字符斜体
        unitItalicIcon.setOnClickListener(this);
        //文字字符斜体
        textItalicIcon.setOnClickListener(this);
        //内容字符下划
        contentUnderlineIcon.setOnClickListener(this);
        //单位字符下划
        unitUnderlineIcon.setOnClickListener(this);
        //文字字符下划
        textUnderlineIcon.setOnClickListener(this);
        //余	错误方式
        errorTypeRow.setOnClickListener(this);
        //余	错误数字
        errorValueRow.setOnClickListener(this);
        //余	数字点击
        errorValueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressUpdates) return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressUpdates) return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressUpdates) return;
                if (!isAdded()) return;

                // The input is shown in whole units with one decimal, capped at 10, or at 20 when
                // the model's unit type is 1.
                int max = 10;
                if (editItem.getSensorModel().getUnitType() == 1) {
                    max = 20;
                }

                //整数
                String data = s.toString();
                // With no dot, the text is treated as an integer: at most three characters, never
                // above max, and empty text returns without saving.
                int pos = data.indexOf(".");
                if (pos < 0) {
                    // A fourth digit is removed at once. Editing the Editable calls this watcher
                    // again with the shorter text, so the trimmed value is validated on that pass.
                    // For example, "1234" becomes "123".
                    if (data.length() > 3) {
                        s.delete(data.length() - 1, data.length());
                        return;
                    }

                    //空字符串不处理
                    if (s.toString().equals("")) return;

                    //大于最大值
                    if (Integer.parseInt(s.toString()) > max) {
                        // The over-max value is replaced while suppressUpdates is set, so the
                        // setText does not re-run this validation. The cursor is then moved to the
                        // end.
                        suppressUpdates = true;
                        errorValueInput.setText(max + "");
                        errorValueInput.setSelection(errorValueInput.getText().length());
                        // Stored values are tenths, halved for unit type 1. Typing "15" with max
                        // 10 shows "10" and stores 100; with unit type 1, "25" shows "20" and
                        // stores 200 / 2 = 100.
                        int maxValue = max * 10;
                        if (editItem.getSensorModel().getUnitType() == 1) {
                            maxValue = maxValue / 2;
                        }
                        editItem.getSensorModel().setErrorValue(maxValue);
                        suppressUpdates = false;
                        changeType = 1;
                        return;
                    }

                } else {
                    // With a dot, the last typed character is removed if three or more digits
                    // precede the dot, or if the text is max followed by a dot. For example, with
                    // max 10, "10." goes back to "10".
                    if (pos >= 3 || s.toString().equals(max + ".")) {
                        s.delete(data.length() - 1, data.length());
                        return;
                    }

                    //计算小数位个数，超过1位删除
                    if (data.length() - pos - 1 > 1) {
                        // Only one digit is allowed after the dot. The character at pos + 2 is
                        // deleted, so "2.55" (pos 1) becomes "2.5".
                        s.delete(pos + 2, pos + 3);
                        return;
                    }
                }

                //字符转数字保存
                String dataSave = s.toString();
                // A lone dot would make Float.parseFloat throw, so it is saved as zero.
                if (dataSave.equals(".")) {
                    dataSave = "0";
                }

                // Converts to tenths by truncation: "2.5" gives 25, and for unit type 1 it gives
                // 25 / 2 = 12. If the result equals the stored value, changeType is left alone.
                float vv = Float.parseFloat(dataSave);
                int iV = (int) (vv * 10);
                if (editItem.getSensorModel().getUnitType() == 1) {
                    iV = iV / 2;
                }
                int oldV = editItem.getSensorModel().getErrorValue();
                if (oldV == iV) return;

                // Only a real change reaches here, so re-entrant passes caused by the deletions
                // above do not set changeType twice for the same value.
                editItem.getSensorModel().setErrorValue(iV);
                changeType = 1;
            }
        });
        //余	文字显示
        textSelectSwitch.setOnCheckedChangeListener(textSelectListener);
        //余	文字输入
        textValueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressUpdates) return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressUpdates) return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The extra-text watcher keeps at most 100 characters. It saves into the model
                // only when the text differs from the stored value, and then sets changeType to
                // 195.
                if (suppressUpdates) return;
                if (editItem == null) return;
                if (!isAdded()) return;

                // Characters from index 100 on are cut. The cut triggers this watcher again, and
                // that second pass saves the 100-character text.
                if (s.length() > 100) {
                    s.delete(100, s.length());
                    return;
                }

                String text = editItem.getSensorModel().getTextValue();
                if (text.equals(s.toString())) return;

                editItem.getSensorModel().setTextValue(s.toString());
                changeType = 195;
            }
        });
    }

    /**
     * Shows textValueLayout only while the switch is on, and mirrors the state into the model's
     * textSelect. refreshAll applies the same visibility rule when loading.
     */
    private SwitchView.CheckedChangeListener textSelectListener = new SwitchView.CheckedChangeListener() {

        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) return;

            if (isChecked) {
                textValueLayout.setVisibility(View.VISIBLE);
                editItem.getSensorModel().setTextSelect(true);
            } else {
                textValueLayout.setVisibility(View.GONE);
                editItem.getSensorModel().setTextSelect(false);
            }

            changeType = 195;
        }
    };

    /**
     * Update all the UI components according to the current item settings
     */
    @Override
    public void refreshAll() {
        if (!suppressListeners) return;

        super.refreshAll();

        // Each refresh re-reads the selected item from the controller and casts it, so the
        // selection must be a SensorView here. Every listener then works on this instance.
        editItem = (SensorView) controller.getSelected();

        // The stored length is used both as the picker position and as the item whose label is
        // shown. A length of 3 selects item "3" and shows "3".
        byte index = editItem.getSensorModel().getIntegerLength(); // 初始化整数位数
        integerLengthPicker.selectItem(index);
        ListItem item = integerLengthPicker.getItemAt(index);
        integerLengthText.setText(item.text);

        index = editItem.getSensorModel().getDecimalLength(); //同上
        decimalLengthPicker.selectItem(index);
        item = decimalLengthPicker.getItemAt(index);
        decimalLengthText.setText(item.text);

        //单页显示:相反
        singleSelectSwitch.setChecked(!editItem.getSensorModel().getSingleSelect());

        //内容字体
        contentFontNameText.setText(editItem.getContentFont().getFontName());
        // Each refresh also reapplies the typefaces of the content, unit and extra-text fonts onto
        // the view from their FontModels.
        editItem.setContentTypeface(app.getTypeface(activity, editItem.getContentFont()));

        //单位字体
        unitFontNameText.setText(editItem.getUnitFont().getFontName());
        editItem.setUnitTypeface(app.getTypeface(activity, editItem.getUnitFont()));

        //内容字号
        contentFontSizeText.setText(editItem.getSensorModel().getContentFontSize() + "");

        //单位字号
        unitFontSizeText.setText(editItem.getSensorModel().getUnitFontSize() + "");

        //内容颜色
        contentColorSwatch.setBackgroundColor(editItem.getSensorModel().getContentFontColorRGB());


        //单位颜色
        unitColorSwatch.setBackgroundColor(editItem.getSensorModel().getUnitFontColorRGB());

        //内容粗体
        if (editItem.getSensorModel().getContentFontBold()) {
            contentBoldIcon.setColorFilter(Color.RED);
        } else {
            contentBoldIcon.setColorFilter(Color.WHITE);
        }

        //单位粗体
        if (editItem.getSensorModel().getUnitFontBold()) {
            unitBoldIcon.setColorFilter(Color.RED);
        } else {
            unitBoldIcon.setColorFilter(Color.WHITE);
        }

        //内容斜体
        if (editItem.getSensorModel().getContentFontItalic()) {
            contentItalicIcon.setColorFilter(Color.RED);
        } else {
            contentItalicIcon.setColorFilter(Color.WHITE);
        }

        //单位斜体
        if (editItem.getSensorModel().getUnitFontItalic()) {
            unitItalicIcon.setColorFilter(Color.RED);
        } else {
            unitItalicIcon.setColorFilter(Color.WHITE);
        }

        //内容下划
        if (editItem.getSensorModel().getContentFontUnderline()) {
            contentUnderlineIcon.setColorFilter(Color.RED);
        } else {
            contentUnderlineIcon.setColorFilter(Color.WHITE);
        }

        //单位下划
        if (editItem.getSensorModel().getUnitFontUnderline()) {
            unitUnderlineIcon.setColorFilter(Color.RED);
        } else {
            unitUnderlineIcon.setColorFilter(Color.WHITE);
        }

        //余	错误方式
        if (editItem.getSensorModel().getErrorType() == 0) {
            // An errorType of 0 maps to the set-value item and any other value to the show-zero
            // item, matching the position order in buildErrorTypePicker.
            errorTypeText.setText(getString(R.string.itemEditSetValue));
            errorTypePicker.selectItem(0);
        } else {
            errorTypeText.setText(getString(R.string.itemEditShowZero));
            errorTypePicker.selectItem(1);
        }

        //余	错误方式数字
        if (editItem.getSensorModel().getUnitType() == 0) {
            // Converts stored tenths back for display. For unit type 0, 37 shows as "3.7". For any
            // other unit type the value is first doubled, so 37 shows as "7.4", reversing the
            // halving applied when typing "7.4".
            errorValueInput.setText((editItem.getSensorModel().getErrorValue() / 10.0) + "");
        } else {
            errorValueInput.setText((editItem.getSensorModel().getErrorValue() * 2 / 10.0) + "");
        }

        //余	文字:是否开启
        textSelectSwitch.setChecked(editItem.getSensorModel().getTextSelect());
        //余 文字：显示内容
        if (editItem.getSensorModel().getTextSelect()) {
            textValueLayout.setVisibility(View.VISIBLE);
        } else {
            textValueLayout.setVisibility(View.GONE);
        }
        textValueInput.setText(editItem.getSensorModel().getTextValue());

        //余	文字:字体
        textFontNameText.setText(editItem.getTextFont().getFontName());
        editItem.setTextTypeface(app.getTypeface(activity, editItem.getTextFont()));

        //余 文字:字号
        textFontSizeText.setText(editItem.getSensorModel().getTextFontSize() + "");

        //余	文字颜色
        textColorSwatch.setBackgroundColor(editItem.getSensorModel().getTextFontColorRGB());


        //余	文字:粗体
        if (editItem.getSensorModel().getTextFontBold()) {
            textBoldIcon.setColorFilter(Color.RED);
        } else {
            textBoldIcon.setColorFilter(Color.WHITE);
        }

        //余	文字：斜体
        if (editItem.getSensorModel().getTextFontItalic()) {
            textItalicIcon.setColorFilter(Color.RED);
        } else {
            textItalicIcon.setColorFilter(Color.WHITE);
        }

        //余 文字：下划
        if (editItem.getSensorModel().getTextFontUnderline()) {
            textUnderlineIcon.setColorFilter(Color.RED);
        } else {
            textUnderlineIcon.setColorFilter(Color.WHITE);
        }


        // If the item is flagged ready, changeType becomes 193 and the flag is cleared, so this
        // happens once per ready state.
        if (editItem.isReady()) {
            changeType = 193;
            editItem.setReady(false);
        }
    }

    /**
     * The base class handles the colour first. Targets 15, 16 and 17 are the values this fragment
     * passes to showColorPicker, and each is routed to its part's setter; other targets are
     * ignored here.
     */
    @Override
    public void onColorChanged(int target, int rgb) {
        super.onColorChanged(target, rgb);
        switch (target) {
            case 15: //传感器字体颜色
                setContentColor(rgb);
                break;
            case 16: //传感器单位颜色
                setUnitColor(rgb);
                break;
            case 17: //余 文字颜色
                setTextColor3(rgb);
                break;
            default:
                break;
        }
    }

    /**
     * Starts from the base class's colour and overrides it only for indices 15, 16 and 17,
     * returning the stored content, unit or extra-text colour.
     */
    @Override
    public int getColorForIndex(int index) {
        int rgb = super.getColorForIndex(index);
        switch (index) {
            case 15: //传感器：内容颜色
                rgb = editItem.getSensorModel().getContentFontColorRGB();
                break;
            case 16: //传感器：单位颜色
                rgb = editItem.getSensorModel().getUnitFontColorRGB();
                break;
            case 17: //余 文字颜色
                rgb = editItem.getSensorModel().getTextFontColorRGB();
                break;
            default:
                break;
        }
        return rgb;
    }

    /**
     * Updates the swatch and the model's content colour, then sets changeType to 195. An unchanged
     * colour returns early and does not mark a change.
     */
    private void setContentColor(int rgb) {
        if (suppressUpdates) return;

        //当前rgb
        int oldRgb = editItem.getSensorModel().getContentFontColorRGB();
        if (oldRgb == rgb)
            return;

        contentColorSwatch.setBackgroundColor(rgb);
        editItem.getSensorModel().setContentFontColorRGB(rgb);
        changeType = 195;
    }

    /**
     * Same contract as setContentColor, for the unit colour and its swatch.
     */
    private void setUnitColor(int rgb) {
        if (suppressUpdates) return;

        //当前rgb
        int oldRgb = editItem.getSensorModel().getUnitFontColorRGB();
        if (oldRgb == rgb)
            return;

        unitColorSwatch.setBackgroundColor(rgb);
        editItem.getSensorModel().setUnitFontColorRGB(rgb);
        changeType = 195;
    }

    /**
     * Same contract as setContentColor, for the extra-text colour and its swatch.
     */
    private void setTextColor3(int rgb) {
        if (suppressUpdates) return;

        //当前rgb
        int oldRgb = editItem.getSensorModel().getTextFontColorRGB();
        if (oldRgb == rgb)
            return;

        textColorSwatch.setBackgroundColor(rgb);
        editItem.getSensorModel().setTextFontColorRGB(rgb);
        changeType = 195;
    }


    /**
     * Lets the base class create the view, then asks the host activity whether the extended
     * section applies.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The cast requires the host to be a ProgramActivity; any other host throws a
        // ClassCastException here.
        showExtendedOptions = ((ProgramActivity) getActivity()).supportsTempHumidity();
        return view;
    }

    /**
     * Find all the views the we need to use
     */
    @Override
    protected void bindAllViews() {
        // Resolves every widget from rootView after the base bindings. Each later step that
        // touches these fields relies on this having run.
        super.bindAllViews();
        // optionalLayout is only shown or hidden through setOptionalLayoutVisible.
        optionalLayout = (LinearLayout) rootView.findViewById(R.id.layoutOptional);
        // 设置整数
        integerLengthRow = (RelativeLayout) rootView.findViewById(R.id.editProgramIntegerRow);
        integerLengthText = (TextView) rootView.findViewById(R.id.editProgramIntegerText);

        //设置小数
        decimalLengthRow = (RelativeLayout) rootView.findViewById(R.id.editProgramDecimalRow);
        decimalLengthText = (TextView) rootView.findViewById(R.id.editProgramDecimalText);

        //单页显示
        singleSelectSwitch = (SwitchView) rootView.findViewById(R.id.editProgramSingleSelectSwitch);

        //内容字体
        contentFontNameText = (TextView) rootView.findViewById(R.id.editProgramContentFontText);
        contentFontRow = (LinearLayout) rootView.findViewById(R.id.editProgramContentFontRow);

        //单位字体
        unitFontNameText = (TextView) rootView.findViewById(R.id.editProgramUnitFontText);
        unitFontRow = (LinearLayout) rootView.findViewById(R.id.editProgramUnitFontRow);

        //文字字体
        textFontNameText = (TextView) rootView.findViewById(R.id.editProgramYTextFontText);
        textFontRow = (LinearLayout) rootView.findViewById(R.id.editProgramYTextFontRow);

        //内容字号
        contentFontSizeText = (TextView) rootView.findViewById(R.id.editProgramContentFontSizeText);
        contentFontSizeRow = (LinearLayout) rootView.findViewById(R.id.editProgramContentFontSizeRow);

        //单位字号
        unitFontSizeText = (TextView) rootView.findViewById(R.id.editProgramUnitFontSizeText);
        unitFontSizeRow = (LinearLayout) rootView.findViewById(R.id.editProgramUnitFontSizeRow);

        //文字字号
        textFontSizeText = (TextView) rootView.findViewById(R.id.editProgramYTextFontSizeText);
        textFontSizeRow = (LinearLayout) rootView.findViewById(R.id.editProgramYTextFontSizeRow);

        //内容字体颜色
        contentColorSwatch = (TextView) rootView.findViewById(R.id.editProgramContentColorSwatch);
        contentColorRow = (LinearLayout) rootView.findViewById(R.id.editProgramContentColorRow);

        //单位字体颜色
        unitColorSwatch = (TextView) rootView.findViewById(R.id.editProgramUnitColorSwatch);
        unitColorRow = (LinearLayout) rootView.findViewById(R.id.editProgramUnitColorRow);

        //文字字体颜色
        textColorSwatch = (TextView) rootView.findViewById(R.id.editProgramYTextColorSwatch);
        textColorRow = (LinearLayout) rootView.findViewById(R.id.editProgramYTextColorRow);

        //内容开启粗体
        contentBoldIcon = (ImageView) rootView.findViewById(R.id.editProgramContentBoldIcon);
        //单位开启粗体
        unitBoldIcon = (ImageView) rootView.findViewById(R.id.editProgramUnitBoldIcon);
        //文字开启粗体
        textBoldIcon = (ImageView) rootView.findViewById(R.id.editProgramYTextBoldIcon);

        //内容开启斜体
        contentItalicIcon = (ImageView) rootView.findViewById(R.id.editProgramContentItalicIcon);
        //单位开启斜体
        unitItalicIcon = (ImageView) rootView.findViewById(R.id.editProgramUnitItalicIcon);
        //文字开启斜体
        textItalicIcon = (ImageView) rootView.findViewById(R.id.editProgramYTextItalicIcon);

        //内容开启下划
        contentUnderlineIcon = (ImageView) rootView.findViewById(R.id.editProgramContentUnderlineIcon);
        //单位开启下划
        unitUnderlineIcon = (ImageView) rootView.findViewById(R.id.editProgramUnitUnderlineIcon);
        //文字开启下划
        textUnderlineIcon = (ImageView) rootView.findViewById(R.id.editProgramYTextUnderlineIcon);

        //余	错误方式
        errorTypeRow = (RelativeLayout) rootView.findViewById(R.id.editProgramErrorTypeRow);
        //余	错误方式
        errorTypeText = (TextView) rootView.findViewById(R.id.editProgramErrorTypeText);
        //余	错误数字
        errorValueRow = (RelativeLayout) rootView.findViewById(R.id.editProgramErrorValueRow);
        //余	错误数字
        errorValueLabel = (TextView) rootView.findViewById(R.id.editProgramErrorValueLabel);
        //余	错误数字
        errorValueInput = (EditText) rootView.findViewById(R.id.editProgramErrorValueInput);

        //-----------余 扩展设置分隔标题--------------------------------------------------
        this.sectionTitleText2 = (TextView) this.rootView.findViewById(R.id.textViewSectionTitle2);

        //余 扩展设置属于-----------------------------------------------------------------
        extendedOptionsLayout = (LinearLayout) rootView.findViewById(R.id.layoutExtendedOptions);
        //余	文字:是否开启
        textSelectSwitch = (SwitchView) rootView.findViewById(R.id.editProgramTextSelectSwitch);
        //余	文字:显示
        textValueLayout = (LinearLayout) rootView.findViewById(R.id.editProgramTextValueLayout);
        //余	文字:显示内容
        textValueInput = (EditText) rootView.findViewById(R.id.editProgramTextValueInput);
    }

    @Override
    protected void initHooks() {
        super.initHooks();

        hideTabLayout();

        // 根据是否支持扩展设置，显示或隐藏扩展设置部分
        if (showExtendedOptions) {
            this.extendedOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            this.extendedOptionsLayout.setVisibility(View.GONE);
        }

        // All popups are created here, and refreshAll selects items in them, so initHooks must
        // come before the first refresh.
        buildIntegerPicker();
        buildDecimalPicker();
        buildErrorTypePicker();
        buildFontPicker(); //创建字体弹框list
        buildFontSizePicker(); //创建字号弹框list
    }

    // 是否显示字符设置部分

    protected void setOptionalLayoutVisible(boolean visible) {
        // Protected hook: callers choose whether the optional block is visible. It does not change
        // any model value or changeType.
        if (visible) {
            optionalLayout.setVisibility(View.VISIBLE);
        } else {
            optionalLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handle click events of the setting rows and style icons
     */
    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first. This switch covers only the rows and icons
        // registered in registerAllListeners; other IDs fall through to the default case.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.editProgramIntegerRow:
                // The digit and error-mode popups are anchored below programView. The font and
                // size menus are anchored below the tapped row's label instead.
                integerLengthPicker.showBelow(programView);
                break;
            case R.id.editProgramDecimalRow:
                decimalLengthPicker.showBelow(programView);
                break;
            case R.id.editProgramErrorTypeRow:
                errorTypePicker.showBelow(programView);
                break;
            case R.id.editProgramContentFontRow: //弹复选框
                // pickerTarget must be set before the shared menu opens, because its listener
                // reads the value only when an item is picked.
                pickerTarget = 0;
                fontPicker.showBelow(contentFontNameText);
                break;
            case R.id.editProgramUnitFontRow: //弹复选框
                pickerTarget = 1;
                fontPicker.showBelow(unitFontNameText);
                break;
            case R.id.editProgramYTextFontRow: //弹复选框
                pickerTarget = 2;
                fontPicker.showBelow(textFontNameText);
                break;
            case R.id.editProgramContentFontSizeRow:
                pickerTarget = 0;
                fontSizePicker.showBelow(contentFontSizeText);
                break;
            case R.id.editProgramUnitFontSizeRow:
                pickerTarget = 1;
                fontSizePicker.showBelow(unitFontSizeText);
                break;
            case R.id.editProgramYTextFontSizeRow:
                pickerTarget = 2;
                fontSizePicker.showBelow(textFontSizeText);
                break;
            case R.id.editProgramContentColorRow: { //字体颜色
                boolean disablePreset = false;
                boolean disableARGB = false;
                // For a non-zero gray level, both disablePreset and disableARGB are passed as
                // true; otherwise both stay false.
                if (editItem.getSensorModel().getGrayLevel() != 0) {
                    disablePreset = true;
                    disableARGB = true;
                }
                // Index 15 comes back through onColorChanged and getColorForIndex. Units use 16
                // and extra text uses 17.
                showColorPicker(15, false, false, disablePreset, disableARGB, false);
                break;
            }
            case R.id.editProgramUnitColorRow: {//单位颜色
                boolean disablePreset = false;
                boolean disableARGB = false;
                if (editItem.getSensorModel().getGrayLevel() != 0) {
                    disablePreset = true;
                    disableARGB = true;
                }
                showColorPicker(16, false, false, disablePreset, disableARGB, false);
                break;
            }
            case R.id.editProgramYTextColorRow: { //余	文字颜色
                boolean disablePreset = false;
                boolean disableARGB = false;
                if (editItem.getSensorModel().getGrayLevel() != 0) {
                    disablePreset = true;
                    disableARGB = true;
                }
                showColorPicker(17, false, false, disablePreset, disableARGB, false);
                break;
            }
            case R.id.editProgramContentBoldIcon: //内容加粗
                // Each style icon toggles its model flag and its tint together (red on, white
                // off), then sets changeType to 195 on every click.
                if (editItem.getSensorModel().getContentFontBold()) {
                    editItem.getSensorModel().setContentFontBold(false);
                    contentBoldIcon.setColorFilter(Color.WHITE);
                } else {
                    editItem.getSensorModel().setContentFontBold(true);
                    contentBoldIcon.setColorFilter(Color.RED);
                }
                changeType = 195;
                break;
            case R.id.editProgramUnitBoldIcon: //单位加粗
                if (editItem.getSensorModel().getUnitFontBold()) {
                    editItem.getSensorModel().setUnitFontBold(false);
                    unitBoldIcon.setColorFilter(Color.WHITE);
                } else {
                    editItem.getSensorModel().setUnitFontBold(true);
                    unitBoldIcon.setColorFilter(Color.RED);
                }
                changeType = 195;
                break;
            case R.id.editProgramYTextBoldIcon://余	文字加粗
                if (editItem.getSensorModel().getTextFontBold()) {
                    editItem.getSensorModel().setTextFontBold(false);
                    textBoldIcon.setColorFilter(Color.WHITE);
                } else {
                    editItem.getSensorModel().setTextFontBold(true);
                    textBoldIcon.setColorFilter(Color.RED);
                }
                changeType = 195;
                break;
            case R.id.editProgramContentItalicIcon://内容斜体
                if (editItem.getSensorModel().getContentFontItalic()) {
                    editItem.getSensorModel().setContentFontItalic(false);
                    contentItalicIcon.setColorFilter(Color.WHITE);
                } else {
                    editItem.getSensorModel().setContentFontItalic(true);
                    contentItalicIcon.setColorFilter(Color.RED);
                }
                changeType = 195;
                break;
            case R.id.editProgramUnitItalicIcon://单位斜体
                if (editItem.getSensorModel().getUnitFontItalic()) {
                    editItem.getSensorModel().setUnitFontItalic(false);
                    unitItalicIcon.setColorFilter(Color.WHITE);
                } else {
                    editItem.getSensorModel().setUnitFontItalic(true);
                    unitItalicIcon.setColorFilter(Color.RED);
                }
                changeType = 195;
                break;
            case R.id.editProgramYTextItalicIcon://余	文字斜体
                if (editItem.getSensorModel().getTextFontItalic()) {
                    editItem.getSensorModel().setTextFontItalic(false);
                    textItalicIcon.setColorFilter(Color.WHITE);
                } else {
                    editItem.getSensorModel().setTextFontItalic(true);
                    textItalicIcon.setColorFilter(Color.RED);
                }
                changeType = 195;
                break;
            case R.id.editProgramContentUnderlineIcon://内容下划
                if (editItem.getSensorModel().getContentFontUnderline()) {
                    editItem.getSensorModel().setContentFontUnderline(false);
                    contentUnderlineIcon.setColorFilter(Color.WHITE);
                } else {
                    editItem.getSensorModel().setContentFontUnderline(true);
                    contentUnderlineIcon.setColorFilter(Color.RED);
                }
                changeType = 195;
                break;
            case R.id.editProgramUnitUnderlineIcon://单位下划
                if (editItem.getSensorModel().getUnitFontUnderline()) {
                    editItem.getSensorModel().setUnitFontUnderline(false);
                    unitUnderlineIcon.setColorFilter(Color.WHITE);
                } else {
                    editItem.getSensorModel().setUnitFontUnderline(true);
                    unitUnderlineIcon.setColorFilter(Color.RED);
                }
                changeType = 195;
                break;
            case R.id.editProgramYTextUnderlineIcon://余	文字下划
                if (editItem.getSensorModel().getTextFontUnderline()) {
                    editItem.getSensorModel().setTextFontUnderline(false);
                    textUnderlineIcon.setColorFilter(Color.WHITE);
                } else {
                    editItem.getSensorModel().setTextFontUnderline(true);
                    textUnderlineIcon.setColorFilter(Color.RED);
                }
                changeType = 195;
                break;
            default:
                break;
        }
    }

}
