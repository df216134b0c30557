/*
 * Handles the result of an asynchronous bitmap load for one image message in the chat list and
 * rewires that item's views to match. On success it saves the bitmap to a cache file named from
 * the message text, shows the image and its cover, and attaches a zoom click and an
 * operation-popup long click. On failure it shows a failure background, hides the cover, and
 * attaches retry listeners instead. The fields captured here are shared with those listeners,
 * which read them later through this object.
 */
package com.elvitor.easylife.activity.im;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.elvitor.easylife.R;
import com.elvitor.easylife.model.ImageCache;
import com.elvitor.easylife.model.MyChatInfo;

import java.io.File;

/**
 * Image load callback
 */
class ChatImageLoadCallback extends BitmapLoadCallBack<View> {

    final ChatActivity chatActivity;
    final MyChatInfo myChatInfo;
    final ImageView imgChatCover;
    final ImageView imgChatImage;
    final RelativeLayout relativeChatImage;
    /**
     * Index of the item in the chat list, handed on to the activity as the selection on long press
     * or back to the display call on retry.
     */
    final int position;

    ChatImageLoadCallback(ChatActivity chatActivity,
                          MyChatInfo myChatInfo, ImageView imgChatCover,
                          ImageView imgChatImage,
                          RelativeLayout relativeChatImage, int position) {
        super();
        this.chatActivity = chatActivity;
        this.myChatInfo = myChatInfo;
        this.imgChatCover = imgChatCover;
        this.imgChatImage = imgChatImage;
        this.relativeChatImage = relativeChatImage;
        this.position = position;
    }

    @Override
    public void onLoadCompleted(View container, String uri, Bitmap bitmap,
                                BitmapDisplayConfig config, BitmapLoadFrom from) {
        // Cache name is "JID_" plus the text after the last "/" of the message, e.g. "a/b/c.jpg"
        // gives "JID_c.jpg"; with no "/" lastIndexOf returns -1, so the whole message is used.
        File targetFile = ImageCache.getInstance(chatActivity)
                .getCacheFile("JID_" + myChatInfo.getMessage()
                        .substring(myChatInfo.getMessage().lastIndexOf("/") + 1));
        ImageCache.getInstance(chatActivity).saveBitmap(targetFile, bitmap);
        imgChatCover.setVisibility(View.VISIBLE);
        // Clears any background set earlier, such as the failure background from a previous failed
        // attempt, so it does not show behind the bitmap.
        imgChatImage.setBackgroundDrawable(null);
        imgChatImage.setImageBitmap(bitmap);
        chatActivity.isImageOpening = true;
        relativeChatImage.setOnClickListener(chatActivity.new ImageZoomClickListener(
                myChatInfo, imgChatImage));
        relativeChatImage.setOnLongClickListener(new ChatImageLongClickListener(this));
    }

    @Override
    public void onLoadFailed(View container, String uri, Drawable drawable) {
        imgChatImage.setBackgroundResource(R.drawable.bg_chat_img_down_fail);
        imgChatCover.setVisibility(View.GONE);
        // Replacing the listeners means a tap now retries the load instead of zooming.
        relativeChatImage.setOnClickListener(new ChatImageRetryClickListener(this));
        relativeChatImage.setOnLongClickListener(new ChatImageRetryLongClickListener(this));
    }

}
