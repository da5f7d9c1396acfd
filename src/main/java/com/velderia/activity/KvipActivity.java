/*
 * Fills the VIP screen from two cached preference entries: an object with the "tequan" and
 * "gongneng" texts, and an array of fee options of which only the first two are shown. isChoosing
 * ties the chooser to this screen, so onRestart acts only when the user comes back from the
 * chooser it opened. The payment is started with the chosen id and the stored "imei" value, and a
 * toast reports the result.
 */
package com.velderia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.velderia.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开通VIP: shows the cached "vip_content" and "vip_pay", lets the user pick a fee in
 * VipJiaGeActivity, then pays it. The choice comes back through fufei and fufei_id.
 */
public class KvipActivity extends BaseActivity{

	private TextView fuwufeiText;
	// true while VipJiaGeActivity is open for this screen
	private boolean isChoosing = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);
		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);
		back_img = (ImageView) findViewById(R.id.vip_back);
		back_img.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		TextView tequanText = (TextView) findViewById(R.id.vip_tequan);
		TextView gongnengText = (TextView) findViewById(R.id.vip_gongneng);
		TextView yuefeiText = (TextView) findViewById(R.id.vip_yuefei);
		TextView nianfeiText = (TextView) findViewById(R.id.vip_nianfei);
		fuwufeiText = (TextView) findViewById(R.id.vip_fuwufei);
		
		// "-" means nothing is cached; the texts then stay empty.
		try {
			String content = sharePre.getString("vip_content", "-");
			if (!content.equals("-")) {
				JSONObject jsonObj = new JSONObject(content);
				tequanText.setText(jsonObj.optString("tequan"));
				gongnengText.setText(jsonObj.optString("gongneng"));
			}
			String pay = sharePre.getString("vip_pay", "-");
			if (!pay.equals("-")) {
				JSONArray jsonArr = new JSONArray(pay);
				// Entry 0 fills yuefeiText and entry 1 fills nianfeiText, so
				// {title:"A",price:"10"} shows "A：10元". getString throws on a missing key, which
				// skips the rest of the filling.
				if (jsonArr.length() > 0) yuefeiText.setText(jsonArr.getJSONObject(0).getString("title") + "：" + jsonArr.getJSONObject(0).getString("price") + "元");
				if (jsonArr.length() > 1) nianfeiText.setText(jsonArr.getJSONObject(1).getString("title") + "：" + jsonArr.getJSONObject(1).getString("price") + "元");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		findViewById(R.id.vip_kaitong).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clearing fufei first keeps a value left from an earlier choice from being taken
				// as a new one.
				fufei = "";
				isChoosing = true;
				Intent in = new Intent(getContext(), VipJiaGeActivity.class);
				in.putExtra("title", "选择开通方式");
				startActivity(in);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}
	
	/**
	 * Back from VipJiaGeActivity: a chosen fee (fufei not "") is paid; back there without a
	 * choice does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (isChoosing && !fufei.equals("")) {
			fuwufeiText.setText(fufei);
			// PayTask.pay returns the payment result as text once the payment flow ends. The order
			// info sent is only the vip id and the device id, which is "" if none was stored.
			String result = new PayTask(this).pay("vip_id=" + fufei_id + "&device_id=" + sharePre.getString("imei", ""));
			// Only resultStatus 9000 counts as paid. Any other status, such as a cancelled
			// payment, shows the failure toast.
			if (result.contains("resultStatus={9000}")) {
				ToastUtil.show(getContext(), "开通成功");
			} else {
				ToastUtil.show(getContext(), "支付未完成，VIP未开通");
			}
		}
		// Reset on every restart, so returning later from any other screen does not start a
		// payment again.
		isChoosing = false;
	}
	
	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean isShow) {
	}
}
