/*
 * Shows a looping banner carousel. The banner list is fetched from a server URL, its signature is
 * checked against a stored public key, and each entry becomes an image view with a matching
 * indicator dot. BannerPagerAdapter reports a thousand times the banner count and maps pages back
 * by modulo, and the pager starts in the middle so it can be swiped far in either direction.
 * SlideHandler advances one page every five seconds, pauses while the user drags and re-arms once
 * the pager is idle. Tapping a banner opens a screen chosen by the banner id, some only after a
 * binding check.
 */
package com.elvitor.easylife.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.BindElifeActivity;
import com.elvitor.easylife.activity.BindUnionActivity;
import com.elvitor.easylife.activity.CommenWebActivity;
import com.elvitor.easylife.activity.MainActivity;
import com.elvitor.easylife.activity.childticket.ChildTicketActivity;
import com.elvitor.easylife.activity.pay.VideoVIPActivity;
import com.elvitor.easylife.activity.redenvelope.RedEnvelopeMainActivity;
import com.elvitor.easylife.bean.advertisement.AdvNetworkImageView;
import com.elvitor.easylife.bean.advertisement.HeadImage;
import com.elvitor.easylife.bean.lifepay.WebBean;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AsyncHttpRequest;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.util.network.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideShowView extends FrameLayout {

    public ViewPager viewPager;

    private BannerPagerAdapter adapter;
    /**
     * Built by parseBanners in the same order as headImages, and the adapter indexes both lists by
     * the same banner position.
     */
    ArrayList<AdvNetworkImageView> imageViews;
    /**
     * Created during field initialisation, so its messages run on the looper of the thread that
     * constructs the view.
     */
    public SlideHandler handler = new SlideHandler(new WeakReference<SlideShowView>(this));
    /**
     * One dot per banner, replaced on each parse; onPageSelected indexes it by page modulo banner
     * count.
     */
    private ImageView[] indicators = null;
    private ViewGroup indicatorGroup;
    private List<HeadImage> headImages;
    private CommonDialog loadingDialog;
    private AdvNetworkImageView currentImage;
    /**
     * Request URL for the banner list, passed to UnionHttpConnection in loadBanners.
     */
    private String userKey = ServerUrls.getInstance().ecmScrollImageUrl();

    public SlideShowView(Context context) {
        this(context, null);
    }

    public SlideShowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideShowView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The dialog is built once and reused; with no network only a toast appears, so dismissLoading
     * then finds nothing showing.
     */
    public void showLoading() {
        if (SignVerifier.isNetworkAvailable(getContext())) {
            if (loadingDialog == null) {
                loadingDialog = new CommonDialog(getContext());
                loadingDialog.hideTitleLayout();
                loadingDialog.setContentLayout(R.layout.common_loading_dialog_layout);
            }
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } else {
            Toast.makeText(getContext(), R.string.no_network_connection,
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void init(Context context) {
        // Inflates the pager and the indicator container into this frame, and both lookups below
        // depend on that layout.
        LayoutInflater.from(context).inflate(R.layout.newl, this, true);
        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
        indicatorGroup = (ViewGroup) findViewById(R.id.point_group);

        // The pager has no adapter until the response callback runs, and that callback's parse
        // also fills imageViews and indicators, which onPageSelected reads.
        loadBanners();

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
                switch (arg0) {
                    case 1:// 手势滑动中
                        // SlideHandler clears any pending MSG_NEXT on every message it handles, so
                        // this stop cancels auto-advance while the finger is down.
                        handler.sendEmptyMessage(SlideHandler.MSG_STOP);
                        break;
                    case 2:// 界面切换中
                        break;
                    case 0:// 滑动结束，即切换完毕或者加载完毕

                        // 重新布署延迟消息，每5秒发送一条
                        handler.sendEmptyMessageDelayed(SlideHandler.MSG_NEXT, SlideHandler.SWITCH_DELAY);
                        break;
                }

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // 设置当前的轮播图片的位置
                handler.sendMessage(Message.obtain(handler, SlideHandler.MSG_SET_POSITION, arg0, 0));
                // Maps the virtual page to a banner; for example page 1501 with three banners
                // lights dot 1501 % 3 = 2 and greys the others.
                int currentPos = arg0 % imageViews.size();
                for (int i = 0; i < imageViews.size(); i++) {

                    indicators[currentPos].setBackgroundResource(R.drawable.test_greenicon);
                    if (currentPos != i) {

                        indicators[i].setBackgroundResource(R.drawable.test_grayicon);

                    }
                }
            }
        });

        // 默认发送滑动viewpager延迟消息
        handler.sendEmptyMessageDelayed(SlideHandler.MSG_START, SlideHandler.SWITCH_DELAY);


    }

    private void loadBanners() {
        UnionHttpConnection connection = new UnionHttpConnection(getContext());
        connection.execute(userKey, "", new UnionHttpConnection.CallbackListener() {
            @Override
            public void callBack(String s) {
                parseBanners(s);
                // A fresh adapter is made for each response, and because getItemPosition returns
                // POSITION_NONE, notifyDataSetChanged rebuilds every page.
                adapter = new BannerPagerAdapter(imageViews);
                viewPager.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // Starts halfway through the virtual range: with three banners getCount is 3000
                // and this lands on page 1500, which is 1500 % 3 = 0, the first banner, with 1500
                // pages to its left. With one banner getCount is 1, so ViewPager clamps 500 to
                // page 0.
                viewPager.setCurrentItem(adapter.getRealCount() * 1000 / 2);
            }
        });
    }

    /**
     * Both lists are reset first, so any early return leaves them empty and the adapter then
     * reports 0 pages; loadBanners ignores the returned list.
     */
    private List<HeadImage> parseBanners(String result) {
        headImages = new ArrayList<HeadImage>();
        imageViews = new ArrayList<AdvNetworkImageView>();


        try {
            // Null or anything not starting as a JSON object is dropped before parsing.
            if (result == null || !result.startsWith("{")) {
                return headImages;
            }
            JSONObject jo = new JSONObject(result);
            SharedPreferences sp = getContext().getSharedPreferences("pkinfo", Context.MODE_PRIVATE);
            String publickey = sp.getString("publickey", "");
            // The whole response text and its own sign field are checked with the public key saved
            // under pkinfo, and a failed check drops every banner.
            boolean isLegal = SignVerifier.verifySign(result, publickey, jo.optString("sign"));
            if (!isLegal) {
                return headImages;
            }
            JSONArray jsonArray = jo.optJSONArray("infolist");
            // A missing "infolist" makes optJSONArray return null, which this loop treats as an
            // empty list.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                JSONObject mobileObj = jsonArray.getJSONObject(i);
                HeadImage headImage = new HeadImage();
                // getString throws JSONException when a key is missing, which jumps to the catch
                // and skips the view and dot building below, so imageViews stays empty even if
                // headImages already holds entries.
                headImage.setIndexArtid(mobileObj.getString("id"));
                headImage.setIndexImgurl(mobileObj.getString("Imgurl"));
                headImage.setClickUrl(mobileObj.getString("ClickUrl"));

                headImages.add(headImage);
            }

            // 这里确定几个banner
            for (int i = 0; i < headImages.size(); i++) {

                currentImage = new AdvNetworkImageView(getContext());
                currentImage.setScaleType(ImageView.ScaleType.FIT_XY);
                currentImage.setDefaultImageResId(R.drawable.default_adv);
                currentImage.setImageUrl(headImages.get(i).getIndexImgurl(),
                        RequestManager.getInstance(getContext()).getImageLoader());
                currentImage.setClickUrl(headImages.get(i)
                        .getClickUrl());
                imageViews.add(currentImage);
            }

            // Dots from an earlier parse are cleared first, and the first new dot starts
            // highlighted to match the first banner that loadBanners selects.
            indicatorGroup.removeAllViews();

            indicators = new ImageView[headImages.size()];

            for (int i = 0; i < indicators.length; i++) {
                indicators[i] = new ImageView(getContext());
                // These sizes, margins and paddings are raw pixels, not dp.
                LayoutParams params = new LayoutParams(15, 15);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.setMargins(6, 0, 6, 0);
                indicators[i].setLayoutParams(params);
                indicators[i].setPadding(20, 0, 20, 0);

                if (i == 0) {
                    indicators[i].setBackgroundResource(R.drawable.test_greenicon);
                } else {
                    indicators[i].setBackgroundResource(R.drawable.test_grayicon);
                }

                indicatorGroup.addView(indicators[i]);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return headImages;
    }

    public class BannerPagerAdapter extends PagerAdapter {

        private ArrayList<AdvNetworkImageView> viewList;

        public BannerPagerAdapter(ArrayList<AdvNetworkImageView> viewlist) {
            viewList = viewlist;
        }

        /**
         * Number of distinct banners, as opposed to the virtual page count from getCount.
         */
        public final int getRealCount() {
            return viewList == null ? 0 : viewList.size();
        }

        @Override
        public int getCount() {

            if (viewList != null) {
                // A single banner gets exactly one page so it cannot be swiped, any other size is
                // multiplied by 1000, and an empty list gives 0.
                if (viewList.size() == 1) {
                    return 1;
                } else {
                    return viewList.size() * 1000;
                }
            } else {
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the view so a later page that maps to the same banner can add it again.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object paramObject) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // 对ViewPager页号求模取出View列表中要显示的项
            int i = (position % viewList.size());

            // Handles a negative position after the modulo; for example -1 with three banners
            // becomes 2.
            if (i < 0) {
                i = i + viewList.size();
            }
            ImageView view = viewList.get(i);
            // Read by the same index as the view, which relies on headImages and viewList having
            // the same size and order.
            final HeadImage headImage = headImages.get(i);

            // 如果View已经在之前添加到了一个父组件，则必须先remove，否则会抛出IllegalStateException。
            ViewParent vp = view.getParent();
            if (vp != null && viewList.size() == 2) {
                // With two banners the pages on both sides of the shown one are the same banner,
                // so the second of them gets a view of its own instead of taking the first one's.
                AdvNetworkImageView copy = new AdvNetworkImageView(getContext());
                copy.setScaleType(ImageView.ScaleType.FIT_XY);
                copy.setDefaultImageResId(R.drawable.default_adv);
                copy.setImageUrl(headImage.getIndexImgurl(), RequestManager.getInstance(getContext()).getImageLoader());
                copy.setClickUrl(headImage.getClickUrl());
                view = copy;
            } else if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(view);
            }

            // The listener is set again on every reuse and is bound to the headImage for this
            // banner index.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records one banner click event with the Baidu statistics service.
                    StatService.onEvent(getContext(), "banner", "广告页点击", 1);
                    boolean isBindUnion;
                    // Ids 3, 6, 9 and 10 open fixed screens, and any other id opens the banner's
                    // click URL in the web activity.
                    if (headImage.getIndexArtid().equals("3")) {
                        // A missing cache entry counts as not bound.
                        isBindUnion = CacheManager.getInstance(getContext()).getObject("IS_BIND_UNION") != null ?
                                (boolean) CacheManager.getInstance(getContext()).getObject("IS_BIND_UNION") : false;
                        // Resets the stored red envelope count and refreshes the badge through the
                        // static MainActivity instance before leaving.
                        CacheManager.getInstance(getContext()).putObject("RED_ENVELOPE_COUNT", 0);
                        MainActivity.instance.updateRedEnvelopeBadge();
                        if (isBindUnion) {
                            Intent intentp = new Intent(getContext(), RedEnvelopeMainActivity.class);
                            intentp.putExtra("content", AppConstant.userId);
                            getContext().startActivity(intentp);
                        } else {
                            // Stores the target package and screen name in AppConstant before
                            // opening the binding screen.
                            AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.redenvelope";
                            AppConstant.sessionKey = "RedEnvelopeMainActivity";
                            Intent intent = new Intent(getContext(), BindUnionActivity.class);
                            intent.putExtra("content", AppConstant.userId);
                            intent.putExtra("tip", getContext().getString(R.string.tip_for_ysh));
                            getContext().startActivity(intent);
                        }
                    } else if (headImage.getIndexArtid().equals("6")) {
                        // The 6 and 9 branches both check IS_BIND_EASYLIFE and otherwise open
                        // BindElifeActivity with the same tip string.
                        isBindUnion = CacheManager.getInstance(getContext()).getObject("IS_BIND_EASYLIFE") != null ?
                                (boolean) CacheManager.getInstance(getContext()).getObject("IS_BIND_EASYLIFE") : false;
                        if (isBindUnion) {
                            Intent intent = new Intent(getContext(), VideoVIPActivity.class);
                            getContext().startActivity(intent);
                        } else {
                            AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.pay";
                            AppConstant.sessionKey = "VideoVIPActivity";
                            Intent intentp = new Intent(getContext(), BindElifeActivity.class);
                            intentp.putExtra("content", AppConstant.userId);
                            intentp.putExtra("tip", getContext().getString(R.string.tip_for_union));
                            getContext().startActivity(intentp);
                        }
                    } else if (headImage.getIndexArtid().equals("9")) {
                        isBindUnion = CacheManager.getInstance(getContext()).getObject("IS_BIND_EASYLIFE") != null ?
                                (boolean) CacheManager.getInstance(getContext()).getObject("IS_BIND_EASYLIFE") : false;
                        if (isBindUnion) {
                            Intent intent = new Intent(getContext(), ChildTicketActivity.class);
                            getContext().startActivity(intent);
                        } else {
                            AppConstant.ACTIVITY_PACKAGE = "com.elvitor.easylife.activity.childticket";
                            AppConstant.sessionKey = "ChildTicketActivity";
                            Intent intentp = new Intent(getContext(), BindElifeActivity.class);
                            intentp.putExtra("content", AppConstant.userId);
                            intentp.putExtra("tip", getContext().getString(R.string.tip_for_union));
                            getContext().startActivity(intentp);
                        }
                    } else if (headImage.getIndexArtid().equals("10")) {
                        openSmartTravelPage();
                    } else {
                        Intent intent = new Intent(getContext(),
                                CommenWebActivity.class);
                        // Read from the clicked view, which in the two-banner case may be the
                        // copy; both carry the same click URL.
                        intent.putExtra(
                                "url",
                                ((AdvNetworkImageView) v)
                                        .getClickUrl());
                        intent.putExtra("title", "宣传");
                        getContext().startActivity(intent);
                    }

                }

            });
            container.addView(view);
            return view;

        }

    }

    /**
     * Drives auto-advance with four message codes, and position mirrors the current virtual page
     * so MSG_NEXT moves on from the page actually shown.
     */
    public class SlideHandler extends Handler {
        protected SlideHandler(WeakReference<SlideShowView> slideShowView) {
            this.slideShowRef = slideShowView;
        }

        protected static final int MSG_NEXT = 1;
        protected static final int MSG_STOP = 2;
        protected static final int MSG_START = 3;
        protected static final int MSG_SET_POSITION = 4;
        /**
         * Five seconds between automatic page changes.
         */
        protected static final long SWITCH_DELAY = 5000;

        private int position = 0;

        /**
         * Held weakly, and handleMessage does nothing once the view is gone.
         */
        private WeakReference<SlideShowView> slideShowRef;

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            SlideShowView slideShowContext = slideShowRef.get();
            if (slideShowContext == null) {
                return;
            }


            // Runs before every message is handled, so at most one advance is queued; MSG_STOP
            // relies on this alone, since the switch has no case for it.
            if (slideShowContext.handler.hasMessages(MSG_NEXT)) {
                slideShowContext.handler.removeMessages(MSG_NEXT);
            }
            switch (msg.what) {
                case MSG_SET_POSITION:
                    // Fed by onPageSelected, so a page reached by hand also becomes the starting
                    // point for auto-advance.
                    position = msg.arg1;
                    break;
                case MSG_START:
                    slideShowContext.handler.sendEmptyMessageDelayed(MSG_NEXT, SWITCH_DELAY);

                    break;
                case MSG_NEXT:
                    position += 1;
                    slideShowContext.viewPager.setCurrentItem(position);
                    // The MSG_SET_POSITION that onPageSelected queues clears this MSG_NEXT when it
                    // is handled, so further advancing depends on the idle state in
                    // onPageScrollStateChanged queueing another one.
                    slideShowContext.handler.sendEmptyMessageDelayed(MSG_NEXT, SWITCH_DELAY);
                    break;
            }
        }
    }

    /**
     * Shows the loading dialog, asks the server for the page parameters and opens the web activity
     * once the reply arrives.
     */
    private void openSmartTravelPage() {
        showLoading();
        AsyncHttpRequest request = new AsyncHttpRequest(getContext());
        String url = ServerUrls.getInstance().h5PageUrl(6);
        String params = "";
        request.get2(url, params, new AsyncHttpRequest.ResultCallback() {
            @Override
            public void callBack(String result) {
                dismissLoading();
                // The dialog is dismissed before this check, so a bad reply only closes it and
                // opens nothing.
                if (result == null || !result.startsWith("{")) return;
                Gson gson = new Gson();
                WebBean webBean = gson.fromJson(result, WebBean.class);
                Intent intent = new Intent(getContext(), CommenWebActivity.class);
                // The address is built from the reply fields, with user, userid, timesp and sign
                // added as query parameters after the page URL.
                intent.putExtra("url", webBean.getWzh5Url() + "?user=" + webBean.getUser() +
                        "&userid=" + webBean.getUserid() + "&timesp=" + webBean.getTimesp() + "&sign=" + webBean.getSign());
                intent.putExtra("title", "智慧出行");
                intent.putExtra("flag", 666);
                getContext().startActivity(intent);
            }
        });
    }
}
