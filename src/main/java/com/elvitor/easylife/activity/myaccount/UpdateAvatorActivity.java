/*
 * Lets the user replace their avatar with an image picked through PhotoPickerActivity or shot with
 * the camera. Each button first checks its runtime permission; if it is missing, the button either
 * requests it or, after a remembered permanent denial, shows a reminder dialog, and
 * onRequestPermissionsResult resumes the same action once granted. Either result is turned into a
 * Bitmap and handed to ClipAvatorActivity; album images are first rotated. onResume reloads the
 * shown avatar each time the screen returns to the front.
 */
package com.elvitor.easylife.activity.myaccount;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.photo.PhotoPickerActivity;
import com.elvitor.easylife.bean.myaccount.PhotoAibum;
import com.elvitor.easylife.bean.myaccount.PhotoItem;
import com.elvitor.easylife.model.ServerUrls;
import com.elvitor.easylife.util.AvatarLoader;
import com.elvitor.easylife.util.BitmapUtils2;
import com.elvitor.easylife.util.PermissionPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpdateAvatorActivity extends BaseActivity {
	@ViewInject(R.id.rl_update_album)RelativeLayout albumLayout;
	@ViewInject(R.id.rl_update_camera)RelativeLayout cameraLayout;
	@ViewInject(R.id.iv_myavator)ImageView avatarImage;
	byte [] avatarBytes;

    private static final int REQUEST_CAMERA =1004;
    private static final int REQUEST_ALBUM=1003;
	public static int REQUEST_UPDATE_AVATAR = 1001;
	File tempPhotoFile;
	/**
	 * Built once in onCreate and shared by both permissions; the message text is set in
	 * onRequestPermissionsResult before it is shown there.
	 */
	private AlertDialog permissionDialog;
	private TextView remindMessageView,sureButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_avator);
		ViewUtils.inject(this);
		albumLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ContextCompat.checkSelfPermission(UpdateAvatorActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
					// "writefilepermission" stores the negation of the rationale flag at request
					// time. First tap: never asked, rationale false, flag false, so it requests
					// and stores true. After a plain denial the rationale is true, so it requests
					// again and stores false. After "don't ask again" the rationale is false and
					// the stored false still allows one request, which the system denies at once
					// so the dialog shows; that stores true, so the next tap goes straight to the
					// dialog.
					if(!PermissionPrefs.getInstance().getBoolean("writefilepermission") || ActivityCompat.shouldShowRequestPermissionRationale(UpdateAvatorActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						PermissionPrefs.getInstance().putBoolean("writefilepermission", ! ActivityCompat.shouldShowRequestPermissionRationale(UpdateAvatorActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
						ActivityCompat.requestPermissions(UpdateAvatorActivity.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								5);
					}else{
						if(permissionDialog != null)
							permissionDialog.show();
					}
					return;
				}
				// These picker extras repeat in the storage-granted case of
				// onRequestPermissionsResult; change both together.
				Intent intent = new Intent(UpdateAvatorActivity.this, PhotoPickerActivity.class);
				intent.putExtra("is_show_camera", false);
				intent.putExtra("select_mode", 0);
				startActivityForResult(intent, REQUEST_ALBUM);

			}
		});
		cameraLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ContextCompat.checkSelfPermission(UpdateAvatorActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
					// Same remembered-denial logic as the album button, under the
					// "cameraphotopermission" key, with request code 0 for the camera case in
					// onRequestPermissionsResult.
					if(!PermissionPrefs.getInstance().getBoolean("cameraphotopermission") || ActivityCompat.shouldShowRequestPermissionRationale(UpdateAvatorActivity.this, Manifest.permission.CAMERA)){
						PermissionPrefs.getInstance().putBoolean("cameraphotopermission", !ActivityCompat.shouldShowRequestPermissionRationale(UpdateAvatorActivity.this, Manifest.permission.CAMERA));
						ActivityCompat.requestPermissions(UpdateAvatorActivity.this,
								new String[]{Manifest.permission.CAMERA},
								0);
						return;
					}else{
						if(permissionDialog != null)
							permissionDialog.show();
						return;
					}
				}
				// No EXTRA_OUTPUT is given, so the camera app returns only a small Bitmap in the
				// "data" extra, which onActivityResult reads.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, REQUEST_CAMERA);
			}
		});

		Display display = getWindowManager().getDefaultDisplay();

		//得到当前屏幕的宽度和高度
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// Inflated once; remindMessageView and sureButton are kept so later code can change the
		// text and the button can dismiss the dialog.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
		remindMessageView = (TextView) view.findViewById(R.id.tv_show_remind_message);
		sureButton = (TextView) view.findViewById(R.id.tv_dialog_view_sure);
		permissionDialog = new AlertDialog.Builder(this).setView(view).create();
		// Touches outside don't close the dialog; the sure button dismisses it.
		permissionDialog.setCanceledOnTouchOutside(false);
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				permissionDialog.dismiss();
			}
		});
	}

	/**
	 * Runs on every resume: with a true "isUpdateAvatar" extra the image loads from the server URL
	 * built from loginModel.accountId, otherwise from the stored loginModel.accHead value.
	 */
	public void refreshAvatar() {
		showBackButton();
		setTitleText("修改头像");
		if(getIntent().hasExtra("isUpdateAvatar")&&getIntent().getBooleanExtra("isUpdateAvatar",false)){
			AvatarLoader.displayAvatar(this,bitmapUtils, avatarImage, ServerUrls.getInstance().ecmAvatarUrl(loginModel.accountId));
		}else {
			AvatarLoader.displayAvatar(this,bitmapUtils, avatarImage, loginModel.accHead);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshAvatar();
	}
	/**
	 * For the first selected item in the album, scans the whole thumbnail table for a row whose
	 * IMAGE_ID equals the item's photo ID and returns that row's file path. It returns null when
	 * the album is null, nothing is selected or no thumbnail matches; items after the first
	 * selected one are never checked because of the outer break.
	 */
	private  String getThumbnailPath(PhotoAibum album) {
		if (album != null) {
			List<PhotoItem> photoItems = album.getBitList();
			String[] projection ={
					MediaStore.Images.Thumbnails._ID,
					MediaStore.Images.Thumbnails.IMAGE_ID,
					MediaStore.Images.Thumbnails.DATA
			};
			ContentResolver cr = getContentResolver();
			Cursor cur = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
			String imagePath=null;
			for (PhotoItem photoItem:photoItems) {
				if (photoItem.isSelect()) {
					if (cur.moveToFirst()) {
						int image_idColumn = cur.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
						int dataColumn = cur.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
						do {
							int imageID = cur.getInt(image_idColumn);
							if (imageID == photoItem.getPhotoID()) {
								imagePath = cur.getString(dataColumn);
								break;
							}
						} while (cur.moveToNext());
					}
					break;
				}
			}
			return imagePath;
		}
	   return null;
	}
    private int screenWidth;
    private int screenHeight;
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// -1 is Activity.RESULT_OK, so canceled or failed picks and captures are ignored before
		// any request code is checked.
		if(resultCode == -1){
			if(requestCode == REQUEST_ALBUM){
			    if(data!=null&&resultCode == Activity.RESULT_OK){
					ArrayList<String> photos = data.getStringArrayListExtra("picker_result");
					// Only the first returned path is used.
					String thumbPath = photos.get(0);
					if(thumbPath != null){
						// The angle from readPictureDegree is applied with rotateBitmap before
						// clipping; RGB_565 uses two bytes per pixel instead of four for ARGB_8888
						// and keeps no alpha.
						int totalDegree = BitmapUtils2.readPictureDegree(thumbPath);
						Bitmap tempBmp = BitmapUtils2.decodeBitmap(thumbPath,
								Bitmap.Config.RGB_565);
						tempBmp = BitmapUtils2.rotateBitmap(totalDegree, tempBmp);
					    Intent intent = new Intent(UpdateAvatorActivity.this,ClipAvatorActivity.class);
						// The Bitmap travels as a Parcelable extra; the clip screen is started
						// without a request code, so no result returns here from it.
						intent.putExtra("img_src", tempBmp);
						startActivity(intent);


					}else{
					   showToast("未找到源文件");
				    }
				}else{
					showToast("未找到源文件");
				}
			}
			if(requestCode == REQUEST_CAMERA){
				// Without mounted external storage, the captured image is dropped and no clip
				// screen opens.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					return;
				}
				// 获得bitmap对象
				Bundle bundle = data.getExtras();
				Bitmap bitmap = (Bitmap) bundle.get("data");
						Intent intent = new Intent(UpdateAvatorActivity.this,ClipAvatorActivity.class);
						intent.putExtra("img_src", bitmap);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode){
			case 5://存储权限
				if(grantResults[0] != PackageManager.PERMISSION_GRANTED){
					remindMessageView.setText("存储权限被关闭，请开启权限后重试");
					permissionDialog.show();
				}else{
					Intent intent = new Intent(UpdateAvatorActivity.this, PhotoPickerActivity.class);
					intent.putExtra("is_show_camera", false);
					intent.putExtra("select_mode", 0);
					startActivityForResult(intent, REQUEST_ALBUM);
				}
				break;
			case 0://相机权限
				if(grantResults[0] != PackageManager.PERMISSION_GRANTED){
					remindMessageView.setText("摄像头权限被关闭，请开启权限后重试");
					permissionDialog.show();
				}else {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, REQUEST_CAMERA);
				}
				break;
		}
	}
}
