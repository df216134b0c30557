// Stands in for the phone's media store (content://media): the photos on the device, kept as rows of an
// SQLite table with the MediaStore columns the app reads, and answered as MediaStore answers a query.
package standin;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Gallery extends ContentProvider {

	/** The provider of the running test's phone, and that phone's application. */
	private static Gallery instance;
	private static Application application;
	private SQLiteDatabase db;

	/** Takes a photo into the phone's camera album: a JPEG file and its media store row; returns the file. */
	public static File add(Bitmap photo) throws Exception {
		if (application != RuntimeEnvironment.getApplication()) {
			application = RuntimeEnvironment.getApplication();
			instance = Robolectric.setupContentProvider(Gallery.class, "media");
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		File file = new File(dir, "IMG_" + System.nanoTime() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues row = new ContentValues();
		row.put("_data", file.getPath());
		row.put("_display_name", file.getName());
		row.put("mime_type", "image/jpeg");
		row.put("date_modified", file.lastModified() / 1000);
		row.put("bucket_id", dir.getPath().hashCode());
		row.put("bucket_display_name", dir.getName());
		instance.db.insert("images", null, row);
		return file;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table images (_id integer primary key, _data text, _display_name text, mime_type text,"
				+ " date_modified integer, bucket_id integer, bucket_display_name text, latitude real, longitude real)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Ignores the Uri: every query reads the one images table, while the platform's media
		// store answers by the Uri's table.
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Adds no row and gives null, unlike the platform's media store, which returns the new
		// row's Uri.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
