/*
 * Edits the settings of the selected clock partition. Switches, pick-lists, colour rows and a text
 * box in the fragment_clock layout each write one value into the partition's date model and then
 * ask the partition to refresh. onCreateView builds and wires the views once, through bindViews,
 * showDefaultViews and setupListeners. After that, initState copies the model back into the
 * widgets each time the fragment is shown. Every handler returns early while suppressEvents is
 * set, and initState holds that flag true while it fills the widgets, so those writes don't echo
 * back into the model. Colour rows open the inherited picker with slots 11 to 14, which
 * onColorChanged and getColorForSlot map to the date, time, week and font colours.
 */
package app.albeno;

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

import listener.ColorPickListener;
import app.display.DatePartition;
import app.picker.ListItem;
import app.picker.MenuPopup;
import app.picker.SelectPopup;
import app.util.LocaleHelper;

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.view.user.SwitchView;

import java.util.List;
import java.util.Locale;

/**
 * Registered as the colour-pick listener, so the picker reports chosen colours through
 * onColorChanged and asks for the current colour through getColorForSlot.
 */
public class ClockPropertyFragment extends ProgramEditorFragment implements ColorPickListener {
    /**
     * Selected partition, cast in initState once its partition type has passed the check. Every
     * handler dereferences it, so handlers rely on initState having assigned it first; only the
     * text watcher checks it for null.
     */
    private DatePartition controller2;
    /**
     * These pick-lists are built in showDefaultViews, shown from onClick, and re-selected from the
     * model in initState.
     */
    SelectPopup dateFormatPopup = null;
    SelectPopup timeFormatPopup = null;
    SelectPopup weekFormatPopup = null;
    SelectPopup equationAmPmPopup = null;
    SelectPopup hourPopup = null;
    SelectPopup minutePopup = null;

    /**
     * Shows the inverse of the model's single-select value, both here and in singleSelectListener.
     */
    private SwitchView singleSelectSwitch;

    private SwitchView dateSwitch;

    private LinearLayout dateOptionsLayout;
    private RelativeLayout dateFormatRow;
    private TextView dateFormatText;
    private RelativeLayout dateColorRow;
    private TextView dateColorView;
    private SwitchView yearSwitch;
    private SwitchView monthSwitch;
    private SwitchView daySwitch;

    private SwitchView timeSwitch;

    private LinearLayout timeOptionsLayout;
    private RelativeLayout timeFormatRow;
    private TextView timeFormatText;
    private RelativeLayout timeColorRow;
    private TextView timeColorView;
    private SwitchView hourSwitch;
    private SwitchView minuteSwitch;
    private SwitchView secondSwitch;
    private SwitchView doubleFlickerSwitch;
    /**
     * Hidden whenever the time format index is 0, both in timeFormatListener and in initState.
     */
    private RelativeLayout doubleFlickerRow;

    private SwitchView weekSwitch;

    private LinearLayout weekOptionsLayout;
    private RelativeLayout weekFormatRow;
    private TextView weekFormatText;
    private RelativeLayout weekColorRow;
    private TextView weekColorView;

    private RelativeLayout equationRow;
    private TextView equationText;
    private RelativeLayout hourRow;
    private TextView hourText;
    private RelativeLayout minuteRow;
    private TextView minuteText;

    private SwitchView textSwitch;

    private LinearLayout textOptionsLayout;
    private EditText textValueEdit;
    private RelativeLayout fontColorRow;
    private TextView fontColorView;
    private TextView fontNameText;
    private LinearLayout fontNameRow;
    private TextView fontSizeText;
    private LinearLayout fontSizeRow;
    private ImageView boldIcon;
    private ImageView italicIcon;
    private ImageView underlineIcon;

    MenuPopup fontNamePopup = null;
    MenuPopup fontSizePopup = null;
    FkShowApp app = null;
    /**
     * Raw list of FontModel from the application's downloaded fonts. Menu items are added in this
     * list's order, so a menu position indexes the list directly in fontNameListener.
     */
    private List fontModels;

