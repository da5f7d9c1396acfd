/*
 * A VideoView subclass with no added behaviour, declaring the three standard constructors so it
 * can be created in code or inflated from layout XML.
 */
package com.velderia.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 布局里用的 VideoView
 */
public class CustomVideoView extends VideoView {

	public CustomVideoView(Context context) {
		super(context);
	}

	/**
	 * Used when the view is inflated from XML.
	 */
	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
