/*
 * Lists a province's cities for the region picker. A tap opens AreaActivity with that city's
 * areas, the city code and the province id passed through from the intent. Every open CityActivity
 * is kept in AreaActivity.records, so the whole picker chain can be closed at once after the final
 * choice.
 */
package com.velderia.activity;

import android.content.Context;
import android.content.Intent;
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

/**
 * City level of the region picker. The "city" extra is the JSON array of the province's cities,
 * each {title, code, area}, where "area" is the array of that city's {title, code} areas.
 */
public class CityActivity extends BaseActivity {
	private MyListViewAdapter mAdapter;
	private ArrayList<String> items = new ArrayList<String>();
	private ListView listView;
	private JSONArray jsonArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		// AreaActivity finishes every screen in records once an area is picked.
		AreaActivity.records.add(this);
		setContentView(R.layout.activity_listview);
		titleText = (TextView) findViewById(R.id.listview_list_title);
		titleText.setText(getIntent().getStringExtra("title"));

		back_img = (ImageView) findViewById(R.id.listview_list_back);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removed before finishing so records holds only screens still open. onDestroy
				// removes it again, which has no effect the second time.
				AreaActivity.records.remove(CityActivity.this);
				CityActivity.this.finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		listView = (ListView) findViewById(R.id.listview_list);
		mAdapter = new MyListViewAdapter(this, items, "diqu");
		listView.setAdapter(mAdapter);
		try {
			// A malformed extra throws a JSONException, which leaves the list empty.
			jsonArray = new JSONArray(getIntent().getStringExtra("city"));
			for (int i = 0; i < jsonArray.length(); i++) {
				items.add(jsonArray.getJSONObject(i).getString("title"));
			}
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int positon, long arg3) {
				try {
					// positon indexes both items and jsonArray, because items was filled in the
					// same order from the array.
					Intent in = new Intent();
					in.setClass(getContext(), AreaActivity.class);
					in.putExtra("city",
							jsonArray.getJSONObject(positon).getString("area"));
					// p_id is only passed on; this screen never reads it.
					in.putExtra("p_id", getIntent().getStringExtra("p_id"));
					in.putExtra("c_id",
							jsonArray.getJSONObject(positon).getString("code"));
					// AreaActivity adds the area title, giving province + city + area.
					in.putExtra("title", getIntent().getStringExtra("title")
							+ items.get(positon));
					startActivity(in);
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
		// Covers screens closed by other means than the back button, so records never keeps a
		// destroyed activity.
		AreaActivity.records.remove(this);
	}

	@Override
	public void showProgress(boolean isShow) {
	}
}