    /**
     * Builds the week-format list from three display strings found by resource name. The item
     * pre-marked as selected depends on whether the locale country is "CN".
     */
    private void initWeekFormatPopup() {
        weekFormatPopup = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.program_property_date_week_format2));
        weekFormatPopup.setListener(weekFormatListener);

        int defaultIndex;
        Locale locale = LocaleHelper.getInstance().getLocale();
        if(locale.getCountry().equals("CN"))
        {
            defaultIndex = 1;
        }
        else
        {
            defaultIndex = 2;
        }

        // Resource names are numbered from 1, so loop value i lands at popup position i-1. Outside
        // "CN" the default is i=2, which is position 1, the same index applyDefaultFormats stores.
        for(int i = 1; i <= 3; i++)
        {
            // getIdentifier resolves the string by name at run time and returns 0 when no resource
            // has that name. getString(0) would then throw, so every numbered name in this range
            // must exist.
            int resourceId = getResources().getIdentifier("program_property_date_week_format_display_item" + i,
                    "string", activity.getPackageName());
            if(i == defaultIndex)
                weekFormatPopup.addItem(new ListItem(activity, getString(resourceId), true));
            else
                weekFormatPopup.addItem(new ListItem(activity, getString(resourceId), false));
        }
    }

    /**
     * Position 0 is the 12-hour entry and position 1 is the 24-hour entry. equationAmPmListener
     * and initState both rely on this order.
     */
    private void initEquationPopup() {
        equationAmPmPopup = new SelectPopup(getActivity(), 1, this.activity.getString(R.string.program_property_time_equation));
        equationAmPmPopup.setListener(equationAmPmListener);

        this.equationAmPmPopup.addItem(new ListItem(this.activity, this.activity.getString(R.string.program_property_time_equation_hour12), true));
        this.equationAmPmPopup.addItem(new ListItem(this.activity,this.activity.getString(R.string.program_property_time_equation_hour24), false));
    }

    /**
     * Twenty-four items labelled "0" to "23", so a picked position equals the hour itself.
     * equationHourListener stores the position directly, and initState selects by the stored hour.
     */
    private void initHourPopup() {
        hourPopup = new SelectPopup(getActivity(), 1,
                this.activity.getString(R.string.program_property_time_equation) + " - "
                + this.activity.getString(R.string.program_property_time_equation_hour));
        hourPopup.setListener(equationHourListener);

        for(int i = 0; i <= 23 ; i++)
        {
            if(i == 0)
                hourPopup.addItem(new ListItem(activity, i + "", true));
            else
                hourPopup.addItem(new ListItem(activity, i + "", false));
        }
    }

    /**
     * Sixty items labelled "0" to "59"; as with hours, the position is the minute value.
     */
    private void initMinutePopup() {
        minutePopup = new SelectPopup(getActivity(), 1,
                this.activity.getString(R.string.program_property_time_equation) + " - "
                + this.activity.getString(R.string.program_property_time_equation_minute));
        minutePopup.setListener(equationMinuteListener);

        for(int i = 0; i <= 59 ; i++)
        {
            if(i == 0)
                minutePopup.addItem(new ListItem(activity, i + "", true));
            else
                minutePopup.addItem(new ListItem(activity, i + "", false));
        }
    }

    /**
     * 处理周格式选择
     */
    private SelectPopup.OnItemPickListener weekFormatListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            // Unlike the date list, this handler updates the label before checking whether the
            // index changed.
            if(suppressEvents) return;

            weekFormatText.setText(item.text);

            // Re-picking the current index only relabels and does not refresh the partition.
            if(controller2.getDateModel().getWeekFormatIndex() == position) return;

            controller2.getDateModel().setWeekFormatIndex((byte)position);

            // Looks up the format string rather than the display string, offset by one because the
            // names are 1-based. For example, position 1 resolves
            // "program_property_date_week_format_item2".
            int resourceId = activity.getResources().getIdentifier("program_property_date_week_format_item"+(position+1) ,
                    "string", activity.getPackageName());
            controller2.setWeekFormat(activity.getString(resourceId));
            controller2.refresh(19);
        }
    };

    /**
     * 处理 equation 选择
     */
    private SelectPopup.OnItemPickListener equationAmPmListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            // No unchanged-value check here, so every pick rewrites the flag and refreshes with
            // code 1.
            if(suppressEvents) return;

            equationText.setText(item.text.toString());

            // Position 0 is the 12-hour entry, stored as equationSelect true; any other position
            // stores false.
            if(position == 0)
            {
                controller2.getDateModel().setEquationSelect(true);
            }
            else{
                controller2.getDateModel().setEquationSelect(false);
            }
            controller2.refresh(1);
        }
    };

    /**
     * 处理 equation 小时选择
     */
    private SelectPopup.OnItemPickListener equationHourListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            if(suppressEvents) return;

            // Positions map one to one onto hours 0 to 23, so comparing the position against the
            // stored hour detects a re-pick.
            if(controller2.getDateModel().getEquationHour() == position) return;

            // The label changes only after a real change, because the early return above skips it.
            hourText.setText(item.text.toString());

            controller2.getDateModel().setEquationHour((byte)position);
            controller2.refresh(1);
        }
    };

    /**
     * 处理 equation 分钟选择
     */
    private SelectPopup.OnItemPickListener equationMinuteListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            if(suppressEvents) return;

            // Same one-to-one rule as hours, here for minutes 0 to 59.
            if(controller2.getDateModel().getEquationMinute() == position) return;

            minuteText.setText(item.text.toString());

            controller2.getDateModel().setEquationMinute((byte)position);
            controller2.refresh(1);
        }
    };

    /**
     * 设置默认的格式
     */
    private void applyDefaultFormats() {
        // Called from initState only while the partition reports ready. It pushes one format
        // string for date, time and week into the partition.
        int resourceId;
        String dateFormatString, timeFormatString, weekFormatString;
        Locale locale = LocaleHelper.getInstance().getLocale();
        // For "CN" the stored indices are left as they are and the first format strings are used.
        if(locale.getCountry().equals("CN"))
        {
            dateFormatString = "program_property_date_date_format_item" + 1;
            timeFormatString = "program_property_date_time_format_item" + 1;
            weekFormatString = "program_property_date_week_format_item" + 1;
        }
        else
        {
            // Outside "CN" all three indices are set to 1, and the second strings are used to
            // match. Index 1 pairs with resource item2, the same +1 offset the listeners apply.
            controller2.getDateModel().setDateFormatIndex((byte)1);
            controller2.getDateModel().setTimeFormatIndex((byte)1);
            controller2.getDateModel().setWeekFormatIndex((byte)1);

            dateFormatString = "program_property_date_date_format_item" + 2;
            timeFormatString = "program_property_date_time_format_item" + 2;
            weekFormatString = "program_property_date_week_format_item" + 2;
        }

        resourceId = activity.getResources().getIdentifier(dateFormatString,
                "string", activity.getPackageName());
        controller2.setDateFormat(activity.getString(resourceId));

        resourceId = activity.getResources().getIdentifier(timeFormatString,
                "string", activity.getPackageName());
        controller2.setTimeFormat(activity.getString(resourceId));

        resourceId = activity.getResources().getIdentifier(weekFormatString,
                "string", activity.getPackageName());
        controller2.setWeekFormat(activity.getString(resourceId));
    }

    /**
     * 初始化字体名称选择
     */
    private void initFontNamePopup() {
        // Depends on app, which onCreateView assigns before it calls showDefaultViews. The font
        // list is read once here, so fonts downloaded later do not appear until the views are
        // rebuilt.
        fontNamePopup = new MenuPopup(this.activity);
        fontNamePopup.setListener(fontNameListener);

        fontModels = app.getDownloadedFonts();

        // Unchecked cast of the raw list. Each element must be a FontModel, or getFontName fails
        // on the first bad entry.
        for(FontModel model : (List<FontModel>) fontModels){
            fontNamePopup.addItem(new ListItem(activity, model.getFontName()));
        }
    }

    /**
     * 初始化字体大小选择
     */
    private void initFontSizePopup() {
        // Holds 296 entries for sizes 5 to 300. fontSizeListener parses the item text instead of
        // deriving the size from the position.
        fontSizePopup = new MenuPopup(this.activity);
        fontSizePopup.setListener(fontSizeListener);

        for(int i = 5; i <= 300; i++) {
            fontSizePopup.addItem(new ListItem(activity, i + ""));
        }
    }

    /**
     * 初始化时间格式选择
     */
    private void initTimeFormatPopup() {
        // Builds six time-format entries. The pre-marked default follows the same locale rule as
        // the week list: position 0 for "CN", otherwise position 1.
        timeFormatPopup = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.program_property_date_time_format));
        timeFormatPopup.setListener(timeFormatListener);

        int defaultIndex = 0;
        Locale locale = LocaleHelper.getInstance().getLocale();
        if(locale.getCountry().equals("CN"))
        {
            defaultIndex = 1;
        }
        else
        {
            defaultIndex = 2;
        }

        for(int i = 1; i <= 6; i++)
        {
            int resourceId = getResources().getIdentifier("program_property_date_time_format_display_item" + i,
                    "string", activity.getPackageName());
            if(i == defaultIndex)
                timeFormatPopup.addItem(new ListItem(activity, getString(resourceId), true));
            else
                timeFormatPopup.addItem(new ListItem(activity, getString(resourceId), false));
        }
    }

    /**
     * 初始化日期格式选择
     */
    private void initDateFormatPopup() {
        // Builds ten date-format entries with none pre-marked. initState selects the entry for the
        // stored index.
        dateFormatPopup = new SelectPopup(getActivity(), 1,
                activity.getString(R.string.program_property_date_date_format));
        dateFormatPopup.setListener(dateFormatListener);

        for(int i = 1; i <= 10; i++)
        {
            int resourceId = getResources().getIdentifier("program_property_date_date_format_display_item" + i,
                    "string", activity.getPackageName());
            dateFormatPopup.addItem(new ListItem(activity, getString(resourceId), false));
        }
    }

    /**
     * 处理单选按钮
     */
    private SwitchView.CheckedChangeListener singleSelectListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            // The switch is the inverse of the model, so checked stores singleSelect false. This
            // mirrors initState, which sets the switch to the negated model value.
            if(suppressEvents) return;
            if(isChecked)
            {
                controller2.getDateModel().setSingleSelect(false);
            }
            else
            {
                controller2.getDateModel().setSingleSelect(true);
            }

            controller2.refresh(1);
        }
    };

    /**
     * 处理日期开关
     */
    private SwitchView.CheckedChangeListener dateSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            // Turning the date section on refreshes with code 19 and turning it off uses code 1.
            // In both cases it then re-runs the rule that keeps at least one of date, time and
            // week on.
            if(suppressEvents) return;

            if(isChecked)
            {
                dateOptionsLayout.setVisibility(View.VISIBLE);
                controller2.getDateModel().setDateSelect(true);
                controller2.refresh(19);
            }
            else
            {
                dateOptionsLayout.setVisibility(View.GONE);
                controller2.getDateModel().setDateSelect(false);
                controller2.refresh(1);
            }

            updateSectionSwitches();
        }
    };

    /**
     * 处理日期格式选择
     */
    private SelectPopup.OnItemPickListener dateFormatListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            // Here the unchanged check comes before the label update, so re-picking the current
            // date format changes nothing at all.
            if(suppressEvents) return;

            if(controller2.getDateModel().getDateFormatIndex() == position) return;

            dateFormatText.setText(item.text);

            controller2.getDateModel().setDateFormatIndex((byte)position);

            // Position p resolves resource item p+1. For example, position 0 gives
            // "program_property_date_date_format_item1", which becomes the partition's date
            // format.
            int resourceId = activity.getResources().getIdentifier("program_property_date_date_format_item"+(position+1) ,
                    "string", activity.getPackageName());
            controller2.setDateFormat(activity.getString(resourceId));
            controller2.refresh(19);
        }
    };

    /**
     * 处理年份开关
     */
    private SwitchView.CheckedChangeListener yearListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            // Stores the flag and refreshes first, then re-evaluates which of year, month and day
            // may still be switched off.
            if(suppressEvents) return;

            controller2.getDateModel().setYearFlag(isChecked);
            controller2.refresh(19);

            updateDateFlags();
        }
    };

    /**
     * 处理月份开关
     */
    private SwitchView.CheckedChangeListener monthListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            // Same sequence as the year switch: store, refresh, then updateDateFlags.
            if(suppressEvents) return;

            controller2.getDateModel().setMonthFlag(isChecked);
            controller2.refresh(19);

            updateDateFlags();
        }
    };

    /**
     * 处理日开关
     */
    private SwitchView.CheckedChangeListener dayListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            // Same sequence as the year switch, for the day flag.
            if(suppressEvents) return;

            controller2.getDateModel().setDayFlag(isChecked);
            controller2.refresh(19);

            updateDateFlags();
        }
    };

    /**
     * 处理时间开关
     */
    private SwitchView.CheckedChangeListener timeSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            // Mirrors the date section switch: refresh code 19 when enabling, 1 when disabling,
            // then the at-least-one rule across the three sections.
            if(suppressEvents) return;

            if(isChecked)
            {
                timeOptionsLayout.setVisibility(View.VISIBLE);
                controller2.getDateModel().setTimeSelect(true);
                controller2.refresh(19);
            }
            else
            {
                timeOptionsLayout.setVisibility(View.GONE);
                controller2.getDateModel().setTimeSelect(false);
                controller2.refresh(1);
            }

            updateSectionSwitches();
        }
    };

    /**
     * 处理时间格式选择
     */
    private SelectPopup.OnItemPickListener timeFormatListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            if(suppressEvents) return;

            // The label is set before the unchanged check, so a re-pick relabels but skips the
            // model, the row visibility and the refresh.
            timeFormatText.setText(item.text);

            if(controller2.getDateModel().getTimeFormatIndex() == position) return;

            controller2.getDateModel().setTimeFormatIndex((byte)position);

            // Double flicker is offered only for formats other than position 0; initState applies
            // the same rule to the stored index.
            if(position == 0)
            {
                doubleFlickerRow.setVisibility(View.GONE);
            }
            else
            {
                doubleFlickerRow.setVisibility(View.VISIBLE);
            }

            // Format string for position p is resource item p+1, for example position 2 resolves
            // "program_property_date_time_format_item3".
            int resourceId = activity.getResources().getIdentifier("program_property_date_time_format_item"+(position+1) ,
                    "string", activity.getPackageName());
            controller2.setTimeFormat(activity.getString(resourceId));
            controller2.refresh(19);
        }
    };

    /**
     * 处理时开关
     */
    private SwitchView.CheckedChangeListener hourListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            // Stores the flag, refreshes, then updateTimeFlags decides which of hour, minute and
            // second may still be switched off.
            if(suppressEvents) return;

            controller2.getDateModel().setHourFlag(isChecked);
            controller2.refresh(19);

            updateTimeFlags();
        }
    };

    /**
     * 处理分钟开关
     */
    private SwitchView.CheckedChangeListener minuteListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            // Same sequence as the hour switch, for minutes.
            if(suppressEvents) return;

            controller2.getDateModel().setMinuteFlag(isChecked);
            controller2.refresh(19);

            updateTimeFlags();
        }
    };

    /**
     * 处理秒开关
     */
    private SwitchView.CheckedChangeListener secondListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            // Same sequence as the hour switch, for seconds.
            if(suppressEvents) return;

            controller2.getDateModel().setSecondFlag(isChecked);
            controller2.refresh(19);

            updateTimeFlags();
        }
    };

    /**
     * 处理双闪开关
     */
    private SwitchView.CheckedChangeListener doubleFlickerListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            // Stores the flag and refreshes with code 1, with no unchanged-value check.
            if(suppressEvents) return;

            controller2.getDateModel().setDoubleFlickerFlag(isChecked);
            controller2.refresh(1);
        }
    };

    /**
     * 处理周开关
     */
    private SwitchView.CheckedChangeListener weekSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            // Mirrors the date and time section switches, including the call to
            // updateSectionSwitches.
            if(suppressEvents) return;

            if(isChecked)
            {
                weekOptionsLayout.setVisibility(View.VISIBLE);
                controller2.getDateModel().setWeekSelect(true);
                controller2.refresh(19);
            }
            else
            {
                weekOptionsLayout.setVisibility(View.GONE);
                controller2.getDateModel().setWeekSelect(false);
                controller2.refresh(1);
            }

            updateSectionSwitches();
        }
    };

    /**
     * 处理文字开关
     */
    private SwitchView.CheckedChangeListener textSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            // The text section is outside the date, time and week rule: it refreshes with code 19
            // both ways and never calls updateSectionSwitches.
            if(suppressEvents) return;

            if(isChecked)
            {
                textOptionsLayout.setVisibility(View.VISIBLE);
                controller2.getDateModel().setTextSelect(true);
            }
            else
            {
                textOptionsLayout.setVisibility(View.GONE);
                controller2.getDateModel().setTextSelect(false);
            }

            controller2.refresh(19);
        }
    };

    /**
     * 设置日期颜色
     */
    private void setDateColor(int rgb)
    {
        // Reached through onColorChanged for slot 11. An unchanged colour returns before the
        // swatch or the model is touched.
        if(suppressEvents) return;

        if(controller2.getDateModel().getDateRGB() == rgb) return;

        dateColorView.setBackgroundColor(rgb);
        controller2.getDateModel().setDateRGB(rgb);
        controller2.refresh(19);
    }

    /**
     * 设置字体颜色
     */
    private void setFontColor(int rgb)
    {
        // Reached through onColorChanged for slot 14, with the same skip-if-unchanged order as the
        // date colour.
        if(suppressEvents) return;

        if(controller2.getDateModel().getFontColorRGB() == rgb) return;

        fontColorView.setBackgroundColor(rgb);
        controller2.getDateModel().setFontColorRGB(rgb);
        controller2.refresh(19);
    }

    /**
     * 设置时间颜色
     */
    private void setTimeColor(int rgb)
    {
        // Reached through onColorChanged for slot 12.
        if(suppressEvents) return;

        // The swatch is repainted before the unchanged check, so it updates even when the model
        // does not.
        timeColorView.setBackgroundColor(rgb);

        if(controller2.getDateModel().getTimeRGB() == rgb) return;
        controller2.getDateModel().setTimeRGB(rgb);
        controller2.refresh(19);
    }

    /**
     * 设置星期颜色
     */
    private void setWeekColor(int rgb)
    {
        // Reached through onColorChanged for slot 13, with the same skip-if-unchanged order as the
        // date colour.
        if(suppressEvents) return;

        if(controller2.getDateModel().getWeekRGB() == rgb) return;

        weekColorView.setBackgroundColor(rgb);
        controller2.getDateModel().setWeekRGB(rgb);
        controller2.refresh(19);
    }

    /**
     * 日期、时间、星期至少保留一个开启
     */
    private void updateSectionSwitches() {
        // All three start enabled, and then at most one branch disables a switch. When two
        // sections are off, the third is locked so it can't be turned off too. For example, date
        // and time both off disables the week switch. If all three are off, the first branch
        // matches and only the week switch is locked.
        dateSwitch.setEnabled(true);
        timeSwitch.setEnabled(true);
        weekSwitch.setEnabled(true);

        if(!dateSwitch.isChecked() && !timeSwitch.isChecked())
        {
            weekSwitch.setEnabled(false);
        }
        else if(!dateSwitch.isChecked() && !weekSwitch.isChecked())
        {
            timeSwitch.setEnabled(false);
        }
        else if(!timeSwitch.isChecked() && !weekSwitch.isChecked())
        {
            dateSwitch.setEnabled(false);
        }
    }

    /**
     * 时、分、秒至少保留一个开启
     */
    private void updateTimeFlags() {
        // Same scheme as updateSectionSwitches: clear every lock, then lock the only switch still
        // on. For example, hour and second off disables the minute switch.
        hourSwitch.setEnabled(true);
        minuteSwitch.setEnabled(true);
        secondSwitch.setEnabled(true);

        if(!hourSwitch.isChecked() && !minuteSwitch.isChecked())
        {
            secondSwitch.setEnabled(false);
        }
        else if(!hourSwitch.isChecked() && !secondSwitch.isChecked())
        {
            minuteSwitch.setEnabled(false);
        }
        else if(!minuteSwitch.isChecked() && !secondSwitch.isChecked())
        {
            hourSwitch.setEnabled(false);
        }
    }

    /**
     * 年、月、日至少保留一个开启
     */
    private void updateDateFlags() {
        // Same scheme for year, month and day. For example, year and month off leaves only the day
        // switch, which is then disabled.
        yearSwitch.setEnabled(true);
        monthSwitch.setEnabled(true);
        daySwitch.setEnabled(true);

        if(!yearSwitch.isChecked() && !monthSwitch.isChecked())
        {
            daySwitch.setEnabled(false);
        }
        else if(!yearSwitch.isChecked() && !daySwitch.isChecked())
        {
            monthSwitch.setEnabled(false);
        }
        else if(!monthSwitch.isChecked() && !daySwitch.isChecked())
        {
            yearSwitch.setEnabled(false);
        }
    }

    /**
     * Each cast must match the element type in fragment_clock, or it throws ClassCastException.
     * Called once per inflated rootView from onCreateView.
     */
    @Override
    protected void bindViews() {
        super.bindViews();

        singleSelectSwitch = (SwitchView) rootView.findViewById(R.id.switch_single_select);

        dateSwitch = (SwitchView) rootView.findViewById(R.id.switch_date);

        dateOptionsLayout = (LinearLayout) rootView.findViewById(R.id.date_options_layout);
        dateFormatRow = (RelativeLayout) rootView.findViewById(R.id.date_format_row);
        dateFormatText = (TextView) rootView.findViewById(R.id.date_format_text);
        dateColorRow = (RelativeLayout) rootView.findViewById(R.id.date_color_row);
        dateColorView = (TextView) rootView.findViewById(R.id.date_color_view);
        yearSwitch = (SwitchView) rootView.findViewById(R.id.switch_year);
        monthSwitch = (SwitchView) rootView.findViewById(R.id.switch_month);
        daySwitch = (SwitchView) rootView.findViewById(R.id.switch_day);

        timeSwitch = (SwitchView) rootView.findViewById(R.id.switch_time);


        timeOptionsLayout = (LinearLayout) rootView.findViewById(R.id.time_options_layout);
        timeFormatRow = (RelativeLayout) rootView.findViewById(R.id.time_format_row);
        timeFormatText = (TextView) rootView.findViewById(R.id.time_format_text);
        timeColorRow = (RelativeLayout) rootView.findViewById(R.id.time_color_row);
        timeColorView = (TextView) rootView.findViewById(R.id.time_color_view);
        hourSwitch = (SwitchView) rootView.findViewById(R.id.switch_hour);
        minuteSwitch = (SwitchView) rootView.findViewById(R.id.switch_minute);
        secondSwitch = (SwitchView) rootView.findViewById(R.id.switch_second);
        doubleFlickerSwitch = (SwitchView) rootView.findViewById(R.id.switch_double_flicker);
        doubleFlickerRow = (RelativeLayout) rootView.findViewById(R.id.double_flicker_row);

        weekSwitch = (SwitchView) rootView.findViewById(R.id.switch_week);


        weekOptionsLayout = (LinearLayout) rootView.findViewById(R.id.week_options_layout);
        weekFormatRow = (RelativeLayout) rootView.findViewById(R.id.week_format_row);
        weekFormatText = (TextView) rootView.findViewById(R.id.week_format_text);
        weekColorRow = (RelativeLayout) rootView.findViewById(R.id.week_color_row);
        weekColorView = (TextView) rootView.findViewById(R.id.week_color_view);

        equationRow = (RelativeLayout)rootView.findViewById(R.id.equation_row);
        equationText = (TextView) rootView.findViewById(R.id.equation_text);
        hourRow = (RelativeLayout) rootView.findViewById(R.id.hour_row);
        hourText = (TextView) rootView.findViewById(R.id.hour_text);
        minuteRow = (RelativeLayout) rootView.findViewById(R.id.minute_row);
        minuteText = (TextView) rootView.findViewById(R.id.minute_text);


        textSwitch = (SwitchView) rootView.findViewById(R.id.switch_text);

        textOptionsLayout = (LinearLayout) rootView.findViewById(R.id.text_options_layout);

        textValueEdit = (EditText) rootView.findViewById(R.id.text_edit);

        fontColorRow = (RelativeLayout) rootView.findViewById(R.id.font_color_row);
        fontColorView = (TextView) rootView.findViewById(R.id.font_color_view);
        fontNameText = (TextView) rootView.findViewById(R.id.font_name_text);
        fontNameRow = (LinearLayout)rootView.findViewById(R.id.font_name_row);
        fontSizeText = (TextView) rootView.findViewById(R.id.font_size_text);
        fontSizeRow = (LinearLayout) rootView.findViewById(R.id.font_size_row);

        boldIcon = (ImageView) rootView.findViewById(R.id.icon_bold);
        italicIcon = (ImageView) rootView.findViewById(R.id.icon_italic);
        underlineIcon = (ImageView) rootView.findViewById(R.id.icon_underline);
    }

    @Override
    protected void setupListeners() {
        // The rows and style icons pass this fragment as their click listener, so every tap on
        // them arrives in onClick below.
        super.setupListeners();

        singleSelectSwitch.setOnCheckedChangeListener(singleSelectListener);
        dateSwitch.setOnCheckedChangeListener(dateSwitchListener);
        dateFormatRow.setOnClickListener(this);
        dateColorRow.setOnClickListener(this);
        yearSwitch.setOnCheckedChangeListener(yearListener);
        monthSwitch.setOnCheckedChangeListener(monthListener);
        daySwitch.setOnCheckedChangeListener(dayListener);
        timeSwitch.setOnCheckedChangeListener(timeSwitchListener);
        timeFormatRow.setOnClickListener(this);
        timeColorRow.setOnClickListener(this);
        hourSwitch.setOnCheckedChangeListener(hourListener);
        minuteSwitch.setOnCheckedChangeListener(minuteListener);
        secondSwitch.setOnCheckedChangeListener(secondListener);
        doubleFlickerSwitch.setOnCheckedChangeListener(doubleFlickerListener);
        weekSwitch.setOnCheckedChangeListener(weekSwitchListener);
        weekFormatRow.setOnClickListener(this);
        weekColorRow.setOnClickListener(this);
        equationRow.setOnClickListener(this);
        hourRow.setOnClickListener(this);
        minuteRow.setOnClickListener(this);
        textSwitch.setOnCheckedChangeListener(textSwitchListener);
        fontColorRow.setOnClickListener(this);
        boldIcon.setOnClickListener(this);
        italicIcon.setOnClickListener(this);
        underlineIcon.setOnClickListener(this);
        fontNameRow.setOnClickListener(this);
        fontSizeRow.setOnClickListener(this);

        // 限制文本长度
        textValueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(suppressEvents) return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(suppressEvents) return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Afterwards the watcher ignores edits made while initState fills the box, edits
                // before controller2 is set, and edits after the fragment is detached.
                if(suppressEvents) return;
                if(controller2 == null) return;
                if(!isAdded()) return;
                // Deleting inside afterTextChanged edits the same Editable, so the watcher runs
                // again on the shortened text. For example, pasting 120 characters first cuts the
                // text to 100 and returns, and the second call then stores those 100 characters.
                if(s.length() > 100)
                {
                    s.delete(100, s.length());
                    return;
                }

                // An identical value is not stored again, which also avoids a refresh when
                // initState sets the text.
                if(controller2.getDateModel().getTextValue().equals(s.toString())) return;

                controller2.getDateModel().setTextValue(s.toString());
                controller2.refresh(19);
            }
        });
    }

    /**
     * 处理字体列表选择
     */
    private MenuPopup.OnMenuItemClickListener fontNameListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            // The menu position indexes fontModels because both were filled in the same order in
            // initFontNamePopup.
            if(suppressEvents) return;

            fontNameText.setText(item.text);

            FontModel model = (FontModel) fontModels.get(position);

            // Same font ID means a re-pick, so only the label changes. Otherwise the ID, the model
            // and a typeface from the application are set before the refresh.
            if (controller2.getDateModel().getFontID().equals(model.getFontID()))
                return;

            controller2.getDateModel().setFontID(model.getFontID());
            controller2.setFontModel(model);
            controller2.setTypeface(app.getTypeface(activity, model));
            controller2.refresh(19);
        }
    };

    /**
     * 处理字体大小选择
     */
    private MenuPopup.OnMenuItemClickListener fontSizeListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if(suppressEvents) return;

            fontSizeText.setText(item.text);

            // Item text is a plain integer from 5 to 300, for example "12" becomes 12.
            int value = Integer.parseInt(item.text.toString());

            if(controller2.getDateModel().getFontSize() == value)
                return;

            controller2.getDateModel().setFontSize(value);
            controller2.refresh(19);
        }
    };

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; ids not listed below fall through the switch
        // untouched.
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.date_format_row:
                // Format, equation, hour and minute lists open below programView, while the font
                // lists open below their own labels.
                dateFormatPopup.showBelow(programView);
                break;
            case R.id.date_color_row:
                // Slot 11 makes the picker report back as the date colour. The fourth and fifth
                // flags are true only when the model's gray level is non-zero.
                showColorPicker(11, false, false,
                        controller2.getDateModel().getGrayLevel() == 0 ? false : true,
                        controller2.getDateModel().getGrayLevel() == 0 ? false : true, false);
                break;

            case R.id.time_format_row:
                timeFormatPopup.showBelow(programView);
                break;

            case R.id.time_color_row:
                showColorPicker(12, false, false,
                        controller2.getDateModel().getGrayLevel() == 0 ? false : true,
                        controller2.getDateModel().getGrayLevel() == 0 ? false : true, false);
                break;
            case R.id.week_color_row:
                showColorPicker(13, false, false,
                        controller2.getDateModel().getGrayLevel() == 0 ? false : true,
                        controller2.getDateModel().getGrayLevel() == 0 ? false : true, false);
                break;
            case R.id.week_format_row:
                weekFormatPopup.showBelow(programView);
                break;
            case R.id.equation_row:
                equationAmPmPopup.showBelow(programView);
                break;
            case R.id.hour_row:
                hourPopup.showBelow(programView);
                break;
            case R.id.minute_row:
                minutePopup.showBelow(programView);
                break;
            case R.id.font_color_row:
                showColorPicker(14, false, false,
                        controller2.getDateModel().getGrayLevel() == 0 ? false : true,
                        controller2.getDateModel().getGrayLevel() == 0 ? false : true, false);
                break;
            case R.id.icon_bold:
                // Each style icon toggles its model flag and tints red when on, white when off,
                // the same mapping initState uses.
                if(controller2.getDateModel().getFontBold())
                {
                    controller2.getDateModel().setFontBold(false);
                    boldIcon.setColorFilter(Color.WHITE);
                }
                else
                {
                    controller2.getDateModel().setFontBold(true);
                    boldIcon.setColorFilter(Color.RED);
                }
                controller2.refresh(19);
                break;
            case R.id.icon_italic:
                if(controller2.getDateModel().getFontItalic())
                {
                    controller2.getDateModel().setFontItalic(false);
                    italicIcon.setColorFilter(Color.WHITE);
                }
                else
                {
                    controller2.getDateModel().setFontItalic(true);
                    italicIcon.setColorFilter(Color.RED);
                }
                controller2.refresh(19);
                break;
            case R.id.icon_underline:
                if(controller2.getDateModel().getFontUnderline())
                {
                    controller2.getDateModel().setFontUnderline(false);
                    underlineIcon.setColorFilter(Color.WHITE);
                }
                else
                {
                    controller2.getDateModel().setFontUnderline(true);
                    underlineIcon.setColorFilter(Color.RED);
                }
                controller2.refresh(19);
                break;
            case R.id.font_name_row:
                fontNamePopup.showBelow(fontNameText);
                break;
            case R.id.font_size_row:
                fontSizePopup.showBelow(fontSizeText);
                break;
        }
    }

    @Override
    public void initState() {
        // Runs nothing until onCreateView has set enabled.
        if (!enabled)
            return;

        // Returns unless the selected partition's type is 7, so controller2 is only ever cast from
        // such a partition.
        if(controller.getSelected().getPartitionModel().getPartitionType() != 7) return;     // 只处理时间分区

        // Set before any widget is touched so that setChecked, selectItem and setText don't fire
        // the handlers back into the model.
        suppressEvents = true;

        super.initState();
        controller2 = (DatePartition)controller.getSelected();

        // 如果控件是刚添加的，则使用默认的格式
        if(controller2.isReady())
        {
            // Ready stays true until the end of this method, where it is cleared after
            // refresh(17), so defaults are applied once per partition.
            applyDefaultFormats();
        }

        // Switch shows the negation, matching singleSelectListener.
        singleSelectSwitch.setChecked(!controller2.getDateModel().getSingleSelect());

        dateSwitch.setChecked(controller2.getDateModel().getDateSelect());
        if(controller2.getDateModel().getDateSelect())
        {
            dateOptionsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            dateOptionsLayout.setVisibility(View.GONE);
        }
        // 根据序号显示文本
        byte index = controller2.getDateModel().getDateFormatIndex();
        dateFormatPopup.selectItem(index);
        ListItem listItem = dateFormatPopup.getItem2(index);
        dateFormatText.setText(listItem.text);
        dateColorView.setBackgroundColor(controller2.getDateModel().getDateRGB());
        yearSwitch.setChecked(controller2.getDateModel().getYearFlag());
        monthSwitch.setChecked(controller2.getDateModel().getMonthFlag());
        daySwitch.setChecked(controller2.getDateModel().getDayFlag());
        // Recomputed after all three flags are set, so the lock reflects the final state.
        updateDateFlags();

        timeSwitch.setChecked(controller2.getDateModel().getTimeSelect());
        if(controller2.getDateModel().getTimeSelect())
        {
            timeOptionsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            timeOptionsLayout.setVisibility(View.GONE);
        }
        index = controller2.getDateModel().getTimeFormatIndex();
        timeFormatPopup.selectItem(index);
        listItem = timeFormatPopup.getItem2(index);
        timeFormatText.setText(listItem.text);
        timeColorView.setBackgroundColor(controller2.getDateModel().getTimeRGB());
        hourSwitch.setChecked(controller2.getDateModel().getHourFlag());
        minuteSwitch.setChecked(controller2.getDateModel().getMinuteFlag());
        secondSwitch.setChecked(controller2.getDateModel().getSecondFlag());
        updateTimeFlags();

        doubleFlickerSwitch.setChecked(controller2.getDateModel().getDoubleFlickerFlag());
        // index here still holds the time format index, and format 0 hides the double-flicker row
        // as in timeFormatListener.
        if(index == 0)
        {
            doubleFlickerRow.setVisibility(View.GONE);
        }
        else
        {
            doubleFlickerRow.setVisibility(View.VISIBLE);
            doubleFlickerSwitch.setChecked(controller2.getDateModel().getDoubleFlickerFlag());
        }

        weekSwitch.setChecked(controller2.getDateModel().getWeekSelect());
        if(controller2.getDateModel().getWeekSelect())
        {
            weekOptionsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            weekOptionsLayout.setVisibility(View.GONE);
        }
        index = controller2.getDateModel().getWeekFormatIndex();
        weekFormatPopup.selectItem(index);
        listItem = weekFormatPopup.getItem2(index);
        weekFormatText.setText(listItem.text);
        weekColorView.setBackgroundColor(controller2.getDateModel().getWeekRGB());
        // Called only after all three section switches hold their model values.
        updateSectionSwitches();

        if(controller2.getDateModel().getEquationSelect())
        {
            equationText.setText(getString(R.string.program_property_time_equation_hour12));
            // equationSelect true is popup position 0, the 12-hour entry.
            equationAmPmPopup.selectItem(0);
        }
        else{
            equationText.setText(getString(R.string.program_property_time_equation_hour24));
            equationAmPmPopup.selectItem(1);
        }

        // The stored hour is used both as the label and as the popup position, because the list
        // holds 0 to 23 in order.
        index = controller2.getDateModel().getEquationHour();
        hourText.setText(index + "");
        hourPopup.selectItem(index);

        index =  controller2.getDateModel().getEquationMinute();
        minuteText.setText(index + "");
        minutePopup.selectItem(index);

        textSwitch.setChecked(controller2.getDateModel().getTextSelect());
        if(controller2.getDateModel().getTextSelect())
        {
            textOptionsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            textOptionsLayout.setVisibility(View.GONE);
        }
        // Goes through the watcher, which ignores it while suppressEvents is true.
        textValueEdit.setText(controller2.getDateModel().getTextValue());
        fontColorView.setBackgroundColor(controller2.getDateModel().getFontColorRGB());

        fontNameText.setText(controller2.getFontModel().getFontName());
        // Re-derives the typeface from the partition's font model each time the state is loaded.
        controller2.setTypeface(app.getTypeface(activity, controller2.getFontModel()));

        fontSizeText.setText(controller2.getDateModel().getFontSize() + "");

        if(controller2.getDateModel().getFontBold())
        {
            boldIcon.setColorFilter(Color.RED);
        }
        else
        {
            boldIcon.setColorFilter(Color.WHITE);
        }

        if(controller2.getDateModel().getFontItalic())
        {
            italicIcon.setColorFilter(Color.RED);
        }
        else
        {
            italicIcon.setColorFilter(Color.WHITE);
        }

        if(controller2.getDateModel().getFontUnderline())
        {
            underlineIcon.setColorFilter(Color.RED);
        }
        else
        {
            underlineIcon.setColorFilter(Color.WHITE);
        }

        // 刷新分区
        if(controller2.isReady())
        {
            // Refresh code 17 is sent only for a ready partition. Clearing ready afterwards stops
            // applyDefaultFormats from running on the next load.
            controller2.refresh(17);
            controller2.setReady(false);
        }

        // Cleared last, so user edits reach the model only after every widget shows the model's
        // values.
        suppressEvents = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives across calls. Views are inflated, bound and wired only on the first
        // call, and popups are built then too.
        super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            // app must be set before showDefaultViews, because initFontNamePopup reads the
            // downloaded fonts from it.
            app = (FkShowApp)activity.getApplication();
            rootView = inflater.inflate(R.layout.fragment_clock, container, false);

            bindViews();

            showDefaultViews();

            setupListeners();
        } else {
            // A reused view still attached to a previous parent is detached, since Android rejects
            // adding a view that already has a parent.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // Marks the views as ready so initState, which checks this first, fills them from the
        // model.
        enabled = true;

        initState();

        return rootView;
    }

    @Override
    protected void showDefaultViews() {
        super.showDefaultViews();

        // Creates every pick-list once per rootView; initState later only selects entries in them.
        initDateFormatPopup();
        initTimeFormatPopup();
        initWeekFormatPopup();
        initEquationPopup();
        initHourPopup();
        initMinutePopup();
        initFontNamePopup();
        initFontSizePopup();
    }

    /**
     * 处理选择颜色回调
     * @param index         颜色索引
     * @param rgb           RGB颜色值
     */
    @Override
    public void onColorChanged(int index, int rgb) {
        // Slots 11 to 14 match the values onClick passes to showColorPicker. Other slots are left
        // to the base class.
        super.onColorChanged(index, rgb);

        switch (index)
        {
            case 11:
                setDateColor(rgb);
                break;
            case 12:
                setTimeColor(rgb);
                break;
            case 13:
                setWeekColor(rgb);
                break;
            case 14:
                setFontColor(rgb);
                break;
        }
    }

    @Override
    public int getColorForSlot(int which) {
        // Starts from the base class value, and only slots 11 to 14 are read from controller2's
        // model, which must already be assigned by initState.
        int defaultColor = super.getColorForSlot(which);

        switch (which)
        {
            case 11:
                defaultColor = controller2.getDateModel().getDateRGB();
                break;
            case 12:
                defaultColor = controller2.getDateModel().getTimeRGB();
                break;
            case 13:
                defaultColor = controller2.getDateModel().getWeekRGB();
                break;
            case 14:
                defaultColor = controller2.getDateModel().getFontColorRGB();
                break;
        }

        return defaultColor;
    }
}
