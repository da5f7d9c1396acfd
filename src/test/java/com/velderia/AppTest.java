/*
 * Base for the Robolectric screen tests: before each test it starts an AdServer on a free port,
 * with its store in a fresh temporary folder, and points BaseActivity.Urlstr at it; after each
 * test it stops the server. Volley and the server reply on other threads, so tests move the main
 * looper forward with idleUntil or idle instead of waiting on it. The static helpers play the
 * host's part: they launch the screen another screen asked for, feed a GPS location, and reach the
 * nearby list with its base data cached in the "kgg" prefs. post sends ads through
 * BaseActivity.postData, the same path the forms use.
 */
package com.velderia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velderia.activity.BaseActivity;
import com.velderia.activity.MoreAdvertiseActivity;
import com.velderia.server.AdServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the screen tests: the server stand-in on a free port, and the host's part (looper, screens, fixes). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * JUnit creates and deletes this folder around each test, so every server starts with an empty
	 * store.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected AdServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take any free port, and baseUrl() reports the port it actually
		// got, so tests never clash on a fixed port.
		server = AdServer.start(0, tmp.newFolder("store"));
		// Urlstr is static and is reset here before every test, so a test that repoints it affects
		// only itself.
		BaseActivity.Urlstr = server.baseUrl();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper, 10 ms at a time, until cond holds (Volley and the server answer on other threads). */
	public static void idleUntil(BooleanSupplier cond) {
		// The deadline is 15 s of wall-clock time, so a condition that never holds ends in
		// AssertionError instead of a hang.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// Each round moves the looper clock 10 ms and runs the main-thread tasks that are due,
			// then sleeps 5 ms of real time so background threads can deliver replies.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	public static void idle(long ms) {
		// Only the main looper moves; idle(0) runs what is already queued without advancing the
		// clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the activity the given one asked the host to start, as the host would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// getNextStartedActivity consumes the recorded intent, so a second call for the same start
		// returns null.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) throw new AssertionError("no activity started from " + from.getClass().getSimpleName());
		if (!next.getComponent().getClassName().equals(expected.getName())) throw new AssertionError("started " + next.getComponent().getClassName());
		// The target is built from the exact intent the screen sent, so its extras arrive, and
		// setup() takes it through create, start and resume.
		return (T) Robolectric.buildActivity(expected, next).setup().get();
	}

	/** A location fix, as the platform's GPS would give it. */
	public static void fix(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Both wall-clock time and elapsed-realtime are set, so listeners see a complete and
		// current location.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
	}

	/** The app's prefs "kgg". */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("kgg", Context.MODE_PRIVATE);
	}

	/** Opens the first tab as the user does: it caches the base data and, after a fix at lat/lon, lists the ads. */
	public static MoreAdvertiseActivity openNearby(double lat, double lon) {
		MoreAdvertiseActivity more = Robolectric.buildActivity(MoreAdvertiseActivity.class).setup().get();
		fix(lat, lon);
		// Waits for two keys: "wxts" from the cached base data and "latitude", which is stored
		// once the location is taken.
		idleUntil(() -> prefs().contains("wxts") && prefs().contains("latitude"));
		return more;
	}

	/** Posts an ad to the server stand-in the way the forms do (BaseActivity.postData); returns the reply. */
	public String post(String path, Map<String, String> fields, Map<String, File> files) throws Exception {
		// An anonymous BaseActivity that is never launched, used only to reach postData;
		// getContext returns the object itself and showProgress is a no-op.
		BaseActivity poster = new BaseActivity() {
			@Override
			protected Context getContext() {
				return this;
			}

			@Override
			public void showProgress(boolean isShow) {
			}
		};
		// postData gets null as its first argument, and its reply string is returned to the caller
		// unchanged.
		return poster.postData(null, server.baseUrl() + path, fields, files);
	}

	/** The texts of the shown text views under v, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// A view that is not VISIBLE hides its whole subtree, so neither it nor its children
		// count; empty texts are skipped as well.
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			// The walk is depth-first with children in index order, so the texts come out in
			// layout order; for example, a row holding a name and then a count gives [name,
			// count].
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}
}
