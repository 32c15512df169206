/*
 * Shows the extended-interface settings layout titled with the extend menu name, and turns on the
 * header's back label (reading the menu title) and back icon; tapping either one closes this
 * screen through ActivityUtils' finishing animation.
 */
package com.fk189.fkshow.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fk189.fkshow.R;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;

/**
 * Extended interface page opened from the settings tab.
 */
public class SettingsExtendInterfaceActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_extend_interface);

        ((TextView) findViewById(R.id.textViewTitle)).setText(getString(R.string.menu_extend));
        TextView backTextView = (TextView) findViewById(R.id.textViewBack);
        ImageView backIcon = (ImageView) findViewById(R.id.imageViewIcon);
        backTextView.setText(getString(R.string.menu_title));
        backTextView.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.VISIBLE);
        // Both back views share this activity as their listener, which is why onClick closes the
        // screen without checking which view was tapped.
        backTextView.setOnClickListener(this);
        backIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ActivityUtils.finishWithAnim(this);
    }
}
