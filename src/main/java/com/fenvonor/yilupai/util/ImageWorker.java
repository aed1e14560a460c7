/*
 * Base class for loading images into ImageViews in the background. loadImage first checks the
 * memory cache on the calling thread. Otherwise it starts a BitmapWorkerTask and puts into the
 * view an AsyncDrawable that shows the loading bitmap and weakly holds that task; this is how a
 * view is tied to its current load. The task reads the disk cache, then calls the subclass's
 * processBitmap, stores the result in both cache layers, and sets it only if the view still points
 * back to this task. mExitTasksEarly, set by screens on pause, makes running tasks skip both the
 * work and the display.
 */
package com.fenvonor.yilupai.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads images into ImageViews off the main thread, through an optional ImageCache. While a load
 * runs the view shows the loading image; a view that is reused for another image meanwhile never
 * gets the old one.
 */
public abstract class ImageWorker {
	private static final int FADE_IN_TIME = 200;

	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = true;
	private boolean mExitTasksEarly = false;

	protected Context mContext;
	protected ImageWorkerAdapter mImageWorkerAdapter;

	protected ImageWorker(Context context) {
		mContext = context;
	}

	/** Loads the adapter's item num into imageView. */
	public void loadImage(int num, ImageView imageView) {
		// Without an adapter set, loading by number does nothing.
		if (mImageWorkerAdapter != null) {
			loadImage(mImageWorkerAdapter.getItem(num), imageView);
		}
	}

	/** Loads the image that data (a URL) names into imageView. */
	public void loadImage(Object data, ImageView imageView) {
		Bitmap bitmap = null;
		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
		}
		if (bitmap != null) {
			// Whatever load still runs for this view is for an image it no longer shows.
			cancelPotentialWork(null, imageView);
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
			// mLoadingBitmap is null until setLoadingImage is called. The view then shows an empty
			// drawable that still holds the task reference.
			imageView.setImageDrawable(new AsyncDrawable(mContext.getResources(), mLoadingBitmap,
					task));
			// The thread-pool executor runs the loads of many grid cells in parallel, rather than
			// one after another as plain execute does.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void setImageCache(ImageCache cacheCallback) {
		mImageCache = cacheCallback;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/** While true, running loads stop early and show nothing, e.g. while the screen is paused. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void setAdapter(ImageWorkerAdapter adapter) {
		mImageWorkerAdapter = adapter;
	}

	public ImageWorkerAdapter getAdapter() {
		return mImageWorkerAdapter;
	}

	/** The image for data, decoded in the background; null when it can't be had. */
	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Cancels the load running for imageView unless it is for the same data. False when that
	 * load is already running.
	 */
	private static boolean cancelPotentialWork(Object data, ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			// Equal data, such as the same URL string, keeps a recycled view's running load
			// instead of restarting it. The null data passed after a memory-cache hit always
			// cancels.
			if (data != null && data.equals(task.data)) {
				return false;
			}
			// cancel(true) may interrupt the background thread, and AsyncTask does not call
			// onPostExecute for a cancelled task.
			task.cancel(true);
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).taskReference.get();
			}
		}
		return null;
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final Object data;
		private final WeakReference<ImageView> imageViewReference;

		BitmapWorkerTask(Object data, ImageView imageView) {
			this.data = data;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			String key = String.valueOf(data);
			Bitmap bitmap = null;
			// Each step rechecks cancellation and the early-exit flag, so a cancelled or paused
			// load skips the slow disk read and decode.
			if (mImageCache != null && !isCancelled() && !mExitTasksEarly) {
				bitmap = mImageCache.getBitmapFromDiskCache(key);
			}
			// getAttachedImageView is also null when the view was collected or given a newer task,
			// so no download or decode runs for an image that won't be shown.
			if (bitmap == null && !isCancelled() && getAttachedImageView() != null
					&& !mExitTasksEarly) {
				bitmap = processBitmap(data);
			}
			// A bitmap obtained before cancellation is still cached, so a later request for the
			// same key finds it.
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToCache(key, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null && !mExitTasksEarly) {
				setImageBitmap(imageView, bitmap);
			}
		}

		/** The view, while it still waits for this task. */
		private ImageView getAttachedImageView() {
			ImageView imageView = imageViewReference.get();
			// This is an identity check against the view's current AsyncDrawable. Once the view
			// shows any other drawable, such as the final bitmap or a memory-cache hit, the result
			// is null.
			return this == getBitmapWorkerTask(imageView) ? imageView : null;
		}
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		Resources res = mContext.getResources();
		if (mFadeInBitmap) {
			// The image fades in from transparent over FADE_IN_TIME milliseconds rather than from
			// the loading image.
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(res, bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/** The loading image, remembering the task that loads the real one. */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * The reference is weak, so a finished or dropped task can be collected while this
		 * drawable is still shown.
		 */
		private final WeakReference<BitmapWorkerTask> taskReference;

		AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			taskReference = new WeakReference<BitmapWorkerTask>(task);
		}
	}

	/** The images a worker shows by number. */
	public static abstract class ImageWorkerAdapter {
		public abstract Object getItem(int num);

		public abstract int getSize();
	}
}
