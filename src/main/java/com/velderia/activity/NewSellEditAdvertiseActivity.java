/*
 * Presents a form for creating or editing an image-and-text advertisement and posts it with up to
 * photoNum photos. onCreate wires the views and fills the fields from today's date, the stored
 * phone, and, when editing, the "json" intent extra. Captured photos are saved as JPEGs under
 * /sdcard/kgg, and their paths are kept in the "kgg" preferences as img_size plus img_0, img_1 and
 * so on. onActivityResult writes those keys, Update and onRestart redraw the thumbnail strip from
 * them, and upLoadByAsyncHttpClient sends them and clears them on success. The static
 * BaseActivity.miaoshu carries description text back from MiaoShuActivity, and the Send button
 * goes through isEmpty, then a confirmation dialog, then the upload.
 */
package com.velderia.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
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
import com.velderia.time.JudgeDate;
import com.velderia.time.ScreenInfo;
import com.velderia.time.WheelMain;
import com.velderia.util.ToastUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewSellEditAdvertiseActivity extends BaseActivity {

	private  EditText edit_title, edit_phone, edit_shijian, edit_address, edit_people, edit_miaoshu;
	/**
	 * Rebuilt on every tap of the date field; the dialog's positive button reads the date from
	 * whichever instance was created last.
	 */
	private WheelMain wheelMain;
	/**
	 * Parses the date text back into a Calendar, but only after JudgeDate has accepted it against
	 * the same pattern.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newsell_edit);
		// Must be fetched before the phone prefill below and before any image-path read or write
		// in the later callbacks.
		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);
		Layout_progress = (RelativeLayout) findViewById(R.id.loading_layout);
		showProgress(false);
		back_img = (ImageView) findViewById(R.id.newsell_edit_back);
		back_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		addPicLayout = (LinearLayout) findViewById(R.id.newsell_edit_addimg);
		picArrLayout = (LinearLayout) findViewById(R.id.newsell_edit_addimglit);
		addPicLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewSellEditAdvertiseActivity.this);
			}
		});
		listImage_one = (ImageView) findViewById(R.id.newsell_edit_addimglit1);
		listImage_two = (ImageView) findViewById(R.id.newsell_edit_addimglit2);
		listImage_three = (ImageView) findViewById(R.id.newsell_edit_addimglit3);

		listImage_add = (ImageView) findViewById(R.id.newsell_edit_addimg_);
		listImage_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShowPopwindows();

			}
		});
		edit_title = (EditText) findViewById(R.id.newsell_edit_title);
		edit_shijian = (EditText) findViewById(R.id.newsell_edit_time);
		edit_address = (EditText) findViewById(R.id.newsell_edit_dizhi);
		edit_miaoshu = (EditText) findViewById(R.id.newsell_edit_miaoshu);
		edit_people = (EditText) findViewById(R.id.newsell_edit_lianxiren);
		edit_phone = (EditText) findViewById(R.id.newsell_edit_phone);
		// Stored phone is only a default; the edit-mode JSON below overwrites it with contact_tel.
		edit_phone.setText(sharePre.getString("phone", ""));

		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so February (1) is written as "2"; month and day are not
		// zero-padded, so single digits stay one character.
		edit_shijian.setText(String.valueOf(c.get(Calendar.YEAR)) + "-"
				+ (c.get(Calendar.MONTH) + 1) + "-"
				+ c.get(Calendar.DAY_OF_MONTH));

		// The extra is expected on every launch; "0" marks a new advertisement, and anything else
		// must pass checkjson before its fields are copied in.
		String js = getIntent().getStringExtra("json");
		if (!js.equals("0") && BaseActivity.checkjson(js)) {
			// getString throws on a missing key, so the copy stops at the first absent field;
			// fields set before it keep their JSON values and the rest keep their defaults.
			try {
				JSONObject jsonOBJ = new JSONObject(js);
				edit_title.setText(jsonOBJ.getString("title"));
				edit_address.setText(jsonOBJ.getString("address_info"));
				edit_shijian.setText(jsonOBJ.getString("cxdz_time"));
				edit_miaoshu.setText(jsonOBJ.getString("account_info"));
				edit_people.setText(jsonOBJ.getString("contact_name"));
				edit_phone.setText(jsonOBJ.getString("contact_tel"));
			} catch (Exception ex) {
			}
		}

		edit_shijian.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				final View timepickerview = inflater.inflate(R.layout.timepicker, null);
				ScreenInfo screenInfo = new ScreenInfo(NewSellEditAdvertiseActivity.this);
				wheelMain = new WheelMain(timepickerview);
				wheelMain.screenheight = screenInfo.getHeight();
				String time = edit_shijian.getText().toString();
				Calendar calendar = Calendar.getInstance();
				// Text that does not match yyyy-MM-dd leaves the calendar at the current time, so
				// the wheel opens on today.
				if (JudgeDate.isDate(time, "yyyy-MM-dd")) {
					try {
						calendar.setTime(dateFormat.parse(time));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DATE);
				// month is passed zero-based, as Calendar reports it.
				wheelMain.initDateTimePicker(year, month, day);
				new AlertDialog.Builder(getContext())
						.setTitle("选择时间")
						.setView(timepickerview)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Overwrites the field with WheelMain's formatted result
										// only on confirm; cancelling leaves the text unchanged.
										edit_shijian.setText(wheelMain
												.getTime());
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
		});

		edit_miaoshu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cleared before launching so onRestart copies text back only if MiaoShuActivity
				// sets a new value; the current text is passed in as the starting value.
				BaseActivity.miaoshu = "";
				Intent mainIntent = new Intent(getContext(),
						MiaoShuActivity.class);
				mainIntent.putExtra("title", "活动内容");
				mainIntent.putExtra("miaoshu", edit_miaoshu.getText().toString());
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		checkBox = (CheckBox) findViewById(R.id.newsell_edit_check);
		xieyiText = (TextView) findViewById(R.id.newsell_edit_checktitle);

		enter_btn = (Button) findViewById(R.id.newsell_edit_button);
		enter_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// isEmpty() 返回 true 表示输入合法
				if (isEmpty()) {
					// The handler reacts only to msg.what == 1; any other message leaves the form
					// unsent.
					Util.showDialog(getContext(), "发布图文广告",
							"快广告！最真最快的广告！您的广告只保留24小时，确定发布吗？", 2, null,
							new Handler() {
								public void dispatchMessage(Message msg) {
									if (msg.what == 1) {
										try {
											// The overlay is shown before the request starts and
											// hidden in onPosted once a response parses as JSON.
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
	 * Collects the form fields, the edit id and the stored photo files into two maps and posts
	 * them in one multipart request.
	 */
	private void upLoadByAsyncHttpClient() throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, File> files = new HashMap<String, File>();
		String js = getIntent().getStringExtra("json");
		// ware_id is added only when editing, which is what separates an update from a new post in
		// the request.
		if (!js.equals("0") && BaseActivity.checkjson(js)) {
			try {
				JSONObject jsonOBJ = new JSONObject(js);
				params.put("ware_id", String.valueOf(jsonOBJ.getString("ware_id")));
			} catch (Exception ex) {
			}
		}
		// Sends one file per stored slot, keyed image0, image1 and so on; a missing path falls
		// back to "-".
		for (int j = 0; j < sharePre.getInt("img_size", 0); j++) {
			File file = new File(sharePre.getString("img_" + j, "-"));
			files.put("image" + j, file);
		}
		params.put("title", String.valueOf(edit_title.getText().toString().trim()));
		params.put("cxdz_time", String.valueOf(edit_shijian.getText().toString().trim()));
		params.put("address_info", String.valueOf(edit_address.getText().toString().trim()));
		params.put("account_info", String.valueOf(edit_miaoshu.getText().toString().trim()));
		params.put("contact_name", String.valueOf(edit_people.getText().toString().trim()));
		params.put("contact_tel", edit_phone.getText().toString().trim());
		params.put("device_id", sharePre.getString("imei", ""));
		params.put("lat", sharePre.getString("latitude", ""));
		params.put("lon", sharePre.getString("longitud", ""));
		// Callback body runs with the raw response text, or null.
		postDataInBackground(Urlstr+ "PushCxdz/SetCxdz.json", params, files, new OnPosted() {
			@Override
			public void onPosted(String response) {
				if (response != null && BaseActivity.checkjson(response)) {
					try {
						JSONObject json=new JSONObject(response);
						// On success the app returns to the home tab and the image keys and
						// description are cleared, so the next form starts empty; a failure status
						// shows the server's message and keeps the form.
						if (json.getString("status").equals("success")) {
							Intent mainIntent = new Intent(getContext(), HomeTabHostAcitivity.class);
							startActivity(mainIntent);
							finish();
							MyApplication.getInstance().exit();
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							// 清空图片路径
							sharePre.edit().remove("img_0").commit();
							// Exactly three slot keys are removed here, matching the three
							// thumbnail views.
							sharePre.edit().remove("img_1").commit();
							sharePre.edit().remove("img_2").commit();
							sharePre.edit().remove("img_size").commit();
							BaseActivity.miaoshu = "";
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
	 * Checks run in order and the first failure shows its toast; for example, an unchecked
	 * agreement with an empty title reports only the agreement.
	 */
	private boolean isEmpty() {

		if (!checkBox.isChecked()) {
			ToastUtil.show(getContext(), "请仔细阅读协议，是否同意？");
		} else if ("".equals(edit_title.getText().toString().trim())) {
			ToastUtil.show(getContext(), "标题不能为空！");
		} else if ("".equals(edit_people.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系人不能为空！");
		} else if ("".equals(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话不能为空！");
		} else if (!BaseActivity.checkMobile(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话格式不正确！");
		} else {
			return true;
		}
		return false;
	}

	// 拍照的回調
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 11 and 1 follow the same path and differ only in how the JPEG bytes reach
		// the file.
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap resizeBitmap = null;
		DateFormat df = new DateFormat();
		// This name is only logged; the saved file gets its own timestamp below.
		String str = df.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
		System.out.println("namepath ==>>   "  + str);
		if (requestCode == 11) {
			System.out.println("onActivityResult==>>   "  + sharePre.getInt("img_size", 0));
			if (resultCode == RESULT_OK) {
				String sdStatus = Environment.getExternalStorageState();
				if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
					Log.i("TestFile", "SD card is not avaiable/writeable right now.");
				} else {
					Bundle bundle = data.getExtras();
					// Only the bitmap in the result's "data" extra is used; when it is absent the
					// method returns without saving anything.
					resizeBitmap = (Bitmap) bundle.get("data");
					if (resizeBitmap!=null) {
						int h = resizeBitmap.getHeight();
						int w = resizeBitmap.getWidth();
						System.out.println("宽 = " + w + "   ,高 = " + h);
						// Portrait images are turned 270 degrees, so a 120 wide by 160 high bitmap
						// is stored as 160 by 120.
						if (h > w) {
							Matrix matrix = new Matrix();
							matrix.postRotate(270f);
							resizeBitmap = Bitmap.createBitmap(resizeBitmap, 0, 0,
									resizeBitmap.getWidth(),
									resizeBitmap.getHeight(), matrix, true);
						}
					} else {
						return;
					}
					FileOutputStream out = null;
					DateFormat df1 = new DateFormat();
					// Names have one-second resolution, so two photos saved within the same second
					// get the same path.
					String name = df1.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
					File file = new File("/sdcard/kgg/");					
				    // Creates the folder first so the FileOutputStream below can open a file
				    // inside it.
				    file.mkdirs();  
					String fileName = "/sdcard/kgg/"+name;
					try {
						out = new FileOutputStream(fileName);
						// Written at quality 100 directly into the file stream, which the finally
						// block flushes and closes.
						resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return;
					}finally {
						if (out != null) {
							try {
								out.flush();
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// The JPEG is already on disk, but it is recorded only while slots remain; the
					// new slot index is the old count, so with img_size 1 the path goes to img_1,
					// the count becomes 2 and Update fills slot 1.
					if (sharePre.getInt("img_size", 0) < photoNum) { // 最多上传photoNum张图片
						sharePre.edit().putString("img_" + sharePre.getInt("img_size", 0), fileName).commit();
						sharePre.edit().putInt("img_size", sharePre.getInt("img_size", 0) + 1).commit();
						Update(resizeBitmap, sharePre.getInt("img_size", 0) - 1);
					}
				}
			}
		} else if (requestCode == 1) {
			System.out.println("onActivityResult==>>   " + sharePre.getInt("img_size", 0));
			if (resultCode == RESULT_OK) {
				String sdStatus = Environment.getExternalStorageState();
				if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
					Log.i("TestFile", "SD card is not avaiable/writeable right now.");
				} else {
					Bundle bundle = data.getExtras();
					resizeBitmap = (Bitmap) bundle.get("data");
					if (resizeBitmap!=null) {
						int h = resizeBitmap.getHeight();
						int w = resizeBitmap.getWidth();
						System.out.println("宽 = " + w + "   ,高 = " + h);
						if (h > w) {
							Matrix matrix = new Matrix();
							matrix.postRotate(270f);
							resizeBitmap = Bitmap.createBitmap(resizeBitmap, 0, 0,
									resizeBitmap.getWidth(),resizeBitmap.getHeight(), matrix, true);
						}
					} else {
						return;
					}
					FileOutputStream fos = null;
					BufferedOutputStream bos = null;
					ByteArrayOutputStream baos = null;
					DateFormat df1 = new DateFormat();
					String name = df1.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
					File file = new File("/sdcard/kgg/");					
				    file.mkdirs();  
					String fileName = "/sdcard/kgg/"+name;
					try {
						baos = new ByteArrayOutputStream();
						// Encodes into memory first, then writes the whole byte array through a
						// buffered file stream.
						resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						byte[] dat = baos.toByteArray();
						fos = new FileOutputStream(fileName);
						bos = new BufferedOutputStream(fos);
						bos.write(dat);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					} finally {
						try {
							if (baos != null)baos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (bos != null)bos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (fos != null)fos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (sharePre.getInt("img_size", 0) < photoNum) { // 最多上传photoNum张图片
						sharePre.edit().putString("img_" + sharePre.getInt("img_size", 0), fileName).commit();
						sharePre.edit().putInt("img_size", sharePre.getInt("img_size", 0) + 1).commit();
						Update(resizeBitmap, sharePre.getInt("img_size", 0) - 1);
						System.out.println("namepath ==>>   " + fileName);
					}
				}
			}
		}
	}

	/**
	 * state is the zero-based slot index. The first call hides the empty "add" layout and shows
	 * the strip, and each slot's click opens PhotoPicActivity with its index as "ID". Values other
	 * than 0, 1 and 2 change only the two layouts.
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
				public void onClick(View arg0) {
					Intent in = new Intent();
					in.setClass(getContext(), PhotoPicActivity.class);
					in.putExtra("ID", 0);
					startActivity(in);
					
				}
			});
			// When this is the only photo, the add button is shown again and slots two and three
			// are emptied; this covers redraws after photos are removed.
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
			// The add button comes back only when slot 1 is the last filled one; with three
			// photos, case 2 hides it again.
			if (sharePre.getInt("img_size", 0) == 2) {
				listImage_add.setVisibility(View.VISIBLE);
				listImage_three.setVisibility(View.GONE);
				listImage_three.setImageBitmap(null);
			}
			break;
		case 2:
			// The third slot fills the strip, so no further photo can be added from here.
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
		default:
			break;
		}
	}

	@Override
	protected void onRestart() {
		// The strip is rebuilt only under these two conditions; otherwise the thumbnails stay as
		// they are.
		if (PhotoPicActivity.index != -1 || PHOTO_STATE == 20) {
			System.out.println("onRestart==>>   " + sharePre.getInt("img_size", 0));
			if (sharePre.getInt("img_size", 0) > 0) {
				// Redraws slots in ascending order, so the last call decides the add button's
				// visibility; each bitmap is decoded again from its saved path.
				for (int i = 0; i < sharePre.getInt("img_size", 0); i++) {
					// If the stored count exceeds photoNum, no slot is redrawn.
					if (sharePre.getInt("img_size", 0) <= photoNum) {
						Bitmap bm = BitmapFactory.decodeFile(sharePre.getString("img_" + i,"-"));
						Update(bm, i);
					}
					System.gc();
				}
			} else {
				// No photos remain, so the view returns to its initial empty-picker state.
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
		// Picks up the description that MiaoShuActivity left in the static field after it was
		// cleared on launch.
		if (!BaseActivity.miaoshu.equals("")) {
			edit_miaoshu.setText(BaseActivity.miaoshu);
		}
		System.gc();
		super.onRestart();
	}

	// 获取照片：与其它表单同一个弹窗
	public void ShowPopwindows() {
		// Lets the thumbnail strip's add button reuse the same picker that the empty-state layout
		// opens.
		ShowPopwindows(this);
	}

	@Override
	protected Context getContext() {
		// Inner listeners call this to get the activity as their Context.
		return NewSellEditAdvertiseActivity.this;
	}

	@Override
	public void showProgress(boolean isState) {
		// The null check keeps calls safe if they arrive before onCreate has found the loading
		// layout.
		if (Layout_progress != null) {
			if (isState) {
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}
	
}
