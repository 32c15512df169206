/*
 * Edits the play settings of the selected program. These are the play mode (a count in freqEdit or
 * a duration in timeEdit) and an optional plan made of a date range, a time range and a weekday
 * set. Views are bound in bindAllViews, set up in initHooks and wired in registerAllListeners,
 * then filled from the model by refreshAll and refreshViews; onCreateView runs them in that order.
 * Each accepted edit writes straight into program.getProgram() and sets changeType to 1. The
 * shared suppressUpdates flag is raised while the code itself changes views, and every listener
 * returns early while it is set, so reloads do not write back into the model.
 */
package com.fk189.fkshow.view.activity;

import app.db.CardInfoDao;
import app.db.DatabaseManager;
import app.display.ProgramRenderer;
import app.picker.ListItem;
import app.picker.SelectPopup;
import app.util.ActivityUtils;
import dialog.ConfirmDialog;
import dialog.InputConfirmDialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;

import compat.ResourceUtils;

public class ProgramPlayFragment extends ProgramPropertyFragment
{
    /**
     * Set by refreshAll from controller.getSelected(), so it stays null until the first refresh;
     * the listeners check it for that reason.
     */
    private ProgramRenderer program;

    /**
     * freqCheck and timeCheck behave as a pair of exclusive options, switched only through
     * selectFreqMode and selectTimeMode.
     */
    private CheckBox freqCheck;
    private EditText freqEdit;
    private CheckBox timeCheck;
    private EditText timeEdit;
    /**
     * planSwitch shows or hides planPanel, which holds the date, time and week sections.
     */
    private SwitchView planSwitch;
    private LinearLayout planPanel;

    /**
     * Shown or hidden once in initHooks, depending on the card type loaded from the database.
     */
    private LinearLayout scheduleLayout;

    private SwitchView dateSwitch;
    private LinearLayout dateLayout;
    private DatePicker startDatePicker;
    private DatePicker endDatePicker;
    /**
     * Non-null while a start-after-end warning is open. Both date pickers share it, so only one
     * date warning can be open at a time.
     */
    private ConfirmDialog startDateDialog = null;

    private SwitchView timeSwitch;
    private LinearLayout timeLayout;
    private TimePickerWithSecond startTimePicker;
    private TimePickerWithSecond endTimePicker;
    /**
     * Same role as startDateDialog, shared by the start and end time pickers.
     */
    private ConfirmDialog timeDialog = null;

    private SwitchView weekSwitch;
    protected LinearLayout weekLayout;
    /**
     * Popup holding seven weekday items; each item's position maps to one bit of the program's
     * week value.
     */
    private SelectPopup weekSelector;

    /**
     * Filled from activity.getCardType() in onCreateView before initHooks reads it.
     */
    private int cardIndex = 0;

    /**
     * The shared DatabaseManager must be initialised before getDatabase is used, and it is
     * released once the single lookup has finished. The model is returned after the release.
     */
    private CardInfoModel loadCardInfo(int typeIndex)
    {
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        databaseManager.init(activity);

        CardInfoDao cardInfoDao = new CardInfoDao(databaseManager.getDatabase());
        CardInfoModel model = cardInfoDao.findByCardType(typeIndex);

        databaseManager.release();

        return model;
    }

    /**
     * Switches to frequency mode. It writes the mode to the model first, then updates the views.
     */
    private View.OnClickListener freqModeClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(suppressUpdates)
            {
                return;
            }

            if(program == null)
            {
                return;
            }

            // A play mode of true selects frequency mode; refreshAll reads the same flag to choose
            // between selectFreqMode and selectTimeMode.
            program.getProgram().setPlayMode(true);

            // The previous flag value is saved and restored rather than cleared, so a suppression
            // already in force further up the call stack is kept.
            boolean oldSuppress = suppressUpdates;
            suppressUpdates = true;

            selectFreqMode();

