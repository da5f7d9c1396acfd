/*
 * Exercises the my-ads list screen against the AppTest server. Ads are seeded by HTTP posts under
 * a device id that the @Before step stores as the phone's imei. Tests drive the screen through its
 * rows, the status popup, the long-press delete slot and the detail screen. They then check both
 * what the rows show and what server.ads() holds. Helpers turn an ad position into an adapter or
 * child position: the header sits at adapter index 0 and the footer at the last index.
 */
package com.velderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velderia.activity.AdvertiseListActivity;
import com.velderia.activity.KvipActivity;
import com.velderia.activity.NewJobEditActivity;
import com.velderia.activity.NewVideoEditActivity;
import com.velderia.activity.R;
import com.velderia.activity.VipJiaGeActivity;
import com.velderia.tools.XListView;
import com.velderia.wxapi.WXEntryActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MyAdsTest extends AppTest {
	/**
	 * Only ads seeded with this id appear in the list. The 广告13 ad, seeded under "another", is
	 * absent from the titles.
	 */
	static final String IMEI = "a1b2c3";

	@Before
	public void device() {
		// commit() writes synchronously, so the activity built later in each test already reads
		// this id.
		prefs().edit().putString("imei", IMEI).commit();
	}

	@Test
	public void theListPagesAndRefreshesWithTheStatusOfEachAd() throws Exception {
		// Twelve ads are seeded under this device. Stopping renewal of ad 11 and reporting ad 10
		// give rows 0, 1 and 2 the three status icons checked below.
		seed("PushJob/SetJob.json", IMEI, 1, 12);
		seed("PushJob/SetJob.json", "another", 13, 13);
		get("PushDevice/StopXuFa.json?id=11");
		get("JuBao/index.json?id=10&cid=1");
		AdvertiseListActivity a = open();
		// The first page holds ten rows, newest first.
		assertEquals(Arrays.asList("广告12", "广告11", "广告10", "广告9", "广告8", "广告7", "广告6", "广告5", "广告4", "广告3"), titles(a));
		assertEquals(R.drawable.fabuzhong, icon(a, 0));
		assertEquals(R.drawable.yiguoqi, icon(a, 1));
		assertEquals(R.drawable.yijubao, icon(a, 2));
		// Tapping the footer loads the next page. The two remaining ads are appended after the
		// first ten.
		list(a).findViewById(R.id.xlistview_footer_content).performClick();
		idle(1000);
		idleUntil(() -> titles(a).size() == 12);
		assertEquals(Arrays.asList("广告2", "广告1"), titles(a).subList(10, 12));
		// Pull-to-refresh reloads the first page: twelve rows drop back to ten, headed by the
		// newly seeded 广告14.
		seed("PushJob/SetJob.json", IMEI, 14, 14);
		pull(list(a));
		idle(1000);
		idleUntil(() -> titles(a).size() == 10 && titles(a).get(0).equals("广告14"));
	}

	@Test
	public void theStatusPopupStopsAndRenewsMovingTheRow() throws Exception {
		seed("PushJob/SetJob.json", IMEI, 1, 3);
		AdvertiseListActivity a = open();
		// Row 0 is 广告3, still running, so its popup offers stopping renewal.
		Button action = popupOf(a, 0);
		assertEquals("停止续发", action.getText().toString());
		action.performClick();
		// Stopping moves the ad to the end: 广告2, 广告1, 广告3. server.ads() keeps seeding order, so
		// index 2 is 广告3, and its status becomes 1.
		idleUntil(() -> titles(a).get(2).equals("广告3"));
		assertEquals("1", server.ads().get(2).get("status"));
		assertEquals(Arrays.asList("广告2", "广告1", "广告3"), titles(a));
		// A short idle lets the moved row be rebound before its icon is read.
		idle(100);
		assertEquals(R.drawable.yiguoqi, icon(a, 2));
		action = popupOf(a, 2);
		assertEquals("续       发", action.getText().toString());
		// Renewing sets status back to 0 and brings the ad back to the top.
		action.performClick();
		idleUntil(() -> titles(a).get(0).equals("广告3"));
		assertEquals("0", server.ads().get(2).get("status"));
		assertEquals("续发成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLongPressShowsTheDeleteSlotWhoseTapDeletes() throws Exception {
		seed("PushJob/SetJob.json", IMEI, 1, 2);
		AdvertiseListActivity a = open();
		View row = row(a, 0);
		// consumed, or letting go would also open the ad
		assertTrue(row.performLongClick());
		// While the delete slot shows, the status icon is hidden.
		assertEquals(View.GONE, row.findViewById(R.id.listview_item_zhuangtai).getVisibility());
		row.findViewById(R.id.listview_item_del).performClick();
		idleUntil(() -> titles(a).size() == 1);
		// Row 0 was 广告2, so 广告1 is the ad the server keeps.
		assertEquals("广告1", server.ads().get(0).get("title"));
		assertEquals(1, server.ads().size());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTapOpensMyAdWhoseMenuEditsOrAppeals() throws Exception {
		// A nearby fix first puts the base data in prefs, as NearbyTest checks. That data includes
		// the complaint phone number shown in the appeal dialog.
		openNearby(30.27, 120.15);
		// Rows come newest first. Row 0 is ad 3, reported next. Row 1 is the video ad 2, and row 2
		// is the image ad 1.
		seed("PushJob/SetJob.json", IMEI, 1, 1);
		seed("PushJob/SetVideoJob.json", IMEI, 2, 2);
		seed("PushJob/SetJob.json", IMEI, 3, 3);
		get("JuBao/index.json?id=3&cid=1");
		AdvertiseListActivity a = open();

		WXEntryActivity reported = detail(a, 0);
		Intent in = reported.getIntent();
		// The detail intent carries the ad's server id, status 2 for a reported ad, and type my.
		assertEquals(Arrays.asList("3", "2", "my"), Arrays.asList(in.getStringExtra("ID"), in.getStringExtra("status"), in.getStringExtra("type")));
		TextView menu = reported.findViewById(R.id.information_jubao);
		assertEquals("申诉", menu.getText().toString());
		menu.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("请拨打快广告客服电话\n 0571-88886666"));
		// The left button dials the shown number with its dash removed.
		dialog.findViewById(R.id.left_button).performClick();
		idle(0);
		assertEquals("tel:057188886666", shadowOf(reported).getNextStartedActivity().getDataString());

		WXEntryActivity video = detail(a, 1);
		menu = video.findViewById(R.id.information_jubao);
		assertEquals("编辑", menu.getText().toString());
		menu.performClick();
		// For a video ad the menu opens a popup with two edit choices. Its photo button starts the
		// video edit form.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(Arrays.asList("只修改视频", "只修改文字"), texts(popup).subList(0, 2));
		popup.findViewById(R.id.photoButton).performClick();
		assertEquals(NewVideoEditActivity.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());

		WXEntryActivity image = detail(a, 2);
		// For an image ad the menu goes straight to the edit form, filled with the ad's title.
		image.findViewById(R.id.information_jubao).performClick();
		NewJobEditActivity form = follow(image, NewJobEditActivity.class);
		assertEquals("广告1", ((TextView) form.findViewById(R.id.newjob_edit_job_title)).getText().toString());
	}

	@Test
	public void theVipScreenShowsTheCachedOfferAndAChosenPlanIsNotPaid() {
		openNearby(30.27, 120.15);
		AdvertiseListActivity a = Robolectric.buildActivity(AdvertiseListActivity.class).setup().get();
		a.findViewById(R.id.advertise_openVip).performClick();
		// The open-VIP tap only records an intent. The VIP screen is built from that intent, and
		// its controller is kept so its lifecycle can be stepped.
		ActivityController<KvipActivity> c = Robolectric.buildActivity(KvipActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		KvipActivity vip = c.get();
		assertEquals("会员广告排在附近广告前列，有效期内可随时续发。", text(vip, R.id.vip_tequan));
		assertEquals("每天可发布20条广告，每条广告可上传3张图片或1段视频。", text(vip, R.id.vip_gongneng));
		assertEquals("月费：10元", text(vip, R.id.vip_yuefei));
		assertEquals("年费：100元", text(vip, R.id.vip_nianfei));
		vip.findViewById(R.id.vip_kaitong).performClick();
		// Opening the plan list pauses and stops the VIP screen, as leaving it would.
		c.pause().stop();
		VipJiaGeActivity plans = follow(vip, VipJiaGeActivity.class);
		ListView l = plans.findViewById(R.id.listview_list);
		// Position 1 is the yearly plan. Picking it finishes the list.
		l.performItemClick(l.getAdapter().getView(1, null, l), 1, 0);
		assertTrue(plans.isFinishing());
		// Restarting the VIP screen shows the chosen plan. Since no payment ran, the toast says
		// VIP was not opened.
		c.restart().resume();
		assertEquals("年费 100元/年", text(vip, R.id.vip_fuwufei));
		assertEquals("支付未完成，VIP未开通", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Posts one ad per number from from to to, inclusive. Each is titled 广告 plus the number,
	 * carries the given device id, and has no files.
	 */
	private void seed(String path, String device, int from, int to) throws Exception {
		for (int i = from; i <= to; i++) {
			Map<String, String> f = new HashMap<String, String>();
			f.put("title", "广告" + i);
			f.put("contact_tel", "13800000000");
			f.put("device_id", device);
			post(path, f, null);
		}
	}

	/**
	 * Fetches a server path and returns the body decoded as UTF-8. The tests use it for its effect
	 * on the server's ads.
	 */
	private String get(String path) throws Exception {
		return new String(new URL(server.baseUrl() + path).openStream().readAllBytes(), "UTF-8");
	}

	/**
	 * Builds the list screen and waits for the first rows. The extra idle lets those rows be laid
	 * out before row() reads shown children.
	 */
	private static AdvertiseListActivity open() {
		AdvertiseListActivity a = Robolectric.buildActivity(AdvertiseListActivity.class).setup().get();
		idleUntil(() -> titles(a).size() > 0);
		idle(100);
		return a;
	}

	private static XListView list(AdvertiseListActivity a) {
		return a.findViewById(R.id.advertise_list);
	}

	/** The titles of the rows the list holds (header and footer left out). */
	private static List<String> titles(AdvertiseListActivity a) {
		// Each row is built fresh from the adapter, so rows scrolled off screen are counted too.
		XListView l = list(a);
		List<String> out = new ArrayList<String>();
		for (int i = 1; i < l.getAdapter().getCount() - 1; i++)
			out.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.listview_item_title)).getText().toString());
		return out;
	}

	/** The shown row of the ad at pos. */
	private static View row(AdvertiseListActivity a, int pos) {
		// Adds 1 for the header and subtracts the first visible position, since getChildAt indexes
		// only shown children. A row off screen gives null.
		return list(a).getChildAt(pos + 1 - list(a).getFirstVisiblePosition());
	}

	private static int icon(AdvertiseListActivity a, int pos) {
		// Returns the resource id that the status icon's background drawable was created from, as
		// recorded by Robolectric's shadow.
		return shadowOf(row(a, pos).findViewById(R.id.listview_item_zhuangtai).getBackground()).getCreatedFromResId();
	}

	/** Taps the status icon of the row at pos; returns the popup's action button. */
	private static Button popupOf(AdvertiseListActivity a, int pos) {
		row(a, pos).findViewById(R.id.listview_item_zhuangtai).performClick();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup's photo button is hidden here. Only the camera button carries the status
		// action.
		assertEquals(View.GONE, p.getContentView().findViewById(R.id.photoButton).getVisibility());
		return p.getContentView().findViewById(R.id.cameraButton);
	}

	/** Taps the row at pos and opens the detail it asks for, waiting for the detail JSON. */
	private static WXEntryActivity detail(AdvertiseListActivity a, int pos) throws Exception {
		row(a, pos).performClick();
		WXEntryActivity d = follow(a, WXEntryActivity.class);
		// Reflection reaches the private jsonObj field, and polling stops once it is non-null.
		java.lang.reflect.Field f = WXEntryActivity.class.getDeclaredField("jsonObj");
		f.setAccessible(true);
		idleUntil(() -> {
			try {
				return f.get(d) != null;
			} catch (IllegalAccessException e) {
				// The checked exception is wrapped so the lambda fits idleUntil's condition.
				throw new RuntimeException(e);
			}
		});
		return d;
	}

	/** Drags the list down past the refresh height and lets go, as a finger does. */
	private static void pull(XListView l) {
		// All events share the down time t and are spaced 20 ms apart.
		long t = SystemClock.uptimeMillis();
		// The y values make a 380 px downward drag in steps, released where it ends.
		float[] ys = {20, 60, 200, 400, 400};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++)
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0));
	}

	/**
	 * Reads the text of the TextView with the given id.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
