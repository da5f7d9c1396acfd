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
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.velderia.activity.AreaActivity;
import com.velderia.activity.BaseActivity;
import com.velderia.activity.CityActivity;
import com.velderia.activity.HomeTabHostAcitivity;
import com.velderia.activity.JobYearActivity;
import com.velderia.activity.MiaoShuActivity;
import com.velderia.activity.MyApplication;
import com.velderia.activity.NewEventEditActivity;
import com.velderia.activity.NewEventFindEditActivity;
import com.velderia.activity.NewJobEditActivity;
import com.velderia.activity.NewJobFindEditActivity;
import com.velderia.activity.PhotoPicActivity;
import com.velderia.activity.ProvinceActivity;
import com.velderia.activity.R;
import com.velderia.activity.XinZiActivity;
import com.velderia.activity.XueLiActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class JobEventFormsTest extends AppTest {
	private final List<String> saved = new ArrayList<String>();

	@Before
	public void firstStart() {
		MyApplication.myApp = null;
		BaseActivity.miaoshu = "";
		for (List<String> l : Arrays.asList(BaseActivity.items_diqu, BaseActivity.items_xinzi, BaseActivity.items_xueli, BaseActivity.items_jingyan))
			l.clear();
		PhotoPicActivity.index = -1;
		BaseActivity.PHOTO_STATE = 0;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs().edit().putString("imei", "dev-8").commit();
		openNearby(30.0, 120.0);
	}

	@After
	public void dropPhotos() {
		for (String p : saved)
			new File(p).delete();
	}

	@Test
	public void aJobOfferIsPostedWithPhotosThenEditedFromItsDetail() throws Exception {
		ActivityController<NewJobEditActivity> c = form(NewJobEditActivity.class, "0");
		type(c.get(), R.id.newjob_edit_job_title, "招聘厨师", R.id.newjob_edit_job_name, "厨师", R.id.newjob_edit_job_dizhi, "文三路1号",
				R.id.newjob_edit_job_youxiang, "hr@kgg.cn", R.id.newjob_edit_job_lianxiren, "王经理", R.id.newjob_edit_job_phone, "13800001111");
		pick(c, R.id.newjob_edit_job_xinzi, XinZiActivity.class, 2);
		pick(c, R.id.newjob_edit_job_xueli, XueLiActivity.class, 3);
		region(c, R.id.newjob_edit_job_quyu);
		describe(c, R.id.newjob_edit_job_miaoshu, "会做川菜");
		photos(c.get(), R.id.newjob_edit_job_addimg, R.id.newjob_edit_job_addimg_);
		int ok = R.id.newjob_edit_job_check, go = R.id.newjob_edit_job_button;
		NewJobEditActivity edit = reopen(c, ok, go, "Job", new int[] {R.id.newjob_edit_job_title, R.id.newjob_edit_job_name,
				R.id.newjob_edit_job_xinzi, R.id.newjob_edit_job_quyu, R.id.newjob_edit_job_dizhi, R.id.newjob_edit_job_xueli,
				R.id.newjob_edit_job_youxiang, R.id.newjob_edit_job_miaoshu, R.id.newjob_edit_job_lianxiren, R.id.newjob_edit_job_phone},
				"title=招聘厨师", "job_title=厨师", "pay_id=3", "education_id=4", "province_id=330000", "city_id=330100", "area_id=330106",
				"address_info=文三路1号", "email=hr@kgg.cn", "account_info=会做川菜", "contact_name=王经理", "contact_tel=13800001111",
				"device_id=dev-8", "lat=30.0", "lon=120.0");
		type(edit, R.id.newjob_edit_job_title, "招聘面点师");
		publish(edit, ok, go);
		onlyAd("Job", "title=招聘面点师", "pay_id=3", "education_id=4", "area_id=330106", "email=hr@kgg.cn");
	}

	@Test
	public void aJobSearchIsPostedWithPhotosThenEditedFromItsDetail() throws Exception {
		ActivityController<NewJobFindEditActivity> c = form(NewJobFindEditActivity.class, "0");
		type(c.get(), R.id.newfindjob_edit_job_title, "求职司机", R.id.newfindjob_edit_job_name, "司机",
				R.id.newfindjob_edit_job_lianxiren, "李师傅", R.id.newfindjob_edit_job_phone, "13900002222");
		pick(c, R.id.newfindjob_edit_job_xinzi, XinZiActivity.class, 3);
		pick(c, R.id.newfindjob_edit_job_xueli, XueLiActivity.class, 2);
		pick(c, R.id.newfindjob_edit_job_jingyan, JobYearActivity.class, 4);
		region(c, R.id.newfindjob_edit_job_quyu);
		describe(c, R.id.newfindjob_edit_job_miaoshu, "驾龄十年");
		photos(c.get(), R.id.newfindjob_edit_job_addimg, R.id.newfindjob_edit_job_addimg_);
		int ok = R.id.newfindjob_edit_job_check, go = R.id.newfindjob_edit_job_button;
		NewJobFindEditActivity edit = reopen(c, ok, go, "Apply", new int[] {R.id.newfindjob_edit_job_title, R.id.newfindjob_edit_job_name,
				R.id.newfindjob_edit_job_xinzi, R.id.newfindjob_edit_job_quyu, R.id.newfindjob_edit_job_xueli, R.id.newfindjob_edit_job_jingyan,
				R.id.newfindjob_edit_job_miaoshu, R.id.newfindjob_edit_job_lianxiren, R.id.newfindjob_edit_job_phone},
				"title=求职司机", "job_title=司机", "pay_id=4", "education_id=3", "year_id=5", "province_id=330000", "city_id=330100",
				"area_id=330106", "account_info=驾龄十年", "contact_name=李师傅", "contact_tel=13900002222", "device_id=dev-8");
		type(edit, R.id.newfindjob_edit_job_name, "货车司机");
		publish(edit, ok, go);
		onlyAd("Apply", "title=求职司机", "job_title=货车司机", "pay_id=4", "year_id=5", "area_id=330106");
	}

	@Test
	public void anEventIsPostedWithPhotosAndFeeThenEditedKeepingTheFee() throws Exception {
		ActivityController<NewEventEditActivity> c = form(NewEventEditActivity.class, "0");
		type(c.get(), R.id.newevent_edit_title, "周末徒步", R.id.newevent_edit_lianxiren, "赵领队", R.id.newevent_edit_phone, "13700003333");
		date(c.get(), R.id.newevent_edit_time, 2027, 3, 9);
		c.get().findViewById(R.id.newevent_edit_feiyong).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.buyvip_nianfei).performClick();
		describe(c, R.id.newevent_edit_miaoshu, "西湖群山");
		photos(c.get(), R.id.newevent_edit_addimg, R.id.newevent_edit_addimg_);
		int ok = R.id.newevent_edit_check, go = R.id.newevent_edit_button;
		NewEventEditActivity edit = reopen(c, ok, go, "SetEvent", new int[] {R.id.newevent_edit_title, R.id.newevent_edit_time,
				R.id.newevent_edit_feiyong, R.id.newevent_edit_miaoshu, R.id.newevent_edit_lianxiren, R.id.newevent_edit_phone},
				"title=周末徒步", "event_time=2027-03-09", "is_pay=2", "account_info=西湖群山", "contact_name=赵领队",
				"contact_tel=13700003333", "device_id=dev-8");
		type(edit, R.id.newevent_edit_title, "周日徒步");
		publish(edit, ok, go);
		onlyAd("SetEvent", "title=周日徒步", "event_time=2027-03-09", "is_pay=2");
	}

	@Test
	public void anEventSearchIsPostedWithCameraPhotosThenEditedFromItsDetail() throws Exception {
		ActivityController<NewEventFindEditActivity> c = form(NewEventFindEditActivity.class, "0");
		type(c.get(), R.id.newevent_find_edit_title, "找羽毛球搭子", R.id.newevent_find_edit_lianxiren, "孙", R.id.newevent_find_edit_phone, "13600004444");
		date(c.get(), R.id.newevent_find_edit_time, 2027, 12, 31);
		photos(c.get(), R.id.newevent_find_edit_addimg, R.id.newevent_find_edit_addimg_);
		int ok = R.id.newevent_find_edit_check, go = R.id.newevent_find_edit_button;
		NewEventFindEditActivity edit = reopen(c, ok, go, "GetEvent", new int[] {R.id.newevent_find_edit_title, R.id.newevent_find_edit_time,
				R.id.newevent_find_edit_lianxiren, R.id.newevent_find_edit_phone},
				"title=找羽毛球搭子", "event_time=2027-12-31", "contact_name=孙", "contact_tel=13600004444", "device_id=dev-8");
		type(edit, R.id.newevent_find_edit_phone, "13600005555");
		publish(edit, ok, go);
		onlyAd("GetEvent", "title=找羽毛球搭子", "contact_tel=13600005555");
	}

	@Test
	public void eachCheckStopsThePostInTurnWithItsMessageAndCancelPostsNothing() {
		walk(form(NewJobEditActivity.class, "0").get(), R.id.newjob_edit_job_check, R.id.newjob_edit_job_button,
				"招聘标题不能为空！", R.id.newjob_edit_job_title, "招聘",
				"职位名称不能为空！", R.id.newjob_edit_job_name, "厨师",
				"所在区域不能为空！", R.id.newjob_edit_job_quyu, "浙江省杭州市西湖区",
				"联系人不能为空！", R.id.newjob_edit_job_lianxiren, "王",
				"联系电话不能为空！", R.id.newjob_edit_job_phone, "12345",
				"联系电话格式不正确！", R.id.newjob_edit_job_youxiang, "hr@kgg",
				// with an email only the email's form is checked
				"联系邮箱格式不正确！", R.id.newjob_edit_job_youxiang, "hr@kgg.cn");
		walk(form(NewJobFindEditActivity.class, "0").get(), R.id.newfindjob_edit_job_check, R.id.newfindjob_edit_job_button,
				"招聘标题不能为空！", R.id.newfindjob_edit_job_title, "求职",
				"职位名称不能为空！", R.id.newfindjob_edit_job_name, "司机",
				"所在区域不能为空！", R.id.newfindjob_edit_job_quyu, "浙江省杭州市西湖区",
				"联系人不能为空！", R.id.newfindjob_edit_job_lianxiren, "李",
				"联系电话不能为空！", R.id.newfindjob_edit_job_phone, "23900002222",
				"联系电话格式不正确！", R.id.newfindjob_edit_job_phone, "13900002222");
		walk(form(NewEventEditActivity.class, "0").get(), R.id.newevent_edit_check, R.id.newevent_edit_button,
				"活动标题不能为空！", R.id.newevent_edit_title, "徒步",
				"联系人不能为空！", R.id.newevent_edit_lianxiren, "赵",
				"联系电话不能为空！", R.id.newevent_edit_phone, "1370000333",
				"联系电话格式不正确！", R.id.newevent_edit_phone, "13700003333");
		walk(form(NewEventFindEditActivity.class, "0").get(), R.id.newevent_find_edit_check, R.id.newevent_find_edit_button,
				"活动标题不能为空！", R.id.newevent_find_edit_title, "找球友",
				"联系人不能为空！", R.id.newevent_find_edit_lianxiren, "孙",
				"联系电话不能为空！", R.id.newevent_find_edit_phone, "136000044445",
				"联系电话格式不正确！", R.id.newevent_find_edit_phone, "13600004444");
		assertTrue(server.ads().isEmpty());
	}

	@Test
	public void anEditLeftWithBackLeavesNoCodesForTheNextEdit() throws Exception {
		String[] other = {"title=后开的", "job_title=司机", "pay_id=5", "education_id=5", "year_id=5", "province_id=320000", "city_id=320500", "area_id=320508"};
		for (String path : new String[] {"PushJob/SetJob.json", "PushRentingHouse/SetApply.json"}) {
			post(path, fields("title=先开的", "job_title=厨师", "pay_id=2", "education_id=2", "year_id=2", "province_id=330000", "city_id=330100", "area_id=330102"), null);
			post(path, fields(other), null);
		}
		List<Map<String, String>> ads = server.ads();
		NewJobEditActivity a = form(NewJobEditActivity.class, detail(ads.get(0))).get();
		a.findViewById(R.id.newjob_edit_job_back).performClick();
		publish(form(NewJobEditActivity.class, detail(ads.get(1))).get(), R.id.newjob_edit_job_check, R.id.newjob_edit_job_button);
		NewJobFindEditActivity b = form(NewJobFindEditActivity.class, detail(ads.get(2))).get();
		b.findViewById(R.id.newfindjob_edit_back).performClick();
		publish(form(NewJobFindEditActivity.class, detail(ads.get(3))).get(), R.id.newfindjob_edit_job_check, R.id.newfindjob_edit_job_button);
		for (int i : new int[] {1, 3})
			for (String kv : other)
				assertEquals(kv, kv.split("=")[0] + "=" + server.ads().get(i).get(kv.split("=")[0]));
	}

	@Test
	public void aRefusedPostShowsTheServersMessageAndKeepsTheForm() throws Exception {
		post("PushEvent/GetEvent.json", fields("title=找球友", "contact_tel=13600004444", "device_id=dev-8"), null);
		Map<String, String> ad = server.ads().get(0);
		NewEventFindEditActivity f = form(NewEventFindEditActivity.class, detail(ad)).get();
		post("Ware/DelWare.json?id=" + ad.get("id"), null, null);
		((CheckBox) f.findViewById(R.id.newevent_find_edit_check)).setChecked(true);
		f.findViewById(R.id.newevent_find_edit_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		idle(0);
		assertEquals("广告不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());
		assertTrue(server.ads().isEmpty());
	}

	@Test
	public void theDatePickerOpensOnTheFieldsDateOrTodayWhenItIsNoDate() {
		NewEventFindEditActivity f = form(NewEventFindEditActivity.class, "0").get();
		Calendar today = Calendar.getInstance();
		assertEquals(Arrays.asList(2028, 2, 9), wheels(f, "2028-2-9"));
		assertEquals(Arrays.asList(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE)), wheels(f, "2028-02-30"));
	}

	// ---- helpers ----

	private <T extends Activity> ActivityController<T> form(Class<T> cls, String json) {
		return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("json", json)).setup();
	}

	/** The data of Ware/GetInfo.json for the ad, as WXEntryActivity.ReEdit hands it to the form */
	private String detail(Map<String, String> ad) throws Exception {
		try (InputStream in = new URL(server.baseUrl() + "Ware/GetInfo.json?id=" + ad.get("id")).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data").toString();
		}
	}

	private static Map<String, String> fields(String... kvs) {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : kvs)
			m.put(kv.split("=")[0], kv.split("=")[1]);
		m.putIfAbsent("contact_name", "周");
		m.putIfAbsent("contact_tel", "13800001111");
		m.putIfAbsent("device_id", "dev-8");
		return m;
	}

	/** The single ad the server holds: of that type, with two photos and the given key=value fields */
	private Map<String, String> onlyAd(String wareType, String... kvs) {
		assertEquals(1, server.ads().size());
		Map<String, String> ad = server.ads().get(0);
		assertEquals(wareType, ad.get("ware_type"));
		assertEquals(2, ad.get("simage_urls").split(",").length);
		for (String kv : kvs)
			assertEquals(kv, kv.split("=")[0] + "=" + ad.get(kv.split("=")[0]));
		return ad;
	}

	/** Publishes the filled form, checks the ad the server then holds, and opens the form from its detail: it shows the same */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T reopen(ActivityController<T> c, int check, int button, String wareType, int[] fields, String... kvs) throws Exception {
		List<String> entered = shown(c.get(), fields);
		publish(c.get(), check, button);
		T edit = form((Class<T>) c.get().getClass(), detail(onlyAd(wareType, kvs))).get();
		assertEquals(entered, shown(edit, fields));
		return edit;
	}

	private static void type(Activity a, Object... idText) {
		for (int i = 0; i < idText.length; i += 2)
			((EditText) a.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
	}

	private static List<String> shown(Activity a, int... ids) {
		List<String> l = new ArrayList<String>();
		for (int id : ids)
			l.add(((EditText) a.findViewById(id)).getText().toString());
		return l;
	}

	/** Back on the form from a screen it opened */
	private static void back(ActivityController<?> c) {
		c.pause().stop().restart().resume();
	}

	private static void choose(Activity list, int row) {
		ListView lv = (ListView) list.findViewById(R.id.listview_list);
		idleUntil(() -> lv.getCount() > row);
		lv.performItemClick(null, row, row);
	}

	private static void pick(ActivityController<?> c, int field, Class<? extends Activity> picker, int row) {
		c.get().findViewById(field).performClick();
		choose(follow(c.get(), picker), row);
		back(c);
	}

	/** 浙江省 杭州市 西湖区 */
	private static void region(ActivityController<?> c, int field) {
		c.get().findViewById(field).performClick();
		ProvinceActivity p = follow(c.get(), ProvinceActivity.class);
		choose(p, 0);
		CityActivity city = follow(p, CityActivity.class);
		choose(city, 0);
		choose(follow(city, AreaActivity.class), 1);
		back(c);
	}

	private static void describe(ActivityController<?> c, int field, String text) {
		c.get().findViewById(field).performClick();
		MiaoShuActivity m = follow(c.get(), MiaoShuActivity.class);
		((EditText) m.findViewById(R.id.miaoshu_miaoshu)).setText(text);
		m.findViewById(R.id.miaoshu_com).performClick();
		back(c);
	}

	private static void date(Activity f, int field, int y, int m, int d) {
		f.findViewById(field).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.year)).setValue(y);
		((NumberPicker) dialog.findViewById(R.id.month)).setValue(m);
		((NumberPicker) dialog.findViewById(R.id.day)).setValue(d);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	private static List<Integer> wheels(Activity f, String time) {
		((EditText) f.findViewById(R.id.newevent_find_edit_time)).setText(time);
		f.findViewById(R.id.newevent_find_edit_time).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<Integer> l = new ArrayList<Integer>();
		for (int id : new int[] {R.id.year, R.id.month, R.id.day})
			l.add(((NumberPicker) dialog.findViewById(id)).getValue());
		dialog.dismiss();
		return l;
	}

	/** Two camera photos, a portrait and a landscape one, from the add panel and then the "+" */
	private void photos(Activity f, int addPanel, int plus) {
		for (int id : new int[] {addPanel, plus}) {
			f.findViewById(id).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.cameraButton).performClick();
			Bitmap shot = Bitmap.createBitmap(id == plus ? 160 : 120, id == plus ? 120 : 160, Bitmap.Config.ARGB_8888);
			shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		}
		saved.add(prefs().getString("img_0", "-"));
		saved.add(prefs().getString("img_1", "-"));
	}

	/** Agrees, publishes and confirms; the form then posts and returns to the home tabs */
	private static void publish(Activity f, int check, int button) {
		((CheckBox) f.findViewById(check)).setChecked(true);
		f.findViewById(button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		idle(0);
		assertEquals(HomeTabHostAcitivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
		assertTrue(f.isFinishing());
		assertFalse(prefs().contains("img_size") || prefs().contains("img_0"));
		assertTrue(BaseActivity.items_xinzi.isEmpty() && BaseActivity.items_xueli.isEmpty() && BaseActivity.items_jingyan.isEmpty() && BaseActivity.items_diqu.isEmpty());
	}

	/**
	 * Publishes unagreed, then agreed, filling one field after each expected message; the last
	 * step opens the confirm dialog, whose cancel posts nothing.
	 */
	private static void walk(Activity f, int check, int button, Object... steps) {
		f.findViewById(button).performClick();
		assertEquals("请仔细阅读协议，是否同意？", ShadowToast.getTextOfLatestToast());
		((CheckBox) f.findViewById(check)).setChecked(true);
		for (int i = 0; i < steps.length; i += 3) {
			f.findViewById(button).performClick();
			assertEquals(steps[i], ShadowToast.getTextOfLatestToast());
			assertNull(ShadowDialog.getLatestDialog());
			type(f, steps[i + 1], steps[i + 2]);
		}
		f.findViewById(button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
		idle(0);
		assertFalse(f.isFinishing());
		ShadowDialog.reset();
	}
}
