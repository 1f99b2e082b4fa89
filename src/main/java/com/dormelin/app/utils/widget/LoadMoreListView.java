package com.dormelin.app.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView that asks its listener for more rows when the user scrolls to its end, and not again
 * until onLoadMoreComplete; a footer spinner shows while it loads.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean mIsLoadingMore = false;
    private int mCurrentScrollState = SCROLL_STATE_IDLE;
    private ProgressBar mFooterView;

    public LoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mFooterView = new ProgressBar(context);
        // Hidden until a load starts.
        mFooterView.setVisibility(View.GONE);
        // Not selectable. It counts in totalItemCount: with no rows total is 1, equal to the
        // footer count, so nothing is asked.
        addFooterView(mFooterView, null, false);
        // A later setOnScrollListener call would replace this listener and end loading more.
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a scroll by the user reaches here with a non-idle state, so laying out a short
        // list asks for nothing.
        if (mOnLoadMoreListener != null && !mIsLoadingMore && mCurrentScrollState != SCROLL_STATE_IDLE
                && totalItemCount > getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // With 10 rows and the footer, total is 11; it fires once first plus visible reaches
            // 11. The flag is set before the call, so a listener that completes at once clears it.
            mIsLoadingMore = true;
            mFooterView.setVisibility(View.VISIBLE);
            mOnLoadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mCurrentScrollState = scrollState;
    }

    /**
     * Must be called after each load, failed or not, or no load is asked for again.
     */
    public void onLoadMoreComplete() {
        mIsLoadingMore = false;
        mFooterView.setVisibility(View.GONE);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
