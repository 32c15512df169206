/*
 * Logout confirmation screen. Confirming closes all activities, deletes the saved phone number
 * file in app storage and opens LoginActivity. Cancel only closes this screen.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fk189.fkshow.R;

import app.albeno.BaseActivity;
import app.util.ActivityUtils;
import app.util.FileUtils;

import java.io.File;

public class MoreExitLoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView exitLoginButton;
    private TextView cancelButton;

    private void bindViews() {
        exitLoginButton = (TextView)findViewById(R.id.textViewExitLogin);
        cancelButton = (TextView)findViewById(R.id.textViewCancel);
    }

    private void bindListeners() {
        exitLoginButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_exit_login);
        bindViews();
        bindListeners();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.textViewCancel:
                onCancelClick(v);
                break;
            case R.id.textViewExitLogin:
                onExitLoginClick(v);
                break;
            default:
                break;
        }
    }
    /**
     * Steps run in order: slide this screen out, close every activity, delete phone.txt from the
     * app's files directory, then start LoginActivity. Login is started last, after the other
     * screens are closed and the saved number is gone.
     */
    public void onExitLoginClick(View view) {
        ActivityUtils.finishWithSlideAnim(this);
        //退出应用程序
        ActivityUtils.finishAll();

        //清除保存的手机号文件
        File filesDir=getBaseContext().getFilesDir();
        String fileName="phone.txt";
        // Builds the full path to phone.txt inside the app's private files directory.
        File fileFullPath=new File(filesDir.getAbsolutePath()+ File.separator +fileName);
        FileUtils.deleteRecursively(fileFullPath);
        //退出登录，跳转登入界面
        startActivity(new Intent(getBaseContext(),LoginActivity.class));
    }
    /**
     * Cancel closes only this screen and leaves the login state as it is.
     */
    public void onCancelClick(View view) {
        ActivityUtils.finishWithSlideAnim(this);
    }
}
