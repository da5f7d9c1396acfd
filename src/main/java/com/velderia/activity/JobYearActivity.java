/*
 * Shows a list whose title comes from the "title" extra and whose rows are the "title" fields of a
 * JSON array cached in the "kgg" preferences under "jingyan". Tapping a row puts that entry's id
 * and title into the inherited items_jingyan list and closes the screen.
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

public class JobYearActivity extends BaseActivity {

	private ListView listView;

	private MyListViewAdapter mAdapter;
	private ArrayList<String> items = new ArrayList<String>();
	/**
	 * Rows are added in array order, so a row's position is also its index in this array.
	 */
	private JSONArray jsonArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_listview);

		titleText = (TextView) findViewById(R.id.listview_list_title);
		titleText.setText(getIntent().getStringExtra("title"));
		back_img = (ImageView) findViewById(R.id.listview_list_back);
		back_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		listView = (ListView) findViewById(R.id.listview_list);
		mAdapter = new MyListViewAdapter(this, items, "xinzi");
		listView.setAdapter(mAdapter);

		sharePre = this.getSharedPreferences("kgg", Context.MODE_PRIVATE);
		// "-" is the marker for nothing cached, and in that case the list stays empty.
		String jingyanstr = sharePre.getString("jingyan", "-");
		if (!jingyanstr.equals("-")) {
			try {
				jsonArray = new JSONArray(jingyanstr);
				// If an element has no "title", the JSONException ends the loop and skips
				// notifyDataSetChanged, which leaves any titles already added unrendered.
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
					int positon, long id) {
				try {
					// After clearing, index 0 holds the id and index 1 holds the title.
					items_jingyan.clear();
					items_jingyan.add(jsonArray.getJSONObject(positon).getString("id"));
					items_jingyan.add(jsonArray.getJSONObject(positon).getString("title"));
					finish();
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	};

	private Response.Listener<JSONObject> responseListener() {

		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				System.out.println(response.toString());
				try {
					if (response.getString("status").equals("success")) {
						jsonArray = response.getJSONArray("data");
						sharePre.edit().putString("jingyan", jsonArray.toString()).commit();
						for (int i = 0; i < jsonArray.length(); i++) {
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

	/**
	 * Left empty, so no progress indicator is shown here.
	 */
	@Override
	public void showProgress(boolean isShow) {
	}

	@Override
	protected Context getContext() {
		return this;
	}

}
