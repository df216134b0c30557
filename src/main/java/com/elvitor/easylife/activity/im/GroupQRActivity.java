/*
 * Shows a QR code for joining a group chat and lets the user share a composed poster of it through
 * the Umeng share board. onCreate reads the ChatSession from the intent, fills in the group name
 * and avatar, builds the share board, and finally calls generateQrCode, which encodes a join
 * string derived from getMsgFrom() and stores the bitmap in qrBitmap. When a platform is picked,
 * the share-board callback draws the avatar, group name, scaled QR code and caption onto a
 * background bitmap and hands it to a ShareAction. isSharing blocks repeat taps until
 * shareListener reports an outcome, and onActivityResult passes results on to UMShareAPI.
 */
package com.elvitor.easylife.activity.im;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.ImageCache;
import com.elvitor.easylife.model.ShareMediaHelper;
import com.elvitor.easylife.util.BitmapUtils2;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GroupQRActivity extends BaseActivity {


    /**
     * Group session from the IM_User_Info extra; the part of its getMsgFrom() before the last "/"
     * is both the avatar cache key and the QR payload.
     */
    private ChatSession groupInfo;
    private ImageView qrCodeView;
    private ImageView avatarView;
    private TextView emailView;
    private TextView accountView;
    private TextView groupNameView;
    /**
     * Set only when generateQrCode succeeds; the share callback scales it for the poster, so it
     * must be non-null by then.
     */
    private Bitmap qrBitmap;
    private TextView descriptionView;

    // 分享所用
    private ShareAction shareAction = null;
    private ShareBoardlistener shareBoardListener = null;

    /**
     * Set true when a platform is tapped and cleared by each of shareListener's three callbacks,
     * so only one share runs at a time.
     */
    private boolean isSharing = false;

    // umeng分享所用的listener
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(GroupQRActivity.this, ShareMediaHelper.getInstance().getPlatformName(platform) + " 分享成功啦", Toast.LENGTH_SHORT).show();
            isSharing = false;
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(GroupQRActivity.this, ShareMediaHelper.getInstance().getPlatformName(platform) + " 分享失败啦", Toast.LENGTH_SHORT).show();
            isSharing = false;
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(GroupQRActivity.this, ShareMediaHelper.getInstance().getPlatformName(platform) + " 分享取消了", Toast.LENGTH_SHORT).show();
            isSharing = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before any view is filled; a missing extra leaves groupInfo null, and the later
        // getName() and getMsgFrom() calls would then throw.
        groupInfo = (ChatSession) getIntent().getSerializableExtra("IM_User_Info");
        // The user QR layout is reused for groups: the group-name view is shown, and the email and
        // account views are hidden.
        setContentView(R.layout.activity_userqrcode);

        accountView = (TextView) findViewById(R.id.myaccount);
        emailView = (TextView) findViewById(R.id.tv_email);
        avatarView = (ImageView) findViewById(R.id.iv_myavator);
        qrCodeView = (ImageView) findViewById(R.id.img_qrcode);
        descriptionView = (TextView) findViewById(R.id.tv_qrcode_description);

        groupNameView = (TextView) findViewById(R.id.tv_group_name);
        groupNameView.setVisibility(View.VISIBLE);
        groupNameView.setText(groupInfo.getName());
        emailView.setVisibility(View.GONE);
        accountView.setVisibility(View.GONE);

        // Cache name is getMsgFrom() up to its last "/" plus ".jpg", e.g. "a/b/c" gives "a/b.jpg".
        // If it has no "/", lastIndexOf returns -1 and substring throws.
        File fileTmp = ImageCache.getInstance(this).getFile(groupInfo.getMsgFrom().substring(0, groupInfo.getMsgFrom().lastIndexOf("/")) + ".jpg");
        // A cached, non-empty avatar file is decoded into the image view with its background
        // cleared; otherwise the image is cleared and the default group avatar is shown as the
        // background.
        if (fileTmp.exists() && fileTmp.length() > 0) {
            avatarView.setImageBitmap(BitmapFactory.decodeFile(fileTmp.getAbsolutePath()));
            avatarView.setBackgroundDrawable(null);
        } else {
            avatarView.setImageBitmap(null);
            avatarView.setBackgroundResource(R.drawable.icon_group_qrcode_avatar);
        }

        descriptionView.setText("用示例应用扫码，加入该群");

        setTitleText("群组二维码");


        showBackButton();

        // 分享按钮的listener
        shareBoardListener = new ShareBoardlistener() {
            @Override
            public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {

                // Ignores taps while an earlier share is still waiting for a shareListener
                // callback.
                if(isSharing){
                    return;
                }


                isSharing = true;

                int [] bgColor = new int[60000];
                for (int i = 0; i < 58277; i++) {
                    bgColor[i] = 0xFFFFFFFF;
                }

                // The background is scaled to 663x880, the canvas size every later offset assumes;
                // the unscaled original is recycled at once.
                Bitmap bitmapBgTemp = BitmapFactory.decodeResource(getResources(), R.drawable.user_qrcode_share_bg);
                Bitmap bitmapBg = Bitmap.createScaledBitmap(bitmapBgTemp, 663, 880, true); // 使用bitmapBg替代bitmapBgTemp
                bitmapBgTemp.recycle();

                // Uses the bundled group avatar unless the cache file checked in onCreate exists
                // and is non-empty.
                Drawable drawable = getResources().getDrawable(R.drawable.icon_group_qrcode_avatar);
                File fileTmp = ImageCache.getInstance(GroupQRActivity.this).getFile(groupInfo.getMsgFrom().substring(0, groupInfo.getMsgFrom().lastIndexOf("/")) + ".jpg");
                if (fileTmp.exists() && fileTmp.length() > 0) {
                    drawable = new BitmapDrawable(BitmapFactory.decodeFile(fileTmp.getAbsolutePath()));
                }

                // The avatar drawable is rendered into a 102x102 bitmap, which is then merged onto
                // the background at (50, 40).
                Bitmap bitmapAvator = Bitmap.createBitmap(102, 102, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmapAvator);
                drawable.setBounds(0, 0, 102, 102);
                drawable.draw(canvas);
                Bitmap bitmapMergeAvator = BitmapUtils2.mergeBitmap(bitmapAvator, bitmapBg, 50F, 40F, null);

                drawable.setBounds(0, 0, avatarView.getWidth(), avatarView.getHeight());

                // Each intermediate bitmap is recycled right after the merge that uses it;
                // recycling one earlier would free it before it is drawn.
                bitmapBg.recycle();
                bitmapAvator.recycle();

                Paint paintText1 = new Paint(getResources().getColor(R.color.black));
                paintText1.setTextSize(28);
                // The name goes at (180, 100), to the right of the avatar, which spans x=50 to
                // 152.
                Bitmap bitmapMergeName = BitmapUtils2.mergeText(groupNameView.getText().toString(), bitmapMergeAvator, 180F, 100F, paintText1);
                bitmapMergeAvator.recycle();

                // The QR is scaled to 466x466 and placed at (98, 228); on the 663-wide background
                // this leaves 98 pixels on the left and 99 on the right.
                Bitmap myTempBitmap = Bitmap.createScaledBitmap(qrBitmap, 466, 466, true);

                Bitmap bitmapMergeQRCode = BitmapUtils2.mergeBitmap(myTempBitmap, bitmapMergeName, 98F, 228F, null);
                myTempBitmap.recycle();
                bitmapMergeName.recycle();


                paintText1.setTextSize(28);

                final String description = "用示例应用扫码，加入该群";
                // The caption goes at y=826, below the QR code, which ends at 228+466=694.
                Bitmap bitmapMergeDescription = BitmapUtils2.mergeText(description, bitmapMergeQRCode, 140F, 826F, paintText1);
                bitmapMergeQRCode.recycle();

                UMImage image = new UMImage(GroupQRActivity.this, bitmapMergeDescription);

                // Each branch builds its own ShareAction with shareListener as the callback and
                // the same composite image; QZONE and SINA also add a title or text.
                if (share_media == SHARE_MEDIA.WEIXIN) {
                    new ShareAction(GroupQRActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
                            .setCallback(shareListener)
                            .withMedia(image)
                            .share();
                } else if (share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
                    new ShareAction(GroupQRActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .setCallback(shareListener)
                            .withMedia(image)
                            .share();

                } else if (share_media == SHARE_MEDIA.QQ) {
                    new ShareAction(GroupQRActivity.this).setPlatform(SHARE_MEDIA.QQ)
                            .setCallback(shareListener)
                            .withMedia(image)
                            .share();
                } else if (share_media == SHARE_MEDIA.QZONE) {
                    new ShareAction(GroupQRActivity.this).setPlatform(SHARE_MEDIA.QZONE)
                            .setCallback(shareListener)
                            .withTitle("示例应用")
                            .withText("安全快捷，随时随地支付。")
                            .withTargetUrl("http://download.example")
                            .withMedia(image)
                            .share();
                } else if (share_media == SHARE_MEDIA.SINA) {
                    new ShareAction(GroupQRActivity.this).setPlatform(SHARE_MEDIA.SINA)
                            .setCallback(shareListener)
                            .withText("示例应用")
                            .withMedia(image)
                            .share();
                }
            }
        };

        // The board lists ShareMediaHelper.shareMediaPlatforms and sends the chosen platform to
        // shareBoardListener; the right title button opens it.
        shareAction = new ShareAction(this)
                .setDisplayList(ShareMediaHelper.shareMediaPlatforms)
                .setShareboardclickCallback(shareBoardListener);

        setRightText("分享");
        setMoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareAction.open();
            }
        });


        // Runs after the views are bound, so qrCodeView exists when the bitmap is set on it.
        generateQrCode();
    }


    // 生成二维码图案
    private void generateQrCode() {

        try {
            // The payload is a fixed prefix plus the URL-encoded part of getMsgFrom() before its
            // last "/", the same key used for the avatar file.
            String qrCode = "ROOM://Ecpay" + URLEncoder.encode(groupInfo.getMsgFrom().substring(0, groupInfo.getMsgFrom().lastIndexOf("/")), "UTF-8"); // 加入群的Url
            // The size comes from the qrcode_img_width dimension; if any of the three caught
            // exceptions occurs, it is printed and qrBitmap is left unchanged.
            Bitmap bitmap = com.elvitor.easylife.qrcode.Input.createQrBitmap(qrCode, getResources().getDimensionPixelSize(R.dimen.qrcode_img_width));
            qrCodeView.setImageBitmap(bitmap);
            qrBitmap = bitmap;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result on to UMShareAPI, so the Umeng SDK can handle the result
        // from the platform app it opened.
        UMShareAPI.get(getApplicationContext()).onActivityResult(requestCode, resultCode, data);
    }
}
