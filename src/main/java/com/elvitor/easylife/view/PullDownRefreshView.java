/*
 * Wraps scrollable content in a vertical layout whose first child is a header of zero height.
 * Moves are taken from the content once it is at its top and the finger has gone down past the
 * touch slop; from then on onTouchEvent sets the header height to half the drag distance.
 * Releasing at or past the header content's declared height enters refreshing, which holds the
 * header open and blocks new pulls until finishRefresh. The listener also sees every touch that
 * reaches this view.
 */
package com.elvitor.easylife.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvitor.easylife.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新容器。在布局中包住一个列表（或其他可滚动的控件），内容滚动到顶部后继续下拉，
 * 超过头部高度松手即开始刷新，回调onRefresh，直到调用finishRefresh为止。
 */
public class PullDownRefreshView extends LinearLayout {

    // 手指移动距离与头部展开高度之比
    private static final float PULL_RATIO = 2.0f;

    private View headerView;
    private ProgressBar progressBar;
    private View hintLayout;
    private TextView hintText;
    private TextView timeText;
    /**
     * Read from the layout params of the header's content, so that layout has to declare a fixed
     * height; it is both the release threshold and the height held while refreshing.
     */
    private int refreshHeight;
    /**
     * Mirrors the header's current layout height so the release test need not read layout params.
     */
    private int headerHeight = 0;

    private OnPullRefreshListener refreshListener;
    // 是否允许下拉
    private boolean canPullDown = true;
    // 头部是否显示下拉提示文字和更新时间
    private boolean hasPullDown = true;
    private boolean refreshing = false;
    private boolean pulling = false;
    private float downY;
    /**
     * Platform distance a finger may move before it counts as a drag, scaled for the screen.
     */
    private final int touchSlop;

    public PullDownRefreshView(Context context) {
        this(context, null);
    }

    public PullDownRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Inflated against this view so its layout attributes resolve, but attached below with a
        // height of 0 so it starts hidden.
        headerView = LayoutInflater.from(context).inflate(R.layout.view_pull_down_header, this, false);
        progressBar = (ProgressBar) headerView.findViewById(R.id.pb_pull_down);
        hintLayout = headerView.findViewById(R.id.ll_pull_down_hint);
        hintText = (TextView) headerView.findViewById(R.id.tv_pull_down_hint);
        timeText = (TextView) headerView.findViewById(R.id.tv_pull_down_time);
        refreshHeight = headerView.findViewById(R.id.ll_pull_down_content).getLayoutParams().height;
        // 头部在最上面，布局中的内容排在它下面
        addView(headerView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    public void setOnRefreshListener(OnPullRefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Turns the pull gesture on or off; a refresh already running is not affected.
     */
    public void setCanPullDown(boolean canPullDown) {
        this.canPullDown = canPullDown;
    }

    /**
     * false shows only the spinner in the header, without the pull hint and update time (for
     * loading older items rather than refreshing).
     */
    public void setHasPullDown(boolean hasPullDown) {
        this.hasPullDown = hasPullDown;
        hintLayout.setVisibility(hasPullDown ? View.VISIBLE : View.GONE);
        // The spinner is hidden only while hints are shown and no refresh runs; with hints off it
        // stays visible at all times.
        progressBar.setVisibility(hasPullDown && !refreshing ? View.GONE : View.VISIBLE);
    }

    public void setUpdateTime(Date date) {
        // A new formatter each call, using the default locale and time zone.
        timeText.setText("更新于：" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date));
        timeText.setVisibility(View.VISIBLE);
    }

    public void finishRefresh() {
        refreshing = false;
        pulling = false;
        // Collapses the header and resets hint and spinner even when no refresh was running.
        setHeaderHeight(0);
        progressBar.setVisibility(hasPullDown ? View.GONE : View.VISIBLE);
        hintText.setText("下拉刷新");
    }

    public void stopRefresh() {
        finishRefresh();
    }

    public void stopRefreshing() {
        finishRefresh();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Called before the event is dispatched, so the listener also sees events the content
        // consumes.
        if (refreshListener != null) {
            refreshListener.onPullTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move past the slop with the content at its top starts a pull;
                // returning true takes the rest of the gesture from the content.
                if (canPullDown && !refreshing && ev.getRawY() - downY > touchSlop && isContentAtTop()) {
                    pulling = true;
                    // 从这里开始计算下拉距离
                    downY = ev.getRawY();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 内容没有消费的按下事件，在可以下拉时接收后续事件
                downY = ev.getRawY();
                // Claiming the press is what brings the following moves here when no child took
                // it.
                return canPullDown && !refreshing;
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    // Same start test as in onInterceptTouchEvent, for presses this view claimed
                    // itself.
                    if (canPullDown && !refreshing && ev.getRawY() - downY > touchSlop && isContentAtTop()) {
                        pulling = true;
                        downY = ev.getRawY();
                    } else {
                        return false;
                    }
                }
                // Example: a drag 300 px below the start gives a 150 px header; moving back above
                // the start clamps it to 0.
                setHeaderHeight((int) Math.max(0, (ev.getRawY() - downY) / PULL_RATIO));
                hintText.setText(headerHeight >= refreshHeight ? "松开刷新" : "下拉刷新");
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!pulling) {
                    return false;
                }
                pulling = false;
                // At or past the threshold the header is held at refreshHeight and onRefresh runs;
                // short of it the header closes and onPullCancel runs.
                if (headerHeight >= refreshHeight) {
                    startRefresh();
                } else {
                    setHeaderHeight(0);
                    if (refreshListener != null) {
                        refreshListener.onPullCancel();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private void startRefresh() {
        refreshing = true;
        setHeaderHeight(refreshHeight);
        progressBar.setVisibility(View.VISIBLE);
        hintText.setText("正在刷新...");
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * True when the content below the header is scrolled to its top.
     */
    private boolean isContentAtTop() {
        // Index 0 is the header, so with no content child there is nothing to scroll and a pull is
        // allowed.
        if (getChildCount() < 2) {
            return true;
        }
        View content = getChildAt(1);
        if (content instanceof AbsListView) {
            AbsListView listView = (AbsListView) content;
            if (listView.getChildCount() == 0) {
                return true;
            }
            // An empty list, or one whose first row is fully in view, counts as at the top; other
            // views need a scroll offset of zero.
            return listView.getFirstVisiblePosition() == 0
                    && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
        }
        return content.getScrollY() == 0;
    }

    private void setHeaderHeight(int height) {
        headerHeight = height;
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        // Setting the changed params back requests a new layout, which moves the content down by
        // the header height.
        params.height = height;
        headerView.setLayoutParams(params);
    }

    /**
     * 下拉刷新回调
     */
    public interface OnPullRefreshListener {

        /**
         * 松手时下拉距离足够，开始刷新
         */
        void onRefresh();

        /**
         * 松手时下拉距离不够，头部收回，不刷新
         */
        void onPullCancel();

        /**
         * 本控件收到的每一个触摸事件（包括交给内容处理的）
         */
        void onPullTouch(MotionEvent event);
    }
}
