/*
 * Lets the user fill in or edit a rental-house listing with camera photos and post it to the
 * server as a multipart request. onCreate wires the form and, when the "json" extra is not "0",
 * prefills it and seeds the static BaseActivity.items_sheshi and items_diqu lists. Picker screens
 * hand their choices back through those statics and BaseActivity.miaoshu, which onRestart copies
 * into the fields. Photos arriving with request code 1 are saved as JPEG files whose paths live in
 * the "kgg" preferences under img_0, img_1, … with the count in img_size, and Update shows them in
 * three thumbnail slots. Submitting runs isEmpty, a confirmation dialog, then
 * upLoadByAsyncHttpClient, which reads the same preferences and statics and removes the image keys
 * on success.
 */
package com.velderia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderia.recorder.Util;
import com.velderia.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewHouseRentEditActivity extends BaseActivity {

	/**
	 * Form inputs; edit_sheshi, edit_quyu and edit_miaoshu are filled by picker screens rather
	 * than typed, and their values are only displayed, while the upload takes the facility and
	 * region ids from the static lists.
	 */
	private EditText edit_title, edit_name, edit_adress, edit_sheshi, edit_shi,
			edit_ting, edit_wei, edit_quyu, edit_mianji, edit_zujin,
			edit_miaoshu, edit_people, edit_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newhouse_rent_edit);
		// The "kgg" preferences are shared state for this screen: saved phone, device id,
		// location, and the photo paths img_N with their count img_size.
		sharePre = getSharedPreferences("kgg", MODE_PRIVATE);
		Layout_progress = (RelativeLayout) this.findViewById(R.id.loading_layout);
		showProgress(false);
		back_img = (ImageView) findViewById(R.id.newrenthouse_edit_back);
		back_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		addPicLayout = (LinearLayout) findViewById(R.id.newrenthouse_edit_addimg);
		picArrLayout = (LinearLayout) findViewById(R.id.newrenthouse_edit_addimglit);
		addPicLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewHouseRentEditActivity.this);
			}
		});
		listImage_one = (ImageView) findViewById(R.id.newrenthouse_edit_addimglit1);
		listImage_two = (ImageView) findViewById(R.id.newrenthouse_edit_addimglit2);
		listImage_three = (ImageView) findViewById(R.id.newrenthouse_edit_addimglit3);
		listImage_add = (ImageView) findViewById(R.id.newrenthouse_edit_addimg_);
		listImage_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewHouseRentEditActivity.this);
			}
		});

		// 赋值处理
		edit_title = (EditText) findViewById(R.id.newrenthouse_edit_title);
		edit_name = (EditText) findViewById(R.id.newrenthouse_edit_name);
		edit_adress = (EditText) findViewById(R.id.newrenthouse_edit_address);
		edit_sheshi = (EditText) findViewById(R.id.newrenthouse_edit_sheshi);
		edit_shi = (EditText) findViewById(R.id.newrenthouse_edit_shi);
		edit_ting = (EditText) findViewById(R.id.newrenthouse_edit_ting);
		edit_wei = (EditText) findViewById(R.id.newrenthouse_edit_wei);
		edit_quyu = (EditText) findViewById(R.id.newrenthouse_edit_quyu);
		edit_mianji = (EditText) findViewById(R.id.newrenthouse_edit_mianji);
		edit_zujin = (EditText) findViewById(R.id.newrenthouse_edit_zujin);
		edit_miaoshu = (EditText) findViewById(R.id.newrenthouse_edit_miaoshu);
		edit_people = (EditText) findViewById(R.id.newrenthouse_edit_lianxiren);
		edit_phone = (EditText) findViewById(R.id.newrenthouse_edit_phone);
		// Default contact phone; in edit mode it is overwritten below by the listing's
		// contact_tel.
		edit_phone.setText(sharePre.getString("phone", ""));
		String json_string = getIntent().getStringExtra("json");
		// "0" marks a new listing; any other value is the listing JSON to edit, and the same test
		// is repeated in upLoadByAsyncHttpClient to decide whether ware_id is sent.
		if (!json_string.equals("0")) {
			if(checkjson(json_string)) {
				try {
					System.out.println(" ===========" + json_string);
					// A missing key throws JSONException, which the empty catch swallows, so every
					// field and list entry before the failing key stays filled and the rest stay
					// as they were.
					JSONObject jsonOBJ = new JSONObject(json_string);
					edit_title.setText(jsonOBJ.getString("title"));
					edit_name.setText(jsonOBJ.getString("xiaoqu"));
					edit_shi.setText(jsonOBJ.getString("shi"));
					edit_ting.setText(jsonOBJ.getString("ting"));
					edit_wei.setText(jsonOBJ.getString("wei"));
					edit_sheshi.setText(getSheshi(jsonOBJ
							.getString("peitaosheshi_id")));
					edit_adress.setText(jsonOBJ.getString("address_info"));
					// Region text is the province, city and area titles joined with no separator,
					// and the same string is stored as items_diqu index 3.
					edit_quyu.setText(jsonOBJ.getJSONObject("province")
							.getString("title")
							+ jsonOBJ.getJSONObject("city").getString("title")
							+ jsonOBJ.getJSONObject("area").getString("title"));
					edit_zujin.setText(jsonOBJ.getString("money"));
					edit_mianji.setText(jsonOBJ.getString("size"));
					edit_miaoshu.setText(jsonOBJ.getString("account_info"));
					edit_people.setText(jsonOBJ.getString("contact_name"));
					edit_phone.setText(jsonOBJ.getString("contact_tel"));
					// Seeds the lists in the layout the rest of this class reads: items_sheshi
					// index 0 is the facility id; items_diqu indices 0 to 2 are the province, city
					// and area codes and index 3 is the display text. After seeding, items_sheshi
					// has one entry, so onRestart (which needs more than one) keeps the text from
					// getSheshi.
					BaseActivity.items_sheshi.clear();
					BaseActivity.items_diqu.clear();
					BaseActivity.items_sheshi.add(jsonOBJ
							.getString("peitaosheshi_id"));
					BaseActivity.items_diqu.add(jsonOBJ.getJSONObject(
							"province").getString("code"));
					BaseActivity.items_diqu.add(jsonOBJ.getJSONObject("city")
							.getString("code"));
					BaseActivity.items_diqu.add(jsonOBJ.getJSONObject("area")
							.getString("code"));
					BaseActivity.items_diqu.add(jsonOBJ
							.getJSONObject("province").getString("title")
							+ jsonOBJ.getJSONObject("city").getString("title")
							+ jsonOBJ.getJSONObject("area").getString("title"));
				} catch (Exception e1) {
				}
			}
		}
		// The chosen facility comes back through BaseActivity.items_sheshi and is shown in
		// onRestart.
		edit_sheshi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent mainIntent = new Intent(getContext(),
						SheshiActivity.class);
				mainIntent.putExtra("title", "请选择设施");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		// The chosen region comes back through BaseActivity.items_diqu and its index 3 is shown in
		// onRestart.
		edit_quyu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent mainIntent = new Intent(getContext(),
						ProvinceActivity.class);
				mainIntent.putExtra("title", "请选择区域");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		edit_miaoshu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cleared before launching so that onRestart only replaces the description when
				// the description screen has set a new non-empty value.
				BaseActivity.miaoshu = "";
				Intent mainIntent = new Intent(getContext(),
						MiaoShuActivity.class);
				mainIntent.putExtra("title", "具体描述");
				mainIntent.putExtra("miaoshu", edit_miaoshu.getText()
						.toString());
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		checkBox = (CheckBox) findViewById(R.id.newrenthouse_edit_check);
		xieyiText = (TextView) findViewById(R.id.newrenthouse_edit_checktitle);
		enter_btn = (Button) findViewById(R.id.newrenthouse_edit_button);
		// Validation runs first; the upload only starts when the confirmation dialog's handler
		// receives what == 1, and any other message is ignored.
		enter_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isEmpty()) {
					Util.showDialog(
							getContext(),
							"发布图文广告",
							"快广告！最真最快的广告！您的广告只保留24小时，确定发布吗？",
							2, null, new Handler() {
								public void dispatchMessage(Message msg) {
									switch (msg.what) {
									case 1: {
										try {
											// The overlay is hidden again in onPosted once a
											// response that checkjson accepts has been handled.
											showProgress(true);
											upLoadByAsyncHttpClient();
										} catch (IOException e) {
											e.printStackTrace();
										}
										break;
									}
									}
								}
							});
				}
			}
		});
		xieyiText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent mainIntent = new Intent(getContext(),
						AgreementActivity.class);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}

	/**
	 * The post runs in the background; its reply is handled on the UI thread.
	 */
	private void upLoadByAsyncHttpClient() throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, File> files = new HashMap<String, File>();
		// ware_id is added only when the screen was opened with listing JSON that parses; a new
		// listing is posted without it.
		String json_string = getIntent().getStringExtra("json");
		if (!json_string.equals("0")) {
			if(checkjson(json_string)) {
				try {
					JSONObject jsonOBJ = new JSONObject(json_string);
					params.put("ware_id", String
							.valueOf(jsonOBJ.getString("ware_id")));
				} catch (Exception e1) {
				}
			}
		}
		// Files are keyed image0 to image(n-1) in the order the photos were stored; a missing path
		// falls back to "-".
		for (int j = 0; j < sharePre.getInt("img_size", 0); j++) {
			File file = new File(sharePre.getString("img_" + j, "-"));
			files.put("image" + j, file);
		}
		params.put("title",
				String.valueOf(edit_title.getText().toString().trim()));
		params.put("address_info",
				String.valueOf(edit_adress.getText().toString().trim()));
		// Empty string when no facility has been chosen.
		params.put("peitaosheshi_id", BaseActivity.items_sheshi.isEmpty() ? ""
				: String.valueOf(BaseActivity.items_sheshi.get(0)));
		params.put("xiaoqu",
				String.valueOf(edit_name.getText().toString().trim()));
		params.put("shi",
				String.valueOf(edit_shi.getText().toString().trim()));
		params.put("ting",
				String.valueOf(edit_ting.getText().toString().trim()));
		params.put("wei",
				String.valueOf(edit_wei.getText().toString().trim()));
		params.put("money",
				String.valueOf(edit_zujin.getText().toString().trim()));
		// items_diqu must hold at least three entries here, or get throws
		// IndexOutOfBoundsException; onCreate seeds them as province, city, area codes.
		params.put("province_id",
				String.valueOf(BaseActivity.items_diqu.get(0)));
		params.put("city_id", String.valueOf(BaseActivity.items_diqu.get(1)));
		params.put("area_id", String.valueOf(BaseActivity.items_diqu.get(2)));
		params.put("size",
				String.valueOf(edit_mianji.getText().toString().trim()));
		params.put("account_info",
				String.valueOf(edit_miaoshu.getText().toString().trim()));
		params.put("contact_name",
				String.valueOf(edit_people.getText().toString().trim()));
		params.put("contact_tel", edit_phone.getText().toString().trim());
		params.put("device_id", sharePre.getString("imei", ""));
		params.put("lat", sharePre.getString("latitude", ""));
		// The preference key is read as "longitud".
		params.put("lon", sharePre.getString("longitud", ""));
		postDataInBackground(Urlstr
				+ "PushSellHouse/RentalHouse.json", params, files, new OnPosted() {
			@Override
			public void onPosted(String response) {
				// For a null response, or one checkjson rejects, nothing below runs, so this
				// callback does not hide the progress overlay.
				if (response != null) {
					if(checkjson(response)) {
						try {
							JSONObject json = new JSONObject(response);
							// On success the home tab screen is opened, and the stored photo keys
							// are then removed so the next listing starts with no pictures; img_0
							// to img_2 match the three thumbnail slots.
							if (json.getString("status").equals("success")) {
								Intent mainIntent = new Intent(getContext(),
										HomeTabHostAcitivity.class);
								startActivity(mainIntent);
								finish();
								MyApplication.getInstance().exit();
								overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
								sharePre.edit().remove("img_0").commit();
								sharePre.edit().remove("img_1").commit();
								sharePre.edit().remove("img_2").commit();
								sharePre.edit().remove("img_size").commit();
							} else {
								// On any other status the server's message is shown and the form
								// stays open for correction.
								ToastUtil.show(getContext(), json.getString("message"));
							}
							showProgress(false);
						} catch (JSONException e) {
							e.printStackTrace();
							// A response that passes checkjson but lacks the expected keys is
							// reported through postFailed.
							postFailed();
						}
					}
				}
			}
		});
	}

	/**
	 * Returns true only when every check passes; despite its name, true means the form may be
	 * submitted. Checks run in order and stop at the first failure, showing a single toast:
	 * agreement ticked, then title, estate name, region, contact, rent, phone present, then phone
	 * format.
	 */
	private boolean isEmpty() {
		boolean isEmpty = true;
		if (!checkBox.isChecked()) {
			isEmpty = false;
			ToastUtil.show(getContext(), "请仔细阅读协议，是否同意？");
		} else if ("".equals(edit_title.getText().toString().trim())) {
			isEmpty = false;
			ToastUtil.show(getContext(), "标题不能为空！");
		} else if ("".equals(edit_name.getText().toString().trim())) {
			isEmpty = false;
			ToastUtil.show(getContext(), "小区名称不能为空！");
		} else if ("".equals(edit_quyu.getText().toString().trim())) {
			isEmpty = false;
			ToastUtil.show(getContext(), "所在区域不能为空！");
		} else if ("".equals(edit_people.getText().toString().trim())) {
			isEmpty = false;
			ToastUtil.show(getContext(), "联系人不能为空！");
		} else if ("".equals(edit_zujin.getText().toString().trim())) {
			isEmpty = false;
			ToastUtil.show(getContext(), "租金不能为空！");
		} else if ("".equals(edit_phone.getText().toString().trim())) {
			isEmpty = false;
			ToastUtil.show(getContext(), "联系电话不能为空！");
		} else if (!checkMobile(edit_phone.getText().toString().trim())) {
			isEmpty = false;
			ToastUtil.show(getContext(), "联系电话格式不正确！");
		}
		return isEmpty;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled; a photo is expected as a Bitmap under the "data" extra.
		switch (requestCode) {
		case 1:
			System.out.println("onActivityResult==>>   "
					+ sharePre.getInt("img_size", 0));
			if (resultCode == RESULT_OK) {
				String sdStatus = Environment.getExternalStorageState();
				// Without mounted external storage the photo is dropped and nothing is recorded.
				if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
					Log.i("TestFile", "SD card is not avaiable/writeable right now.");
					break;
				}
				// The name has one-second resolution and a 24-hour hour field ("HH").
				DateFormat df = new DateFormat();
				String name = df.format("yyyyMMdd_HHmmss",
						Calendar.getInstance(Locale.CHINA)) + ".jpg";
				Bundle bundle = data.getExtras();
				Bitmap bitmap = (Bitmap) bundle.get("data");// 获取相机返回的数据，并转换为Bitmap图片格式
				if (bitmap != null) {
					int bm_h = bitmap.getHeight();// 原图高
					int bm_w = bitmap.getWidth();// 原图宽
					System.out.println("宽 = " + bm_w + "   ,高 = " + bm_h);
					// A taller-than-wide bitmap is turned 270 degrees, so a 120-wide, 160-high
					// image is stored 160 wide and 120 high.
					if (bm_h > bm_w) {
						Matrix matrix = new Matrix();
						matrix.postRotate(270);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
								bitmap.getHeight(), matrix, true);// 从新生成图片
					}
				} else {
					// A result with no bitmap is ignored without touching the preferences.
					return;
				}
				FileOutputStream out = null;
				// The directory is created if needed; the JPEG path is absolute under
				// /sdcard/kgg/.
				File file = new File("/sdcard/kgg/");
				file.mkdirs();
				String fileName = "/sdcard/kgg/" + name;
				try {
					out = new FileOutputStream(fileName);
					// Quality 100; if the file cannot be opened the method returns before
					// recording the photo, and the finally block flushes and closes the stream.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				} finally {
					try {
						if (out != null) {
							out.flush();
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The path is stored under the current count, then the count is raised and Update
				// gets the new count minus one as the slot. Example: img_size 1 stores img_1,
				// becomes 2, and fills slot 1. At the photoNum limit the file is still written but
				// not recorded.
				if (sharePre.getInt("img_size", 0) < BaseActivity.photoNum) {
					sharePre.edit()
							.putString("img_" + sharePre.getInt("img_size", 0),
									fileName).commit();
					sharePre.edit()
							.putInt("img_size",
									sharePre.getInt("img_size", 0) + 1)
							.commit();
					Update(bitmap, sharePre.getInt("img_size", 0) - 1);
				}
			}
			break;
		}
	}

	/* 更新UI处理 */
	private void Update(Bitmap bitmap, int state) {
		// state is the slot index 0 to 2; any other value only swaps the add-picture panel for the
		// thumbnail strip.
		addPicLayout.setVisibility(View.GONE);
		picArrLayout.setVisibility(View.VISIBLE);
		System.out.println("State = " + state);
		switch (state) {
		case 0:
			listImage_one.setVisibility(View.VISIBLE);
			listImage_one.setImageBitmap(bitmap);
			listImage_one.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent in = new Intent();
					in.setClass(getContext(), PhotoPicActivity.class);
					in.putExtra("ID", 0);
					startActivity(in);
				}
			});
			// With a single photo the add button reappears and the second and third slots are
			// cleared.
			if (sharePre.getInt("img_size", 0) == 1) {
				listImage_add.setVisibility(View.VISIBLE);
				listImage_three.setVisibility(View.GONE);
				listImage_three.setImageBitmap(null);
				listImage_two.setVisibility(View.GONE);
				listImage_two.setImageBitmap(null);
			}
			break;
		case 1:
			listImage_two.setVisibility(View.VISIBLE);
			listImage_two.setImageBitmap(bitmap);
			listImage_two.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent in = new Intent();
					in.setClass(getContext(), PhotoPicActivity.class);
					in.putExtra("ID", 1);
					startActivity(in);
				}
			});
			// With two photos the add button reappears and the third slot is cleared.
			if (sharePre.getInt("img_size", 0) == 2) {
				listImage_add.setVisibility(View.VISIBLE);
				listImage_three.setVisibility(View.GONE);
				listImage_three.setImageBitmap(null);
			}
			break;
		case 2:
			// All three slots are full, so the add button is hidden.
			listImage_add.setVisibility(View.GONE);
			listImage_three.setVisibility(View.VISIBLE);
			listImage_three.setImageBitmap(bitmap);
			listImage_three.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent in = new Intent();
					in.setClass(getContext(), PhotoPicActivity.class);
					in.putExtra("ID", 2);
					startActivity(in);
				}
			});
			break;
		}
	}

	@Override
	protected void onRestart() {
		// Thumbnails are rebuilt from the preferences only when one of these two static values is
		// set as tested here.
		if (PhotoPicActivity.index != -1
				|| BaseActivity.PHOTO_STATE == 20) {
			System.out.println("onRestart==>>   "
					+ sharePre.getInt("img_size", 0));
			if (sharePre.getInt("img_size", 0) > 0) {
				// Slots are redrawn in order, so the last one decides the add button. Example:
				// with img_size 2, slot 0 leaves it alone and slot 1 shows it and clears the third
				// slot. When the count exceeds photoNum, no slot is redrawn.
				for (int i = 0; i < sharePre.getInt("img_size", 0); i++) {
					if (sharePre.getInt("img_size", 0) <= BaseActivity.photoNum) {
						Bitmap bitmap;
						// decodeFile returns null for a missing or unreadable file, leaving that
						// slot visible but empty.
						bitmap = BitmapFactory.decodeFile(sharePre.getString("img_"
								+ i, "-"));
						Update(bitmap, i);
					}
					System.gc();
				}
			} else {
				// No stored photos: back to the single add-picture panel.
				addPicLayout.setVisibility(View.VISIBLE);
				picArrLayout.setVisibility(View.GONE);
				listImage_add.setVisibility(View.GONE);
				listImage_three.setVisibility(View.GONE);
				listImage_three.setImageBitmap(null);
				listImage_two.setVisibility(View.GONE);
				listImage_two.setImageBitmap(null);
				System.gc();
			}
		}
		// Copies picker results into the fields: items_diqu index 3 and items_sheshi index 1 hold
		// display text.
		if (BaseActivity.items_diqu.size() > 3) {
			edit_quyu.setText(BaseActivity.items_diqu.get(3));
		}
		if (BaseActivity.items_sheshi.size() > 1) {
			edit_sheshi.setText(BaseActivity.items_sheshi.get(1));
		}
		if (!BaseActivity.miaoshu.equals("")) {
			edit_miaoshu.setText(BaseActivity.miaoshu);
		}
		System.gc();
		super.onRestart();
	}

	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(final boolean isShow) {
		// Toggles the loading overlay; it does nothing if the layout was not found.
		if (Layout_progress != null) {
			if (isShow) {
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}
}
