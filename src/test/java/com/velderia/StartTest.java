package com.velderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.velderia.activity.HomeTabHostAcitivity;
import com.velderia.activity.R;
import com.velderia.activity.SettingActivity;
import com.velderia.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

	@Test
	public void splashStoresTheDeviceAndOpensTheHomeTabs() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		SharedPreferences kgg = splash.getSharedPreferences("kgg", Context.MODE_PRIVATE);
		assertEquals("a1b2c3", kgg.getString("imei", null));
		assertEquals(Build.MODEL, kgg.getString("type", null));
		idle(1500);
		HomeTabHostAcitivity home = follow(splash, HomeTabHostAcitivity.class);
		assertTrue(splash.isFinishing());
		assertEquals("com.velderia.activity.MoreAdvertiseActivity", currentTab(home).getComponent().getClassName());
	}

	@Test
	public void withoutANetworkTheSplashOffersTheNetworkSettings() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle(1500);
		assertNull(shadowOf(splash).getNextStartedActivity());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
	}

	@Test
	public void aTabButtonSwitchesTheTabAndHighlightsIt() {
		HomeTabHostAcitivity home = Robolectric.buildActivity(HomeTabHostAcitivity.class).setup().get();
		home.findViewById(R.id.main_set).performClick();
		assertEquals(SettingActivity.class.getName(), currentTab(home).getComponent().getClassName());
		assertEquals(R.drawable.tab_setblue, iconOf(home, R.id.main_set));
		assertEquals(R.drawable.tab_location, iconOf(home, R.id.main_Location));
		assertEquals(View.VISIBLE, markerOf(home, R.id.main_set).getVisibility());
		assertEquals(View.INVISIBLE, markerOf(home, R.id.main_Location).getVisibility());
		home.findViewById(R.id.main_advertiseList).performClick();
		assertEquals("com.velderia.activity.AdvertiseListActivity", currentTab(home).getComponent().getClassName());
		assertEquals(R.drawable.tab_set, iconOf(home, R.id.main_set));
	}

	static Intent currentTab(HomeTabHostAcitivity home) {
		TabHost tabs = home.getTabHost();
		return shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
	}

	private static View markerOf(HomeTabHostAcitivity home, int button) {
		return ((ViewGroup) ((ViewGroup) home.findViewById(button)).getChildAt(0)).getChildAt(0);
	}

	private static int iconOf(HomeTabHostAcitivity home, int button) {
		View icon = ((ViewGroup) ((ViewGroup) home.findViewById(button)).getChildAt(0)).getChildAt(1);
		return shadowOf(icon.getBackground()).getCreatedFromResId();
	}
}
