/*
 * Checks the publish tab and its six category menus. Each tile opens its menu with an id extra
 * naming the category. Each menu page's buttons start either a photo form or the video recorder,
 * with parents_id, child_id and json extras. Tests pass pages as flat arrays read in fixed
 * strides: three entries per tile and four per menu page.
 */
package com.velderia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.velderia.activity.NewAdvertiseActivity;
import com.velderia.activity.NewErShouAdvertiseActivity;
import com.velderia.activity.NewErshouBuyEditActivity;
import com.velderia.activity.NewErshouSellEditActivity;
import com.velderia.activity.NewEventAdvertiseActivity;
import com.velderia.activity.NewEventEditActivity;
import com.velderia.activity.NewEventFindEditActivity;
import com.velderia.activity.NewHouseAdvertiseActivity;
import com.velderia.activity.NewHouseForRentEditActivity;
import com.velderia.activity.NewHouseRentEditActivity;
import com.velderia.activity.NewHouseSellEditActivity;
import com.velderia.activity.NewJobAdvertiseActivity;
import com.velderia.activity.NewJobEditActivity;
import com.velderia.activity.NewJobFindEditActivity;
import com.velderia.activity.NewSellAdvertiseActivity;
import com.velderia.activity.NewSellEditAdvertiseActivity;
import com.velderia.activity.NewServiceAdvertiseActivity;
import com.velderia.activity.NewServiceEditActivity;
import com.velderia.activity.NewServiceFindEditActivity;
import com.velderia.activity.R;
import com.velderia.recorder.VideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PublishTest extends AppTest {

	@Test
	public void theSixTilesOpenTheirMenusUnderTheCachedNotice() {
		// A nearby fix first puts the wxts notice in prefs, where the tab reads it.
		openNearby(30.27, 120.15);
		NewAdvertiseActivity tab = Robolectric.buildActivity(NewAdvertiseActivity.class).setup().get();
		assertEquals(prefs().getString("wxts", null), ((TextView) tab.findViewById(R.id.newadvertise_wenxintishi)).getText().toString());
		// The array holds triples of tile id, menu activity and expected id extra, which the loop
		// reads in steps of three.
		Object[] tiles = { R.id.newadvertise_zhaopin, NewJobAdvertiseActivity.class, "job", R.id.newadvertise_ershou, NewErShouAdvertiseActivity.class, "ershou",
				R.id.newadvertise_fangwu, NewHouseAdvertiseActivity.class, "house", R.id.newadvertise_shenghuo, NewServiceAdvertiseActivity.class, "servise",
				R.id.newadvertise_juhui, NewEventAdvertiseActivity.class, "event", R.id.newadvertise_cuxiao, NewSellAdvertiseActivity.class, "sell" };
		for (int i = 0; i < tiles.length; i += 3) {
			tab.findViewById((Integer) tiles[i]).performClick();
			// follow checks that the tap started this class and builds it.
			Activity menu = follow(tab, (Class<Activity>) tiles[i + 1]);
			assertEquals(tiles[i + 2], menu.getIntent().getStringExtra("id"));
		}
	}

	@Test
	public void jobMenu() {
		menu(NewJobAdvertiseActivity.class, "job", R.id.newadvertise_zhaopin, "招聘", NewJobEditActivity.class, "zhaopin",
				R.id.newadvertise_qiuzhi, "求职", NewJobFindEditActivity.class, "qiuzhi");
	}

	@Test
	public void secondHandMenuTabsAreLabelledByThePageTheyOpen() {
		// The tab with id newadvertise_buy is labelled 我要卖 and opens the sell form.
		// newadvertise_sell is labelled 我要买 and opens the buy form.
		menu(NewErShouAdvertiseActivity.class, "ershou", R.id.newadvertise_buy, "我要卖", NewErshouSellEditActivity.class, "sell",
				R.id.newadvertise_sell, "我要买", NewErshouBuyEditActivity.class, "buy");
	}

	@Test
	public void houseMenu() {
		menu(NewHouseAdvertiseActivity.class, "house", R.id.newhouseadvertise_chuzu, "出租", NewHouseRentEditActivity.class, "chuzu",
				R.id.newhouseadvertise_qiuzu, "求租", NewHouseForRentEditActivity.class, "qiuzu",
				R.id.newhouseadvertise_chushou, "出售", NewHouseSellEditActivity.class, "chushou");
	}

	@Test
	public void serviceMenu() {
		menu(NewServiceAdvertiseActivity.class, "servise", R.id.newadvertise_tigong, "提供服务", NewServiceEditActivity.class, "tigong",
				R.id.newadvertise_zhao, "找服务", NewServiceFindEditActivity.class, "zhao");
	}

	@Test
	public void eventMenu() {
		menu(NewEventAdvertiseActivity.class, "event", R.id.newadvertise_bulid, "发布活动", NewEventEditActivity.class, "fabu",
				R.id.newadvertise_find, "找活动", NewEventFindEditActivity.class, "zhaoevent");
	}

	@Test
	public void sellMenuHasOnePage() {
		// A tab id of 0 tells menu() to skip the tab step, so the single page is checked as the
		// menu opens.
		menu(NewSellAdvertiseActivity.class, "sell", 0, null, NewSellEditAdvertiseActivity.class, "cuxiao");
	}

	/** Per page (tab id, label, photo form, child_id): the tab turns to it, its buttons open the form and the recorder. */
	private static void menu(Class<? extends Activity> menuClass, String parent, Object... pages) {
		// One menu instance walks all pages. Each tab click must therefore change the child_id
		// that both buttons send.
		Activity menu = Robolectric.buildActivity(menuClass).setup().get();
		for (int i = 0; i < pages.length; i += 4) {
			if ((Integer) pages[i] != 0) {
				TextView tabLabel = (TextView) menu.findViewById((Integer) pages[i]);
				assertEquals(pages[i + 1], tabLabel.getText().toString());
				tabLabel.performClick();
			}
			// The Pic and Video buttons are the same views on every page. Only the current tab
			// decides the class opened and the child_id.
			menu.findViewById(R.id.newadvertise_Pic).performClick();
			started(menu, (Class<?>) pages[i + 2], parent, (String) pages[i + 3]);
			menu.findViewById(R.id.newadvertise_Video).performClick();
			started(menu, VideoActivity.class, parent, (String) pages[i + 3]);
		}
	}

	private static void started(Activity from, Class<?> expected, String parent, String child) {
		// getNextStartedActivity removes the intent it returns, so each button click is matched to
		// its own start.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		assertEquals(parent, next.getStringExtra("parents_id"));
		assertEquals(child, next.getStringExtra("child_id"));
		// Every start from a menu carries json 0.
		assertEquals("0", next.getStringExtra("json"));
	}
}
