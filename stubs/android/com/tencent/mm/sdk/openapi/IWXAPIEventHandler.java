/*
 * Stand-in of the old WeChat open SDK for this project; not the real SDK.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
