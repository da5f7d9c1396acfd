package com.velderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.velderia.activity.AboutActivity;
import com.velderia.activity.AdvertiseListActivity;
import com.velderia.activity.MyApplication;
import com.velderia.activity.NewAdvertiseActivity;
import com.velderia.activity.R;
import com.velderia.activity.SettingActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsQuitTest extends AppTest {

	@Before
	public void freshRecords() {
		// myApp is static: screens recorded by earlier tests in this sandbox would stay listed
		MyApplication.myApp = null;
	}

	private static SettingActivity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@Test
	public void updateAndFeedbackRowsReachTheUmengStandIns() {
		SettingActivity s = settings();
		s.findViewById(R.id.setting_xinbanben).performClick();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		s.findViewById(R.id.setting_yijian).performClick();
		assertEquals("无法连接反馈服务", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutLoadsTheCachedPageAndBackCloses() {
		openNearby(30.0, 120.0);
		String url = prefs().getString("gywm_url", "-");
		assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/Page/gywm.html"));
		SettingActivity s = settings();
		s.findViewById(R.id.setting_guanyu).performClick();
		AboutActivity about = follow(s, AboutActivity.class);
		assertEquals(url, shadowOf((WebView) about.findViewById(R.id.about_webview)).getLastLoadedUrl());
		about.findViewById(R.id.about_back).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void clearCacheEmptiesBothFoldersAndSaysSo() throws Exception {
		openNearby(30.0, 120.0);
		SettingActivity s = settings();
		// the app's own Volley answers lie in cache/volley/
		assertTrue(files(s.getCacheDir()) > 0);
		File kgg = new File(Environment.getExternalStorageDirectory(), "kgg");
		kgg.mkdirs();
		File video = new File(kgg, "v1.mp4");
		assertTrue(video.createNewFile());
		s.findViewById(R.id.setting_qingli).performClick();
		assertEquals(0, files(s.getCacheDir()));
		assertFalse(video.exists());
		assertEquals("正在清理中...", ShadowToast.getTextOfLatestToast());
	}

	private static int files(File dir) {
		int n = 0;
		for (File f : dir.listFiles()) n += f.isDirectory() ? files(f) : 1;
		return n;
	}

	@Test
	public void backOnEachTabAsksCancelKeepsAllConfirmFinishesEveryRecordedScreen() {
		List<Activity> tabs = Arrays.asList(openNearby(30.0, 120.0),
				Robolectric.buildActivity(NewAdvertiseActivity.class).setup().get(),
				Robolectric.buildActivity(AdvertiseListActivity.class).setup().get(), settings());
		for (Activity tab : tabs) {
			Dialog d = back(tab);
			assertEquals(Arrays.asList("快广告提醒：", "确定要退出快广告客户端吗？", "确定", "取消"), texts(d.findViewById(R.id.global_dialog_title).getRootView()));
			d.findViewById(R.id.right_button).performClick();
			idle(0);
			assertFalse(d.isShowing());
			for (Activity a : tabs) assertFalse(a.isFinishing());
		}
		// confirming on one tab finishes the other three too, through MyApplication's records
		back(tabs.get(1)).findViewById(R.id.left_button).performClick();
		idle(0);
		for (Activity a : tabs) assertTrue(a.getClass().getSimpleName(), a.isFinishing());
	}

	private static Dialog back(Activity tab) {
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}
}
