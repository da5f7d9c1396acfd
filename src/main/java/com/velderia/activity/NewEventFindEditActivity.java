/*
 * Runs the Android screen for creating or editing an event post with a title, a date, a contact
 * name, a phone number and camera photos, and uploads it to the server as one multipart request.
 * Photo state lives in the "kgg" SharedPreferences: "img_size" holds the count and "img_0",
 * "img_1" and so on hold saved file paths. onActivityResult writes these keys, Update and
 * onRestart redraw the thumbnails from them, and upLoadByAsyncHttpClient attaches them and clears
 * them after a successful post. Submitting goes through isEmpty validation, then a confirmation
 * dialog, then the background post.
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

public class NewEventFindEditActivity extends BaseActivity{
	
	WheelMain wheelMain;
	EditText edit_title,edit_shijian,edit_people,edit_phone;
	/**
	 * Parses the date field's text when the picker opens; the default text set in onCreate has no
	 * zero padding, so lenient parsing must accept one-digit months and days.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy-MM-dd");
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newevent_find_edit);
		// The same preferences hold the saved phone, device and location values sent with the
		// upload, plus the photo keys shared with onRestart.
		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);

		Layout_progress =  (RelativeLayout) findViewById(R.id.loading_layout);
		// The loading overlay stays hidden until the user confirms submission.
		showProgress(false);
		
		back_img = (ImageView) findViewById(R.id.newevent_find_edit_back);
		back_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		addPicLayout = (LinearLayout) findViewById(R.id.newevent_find_edit_addimg);
		picArrLayout = (LinearLayout) findViewById(R.id.newevent_find_edit_addimglit);
		addPicLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewEventFindEditActivity.this);
			}
		});
		
		listImage_one = (ImageView) findViewById(R.id.newevent_find_edit_addimglit1);
		listImage_two = (ImageView) findViewById(R.id.newevent_find_edit_addimglit2);
		listImage_three = (ImageView) findViewById(R.id.newevent_find_edit_addimglit3);
		listImage_add = (ImageView) findViewById(R.id.newevent_find_edit_addimg_);
		listImage_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewEventFindEditActivity.this);
			}
		});
		
		edit_title = (EditText) findViewById(R.id.newevent_find_edit_title);
		edit_shijian = (EditText) findViewById(R.id.newevent_find_edit_time);
		edit_people = (EditText) findViewById(R.id.newevent_find_edit_lianxiren);
		edit_phone = (EditText) findViewById(R.id.newevent_find_edit_phone);
		
		// The stored phone number is only a default; an edit payload below replaces it.
		edit_phone.setText(sharePre.getString("phone", ""));

		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1; day and month are appended without padding.
		edit_shijian.setText(new StringBuilder().append(calendar.get(Calendar.YEAR)).append("-").append((calendar.get(Calendar.MONTH) + 1)).append("-").append(calendar.get(Calendar.DAY_OF_MONTH)));
		
    	// An extra of "0" means a new event; any other value is the existing event as JSON. If a
    	// key is missing, the exception stops the fills at that point, so fields set before it
    	// keep the JSON value and later ones keep their defaults.
    	String json_string = getIntent().getStringExtra("json");
    	if (!json_string.equals("0")) {
    		if (checkjson(json_string)) {
    			try {
					JSONObject jsonOBJ = new JSONObject(json_string) ;
					edit_title.setText(jsonOBJ.getString("title"));
					edit_shijian.setText(jsonOBJ.getString("event_time"));
					edit_people.setText(jsonOBJ.getString("contact_name"));
					edit_phone.setText(jsonOBJ.getString("contact_tel"));
				} catch (Exception e) {
				}
			}
		}
		
		// Opens a wheel date picker seeded from the field's current text; if the text is not a
		// valid yyyy-MM-dd date or fails to parse, the picker starts at today.
		edit_shijian.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View timepickerview = LayoutInflater.from(getContext()).inflate(R.layout.timepicker, null);
				ScreenInfo screenInfo = new ScreenInfo(NewEventFindEditActivity.this);
				// Stored in a field so the dialog's positive button reads the same picker instance
				// that was initialised here.
				wheelMain = new WheelMain(timepickerview);
				wheelMain.screenheight = screenInfo.getHeight();
				String time = edit_shijian.getText().toString();
				Calendar calendar = Calendar.getInstance();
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
				wheelMain.initDateTimePicker(year, month, day); 
				new AlertDialog.Builder(getContext()).setTitle("选择时间").setView(timepickerview).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button writes back; cancelling leaves the previous
						// text untouched.
						edit_shijian.setText(wheelMain.getTime());
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show(); 
			}
		});
		
		checkBox = (CheckBox) findViewById(R.id.newevent_find_edit_check);
		xieyiText = (TextView) findViewById(R.id.newevent_find_edit_checktitle);
		
		enter_btn = (Button) findViewById(R.id.newevent_find_edit_button);
		// Nothing is sent unless every check in isEmpty passes and the confirmation dialog then
		// delivers a message whose what is 1.
		enter_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isEmpty()) {		
					Util.showDialog(getContext(), "发布图文广告", "快广告！最真最快的广告！您的广告只保留24小时，确定发布吗？", 2, null, new Handler(){
					    // Overriding dispatchMessage handles the message directly instead of
					    // routing it through handleMessage.
					    public void dispatchMessage(Message msg) {
					    	if (msg.what == 1) {
								try {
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
				Intent mainIntent = new Intent(getContext(),AgreementActivity.class);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}
	
	/**
	 * Builds text fields and image files for one multipart post; ware_id is added only in edit
	 * mode, so the server receives it only when an existing event was passed in.
	 */
	private void upLoadByAsyncHttpClient() throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, File> files = new HashMap<String, File>();

    	String json_string = getIntent().getStringExtra("json");
    	if (!json_string.equals("0")) {
    		if (checkjson(json_string)) {
    			try {
    				JSONObject jsonOBJ = new JSONObject(json_string) ;
    				params.put("ware_id", String.valueOf(jsonOBJ.getString("ware_id")));
				} catch (Exception e) {
				}
			}
		}
    	
		// Attaches one file per recorded photo as image0, image1 and so on; a missing path key
		// falls back to "-".
		for (int j = 0; j <sharePre.getInt("img_size", 0); j++) {
			File file = new File(sharePre.getString("img_"+j, "-"));
			files.put("image" + j, file);
		}

		params.put("title", String.valueOf(edit_title.getText().toString().trim()));
		params.put("event_time", String.valueOf(edit_shijian.getText().toString().trim())); 
		params.put("contact_name", String.valueOf(edit_people.getText().toString().trim()));
		params.put("contact_tel", edit_phone.getText().toString().trim());

		// Device and location values come from preferences and are sent as empty strings when
		// unset.
		params.put("device_id", sharePre.getString("imei", ""));
		params.put("lat",sharePre.getString("latitude", ""));
		params.put("lon", sharePre.getString("longitud", ""));
		postDataInBackground(Urlstr + "PushEvent/GetEvent.json", params, files, new OnPosted() {
			@Override
			public void onPosted(String response) {
				// A null or non-JSON response takes no branch here, so the overlay is not hidden
				// by this callback.
				if (response != null && checkjson(response)) {
					try {
						JSONObject json = new JSONObject(response);
						if (json.getString("status").equals("success")) {
							// On success the user is sent to the home tabs and this screen is
							// closed.
							Intent mainIntent = new Intent(getContext(),HomeTabHostAcitivity.class);
							startActivity(mainIntent);
							finish();
							MyApplication.getInstance().exit();
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							// Only the keys for slots 0 to 2 and the count are removed, which
							// resets the photo state for the next post.
							sharePre.edit().remove("img_0").commit();
							sharePre.edit().remove("img_1").commit();
							sharePre.edit().remove("img_2").commit();
							sharePre.edit().remove("img_size").commit();
						}else {
							// Any status other than "success" shows the server's message and keeps
							// the form open for another try.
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
	 * Returns true only when the form is valid. Checks run in order and stop at the first failure
	 * with a toast: agreement ticked, title, contact name, phone present, then phone format via
	 * checkMobile.
	 */
	private boolean isEmpty() {

		if (!checkBox.isChecked()) {
			ToastUtil.show(getContext(), "请仔细阅读协议，是否同意？");
			return false;
		}else if ("".equals(edit_title.getText().toString().trim())) {
			ToastUtil.show(getContext(), "活动标题不能为空！");
			return false;
		}else if ("".equals(edit_people.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系人不能为空！");
			return false;
		}else if ("".equals(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话不能为空！");
			return false;
		}else if (!checkMobile(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(), "联系电话格式不正确！");
			return false;
		}

		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled; the picture is the small bitmap carried in the result's
		// "data" extra.
		if (requestCode == 1) {
			System.out.println("onActivityResult==>>   " + sharePre.getInt("img_size", 0));
			if (resultCode == RESULT_OK) {
				String sdStatus = Environment.getExternalStorageState(); 
				// Without mounted external storage the photo is dropped and the count stays the
				// same.
				if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) { 
					Log.i("TestFile","SD card is not avaiable/writeable right now.");
					return;
				}
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                if (bitmap != null) {
     				int height = bitmap.getHeight();
     				int width = bitmap.getWidth();
     				System.out.println("宽 = "+width+"   ,高 = "+height);
     				// Portrait shots are turned 270 degrees, so a 120 by 160 bitmap is stored as
     				// 160 by 120.
     				if (height > width) {
     					Matrix matrix = new Matrix();
     	     			matrix.postRotate(270f);
     	                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true); 
     				}
     			} else {
                    return;
                }
                
                DateFormat df = new DateFormat();
    			// HH is the 24-hour hour. The name is resolved to the second.
    			CharSequence sysTimeStr = df.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA));
    			String fName = sysTimeStr + ".jpg";
                FileOutputStream out = null;    
                // Photos go into a fixed folder; mkdirs does nothing if it already exists.
                File f = new File("/sdcard/kgg/");
                f.mkdirs();

                String fileName = "/sdcard/kgg/"+fName;
                try {    
                	out = new FileOutputStream(fileName);    
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);    // 把数据写入文件  
                } catch (FileNotFoundException e) {    
                    e.printStackTrace();    
                    // If the file cannot be opened, nothing is recorded in preferences.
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
                
                // The photo is recorded only while the count is below photoNum. With a count of 1,
                // the path goes to img_1, the count becomes 2, and Update draws slot 1; at the
                // limit the file stays on disk but is not recorded.
                if (sharePre.getInt("img_size", 0) < photoNum) {

                    sharePre.edit().putString("img_"+sharePre.getInt("img_size", 0), fileName).commit();
                    sharePre.edit().putInt("img_size", sharePre.getInt("img_size", 0)+1).commit();
                    

                    Update(bitmap, sharePre.getInt("img_size", 0)-1);				
				}
			}
		}
		
	}
	
	/**
	 * Draws the bitmap into thumbnail slot State (0 to 2); other values only hide the large add
	 * area. Each slot opens PhotoPicActivity with its index as "ID". Slot 0 or 1 clears the slots
	 * after it when it is the last photo, so a redraw after a deletion hides stale thumbnails.
	 */
	private void Update(Bitmap bitmap, int State) {
	
		addPicLayout.setVisibility(View.GONE);
		picArrLayout.setVisibility(View.VISIBLE);
		System.out.println("State = "+State);
		switch (State) {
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
			if (sharePre.getInt("img_size", 0) == 1) {

				listImage_add.setVisibility(View.VISIBLE);
				
				listImage_two.setVisibility(View.GONE);
				listImage_two.setImageBitmap(null);
				
				listImage_three.setVisibility(View.GONE);
				listImage_three.setImageBitmap(null);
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
			if (sharePre.getInt("img_size", 0) == 2) {

				listImage_add.setVisibility(View.VISIBLE);
				
				listImage_three.setVisibility(View.GONE);
				listImage_three.setImageBitmap(null);
			}
			
			break;
		case 2:
			// A third photo fills the strip, so the small add button is hidden.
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

	/**
	 * When returning from the photo viewer (index not -1) or when PHOTO_STATE is 20, rebuilds the
	 * thumbnails from preferences.
	 */
	@Override
	protected void onRestart() {

		//XXX 从图片浏览界面返回的时候，跟新当前的图片
		if (PhotoPicActivity.index != -1 || PHOTO_STATE == 20) {
			System.out.println("onRestart==>>   " + sharePre.getInt("img_size", 0));
			if (sharePre.getInt("img_size", 0) > 0) {
				// Slots are redrawn in index order, so the last call sees the current count and
				// clears the trailing slots. Each file is decoded from disk on every restart.
				for (int i = 0; i < sharePre.getInt("img_size", 0); i++) {	   				
	   				if (sharePre.getInt("img_size", 0) <= photoNum) {
	   					Update(BitmapFactory.decodeFile(sharePre.getString("img_"+i, "-")), i);
					}
	   				
	   				System.gc();
				}
			}else {
				// With no photos left, the large add area returns and every thumbnail slot and the
				// small add button are hidden.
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
		super.onRestart();
	}

	/**
	 * Gives dialogs, toasts and intents this activity as their context.
	 */
	@Override
	protected Context getContext() {
		return NewEventFindEditActivity.this;
	}
	
	@Override
	public void showProgress(boolean isShow) {
		// Guarded because the overlay may not be bound yet when this is called.
		if (Layout_progress != null) {
			if (isShow) {
				Layout_progress.setVisibility(View.VISIBLE);
			}else {
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}
}
