/*
 * Builds and submits an event post form. When the "json" intent extra holds event JSON, the fields
 * are filled from it; when it is "0", the form starts with defaults. The date comes from a
 * wheel-picker dialog, and the fee comes from a popup filled by the "fufei" preference, which also
 * sets isPay. The description is edited in another screen and comes back through the static
 * BaseActivity.miaoshu, which onRestart reads. Photo paths live in the "kgg" preferences as img_0,
 * img_1 and so on, with img_size as the count; onActivityResult, Update, onRestart and the upload
 * all share that state before the form is posted with its images to PushEvent/SetEvent.json.
 */
package com.velderia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderia.recorder.Util;
import com.velderia.time.JudgeDate;
import com.velderia.time.ScreenInfo;
import com.velderia.time.WheelMain;
import com.velderia.util.ToastUtil;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewEventEditActivity extends BaseActivity {

	/**
	 * Parses the time field's text back into a Calendar when the date picker opens; the pattern
	 * must match the one passed to JudgeDate.isDate there.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private EditText edit_title;

	private EditText edit_shijian;

	private EditText edit_feiyong;

	private EditText edit_miaoshu;

	private EditText edit_people;

	private EditText edit_phone;

	/**
	 * Holds the id of the chosen fee option, not its display title. It starts empty, takes
	 * "is_pay" from incoming JSON, is overwritten by yuefei or nianfei, and is sent as is_pay.
	 */
	private String isPay = "";

	/**
	 * Recreated each time the date dialog opens; the dialog's positive button reads the chosen
	 * date from this instance.
	 */
	private WheelMain wheelMain;

	/**
	 * pop and view are non-null only while the fee popup is showing. Every dismiss path nulls
	 * both, so the fee field's click handler can tell whether to close or open it.
	 */
	private PopupWindow pop = null;

	private View view = null;

	/**
	 * Fee options parsed from the "fufei" preference; yuefei and nianfei read entries 0 and 1 from
	 * it for title and id.
	 */
	private JSONArray jsonArr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newevent_edit);
		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);

		Layout_progress = (RelativeLayout) findViewById(R.id.loading_layout);
		// The loading overlay starts hidden and is shown only once an upload is confirmed.
		showProgress(false);

		back_img = (ImageView) findViewById(R.id.newevent_edit_back);
		back_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		addPicLayout = (LinearLayout) findViewById(R.id.newevent_edit_addimg);
		picArrLayout = (LinearLayout) findViewById(R.id.newevent_edit_addimglit);

		addPicLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewEventEditActivity.this);
			}
		});

		listImage_one = (ImageView) findViewById(R.id.newevent_edit_addimglit1);
		listImage_two = (ImageView) findViewById(R.id.newevent_edit_addimglit2);
		listImage_three = (ImageView) findViewById(R.id.newevent_edit_addimglit3);
		listImage_add = (ImageView) findViewById(R.id.newevent_edit_addimg_);

		listImage_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewEventEditActivity.this);
			}
		});

		edit_title = (EditText) findViewById(R.id.newevent_edit_title);
		edit_shijian = (EditText) findViewById(R.id.newevent_edit_time);
		edit_feiyong = (EditText) findViewById(R.id.newevent_edit_feiyong);
		edit_miaoshu = (EditText) findViewById(R.id.newevent_edit_miaoshu);
		edit_people = (EditText) findViewById(R.id.newevent_edit_lianxiren);
		edit_phone = (EditText) findViewById(R.id.newevent_edit_phone);

		// Prefills the phone from the stored preference; a contact_tel in the incoming JSON
		// replaces it below.
		edit_phone.setText(sharePre.getString("phone", ""));

		Calendar calendar = Calendar.getInstance();
		// The default date is not zero-padded: a month index of 2 becomes 3, so the fifth day
		// shows as ...-3-5.
		edit_shijian.setText(new StringBuilder().append(calendar.get(Calendar.YEAR)).append("-").append((calendar.get(Calendar.MONTH) + 1)).append("-")
				.append(calendar.get(Calendar.DAY_OF_MONTH)));
		edit_phone.setText(sharePre.getString("phone", ""));

		String json_string = getIntent().getStringExtra("json");
		// "0" marks a new event and keeps the defaults. Otherwise, if a key is missing, the catch
		// ends the prefill but keeps the fields already set.
		if (!json_string.equals("0") && BaseActivity.checkjson(json_string)) {
			try {
				JSONObject jsonOBJ = new JSONObject(json_string);
				edit_title.setText(jsonOBJ.getString("title"));
				// The field shows text derived from is_pay, while isPay keeps the raw value for
				// upload.
				edit_feiyong.setText(getFeiyong(jsonOBJ.getString("is_pay")));
				isPay = jsonOBJ.getString("is_pay");
				edit_shijian.setText(jsonOBJ.getString("event_time"));
				edit_miaoshu.setText(jsonOBJ.getString("account_info"));
				edit_people.setText(jsonOBJ.getString("contact_name"));
				edit_phone.setText(jsonOBJ.getString("contact_tel"));
			} catch (Exception e) {

			}
		}

		edit_shijian.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 时间选择
				final View timepickerview = LayoutInflater.from(getContext()).inflate(R.layout.timepicker, null);
				ScreenInfo screenInfo = new ScreenInfo(NewEventEditActivity.this);
				wheelMain = new WheelMain(timepickerview);
				wheelMain.screenheight = screenInfo.getHeight();
				String time = edit_shijian.getText().toString();
				Calendar calendar = Calendar.getInstance();
				// If the field text does not match yyyy-MM-dd, the picker opens on today's date
				// instead.
				if (JudgeDate.isDate(time, "yyyy-MM-dd")) {
					try {
						calendar.setTime(dateFormat.parse(time));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				int year = calendar.get(Calendar.YEAR);
				// Calendar months are zero-based, and this value is passed to the picker
				// unchanged.
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				wheelMain.initDateTimePicker(year, month, day);
				new AlertDialog.Builder(getContext()).setTitle("选择时间").setView(timepickerview).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//当点击DateTimeDialog界面的确定按钮时
						edit_shijian.setText(wheelMain.getTime());
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
		});

		edit_feiyong.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tapping the fee field while its popup is open closes the popup instead of
				// stacking a second one.
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
					view = null;
					pop = null;
				} else {
					ShowPopSelect();
				}
			}
		});

		edit_miaoshu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clears the shared description before opening the editor, so onRestart copies
				// text only if it was set again while the editor was open.
				BaseActivity.miaoshu = "";
				Intent mainIntent = new Intent(getContext(), MiaoShuActivity.class);
				mainIntent.putExtra("title", "活动内容");
				mainIntent.putExtra("miaoshu", edit_miaoshu.getText().toString());
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		checkBox = (CheckBox) findViewById(R.id.newevent_edit_check);
		xieyiText = (TextView) findViewById(R.id.newevent_edit_checktitle);
		enter_btn = (Button) findViewById(R.id.newevent_edit_button);

		enter_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// isEmpty returns true only when every check passes. The confirmation dialog's
				// Handler then starts the upload only for message what 1.
				if (isEmpty()) {
					Util.showDialog(getContext(), "发布图文广告", "快广告！最真最快的广告！您的广告只保留24小时，确定发布吗？", 2, null, new Handler() {

						@Override
						public void dispatchMessage(Message msg) {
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

		xieyiText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent mainIntent = new Intent(getContext(), AgreementActivity.class);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

	}

	/**
	 * Collects the form fields, the device id and stored location into string params, and the
	 * recorded photo files into a file map, then posts both in the background.
	 */
	private void upLoadByAsyncHttpClient() throws IOException {
		Map<String, String> params = new HashMap<String, String>();

		String json_string = getIntent().getStringExtra("json");
		// ware_id is sent only when the form was opened with existing event JSON.
		if (!json_string.equals("0") && BaseActivity.checkjson(json_string)) {
			try {
				JSONObject jsonOBJ = new JSONObject(json_string);
				params.put("ware_id", String.valueOf(jsonOBJ.getString("ware_id")));
			} catch (Exception e) {

			}
		}

		Map<String, File> files = new HashMap<String, File>();
		// Each recorded photo goes out under the key image0, image1 and so on; an index with no
		// stored path gets a File named "-".
		for (int j = 0; j < sharePre.getInt("img_size", 0); j++) {
			File file = new File(sharePre.getString("img_" + j, "-"));
			files.put("image" + j, file);
		}

		params.put("title", String.valueOf(edit_title.getText().toString().trim()));
		params.put("event_time", String.valueOf(edit_shijian.getText().toString().trim()));
		params.put("is_pay", String.valueOf(isPay));
		params.put("account_info", String.valueOf(edit_miaoshu.getText().toString().trim()));
		params.put("contact_name", String.valueOf(edit_people.getText().toString().trim()));
		params.put("contact_tel", edit_phone.getText().toString().trim());
		params.put("device_id", sharePre.getString("imei", ""));
		params.put("lat", sharePre.getString("latitude", ""));
		params.put("lon", sharePre.getString("longitud", ""));

		postDataInBackground(Urlstr + "PushEvent/SetEvent.json", params, files, new OnPosted() {
			@Override
			public void onPosted(String response) {
				if (response != null && checkjson(response)) {
					try {
						JSONObject json = new JSONObject(response);
						// On success this returns to the home tab, calls exit on the app's tracked
						// activities, and removes photo keys img_0 to img_2 plus img_size, so the
						// next form starts with no photos.
						if (json.getString("status").equals("success")) {
							Intent mainIntent = new Intent(getContext(), HomeTabHostAcitivity.class);
							startActivity(mainIntent);
							finish();
							MyApplication.getInstance().exit();
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

							sharePre.edit().remove("img_0").commit();
							sharePre.edit().remove("img_1").commit();
							sharePre.edit().remove("img_2").commit();

							sharePre.edit().remove("img_size").commit();
						} else {
							// On a non-success status, the server's message is shown and the form
							// stays open for another try.
							ToastUtil.show(getContext(), json.getString("message"));
						}
						// The overlay is hidden after either outcome.
						showProgress(false);
					} catch (JSONException e) {
						e.printStackTrace();
						// A response that passes checkjson but lacks an expected key is handed to
						// postFailed.
						postFailed();
					}
				}
			}
		});
	}

	/**
	 * Checks run in order and only the first failure is toasted: agreement box, title, contact
	 * name, empty phone, then phone format.
	 */
	private boolean isEmpty() {
		boolean flag = false;
		//判断用户是否同意协议
		if (!checkBox.isChecked()) {
			ToastUtil.show(getContext(), "请仔细阅读协议，是否同意？");
		} else if ("".equals(edit_title.getText().toString().trim())) {
			ToastUtil.show(getContext(), "活动标题不能为空！");
		} else if ("".equals(edit_people.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系人不能为空！");
		} else if ("".equals(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话不能为空！");
		} else if (!BaseActivity.checkMobile(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话格式不正确！");
		} else {
			flag = true;
		}
		return flag;
	}

	private void ShowPopSelect() {
		view = getLayoutInflater().inflate(R.layout.buyvip_popupwindow, null);

		// The popup is as wide as the fee field and drops below it. It is focusable and has a
		// background drawable, so touching outside it dismisses it.
		pop = new PopupWindow(view, edit_feiyong.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setFocusable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());

		pop.showAsDropDown(edit_feiyong);

		TextView yuefei = (TextView) view.findViewById(R.id.buyvip_yuefei);
		TextView nianfei = (TextView) view.findViewById(R.id.buyvip_nianfei);

		String fufei = sharePre.getString("fufei", "-");

		// "-" means no fee options are stored; the two rows then keep their layout text and
		// jsonArr stays as it was.
		if (!fufei.equals("-")) {
			try {
				jsonArr = new JSONArray(fufei);
				// Only the first two array entries are used, and a shorter array throws and is
				// logged.
				yuefei.setText(jsonArr.getJSONObject(0).getString("title"));
				nianfei.setText(jsonArr.getJSONObject(1).getString("title"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * jsonArr is set only by ShowPopSelect, when the "fufei" preference holds JSON; without it a
	 * row only closes the list. Index 0 gives the displayed title and the isPay id.
	 */
	public void yuefei(View v) {
		try {
			if (jsonArr != null) {
				edit_feiyong.setText(jsonArr.getJSONObject(0).getString("title"));
				isPay = jsonArr.getJSONObject(0).getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (pop != null) {
			pop.dismiss();
			view = null;
			pop = null;
		}
	}

	/**
	 * Same as yuefei, but uses entry 1 of jsonArr for the title and isPay.
	 */
	public void nianfei(View v) {
		try {
			if (jsonArr != null) {
				edit_feiyong.setText(jsonArr.getJSONObject(1).getString("title"));
				isPay = jsonArr.getJSONObject(1).getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (pop != null) {
			pop.dismiss();
			view = null;
			pop = null;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Only request code 1 is handled, and only a RESULT_OK result with external storage
			// mounted saves anything.
			case 1:
				System.out.println("onActivityResult==>>   " + sharePre.getInt("img_size", 0));
				if (resultCode == Activity.RESULT_OK) {
					String sdStatus = Environment.getExternalStorageState();
					if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
						Log.i("TestFile", "SD card is not avaiable/writeable right now.");
					} else {
						DateFormat df = new DateFormat();
						String name = df.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";

						// The image arrives as a Bitmap in the result's "data" extra; with no
						// bitmap the method returns before writing any file.
						Bitmap bmp = (Bitmap) data.getExtras().get("data");
						if (bmp != null) {
							int height = bmp.getHeight();
							int width = bmp.getWidth();
							System.out.println("宽 = " + width + "   ,高 = " + height);
							// Portrait bitmaps are turned 270 degrees so they end up landscape;
							// for example, 120 wide by 160 high becomes 160 by 120.
							if (height > width) {
								Matrix matrix = new Matrix();
								matrix.postRotate(270);
								bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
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
							// Written as JPEG at quality 100; the finally block flushes and closes
							// the stream even if compression throws.
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							return;
						} finally {
							try {
								// 关闭流
								if (b != null) {
									b.flush();
									b.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						// A photo is recorded only while the count is below photoNum: its path is
						// stored under the next index, the count goes up, and Update gets the new
						// index. For example, with img_size at 1, the path is stored as img_1, the
						// size becomes 2, and Update(bmp, 1) runs. Past the limit the file is
						// still written but not recorded.
						if (sharePre.getInt("img_size", 0) < BaseActivity.photoNum) {
							sharePre.edit().putString("img_" + sharePre.getInt("img_size", 0), fileName).commit();
							sharePre.edit().putInt("img_size", sharePre.getInt("img_size", 0) + 1).commit();

							Update(bmp, sharePre.getInt("img_size", 0) - 1);

						}
					}
				}
		}
	}

	/**
	 * Shows bmp in slot state (0 to 2; other values do nothing) and swaps the empty add area for
	 * the thumbnail row. Tapping a slot opens PhotoPicActivity with that slot's index as "ID".
	 */
	private void Update(Bitmap bmp, int state) {
		addPicLayout.setVisibility(View.GONE);
		picArrLayout.setVisibility(View.VISIBLE);
		System.out.println("State = " + state);
		switch (state) {
			case 0:
				listImage_one.setVisibility(View.VISIBLE);
				listImage_one.setImageBitmap(bmp);
				listImage_one.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent in = new Intent();
						in.setClass(getContext(), PhotoPicActivity.class);
						in.putExtra("ID", 0);
						startActivity(in);

					}
				});

				// If this is the last recorded photo, for example after a deletion leaves one, the
				// add button comes back and slots two and three are cleared.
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
				listImage_two.setImageBitmap(bmp);
				listImage_two.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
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
				// The third slot is the last one shown, so filling it hides the add button.
				listImage_add.setVisibility(View.GONE);
				listImage_three.setVisibility(View.VISIBLE);
				listImage_three.setImageBitmap(bmp);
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
		// Redraws the thumbnails from the stored paths when PhotoPicActivity.index is not -1 or
		// PHOTO_STATE is 20. Each path is decoded again and drawn in index order; with no photos,
		// the empty add area is shown again.
		if (PhotoPicActivity.index != -1 || BaseActivity.PHOTO_STATE == 20) {
			System.out.println("onRestart==>>   " + sharePre.getInt("img_size", 0));
			if (sharePre.getInt("img_size", 0) > 0) {
				for (int i = 0; i < sharePre.getInt("img_size", 0); i++) {
					// If the count is above photoNum, no slot is redrawn.
					if (sharePre.getInt("img_size", 0) <= BaseActivity.photoNum) {
						Bitmap b = BitmapFactory.decodeFile(sharePre.getString("img_" + i, "-"));
						Update(b, i);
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
		// Does nothing if the overlay view was not found in the layout.
		if (Layout_progress != null) {
			if (isShow) {
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}
}
