/*
 * Screen for creating or editing a listing. onCreate fills the form from the "json" extra unless
 * that extra is "0", and wires the field clicks to other screens. onActivityResult saves each
 * camera photo to a file and records its path in the "kgg" preferences under img_N and img_size.
 * onRestart redraws the previews from those paths and copies back the region (items_diqu) and
 * description (miaoshu) chosen elsewhere. On submit, isEmpty validates the form, a dialog asks for
 * confirmation, and upLoadByAsyncHttpClient posts the fields and image files to
 * PushSetServe/SetServe.json.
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

public class NewServiceEditActivity extends BaseActivity {

	/**
	 * Six form inputs. Their trimmed text is checked in isEmpty and sent as request parameters in
	 * upLoadByAsyncHttpClient.
	 */
	EditText edit_title;
	EditText edit_jiage;
	EditText edit_quyu;
	EditText edit_miaoshu;
	EditText edit_people;
	EditText edit_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newservice_edit);
		// The same preference file supplies the phone, imei and location and holds the photo path
		// list shared by onActivityResult, onRestart, Update and the upload.
		sharePre = getSharedPreferences("kgg", MODE_PRIVATE);
		Layout_progress = (RelativeLayout) findViewById(R.id.loading_layout);
		// The loading overlay stays hidden until the user confirms the submit dialog.
		showProgress(false);
		back_img = (ImageView) findViewById(R.id.newservice_edit_back);
		back_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out); // 渐显动画
			}
		});
		// ---------------------------------添加图片---------------------------------
		addPicLayout = (LinearLayout) findViewById(R.id.newservice_edit_addimg);
		picArrLayout = (LinearLayout) findViewById(R.id.newservice_edit_addimglit);
		addPicLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 点击添加图片
				ShowPopwindows(NewServiceEditActivity.this);
			}
		});

		listImage_one = (ImageView) findViewById(R.id.newservice_edit_addimglit1);
		listImage_two = (ImageView) findViewById(R.id.newservice_edit_addimglit2);
		listImage_three = (ImageView) findViewById(R.id.newservice_edit_addimglit3);

		listImage_add = (ImageView) findViewById(R.id.newservice_edit_addimg_); // 添加更多图片

		// 设置选择图片监听事件
		listImage_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewServiceEditActivity.this);
			}
		});

		// 标题
		edit_title = (EditText) findViewById(R.id.newservice_edit_title);

		// 价格
		edit_jiage = (EditText) findViewById(R.id.newservice_edit_jiage);

		// 地区
		edit_quyu = (EditText) findViewById(R.id.newservice_edit_quyu);

		// 服务描述
		edit_miaoshu = (EditText) findViewById(R.id.newservice_edit_miaoshu);

		edit_people = (EditText) findViewById(R.id.newservice_edit_lianxiren); // 联系人

		edit_phone = (EditText) findViewById(R.id.newservice_edit_phone); // 联系电话
		// This default phone is replaced by contact_tel when listing JSON is supplied below.
		edit_phone.setText(sharePre.getString("phone", "")); // 初始化

		// 反显示代码
		Intent mintent = getIntent();
		String json_string = mintent.getStringExtra("json");
		// An extra of "0" means a new, empty form; anything else that passes checkjson is read as
		// an existing listing to prefill.
		if (!json_string.equals("0") && BaseActivity.checkjson(json_string)) {
			// A missing key throws at that point and the empty catch stops the prefill there.
			// Fields already set keep their values, and items_diqu may be left partly filled.
			try {
				JSONObject jsonOBJ = new JSONObject(json_string);
				edit_title.setText(jsonOBJ.getString("title"));
				edit_jiage.setText(jsonOBJ.getString("cost"));
				// The region text is the three titles joined with no separator, e.g. province "A",
				// city "B", area "C" give "ABC".
				edit_quyu.setText(jsonOBJ.getJSONObject("province").getString(
						"title")
						+ jsonOBJ.getJSONObject("city").getString("title")
						+ jsonOBJ.getJSONObject("area").getString("title"));
				edit_miaoshu.setText(jsonOBJ.getString("account_info"));
				edit_people.setText(jsonOBJ.getString("contact_name"));
				edit_phone.setText(jsonOBJ.getString("contact_tel"));

				// items_diqu layout: indices 0 to 2 hold the codes later sent as province_id,
				// city_id and area_id, and index 3 holds the display text that onRestart shows
				// when the size is above 3.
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
		// 跳转至选择城市界面
		edit_quyu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// No result is awaited here; the chosen region is read from items_diqu in
				// onRestart when this screen comes back.
				Intent mainIntent = new Intent(getContext(),
						ProvinceActivity.class);
				mainIntent.putExtra("title", "请选择区域");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out); // 渐显动画
			}
		});

		// 跳转至编辑服务内容界面
		edit_miaoshu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// miaoshu is cleared before leaving, so onRestart overwrites the field only if
				// miaoshu has become non-empty in the meantime.
				miaoshu = "";
				Intent mainIntent = new Intent(getContext(),
						MiaoShuActivity.class);
				mainIntent.putExtra("title", "服务内容");
				mainIntent.putExtra("miaoshu", edit_miaoshu.getText()
						.toString());
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out); // 渐显动画
			}
		});

		checkBox = (CheckBox) findViewById(R.id.newservice_edit_check);
		xieyiText = (TextView) findViewById(R.id.newservice_edit_checktitle);

		enter_btn = (Button) findViewById(R.id.newservice_edit_button);
		enter_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// isEmpty returns true only when every check passes, so true here means the form
				// is ready to send.
				if (isEmpty()) {

					Util.showDialog(
							getContext(),
							"发布图文广告",
							"快广告！最真最快的广告！您的广告只保留24小时，确定发布吗？",
							2, null, new Handler() {

								public void dispatchMessage(Message msg) {
									// Only a message with what equal to 1 starts the upload; any
									// other message leaves the form as is.
									if (msg.what == 1) {
										try {
											// The overlay is shown before posting and hidden in
											// onPosted once a JSON response has been parsed.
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
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out); // 渐显动画
			}
		});

	}

	/**
	 * Gathers the form values, location and photo files into two maps and hands them to
	 * postDataInBackground. The reply is handled in the OnPosted callback.
	 */
	private void upLoadByAsyncHttpClient() throws IOException {

		Map<String, String> params = new HashMap<String, String>();
		Map<String, File> files = new HashMap<String, File>();

		Intent mintent = getIntent();
		String json_string = mintent.getStringExtra("json");

		// ware_id is sent only when the screen was opened with listing JSON, so a new listing
		// posts without it.
		if (!json_string.equals("0") && BaseActivity.checkjson(json_string)) {
			try {
				JSONObject jsonOBJ = new JSONObject(json_string);
				params.put("ware_id",
						String.valueOf(jsonOBJ.getString("ware_id")));
			} catch (Exception e) {
			}

		}

		// 需要加载图片
		for (int j = 0; j < sharePre.getInt("img_size", 0); j++) {
			File file = new File(sharePre.getString("img_" + j, "-"));
			files.put("image" + j, file);
		}

		params.put("title", String.valueOf(edit_title.getText().toString()
				.trim()));
		params.put("cost", String.valueOf(edit_jiage.getText().toString()
				.trim()));
		// items_diqu must already hold at least three entries, from the prefill or from region
		// selection, or get throws here.
		params.put("province_id", String.valueOf(items_diqu.get(0)));
		params.put("city_id", String.valueOf(items_diqu.get(1)));
		params.put("area_id", String.valueOf(items_diqu.get(2)));
		params.put("account_info", String.valueOf(edit_miaoshu.getText()
				.toString().trim()));
		params.put("contact_name", String.valueOf(edit_people.getText()
				.toString().trim()));
		params.put("contact_tel", edit_phone.getText().toString().trim());
		params.put("device_id", sharePre.getString("imei", ""));
		params.put("lat", sharePre.getString("latitude", ""));
		// Location values are the strings stored under latitude and longitud, or empty if absent.
		params.put("lon", sharePre.getString("longitud", ""));

		postDataInBackground(Urlstr
				+ "PushSetServe/SetServe.json", params, files, new OnPosted() {
			@Override
			public void onPosted(String response_data) {

				// A null or non-JSON reply is ignored and nothing in the UI changes.
				if (response_data != null && checkjson(response_data)) {

					try {
						JSONObject json = new JSONObject(response_data);
						// On "success" the app moves to HomeTabHostAcitivity, finishes this
						// screen, calls MyApplication exit, and clears the stored photo list and
						// miaoshu so the next form starts empty. Any other status shows the
						// server's message.
						if (json.getString("status").equals("success")) {
							Intent mainIntent = new Intent(getContext(),
									HomeTabHostAcitivity.class);
							startActivity(mainIntent);
							finish();
							MyApplication.getInstance().exit();
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							// Only three image keys are removed, matching the three preview slots.
							sharePre.edit().remove("img_0").commit(); // 发布成功清除图片缓存
							sharePre.edit().remove("img_1").commit();
							sharePre.edit().remove("img_2").commit();
							sharePre.edit().remove("img_size").commit();
							miaoshu = "";
						} else {
							ToastUtil.show(getContext(), json.getString("message"));
						}
						showProgress(false);

					} catch (JSONException e) {
						e.printStackTrace();
						// A reply that is JSON but lacks status or message goes to postFailed
						// instead of hiding the overlay here.
						postFailed();
					}
				}
			}
		});
	}

	/**
	 * 判断提交信息是否为空
	 * 
	 */
	private boolean isEmpty() {
		// The checks run in order and stop at the first failure, so each press shows at most one
		// toast. The agreement box is checked first.
		boolean isEmpty = false;

		if (!checkBox.isChecked()) {
			// 如果没有点击服务协议，则不执行提交操作
			ToastUtil.show(getContext(), "请仔细阅读协议，是否同意？");
		} else if ("".equals(edit_title.getText().toString().trim())) {
			ToastUtil.show(getContext(), "标题不能为空！");
		}

		else if ("".equals(edit_quyu.getText().toString().trim())) {
			ToastUtil.show(getContext(), "所在区域不能为空！");
		} else if (("".equals(edit_people.getText().toString().trim()))) {
			ToastUtil.show(getContext(), "联系人不能为空！");
		} else if ("".equals(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话不能为空！");
		} else if (!checkMobile(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话格式不正确！");
		} else {
			isEmpty = true;
		}
		return isEmpty;
	}

	@Override
	protected Context getContext() {
		return NewServiceEditActivity.this;
	}

	// 添加图片返回接口
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled; any other result is passed to super and otherwise
		// ignored.
		if (requestCode == 1) {
			System.out.println("onActivityResult==>>   "
					+ sharePre.getInt("img_size", 0));
			if (resultCode == RESULT_OK) {
				// 实现拍照后图片导入
				String sdStatus = Environment.getExternalStorageState();
				// Without mounted external storage the photo is dropped, and img_size stays
				// unchanged.
				if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
					Log.i("TestFile", "SD card is not avaiable/writeable right now.");
					return;
				}

				// The file name is the current time to the second in the pattern yyyyMMdd_HHmmss,
				// followed by .jpg.
				String name = new DateFormat().format("yyyyMMdd_HHmmss",
						Calendar.getInstance(Locale.CHINA)) + ".jpg";

				// The photo arrives as a Bitmap in the result's "data" extra. If it is null,
				// nothing is saved.
				Bitmap bitmap = (Bitmap) data.getExtras().get("data"); // 获得图片
				if (bitmap != null) {
					// The rotation below runs only when the image is taller than it is wide.
					int h = bitmap.getHeight();
					int w = bitmap.getWidth();
					System.out.println("宽 = " + w + "   ,高 = " + h);
					if (h > w) {
						Matrix matrix = new Matrix();
						// Rotating by 270 swaps the dimensions, e.g. a 120 wide by 160 tall bitmap
						// becomes 160 wide by 120 tall.
						matrix.postRotate(270);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0,
								bitmap.getWidth(), bitmap.getHeight(), matrix,
								true);
					}
				} else {
					return;
				}

				FileOutputStream b = null;
				// Photos are written as quality-100 JPEGs under /sdcard/kgg/, and the directory is
				// created if absent.
				File file = new File("/sdcard/kgg/");
				file.mkdirs();// 创建文件夹
				String fileName = "/sdcard/kgg/" + name;

				try {
					b = new FileOutputStream(fileName);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				} finally {
					// The stream is flushed and closed whether or not compress succeeded. If
					// opening the file failed, the method has already returned.
					if (b != null) {
						try {
							b.flush();
							b.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// A photo is recorded only while the count is below photoNum. Its path goes to
				// img_<count>, then the count is raised and the preview slot is the new count
				// minus one. For example, img_size 1 stores img_1, becomes 2, and calls Update
				// with slot 1.
				if (sharePre.getInt("img_size", 0) < photoNum) {
					sharePre.edit()
							.putString(
									"img_" + sharePre.getInt("img_size", 0),
									fileName).commit();
					sharePre.edit()
							.putInt("img_size",
									sharePre.getInt("img_size", 0) + 1)
							.commit();
					Update(bitmap, sharePre.getInt("img_size", 0) - 1);
				}
			}
		}
	}

	/**
	 * Shows a bitmap in preview slot State (0 to 2), whose click opens PhotoPicActivity with that
	 * slot as ID. Any other State only switches from the add layout to the preview row.
	 */
	private void Update(Bitmap bitmap, int State) {
		addPicLayout.setVisibility(View.GONE);
		picArrLayout.setVisibility(View.VISIBLE);
		System.out.println("State = " + State);
		switch (State) {
		case 0:
			listImage_one.setVisibility(View.VISIBLE);
			listImage_one.setImageBitmap(bitmap);
			listImage_one
					.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent in = new Intent();
							in.setClass(getContext(), PhotoPicActivity.class);
							in.putExtra("ID", 0);
							startActivity(in);
						}
					});
			// With exactly one photo stored, slots two and three are cleared and the add button
			// returns, which removes leftovers after a deletion.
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
			listImage_two
					.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent in = new Intent();
							in.setClass(getContext(), PhotoPicActivity.class);
							in.putExtra("ID", 1);
							startActivity(in);
						}
					});
			// With two photos stored, the third slot is cleared and the add button is shown again.
			if (sharePre.getInt("img_size", 0) == 2) {
				listImage_add.setVisibility(View.VISIBLE);
				listImage_three.setVisibility(View.GONE);
				listImage_three.setImageBitmap(null);
			}
			break;
		case 2:
			// Filling the third slot hides the add button, since all three slots are in use.
			listImage_add.setVisibility(View.GONE);
			listImage_three.setVisibility(View.VISIBLE);
			listImage_three.setImageBitmap(bitmap);
			listImage_three
					.setOnClickListener(new android.view.View.OnClickListener() {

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

	protected void onRestart() {

		// The previews are rebuilt from disk only under this condition; otherwise just the region
		// and description are refreshed.
		if (PhotoPicActivity.index != -1 || PHOTO_STATE == 20) {
			System.out.println("onRestart==>>   "
					+ sharePre.getInt("img_size", 0));
			if (sharePre.getInt("img_size", 0) > 0) {
				// img_size is read again on each pass, and each file is decoded in full. A path
				// that cannot be decoded gives a null bitmap, which leaves that slot empty.
				for (int i = 0; i < sharePre.getInt("img_size", 0); i++) {
					if (sharePre.getInt("img_size", 0) <= photoNum)
						Update(BitmapFactory.decodeFile(sharePre.getString(
								"img_" + i, "-")), i);
					// 将一些不需要的资源回收
					System.gc();
				}
			} else {
				// 如果没有照片获取重置界面
				addPicLayout.setVisibility(View.VISIBLE);
				// With no stored photos, the screen returns to the single add-photo layout, with
				// every preview cleared and hidden.
				picArrLayout.setVisibility(View.GONE);
				listImage_add.setVisibility(View.GONE);
				listImage_three.setVisibility(View.GONE);
				listImage_three.setImageBitmap(null);
				listImage_two.setVisibility(View.GONE);
				listImage_two.setImageBitmap(null);
				System.gc();
			}
		}

		// 判断是否有区域显示
		if (items_diqu.size() > 3) {
			// Index 3 is the region display text; indices 0 to 2 are codes used only for the
			// upload.
			edit_quyu.setText(items_diqu.get(3));
		}

		// 判断描述信息
		if (!miaoshu.equals("")) {
			// The description field changes only when miaoshu has become non-empty since the click
			// that cleared it.
			edit_miaoshu.setText(miaoshu);
		}

		// 回收不需要的资源
		System.gc();

		// super.onRestart runs after the form has been refreshed from shared state.
		super.onRestart();
	}

	@Override
	public void showProgress(final boolean show) {
		// The null check ignores calls made before onCreate has looked up the overlay.
		if (Layout_progress != null) {
			if (show) {
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}

}
