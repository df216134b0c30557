/*
 * Extends a list with a pull-down header and a "more" footer driven by raw touch positions. Each
 * move is compared with the last Y: with the first row visible a downward pull grows the header,
 * and with the last row visible an upward pull adds to a pull-up distance. Releasing past the
 * header content height starts a refresh, and releasing past the pull-up threshold or tapping the
 * footer starts a load; each stays in progress until the caller calls stopRefresh or stopLoadMore.
 * Every event still reaches the list's own handling, so scrolling keeps working.
 */
package com.elvitor.easylife.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvitor.easylife.R;

/**
 * 支持下拉刷新、上拉加载更多的ListView。
 * 下拉头部固定占据第0行，所以数据的第n项在position n+1。
 */
public class XListView extends ListView {

    // 下拉距离与头部展开高度之比
    private static final float PULL_RATIO = 1.8f;
    // 上拉超过该距离(dp)松手后加载更多
    private static final int PULL_LOAD_MORE_DELTA_DP = 50;

    private LinearLayout headerView;
    private View headerContent;
    private ProgressBar headerProgress;
    private TextView headerHintText;
    private TextView headerTimeText;
    /**
     * Declared height of the header content; it is both the release threshold and the height held
     * open while refreshing.
     */
    private int headerContentHeight;
    private int headerHeight = 0;

    private LinearLayout footerView;
    private View footerContent;
    private ProgressBar footerProgress;
    private TextView footerHintText;
    /**
     * Keeps repeated setAdapter calls from adding the footer again.
     */
    private boolean footerAdded = false;

    private OnLoadListener loadListener;
    private boolean pullLoadEnable = false;
    private boolean refreshing = false;
    private boolean loading = false;

    /**
     * -1 means no position is recorded; a move then measures from its own position, giving a step
     * of zero.
     */
    private float lastY = -1;
    private float pullUpDistance = 0;
    /**
     * Threshold in pixels; at density 2 it is 100 px.
     */
    private float pullLoadMoreDelta;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        pullLoadMoreDelta = PULL_LOAD_MORE_DELTA_DP * context.getResources().getDisplayMetrics().density;

        headerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_xlistview_header, this, false);
        headerContent = headerView.findViewById(R.id.ll_xlistview_header_content);
        headerProgress = (ProgressBar) headerView.findViewById(R.id.pb_xlistview_header);
        headerHintText = (TextView) headerView.findViewById(R.id.tv_xlistview_header_hint);
        headerTimeText = (TextView) headerView.findViewById(R.id.tv_xlistview_header_time);
        headerContentHeight = headerContent.getLayoutParams().height;
        // Starts the header closed before it becomes the list's first row.
        setHeaderHeight(0);
        addHeaderView(headerView);

        footerView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_xlistview_footer, this, false);
        footerContent = footerView.findViewById(R.id.ll_xlistview_footer_content);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.pb_xlistview_footer);
        footerHintText = (TextView) footerView.findViewById(R.id.tv_xlistview_footer_hint);
        // Hidden until setPullLoadEnable(true).
        footerContent.setVisibility(View.GONE);
        footerContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // 底部只添加一次，且要在第一次setAdapter之前添加
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(OnLoadListener listener) {
        this.loadListener = listener;
    }

    /**
     * Shows the "more" footer and lets a pull-up or a tap on it call onLoadMore.
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (enable) {
            footerContent.setVisibility(View.VISIBLE);
            // A load in progress keeps its spinner and text.
            if (!loading) {
                setFooterNormal();
            }
        } else {
            footerContent.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the footer for lists that never load more; pulling up then does nothing.
     */
    public void hideFooter() {
        pullLoadEnable = false;
        footerContent.setVisibility(View.GONE);
    }

    /**
     * Shows the header in its refreshing state without calling onRefresh, for a load the caller
     * starts itself; stopRefresh closes it.
     */
    public void prepareRefresh() {
        refreshing = true;
        setHeaderRefreshing();
        setHeaderHeight(headerContentHeight);
    }

    public void stopRefresh() {
        // Does nothing when no refresh is running, so it may be called after any load.
        if (refreshing) {
            refreshing = false;
            setHeaderNormal();
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            setFooterNormal();
        }
    }

    public void setRefreshTime(String time) {
        headerTimeText.setText("最近更新：" + time);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                pullUpDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Once the header is open, upward moves shrink it too; example: a 90 px downward
                // drag adds 50 px of header.
                if (!refreshing && getFirstVisiblePosition() == 0 && (headerHeight > 0 || deltaY > 0)) {
                    // 第一行可见时下拉，展开头部
                    updateHeaderHeight(deltaY / PULL_RATIO);
                } else if (pullLoadEnable && !loading && getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
                    // 最后一行可见时上拉
                    pullUpDistance -= deltaY;
                    // deltaY is negative here, so subtracting it grows the distance; the hint
                    // changes once it passes the threshold.
                    footerHintText.setText(pullUpDistance > pullLoadMoreDelta ? "松开载入更多" : "查看更多");
                }
                break;
            default:
                // Up, cancel and any other action end the gesture: the header either starts a
                // refresh or closes, and the footer either starts a load or returns to its normal
                // text.
                lastY = -1;
                if (!refreshing && headerHeight > 0) {
                    // Needs a header strictly taller than its content and the first row still in
                    // view; otherwise the header closes with no callback.
                    if (headerHeight > headerContentHeight && getFirstVisiblePosition() == 0) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                if (pullLoadEnable && !loading) {
                    if (pullUpDistance > pullLoadMoreDelta) {
                        startLoadMore();
                    } else {
                        setFooterNormal();
                    }
                }
                pullUpDistance = 0;
                break;
        }
        // Passed on after the bookkeeping so the list scrolls as usual.
        return super.onTouchEvent(ev);
    }

    private void updateHeaderHeight(float delta) {
        // Clamped at zero so pulling back up cannot make the height negative.
        setHeaderHeight((int) Math.max(0, headerHeight + delta));
        headerHintText.setText(headerHeight > headerContentHeight ? "松开刷新数据" : "下拉刷新");
        // 头部展开时保持列表停在顶部
        setSelection(0);
    }

    private void setHeaderHeight(int height) {
        headerHeight = height;
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        // Creates list layout params when the header has none yet.
        if (params == null) {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        headerView.setLayoutParams(params);
    }

    private void startRefresh() {
        // Same header state as prepareRefresh, but this path also calls onRefresh.
        refreshing = true;
        setHeaderRefreshing();
        setHeaderHeight(headerContentHeight);
        if (loadListener != null) {
            loadListener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Shared by the footer tap and the release, so a load cannot start twice or while loading
        // is turned off.
        if (!pullLoadEnable || loading) {
            return;
        }
        loading = true;
        footerProgress.setVisibility(View.VISIBLE);
        footerHintText.setText("正在加载...");
        if (loadListener != null) {
            loadListener.onLoadMore();
        }
    }

    private void setHeaderRefreshing() {
        headerProgress.setVisibility(View.VISIBLE);
        headerHintText.setText("正在加载...");
    }

    private void setHeaderNormal() {
        headerProgress.setVisibility(View.GONE);
        headerHintText.setText("下拉刷新");
    }

    private void setFooterNormal() {
        footerProgress.setVisibility(View.GONE);
        footerHintText.setText("查看更多");
    }

    /**
     * 下拉刷新与加载更多的回调
     */
    public interface OnLoadListener {
        void onRefresh();

        void onLoadMore();
    }
}
