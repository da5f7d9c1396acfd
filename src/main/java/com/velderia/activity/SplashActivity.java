/*
 * Launch screen that saves the device identifier, phone number and phone type into the kgg
 * preferences. After 1.5 seconds it either opens HomeTabHostAcitivity or, when checkConnection()
 * fails, calls setNetworkMethod.
 */
package com.velderia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.velderia.util.SIMCardInfo;

public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		SIMCardInfo sim = new SIMCardInfo(this);
		sharePre = this.getSharedPreferences("kgg", Context.MODE_PRIVATE);
		// Each value is committed on its own, so each put writes the file synchronously on the
		// main thread.
		sharePre.edit().putString("imei", sim.getPhoneInfo()).commit();
		sharePre.edit().putString("phone", sim.getPhoneNumber()).commit();
		sharePre.edit().putString("type", sim.getPhoneType()).commit();
		System.out.println("手机串码 = " + sharePre.getString("imei", ""));
		System.out.println("电话号码 = " + sharePre.getString("phone", ""));
		System.out.println("手机型号 = " + sharePre.getString("type", ""));
		// The delay is 1500 ms on the main thread, and the splash finishes only on the connected
		// path.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (checkConnection()) {
					Intent mainIntent = new Intent(SplashActivity.this,
							HomeTabHostAcitivity.class);
					SplashActivity.this.startActivity(mainIntent);
					SplashActivity.this.finish();
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} else {
					setNetworkMethod(SplashActivity.this);
				}
			}
		}, 1500);
	}

	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean isShow) {
	}
}
