/*
 * Builds advert rows in one of two modes, chosen by the type string. "more" rows show an image, a
 * video tag, a title, an update time, a distance and a category badge, with an arrow in the delete
 * slot. "new" rows show publish and expiry times plus a status icon, and wire clicks back to
 * AdvertiseListActivity for opening, status pop-ups and deletion. Each constructor sets only one
 * of the two contexts, so "more" needs the MoreAdvertiseActivity constructor and "new" the
 * AdvertiseListActivity one. Every item is a HashMap of strings to values.
 */
package com.velderia.adapter;

import android.annotation.SuppressLint;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velderia.activity.AdvertiseListActivity;
import com.velderia.activity.BaseActivity;
import com.velderia.activity.MoreAdvertiseActivity;
import com.velderia.activity.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({ "NewApi", "ResourceAsColor" }) 
public class MyXListViewAdapter extends BaseAdapter {
	// Compared with equals in getView, so it must not be null. Any value other than "more" or
	// "new" makes getView return convertView untouched.
	private String Type;
	private MoreAdvertiseActivity more_context;
	private AdvertiseListActivity context;
	private ArrayList<Object> items;
	private float x;
	private float ux;
	// curDel_btn is set to the delete layout most recently revealed by a long press.
	private LinearLayout curStatus_btn, curDel_btn;

	public MyXListViewAdapter(AdvertiseListActivity context, ArrayList<Object> items,String type) {
		this.context = context;
		this.items = items;
		this.Type = type;
	}

