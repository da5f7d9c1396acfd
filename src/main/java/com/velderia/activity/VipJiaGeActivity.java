/*
 * Pick-list screen that shows the titles from the JSON array cached under "fufei" in the kgg
 * preferences. Tapping a row sets the inherited fufei_id to that element's id and fufei to its
 * title, then closes the screen. The back arrow instead sets fufei to an empty string before
 * closing. The calling screen reads the result from those fields.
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

public class VipJiaGeActivity extends BaseActivity{

	private ListView listView;
	private MyListViewAdapter mAdapter;
	private ArrayList<String> items = new ArrayList<String>();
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
				// Backing out clears fufei, so a title picked on an earlier visit is not carried
				// over.
				fufei = "";
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	
		listView = (ListView) findViewById(R.id.listview_list);
		mAdapter = new MyListViewAdapter(this, items, "xinzi");
		listView.setAdapter(mAdapter);
		sharePre = this.getSharedPreferences("kgg", Context.MODE_PRIVATE);
		String fufeistr = sharePre.getString("fufei", "-");
		// Without a cached array, the list stays empty and jsonArray stays null.
		if (!fufeistr.equals("-")) {
			try {
				jsonArray = new JSONArray(fufeistr);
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
					fufei_id = jsonArray.getJSONObject(positon).getString("id");
					// The title is taken from items, which was filled from jsonArray in the same
					// order, so the id and the title belong to the same element.
					fufei = items.get(positon);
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
	public void showProgress(boolean isShow) {
	}
	
	private Response.Listener<JSONObject> responseListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				System.out.println(response.toString());
				try {
					if (response.getString("status").equals("success")) {
						jsonArray = response.getJSONArray("data");
						sharePre.edit().putString("fufei", jsonArray.toString()).commit();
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
}
