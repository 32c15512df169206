/*
 * Login screen that starts a WeChat OAuth authorization through the WeChat Open SDK or opens
 * registration. bindViews creates and registers the SDK handle, which onClick later uses to send
 * the auth request. The back key simply closes the screen.
 */
package com.fk189.fkshow.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fk189.fkshow.R;

import app.albeno.BaseActivity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

    private TextView wechatLoginButton;
    private TextView registerButton;
    private IWXAPI wxApi;

    private void bindViews() {
        wechatLoginButton = (TextView) findViewById(R.id.buttonWechatLogin);
        registerButton = (TextView)findViewById(R.id.buttonRegister);
        // Creates the SDK handle with signature checking on and registers the app ID with WeChat,
        // which the SDK requires before any request is sent.
        wxApi = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");    //注册到微信中
    }


    private void bindListeners() {
        wechatLoginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        bindViews();
        bindListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back closes this screen before the default key handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return super.onKeyDown(keyCode,event);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonWechatLogin: {
                // If WeChat is not installed, a toast asks the user to install it and no request
                // is sent.
                if (!wxApi.isWXAppInstalled()) {
                    Toast.makeText(this, "你的设备没有安装微信，请先下载微信", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Builds an auth request for the user-info scope. The SDK returns the state value
                // in its response so the reply can be matched to this request.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                wxApi.sendReq(req);
                Log.v("fkshow","api"+wxApi);
                break;
            }
            case R.id.buttonRegister:
                // Registration opens on top of this screen without closing it.
                startActivity(new Intent(this, RegisterActivity.class));
                break;

            default:
                break;
        }
    }
}
