/*
 * Activity that inflates the activity_showimage layout when created and binds three of its views
 * into fields: the ViewPager for images, the TextView for the page index and size, and the
 * ImageView used as the save control.
 */
package com.elvitor.easylife.activity.im;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;

public class ShowImageActivity extends BaseActivity {

    private ImageView saveImageView;


    private ViewPager viewPager3;
    private TextView pageIndexView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls, since they search the inflated layout and would
        // return null without it.
        setContentView(R.layout.activity_showimage);

        viewPager3 = (ViewPager) findViewById(R.id.viewpager_image);
        pageIndexView = (TextView) findViewById(R.id.tv_page_index_size);
        saveImageView = (ImageView) findViewById(R.id.img_save_image);
    }

    public void onClick(View view) {
        switch (view.getId()) {
        }
    }
}
