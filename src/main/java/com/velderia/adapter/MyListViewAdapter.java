/*
 * Renders a list of strings as plain rows: each call inflates mylist_item, sets the text in black,
 * and hides the separator line on the last row. The row count comes from the shared items list, so
 * the owning screen adds strings and calls notifyDataSetChanged.
 */
package com.velderia.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velderia.activity.R;

import java.util.ArrayList;

public class MyListViewAdapter extends BaseAdapter {
	private ArrayList<String> items;
	private Activity activity;
	private LayoutInflater inflater = null;
	private int temp = -1;

	public MyListViewAdapter(Activity context, ArrayList<String> items,String type) {
		activity = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated every time instead of reusing convertView. This way a separator
		// hidden on the last row never shows up missing on a recycled middle row.
		convertView = inflater.inflate(R.layout.mylist_item, null);
		final TextView tv = (TextView) convertView.findViewById(R.id.list_item_tv);
		final View line = convertView.findViewById(R.id.list_item_line);
	    tv.setTextColor(Color.BLACK);
	    tv.setText(items.get(position));
		// The last row has no separator line
		if(position==items.size()-1){
			line.setVisibility(View.GONE);
		}
		return convertView;
	}
}
