// Stand-in for AndBase (com.ab) AbPullToRefreshView: a vertical LinearLayout around a list that shows its
// header when the list, already at its top, is pulled down; released far enough, it stays in the refreshing
// state and calls OnHeaderRefreshListener.onHeaderRefresh until onHeaderRefreshFinish(). The footer is shown
// only while load-more is enabled.
package com.ab.view.pullview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class AbPullToRefreshView extends LinearLayout {

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(AbPullToRefreshView view);
    }

    private final AbListViewHeader headerView;
    private final AbListViewFooter footerView;
    private final int headerHeight;
    private final int touchSlop;
    private OnHeaderRefreshListener onHeaderRefreshListener;
    private boolean refreshing;
    private float lastY;

    public AbPullToRefreshView(Context context) {
        this(context, null);
    }

    public AbPullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        headerView = new AbListViewHeader(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        params.topMargin = -headerHeight;
        addView(headerView, 0, params);
        footerView = new AbListViewFooter(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        this.onHeaderRefreshListener = listener;
    }

    /**
     * This stub only shows or hides the footer; a pull up never loads more, unlike the AndBase
     * view, which calls its footer-load listener.
     */
    public void setLoadMoreEnable(boolean enable) {
        footerView.setVisibility(enable ? VISIBLE : GONE);
    }

    public AbListViewHeader getHeaderView() {
        return headerView;
    }

    public AbListViewFooter getFooterView() {
        return footerView;
    }

    /** Ends the refreshing state and hides the header. */
    public void onHeaderRefreshFinish() {
        refreshing = false;
        setHeaderTopMargin(-headerHeight);
        headerView.setState(AbListViewHeader.STATE_NORMAL);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!refreshing && event.getRawY() - lastY > touchSlop && !contentCanScrollUp()) {
                    lastY = event.getRawY();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float deltaY = event.getRawY() - lastY;
                lastY = event.getRawY();
                int topMargin = headerTopMargin() + (int) (deltaY / 2);
                setHeaderTopMargin(Math.max(-headerHeight, Math.min(topMargin, headerHeight)));
                headerView.setState(headerTopMargin() >= 0 ? AbListViewHeader.STATE_READY : AbListViewHeader.STATE_NORMAL);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (headerTopMargin() >= 0) {
                    headerRefreshing();
                } else {
                    onHeaderRefreshFinish();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void headerRefreshing() {
        refreshing = true;
        setHeaderTopMargin(0);
        headerView.setState(AbListViewHeader.STATE_REFRESHING);
        if (onHeaderRefreshListener != null) {
            onHeaderRefreshListener.onHeaderRefresh(this);
        }
    }

    /** True while the content (the first child after the header) is not at its top. */
    private boolean contentCanScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != footerView) {
                return child.canScrollVertically(-1);
            }
        }
        return false;
    }

    private int headerTopMargin() {
        return ((LayoutParams) headerView.getLayoutParams()).topMargin;
    }

    private void setHeaderTopMargin(int topMargin) {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        params.topMargin = topMargin;
        headerView.setLayoutParams(params);
    }
}
