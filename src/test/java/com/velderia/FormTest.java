/*
 * Drives the ad forms as a user would, inside Robolectric. freshStatics resets the app's static
 * state before each test, and firstStart mounts storage and sets the imei preference before the
 * first screen opens. The other helpers open a form from its "json" extra, type into fields, and
 * work the list pickers, the region chain, the description screen, the date dialog and the photo
 * popup. They then post through the confirm dialog. Camera shots are stored by the form under
 * img_N preferences; keepShot records each path so the @After hook deletes the file. Subclasses
 * open a form, fill it, then publish or walk it, and may override published() to add checks after
 * every publish.
 */
package com.velderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.velderia.activity.AreaActivity;
import com.velderia.activity.BaseActivity;
import com.velderia.activity.CityActivity;
import com.velderia.activity.HomeTabHostAcitivity;
import com.velderia.activity.MiaoShuActivity;
import com.velderia.activity.MyApplication;
import com.velderia.activity.PhotoPicActivity;
import com.velderia.activity.ProvinceActivity;
import com.velderia.activity.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Base of the form tests: a fresh start, and the user's part on a form (fields, pickers, photos, publishing). */
public abstract class FormTest extends AppTest {
	/** The files the camera shots were saved to, deleted after the test */
	protected final List<String> saved = new ArrayList<String>();

	/** The app's statics as a newly started process has them */
	@Before
	public void freshStatics() {
		// Creating new activities does not reset these statics, so each test clears them here;
		// otherwise a pick or record left by one test would reach the next one's forms.
		MyApplication.myApp = null;
		BaseActivity.miaoshu = "";
		// The lists are cleared, not replaced, because the tests fill these same list objects
		// directly (roundTrip) and check them after publishing (published()).
		for (List<String> l : Arrays.asList(BaseActivity.items_diqu, BaseActivity.items_xinzi, BaseActivity.items_xueli,
				BaseActivity.items_jingyan, BaseActivity.items_xinjiu, BaseActivity.items_sheshi))
			l.clear();
		AreaActivity.records.clear();
		PhotoPicActivity.index = -1;
		BaseActivity.PHOTO_STATE = 0;
	}

	@After
	public void dropPhotos() {
		// Deletes every path keepShot recorded; File.delete returns false rather than throwing for
		// a missing path, so a "-" recorded when the form stored no photo does no harm.
		for (String p : saved)
			new File(p).delete();
	}

	/** The first start on a device with that imei and storage: the first tab opens after a fix at lat/lon */
	protected static void firstStart(String imei, double lat, double lon) {
		// Storage must read as mounted before the first activity starts so the form can save
		// camera shots; the imei is set before openNearby, and the posted ads later carry it as
		// device_id.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs().edit().putString("imei", imei).commit();
		openNearby(lat, lon);
	}

