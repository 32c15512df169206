/*
 * Property panel for one kind of program partition (a lunar-calendar display). It edits the
 * partition's NongliModel: year, date, solar-term and holiday switches and colours, an optional
 * text line with font, size, colour and style, line spacing, simplified or traditional script, and
 * the holiday list. `onCreateView` builds the view once, then calls `initHooks` and
 * `registerAllListeners`, and calls `refreshAll` on every show. `refreshAll` copies the model into
 * the widgets while `suppressUpdates` is true, so listeners ignore those programmatic changes.
 * Each user edit writes to the model and sets `changeType` to a code that the inherited panel
 * logic reads.
 */
package com.fk189.fkshow.view.activity;

import app.display.NongliPartitionView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.ImageConstants;
import app.picker.ListItem;
import app.picker.MenuPopup;
import app.picker.SelectPopup;
import app.util.StringUtils;

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.model.HolidayModel;
import com.fk189.fkshow.view.user.SwitchView;

import listener.ColorPickListener;

import java.util.HashMap;
import java.util.List;

/**
 * Listens for colour picks through `ColorPickListener`. `onColorChanged` and `getColorForIndex`
 * map the tags 14 and 22 to 25 onto the model's colour fields.
 */
public class SettingsActivity extends ProgramPropertyFragment implements ColorPickListener {

    private CheckBox simpleChineseCheck;
    private TextView simpleChineseLabel;
    private CheckBox traditionalChineseCheck;
    private TextView traditionalChineseLabel;

    // 行间距

    private LinearLayout lineSpaceLayout;
    /**
     * Shows the current line spacing. Both this text and its layout open `lineSpacePicker` in
     * `onClick`.
     */
    private TextView lineSpaceView;

    // 行间距选择列表
    SelectPopup lineSpacePicker = null;
    // 字体名称选择列表
    MenuPopup fontPicker = null;
    // 字体大小选择列表
    MenuPopup fontSizePicker = null;

    /**
     * Tapping this text opens `HolidayActivity` with request code 1, and the result comes back in
     * `onActivityResult`.
     */
    private TextView holidayEditView;

    /**
     * Same order as the items added to `fontPicker`, so a menu position indexes straight into this
     * list.
     */
    private List<FontModel> fontList;
    /**
     * Currently selected partition. It is set only in `refreshAll`, and every listener and setter
     * reads the model through it.
     */
    private NongliPartitionView settingsFragment;
    private SwitchView singleSelectSwitch;
    private SwitchView yearSwitch;
    private SwitchView dateSwitch;
    private SwitchView solarTermSwitch;
    private SwitchView holidaySwitch;

    private LinearLayout holidayContainer;
    private RelativeLayout yearColorLayout;
    private TextView yearColorView;
    private RelativeLayout dateColorLayout;
    private TextView dateColorView;
    private RelativeLayout solarTermColorLayout;
    private TextView solarTermColorView;
    private RelativeLayout holidayColorLayout;
    private TextView holidayColorView;

    private SwitchView textSwitch;
    private LinearLayout textContainer;
    private EditText textEdit;
    private RelativeLayout fontColorLayout;
    private TextView fontColorView;
    private TextView fontNameView;
    private LinearLayout fontNameLayout;
    private TextView fontSizeView;
    private LinearLayout fontSizeLayout;
    private ImageView boldIcon2;
    private ImageView boldIcon;
    private ImageView underlineIcon;

    /**
     * Application object, taken in `onCreateView`. It supplies the downloaded fonts and builds
     * typefaces.
     */
    FkShowApp app = null;

