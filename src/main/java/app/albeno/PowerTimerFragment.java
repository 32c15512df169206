/*
 * Edits a power on/off schedule stored in the host activity's DisplayModel: a master switch and
 * four groups, each with its own switch and an on and an off time picker with seconds.
 * onCreateView binds the views, attaches the listeners and then calls loadSettings, which splits
 * each stored total of seconds into hour, minute and second. The switch listeners restyle groups
 * and write their flags into the model right away. The times reach the model only when
 * collectSettings rebuilds them as seconds, and saveSettings then writes the model to the
 * database. Every listener shares the updatingUi flag, so changes made by this code itself are not
 * taken as user edits.
 */
package app.albeno;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.base.BaseFragment;
import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.view.activity.SettingsPowerActivity;
import com.fk189.fkshow.view.user.SwitchView;
import com.fk189.fkshow.view.user.TimePickerWithSecond;
import app.db.DatabaseManager;
import app.db.DisplayDao;
import compat.ResourceUtils;
import app.util.ActivityUtils;

public class PowerTimerFragment extends BaseFragment {

    /**
     * Host activity, cast in onCreateView; it supplies the model and is the context for colors,
     * toasts and the database.
     */
    private SettingsPowerActivity activity;

    private View rootView;

    /**
     * Model taken from the host activity; every load, every listener write and collectSettings
     * work on this object, and saveSettings persists it.
     */
    private DisplayModel settingsModel;

    /**
     * Guard set while the code itself changes switches or pickers. Each listener returns early
     * while it is true, so loadSettings and the master listener do not feed their own changes back
     * into the model.
     */
    private boolean updatingUi = false;
    //开关
    private SwitchView powerSwitch, switch1, switch2, switch3, switch4;
    //布局
    private LinearLayout group1Layout, group2Layout, group3Layout, group4Layout;
    private TimePickerWithSecond onTime1, offTime1, onTime2, offTime2, onTime3, offTime3, onTime4,
            offTime4;

    /**
     * Turning the master switch off unchecks and locks all four groups through setAllEnabled.
     * updatingUi is held true meanwhile, so if unchecking a group raises its listener, that
     * listener returns early. The per-group flags in the model then keep their old values until
     * collectSettings copies the switch states.
     */
    private SwitchView.CheckedChangeListener powerListener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (updatingUi) {
                return;
            }
            updatingUi = true;

            setAllEnabled(isChecked);
            // The master flag is written to the model at once, like the group flags, and not
            // deferred to collectSettings.
            settingsModel.setPowerTimeSelect(isChecked);

