/*
 * Shows a paged list of the device's ads, fetched as JSON and kept in items, a list shared with
 * MyXListViewAdapter. Pull-to-refresh and load-more from XListView post a one-second delayed task
 * that sets currPage and calls geneItems. responseListener then turns each "data" entry into a map
 * with fixed keys. A popup lets the user resume or stop resending an ad. Those calls and DelItem
 * find the row again by its id and then replace or remove it. The back key asks for confirmation
 * before finishing and exiting the app.
 */
package com.velderia.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velderia.adapter.MyXListViewAdapter;
import com.velderia.recorder.Util;
import com.velderia.tools.XListView;
import com.velderia.tools.XListView.IXListViewListener;
import com.velderia.util.ToastUtil;
import com.velderia.wxapi.WXEntryActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class AdvertiseListActivity extends BaseActivity implements IXListViewListener{
	private XListView mListView;
	// Holds only the maps built in the response handlers, never null, so the adapter can read the
	// same keys from every row.
	private ArrayList<Object> items=new ArrayList<Object>();
	private MyXListViewAdapter mAdapter;
	private Handler mHandler;
	// Starts at 1 and is then replaced by the server's "allPage" value on each successful list
	// response; it caps onLoadMore.
	private int totalPage=1;
	private PopupWindow popupWindow;
	private View popupWindowView;
	private Button xufaButton,stopButton;
	private RelativeLayout openVipLayout;
	private static int refreshCnt = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_advertiselist);
        sharePre=getSharedPreferences("kgg", Context.MODE_PRIVATE);
        
        // Resets the shared "two_type" preference to "all" each time this screen is created.
        sharePre.edit().putString("two_type", "all").commit();
		openVipLayout=(RelativeLayout)findViewById(R.id.advertise_openVip);
		openVipLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent in=new Intent();
				in.setClass(getContext(), KvipActivity.class);
				startActivity(in);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		mListView=(XListView)findViewById(R.id.advertise_list);
		mListView.setPullLoadEnable(true);
		mAdapter=new MyXListViewAdapter(this,items,"new");
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		geneItems();
		
		// Pattern gives month and day with the Chinese month and day characters, two spaces, then
		// hours and minutes, shown as the list's last refresh time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日  HH:mm");
		mListView.setRefreshTime(dateFormat.format(new Date()));
		// Created after the first geneItems call, which does not need it; only onRefresh and
		// onLoadMore post to it.
		mHandler = new Handler();
	}
	
	
	// Builds a fresh listener per request, so every page response goes through the same parsing
	// and merging into items.
	private Listener<JSONObject> responseListener(){
		Listener<JSONObject> responseListener=new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if(response.getString("status").equals("success")){
						// Clears only when currPage is still 0, that is after a refresh, so a
						// refresh replaces the list while later pages append to it.
						if(currPage==0) items.clear();
						JSONArray jsonArray = response.getJSONArray("data");
						// Paging state is taken from the server, so the next load-more continues
						// from the page the server says it returned.
						totalPage=response.getInt("allPage");
						currPage=response.getInt("page");
						System.out.println("已发广告列表："+jsonArray.toString());
						
						// Each row copies nine string fields; a missing field throws JSONException
						// and stops the loop.
						for(int i=0;i<jsonArray.length();i++){
							Map<String, Object> map=new HashMap<String, Object>();
							map.put("id", jsonArray.getJSONObject(i).getString("id"));
							map.put("title", jsonArray.getJSONObject(i).getString("title"));
							map.put("update_time", jsonArray.getJSONObject(i).getString("update_time"));
							map.put("out_time", jsonArray.getJSONObject(i).getString("out_time"));
							map.put("type_info", jsonArray.getJSONObject(i).getString("type_info"));
							map.put("status", jsonArray.getJSONObject(i).getString("status"));
							map.put("simage_url", jsonArray.getJSONObject(i).getString("simage_url"));
							map.put("video_url", jsonArray.getJSONObject(i).getString("video_url"));
							map.put("ware_type", jsonArray.getJSONObject(i).getString("ware_type"));
							items.add(map);
						}
						mAdapter.notifyDataSetChanged();	
					}else{
						// Any status other than "success" shows the server's message and leaves
						// items unchanged.
						ToastUtil.show(getContext(), response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		};
		return responseListener;
	}
	
	private void geneItems(){
		// GET with the saved imei (empty when none is stored) and p set to currPage, which
		// onRefresh or onLoadMore set just before.
		executeRequest(new JsonObjectRequest(
				Request.Method.GET,
				Urlstr+"PushDevice/wareList.json?imei="
				+sharePre.getString("imei", "")
				+"&p="+currPage,
				null,
				responseListener(),
				errorListener()));
		System.out.println(Urlstr+"PushDevice/wareList.json?imei="+sharePre.getString("imei", "")+"&p="+currPage);
	}

	
	public void onRefresh() {
		// Delay of 1000 ms before resetting to page 0 and requesting.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				currPage=0;
				geneItems();
				// Runs right after the request is queued, not when the response arrives, so the
				// refresh indicator stops before the new rows show.
				onLoad();
			}
		}, 1000);
	}


	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// Example: with currPage 2 and totalPage 3 it asks for page 3; at currPage 3 no
				// request is sent and only the indicators stop.
				if(currPage<totalPage){
					currPage++;
					geneItems();
				}
				onLoad();
			}
		}, 1000);
	}
	
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日  HH:mm");
		mListView.setRefreshTime(dateFormat.format(new Date()));
	}
	
	// Calls the stop endpoint for the ad id; on success the server's first "data" entry becomes
	// the new row for that ad.
	public void stopXufa(final int index,final String id){
		executeRequest(new JsonObjectRequest(
							Request.Method.GET,
							Urlstr+"PushDevice/StopXuFa.json?id="+id, 
							null, 
							new Listener<JSONObject>() {
								public void onResponse(JSONObject response) {
									try {
										if(response.getString("status").equals("success")){
											JSONArray jsonArray = response.getJSONArray("data");
											System.out.println("停止续发成功："+jsonArray.toString());
											
												Map<String, Object> map=new HashMap<String, Object>();
												map.put("id", jsonArray.getJSONObject(0).getString("id"));
												map.put("title", jsonArray.getJSONObject(0).getString("title"));
												map.put("update_time", jsonArray.getJSONObject(0).getString("update_time"));
												map.put("out_time", jsonArray.getJSONObject(0).getString("out_time"));
												map.put("status", jsonArray.getJSONObject(0).getString("status"));
												map.put("simage_url", jsonArray.getJSONObject(0).getString("simage_url"));
												map.put("video_url", jsonArray.getJSONObject(0).getString("video_url"));
												map.put("type_info", jsonArray.getJSONObject(0).getString("type_info"));
												map.put("ware_type", jsonArray.getJSONObject(0).getString("ware_type"));
												// The row for id is found again, as a refresh or load
												// may have moved it since index was taken. The
												// updated row goes to the end of the list.
												items.remove(rowOf(id));
												items.add(map);
												mAdapter.notifyDataSetChanged();	
												ToastUtil.show(getContext(), "停止续发成功");
												
										}else
											ToastUtil.show(getContext(), response.getString("message"));
									
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								
							}, 
							errorListener()));
	}
	
	// Calls the resume endpoint for the ad id and rebuilds the row from the first "data" entry, as
	// stopXufa does.
	public void Xufa(final int index,final String id){
		executeRequest(new JsonObjectRequest(
							Request.Method.GET,
							Urlstr+"PushDevice/XuFa.json?id="+id, 
							null, 
							new Listener<JSONObject>() {
								public void onResponse(JSONObject response) {
									try {
										if(response.getString("status").equals("success")){
											JSONArray jsonArray = response.getJSONArray("data");
											System.out.println("续发成功："+jsonArray.toString());
											
												Map<String, Object> map=new HashMap<String, Object>();
												map.put("id", jsonArray.getJSONObject(0).getString("id"));
												map.put("title", jsonArray.getJSONObject(0).getString("title"));
												map.put("update_time", jsonArray.getJSONObject(0).getString("update_time"));
												map.put("out_time", jsonArray.getJSONObject(0).getString("out_time"));
												map.put("status", jsonArray.getJSONObject(0).getString("status"));
												map.put("simage_url", jsonArray.getJSONObject(0).getString("simage_url"));
												map.put("video_url", jsonArray.getJSONObject(0).getString("video_url"));
												map.put("type_info", jsonArray.getJSONObject(0).getString("type_info"));
												map.put("ware_type", jsonArray.getJSONObject(0).getString("ware_type"));
												// Same removal by id, but a resumed item is put at
												// the top of the list.
												items.remove(rowOf(id));
												items.add(0, map);
												mAdapter.notifyDataSetChanged();
												
												ToastUtil.show(getContext(), "续发成功");
											
										}else
											ToastUtil.show(getContext(), response.getString("message"));
									
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, 
							errorListener()));
	}
	
	// The row of the ad with that id now, or null when a refresh has dropped it
	private Object rowOf(String id) {
		// Compares by the "id" string held in each map; the first match wins.
		for (Object row : items)
			if (id.equals(((Map<?, ?>) row).get("id"))) return row;
		return null;
	}

	// Uses AsyncHttpClient with a form POST of the id, unlike the other requests, which go through
	// executeRequest.
	public void DelItem(final int index,final String id) throws FileNotFoundException{
		RequestParams params = new RequestParams();
		params.put("id",id);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(Urlstr+"Ware/DelWare.json",params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, String response) {
				super.onSuccess(statusCode, response);
				System.out.println(response.toString());
				try {
					JSONObject jsonO=new JSONObject(response);
					if(jsonO.getString("status").equals("success")){
						// The row is removed only after the server reports success, so a failed
						// delete keeps the row and just shows the message.
						items.remove(rowOf(id));
						mAdapter.notifyDataSetChanged();
						ToastUtil.show(getContext(), jsonO.getString("message"));
					}else{
						mAdapter.notifyDataSetChanged();
						ToastUtil.show(getContext(), jsonO.getString("message"));
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}

	// Every map built in this class holds all four keys read here, so each toString call has a
	// value.
	public void ToItem(Map<String, Object> map){
		Intent in=new Intent();
		in.setClass(getContext(), WXEntryActivity.class);
		in.putExtra("ID", map.get("id").toString());
		in.putExtra("status", map.get("status").toString());
		// The "my" value marks that the detail screen was opened from this list.
		in.putExtra("type", "my");			//判断从我的广告列表进入还是从 新广告列表进入  
		in.putExtra("type_info", map.get("type_info").toString());
		in.putExtra("ware_type", map.get("ware_type").toString());
		startActivity(in);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	protected Context getContext() {
		return this;
	}

	// Left empty, so no progress indicator is shown for this screen's requests.
	@Override
	public void showProgress(boolean isShow) {
		
		
	}
	
	
	//BEGIN PopupWindow
	public void ShowPopwindows(final boolean isxufa,final int index,final String id) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new popup is inflated on every call; the popupWindow and button fields point to the
		// latest one.
		popupWindowView = layoutInflater.inflate(R.layout.popupwindow, null);
		popupWindow = new PopupWindow(popupWindowView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);                                 
		// The background drawable lets the popup close on outside touches and the back key.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.popupAnimation);
		xufaButton=(Button)popupWindowView.findViewById(R.id.cameraButton);
		stopButton=(Button)popupWindowView.findViewById(R.id.photoButton);
		// The same button either resumes or stops sending, chosen by isxufa; the second button is
		// hidden.
		if(isxufa)xufaButton.setText("续       发");
		else xufaButton.setText("停止续发");
		stopButton.setVisibility(View.GONE);
		Button cancleButton=(Button)popupWindowView.findViewById(R.id.cancleButton);
		cancleButton.setText("取      消");
		xufaButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(isxufa)Xufa(index,id);
				else stopXufa(index,id);
				// Dismisses at once; the request result arrives later through its own listener.
				popupWindow.dismiss();
			}
		});
		cancleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		popupWindow.showAtLocation(xufaButton, Gravity.CENTER, 0, 0);
	}
	//END   PopupWindow	
	
	
	//按[返回键]退出程序
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Only msg.what 1 from the dialog finishes this screen and exits the app; any other
        	// message leaves it open.
        	Util.showDialog(this, "快广告提醒：", "确定要退出快广告客户端吗？", 2, null, new Handler(){
                public void dispatchMessage(Message msg) {
                    if(msg.what == 1){
                    	finish();
                    	MyApplication.getInstance().exit();
                            
                    }
                }
            });
        	// Consumes the back key so the confirmation dialog shows instead of the default back
        	// action.
        	return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
	
}
