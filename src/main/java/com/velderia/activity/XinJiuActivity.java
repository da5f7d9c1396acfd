/*
 * Shows a pick list of titles for the "xinjiu" setting, filled from a JSON array cached in the
 * "kgg" shared preferences under the key "xinjiu". jsonArray and items are kept in the same order,
 * so a tapped row's position indexes straight into jsonArray. A tap writes that entry's id and
 * title into items_xinjiu and closes the screen with a fade, leaving the choice there for whatever
 * reads that list next. The response listener accepts a reply whose status is "success", caches
 * its "data" array under the same key and appends its titles.
 */
package com.velderia.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.velderia.adapter.MyListViewAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XinJiuActivity extends BaseActivity{
	/**
	 * Row titles, in the same order as jsonArray, so position i shows jsonArray[i]'s "title".
	 */
	private ArrayList<String> items=new ArrayList<String>();
	private ListView listView;
	private MyListViewAdapter mAdapter;
	private JSONArray jsonArray;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this); 
		setContentView(R.layout.activity_listview);
		titleText=(TextView)findViewById(R.id.listview_list_title);
		titleText.setText(getIntent().getStringExtra("title"));
		back_img = (ImageView) findViewById(R.id.listview_list_back);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				XinJiuActivity.this.finish();
				XinJiuActivity.this.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
			}
		});
		listView = (ListView)findViewById(R.id.listview_list);
		// The adapter keeps this same list object, so adding to items and calling
		// notifyDataSetChanged is enough to refresh the rows.
		mAdapter=new MyListViewAdapter(this, items,"xinzi");
		listView.setAdapter(mAdapter);
		
		// Fill the list from the cached entries, if any
		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);
		// "-" means nothing cached yet. Any other value must be a JSON array of objects, each with
		// "title" and "id".
		String xinjiustr = sharePre.getString("xinjiu", "-");
		if (!xinjiustr.equals("-")) {
			// A bad cache string or an entry without "title" stops at that entry. Titles added
			// before it stay in items, but notifyDataSetChanged is not reached.
			try {
				jsonArray = new JSONArray(xinjiustr);
				for(int i=0;i<jsonArray.length();i++){
					items.add(jsonArray.getJSONObject(i).getString("title"));
				}
				mAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,int positon, long arg3) {
				try {
					// Clearing first keeps items_xinjiu at exactly two elements: index 0 is the id
					// and index 1 is the title.
					items_xinjiu.clear();
					items_xinjiu.add(jsonArray.getJSONObject(positon).getString("id"));
					items_xinjiu.add(jsonArray.getJSONObject(positon).getString("title"));
					XinJiuActivity.this.finish();
					XinJiuActivity.this.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private Response.Listener<JSONObject> responseListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				System.out.println(response.toString());
				try {
					// Any other status leaves both the list and the cache unchanged. A missing
					// "status" key throws and is caught below.
					if (response.getString("status").equals("success")) {
						jsonArray = response.getJSONArray("data");
						// The array is cached before its rows are added, so the next onCreate can
						// show it straight from preferences. commit() writes synchronously.
						sharePre.edit().putString("xinjiu", jsonArray.toString()).commit();
						for(int i=0;i<jsonArray.length();i++){
							items.add(jsonArray.getJSONObject(i).getString("title"));
						}
						mAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public void showProgress(boolean b) {
		
		
	}

	@Override
	protected Context getContext() {
		return XinJiuActivity.this;
	}

}
