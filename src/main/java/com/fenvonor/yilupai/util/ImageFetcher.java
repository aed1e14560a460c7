/*
 * Treats data as a URL. processBitmap downloads the URL into the 10 MB "http" DiskLruCache folder,
 * and the resizer then decodes that file, sampled to the requested size. downloadBitmap is static
 * and reopens the cache on each call, so a URL's file can be fetched without a worker. It does
 * network I/O, so it must run off the main thread, as the worker's background task does.
 */
package com.fenvonor.yilupai.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** An ImageResizer whose data are URLs: each is downloaded into the "http" disk cache first. */
public class ImageFetcher extends ImageResizer {
	private static final String TAG = "ImageFetcher";
	private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024;
	public static final String HTTP_CACHE_DIR = "http";

	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
	}

	/** Keeps images at their full size. */
	public ImageFetcher(Context context) {
		// Integer.MAX_VALUE as the required size makes the sampling loop stop at once, so the
		// sample size is always 1.
		this(context, Integer.MAX_VALUE);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		File file = downloadBitmap(mContext, String.valueOf(data));
		return file == null ? null : super.processBitmap(file.getAbsolutePath());
	}

	/** The cached file of urlString, downloaded first if needed; null when that fails. */
	public static File downloadBitmap(Context context, String urlString) {
		DiskLruCache cache = DiskLruCache.openCache(
				DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR), HTTP_CACHE_SIZE);
		if (cache == null) {
			return null;
		}
		// A file that is already cached is returned without any network access, so the URL is not
		// fetched again while its file remains.
		if (cache.containsKey(urlString)) {
			return cache.createFilePath(urlString);
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urlString).openConnection();
			// Any code other than 200 returns null without writing to the cache; the finally block
			// still disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return cache.put(urlString, in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "download " + urlString, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
