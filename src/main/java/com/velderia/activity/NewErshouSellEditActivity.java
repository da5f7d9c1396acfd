/*
 * Builds a form for posting a second-hand sale listing, fills it from a JSON "json" intent extra
 * when that extra is not "0", and sends the fields plus attached photos to the
 * PushErShou/Sell.json endpoint. Photos are recorded in the "kgg" shared preferences as file paths
 * under img_0, img_1, … with their count in img_size. onActivityResult saves a captured photo and
 * appends its path, Update draws one thumbnail slot, and onRestart redraws every slot from those
 * paths. The static BaseActivity lists items_xinjiu and items_diqu and the inherited miaoshu
 * string carry picked values into onRestart and the upload. A successful post clears that state so
 * the next listing starts empty.
 */
package com.velderia.activity;

import android.annotation.SuppressLint;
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

@SuppressLint({ "NewApi", "HandlerLeak" })
public class NewErshouSellEditActivity extends BaseActivity {

	EditText edit_title, edit_xinjiu, edit_quyu, edit_dizhi, edit_jiage,
			edit_miaoshu, edit_people, edit_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newershou_sell_edit);
		sharePre = getSharedPreferences("kgg", MODE_PRIVATE);
		Layout_progress = (RelativeLayout) findViewById(R.id.loading_layout);
		// The loading overlay starts hidden and is shown only while an upload is in flight.
		showProgress(false) ;
		back_img = (ImageView) findViewById(R.id.newershou_sell_edit_back);
		back_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		addPicLayout = (LinearLayout) findViewById(R.id.newershou_sell_edit_addimg);
		picArrLayout = (LinearLayout) findViewById(R.id.newershou_sell_edit_addimglit);
		addPicLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewErshouSellEditActivity.this);
			}
		});
		listImage_one = (ImageView) findViewById(R.id.newershou_sell_edit_addimglit1);
		listImage_two = (ImageView) findViewById(R.id.newershou_sell_edit_addimglit2);
		listImage_three = (ImageView) findViewById(R.id.newershou_sell_edit_addimglit3);
		listImage_add = (ImageView) findViewById(R.id.newershou_sell_edit_addimg_);
		listImage_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewErshouSellEditActivity.this);
			}
		});

		edit_title = (EditText) findViewById(R.id.newershou_sell_edit_title);
		edit_xinjiu = (EditText) findViewById(R.id.newershou_sell_edit_chengse);
		edit_quyu = (EditText) findViewById(R.id.newershou_sell_edit_quyu);
		edit_dizhi = (EditText) findViewById(R.id.newershou_sell_edit_dizhi);
		edit_jiage = (EditText) findViewById(R.id.newershou_sell_edit_jiage);
		edit_miaoshu = (EditText) findViewById(R.id.newershou_sell_edit_miaoshu);
		edit_people = (EditText) findViewById(R.id.newershou_sell_edit_lianxiren);
		edit_phone = (EditText) findViewById(R.id.newershou_sell_edit_phone);
		// The saved phone number is only a default; the prefill below overwrites it with
		// contact_tel when editing.
		edit_phone.setText(sharePre.getString("phone", ""));

		String json_string = getIntent().getStringExtra("json");
		// Any missing key or bad value throws into the empty catch, so prefill stops at that point
		// and keeps whatever fields were already set.
		if (!json_string.equals("0") && checkjson(json_string)) {

			try {
				JSONObject jsonOBJ = new JSONObject(json_string);
				edit_title.setText(jsonOBJ.getString("title"));
				edit_xinjiu.setText(getXinJiu(jsonOBJ.getString("chengse_id")));
				// Province, city and area titles are joined with no separator, e.g. "A" + "B" +
				// "C" gives "ABC".
				edit_quyu.setText(jsonOBJ.getJSONObject("province").getString(
						"title")
						+ jsonOBJ.getJSONObject("city").getString("title")
						+ jsonOBJ.getJSONObject("area").getString("title"));
				edit_dizhi.setText(jsonOBJ.getString("address_info"));
				edit_jiage.setText(jsonOBJ.getString("cost"));
				edit_miaoshu.setText(jsonOBJ.getString("account_info"));
				edit_people.setText(jsonOBJ.getString("contact_name"));
				edit_phone.setText(jsonOBJ.getString("contact_tel"));

				// After this block items_xinjiu has one entry (the id) and items_diqu has four:
				// province, city and area codes, then the joined title at index 3.
				items_xinjiu.clear();
				items_xinjiu.add(jsonOBJ.getString("chengse_id"));
				items_diqu.clear();
				items_diqu.add(jsonOBJ.getJSONObject("province").getString(
						"code"));
				items_diqu.add(jsonOBJ.getJSONObject("city").getString("code"));
				items_diqu.add(jsonOBJ.getJSONObject("area").getString("code"));
				items_diqu.add(jsonOBJ.getJSONObject("province").getString(
						"title")
						+ jsonOBJ.getJSONObject("city").getString("title")
						+ jsonOBJ.getJSONObject("area").getString("title"));

			} catch (Exception e) {
			}

		}

		edit_xinjiu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent mainIntent = new Intent(getContext(),
						XinJiuActivity.class);
				mainIntent.putExtra("title", "请选择成色");

				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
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
		edit_miaoshu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing miaoshu first means onRestart only replaces the description if a new
				// non-empty value was stored while the editor was open.
				miaoshu = "";
				Intent mainIntent = new Intent(getContext(),
						MiaoShuActivity.class);
				mainIntent.putExtra("title", "详细描述");
				mainIntent.putExtra("miaoshu", edit_miaoshu.getText().toString());
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		checkBox = (CheckBox) findViewById(R.id.newershou_sell_edit_check);
		xieyiText = (TextView) findViewById(R.id.newershou_sell_edit_checktitle);
		enter_btn = (Button) findViewById(R.id.newershou_sell_edit_button);
		enter_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// isEmpty returns true only when every check passes, so the confirmation dialog
				// appears only for a complete form.
				if (isEmpty()) {

					Util.showDialog(
							getContext(),
							"发布图文广告",
							"快广告！最真最快的广告！您的广告只保留24小时，确定发布吗？",
							2, null, new Handler() {
								public void dispatchMessage(android.os.Message msg) {
									// Only a message with what == 1 starts the upload; any other
									// message does nothing.
									if (msg.what == 1) {
										try {
											// The overlay is shown before posting and hidden in
											// onPosted once a JSON response is parsed.
											showProgress(true);
											upLoadByAsyncHttpClient();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								};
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
	}

	private void upLoadByAsyncHttpClient() throws IOException {

		Map<String, String> params = new HashMap<String, String>();
		Map<String, File> files = new HashMap<String, File>();
		String json_string = getIntent().getStringExtra("json");

		// ware_id is sent only when the activity was opened with listing JSON, so the same request
		// serves both new and edited listings.
		if (!json_string.equals("0") && checkjson(json_string)) {
			try {
				JSONObject jsonOBJ = new JSONObject(json_string);
				params.put("ware_id",
						String.valueOf(jsonOBJ.getString("ware_id")));
			} catch (Exception e) {
			}

		}
		// Files are keyed image0 to image(n-1) from img_0 to img_(n-1); a missing path key falls
		// back to the path "-".
		for (int j = 0; j < sharePre.getInt("img_size", 0); j++) {
			File file = new File(sharePre.getString("img_" + j, "-"));
			files.put("image" + j, file);
		}

		params.put("title", String.valueOf(edit_title.getText().toString()
				.trim()));
		// items_diqu holds its codes at index 0, 1 and 2 once a region is shown; a condition left
		// unpicked is sent empty.
		params.put("chengse_id", BaseActivity.items_xinjiu.isEmpty() ? ""
				: String.valueOf(BaseActivity.items_xinjiu.get(0)));
		params.put("cost",
				String.valueOf(edit_jiage.getText().toString().trim()));
		// items_diqu must hold at least three entries by this point, or get(0) to get(2) throw.
		params.put("province_id",
				String.valueOf(BaseActivity.items_diqu.get(0)));
		params.put("city_id", String.valueOf(BaseActivity.items_diqu.get(1)));
		params.put("area_id", String.valueOf(BaseActivity.items_diqu.get(2)));
		params.put("address_info",
				String.valueOf(edit_dizhi.getText().toString().trim()));
		params.put("account_info",
				String.valueOf(edit_miaoshu.getText().toString().trim()));
		params.put("contact_name",
				String.valueOf(edit_people.getText().toString().trim()));
		params.put("contact_tel", edit_phone.getText().toString().trim());
		params.put("device_id", sharePre.getString("imei", ""));
		params.put("lat", sharePre.getString("latitude", ""));
		params.put("lon", sharePre.getString("longitud", ""));

		postDataInBackground(Urlstr + "PushErShou/Sell.json",
				params, files, new OnPosted() {
			@Override
			public void onPosted(String rs) {
				// A null or non-JSON response is ignored here; a JSON body whose status is not
				// "success" shows the server's message instead.
				if (rs != null && checkjson(rs)) {
					try {
						JSONObject json = new JSONObject(rs);
						if (json.getString("status").equals("success")) {
							Intent mainIntent = new Intent(getContext(),
									HomeTabHostAcitivity.class);
							startActivity(mainIntent);
							finish();
							MyApplication.getInstance().exit();
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

							// Only img_0 to img_2 and img_size are removed, matching the three
							// thumbnail slots; items_diqu is left as it is.
							miaoshu = "";
							BaseActivity.items_xinjiu.clear();
							sharePre.edit().remove("img_0").commit();
							sharePre.edit().remove("img_1").commit();
							sharePre.edit().remove("img_2").commit();
						    sharePre.edit().remove("img_size").commit() ;
						} else {
							ToastUtil.show(getContext(), json.getString("message"));
						}
						showProgress(false);
					} catch (JSONException e) {
						e.printStackTrace();
						// A response that passes checkjson but lacks status or message lands here
						// and is handed to postFailed.
						postFailed();
					}
				}
			}
		});
	}

	// Checks run in order and only the first failure is toasted, e.g. an unchecked agreement box
	// with an empty title shows only the agreement message.
	private boolean isEmpty() {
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
		} else if (!checkMobile(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话格式不正确！");
		} else {
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the photo capture whose bitmap arrives in the "data" extra.
		if (requestCode == 1) {

			System.out.println("onActivityResult==>>   "
					+ sharePre.getInt("img_size", 0));
			if (resultCode == RESULT_OK) {

				String state = Environment.getExternalStorageState();
				if (!state.equals(Environment.MEDIA_MOUNTED)) {
					Log.i("TestFile",
							"SD card is not avaiable/writeable right now.");
					return;
				}
				// Names have one-second resolution, so two captures in the same second share a
				// file name and the second overwrites the first.
				DateFormat df = new DateFormat();
				// HH is the 24-hour clock, so morning and evening captures get different names.
				String name = df.format("yyyyMMdd_HHmmss",
						Calendar.getInstance(Locale.CHINA)) + ".jpg";

				Bundle bundle = data.getExtras();
				Bitmap bitmap = (Bitmap) bundle.get("data");
				if (bitmap != null) {
					int bH = bitmap.getHeight();
					int bW = bitmap.getWidth();
					System.out.println("宽 = " + bW + "   ,高 = " + bH);
					// Portrait captures are rotated to landscape
					if (bH > bW) {
						Matrix matrix = new Matrix();
						// A 270° rotation turns, for example, a 120×160 bitmap into a 160×120 one.
						matrix.postRotate(270);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0,
								bitmap.getWidth(), bitmap.getHeight(), matrix,
								true);
					}
				} else {
					return;
				}
				FileOutputStream b = null;
				File file = new File("/sdcard/kgg/");
				file.mkdirs();
				String fileName = "/sdcard/kgg/" + name;
				// If the file cannot be opened the method returns before touching preferences, so
				// the failed capture is not counted.
				try {
					b = new FileOutputStream(fileName);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				} finally {
					if (b != null) {
						try {
							b.flush();
							b.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// The path is stored at the current count, then the count is bumped and Update
				// gets the new count minus one, e.g. img_size 1 writes img_1, becomes 2, and fills
				// slot 1. At the limit the file is still written but not recorded.
				if (sharePre.getInt("img_size", 0) < photoNum) {
					sharePre.edit()
							.putString(
									"img_" + sharePre.getInt("img_size", 0),
									fileName).commit();
					sharePre.edit()
							.putInt("img_size",
									sharePre.getInt("img_size", 0) + 1).commit();
					Update(bitmap, sharePre.getInt("img_size", 0) - 1);
				}
			}
		}
	}

	// state is the slot index 0–2. The add button shows while fewer than three slots are filled,
	// and slot 2 hides it.
	private void Update(Bitmap bitmap, int state) {
		// Any call switches from the empty-state add layout to the thumbnail strip.
		addPicLayout.setVisibility(View.GONE);
		picArrLayout.setVisibility(View.VISIBLE);
		System.out.println("State = " + state);
		switch (state) {
		case 0:

			listImage_one.setVisibility(View.VISIBLE);
			listImage_one.setImageBitmap(bitmap);
			// Each slot opens PhotoPicActivity with its own index as the "ID" extra.
			listImage_one.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent in = new Intent();
					in.setClass(getContext(), PhotoPicActivity.class);
					in.putExtra("ID", 0);
					startActivity(in);

				}
			});
			// With exactly one photo, slots two and three are hidden and their bitmaps cleared so
			// images from removed photos do not linger.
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
			listImage_two.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent in = new Intent();
					in.setClass(getContext(), PhotoPicActivity.class);
					in.putExtra("ID", 1);
					startActivity(in);
				}
			});
			// With exactly two photos, slot three is hidden and cleared and the add button is
			// shown again.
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
			listImage_three.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent in = new Intent();
					in.setClass(getContext(), PhotoPicActivity.class);
					in.putExtra("ID", 2);
					startActivity(in);
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	protected void onRestart() {
		 // Slots are redrawn only when PhotoPicActivity.index is not -1 or PHOTO_STATE is 20;
		 // otherwise thumbnails stay as they are.
		 if (PhotoPicActivity.index != -1 || PHOTO_STATE == 20) {
			 System.out.println("onRestart==>>   "+ sharePre.getInt("img_size",0));
			if (sharePre.getInt("img_size", 0) > 0) {
				// Every stored path is decoded from disk again, so a photo changed or removed
				// elsewhere shows its current state.
				for (int i = 0; i < sharePre.getInt("img_size", 0); i++) {
					if (sharePre.getInt("img_size", 0) <= photoNum) {
						Update(BitmapFactory.decodeFile(sharePre.getString("img_"+ i, "-")), i);
					}
					System.gc();
				}

			} else {
				// No stored photos restores the empty state: add layout visible, strip and extra
				// slots hidden, bitmaps cleared.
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

		// A picked condition's text is read from index 1, so the one-entry list left by prefill
		// keeps the prefilled text.
		if (items_xinjiu.size() > 1) {
			edit_xinjiu.setText(items_xinjiu.get(1));
		}
		// Index 3 holds the region text; prefill leaves four entries, so the joined titles are
		// shown again here.
		if (items_diqu.size() > 3) {
			edit_quyu.setText(items_diqu.get(3));
		}
		if (!miaoshu.equals("")) {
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
	public void showProgress(boolean is) {
		// The null check keeps calls made before the overlay is looked up from failing.
		if (Layout_progress != null) {
			if (is) {

				Layout_progress.setVisibility(View.VISIBLE);

			} else {

				Layout_progress.setVisibility(View.GONE);
			}

		}

	}
}
