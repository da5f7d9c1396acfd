/*
 * Tests the house and service ad forms end to end on a first-started device. roundTrip fills a
 * form, gives it two camera photos and posts it, then checks the server's ad key by key. It then
 * opens the same form from the ad's detail, with other values left in the static pick lists, and
 * saves it unchanged, which must leave the server's ad identical. The other tests post with the
 * facility left unpicked, send a camera reply with no photo, and walk each form's checks in order
 * to the confirm dialog, whose cancel must post nothing.
 */
package com.velderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velderia.activity.BaseActivity;
import com.velderia.activity.NewHouseForRentEditActivity;
import com.velderia.activity.NewHouseRentEditActivity;
import com.velderia.activity.NewHouseSellEditActivity;
import com.velderia.activity.NewServiceEditActivity;
import com.velderia.activity.NewServiceFindEditActivity;
import com.velderia.activity.R;
import com.velderia.activity.SheshiActivity;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class HouseServiceFormsTest extends FormTest {
	@Before
	public void onDevice() {
		// JUnit runs FormTest's @Before first, so the statics are reset before this start;
		// roundTrip expects dev-9 back as device_id.
		firstStart("dev-9", 30.0, 120.0);
	}

	@Test
	public void aHouseToRentOutIsPostedThenSavedUnchangedFromItsDetail() throws Exception {
		ActivityController<NewHouseRentEditActivity> c = form(NewHouseRentEditActivity.class);
		// The facility is picked before roundTrip: row 1, which the form shows as 空调 and posts as
		// peitaosheshi_id 2.
		c.get().findViewById(R.id.newrenthouse_edit_sheshi).performClick();
		choose(follow(c.get(), SheshiActivity.class), 1);
		BaseActivity edit = roundTrip(c, "RentalHouse", R.id.newrenthouse_edit_quyu, R.id.newrenthouse_edit_check, R.id.newrenthouse_edit_button,
				R.id.newrenthouse_edit_title, "title", "朝南两居室出租", R.id.newrenthouse_edit_name, "xiaoqu", "翠苑一区",
				R.id.newrenthouse_edit_address, "address_info", "文三路88号", R.id.newrenthouse_edit_shi, "shi", "2",
				R.id.newrenthouse_edit_ting, "ting", "1", R.id.newrenthouse_edit_wei, "wei", "1", R.id.newrenthouse_edit_mianji, "size", "75",
				R.id.newrenthouse_edit_zujin, "money", "3200", R.id.newrenthouse_edit_miaoshu, "account_info", "拎包入住",
				R.id.newrenthouse_edit_lianxiren, "contact_name", "陈女士", R.id.newrenthouse_edit_phone, "contact_tel", "13812345678");
		// roundTrip left "5" in items_sheshi before reopening, yet the field shows the detail's
		// facility, so the detail's value takes precedence over the leftover list.
		assertEquals("空调", shown(edit, R.id.newrenthouse_edit_sheshi));
		// After the unchanged save, the server's only ad still holds the first pick.
		assertEquals("2", server.ads().get(0).get("peitaosheshi_id"));
	}

	@Test
	public void aRentalSearchIsPostedThenSavedUnchangedFromItsDetail() throws Exception {
		// This form has no facility, name or size field; it goes straight to roundTrip.
		roundTrip(form(NewHouseForRentEditActivity.class), "RentingHouse", R.id.newforrenthouse_edit_quyu, R.id.newforrenthouse_edit_check,
				R.id.newforrenthouse_edit_button, R.id.newforrenthouse_edit_title, "title", "求租一室", R.id.newforrenthouse_edit_shi, "shi", "1",
				R.id.newforrenthouse_edit_ting, "ting", "0", R.id.newforrenthouse_edit_wei, "wei", "1", R.id.newforrenthouse_edit_zujin, "money", "1500",
				R.id.newforrenthouse_edit_miaoshu, "account_info", "近地铁", R.id.newforrenthouse_edit_lianxiren, "contact_name", "小周",
				R.id.newforrenthouse_edit_phone, "contact_tel", "13912345678");
	}

	@Test
	public void aHouseSaleKeepsItsPriceAndFloorsWhenSavedUnchangedFromItsDetail() throws Exception {
		roundTrip(form(NewHouseSellEditActivity.class), "SellHouse", R.id.newsellhouse_edit_quyu, R.id.newsellhouse_edit_check,
				R.id.newsellhouse_edit_button, R.id.newsellhouse_edit_title, "title", "三居室出售", R.id.newsellhouse_edit_name, "xiaoqu", "嘉绿苑",
				R.id.newsellhouse_edit_address, "address_info", "天目山路5号", R.id.newsellhouse_edit_shi, "shi", "3",
				R.id.newsellhouse_edit_ting, "ting", "2", R.id.newsellhouse_edit_wei, "wei", "2", R.id.newsellhouse_edit_mianji, "size", "120",
				R.id.newsellhouse_edit_shoujia, "cost", "350", R.id.newsellhouse_edit_louceng, "house_floor", "6",
				R.id.newsellhouse_edit_jiceng, "floor_count", "18", R.id.newsellhouse_edit_miaoshu, "account_info", "南北通透",
				R.id.newsellhouse_edit_lianxiren, "contact_name", "刘先生", R.id.newsellhouse_edit_phone, "contact_tel", "13712345678");
	}

	@Test
	public void aServiceOfferKeepsItsPriceWhenSavedUnchangedFromItsDetail() throws Exception {
		roundTrip(form(NewServiceEditActivity.class), "SetServe", R.id.newservice_edit_quyu, R.id.newservice_edit_check,
				R.id.newservice_edit_button, R.id.newservice_edit_title, "title", "上门开锁", R.id.newservice_edit_jiage, "cost", "80",
				R.id.newservice_edit_miaoshu, "account_info", "全天服务", R.id.newservice_edit_lianxiren, "contact_name", "吴师傅",
				R.id.newservice_edit_phone, "contact_tel", "13612345678");
	}

	@Test
	public void aServiceSearchIsPostedThenSavedUnchangedFromItsDetail() throws Exception {
		roundTrip(form(NewServiceFindEditActivity.class), "GetServe", R.id.newfindservice_edit_quyu, R.id.newfindservice_edit_check,
				R.id.newfindservice_edit_button, R.id.newfindservice_edit_title, "title", "找保洁", R.id.newfindservice_edit_miaoshu,
				"account_info", "每周两次", R.id.newfindservice_edit_lianxiren, "contact_name", "郑", R.id.newfindservice_edit_phone,
				"contact_tel", "13512345678");
	}

	@Test
	public void aHouseToRentOutPostsWithItsFacilitiesUnpicked() {
		ActivityController<NewHouseRentEditActivity> c = form(NewHouseRentEditActivity.class);
		// Only the required fields are typed and the facility picker is never opened, so
		// peitaosheshi_id must be posted as an empty string rather than left out.
		type(c.get(), R.id.newrenthouse_edit_title, "朝南两居室出租", R.id.newrenthouse_edit_name, "翠苑一区", R.id.newrenthouse_edit_zujin, "3200",
				R.id.newrenthouse_edit_lianxiren, "陈女士", R.id.newrenthouse_edit_phone, "13812345678");
		region(c, R.id.newrenthouse_edit_quyu);
		publish(c.get(), R.id.newrenthouse_edit_check, R.id.newrenthouse_edit_button);
		assertEquals("", onlyAd().get("peitaosheshi_id"));
	}

	@Test
	public void aCameraReplyWithoutAPhotoAddsNone() {
		// Each form starts new, so img_size begins at 0 for every noPhoto check.
		for (Class<? extends Activity> cls : Arrays.asList(NewHouseRentEditActivity.class, NewHouseForRentEditActivity.class,
				NewHouseSellEditActivity.class, NewServiceEditActivity.class, NewServiceFindEditActivity.class))
			noPhoto(form(cls).get());
	}

	@Test
	public void eachCheckStopsThePostInTurnWithItsMessage() {
		// Each walk lists the checks in the order the form runs them. A phone of the wrong form
		// (ten digits here) gets past the empty check, and its format message comes last.
		walk(form(NewHouseRentEditActivity.class).get(), R.id.newrenthouse_edit_check, R.id.newrenthouse_edit_button,
				"标题不能为空！", R.id.newrenthouse_edit_title, "出租",
				"小区名称不能为空！", R.id.newrenthouse_edit_name, "翠苑",
				"所在区域不能为空！", R.id.newrenthouse_edit_quyu, "浙江省杭州市西湖区",
				"联系人不能为空！", R.id.newrenthouse_edit_lianxiren, "陈",
				"租金不能为空！", R.id.newrenthouse_edit_zujin, "3200",
				"联系电话不能为空！", R.id.newrenthouse_edit_phone, "1381234567",
				"联系电话格式不正确！", R.id.newrenthouse_edit_phone, "13812345678");
		// Here the bad phone is typed before the rent, yet the rent message still comes before the
		// format one, so the format check runs after all the empty-field checks. Typing the region
		// text straight into its field passes the region check.
		walk(form(NewHouseForRentEditActivity.class).get(), R.id.newforrenthouse_edit_check, R.id.newforrenthouse_edit_button,
				"标题不能为空！", R.id.newforrenthouse_edit_title, "求租",
				"所在区域不能为空！", R.id.newforrenthouse_edit_quyu, "浙江省杭州市西湖区",
				"联系人不能为空！", R.id.newforrenthouse_edit_lianxiren, "周",
				"联系电话不能为空！", R.id.newforrenthouse_edit_phone, "23912345678",
				"租金不能为空！", R.id.newforrenthouse_edit_zujin, "1500",
				"联系电话格式不正确！", R.id.newforrenthouse_edit_phone, "13912345678");
		walk(form(NewHouseSellEditActivity.class).get(), R.id.newsellhouse_edit_check, R.id.newsellhouse_edit_button,
				"标题不能为空！", R.id.newsellhouse_edit_title, "出售",
				"小区名称不能为空！", R.id.newsellhouse_edit_name, "嘉绿苑",
				"所在区域不能为空！", R.id.newsellhouse_edit_quyu, "浙江省杭州市西湖区",
				"联系人不能为空！", R.id.newsellhouse_edit_lianxiren, "刘",
				"售价不能为空！", R.id.newsellhouse_edit_shoujia, "350",
				"联系电话不能为空！", R.id.newsellhouse_edit_phone, "137123456789",
				"联系电话格式不正确！", R.id.newsellhouse_edit_phone, "13712345678");
		walk(form(NewServiceEditActivity.class).get(), R.id.newservice_edit_check, R.id.newservice_edit_button,
				"标题不能为空！", R.id.newservice_edit_title, "开锁",
				"所在区域不能为空！", R.id.newservice_edit_quyu, "浙江省杭州市西湖区",
				"联系人不能为空！", R.id.newservice_edit_lianxiren, "吴",
				"联系电话不能为空！", R.id.newservice_edit_phone, "1361234567a",
				"联系电话格式不正确！", R.id.newservice_edit_phone, "13612345678");
		walk(form(NewServiceFindEditActivity.class).get(), R.id.newfindservice_edit_check, R.id.newfindservice_edit_button,
				"标题不能为空！", R.id.newfindservice_edit_title, "找保洁",
				"所在区域不能为空！", R.id.newfindservice_edit_quyu, "浙江省杭州市西湖区",
				"联系人不能为空！", R.id.newfindservice_edit_lianxiren, "郑",
				"联系电话不能为空！", R.id.newfindservice_edit_phone, "0571-8888666",
				"联系电话格式不正确！", R.id.newfindservice_edit_phone, "13512345678");
		// Every walk ended in a cancel, so nothing reached the server.
		assertTrue(server.ads().isEmpty());
	}

	// ---- helpers ----

	/**
	 * Fills the form (id, key, value triples), picks 浙江省杭州市西湖区, takes two camera photos and posts;
	 * the server holds the values. Then, with another region left in items_diqu, opens the ad's detail
	 * in the same form: it shows the values, and saving it unchanged leaves the ad as it was.
	 */
	private <T extends BaseActivity> BaseActivity roundTrip(ActivityController<T> c, String wareType, int quyu, int check, int button,
			Object... f) throws Exception {
		T form = c.get();
		// f holds triples of field id, server key and value; only the ids and values are typed
		// here.
		for (int i = 0; i < f.length; i += 3)
			type(form, f[i], f[i + 2]);
		// the region chain hands back its pick in items_diqu; the form shows it on its return
		BaseActivity.items_diqu.addAll(Arrays.asList("330000", "330100", "330106", "浙江省杭州市西湖区"));
		// Resuming the form makes it take the four entries in order: province, city and area
		// codes, then the name it shows.
		back(c);
		// Photos go straight to onActivityResult without the popup.
		shot(form, 120, 160);
		shot(form, 160, 120);
		publish(form, check, button);

		// With no key=value pairs, onlyAd still checks the ware type and the two photo URLs.
		Map<String, String> ad = onlyAd(wareType);
		// Compared as key=value so a failure names the key, as in "money=3200".
		for (int i = 0; i < f.length; i += 3)
			assertEquals(f[i + 1] + "=" + f[i + 2], f[i + 1] + "=" + ad.get(f[i + 1]));
		// The codes come from items_diqu as filled above, and device_id from the imei set in
		// onDevice.
		assertEquals(Arrays.asList("330000", "330100", "330106", "dev-9"),
				Arrays.asList(ad.get("province_id"), ad.get("city_id"), ad.get("area_id"), ad.get("device_id")));

		// A different region and facility are left in the statics before the reopen. If the
		// reopened form posted them, the area codes or peitaosheshi_id would change and the
		// equality check below would fail.
		BaseActivity.items_diqu.clear();
		BaseActivity.items_diqu.addAll(Arrays.asList("320000", "320100", "320102", "江苏省南京市玄武区"));
		BaseActivity.items_sheshi.clear();
		BaseActivity.items_sheshi.add("5");
		@SuppressWarnings("unchecked")
		T edit = form((Class<T>) form.getClass(), detail(ad.get("id"))).get();
		assertEquals("浙江省杭州市西湖区", shown(edit, quyu));
		for (int i = 0; i < f.length; i += 3)
			assertEquals(f[i + 2], shown(edit, (Integer) f[i]));
		// The form is saved with no change; publish again requires the home tabs, a finishing form
		// and cleared photo prefs.
		publish(edit, check, button);
		// The server must hold exactly one ad equal to the first, so the save neither added an ad
		// nor altered any field.
		assertEquals(Arrays.asList(ad), server.ads());
		return edit;
	}
}
