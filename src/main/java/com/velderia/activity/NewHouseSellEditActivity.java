/*
 * Runs the form for posting or editing a house-for-sale listing. onCreate binds the inputs and,
 * unless the "json" extra is the literal "0", prefills them from that JSON. Camera photos arrive
 * in onActivityResult and are saved as JPEG files. Their paths are kept in the "kgg" preferences
 * as img_0, img_1, … with the count in img_size, and Update draws them into three thumbnail slots.
 * onRestart redraws those thumbnails and copies back region and description values that the
 * screens opened from here leave in shared fields. Submitting runs isEmpty, then a confirm dialog,
 * then upLoadByAsyncHttpClient, which posts the text fields and the stored image files.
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewHouseSellEditActivity extends BaseActivity {

	/**
	 * Form inputs: each one is checked in isEmpty, sent as a POST parameter by
	 * upLoadByAsyncHttpClient, or both (edit_quyu is only checked, edit_address is only sent).
	 */
	private EditText edit_title, edit_quyu, edit_address, edit_name, edit_shi,
			edit_ting, edit_wei, edit_mianji, edit_shoujia, edit_jiceng,
			edit_louceng, edit_miaoshu, edit_people, edit_phone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newhouse_sell_edit);
		// These preferences hold the saved phone, the photo paths and count, and the device and
		// location values read at upload time.
		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);

		Layout_progress = (RelativeLayout) findViewById(R.id.loading_layout);
		// The loading overlay must be bound before this call, because showProgress does nothing
		// while Layout_progress is null.
		showProgress(false);
		back_img = (ImageView) findViewById(R.id.newsellhouse_edit_back);
		back_img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				NewHouseSellEditActivity.this.overridePendingTransition(
						R.anim.fade_in, R.anim.fade_out);
			}

		});

		addPicLayout = (LinearLayout) findViewById(R.id.newsellhouse_edit_addimg);
		picArrLayout = (LinearLayout) findViewById(R.id.newsellhouse_edit_addimglit);

		addPicLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ShowPopwindows(NewHouseSellEditActivity.this);
			}

		});

		listImage_one = (ImageView) findViewById(R.id.newsellhouse_edit_addimglit1);
		listImage_two = (ImageView) findViewById(R.id.newsellhouse_edit_addimglit2);
		listImage_three = (ImageView) findViewById(R.id.newsellhouse_edit_addimglit3);

		listImage_add = (ImageView) findViewById(R.id.newsellhouse_edit_addimg_);
		listImage_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ShowPopwindows(NewHouseSellEditActivity.this);
			}

		});

		edit_title = (EditText) findViewById(R.id.newsellhouse_edit_title);
		edit_name = (EditText) findViewById(R.id.newsellhouse_edit_name);
		edit_shi = (EditText) findViewById(R.id.newsellhouse_edit_shi);
		edit_ting = (EditText) findViewById(R.id.newsellhouse_edit_ting);
		edit_wei = (EditText) findViewById(R.id.newsellhouse_edit_wei);
		edit_quyu = (EditText) findViewById(R.id.newsellhouse_edit_quyu);
		edit_address = (EditText) findViewById(R.id.newsellhouse_edit_address);
		edit_mianji = (EditText) findViewById(R.id.newsellhouse_edit_mianji);
		edit_shoujia = (EditText) findViewById(R.id.newsellhouse_edit_shoujia);
		edit_jiceng = (EditText) findViewById(R.id.newsellhouse_edit_jiceng);
		edit_louceng = (EditText) findViewById(R.id.newsellhouse_edit_louceng);
		edit_miaoshu = (EditText) findViewById(R.id.newsellhouse_edit_miaoshu);
		edit_people = (EditText) findViewById(R.id.newsellhouse_edit_lianxiren);
		edit_phone = (EditText) findViewById(R.id.newsellhouse_edit_phone);
		// Starts from the phone saved in preferences; when editing, the prefill below replaces it
		// with contact_tel.
		edit_phone.setText(sharePre.getString("phone", ""));

		String data = getIntent().getStringExtra("json");
		// "0" marks a new listing; any other value is treated as the JSON of an existing listing
		// to edit.
		if (!data.equals("0")) {
			if (checkjson(data)) {
				// getString throws on a missing key, so prefill stops at the first absent field;
				// the fields filled before it keep their values.
				try {
					JSONObject jsonOBJ = new JSONObject(data);
					edit_title.setText(jsonOBJ.getString("title"));
					edit_name.setText(jsonOBJ.getString("xiaoqu"));
					edit_shi.setText(jsonOBJ.getString("shi"));
					edit_ting.setText(jsonOBJ.getString("ting"));
					edit_wei.setText(jsonOBJ.getString("wei"));
					// The three titles are joined with no separator, so titles "A", "B" and "C"
					// display as "ABC".
					edit_quyu.setText(jsonOBJ.getJSONObject("province")
							.getString("title")
							+ jsonOBJ.getJSONObject("city").getString("title")
							+ jsonOBJ.getJSONObject("area").getString("title"));
					edit_address.setText(jsonOBJ.getString("address_info"));
					edit_louceng.setText(jsonOBJ.getString("house_floor"));
					edit_jiceng.setText(jsonOBJ.getString("floor_count"));
					edit_mianji.setText(jsonOBJ.getString("size"));
					edit_shoujia.setText(jsonOBJ.getString("cost"));
					edit_miaoshu.setText(jsonOBJ.getString("account_info"));
					edit_people.setText(jsonOBJ.getString("contact_name"));
					edit_phone.setText(jsonOBJ.getString("contact_tel"));

					// Index layout of items_diqu: 0 to 2 hold the province, city and area codes
					// sent as province_id, city_id and area_id, and 3 holds the display text.
					// Clearing it first keeps those indices fixed.
					items_diqu.clear();
					items_diqu.add(jsonOBJ.getJSONObject("province").getString(
							"code"));
					items_diqu
							.add(jsonOBJ.getJSONObject("city").getString(
									"code"));
					items_diqu.add(jsonOBJ.getJSONObject("area").getString(
							"code"));
					items_diqu.add(jsonOBJ.getJSONObject("province").getString(
							"title")
							+ jsonOBJ.getJSONObject("city")
									.getString("title")
							+ jsonOBJ.getJSONObject("area").getString("title"));
				} catch (Exception e) {

				}
			}
		}

		edit_quyu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The region text is not returned as a result; onRestart reads it from items_diqu
				// index 3.
				Intent mainIntent = new Intent(getContext(),
						ProvinceActivity.class);
				mainIntent.putExtra("title", "请选择区域");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}

		});

		edit_miaoshu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Cleared before leaving, so onRestart only applies a description that was set
				// during this visit.
				miaoshu = "";
				Intent mainIntent = new Intent(getContext(),
						MiaoShuActivity.class);
				mainIntent.putExtra("title", "具体描述");
				mainIntent.putExtra("miaoshu", edit_miaoshu.getText().toString());
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}

		});

		checkBox = (CheckBox) findViewById(R.id.newsellhouse_edit_check);
		xieyiText = (TextView) findViewById(R.id.newsellhouse_edit_checktitle);
		enter_btn = (Button) findViewById(R.id.newsellhouse_edit_button);

		enter_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// isEmpty returns true only when every check passes, so the dialog appears only
				// for a valid form.
				if (isEmpty()) {
					Util.showDialog(getContext(), "发布图文广告",
							"快广告！最真最快的广告！您的广告只保留24小时，确定发布吗？", 2, null,
							new Handler() {
								@Override
								public void dispatchMessage(
										android.os.Message msg) {
									// what == 1 is the confirm choice; any other message does
									// nothing.
									if (msg.what == 1) {
										try {
											// The overlay stays visible until onPosted hides it.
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

		xieyiText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent mainIntent = new Intent(getContext(),
						AgreementActivity.class);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}

		});

	}

	/** 上传房源信息和图片 */
	private void upLoadByAsyncHttpClient() throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, File> files = new HashMap<String, File>();
		// The same extra is read again so that ware_id is sent only when editing; a new listing is
		// posted without it.
		String data = getIntent().getStringExtra("json");
		if (!data.equals("0")) {
			if (checkjson(data)) {
				try {
					JSONObject jsonOBJ = new JSONObject(data);
					params.put("ware_id", String.valueOf(jsonOBJ
							.getString("ware_id")));
				} catch (Exception e) {

				}
			}
		}

		// Each stored path becomes a part named image0, image1, …; a missing key yields a File
		// named "-".
		for (int j = 0; j < sharePre.getInt("img_size", 0); j++) {
			File file = new File(sharePre.getString("img_" + j, "-"));
			files.put("image" + j, file);
		}
		/** 这里为文字信息 ****/
		params.put("title", String.valueOf(edit_title.getText().toString()
				.trim()));
		params.put("xiaoqu",
				String.valueOf(edit_name.getText().toString().trim()));
		params.put("shi", String.valueOf(edit_shi.getText().toString().trim()));
		params.put("ting",
				String.valueOf(edit_ting.getText().toString().trim()));
		params.put("address_info", String.valueOf(edit_address.getText()
				.toString().trim()));
		params.put("wei", String.valueOf(edit_wei.getText().toString().trim()));
		params.put("cost",
				String.valueOf(edit_shoujia.getText().toString().trim()));
		params.put("house_floor", String.valueOf(edit_louceng.getText()
				.toString().trim()));
		params.put("floor_count", String.valueOf(edit_jiceng.getText()
				.toString().trim()));

		// Needs at least three entries in items_diqu, filled either by the prefill or by the
		// region picker; otherwise get throws.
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
		// Device id and coordinates come from preferences and are empty strings when absent.
		params.put("device_id",
				sharePre.getString("imei", ""));
		params.put("lat",
				sharePre.getString("latitude", ""));
		params.put("lon",
				sharePre.getString("longitud", ""));
		postDataInBackground(Urlstr + "PushSellHouse/SellHouse.json",
				params, files, new OnPosted() {
			@Override
			public void onPosted(String response) {
				// A null or non-JSON response is ignored.
				if (response != null) {
					if (checkjson(response)) {
						try {
							JSONObject json = new JSONObject(response);
							// On success the app opens the home screen, closes this one, and calls
							// exit on the application object.
							if (json.getString("status").equals("success")) {
								Intent mainIntent = new Intent(getContext(),
										HomeTabHostAcitivity.class);
								startActivity(mainIntent);
								finish();
								MyApplication.getInstance().exit();
								overridePendingTransition(R.anim.fade_in,
										R.anim.fade_out);
								// Clears the three image keys and the count so the next form
								// starts with no photos.
								sharePre.edit().remove("img_0").commit();
								sharePre.edit().remove("img_1").commit();
								sharePre.edit().remove("img_2").commit();
								sharePre.edit().remove("img_size").commit();
							} else {
								// Shows the server's own message text when status is not
								// "success".
								ToastUtil.show(getContext(), json.getString("message"));
							}
							showProgress(false);
						} catch (JSONException e) {
							e.printStackTrace();
							// postFailed handles a response that passes checkjson but lacks the
							// expected keys.
							postFailed();
						}
					}
				}
			}
		});
	}

	/** 检查表单，全部有效时返回true ****/
	private boolean isEmpty() {
		// Checks run in a fixed order and only the first failure is shown: agreement box, title,
		// name, region, contact, price, phone presence, then phone format.
		boolean bo = false;
		if (!checkBox.isChecked()) {
			ToastUtil.show(getContext(), "请仔细阅读协议，是否同意？");
		} else if ("".equals(edit_title.getText().toString().trim())) {
			ToastUtil.show(getContext(), "标题不能为空！");
		} else if ("".equals(edit_name.getText().toString().trim())) {
			ToastUtil.show(getContext(), "小区名称不能为空！");
		} else if ("".equals(edit_quyu.getText().toString().trim())) {
			ToastUtil.show(getContext(), "所在区域不能为空！");
		} else if ("".equals(edit_people.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系人不能为空！");
		} else if ("".equals(edit_shoujia.getText().toString().trim())) {
			ToastUtil.show(getContext(), "售价不能为空！");
		} else if ("".equals(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话不能为空！");
		} else if (!checkMobile(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话格式不正确！");
		} else {
			bo = true;
		}
		return bo;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			/** 调用相机获取的图像 */
			System.out.println("onActivityResult==>>   "+sharePre.getInt("img_size", 0));
			if (resultCode == RESULT_OK) {
				String sdStatus = Environment.getExternalStorageState();
				// When external storage is not mounted, the photo is dropped and nothing is
				// stored.
				if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
					Log.i("TestFile", "SD card is not avaiable/writeable right now.");

				} else {
					DateFormat df = new DateFormat();
					// HH is the 24-hour clock, resolved to the second.
					String name = df.format("yyyyMMdd_HHmmss",
							Calendar.getInstance(Locale.CHINA)) + ".jpg";
					// The "data" extra is the bitmap the camera returns directly; without it,
					// nothing is saved.
					Bitmap bitmap = (Bitmap) data.getExtras().get("data");
					if (bitmap != null) {

						int h = bitmap.getHeight();
						int w = bitmap.getWidth();
						System.out.println("宽 = " + w + "   ,高 = " + h);

						// Portrait images are turned 270 degrees, so a 120×160 bitmap becomes
						// 160×120.
						if (h > w) {
							Matrix matrix = new Matrix();// 创建操作图片用的matrix对象
							matrix.postRotate(270);// 执行图片的旋转动作
							// 创建并返回新的图片对象
							bitmap = Bitmap.createBitmap(bitmap, 0, 0,
									bitmap.getWidth(), bitmap.getHeight(),
									matrix, true);
						}
					} else {
						return;
					}

					FileOutputStream fileOut = null;
					// mkdirs creates the folder when it is missing and does nothing when it
					// already exists.
					File file = new File("/sdcard/kgg/");
					file.mkdirs();

					String fileName = "/sdcard/kgg/" + name;
					try {
						// 图片处理完了生成一个本地图片
						fileOut = new FileOutputStream(fileName);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
								fileOut);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return;
					} finally {
						// The stream is flushed and closed on both paths. On FileNotFoundException
						// the method has already returned, so no path is recorded.
						try {
							if (fileOut != null) {
								fileOut.flush();
								fileOut.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// The new path goes in at the current count. For example, with img_size 1 it
					// is stored as img_1, img_size becomes 2, and Update is called with slot 1.
					if (sharePre.getInt("img_size", 0) < photoNum) {
						sharePre.edit()
								.putString("img_" + sharePre.getInt("img_size", 0), fileName)
								.commit();
						sharePre.edit()
								.putInt("img_size", sharePre.getInt("img_size", 0) + 1)
								.commit();
						Update(bitmap, sharePre.getInt("img_size", 0) - 1);
					}

				}
			}
		}
	}

	/**
	 * Reads the whole file into a buffer sized by available() and appends each signed byte in
	 * decimal with no separator, so bytes -1 and -40 give "-1-40". On any I/O error it returns
	 * whatever was built so far.
	 */
	private String UploadImage(String file) {
		StringBuilder sb = new StringBuilder();
		try {
			File path = new File(file);
			FileInputStream fis = new FileInputStream(path);
			byte[] buf = new byte[fis.available()];
			fis.read(buf);
			for (byte element : buf) {
				sb.append(element);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * state is the zero-based slot from 0 to 2. Any other value changes only the two layouts'
	 * visibility.
	 */
	private void Update(Bitmap bitmap, int state) {

		addPicLayout.setVisibility(View.GONE);
		picArrLayout.setVisibility(View.VISIBLE);
		System.out.println("State = " + state);
		switch (state) {
		case 0:
			listImage_one.setVisibility(View.VISIBLE);
			listImage_one.setImageBitmap(bitmap);
			listImage_one.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent showImgIntent = new Intent();
					showImgIntent.setClass(getContext(), PhotoPicActivity.class);
					showImgIntent.putExtra("ID", 0);
					startActivity(showImgIntent);
				}

			});
			// When this is the only photo, the add icon appears and the later slots are emptied,
			// which covers a photo list that was shortened elsewhere.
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
				public void onClick(View view) {
					Intent showImgIntent = new Intent();
					showImgIntent.setClass(getContext(), PhotoPicActivity.class);
					showImgIntent.putExtra("ID", 1);
					startActivity(showImgIntent);
				}

			});
			// With two photos the add icon stays available and slot 2 is emptied.
			if (sharePre.getInt("img_size", 0) == 2) {
				listImage_add.setVisibility(View.VISIBLE);
				listImage_three.setVisibility(View.GONE);
				listImage_three.setImageBitmap(null);
			}
			break;
		case 2:
			// The third slot fills the strip, so the add icon is hidden.
			listImage_add.setVisibility(View.GONE);
			listImage_three.setVisibility(View.VISIBLE);
			listImage_three.setImageBitmap(bitmap);
			listImage_three.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent showImgIntent = new Intent();
					showImgIntent.setClass(getContext(), PhotoPicActivity.class);
					showImgIntent.putExtra("ID", 2);
					startActivity(showImgIntent);
				}

			});
			break;
		}

	}

	@Override
	protected void onRestart() {
		// Thumbnails are redrawn only when PhotoPicActivity.index is not -1 or PHOTO_STATE is 20.
		// Otherwise the slots keep whatever they last showed.
		if (PhotoPicActivity.index != -1 || PHOTO_STATE == 20) {
			// 重新显示已保存的图片
			System.out.println("onRestart==>>   "+sharePre.getInt("img_size", 0));
			if (sharePre.getInt("img_size", 0) > 0) {
				for (int j = 0; j < sharePre.getInt("img_size", 0); j++) {
					// Slots are rebuilt only while the count is within photoNum; each file is
					// decoded from its stored path, and System.gc runs between decodes.
					if (sharePre.getInt("img_size", 0) <= photoNum) {
						Update(BitmapFactory.decodeFile(sharePre.getString("img_" + j, "-")), j);
					}
					System.gc();
				}
			} else {
				// With no photos left, the view returns to the empty add-picture area and all
				// thumbnails are cleared.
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

		// Only a list longer than three holds a display text at index 3 to put back into the
		// region field.
		if (items_diqu.size() > 3) {
			edit_quyu.setText(items_diqu.get(3));
		}

		if(!miaoshu.equals("")){
			edit_miaoshu.setText(miaoshu);
		}
		
		System.gc();

		super.onRestart();
	}

	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean show) {
		if (Layout_progress != null) {
			if (show) {
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}

}
