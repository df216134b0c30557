/*
 * Image helpers built on BitmapFactory and Canvas. decodeBitmap samples down by a power of two
 * chosen by calculateInSampleSize, and decodeScaledBitmap and compressImage build on it.
 * compressImage also turns the image upright with readPictureDegree and rotateBitmap before
 * writing a JPEG. rotateBitmap and decodeScaledBitmap recycle their input when they return a
 * different bitmap, so callers must not use that input afterwards. The merge methods draw on
 * copies, combineBitmaps lays out group-avatar grids, and trimMatrix crops a ZXing BitMatrix to
 * its set bits.
 */
package com.elvitor.easylife.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理：解码缩放、旋转、压缩、合成，以及二维码矩阵去白边。
 */
public class BitmapUtils2 {

	/** 群头像九宫格的边长 (dp) */
	private static final float GROUP_AVATAR_SIZE_DP = 60f;
	/** 群头像九宫格的背景色 */
	private static final int GROUP_AVATAR_BG = 0xFFDDDEE0;

	/**
	 * Adding 0.5f rounds to the nearest pixel: 25 dp at density 1.5 gives 37.5 + 0.5 = 38.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 按目标尺寸取整倍缩小采样解码（宽高都不小于目标尺寸的最大 2 的幂次缩小）
	 */
	public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// For example, a 4000x3000 file with a 500x500 target gives halves 2000x1500; the sample
		// size grows 1 → 2 → 4 and stops at 4 because 1500/4 < 500, so the decode is 1000x750.
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 以指定的像素格式解码
	 */
	public static Bitmap decodeBitmap(String path, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 解码并等比缩放到不超过 maxWidth x maxHeight；文件不存在时抛 FileNotFoundException
	 */
	public static Bitmap decodeScaledBitmap(String path, int maxWidth, int maxHeight) throws FileNotFoundException {
		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		Bitmap bitmap = decodeBitmap(path, maxWidth, maxHeight);
		if (bitmap == null) {
			return null;
		}
		// The smaller ratio wins so both sides fit: 1000x750 into 500x500 gives min(0.5, 0.667) =
		// 0.5, which yields 500x375.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		// Images already within bounds are never scaled up.
		if (scale >= 1f) {
			return bitmap;
		}
		// Math.max(1, …) keeps a very thin side from rounding to 0, which bitmap creation rejects.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// createScaledBitmap may return the same object when the size is unchanged, and recycling
		// it then would destroy the result.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * 压缩图片：按屏幕尺寸采样解码、按 EXIF 方向转正后以 JPEG 质量 quality 写到 dstPath（可与 srcPath 相同）
	 */
	public static void compressImage(Context context, String srcPath, String dstPath, int quality) throws IOException {
		if (!new File(srcPath).exists()) {
			throw new FileNotFoundException(srcPath);
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The screen size is the target, so sampling stops before either side would drop below the
		// screen size.
		Bitmap bitmap = decodeBitmap(srcPath, dm.widthPixels, dm.heightPixels);
		if (bitmap == null) {
			throw new IOException("无法解码图片: " + srcPath);
		}
		// BitmapFactory ignores EXIF orientation, so the turn is applied here; the source EXIF is
		// also read before dstFile is opened, which matters when dstPath equals srcPath because
		// opening the stream truncates it.
		bitmap = rotateBitmap(readPictureDegree(srcPath), bitmap);
		File dstFile = new File(dstPath);
		File parent = dstFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(dstFile);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.flush();
		} finally {
			// Closing and recycling happen even if compress throws.
			fos.close();
			bitmap.recycle();
		}
	}

	/**
	 * 读取图片 EXIF 中的旋转角度：0、90、180 或 270
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing tag reads as normal; mirrored or transposed orientations also fall to the
			// default and give 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 顺时针旋转 degree 度；角度为 0 时返回原图
	 */
	public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
		if (degree == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// For 90 or 270 degrees the new bitmap has its width and height swapped.
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	/**
	 * 把 front 画在 background 的 (left, top) 处，返回新的图片，两张原图不变
	 */
	public static Bitmap mergeBitmap(Bitmap front, Bitmap background, float left, float top, Paint paint) {
		// Copying to a mutable ARGB_8888 bitmap is needed because a Canvas can only draw into a
		// mutable bitmap.
		Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(front, left, top, paint);
		return result;
	}

	/**
	 * 把文字画在 bitmap 的 (x, y) 处（y 为文字基线），返回新的图片，原图不变
	 */
	public static Bitmap mergeText(String text, Bitmap bitmap, float x, float y, Paint paint) {
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		canvas.drawText(text, x, y, paint);
		return result;
	}

	public static Bitmap drawTextOnBitmap(String text, Bitmap bitmap, int x, int y, Paint paint) {
		return mergeText(text, bitmap, x, y, paint);
	}

	/**
	 * 群头像：把最多 9 张头像拼成方形九宫格（1 张占满，2-4 张两列，5-9 张三列），
	 * 不满一行的余数放在第一行并居中，整体上下居中。
	 */
	public static Bitmap combineBitmaps(Bitmap[] bitmaps, Context context) {
		int size = dip2px(context, GROUP_AVATAR_SIZE_DP);
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(GROUP_AVATAR_BG);
		// Bitmaps beyond the ninth are ignored.
		int count = Math.min(bitmaps.length, 9);
		if (count == 0) {
			return result;
		}
		int columns = count == 1 ? 1 : (count <= 4 ? 2 : 3);
		int rows = (count + columns - 1) / columns;
		// For example, with a 165 px size and 5 images: columns 3, rows 2, gap 165/30 = 5, cell
		// (165-20)/3 = 48, top (165-96-5)/2 = 32; the first row holds 2 images starting at left
		// 32, and the second holds 3 starting at 5.
		int gap = count == 1 ? 0 : Math.max(1, size / 30);
		int cell = (size - gap * (columns + 1)) / columns;
		int top = (size - rows * cell - (rows - 1) * gap) / 2;
		int firstRowCount = count % columns == 0 ? columns : count % columns;
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		int index = 0;
		for (int row = 0; row < rows; row++) {
			int inRow = row == 0 ? firstRowCount : columns;
			int left = (size - inRow * cell - (inRow - 1) * gap) / 2;
			for (int col = 0; col < inRow; col++, index++) {
				Bitmap bitmap = bitmaps[index];
				// A null or recycled entry leaves the background showing but still takes its slot.
				if (bitmap == null || bitmap.isRecycled()) {
					continue;
				}
				int x = left + col * (cell + gap);
				int y = top + row * (cell + gap);
				canvas.drawBitmap(bitmap, null, new Rect(x, y, x + cell, y + cell), paint);
			}
		}
		return result;
	}

	/**
	 * 去掉二维码/条码矩阵四周的空白，只保留包含全部黑点的最小矩形；全白时原样返回
	 */
	public static BitMatrix trimMatrix(BitMatrix matrix) {
		// ZXing returns {left, top, width, height} of the set bits, or null when no bit is set.
		int[] rect = matrix.getEnclosingRectangle();
		if (rect == null) {
			return matrix;
		}
		int left = rect[0];
		int top = rect[1];
		int width = rect[2];
		int height = rect[3];
		BitMatrix trimmed = new BitMatrix(width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(left + x, top + y)) {
					trimmed.set(x, y);
				}
			}
		}
		return trimmed;
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A non-positive target disables sampling.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		int halfWidth = options.outWidth / 2;
		int halfHeight = options.outHeight / 2;
		// Comparing halves guarantees that the chosen sample size still leaves both sides at or
		// above the requested size.
		while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
