/*
 * Stand-in of the Alipay payment SDK for this project; not the real SDK.
 * No payment service is rebuilt, so pay() answers that the payment was not made
 * (resultStatus 6002, no connection). Only a test's own code may set paidForTest to see
 * the paid answer (resultStatus 9000); no key, setting or date changes it.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public static boolean paidForTest = false;

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		if (paidForTest) {
			return "resultStatus={9000};memo={支付成功};result={" + orderInfo + "}";
		}
		return "resultStatus={6002};memo={支付服务不可用，未付款};result={}";
	}
}
