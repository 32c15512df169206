// Stand-in for the WeChat open SDK and the WeChat app behind it, which can't be had here. The
// stand-in plays the app's part: sendReq of a sign-in request answers at once, as the app does
// once the user agrees, by starting the calling app's .wxapi.WXEntryActivity with the answer
// (ERR_OK and a fresh one-time code); handleIntent reads that answer back to the handler.
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {
	private static final String ERR_CODE = "errCode";
	private static final String CODE = "code";
	private static final String STATE = "state";

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registered;

			@Override
			public boolean registerApp(String id) {
				registered = id;
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (registered == null || !(req instanceof SendAuth.Req)) {
					return false;
				}
				Intent intent = new Intent();
				intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
				intent.putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
				intent.putExtra(CODE, UUID.randomUUID().toString().replace("-", ""));
				intent.putExtra(STATE, ((SendAuth.Req) req).state);
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(ERR_CODE)) {
					return false;
				}
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_COMM);
				resp.code = intent.getStringExtra(CODE);
				resp.state = intent.getStringExtra(STATE);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
