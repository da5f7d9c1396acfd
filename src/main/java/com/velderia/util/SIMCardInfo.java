/*
 * Wraps TelephonyManager and Build to read a device id, the line number and the model, with
 * fallbacks to empty strings.
 */
package com.velderia.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 读取手机的串码、号码和型号
 */
public class SIMCardInfo {
	private Context context;
	private TelephonyManager telephonyManager;

	public SIMCardInfo(Context context) {
		this.context = context;
		// May be null on devices without telephony; each getter checks for that.
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** 设备串码；系统不给时用 ANDROID_ID */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public String getPhoneInfo() {
		String id = null;
		try {
			if (telephonyManager != null) {
				id = telephonyManager.getDeviceId();
			}
		} catch (SecurityException e) {
			// getDeviceId throws SecurityException when phone-state permission is missing; this
			// counts as no id.
			id = null;
		}
		if (id == null || id.equals("")) {
			// Used when no device id is available or it is empty.
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Never returns null.
		return id == null ? "" : id;
	}

	/** 本机号码，读不到时为 "" */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public String getPhoneNumber() {
		String number = null;
		try {
			if (telephonyManager != null) {
				number = telephonyManager.getLine1Number();
			}
		} catch (SecurityException e) {
			number = null;
		}
		// Many SIMs do not store the number, so "" is common.
		return number == null ? "" : number;
	}

	/** 手机型号 */
	public String getPhoneType() {
		// The model string set by the device maker.
		return Build.MODEL;
	}
}