	/** The form opened with that "json" extra: an ad's detail, or "0" for a new ad */
	protected static <T extends Activity> ActivityController<T> form(Class<T> cls, String json) {
		// setup() runs create, start, postCreate, resume and visible, so the form has read its
		// json extra and built its views before the controller is returned.
		return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("json", json)).setup();
	}

	/** The form for a new ad */
	protected static <T extends Activity> ActivityController<T> form(Class<T> cls) {
		// "0" is the extra for a new ad, as opposed to the JSON of an existing ad's detail.
		return form(cls, "0");
	}

	/** Types into the fields: id, text pairs */
	protected static void type(Activity a, Object... idText) {
		// Reads the varargs in pairs: idText[i] is a view id and idText[i+1] its text. An odd
		// length throws ArrayIndexOutOfBoundsException at the last id, and a view that is not an
		// EditText throws ClassCastException.
		for (int i = 0; i < idText.length; i += 2)
			((EditText) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
	}

	/** The texts of the fields, joined by "|" */
	protected static String shown(Activity a, int... ids) {
		List<String> l = new ArrayList<String>();
		for (int id : ids)
			l.add(((EditText) a.findViewById(id)).getText().toString());
		// Keeps the order of ids, so a whole form compares in one assertion; fields holding "a",
		// "" and "b" give "a||b".
		return String.join("|", l);
	}

	/** Back on the form from a screen it opened */
	protected static void back(ActivityController<?> c) {
		// Replays the lifecycle an activity goes through when a screen it started finishes, so
		// whatever the form does on restart and resume runs as it would on a device, such as
		// showing a pick handed back in the static lists.
		c.pause().stop().restart().resume();
	}

	/** Taps a row of a list picker once its rows are there */
	protected static void choose(Activity picker, int row) {
		ListView lv = (ListView) picker.findViewById(R.id.listview_list);
		// The rows may be filled later, so the tap waits until the list holds more than row items;
		// row is passed as both position and id.
		idleUntil(() -> lv.getCount() > row);
		lv.performItemClick(null, row, row);
	}

	/** Picks a row of the list picker the field opens */
	protected static void pick(ActivityController<?> c, int field, Class<? extends Activity> picker, int row) {
		c.get().findViewById(field).performClick();
		// follow yields the picker the form just started; after the row is tapped, only the form
		// is resumed.
		choose(follow(c.get(), picker), row);
		back(c);
	}

	/** 浙江省 → 杭州市 → 西湖区 */
	protected static void region(ActivityController<?> c, int field) {
		// Takes row 0 of the province list, row 0 of the city list and row 1 of the area list;
		// each list is opened from the one before, and only the form is resumed at the end.
		c.get().findViewById(field).performClick();
		ProvinceActivity p = follow(c.get(), ProvinceActivity.class);
		choose(p, 0);
		CityActivity city = follow(p, CityActivity.class);
		choose(city, 0);
		choose(follow(city, AreaActivity.class), 1);
		back(c);
	}

	/** Writes the text on the description screen the field opens and confirms it */
	protected static void describe(ActivityController<?> c, int field, String text) {
		c.get().findViewById(field).performClick();
		MiaoShuActivity m = follow(c.get(), MiaoShuActivity.class);
		type(m, R.id.miaoshu_miaoshu, text);
		m.findViewById(R.id.miaoshu_com).performClick();
		back(c);
	}

	/** Turns the wheels of the date dialog the field opens and confirms it */
	protected static void date(Activity f, int field, int y, int m, int d) {
		f.findViewById(field).performClick();
		// The click must have opened a dialog, since the latest one is taken; the wheels take raw
		// values, with the month counting from 1.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.year)).setValue(y);
		((NumberPicker) dialog.findViewById(R.id.month)).setValue(m);
		((NumberPicker) dialog.findViewById(R.id.day)).setValue(d);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	/** Taps the view at id, then a button of the popup it opens; returns what the form asked a result for */
	protected static IntentForResult popup(Activity f, int id, int button) {
		f.findViewById(id).performClick();
		// The popup is found as the application's latest PopupWindow, so the view at id must open
		// one; the button is looked up in its content view.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		// Returns null if the tap started no activity for a result.
		return shadowOf(f).getNextStartedActivityForResult();
	}

	/** Takes a w×h photo with the camera from the popup that the view at id opens */
	protected void shoot(Activity f, int id, int w, int h) {
		IntentForResult asked = popup(f, id, R.id.cameraButton);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		// Request code 1 is the camera request; the bitmap goes back as the "data" extra of a
		// RESULT_OK reply to the intent the form sent.
		assertEquals(1, asked.requestCode);
		shadowOf(f).receiveResult(asked.intent, Activity.RESULT_OK, camera(w, h));
		keepShot();
	}

	/** Two camera photos, a portrait and a landscape one, from the add panel and then the "+" */
	protected void photos(Activity f, int addPanel, int plus) {
		// 120×160 gives a portrait shot and 160×120 a landscape one; the first goes through the
		// add panel, the second through the "+" view.
		shoot(f, addPanel, 120, 160);
		shoot(f, plus, 160, 120);
	}

	/** Hands the form a w×h camera photo straight (onActivityResult, request 1) */
	protected void shot(Activity f, int w, int h) {
		// Skips the popup and the intent checks, and calls onActivityResult directly with request
		// 1.
		shadowOf(f).callOnActivityResult(1, Activity.RESULT_OK, camera(w, h));
		keepShot();
	}

	/** Hands the form a camera reply whose extras hold no photo: the form keeps no photo */
	protected static void noPhoto(Activity f) {
		// An empty extras bundle has no "data" bitmap, so img_size, the count of stored photos,
		// must still be absent or 0.
		shadowOf(f).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtras(new Bundle()));
		assertEquals(0, prefs().getInt("img_size", 0));
	}

	/** The camera's reply: the photo in "data" */
	private static Intent camera(int w, int h) {
		// A blank ARGB_8888 bitmap; only its size differs between shots.
		return new Intent().putExtra("data", Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
	}

	/** The form saved the last photo as img_(img_size - 1); the file goes after the test */
	private void keepShot() {
		// With img_size n, the newest path is under img_(n-1); after the second shot, img_size is
		// 2 and img_1 is recorded. With no photo stored, this reads img_-1 and records "-".
		saved.add(prefs().getString("img_" + (prefs().getInt("img_size", 0) - 1), "-"));
	}

	/** Agrees, taps the post button and confirms; returns once the reply is handled and the progress hidden */
	protected static void confirm(Activity f, int check, int button) {
		((CheckBox) f.findViewById(check)).setChecked(true);
		f.findViewById(button).performClick();
		// The dialog's left button confirms the post; walk uses the right one to cancel.
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		idle(0);
		// Returns only after the loading layout leaves VISIBLE, that is, after the server's reply
		// is handled, whether the post was accepted or refused.
		idleUntil(() -> f.findViewById(R.id.loading_layout).getVisibility() != View.VISIBLE);
	}

	/** Agrees, publishes and confirms; the form then posts, drops its photos and returns to the home tabs */
	protected void publish(Activity f, int check, int button) {
		confirm(f, check, button);
		// A successful publish starts the home tabs, finishes the form, and removes both img_size
		// and img_0 from the preferences.
		assertEquals(HomeTabHostAcitivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
		assertTrue(f.isFinishing());
		assertFalse(prefs().contains("img_size") || prefs().contains("img_0"));
		published();
	}

	/** What else holds after each publish, for a test class to check */
	protected void published() {
	}

	/**
	 * Publishes unagreed, then agreed, filling one field after each expected message; the last
	 * step opens the confirm dialog, whose cancel posts nothing.
	 */
	protected static void walk(Activity f, int check, int button, Object... steps) {
		f.findViewById(button).performClick();
		// The first tap is made before the box is checked, so the agreement message must come
		// before any field check.
		assertEquals("请仔细阅读协议，是否同意？", ShadowToast.getTextOfLatestToast());
		((CheckBox) f.findViewById(check)).setChecked(true);
		// steps are triples: the expected toast, a field id and the text to type into it. Each tap
		// must stop at the next check without opening the confirm dialog.
		for (int i = 0; i < steps.length; i += 3) {
			f.findViewById(button).performClick();
			assertEquals(steps[i], ShadowToast.getTextOfLatestToast());
			assertNull(ShadowDialog.getLatestDialog());
			type(f, steps[i + 1], steps[i + 2]);
		}
		// With every step typed, the tap passes all checks and opens the confirm dialog. Its right
		// button cancels, so the form stays open, and ShadowDialog.reset clears the latest dialog
		// so the next walk's assertNull holds.
		f.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.right_button).performClick();
		idle(0);
		assertFalse(f.isFinishing());
		ShadowDialog.reset();
	}

	/** The body at url */
	protected static String get(String url) throws Exception {
		// try-with-resources closes the stream even when reading fails; the body is decoded as
		// UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The data of Ware/GetInfo.json for the ad, as the detail screen (WXEntryActivity.ReEdit) hands it to the edit forms */
	protected String detail(String id) throws Exception {
		// Only the "data" object is passed on, serialised again, to become the form's json extra.
		return new JSONObject(get(server.baseUrl() + "Ware/GetInfo.json?id=" + id)).getJSONObject("data").toString();
	}

	/** The single ad the server holds */
	protected Map<String, String> onlyAd() {
		// Fails when the server holds no ad or more than one.
		assertEquals(1, server.ads().size());
		return server.ads().get(0);
	}

	/** The single ad the server holds: of that type, with two photos and the given key=value fields */
	protected Map<String, String> onlyAd(String wareType, String... kvs) {
		Map<String, String> ad = onlyAd();
		assertEquals(wareType, ad.get("ware_type"));
		// simage_urls is comma-separated, so two stored photos give two parts.
		assertEquals(2, ad.get("simage_urls").split(",").length);
		// Each key=value is compared as a whole string, so a failure names its key: "pay_id=3"
		// against an ad holding 4 reports pay_id=3 against pay_id=4, and a key the ad lacks shows
		// as key=null.
		for (String kv : kvs)
			assertEquals(kv, kv.split("=")[0] + "=" + ad.get(kv.split("=")[0]));
		return ad;
	}
}
