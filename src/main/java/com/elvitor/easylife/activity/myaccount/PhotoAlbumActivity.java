/*
 * Lists the device's images grouped by MediaStore bucket, so the user can open an album or, in
 * certification mode, take a photo instead. onCreate reads the "from" and "photoSelectNum" extras,
 * then loadAlbums queries external images, skips zero-length files and builds one PhotoAibum per
 * bucket; when "from" contains "Certification", a take-photo entry is put first. Clicking that
 * entry with "from" equal to "Certification_Front" or "Certification_Verso" launches the camera to
 * write into the matching ImageCache path; any other click opens PhotoActivity for the chosen
 * album. onActivityResult passes the picked album back, or compresses the captured file in place
 * and returns a marker album, then finishes.
 */
package com.elvitor.easylife.activity.myaccount;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.myaccount.PhotoAibum;
import com.elvitor.easylife.bean.myaccount.PhotoItem;
import com.elvitor.easylife.model.ImageCache;
import com.elvitor.easylife.util.BitmapUtils2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhotoAlbumActivity extends BaseActivity {
	private GridView gridView;
	private List<PhotoAibum> albumList;
	/**
	 * Column order matters: loadAlbums reads columns by position (3 is _ID, 4 BUCKET_ID, 5
	 * BUCKET_DISPLAY_NAME, 6 DATA), so reordering or inserting entries here shifts those indices.
	 */
	private final static String[] MEDIA_PROJECTION =
	new String[] {
			MediaStore.Images.ImageColumns.DISPLAY_NAME,
			MediaStore.Images.ImageColumns.LATITUDE,
			MediaStore.Images.ImageColumns.LONGITUDE,
			BaseColumns._ID,
			Media.BUCKET_ID,
			Media.BUCKET_DISPLAY_NAME,
			Media.DATA };

	/**
	 * Request code for PhotoActivity; frontRequestCode and versoRequestCode below belong to the
	 * two camera captures, so all three must stay distinct for onActivityResult to tell them
	 * apart.
	 */
	private static final int REQUEST_PHOTO_ITEM = 3022;
	/**
	 * Caller tag taken from the "from" extra; it becomes null when the extra is absent, which is
	 * why every use checks for null first.
	 */
	String from="";
	int photoSelectNum;
	private final int frontRequestCode = 100;
	private final int versoRequestCode = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoalbum);
		setupTitleBar();
		// Must run before loadAlbums, which reads from to decide whether to add the take-photo
		// entry.
		readIntentExtras();
		gridView = (GridView) findViewById(R.id.album_gridview);
		albumList = loadAlbums();
		// With a "Certification" caller the list is never empty, because the take-photo entry is
		// always added, so the no-data view appears only for other callers with no usable images.
		if(albumList==null||albumList.isEmpty()) {
			showNoData("还没有照片哦",null);
		}else {
			gridView.setVisibility(View.VISIBLE);
		}
		gridView.setAdapter(new PhotoAlbumAdapter(albumList, this));
		gridView.setOnItemClickListener(itemClickListener);
	}

	public void readIntentExtras() {
		try {
			Intent gintent = getIntent();
			from=gintent.getStringExtra("from");
			// Defaults to 1 when the caller sends no count; the value is only forwarded to
			// PhotoActivity.
			photoSelectNum=gintent.getIntExtra("photoSelectNum", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void setupTitleBar() {
		setTitleText("相册");
		showBackButton();
	}

	private List<PhotoAibum> loadAlbums() {
		List<PhotoAibum> aibumList = new ArrayList<PhotoAibum>();
		Cursor cursor=null;
		cursor = MediaStore.Images.Media.query(getContentResolver(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MEDIA_PROJECTION);
		// Keyed by bucket id, so images from the same folder collect in one album; the album's
		// display name and cover come from the first image seen in that bucket.
		Map<String, PhotoAibum> countMap = new HashMap<String, PhotoAibum>();
		if (cursor == null) {
			return aibumList;
		}
		cursor.moveToFirst();
		String id, path, dir_id,dir;
		File callingWemImg;
		while (!cursor.isAfterLast()) {
			id = cursor.getString(3);
			dir_id = cursor.getString(4);
			dir=cursor.getString(5);
			PhotoAibum pa;
			path = cursor.getString(6);
			callingWemImg = new File(path);
			// 跳过长度为0的文件
			if(callingWemImg.length()!=0) {
				// The first image of a bucket creates the album, uses its media id as the cover
				// and starts the count at "1"; later images append and bump the count, so three
				// non-empty files in one folder give "3".
				if (!countMap.containsKey(dir_id)) {
					pa = new PhotoAibum();
					pa.setName(dir);
					pa.setBitmap(Integer.parseInt(id));
					pa.setCount("1");
					PhotoItem photoItem=new PhotoItem(Integer.valueOf(id));
					photoItem.setPhotoPath(path);
					pa.getBitList().add(photoItem);
					countMap.put(dir_id, pa);
				} else {
					pa = countMap.get(dir_id);
					// The count is kept as a String, so it is parsed, incremented and turned back
					// into text for each added image.
					pa.setCount(String.valueOf(Integer.parseInt(pa.getCount()) + 1));
					PhotoItem photoItem=new PhotoItem(Integer.valueOf(id));
					photoItem.setPhotoPath(path);
					pa.getBitList().add(photoItem);
				}
			}
			cursor.moveToNext();
		}
		cursor.close();
		// HashMap iteration order is unspecified, so the album order in the grid doesn't follow
		// the cursor order.
		Iterator<String> it = countMap.keySet().iterator();
		while (it.hasNext()) {
			aibumList.add(countMap.get(it.next()));
		}
		// Uses contains, so both "Certification_Front" and "Certification_Verso" get the entry;
		// the click listener then checks for those exact values.
		if(from!=null&&from.contains("Certification")){
			PhotoAibum photoAibum = new PhotoAibum();
			photoAibum.setName("拍摄照片");
			// This drawable id doubles as the marker that the click listener compares getBitmap()
			// against to recognise this entry.
			photoAibum.setBitmap(R.drawable.icon_take_photo);
			photoAibum.setCount("1");
			PhotoItem photoItemTmp=new PhotoItem(R.drawable.icon_take_photo);
			// Empty path, as this entry has no file behind it.
			photoItemTmp.setPhotoPath("");
			photoAibum.getBitList().add(photoItemTmp);
			aibumList.add(0, photoAibum);
		}
		return aibumList;
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes albumList directly, which relies on the adapter showing the same
			// list in the same order.
			PhotoAibum album = albumList.get(position);
			if(from!=null&&from.equals("Certification_Front")){
				if(album.getBitmap()==R.drawable.icon_take_photo){
					if(android.os.Build.VERSION.SDK_INT > 23){
						//大于7.0使用此方法
						Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						Uri fileUri = FileProvider.getUriForFile(PhotoAlbumActivity.this,
								"com.elvitor.easylife.easylifefileprovider", new File(ImageCache.getInstance(PhotoAlbumActivity.this).getFrontPhotoPath()));
						takeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
						startActivityForResult(takeIntent, frontRequestCode);
					}else{
						//低于7.0使用此方法
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageCache.getInstance(PhotoAlbumActivity.this).getFrontPhotoPath())));// 指定图片保存路径
						startActivityForResult(intent, frontRequestCode);
					}
					// Returning here keeps the take-photo entry from also opening PhotoActivity.
					return;
				}
			}else if(from!=null&&from.equals("Certification_Verso")){
				// Same flow as the front branch, but it writes to the verso path and uses
				// versoRequestCode, so onActivityResult compresses the right file.
				if(album.getBitmap()==R.drawable.icon_take_photo){
					if(android.os.Build.VERSION.SDK_INT > 23){
						//大于7.0使用此方法
						Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						Uri fileUri = FileProvider.getUriForFile(PhotoAlbumActivity.this,
								"com.elvitor.easylife.easylifefileprovider", new File(ImageCache.getInstance(PhotoAlbumActivity.this).getVersoPhotoPath()));
						takeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
						startActivityForResult(takeIntent, versoRequestCode);
					}else{
						//低于7.0使用此方法
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageCache.getInstance(PhotoAlbumActivity.this).getVersoPhotoPath())));// 指定图片保存路径
						startActivityForResult(intent, versoRequestCode);
					}
					return;
				}
			}
			// Reached for any real album, and for the take-photo entry when from is not one of the
			// two exact certification values.
			Intent intent = new Intent(PhotoAlbumActivity.this,
					PhotoActivity.class);
			intent.putExtra("aibum", album);
			intent.putExtra("from", from);
			intent.putExtra("photoSelectNum", photoSelectNum);
			startActivityForResult(intent, REQUEST_PHOTO_ITEM);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_PHOTO_ITEM) {

			// Only a successful pick is forwarded; on cancel this screen stays open so the user
			// can choose another album.
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				PhotoAibum aibum = (PhotoAibum) bundle.getSerializable("aibum");
				Intent intent = new Intent();
				intent.putExtra("aibum", aibum);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}

		}else if(requestCode == frontRequestCode){
			//拍摄图片
			if(resultCode == 0){
				// Result code 0 is RESULT_CANCELED: nothing was captured, so the screen stays
				// open.
				return;
			}
			try {
				// Source and destination are the same path, so the captured file is overwritten by
				// its compressed version before the result goes back.
				BitmapUtils2.compressImage(this, ImageCache.getInstance(this).getFrontPhotoPath(), ImageCache.getInstance(this).getFrontPhotoPath(), 70);
				Bundle bundle = new Bundle();
				// The returned album carries no photo items, only the take-photo drawable id, so
				// the image itself lives at the ImageCache path, not in this object.
				PhotoAibum aibum = new PhotoAibum();
				aibum.setBitmap(R.drawable.icon_take_photo);
				Intent intent = new Intent();
				intent.putExtra("aibum", aibum);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} catch (IOException e) {
				// If compression throws, the trace is printed and the activity neither sets a
				// result nor finishes.
				e.printStackTrace();
			}
		}else if(requestCode == versoRequestCode){
			//拍摄图片
			if(resultCode == 0){
				return;
			}
			try {
				// Same handling as the front capture, applied to the verso path.
				BitmapUtils2.compressImage(this, ImageCache.getInstance(this).getVersoPhotoPath(), ImageCache.getInstance(this).getVersoPhotoPath(), 70);
				Bundle bundle = new Bundle();
				PhotoAibum aibum = new PhotoAibum();
				aibum.setBitmap(R.drawable.icon_take_photo);
				Intent intent = new Intent();
				intent.putExtra("aibum", aibum);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
