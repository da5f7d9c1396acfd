/*
 * Gives every screen of the app common state and helpers. Static fields carry picker choices, the
 * description text and the photo mode between screens: a picker screen writes them, and the form
 * that opened it reads them back when it resumes. Subclasses supply getContext and showProgress,
 * which the shared Volley error listener and postFailed call. Uploads go through postData, which
 * postDataInBackground runs on a worker thread before handing the reply back on the UI thread.
 * setImageDownLoading loads images the same way.
 */
package com.velderia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.velderia.util.RequestManager;
import com.velderia.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's screens: shared fields, the picker results passed between screens, server
 * requests and small checks.
 */
public abstract class BaseActivity extends Activity {

	/** 服务器地址，可用系统属性 kgg.url 改指别处 */
	public static String Urlstr = System.getProperty("kgg.url", "http://www.adapp.example/k_adware/api/");

	/** 描述页写回的文字 */
	public static String miaoshu = "";
	/** 最多上传的图片数 */
	public static int photoNum = 3;
	/** 选图方式：10 拍照，20 相册，30 取消 */
	public static int PHOTO_STATE;

	// 选择器的结果：[0] id，[1] 名称（地区：省、市、区代码和名称）
	public static ArrayList<String> items_diqu = new ArrayList<String>();
	public static ArrayList<String> items_xinzi = new ArrayList<String>();
	public static ArrayList<String> items_xueli = new ArrayList<String>();
	public static ArrayList<String> items_jingyan = new ArrayList<String>();
	public static ArrayList<String> items_xinjiu = new ArrayList<String>();
	public static ArrayList<String> items_sheshi = new ArrayList<String>();
	/**
	 * fufei holds the chosen fee's text and fufei_id its id. KvipActivity clears fufei before
	 * opening the chooser and treats a non-empty value on return as a choice.
	 */
	public static String fufei = "";
	public static String fufei_id = "";

	/**
	 * Subclasses that read preferences assign this in onCreate. Where they don't, it stays null.
	 */
	protected SharedPreferences sharePre;
	protected int currPage = 0;
	protected TextView titleText;
	protected ImageView back_img;
	protected RelativeLayout Layout_progress;
	protected LinearLayout addPicLayout, picArrLayout;
	protected ImageView listImage_one, listImage_two, listImage_three, listImage_add;
	protected CheckBox checkBox;
	protected TextView xieyiText;
	protected Button enter_btn;

	protected abstract Context getContext();

	/**
	 * Called with false when a request or post fails. Screens without a progress view leave it
	 * empty.
	 */
	public abstract void showProgress(boolean isShow);

	protected void executeRequest(Request<?> request) {
		RequestManager.addRequest(request, this);
	}

