/*
 * Runs the form for a second-hand "buy" post: description, contact name and phone, plus an
 * agreement checkbox. When editing, the form is prefilled from the "json" extra. Input is checked
 * by isEmpty, confirmed in a dialog, then posted by upLoadByAsyncHttpClient. A success reply opens
 * the home screen and finishes every recorded activity. The description is edited on
 * MiaoShuActivity, and onRestart copies the miaoshu field back into it.
 */
package com.velderia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderia.recorder.Util;
import com.velderia.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewErshouBuyEditActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newershou_buy_edit);
		sharePre = getSharedPreferences("kgg", MODE_PRIVATE);
		picArr = new ArrayList<String>();
		
		Layout_progress = (RelativeLayout) findViewById(R.id.loading_layout);
		// Starts hidden; it is shown only while a post is in progress.
		showProgress(false);
		
		back_img = (ImageView) findViewById(R.id.newershou_buy_edit_back);
		back_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		edit_miaoshu = (EditText) findViewById(R.id.newershou_buy_edit_miaoshu);
		edit_people = (EditText) findViewById(R.id.newershou_buy_edit_lianxiren);
		edit_phone = (EditText) findViewById(R.id.newershou_buy_edit_phone);
		// The saved phone is the default; an editing json with contact_tel replaces it below.
		edit_phone.setText(sharePre.getString("phone", ""));
		String json_string = getIntent().getStringExtra("json");
		// json "0" means a new post. Any other value that passes checkjson prefills the three
		// fields. A missing key or parse error is swallowed, which keeps the fields set so far.
		if(!json_string.equals("0"))
			if (checkjson(json_string)) {
				try {
					JSONObject jsonOBJ = new JSONObject(json_string);
					edit_miaoshu.setText(jsonOBJ.getString("title"));
					edit_people.setText(jsonOBJ.getString("contact_name"));
					edit_phone.setText(jsonOBJ.getString("contact_tel"));
				} catch (Exception e) {
				}
			}
		edit_miaoshu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing miaoshu first means onRestart copies only a value set after this click,
				// not one left over from an earlier edit.
				miaoshu= "";
				Intent mainIntent = null;
				mainIntent = new Intent(getContext(), MiaoShuActivity.class);
				mainIntent.putExtra("title","详细描述");
				mainIntent.putExtra("miaoshu",edit_miaoshu.getText().toString());
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		checkBox = (CheckBox) findViewById(R.id.newershou_buy_edit_check);
		xieyiText = (TextView) findViewById(R.id.newershou_buy_edit_checktitle);
		enter_btn = (Button) findViewById(R.id.newershou_buy_edit_button);
		enter_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isEmpty returns true when the form is complete, so the dialog opens only for
				// valid input.
				if (isEmpty()) {
					Util.showDialog(getContext(), "发布图文广告", "快广告！最真最快的广告！您的广告只保留24小时，确定发布吗？",2 , null, new Handler(){
						@Override
						public void dispatchMessage(Message msg) {
							// Only what == 1 starts the upload; the progress layout is shown first
							// so it is visible during the request.
							if (msg.what == 1) {
								try {
									showProgress(true);
									upLoadByAsyncHttpClient();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}
		});
		
		xieyiText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = null;
				mainIntent = new Intent(getContext(), AgreementActivity.class);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}

	/**
	 * Posts the form in the background and handles its reply on the UI thread. On status
	 * "success" it opens the home screen and finishes all recorded activities. Otherwise it shows
	 * the server's "message".
	 */
	private void upLoadByAsyncHttpClient() throws IOException {
		// 封装文本信息
		Map<String, String> params = new HashMap<String, String>();
		// ware_id is sent only when editing an existing post, that is, when the json extra is not
		// "0" and parses; a new post omits it.
		String json_string = getIntent().getStringExtra("json");
		if (!json_string.equals("0"))
			if (checkjson(json_string)) {
				try {
					JSONObject jsonOBJ = new JSONObject(json_string);
					params.put("ware_id", jsonOBJ.getString("ware_id") + "");
				} catch (Exception e) {
				}
			}
		params.put("title", edit_miaoshu.getText().toString().trim());
		params.put("contact_name", edit_people.getText().toString().trim());
		params.put("contact_tel", edit_phone.getText().toString().trim());
		// Device id and position come from the "kgg" preferences under the keys "imei", "latitude"
		// and "longitud"; a missing key sends an empty string.
		params.put("device_id", sharePre.getString("imei", ""));
		params.put("lat",sharePre.getString("latitude", ""));
		params.put("lon",sharePre.getString("longitud", ""));
		// No files are attached, so only the text fields are posted.
		Map<String, File> files = new HashMap<String, File>();

		// 发出post请求
		postDataInBackground(Urlstr + "PushErShou/Buy.json", params, files, new OnPosted() {
			@Override
			public void onPosted(String response) {
				System.out.println(response);
				// A null or non-JSON reply is ignored.
				if (response != null)
					if (checkjson(response)) {
						try {
							JSONObject json = new JSONObject(response);
							if (json.getString("status").equals("success")) {
								Intent mainIntent = new Intent(getContext(), HomeTabHostAcitivity.class);
								startActivity(mainIntent);
								finish();
								// exit() then finishes every recorded activity, including the menu
								// screens that led here.
								MyApplication.getInstance().exit();
								overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							} else {
								ToastUtil.show(getContext(), json.getString("message"));
							}
							showProgress(false);
						} catch (JSONException e) {
							e.printStackTrace();
							postFailed();
						}
					}
			}
		});
	}

	/**
	 * 验证是否填写完整
	 * 
	 * @return
	 */
	private boolean isEmpty() {
		// Checks run in order and only the first failure is shown as a toast. With the box
		// unchecked and an empty title, only the agreement message appears. A non-empty phone must
		// also pass checkMobile.
		if (!checkBox.isChecked()) {
			ToastUtil.show(getContext(), "请仔细阅读协议，是否同意？");
		} else if ("".equals(edit_miaoshu.getText().toString().trim()) ) {
			ToastUtil.show(getContext(), "我要买标题不能为空！");
		}else if ("".equals(edit_people.getText().toString().trim()) ) {
			ToastUtil.show(getContext(), "联系人不能为空！");
		} else if ("".equals(edit_phone.getText().toString().trim()) ) {
			ToastUtil.show(getContext(), "联系电话不能为空！");
		} else if (!checkMobile(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话格式不正确！");
		} else {
			return true;
		}
		return false;
	}
	
	@Override
	protected void onRestart() {
		// Runs before super.onRestart when returning from another screen; an empty miaoshu keeps
		// the current description.
		if(!miaoshu.equals("")){
			edit_miaoshu.setText(miaoshu);
		}
		super.onRestart();
	}

	@Override
	protected Context getContext() {
		return NewErshouBuyEditActivity.this;
	}

	@Override
	public void showProgress(boolean flag) {
		if(Layout_progress!=null){
			if (flag) {
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Read again at upload time, so any edits made after the prefill are what gets sent.
	 */
	EditText edit_miaoshu, edit_people, edit_phone;
	private ArrayList<String> picArr = null;
}
