/*
 * Resolves and maintains file locations under one easylife folder in the app cache directory,
 * creating each subfolder on demand through dir. Name-based lookups in the cache subfolder create
 * an empty placeholder when nothing is there, which is why the existence checks compare length
 * with zero. Writers save bitmaps or raw avatar bytes. flushDiskCache trims the cache subfolder by
 * age once it passes the size limit, clearDiskCache empties it, and clearMemoryCache hands off to
 * ImageLoaderProvider.
 */
package com.elvitor.easylife.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.elvitor.easylife.util.network.ImageLoaderProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 图片、语音等文件的本地缓存，全部放在应用的缓存目录 (context.getCacheDir()) 下的 easylife 文件夹：
 * <pre>
 * easylife/                 getCacheDir、getCacheDirPath（安装包下载也放这里）
 * easylife/splash.jpg       getCachePath：启动页图片
 * easylife/cache/           getThumbnailDir、getGroupAvatarDir、getSavePath：
 *                           聊天图片、语音、群头像等按文件名存取的缓存
 * easylife/image/           getNativeImageDir：用户保存的原图（getImageFile、hasImageFile）
 * easylife/audio/           getAudioDir：录音
 * easylife/photo/           拍照的临时文件和身份证正反面照片
 * </pre>
 * 名字不同但作用相同的方法（别名）都调用同一个实现：
 * getFile = getCacheFile = getCachedFile = getCachedImageFile = getDownloadedImageFile = createGroupAvatarFile，
 * 返回 cache 目录下的文件，不存在时先建一个空文件（调用方以长度为 0 视为没有缓存）；
 * exists = hasCacheFile = hasCachedImage = hasDownloadedImage：文件存在且不为空；
 * getCachedImagePath = getDownloadedImagePath；
 * getTakePhotoTmpPath = getCameraImagePath = getCaptureFilePath；
 * getIdCardFrontPath = getFrontPhotoPath；getIdCardBackPath = getVersoPhotoPath。
 */
public class ImageCache {

	/** cache 目录的上限，超过时 flushDiskCache 从最久未修改的文件删起 */
	private static final long MAX_DISK_CACHE_SIZE = 50L * 1024 * 1024;

	/**
	 * Created once by getInstance; later calls ignore their context argument, so the first caller
	 * fixes the root folder.
	 */
	private static ImageCache instance;

	private final File rootDir;

