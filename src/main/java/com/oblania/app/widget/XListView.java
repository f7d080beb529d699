/*
 * A ListView that adds a header TextView and a footer TextView in its constructor and listens to
 * its own scrolling. Lifting the finger after a long enough drag down at the top sets refreshing
 * and calls onRefresh; a footer tap, or auto-load at the list's end, sets loading and calls
 * onLoadMore. The listener must call stopRefresh or stopLoadMore when it is done, because the
 * flags block further calls until then.
 */
package com.oblania.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a header row, which refreshes the list when pulled down at the top, and a footer
 * row, which loads more when tapped or, with auto-load on, when the end of the list shows. The
 * header counts in item positions.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Pull distance in dp, scaled by screen density in onTouchEvent: at density 2 the drag must
     * exceed 120 px.
     */
    private static final int PULL_DP = 60;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private final TextView mHeaderView;
    private final TextView mFooterView;
    private IXListViewListener mListener;
    private String mRefreshTime = "";
    private boolean mEnablePullLoad;
    private boolean mEnableAutoLoad;
    private boolean mRefreshing;
    private boolean mLoading;
    private float mDownY;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderView = newRow(context);
        mFooterView = newRow(context);
        // Added as non-selectable rows, so item clicks don't fire for them; the footer's own click
        // listener still does.
        addHeaderView(mHeaderView, null, false);
        addFooterView(mFooterView, null, false);
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // The list reports its own scrolling to onScroll, which is what drives auto-load.
        super.setOnScrollListener(this);
        // Sets the starting header and footer texts and clears both flags.
        stopRefresh();
        stopLoadMore();
    }

    private static TextView newRow(Context context) {
        TextView row = new TextView(context);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, 24, 0, 24);
        return row;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        // Only the header's visibility changes, and onTouchEvent checks it, so hiding the header
        // also turns pull refresh off.
        mHeaderView.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setPullLoadEnable(boolean enable) {
        // mEnablePullLoad gates both the footer tap and auto-load, since both go through
        // startLoadMore.
        mEnablePullLoad = enable;
        mFooterView.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setAutoLoadEnable(boolean enable) {
        mEnableAutoLoad = enable;
    }

    public void setRefreshTime(String time) {
        mRefreshTime = time;
        // While a refresh runs, the header keeps its in-progress text; the new time shows at the
        // next stopRefresh.
        if (!mRefreshing) {
            stopRefresh();
        }
    }

    public void stopRefresh() {
        mRefreshing = false;
        mHeaderView.setText("下拉刷新  " + mRefreshTime);
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooterView.setText("查看更多");
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The raw screen Y is kept, so the drag distance is measured on the screen even while
            // the list scrolls under the finger.
            mDownY = ev.getRawY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && mHeaderView.getVisibility() == VISIBLE
                && !mRefreshing && getFirstVisiblePosition() == 0
                && ev.getRawY() - mDownY > PULL_DP * getResources().getDisplayMetrics().density) {
            // Example: at density 3 the finger must travel more than 180 px down between press and
            // lift, with the first row (the header) in view; mRefreshing then blocks repeats until
            // stopRefresh.
            mRefreshing = true;
            mHeaderView.setText("正在刷新...");
            if (mListener != null) {
                mListener.onRefresh();
            }
        }
        // The event still goes to ListView, so scrolling and clicks work as usual.
        return super.onTouchEvent(ev);
    }

    private void startLoadMore() {
        // mLoading turns a second tap or scroll event before stopLoadMore into a no-op.
        if (mEnablePullLoad && !mLoading) {
            mLoading = true;
            mFooterView.setText("正在加载...");
            if (mListener != null) {
                mListener.onLoadMore();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row shows and the list holds more than header and footer: with 10
        // items the total is 12, while an empty list totals 2 and never auto-loads.
        if (mEnableAutoLoad && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()) {
            startLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
