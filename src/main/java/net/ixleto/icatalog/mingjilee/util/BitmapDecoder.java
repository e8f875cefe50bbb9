/*
 * Decodes an image file into a bitmap scaled down to roughly a requested size. decodeSampleFromSd
 * first decodes bounds only and passes the filled-in dimensions to calculateInSampleSize. It then
 * decodes the pixels with that sample size.
 */
package net.ixleto.icatalog.mingjilee.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.reflect.Field;

public class BitmapDecoder {
	private static final String logTag = BitmapDecoder.class.getSimpleName();

	/**
	 * Starts at 2 when reqWidth is under 640, else at 1. When the image exceeds either requested
	 * dimension, this is replaced by the smaller of the rounded height and width ratios. E.g. a
	 * 1600x1200 image requested at 800x400 gives widthRatio 2 and heightRatio 3, so the result is
	 * 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			float reqWidth, float reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		Logger.logDebug(logTag, "outHeight=" + height);
		Logger.logDebug(logTag, "outWidth=" + width);

		if (reqWidth < 640) {
			inSampleSize = 2;
		}

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height
					/ reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);
			// Choose the smallest ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

		}
		Logger.logDebug(logTag, "inSampleSize=" + inSampleSize);

		return inSampleSize;
	}

	public static Bitmap decodeSampleFromSd(String path, float reqWidth,
			float reqHeight) {
		Logger.logDebug(logTag, "decodeSampleFromSD start");
		Logger.logDebug(logTag, "path=" + path);
		Logger.logDebug(logTag, "sdwidth=" + reqWidth);
		Logger.logDebug(logTag, "sdheight=" + reqHeight);

		final BitmapFactory.Options options = new BitmapFactory.Options();

		// Sets inNativeAlloc by reflection only when the field exists on this platform. A missing
		// or inaccessible field is only printed, and decoding goes on without it.
		Field nativeAllocField;
		try {
			nativeAllocField = BitmapFactory.Options.class
					.getField("inNativeAlloc");
			nativeAllocField.setBoolean(options, true);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		// This pass fills only outWidth and outHeight, without allocating pixels;
		// calculateInSampleSize needs them before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inDither = false;
		options.inPurgeable = true;
		options.inTempStorage = new byte[12 * 1024];
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Must be cleared, or the second decode would again return no bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);

	}

}
