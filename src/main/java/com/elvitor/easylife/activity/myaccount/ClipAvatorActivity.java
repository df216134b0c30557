/*
 * Crops an avatar from a bitmap passed in the "img_src" extra, writes the crop to a JPEG file and
 * uploads it. The confirm button takes the crop from ClipImageLayout, saves it with
 * saveBitmapToFile and hands the file to uploadAvatar, which keeps it in avatarFile.
 * AvatarUploadCallback checks the signed reply and, on success, reopens UpdateAvatorActivity,
 * deletes the temporary file and notifies group chats and the group list of the new avatar.
 */
package com.elvitor.easylife.activity.myaccount;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AppUtil;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.ClipImageLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipAvatorActivity extends BaseActivity
{

    private ClipImageLayout clipLayout;
    private Bitmap sourceBitmap;
    private Bitmap croppedBitmap = null;
    private File avatarFile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clip_imageview);

        clipLayout = (ClipImageLayout) findViewById(R.id.id_clipImageLayout);

        // Without the extra the zoom view is left empty; the confirm button then depends on what
        // getClippedBitmap returns.
        sourceBitmap = this.getIntent().getParcelableExtra("img_src");
        if (sourceBitmap != null)
        {
            clipLayout.zoomView.setImageBitmap(sourceBitmap);
        }
         setTitleText("图片裁剪");
        setRightButton("确认", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if(AppUtil.isFastClick()){
					return;
				}
                File file = null;
        		// A null crop leaves file null, which leads to the save-failed toast and no
        		// upload.
        		croppedBitmap = clipLayout.getClippedBitmap();
        		if(croppedBitmap != null){
                    file = saveBitmapToFile(croppedBitmap);
                }
        		if(file != null)
        		{
        			uploadAvatar(file);
        		}else
        		{
        			showToast("保存头像文件失败！");
        			return;
        		}
            }
        });
    }

    @SuppressLint("SdCardPath")
	public File saveBitmapToFile(Bitmap bitmap){
		// The file name is the current time in milliseconds plus ".jpg" in the external storage
		// root, for example "1700000000000.jpg"; JPEG quality 100 keeps the crop uncompressed in
		// quality terms.
		File f = new File(Environment.getExternalStorageDirectory() + "/" + String.valueOf(System.currentTimeMillis()) + ".jpg");
		BufferedOutputStream bos = null;
		try { 
			bos = new BufferedOutputStream(new FileOutputStream(f));  
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);  
		} catch (IOException e) {  
			e.printStackTrace();  
		} finally{
			if (bos != null){
				try {
					bos.flush();  
					bos.close();  
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The File is returned even when writing threw, so the null check in the confirm handler
		// only catches a null crop.
		return f;
	}

    public void uploadAvatar(File file)
    {
    	showLoadingDialog();
    	// Kept so the callback can delete this temporary file once the upload succeeds.
    	this.avatarFile = file;
        UnionHttpConnection unionHttpConnection = new UnionHttpConnection(ClipAvatorActivity.this);
        // The file's absolute path is passed as the request content, and AvatarUploadCallback gets
        // the reply.
        unionHttpConnection.execute(ServerUrls.getInstance().ecmUploadAvatarUrl(),file.getAbsolutePath(),new AvatarUploadCallback());
    }

    class AvatarUploadCallback implements UnionHttpConnection.CallbackListener {

		@Override
		public void callBack(String resultData) {
			dismissLoadingDialog();
			if (resultData != null && resultData.startsWith("{")) {
				try {
					JSONObject jo = new JSONObject(resultData);
					String publickey = ClipAvatorActivity.this.getSharedPreferences("pkinfo", Context.MODE_PRIVATE).getString("publickey", "");
					// The signature in the "sign" field is checked against the whole reply before
					// "success" is read; on mismatch only a toast is shown.
					if (!com.elvitor.easylife.util.SignVerifier.verify(resultData, publickey, jo.optString("sign"))) {
						showToastResource(R.string.check_sign_fail);
						return;
					}
					String statStr = jo.optString("success");
					// Only the exact string "true" counts as success; a missing field gives "" and
					// shows the failure toast.
					if (statStr.equals("true")) {
						Intent intent = new Intent(ClipAvatorActivity.this, UpdateAvatorActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("isUpdateAvatar", true);
						startActivity(intent);
						showToast("上传成功");
						//删除临时头像文件
						AppUtil.deleteFileOrDirectory(avatarFile);

						//发系统消息通知各组头像改变
						MyIMManager.getInstance(ClipAvatorActivity.this).sendSystemMessageToGroups("4");
						//发广播通知我们的群列表更新头像
                        Intent intent11 = new Intent("added_group_over");
                        sendBroadcast(intent11);
					} else {
						showToast("上传失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				showToast("上传失败");
			}
		}
	}
}
