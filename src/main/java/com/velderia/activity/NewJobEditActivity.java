/*
 * Lets the user fill in, check and submit a job posting, either new or prefilled from a JSON
 * string passed in the starting Intent. Salary, education, region and description come from
 * separate picker screens opened with startActivity. Those screens' choices reach this one through
 * the shared lists items_xinzi, items_xueli, items_diqu and the string miaoshu, which onRestart
 * reads back into the fields. Up to photoNum camera shots are saved as JPEG files whose paths and
 * count live in the "kgg" preferences under img_<n> and img_size. Submitting reads those paths as
 * the multipart files, and a successful post clears all of that shared state.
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

/**
 * 发布/编辑招聘信息页
 */
@SuppressLint({ "NewApi", "NewApi", "NewApi" })
public class NewJobEditActivity extends BaseActivity {
	// Ten form fields. Salary, region, education and description are filled by pickers rather than
	// typed.
	private EditText edit_title, edit_name, edit_xinzi,edit_quyu, edit_address, edit_xueli,
			edit_email, edit_miaoshu,edit_people,edit_phone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen with the application so that MyApplication.exit() after a
		// successful post can act on it.
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_newjob_edit);
		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);
		
		Layout_progress = (RelativeLayout) findViewById(R.id.loading_layout);
		// Hides the loading overlay until a submit is confirmed.
		showProgress(false);
		
		back_img = (ImageView) findViewById(R.id.newjob_edit_job_back);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		addPicLayout = (LinearLayout) findViewById(R.id.newjob_edit_job_addimg);
		picArrLayout = (LinearLayout) findViewById(R.id.newjob_edit_job_addimglit);
		addPicLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewJobEditActivity.this);
			}
		});
		listImage_one = (ImageView) findViewById(R.id.newjob_edit_job_addimglit1);
		listImage_two = (ImageView) findViewById(R.id.newjob_edit_job_addimglit2);
		listImage_three = (ImageView) findViewById(R.id.newjob_edit_job_addimglit3);
		listImage_add = (ImageView) findViewById(R.id.newjob_edit_job_addimg_);
		listImage_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShowPopwindows(NewJobEditActivity.this);
			}
		});
		edit_title = (EditText) findViewById(R.id.newjob_edit_job_title);
		edit_name = (EditText) findViewById(R.id.newjob_edit_job_name);
		edit_xinzi = (EditText) findViewById(R.id.newjob_edit_job_xinzi);
		edit_quyu = (EditText) findViewById(R.id.newjob_edit_job_quyu);
		edit_address = (EditText) findViewById(R.id.newjob_edit_job_dizhi);
		edit_xueli = (EditText) findViewById(R.id.newjob_edit_job_xueli);
		edit_email = (EditText) findViewById(R.id.newjob_edit_job_youxiang);
		edit_miaoshu = (EditText) findViewById(R.id.newjob_edit_job_miaoshu);
		edit_people = (EditText) findViewById(R.id.newjob_edit_job_lianxiren);
		edit_phone = (EditText) findViewById(R.id.newjob_edit_job_phone);
		// 对数据进行赋值
		edit_phone.setText(sharePre.getString("phone", ""));
		// "0" marks a new posting; anything else that checkjson accepts is an existing posting to
		// prefill.
		String json_string = getIntent().getStringExtra("json");
		
		if(!json_string.equals("0") && checkjson(json_string)){
			try {
				JSONObject jsonOBJ = new JSONObject(json_string);
				edit_title.setText(jsonOBJ.getString("title"));
				edit_name.setText(jsonOBJ.getString("job_title"));
				
				// The field shows getXinzi's result for pay_id, while the raw pay_id is stored in
				// items_xinzi further down.
				edit_xinzi.setText(getXinzi(jsonOBJ.getString("pay_id")));
				
				// Region text is the province, city and area titles joined with no separator.
				edit_quyu.setText(jsonOBJ.getJSONObject("province").getString("title")
						+jsonOBJ.getJSONObject("city").getString("title")+
						jsonOBJ.getJSONObject("area").getString("title"));
				edit_address.setText(jsonOBJ.getString("address_info"));
				
				edit_xueli.setText(getEducation(jsonOBJ.getString("education_id")));
				edit_email.setText(jsonOBJ.getString("email"));
				edit_miaoshu.setText(jsonOBJ.getString("account_info"));
				edit_people.setText(jsonOBJ.getString("contact_name"));
				edit_phone.setText(jsonOBJ.getString("contact_tel"));
				
				//对标记进行赋值
				items_xueli.clear();
				// items_diqu holds the province, city and area codes at indexes 0 to 2, which are
				// the three ids upLoadByAsyncHttpClient sends; a picked label is expected at index
				// 3, which onRestart reads.
				items_xueli.add(jsonOBJ.getString("education_id"));
				items_xinzi.clear();
				items_xinzi.add(jsonOBJ.getString("pay_id"));
				items_diqu.clear();
				items_diqu.add(jsonOBJ.getJSONObject("province").getString("code"));
				items_diqu.add(jsonOBJ.getJSONObject("city").getString("code"));
				items_diqu.add(jsonOBJ.getJSONObject("area").getString("code"));
				} catch (Exception e) {
		     	}
		}
		// Pickers are started without a result code; their choice is read back in onRestart from
		// the shared lists.
		edit_xinzi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent mainIntent;
				mainIntent = new Intent(getContext(), XinZiActivity.class);
				mainIntent.putExtra("title", "请选择薪资");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		edit_quyu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent mainIntent;
				mainIntent = new Intent(getContext(), ProvinceActivity.class);
				mainIntent.putExtra("title", "请选择区域");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		edit_xueli.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent mainIntent;
				mainIntent = new Intent(getContext(), XueLiActivity.class);
				mainIntent.putExtra("title", "请选择学历");
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		edit_miaoshu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cleared first so that onRestart overwrites the field only if the description
				// screen stored new text; otherwise the field keeps its text.
				miaoshu ="";
				Intent mainIntent;
				mainIntent = new Intent(getContext(), MiaoShuActivity.class);
				mainIntent.putExtra("title", "职位要求");
				mainIntent.putExtra("miaoshu", edit_miaoshu.getText().toString());
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		checkBox = (CheckBox) findViewById(R.id.newjob_edit_job_check);
		xieyiText = (TextView) findViewById(R.id.newjob_edit_job_checktitle);
		enter_btn = (Button) findViewById(R.id.newjob_edit_job_button);
		enter_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isEmpty()){
					// The handler acts only on a message with what == 1, the confirm choice; any
					// other message leaves the form unsent.
					Util.showDialog(getContext(), "发布图文广告", "快广告！最真最快的广告！您的广告只保留24小时，确定发布吗？", 2, null, new Handler(){
						@Override
						public void dispatchMessage(Message msg) {
							if(msg.what == 1){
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
		xieyiText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent mainIntent;
				mainIntent = new Intent(getContext(), AgreementActivity.class);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}


	// Builds the form fields and image files and posts them in the background. Only a JSON reply
	// is acted on: a reply that is null or not JSON leaves the screen as it is.
	private void upLoadByAsyncHttpClient() throws IOException {

		Map<String, String> params = new HashMap<String, String>();
		Map<String, File> files = new HashMap<String, File>();
		
		// When editing, the posting's ware_id is added so the request carries the existing
		// record's id; a new posting omits the key.
		String json_string = getIntent().getStringExtra("json");
		if(!json_string.equals("0") && checkjson(json_string)){
			try {
				JSONObject jsonOBJ = new JSONObject(json_string);
				params.put("ware_id",
						String.valueOf(jsonOBJ.getString("ware_id")));
			} catch (Exception e) {
	     	}
		}
		// Sends the files as image0, image1 and so on, one per stored path; a missing path key
		// becomes the file "-".
		for (int j = 0; j < sharePre.getInt("img_size", 0); j++) {
			File file =  new File(sharePre.getString("img_"+j, "-"));
			files.put("image"+j, file);
		}
		params.put("title", String.valueOf(edit_title.getText().toString().trim()));
		params.put("job_title", String.valueOf(edit_name.getText().toString().trim()));
		// Index 0 of each selection list is the id, never the display label; a list left unpicked
		// is sent empty.
		params.put("pay_id", items_xinzi.isEmpty() ? "" : String.valueOf(items_xinzi.get(0)));
		// Indexes 0 to 2 are the province, city and area codes set either by the prefill or by the
		// region picker.
		params.put("province_id", String.valueOf(items_diqu.get(0)));
		params.put("city_id", String.valueOf(items_diqu.get(1)));
		params.put("area_id", String.valueOf(items_diqu.get(2)));
		params.put("address_info", String.valueOf(edit_address.getText().toString().trim()));
		params.put("education_id", items_xueli.isEmpty() ? "" : String.valueOf(items_xueli.get(0)));
		params.put("email", String.valueOf(edit_email.getText().toString().trim()));
		params.put("account_info", String.valueOf(edit_miaoshu.getText().toString().trim()));
		params.put("contact_name", String.valueOf(edit_people.getText().toString().trim()));
		params.put("contact_tel", edit_phone.getText().toString().trim());
		params.put("device_id", sharePre.getString("imei", ""));
		params.put("lat", sharePre.getString("latitude", ""));
		params.put("lon", sharePre.getString("longitud", ""));
		
		// The callback runs with the server's reply; success is judged only by status ==
		// "success".
		postDataInBackground(Urlstr + "PushJob/SetJob.json", params, files, new OnPosted() {
			@Override
			public void onPosted(String response) {
				if (response != null && checkjson(response)) {
					try {
						JSONObject json = new JSONObject(response);
						if (json.getString("status").equals("success")) {
							// The home screen is started before this screen finishes and the
							// application exit runs, then the shared picker state and stored image
							// keys are reset so the next form starts empty.
							Intent mainIntent = new Intent(getContext(),HomeTabHostAcitivity.class);
							startActivity(mainIntent);
							finish();
							MyApplication.getInstance().exit();
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							items_diqu.clear();
							items_xinzi.clear();
							items_xueli.clear();
							items_jingyan.clear();
							miaoshu = "";
							// Only img_0 to img_2 are removed, matching the three thumbnail slots.
							sharePre.edit().remove("img_0").commit();
							sharePre.edit().remove("img_1").commit();
							sharePre.edit().remove("img_2").commit();
							sharePre.edit().remove("img_size").commit();
					
						} else {
							// On a status other than success the server's message is shown and the
							// form stays filled for another try.
							ToastUtil.show(getContext(), json.getString("message"));
						}
				
						// Reached on both success and server-reported failure. A JSON parse error
						// skips it and calls postFailed instead.
						showProgress(false);

					} catch (JSONException e) {
						e.printStackTrace();
						postFailed();
					}
				} 
			}
		});
	}

	// Returns true only when every check passes, stopping at the first failing field and showing
	// its message. The order is agreement box, title, job name, region, contact, phone, then
	// format. Example: with an email filled in, only the email format is checked and the phone's
	// format is never checked.
	private boolean isEmpty(){
		if (!checkBox.isChecked()) {
			ToastUtil.show(getContext(),"请仔细阅读协议，是否同意？");
			return false;
		} else if("".equals(edit_title.getText().toString().trim())){
			ToastUtil.show(getContext(),"招聘标题不能为空！");
			return false;
		} else if("".equals(edit_name.getText().toString().trim())){
			ToastUtil.show(getContext(),"职位名称不能为空！");
			return false;
		} else if("".equals(edit_quyu.getText().toString().trim())){
			ToastUtil.show(getContext(),"所在区域不能为空！");
			return false;
		} else if("".equals(edit_people.getText().toString().trim())){
			ToastUtil.show(getContext(),"联系人不能为空！");
			return false;
		} else if("".equals(edit_phone.getText().toString().trim())){
			ToastUtil.show(getContext(),"联系电话不能为空！");
			return false;
		} else if (!"".equals(edit_email.getText().toString().trim())) {
			// 填写了邮箱时只校验邮箱格式，否则校验电话格式
			if (!checkEmail(edit_email.getText().toString().trim())) {
				ToastUtil.show(getContext(),"联系邮箱格式不正确！");
				return false;
			}
		} else if (!checkMobile(edit_phone.getText().toString().trim())) {
			ToastUtil.show(getContext(),"联系电话格式不正确！");
			return false;
		} 
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 1 is the camera; the shot arrives as a Bitmap in the "data" extra.
		case 1:
			System.out.println("onActivityResult==>>   "+sharePre.getInt("img_size", 0));
			if (resultCode == RESULT_OK ) {
				String sdStatus = Environment.getExternalStorageState();
				if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {	

					DateFormat df = new DateFormat();
					// Names like yyyyMMdd_HHmmss.jpg, on the 24-hour clock.
					String name = df.format("yyyyMMdd_HHmmss",
							Calendar.getInstance(Locale.CHINA))
							+ ".jpg";
					Bundle bundle = data.getExtras();
					Bitmap bitmap = (Bitmap) bundle.get("data");// 获取相机返回的数据，并转换为Bitmap图片格式

					if(bitmap!=null) {
						int height  = bitmap.getHeight();
						int width =  bitmap.getWidth();
						System.out.println("宽 = " + width + "   ,高 = " + height);
						// A portrait shot is turned 270 degrees to landscape. Example: width 120,
						// height 160 becomes width 160, height 120.
						if(height>width){
							Matrix m = new Matrix();  
							m.postRotate(270);   
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true); 
						}
					} else {
						return;
					}
					FileOutputStream b = null;
					// The JPEG is written at quality 100 under /sdcard/kgg even if the photo limit
					// is already reached; only the bookkeeping below is skipped.
					File file = new File("/sdcard/kgg/");
					file.mkdirs();
					String fileName = "/sdcard/kgg/" + name;
					try {
						b = new FileOutputStream(fileName);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件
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

					// Appends at the current count, then increments it. Example: img_size 1 stores
					// the path as img_1, sets img_size to 2 and draws slot 1.
					if(sharePre.getInt("img_size", 0) < photoNum){
						sharePre.edit()
									.putString("img_" + sharePre.getInt("img_size", 0),
										fileName).commit();
						sharePre.edit()
								.putInt("img_size", sharePre.getInt("img_size", 0) + 1)
								.commit();
						Update(bitmap,sharePre.getInt("img_size", 0)-1);
					}
				} else {
					Log.i("TestFile","SD card is not avaiable/writeable right now.");
				}
			}
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private void Update(Bitmap bitmap,int State) {
		addPicLayout.setVisibility(View.GONE);
		picArrLayout.setVisibility(View.VISIBLE);
		System.out.println("State = "+State);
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
		}
	}

	@SuppressWarnings("deprecation")
	protected void onRestart() {
		// Thumbnails are rebuilt only when PhotoPicActivity.index is not -1 or PHOTO_STATE is 20.
		// Other returns, such as from a picker, keep the current thumbnails.
		if(PhotoPicActivity.index != -1 || PHOTO_STATE == 20){
			System.out.println("onRestart==>>   "
					+ sharePre.getInt("img_size", 0));
			if (sharePre.getInt("img_size", 0) > 0) {
				// Redraws slots in order so the last call sets the add button. Example: img_size 2
				// draws slot 0 then slot 1, which shows the add button and clears slot 2. If
				// img_size exceeds photoNum, nothing is drawn.
				for (int i = 0; i < sharePre.getInt("img_size", 0); i++) {
					if (sharePre.getInt("img_size", 0) <= photoNum) {
						Update(BitmapFactory.decodeFile(sharePre.getString("img_"+i, "-")), i);
					}
					System.gc();
				}
			} else {
				// With no images stored, the view returns to the single "add picture" layout with
				// the extra slots cleared.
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
		// Index 1 of the salary and education lists and index 3 of the region list hold the label
		// a picker chose; a list holding only the prefilled id is left alone.
		if (items_xinzi.size()>1) {
			edit_xinzi.setText(items_xinzi.get(1));
		} 
		if (items_xueli.size()>1) {
			edit_xueli.setText(items_xueli.get(1));
		}
		if (items_diqu.size()>3) {
			edit_quyu.setText(items_diqu.get(3));
		}
		if (!miaoshu.equals("")) {
			edit_miaoshu.setText(miaoshu);
		}
		System.gc();
		// Called last, after the fields are refreshed from the shared picker state.
		super.onRestart();
	}


	@Override
	protected Context getContext(){
		return NewJobEditActivity.this;
	}


	@Override
	public void showProgress(boolean isShow) {
		// Tolerates being called before onCreate has found the overlay.
		if(Layout_progress != null){
			if(isShow){
				Layout_progress.setVisibility(View.VISIBLE);
			}else{
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}
}
