/*
 * Shows the advertising category menu. Six image buttons each start a category screen with a fade
 * and pass a short "id" string. A text line shows the "wxts" value saved in the "kgg" preferences.
 * The screen registers with MyApplication so that the back-key exit dialog can finish it together
 * with every other recorded activity.
 */
package com.velderia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderia.recorder.Util;

public class NewAdvertiseActivity extends BaseActivity{
	
	private ImageView adver_zhaopin,adver_ershou,adver_fangwu,adver_shenghuo,adver_huodong,adver_cuxiao;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newadvertise);
		sharePre = getSharedPreferences("kgg", MODE_PRIVATE);
		adver_zhaopin = (ImageView) findViewById(R.id.newadvertise_zhaopin);
		adver_ershou = (ImageView) findViewById(R.id.newadvertise_ershou);
		adver_fangwu = (ImageView) findViewById(R.id.newadvertise_fangwu);
		adver_shenghuo = (ImageView) findViewById(R.id.newadvertise_shenghuo);
		adver_huodong = (ImageView) findViewById(R.id.newadvertise_juhui);
		adver_cuxiao = (ImageView) findViewById(R.id.newadvertise_cuxiao);
		TextView wenxintishi = (TextView) findViewById(R.id.newadvertise_wenxintishi);
		// Shows an empty line when no "wxts" value has been saved.
		wenxintishi.setText(sharePre.getString("wxts",""));
		
		adver_zhaopin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button follows the same pattern: build an Intent for its screen, add the
				// "id" extra, start it, then swap in the fade animations.
				// overridePendingTransition must come right after startActivity to take effect.
				Intent mainIntent = null;
				mainIntent = new Intent(getContext(), NewJobAdvertiseActivity.class);
				mainIntent.putExtra("id", "job");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		adver_ershou.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = null;
				mainIntent = new Intent(getContext(), NewErShouAdvertiseActivity.class);
				mainIntent.putExtra("id", "ershou");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			});
	
		adver_fangwu.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				Intent mainIntent = null;
				mainIntent = new Intent(getContext(), NewHouseAdvertiseActivity.class);
				mainIntent.putExtra("id", "house");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		adver_shenghuo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = null;
				mainIntent = new Intent(getContext(), NewServiceAdvertiseActivity.class);
				mainIntent.putExtra("id", "servise");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		adver_huodong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = null;
				mainIntent = new Intent(getContext(), NewEventAdvertiseActivity.class);
				mainIntent.putExtra("id", "event");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		adver_cuxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = null;
				mainIntent = new Intent(getContext(), NewSellAdvertiseActivity.class);
				mainIntent.putExtra("id", "sell");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}
	
	@Override
	protected Context getContext() {
		// Returns the activity itself, because inside the anonymous listeners 'this' would be the
		// listener.
		return NewAdvertiseActivity.this;
	}

	@Override
	public void showProgress(boolean flag) {
		// Does nothing when no progress layout has been set.
		if(Layout_progress!=null){
			if (flag) {
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here, whatever the user then picks, so the default back
		// action never closes this screen; all other keys go to the superclass.
		boolean t = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Util.showDialog(this, "快广告提醒：", "确定要退出快广告客户端吗？", 2, null, new Handler(){
				@Override
				public void dispatchMessage(Message msg) {
					// dispatchMessage is overridden, so each message sent to this handler is
					// handled here directly. Only what == 1 closes the app: it finishes this
					// screen and then every activity recorded in MyApplication. Any other value
					// leaves everything open.
					if (msg.what == 1) {
						NewAdvertiseActivity.this.finish();
						MyApplication.getInstance().exit() ;
					}
				}
			});
			t = true;
		}else{
			t = super.onKeyDown(keyCode, event);
		}
		return t;
	}

}