            updatingUi = false;
        }
    };

    /**
     * A user toggle of a group switch restyles that group and updates its flag in the model at
     * once. The flag does not wait for collectSettings.
     */
    private SwitchView.CheckedChangeListener switch1Listener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (updatingUi) {
                return;
            }
            updateGroup1Style(isChecked);
            settingsModel.setPowerTimeSelect1(isChecked);
        }
    };

    private SwitchView.CheckedChangeListener switch2Listener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (updatingUi) {
                return;
            }
            updateGroup2Style(isChecked);
            settingsModel.setPowerTimeSelect2(isChecked);
        }
    };

    private SwitchView.CheckedChangeListener switch3Listener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (updatingUi) {
                return;
            }
            updateGroup3Style(isChecked);
            settingsModel.setPowerTimeSelect3(isChecked);
        }
    };

    private SwitchView.CheckedChangeListener switch4Listener = new SwitchView.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(boolean isChecked) {
            if (updatingUi) {
                return;
            }
            updateGroup4Style(isChecked);
            settingsModel.setPowerTimeSelect4(isChecked);
        }
    };

    /**
     * Looks up every control in rootView; all other methods use these fields, so this must run
     * before bindListeners and loadSettings.
     */
    private void bindViews() {
        powerSwitch = rootView.findViewById(R.id.sv_power_open);
        group1Layout = rootView.findViewById(R.id.layout_timer_group1);
        group2Layout = rootView.findViewById(R.id.layout_timer_group2);
        group3Layout = rootView.findViewById(R.id.layout_timer_group3);
        group4Layout = rootView.findViewById(R.id.layout_timer_group4);
        switch1 = rootView.findViewById(R.id.sv_timer_open1);
        switch2 = rootView.findViewById(R.id.sv_timer_open2);
        switch3 = rootView.findViewById(R.id.sv_timer_open3);
        switch4 = rootView.findViewById(R.id.sv_timer_open4);
        onTime1 = rootView.findViewById(R.id.tp_on_time1);
        offTime1 = rootView.findViewById(R.id.tp_off_time1);
        onTime2 = rootView.findViewById(R.id.tp_on_time2);
        offTime2 = rootView.findViewById(R.id.tp_off_time2);
        onTime3 = rootView.findViewById(R.id.tp_on_time3);
        offTime3 = rootView.findViewById(R.id.tp_off_time3);
        onTime4 = rootView.findViewById(R.id.tp_on_time4);
        offTime4 = rootView.findViewById(R.id.tp_off_time4);
    }

    /**
     * Pushes the model into the views with updatingUi set, so no listener writes back while the
     * switches are being set. Each group repeats the same steps: check its switch, restyle it,
     * split the on and off seconds into hour, minute and second, and set the pickers' edit state
     * from the group flag.
     */
    private void loadSettings() {
        updatingUi = true;
        boolean timerEnabled;
        int on;
        int off;
        int hour;
        int minute;

        powerSwitch.setChecked(settingsModel.getPowerTimeSelect());

        switch1.setChecked(settingsModel.getPowerTimeSelect1());
        updateGroup1Style(settingsModel.getPowerTimeSelect1());
        on = settingsModel.getPowerTimeOn1();
        // Example: 3725 seconds gives hour floor(3725 / 3600.0) = 1, minute (3725 % 3600) / 60 =
        // 125 / 60 = 2, and second 3725 - 3600 - 120 = 5, shown as 01:02:05.
        hour = (int) (Math.floor(on / 3600.0));
        minute = (on % 3600) / 60;
        onTime1.setHour(hour);
        onTime1.setMinute(minute);
        onTime1.setSecond(on - hour * 3600 - minute * 60);
        off = settingsModel.getPowerTimeOff1();
        hour = (int) (Math.floor(off / 3600.0));
        minute = (off % 3600) / 60;
        offTime1.setHour(hour);
        offTime1.setMinute(minute);
        offTime1.setSecond(off - hour * 3600 - minute * 60);
        timerEnabled = settingsModel.getPowerTimeSelect1();
        if (timerEnabled) {
            onTime1.setEditEnable(true);
            offTime1.setEditEnable(true);
        } else {
            onTime1.setEditEnable(false);
            offTime1.setEditEnable(false);
        }

        switch2.setChecked(settingsModel.getPowerTimeSelect2());
        updateGroup2Style(settingsModel.getPowerTimeSelect2());
        on = settingsModel.getPowerTimeOn2();
        hour = (int) (Math.floor(on / 3600.0));
        minute = (on % 3600) / 60;
        onTime2.setHour(hour);
        onTime2.setMinute(minute);
        onTime2.setSecond(on - hour * 3600 - minute * 60);
        off = settingsModel.getPowerTimeOff2();
        hour = (int) (Math.floor(off / 3600.0));
        minute = (off % 3600) / 60;
        offTime2.setHour(hour);
        offTime2.setMinute(minute);
        offTime2.setSecond(off - hour * 3600 - minute * 60);
        timerEnabled = settingsModel.getPowerTimeSelect2();
        if (timerEnabled) {
            onTime2.setEditEnable(true);
            offTime2.setEditEnable(true);
        } else {
            onTime2.setEditEnable(false);
            offTime2.setEditEnable(false);
        }

        switch3.setChecked(settingsModel.getPowerTimeSelect3());
        updateGroup3Style(settingsModel.getPowerTimeSelect3());
        on = settingsModel.getPowerTimeOn3();
        hour = (int) (Math.floor(on / 3600.0));
        minute = (on % 3600) / 60;
        onTime3.setHour(hour);
        onTime3.setMinute(minute);
        onTime3.setSecond(on - hour * 3600 - minute * 60);
        off = settingsModel.getPowerTimeOff3();
        hour = (int) (Math.floor(off / 3600.0));
        minute = (off % 3600) / 60;
        offTime3.setHour(hour);
        offTime3.setMinute(minute);
        offTime3.setSecond(off - hour * 3600 - minute * 60);
        timerEnabled = settingsModel.getPowerTimeSelect3();
        if (timerEnabled) {
            onTime3.setEditEnable(true);
            offTime3.setEditEnable(true);
        } else {
            onTime3.setEditEnable(false);
            offTime3.setEditEnable(false);
        }

        switch4.setChecked(settingsModel.getPowerTimeSelect4());
        updateGroup4Style(settingsModel.getPowerTimeSelect4());
        on = settingsModel.getPowerTimeOn4();
        hour = (int) (Math.floor(on / 3600.0));
        minute = (on % 3600) / 60;
        onTime4.setHour(hour);
        onTime4.setMinute(minute);
        onTime4.setSecond(on - hour * 3600 - minute * 60);
        off = settingsModel.getPowerTimeOff4();
        hour = (int) (Math.floor(off / 3600.0));
        minute = (off % 3600) / 60;
        offTime4.setHour(hour);
        offTime4.setMinute(minute);
        offTime4.setSecond(off - hour * 3600 - minute * 60);
        timerEnabled = settingsModel.getPowerTimeSelect4();
        if (timerEnabled) {
            onTime4.setEditEnable(true);
            offTime4.setEditEnable(true);
        } else {
            onTime4.setEditEnable(false);
            offTime4.setEditEnable(false);
        }

        // Runs after the times are loaded so a disabled master switch still unchecks and locks
        // every group.
        setAllEnabled(settingsModel.getPowerTimeSelect());

        // Released only after setAllEnabled, so the group switches that it unchecks for a disabled
        // master do not change the stored group flags; the model keeps those until collectSettings
        // runs.
        updatingUi = false;
    }

    /**
     * When checked, gives group 1 the edit-text background and unlocks its two pickers; otherwise
     * it uses the disabled color and locks them. Both colors are read from resources through the
     * activity on each call.
     */
    private void updateGroup1Style(boolean isChecked) {
        int defaultGroupBgColor = ResourceUtils.getColor(activity,
                R.color.color_power_component_disabled);
        int enabledGroupBgColor = ResourceUtils.getColor(activity, R.color.editTextBgColor);
        if (isChecked) {
            group1Layout.setBackgroundColor(enabledGroupBgColor);
            onTime1.setEditEnable(true);
            offTime1.setEditEnable(true);
        } else {
            group1Layout.setBackgroundColor(defaultGroupBgColor);
            onTime1.setEditEnable(false);
            offTime1.setEditEnable(false);
        }
    }

    /**
     * Same steps as updateGroup1Style, applied to group 2's layout and pickers.
     */
    private void updateGroup2Style(boolean isChecked) {
        int defaultGroupBgColor = ResourceUtils.getColor(activity,
                R.color.color_power_component_disabled);
        int enabledGroupBgColor = ResourceUtils.getColor(activity, R.color.editTextBgColor);
        if (isChecked) {
            group2Layout.setBackgroundColor(enabledGroupBgColor);
            onTime2.setEditEnable(true);
            offTime2.setEditEnable(true);
        } else {
            group2Layout.setBackgroundColor(defaultGroupBgColor);
            onTime2.setEditEnable(false);
            offTime2.setEditEnable(false);
        }
    }

    private void updateGroup3Style(boolean isChecked) {
        int defaultGroupBgColor = ResourceUtils.getColor(activity,
                R.color.color_power_component_disabled);
        int enabledGroupBgColor = ResourceUtils.getColor(activity, R.color.editTextBgColor);
        if (isChecked) {
            group3Layout.setBackgroundColor(enabledGroupBgColor);
            onTime3.setEditEnable(true);
            offTime3.setEditEnable(true);
        } else {
            group3Layout.setBackgroundColor(defaultGroupBgColor);
            onTime3.setEditEnable(false);
            offTime3.setEditEnable(false);
        }
    }

    private void updateGroup4Style(boolean isChecked) {
        int defaultGroupBgColor = ResourceUtils.getColor(activity,
                R.color.color_power_component_disabled);
        int enabledGroupBgColor = ResourceUtils.getColor(activity, R.color.editTextBgColor);
        if (isChecked) {
            group4Layout.setBackgroundColor(enabledGroupBgColor);
            onTime4.setEditEnable(true);
            offTime4.setEditEnable(true);
        } else {
            group4Layout.setBackgroundColor(defaultGroupBgColor);
            onTime4.setEditEnable(false);
            offTime4.setEditEnable(false);
        }
    }

    /**
     * Connects the five switches to their listeners and puts a text watcher on each off picker.
     * The listeners are in place before loadSettings runs, which is why loadSettings must raise
     * updatingUi.
     */
    private void bindListeners() {
        powerSwitch.setOnCheckedChangeListener(powerListener);
        switch1.setOnCheckedChangeListener(switch1Listener);
        switch2.setOnCheckedChangeListener(switch2Listener);
        switch3.setOnCheckedChangeListener(switch3Listener);
        switch4.setOnCheckedChangeListener(switch4Listener);
        offTime1.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int
                    after) {
                if (updatingUi) {
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (updatingUi) {
                }
            }

            // Only afterTextChanged acts. A user edit of the off time sets its text color to
            // black, while a change made with updatingUi set keeps the current color.
            public void afterTextChanged(Editable s) {
                if (updatingUi) {
                    return;
                }
                offTime1.setTextColor(Color.BLACK);
            }
        });
        offTime2.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int
                    after) {
                if (updatingUi) {
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (updatingUi) {
                }
            }

            public void afterTextChanged(Editable s) {
                if (updatingUi) {
                    return;
                }
                offTime2.setTextColor(Color.BLACK);
            }
        });
        offTime3.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int
                    after) {
                if (updatingUi) {
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (updatingUi) {
                }
            }

            public void afterTextChanged(Editable s) {
                if (updatingUi) {
                    return;
                }
                offTime3.setTextColor(Color.BLACK);
            }
        });
        offTime4.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int
                    after) {
                if (updatingUi) {
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (updatingUi) {
                }
            }

            public void afterTextChanged(Editable s) {
                if (updatingUi) {
                    return;
                }
                offTime4.setTextColor(Color.BLACK);
            }
        });
    }

    /**
     * When false, disables the four layouts and switches, unchecks the switches and locks all
     * eight pickers. When true, it only re-enables the layouts and switches and leaves their
     * checked state alone, so a group unchecked by an earlier disable stays off until the user
     * turns it on.
     */
    private void setAllEnabled(boolean enabled) {
        if (!enabled) {
            group1Layout.setEnabled(false);
            group2Layout.setEnabled(false);
            group3Layout.setEnabled(false);
            group4Layout.setEnabled(false);
            switch1.setEnabled(false);
            switch2.setEnabled(false);
            switch3.setEnabled(false);
            switch4.setEnabled(false);
            switch1.setChecked(false);
            switch2.setChecked(false);
            switch3.setChecked(false);
            switch4.setChecked(false);
            onTime1.setEditEnable(false);
            offTime1.setEditEnable(false);
            onTime2.setEditEnable(false);
            offTime2.setEditEnable(false);
            onTime3.setEditEnable(false);
            offTime3.setEditEnable(false);
            onTime4.setEditEnable(false);
            offTime4.setEditEnable(false);


        } else {
            group1Layout.setEnabled(true);
            group2Layout.setEnabled(true);
            group3Layout.setEnabled(true);
            group4Layout.setEnabled(true);
            switch1.setEnabled(true);
            switch2.setEnabled(true);
            switch3.setEnabled(true);
            switch4.setEnabled(true);
        }
        // Restyling from the switch state rather than the model keeps colors and picker locks
        // matching what the user sees. After a disable, every group shows the disabled color.
        updateGroup1Style(switch1.isChecked());
        updateGroup2Style(switch2.isChecked());
        updateGroup3Style(switch3.isChecked());
        updateGroup4Style(switch4.isChecked());

    }

    /**
     * Fails with a toast when the master switch is on but none of the four group switches is
     * checked. It reads the switches, which collectSettings copies into the model.
     */
    public boolean validate() {
        // Example: master on with all four groups off shows the toast and returns false; master
        // off passes even with no group on.
        if (powerSwitch.isChecked() && (!switch1.isChecked()
                && !switch2.isChecked() && !switch3.isChecked() && !switch4.isChecked())) {
            ActivityUtils.showLongToast(activity, this.getString(R.string.steady_power_off));
            return false;
        }

        return true;
    }

    public boolean checkPowerState() {
        boolean powerState = powerSwitch.isChecked();
        return true;
    }

    /**
     * Opens the database with the activity, writes settingsModel through DisplayDao.update and
     * releases the manager. collectSettings must run first, or edited times are not yet in the
     * model.
     */
    public void saveSettings() {
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        databaseManager.init(activity);
        DisplayDao displayDao = new DisplayDao(databaseManager.getDatabase());
        displayDao.update(settingsModel);

        databaseManager.release();
    }

    /**
     * Copies the views into the model, and always sets select mode to true. Each time becomes 3600
     * * hour + 60 * minute + second, so 01:02:05 is stored as 3725, the reverse of the split in
     * loadSettings.
     */
    public void collectSettings() {
        settingsModel.setPowerSelectMode(true);
        settingsModel.setPowerTimeSelect(powerSwitch.isChecked());

        settingsModel.setPowerTimeSelect1(switch1.isChecked());
        settingsModel.setPowerTimeOn1(
                (3600 * onTime1.getHour() + 60 * onTime1.getMinute() + onTime1.getSecond()));
        settingsModel.setPowerTimeOff1(
                (3600 * offTime1.getHour() + 60 * offTime1.getMinute() + offTime1.getSecond()));

        settingsModel.setPowerTimeSelect2(switch2.isChecked());
        settingsModel.setPowerTimeOn2(
                (3600 * onTime2.getHour() + 60 * onTime2.getMinute() + onTime2.getSecond()));
        settingsModel.setPowerTimeOff2(
                (3600 * offTime2.getHour() + 60 * offTime2.getMinute() + offTime2.getSecond()));

        settingsModel.setPowerTimeSelect3(switch3.isChecked());
        settingsModel.setPowerTimeOn3(
                (3600 * onTime3.getHour() + 60 * onTime3.getMinute() + onTime3.getSecond()));
        settingsModel.setPowerTimeOff3(
                (3600 * offTime3.getHour() + 60 * offTime3.getMinute() + offTime3.getSecond()));

        settingsModel.setPowerTimeSelect4(switch4.isChecked());
        settingsModel.setPowerTimeOn4(
                (3600 * onTime4.getHour() + 60 * onTime4.getMinute() + onTime4.getSecond()));
        settingsModel.setPowerTimeOff4(
                (3600 * offTime4.getHour() + 60 * offTime4.getMinute() + offTime4.getSecond()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // The inflated view is kept across calls, so fields and listeners are set up only once. On
        // later calls it is first detached from its old parent, because Android does not allow a
        // view that already has a parent to be added to another.
        if (rootView == null) {
            // The cast requires the host to be a SettingsPowerActivity; any other host throws
            // ClassCastException.
            activity = (SettingsPowerActivity) this.getActivity();
            settingsModel = activity.getDisplayModel();

            rootView = inflater.inflate(R.layout.fragment_power_timer2, container, false);
            this.bindViews();
            this.bindListeners();
            // Must follow bindViews and bindListeners: it fills the bound views and relies on
            // updatingUi to silence the listeners that were just attached.
            this.loadSettings();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

}
