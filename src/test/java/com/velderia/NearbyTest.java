/*
 * Drives the nearby ads screen against the AppTest server. Ads are posted at latitudes just north
 * of 30 on longitude 120. The screen receives a fix, and the tests read its list rows as text. The
 * tests cover several behaviours: the first fix stores base data and the fix in prefs, and rows
 * show category, time and distance. Pulling down refetches, and the category menu filters. A
 * tapped row builds the right detail intent, a return to the screen refetches under the same
 * filter, and a fix arriving while paused is ignored.
 */
package com.velderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velderia.activity.MoreAdvertiseActivity;
import com.velderia.activity.R;
import com.velderia.wxapi.WXEntryActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class NearbyTest extends AppTest {

	@Test
	public void theFirstFixCachesTheBaseDataAndListsTheAdsWithTheirDistance() throws Exception {
		File pic = png("pic.png");
		ad("PushJob/SetJob.json", "招收银员", 30.00108, Map.of("image0", pic));
		ad("PushErShou/SellVideo.json", "九成新单车", 30.0225, Map.of("image", pic, "video", pic));
		MoreAdvertiseActivity more = openNearby(30, 120);
		JSONObject data;
		try (InputStream in = new URL(server.baseUrl() + "BaseData/Index.json").openStream()) {
			data = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data");
		}
		// The array holds pairs of pref key and base-data key. Each pref must hold the string form
		// of its field: pref xinzi holds data.xz, and pref sheshi holds data.peitaosheshi.
		String[] keys = { "xinzi", "xz", "xueli", "xl", "jingyan", "work_year", "xinjiu", "chengse", "fufei", "fufei",
				"jubao", "jubao", "jubao_tel", "jubao_tel", "xieyi_url", "xieyi_url", "vip_pay", "vip_pay",
				"vip_content", "vip_content", "sheshi", "peitaosheshi", "gywm_url", "gywm_url", "wxts", "wxts" };
		for (int i = 0; i < keys.length; i += 2) assertEquals(keys[i], data.get(keys[i + 1]).toString(), prefs().getString(keys[i], null));
		// The fix is cached as the text of each double, so 30 becomes 30.0.
		assertEquals("30.0", prefs().getString("latitude", null));
		assertEquals("120.0", prefs().getString("longitud", null));
		List<View> rows = rows(more, 2);
		String job = server.ads().get(0).get("update_time"), bike = server.ads().get(1).get("update_time");
		// All ads share longitude 120, so distance comes from latitude alone. At about 111.2 km
		// per degree, 0.00108 degrees gives 120m and 0.0225 gives 2502m.
		assertEquals(Arrays.asList("招收银员", "招聘", job, "距离", "120m"), texts(rows.get(0)));
		assertEquals(Arrays.asList("视频", "九成新单车", "二手卖", bike, "距离", "2502m"), texts(rows.get(1)));
		assertEquals(View.GONE, more.findViewById(R.id.loading_layout).getVisibility());
		ImageView img = (ImageView) rows.get(0).findViewById(R.id.listview_item_image);
		// The picture loads apart from the row, so the test waits until a drawable is set.
		idleUntil(() -> img.getDrawable() != null);
	}

	@Test
	public void pullingTheListDownAsksAgainAndShowsAnAdAddedMeanwhile() throws Exception {
		ad("PushJob/SetJob.json", "招收银员", 30.00108, Map.of());
		MoreAdvertiseActivity more = openNearby(30, 120);
		rows(more, 1);
		// This ad is posted after the first load, so it shows only if the pull asks the server
		// again. At 0.009 degrees it sorts second, at 1001m.
		ad("PushCxdz/SetCxdz.json", "周末八折", 30.009, Map.of());
		ListView list = more.findViewById(R.id.MoreAdvertise_list);
		long t = SystemClock.uptimeMillis();
		// The gesture goes down at y 100 and moves in 30 px steps to 400 before the up. Each touch
		// idles 20 ms, so the list sees a slow drag.
		touch(list, t, MotionEvent.ACTION_DOWN, 100);
		for (int y = 130; y <= 400; y += 30) touch(list, t, MotionEvent.ACTION_MOVE, y);
		touch(list, t, MotionEvent.ACTION_UP, 400);
		idle(1000);
		List<View> rows = rows(more, 2);
		assertEquals("周末八折", texts(rows.get(1)).get(0));
		assertEquals("1001m", texts(rows.get(1)).get(4));
		// The drag must not also count as a tap on a row, which would start a detail screen.
		assertNull(shadowOf(more).getNextStartedActivity());
	}

	@Test
	public void theMenuKeepsOnlyTheChosenCategoryAndNamesIt() throws Exception {
		ad("PushJob/SetJob.json", "招收银员", 30.00108, Map.of());
		ad("PushErShou/Sell.json", "旧沙发", 30.009, Map.of());
		ad("PushErShou/Buy.json", "收二手冰箱", 30.0225, Map.of());
		MoreAdvertiseActivity more = openNearby(30, 120);
		rows(more, 3);
		more.findViewById(R.id.MoreAdvertise_menu).performClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Choosing 二手买卖 keeps the sell and buy ads, drops the job ad, and puts the category name
		// in the title.
		click(menu, "二手买卖");
		assertEquals("二手买卖", ((TextView) more.findViewById(R.id.MoreAdvertise_title)).getText().toString());
		List<View> rows = rows(more, 2);
		assertEquals("旧沙发", texts(rows.get(0)).get(0));
		assertEquals("收二手冰箱", texts(rows.get(1)).get(0));
	}

	@Test
	public void aTappedRowOpensThatAdsDetail() throws Exception {
		ad("PushJob/SetJob.json", "招收银员", 30.00108, Map.of());
		ad("PushErShou/SellVideo.json", "九成新单车", 30.0225, Map.of());
		MoreAdvertiseActivity more = openNearby(30, 120);
		// The point is 10 px into the second row. A real down and up there goes through the list's
		// own tap handling.
		int y = rows(more, 2).get(1).getTop() + 10;
		long t = SystemClock.uptimeMillis();
		touch(more.findViewById(R.id.MoreAdvertise_list), t, MotionEvent.ACTION_DOWN, y);
		touch(more.findViewById(R.id.MoreAdvertise_list), t, MotionEvent.ACTION_UP, y);
		idle(200);
		Intent in = shadowOf(more).peekNextStartedActivity();
		// The intent names the ad by server id, with status -1 and type other. It adds the media
		// kind and the ware type of a SellVideo post.
		assertEquals(server.ads().get(1).get("id"), in.getStringExtra("ID"));
		assertEquals("-1", in.getStringExtra("status"));
		assertEquals("other", in.getStringExtra("type"));
		assertEquals("video", in.getStringExtra("type_info"));
		assertEquals("ErShouSell", in.getStringExtra("ware_type"));
		follow(more, WXEntryActivity.class);
	}

	@Test
	public void backOnTheScreenAChosenCategoryIsFetchedAgainAndStillFiltered() throws Exception {
		ad("PushErShou/Sell.json", "旧沙发", 30.009, Map.of());
		// The screen is built before any fix, so fix() drives the first load.
		ActivityController<MoreAdvertiseActivity> c = Robolectric.buildActivity(MoreAdvertiseActivity.class).setup();
		fix(30, 120);
		rows(c.get(), 1);
		c.get().findViewById(R.id.MoreAdvertise_menu).performClick();
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "二手买卖");
		c.pause().stop();
		// Two more ads are posted while the screen is stopped.
		ad("PushJob/SetJob.json", "招收银员", 30.00108, Map.of());
		ad("PushErShou/Buy.json", "收二手冰箱", 30.0225, Map.of());
		c.restart().start().resume();
		// A count of 4 means two data rows plus header and footer. The list was fetched again, and
		// the job ad stays filtered out.
		idleUntil(() -> ((ListView) c.get().findViewById(R.id.MoreAdvertise_list)).getCount() == 4);
		List<View> rows = rows(c.get(), 2);
		assertEquals("旧沙发", texts(rows.get(0)).get(0));
		assertEquals("收二手冰箱", texts(rows.get(1)).get(0));
	}

	@Test
	public void pausedBeforeTheFirstFixItStopsLocatingUntilItResumes() throws Exception {
		ad("PushJob/SetJob.json", "招收银员", 30.00108, Map.of());
		ActivityController<MoreAdvertiseActivity> c = Robolectric.buildActivity(MoreAdvertiseActivity.class).setup();
		c.pause();
		idle(100);
		fix(30, 120);
		idle(100);
		// A fix that arrives while paused is dropped, so no latitude reaches prefs.
		assertNull(prefs().getString("latitude", null));
		c.resume();
		idle(100);
		fix(30, 120);
		assertEquals("招收银员", texts(rows(c.get(), 1).get(0)).get(0));
	}

	/**
	 * Posts an ad at the given latitude and longitude 120 under device d1. The test fails unless
	 * the reply contains success.
	 */
	private void ad(String path, String title, double lat, Map<String, File> files) throws Exception {
		Map<String, String> f = new HashMap<String, String>();
		f.put("title", title);
		f.put("contact_tel", "13800000000");
		f.put("device_id", "d1");
		f.put("lat", "" + lat);
		f.put("lon", "120");
		assertTrue(post(path, f, files).contains("success"));
	}

	private File png(String name) throws Exception {
		// Writes the embedded base64 bytes to a file in the temporary folder, so that uploads send
		// a real file.
		File f = tmp.newFile(name);
		Files.write(f.toPath(), java.util.Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mOQ63gKAAJTAYzsD35CAAAAAElFTkSuQmCC"));
		return f;
	}

	/** The shown data rows once the list holds n of them. */
	private static List<View> rows(MoreAdvertiseActivity more, int n) {
		ListView list = more.findViewById(R.id.MoreAdvertise_list);
		// n+2 accounts for the header and footer. Waiting until no layout is pending makes
		// getChildAt return the laid-out rows.
		idleUntil(() -> list.getCount() == n + 2 && !list.isLayoutRequested());
		List<View> rows = new ArrayList<View>();
		for (int p = 1; p <= n; p++) rows.add(list.getChildAt(p - list.getFirstVisiblePosition()));
		return rows;
	}

	private static void touch(View v, long down, int action, float y) {
		// Each event carries the gesture's down time. It is recycled after dispatch, and the 20 ms
		// idle lets anything the list posted run.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 100, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle(20);
	}

	private static void click(View v, String text) {
		// The search is depth-first, and every TextView whose text matches exactly is clicked, not
		// only the first.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) v.performClick();
		else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) click(((ViewGroup) v).getChildAt(i), text);
	}
}
