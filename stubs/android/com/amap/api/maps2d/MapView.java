/*
 * Stand-in of the AMap 2D map view for this project; not the real SDK.
 * No map renderer or map tiles are rebuilt: it draws a plain background, one marker dot at
 * the centre, the marker's title and snippet, and the centre's coordinates.
 */
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	private double latitude;
	private double longitude;
	private String markerTitle;
	private String markerSnippet;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.parseColor("#e8eee0"));
	}

	/** Centres the view on a point. */
	public void setCenter(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		invalidate();
	}

	/** The one marker, shown at the centre. */
	public void setMarker(String title, String snippet) {
		markerTitle = title;
		markerSnippet = snippet;
		invalidate();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getMarkerTitle() {
		return markerTitle;
	}

	public String getMarkerSnippet() {
		return markerSnippet;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float d = getResources().getDisplayMetrics().density;
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		paint.setTextAlign(Paint.Align.CENTER);
		if (markerTitle != null) {
			paint.setColor(Color.parseColor("#e53935"));
			canvas.drawCircle(x, y, 8 * d, paint);
			paint.setColor(Color.BLACK);
			paint.setTextSize(16 * d);
			canvas.drawText(markerTitle, x, y - 20 * d, paint);
			if (markerSnippet != null) {
				paint.setColor(Color.DKGRAY);
				paint.setTextSize(13 * d);
				canvas.drawText(markerSnippet, x, y + 30 * d, paint);
			}
		}
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(12 * d);
		canvas.drawText("纬度 " + latitude + "，经度 " + longitude, x, getHeight() - 12 * d, paint);
	}
}
