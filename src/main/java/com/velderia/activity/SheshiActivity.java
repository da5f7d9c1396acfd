/*
 * Pick-list screen that fills a list from the JSON array cached under "sheshi" in the kgg
 * preferences, showing each element's title. Tapping a row puts that element's id and then its
 * title into the inherited items_sheshi list and closes the screen, so the caller reads the choice
 * from there. While open, the screen is also kept in AreaActivity.records.
 */
package com.velderia.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velderia.adapter.MyListViewAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SheshiActivity extends BaseActivity{

	private ListView listView;
	private MyListViewAdapter mAdapter;
	private ArrayList<String> items = new ArrayList<String>();
	/**
	 * Row positions index straight into this array, because items is filled from it in the same
	 * order.
	 */
	private JSONArray jsonArray;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		// Also tracked in AreaActivity.records until destroyed; the back arrow removes it at once.
		AreaActivity.records.add(this);
		setContentView(R.layout.activity_listview);
		titleText = (TextView) findViewById(R.id.listview_list_title);
		titleText.setText(getIntent().getStringExtra("title"));
		back_img = (ImageView) findViewById(R.id.listview_list_back);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AreaActivity.records.remove(SheshiActivity.this);
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	
		listView = (ListView) findViewById(R.id.listview_list);
		mAdapter = new MyListViewAdapter(this, items, "sheshi");
		listView.setAdapter(mAdapter);
		sharePre = this.getSharedPreferences("kgg", Context.MODE_PRIVATE);
		String sheshistr = sharePre.getString("sheshi", "-");
		// "-" is the default when nothing is cached, and then the list stays empty.
		if (!sheshistr.equals("-")) {
			try {
				jsonArray = new JSONArray(sheshistr);
				for (int i = 0; i < jsonArray.length(); i++) {
					items.add(jsonArray.getJSONObject(i).getString("title"));
				}
				mAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int positon, long arg3) {
				try {
					// Cleared first so an earlier choice is not kept alongside the new id and
					// title.
					items_sheshi.clear();
					items_sheshi.add(jsonArray.getJSONObject(positon).getString("id"));
					items_sheshi.add(jsonArray.getJSONObject(positon).getString("title"));
					finish();
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing it here as well covers exits other than the back arrow, such as a row tap.
		AreaActivity.records.remove(this);
	}

	@Override
	public void showProgress(boolean isShow) {
	}
}