	private ImageCache(Context context) {
		// Only the resolved File is kept, so the Context passed in is not retained by this
		// singleton.
		rootDir = new File(context.getCacheDir(), "easylife");
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCache(context);
		}
		return instance;
	}

	/* ---------------- 目录和固定路径 ---------------- */

	private File dir(String name) {
		// A null name selects the root itself, and any other name selects a direct child. The
		// folder is recreated on every call if it is missing, so returned paths stay usable even
		// after the system clears the cache directory.
		File dir = name == null ? rootDir : new File(rootDir, name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	private static String withSeparator(File dir) {
		// Adds a trailing separator so callers can append a file name directly to the returned
		// directory string.
		return dir.getAbsolutePath() + File.separator;
	}

	public String getCacheDir() {
		return withSeparator(dir(null));
	}

	public String getCacheDirPath() {
		return getCacheDir();
	}

	public String getCachePath() {
		// Returns only the path; the splash file itself is not created here.
		return new File(dir(null), "splash.jpg").getAbsolutePath();
	}

	public String getThumbnailDir() {
		return withSeparator(dir("cache"));
	}

	public String getGroupAvatarDir() {
		return getThumbnailDir();
	}

	public String getSavePath() {
		return getThumbnailDir();
	}

	public String getNativeImageDir() {
		return withSeparator(dir("image"));
	}

	public String getAudioDir() {
		return withSeparator(dir("audio"));
	}

	public String getTakePhotoTmpPath() {
		// Fixed name, so every call returns the same path inside the photo folder.
		return new File(dir("photo"), "take_photo_tmp.jpg").getAbsolutePath();
	}

	public String getCameraImagePath() {
		return getTakePhotoTmpPath();
	}

	public String getCaptureFilePath() {
		return getTakePhotoTmpPath();
	}

	public String getIdCardFrontPath() {
		return new File(dir("photo"), "idcard_front.jpg").getAbsolutePath();
	}

	public String getFrontPhotoPath() {
		return getIdCardFrontPath();
	}

	public String getIdCardBackPath() {
		return new File(dir("photo"), "idcard_back.jpg").getAbsolutePath();
	}

	public String getVersoPhotoPath() {
		return getIdCardBackPath();
	}

	/* ---------------- 按文件名存取的缓存 (cache 目录) ---------------- */

	public File getFile(String name) {
		// The cache folder is ensured by dir first, so createNewFile can succeed.
		File file = new File(dir("cache"), name);
		if (!file.exists()) {
			try {
				// If creation fails, the error is only printed and a File that may not exist is
				// still returned.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	public File getCacheFile(String name) {
		return getFile(name);
	}

	public File getCachedFile(String name) {
		return getFile(name);
	}

	public File getCachedImageFile(String name) {
		return getFile(name);
	}

	public File getDownloadedImageFile(String name) {
		return getFile(name);
	}

	public File createGroupAvatarFile(String name) {
		return getFile(name);
	}

	public String getCachedImagePath(String name) {
		return getFile(name).getAbsolutePath();
	}

	public String getDownloadedImagePath(String name) {
		return getCachedImagePath(name);
	}

	public boolean exists(String name) {
		// Deliberately builds the File itself instead of calling getFile, so checking never
		// creates an empty placeholder.
		File file = new File(dir("cache"), name);
		return file.exists() && file.length() > 0;
	}

	public boolean hasCacheFile(String name) {
		return exists(name);
	}

	public boolean hasCachedImage(String name) {
		return exists(name);
	}

	public boolean hasDownloadedImage(String name) {
		return exists(name);
	}

	/* ---------------- 保存的原图 (image 目录) ---------------- */

	public File getImageFile(String name) {
		// Unlike getFile, no empty file is created here; only the image folder is ensured.
		return new File(dir("image"), name);
	}

	public boolean hasImageFile(String name) {
		File file = getImageFile(name);
		return file.exists() && file.length() > 0;
	}

	/* ---------------- 写入和清理 ---------------- */

	/**
	 * 把图片写到 file：文件名以 .png 结尾时存 PNG，否则存 JPEG（质量 100）
	 */
	public void saveBitmap(File file, Bitmap bitmap) {
		if (file == null || bitmap == null) {
			return;
		}
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// The match ignores case, so "A.PNG" is saved as PNG; every other name, such as ".webp",
		// becomes JPEG.
		Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// Quality 100 matters only for JPEG; PNG is lossless and ignores the value.
			bitmap.compress(format, 100, fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 把下载的头像数据存为 cache 目录下的 userId.jpg
	 */
	public void saveAvatar(byte[] bytes, String userId) {
		// userId is not checked, so a null id produces the file name "null.jpg".
		if (bytes == null) {
			return;
		}
		FileOutputStream fos = null;
		try {
			// getFile first creates an empty file and the stream then truncates and rewrites it,
			// so a failed write can leave a zero-length file that exists() reports as absent.
			fos = new FileOutputStream(getFile(userId + ".jpg"));
			fos.write(bytes);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 整理 cache 目录：总大小超过上限时，从最久未修改的文件删起，直到不超过上限
	 */
	public void flushDiskCache() {
		File[] files = dir("cache").listFiles();
		if (files == null) {
			return;
		}
		// The total sums top-level entries only; File.length of a subfolder does not count its
		// contents.
		long total = 0;
		for (File file : files) {
			total += file.length();
		}
		if (total <= MAX_DISK_CACHE_SIZE) {
			return;
		}
		// Sorts oldest modification time first. The explicit sign test avoids casting the long
		// difference to int, which could flip the sign for gaps longer than about 24.8 days in
		// milliseconds.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				long diff = f1.lastModified() - f2.lastModified();
				return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
			}
		});
		for (File file : files) {
			// Example with the 50 MB limit: a 60 MB total whose oldest files are 8, 5 and 4 MB
			// loses the first two (60 to 52 to 47) and stops at 47 MB.
			if (total <= MAX_DISK_CACHE_SIZE) {
				break;
			}
			// The length is read before deleting because a deleted file reports 0; the total drops
			// only when the delete succeeds, so a locked file is skipped rather than miscounted.
			long length = file.length();
			if (file.isFile() && file.delete()) {
				total -= length;
			}
		}
	}

	/**
	 * 删除 cache 目录下的全部缓存文件（聊天图片、语音、群头像）
	 */
	public void clearDiskCache() {
		File[] files = dir("cache").listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Subfolders are skipped and not recursed into.
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	/**
	 * 丢弃内存中的网络图片缓存（Volley ImageLoader 的 LruCache），下次取 ImageLoader 时重新建立
	 */
	public void clearMemoryCache() {
		ImageLoaderProvider.release();
	}
}