	public MyXListViewAdapter(MoreAdvertiseActivity context,ArrayList<Object> items, String type) {
		this.more_context = context;
		this.items = items;
		this.Type = type;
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

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(Type.equals("more")){
			// The cast requires HashMap items. type_info, image_url and ware_type must be present
			// because toString is called on them. title, update_time and away are concatenated
			// with "", so a missing one shows as "null".
			Map<String, Object> mapData = (HashMap<String, Object>) this.items.get(position);
			convertView = LayoutInflater.from(more_context).inflate(R.layout.advertiselist_item, null);
			final ImageView img_pic = (ImageView) convertView.findViewById(R.id.listview_item_image);
			final TextView title = (TextView) convertView.findViewById(R.id.listview_item_title);
			final TextView fabutime = (TextView) convertView.findViewById(R.id.listview_item_fabutime);
			final TextView leixing = (TextView) convertView.findViewById(R.id.listview_item_type);
			final TextView jieshutime = (TextView) convertView.findViewById(R.id.listview_item_shixiaotime);
			final TextView view = (TextView) convertView.findViewById(R.id.listview_item_fenlei);
			final TextView julitext = (TextView) convertView.findViewById(R.id.listview_item_away);
			final LinearLayout delLayout = (LinearLayout) convertView.findViewById(R.id.listview_item_del);
			final LinearLayout downLineLayout = (LinearLayout) convertView.findViewById(R.id.listview_item_downline);
			// In this mode the delete slot is shown but turned into a plain arrow: its background
			// is removed and its first child gets next_row.
			delLayout.setVisibility(View.VISIBLE);
			delLayout.setBackground(null);
			delLayout.getChildAt(0).setBackgroundResource(R.drawable.next_row);
			
			if (mapData.get("type_info").toString().equals("video")) {
					leixing.setText("视频");
			}else{
				leixing.setVisibility(View.GONE);
			}
			// An empty string or "0" means there is no picture, and the image view keeps its
			// layout default.
			if(!mapData.get("image_url").toString().equals("")&&!mapData.get("image_url").toString().equals("0")){
				BaseActivity.setImageDownLoading(mapData.get("image_url").toString(), img_pic,false);
			}
			title.setText(mapData.get("title")+"");
			jieshutime.setText(mapData.get("update_time")+"");
			// The fourth child of the bottom line (index 3) holds the distance, shown in metres,
			// e.g. away 120 becomes "120m".
			downLineLayout.getChildAt(3).setVisibility(View.VISIBLE);
			julitext.setVisibility(View.VISIBLE);
			julitext.setText(mapData.get("away")+"m");
			
			// ReEdit reads resources through more_context, so it only works in this mode.
			ReEdit(mapData.get("ware_type").toString(), fabutime);
			LinearLayout linlayout = (LinearLayout) convertView.findViewById(R.id.listview_item_right);
			linlayout.setVisibility(View.GONE);
		}else if(Type.equals("new")){
			final Map<String, Object> map = (HashMap<String, Object>) this.items.get(position);
			convertView = LayoutInflater.from(context).inflate(R.layout.advertiselist_item, null);
			// The position is stored as a tag on the row, the status icon and the delete layout.
			// The click handlers read it back to pass an index to the activity, e.g. tapping the
			// icon on row 3 calls ShowPopwindows with 3.
			convertView.setTag(position);
			final ImageView img_pic = (ImageView) convertView.findViewById(R.id.listview_item_image);
			final ImageView img_state = (ImageView) convertView.findViewById(R.id.listview_item_zhuangtai);
			img_state.setTag(position);
			final TextView title = (TextView) convertView.findViewById(R.id.listview_item_title);
			final TextView fabutime = (TextView) convertView.findViewById(R.id.listview_item_fabutime);
			final TextView jieshutime = (TextView) convertView.findViewById(R.id.listview_item_shixiaotime);
			final LinearLayout delLayout = (LinearLayout) convertView.findViewById(R.id.listview_item_del);
			final TextView typeText = (TextView)convertView.findViewById(R.id.listview_item_type);
			delLayout.setTag(position);
			delLayout.setVisibility(View.GONE);
			
			if (map.get("type_info").toString().equals("video")) {
				typeText.setText("视频");
			}else{
				typeText.setVisibility(View.GONE);
			}
			// This mode reads the key "simage_url", not "image_url".
			if(!map.get("simage_url").toString().equals("")&&!map.get("simage_url").toString().equals("0")){
				BaseActivity.setImageDownLoading(map.get("simage_url").toString(), img_pic,false);
			}
			String tit = map.get("title").toString();
			Display mDisplay = context.getWindowManager().getDefaultDisplay();
			mDisplay.getWidth();
			mDisplay.getHeight();
			title.setText(tit);
			
			fabutime.setBackgroundDrawable(null);
			fabutime.setText(map.get("update_time")+"发布");
			
			jieshutime.setText(" "+map.get("out_time")+"失效");
			// Status: 1 expired, 0 published, 2 reported
			if (map.get("status").equals("1")) {
				img_state.setBackground(context.getResources().getDrawable(R.drawable.yiguoqi));
				img_state.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// true marks the expired case and false the published one; the item's id
						// goes along with the position.
						context.ShowPopwindows(true,Integer.parseInt(v.getTag().toString()),map.get("id").toString());
					}
				});
				
			} else if (map.get("status").equals("0")) {
				img_state.setBackground(context.getResources().getDrawable(R.drawable.fabuzhong));
				img_state.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.ShowPopwindows(false,Integer.parseInt(v.getTag().toString()),map.get("id").toString());
					}
				});
			}else if(map.get("status").equals("2")){
				// Reported items only show the icon and get no click handler.
				img_state.setBackground(context.getResources().getDrawable(R.drawable.yijubao));
			}
			
			// Long press toggles between the delete button and the status icon
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					if (delLayout != null) {
						if (delLayout.getVisibility() == View.GONE) {
							delLayout.setVisibility(View.VISIBLE);
							curDel_btn = delLayout;
							img_state.setVisibility(View.GONE);
						} else {
							delLayout.setVisibility(View.GONE);
							img_state.setVisibility(View.VISIBLE);
						}
					}
					// Consumed, so releasing the press does not also open the ad.
					return true;
				}
			});
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The item is looked up again by the tagged index, so the map used is whatever
					// sits at that index in items when the tap happens.
					Map<String, Object> map = (HashMap<String, Object>) items.get(Integer.parseInt(v.getTag().toString()));
					context.ToItem(map);
				}
			});
			
			delLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Map<String, Object> map = (HashMap<String, Object>) items.get(Integer.parseInt(arg0.getTag().toString()));
					// DelItem declares FileNotFoundException, which is why it must be caught here.
					// The tag always comes from an int position, so the parse gets plain digits.
					try {
						context.DelItem(Integer.parseInt(arg0.getTag().toString()), map.get("id").toString());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return convertView;
	}
	
	// Maps a ware_type code to its label. Seven of the twelve codes also get the
	// shape_rouded_type_lan background. Every call sets white 14sp text first, so an unknown code
	// leaves the existing text unchanged but recoloured.
	private void ReEdit(String type, TextView tv) {
		tv.setTextColor(more_context.getResources().getColor(R.color.white));
		tv.setTextSize(14);
		if (type.equals("Job")) {
			tv.setText("招聘");
			tv.setBackground(more_context.getResources().getDrawable(R.anim.shape_rouded_type_lan));
		} else if (type.equals("Apply")) {
			tv.setText("求职");
		} else if (type.equals("RentingHouse")) {
			tv.setText("求租");
		} else if (type.equals("RentalHouse")) {
			tv.setText("出租");
			tv.setBackground(more_context.getResources().getDrawable(R.anim.shape_rouded_type_lan));
		} else if (type.equals("SellHouse")) {
			tv.setText("出售");
			tv.setBackground(more_context.getResources().getDrawable(R.anim.shape_rouded_type_lan));
		} else if (type.equals("ErShouBuy")) {
			tv.setText("二手买");
		} else if (type.equals("ErShouSell")) {
			tv.setText("二手卖");
			tv.setBackground(more_context.getResources().getDrawable(R.anim.shape_rouded_type_lan));
		} else if (type.equals("GetEvent")) {
			tv.setText("找活动");
		} else if (type.equals("SetEvent")) {
			tv.setText("发布活动");
			tv.setBackground(more_context.getResources().getDrawable(R.anim.shape_rouded_type_lan));
		} else if (type.equals("GetServe")) {
			tv.setText("找服务");
		} else if (type.equals("SetServe")) {
			tv.setText("提供服务");
			tv.setBackground(more_context.getResources().getDrawable(R.anim.shape_rouded_type_lan));
		}else if(type.equals("Cxdz")){
			tv.setText("促销打折");
			tv.setBackground(more_context.getResources().getDrawable(R.anim.shape_rouded_type_lan));
		}
	}
}
