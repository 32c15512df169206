/*
 * Shows one switch for the display's power status, taken from the model of the host
 * SettingsPowerActivity, records changes in that model right away, and persists the model through
 * DisplayDao when savePowerStatus is called.
 */
package app.albeno;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.view.activity.SettingsPowerActivity;
import com.fk189.fkshow.view.user.SwitchView;

import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.base.BaseFragment;

public class PowerSettingsFragment extends BaseFragment {
    private SettingsPowerActivity activity;
    private View rootView;

    private SwitchView powerSwitch;
    private DisplayModel displayModel;

    /**
     * Writes each toggle straight into the model; nothing reaches the database until
     * savePowerStatus runs.
     */
    private SwitchView.CheckedChangeListener powerSwitchListener = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean checked) {
            displayModel.setPowerStatus(checked);
        }
    };

    private void bindViews(View view) {
        powerSwitch = view.findViewById(R.id.powerSwitch);
    }

    private void refreshPowerSwitch() {
        powerSwitch.setChecked(displayModel.getPowerStatus());
    }

    private void bindListeners() {
        powerSwitch.setOnCheckedChangeListener(powerSwitchListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup savedViewGroup, Bundle savedInstanceState) {
        // Inflates and wires the view once, caching it in rootView; later calls detach the cached
        // view from its old parent before returning it.
        if(rootView == null) {
            activity = (SettingsPowerActivity) getHostActivity();
            displayModel = activity.getDisplayModel();

            rootView = inflater.inflate(R.layout.fragment_display_power_settings,savedViewGroup,false);
            bindViews(rootView);
            bindListeners();
            refreshPowerSwitch();
        } else {
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null)
                p.removeView(rootView);
        }

        return rootView;
    }


    /**
     * Public save entry point for the host; it relies on powerSwitch having been bound in
     * onCreateView.
     */
    public void savePowerStatus() {
        // Clears the power select mode, then copies the switch state, before the model is written.
        displayModel.setPowerSelectMode(false);
        displayModel.setPowerStatus(powerSwitch.isChecked());

        DatabaseManager db = DatabaseManager.getInstance();
        db.init(activity);
        DisplayDao displayDao = new DisplayDao(db.getDatabase());

        displayDao.update(displayModel);
        db.release();
    }

}
