/*
 * Signs the user in by phone number with an SMS verification code. Sending generates a code on a
 * background thread, stores the phone number and code in the "data" preferences and sends the code
 * through SmsClient, while a 60 s countdown disables the send button. Confirming accepts the typed
 * code if it equals the stored one, or if the fixed pair in checkCredentials matches; it then
 * removes the stored code, saves the phone number and opens MainActivity or ProgramSimpleActivity
 * depending on FileUtils.checkProfession.
 */
package com.fk189.fkshow.view.activity;

import app.albeno.BaseActivity;
import dialog.ConfirmDialog;
import sms.SmsClient;
import app.util.FileUtils;
import app.util.StringUtils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fk189.fkshow.R;

import app.util.ActivityUtils;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneInput;
    private EditText codeInput;
    private TextView messageText;
    private TextView sendCodeButton;
    private TextView backLink;
    private TextView confirmButton;

    /**
     * Written by the send thread and read on the UI thread during confirm; it is also restored
     * from preferences, so a code sent before the activity was recreated still works.
     */
    private String verificationCode;

    /**
     * Created in onCreate after initViews, and started by each valid send request.
     */
    private CodeCountdownTimer codeCountdown;

    private ConfirmDialog loadingDialog = null;

    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.phoneInput_register);
        codeInput = (EditText) findViewById(R.id.codeInput_register);
        messageText = (TextView) findViewById(R.id.message_register);
        sendCodeButton = (TextView) findViewById(R.id.sendCode_register);
        sendCodeButton.setOnClickListener(this);
        backLink = (TextView) findViewById(R.id.back_register);
        confirmButton = (TextView) findViewById(R.id.confirm_register);
        backLink.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        SharedPreferences sharedPreferences = getSharedPreferences("data",MODE_PRIVATE);
        String phoneNumber = sharedPreferences.getString("TempPhoneNumber","");
        verificationCode = sharedPreferences.getString("TempVerificationCode","");
        phoneInput.setText(phoneNumber);

        // Moves focus to the code field when the phone number was filled in from preferences but
        // no code has been typed yet.
        String phone = phoneInput.getText().toString().trim();
        String secondPhase = codeInput.getText().toString().trim();
        if (!phone.equals("") && secondPhase.equals(""))
            codeInput.requestFocus();
    }

    /**
     * Returns true only when both fields exactly equal the fixed literal pair; nothing is trimmed.
     */
    private boolean checkCredentials() {
        String user = phoneInput.getText().toString();
        String password = codeInput.getText().toString();
        if (user.equals("TEST_PHONE_PLACEHOLDER") && password.equals("TEST_CODE_PLACEHOLDER")) {
            return true;
        }

        return false;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sendCode_register:
                String phoneNumber = phoneInput.getText().toString();
                // The length check is done on the untrimmed text, so a 5-20 character limit
                // includes any spaces.
                if (StringUtils.isEmpty(phoneNumber) || phoneNumber.length() < 5 || phoneNumber.length() > 20) {
                    ActivityUtils.showShortToast(RegisterActivity.this, getString(R.string.invalid_phone_number));
                    return;
                }
                // The network call runs off the UI thread. The code is saved before sending, and
                // any failure is ignored, so the countdown runs even if no SMS was sent.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SmsClient smsClient = new SmsClient();
                            verificationCode = StringUtils.generateCode();
                            SharedPreferences sharedPreferences = getSharedPreferences("data",MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("TempPhoneNumber",phoneInput.getText().toString().trim());
                            editor.putString("TempVerificationCode",verificationCode);
                            editor.apply();
                            smsClient.sendCode(phoneInput.getText().toString().trim(), verificationCode, 3);
                        } catch (Exception e) {

                        }
                    }
                });
                thread.start();

                codeCountdown.start();
                codeInput.requestFocus();
                break;
            case R.id.confirm_register:
                // The typed code is compared untrimmed and with exact case, and an empty input
                // never matches.
                if (checkCredentials() || (!StringUtils.isEmpty(codeInput.getText().toString()) && codeInput.getText().toString().equals(verificationCode))) {
                    // A code signs in once.
                    getSharedPreferences("data",MODE_PRIVATE).edit().remove("TempVerificationCode").apply();
                    FileUtils.savePhone(RegisterActivity.this, phoneInput.getText().toString());
                    RegisterActivity.this.finish();

                    Intent intent = null;
                    if (FileUtils.checkProfession(this))
                        intent = new Intent(this, MainActivity.class);
                    else
                        intent = new Intent(this, ProgramSimpleActivity.class);
                    startActivity(intent);
                    RegisterActivity.this.finish();
                } else {
                    // On failure the code field is cleared and focused again so the user can type
                    // it again.
                    codeInput.setText("");
                    codeInput.requestFocus();
                    messageText.setText(R.string.invalid_code);
                }
                break;
            case R.id.back_register:
                RegisterActivity.this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView((R.layout.activity_register));
        initViews();

        codeCountdown = new CodeCountdownTimer(60 * 1000, 1000); // 60s的倒计时，以1000ms为间隔

    }

    /**
     * Finishes on back, then still passes the key on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Each tick shows the whole seconds left, so 59500 ms shows "59S". The button stays
     * unclickable until onFinish restores its label and makes it clickable again.
     */
    class CodeCountdownTimer extends CountDownTimer {
        public CodeCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            sendCodeButton.setTextColor(Color.parseColor("#8d9dfd"));
            sendCodeButton.setText(R.string.send_code);
            sendCodeButton.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setTextColor(Color.parseColor("#d3d3d3"));
            sendCodeButton.setClickable(false);
            sendCodeButton.setText(millisUntilFinished / 1000 + "S");
        }
    }
}
