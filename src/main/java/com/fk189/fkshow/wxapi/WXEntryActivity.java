/*
 * Receives the result of a WeChat login through the WeChat SDK and, on success, finishes the
 * sign-in over HTTP. Control runs from onCreate or onNewIntent through handleIntent into onResp,
 * then to fetchAccessToken, which chains two asynchronous OkHttp requests: the first swaps the
 * authorization code for an openid and access token, and the second, started from the first's
 * callback, fetches the user info. openId and accessToken are fields filled on the worker thread
 * by the first callback and read when building the second URL. Each network or parse failure shows
 * a toast through showFailure and finishes the activity, and success stores the response and opens
 * the next screen.
 */
package com.fk189.fkshow.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fk189.fkshow.view.activity.LoginActivity;
import com.fk189.fkshow.view.activity.MainActivity;
import com.fk189.fkshow.view.activity.ProgramSimpleActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.util.ActivityUtils;
import app.util.FileUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate; onNewIntent relies on it already existing.
     */
    private IWXAPI api;
    /**
     * Both fields are written in the first HTTP callback, then used straight away to build the
     * user-info request.
     */
    private String openId;
    private String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        // handleIntent calls back onReq or onResp on this instance, depending on what the intent
        // carries.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent rather than the one that
        // started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {

        // Incoming requests are not handled; the activity simply closes.
        finish();
    }

    /**
     * Only ERR_OK goes on to the network chain, leaving the activity open until a callback
     * finishes it; every other code finishes at once. The cast assumes the response came from a
     * SendAuth login request, and any other response type with ERR_OK would throw
     * ClassCastException. The toast below appears for every branch, including success.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        String result = "";

        Log.v("fkshow","baseResp.errCode" + baseResp.errCode);

        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "OK";
                Log.v("fkshow","baseResp.errCode" + baseResp.errCode);
                String code = ((SendAuth.Resp) baseResp).code; //即为所需的code

                fetchAccessToken( code );
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "用户已取消";
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "用户拒绝";
                finish();
                break;
            // Catches every error code not listed above, such as a send failure, and reports it as
            // a network problem.
            default:
                result = "应用未联网";
                finish();
                break;
        }

        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }

    /**
     * The HTTP callbacks run on a worker thread, and a toast needs the main thread.
     */
    private void showFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText( getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Both requests run on OkHttp's worker threads, so nothing here blocks the UI; the code goes
     * into the query string unencoded.
     */
    private void fetchAccessToken( String code ) {
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?"
                + "appid=YOUR_WX_APP_ID"
                + "&secret=YOUR_WX_APP_SECRET"
                + "&code=" + code
                + "&grant_type=authorization_code";

        OkHttpClient okHttpClient = new OkHttpClient();

        Request request = new Request.Builder().
                url( url ).build();

        okHttpClient.newCall( request ).
                enqueue(new Callback() {
                    // Triggered by transport errors such as no connection or a timeout, not by
                    // HTTP error statuses.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showFailure();
                        finish();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // string() reads the whole body once and closes it. A non-2xx reply also
                        // arrives here, and an error JSON without openid then fails in the parse
                        // step below.
                        String result = response.body().string();

                        // If the JSON lacks openid or access_token, the failure is shown and the
                        // activity finishes without sending the second request.
                        try {
                            JSONObject jsonObject = new JSONObject( result );
                            openId = jsonObject.getString("openid");
                            accessToken = jsonObject.getString("access_token");
                            Log.d("-----------",openId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showFailure();
                            finish();
                            return;
                        }

                        String url = "https://api.weixin.qq.com/sns/userinfo?"
                                + "access_token=" + accessToken
                                + "&openid=" + openId;

                        OkHttpClient okHttpClient = new OkHttpClient();

                        Request request = new Request.Builder().
                                url( url ).build();

                        okHttpClient.newCall( request ).
                                enqueue(new Callback() {

                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        showFailure();
                                        finish();
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        String result;

                                        // Without a body there is nothing to store, so this is
                                        // treated as a failed login.
                                        if( response == null || response.body() == null ) {
                                            showFailure();
                                            finish();
                                            return;
                                        }

                                        result = response.body().string();
                                        // The raw JSON of the user-info reply is stored as-is;
                                        // FileUtils decides how it is used.
                                        FileUtils.savePhone( WXEntryActivity.this, result );

                                        Intent intent;

                                        // Which home screen opens depends on
                                        // FileUtils.checkProfession: false leads to
                                        // ProgramSimpleActivity, true to MainActivity.
                                        if( !FileUtils.checkProfession( WXEntryActivity.this ) )  {
                                            intent = new Intent( WXEntryActivity.this, ProgramSimpleActivity.class);
                                        } else {
                                            intent = new Intent( WXEntryActivity.this, MainActivity.class);
                                        }

                                        startActivity( intent );
                                        // Finishing every open LoginActivity takes the login
                                        // screen off the back stack, so Back from the new screen
                                        // cannot return to it.
                                        List<Activity> activities = (List<Activity>) ActivityUtils.activities;

                                        for (Activity activity : activities) {
                                            if( activity instanceof LoginActivity )
                                                activity.finish();
                                        }

                                        finish();
                                    }
                                });
                    }
                });
    }
}
