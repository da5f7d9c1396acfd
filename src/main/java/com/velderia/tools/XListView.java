/*
 * A ListView with a refresh header and a load-more footer. The header row is grown or shrunk by
 * changing its content's height as the finger drags at the top of the list. On release,
 * releaseHeader either starts a refresh or collapses the header. mPullRefreshing and mPullLoading
 * block repeat callbacks until the client calls stopRefresh or stopLoadMore.
 */
package com.velderia.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderia.activity.R;

/**
 * ListView with pull-to-refresh: dragging the header row down past its height and letting go
 * calls onRefresh; tapping the footer "查看更多" calls onLoadMore. The header is the list's first
 * row, so data rows start at position 1.
 */
public class XListView extends ListView {
	/** 拖动距离与头部伸出的比例 */
	private static final float OFFSET_RATIO = 1.8f;
	/** 刷新所需的下拉高度 (dp) */
	private static final int REFRESH_HEIGHT_DP = 60;

	private IXListViewListener mListViewListener;
	/**
	 * -1 means no drag is in progress; set on ACTION_DOWN and reset when the gesture ends.
	 */
	private float mLastY = -1;

	private View mHeaderView;
	private View mHeaderContent;
	private TextView mHeaderHintView, mHeaderTimeView;
	private ProgressBar mHeaderProgress;
	/**
	 * Threshold in pixels; with density 2.0 it is 120 px.
	 */
	private int mRefreshHeight;
	private boolean mPullRefreshing = false;

	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHintView;
	private ProgressBar mFooterProgress;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	private boolean mIsFooterReady = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderHintView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mRefreshHeight = (int) (REFRESH_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
		// The header starts fully collapsed and is added as a non-selectable row.
		setHeaderHeight(0);
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHintView = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The footer stays hidden until the client enables it.
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部只加一次，且在 setAdapter 之前
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		// A second setAdapter call reuses the footer already added.
		super.setAdapter(adapter);
	}

	/** 是否显示底部的"查看更多" */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Enabling also clears a load that was still in progress.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterNormal();
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/** 上次更新时间 */
	public void setRefreshTime(String time) {
		mHeaderTimeView.setText(time);
	}

	/**
	 * The client must call this when its refresh ends; until then, the header stays at
	 * mRefreshHeight and no new refresh can begin.
	 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderHintView.setText("下拉刷新");
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterNormal();
		}
	}

	private void startLoadMore() {
		// Ignores taps while disabled or while a load is still running.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHintView.setText("正在加载...");
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private void setFooterNormal() {
		mFooterProgress.setVisibility(View.GONE);
		mFooterHintView.setText("查看更多");
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	/** 头部露出的高度：改的是头部里内容的高，行本身跟着变 */
	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Negative heights clamp to 0, so an upward drag can only hide the header.
		lp.height = height < 0 ? 0 : height;
		mHeaderContent.setLayoutParams(lp);
	}

	/** 下拉中：改变头部高度和提示 */
	private void updateHeaderHeight(float delta) {
		// Example: a 90 px downward move adds 90 / 1.8 = 50 px of header.
		setHeaderHeight(getHeaderHeight() + (int) delta);
		if (!mPullRefreshing) {
			mHeaderHintView.setText(getHeaderHeight() > mRefreshHeight ? "松开刷新数据" : "下拉刷新");
		}
		// Keeps the list pinned to its top row while the header grows.
		setSelection(0);
	}

	/** 松手：够高就刷新，否则收回 */
	private void releaseHeader() {
		// Three cases: pulled past the threshold starts a refresh, releasing during a refresh
		// snaps back to the refresh height, and anything else collapses the header.
		if (!mPullRefreshing && getHeaderHeight() > mRefreshHeight) {
			mPullRefreshing = true;
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderHintView.setText("正在加载...");
			setHeaderHeight(mRefreshHeight);
			if (mListViewListener != null) {
				mListViewListener.onRefresh();
			}
		} else if (mPullRefreshing) {
			setHeaderHeight(mRefreshHeight);
		} else {
			setHeaderHeight(0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Acts only at the top of the list; once the header is showing, upward moves shrink it
			// too.
			if (getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				// 拖动也交给 ListView，松手时才不会当成点了一行
				updateHeaderHeight(deltaY / OFFSET_RATIO);
			}
			break;
		// UP, CANCEL and every other action end the drag.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0 && getHeaderHeight() > 0) {
				releaseHeader();
			}
			break;
		}
		// Every event still reaches ListView, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	/** 下拉刷新和加载更多的回调 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
