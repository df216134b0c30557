/*
 * Feeds a list of photo albums to an adapter view, one row per album, each showing a micro
 * thumbnail and a "name ( count )" label. getView reuses rows through a ViewHolder kept in the
 * row's tag. An album whose getBitmap value equals the take-photo drawable id is drawn as that
 * icon with an empty label. Any other album's value is used as a MediaStore image id for its
 * thumbnail.
 */
package com.elvitor.easylife.activity.myaccount;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.bean.myaccount.PhotoAibum;

import java.util.List;

public class PhotoAlbumAdapter extends BaseAdapter {

	private List<PhotoAibum> albums;
	private Context context;
	/**
	 * Holds only the holder of the row most recently bound, and it is reassigned on every getView
	 * call.
	 */
	private ViewHolder holder;

	public PhotoAlbumAdapter(List<PhotoAibum> albums, Context context) {
        this.albums = albums;
        this.context = context;
	}

	@Override
	public int getCount() {
		return this.albums.size();
	}

	@Override
	public Object getItem(int i) {
		return this.albums.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		if (view == null) {
			view = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.photoalbum_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.photoalbum_item_image);
			holder.name = (TextView) view.findViewById(R.id.photoalbum_item_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		try {
			PhotoAibum photoAibum = albums.get(i);
			// Each branch clears what the other sets (background versus image bitmap), so a reused
			// row never shows a stale picture or icon.
			if(photoAibum.getBitmap() == R.drawable.icon_take_photo) {
				holder.image.setBackgroundResource(R.drawable.icon_take_photo);
				holder.image.setImageDrawable(null);
				holder.name.setText("");
			} else {
				Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
						this.context.getContentResolver(),
						photoAibum.getBitmap(),
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
				holder.image.setImageBitmap(bitmap);
				holder.image.setBackgroundDrawable(null);
				holder.name.setText(this.albums.get(i).getName() + " ( " + this.albums.get(i).getCount() + " )");
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return view;
	}

	static class ViewHolder {
		ImageView image;
		TextView name;
	}

}
