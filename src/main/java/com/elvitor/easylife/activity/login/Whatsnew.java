/*
 * Shows a four-page introduction in a ViewPager, with four indicator images marking the selected
 * page. onCreate inflates four layouts into pageViews, and an anonymous adapter adds and removes
 * those same view instances as the pager asks for positions. PageChangeListener swaps the
 * indicator drawables on each selection and records the index. startbutton stores a false flag
 * under the checkFirstLog preferences, then opens MainActivity and finishes. onDestroy detaches
 * the adapter before emptying the view list.
 */
package com.elvitor.easylife.activity.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.MainActivity;

import java.util.ArrayList;

public class Whatsnew extends BaseActivity {

    /**
     * Indicator n stands for pager position n, 0 to 3.
     */
    private ImageView pageIndicator0, pageIndicator1, pageIndicator2, pageIndicator3;
    ArrayList<View> pageViews;
    /**
     * Holds the last index passed to onPageSelected.
     */
    private int currentPage = 0;// 当前页
    private ViewPager viewPager2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whatsnew_viewpager);
        viewPager2 = (ViewPager) findViewById(R.id.whatsnew_viewpager);
        viewPager2.setOnPageChangeListener(new PageChangeListener());
        pageIndicator0 = (ImageView) findViewById(R.id.page0);
        pageIndicator1 = (ImageView) findViewById(R.id.page1);
        pageIndicator2 = (ImageView) findViewById(R.id.page2);
        pageIndicator3 = (ImageView) findViewById(R.id.page3);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.whats1, null);
        View view1 = inflater.inflate(R.layout.whats2, null);
        View view2 = inflater.inflate(R.layout.whats3, null);
        View view3 = inflater.inflate(R.layout.whats4, null);
        pageViews = new ArrayList<View>();
        // List index equals pager position, so whats1 is page 0 and whats4 is page 3.
        pageViews.add(0, view);
        pageViews.add(1, view1);
        pageViews.add(2, view2);
        pageViews.add(3, view3);

        PagerAdapter mPagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // instantiateItem returns the page view itself as its key, so an identity check is
                // enough to match a key to its view.
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view stored for this position, which is the same instance
                // instantiateItem returned as the key.
                container.removeView(pageViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each view can have only one parent, so a view must be removed by destroyItem
                // before the pager adds it again.
                container.addView(pageViews.get(position));
                return pageViews.get(position);
            }
        };
        viewPager2.setAdapter(mPagerAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter reads pageViews in getCount, so it is detached before the list is cleared
        // and set to null.
        this.viewPager2.setAdapter(null);
        this.viewPager2 = null;
        this.pageViews.clear();
        this.pageViews = null;
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int index) {
        }

        @Override
        public void onPageScrolled(int index, float v, int i1) {
        }

        @Override
        public void onPageSelected(int index) {
            // Each case lights the selected indicator with page_now and resets only its neighbours
            // to page. This covers moves of one page, as a swipe makes; a jump of two or more
            // would leave an old indicator lit.
            switch (index) {
                case 0:
                    pageIndicator0.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
                    pageIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.page));
                    break;
                case 1:
                    pageIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
                    pageIndicator0.setImageDrawable(getResources().getDrawable(R.drawable.page));
                    pageIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.page));
                    break;
                case 2:
                    pageIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
                    pageIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.page));
                    pageIndicator3.setImageDrawable(getResources().getDrawable(R.drawable.page));
                    break;
                case 3:
                    pageIndicator3.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
                    pageIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.page));
                    break;
                case 4:
                    pageIndicator3.setImageDrawable(getResources().getDrawable(R.drawable.page));
                    break;
            }
            currentPage = index;
        }
    }

    /**
     * The editor writes key fristload as false in the private (mode 0) preferences file
     * checkFirstLog. commit writes synchronously, so the flag is stored before MainActivity
     * starts.
     */
    public void startbutton(View view) {
        // 存储是否是首次运行
        SharedPreferences sharepreferences = getSharedPreferences("checkFirstLog", 0);
        SharedPreferences.Editor editor = sharepreferences.edit();
        editor.putBoolean("fristload", false);
        editor.commit();
        // Only entries 0 to 2 are set to null; the list keeps four entries until onDestroy clears
        // it.
        pageViews.set(0, null);
        pageViews.set(1, null);
        pageViews.set(2, null);
        pageIndicator0 = null;
        pageIndicator1 = null;
        pageIndicator2 = null;
        pageIndicator3 = null;
        Intent intent = new Intent();
        intent.setClass(Whatsnew.this, MainActivity.class);
        startActivity(intent);
        // finish takes this screen off the back stack, so Back from MainActivity does not return
        // here, and onDestroy then runs the cleanup.
        finish();
    }
}
