/*
 * Shows a brightness slider whose position and label are filled from the display model supplied by
 * the hosting SettingsBrightnessActivity. Moving the slider only updates the label; saveBrightness
 * later writes the slider value into the model and persists it through DisplayDao. onCreateView
 * caches its inflated view, so saveBrightness depends on onCreateView having run first to set the
 * activity, the model and the slider.
 */
package app.albeno;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.db.DatabaseManager;
import app.db.DisplayDao;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.view.activity.SettingsBrightnessActivity;

import app.base.BaseFragment;

public class BrightnessSettingsFragment extends BaseFragment
{
    private SeekBar brightnessSeekBar;
    private TextView brightnessValueText;
    private SettingsBrightnessActivity activity;
    private View rootView;
    /**
     * The model instance returned by the activity; saveBrightness mutates this same object before
     * handing it to DisplayDao.
     */
    private DisplayModel displayModel;

    private void bindViews(View root)
    {
        brightnessSeekBar = (SeekBar) root.findViewById(R.id.brightnessSeekBar);
        brightnessValueText = (TextView) root.findViewById(R.id.brightnessValueText);
    }

    private void updateBrightnessView()
    {
        // The byte value is widened to int for setProgress, and the label shows the
        // brightness_value prefix followed by that number.
        byte lightMenuValue = displayModel.getLightMenuValue();
        brightnessSeekBar.setProgress(lightMenuValue);
        brightnessValueText.setText(getString(R.string.brightness_value) + lightMenuValue);
    }

    /**
     * Only the label follows the drag; the model keeps its old value until saveBrightness reads
     * the slider.
     */
    private SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            brightnessValueText.setText(getString(R.string.brightness_value) + progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {

        }
    };

    private void attachSeekBarListener()
    {
        brightnessSeekBar.setOnSeekBarChangeListener(progressListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Setup runs once per fragment instance; later calls return the cached view.
        if (rootView == null)
        {
            activity = (SettingsBrightnessActivity) getActivity();

            displayModel = activity.getDisplayModel();
            rootView = inflater.inflate(R.layout.settings_brightness_detail, container, false);
            bindViews(rootView);
            attachSeekBarListener();

            updateBrightnessView();
        }
        else
        {
            // A reused view must leave its old parent first, because Android throws
            // IllegalStateException when a view that already has a parent is added again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }

        return rootView;
    }

    public void saveBrightness()
    {
        displayModel.setLightSelectMode(false);
        displayModel.setLightMenuValue((byte) brightnessSeekBar.getProgress());

        // init must precede getDatabase, and release comes after the update, so the database is
        // held open only around this one write.
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        databaseManager.init(activity);

        DisplayDao displayDao = new DisplayDao(databaseManager.getDatabase());
        displayDao.update(displayModel);

        databaseManager.release();
    }
}
