/*
 * Edits the play settings of the program on the current screen. These are whether it plays by
 * count or by duration, the two counts, and an optional schedule built from a date range, a time
 * range and a set of weekdays. onCreateView inflates and wires the widgets once, then initState
 * copies the model from controller.getScreen() into them while suppressEvents is set, so no
 * listener writes back during loading. After that, each widget listener writes its change into
 * program.getProgram() and calls markChanged(1). Dates are held as yyyyMMdd strings, times as
 * HHmmss integers and weekdays as a seven-bit mask.
 */
package app.albeno;

import app.db.CardInfoDao;
import app.db.DatabaseManager;
import app.display.ProgramRenderer;
import app.picker.ListItem;
import app.picker.SelectPopup;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.CardInfoModel;
import com.fk189.fkshow.view.user.DatePicker;
import com.fk189.fkshow.view.user.SwitchView;
import com.fk189.fkshow.view.user.TimePickerWithSecond;

import dialog.ConfirmDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import compat.ResourceUtils;

/**
 * Uses fields from ProgramEditorFragment (activity, rootView, controller, programView, enabled,
 * suppressEvents). suppressEvents is the shared flag the listeners here check first, so code that
 * sets widget values from the model raises it around those calls.
 */
public class PlaySettingsFragment extends ProgramEditorFragment {
    private LinearLayout extraRow;
    private CheckBox freqModeCheck; //播放频次模式
    private EditText freqEdit; //播放频次值
    private CheckBox durationModeCheck; //播放时长模式
    private EditText durationEdit; //播放时长值
    private SwitchView scheduleSwitch; //排期播放模式
    private LinearLayout scheduleLayout;
    private LinearLayout typeHiddenLayout; //部分控制卡类型时隐藏
    private SwitchView dateSwitch;
    private LinearLayout dateLayout;
    private DatePicker startDatePicker; //起始日期
    private DatePicker endDatePicker; //终止日期
    private SwitchView timeSwitch;
    private LinearLayout timeLayout;
    private TimePickerWithSecond startTimePicker; //开始时间
    private TimePickerWithSecond endTimePicker; //终点时间
    private SwitchView weekSwitch;
    protected LinearLayout weekLayout;
    private SelectPopup weekPicker; //星期播放模式

    /**
     * Set only in initState from controller.getScreen(). It stays null before that, which is why
     * most listeners return early when it is null.
     */
    private ProgramRenderer program;
    /**
     * Read from the activity in onCreateView before showDefaultViews uses it to choose which area
     * to show.
     */
    private int cardType;

    /**
     * Shared by the start-date and end-date watchers. It is non-null while a date-order warning is
     * open, so a second out-of-order edit during that time opens no further dialog.
     */
    private ConfirmDialog dateErrorDialog = null;
    /**
     * Plays the same role as dateErrorDialog for the start-time and end-time watchers.
     */
    private ConfirmDialog timeErrorDialog = null;

    /**
     * Opens the shared DatabaseManager on the activity, looks up the record for the given card
     * type and releases the database before returning; the result is whatever findByCardType
     * returns. The DAO is built on the open database, so the lookup must sit between init and
     * release.
     */
    private CardInfoModel loadCardInfo(int cardType) {
        CardInfoModel ret = null;

        DatabaseManager db = DatabaseManager.getInstance();
        db.init(activity);
        CardInfoDao dao = new CardInfoDao(db.getDatabase());
        ret = dao.findByCardType(cardType);
        db.release();

        return ret;

    }

    /**
     * Builds the weekday popup with seven items whose labels come from the string resources
     * program_property_common_play_week_item1 to item7, found by name at run time; each item
     * starts checked. Popup position i (0 to 6) therefore shows resource item i+1, and
     * weekChangeListener and refreshViews map that position to bit 6-i of the week mask.
     */
    private void setupWeekPicker() {
        weekPicker = new SelectPopup(getActivity(), 6, activity.getString(R.string.program_property_common_screen_position_select));
        weekPicker.setListener(weekChangeListener);
        for (int i = 1; i <= 7; i++) {
            String key = "program_property_common_play_week_item" + i;
            int id = getResources().getIdentifier(key, "string", activity.getPackageName());
            weekPicker.addItem(new ListItem(activity, getString(id), true));
        }
    }

