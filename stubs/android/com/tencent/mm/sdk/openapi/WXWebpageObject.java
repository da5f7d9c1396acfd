/*
 * Stand-in of the old WeChat open SDK for this project; not the real SDK.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
