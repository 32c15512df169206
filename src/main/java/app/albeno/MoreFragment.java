/*
 * Fragment for the secondary menu: it inflates its layout once and routes every row's click
 * through a single onClick switch, either to an activity or, for logout, to a warning dialog.
 * Confirming that dialog stores false through FileUtils.saveProfession, starts
 * ProgramSimpleActivity and finishes the host activity. Like DisplayFragment, it reuses its root
 * view across view recreations.
 */
package app.albeno;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.view.activity.MoreAboutActivity;
import com.fk189.fkshow.view.activity.MoreExitActivity;
import com.fk189.fkshow.view.activity.MoreExitLoginActivity;
import com.fk189.fkshow.view.activity.MoreFeedbackActivity;
import com.fk189.fkshow.view.activity.MoreWifiPasswordActivity;
import com.fk189.fkshow.view.activity.ProgramSimpleActivity;

import java.util.HashMap;
import java.util.Map;

import app.base.BaseFragment;
import app.config.FeatureChecker;
import app.display.DisplayListManager;
import app.util.ActivityUtils;
import app.util.FileUtils;
import dialog.ConfirmDialog;
import dialog.InputConfirmDialog;

public class MoreFragment extends BaseFragment implements View.OnClickListener
{
    private View rootView = null;
    private Activity activity;

    private InputConfirmDialog infoDialog = null;
    /**
     * Non-null only while the logout dialog is showing; showLogoutDialog uses it to refuse opening
     * a second one.
     */
    private ConfirmDialog exitDialog = null;
    private ConfirmDialog aboutDialog = null;
    private DisplayListManager displayStore = null;

    /**
     * Must run after rootView is inflated, since every row is looked up in it.
     */
    private void setupClickListeners()
    {
        ((LinearLayout) rootView.findViewById(R.id.more_feedback)).setOnClickListener(this);
        ((LinearLayout) rootView.findViewById(R.id.more_about)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.more_exit)).setOnClickListener(this);
        TextView exitLogin = (TextView) rootView.findViewById(R.id.more_exit_login);
        // The exit-login row is hidden when FeatureChecker reports accounts disabled; the listener
        // is attached either way.
        if (!FeatureChecker.getInstance().isAccountEnabled(activity))
        {
            exitLogin.setVisibility(View.GONE);
        }
        exitLogin.setOnClickListener(this);
        ((LinearLayout) rootView.findViewById(R.id.more_wifi_password)).setOnClickListener(this);
        ((LinearLayout) rootView.findViewById(R.id.more_logout)).setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated once; a reused view is detached from its previous parent before being returned,
        // as a view that still has a parent can't be added again.
        if (rootView == null)
        {
            activity = getActivity();

            rootView = inflater.inflate(R.layout.more_layout, container, false);

            setupClickListeners();
        }
        else
        {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
            {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onClick(View v)
    {
        // Each row ID maps to one destination; the about screen also receives the home app name as
        // its back title.
        switch (v.getId())
        {
            case R.id.more_about:
                Map<String, Object> extras = new HashMap<>();
                extras.put("BackTitle", getString(R.string.app_name_home));
                ActivityUtils.startActivityWithAnim(getActivity(), MoreAboutActivity.class, extras);
                break;
            case R.id.more_feedback:
                ActivityUtils.startActivityWithAnim(getActivity(), MoreFeedbackActivity.class, null);
                break;
            case R.id.more_exit:
                startActivity(new Intent(getActivity(), MoreExitActivity.class));
                break;
            case R.id.more_exit_login:
                startActivity(new Intent(getActivity(), MoreExitLoginActivity.class));
                break;
            case R.id.more_wifi_password:
                ActivityUtils.startActivityWithAnim(getActivity(), MoreWifiPasswordActivity.class, null);
                break;
            case R.id.more_logout:
                // The logout case continues into default, which only breaks.
                showLogoutDialog();
            default:
                break;
        }
    }

    /**
     * Returns early while the dialog is already showing. The negative button and cancel only
     * dismiss the dialog and clear the field so a later tap can open it again.
     */
    public void showLogoutDialog()
    {
        if (exitDialog != null)
            return;

        exitDialog = new ConfirmDialog(activity, getString(R.string.more_go_to_try),
                ConfirmDialog.STYLE_WARNING);
        exitDialog.show();
        exitDialog.setPositiveListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                exitDialog.dismiss();
                exitDialog = null;

                // The flag is stored before the new activity starts and the current one finishes.
                FileUtils.saveProfession(activity, false);

                Intent intent = new Intent(getActivity(), ProgramSimpleActivity.class);
                startActivity(intent);

                // Finish current activity.
                getActivity().finish();
            }
        });
        exitDialog.setNegativeListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                exitDialog.dismiss();
                exitDialog = null;
            }
        });
        exitDialog.setCancelListener(new ConfirmDialog.DialogCancelListener()
        {
            @Override
            public void onCancel()
            {
                exitDialog.dismiss();
                exitDialog = null;
            }
        });
    }
}