    /**
     * Handles a tap on the frequency checkbox by switching the model to play-by-count and
     * restyling both fields. suppressEvents is raised around selectFreqMode so any listener fired
     * by the checkbox or focus changes returns early, then set back to its saved value.
     */
    private View.OnClickListener playModeOnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (suppressEvents || program == null)
                return;

            // Play mode true pairs with the frequency field; playModeOffListener stores false with
            // the duration field.
            program.getProgram().setPlayMode(true);
            boolean temp = suppressEvents;
            suppressEvents = true;
            selectFreqMode();
            suppressEvents = temp;
            program.markChanged(1);
        }
    };

    /**
     * Mirrors playModeOnListener for the duration checkbox: stores play mode false and restyles
     * through selectDurationMode under the same suppression.
     */
    private View.OnClickListener playModeOffListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (suppressEvents || program == null)
                return;

            program.getProgram().setPlayMode(false);
            boolean temp = suppressEvents;
            suppressEvents = true;
            selectDurationMode();
            suppressEvents = temp;
            program.markChanged(1);
        }
    };

    /**
     * Sets both checkboxes on every call, so the two behave like a radio pair even though each is
     * a separate CheckBox. The frequency field gets focus and black text, and the duration field
     * is disabled and grey.
     */
    private void selectFreqMode() {
        freqModeCheck.setChecked(true);
        freqEdit.setEnabled(true);
        freqEdit.setTextColor(Color.BLACK);
        freqEdit.requestFocus();
        freqEdit.setCursorVisible(true);

        durationModeCheck.setChecked(false);
        durationEdit.setEnabled(false);
        durationEdit.setTextColor(Color.GRAY);
    }

    /**
     * Inverse of selectFreqMode: the duration field becomes the active, focused one and the
     * frequency field is disabled and grey.
     */
    private void selectDurationMode() {
        freqModeCheck.setChecked(false);
        freqEdit.setEnabled(false);
        freqEdit.setTextColor(Color.GRAY);

        durationModeCheck.setChecked(true);
        durationEdit.setEnabled(true);
        durationEdit.setTextColor(Color.BLACK);
        durationEdit.requestFocus();
        durationEdit.setCursorVisible(true);
    }

    /**
     * Non-null while the schedule confirmation is showing. The listener checks it so repeated
     * toggles do not stack dialogs.
     */
    private ConfirmDialog playSwitchDialog = null;
    private SwitchView.CheckedChangeListener scheduleSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean checked) {
            if (suppressEvents || program == null)
                return;

            // Turning the schedule on only asks for confirmation: confirming shows scheduleLayout,
            // and cancelling turns the switch back off. No flag is written here and markChanged is
            // not called; the model changes only when one of the date, time or week switches is
            // used.
            if (checked) {
                if (playSwitchDialog != null)
                    return;

                playSwitchDialog = new ConfirmDialog(activity, activity.getString(R.string.program_property_common_play_schedule_message), ConfirmDialog.TYPE_WARNING);
                playSwitchDialog.show();

                playSwitchDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        scheduleLayout.setVisibility(View.VISIBLE);

                        playSwitchDialog.dismiss();
                        playSwitchDialog = null;
                    }
                });

                playSwitchDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
                    @Override
                    public void onCancel() {
                        scheduleLayout.setVisibility(View.GONE);
                        // The switch is reset with events suppressed so this listener does not run
                        // its off branch, which would clear all three flags and mark the program
                        // changed.
                        boolean temp = suppressEvents;
                        suppressEvents = true;
                        scheduleSwitch.setChecked(false);
                        suppressEvents = temp;

                        playSwitchDialog.dismiss();
                        playSwitchDialog = null;
                    }
                });
            } else {
                // Turning the schedule off clears all three sub-switches and then calls each apply
                // method with false, which writes the flags to the model and greys the sections.
                // The stored dates, times and week mask are left as they are.
                dateSwitch.setChecked(false);
                timeSwitch.setChecked(false);
                weekSwitch.setChecked(false);

                applyDateFlag(false);
                applyTimeFlag(false);
                applyWeekFlag(false);

                scheduleLayout.setVisibility(View.GONE);

                // Each apply call above has already marked the change; this adds one more call
                // after the layout is hidden.
                program.markChanged(1);
            }
        }
    };

    private SwitchView.CheckedChangeListener dateSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean checked) {
            if (suppressEvents || program == null)
                return;

            applyDateFlag(checked);
        }
    };

    /**
     * Writes the date flag and enables or greys the date section. When enabling, an empty start or
     * end date is filled from its picker's current value in yyyyMMdd form, so later code that
     * reads characters 0 to 8 of the stored string finds a full date. Turning the flag off keeps
     * the stored dates.
     */
    private void applyDateFlag(boolean checked) {
        program.getProgram().setPlayDateFlag(checked);
        if (checked) {
            dateLayout.setBackgroundColor(Color.WHITE);
            startDatePicker.setEditEnable(true);
            endDatePicker.setEditEnable(true);

            if (program.getProgram().getStartDate().isEmpty())
                program.getProgram().setStartDate(startDatePicker.formatDate("yyyyMMdd"));
            if (program.getProgram().getEndDate().isEmpty())
                program.getProgram().setEndDate(endDatePicker.formatDate("yyyyMMdd"));
        } else {
            dateLayout.setBackgroundColor(ResourceUtils.getColor(activity, R.color.white_smoke));
            startDatePicker.setEditEnable(false);
            endDatePicker.setEditEnable(false);
        }

        program.markChanged(1);
    }

    private SwitchView.CheckedChangeListener timeSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean checked) {
            if (suppressEvents || program == null)
                return;

            applyTimeFlag(checked);
        }
    };

    /**
     * Time counterpart of applyDateFlag. A stored time of 0 counts as unset and is filled from the
     * picker: formatTime("HHmmss") gives six digits such as "083015", and parseInt drops the
     * leading zero to give 83015. A time of 00:00:00 also encodes to 0, so it is treated as unset
     * here too.
     */
    private void applyTimeFlag(boolean checked) {
        program.getProgram().setPlayTimeFlag(checked);
        if (checked) {
            timeLayout.setBackgroundColor(Color.WHITE);
            startTimePicker.setEditEnable(true);
            endTimePicker.setEditEnable(true);

            if (program.getProgram().getStartTime() == 0)
                program.getProgram().setStartTime(Integer.parseInt(startTimePicker.formatTime("HHmmss")));
            if (program.getProgram().getEndTime() == 0)
                program.getProgram().setEndTime(Integer.parseInt(endTimePicker.formatTime("HHmmss")));
        } else {
            timeLayout.setBackgroundColor(ResourceUtils.getColor(activity, R.color.white_smoke));
            startTimePicker.setEditEnable(false);
            endTimePicker.setEditEnable(false);
        }

        program.markChanged(1);
    }

    private SwitchView.CheckedChangeListener weekSwitchListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean checked) {
            if (suppressEvents || program == null)
                return;

            applyWeekFlag(checked);
        }
    };

    /**
     * Only the flag and the background change. The week mask is kept, and the popup can be opened
     * only while the flag is set (see onClick).
     */
    private void applyWeekFlag(boolean checked) {
        program.getProgram().setWeekFlag(checked);
        if (checked) {
            weekLayout.setBackgroundColor(Color.WHITE);
        } else {
            weekLayout.setBackgroundColor(ResourceUtils.getColor(activity, R.color.white_smoke));
        }

        program.markChanged(1);
    }

    /**
     * Updates one bit of the stored week mask when a popup item is toggled. Position p maps to bit
     * 6-p, so position 0 is 0x40 and position 6 is 0x01. For example, with mask 0x7F and position
     * 2 unchecked, the mask bit is 1 << 4 = 0x10 and the new value is 0x7F & ~0x10 = 0x6F.
     * Checking it again ORs 0x10 back in to give 0x7F.
     */
    private SelectPopup.OnItemPickListener weekChangeListener = new SelectPopup.OnItemPickListener() {
        @Override
        public void onItemPick(ListItem item, int position) {
            if (suppressEvents)
                return;

            byte week = program.getProgram().getWeekValue();
            // 第 position 项对应第 (6 - position) 位
            byte mask = (byte) (1 << (6 - position));
            if (item.checked) {
                week  |= mask;
            } else {
                week &= ~mask;
            }
            program.getProgram().setWeekValue(week);
            program.markChanged(1);
        }
    };

    /**
     * Copies the model into the schedule widgets. It is called from initState with suppressEvents
     * raised, so the setChecked and setDate calls here do not reach the listeners' model writes.
     * The master switch is derived rather than stored: it is on when at least one of the date,
     * time and week flags is set.
     */
    private void refreshViews() {
        boolean bPlayDate = program.getProgram().getPlayDateFlag();
        boolean bPlayTime = program.getProgram().getPlayTimeFlag();
        boolean bPlayWeek = program.getProgram().getWeekFlag();
        if (!bPlayDate && !bPlayTime && !bPlayWeek) {
            scheduleSwitch.setChecked(false);
            scheduleLayout.setVisibility(View.GONE);
        } else {
            scheduleSwitch.setChecked(true);
            scheduleLayout.setVisibility(View.VISIBLE);
        }

        dateSwitch.setChecked(bPlayDate);
        if (bPlayDate) {
            dateLayout.setBackgroundColor(Color.WHITE);
            startDatePicker.setEditEnable(true);
            endDatePicker.setEditEnable(true);

            // Missing dates are filled from the pickers here as well. Because that changes the
            // model during display, markChanged is called for each one filled.
            if (program.getProgram().getStartDate().isEmpty()) {
                program.getProgram().setStartDate(startDatePicker.formatDate("yyyyMMdd"));
                program.markChanged(1);
            }

            if (program.getProgram().getEndDate().isEmpty()) {
                program.getProgram().setEndDate(endDatePicker.formatDate("yyyyMMdd"));
                program.markChanged(1);
            }

            // 月份从 0 开始
            int year = Integer.parseInt(program.getProgram().getStartDate().substring(0, 4));
            int month = Integer.parseInt(program.getProgram().getStartDate().substring(4, 6)) - 1;
            int day = Integer.parseInt(program.getProgram().getStartDate().substring(6, 8));
            // The picker receives the year, the zero-based month and the day, taken from fixed
            // character positions 0-3, 4-5 and 6-7 of the stored string. The string must therefore
            // hold eight digits, which the filling step above ensures when it is empty.
            startDatePicker.setDate(year, month, day);
            year = Integer.parseInt(program.getProgram().getEndDate().substring(0, 4));
            month = Integer.parseInt(program.getProgram().getEndDate().substring(4, 6)) - 1;
            day = Integer.parseInt(program.getProgram().getEndDate().substring(6, 8));
            endDatePicker.setDate(year, month, day);
        } else {
            dateLayout.setBackgroundColor(ResourceUtils.getColor(activity, R.color.white_smoke));
            startDatePicker.setEditEnable(false);
            endDatePicker.setEditEnable(false);
        }

        timeSwitch.setChecked(bPlayTime);
        if (bPlayTime) {
            timeLayout.setBackgroundColor(Color.WHITE);
            startTimePicker.setEditEnable(true);
            endTimePicker.setEditEnable(true);
        } else {
            timeLayout.setBackgroundColor(ResourceUtils.getColor(activity, R.color.white_smoke));
            startTimePicker.setEditEnable(false);
            endTimePicker.setEditEnable(false);
        }

        // Times are decoded whether or not the time flag is set, so disabled pickers still show
        // the stored values. Worked example: 83015 gives hours 83015 / 10000 = 8, minutes (83015 -
        // 80000) / 100 = 30 and seconds 83015 - 80000 - 3000 = 15. A stored 0 shows as 00:00:00.
        int hours = program.getProgram().getStartTime() / 10000;
        int minutes = (program.getProgram().getStartTime() - hours * 10000) / 100;
        int seconds = program.getProgram().getStartTime() - hours * 10000 - minutes * 100;
        startTimePicker.setTime(hours, minutes, seconds);

        hours = program.getProgram().getEndTime() / 10000;
        minutes = (program.getProgram().getEndTime() - hours * 10000) / 100;
        seconds = program.getProgram().getEndTime() - hours * 10000 - minutes * 100;
        endTimePicker.setTime(hours, minutes, seconds);

        if (bPlayWeek) {
            weekSwitch.setChecked(true);
            weekLayout.setBackgroundColor(Color.WHITE);

            byte week = program.getProgram().getWeekValue();
            // Each popup item i is checked when bit 6-i is set, the same mapping
            // weekChangeListener writes. When the week flag is off, the items keep whatever state
            // they had.
            for (int i = 0; i < 7; i++) {
                int mask = 1 << (6 - i);
                if ((week & mask) == mask) {
                    weekPicker.setChecked(i, true);
                } else {
                    weekPicker.setChecked(i, false);
                }
            }

        } else {
            weekSwitch.setChecked(false);
            weekLayout.setBackgroundColor(ResourceUtils.getColor(activity, R.color.white_smoke));
        }
    }

    /**
     * Looks up each widget this fragment uses in rootView after the base class binds its own. It
     * must run before showDefaultViews and setupListeners, which dereference these fields.
     * weekPicker is not a layout view and is built in setupWeekPicker instead.
     */
    @Override
    protected void bindViews() {
        super.bindViews();

        extraRow = (LinearLayout)rootView.findViewById(R.id.area_extra_row);
        freqModeCheck = (CheckBox) rootView.findViewById(R.id.play_freq_mode_check);
        freqEdit = (EditText) rootView.findViewById(R.id.play_freq_edit);
        durationModeCheck = (CheckBox) rootView.findViewById(R.id.play_duration_mode_check);
        durationEdit = (EditText) rootView.findViewById(R.id.play_duration_edit);
        scheduleSwitch = (SwitchView) rootView.findViewById(R.id.play_schedule_switch);
        scheduleLayout = (LinearLayout) rootView.findViewById(R.id.schedule_layout);
        typeHiddenLayout = (LinearLayout) rootView.findViewById(R.id.area_hidden_card_type);
        dateSwitch = (SwitchView) rootView.findViewById(R.id.play_date_property);
        dateLayout = (LinearLayout) rootView.findViewById(R.id.play_data_layout);
        startDatePicker = (DatePicker) rootView.findViewById(R.id.play_start_date);
        endDatePicker = (DatePicker) rootView.findViewById(R.id.play_end_date);
        timeSwitch = (SwitchView) rootView.findViewById(R.id.play_time_property);
        timeLayout = (LinearLayout) rootView.findViewById(R.id.play_time_layout);
        startTimePicker = (TimePickerWithSecond) rootView.findViewById(R.id.play_start_time);
        endTimePicker = (TimePickerWithSecond) rootView.findViewById(R.id.play_end_time);
        weekSwitch = (SwitchView) rootView.findViewById(R.id.play_week_property);
        weekLayout = (LinearLayout) rootView.findViewById(R.id.play_week_layout);
    }

    /**
     * Runs once per inflated view from onCreateView, so the week popup is built once per view. The
     * extra row is hidden, and typeHiddenLayout is shown or hidden according to the card type
     * stored in the record that loadCardInfo finds for cardType.
     */
    @Override
    protected void showDefaultViews() {
        super.showDefaultViews();
        extraRow.setVisibility(View.GONE);
        setupWeekPicker();
        // 以下控制卡类型不显示此区域
        CardInfoModel cardInfoModel = loadCardInfo(cardType);
        if (cardInfoModel.getCardType() == 41 || cardInfoModel.getCardType() == 42 || cardInfoModel.getCardType() == 43 ||
                cardInfoModel.getCardType() == 36 || cardInfoModel.getCardType() == 37)
            typeHiddenLayout.setVisibility(View.GONE);
        else
            typeHiddenLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The view is inflated, bound and wired only the first time; later calls reuse rootView. Every
     * call re-reads the card type, sets enabled and runs initState, so the widgets are reloaded
     * from the model each time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        cardType = activity.getCardType();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_program_play, container, false);
            bindViews();
            showDefaultViews();
            setupListeners();
        } else {
            // A reused view may still be attached to the container it was shown in before. Android
            // does not allow a view that has a parent to be added again, so it is detached first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // initState returns at once unless enabled is true, so this must be set before the call.
        enabled = true;
        initState();
        return rootView;
    }

    /**
     * Wires each widget after the base class's listeners. The text watchers' beforeTextChanged and
     * onTextChanged only return, so all model writes happen in afterTextChanged.
     */
    @Override
    protected void setupListeners() {
        super.setupListeners();

        freqModeCheck.setOnClickListener(playModeOnListener);
        durationModeCheck.setOnClickListener(playModeOffListener);

        // Saves the play count. Empty text is ignored, so clearing the field writes nothing.
        // Out-of-range numbers are not saved directly: the text is rewritten to 1 or 65535, which
        // runs this watcher again with the clamped value, and that pass saves it. For example,
        // typing 70000 sets the text to "65535", and the second pass stores 65535 and marks the
        // change. An unchanged value returns before markChanged.
        freqEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (suppressEvents)
                    return;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (suppressEvents)
                    return;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (suppressEvents || program == null)
                    return;

                // The frequency is saved only while isAdded() returns true.
                if (!isAdded())
                    return;

                String text = editable.toString().trim();
                if (text.isEmpty())
                    return;

                int freq = Integer.parseInt(text);

                // 越界时改写文本，由再次触发的回调保存修正后的值
                if (freq < 1) {
                    freqEdit.setText("1");
                    return;
                } else if (freq > 65535) {
                    freqEdit.setText("65535");
                    return;
                }

                if (program.getProgram().getPlayFreq() == freq)
                    return;

                program.getProgram().setPlayFreq(freq);
                program.markChanged(1);
            }
        });

        // Saves the play duration with the same empty check, 1 to 65535 clamp and unchanged-value
        // check as the count watcher, but without the isAdded test.
        durationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (suppressEvents)
                    return;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (suppressEvents)
                    return;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (suppressEvents || program == null)
                    return;

                String text = editable.toString().trim();
                if (text.isEmpty())
                    return;

                int value = Integer.parseInt(text);
                // 越界时改写文本，由再次触发的回调保存修正后的值
                if (value < 1) {
                    durationEdit.setText("1");
                    return;
                } else if (value > 65535) {
                    durationEdit.setText("65535");
                    return;
                }

                if (program.getProgram().getPlayTime() == value)
                    return;

                program.getProgram().setPlayTime(value);
                program.markChanged(1);
            }
        });

        scheduleSwitch.setOnCheckedChangeListener(scheduleSwitchListener);

        dateSwitch.setOnCheckedChangeListener(dateSwitchListener);

        // Saves the start date typed or picked into startDatePicker. The text is parsed with the
        // device's medium date format and reformatted as yyyyMMdd; text that does not parse is
        // ignored. As an integer, yyyyMMdd orders the same way as the dates, so start and end are
        // compared numerically. A missing end date is taken from endDatePicker for the comparison
        // only.
        startDatePicker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressEvents)
                    return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressEvents)
                    return;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (suppressEvents || program == null)
                    return;

                DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext());
                Date result = null;
                try {
                    result = dateFormat.parse(editable.toString());
                } catch (ParseException e) {
                    return;
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String date = sdf.format(result);

                // Returning on an unchanged date keeps a repeat of the same value from marking the
                // program changed or running the order check.
                if (program.getProgram().getStartDate().equals(date))
                    return;

                int startDate = Integer.parseInt(date);
                String edt = program.getProgram().getEndDate();
                if (edt.isEmpty())
                    edt = endDatePicker.formatDate("yyyyMMdd");
                int endDate = Integer.parseInt(edt);
                // A start later than the end is not saved; a warning is shown instead. Confirming
                // puts the picker back to the stored start date, while the negative button or
                // cancelling just closes the dialog, leaving the picker showing the rejected date
                // and the model unchanged.
                if (startDate > endDate) {
                    if (dateErrorDialog != null)
                        return;
                    dateErrorDialog = new ConfirmDialog(activity, activity.getString(R.string.program_property_common_play_date_message), ConfirmDialog.TYPE_WARNING);
                    dateErrorDialog.show();
                    dateErrorDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Raised so that setDate does not run this watcher again; it is
                            // cleared to false afterwards rather than restored.
                            suppressEvents = true;

                            // 月份从 0 开始
                            int year = Integer.parseInt(program.getProgram().getStartDate().substring(0, 4));
                            int month = Integer.parseInt(program.getProgram().getStartDate().substring(4, 6)) - 1;
                            int day = Integer.parseInt(program.getProgram().getStartDate().substring(6, 8));
                            startDatePicker.setDate(year, month, day);

                            suppressEvents = false;

                            dateErrorDialog.dismiss();
                            dateErrorDialog = null;
                        }
                    });
                    dateErrorDialog.setNegativeListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dateErrorDialog.dismiss();
                            dateErrorDialog = null;
                        }
                    });
                    dateErrorDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
                        @Override
                        public void onCancel() {
                            dateErrorDialog.dismiss();
                            dateErrorDialog = null;
                        }
                    });
                } else {
                    program.getProgram().setStartDate(date);
                    program.markChanged(1);
                }
            }
        });

        // End-date counterpart of the start-date watcher, with the same parsing and numeric
        // comparison. A missing start date is taken from startDatePicker, and a start that parses
        // to 0 skips both the check and the save.
        endDatePicker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressEvents)
                    return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressEvents)
                    return;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (suppressEvents || program == null)
                    return;

                DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext());
                Date result = null;
                try {
                    result = dateFormat.parse(editable.toString());
                } catch (ParseException e) {
                    return;
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String date = sdf.format(result);

                if (program.getProgram().getEndDate().equals(date))
                    return;

                int endDate = Integer.parseInt(date);
                String sdt = program.getProgram().getStartDate();
                if (sdt.isEmpty())
                    sdt = startDatePicker.formatDate("yyyyMMdd");
                int startDate = Integer.parseInt(sdt);
                if (startDate == 0)
                    return;
                // An end earlier than the start is rejected with the same dialog. Confirming
                // restores endDatePicker from the stored end date with events suppressed.
                if (startDate > endDate) {
                    if (dateErrorDialog != null)
                        return;
                    dateErrorDialog = new ConfirmDialog(activity, activity.getString(R.string.program_property_common_play_date_message), ConfirmDialog.TYPE_WARNING);
                    dateErrorDialog.show();
                    dateErrorDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            suppressEvents = true;

                            // 月份从 0 开始
                            int year = Integer.parseInt(program.getProgram().getEndDate().substring(0, 4));
                            int month = Integer.parseInt(program.getProgram().getEndDate().substring(4, 6)) - 1;
                            int day = Integer.parseInt(program.getProgram().getEndDate().substring(6, 8));
                            endDatePicker.setDate(year, month, day);

                            suppressEvents = false;

                            dateErrorDialog.dismiss();
                            dateErrorDialog = null;
                        }
                    });

                    dateErrorDialog.setNegativeListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dateErrorDialog.dismiss();
                            dateErrorDialog = null;
                        }
                    });
                    dateErrorDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
                        @Override
                        public void onCancel() {
                            dateErrorDialog.dismiss();
                            dateErrorDialog = null;
                        }
                    });
                } else {
                    program.getProgram().setEndDate(date);
                    program.markChanged(1);
                }

            }
        });

        timeSwitch.setOnCheckedChangeListener(timeSwitchListener);

        // Saves the start time. The picker text with colons removed is parsed as an HHmmss
        // integer: for example, "08:30:15" becomes 83015, and HHmmss integers order the same way
        // as times of day. While the stored end time is 0, which counts as unset, the watcher
        // returns without saving.
        startTimePicker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressEvents)
                    return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressEvents)
                    return;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (suppressEvents || program == null)
                    return;

                int startTime = Integer.parseInt(editable.toString().replace(":", ""));
                if (program.getProgram().getStartTime() == startTime)
                    return;

                int endTime = program.getProgram().getEndTime();
                if (endTime == 0)
                    return;

                // A start after the end opens the time warning. Confirming sets startTimePicker
                // back to the stored start time, decoded into hours, minutes and seconds the same
                // way as in refreshViews; the other buttons only close the dialog.
                if (startTime > endTime) {
                    if (timeErrorDialog != null)
                        return;
                    timeErrorDialog = new ConfirmDialog(activity, activity.getString(R.string.program_property_common_time_success_message), ConfirmDialog.TYPE_WARNING);
                    timeErrorDialog.show();
                    timeErrorDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            suppressEvents = true;

                            int hours = program.getProgram().getStartTime() / 10000;
                            int minutes = (program.getProgram().getStartTime() - hours * 10000) / 100;
                            int seconds = program.getProgram().getStartTime() - hours * 10000 - minutes * 100;
                            startTimePicker.setTime(hours, minutes, seconds);

                            suppressEvents = false;

                            timeErrorDialog.dismiss();
                            timeErrorDialog = null;
                        }
                    });

                    timeErrorDialog.setNegativeListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            timeErrorDialog.dismiss();
                            timeErrorDialog = null;
                        }
                    });
                    timeErrorDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
                        @Override
                        public void onCancel() {
                            timeErrorDialog.dismiss();
                            timeErrorDialog = null;
                        }
                    });
                } else {
                    program.getProgram().setStartTime(startTime);
                    program.markChanged(1);
                }
            }
        });

        // Saves the end time with the same parsing and dialog handling as the start-time watcher.
        // There is no zero check on the start time here: a stored start of 0 is never greater than
        // the end, so the end is then saved.
        endTimePicker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (suppressEvents)
                    return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressEvents)
                    return;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (suppressEvents || program == null)
                    return;

                int endTime = Integer.parseInt(editable.toString().replace(":", ""));
                if (program.getProgram().getEndTime() == endTime)
                    return;

                int startTime = program.getProgram().getStartTime();
                if (startTime > endTime) {
                    if (timeErrorDialog != null)
                        return;
                    timeErrorDialog = new ConfirmDialog(activity, activity.getString(R.string.program_property_common_time_success_message), ConfirmDialog.TYPE_WARNING);
                    timeErrorDialog.show();
                    timeErrorDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            suppressEvents = true;

                            int hours = program.getProgram().getEndTime() / 10000;
                            int minutes = (program.getProgram().getEndTime() - hours * 10000) / 100;
                            int seconds = program.getProgram().getEndTime() - hours * 10000 - minutes * 100;
                            endTimePicker.setTime(hours, minutes, seconds);

                            suppressEvents = false;

                            timeErrorDialog.dismiss();
                            timeErrorDialog = null;
                        }
                    });
                    timeErrorDialog.setNegativeListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            timeErrorDialog.dismiss();
                            timeErrorDialog = null;
                        }
                    });
                    timeErrorDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
                        @Override
                        public void onCancel() {
                            timeErrorDialog.dismiss();
                            timeErrorDialog = null;
                        }
                    });
                } else {
                    program.getProgram().setEndTime(endTime);
                    program.markChanged(1);
                }
            }
        });

        weekSwitch.setOnCheckedChangeListener(weekSwitchListener);
        // Taps on the week section go to this fragment's onClick, which opens the popup.
        weekLayout.setOnClickListener(this);
    }

    /**
     * Lets the base class handle its views first. A tap on the week section opens the popup below
     * programView only while the stored week flag is set, so with the flag off the tap does
     * nothing here.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.play_week_layout:
                if (program.getProgram().getWeekFlag()) {
                    weekPicker.showBelow(programView);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the model into the widgets. It does nothing until onCreateView has set enabled, or
     * when the screen's partition type is not 0. suppressEvents is raised before super.initState
     * and all widget updates, so the watchers and switch listeners skip their writes. program is
     * assigned before the mode selection and refreshViews read from it.
     */
    @Override
    public void initState() {
        if (!enabled)
            return;

        if (controller.getScreen().getPartitionModel().getPartitionType() != 0)
            return;

        suppressEvents = true;
        super.initState();
        program = controller.getScreen();

        // Written as decimal text under suppression, so the watchers see the change but return
        // before parsing it.
        freqEdit.setText(program.getProgram().getPlayFreq() + "");
        durationEdit.setText(program.getProgram().getPlayTime() + "");

        if (program.getProgram().getPlayMode()) {
            selectFreqMode();
        } else {
            selectDurationMode();
        }
        refreshViews();
        // Cleared to false at the end rather than restored; from here on, user edits reach the
        // model.
        suppressEvents = false;
    }
}
