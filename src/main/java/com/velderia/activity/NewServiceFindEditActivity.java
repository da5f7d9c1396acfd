/*
 * Lets the user fill in and submit a service posting, either blank or pre-filled from the JSON
 * string in the "json" intent extra, where the value "0" means no prefill. Captured photos are
 * saved as JPEG files, and their paths and count are kept in the "kgg" shared preferences under
 * img_0, img_1, ... and img_size. onActivityResult writes those keys, Update and onRestart read
 * them to rebuild the three-slot thumbnail row, and the upload reads them to attach files.
 * Submitting runs isEmpty's checks and a confirmation dialog, then upLoadByAsyncHttpClient posts
 * the form, and a success status clears the photo keys and opens the home tab screen.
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

public class NewServiceFindEditActivity extends BaseActivity {
	EditText edit_title;
	EditText edit_quyu;
	EditText edit_miaoshu;
	EditText edit_people;
	EditText edit_phone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the application's activity list so the exit() call after a successful
		// post also closes this screen.
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newservice_find_edit);
		// These preferences hold the phone, image paths and count, device id and location that the
		// form and the upload read.
		sharePre = getSharedPreferences("kgg",
				Context.MODE_PRIVATE);
		Layout_progress = (RelativeLayout) findViewById(R.id.loading_layout);
		showProgress(false);
		back_img = (ImageView) findViewById(R.id.newfindservice_edit_back);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		addPicLayout = (LinearLayout)findViewById(R.id.newfindservice_edit_addimg);
		picArrLayout = (LinearLayout)findViewById(R.id.newfindservice_edit_addimglit);
		addPicLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewServiceFindEditActivity.this);
				}
		});
		listImage_one = (ImageView)findViewById(R.id.newfindservice_edit_addimglit1);
		listImage_two = (ImageView)findViewById(R.id.newfindservice_edit_addimglit2);
		listImage_three = (ImageView)findViewById(R.id.newfindservice_edit_addimglit3);
		listImage_add = (ImageView)findViewById(R.id.newfindservice_edit_addimg_);
		listImage_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewServiceFindEditActivity.this);
			}
		});
		edit_title = (EditText)findViewById(R.id.newfindservice_edit_title);
		edit_quyu = (EditText)findViewById(R.id.newfindservice_edit_quyu);
		edit_miaoshu = (EditText)findViewById(R.id.newfindservice_edit_miaoshu);
		edit_people = (EditText)findViewById(R.id.newfindservice_edit_lianxiren);
		edit_phone = (EditText)findViewById(R.id.newfindservice_edit_phone);
		// The stored phone is only a default; in edit mode the contact_tel from the JSON replaces
		// it a few lines below.
		edit_phone.setText(sharePre.getString("phone", ""));
		String json_string = getIntent().getStringExtra("json");
		// Any value other than "0" is treated as an existing post to edit, and its fields are
		// copied into the form.
		if(!json_string.equals("0")) {
			if(checkjson(json_string)){
				try {
					JSONObject jsonOBJ = new JSONObject(json_string );
					edit_title.setText(jsonOBJ.getString("title"));
					// edit_quyu shows province, city and area titles joined with no separator, the
					// same string that is stored as element 3 of items_diqu.
					edit_quyu.setText(jsonOBJ.getJSONObject("province").getString("title")+
							jsonOBJ.getJSONObject("city").getString("title")+
							jsonOBJ.getJSONObject("area").getString("title"));
					edit_miaoshu.setText(jsonOBJ.getString("account_info"));
					edit_people.setText(jsonOBJ.getString("contact_name"));
					edit_phone.setText(jsonOBJ.getString("contact_tel"));
					// items_diqu layout: elements 0 to 2 are the province, city and area codes
					// sent as ids on upload, and element 3 is the display text that onRestart puts
					// back into edit_quyu.
					items_diqu.clear();
					items_diqu.add(jsonOBJ.getJSONObject("province").getString("code"));
					items_diqu.add(jsonOBJ.getJSONObject("city").getString("code"));
					items_diqu.add(jsonOBJ.getJSONObject("area").getString("code"));
					items_diqu.add(jsonOBJ.getJSONObject("province").getString("title")+
							jsonOBJ.getJSONObject("city").getString("title")+
							jsonOBJ.getJSONObject("area").getString("title"));
				} catch (Exception e) {
				}
			}
		}
		edit_quyu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent mainIntent = new Intent(getContext(),ProvinceActivity.class);
				mainIntent.putExtra("title","请选择区域");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		edit_miaoshu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Clearing miaoshu first means onRestart leaves edit_miaoshu alone unless miaoshu
				// holds a non-empty value when this screen restarts.
				miaoshu = "";
				Intent mainIntent = new Intent(getContext(),MiaoShuActivity.class);
				mainIntent.putExtra("title","服务要求");
				mainIntent.putExtra("miaoshu",edit_miaoshu.getText().toString());
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		checkBox = (CheckBox)findViewById(R.id.newfindservice_edit_check);
		xieyiText = (TextView)findViewById(R.id.newfindservice_edit_checktitle);
		enter_btn = (Button) findViewById(R.id.newfindservice_edit_button);
		enter_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isEmpty()){
					// The dialog reports its choice through this Handler, and only msg.what == 1
					// starts the upload. Other values do nothing.
					Util.showDialog(getContext(), "发布图文广告" ,"快广告！最真最快的广告！您的广告只保留24小时，确定发布吗？", 2, null,new Handler() {
						public void dispatchMessage(Message msg) {
							if(msg.what == 1){
								try {
									// The progress overlay is shown before the post and is hidden
									// in onPosted once a JSON response is parsed.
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
				Intent mainIntent = new Intent(getContext(),AgreementActivity.class);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}
	/**
	 * Collects text fields into params and photo files into files, then hands both to
	 * postDataInBackground. The reply is handled in the OnPosted callback.
	 */
	private void upLoadByAsyncHttpClient() throws IOException{
		Map<String, String> params = new HashMap<String, String>();
		Map<String, File> files = new HashMap<String, File>();
		String json_string = getIntent().getStringExtra("json");
		// ware_id is sent only when editing, and it marks which existing post the server should
		// update.
		if(!json_string.equals("0")) {
			if(checkjson(json_string)){
				try {
					JSONObject jsonOBJ = new JSONObject(json_string );
					params.put("ware_id",  String.valueOf(jsonOBJ.getString("ware_id")));
				} catch (Exception e) {
				}
			}
		}
		// Each saved path becomes part imageN. For example, with img_size 2, img_0 and img_1 are
		// sent as image0 and image1, and "-" is used if a key is absent.
		for (int j = 0; j < sharePre.getInt("img_size", 0); j++) {
			File file = new File(sharePre.getString("img_" + j, "-"));
			files.put("image"+j, file);
		}
		params.put("title",  String.valueOf(edit_title.getText().toString().trim()));
		// These reads assume items_diqu holds at least the three codes, whether from the edit JSON
		// or from area selection.
		params.put("province_id", String.valueOf(items_diqu.get(0)));
		params.put("city_id",  String.valueOf(items_diqu.get(1)));
		params.put("area_id",  String.valueOf(items_diqu.get(2)));
		params.put("account_info",  String.valueOf(edit_miaoshu.getText().toString().trim()));
		params.put("contact_name", String.valueOf(edit_people.getText().toString().trim()));
		params.put("contact_tel",  edit_phone.getText().toString().trim());
		params.put("device_id",sharePre.getString("imei", ""));
		params.put("lat", sharePre.getString("latitude", ""));
		params.put("lon", sharePre.getString("longitud", ""));
		// The callback ignores a null or non-JSON response. For JSON, the status field picks
		// between navigation and showing the server's message.
		postDataInBackground(Urlstr
				+ "PushGetServe/GetServe.json", params, files, new OnPosted() {
			@Override
			public void onPosted(String response) {
				if (response != null) {
					if (checkjson(response)) {
						try {
							JSONObject json = new JSONObject(response);
							if (json.getString("status").equals("success")) {
								Intent mainIntent = new Intent(getContext(),HomeTabHostAcitivity.class);
								startActivity(mainIntent);
								finish();
								// exit() closes the registered activities. The preference keys
								// below are removed afterwards, so the next posting starts with no
								// photos.
								MyApplication.getInstance().exit();
								overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
								// Exactly slots 0 to 2 are cleared, which matches the three
								// thumbnail slots Update can fill.
								sharePre.edit().remove("img_0").commit();
								sharePre.edit().remove("img_1").commit();
								sharePre.edit().remove("img_2").commit();
								sharePre.edit().remove("img_size").commit();
							}else{
								ToastUtil.show(getContext(),json.getString("message"));
							}
							showProgress(false);
						} catch (JSONException e) {
							e.printStackTrace();
							// postFailed runs only when the JSON lacks the expected keys. On that
							// path, showProgress(false) above is skipped.
							postFailed();
						}
					}
				}

		
			}
		});
	}
	/** 校验协议勾选与输入内容，全部有效时返回 true */
	private boolean isEmpty() {
		// Checks run in a fixed order and stop at the first failure, so only one toast is shown
		// per tap. The phone is checked for emptiness before its format.
		if(!checkBox.isChecked()){
			ToastUtil.show(getContext(), "请仔细阅读协议，是否同意？");
			return false;
		}else if("".equals(edit_title.getText().toString().trim())){
			ToastUtil.show(getContext(), "标题不能为空！");
			return false;
		}else if("".equals(edit_quyu.getText().toString().trim())){
			ToastUtil.show(getContext(), "所在区域不能为空！");
			return false;
		}else if("".equals(edit_people.getText().toString().trim())){
			ToastUtil.show(getContext(), "联系人不能为空！");
			return false;
		}else if("".equals(edit_phone.getText().toString().trim())){
			ToastUtil.show(getContext(), "联系电话不能为空！");
			return false;
		}else if(!checkMobile(edit_phone.getText().toString().trim())){
			ToastUtil.show(getContext(), "联系电话格式不正确！");
			return false;
		}
		return true;
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 carries a camera result whose small bitmap is in the "data" extra. Any
		// other code is passed only to the superclass.
		if (requestCode == 1) {
			System.out.println("onActivityResult==>>   "	+ sharePre.getInt("img_size", 0));
			if (resultCode == RESULT_OK) {
				String sdStatus = Environment.getExternalStorageState();
				// Without mounted external storage the capture is dropped, because the file is
				// written under /sdcard/kgg/.
				if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
					Log.i("TestFile","SD card is not avaiable/writeable right now.");
					return;
				} else {
					DateFormat df = new DateFormat();
					// HH is the 24-hour field, so morning and afternoon captures get different names.
					String name = df.format("yyyyMMdd_HHmmss",Calendar.getInstance(Locale.CHINA))+ ".jpg";
					Bitmap bitmap = (Bitmap) data.getExtras().get("data");
					if (bitmap != null) {
						int height = bitmap.getHeight();
						int width = bitmap.getWidth();
						System.out.println("宽 = " + width + "   ,高 = " + height);
						// A portrait bitmap is rotated 270 degrees into landscape. For example,
						// 120 by 160 becomes 160 by 120. Landscape or square bitmaps are kept as
						// they are.
						if (height > width) {
							Matrix m = new Matrix();
							m.postRotate(270);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0,
									bitmap.getWidth(), bitmap.getHeight(), m,true);
						}
					} else {
						return;
					}
					FileOutputStream b = null;
					File file = new File("/sdcard/kgg/");
					file.mkdirs();// 创建文件夹
					String fileName = "/sdcard/kgg/" + name;
					try {
						b = new FileOutputStream(fileName);
						// Quality 100 is the highest JPEG setting. The finally block flushes and
						// closes the stream even when compress returns early.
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
					// The new path goes in the next free slot. For example, with img_size 1 it is
					// stored as img_1, the count becomes 2, and Update is called with index 1.
					if (sharePre.getInt("img_size", 0) < photoNum) {
						// 保存照片路径
						sharePre.edit().putString("img_"+ sharePre.getInt("img_size", 0), fileName).commit();
						sharePre.edit().putInt("img_size",sharePre.getInt("img_size", 0) + 1).commit();
						// 更新UI
						Update(bitmap, sharePre.getInt("img_size", 0) - 1);
					}
				}
			}
		}
	}
	/**
	 * State is the zero-based slot to fill. Clicking that thumbnail opens PhotoPicActivity with
	 * the slot number as "ID".
	 */
	private void Update(Bitmap bitmap, int State) {
		// Once any photo exists, the large add area is swapped for the thumbnail row.
		addPicLayout.setVisibility(View.GONE);
		picArrLayout.setVisibility(View.VISIBLE);
		System.out.println("State = " + State);
		switch (State) {
		case 0:
			listImage_one.setVisibility(View.VISIBLE);
			listImage_one.setImageBitmap(bitmap);
			
			listImage_one.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent in = new Intent();
							in.setClass(getContext(), PhotoPicActivity.class);
							in.putExtra("ID", 0);
							startActivity(in);
						}
					});

			// When this is the only photo, the add button is shown and slots 1 and 2 are emptied,
			// which covers the case where photos beyond the first were removed.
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

			// With exactly two photos, slot 2 is emptied and the add button stays available for a
			// third.
			if (sharePre.getInt("img_size", 0) == 2) {
				listImage_add.setVisibility(View.VISIBLE);
				listImage_three.setVisibility(View.GONE);
				listImage_three.setImageBitmap(null);
			}
			break;
		case 2:
			// Filling the third slot hides the add button, so no further capture can start from
			// the row.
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
		}
	}
	@Override
	protected void onRestart() {
		// The thumbnail row is rebuilt only when PhotoPicActivity.index is not -1 or PHOTO_STATE
		// is 20. Otherwise the existing thumbnails are left as they are.
		if ((PhotoPicActivity.index != -1) || (PHOTO_STATE == 20)) {
			System.out.println("onRestart==>>   " + sharePre.getInt("img_size", 0));
			if (sharePre.getInt("img_size", 0) > 0) {
				// Each saved path is decoded from disk again and passed to Update with its index,
				// so the thumbnails follow the current preference contents.
				for (int i = 0; i < sharePre.getInt("img_size", 0); i++) {
					if (sharePre.getInt("img_size", 0) <= photoNum) {
						Update(BitmapFactory.decodeFile(sharePre.getString("img_"+ i, "-")),i);
					}
					System.gc();
				}
			} else {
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
		// Only a list with a fourth element carries display text, so a list holding just the three
		// codes leaves edit_quyu unchanged.
		if(items_diqu.size()>3){
			edit_quyu.setText(items_diqu.get(3));
		}
		if(!miaoshu.equals("")){
			edit_miaoshu.setText(miaoshu);
		}
		System.gc();
		super.onRestart();
	}
	/**
	 * Listeners use this method because inside an anonymous class, this refers to the listener
	 * rather than the activity.
	 */
	@Override
	protected Context getContext() {
		return this;
	}
	@Override
	public void showProgress(boolean isShow) {
		// The null check covers calls made before onCreate has looked up the loading layout.
		if (Layout_progress != null) {
			if (isShow) {
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				Layout_progress.setVisibility(View.GONE);
			}

		}
	}
}
