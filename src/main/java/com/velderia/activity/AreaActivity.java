package com.velderia.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velderia.adapter.MyListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AreaActivity extends BaseActivity{
	private ListView listView;
	private ArrayList<String> items=new ArrayList<String>();	//数据集合
	private MyListViewAdapter mAdapter;		//适配器
	private JSONArray jsonArray;
	/**
	 * Holds every picker screen opened in the chain (province, city, area, facilities), shared
	 * across instances, so a pick can close them all at once.
	 */
	public static List<Activity> records = new ArrayList<Activity>();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		// Registered here and removed when destroyed, so a finished screen is not kept.
		records.add(AreaActivity.this);
		setContentView(R.layout.activity_listview);
		titleText=(TextView)findViewById(R.id.listview_list_title);
		titleText.setText(getIntent().getStringExtra("title"));
		back_img=(ImageView)findViewById(R.id.listview_list_back);
		back_img.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Back leaves only this screen; any others in records stay open.
				AreaActivity.records.remove(AreaActivity.this);
				AreaActivity.this.finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		listView=(ListView)findViewById(R.id.listview_list);
		mAdapter=new MyListViewAdapter(this,items,"diqu");
		listView.setAdapter(mAdapter);
		try {
			// The "city" extra must be a JSON array of objects with "title" and "code". If it
			// fails to parse, the list stays empty.
			jsonArray=new JSONArray(getIntent().getStringExtra("city"));
			for(int i=0;i<jsonArray.length();i++)
				items.add(jsonArray.getJSONObject(i).getString("title"));		//获取区域数据
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				try {
					// items_diqu is rebuilt in a fixed order: p_id, c_id, area code, then full
					// name.
					items_diqu.clear();
					items_diqu.add(getIntent().getStringExtra("p_id"));
					items_diqu.add(getIntent().getStringExtra("c_id"));
					// List positions match jsonArray indexes because items was filled in array
					// order.
					items_diqu.add(jsonArray.getJSONObject(position).getString("code"));
					// The full name joins the parent title and the area title with no separator,
					// e.g. "A" + "B" gives "AB".
					items_diqu.add(getIntent().getStringExtra("title")+jsonArray.getJSONObject(position).getString("title"));
					System.out.println("BaseActivity.items_diqu.size() = "+items_diqu.size());
					
					// Finishes every picker screen in the chain, returning past all of them to the
					// screen that opened the first.
					for(Activity act:records)
						act.finish();
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}		//选择区域数据
				
				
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
		records.remove(this);
	}

	@Override
	public void showProgress(boolean isShow) {
		
	}
	
}
