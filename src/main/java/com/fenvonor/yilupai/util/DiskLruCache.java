/*
 * Stores one file per key in a folder and keeps the folder under a byte limit. Each file is named
 * by a prefix plus the URI-encoded key. After every successful write, trim deletes the
 * oldest-modified files, and reads touch a file's modified time, so that time serves as last use.
 * Writes go through a temp file in the same folder and a rename. Bitmaps are stored as JPEG at
 * quality 70, so a stored bitmap comes back re-encoded and without transparency.
 */
package com.fenvonor.yilupai.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A folder of files, one per key, kept under a size: the least recently used files go first.
 */
public class DiskLruCache {
	private static final String TAG = "DiskLruCache";
	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private final File mCacheDir;
	private final long mMaxCacheByteSize;

	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		mMaxCacheByteSize = maxByteSize;
	}

	/** The cache in that folder, created if needed, or null when the folder can't be written. */
	public static DiskLruCache openCache(File cacheDir, long maxByteSize) {
		// The result of mkdirs is not checked here; the test below decides, so an already existing
		// writable folder passes too.
		cacheDir.mkdirs();
		if (cacheDir.isDirectory() && cacheDir.canWrite()) {
			return new DiskLruCache(cacheDir, maxByteSize);
		}
		return null;
	}

	/** The folder uniqueName under the app's cache dir. */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(context.getCacheDir(), uniqueName);
	}

	/** Empties the cache folder uniqueName under the app's cache dir. */
	public static void clearCache(Context context, String uniqueName) {
		clearCache(getDiskCacheDir(context, uniqueName));
	}

	public void clearCache() {
		clearCache(mCacheDir);
	}

	private static void clearCache(File cacheDir) {
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	public File createFilePath(String key) {
		// Uri.encode escapes slashes and other reserved characters, so a URL key becomes one flat
		// file name inside the folder.
		return new File(mCacheDir, CACHE_FILENAME_PREFIX + Uri.encode(key));
	}

	public boolean containsKey(String key) {
		return createFilePath(key).exists();
	}

	public Bitmap get(String key) {
		File file = createFilePath(key);
		if (!file.exists()) {
			return null;
		}
		// Touching the time on each read marks the file as recently used for trim's ordering.
		file.setLastModified(System.currentTimeMillis());
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public void put(String key, Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
		put(key, new ByteArrayInputStream(out.toByteArray()));
	}

	/**
	 * Stores the stream's bytes under key, through a file of its own so that a reader never sees
	 * a half-written one; the file, or null when it can't be written.
	 */
	public File put(String key, InputStream in) {
		File file = createFilePath(key);
		File temp = null;
		try {
			// The temp file lives in the same folder, so renameTo stays within one file system.
			// Its "tmp_" prefix keeps containsKey from ever matching it, though trim still counts
			// it.
			temp = File.createTempFile("tmp_", null, mCacheDir);
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "put " + key, e);
			if (temp != null) {
				temp.delete();
			}
			return null;
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			// When the rename fails, a file already present for the key is still returned as the
			// result.
			return file.exists() ? file : null;
		}
		trim();
		return file;
	}

	/** Deletes the least recently used files until the folder fits its size. */
	private void trim() {
		File[] files = mCacheDir.listFiles();
		if (files == null) {
			return;
		}
		long size = 0;
		for (File file : files) {
			size += file.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Files are deleted oldest first until the total fits. Example: a 10 MB limit with files
		// of 4, 4 and 5 MB from oldest to newest totals 13; deleting the oldest leaves 9 and the
		// loop stops.
		for (int i = 0; i < files.length && size > mMaxCacheByteSize; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}
}
