/*
 * Lists provinces for the area picker and opens CityActivity for the tapped one. The list comes
 * from the "diqu" preference when cached, otherwise from BaseData/City.json, whose data array is
 * then cached. The items list and jsonArray are filled from the same array, so a row position
 * indexes both. Each instance is tracked in AreaActivity.records while alive.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velderia.adapter.MyListViewAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvinceActivity extends BaseActivity {
	private MyListViewAdapter mAdapter;
	/**
	 * Titles shown in the list, in the same order as jsonArray.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private ListView listView;
	/**
	 * Set only after the cache is parsed or a success response arrives; item clicks read it by
	 * position.
	 */
	private JSONArray jsonArray;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		// Registered in AreaActivity.records until destroyed; the back button removes it at once.
		AreaActivity.records.add(this);
		setContentView(R.layout.activity_listview);
		titleText = (TextView) this.findViewById(R.id.listview_list_title);
		titleText.setText(getIntent().getStringExtra("title"));

		back_img = (ImageView) findViewById(R.id.listview_list_back);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AreaActivity.records.remove(ProvinceActivity.this);
				ProvinceActivity.this.finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					
			}
		});

		listView = (ListView) findViewById(R.id.listview_list);
		mAdapter = new MyListViewAdapter(this, items,"diqu");
		listView.setAdapter(mAdapter);
		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);
		// The "-" default marks that no province list has been cached yet, which triggers the
		// network fetch.
		String diqustr = sharePre.getString("diqu", "-");
		if (diqustr.equals("-")) {
			executeRequest(new JsonObjectRequest(Request.Method.GET, Urlstr
					+ "BaseData/City.json", null, responseListener(),
					errorListener()));
		} else {
			try {
				// A cached string that fails to parse leaves the list empty and jsonArray unset.
				jsonArray = new JSONArray(diqustr);
				for (int i = 0; i < jsonArray.length(); i++) {
					items.add(jsonArray.getJSONObject(i).getString("title"));
				}
				mAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Passes the tapped entry's "city" value as a string, its "code" as p_id and its title on
		// to CityActivity.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int positon, long arg3) {
				try {
					Intent in = new Intent();
					in.setClass(getContext(), CityActivity.class);
					in.putExtra("city",
							jsonArray.getJSONObject(positon).getString("city"));
					in.putExtra(
							"p_id",jsonArray.getJSONObject(positon).getString("code"));
					in.putExtra("title", items.get(positon));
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
		AreaActivity.records.remove(this);
	}

	/**
	 * Handles only status "success": caches the data array as a string and appends its titles, so
	 * later launches skip the request.
	 */
	private Response.Listener<JSONObject> responseListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				System.out.println(response.toString());
				System.out.println(response.toString());
				try {
					if (response.getString("status").equals("success")) {
						jsonArray = response.getJSONArray("data");
						// commit writes the cache synchronously before the list is filled.
						sharePre.edit()
								.putString("diqu", jsonArray.toString())
								.commit();
						for (int i = 0; i < jsonArray.length(); i++) {
							items.add(jsonArray.getJSONObject(i).getString(
									"title"));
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
	 * Left empty, so this screen shows no loading indicator.
	 */
	@Override
	public void showProgress(boolean isShow) {
	}
}
