/*
 * Decodes image files in two passes: first only the bounds, then the pixels with a power-of-two
 * sample size from calculateInSampleSize. A large file is therefore never decoded at full size
 * when a smaller one will do. The width and height targets are always the same square size set
 * through setImageSize.
 */
package com.fenvonor.yilupai.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** An ImageWorker that decodes image files sampled down to about the image size. */
public class ImageResizer extends ImageWorker {
	protected int mImageWidth;
	protected int mImageHeight;

	public ImageResizer(Context context, int imageSize) {
		super(context);
		setImageSize(imageSize);
	}

	public void setImageSize(int size) {
		mImageWidth = size;
		mImageHeight = size;
	}

	/** Decodes the image file whose path is data. */
	@Override
	protected Bitmap processBitmap(Object data) {
		return decodeSampledBitmapFromFile(String.valueOf(data), mImageWidth, mImageHeight);
	}

	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth,
			int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/** The largest power of two that keeps both sides at least as large as asked. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		int inSampleSize = 1;
		// Example: a 2000x1500 file with a 400x400 target. At sample 2 the sides are 1000 and 750,
		// which pass; at 4 they are 500 and 375, and 375 fails. The sample size is therefore 2,
		// and the decoded bitmap is 1000x750.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
