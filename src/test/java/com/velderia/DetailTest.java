/*
 * Drives an ad's detail screen, WXEntryActivity, end to end against the local AdServer. A test
 * posts an ad, opens it from the nearby list, then checks the WebView page, the map, the photo
 * pager, the video player, the report dialog or the share panel. Opening goes through nearby,
 * which waits until the list holds three items, and then tap, which clicks position 1 and waits
 * until a toast appears or the activity's private jsonObj field is filled. Links in the served
 * page are pulled out with a regex and handed straight to the WebView's client, as a user's tap
 * would do. Several tests stop the server partway to see how the screens behave without it.
 */
package com.velderia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.amap.api.maps2d.MapView;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velderia.activity.AdvertiseListActivity;
import com.velderia.activity.InforPhotoPicActivity;
import com.velderia.activity.MapInforActivity;
import com.velderia.activity.MoreAdvertiseActivity;
import com.velderia.activity.R;
import com.velderia.activity.VideoPlayActivity;
import com.velderia.wxapi.WXEntryActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class DetailTest extends AppTest {
	/**
	 * Base64 text that png() decodes into every photo file the tests upload.
	 */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mOQ63gKAAJTAYzsD35CAAAAAElFTkSuQmCC";

	@Test
	public void anAdOpensWithItsPageTitleAndContactAndCallsIt() throws Exception {
		photoAd();
		WXEntryActivity ad = open().get();
		assertEquals(ad.getString(R.string.newjob_edit_title), text(ad, R.id.information_title));
		assertEquals("举报", text(ad, R.id.information_jubao));
		// pageOf fetches the same URL the WebView loaded, so these checks run on the server's
		// page, not on the view.
		String page = pageOf(ad);
		assertTrue(page.contains("招收银员") && page.contains("王先生") && page.contains("13800000000"));
		// The phone button must start ACTION_CALL with a tel: URI built from the posted
		// contact_tel.
		ad.findViewById(R.id.information_dianhua).performClick();
		Intent call = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000000", call.getDataString());
	}

	@Test
	public void theMapShowsTheAdsPlace() throws Exception {
		photoAd();
		WXEntryActivity ad = open().get();
		// The map button starts MapInforActivity, whose MapView must centre on the posted lat/lon
		// and carry a marker titled with the ad title and the server's update_time as its snippet.
		ad.findViewById(R.id.information_ditu).performClick();
		MapInforActivity map = follow(ad, MapInforActivity.class);
		MapView view = map.findViewById(R.id.mapinfor_map);
		assertEquals("招收银员", text(map, R.id.mapinfor_title));
		assertEquals(30.00108, view.getLatitude(), 1e-9);
		assertEquals(120.5, view.getLongitude(), 1e-9);
		assertEquals("招收银员", view.getMarkerTitle());
		assertEquals(server.ads().get(0).get("update_time"), view.getMarkerSnippet());
	}

	@Test
	public void thePhotoLinkShowsEachPictureOneAtATime() throws Exception {
		photoAd();
		WXEntryActivity ad = open().get();
		// In a photo ad the first smt link is the photo link, and handing it to the WebViewClient
		// starts the picture viewer.
		click(ad, link(pageOf(ad)));
		InforPhotoPicActivity pics = follow(ad, InforPhotoPicActivity.class);
		// The viewer's "url" extra holds the ad's comma-separated simage_urls as an ordered list,
		// one entry for each uploaded photo.
		assertEquals(Arrays.asList(server.ads().get(0).get("simage_urls").split(",")), pics.getIntent().getStringArrayListExtra("url"));
		ViewPager pager = pics.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		// The counter reads position+1 over count, so it starts at 1/2 and shows 2/2 after moving
		// to index 1.
		assertEquals("1/2", text(pics, R.id.photo_text_num));
		// The images arrive over the network, so the test waits until both pages exist and both
		// have a drawable.
		idleUntil(() -> pager.getChildCount() == 2 && ((ImageView) pager.getChildAt(0)).getDrawable() != null
				&& ((ImageView) pager.getChildAt(1)).getDrawable() != null);
		pager.setCurrentItem(1);
		assertEquals("2/2", text(pics, R.id.photo_text_num));
	}

	@Test
	public void theVideoLinkDownloadsTheVideoOnceAndPlaysIt() throws Exception {
		// The clip is arbitrary bytes, because the only check is that the cached file matches them
		// byte for byte.
		byte[] clip = "not really a movie".getBytes("UTF-8");
		File mp4 = tmp.newFile("clip.mp4");
		Files.write(mp4.toPath(), clip);
		post("PushErShou/SellVideo.json", Map.of("image", png("cover.png"), "video", mp4));
		WXEntryActivity ad = open().get();
		click(ad, link(pageOf(ad)));
		// peek leaves the intent in the queue, so follow can still consume it afterwards.
		Intent play = shadowOf(ad).peekNextStartedActivity();
		String url = server.ads().get(0).get("video_url");
		assertEquals(url, play.getStringExtra("url"));
		VideoPlayActivity video = follow(ad, VideoPlayActivity.class);
		// The player caches under kgg/ on external storage and names the file after the last path
		// segment of the URL.
		File cached = new File(Environment.getExternalStorageDirectory(), "kgg/" + url.substring(url.lastIndexOf('/') + 1));
		ShadowVideoView view = shadowOf((VideoView) video.findViewById(R.id.video_videoview));
		// The VideoView gets the cached file path, not the remote URL, so playback waits on the
		// download.
		idleUntil(() -> cached.getAbsolutePath().equals(view.getVideoURIString()));
		assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
		assertArrayEquals(clip, Files.readAllBytes(cached.toPath()));
		// With the server stopped, a new player for the same intent can only play the clip by
		// reusing the cached file instead of downloading it again.
		server.stop();
		VideoPlayActivity again = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
		assertEquals(cached.getAbsolutePath(), shadowOf((VideoView) again.findViewById(R.id.video_videoview)).getVideoURIString());
	}

	@Test
	public void withoutItsDetailTheMapAndTheEditOfMyAdOpenNothing() throws Exception {
		photoAd();
		// The imei is set to the device_id the ad was posted with before the user's own list
		// opens.
		prefs().edit().putString("imei", "d1").commit();
		AdvertiseListActivity mine = Robolectric.buildActivity(AdvertiseListActivity.class).setup().get();
		ListView list = mine.findViewById(R.id.advertise_list);
		idleUntil(() -> list.getChildCount() == 3);
		// The server is stopped before the tap, so the detail request fails and a toast appears
		// instead of detail data.
		server.stop();
		list.getChildAt(1).performClick();
		WXEntryActivity ad = follow(mine, WXEntryActivity.class);
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		ad.findViewById(R.id.information_ditu).performClick();
		ad.findViewById(R.id.information_jubao).performClick();
		// Without detail data, neither the map button nor the report button may start a screen or
		// open a popup.
		assertNull(shadowOf(ad).getNextStartedActivity());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void aVideoCutOffPartwayIsNotKeptAsCached() throws Exception {
		// This socket promises 100000 bytes but sends only a few, so the download is cut off
		// partway.
		try (ServerSocket cut = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = cut.accept()) {
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nthe first bytes".getBytes("UTF-8"));
					Thread.sleep(300);
					// With linger enabled and a zero timeout, close sends a TCP reset instead of a
					// normal end of stream, so the client sees an error rather than a short body.
					s.setSoLinger(true, 0);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
			Robolectric.buildActivity(VideoPlayActivity.class, new Intent().putExtra("url", "http://127.0.0.1:" + cut.getLocalPort() + "/cut.mp4")).setup();
			File cached = new File(Environment.getExternalStorageDirectory(), "kgg/cut.mp4");
			// First wait for the partial bytes to reach the disk, then for the player to delete
			// the file once the read fails; the test times out if the file stays.
			idleUntil(() -> cached.length() > 0);
			idleUntil(() -> !cached.exists());
		}
	}

	@Test
	public void aReportSendsTheChosenReasonAndShowsTheServersMessage() throws Exception {
		photoAd();
		// This imei must come back in the report the server records.
		prefs().edit().putString("imei", "a1b2c3").commit();
		WXEntryActivity ad = open().get();
		ad.findViewById(R.id.information_jubao).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup rows = dialog.findViewById(R.id.setting_account_bind_list);
		// The dialog has one row for each reason in the "jubao" JSON cached in prefs, in the same
		// order.
		JSONArray reasons = new JSONArray(prefs().getString("jubao", null));
		assertEquals(reasons.length(), rows.getChildCount());
		assertEquals(reasons.getJSONObject(1).getString("title"), texts(rows.getChildAt(1)).get(0));
		// Picks the second reason, index 1, and then confirms it.
		rows.getChildAt(1).performClick();
		dialog.findViewById(R.id.setting_account_bind_confirm).performClick();
		// idle(0) runs the work queued by the click before the test polls for the server's reply.
		idle(0);
		idleUntil(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> report = server.reports().get(0);
		assertEquals("2", report.get("cid"));
		assertEquals(reasons.getJSONObject(1).getString("title"), report.get("reason"));
		assertEquals("a1b2c3", report.get("imei"));
	}

	@Test
	public void aShareReplyShowsItsToastAndTheAdCanStillBeReported() throws Exception {
		photoAd();
		ActivityController<WXEntryActivity> c = open();
		WXEntryActivity ad = c.get();
		View panel = ad.findViewById(R.id.information_shareview);
		// The gaosu button shows the share panel, and choosing a share target hides it again.
		ad.findViewById(R.id.information_gaosu).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		ad.findViewById(R.id.share_weixin).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		// newIntent delivers a reply carrying ERR_OK in the EXTRA_ERRCODE extra to the running
		// activity, which must toast success.
		c.newIntent(new Intent().putExtra(WXAPIFactory.EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// After the share reply the detail must still be loaded, so reporting opens the
		// confirmation dialog.
		ad.findViewById(R.id.information_jubao).performClick();
		assertEquals("确定举报", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.global_dialog_title)).getText().toString());
	}

	@Test
	public void aFailedDetailShowsTheServersMessage() throws Exception {
		String id = photoAd();
		MoreAdvertiseActivity more = nearby();
		// The ad is deleted after the list has loaded but before the tap, so the detail request
		// gets the server's error message, which is shown as a toast.
		post("Ware/DelWare.json?id=" + id, null, null);
		tap(more);
		idleUntil(() -> "广告不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Posts an ad at a place with two photos; returns its id. */
	private String photoAd() throws Exception {
		// Uploads two images, image0 and image1, with the job endpoint; the id comes from the
		// server's record.
		return post("PushJob/SetJob.json", Map.of("image0", png("a.png"), "image1", png("b.png")));
	}

	private String post(String path, Map<String, File> files) throws Exception {
		// Every ad gets the same fields; lat 30.00108 is about 0.00108 × 111 km ≈ 120 m north of
		// the list's location at 30, 120.5.
		Map<String, String> f = new HashMap<String, String>();
		f.put("title", "招收银员");
		f.put("contact_name", "王先生");
		f.put("contact_tel", "13800000000");
		f.put("device_id", "d1");
		f.put("lat", "30.00108");
		f.put("lon", "120.5");
		// The reply must contain "success", otherwise the test fails before any screen opens.
		assertTrue(post(path, f, files).contains("success"));
		// The newest ad is the last entry in server.ads().
		return server.ads().get(server.ads().size() - 1).get("id");
	}

	/** Opens the ad from the nearby list, as the user does, and waits for its detail. */
	private static ActivityController<WXEntryActivity> open() throws Exception {
		return tap(nearby());
	}

	/** The nearby list once it shows the one ad. */
	private static MoreAdvertiseActivity nearby() {
		MoreAdvertiseActivity more = openNearby(30, 120.5);
		ListView list = more.findViewById(R.id.MoreAdvertise_list);
		// The list is ready once its adapter holds three items; tap then clicks the ad at position
		// 1.
		idleUntil(() -> list.getCount() == 3);
		return more;
	}

	private static ActivityController<WXEntryActivity> tap(MoreAdvertiseActivity more) throws Exception {
		((ListView) more.findViewById(R.id.MoreAdvertise_list)).performItemClick(null, 1, 0);
		ActivityController<WXEntryActivity> c = Robolectric.buildActivity(WXEntryActivity.class, shadowOf(more).getNextStartedActivity()).setup();
		// jsonObj is private, so it is read by reflection; it being filled means the detail reply
		// was parsed, while a toast means the request failed, and either one ends the wait.
		Field detail = WXEntryActivity.class.getDeclaredField("jsonObj");
		detail.setAccessible(true);
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null || get(detail, c.get()) != null);
		return c;
	}

	/** The page the detail's WebView loaded, as the server serves it. */
	private static String pageOf(WXEntryActivity ad) throws Exception {
		String url = shadowOf((WebView) ad.findViewById(R.id.information_webview)).getLastLoadedUrl();
		// The URL must end in Ware/Info.json with the ad's ID extra and system=1; checking only
		// the end leaves out the host and port.
		assertTrue(url.endsWith("Ware/Info.json?id=" + ad.getIntent().getStringExtra("ID") + "&system=1"));
		// Robolectric's WebView records the URL without loading it, so the page is read straight
		// from the server over HTTP.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The page's first smt link. */
	private static String link(String page) {
		// Only href values that begin with smt match, and the first match is used.
		Matcher m = Pattern.compile("href=\"(smt[^\"]*)\"").matcher(page);
		assertTrue(m.find());
		// &amp; is turned back into & as the HTML attribute means it, so the URL is the one a
		// WebView would pass to its client.
		return m.group(1).replace("&amp;", "&");
	}

	/** A tap on a link of the page reaches the page's WebViewClient. */
	private static void click(WXEntryActivity ad, String url) {
		WebView web = ad.findViewById(R.id.information_webview);
		// The client must return true, meaning the activity handled the link itself instead of
		// letting the WebView navigate.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
	}

	private File png(String name) throws Exception {
		File f = tmp.newFile(name);
		// Every file gets the same decoded bytes; the name only keeps the files apart in tmp.
		Files.write(f.toPath(), java.util.Base64.getDecoder().decode(PNG));
		return f;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The checked exception is wrapped so get can be called inside the idleUntil lambda.
	 */
	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
