/*
 * Builds the settings menu: eight rows, each of which first checks whether loadDisplay yields card
 * info and otherwise shows its own toast. With card info, most rows open their settings activity
 * directly, while the volume and wifi rows first ask for a password through a shared
 * InputConfirmDialog. A feature switch, shown only when FeatureChecker supports it, stores "1" or
 * "0" through FileUtils; switching it off needs confirmation through a ConfirmDialog. Each dialog
 * field is non-null only while its dialog is showing, which stops a second dialog from opening.
 */
package app.albeno;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fk189.fkshow.R;
import com.fk189.fkshow.view.activity.SettingsBrightnessActivity;
import com.fk189.fkshow.view.activity.SettingsExtendInterfaceActivity;
import com.fk189.fkshow.view.activity.SettingsFirmwareActivity;
import com.fk189.fkshow.view.activity.SettingsParameterActivity;
import com.fk189.fkshow.view.activity.SettingsPowerActivity;
import com.fk189.fkshow.view.activity.SettingsRemoteActivity;
import com.fk189.fkshow.view.activity.SettingsTimerActivity;
import com.fk189.fkshow.view.activity.SettingsWifiActivity;
import com.fk189.fkshow.view.user.SwitchView;

import app.config.FeatureChecker;
import app.display.ProgramManager;
import app.util.ActivityUtils;
import app.util.FileUtils;
import dialog.ConfirmDialog;
import dialog.InputConfirmDialog;
import app.base.BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class SettingsMenuFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Host activity, used as the context for the dialogs, toasts, FileUtils and ProgramManager.
     */
    private Activity activity;
    private View rootView;

    /**
     * Bound only when the feature row is visible; it stays null otherwise and
     * featureSwitchListener is never attached.
     */
    private SwitchView featureSwitch;

    /**
     * Shared by the volume and wifi rows, so at most one password dialog exists; every path that
     * closes it also sets it back to null.
     */
    private InputConfirmDialog passwordDialog = null;
    /**
     * Non-null only while the turn-off confirmation is showing.
     */
    private ConfirmDialog confirmDialog = null;

    /**
     * Turning the switch on stores "1" at once; turning it off opens a confirmation whose buttons
     * decide what is stored.
     */
    private SwitchView.CheckedChangeListener featureSwitchListener = new SwitchView.CheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(boolean checked) {
            if(true == checked) {
                // 保存是否允许操作敏感指令的设置
                FileUtils.saveSensitive(getContext(), "1");
            } else {
                // A confirmation is already open, so a second off toggle does not stack another
                // dialog.
                if (confirmDialog != null)
                    return;

                confirmDialog = new ConfirmDialog(activity, getString(R.string.feature_tips), ConfirmDialog.DEFAULT_STYLE);
                confirmDialog.show();
                // The negative button is the only path that stores "0" and leaves the switch off.
                confirmDialog.setNegativeListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        FileUtils.saveSensitive(getContext(), "0");
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                });

                // The positive button keeps the feature on: it stores "1" and checks the switch
                // again.
                confirmDialog.setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        FileUtils.saveSensitive(getContext(), "1");
                        featureSwitch.setChecked(true);
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                });

                // Cancelling the dialog is handled like the positive button, so the setting stays
                // "1".
                confirmDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
                    @Override
                    public void onCancel() {
                        FileUtils.saveSensitive(getContext(), "1");
                        featureSwitch.setChecked(true);
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                });
            }
        }
    };

    /**
     * Shared negative-button handler for both password dialogs; it closes the dialog and clears
     * the field so the next tap can open a new one.
     */
    private DialogInterface.OnClickListener passwordDismissListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            passwordDialog.dismiss();
            passwordDialog = null;
        }
    };

    /**
     * Password check for the volume row; a wrong password leaves the dialog open for another try.
     */
    private DialogInterface.OnClickListener passwordConfirmListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(passwordDialog.isPasswordCorrect())
            {
                Map<String,Object> dataMap = new HashMap<String, Object>();
                dataMap.put("BackTitle", getString(R.string.system_setting));

                ActivityUtils.startActivityWithAnim(getHostActivity(), SettingsParameterActivity.class, dataMap);
                passwordDialog.dismiss();
                passwordDialog = null;
            }
            else if(passwordDialog.isDefaultPassword())
            {
                Map<String,Object> dataMap = new HashMap<String, Object>();
                dataMap.put("BackTitle", getString(R.string.system_setting));
                dataMap.put("IsShowInfo", true);

                ActivityUtils.startActivityWithAnim(getHostActivity(), SettingsParameterActivity.class, dataMap);
                passwordDialog.dismiss();
                passwordDialog = null;
            }
            else
            {
                ActivityUtils.showLongToast(activity, getString(R.string.password_error));
            }
        }
    };

    /**
     * Password check for the wifi row; unlike the volume row there is no default-password branch,
     * so only a correct password opens SettingsWifiActivity.
     */
    private DialogInterface.OnClickListener wifiConfirmListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(passwordDialog.isPasswordCorrect())
            {
                ActivityUtils.startActivityWithAnim(getHostActivity(), SettingsWifiActivity.class, null);
                passwordDialog.dismiss();
                passwordDialog = null;
            }
            else
            {
                ActivityUtils.showLongToast(activity, getString(R.string.password_error));
            }
        }
    };

    /**
     * Every menu row sends its clicks to this fragment's onClick, which dispatches by view id.
     */
    private void bindViews() {
        LinearLayout brightnessLayout = rootView.findViewById(R.id.brightnessLayout);
        brightnessLayout.setOnClickListener(this);

        LinearLayout volumeLayout = rootView.findViewById(R.id.volumeLayout);
        volumeLayout.setOnClickListener(this);

        LinearLayout timerLayout = rootView.findViewById(R.id.timerLayout);
        timerLayout.setOnClickListener(this);

        LinearLayout powerLayout = rootView.findViewById(R.id.powerLayout);
        powerLayout.setOnClickListener(this);

        LinearLayout wifiLayout = rootView.findViewById(R.id.wifiLayout);
        wifiLayout.setOnClickListener(this);

        LinearLayout remoteLayout = rootView.findViewById(R.id.remoteLayout);
        remoteLayout.setOnClickListener(this);

        LinearLayout firmwareLayout = rootView.findViewById(R.id.firmwareLayout);
        firmwareLayout.setOnClickListener(this);

        LinearLayout setLayout = rootView.findViewById(R.id.setLayout);
        setLayout.setOnClickListener(this);

        // 显示是否能设置敏感指令
        RelativeLayout featureLayout = rootView.findViewById(R.id.featureLayout);
        // Hides the whole feature row when FeatureChecker reports no support for this activity.
        if (false == FeatureChecker.getInstance().isSupported(activity)) {
            featureLayout.setVisibility(View.GONE);
        } else {
            featureLayout.setVisibility(View.VISIBLE);
            featureSwitch = rootView.findViewById(R.id.featureSwitch);

            String featureStr = FileUtils.readSensitive(activity);

            // Any stored value other than "1" shows the switch as off.
            if(featureStr.equals("1"))
                featureSwitch.setChecked(true);
            else
                featureSwitch.setChecked(false);

            // The listener is attached only after the stored state is set, so restoring it cannot
            // reach featureSwitchListener.
            featureSwitch.setOnCheckedChangeListener(featureSwitchListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup savedViewGroup, Bundle savedInstanceState) {
        // Inflates and wires the view once, caching it in rootView; later calls detach the cached
        // view from its old parent before returning it.
        if(rootView == null) {
            activity = getHostActivity();
            rootView = inflater.inflate(R.layout.fragment_settings_menu,savedViewGroup,false);
            bindViews();
        } else {
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null)
                p.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // A new ProgramManager loads the display on every click, so availability is re-checked
        // each time instead of cached.
        ProgramManager manager = new ProgramManager(activity);
        manager.loadDisplay();

        // Rows count as available only when card info is present; each row then uses its own tip
        // string for the unavailable case.
        boolean isShown = (manager.getCardInfo() != null);

        switch(v.getId()) {
            case R.id.brightnessLayout:
                if(!isShown) {
                    ActivityUtils.showLongToast(activity, activity.getString(R.string.synchronize_status_tips));
                } else {
                    Map<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("BackTitle", getString(R.string.menu_title));

                    ActivityUtils.startActivityWithAnim(getHostActivity(), SettingsBrightnessActivity.class, dataMap);
                }
                break;
            case R.id.powerLayout:
                if(!isShown) {
                    ActivityUtils.showLongToast(activity, activity.getString(R.string.synchronize_status_tips4));
                } else {
                    Map<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("BackTitle", getString(R.string.menu_title));

                    ActivityUtils.startActivityWithAnim(getHostActivity(), SettingsPowerActivity.class, dataMap);
                }
                break;
            case R.id.timerLayout:
                if(!isShown) {
                    ActivityUtils.showLongToast(activity, activity.getString(R.string.synchronize_status_tips1));
                } else {
                    Map<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("BackTitle", getString(R.string.menu_title));

                    ActivityUtils.startActivityWithAnim(getHostActivity(), SettingsTimerActivity.class, dataMap);
                }
                break;
            case R.id.volumeLayout:
                if(!isShown) {
                    ActivityUtils.showLongToast(activity, activity.getString(R.string.synchronize_status_tips2));
                } else {
                    // A password dialog is already open, so the click is ignored.
                    if (passwordDialog != null)
                        return;

                    // Shows the password dialog; the positive listener decides, by password,
                    // whether SettingsParameterActivity opens.
                    passwordDialog = new InputConfirmDialog(activity, getString(R.string.password_tips), "", 0);
                    passwordDialog.show();

                    passwordDialog.setPositiveListener(passwordConfirmListener);
                    passwordDialog.setNegativeListener(passwordDismissListener);
                    passwordDialog.setCancelListener(new InputConfirmDialog.DialogCancelListener() {
                        @Override
                        public void onCancel() {
                            passwordDialog.dismiss();
                            passwordDialog = null;
                        }
                    });
                }
                break;
            case R.id.wifiLayout:
                if(!isShown) {
                    ActivityUtils.showLongToast(activity, activity.getString(R.string.connect_equipment));
                } else {
                    // Shares passwordDialog with the volume row, so an open dialog from either row
                    // blocks this one.
                    if (passwordDialog != null)
                        return;

                    passwordDialog = new InputConfirmDialog(activity, getString(R.string.password_tips), "", 0);
                    passwordDialog.show();

                    passwordDialog.setPositiveListener(wifiConfirmListener);
                    passwordDialog.setNegativeListener(passwordDismissListener);
                    passwordDialog.setCancelListener(new InputConfirmDialog.DialogCancelListener() {
                        @Override
                        public void onCancel() {
                            passwordDialog.dismiss();
                            passwordDialog = null;
                        }
                    });
                }
                break;
            // The remote, firmware and set rows open their activities without a password and pass
            // no extras.
            case R.id.remoteLayout:
                if(!isShown) {
                    ActivityUtils.showLongToast(activity, activity.getString(R.string.synchronize_status_tips3));
                } else {
                    ActivityUtils.startActivityWithAnim(getHostActivity(), SettingsRemoteActivity.class, null);
                }
                break;
            case R.id.firmwareLayout:
                if(!isShown) {
                    ActivityUtils.showLongToast(activity, activity.getString(R.string.connect_equipment1));
                } else {
                    ActivityUtils.startActivityWithAnim(getHostActivity(), SettingsFirmwareActivity.class, null);
                }
                break;
            case R.id.setLayout:
                if(!isShown) {
                    ActivityUtils.showLongToast(activity, activity.getString(R.string.connect_equipment2));
                } else {
                    ActivityUtils.startActivityWithAnim(getHostActivity(), SettingsExtendInterfaceActivity.class, null);
                }
                break;
        }
    }
}
