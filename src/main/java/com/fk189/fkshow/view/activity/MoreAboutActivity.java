/*
 * About screen that shows the app's version name and a back label supplied by the caller. onCreate
 * binds the views, sets the header and binds listeners. Both back controls close the screen with
 * an animation.
 */
package com.fk189.fkshow.view.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fk189.fkshow.R;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;

import java.util.Map;

public class MoreAboutActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private TextView backTextView;
    private ImageView backIcon;
    private TextView versionView;

    private void bindViews() {
        titleView = (TextView)findViewById(R.id.textViewTitle);
        backTextView = (TextView)findViewById(R.id.textViewBack);
        backIcon = (ImageView)findViewById(R.id.imageViewIcon);
        versionView = (TextView)findViewById(R.id.textViewVersion);

        // Appends ".0" to the package version name, so "1.2" is shown as "1.2.0".
        versionView.setText(getVersionName() + ".0");
    }

    private void initContent() {
        titleView.setText(getString(R.string.more_about));
        backTextView.setVisibility(View.VISIBLE);
        backTextView.setText(getString(R.string.main_tab_more));
        backIcon.setVisibility(View.VISIBLE);

        // The caller's Map under "map" must hold "BackTitle". Its text replaces the default back
        // label so the label names the previous screen.
        Map<String, Object> extras = (Map<String, Object>)getIntent().getSerializableExtra("map");
        backTextView.setText(extras.get("BackTitle").toString());
    }

    private void bindListeners() {
        backTextView.setOnClickListener(this);
        backIcon.setOnClickListener(this);
    }

    /**
     * Looks up this app's own PackageInfo. If the lookup throws, it prints the stack trace and
     * returns null.
     */
    private PackageInfo getPackageInfo2() {
        PackageInfo pi = null;

        try {
            PackageManager pm = getPackageManager();
            pi = pm.getPackageInfo(this.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pi;
    }

    private String getVersionName() {
        return getPackageInfo2().versionName;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewBack:
            case R.id.imageViewIcon:
                // The back label and the back icon both close with the finish animation.
                ActivityUtils.finishWithAnim(MoreAboutActivity.this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_about);
        bindViews();
        initContent();
        bindListeners();
    }

}
