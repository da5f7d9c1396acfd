/*
 * Stand-in of the old WeChat open SDK for this project; not the real SDK.
 * No WeChat is installed here: a request reaches nobody, and a reply comes back only as an
 * intent whose extras hold the result (the keys below).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	public static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
	public static final String EXTRA_ERRSTR = "_wxapi_baseresp_errstr";
	public static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				// There is no WeChat to register with.
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
					return false;
				}
				SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
				resp.errStr = intent.getStringExtra(EXTRA_ERRSTR);
				resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
