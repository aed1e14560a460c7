/*
 * Pairs an in-memory LruCache of bitmaps, sized in bytes, with a DiskLruCache folder under the
 * app's cache dir. addBitmapToCache fills both layers, but the two reads are separate, so callers
 * can check memory on the main thread and disk in the background. findOrCreateCache keeps one
 * instance per name in a static map, tied to the application context. When the folder can't be
 * opened, the disk layer is null and only memory is used.
 */
package com.fenvonor.yilupai.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

import java.util.HashMap;

/** A memory cache of bitmaps in front of a disk cache folder under the app's cache dir. */
public class ImageCache {
	/**
	 * The map is static, so caches outlive any single activity and are shared by all screens that
	 * ask for the same name.
	 */
	private static final HashMap<String, ImageCache> CACHES = new HashMap<String, ImageCache>();

	private final Context mContext;
	private final DiskLruCache mDiskCache;
	private final LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(Context context, ImageCacheParams cacheParams) {
		mContext = context;
		mDiskCache = DiskLruCache.openCache(
				DiskLruCache.getDiskCacheDir(context, cacheParams.uniqueName),
				cacheParams.diskCacheSize);
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counting bytes makes memCacheSize a byte limit; for example, a 500x500 ARGB_8888
				// bitmap counts 1,000,000.
				return bitmap.getByteCount();
			}
		};
	}

	public ImageCache(Context context, String uniqueName) {
		this(context, new ImageCacheParams(uniqueName));
	}

	/** The application's one cache of that name, created on first use. */
	public static ImageCache findOrCreateCache(FragmentActivity activity,
			ImageCacheParams cacheParams) {
		Context app = activity.getApplicationContext();
		ImageCache cache = CACHES.get(cacheParams.uniqueName);
		// An instance is rebuilt only when the stored one has a different application context.
		// Otherwise the params of a later call with an existing name are ignored.
		if (cache == null || cache.mContext != app) {
			cache = new ImageCache(app, cacheParams);
			CACHES.put(cacheParams.uniqueName, cache);
		}
		return cache;
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
		// containsKey skips the JPEG re-encode and write when a file for the key already exists.
		if (mDiskCache != null && !mDiskCache.containsKey(key)) {
			mDiskCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		return mDiskCache == null ? null : mDiskCache.get(key);
	}

	public void clearCaches() {
		mMemoryCache.evictAll();
		if (mDiskCache != null) {
			mDiskCache.clearCache();
		}
	}

	public static class ImageCacheParams {
		public String uniqueName;
		public int memCacheSize = 1024 * 1024 * 5;
		public long diskCacheSize = 1024 * 1024 * 10;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}
}
