/*
 * Exit confirmation screen. Exit closes this screen with a slide animation and then every
 * activity, ending the app's screens. Cancel only closes this screen.
 */
package com.fk189.fkshow.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fk189.fkshow.R;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;

public class MoreExitActivity extends BaseActivity implements View.OnClickListener {
    private TextView exitButton;
    private TextView cancelButton;

    private void bindViews() {
        exitButton = (TextView)findViewById(R.id.textViewExit);
        cancelButton = (TextView)findViewById(R.id.textViewCancel);
    }

    private void bindListeners() {
        exitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_exit);
        bindViews();
        bindListeners();
    }

    /**
     * This screen finishes with its slide first, then ActivityUtils.finishAll closes the remaining
     * activities.
     */
    public void onExitClick(View view) {
        ActivityUtils.finishWithSlideAnim(this);
        //退出应用程序
        ActivityUtils.finishAll();
    }

    /**
     * Cancel closes only this screen and leaves the rest of the app open.
     */
    public void onCancelClick(View view) {
        ActivityUtils.finishWithSlideAnim(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Maps the two text buttons to their handlers; other views are ignored.
        switch (id) {
            case R.id.textViewCancel:
                onCancelClick(v);
                break;
            case R.id.textViewExit:
                onExitClick(v);
                break;
            default:
                break;
        }
    }
}
