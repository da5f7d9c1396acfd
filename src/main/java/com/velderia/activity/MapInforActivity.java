/*
 * Takes everything from the launching intent; nothing comes from preferences or the network, so
 * showProgress stays empty.
 */
package com.velderia.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;

/**
 * Shows where an ad is: a marker at the "lat"/"lon" extras, titled with the ad's title and the
 * "update_time" extra as its snippet.
 */
public class MapInforActivity extends BaseActivity{

	private MapView mapView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapinfor);
		sharePre = getSharedPreferences("kgg", Context.MODE_PRIVATE);
		back_img = (ImageView) findViewById(R.id.mapinfor_back);
		back_img.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		titleText = (TextView) findViewById(R.id.mapinfor_title);
		titleText.setText(getIntent().getStringExtra("title"));
		
		mapView = (MapView) findViewById(R.id.mapinfor_map);
		// A missing "lat" or "lon" extra defaults to 0, so the map centres on 0,0 rather than
		// failing.
		mapView.setCenter(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lon", 0));
		// The title extra serves both as the screen heading above and as the marker title. A
		// missing update_time gives a null snippet.
		mapView.setMarker(getIntent().getStringExtra("title"), getIntent().getStringExtra("update_time"));
	}

	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean isShow) {
	}
}
