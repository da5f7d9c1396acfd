/*
 * Settings screen with four tappable rows: checking for a new app version, sending feedback,
 * opening AboutActivity, and clearing stored data. onCreate registers the screen with
 * MyApplication, looks up the rows and gives each its own click listener. The clear row empties
 * the internal cache and then the kgg folder on external storage. The back key does not just close
 * this screen; it asks whether to quit the whole client.
 */
package com.velderia.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.velderia.recorder.Util;
import com.velderia.util.DataCleanManager;
import com.velderia.util.ToastUtil;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity{

	private RelativeLayout lay_xinbanben;
	private RelativeLayout lay_fankui;
	private RelativeLayout lay_guanyu;
	private RelativeLayout lay_qingchu;
	/**
	 * Created and synced once in onCreate, then reused by the feedback row to open the feedback
	 * screen.
	 */
	private FeedbackAgent agent;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_setting);
		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);
		
		lay_xinbanben = (RelativeLayout) findViewById(R.id.setting_xinbanben);
		lay_fankui = (RelativeLayout) findViewById(R.id.setting_yijian);
		lay_guanyu = (RelativeLayout) findViewById(R.id.setting_guanyu);
		lay_qingchu = (RelativeLayout) findViewById(R.id.setting_qingli);
		
		agent = new FeedbackAgent(this);
		agent.sync();
	
		lay_xinbanben.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				UmengUpdateAgent.forceUpdate(getContext());
			}
		});
		
		lay_fankui.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				agent.startFeedbackActivity();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		lay_guanyu.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(getContext(),
						com.velderia.activity.AboutActivity.class);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	
		lay_qingchu.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				DataCleanManager.cleanInternalCache(getContext());
				ToastUtil.show(getContext(), "正在清理中...");
				// This is the same kgg folder where VideoPlayActivity keeps downloaded .mp4 files,
				// so clearing it means those videos are downloaded again the next time they play.
				File pfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/kgg/");
				if (pfile.exists() || pfile.length() != 0) {
					DataCleanManager.deleteFilesByDirectory(pfile);
				}
			}
		});
	}

	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean isShow) {
		// This screen never looks up Layout_progress itself, so while it is null this call does
		// nothing.
		if (Layout_progress != null) {
			if (isShow) {
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The dialog reports its result to this Handler, and only a message whose what is 1
			// finishes the screen and calls MyApplication.exit(); any other result leaves the
			// screen open.
			Util.showDialog(this, "快广告提醒：", "确定要退出快广告客户端吗？", 2, null, new Handler() {
				public void dispatchMessage(Message msg) {
					if (msg.what == 1) {
						finish();
						MyApplication.getInstance().exit();
					}
				};
			});
			// Returning true stops the default back handling, so back alone never closes this
			// screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
