/* Stand-in for the photo-editor SDK's decoder: BitmapFactory through the ContentResolver. */
package com.aviary.android.feather.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class DecodeUtils {

	/** The image at uri, sampled down by powers of two to fit maxW x maxH; null on failure. */
	public static Bitmap decode(Context context, Uri uri, int maxW, int maxH,
			ImageLoader.ImageSizes sizes) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(context, uri, options);
			options.inSampleSize = 1;
			while (options.outWidth / options.inSampleSize > maxW
					|| options.outHeight / options.inSampleSize > maxH) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return decode(context, uri, options);
		} catch (IOException e) {
			return null;
		}
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options)
			throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
