/*
 * Exercises the parts shared by the photo forms through NewServiceEditActivity: camera and album
 * photos, photo deletion, the description page, the province/city/area pickers and the agreement
 * page. Each test opens a fresh form with parents_id servise and child_id tigong, starts
 * sub-screens from the intents the form recorded, and brings the form back with back(ctl) before
 * checking its state. Photos are kept in the "kgg" prefs as img_size plus img_0, img_1 and so on,
 * holding file paths; after each test the files for the first three slots are deleted. The region
 * pickers store their choice in the static BaseActivity.items_diqu and cache the province list in
 * prefs.
 */
package com.velderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velderia.activity.AgreementActivity;
import com.velderia.activity.AreaActivity;
import com.velderia.activity.BaseActivity;
import com.velderia.activity.CityActivity;
import com.velderia.activity.ImageGridActivity;
import com.velderia.activity.MiaoShuActivity;
import com.velderia.activity.NewServiceEditActivity;
import com.velderia.activity.PhotoActivity;
import com.velderia.activity.PhotoPicActivity;
import com.velderia.activity.ProvinceActivity;
import com.velderia.activity.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/** The parts every photo form shares, through one of them (the service form). */
public class FormPartsTest extends FormTest {
	/**
	 * The controller is kept so tests can bring the form back after a sub-screen closes.
	 */
	private ActivityController<NewServiceEditActivity> ctl;
	private NewServiceEditActivity form;

	@Before
	public void openForm() {
		ctl = Robolectric.buildActivity(NewServiceEditActivity.class, new Intent()
				.putExtra("parents_id", "servise").putExtra("child_id", "tigong").putExtra("json", "0")).setup();
		form = ctl.get();
	}

	@After
	public void removeSavedPhotos() {
		// An absent key maps to "-", a path that does not exist, so delete does nothing for empty
		// slots.
		for (int i = 0; i < 3; i++) new File(prefs().getString("img_" + i, "-")).delete();
	}

	@Test
	public void aCameraShotBecomesTheFirstPhoto() {
		// The shot is saved to external storage under /sdcard/kgg/, so the storage is marked
		// mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentForResult camera = popup(form, R.id.newservice_edit_addimg, R.id.cameraButton);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera request uses code 1, and the reply below answers it with a Bitmap in "data".
		assertEquals(1, camera.requestCode);
		Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// receiveResult matches the pending request by its intent and delivers RESULT_OK to the
		// form.
		shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		assertEquals(1, prefs().getInt("img_size", 0));
		assertTrue(prefs().getString("img_0", "-").startsWith("/sdcard/kgg/"));
		assertTrue(new File(prefs().getString("img_0", "-")).length() > 0);
		// assertSame requires the thumbnail to show the very Bitmap from the reply.
		assertSame(shot, ((BitmapDrawable) thumb(R.id.newservice_edit_addimglit1).getDrawable()).getBitmap());
	}

	@Test
	public void anAlbumPickBecomesTheFirstPhoto() throws Exception {
		ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
		// Each row is inserted under DCIM/, and a real PNG is written at the row's DATA path so
		// the album screens can read it.
		for (String name : new String[] { "a.png", "b.png" }) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
			Cursor c = media.query(media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			c.moveToFirst();
			image(new File(c.getString(0)));
			c.close();
		}
		popup(form, R.id.newservice_edit_addimg, R.id.photoButton);
		PhotoActivity albums = follow(form, PhotoActivity.class);
		GridView buckets = (GridView) albums.findViewById(R.id.gridview);
		// The first bucket shows its name, DCIM, and its image count, 2.
		assertEquals(Arrays.asList("DCIM", "2"), texts(buckets.getChildAt(0)));
		buckets.performItemClick(buckets.getChildAt(0), 0, 0);
		// Choosing a bucket closes the album list and opens that bucket's grid.
		assertTrue(albums.isFinishing());
		ImageGridActivity grid = follow(albums, ImageGridActivity.class);
		((GridView) grid.findViewById(R.id.gridview)).getChildAt(1).performClick();
		Button done = (Button) grid.findViewById(R.id.bt);
		assertEquals("完成(1)", done.getText().toString());
		done.performClick();
		assertTrue(grid.isFinishing());
		// After the grid finishes, the pick is stored in prefs as img_0.
		back(ctl);
		assertEquals(1, prefs().getInt("img_size", 0));
		assertTrue(new File(prefs().getString("img_0", "-")).length() > 0);
		assertNotNull(thumb(R.id.newservice_edit_addimglit1).getDrawable());
	}