            suppressUpdates = oldSuppress;
            changeType = 1;
        }
    };

    /**
     * Only changes the views and never the model. Frequency is enabled and shown in black, and
     * duration is disabled and greyed.
     */
    private void selectFreqMode()
    {
        freqCheck.setChecked(true);
        freqEdit.setEnabled(true);
        freqEdit.setTextColor(Color.BLACK);
        freqEdit.requestFocus(); // 规定焦点
        freqEdit.setCursorVisible(true);

        timeCheck.setChecked(false);
        timeEdit.setEnabled(false);
        timeEdit.setTextColor(Color.GRAY);
    }

    /**
     * Mirror of freqModeClick for duration mode, storing a play mode of false.
     */
    private View.OnClickListener timeModeClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(suppressUpdates)
            {
                return;
            }

            if(program == null)
            {
                return;
            }

            program.getProgram().setPlayMode(false);

            boolean oldSuppress = suppressUpdates;
            suppressUpdates = true;

            selectTimeMode();

            suppressUpdates = oldSuppress;
            changeType = 1;
        }
    };

    /**
     * Non-null while the plan confirmation is open. Each dialog listener sets it back to null so
     * the switch can ask again.
     */
    private InputConfirmDialog planConfirmDialog = null;

    /**
     * Turning the plan on only shows the panel after confirmation, and the flags are left as they
     * were. Turning it off clears all three plan flags in the model.
     */
    private SwitchView.CheckedChangeListener planSwitchListener = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean checked)
        {
            if(suppressUpdates)
            {
                return;
            }

            if(program == null)
            {
                return;
            }

            if(checked)
            {
                // A second switch event while the dialog is open is ignored, so no duplicate
                // dialog is stacked.
                if(planConfirmDialog != null)
                {
                    return;
                }
                planConfirmDialog = new InputConfirmDialog(activity, activity.getString(R.string.WarnTitle1),
                        activity.getString(R.string.WarnContent1), InputType.TYPE_NULL);
                planConfirmDialog.show();
                planConfirmDialog.setPositiveListener(new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // On invalid input a toast is shown and the dialog stays open. The panel
                        // only appears after input is accepted.
                        if(!planConfirmDialog.isInputValid())
                        {
                            ActivityUtils.showLongToast(activity, getString(R.string.Error6));
                        }
                        else
                        {
                            planPanel.setVisibility(View.VISIBLE);
                            planConfirmDialog.dismiss();
                            planConfirmDialog = null;
                        }
                    }
                });
                planConfirmDialog.setNegativeListener(new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Declining puts the switch and panel back to off without touching the
                        // date, time or week flags in the model.
                        planPanel.setVisibility(View.GONE);
                        planSwitch.setChecked(false);
                        suppressUpdates = true;
                        planConfirmDialog.dismiss();
                        suppressUpdates = false;
                        planConfirmDialog = null;
                    }
                });
                planConfirmDialog.setCancelListener(new InputConfirmDialog.DialogCancelListener()
                {
                    @Override
                    public void onCancel()
                    {
                        // Cancelling is handled the same way as declining.
                        planPanel.setVisibility(View.GONE);
                        planSwitch.setChecked(false);
                        suppressUpdates = true;
                        planConfirmDialog.dismiss();
                        suppressUpdates = false;
                        planConfirmDialog.dismiss();
                        planConfirmDialog = null;
                    }
                });
            }
            else
            {
                // Each switch is unchecked and each flag is then cleared with false. refreshViews
                // treats the plan as on whenever any one of the three flags is set, so all three
                // must be false for the plan to reload as off.
                dateSwitch.setChecked(false);
                timeSwitch.setChecked(false);
                weekSwitch.setChecked(false);

                applyDateFlag(false);
                applyTimeFlag(false);
                applyWeekFlag(false);

                planPanel.setVisibility(View.GONE);
                changeType = 1;
            }
        }
    };

    /**
     * Stores the date flag and styles the date section. When it is turned on, it also fills any
     * empty start or end date with the picker's current value in yyyyMMdd form.
     */
    private void applyDateFlag(boolean checked)
    {
        program.getProgram().setPlayDateFlag(checked);

        if(checked)
        {
            dateLayout.setBackgroundColor(Color.WHITE);

            startDatePicker.setEditEnable(true);
            endDatePicker.setEditEnable(true);

            // Dates are only filled when empty, so dates stored earlier survive switching the flag
            // off and back on.
            if(program.getProgram().getStartDate().isEmpty())
            {
                program.getProgram().setStartDate(startDatePicker.getFormattedDate("yyyyMMdd"));
            }

            if(program.getProgram().getEndDate().isEmpty())
            {
                program.getProgram().setEndDate(endDatePicker.getFormattedDate("yyyyMMdd"));
            }
        }
        else
        {
            // Turning off only greys and disables the pickers; the stored dates stay in the model.
            dateLayout.setBackgroundColor(ResourceUtils.getColor(activity, R.color.gray1));

            startDatePicker.setEditEnable(false);
            endDatePicker.setEditEnable(false);
        }
        changeType = 1;
    }

    /**
     * Thin wrapper that applies the switch state once the usual guards pass.
     */
    private SwitchView.CheckedChangeListener dateSwitchListener = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean checked)
        {
            if(suppressUpdates)
            {
                return;
            }

            if(program == null)
            {
                return;
            }

            applyDateFlag(checked);
        }
    };

    /**
     * Time counterpart of applyDateFlag. Times are stored as HHmmss packed into an int; for
     * example the picker text for 13:05:09 formats to "130509", which parses to 130509.
     */
    private void applyTimeFlag(boolean checked)
    {
        program.getProgram().setPlayTimeFlag(checked);

        if(checked)
        {
            timeLayout.setBackgroundColor(Color.WHITE);

            startTimePicker.setEditEnable(true);
            endTimePicker.setEditEnable(true);

            // A stored value of 0 counts as unset here, so a stored 00:00:00 is also replaced by
            // the picker's value.
            if(program.getProgram().getStartTime() == 0)
            {
                program.getProgram().setStartTime(Integer.parseInt(startTimePicker.getFormattedTime("HHmmss")));
            }

            if(program.getProgram().getEndTime() == 0)
            {
                program.getProgram().setEndTime(Integer.parseInt(endTimePicker.getFormattedTime("HHmmss")));
            }
        }
        else
        {
            timeLayout.setBackgroundColor(ResourceUtils.getColor(activity, R.color.gray1));

            startTimePicker.setEditEnable(false);
            endTimePicker.setEditEnable(false);
        }
        changeType = 1;
    }

    private SwitchView.CheckedChangeListener timeSwitchListener = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean checked)
        {
            if(suppressUpdates)
            {
                return;
            }

            if(program == null)
            {
                return;
            }

            applyTimeFlag(checked);
        }
    };

    /**
     * Mirror of selectFreqMode: only views change, and duration becomes the active field.
     */
    private void selectTimeMode()
    {
        freqCheck.setChecked(false);
        freqEdit.setEnabled(false);
        freqEdit.setTextColor(Color.GRAY);

        timeCheck.setChecked(true);
        timeEdit.setEnabled(true);
        timeEdit.setTextColor(Color.BLACK);
        timeEdit.requestFocus(); // 规定焦点
        timeEdit.setCursorVisible(true);
    }

    /**
     * Only the flag and the background change; the weekday bits in the model are left as they are.
     * onClick opens the weekday popup only while this flag is set.
     */
    private void applyWeekFlag(boolean checked)
    {
        program.getProgram().setWeekFlag(checked);
        if(checked)
        {
            weekLayout.setBackgroundColor(Color.WHITE);
        }
        else
        {
            weekLayout.setBackgroundColor(ResourceUtils.getColor(activity, R.color.gray1));
        }
        changeType = 1;
    }

    private SwitchView.CheckedChangeListener weekSwitchListener = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean checked)
        {
            if(suppressUpdates)
            {
                return;
            }

            if(program == null)
            {
                return;
            }

            applyWeekFlag(checked);
        }
    };

    /**
     * Maps popup position p to bit (6 - p), so position 0 is 0x40 and position 6 is 0x01. A
     * checked item sets its bit and an unchecked item clears it. For example, from 0x7F,
     * unchecking position 2 clears 0x10 and gives 0x6F.
     */
    private SelectPopup.OnItemPickListener weekChangeListener = new SelectPopup.OnItemPickListener()
    {
        @Override
        public void onItemPick(ListItem l, int position)
        {
            if(suppressUpdates)
            {
                return;
            }

            int value = program.getProgram().getWeekValue();
            // The largest shift is 6, which gives 0x40 and still fits in a positive byte.
            byte b = (byte) (1 << (6 - position));
            if(l.checked)
            {
                value |= b;
            }
            else
            {
                // ~b is a negative byte. It widens to an int with the high bits set, so the AND
                // clears only the target bit.
                b = (byte) ~b;
                value &= b;
            }
            // The result is narrowed back to a byte; only the low seven bits are used by the
            // positions 0 to 6.
            program.getProgram().setWeekValue((byte) value);
            changeType = 1;
        }
    };

    /**
     * Dereferences every bound view, so it must run after bindAllViews. onCreateView calls it
     * once, when rootView is first inflated.
     */
    @Override
    protected void registerAllListeners()
    {
        super.registerAllListeners();

        freqCheck.setOnClickListener(freqModeClick);
        timeCheck.setOnClickListener(timeModeClick);
        // Only afterTextChanged acts; the before and on callbacks return without doing anything.
        freqEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if(suppressUpdates)
                {
                    return;
                }

                if(program == null)
                {
                    return;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(suppressUpdates)
                {
                    return;
                }

                if(program == null)
                {
                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(suppressUpdates)
                {
                    return;
                }

                if(program == null)
                {
                    return;
                }

                // Skips model updates once the fragment is detached. Only this watcher checks
                // isAdded.
                if(!isAdded())
                {
                    return;
                }

                // An empty field is ignored, so clearing it leaves the stored count unchanged.
                String text = s.toString().trim();
                if(text.isEmpty())
                {
                    return;
                }
                int value = Integer.parseInt(text);
                // Clamps to 1..65535. setText with the clamped text runs this watcher again, and
                // that nested call stores the value. For example, typing 70000 makes the nested
                // call store 65535, and the outer call then finds the value equal and returns.
                if(value < 1)
                {
                    value = 1;
                    freqEdit.setText("1");
                }
                else if(value > 65535)
                {
                    value = 65535;
                    freqEdit.setText("65535");
                }

                // Returning when the value is unchanged keeps echo edits from setting changeType.
                if(program.getProgram().getPlayFreq() == value)
                {
                    return;
                }

                program.getProgram().setPlayFreq(value);
                changeType = 1;
            }
        });

        // Duration counterpart of the frequency watcher, clamped to the same range but without the
        // isAdded check.
        timeEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if(suppressUpdates)
                {
                    return;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(suppressUpdates)
                {
                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(suppressUpdates)
                {
                    return;
                }

                if(program == null)
                {
                    return;
                }

                String text = s.toString().trim();
                if(text.isEmpty())
                {
                    return;
                }
                // Typing 0 puts "1" in the field, and the nested watcher call stores 1.
                int value = Integer.parseInt(text);
                if(value < 1)
                {
                    value = 1;
                    timeEdit.setText("1");
                }
                else if(value > 65535)
                {
                    value = 65535;
                    timeEdit.setText("65535");
                }

                if(program.getProgram().getPlayTime() == value)
                {
                    return;
                }

                program.getProgram().setPlayTime(value);
                changeType = 1;
            }
        });

        planSwitch.setOnCheckedChangeListener(planSwitchListener);
        dateSwitch.setOnCheckedChangeListener(dateSwitchListener);

        // Reads the displayed date using the device's medium date format, converts it to yyyyMMdd
        // and compares it with the end date as integers. Because year, month and day are ordered
        // from most to least significant, the integer order matches date order.
        startDatePicker.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if(suppressUpdates)
                {
                    return;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(suppressUpdates)
                {
                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(suppressUpdates)
                {
                    return;
                }

                if(program == null)
                {
                    return;
                }

                java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext());
                java.util.Date date;
                try
                {
                    // Text the medium date format cannot parse is ignored without any change.
                    date = dateFormat.parse(s.toString());
                }
                catch (ParseException e)
                {
                    return;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String newStartDateStr = sdf.format(date);
                if(program.getProgram().getStartDate().equals(newStartDateStr))
                {
                    return;
                }
                int startDate = Integer.parseInt(newStartDateStr);

                // If no end date is stored yet, the end picker's current value is used for the
                // comparison.
                String strStartDate = program.getProgram().getEndDate();
                if(strStartDate.isEmpty())
                {
                    strStartDate = endDatePicker.getFormattedDate("yyyyMMdd");
                }
                int endDate = Integer.parseInt(strStartDate);
                // A start date later than the end date is not stored. The picker shows the new
                // date while the model keeps the old one until the dialog is answered.
                if(startDate > endDate)
                {
                    // A warning is already open, so this change is dropped instead of opening a
                    // second dialog.
                    if(startDateDialog != null)
                    {
                        return;
                    }
                    startDateDialog = new ConfirmDialog(activity, activity.getString(R.string.Error13),
                            ConfirmDialog.TYPE_DEFAULT);
                    startDateDialog.show();
                    startDateDialog.setPositiveListener(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Confirming resets the picker to the stored start date.
                            // suppressUpdates keeps the reset from re-entering this watcher, and
                            // the month is passed one lower than its stored digits, as in
                            // refreshViews.
                            suppressUpdates = true;
                            int year = Integer.parseInt(program.getProgram().getStartDate().substring(0, 4));
                            int month = Integer.parseInt(program.getProgram().getStartDate().substring(4, 6)) - 1;
                            int day = Integer.parseInt(program.getProgram().getStartDate().substring(6, 8));
                            startDatePicker.setDate(year, month, day);
                            suppressUpdates = false;
                            startDateDialog.dismiss();
                            startDateDialog = null;
                        }
                    });
                    startDateDialog.setNegativeListener(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Declining only closes the warning; the picker keeps the rejected
                            // date and the model keeps the previous one.
                            startDateDialog.dismiss();
                            startDateDialog = null;
                        }
                    });
                    startDateDialog.setCancelListener(new ConfirmDialog.DialogCancelListener()
                    {
                        @Override
                        public void onCancel()
                        {
                            startDateDialog.dismiss();
                            startDateDialog = null;
                        }
                    });
                }
                else
                {
                    program.getProgram().setStartDate(newStartDateStr);
                    changeType = 1;
                }
            }
        });

        // Mirror of the start date watcher, checking the new end date against the stored start
        // date or the start picker's value.
        endDatePicker.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if(suppressUpdates)
                {
                    return;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(suppressUpdates)
                {
                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(suppressUpdates)
                {
                    return;
                }

                if(program == null)
                {
                    return;
                }

                java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext());
                java.util.Date date;
                try
                {
                    date = dateFormat.parse(s.toString());
                }
                catch (ParseException e)
                {
                    return;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String newEndDateStr = sdf.format(date);
                if(program.getProgram().getEndDate().equals(newEndDateStr))
                {
                    return;
                }
                int endDate = Integer.parseInt(newEndDateStr);

                String strStartDate = program.getProgram().getStartDate();
                if(strStartDate.isEmpty())
                {
                    strStartDate = startDatePicker.getFormattedDate("yyyyMMdd");
                }
                int startDate = Integer.parseInt(strStartDate);
                // A start value that parses to 0 ends the handler without storing the new end
                // date.
                if(startDate == 0)
                {
                    return;
                }
                if(startDate > endDate)
                {
                    // Uses the same dialog field as the start watcher, so an open start warning
                    // also blocks this one.
                    if(startDateDialog != null)
                    {
                        return;
                    }
                    startDateDialog = new ConfirmDialog(activity, activity.getString(R.string.Error13),
                            ConfirmDialog.TYPE_DEFAULT);
                    startDateDialog.show();
                    startDateDialog.setPositiveListener(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            suppressUpdates = true;
                            // Confirming restores the end picker from the stored end date, with
                            // suppression on and a one-lower month as above.
                            int year = Integer.parseInt(program.getProgram().getEndDate().substring(0, 4));
                            int month = Integer.parseInt(program.getProgram().getEndDate().substring(4, 6)) - 1;
                            int day = Integer.parseInt(program.getProgram().getEndDate().substring(6, 8));
                            endDatePicker.setDate(year, month, day);
                            suppressUpdates = false;
                            startDateDialog.dismiss();
                            startDateDialog = null;
                        }
                    });
                    startDateDialog.setNegativeListener(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            startDateDialog.dismiss();
                            startDateDialog = null;
                        }
                    });
                    startDateDialog.setCancelListener(new ConfirmDialog.DialogCancelListener()
                    {
                        @Override
                        public void onCancel()
                        {
                            startDateDialog.dismiss();
                            startDateDialog = null;
                        }
                    });
                }
                else
                {
                    program.getProgram().setEndDate(newEndDateStr);
                    changeType = 1;
                }
            }
        });

        timeSwitch.setOnCheckedChangeListener(timeSwitchListener);

        // Removes the colons from the picker text, so "07:30:00" becomes "073000" and parses to
        // 73000. The comparison with the end time then works on these packed integers.
        startTimePicker.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if(suppressUpdates)
                {
                    return;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(suppressUpdates)
                {
                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(suppressUpdates)
                {
                    return;
                }

                if(program == null)
                {
                    return;
                }

                int startTime = Integer.parseInt(s.toString().replace(":", ""));
                if(program.getProgram().getStartTime() == startTime)
                {
                    return;
                }
                int endTime = program.getProgram().getEndTime();
                // While the stored end time is 0, the handler returns before storing, so start
                // time changes are not saved.
                if(endTime == 0)
                {
                    return;
                }
                // A start later than the end opens the time warning and leaves the model
                // unchanged.
                if(startTime > endTime)
                {
                    if(timeDialog != null)
                    {
                        return;
                    }
                    timeDialog = new ConfirmDialog(activity, activity.getString(R.string.Error16),
                            ConfirmDialog.TYPE_DEFAULT);
                    timeDialog.show();
                    timeDialog.setPositiveListener(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            suppressUpdates = true;
                            // Unpacks HHmmss. For 130509: hour = 13, 130509 - 130000 = 509, 509 /
                            // 100 = 5 minutes, and 509 - 500 = 9 seconds.
                            int hour = program.getProgram().getStartTime() / 10000;
                            int minute = program.getProgram().getStartTime() - hour * 10000;
                            minute /= 100;
                            int second = program.getProgram().getStartTime() - hour * 10000 - minute * 100;
                            startTimePicker.setTime(hour, minute, second);
                            suppressUpdates = false;
                            timeDialog.dismiss();
                            timeDialog = null;
                        }
                    });
                    timeDialog.setNegativeListener(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            timeDialog.dismiss();
                            timeDialog = null;
                        }
                    });
                    timeDialog.setCancelListener(new ConfirmDialog.DialogCancelListener()
                    {
                        @Override
                        public void onCancel()
                        {
                            timeDialog.dismiss();
                            timeDialog = null;
                        }
                    });
                }
                else
                {
                    program.getProgram().setStartTime(startTime);
                    changeType = 1;
                }
            }
        });

        // Same pattern for the end time, but without the zero check; a stored start of 0 can never
        // be greater, so any end time is accepted.
        endTimePicker.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if(suppressUpdates)
                {
                    return;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(suppressUpdates)
                {
                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(suppressUpdates)
                {
                    return;
                }

                if(program == null)
                {
                    return;
                }

                int endTime = Integer.parseInt(s.toString().replace(":", ""));
                if(program.getProgram().getEndTime() == endTime)
                {
                    return;
                }
                int startTime = program.getProgram().getStartTime();
                if(startTime > endTime)
                {
                    if(timeDialog != null)
                    {
                        return;
                    }
                    timeDialog = new ConfirmDialog(activity, activity.getString(R.string.Error16),
                            ConfirmDialog.TYPE_DEFAULT);
                    timeDialog.show();
                    timeDialog.setPositiveListener(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            suppressUpdates = true;
                            // Restores the end picker from the stored end time, using the same
                            // unpacking as the start time.
                            int hour = program.getProgram().getEndTime() / 10000;
                            int minute = program.getProgram().getEndTime() - hour * 10000;
                            minute /= 100;
                            int second = program.getProgram().getEndTime() - hour * 10000 - minute * 100;
                            endTimePicker.setTime(hour, minute, second);
                            suppressUpdates = false;
                            timeDialog.dismiss();
                            timeDialog = null;
                        }
                    });
                    timeDialog.setNegativeListener(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            timeDialog.dismiss();
                            timeDialog = null;
                        }
                    });
                    timeDialog.setCancelListener(new ConfirmDialog.DialogCancelListener()
                    {
                        @Override
                        public void onCancel()
                        {
                            timeDialog.dismiss();
                            timeDialog = null;
                        }
                    });
                }
                else
                {
                    program.getProgram().setEndTime(endTime);
                    changeType = 1;
                }
            }
        });

        weekSwitch.setOnCheckedChangeListener(weekSwitchListener);

        // Clicks on the week section are sent to this fragment's onClick, which opens the weekday
        // popup.
        weekLayout.setOnClickListener(this);
    }

    /**
     * Builds the weekday popup from string resources looked up by name with suffixes 1 to 7.
     * Suffix i becomes position i - 1, which is the position weekChangeListener turns into a bit.
     * Every item starts checked.
     */
    private void initWeekSelector()
    {
        weekSelector = new SelectPopup(getActivity(), 6, activity.getString(R.string.ProgramPlayWeekTitle));
        weekSelector.setListener(weekChangeListener);

        for(int i = 1; i <= 7; i++)
        {
            // getIdentifier resolves the name at run time; all seven names must exist as string
            // resources in the app package.
            int resId = getResources().getIdentifier("program_property_common_play_week_item" + i,
                                                 "string", activity.getPackageName());
            weekSelector.addItem(new ListItem(activity, getString(resId), true));
        }
    }

    /**
     * Looks up every control in rootView. It must run before initHooks and registerAllListeners,
     * which use these fields. partitionNameEdit is a base-class field filled here.
     */
    @Override
    protected void bindAllViews()
    {
        super.bindAllViews();

        partitionNameEdit = (EditText)rootView.findViewById(R.id.program_propertu_common_zone_name_edit);
        freqCheck = (CheckBox)rootView.findViewById(R.id.program_property_freq_check);
        freqEdit = (EditText)rootView.findViewById(R.id.program_property_freq_edit);
        timeCheck = (CheckBox)rootView.findViewById(R.id.program_property_time_check);
        timeEdit = (EditText)rootView.findViewById(R.id.program_property_time_edit);

        planSwitch = (SwitchView)rootView.findViewById(R.id.program_play_switch);
        planPanel = (LinearLayout)rootView.findViewById(R.id.play_setting_panel);

        scheduleLayout = (LinearLayout)rootView.findViewById(R.id.program_play_date_layout);

        dateSwitch = (SwitchView)rootView.findViewById(R.id.program_fragment_play_date_switch);
        dateLayout = (LinearLayout)rootView.findViewById(R.id.program_play_date_setting);
        startDatePicker = (DatePicker)rootView.findViewById(R.id.program_play_date_start_picker);
        endDatePicker = (DatePicker)rootView.findViewById(R.id.program_play_date_end_picker);

        timeSwitch = (SwitchView)rootView.findViewById(R.id.program_fragment_play_time_switch);
        timeLayout = (LinearLayout)rootView.findViewById(R.id.program_play_time_setting);
        startTimePicker = (TimePickerWithSecond)rootView.findViewById(R.id.program_play_time_start_picker);
        endTimePicker = (TimePickerWithSecond)rootView.findViewById(R.id.program_play_time_end_picker);

        weekSwitch = (SwitchView)rootView.findViewById(R.id.program_fragment_play_week_switch);
        weekLayout = (LinearLayout)rootView.findViewById(R.id.program_play_week_setting);
    }

    /**
     * Hides the base-class tab layout and secondary section, builds the week popup and shows or
     * hides the schedule section by card type. It relies on cardIndex having been set in
     * onCreateView.
     */
    @Override
    protected void initHooks()
    {
        super.initHooks();

        hideTabLayout();
        hideSecondarySection();
        initWeekSelector();

        CardInfoModel cardInfoModel = loadCardInfo(cardIndex);
        // Card types 41, 42, 43, 36 and 37 hide the schedule section; every other type shows it.
        if((cardInfoModel.getCardType() == 41) || (cardInfoModel.getCardType() == 42) ||
                (cardInfoModel.getCardType() == 43) || (cardInfoModel.getCardType() == 36) ||
                (cardInfoModel.getCardType() == 37))
        {
            scheduleLayout.setVisibility(View.GONE);
        }
        else
        {
            scheduleLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the model's plan flags, dates, times and weekday bits into the views. refreshAll
     * calls it while suppressUpdates is set, so the setChecked, setDate and setTime calls do not
     * feed back through the listeners.
     */
    private void refreshViews()
    {
        boolean dateFlag = program.getProgram().getPlayDateFlag();
        boolean timeFlag = program.getProgram().getPlayTimeFlag();
        boolean weekFlag = program.getProgram().getWeekFlag();
        // The plan switch is on whenever at least one of the three flags is set.
        if(!dateFlag && !timeFlag && !weekFlag)
        {
            planSwitch.setChecked(false);
            planPanel.setVisibility(View.GONE);
        }
        else
        {
            planSwitch.setChecked(true);
            planPanel.setVisibility(View.VISIBLE);
        }

        dateSwitch.setChecked(dateFlag);
        if(dateFlag)
        {
            dateLayout.setBackgroundColor(Color.WHITE);

            startDatePicker.setEditEnable(true);
            endDatePicker.setEditEnable(true);

            // Filling an empty date here also sets changeType, so loading a program with the date
            // flag on but no dates counts as a change.
            if(program.getProgram().getStartDate().isEmpty())
            {
                program.getProgram().setStartDate(startDatePicker.getFormattedDate("yyyyMMdd"));
                changeType = 1;
            }

            if(program.getProgram().getEndDate().isEmpty())
            {
                program.getProgram().setEndDate(endDatePicker.getFormattedDate("yyyyMMdd"));
                changeType = 1;
            }

            // The substrings assume an eight-character yyyyMMdd value, which the fill step above
            // provides when the date was empty.
            int startYear = Integer.parseInt(program.getProgram().getStartDate().substring(0, 4));
            int startMonth = Integer.parseInt(program.getProgram().getStartDate().substring(4, 6)) - 1;
            int startDay = Integer.parseInt(program.getProgram().getStartDate().substring(6, 8));
            startDatePicker.setDate(startYear, startMonth, startDay);

            int endYear = Integer.parseInt(program.getProgram().getEndDate().substring(0, 4));
            int endMonth = Integer.parseInt(program.getProgram().getEndDate().substring(4, 6)) - 1;
            int endDay = Integer.parseInt(program.getProgram().getEndDate().substring(6, 8));
            endDatePicker.setDate(endYear, endMonth, endDay);
        }
        else
        {
            dateLayout.setBackgroundColor(ResourceUtils.getColor(activity, R.color.gray1));

            startDatePicker.setEditEnable(false);
            endDatePicker.setEditEnable(false);
        }

        timeSwitch.setChecked(timeFlag);
        if(timeFlag)
        {
            timeLayout.setBackgroundColor(Color.WHITE);

            startTimePicker.setEditEnable(true);
            endTimePicker.setEditEnable(true);
        }
        else
        {
            timeLayout.setBackgroundColor(ResourceUtils.getColor(activity, R.color.gray1));

            startTimePicker.setEditEnable(false);
            endTimePicker.setEditEnable(false);
        }
        // Runs whatever the time flag is, so disabled pickers still show the stored times. The
        // unpacking matches the time picker dialogs.
        int hour = program.getProgram().getStartTime() / 10000;
        int minute = program.getProgram().getStartTime() - hour * 10000;
        minute /= 100;
        int second = program.getProgram().getStartTime() - hour * 10000 - minute * 100;
        startTimePicker.setTime(hour, minute, second);
        hour = program.getProgram().getEndTime() / 10000;
        minute = program.getProgram().getEndTime() - hour * 10000;
        minute /= 100;
        second = program.getProgram().getEndTime() - hour * 10000 - minute * 100;
        endTimePicker.setTime(hour, minute, second);

        // Weekday checks are only pushed into the popup while the week flag is set; otherwise the
        // popup keeps its previous states.
        if(weekFlag)
        {
            weekSwitch.setChecked(true);
            weekLayout.setBackgroundColor(Color.WHITE);
            int value = program.getProgram().getWeekValue();
            for(int i = 0; i < 7; i++)
            {
                // Same bit for position i as in weekChangeListener, so i = 0 tests 0x40 and i = 6
                // tests 0x01.
                int b = (byte)(1 << (6 - i));
                if((value & b) == b)
                {
                    weekSelector.setChecked(i, true);
                }
                else
                {
                    weekSelector.setChecked(i, false);
                }
            }
        }
        else
        {
            weekSwitch.setChecked(false);
            weekLayout.setBackgroundColor(ResourceUtils.getColor(activity, R.color.gray1));
        }
    }

    /**
     * Only proceeds once suppressListeners has been set to true, which onCreateView does, and only
     * for partition type 0. The whole reload runs with suppressUpdates raised.
     */
    @Override
    public void refreshAll()
    {
        if(!suppressListeners)
        {
            return;
        }
        if(controller.getSelected().getPartitionModel().getPartitionType() != 0)
        {
            return;
        }

        suppressUpdates = true;

        super.refreshAll();

        // program is assigned before any field is filled, because the setText calls and
        // refreshViews read it.
        program = (ProgramRenderer)controller.getSelected();
        partitionNameEdit.setText(program.getProgram().getPartitionName());
        // Concatenating with "" turns the int into its decimal text. The freqEdit watcher ignores
        // the resulting text because suppression is on.
        freqEdit.setText("" + program.getProgram().getPlayFreq());
        timeEdit.setText("" + program.getProgram().getPlayTime());

        if(program.getProgram().getPlayMode())
        {
            selectFreqMode();
        }
        else
        {
            selectTimeMode();
        }
        refreshViews();

        suppressUpdates = false;
    }

    /**
     * Creates the view tree only once and reuses it on later calls. cardIndex is set before
     * initHooks needs it, and the fragment always ends with a full refresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        cardIndex = activity.getCardType();

        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_program_play_property, container, false);
            bindAllViews();
            initHooks();
            registerAllListeners();
        }
        else
        {
            // A reused rootView may still belong to its previous container, and a view can only
            // have one parent, so it is detached before being returned.
            ViewGroup g = (ViewGroup)rootView.getParent();
            if(g != null)
            {
                g.removeView(rootView);
            }
        }

        // Must be set before refreshAll, which otherwise returns at its first check.
        suppressListeners = true;

        refreshAll();

        return rootView;
    }

    /**
     * The base class handles its own views first. Here the weekday popup opens below programView
     * only while the week flag is set.
     */
    @Override
    public void onClick(View view)
    {
        super.onClick(view);

        if(view.getId() == R.id.program_play_week_setting)
        {
            if(program.getProgram().getWeekFlag())
            {
                weekSelector.showBelow(programView);
            }
        }
    }
}