	/**
	 * Returns a new listener on each call. On any Volley error it shows a network toast and hides
	 * the progress, so callers need not do either themselves.
	 */
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.show(getContext(), "网络连接失败，请稍后重试");
				showProgress(false);
			}
		};
	}

	/**
	 * Posts params and files as multipart/form-data and returns the reply body, or null when the
	 * server does not answer 2xx. A file that does not exist is left out.
	 */
	public String postData(Context context, String url, Map<String, String> params,
			Map<String, File> files) throws IOException {
		// The current time makes the boundary differ between calls. Each part starts with "--"
		// plus the boundary, and the body ends with the boundary followed by "--".
		String boundary = "----kgg" + System.currentTimeMillis();
		String end = "\r\n";
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Allows 15 s to connect and 30 s to read. A slower server raises a
		// SocketTimeoutException, which is an IOException the caller receives.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try {
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append(end);
					sb.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"").append(end);
					sb.append("Content-Type: text/plain; charset=UTF-8").append(end).append(end);
					// A null value is sent as an empty field rather than the text "null".
					sb.append(e.getValue() == null ? "" : e.getValue()).append(end);
					out.write(sb.toString().getBytes("UTF-8"));
				}
			}
			if (files != null) {
				for (Map.Entry<String, File> e : files.entrySet()) {
					File file = e.getValue();
					// 空位传的是 new File("-")
					if (file == null || !file.isFile()) {
						// A skipped entry writes nothing, so the server receives only the keys
						// that had a real file.
						continue;
					}
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append(end);
					sb.append("Content-Disposition: form-data; name=\"").append(e.getKey())
							.append("\"; filename=\"").append(file.getName()).append("\"").append(end);
					sb.append("Content-Type: application/octet-stream").append(end).append(end);
					out.write(sb.toString().getBytes("UTF-8"));
					// The file is streamed in 8 KB chunks, so a large photo is never held whole in
					// memory. The stream is closed even if a read fails.
					InputStream is = new FileInputStream(file);
					try {
						byte[] buf = new byte[8192];
						int len;
						while ((len = is.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					} finally {
						is.close();
					}
					out.write(end.getBytes("UTF-8"));
				}
			}
			// The closing boundary must be written last. Without it the multipart body has no end
			// marker.
			out.write(("--" + boundary + "--" + end).getBytes("UTF-8"));
			out.flush();
			out.close();

			// getResponseCode waits for the server. Any status outside 200–299, such as 404 or
			// 500, makes the method return null, which postDataInBackground treats as a failed
			// post.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			return bos.toString("UTF-8");
		} finally {
			// disconnect runs on every path, including the null return and any IOException.
			conn.disconnect();
		}
	}

	/** What postDataInBackground hands back on the UI thread */
	public interface OnPosted {
		void onPosted(String rs);
	}

	/**
	 * Runs postData off the UI thread, then hands a JSON reply to posted on the UI thread; a failed
	 * post or a reply that is not JSON goes to postFailed instead.
	 */
	public void postDataInBackground(final String url, final Map<String, String> params,
			final Map<String, File> files, final OnPosted posted) {
		// A new plain thread is started on each call, and nothing cancels it.
		new Thread() {
			@Override
			public void run() {
				String rs = null;
				try {
					rs = postData(getContext(), url, params, files);
				} catch (IOException e) {
					// An IOException leaves rs null, which checkjson rejects, so every failure
					// ends in postFailed.
					e.printStackTrace();
				}
				final String reply = rs;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only a JSON object counts as success. A 2xx reply such as "ok", or a
						// JSON array, still goes to postFailed.
						if (checkjson(reply)) {
							posted.onPosted(reply);
						} else {
							postFailed();
						}
					}
				});
			}
		}.start();
	}

	/** Hides the progress and tells the user that the post failed */
	public void postFailed() {
		showProgress(false);
		ToastUtil.show(getContext(), "发布失败，请稍后重试");
	}

	/** true when str is a JSON object */
	public static boolean checkjson(String str) {
		if (str == null) {
			return false;
		}
		try {
			// Any text that parses as an object passes, including "{}". An array such as "[1]"
			// throws, giving false.
			new JSONObject(str);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/** 手机号：1 开头的 11 位数字 */
	public static boolean checkMobile(String mobile) {
		// Pattern.matches needs the whole string to match. So 12345678901 passes, while a leading
		// space, a twelfth digit or a first digit other than 1 fails.
		return mobile != null && Pattern.matches("^1\\d{10}$", mobile);
	}

	public boolean checkEmail(String email) {
		return email != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}

	/**
	 * Each getter below maps an id to its title in the JSON list cached under its own preferences
	 * key. An unknown id gives "".
	 */
	public String getXinzi(String pay_id) {
		return getItemTitle("xinzi", pay_id);
	}

	public String getEducation(String education_id) {
		return getItemTitle("xueli", education_id);
	}

	public String getWorkYear(String year_id) {
		return getItemTitle("jingyan", year_id);
	}

	public String getXinJiu(String chengse_id) {
		return getItemTitle("xinjiu", chengse_id);
	}

	public String getSheshi(String peitaosheshi_id) {
		return getItemTitle("sheshi", peitaosheshi_id);
	}

	public String getFeiyong(String is_pay) {
		return getItemTitle("fufei", is_pay);
	}

	/** The title of id in the list cached under key, or "" */
	private String getItemTitle(String key, String id) {
		// Reads the preferences itself instead of using sharePre, so it works even where a
		// subclass never set that field.
		String str = getSharedPreferences("kgg", Context.MODE_PRIVATE).getString(key, "-");
		// A null id, or a list that was never cached, gives "" rather than null, so callers can
		// show the result directly.
		if (id == null || str.equals("-")) {
			return "";
		}
		try {
			JSONArray jsonArray = new JSONArray(str);
			// Linear search where the first matching "id" wins. For example, id "2" in
			// [{id:1,title:A},{id:2,title:B}] gives "B". optString turns a numeric id into text,
			// so 2 and "2" match alike. A malformed cache falls through to "".
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				if (id.equals(obj.optString("id"))) {
					return obj.optString("title");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Shows the image at url (a local path or an http address) on v: an ImageView gets it as its
	 * image, other views as background. asBackground puts it in the background of an ImageView too.
	 */
	public static void setImageDownLoading(final String url, final View v, final boolean asBackground) {
		if (url == null || url.equals("") || url.equals("-") || v == null) {
			return;
		}
		// Anything without an http or https scheme is treated as a file path and decoded on the
		// calling thread.
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			showImage(BitmapFactory.decodeFile(url), v, asBackground);
			return;
		}
		// The handler is bound to the main looper, so the view is touched only on the UI thread
		// even though the download runs on a worker thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				Bitmap bm = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					InputStream is = conn.getInputStream();
					bm = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				final Bitmap bitmap = bm;
				handler.post(new Runnable() {
					@Override
					public void run() {
						showImage(bitmap, v, asBackground);
					}
				});
			}
		}.start();
	}

	/**
	 * Returns early on a null bitmap, which decodeFile and decodeStream give for a missing or
	 * undecodable image. The view is left as it was, including after a failed download.
	 */
	private static void showImage(Bitmap bm, View v, boolean asBackground) {
		if (bm == null) {
			return;
		}
		if (v instanceof ImageView && !asBackground) {
			((ImageView) v).setImageBitmap(bm);
		} else {
			// Views that aren't ImageViews, and any view when asBackground is true, get the bitmap
			// stretched as a background. setBackground needs API level 16 or higher.
			v.setBackground(new BitmapDrawable(v.getResources(), bm));
		}
	}

	// 获取照片：拍照、相册或取消
	public void ShowPopwindows(final Activity activity) {
		// Only the three buttons set PHOTO_STATE. Dismissing the popup with back or an outside
		// touch leaves its previous value in place.
		View vi = LayoutInflater.from(activity).inflate(R.layout.popupwindow, null);
		final PopupWindow popupWindow = new PopupWindow(vi,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// A background drawable must be set for a PopupWindow to close on an outside touch or back
		// on older Android versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.popupAnimation);
		Button cameraB = (Button) vi.findViewById(R.id.cameraButton);
		Button photoB = (Button) vi.findViewById(R.id.photoButton);
		Button cancleB = (Button) vi.findViewById(R.id.cancleButton);
		cameraB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				// Request code 1 in the next call is the code the calling activity's
				// onActivityResult receives for a taken photo.
				PHOTO_STATE = 10;
				// 不设 EXTRA_OUTPUT，结果里的 "data" 就是照片
				activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
			}
		});
		photoB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				PHOTO_STATE = 20;
				// The album is opened with startActivity, not startActivityForResult, so no result
				// comes back through onActivityResult.
				activity.startActivity(new Intent(activity, PhotoActivity.class));
				activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		cancleB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PHOTO_STATE = 30;
				popupWindow.dismiss();
			}
		});
		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/** true when a network is connected */
	public boolean checkConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as disconnected. So does a network
		// that is still connecting.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 没有网络时提示，可去系统设置打开网络 */
	public void setNetworkMethod(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle("网络设置提示")
				.setMessage("网络连接不可用，是否进行设置？")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
