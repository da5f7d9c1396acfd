/*
 * Previews a video ad and collects its title, region, address, contact and phone before posting
 * them with any local video and image files. The intent supplies "json" ("0" for a new ad,
 * otherwise the existing record used to prefill the form), "path" ("-" when there is no video),
 * "imagePath" and "child_id", which picks the endpoint. The region comes from a picker chain
 * started at ProvinceActivity, which fills BaseActivity.items_diqu; onRestart shows it and the
 * upload reads its codes. Submitting runs isEmpty, then a confirmation dialog, then
 * upLoadByAsyncHttpClient, whose callback either opens the home tab screen or shows the server
 * message.
 */
package com.velderia.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velderia.recorder.Util;
import com.velderia.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the MediaPlayer listeners so that videoView's error and completion callbacks land in
 * onError and onCompletion.
 */
@SuppressLint("NewApi")
public class NewVideoEditActivity extends BaseActivity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Shows the still image as its background until playback starts, then the background is
	 * cleared.
	 */
	private VideoView videoView;
	/** 当前播放的位置 */
	private int prosition = 0;
	/** 是否正在播放 */
	private boolean isPlayer = false;
	/** 子标题ID */
	private String state;
	private ImageView play_btn;
	private Button enter_btn;
	private CheckBox checkBox;
	private TextView xieyiText;
	/**
	 * Their trimmed texts become the upload parameters; edit_quyu only displays the region, and
	 * the codes sent come from items_diqu.
	 */
	EditText edit_title, edit_quyu, edit_address, edit_people, edit_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newvideo_edit);
		// These preferences also supply phone, imei, latitude and longitud, which are read when
		// uploading.
		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);
		// Must be present: the upload calls equals on it to choose the endpoint URL.
		state = getIntent().getStringExtra("child_id");
		Layout_progress = (RelativeLayout) findViewById(R.id.loading_layout);
		videoView = (VideoView) findViewById(R.id.newvideo_edit_surfaceView);
		String json_string = getIntent().getStringExtra("json");
		// With an existing record the image is loaded from the imagePath extra via
		// setImageDownLoading; for a new ad imagePath is a local file turned into a
		// BitmapDrawable.
		if (!json_string.equals("0")) {
			BaseActivity.setImageDownLoading(
					getIntent().getStringExtra("imagePath"), videoView, false);
		} else {
			videoView.setBackground(new BitmapDrawable(getIntent()
					.getStringExtra("imagePath")));
		}
		MediaController mediaController = new MediaController(NewVideoEditActivity.this);
		//声明可视
		mediaController.setVisibility(View.VISIBLE);
		videoView.setMediaController(mediaController);
		
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);

		// "-" means there is no video: no URI is set here, and the play button does nothing.
		if (!getIntent().getStringExtra("path").equals("-")) {
			Uri uri = Uri.parse(getIntent().getStringExtra("path"));
			// This controller replaces the one attached above whenever a video path is given.
			videoView.setMediaController(new MediaController(this));
			videoView.setVideoURI(uri);
			videoView.requestFocus();
		}
		System.out.println(videoView.getWidth() + " , " + videoView.getWidth());
		System.out.println(videoView.getMeasuredWidth() + " , "
				+ videoView.getMeasuredWidth());
		back_img = (ImageView) findViewById(R.id.newvideo_edit_back);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewVideoEditActivity.this.finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		edit_title = (EditText) findViewById(R.id.newvideo_edit_title);
		edit_quyu = (EditText) findViewById(R.id.newvideo_edit_quyu);
		edit_address = (EditText) findViewById(R.id.newvideo_edit_dizhi);
		edit_people = (EditText) findViewById(R.id.newvideo_edit_lianxiren);
		edit_phone = (EditText) findViewById(R.id.newvideo_edit_phone);
		// Default from preferences; a prefilled record overwrites it with contact_tel.
		edit_phone.setText(sharePre.getString("phone", ""));
		// Region codes replace the shared BaseActivity.items_diqu in province, city, area order,
		// since the upload reads them back by index 0 to 2. Any parse error is swallowed, so
		// fields and codes may be only partly filled.
		if (!json_string.equals("0") && BaseActivity.checkjson(json_string)) {
			try {
				JSONObject jsonOBJ = new JSONObject(json_string);
				edit_title.setText(jsonOBJ.getString("title"));
				edit_address.setText(jsonOBJ.getString("address_info"));
				edit_people.setText(jsonOBJ.getString("contact_name"));
				edit_phone.setText(jsonOBJ.getString("contact_tel"));
				// The three titles are joined with no separator, e.g. province "A", city "B", area
				// "C" shows "ABC".
				edit_quyu.setText(jsonOBJ.getJSONObject("province").getString(
						"title")
						+ jsonOBJ.getJSONObject("city").getString("title")
						+ jsonOBJ.getJSONObject("area").getString("title"));
				BaseActivity.items_diqu.clear();
				BaseActivity.items_diqu.add(jsonOBJ.getJSONObject("province")
						.getString("code"));
				BaseActivity.items_diqu.add(jsonOBJ.getJSONObject("city")
						.getString("code"));
				BaseActivity.items_diqu.add(jsonOBJ.getJSONObject("area")
						.getString("code"));

			} catch (Exception e) {
			}
		}
		// Opens the area picker; the choice returns through BaseActivity.items_diqu and is shown
		// in onRestart, since this activity is restarted rather than recreated.
		edit_quyu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent mainIntent = new Intent(getContext(),
						ProvinceActivity.class);
				mainIntent.putExtra("title", "请选择区域");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		checkBox = (CheckBox) findViewById(R.id.newvideo_edit_check);
		xieyiText = (TextView) findViewById(R.id.newvideo_edit_checktitle);
		enter_btn = (Button) findViewById(R.id.newvideo_edit_button);
		play_btn = (ImageView) findViewById(R.id.newvideo_edit_play);
		// Validation runs first; the upload only starts after the user confirms in the dialog.
		enter_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isEmpty()) {
					Util.showDialog(
							getContext(),
							"发布视频广告",
							"快广告！最真最快的广告！您的广告只保留24小时，确定发布吗？",
							2, null, new Handler() {
								@Override
								public void dispatchMessage(Message msg) {
									// Only a message with what == 1 starts the upload; any other
									// value leaves the form untouched.
									if (msg.what == 1) {
										// The progress layout is shown before posting and hidden
										// through showProgress(false) once a JSON response is
										// parsed.
										Layout_progress
												.setVisibility(View.VISIBLE);
										try {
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
			public void onClick(View arg0) {
				Intent mainIntent = new Intent(getContext(),
						AgreementActivity.class);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		play_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!getIntent().getStringExtra("path").equals("-")) {
					// When isPlayer is false the first tap starts playback, flips the flag, hides
					// this button and drops the preview background; when true it pauses if playing
					// and flips the flag back.
					if (isPlayer) {
						if (videoView.isPlaying()) {
							videoView.pause();
						}
						isPlayer = isPlayer ? false : true;
					} else {
						videoView.start();
						isPlayer = isPlayer ? false : true;
						play_btn.setVisibility(View.GONE);
						videoView.setBackground(null);
					}
				}
			}
		});
		
		
	}

	/**
	 * Collects text parameters and local files, picks the endpoint from state, then posts in the
	 * background and handles the reply in onPosted.
	 */
	private void upLoadByAsyncHttpClient() throws IOException {
		Map<String, String> params = new HashMap<String, String>();// 发送post的一些参数数据
		Map<String, File> files = new HashMap<String, File>();// 发送上传文件
		// 付费ID
		String json_string = getIntent().getStringExtra("json");
		// ware_id is sent only for an existing record; a parse error leaves it out silently.
		if (!json_string.equals("0") && BaseActivity.checkjson(json_string)) {
			try {
				JSONObject jsonOBJ = new JSONObject(json_string);
				params.put("ware_id",
						String.valueOf(jsonOBJ.getString("ware_id")));
			} catch (Exception e) {
			}
		}

		// 视频
		String videoName = getIntent().getStringExtra("path");
		System.out.println("videoName = " + videoName);
		if (!videoName.startsWith("http")) {
			if (videoName.endsWith(".mp4") || videoName.endsWith(".3gp")){
				files.put("video", new File(getIntent().getStringExtra("path")));		
			}
		}
		// 图片
		String imgName = getIntent().getStringExtra("imagePath");
		if (!imgName.startsWith("http")) {
			if (imgName.endsWith(".jpg") || imgName.endsWith(".png"))
				files.put("image",
						new File(getIntent().getStringExtra("imagePath")));
		}
		// 标题

		params.put("title", String.valueOf(edit_title.getText().toString()
				.trim()));
		// 地址
		params.put("address_info",
				String.valueOf(edit_address.getText().toString().trim()));
		// 所在区域
		params.put("province_id",
				String.valueOf(BaseActivity.items_diqu.get(0)));
		// Requires items_diqu to hold at least three codes in province, city, area order; isEmpty
		// only checks that the region text is non-empty.
		params.put("city_id", String.valueOf(BaseActivity.items_diqu.get(1)));
		params.put("area_id", String.valueOf(BaseActivity.items_diqu.get(2)));
		// 联系人

		params.put("contact_name",
				String.valueOf(edit_people.getText().toString().trim()));
		// 联系电话

		params.put("contact_tel", edit_phone.getText().toString().trim());
		// Values saved elsewhere under these preference keys; a missing key is sent as an empty
		// string.
		params.put("device_id", sharePre.getString("imei", ""));
		params.put("lat", sharePre.getString("latitude", ""));
		params.put("lon", sharePre.getString("longitud", ""));
		// Remains empty when state matches none of the branches below.
		String pathurl = "";
		// Each branch accepts two spellings of the same child_id, e.g. "qiuzhi" or "Apply" both
		// post to PushApply/SetVideoApply.json.
		if (state.equals("qiuzhi") || state.equals("Apply")) {
			pathurl = Urlstr + "PushApply/SetVideoApply.json";
		} else if (state.equals("zhaopin") || state.equals("Job")) {
			pathurl = Urlstr + "PushJob/SetVideoJob.json";
		} else if (state.equals("buy") || state.equals("ErShouBuy")) {
			pathurl = Urlstr + "PushErShou/BuyVideo.json";
		} else if (state.equals("sell") || state.equals("ErShouSell")) {
			pathurl = Urlstr + "PushErShou/SellVideo.json";
		} else if (state.equals("fabu") || state.equals("SetEvent")) {
			pathurl = Urlstr + "PushEvent/SetEventVideo.json";
		} else if (state.equals("zhaoevent") || state.equals("GetEvent")) {
			pathurl = Urlstr + "PushEvent/GetEventVideo.json";
		} else if (state.equals("chuzu") || state.equals("RentalHouse")) {
			pathurl = Urlstr + "PushSellHouse/RentalHouseVideo.json";
		} else if (state.equals("chushou") || state.equals("SellHouse")) {
			pathurl = Urlstr + "PushSellHouse/SellHouseVideo.json";
		} else if (state.equals("qiuzu") || state.equals("RentingHouse")) {
			pathurl = Urlstr + "PushRentingHouse/SetHouseVideo.json";
		} else if (state.equals("zhao") || state.equals("GetServe")) {
			pathurl = Urlstr + "PushGetServe/GetServeVideo.json";
		} else if (state.equals("tigong") || state.equals("SetServe")) {
			pathurl = Urlstr + "PushSetServe/SetServeVideo.json";
		} else if (state.equals("cuxiao") || state.equals("Cxdz")) {
			pathurl = Urlstr + "PushCxdz/SetCxdzVideo.json";
		}
		postDataInBackground(pathurl, params, files, new OnPosted() {
			@Override
			public void onPosted(String response) {
				// Only a non-null, valid JSON response is handled; anything else leaves the screen
				// as it is.
				if (response != null && checkjson(response)) {
					try {
						JSONObject json = new JSONObject(response);
						// On success the home screen is started before this activity finishes and
						// MyApplication.getInstance().exit() is called.
						if (json.getString("status").equals("success")) {
							Intent mainIntent = new Intent(getContext(),
									HomeTabHostAcitivity.class);

							startActivity(mainIntent);
							NewVideoEditActivity.this.finish();
							MyApplication.getInstance().exit();
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						} else {
							// Any status other than "success" keeps the form open and shows the
							// server's message.
							ToastUtil.show(getContext(), json.getString("message"));
						}
						showProgress(false);
					} catch (JSONException e) {
						e.printStackTrace();
						// Reached when the response lacks a status or message string.
						postFailed();
					}
				}
			}
		});
	}

	/**
	 * Returns true only when every check passes; checks run in the order shown and stop at the
	 * first failure, which shows its own toast.
	 */
	private boolean isEmpty() {
		if (!checkBox.isChecked()) {
			ToastUtil.show(getContext(), "请仔细阅读协议，是否同意？");
			return false;
		} else if ("".equals(edit_title.getText().toString().trim())) {
			ToastUtil.show(getContext(), "标题不能为空！");
			return false;
		} else if ("".equals(edit_quyu.getText().toString().trim())) {
			ToastUtil.show(getContext(), "所在区域不能为空！");
			return false;
		} else if ("".equals(edit_people.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系人不能为空！");
			return false;
		} else if ("".equals(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话不能为空！");
			return false;
		} else if (!BaseActivity.checkMobile(edit_phone.getText().toString()
				.trim())) {
			ToastUtil.show(getContext(), "联系电话格式不正确！");
			return false;
		}
		return true;
	}

	@Override
	protected void onRestart() {
		// Index 3 holds the display text the picker adds after the three codes, so a list of size
		// 3 or less leaves the field unchanged.
		if (BaseActivity.items_diqu.size() > 3) {
			edit_quyu.setText(BaseActivity.items_diqu.get(3));
		}
		super.onRestart();
	};

	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean isShow) {
		if (Layout_progress != null) {
			if (isShow) {
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		// Logs the what and extra codes, then shows a simple dialog; returning true tells
		// VideoView the error is handled.
		System.out.println(arg1 + "=====================" + arg2);
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle("预览").setMessage("文件预览错误！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Rewinds so the next start plays from the beginning; isPlayer is not reset here.
		videoView.seekTo(0);
	}

}
