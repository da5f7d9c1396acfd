/*
 * Runs a form screen for publishing or editing a rental-house listing. When the "json" extra is
 * not "0", the form is filled from that listing JSON. Camera photos are saved as JPEG files and
 * tracked in the "kgg" preferences as paths img_0, img_1… with a count img_size, and onRestart
 * redraws the thumbnails from those paths. Area codes and description text are shared with other
 * screens through BaseActivity.items_diqu and BaseActivity.miaoshu. Submitting validates the form,
 * asks for confirmation, then posts the fields and photo files, and on success clears the stored
 * photo keys.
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

//新建发布 房租编辑
public class NewHouseForRentEditActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity with the application instance, whose exit() is called after a
		// successful post.
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newhouse_forrent_edit);
		// These private preferences supply the default phone, imei, latitude and longitud values
		// and hold the photo path list shared with onActivityResult, onRestart and the upload.
		sharePre = getSharedPreferences("kgg", MODE_PRIVATE);

		Layout_progress = (RelativeLayout) findViewById(R.id.loading_layout);
		// The loading overlay stays hidden until the user confirms the publish dialog.
		showProgress(false);

		back_img = (ImageView) findViewById(R.id.newforrenthouse_edit_back);
		back_img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		addPicLayout = (LinearLayout) findViewById(R.id.newforrenthouse_edit_addimg);
		picArrLayout = (LinearLayout) findViewById(R.id.newforrenthouse_edit_addimglit);

		addPicLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewHouseForRentEditActivity.this);
			}
		});

		listImage_one = (ImageView) findViewById(R.id.newforrenthouse_edit_addimglit1);
		listImage_two = (ImageView) findViewById(R.id.newforrenthouse_edit_addimglit2);
		listImage_three = (ImageView) findViewById(R.id.newforrenthouse_edit_addimglit3);
		listImage_add = (ImageView) findViewById(R.id.newforrenthouse_edit_addimg_);
		listImage_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewHouseForRentEditActivity.this);

			}
		});

		edit_title = (EditText) findViewById(R.id.newforrenthouse_edit_title);
		edit_quyu = (EditText) findViewById(R.id.newforrenthouse_edit_quyu);
		edit_shi = (EditText) findViewById(R.id.newforrenthouse_edit_shi);
		edit_ting = (EditText) findViewById(R.id.newforrenthouse_edit_ting);
		edit_wei = (EditText) findViewById(R.id.newforrenthouse_edit_wei);
		edit_zujin = (EditText) findViewById(R.id.newforrenthouse_edit_zujin);
		edit_miaoshu = (EditText) findViewById(R.id.newforrenthouse_edit_miaoshu);
		edit_people = (EditText) findViewById(R.id.newforrenthouse_edit_lianxiren);
		edit_phone = (EditText) findViewById(R.id.newforrenthouse_edit_phone);
		// This saved phone is only a default; when editing, the listing's contact_tel replaces it
		// below.
		edit_phone.setText(sharePre.getString("phone", ""));

		Intent myintent = getIntent();
		String json_string = myintent.getStringExtra("json");
		// "0" marks a new listing, and any other value is treated as the listing to edit, but only
		// when checkjson accepts it.
		if (!json_string.equals("0")) {
			if (checkjson(json_string)) {
				try {
					JSONObject jsonOBJ = new JSONObject(json_string);
					edit_title.setText(jsonOBJ.getString("title"));
					edit_shi.setText(jsonOBJ.getString("shi"));
					edit_ting.setText(jsonOBJ.getString("ting"));
					edit_wei.setText(jsonOBJ.getString("wei"));
					// The area text joins the province, city and area titles with no separator, so
					// titles "A", "B", "C" show as "ABC".
					edit_quyu.setText(jsonOBJ.getJSONObject("province")
							.getString("title")
							+ jsonOBJ.getJSONObject("city").getString("title")
							+ jsonOBJ.getJSONObject("area").getString("title"));
					edit_zujin.setText(jsonOBJ.getString("money"));
					edit_miaoshu.setText(jsonOBJ.getString("account_info"));
					edit_people.setText(jsonOBJ.getString("contact_name"));
					edit_phone.setText(jsonOBJ.getString("contact_tel"));
					
					// Indexes 0 to 2 receive the province, city and area codes, which the upload
					// sends as province_id, city_id and area_id; onRestart shows index 3, when
					// present, as the area text.
					BaseActivity.items_diqu.clear();
					BaseActivity.items_diqu.add(jsonOBJ.getJSONObject("province")
							.getString("code"));
					BaseActivity.items_diqu.add(jsonOBJ.getJSONObject("city")
							.getString("code"));
					BaseActivity.items_diqu.add(jsonOBJ.getJSONObject("area")
							.getString("code"));
					items_diqu.add(jsonOBJ.getJSONObject("province")
							.getString("title")
							+ jsonOBJ.getJSONObject("city").getString("title")
							+ jsonOBJ.getJSONObject("area").getString("title"));

				} catch (Exception e) {
				}
			}
		}

		// 区域
		edit_quyu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent mainIntent = new Intent(getContext(),
						ProvinceActivity.class);
				mainIntent.putExtra("title", "请选择区域");
				NewHouseForRentEditActivity.this.startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		// 具体描述
		edit_miaoshu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clearing miaoshu first means onRestart replaces the description only if the
				// description screen stores new text.
				miaoshu = "";
				Intent mainIntent = new Intent(getContext(),
						MiaoShuActivity.class);
				mainIntent.putExtra("title", "具体描述");
				mainIntent.putExtra("miaoshu", edit_miaoshu.getText()
						.toString());
				NewHouseForRentEditActivity.this.startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		checkBox = (CheckBox) findViewById(R.id.newforrenthouse_edit_check);
		xieyiText = (TextView) findViewById(R.id.newforrenthouse_edit_checktitle);

		enter_btn = (Button) findViewById(R.id.newforrenthouse_edit_button);
		enter_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// isEmpty returns true only when every check passes, so the confirm dialog appears
				// only for a valid form.
				if (isEmpty()) {
					 Util.showDialog(getContext(), "发布图文广告",
					 "快广告！最真最快的广告！您的广告只保留24小时，确定发布吗？", 2, null, new Handler() {
					 @Override
					 public void dispatchMessage(Message msg) {
					 // Only a message with what == 1 from the dialog shows the overlay and starts
					 // the upload; any other message does nothing.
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

		// 协议
		xieyiText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent mainIntent = new Intent(getContext(),
						AgreementActivity.class);
				NewHouseForRentEditActivity.this.startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

	}

	// 上传数据
	private void upLoadByAsyncHttpClient() throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, File> files = new HashMap<String, File>();
		Intent myintent = getIntent();
		String json_string = myintent.getStringExtra("json");
		// ware_id is added only for an edited listing whose JSON parses; a new listing posts
		// without it.
		if (!json_string.equals("0")) {
			if (checkjson(json_string)) {
				try {
					JSONObject jsonOBJ = new JSONObject(json_string);
					params.put("ware_id", String.valueOf(jsonOBJ
							.getString("ware_id")));
				} catch (Exception e) {
				}
			}
		}

		// Each saved path becomes a file part named image0, image1…; a missing path key falls back
		// to "-".
		for (int i = 0; i < sharePre.getInt("img_size", 0); i++) {// 图片
			File file = new File(sharePre.getString("img_" + i, "-"));
			files.put("image" + i, file);
		}

		params.put("title", String.valueOf(edit_title.getText().toString()
				.trim())); // 标题
		params.put("shi", String.valueOf(edit_shi.getText().toString().trim())); // 室
		params.put("ting", String.valueOf(edit_ting.getText().toString().trim())); // 厅
		params.put("wei", String.valueOf(edit_wei.getText().toString().trim())); // 卫
		params.put("money", String.valueOf(edit_zujin.getText().toString()
				.trim())); // 价格
		// Requires items_diqu to hold at least three entries, the codes in indexes 0 to 2.
		params.put("province_id",
				String.valueOf(BaseActivity.items_diqu.get(0))); // 省
		params.put("city_id", String.valueOf(BaseActivity.items_diqu.get(1))); // 市
		params.put("area_id", String.valueOf(BaseActivity.items_diqu.get(2)));// 区
		params.put("account_info", String.valueOf(edit_miaoshu.getText()
				.toString().trim())); // 具体描述
		params.put("contact_name", String.valueOf(edit_people.getText()
				.toString().trim())); // 联系人
		params.put("contact_tel", edit_phone.getText().toString().trim()); // 电话
		params.put("device_id", sharePre.getString("imei", ""));
		params.put("lat", sharePre.getString("latitude", ""));
		params.put("lon", sharePre.getString("longitud", ""));

		// The server reply arrives in onPosted as a string; a null reply or one checkjson rejects
		// is ignored.
		postDataInBackground(Urlstr
				+ "PushRentingHouse/SetHouse.json", params, files, new OnPosted() {
			@Override
			public void onPosted(String response) {

				if (response != null) {
					if (checkjson(response)) {
						try {
							JSONObject json = new JSONObject(response);
							// On success it opens the home screen, closes this screen, calls
							// exit(), and then removes the stored photo paths img_0 to img_2 and
							// their count, so the next listing starts with no photos.
							if (json.getString("status").equals("success")) {
								Intent mainIntent = new Intent(getContext(),
										HomeTabHostAcitivity.class);
								startActivity(mainIntent);
								finish();
								MyApplication.getInstance().exit();
								overridePendingTransition(R.anim.fade_in,
										R.anim.fade_out);
								sharePre.edit().remove("img_0").commit();
								sharePre.edit().remove("img_1").commit();
								sharePre.edit().remove("img_2").commit();
								sharePre.edit().remove("img_size").commit();
							} else {
								// Any other status shows the server's message and leaves the form
								// as it is, so the user can correct it and retry.
								ToastUtil.show(getContext(), json.getString("message"));
							}
							// The overlay is hidden after both the success and the message branch;
							// a reply that fails to parse goes to postFailed instead.
							showProgress(false);
						} catch (JSONException e) {
							e.printStackTrace();
							postFailed();
						}
					}
				}
			}
		});
	}

	/**
	 * Checks run in a fixed order and only the first failure is shown: with both title and phone
	 * empty, only the title message appears. The phone is tested for emptiness before rent, but
	 * its format is tested last.
	 */
	private boolean isEmpty() {
		boolean ret = false;
		if (!checkBox.isChecked()) {
			ToastUtil.show(getContext(), "请仔细阅读协议，是否同意？");
		} else if ("".equals(edit_title.getText().toString().trim())) {
			ToastUtil.show(getContext(), "标题不能为空！");
		} else if ("".equals(edit_quyu.getText().toString().trim())) {
			ToastUtil.show(getContext(), "所在区域不能为空！");
		} else if ("".equals(edit_people.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系人不能为空！");
		} else if ("".equals(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话不能为空！");
		} else if ("".equals(edit_zujin.getText().toString().trim())) {
			ToastUtil.show(getContext(), "租金不能为空！");
		} else if (!checkMobile(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话格式不正确！");
		} else {
			ret = true;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the camera capture.
		if (requestCode == 1) {
			System.out.println("onActivityResult==>>   "
					+ sharePre.getInt("img_size", 0));
			// A cancelled capture leaves the photo list unchanged.
			if (resultCode == RESULT_OK) {

				// Without mounted external storage the photo is dropped and nothing is recorded.
				String sdStatus = Environment.getExternalStorageState();
				if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
					Log.i("TestFile", "SD card is not avaiable/writeable right now.");
					return;
				}
				DateFormat df = new DateFormat();
				// The name has one-second resolution, and HH is DateFormat's 24-hour field.
				String name = df.format("yyyyMMdd_HHmmss",
						Calendar.getInstance(Locale.CHINA)) + ".jpg";

				Bundle bundle = data.getExtras();
				// The camera result carries its bitmap in the "data" extra; if that is null the
				// method returns without saving.
				Bitmap smallimagebitmap = (Bitmap) bundle.get("data");
				if (smallimagebitmap != null) {
					int bm_h = smallimagebitmap.getHeight();
					int bm_w = smallimagebitmap.getWidth();
					System.out.println("宽 = " + bm_w + "   ,高 = " + bm_h);
					// A portrait bitmap is turned 270 degrees, so a 120x160 thumbnail becomes
					// 160x120.
					if (bm_h > bm_w) {
						Matrix matrix = new Matrix();
						matrix.postRotate(270f);
						smallimagebitmap = Bitmap.createBitmap(smallimagebitmap,
								0, 0, smallimagebitmap.getWidth(),
								smallimagebitmap.getHeight(), matrix, true);
					}
				} else {
					return;
				}

				// 存入SDcard
				FileOutputStream b = null;
				// mkdirs reports false when the folder already exists, and that result is ignored.
				File file = new File("/sdcard/kgg/");

				file.mkdirs();// 创建文件夹
				String filename_jpg = "/sdcard/kgg/" + name;
				try {
					b = new FileOutputStream(filename_jpg);
					// The bitmap is written as JPEG at quality 100 to a file named by the capture
					// time.
					smallimagebitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				} finally {
					try {
						if (b != null) {
							b.flush();
							b.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// A photo is appended only while the count is below photoNum. With img_size 1, the
				// path goes to img_1, the count becomes 2, and Update fills slot 1.
				if (sharePre.getInt("img_size", 0) < BaseActivity.photoNum) {
					sharePre.edit()
							.putString(
									"img_" + (sharePre.getInt("img_size", 0)),
									filename_jpg).commit();
					sharePre.edit()
							.putInt("img_size",
									sharePre.getInt("img_size", 0) + 1)
							.commit();
					Update(smallimagebitmap, sharePre.getInt("img_size", 0) - 1);
				}

			}
		}
	}

	/**
	 * Shows the photo strip in place of the single add area and fills slot 0, 1 or 2, each opening
	 * PhotoPicActivity with its index. The add button shows again only while free slots remain;
	 * slot 2 hides it. Any other state only toggles the two layouts.
	 */
	private void Update(final Bitmap bitmap, int state) {
		addPicLayout.setVisibility(View.GONE);
		picArrLayout.setVisibility(View.VISIBLE);
		System.out.println("State = " + state);
		switch (state) {
		case 0:
			listImage_one.setVisibility(View.VISIBLE);
			listImage_one.setImageBitmap(bitmap);
			listImage_one.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent();
					in.setClass(getContext(), PhotoPicActivity.class);
					in.putExtra("ID", 0);
					startActivity(in);
				}
			});
			// With exactly one photo stored, slots two and three are cleared, for example after a
			// deletion.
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
				public void onClick(View v) {
					Intent in = new Intent();
					in.setClass(getContext(), PhotoPicActivity.class);
					in.putExtra("ID", 1);
					startActivity(in);
				}
			});
			if (sharePre.getInt("img_size", 0) == 2) {
				listImage_add.setVisibility(View.VISIBLE);
				listImage_three.setVisibility(View.GONE);
				listImage_three.setImageBitmap(null);
			}
			break;
		case 2:
			listImage_add.setVisibility(View.GONE);
			listImage_three.setVisibility(View.VISIBLE);
			listImage_three.setImageBitmap(bitmap);
			listImage_three.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent();
					in.setClass(getContext(), PhotoPicActivity.class);
					in.putExtra("ID", 2);
					startActivity(in);
				}
			});
			break;

		}
	}

	/**
	 * Thumbnails are rebuilt only when PhotoPicActivity.index is not -1 or PHOTO_STATE is 20.
	 */
	@Override
	protected void onRestart() {
		if (PhotoPicActivity.index != -1 || PHOTO_STATE == 20) {
			System.out.println("onRestart==>>   "
					+ sharePre.getInt("img_size", 0));
			if (sharePre.getInt("img_size", 0) > 0) {
				// Each stored path is decoded and drawn in order, so the last call decides the
				// final visibility. For two photos, Update(0) changes nothing else, then Update(1)
				// hides slot three and shows the add button.
				for (int i = 0; i < sharePre.getInt("img_size", 0); i++) {
					// If the count exceeds photoNum, no thumbnail is redrawn.
					if (sharePre.getInt("img_size", 0) <= BaseActivity.photoNum) {
						Bitmap bitmap = BitmapFactory.decodeFile(sharePre
								.getString("img_" + i, "-"));
						Update(bitmap, i);
					}
					System.gc();
				}
			} else {
				// With no photos left, the single add area returns and every slot is cleared.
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

		// 所在区域
		if (BaseActivity.items_diqu.size() > 3) {
			edit_quyu.setText(BaseActivity.items_diqu.get(3));
		}

		// 具体描述
		if (!BaseActivity.miaoshu.equals("")) {
			edit_miaoshu.setText(BaseActivity.miaoshu);
		}

		System.gc();
		super.onRestart();
	}

	/**
	 * Form inputs read by isEmpty and the upload; onCreate fills them from the listing JSON and
	 * onRestart updates the area and description.
	 */
	EditText edit_title;
	EditText edit_quyu;
	EditText edit_shi;
	EditText edit_ting;
	EditText edit_wei;
	EditText edit_zujin;
	EditText edit_miaoshu;
	EditText edit_people;
	EditText edit_phone;

	@Override
	protected Context getContext() {
		// This activity is the context for every toast, dialog and intent here.
		return this;
	}

	@Override
	public void showProgress(final boolean isShow) {
		// The null check keeps calls safe before onCreate assigns the overlay, including calls
		// from the post callback.
		if (Layout_progress != null) {
			if (isShow) {
				System.out.println("isShow = true = " + isShow);
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				System.out.println("isShow = false =  " + isShow);
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}

}
