/*
 * Fills in the second-hand sale, second-hand wanted, promotion and video forms as a user would,
 * and checks the exact fields the AdServer records. Before each test, firstStart sets up device
 * dev1 at 30.27, 120.15, and the FormTest helpers fill in the screen and post it. onlyAd returns
 * the single stored ad, and fields joins chosen keys with "|", so one assertion covers many fields
 * and their order. Other tests seed a held ad and reopen it to check prefilling and updating, run
 * the recorder to produce a clip, or point Urlstr at a socket that never replies to watch the
 * progress and the failure.
 */
package com.velderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;

import com.velderia.activity.BaseActivity;
import com.velderia.activity.HomeTabHostAcitivity;
import com.velderia.activity.NewErshouBuyEditActivity;
import com.velderia.activity.NewErshouSellEditActivity;
import com.velderia.activity.NewSellEditAdvertiseActivity;
import com.velderia.activity.NewVideoEditActivity;
import com.velderia.activity.R;
import com.velderia.activity.XinJiuActivity;
import com.velderia.recorder.VideoActivity;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class ErshouSellVideoFormsTest extends FormTest {
	@Before
	public void onDevice() {
		// The wanted-ad test finds these same values in the posted device_id, lat and lon.
		firstStart("dev1", 30.27, 120.15);
	}

	@Test
	public void aSecondHandSalePostsItsFieldsAndPhotos() {
		ActivityController<NewErshouSellEditActivity> c = form(NewErshouSellEditActivity.class);
		Activity f = c.get();
		type(f, R.id.newershou_sell_edit_title, "九成新自行车");
		// Item 1 of XinJiuActivity shows as 九成新 but posts chengse_id 2, so the posted id is not
		// the list index.
		pick(c, R.id.newershou_sell_edit_chengse, XinJiuActivity.class, 1);
		// The region shows as 浙江省杭州市西湖区 and posts as province 330000, city 330100 and area 330106.
		region(c, R.id.newershou_sell_edit_quyu);
		type(f, R.id.newershou_sell_edit_dizhi, "文三路1号");
		type(f, R.id.newershou_sell_edit_jiage, "300");
		type(f, R.id.newershou_sell_edit_lianxiren, "王先生");
		type(f, R.id.newershou_sell_edit_phone, "13800000001");
		// Each camera button adds one 160×120 shot, which gives two comma-separated entries in
		// simage_urls.
		shoot(f, R.id.newershou_sell_edit_addimg, 160, 120);
		shoot(f, R.id.newershou_sell_edit_addimg_, 160, 120);
		assertEquals("九成新|浙江省杭州市西湖区", shown(f, R.id.newershou_sell_edit_chengse, R.id.newershou_sell_edit_quyu));
		confirm(f, R.id.newershou_sell_edit_check, R.id.newershou_sell_edit_button);
		Map<String, String> ad = onlyAd();
		// ware_type ErShouSell comes from the form itself; no field typed above sets it.
		assertEquals("ErShouSell|九成新自行车|2|300|330000|330100|330106|文三路1号|王先生|13800000001", fields(ad, "ware_type", "title", "chengse_id", "cost", "province_id", "city_id", "area_id", "address_info", "contact_name", "contact_tel"));
		assertEquals(2, ad.get("simage_urls").split(",").length);
		// A successful post must hand over to HomeTabHostAcitivity.
		follow(f, HomeTabHostAcitivity.class);
	}

	@Test
	public void aSecondHandSalePostsWithItsConditionUnpicked() {
		ActivityController<NewErshouSellEditActivity> c = form(NewErshouSellEditActivity.class);
		type(c.get(), R.id.newershou_sell_edit_title, "九成新自行车", R.id.newershou_sell_edit_lianxiren, "王先生", R.id.newershou_sell_edit_phone, "13800000001");
		region(c, R.id.newershou_sell_edit_quyu);
		publish(c.get(), R.id.newershou_sell_edit_check, R.id.newershou_sell_edit_button);
		// An unpicked condition is posted as an empty chengse_id, so the joined string starts with
		// the separator.
		assertEquals("|330106", fields(onlyAd(), "chengse_id", "area_id"));
	}

	@Test
	public void aCameraReplyWithoutAPhotoAddsNone() {
		// Both photo forms are checked with a camera reply that carries no picture.
		noPhoto(form(NewErshouSellEditActivity.class).get());
		noPhoto(form(NewSellEditAdvertiseActivity.class).get());
	}

	@Test
	public void aSecondHandWantedAdPostsItsFields() {
		ActivityController<NewErshouBuyEditActivity> c = form(NewErshouBuyEditActivity.class);
		Activity f = c.get();
		describe(c, R.id.newershou_buy_edit_miaoshu, "求购二手冰箱");
		type(f, R.id.newershou_buy_edit_lianxiren, "李女士");
		type(f, R.id.newershou_buy_edit_phone, "13900000002");
		confirm(f, R.id.newershou_buy_edit_check, R.id.newershou_buy_edit_button);
		// The wanted form has no location field, so device_id, lat and lon match exactly what
		// firstStart set.
		assertEquals("ErShouBuy|求购二手冰箱|李女士|13900000002|dev1|30.27|120.15", fields(onlyAd(), "ware_type", "title", "contact_name", "contact_tel", "device_id", "lat", "lon"));
		follow(f, HomeTabHostAcitivity.class);
	}

	@Test
	public void aPromotionPostsItsDateAndAPhotoFromEachCameraButton() {
		ActivityController<NewSellEditAdvertiseActivity> c = form(NewSellEditAdvertiseActivity.class);
		Activity f = c.get();
		type(f, R.id.newsell_edit_title, "全场八折");
		// The picked date is posted zero-padded as cxdz_time 2030-02-28.
		date(f, R.id.newsell_edit_time, 2030, 2, 28);
		type(f, R.id.newsell_edit_dizhi, "湖滨银泰");
		type(f, R.id.newsell_edit_lianxiren, "赵店长");
		type(f, R.id.newsell_edit_phone, "13700000003");
		shoot(f, R.id.newsell_edit_addimg, 160, 120);
		shoot(f, R.id.newsell_edit_addimg_, 160, 120);
		confirm(f, R.id.newsell_edit_check, R.id.newsell_edit_button);
		Map<String, String> ad = onlyAd();
		assertEquals("Cxdz|全场八折|2030-02-28|湖滨银泰|赵店长", fields(ad, "ware_type", "title", "cxdz_time", "address_info", "contact_name"));
		assertEquals(2, ad.get("simage_urls").split(",").length);
	}

	@Test
	public void aPromotionShowsItsProgressWhileItPostsAndSaysSoWhenThePostFails() throws Exception {
		Activity f = form(NewSellEditAdvertiseActivity.class).get();
		type(f, R.id.newsell_edit_title, "全场八折");
		type(f, R.id.newsell_edit_lianxiren, "赵店长");
		type(f, R.id.newsell_edit_phone, "13700000003");
		// This socket accepts connections but never writes a reply, so a post sent to it stays
		// pending.
		try (ServerSocket silent = new ServerSocket(0)) {
			// Urlstr is repointed for this test only, since the base class sets it again before
			// the next one.
			BaseActivity.Urlstr = "http://127.0.0.1:" + silent.getLocalPort() + "/";
			((CheckBox) f.findViewById(R.id.newsell_edit_check)).setChecked(true);
			f.findViewById(R.id.newsell_edit_button).performClick();
			// Agreeing in the confirmation dialog starts the post.
			ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
			idle(0);
			// the post waits in the background for a server that has not answered yet
			Socket pending = silent.accept();
			idle(0);
			// While the connection is open and unanswered, the loading layout must be showing.
			assertEquals(View.VISIBLE, f.findViewById(R.id.loading_layout).getVisibility());
			// Closing the accepted socket without a reply makes the pending post fail.
			pending.close();
		}
		// Once loading hides, the failure toast must be the latest one and the form must not
		// finish.
		idleUntil(() -> f.findViewById(R.id.loading_layout).getVisibility() != View.VISIBLE);
		assertEquals("发布失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());
	}

	@Test
	public void aRecordedVideoIsPostedWithItsPreviewUnderItsCategory() throws Exception {
		// The ershou/sell category extras become ware_type ErShouSell on the posted ad.
		Intent menu = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("parents_id", "ershou").putExtra("child_id", "sell").putExtra("json", "0");
		VideoActivity rec = Robolectric.buildActivity(VideoActivity.class, menu).setup().get();
		// The state button is tapped twice; between the taps the test writes the clip bytes to
		// videoPath and registers one 120×160 frame for it, which the preview uses.
		rec.findViewById(R.id.recorder_surface_state).performClick();
		Files.write(new File(rec.videoPath).toPath(), "mp4 frames".getBytes(StandardCharsets.UTF_8));
		ShadowMediaMetadataRetriever.addFrame(rec.videoPath, 1, Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888));
		rec.findViewById(R.id.recorder_surface_state).performClick();
		// The recorder must go on to NewVideoEditActivity, and its controller is kept for the
		// region pick.
		ActivityController<NewVideoEditActivity> c = next(rec, NewVideoEditActivity.class);
		Activity f = c.get();
		type(f, R.id.newvideo_edit_title, "二手钢琴视频");
		region(c, R.id.newvideo_edit_quyu);
		type(f, R.id.newvideo_edit_lianxiren, "钱老师");
		type(f, R.id.newvideo_edit_phone, "13600000004");
		confirm(f, R.id.newvideo_edit_check, R.id.newvideo_edit_button);
		Map<String, String> ad = onlyAd();
		assertEquals("ErShouSell|video|二手钢琴视频|330106", fields(ad, "ware_type", "type_info", "title", "area_id"));
		// get downloads the uploaded video by its URL, and the body must be the bytes written
		// during recording.
		assertEquals("mp4 frames", get(ad.get("video_url")));
		// The preview frame is uploaded as a .jpg image_url.
		assertTrue(ad.get("image_url").endsWith(".jpg"));
	}

	@Test
	public void aHeldSaleIsPrefilledAndUpdated() throws Exception {
		// A held sale with chengse_id 2 and cost 300, on top of seed's defaults.
		seed("PushErShou/Sell.json", "chengse_id", "2", "cost", "300");
		// The form opens with the held ad's JSON from detail("1") and is prefilled from it.
		Activity f = form(NewErshouSellEditActivity.class, detail("1")).get();
		assertEquals("旧沙发|九成新|浙江省杭州市西湖区|300|周先生|13500000005", shown(f, R.id.newershou_sell_edit_title, R.id.newershou_sell_edit_chengse,
				R.id.newershou_sell_edit_quyu, R.id.newershou_sell_edit_jiage, R.id.newershou_sell_edit_lianxiren, R.id.newershou_sell_edit_phone));
		type(f, R.id.newershou_sell_edit_jiage, "250");
		confirm(f, R.id.newershou_sell_edit_check, R.id.newershou_sell_edit_button);
		// Only the price changes; id 1 on the single stored ad shows the held ad was updated
		// rather than duplicated.
		assertEquals("1|250|2|330106", fields(onlyAd(), "id", "cost", "chengse_id", "area_id"));
	}

	@Test
	public void aHeldVideoAdIsPrefilledAndUpdatedInItsOwnRegion() throws Exception {
		seed("PushErShou/SellVideo.json");
		// A different region is added to the static items_diqu before the form opens, yet the form
		// must show and post the held ad's own region.
		BaseActivity.items_diqu.addAll(Arrays.asList("320000", "320100", "320102", "江苏省南京市玄武区"));
		JSONObject held = new JSONObject(detail("1"));
		// The intent is built by hand: json is the held ad, child_id is its type, and imagePath is
		// its image_url.
		Intent text = new Intent(RuntimeEnvironment.getApplication(), NewVideoEditActivity.class).putExtra("json", held.toString())
				.putExtra("child_id", held.getString("type")).putExtra("path", "-").putExtra("imagePath", held.getString("image_url"));
		Activity f = Robolectric.buildActivity(NewVideoEditActivity.class, text).setup().get();
		assertEquals("旧沙发|浙江省杭州市西湖区", shown(f, R.id.newvideo_edit_title, R.id.newvideo_edit_quyu));
		type(f, R.id.newvideo_edit_title, "旧沙发低价");
		confirm(f, R.id.newvideo_edit_check, R.id.newvideo_edit_button);
		// Province 330000 and area 330106 come from the held ad, not from the 320000 codes added
		// above.
		assertEquals("1|旧沙发低价|330000|330106", fields(onlyAd(), "id", "title", "province_id", "area_id"));
	}

	@Test
	public void eachFormStopsAtItsFirstMissingFieldAndPostsNothing() {
		Activity sell = form(NewErshouSellEditActivity.class).get();
		type(sell, R.id.newershou_sell_edit_title, "自行车");
		type(sell, R.id.newershou_sell_edit_lianxiren, "王先生");
		type(sell, R.id.newershou_sell_edit_phone, "13800000001");
		refused(sell, R.id.newershou_sell_edit_check, R.id.newershou_sell_edit_button, "所在区域不能为空！");
		Activity buy = form(NewErshouBuyEditActivity.class).get();
		refused(buy, R.id.newershou_buy_edit_check, R.id.newershou_buy_edit_button, "我要买标题不能为空！");
		Activity promo = form(NewSellEditAdvertiseActivity.class).get();
		type(promo, R.id.newsell_edit_title, "八折");
		refused(promo, R.id.newsell_edit_check, R.id.newsell_edit_button, "联系人不能为空！");
	}

	// ---- helpers ----

	/** Holds an ad on the server, as a form posts it (ware_id 1 for the first). */
	private void seed(String path, String... more) throws Exception {
		// The defaults of a held ad, posted as device dev1.
		Map<String, String> ad = new HashMap<String, String>(Map.of("title", "旧沙发", "province_id", "330000", "city_id", "330100", "area_id", "330106",
				"contact_name", "周先生", "contact_tel", "13500000005", "device_id", "dev1"));
		// more is read in key/value pairs laid over the defaults, so it must hold an even number
		// of strings, or more[i + 1] throws.
		for (int i = 0; i < more.length; i += 2) ad.put(more[i], more[i + 1]);
		post(path, ad, null);
	}

	/** Agrees and taps the post button: the form toasts message, asks nothing and posts nothing. */
	private void refused(Activity f, int check, int button, String message) {
		((CheckBox) f.findViewById(check)).setChecked(true);
		f.findViewById(button).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(server.ads().isEmpty());
	}

	/** The screen from asked the host to start, kept as a controller to come back to it. */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
		// The started screen must be exactly screen; setup() takes it through resume, and the
		// controller is returned instead of the activity.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup();
	}

	private static String fields(Map<String, String> ad, String... keys) {
		List<String> out = new ArrayList<String>();
		// An absent key is joined as "null", while an empty stored value adds nothing between
		// separators, as in "|330106".
		for (String k : keys) out.add(ad.get(k));
		return String.join("|", out);
	}
}