    /// 回调监听器
    ///
    private SelectPopup.OnItemPickListener lineSpaceListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int index) {
            // Ignores picks fired while `refreshAll` is filling the widgets. The same guard opens
            // every listener and setter below.
            if (suppressUpdates) {
                return;
            }

            // Item positions are built as 0 to 100 with text equal to the position, so the index
            // itself is the line-space value. Re-picking the current value leaves `changeType`
            // untouched.
            if (settingsFragment.getNongliModel().getLineSpace() == index) {
                return;
            }

            lineSpaceView.setText(item.text);
            settingsFragment.getNongliModel().setLineSpace(index);
            changeType = 1;
        }
    };

    private SwitchView.CheckedChangeListener singleSelectListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) {
                return;
            }

            // The switch is inverted against the model: checked stores `singleSelect` false.
            // `refreshAll` applies the same inversion when it loads the switch.
            if (isChecked) {
                settingsFragment.getNongliModel().setSingleSelect(false);
            } else {
                settingsFragment.getNongliModel().setSingleSelect(true);
            }
            changeType = 1;
        }
    };

    private MenuPopup.OnMenuItemClickListener fontListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick( final ListItem item, final int pos) {
            if (suppressUpdates) {
                return;
            }
            fontNameView.setText(item.text);

            // `pos` indexes `fontList` because `initFontList` added one menu item per font in list
            // order. The label is updated before the same-font check, so it is refreshed even when
            // nothing changes.
            FontModel fontModel = fontList.get(pos);

            if (settingsFragment.getNongliModel().getFontID().equals(fontModel.getFontID())) {
                return;
            }

            // Updates the stored font ID, the partition's font model and its rendered typeface
            // together, so the preview matches the model.
            settingsFragment.getNongliModel().setFontID(fontModel.getFontID());
            settingsFragment.setFontModel(fontModel);
            settingsFragment.setTypeface(app.getTypeface(activity, fontModel));

            changeType = 19;
        }
    };

    private MenuPopup.OnMenuItemClickListener fontSizeListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick( final ListItem item,final int pos) {
            if (suppressUpdates) {
                return;
            }

            fontSizeView.setText(item.text);

            // Reads the size from the item text rather than the position. Items start at 5, so
            // position 0 is size 5.
            int fontSize = Integer.parseInt(item.text.toString());

            if (settingsFragment.getNongliModel().getFontSize() == fontSize) {
                return;
            }

            settingsFragment.getNongliModel().setFontSize(fontSize);
            changeType = 19;
        }
    };
    private SwitchView.CheckedChangeListener textSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) {
                return;
            }

            // Shows or hides the text settings block so that it follows the model's text-enabled
            // flag.
            if (isChecked) {
                textContainer.setVisibility(View.VISIBLE);
                settingsFragment.getNongliModel().setTextSelect(true);
            } else {
                textContainer.setVisibility(View.GONE);
                settingsFragment.getNongliModel().setTextSelect(false);
            }
            changeType = 3;
        }
    };
    private SwitchView.CheckedChangeListener yearSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) {
                return;
            }

            // After each of the four display switches changes, `updateSwitchStates` recomputes
            // which switch may no longer be turned off.
            settingsFragment.getNongliModel().setYearSelect(isChecked);
            changeType = 17;
            updateSwitchStates();
        }
    };
    private SwitchView.CheckedChangeListener dateSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) {
                return;
            }

            settingsFragment.getNongliModel().setDateSelect(isChecked);
            changeType = 17;
            updateSwitchStates();
        }
    };

    private SwitchView.CheckedChangeListener solarTermSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) {
                return;
            }

            settingsFragment.getNongliModel().setJieQiSelect(isChecked);
            changeType = 17;
            updateSwitchStates();
        }
    };

    private SwitchView.CheckedChangeListener holidaySwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (suppressUpdates) {
                return;
            }

            // Hides the holiday colour and edit controls when holidays are not displayed.
            if (isChecked){
                holidayContainer.setVisibility(View.VISIBLE);
            } else {
                holidayContainer.setVisibility(View.GONE);
            }
            settingsFragment.getNongliModel().setHolidaySelect(isChecked);
            changeType = 17;
            updateSwitchStates();
        }
    };
    /**
     * Rewrites the semicolon-separated holiday list before the script flag flips. Names that match
     * a user holiday are kept as is. Names that match a built-in holiday are replaced by the
     * string resource named after its order number. Names found in neither are dropped. An empty
     * or null list is left unchanged.
     */
    private void buildHolidaysContent() {
        String holidaysContent = settingsFragment.getNongliModel().getHolidaysContent();
        if (StringUtils.isEmpty(holidaysContent)) {
            return;
        }
        String[] holidays = holidaysContent.split(";");
        String holidaysNew = "";

        // Built-in and user holidays are both loaded here and matched by exact name.
        List<HolidayModel> systemHolidays = settingsFragment.loadHolidays();

        for (int i = 0; i < holidays.length; i++) {
            for (int j = 0; j < systemHolidays.size(); j ++) {
                if (holidays[i].equals(systemHolidays.get(j).getName())) {
                    if (systemHolidays.get(j).getIsUser()) {
                        holidaysNew += holidays[i];
                        holidaysNew += ";";
                    } else {
                        // Resource name is `nongli_holiday_item` plus the order number, offset by
                        // 100 while the flag still reads simplified. For example, order 3 with the
                        // flag true looks up `nongli_holiday_item103`, and with the flag false it
                        // looks up `nongli_holiday_item3`.
                        int index = systemHolidays.get(j).getOrderNo();
                        if (settingsFragment.getNongliModel().getIsSimpleChinese()){
                            index += 100;
                        }
                        int id = activity.getResources().getIdentifier("nongli_holiday_item" + index, "string", activity.getPackageName());
                        // `getIdentifier` returns 0 when no such resource exists, so the original
                        // name is kept in that case.
                        if (id != 0) {
                            holidaysNew += activity.getString(id);
                            holidaysNew += ";";
                        } else {
                            holidaysNew += holidays[i];
                            holidaysNew += ";";
                        }
                    }
                    // Stops at the first matching name, so each input entry appends at most one
                    // entry.
                    break;
                }
            }
        }
        // 去掉末尾的分号
        if (!holidaysNew.isEmpty()) {
            // Each kept entry adds a trailing `;`, so one character is cut. For example, `A;B;`
            // becomes `A;B`.
            holidaysNew = holidaysNew.substring(0, holidaysNew.length() - 1);
        }

        settingsFragment.getNongliModel().setHolidaysContent(holidaysNew);
    }

    private View.OnClickListener simpleChineseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The checkboxes reach `selectSimpleChinese` only through this guard, while the labels
            // call it directly from `onClick`.
            if (suppressUpdates) {
                return;
            }

            selectSimpleChinese();
        }
    };

    private View.OnClickListener traditionalChineseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (suppressUpdates) {
                return;
            }

            selectTraditionalChinese();
        }
    };

    ///// 初始化
    //////////////////
    private void initFontList() {
        // Menu items follow `app.getDownloadedFonts()` order. The font listener relies on that
        // order to map a position back to a `FontModel`.
        fontPicker = new MenuPopup(activity);
        fontPicker.setListener(fontListener);
        fontList = app.getDownloadedFonts();
        for (FontModel fontModel : fontList) {
            fontPicker.addItem(new ListItem(activity, fontModel.getFontName()));
        }
    }
    private void initFontSizePicker() {
        fontSizePicker = new MenuPopup(activity);
        fontSizePicker.setListener(fontSizeListener);

        // Offers sizes 5 to 300 inclusive, which is 296 items.
        for (int fontSize = 5; fontSize <= 300; fontSize++) {
            fontSizePicker.addItem(new ListItem(activity, "" + fontSize));
        }
    }

    private void initLineSpacePicker() {
        // Offers 101 entries, 0 to 100. `refreshAll` looks up the item by the model's line-space
        // value, so that value must lie in this range.
        lineSpacePicker = new SelectPopup(getActivity(), 1, this.activity.getString(R.string.tip_line_space));
        lineSpacePicker.setListener(lineSpaceListener);

        for (int lineSpace = 0; lineSpace < 101; lineSpace++) {
            lineSpacePicker.addItem(new ListItem(activity, "" + lineSpace, false));
        }
    }
    private void setTextFontColor(int color) {
        if (suppressUpdates) {
            return;
        }

        // An unchanged colour returns before `changeType` is touched. The four setters below
        // follow the same pattern.
        if (settingsFragment.getNongliModel().getTextFontColorRGB() == color) {
            // 颜色没变，不需要处理
            return;
        }

        // The swatch is updated before the model, and both end up holding the new colour.
        fontColorView.setBackgroundColor(color);

        settingsFragment.getNongliModel().setTextFontColorRGB(color);

        changeType = 3;
    }
    private void setHolidayColor(int color) {
        if (suppressUpdates) {
            return;
        }

        if (settingsFragment.getNongliModel().getHolidayRGB() == color) {
            // 颜色没变，不需要处理
            return;
        }

        holidayColorView.setBackgroundColor(color);

        settingsFragment.getNongliModel().setHolidayRGB(color);

        changeType = 17;
    }

    private void setSolarTermColor(int color) {
        if (suppressUpdates) {
            return;
        }

        if (settingsFragment.getNongliModel().getJieQiRGB() == color) {
            // 颜色没变，不需要处理
            return;
        }

        solarTermColorView.setBackgroundColor(color);

        settingsFragment.getNongliModel().setJieQiRGB(color);

        changeType = 17;
    }

    private void setDateColor(int color) {
        if (suppressUpdates) {
            return;
        }

        if (settingsFragment.getNongliModel().getDateRGB() == color) {
            // 颜色没变，不需要处理
            return;
        }

        dateColorView.setBackgroundColor(color);

        settingsFragment.getNongliModel().setDateRGB(color);

        changeType = 17;
    }
    private void setYearColor(int color) {
        if (suppressUpdates) {
            return;
        }

        if (settingsFragment.getNongliModel().getYearRGB() == color) {
            // 颜色没变，不需要处理
            return;
        }

        yearColorView.setBackgroundColor(color);

        settingsFragment.getNongliModel().setYearRGB(color);

        changeType = 17;
    }
    // 至少保留一个开关处于打开状态
    private void updateSwitchStates() {
        // Re-enables all four switches first, so a lock from a previous state never lingers.
        yearSwitch.setEnabled(true);
        dateSwitch.setEnabled(true);
        solarTermSwitch.setEnabled(true);
        holidaySwitch.setEnabled(true);

        // When exactly one switch is left on, that switch is disabled so it cannot be turned off.
        // For example, with only year on, the first three tests fail and the last one disables
        // `yearSwitch`. Only the first matching test applies. If all four are off, the first test
        // disables `holidaySwitch`.
        if (!yearSwitch.isChecked() && !dateSwitch.isChecked() && !solarTermSwitch.isChecked()){
            holidaySwitch.setEnabled(false);
            return;
        }

        if (!yearSwitch.isChecked() && !dateSwitch.isChecked() && !holidaySwitch.isChecked()){
            solarTermSwitch.setEnabled(false);
            return;
        }

        if (!yearSwitch.isChecked() && !solarTermSwitch.isChecked() && !holidaySwitch.isChecked()){
            dateSwitch.setEnabled(false);
            return;
        }

        if (!dateSwitch.isChecked() && !solarTermSwitch.isChecked() && !holidaySwitch.isChecked()){
            yearSwitch.setEnabled(false);
        }
    }
    private void selectSimpleChinese() {
        // Checks the boxes even when the language is unchanged, which also undoes a tap that
        // cleared the already-checked box.
        simpleChineseCheck.setChecked(true);
        traditionalChineseCheck.setChecked(false);
        if (settingsFragment.getNongliModel().getIsSimpleChinese()) {
            return;
        }
        // Runs while the flag still holds the old language, which is the value
        // `buildHolidaysContent` uses for its resource offset.
        buildHolidaysContent();

        settingsFragment.getNongliModel().setIsSimpleChinese(true);

        changeType = 17;
    }

    private void selectTraditionalChinese() {
        simpleChineseCheck.setChecked(false);
        traditionalChineseCheck.setChecked(true);
        if (!settingsFragment.getNongliModel().getIsSimpleChinese()) {
            return;
        }
        // As in `selectSimpleChinese`, the holidays are rewritten before the flag changes.
        buildHolidaysContent();

        settingsFragment.getNongliModel().setIsSimpleChinese(false);

        changeType = 17;
    }

    ///// 覆盖父类的方法
    //////////////////

    @Override
    protected void registerAllListeners() {
        // Colour rows, style icons, font rows, the line-space row, the holiday link and the
        // language labels all route to this panel's `onClick`. The switches and checkboxes use
        // their own listeners.
        super.registerAllListeners();

        singleSelectSwitch.setOnCheckedChangeListener(singleSelectListener);
        yearSwitch.setOnCheckedChangeListener(yearSwitchListener);
        dateSwitch.setOnCheckedChangeListener(dateSwitchListener);
        solarTermSwitch.setOnCheckedChangeListener(solarTermSwitchListener);
        holidaySwitch.setOnCheckedChangeListener(holidaySwitchListener);

        yearColorLayout.setOnClickListener(this);
        dateColorLayout.setOnClickListener(this);
        solarTermColorLayout.setOnClickListener(this);
        holidayColorLayout.setOnClickListener(this);

        textSwitch.setOnCheckedChangeListener(textSwitchListener);

        fontColorLayout.setOnClickListener(this);
        boldIcon2.setOnClickListener(this);
        boldIcon.setOnClickListener(this);
        underlineIcon.setOnClickListener(this);
        fontNameLayout.setOnClickListener(this);
        fontSizeLayout.setOnClickListener(this);

        lineSpaceView.setOnClickListener(this);
        lineSpaceLayout.setOnClickListener(this);
        holidayEditView.setOnClickListener(this);
        simpleChineseCheck.setOnClickListener(simpleChineseClickListener);
        traditionalChineseCheck.setOnClickListener(traditionalChineseClickListener);
        simpleChineseLabel.setOnClickListener(this);
        traditionalChineseLabel.setOnClickListener(this);
        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressUpdates) {
                    return;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressUpdates) {
                    return;
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (suppressUpdates) {
                    return;
                }
                // Edits can arrive before any partition has been loaded, or after the fragment has
                // been detached, and then there is no model to write.
                if (settingsFragment == null) {
                    return;
                }

                if (!isAdded()) {
                    return;
                }
                // Caps the text at 100 characters. The delete fires this watcher again, and that
                // second pass stores the trimmed text.
                if (editable.length() > 100) {
                    editable.delete(100, editable.length());
                    return;
                }

                String value = settingsFragment.getNongliModel().getTextValue();
                // Skips writing when the text already matches the model, such as after
                // `refreshAll` sets it.
                if (value.equals(editable.toString())) {
                    return;
                }

                settingsFragment.getNongliModel().setTextValue(editable.toString());
                changeType = 3;
            }
        });
    }

    @Override
    public void refreshAll() {
        // Runs only after `suppressListeners` has been set true, as `onCreateView` does before it
        // calls this method.
        if (!suppressListeners) {
            return;
        }
        // 仅处理农历分区
        if (controller.getSelected().getPartitionModel().getPartitionType() != 9) {
            return;
        }

        // Turns on the guard so that every setter below, which may fire listeners, is ignored by
        // them. It is cleared at the end.
        suppressUpdates = true;
        super.refreshAll();

        settingsFragment = (NongliPartitionView) controller.getSelected();

        singleSelectSwitch.setChecked(!settingsFragment.getNongliModel().getSingleSelect());
        yearSwitch.setChecked(settingsFragment.getNongliModel().getYearSelect());
        dateSwitch.setChecked(settingsFragment.getNongliModel().getDateSelect());
        solarTermSwitch.setChecked(settingsFragment.getNongliModel().getJieQiSelect());
        holidaySwitch.setChecked(settingsFragment.getNongliModel().getHolidaySelect());
        if (settingsFragment.getNongliModel().getHolidaySelect()){
            holidayContainer.setVisibility(View.VISIBLE);
        } else {
            holidayContainer.setVisibility(View.GONE);
        }
        updateSwitchStates();

        int lineSpace = settingsFragment.getNongliModel().getLineSpace();
        // The line-space value is used directly as the item position, because the picker entries
        // are 0 to 100.
        lineSpacePicker.selectItem(lineSpace);
        ListItem lineSpaceItem = lineSpacePicker.getItem2(lineSpace);
        lineSpaceView.setText(lineSpaceItem.text);

        if (settingsFragment.getNongliModel().getIsSimpleChinese()){
            simpleChineseCheck.setChecked(true);
            traditionalChineseCheck.setChecked(false);
        } else {
            simpleChineseCheck.setChecked(false);
            traditionalChineseCheck.setChecked(true);
        }

        yearColorView.setBackgroundColor(settingsFragment.getNongliModel().getYearRGB());
        dateColorView.setBackgroundColor(settingsFragment.getNongliModel().getDateRGB());
        solarTermColorView.setBackgroundColor(settingsFragment.getNongliModel().getJieQiRGB());
        holidayColorView.setBackgroundColor(settingsFragment.getNongliModel().getHolidayRGB());
        textSwitch.setChecked(settingsFragment.getNongliModel().getTextSelect());
        if (settingsFragment.getNongliModel().getTextSelect()){
            textContainer.setVisibility(View.VISIBLE);
        } else {
            textContainer.setVisibility(View.GONE);
        }
        textEdit.setText(settingsFragment.getNongliModel().getTextValue());
        fontColorView.setBackgroundColor(settingsFragment.getNongliModel().getTextFontColorRGB());

        fontNameView.setText(settingsFragment.getFontModel().getFontName());
        settingsFragment.setTypeface(app.getTypeface(activity, settingsFragment.getFontModel()));
        fontSizeView.setText(""+settingsFragment.getNongliModel().getFontSize());
        if (settingsFragment.getNongliModel().getFontBold()) {
            // A red tint marks a style as on and white as off. The same convention is used in
            // `onClick`.
            boldIcon2.setColorFilter(0xFFFF0000);
        } else {
            boldIcon2.setColorFilter(0xFFFFFFFF);
        }
        if (settingsFragment.getNongliModel().getFontItalic()) {
            boldIcon.setColorFilter(0xFFFF0000);
        } else {
            boldIcon.setColorFilter(0xFFFFFFFF);
        }

        if (settingsFragment.getNongliModel().getFontUnderline()) {
            underlineIcon.setColorFilter(0xFFFF0000);
        } else {
            underlineIcon.setColorFilter(0xFFFFFFFF);

        }

        // A partition flagged ready gets the default holiday list once. The flag is then cleared
        // so later refreshes keep the user's list.
        if (settingsFragment.isReady()) {
            settingsFragment.getNongliModel().setHolidaysContent(ImageConstants.DEFAULT_HOLIDAYS_CONTENT);
            changeType = 17;

            settingsFragment.setReady(false);
        }

        suppressUpdates = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the holiday editor started from `onClick`. Any result other than
        // `RESULT_OK` is ignored.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1:
                String holidaysContent =  data.getExtras().getString("HolidaysContent");

                settingsFragment.getNongliModel().setHolidaysContent(holidaysContent);

                // An empty holiday list also turns the holiday display off in both the model and
                // the switch.
                if (StringUtils.isEmpty(holidaysContent)){
                   settingsFragment.getNongliModel().setHolidaySelect(false);
                   holidaySwitch.setChecked(false);
                }
                changeType = 17;
                break;
            default:
                break;
        }
    }
    ///// 事件处理
    //////////////////

    @Override
    public void onColorChanged(final int colorTag, int color) {
        // The parent handles its own tags first, and this panel handles only the five tags below.
        super.onColorChanged(colorTag, color);

        switch (colorTag) {
            case 14: // 文字颜色
                setTextFontColor(color);
                break;
            case 22: // 年份颜色
                setYearColor(color);
                break;
            case 23: // 日期颜色
                setDateColor(color);
                break;
            case 24: // 节气颜色
                setSolarTermColor(color);
                break;
            case 25: // 节日颜色
                setHolidayColor(color);
                break;
            default:
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates and wires the view only on first creation. Later calls reuse it.
        super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            app = (FkShowApp)this.activity.getApplication();

            this.rootView = inflater.inflate(R.layout.activity_settings,
                    container, false);

            bindAllViews();
            initHooks();
            registerAllListeners();
        } else {
            // A reused root may still be attached to its old container, so it is detached before
            // being returned for re-attachment.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // `refreshAll` requires this flag, so the panel reloads from the selected partition every
        // time it is shown.
        suppressListeners = true;
        refreshAll();

        return this.rootView;
    }

    @Override
    protected void bindAllViews() {
        // IDs come from `activity_settings`. `boldIcon` is bound to `icon_font_bold`, which
        // `onClick` and `refreshAll` treat as italic.
        super.bindAllViews();
        singleSelectSwitch = this.rootView.findViewById(R.id.checkbox_single_select);
        yearSwitch = this.rootView.findViewById(R.id.view_switch_year);
        dateSwitch = rootView.findViewById(R.id.view_switch_date);
        solarTermSwitch = rootView.findViewById(R.id.view_switch_solar_term);
        holidaySwitch = rootView.findViewById(R.id.view_switch_holiday);
        holidayContainer = rootView.findViewById(R.id.holiday_container);
        yearColorLayout = rootView.findViewById(R.id.layout_year_color);
        yearColorView = rootView.findViewById(R.id.view_year_color);
        dateColorLayout = rootView.findViewById(R.id.layout_date_color);
        dateColorView = rootView.findViewById(R.id.view_date_color);
        solarTermColorLayout = rootView.findViewById(R.id.layout_solar_term_color);
        solarTermColorView = rootView.findViewById(R.id.view_solar_term_color);
        holidayColorLayout = rootView.findViewById(R.id.layout_holiday_color);
        holidayColorView = rootView.findViewById(R.id.view_holiday_color);
        textSwitch = rootView.findViewById(R.id.view_switch_text);
        textContainer = rootView.findViewById(R.id.text_container);
        textEdit = rootView.findViewById(R.id.edit_text);
        fontColorLayout = rootView.findViewById(R.id.layout_text_font_color);
        fontColorView = rootView.findViewById(R.id.view_color);
        fontNameView = rootView.findViewById(R.id.txt_font_name);
        fontNameLayout = rootView.findViewById(R.id.layout_font_name);
        fontSizeView = rootView.findViewById(R.id.txt_font_size);
        fontSizeLayout = rootView.findViewById(R.id.layout_font_size);
        boldIcon2 =  rootView.findViewById(R.id.icon_text_font_bold);
        boldIcon = rootView.findViewById(R.id.icon_font_bold);
        underlineIcon =  rootView.findViewById(R.id.icon_font_underline);

        lineSpaceLayout = this.rootView.findViewById(R.id.layout_line_space);
        lineSpaceView = this.rootView.findViewById(R.id.txt_line_space);

        holidayEditView = this.rootView.findViewById(R.id.txt_holiday_setting);
        simpleChineseCheck = this.rootView.findViewById(R.id.checkbox_simple_chinese);
        simpleChineseLabel = this.rootView.findViewById(R.id.txt_simple_chinese);
        traditionalChineseCheck = this.rootView.findViewById(R.id.checkbox_traditional_chinese);
        traditionalChineseLabel = this.rootView.findViewById(R.id.txt_traditional_chinese);
    }

    @Override
    public int getColorForIndex(final int index) {
        // Starts from the parent's colour and overrides it only for this panel's tags, so the
        // colour picker opens on the model's current value.
        int color = super.getColorForIndex(index);
        switch (index) {
            case 14: // 文字颜色

                color = settingsFragment.getNongliModel().getTextFontColorRGB();
                break;
            case 22: // 年份颜色
                color = settingsFragment.getNongliModel().getYearRGB();
                break;
            case 23: // 日期颜色
                color = settingsFragment.getNongliModel().getDateRGB();
                break;
            case 24: // 节气颜色
                color = settingsFragment.getNongliModel().getJieQiRGB();
                break;
            case 25: // 节日颜色
                color = settingsFragment.getNongliModel().getHolidayRGB();
                break;
            default:
                break;
        }
        return color;
    }

    @Override
    protected void initHooks() {
        // Builds the three pickers before `registerAllListeners` and `refreshAll` run, because
        // `refreshAll` reads `lineSpacePicker`.
        super.initHooks();

        hideTabLayout();
        initFontList();
        initFontSizePicker();
        initLineSpacePicker();
    }

    @Override
    public void onClick(View view) {
        // The parent sees every click first. This switch then handles this panel's IDs and ignores
        // any others.
        super.onClick(view);

        switch (view.getId()) {
            case R.id.layout_line_space:
            case R.id.txt_line_space:
                lineSpacePicker.showBelow(programView);
                break;

            // The labels switch language without the `suppressUpdates` check that guards the
            // checkbox listeners.
            case R.id.txt_simple_chinese:
                selectSimpleChinese();
                break;
            case R.id.txt_traditional_chinese:
                selectTraditionalChinese();
                break;
            case R.id.txt_holiday_setting:
                HashMap<String, Object> bundle = new HashMap<>();
                Intent intent = new Intent();
                intent.setClass(getActivity(), HolidayActivity.class);
                // Passes the live model inside a map under `map`. Edits come back as a
                // `HolidaysContent` string in `onActivityResult`.
                bundle.put("NongliModel", settingsFragment.getNongliModel());
                intent.putExtra("map", bundle);
                startActivityForResult(intent, 1);
                break;
            case R.id.layout_year_color:
                // Each colour row opens the picker with its tag, and `onColorChanged` routes the
                // chosen colour back by that tag.
                showColorPicker(22, false, false, true, true, false);
                break;
            case R.id.layout_date_color:
                showColorPicker(23, false, false, true, true, false);
                break;
            case R.id.layout_solar_term_color:
                showColorPicker(24, false, false, true, true, false);
                break;
            case R.id.layout_holiday_color:
                showColorPicker(25, false, false, true, true, false);
                break;

            case R.id.layout_text_font_color:
                showColorPicker(14, false, false, true, true, false);
                break;
            case R.id.layout_font_name:
                fontPicker.showBelow(fontNameView);
                break;
            case R.id.layout_font_size:
                fontSizePicker.showBelow(fontSizeView);
                break;
            case R.id.icon_text_font_bold:
                // 加粗
                if (settingsFragment.getNongliModel().getFontBold()) {
                    settingsFragment.getNongliModel().setFontBold(false);
                    boldIcon2.setColorFilter(0xFFFFFFFF);
                } else {
                    settingsFragment.getNongliModel().setFontBold(true);
                    boldIcon2.setColorFilter(0xFFFF0000);
                }
                changeType = 19;
                break;
            case R.id.icon_font_bold:
                // 斜体
                if (settingsFragment.getNongliModel().getFontItalic()) {
                    settingsFragment.getNongliModel().setFontItalic(false);
                    boldIcon.setColorFilter(0xFFFFFFFF);
                } else {
                    settingsFragment.getNongliModel().setFontItalic(true);
                    boldIcon.setColorFilter(0xFFFF0000);
                }
                changeType = 19;
                break;
            case R.id.icon_font_underline:
                // 划线
                if (settingsFragment.getNongliModel().getFontUnderline()) {
                    settingsFragment.getNongliModel().setFontUnderline(false);
                    underlineIcon.setColorFilter(0xFFFFFFFF);
                } else {
                    settingsFragment.getNongliModel().setFontUnderline(true);
                    underlineIcon.setColorFilter(0xFFFF0000);
                }
                changeType = 19;
                break;

            default:
                break;
        }
    }

}
