/*
 * Walks the app from launch through all four home tabs under Robolectric and prints each screen's
 * class name and the texts it shows. The screens can then be read without a device, against the
 * server inherited from AppTest.
 */
package com.velderia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.velderia.activity.HomeTabHostAcitivity;
import com.velderia.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: the server stand-in is up (AppTest), the host launches the launcher
 * activity, and each screen the user reaches is printed with its texts.
 */
public class Launcher extends AppTest {

	@Test
	public void start() throws Exception {
		System.out.println("server stand-in: " + server.baseUrl());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(splash);
		// Idling 1.5 s lets the splash's pending work run, so that follow finds the activity it
		// started.
		idle(1500);
		HomeTabHostAcitivity home = follow(splash, HomeTabHostAcitivity.class);
		show(home);
		TabHost tabs = home.getTabHost();
		for (int i = 0; i < 4; i++) {
			tabs.setCurrentTab(i);
			// A tab's content is an intent, not a built activity. The screen is built here from
			// that intent's component class, with the intent passed in.
			Intent tab = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(tab.getComponent().getClassName()), tab).setup().get();
			// Only the first tab gets a location fix and a second of idling before it is printed,
			// so what it loads after a fix has time to arrive.
			if (i == 0) {
				fix(23.13, 113.26);
				idle(1000);
			}
			show(screen);
		}
	}

	/**
	 * Prints the simple class name and then, indented, every text that texts() collects from the
	 * decor view.
	 */
	private static void show(Activity a) {
		System.out.println("== screen: " + a.getClass().getSimpleName());
		for (String t : texts(a.getWindow().getDecorView())) System.out.println("   " + t);
	}
}
