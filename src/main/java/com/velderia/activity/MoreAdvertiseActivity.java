/*
 * Shows a pull-to-refresh list of nearby ads, with a dropdown menu that narrows the list to one
 * category. On creation it fetches a base-data JSON whose lists are cached in the "kgg" shared
 * preferences, and it starts AMap location; the retry loop in run() keeps requesting until
 * onLocationChanged(AMapLocation) stores a fix. That callback writes latitude and longitude to the
 * preferences and calls geneItems, which requests the ad list with those coordinates.
 * responseListener copies every entry into allItems and copies the entries that match the
 * "two_type" preference into items, which is the list the adapter shows. The category handlers
 * refilter allItems into items locally without a new request, and they set "two_type" so that
 * later responses use the same filter.
 */
package com.velderia.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velderia.adapter.MyXListViewAdapter;
import com.velderia.recorder.Util;
import com.velderia.tools.XListView;
import com.velderia.util.ToastUtil;
import com.velderia.wxapi.WXEntryActivity;
import com.umeng.update.UmengUpdateAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class MoreAdvertiseActivity extends BaseActivity implements
		XListView.IXListViewListener, AMapLocationListener,
		Runnable {

	/**
	 * Tapping it toggles the category popup; the popup is also anchored below it.
	 */
	private RelativeLayout menu_img;
	private LinearLayout menuLayout;
	/**
	 * Its positions are offset by one from indexes in items (see the item click listener).
	 */
	private XListView mListView;
	/**
	 * Delays the pull-to-refresh and load-more callbacks; the separate handler field runs only the
	 * location retry loop.
	 */
	private Handler mHandler;
	private MyXListViewAdapter mAdapter;
	/**
	 * Null until the first AMap fix arrives; run() and onResume use that null to decide whether to
	 * keep locating.
	 */
	private AMapLocation aMapLocation;
	/**
	 * Set to null whenever locating stops, in onPause or after a fix, so run() knows it must
	 * obtain a new manager.
	 */
	private LocationManagerProxy aMapLocManager = null;
	private Handler handler = new Handler();

	/**
	 * The rows the adapter displays; it is the same list object passed to MyXListViewAdapter, so
	 * it is cleared and refilled in place and never reassigned.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	/**
	 * Every entry from the latest ad-list responses, unfiltered, so the category handlers can
	 * refilter without a network request.
	 */
	private ArrayList<Object> allItems = new ArrayList<Object>();
	private JSONArray JSONArr;
	/**
	 * pop and view are non-null only while the dropdown exists; each dismissal resets both to null
	 * so the menu click can tell whether to open or close it.
	 */
	private PopupWindow pop = null;
	private View view = null;

	/**
	 * True only while the "all" category is selected; onRefresh fetches again only in that state.
	 */
	private boolean isType = true;
	/**
	 * Cleared when an ad is opened; onRestart refetches only while it is still true.
	 */
	private boolean isTab = true;

	private int totalPage = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_moreadver);

		// The inherited sharePre field must be assigned before InitView and the network listeners
		// run, since they all read or write it.
		sharePre = this.getSharedPreferences("kgg",
				Context.MODE_PRIVATE);

		isType = true;
		isTab = true;

		// Page 0 makes the first ad-list response clear both lists before filling them.
		currPage = 0;
		// The filter persists in preferences across screens, so it is reset here to match the
		// "all" title set in InitView.
		sharePre.edit().putString("two_type", "all").commit();

		InitView();

		// Base data is independent of location and is requested at once; the ad list itself waits
		// for a location fix, a refresh or a restart.
		executeRequest(new JsonObjectRequest(Method.GET, Urlstr
				+ "BaseData/Index.json", null, BaseListener(), errorListener()));
		
		//通过aMap定位SDK获取位置信息
		aMapLocManager = LocationManagerProxy.getInstance(this);
		
		// Asks for updates at least 2000 ms and 10 m apart from the "lbs" provider; the first fix
		// triggers the ad-list request.
		aMapLocManager.requestLocationUpdates("lbs", 2000, 10, this);
		// Starts the retry loop in run(). It keeps going until the first fix arrives or the screen
		// pauses.
		handler.postDelayed(this, 10);
		
		// 友盟，自动检查升级版本
		UmengUpdateAgent.update(this);
	}

	private void InitView() {
		menu_img = (RelativeLayout) findViewById(R.id.MoreAdvertise_menu);

		titleText = (TextView) findViewById(R.id.MoreAdvertise_title);
		// 标题栏设置
		titleText.setText("全部广告");

		Layout_progress = (RelativeLayout) findViewById(R.id.loading_layout);
		// A second tap while the popup is showing dismisses it instead of stacking another one.
		menu_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
					view = null;
					pop = null;
				} else {
					ShowPopSelect();
				}
			}
		});

		mListView = (XListView) findViewById(R.id.MoreAdvertise_list);
		// Load-more is enabled, but onLoadMore only stops the indicator and fetches nothing.
		mListView.setPullLoadEnable(true);

		mAdapter = new MyXListViewAdapter(this, items, "more");
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);

		// The same pattern is reused in onLoad, so the "last refreshed" label looks the same after
		// each refresh.
		SimpleDateFormat format = new SimpleDateFormat("MM月dd日  HH:mm");
		mListView.setRefreshTime(format.format(new Date()));

		mHandler = new Handler();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int postion, long id) {
				// Stops onRestart from refetching when the user comes back from the detail screen.
				isTab = false;

				// Positions are one ahead of items: tapping position 1 opens items.get(0).
				Map<String, Object> map = (HashMap<String, Object>) items
						.get(postion - 1);

				Intent in = new Intent();
				in.setClass(getContext(), WXEntryActivity.class);
				// The detail screen gets the ad id plus its type_info and ware_type; status "-1"
				// and type "other" are fixed for every ad opened from this list.
				in.putExtra("ID", map.get("id").toString());
				in.putExtra("status", "-1");
				in.putExtra("type", "other");
				in.putExtra("type_info", map.get("type_info").toString());
				in.putExtra("ware_type", map.get("ware_type").toString());
				MoreAdvertiseActivity.this.startActivity(in);
				MoreAdvertiseActivity.this.overridePendingTransition(
						R.anim.fade_in, R.anim.fade_out);
			}
		});
	}

	private Response.Listener<JSONObject> BaseListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				JSONObject jsonObj;
				try {
					// Anything other than status "success" leaves the cached preferences
					// unchanged.
					if (response.getString("status").equals("success")) {
						jsonObj = response.getJSONObject("data");
						System.out.println("基本数据 = " + jsonObj.toString());
						// Each value is committed separately, so if a later key is missing the
						// JSONException stops the rest while earlier keys stay saved.
						sharePre.edit()
								.putString("xinzi",
										jsonObj.getJSONArray("xz").toString())
								.commit();
						sharePre.edit()
								.putString("xueli",
										jsonObj.getJSONArray("xl").toString())
								.commit();
						sharePre.edit()
								.putString(
										"jingyan",
										jsonObj.getJSONArray("work_year")
												.toString()).commit();
						sharePre.edit()
								.putString(
										"xinjiu",
										jsonObj.getJSONArray("chengse")
												.toString()).commit();
						sharePre.edit()
								.putString("fufei",
										jsonObj.getJSONArray("fufei").toString())
								.commit();
						sharePre.edit()
								.putString("jubao",
										jsonObj.getJSONArray("jubao").toString())
								.commit();
						sharePre.edit()
								.putString(
										"jubao_tel",
										jsonObj.getJSONObject("jubao_tel")
												.toString()).commit();
						sharePre.edit()
								.putString("xieyi_url",
										jsonObj.getString("xieyi_url").toString())
								.commit();
						sharePre.edit()
								.putString(
										"vip_pay",
										jsonObj.getJSONArray("vip_pay")
												.toString()).commit();
						sharePre.edit()
								.putString(
										"vip_content",
										jsonObj.getJSONObject("vip_content")
												.toString()).commit();
						sharePre.edit()
								.putString(
										"sheshi",
										jsonObj.getJSONArray("peitaosheshi")
												.toString()).commit();
						sharePre.edit()
								.putString("gywm_url",
										jsonObj.getString("gywm_url").toString())
								.commit();
						sharePre.edit()
								.putString("wxts",
										jsonObj.getString("wxts").toString())
								.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};
	}

	/**
	 * 进入界面获取所有资源
	 */
	@SuppressLint("SimpleDateFormat")
	private Response.Listener<JSONObject> responseListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				try {
					if (response.getString("status").equals("success")) {
						// Page 0 replaces both lists; any other page would append to them.
						if (currPage == 0) {
							allItems.clear();
							items.clear();
						}

						// Every field below is read with getString, so one entry missing a field
						// throws and skips the remaining entries as well as the adapter
						// notification.
						JSONArr = response.getJSONArray("data");

						for (int i = 0; i < JSONArr.length(); i++) {// 得到json数组的大小
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", JSONArr.getJSONObject(i)
									.getString("id"));
							map.put("title", JSONArr.getJSONObject(i).getString(
									"title"));
							map.put("update_time", JSONArr.getJSONObject(i)
									.getString("adware_update_time"));
							map.put("image_url", JSONArr.getJSONObject(i)
									.getString("image_url"));
							map.put("type_info", JSONArr.getJSONObject(i)
									.getString("type_info"));
							map.put("video_url", JSONArr.getJSONObject(i)
									.getString("video_url"));
							map.put("type", JSONArr.getJSONObject(i).getString(
									"type"));
							map.put("ware_type", JSONArr.getJSONObject(i)
									.getString("ware_type"));
							map.put("away", JSONArr.getJSONObject(i).getString(
									"away"));
							// allItems keeps every entry whatever the filter, so switching
							// category later needs no new request.
							allItems.add(map);

							// Example: with "two_type" = "job", an entry of type "house" goes into
							// allItems only, while a "job" entry goes into both lists; with "all",
							// every entry goes into both.
							if (sharePre.getString("two_type", "").equals("all")
									|| JSONArr.getJSONObject(i).getString(
											"type").equals(
											sharePre.getString("two_type", ""))) {
								// A separate map is built for items, so the two lists never share
								// an entry object.
								Map<String, Object> map1 = new HashMap<String, Object>();
								map1.put("id", JSONArr.getJSONObject(i)
										.getString("id"));
								map1.put("title", JSONArr.getJSONObject(i)
										.getString("title"));
								map1.put("update_time", JSONArr.getJSONObject(i)
										.getString("adware_update_time"));
								map1.put("image_url", JSONArr.getJSONObject(i)
										.getString("image_url"));
								map1.put("type_info", JSONArr.getJSONObject(i)
										.getString("type_info"));
								map1.put("video_url", JSONArr.getJSONObject(i)
										.getString("video_url"));
								map1.put("type", JSONArr.getJSONObject(i)
										.getString("type"));
								map1.put("ware_type", JSONArr.getJSONObject(i)
										.getString("ware_type"));
								map1.put("away", JSONArr.getJSONObject(i)
										.getString("away"));
								items.add(map1);
							}
						}

						// Called only on success; a failed status shows the server message and
						// leaves the list as it was.
						mAdapter.notifyDataSetChanged();
					} else {
						ToastUtil.show(getContext(),
								response.getString("message"));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
		};
	}

	/**
	 * 获取所有大类资源
	 */
	private void geneItems() {
		// Coordinates come from preferences written by onLocationChanged(AMapLocation); before any
		// fix both default to "0". The key "longitud" must match the key used there.
		executeRequest(new JsonObjectRequest(Method.GET,
				Urlstr + "AdWare/AdWareList.json?x="+sharePre.getString("latitude", "0")+"&y="+sharePre.getString("longitud", "0"), null, responseListener(),
				errorListener()));

	}

	/**
	 * Ends both the pull-down and load-more animations and stamps the refresh time.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		SimpleDateFormat format = new SimpleDateFormat("MM月dd日  HH:mm");
		mListView.setRefreshTime(format.format(new Date()));
	}

	@Override
	public void onRefresh() {
		// The 1000 ms delay only postpones the work; onLoad stops the spinner right after the
		// request is queued, without waiting for its response.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// With a category selected, a pull-down only stops the spinner and keeps the
				// locally filtered list.
				if (isType) {
					currPage = 0;
					geneItems();
				}
				onLoad();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {

		// No request is made, so the list never grows here; the indicator just stops after 1000
		// ms.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				onLoad();
			}
		}, 1000);
	}

	private void ShowPopSelect() {
		// A new view and popup are created on every open; the dismiss paths null them again.
		view = getLayoutInflater().inflate(R.layout.more_popupwindow, null);

		pop = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Focusable, so it takes touch and key input while it shows.
		pop.setFocusable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(menu_img);

	}

	/**
	 * Shows every cached entry again; it and the five category handlers below each take a View and
	 * share one shape: dismiss the popup, set the title, store the filter keys, rebuild items from
	 * allItems and notify the adapter.
	 */
	public void all(View v) {
		if (pop != null) {
			pop.dismiss();
			view = null;
			pop = null;
		}

		// Back in "all" mode, so pull-to-refresh fetches again.
		isType = true;
		items.clear();
		titleText.setText("全部广告");
		sharePre.edit().putString("two_type", "all").commit();
		// "two_index" is only written in this activity; each category stores its own value.
		sharePre.edit().putString("two_index", "0").commit();

		for (int i = 0; i < allItems.size(); i++) {

			@SuppressWarnings("unchecked")
			Map<String, Object> mapData = (HashMap<String, Object>) allItems
					.get(i);

			// The copies made here carry no "type" key, unlike those built in responseListener.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", mapData.get("id"));
			map.put("title", mapData.get("title"));
			map.put("update_time", mapData.get("update_time"));
			map.put("type_info", mapData.get("type_info"));
			map.put("image_url", mapData.get("image_url"));
			map.put("video_url", mapData.get("video_url"));
			map.put("ware_type", mapData.get("ware_type"));
			map.put("away", mapData.get("away"));
			items.add(map);
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows only "job" entries from allItems; isType goes false, so pull-to-refresh no longer
	 * refetches.
	 */
	public void zhaopin(View v) {
		if (pop != null) {
			pop.dismiss();
			view = null;
			pop = null;
		}

		isType = false;
		items.clear();
		titleText.setText("招聘求职");
		sharePre.edit().putString("two_type", "job").commit();
		sharePre.edit().putString("two_index", "0").commit();

		for (int i = 0; i < allItems.size(); i++) {

			@SuppressWarnings("unchecked")
			Map<String, Object> mapData = (HashMap<String, Object>) allItems
					.get(i);
			// The comparison is on the value from the response, which each entry in allItems
			// carries.
			if (mapData.get("type").equals("job")) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", mapData.get("id"));
				map.put("title", mapData.get("title"));
				map.put("update_time", mapData.get("update_time"));
				map.put("type_info", mapData.get("type_info"));
				map.put("image_url", mapData.get("image_url"));
				map.put("video_url", mapData.get("video_url"));
				map.put("ware_type", mapData.get("ware_type"));
				map.put("away", mapData.get("away"));
				items.add(map);
			}

		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Same as zhaopin but for type "ershou", with "two_index" 2.
	 */
	public void ershou(View v) {
		if (pop != null) {
			pop.dismiss();
			view = null;
			pop = null;
		}

		isType = false;
		items.clear();
		titleText.setText("二手买卖");
		sharePre.edit().putString("two_type", "ershou").commit();
		sharePre.edit().putString("two_index", "2").commit();

		for (int i = 0; i < allItems.size(); i++) {

			@SuppressWarnings("unchecked")
			Map<String, Object> mapData = (HashMap<String, Object>) allItems
					.get(i);
			if (mapData.get("type").equals("ershou")) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", mapData.get("id"));
				map.put("title", mapData.get("title"));
				map.put("update_time", mapData.get("update_time"));
				map.put("type_info", mapData.get("type_info"));
				map.put("image_url", mapData.get("image_url"));
				map.put("video_url", mapData.get("video_url"));
				map.put("ware_type", mapData.get("ware_type"));
				map.put("away", mapData.get("away"));
				items.add(map);
			}

		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Same as zhaopin but for type "house", with "two_index" 1.
	 */
	public void chuzu(View v) {
		if (pop != null) {
			pop.dismiss();
			view = null;
			pop = null;
		}

		isType = false;
		items.clear();
		titleText.setText("租房售房");
		sharePre.edit().putString("two_type", "house").commit();
		sharePre.edit().putString("two_index", "1").commit();

		for (int i = 0; i < allItems.size(); i++) {

			@SuppressWarnings("unchecked")
			Map<String, Object> mapData = (HashMap<String, Object>) allItems
					.get(i);
			if (mapData.get("type").equals("house")) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", mapData.get("id"));
				map.put("title", mapData.get("title"));
				map.put("update_time", mapData.get("update_time"));
				map.put("type_info", mapData.get("type_info"));
				map.put("image_url", mapData.get("image_url"));
				map.put("video_url", mapData.get("video_url"));
				map.put("ware_type", mapData.get("ware_type"));
				map.put("away", mapData.get("away"));
				items.add(map);
			}

		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Same as zhaopin but for type "serve", with "two_index" 3.
	 */
	public void fuwu(View v) {
		if (pop != null) {
			pop.dismiss();
			view = null;
			pop = null;
		}

		isType = false;
		items.clear();
		titleText.setText("生活服务");
		sharePre.edit().putString("two_type", "serve").commit();
		sharePre.edit().putString("two_index", "3").commit();

		for (int i = 0; i < allItems.size(); i++) {

			@SuppressWarnings("unchecked")
			Map<String, Object> mapData = (HashMap<String, Object>) allItems
					.get(i);
			if (mapData.get("type").equals("serve")) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", mapData.get("id"));
				map.put("title", mapData.get("title"));
				map.put("update_time", mapData.get("update_time"));
				map.put("type_info", mapData.get("type_info"));
				map.put("image_url", mapData.get("image_url"));
				map.put("video_url", mapData.get("video_url"));
				map.put("ware_type", mapData.get("ware_type"));
				map.put("away", mapData.get("away"));
				items.add(map);
			}

		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Same as zhaopin but for type "cxdz", with "two_index" 5.
	 */
	public void cuxiao(View v) {
		if (pop != null) {
			pop.dismiss();
			view = null;
			pop = null;
		}

		isType = false;
		items.clear();
		titleText.setText("促销打折");
		sharePre.edit().putString("two_type", "cxdz").commit();
		sharePre.edit().putString("two_index", "5").commit();

		for (int i = 0; i < allItems.size(); i++) {

			@SuppressWarnings("unchecked")
			Map<String, Object> mapData = (HashMap<String, Object>) allItems
					.get(i);
			if (mapData.get("type").equals("cxdz")) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", mapData.get("id"));
				map.put("title", mapData.get("title"));
				map.put("update_time", mapData.get("update_time"));
				map.put("type_info", mapData.get("type_info"));
				map.put("image_url", mapData.get("image_url"));
				map.put("video_url", mapData.get("video_url"));
				map.put("ware_type", mapData.get("ware_type"));
				map.put("away", mapData.get("away"));
				items.add(map);
			}

		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Same as zhaopin but for type "event", with "two_index" 4.
	 */
	public void dengni(View v) {
		if (pop != null) {
			pop.dismiss();
			view = null;
			pop = null;
		}

		isType = false;
		items.clear();
		titleText.setText("交友聚会");
		sharePre.edit().putString("two_type", "event").commit();
		sharePre.edit().putString("two_index", "4").commit();

		for (int i = 0; i < allItems.size(); i++) {

			@SuppressWarnings("unchecked")
			Map<String, Object> mapData = (HashMap<String, Object>) allItems
					.get(i);
			if (mapData.get("type").equals("event")) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", mapData.get("id"));
				map.put("title", mapData.get("title"));
				map.put("update_time", mapData.get("update_time"));
				map.put("type_info", mapData.get("type_info"));
				map.put("image_url", mapData.get("image_url"));
				map.put("video_url", mapData.get("video_url"));
				map.put("ware_type", mapData.get("ware_type"));
				map.put("away", mapData.get("away"));
				items.add(map);
			}

		}

		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected Context getContext() {
		return this;
	}

	/**
	 * 显示或隐藏加载进度
	 * 
	 * @param isShow
	 */
	@Override
	public void showProgress(boolean isShow) {
		// Guards against calls made while the progress layout is still unassigned.
		if (Layout_progress != null) {

			if (isShow) {
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Refetches on return only when a category is selected and no ad was opened since the
		// screen was created.
		if (isTab && !isType) {
			geneItems();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause stopped locating before the first fix: run() starts it again with a new manager.
		if (aMapLocation == null && aMapLocManager == null) {
			handler.postDelayed(this, 10);
		}
	}

	/**
	 * 销毁定位
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Location and the retry loop are stopped while the screen is paused; onResume starts them
		// again if no fix has arrived yet.
		handler.removeCallbacks(this);
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// 退出程序
		boolean flag;
		// The back key always opens a confirmation dialog and the event is consumed; every other
		// key goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Util.showDialog(MoreAdvertiseActivity.this, "快广告提醒：",
					"确定要退出快广告客户端吗？", 2, null, new Handler() {

						@Override
						public void dispatchMessage(Message msg) {
							// The app exits only when the dialog reports 1; any other value leaves
							// the screen open.
							if (msg.what == 1) {
								finish();
								MyApplication.getInstance().exit();
							}
						}
					});
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * These four callbacks are required by the listener interface and do nothing; location is
	 * handled in the AMapLocation overload.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// A null location is ignored, so run() keeps retrying.
		if (location != null) {
			// Storing the fix stops the run() loop and stops onResume from restarting it.
			aMapLocation = location;

			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			String desc = "";
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				locBundle.getString("citycode");
				desc = locBundle.getString("desc");
			}
			String str = ("定位成功:(" + geoLng + "," + geoLat + ")"
					+ "\n精    度    :" + location.getAccuracy() + "米"
					+ "\n定位方式:" + location.getProvider() + "\n位置描述:" + desc
					+ "\n省:" + location.getProvince() + "\n市:"
					+ location.getCity() + "\n区(县):" + location.getDistrict()
					+ "\n区域编码:" + location.getAdCode());
			
			// Stored as strings through concatenation, which is why geneItems reads them with
			// getString and a "0" default.
			sharePre.edit().putString("latitude", geoLat + "").commit();
			sharePre.edit().putString("longitud", geoLng + "").commit();
			
			// Each fix reloads the list for the new position.
			geneItems();
			System.out.println(str);
			// Hides the loading layout that is shown until the first fix arrives.
			Layout_progress.setVisibility(View.GONE);
			
			// Stops updates after the first fix, so later movement does not reload the list.
			if (aMapLocManager != null) {
				aMapLocManager.removeUpdates(this);
				aMapLocManager.destory();
			}
			aMapLocManager = null;
		}
	}

	/**
	 * Re-posts itself every 10 ms and asks for location updates again for as long as no AMap fix
	 * has arrived. It stops once onLocationChanged(AMapLocation) has stored a location, and while
	 * the screen is paused. If onPause dropped the manager, a new one is obtained here.
	 */
	@Override
	public void run() {
		// 尚未定位成功时重新请求定位
		if (aMapLocation == null) {
			
			// A manager dropped by onPause or by a fix is obtained again before the request is
			// repeated.
			if(aMapLocManager == null)
				aMapLocManager = LocationManagerProxy.getInstance(MoreAdvertiseActivity.this);
			
			aMapLocManager.requestLocationUpdates("lbs", 2000, 10, this);
			handler.postDelayed(this, 10);
		}
	}

}
