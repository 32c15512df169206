/*
 * Property panel for a partition whose type code is 10, editing a target date and time, which of
 * the day, hour, minute and second units are on, an optional text line, three colors and font
 * settings. onCreateView inflates the layout once, then runs bindAllViews, initHooks and
 * registerAllListeners in that order, and then refreshAll copies the selected partition's time
 * model into the widgets. While refreshAll runs, suppressUpdates is true, so the pickers,
 * switches, text watchers and color setters return early. Afterwards they write user edits back
 * into the shared item and set changeType to a code chosen by which property changed.
 */
package com.fk189.fkshow.view.activity;

import app.display.TablePartition;

import android.graphics.Typeface;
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
import app.picker.ListItem;
import app.picker.MenuPopup;
import app.picker.SelectPopup;

import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.view.user.DatePicker;
import com.fk189.fkshow.view.user.SwitchView;
import com.fk189.fkshow.view.user.TimePickerWithSecond;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TextDateFragment extends ProgramPropertyFragment implements ColorPickListener {

    /**
     * Selected partition under edit, cast from controller.getSelected() in refreshAll. It stays
     * null until refreshAll assigns it, and the text watchers return while it is null.
     */
    private TablePartition item;
    SelectPopup formatPicker = null;
    SelectPopup typePicker = null;

    /**
     * Font and size menus, built once in initHooks and opened from onClick below their value
     * labels.
     */
    MenuPopup fontSheet = null;
    MenuPopup sizeSheet = null;
    /**
     * Raw list of FontModel entries from app.getDownloadedFonts(). fontSheet items are added in
     * the same order, so a menu position is also an index into this list.
     */
    private List fontList;

    /**
     * Application object, assigned in onCreateView before initHooks. loadFonts needs it for the
     * font list, and refreshAll and fontListener need it for typefaces.
     */
    FkShowApp app = null;

    // UI components
    private SwitchView singleSelectSwitch;
    private TextView formatText;
    private TextView typeText;
    private TextView dateColorText;
    private TextView unitColorText;

    private DatePicker datePicker;
    private TimePickerWithSecond timePicker;

    private RelativeLayout formatLayout;
    private RelativeLayout typeLayout;
    private RelativeLayout dateColorLayout;
    private RelativeLayout unitColorLayout;

    private SwitchView daySwitch;
    private SwitchView hourSwitch;
    private SwitchView minuteSwitch;
    private SwitchView secondSwitch;
    private SwitchView textSwitch;

    private LinearLayout textLayout;
    private EditText textEdit;
    private RelativeLayout textColorLayout;
    private TextView textColorView;

    private ImageView boldButton;
    private ImageView italicButton;
    private ImageView underlineButton;

    private LinearLayout fontLayout;
    private TextView fontText;
    private LinearLayout sizeLayout;
    private TextView sizeText;

    /**
     * Adds one menu item per downloaded font, labelled with its name and kept in list order, so
     * fontListener can map the picked position straight back to a FontModel.
     */
    private void loadFonts() {
        fontSheet = new MenuPopup(activity);
        fontSheet.setListener(fontListener);

        fontList = app.getDownloadedFonts();
        for(int i = 0; i < fontList.size(); i ++) {
            FontModel f = (FontModel) fontList.get(i);
            ListItem item = new ListItem(activity, f.getFontName());
            fontSheet.addItem(item);
        }
    }

    /**
     * Offers sizes 5 through 300 inclusive, 296 items in all. sizeListener parses the item text
     * back into an int, so these labels must stay plain integers.
     */
    private void loadFontSizes() {
        sizeSheet = new MenuPopup(activity);
        sizeSheet.setListener(sizeListener);

        for (int i = 5; i <= 300; i++) {
            ListItem item = new ListItem(activity, i + "");
            sizeSheet.addItem(item);
        }
    }

    /**
     * Looks up string resources program_property_time_format_display_item1 to item3 by name at
     * runtime, so picker positions 0 to 2 are the stored format index. The first item is only
     * preselected here; refreshAll later selects the model's actual index.
     */
    private void loadFormats() {
        formatPicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.program_property_time_format_display));
        formatPicker.setListener(formatListener);

        String packName = activity.getPackageName();
        final int XX = 3;
        for(int i = 1; i <= XX; i ++) {
            int id = getResources().getIdentifier("program_property_time_format_display_item" + i, "string", packName);
            if(i == 1) {
                ListItem item = new ListItem(activity, getString(id), true);
                formatPicker.addItem(item);
            } else {
                ListItem item = new ListItem(activity, getString(id), false);
                formatPicker.addItem(item);
            }
        }
    }

    /**
     * Two fixed entries. Position 0 stands for typeSelect true and position 1 for false, the
     * mapping that typeListener and refreshAll both rely on.
     */
    private void loadTypes() {
        typePicker = new SelectPopup(getActivity(), 1, activity.getString(R.string.program_property_datetime_type));
        typePicker.setListener(typeListener);

        ListItem item1 = new ListItem(activity, getString(R.string.program_property_datetime_type_item1), false);
        typePicker.addItem(item1);

        ListItem item2 = new ListItem(activity, getString(R.string.program_property_datetime_type_item2), false);
        typePicker.addItem(item2);
    }

    /**
     * Runs after bindAllViews. The popups built here must exist before refreshAll calls selectItem
     * and getItem2 on them.
     */
    @Override
    protected void initHooks() {
        super.initHooks();
        this.hideTabLayout();

        loadFormats();
        loadTypes();
        loadFonts();
        loadFontSizes();
    }

    /**
     * Caches each widget from rootView. This must run after inflation and before
     * registerAllListeners, which dereferences these fields.
     */
    @Override
    protected void bindAllViews() {
        super.bindAllViews();
        datePicker = rootView.findViewById(R.id.program_property_date);
        timePicker = rootView.findViewById(R.id.program_property_time);

        singleSelectSwitch = rootView.findViewById(R.id.program_property_single_select);
        formatLayout = rootView.findViewById(R.id.program_property_format_layout);
        formatText = rootView.findViewById(R.id.program_property_format_value);

        dateColorLayout = rootView.findViewById(R.id.program_property_date_color_layout);
        dateColorText = rootView.findViewById(R.id.program_property_date_color_value);

        unitColorLayout = rootView.findViewById(R.id.program_property_unit_color_layout);
        unitColorText = rootView.findViewById(R.id.program_property_unit_color_value);

        typeLayout = rootView.findViewById(R.id.program_property_datetime_type_layout);
        typeText = rootView.findViewById(R.id.program_property_datetime_type_value);

        daySwitch = rootView.findViewById(R.id.program_property_switch_day);
        hourSwitch = rootView.findViewById(R.id.program_property_switch_hour);
        minuteSwitch = rootView.findViewById(R.id.program_property_switch_minute);
        secondSwitch = rootView.findViewById(R.id.program_property_switch_second);

        textSwitch = rootView.findViewById(R.id.program_property_switch_text);
        textLayout = rootView.findViewById(R.id.program_property_text_layout);
        textEdit = rootView.findViewById(R.id.program_property_text_value);
        textColorLayout = rootView.findViewById(R.id.program_property_text_color_layout);
        textColorView = rootView.findViewById(R.id.program_property_text_color_value);

        fontText = rootView.findViewById(R.id.program_property_font_type_value);
        fontLayout = rootView.findViewById(R.id.program_property_font_type_layout);
        sizeText = rootView.findViewById(R.id.program_property_font_size_value);
        sizeLayout = rootView.findViewById(R.id.program_property_font_size_layout);

        boldButton = rootView.findViewById(R.id.program_property_font_blod);
        italicButton = rootView.findViewById(R.id.program_property_font_italic);
        underlineButton = rootView.findViewById(R.id.program_property_font_underline);

    }

    /**
     * Layout rows and style buttons send their clicks to this fragment's onClick. Switches and
     * text fields get their own listeners that write into item.
     */
    @Override
    protected void registerAllListeners()
    {
        super.registerAllListeners();
        singleSelectSwitch.setOnCheckedChangeListener(dateSwitchListener);
        formatLayout.setOnClickListener(this);
        dateColorLayout.setOnClickListener(this);
        unitColorLayout.setOnClickListener(this);

        typeLayout.setOnClickListener(this);

        daySwitch.setOnCheckedChangeListener(daySwitchListener);
        hourSwitch.setOnCheckedChangeListener(hourSwitchListener);
        minuteSwitch.setOnCheckedChangeListener(minuteSwitchListener);
        secondSwitch.setOnCheckedChangeListener(secondSwitchListener);

        textSwitch.setOnCheckedChangeListener(textSwitchListener);
        textColorLayout.setOnClickListener(this);

        boldButton.setOnClickListener(this);
        italicButton.setOnClickListener(this);
        underlineButton.setOnClickListener(this);

        fontLayout.setOnClickListener(this);
        sizeLayout.setOnClickListener(this);

        datePicker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(suppressUpdates){
                    return;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(suppressUpdates){
                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(suppressUpdates){
                    return;
                }
                if(item == null) {
                    return;
                }

                // The date picker text is parsed with the device's medium date format, so the
                // picker must display that format. Unparseable text leaves the model untouched.
                DateFormat df = android.text.format.DateFormat.getMediumDateFormat(getContext());
                Date d;
                try {
                    d = df.parse(s.toString());
                } catch (ParseException e) {
                    return;
                }

                // Rebuilds the target string as 8 date digits followed by the time picker's 6
                // digits, 14 in all. refreshAll later slices the string by those same offsets.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                String object = format.format(d);

                String dt = timePicker.format("HHmmss");
                object = object + dt;
                // An equal string means nothing changed, so changeType keeps its current value.
                if(item.getTimeModel().getTargetDate().equals(object)) {
                    return;
                }

                item.getTimeModel().setTargetDate(object);
                changeType = 1;
            }
        });

        timePicker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(suppressUpdates){
                    return;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(suppressUpdates){
                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(suppressUpdates){
                    return;
                }
                if(item == null) {
                    return;
                }

                // Removes the colons, so this relies on the time picker showing HH:mm:ss. For
                // example, 08:30:00 becomes 083000, which is appended to the date picker's
                // yyyyMMdd.
                String str = s.toString();
                str = str.replace(":", "");
                String object = datePicker.format("yyyyMMdd");

                object = object + str;
                if(item.getTimeModel().getTargetDate().equals(object)) {
                    return;
                }

                item.getTimeModel().setTargetDate(object);
                changeType = 1;
            }
        });

        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(suppressUpdates){
                    return;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(suppressUpdates){
                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(suppressUpdates){
                    return;
                }
                if(item == null) {
                    return;
                }

                // Skips edits that arrive while the fragment is detached from its activity.
                if(!isAdded()) {
                    return;
                }

                // Caps the text at 100 characters. Deleting the tail edits s, which fires this
                // watcher again with the trimmed text, and that second pass is the one that stores
                // it.
                if(s.length() > 100) {
                    s.delete(100, s.length());
                    return;
                }

                if(item.getTimeModel().getTextValue().equals(s.toString()))
                {
                    return;
                }

                item.getTimeModel().setTextValue(s.toString());
                // Text content changes use code 3, the same as the text switch and the text color.
                changeType = 3;
            }
        });
    }

    @Override
    public void refreshAll() {
        // refreshAll does nothing until onCreateView has set suppressListeners to true.
        if(!suppressListeners) {
            return;
        }

        // Only a partition with type code 10 is shown here. For any other selection, the widgets
        // keep their previous contents.
        if(controller.getSelected().getPartitionModel().getPartitionType() != 10) {
            return;
        }

        // Set before any widget is updated, so listeners fired by setChecked, setText and setDate
        // neither write into the model nor change changeType. It is cleared at the end of the
        // method.
        suppressUpdates = true;

        super.refreshAll();

        item = (TablePartition) controller.getSelected();

        // set date
        if(item.getTimeModel().getTargetDate().isEmpty())
        {
            // An empty target date is filled from the pickers' current values as a fresh
            // yyyyMMddHHmmss string, and changeType 1 marks the model as changed.
            int year = datePicker.getYear();
            int month = datePicker.getMonth();
            int day = datePicker.getDay();
            datePicker.setDate(year, month ,day);

            String dt = datePicker.format("yyyyMMdd");
            String tm = timePicker.format("HHmmss");
            item.getTimeModel().setTargetDate(dt + tm);
            changeType = 1;
        }
        else
        {
            // Otherwise the stored string is read at fixed offsets: 0-4 year, 4-6 month, 6-8 day,
            // 8-10 hour, 10-12 minute, 12-14 second. It must therefore hold at least 14 digits.
            // The month is made zero-based for setDate, so a stored 03 becomes 2.
            int year = Integer.parseInt(item.getTimeModel().getTargetDate().substring(0, 4));
            int month = Integer.parseInt(item.getTimeModel().getTargetDate().substring(4, 6)) - 1;
            int day = Integer.parseInt(item.getTimeModel().getTargetDate().substring(6, 8));

            datePicker.setDate(year, month ,day);

            int hour = Integer.parseInt(item.getTimeModel().getTargetDate().substring(8, 10));
            int minute = Integer.parseInt(item.getTimeModel().getTargetDate().substring(10, 12));
            int second = Integer.parseInt(item.getTimeModel().getTargetDate().substring(12, 14));

            timePicker.setTime(hour, minute, second);
        }

        boolean dateSelected = item.getTimeModel().getSingleSelect();
        // The switch shows the inverse of singleSelect, so checked means singleSelect is false.
        // dateSwitchListener applies the same inversion when writing back.
        singleSelectSwitch.setChecked(!dateSelected);

        // The byte format index is used directly as a popup position, so it must lie between 0 and
        // 2 for getItem2 to find a label.
        byte formatIndex = item.getTimeModel().getFormatIndex();
        formatPicker.selectItem(formatIndex);
        ListItem listItem = formatPicker.getItem2(formatIndex);
        formatText.setText(listItem.text);

        // A typeSelect of true maps to position 0, matching the order of the items in loadTypes.
        boolean hourMinuteSelected = item.getTimeModel().getTypeSelect();
        if(!hourMinuteSelected) {
            typePicker.selectItem(1);
            typeText.setText(getString(R.string.program_property_datetime_type_item2));
        } else {
            typePicker.selectItem(0);
            typeText.setText(getString(R.string.program_property_datetime_type_item1));
        }

        int color = item.getTimeModel().getDateColorRGB();
        dateColorText.setBackgroundColor(color);

        color = item.getTimeModel().getUnitColorRGB();
        unitColorText.setBackgroundColor(color);

        boolean bChecked = item.getTimeModel().getDaySelect();
        daySwitch.setChecked(bChecked);

        bChecked = item.getTimeModel().getHourSelect();
        hourSwitch.setChecked(bChecked);

        bChecked = item.getTimeModel().getMinuteSelect();
        minuteSwitch.setChecked(bChecked);

        bChecked = item.getTimeModel().getSecondSelect();
        secondSwitch.setChecked(bChecked);

        // Called after all four unit switches are set, so their enabled states match the loaded
        // combination.
        updateSwitchStates();

        bChecked = item.getTimeModel().getTextSelect();
        textSwitch.setChecked(bChecked);
        if(bChecked) {
            textLayout.setVisibility(View.VISIBLE);
        } else {
            textLayout.setVisibility(View.GONE);
        }

        textEdit.setText(item.getTimeModel().getTextValue());
        color = item.getTimeModel().getTextColorRGB();
        textColorView.setBackgroundColor(color);

        fontText.setText(item.getFontModel().getFontName());
        // Resolves the Typeface for the partition's font model and stores it on item, so the
        // loaded font is used without waiting for a font pick.
        Typeface typeface = app.getTypeface(activity, item.getFontModel());
        item.setTypeface(typeface);

        sizeText.setText(item.getTimeModel().getFontSize() + "");

        bChecked = item.getTimeModel().getFontBold();
        if(bChecked) {
            // A red tint marks an active style and a white tint an inactive one. onClick toggles
            // between the same two colors.
            boldButton.setColorFilter(0xffff0000);
        } else {
            boldButton.setColorFilter(0xffffffff);
        }

        bChecked = item.getTimeModel().getFontItalic();
        if(bChecked) {
            italicButton.setColorFilter(0xffff0000);
        } else {
            italicButton.setColorFilter(0xffffffff);
        }

        bChecked = item.getTimeModel().getFontUnderline();
        if(bChecked) {
            underlineButton.setColorFilter(0xffff0000);
        } else {
            underlineButton.setColorFilter(0xffffffff);
        }

        // A ready item forces changeType 257 once. Clearing the flag stops later refreshes from
        // repeating it.
        if(item.isReady()) {
            changeType = 257;
            item.setReady(false);
        }

        suppressUpdates = false;
    }

    private SelectPopup.OnItemPickListener typeListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem s, int position) {
            if(suppressUpdates) {
                return;
            }

            // The label updates even when the choice matches the model. changeType is set only
            // when typeSelect actually flips.
            typeText.setText(s.text);
            if(position == 0) {
                if(item.getTimeModel().getTypeSelect()) {
                    return;
                }
                item.getTimeModel().setTypeSelect(true);
                changeType = 1;
            } else {
                if(!item.getTimeModel().getTypeSelect()) {
                    return;
                }
                item.getTimeModel().setTypeSelect(false);
                changeType = 1;
            }
        }
    };

    private SelectPopup.OnItemPickListener formatListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem s, int position) {
            if(suppressUpdates) {
                return;
            }

            // The label is set before the equality check, so picking the current format still
            // refreshes the text but leaves changeType alone.
            formatText.setText(s.text);
            if(item.getTimeModel().getFormatIndex() == position)
            {
                return;
            }

            // The position is narrowed to a byte, and the three formats fit. A format change sets
            // code 257, not the 1 used for date and unit edits.
            item.getTimeModel().setFormatIndex((byte)position);
            changeType = 257;
        }
    };

    private SwitchView.CheckedChangeListener dateSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if(suppressUpdates) {
                return;
            }

            // Checked stores singleSelect false, the inverse of the switch state, mirroring
            // refreshAll.
            if(isChecked) {
                item.getTimeModel().setSingleSelect(false);
            } else {
                item.getTimeModel().setSingleSelect(true);
            }
            changeType = 1;
        }
    };

    private SwitchView.CheckedChangeListener daySwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if(suppressUpdates) {
                return;
            }

            // Each unit switch stores its flag, sets code 1 and then re-evaluates which unit
            // switches may still be toggled.
            item.getTimeModel().setDaySelect(isChecked);
            changeType = 1;
            updateSwitchStates();
        }
    };

    private SwitchView.CheckedChangeListener hourSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if(suppressUpdates) {
                return;
            }

            item.getTimeModel().setHourSelect(isChecked);
            changeType = 1;
            updateSwitchStates();
        }
    };

    private SwitchView.CheckedChangeListener minuteSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if(suppressUpdates) {
                return;
            }

            item.getTimeModel().setMinuteSelect(isChecked);
            changeType = 1;
            updateSwitchStates();
        }
    };

    private SwitchView.CheckedChangeListener secondSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if(suppressUpdates) {
                return;
            }

            item.getTimeModel().setSecondSelect(isChecked);
            changeType = 1;
            updateSwitchStates();
        }
    };

    private SwitchView.CheckedChangeListener textSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if(suppressUpdates) {
                return;
            }

            // The text block's visibility and the model's textSelect flag always change together
            // here.
            if(isChecked) {
                textLayout.setVisibility(View.VISIBLE);
                item.getTimeModel().setTextSelect(true);
            } else {
                textLayout.setVisibility(View.GONE);
                item.getTimeModel().setTextSelect(false);
            }
            changeType = 3;
        }
    };

    private MenuPopup.OnMenuItemClickListener fontListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if(suppressUpdates) {
                return;
            }

            // The parameter item shadows the field, so the partition is reached through
            // TextDateFragment.this.item.
            fontText.setText(item.text);

            // position indexes fontList directly because loadFonts added the menu items in list
            // order.
            FontModel f = (FontModel) fontList.get(position);
            if(TextDateFragment.this.item.getTimeModel().getFontID().equals(f.getFontID())) {
                return;
            }
            // Stores the font ID in the time model and the whole FontModel on the partition, then
            // reloads the typeface. Font changes use code 259.
            TextDateFragment.this.item.getTimeModel().setFontID(f.getFontID());
            TextDateFragment.this.item.setFontModel(f);
            Typeface typeface = app.getTypeface(activity, f);
            TextDateFragment.this.item.setTypeface(typeface);

            changeType = 259;
        }
    };

    private MenuPopup.OnMenuItemClickListener sizeListener = new MenuPopup.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(ListItem item, int position) {
            if(suppressUpdates) {
                return;
            }

            sizeText.setText(item.text);

            // Parses the picked label, which loadFontSizes guarantees is an integer from 5 to 300.
            int v = Integer.parseInt(item.text.toString());
            if(TextDateFragment.this.item.getTimeModel().getFontSize() == v) {
                return;
            }

            TextDateFragment.this.item.getTimeModel().setFontSize(v);
            changeType = 259;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view tree is kept across calls. The first call inflates and wires everything; later
        // calls detach it from its old parent so it can be returned again without already having a
        // parent.
        super.onCreateView(inflater, container, savedInstanceState);

        if(rootView == null) {
            app = (FkShowApp) activity.getApplication();
            // Inflate the layout for this fragment
            this.rootView = inflater.inflate(R.layout.as_fragment_program_property_text_date, container, false);

            bindAllViews();
            initHooks();
            registerAllListeners();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // Turns on refreshAll, which returns early while this flag is false. It stays set for
        // later refreshes.
        suppressListeners = true;
        this.refreshAll();
        return rootView;
    }

    // Keeps the last checked unit switch from being turned off
    private void updateSwitchStates() {
        // All four switches start enabled, then the first matching case disables the only checked
        // one. If only minute is checked, the first test fails, the second disables minute and
        // returns. If only day is checked, the last test matches. If none is checked, the first
        // case matches and seconds is disabled.
        daySwitch.setEnabled(true);
        hourSwitch.setEnabled(true);
        minuteSwitch.setEnabled(true);
        secondSwitch.setEnabled(true);

        if(!daySwitch.isChecked() && !hourSwitch.isChecked() && !minuteSwitch.isChecked()) {
            secondSwitch.setEnabled(false);
            return;
        }

        if(!daySwitch.isChecked() && !hourSwitch.isChecked() && !secondSwitch.isChecked()) {
            minuteSwitch.setEnabled(false);
            return;
        }

        if(!daySwitch.isChecked() && !minuteSwitch.isChecked() && !secondSwitch.isChecked()) {
            hourSwitch.setEnabled(false);
        }

        if(!hourSwitch.isChecked() && !minuteSwitch.isChecked() && !secondSwitch.isChecked()) {
            daySwitch.setEnabled(false);
        }
    }

    private void setDateColor(int rgb) {
        if(suppressUpdates) {
            return;
        }

        // The swatch is repainted first. The model changes, and changeType becomes 257, only when
        // the color differs from the stored one.
        dateColorText.setBackgroundColor(rgb);
        if(item.getTimeModel().getDateColorRGB() == rgb) {
            return;
        }
        item.getTimeModel().setDateColorRGB(rgb);
        changeType = 257;
    }

    private void setUnitColor(int rgb) {
        if(suppressUpdates) {
            return;
        }

        unitColorText.setBackgroundColor(rgb);
        if(item.getTimeModel().getUnitColorRGB() == rgb) {
            return;
        }
        item.getTimeModel().setUnitColorRGB(rgb);
        changeType = 257;
    }

    private void setTextColor4(int rgb) {
        if(suppressUpdates) {
            return;
        }

        // Unlike the date and unit setters, this one repaints the swatch only when the color
        // differs. Text color changes use code 3, like other text edits.
        if(item.getTimeModel().getTextColorRGB() == rgb)
        {
            return;
        }

        textColorView.setBackgroundColor(rgb);
        item.getTimeModel().setTextColorRGB(rgb);
        changeType = 3;
    }

    @Override
    public void onColorChanged(int id, int rgb) {
        super.onColorChanged(id, rgb);

        // Ids 18, 14 and 19 are the same ids onClick passes to showColorPicker for the date, text
        // and unit colors. Other ids are handled only by the superclass.
        switch (id)
        {
            case 18:
                setDateColor(rgb);
                break;

            case 14:
                setTextColor4(rgb);
                break;

            case 19:
                setUnitColor(rgb);
                break;
        }
    }

    @Override
    public int getColorForIndex(int index) {
        // Starts from the superclass value and overrides it for the three ids this fragment owns,
        // so the picker opens on the model's current color.
        int rgb = super.getColorForIndex(index);
        switch (index) {
            case 18:
                rgb = item.getTimeModel().getDateColorRGB();
                break;

            case 19:
                rgb = item.getTimeModel().getUnitColorRGB();
                break;

            case 14:
                rgb = item.getTimeModel().getTextColorRGB();
                break;
        }

        return rgb;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.program_property_format_layout:
                // The format and type popups open below programView, while the font and size
                // sheets open below their own value labels.
                formatPicker.showBelow(programView);
                break;

            case R.id.program_property_date_color_layout:
            {
                boolean isEnabled = true;
                boolean isGray = true;
                // A gray level of 0 passes false for both the isGray and isEnabled arguments to
                // showColorPicker; any other level passes true for both.
                if(item.getTimeModel().getGrayLevel() == 0) {
                   isEnabled = false;
                   isGray = false;
                }
                this.showColorPicker(18,  false, false, isGray, isEnabled,  false);
            }
            break;

            case R.id.program_property_unit_color_layout:
            {
                boolean isEnabled = true;
                boolean isGray = true;
                if(item.getTimeModel().getGrayLevel() == 0) {
                    isEnabled = false;
                    isGray = false;
                }
                this.showColorPicker(19,  false, false, isGray, isEnabled, false);
            }
            break;

            case R.id.program_property_datetime_type_layout:
                typePicker.showBelow(programView);
                break;

            case R.id.program_property_text_color_layout:
            {
                boolean isEnabled = true;
                boolean isGray = true;
                if(item.getTimeModel().getGrayLevel() == 0) {
                    isEnabled = false;
                    isGray = false;
                }
                this.showColorPicker(14, false, false, isGray, isEnabled, false);
            }
            break;

            case R.id.program_property_font_type_layout:
                fontSheet.showBelow(fontText);
                break;

            case R.id.program_property_font_size_layout:
                sizeSheet.showBelow(sizeText);
                break;

            case R.id.program_property_font_blod:
                // Each style button flips its model flag and its tint together, then sets code 259
                // like other font changes. These branches do not check suppressUpdates.
                if(item.getTimeModel().getFontBold()) {
                    item.getTimeModel().setFontBold(false);
                    boldButton.setColorFilter(0xffffffff);
                } else {
                    item.getTimeModel().setFontBold(true);
                    boldButton.setColorFilter(0xffff0000);
                }
                changeType = 259;
                break;

            case R.id.program_property_font_italic:
                if(item.getTimeModel().getFontItalic()) {
                    item.getTimeModel().setFontItalic(false);
                    italicButton.setColorFilter(0xffffffff);
                } else {
                    item.getTimeModel().setFontItalic(true);
                    italicButton.setColorFilter(0xffff0000);
                }
                changeType = 259;
                break;

            case R.id.program_property_font_underline:
                if(item.getTimeModel().getFontUnderline()) {
                    item.getTimeModel().setFontUnderline(false);
                    underlineButton.setColorFilter(0xffffffff);
                } else {
                    item.getTimeModel().setFontUnderline(true);
                    underlineButton.setColorFilter(0xffff0000);
                }
                changeType = 259;
                break;
        }
    }
}
