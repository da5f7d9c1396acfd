/*
 * Tests the job and event forms on a device started with imei dev-8. The full tests fill a form by
 * typing, list pickers, the region chain, the description screen, the date dialog or the fee
 * popup, and two camera photos. Each then publishes, checks the server's ad, reopens the form from
 * the ad's detail, edits one field and publishes again. Other tests cover posting with picks left
 * empty, the fee list with no cached fees, check order, picks left by an abandoned edit, a refused
 * post and the date dialog's start values. published() is overridden so every publish also
 * requires all pick lists to be empty.
 */
package com.velderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.velderia.activity.BaseActivity;
import com.velderia.activity.JobYearActivity;
import com.velderia.activity.NewEventEditActivity;
import com.velderia.activity.NewEventFindEditActivity;
import com.velderia.activity.NewJobEditActivity;
import com.velderia.activity.NewJobFindEditActivity;
import com.velderia.activity.R;
import com.velderia.activity.XinZiActivity;
import com.velderia.activity.XueLiActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class JobEventFormsTest extends FormTest {
	@Before
	public void onDevice() {
		firstStart("dev-8", 30.0, 120.0);
	}

	@Test
	public void aJobOfferIsPostedWithPhotosThenEditedFromItsDetail() throws Exception {
		ActivityController<NewJobEditActivity> c = form(NewJobEditActivity.class);
		type(c.get(), R.id.newjob_edit_job_title, "招聘厨师", R.id.newjob_edit_job_name, "厨师", R.id.newjob_edit_job_dizhi, "文三路1号",
				R.id.newjob_edit_job_youxiang, "hr@kgg.cn", R.id.newjob_edit_job_lianxiren, "王经理", R.id.newjob_edit_job_phone, "13800001111");
		// Row 2 of the salary list posts as pay_id 3, and row 3 of the education list as
		// education_id 4; across these tests each posted id is one above the row index.
		pick(c, R.id.newjob_edit_job_xinzi, XinZiActivity.class, 2);
		pick(c, R.id.newjob_edit_job_xueli, XueLiActivity.class, 3);
		region(c, R.id.newjob_edit_job_quyu);
		describe(c, R.id.newjob_edit_job_miaoshu, "会做川菜");
		// The second shot goes through the view whose id ends in an underscore, the "+".
		photos(c.get(), R.id.newjob_edit_job_addimg, R.id.newjob_edit_job_addimg_);
		int ok = R.id.newjob_edit_job_check, go = R.id.newjob_edit_job_button;
		// reopen records these fields' shown texts before publishing and requires the form opened
		// from the detail to show the same joined string; lat and lon are the coordinates given to
		// firstStart.
		NewJobEditActivity edit = reopen(c, ok, go, "Job", new int[] {R.id.newjob_edit_job_title, R.id.newjob_edit_job_name,
				R.id.newjob_edit_job_xinzi, R.id.newjob_edit_job_quyu, R.id.newjob_edit_job_dizhi, R.id.newjob_edit_job_xueli,
				R.id.newjob_edit_job_youxiang, R.id.newjob_edit_job_miaoshu, R.id.newjob_edit_job_lianxiren, R.id.newjob_edit_job_phone},
				"title=招聘厨师", "job_title=厨师", "pay_id=3", "education_id=4", "province_id=330000", "city_id=330100", "area_id=330106",
				"address_info=文三路1号", "email=hr@kgg.cn", "account_info=会做川菜", "contact_name=王经理", "contact_tel=13800001111",
				"device_id=dev-8", "lat=30.0", "lon=120.0");
		// Only the title changes. pay_id, education_id and area_id must survive the second save,
		// and onlyAd shows the edit replaced the ad rather than adding one.
		type(edit, R.id.newjob_edit_job_title, "招聘面点师");
		publish(edit, ok, go);
		onlyAd("Job", "title=招聘面点师", "pay_id=3", "education_id=4", "area_id=330106", "email=hr@kgg.cn");
	}

	@Test
	public void aJobSearchIsPostedWithPhotosThenEditedFromItsDetail() throws Exception {
		ActivityController<NewJobFindEditActivity> c = form(NewJobFindEditActivity.class);
		type(c.get(), R.id.newfindjob_edit_job_title, "求职司机", R.id.newfindjob_edit_job_name, "司机",
				R.id.newfindjob_edit_job_lianxiren, "李师傅", R.id.newfindjob_edit_job_phone, "13900002222");
		pick(c, R.id.newfindjob_edit_job_xinzi, XinZiActivity.class, 3);
		pick(c, R.id.newfindjob_edit_job_xueli, XueLiActivity.class, 2);
		// Experience row 4 posts as year_id 5.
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
		ActivityController<NewEventEditActivity> c = form(NewEventEditActivity.class);
		type(c.get(), R.id.newevent_edit_title, "周末徒步", R.id.newevent_edit_lianxiren, "赵领队", R.id.newevent_edit_phone, "13700003333");
		// The wheels are set to a single-digit month and day, which come back zero-padded in
		// event_time.
		date(c.get(), R.id.newevent_edit_time, 2027, 3, 9);
		// Tapping buyvip_nianfei in the fee popup makes the form post is_pay 2;
		// theFeeListWithoutCachedFeesOnlyCloses covers the same popup after the fufei preference
		// is removed.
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
		ActivityController<NewEventFindEditActivity> c = form(NewEventFindEditActivity.class);
		type(c.get(), R.id.newevent_find_edit_title, "找羽毛球搭子", R.id.newevent_find_edit_lianxiren, "孙", R.id.newevent_find_edit_phone, "13600004444");
		date(c.get(), R.id.newevent_find_edit_time, 2027, 12, 31);
		photos(c.get(), R.id.newevent_find_edit_addimg, R.id.newevent_find_edit_addimg_);
		int ok = R.id.newevent_find_edit_check, go = R.id.newevent_find_edit_button;
		NewEventFindEditActivity edit = reopen(c, ok, go, "GetEvent", new int[] {R.id.newevent_find_edit_title, R.id.newevent_find_edit_time,
				R.id.newevent_find_edit_lianxiren, R.id.newevent_find_edit_phone},
				"title=找羽毛球搭子", "event_time=2027-12-31", "contact_name=孙", "contact_tel=13600004444", "device_id=dev-8");
		// Only the phone changes; the title must stay as first posted.
		type(edit, R.id.newevent_find_edit_phone, "13600005555");
		publish(edit, ok, go);
		onlyAd("GetEvent", "title=找羽毛球搭子", "contact_tel=13600005555");
	}

	@Test
	public void aJobOfferAndAJobSearchPostWithSalaryEducationAndExperienceUnpicked() {
		ActivityController<NewJobEditActivity> c = form(NewJobEditActivity.class);
		// No salary, education or experience picker is opened on either form, so those ids must be
		// posted as empty strings.
		type(c.get(), R.id.newjob_edit_job_title, "招聘厨师", R.id.newjob_edit_job_name, "厨师", R.id.newjob_edit_job_lianxiren, "王经理",
				R.id.newjob_edit_job_phone, "13800001111");
		region(c, R.id.newjob_edit_job_quyu);
		publish(c.get(), R.id.newjob_edit_job_check, R.id.newjob_edit_job_button);
		ActivityController<NewJobFindEditActivity> d = form(NewJobFindEditActivity.class);
		type(d.get(), R.id.newfindjob_edit_job_title, "求职司机", R.id.newfindjob_edit_job_name, "司机", R.id.newfindjob_edit_job_lianxiren, "李师傅",
				R.id.newfindjob_edit_job_phone, "13900002222");
		region(d, R.id.newfindjob_edit_job_quyu);
		publish(d.get(), R.id.newfindjob_edit_job_check, R.id.newfindjob_edit_job_button);
		for (Map<String, String> ad : server.ads())
			assertEquals("330106||", ad.get("area_id") + "|" + ad.get("pay_id") + "|" + ad.get("education_id"));
		// Only the second ad, the job search, has an experience field.
		assertEquals("", server.ads().get(1).get("year_id"));
	}

	@Test
	public void theFeeListWithoutCachedFeesOnlyCloses() {
		// With the cached fees removed, tapping a row only closes the popup, and the fee field
		// stays empty.
		prefs().edit().remove("fufei").commit();
		NewEventEditActivity f = form(NewEventEditActivity.class).get();
		f.findViewById(R.id.newevent_edit_feiyong).performClick();
		PopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		list.getContentView().findViewById(R.id.buyvip_yuefei).performClick();
		assertFalse(list.isShowing());
		assertEquals("", shown(f, R.id.newevent_edit_feiyong));
	}

	@Test
	public void aCameraReplyWithoutAPhotoAddsNone() {
		for (Class<? extends Activity> cls : Arrays.asList(NewJobEditActivity.class, NewJobFindEditActivity.class, NewEventEditActivity.class,
				NewEventFindEditActivity.class))
			noPhoto(form(cls).get());
	}

	@Test
	public void eachCheckStopsThePostInTurnWithItsMessageAndCancelPostsNothing() {
		// The phone typed in the fifth step is never corrected, yet the walk still ends at the
		// confirm dialog once a well-formed email is typed.
		walk(form(NewJobEditActivity.class).get(), R.id.newjob_edit_job_check, R.id.newjob_edit_job_button,
				"招聘标题不能为空！", R.id.newjob_edit_job_title, "招聘",
				"职位名称不能为空！", R.id.newjob_edit_job_name, "厨师",
				"所在区域不能为空！", R.id.newjob_edit_job_quyu, "浙江省杭州市西湖区",
				"联系人不能为空！", R.id.newjob_edit_job_lianxiren, "王",
				"联系电话不能为空！", R.id.newjob_edit_job_phone, "12345",
				"联系电话格式不正确！", R.id.newjob_edit_job_youxiang, "hr@kgg",
				// with an email only the email's form is checked
				"联系邮箱格式不正确！", R.id.newjob_edit_job_youxiang, "hr@kgg.cn");
		// The phone here has eleven digits but a bad first digit; it passes the empty check and
		// fails the format check only after the contact is filled.
		walk(form(NewJobFindEditActivity.class).get(), R.id.newfindjob_edit_job_check, R.id.newfindjob_edit_job_button,
				"招聘标题不能为空！", R.id.newfindjob_edit_job_title, "求职",
				"职位名称不能为空！", R.id.newfindjob_edit_job_name, "司机",
				"所在区域不能为空！", R.id.newfindjob_edit_job_quyu, "浙江省杭州市西湖区",
				"联系人不能为空！", R.id.newfindjob_edit_job_lianxiren, "李",
				"联系电话不能为空！", R.id.newfindjob_edit_job_phone, "23900002222",
				"联系电话格式不正确！", R.id.newfindjob_edit_job_phone, "13900002222");
		walk(form(NewEventEditActivity.class).get(), R.id.newevent_edit_check, R.id.newevent_edit_button,
				"活动标题不能为空！", R.id.newevent_edit_title, "徒步",
				"联系人不能为空！", R.id.newevent_edit_lianxiren, "赵",
				"联系电话不能为空！", R.id.newevent_edit_phone, "1370000333",
				"联系电话格式不正确！", R.id.newevent_edit_phone, "13700003333");
		// A twelve-digit phone also passes the empty check and fails the format check.
		walk(form(NewEventFindEditActivity.class).get(), R.id.newevent_find_edit_check, R.id.newevent_find_edit_button,
				"活动标题不能为空！", R.id.newevent_find_edit_title, "找球友",
				"联系人不能为空！", R.id.newevent_find_edit_lianxiren, "孙",
				"联系电话不能为空！", R.id.newevent_find_edit_phone, "136000044445",
				"联系电话格式不正确！", R.id.newevent_find_edit_phone, "13600004444");
		// All walks were cancelled, so the server holds nothing.
		assertTrue(server.ads().isEmpty());
	}

	@Test
	public void anEditLeftWithBackLeavesNoCodesForTheNextEdit() throws Exception {
		// For each path, an ad with one set of codes is posted first and an ad with the other set
		// second. The test reads them in that order, so 0 and 2 are the first ads and 1 and 3 the
		// second.
		String[] other = {"title=后开的", "job_title=司机", "pay_id=5", "education_id=5", "year_id=5", "province_id=320000", "city_id=320500", "area_id=320508"};
		for (String path : new String[] {"PushJob/SetJob.json", "PushRentingHouse/SetApply.json"}) {
			post(path, fields("title=先开的", "job_title=厨师", "pay_id=2", "education_id=2", "year_id=2", "province_id=330000", "city_id=330100", "area_id=330102"), null);
			post(path, fields(other), null);
		}
		List<Map<String, String>> ads = server.ads();
		// The first ad's detail loads its codes into the form; leaving it with the back button
		// must leave no codes that the next edit could post.
		NewJobEditActivity a = form(NewJobEditActivity.class, detail(ads.get(0).get("id"))).get();
		a.findViewById(R.id.newjob_edit_job_back).performClick();
		publish(form(NewJobEditActivity.class, detail(ads.get(1).get("id"))).get(), R.id.newjob_edit_job_check, R.id.newjob_edit_job_button);
		NewJobFindEditActivity b = form(NewJobFindEditActivity.class, detail(ads.get(2).get("id"))).get();
		b.findViewById(R.id.newfindjob_edit_back).performClick();
		publish(form(NewJobFindEditActivity.class, detail(ads.get(3).get("id"))).get(), R.id.newfindjob_edit_job_check, R.id.newfindjob_edit_job_button);
		// The second ad of each kind, saved from its own detail, must still hold every one of its
		// own values.
		for (int i : new int[] {1, 3})
			for (String kv : other)
				assertEquals(kv, kv.split("=")[0] + "=" + server.ads().get(i).get(kv.split("=")[0]));
	}

	@Test
	public void aRefusedPostShowsTheServersMessageAndKeepsTheForm() throws Exception {
		// The ad is posted straight to the server, opened from its detail, and then deleted before
		// the form posts.
		post("PushEvent/GetEvent.json", fields("title=找球友", "contact_tel=13600004444", "device_id=dev-8"), null);
		Map<String, String> ad = server.ads().get(0);
		NewEventFindEditActivity f = form(NewEventFindEditActivity.class, detail(ad.get("id"))).get();
		post("Ware/DelWare.json?id=" + ad.get("id"), null, null);
		// confirm returns once the reply is handled: the server's message is shown as a toast, the
		// form stays open, and no ad is created again.
		confirm(f, R.id.newevent_find_edit_check, R.id.newevent_find_edit_button);
		assertEquals("广告不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());
		assertTrue(server.ads().isEmpty());
	}

	@Test
	public void theDatePickerOpensOnTheFieldsDateOrTodayWhenItIsNoDate() {
		NewEventFindEditActivity f = form(NewEventFindEditActivity.class).get();
		Calendar today = Calendar.getInstance();
		// An unpadded date that parses sets the wheels to its values. The second text names a day
		// February lacks, so the wheels open on today, with the month counting from 1.
		assertEquals(Arrays.asList(2028, 2, 9), wheels(f, "2028-2-9"));
		assertEquals(Arrays.asList(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE)), wheels(f, "2028-02-30"));
	}

	// ---- helpers ----

	private static Map<String, String> fields(String... kvs) {
		// Splits each entry at "="; a value containing "=" keeps only the part before the next
		// "=", and an empty value such as "key=" throws, since split drops the trailing empty
		// part.
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : kvs)
			m.put(kv.split("=")[0], kv.split("=")[1]);
		// Defaults are added only for keys the caller left out.
		m.putIfAbsent("contact_name", "周");
		m.putIfAbsent("contact_tel", "13800001111");
		m.putIfAbsent("device_id", "dev-8");
		return m;
	}

	/** A job or event form, once posted, holds no picks */
	@Override
	protected void published() {
		// Checked after every publish in this class: salary, education, experience and region
		// picks must all be cleared.
		assertTrue(BaseActivity.items_xinzi.isEmpty() && BaseActivity.items_xueli.isEmpty() && BaseActivity.items_jingyan.isEmpty() && BaseActivity.items_diqu.isEmpty());
	}

	/** Publishes the filled form, checks the ad the server then holds, and opens the form from its detail: it shows the same */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T reopen(ActivityController<T> c, int check, int button, String wareType, int[] fields, String... kvs) throws Exception {
		// The texts are recorded before publishing, while the form still shows what was entered.
		String entered = shown(c.get(), fields);
		publish(c.get(), check, button);
		// onlyAd checks the ware type, the two photos and each key=value before its id opens the
		// detail.
		T edit = form((Class<T>) c.get().getClass(), detail(onlyAd(wareType, kvs).get("id"))).get();
		assertEquals(entered, shown(edit, fields));
		return edit;
	}

	private static List<Integer> wheels(Activity f, String time) {
		((EditText) f.findViewById(R.id.newevent_find_edit_time)).setText(time);
		f.findViewById(R.id.newevent_find_edit_time).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<Integer> l = new ArrayList<Integer>();
		for (int id : new int[] {R.id.year, R.id.month, R.id.day})
			l.add(((NumberPicker) dialog.findViewById(id)).getValue());
		// The dialog is dismissed without confirming; only the wheel values are returned, in year,
		// month, day order.
		dialog.dismiss();
		return l;
	}
}