	@Test
	public void aDeletedPhotoLeavesTheFormAndTheNextMovesUp() throws Exception {
		String second = image(new File(tmp.getRoot(), "b.png"));
		// Two photos are written straight into prefs as slots 0 and 1 with size 2.
		prefs().edit().putString("img_0", image(new File(tmp.getRoot(), "a.png"))).putString("img_1", second).putInt("img_size", 2).commit();
		BaseActivity.PHOTO_STATE = 20;
		back(ctl);
		assertEquals(View.VISIBLE, thumb(R.id.newservice_edit_addimglit2).getVisibility());
		// Tapping the first thumbnail opens it in PhotoPicActivity, and deleting it closes that
		// screen.
		thumb(R.id.newservice_edit_addimglit1).performClick();
		PhotoPicActivity pic = follow(form, PhotoPicActivity.class);
		assertNotNull(((ImageView) pic.findViewById(R.id.image)).getDrawable());
		pic.findViewById(R.id.photo_bt_del).performClick();
		assertTrue(pic.isFinishing());
		back(ctl);
		// After deleting slot 0, the old img_1 path moves to img_0, the size drops from 2 to 1,
		// and the second thumbnail hides.
		assertEquals(1, prefs().getInt("img_size", 0));
		assertEquals(second, prefs().getString("img_0", "-"));
		assertEquals(View.GONE, thumb(R.id.newservice_edit_addimglit2).getVisibility());
		// the last one gone, the form shows its empty add panel again
		thumb(R.id.newservice_edit_addimglit1).performClick();
		follow(form, PhotoPicActivity.class).findViewById(R.id.photo_bt_del).performClick();
		back(ctl);
		assertEquals(View.VISIBLE, form.findViewById(R.id.newservice_edit_addimg).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.newservice_edit_addimglit).getVisibility());
	}

	@Test
	public void aDescriptionComesBackOnlyWhenConfirmed() {
		EditText field = (EditText) form.findViewById(R.id.newservice_edit_miaoshu);
		field.performClick();
		MiaoShuActivity page = follow(form, MiaoShuActivity.class);
		// For a service form the description page is titled 服务内容, and confirming with miaoshu_com
		// copies its text into the field.
		assertEquals("服务内容", ((TextView) page.findViewById(R.id.miaoshu_title)).getText().toString());
		((EditText) page.findViewById(R.id.miaoshu_miaoshu)).setText("上门维修家电");
		page.findViewById(R.id.miaoshu_com).performClick();
		back(ctl);
		assertEquals("上门维修家电", field.getText().toString());
		field.performClick();
		page = follow(form, MiaoShuActivity.class);
		// Reopening shows the field's current text, so the page is prefilled from it.
		assertEquals("上门维修家电", ((EditText) page.findViewById(R.id.miaoshu_miaoshu)).getText().toString());
		((EditText) page.findViewById(R.id.miaoshu_miaoshu)).setText("不要了");
		// Leaving with miaoshu_back drops the edit, and the field keeps the confirmed text.
		page.findViewById(R.id.miaoshu_back).performClick();
		back(ctl);
		assertEquals("上门维修家电", field.getText().toString());
	}

	@Test
	public void aRegionPickedProvinceCityAreaComesBack() {
		form.findViewById(R.id.newservice_edit_quyu).performClick();
		ProvinceActivity province = follow(form, ProvinceActivity.class);
		ListView provinces = (ListView) province.findViewById(R.id.listview_list);
		// Three provinces come from the server, and the list is also cached in prefs under diqu.
		idleUntil(() -> provinces.getCount() == 3);
		assertTrue(prefs().getString("diqu", "-").contains("江苏省"));
		// pick returns the picker, from which follow takes the next screen it started.
		CityActivity city = follow(pick(province, "江苏省"), CityActivity.class);
		AreaActivity area = follow(pick(city, "苏州市"), AreaActivity.class);
		// The area page is titled with the province and city names joined.
		assertEquals("江苏省苏州市", ((TextView) area.findViewById(R.id.listview_list_title)).getText().toString());
		pick(area, "吴中区");
		// One pick on the area screen finishes all three pickers.
		assertTrue(province.isFinishing() && city.isFinishing() && area.isFinishing());
		// items_diqu holds the province, city and area codes, then the joined name.
		assertEquals(Arrays.asList("320000", "320500", "320506", "江苏省苏州市吴中区"), BaseActivity.items_diqu);
		back(ctl);
		assertEquals("江苏省苏州市吴中区", ((EditText) form.findViewById(R.id.newservice_edit_quyu)).getText().toString());
		// the next time the provinces come from the cache, without the server
		BaseActivity.Urlstr = "http://127.0.0.1:1/";
		ListView cached = (ListView) Robolectric.buildActivity(ProvinceActivity.class).setup().get().findViewById(R.id.listview_list);
		assertEquals(3, cached.getCount());
	}

	@Test
	public void regionScreensLeftWithBackOrByAPickAreNotKept() {
		form.findViewById(R.id.newservice_edit_quyu).performClick();
		// host keeps each controller so every picker can be destroyed at the end.
		ActivityController<ProvinceActivity> province = host(form, ProvinceActivity.class);
		ListView provinces = (ListView) province.get().findViewById(R.id.listview_list);
		idleUntil(() -> provinces.getCount() == 3);
		ActivityController<CityActivity> city = host(pick(province.get(), "江苏省"), CityActivity.class);
		ActivityController<AreaActivity> area = host(pick(city.get(), "苏州市"), AreaActivity.class);
		// Back finishes the area screen, which is then destroyed before a fresh one is opened from
		// the city list.
		area.get().onBackPressed();
		assertTrue(area.get().isFinishing());
		area.pause().stop().destroy();
		area = host(pick(city.get(), "苏州市"), AreaActivity.class);
		pick(area.get(), "吴中区");
		// The screens are destroyed area first, then city, then province.
		for (ActivityController<?> c : Arrays.asList(area, city, province)) c.pause().stop().destroy();
		// The static AreaActivity.records must be empty once every picker is destroyed, whether it
		// was left by back or by a pick.
		assertTrue(AreaActivity.records.isEmpty());
	}

	@Test
	public void theAgreementPageLoadsTheCachedUrl() {
		// Opening the nearby tab caches the base data in prefs, including xieyi_url.
		openNearby(30.27, 120.15);
		form.findViewById(R.id.newservice_edit_checktitle).performClick();
		AgreementActivity page = follow(form, AgreementActivity.class);
		String url = prefs().getString("xieyi_url", "-");
		// The cached URL must point at the local server.
		assertTrue(url.startsWith("http://127.0.0.1:"));
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.agreement_webview)).getLastLoadedUrl());
	}

	private ImageView thumb(int id) {
		return (ImageView) form.findViewById(id);
	}

	private static String image(File f) throws Exception {
		f.getParentFile().mkdirs();
		// A blank 60×40 RGB PNG, enough for the image loaders to decode.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.getPath();
	}

	/** Starts the screen that from asked for, as the host does, keeping its lifecycle. */
	private static <T extends Activity> ActivityController<T> host(Activity from, Class<T> type) {
		// Unlike follow, the class is not checked and the controller is returned.
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
	}

	/** Taps the row with that title in a picker's list. */
	private static <T extends Activity> T pick(T picker, String title) {
		ListView list = (ListView) picker.findViewById(R.id.listview_list);
		// Only laid-out children are searched, so the row must be visible; every matching row is
		// clicked, with both position and id set to i.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(title)) list.performItemClick(list.getChildAt(i), i, i);
		}
		return picker;
	}
}
