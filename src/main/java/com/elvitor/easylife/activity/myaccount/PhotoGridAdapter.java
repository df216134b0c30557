/*
 * Backs a photo grid for a single album. Each cell is a square PhotoGridItem sized from the
 * photo_adapter_item_width dimension. It shows the MediaStore micro thumbnail for the photo id at
 * that position. Its checked state mirrors the item's select flag.
 */
package com.elvitor.easylife.activity.myaccount;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.elvitor.easylife.R;
import com.elvitor.easylife.bean.myaccount.PhotoAibum;
import com.elvitor.easylife.bean.myaccount.PhotoGridItem;
import com.elvitor.easylife.bean.myaccount.PhotoItem;

public class PhotoGridAdapter extends BaseAdapter {

	private Context context;
	private PhotoAibum album;

	public PhotoGridAdapter(Context context, PhotoAibum album) {
		this.context = context;
		this.album = album;
	}

	@Override
	public int getCount() {
		return this.album.getBitList().size();
	}

	@Override
	public Object getItem(int i) {
		return this.album.getBitList().get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		PhotoGridItem photogriditem = null;
		// New cells get fixed square layout params, while reused cells keep theirs and are only
		// rebound.
		if (view == null) {
			photogriditem = new PhotoGridItem(context);
			photogriditem.setLayoutParams(new AbsListView.LayoutParams(
					context.getResources().getDimensionPixelSize(R.dimen.photo_adapter_item_width),
					context.getResources().getDimensionPixelSize(R.dimen.photo_adapter_item_width)));
		} else {
			photogriditem = (PhotoGridItem) view;
		}
		// The thumbnail is queried from the content resolver on every bind, including reused
		// cells.
		Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
				((PhotoItem) album.getBitList().get(i)).getPhotoID(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
		photogriditem.SetBitmap(bitmap);
		// The checked state is set on every bind, so a reused cell never keeps a previous
		// selection.
		boolean flag = ((PhotoItem) album.getBitList().get(i)).isSelect();
		photogriditem.setChecked(flag);
		return photogriditem;
	}

}
