/*
 * Collects a WiFi SSID and password for the controller card. On send it checks that both fields
 * are filled, then starts SendActivity with a parameter map carrying the command type and both
 * values. The back text and icon close the page instead.
 */
package com.fk189.fkshow.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fk189.fkshow.R;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets the WiFi name and password of the controller card: SendActivity sends them with command
 * 1004 (WifiSSID, WifiPassword).
 */
public class MoreWifiPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText ssidInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_wifi_password);

        ((TextView) findViewById(R.id.textViewTitle)).setText(getString(R.string.menu_wifi_password));
        TextView backTextView = (TextView) findViewById(R.id.textViewBack);
        ImageView backIcon = (ImageView) findViewById(R.id.imageViewIcon);
        backTextView.setText(getString(R.string.back));
        backTextView.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.VISIBLE);
        backTextView.setOnClickListener(this);
        backIcon.setOnClickListener(this);

        ssidInput = (EditText) findViewById(R.id.editTextSsid);
        passwordInput = (EditText) findViewById(R.id.editTextPassword);
        findViewById(R.id.textViewSend).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both back views share this listener with the send button, so any view other than the
        // send button closes the page.
        if (v.getId() != R.id.textViewSend) {
            ActivityUtils.finishWithAnim(this);
            return;
        }
        // The SSID is trimmed, so an SSID of only spaces counts as empty and is refused; the
        // password is kept exactly as typed, spaces included.
        String ssid = ssidInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // SendActivity hands the pair to the card only when both are given.
        if (ssid.length() == 0 || password.length() == 0) {
            ActivityUtils.showShortToast(this, getString(R.string.wifi_input_needed));
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("CommandType", 1004);
        params.put("WifiSSID", ssid);
        params.put("WifiPassword", password);
        ActivityUtils.startActivityWithAnim(this, SendActivity.class, params);
    }
}
