/*
 * Shows remote images in ImageViews. loadImage serves memory hits at once and otherwise queues a
 * LoadTask on a two-thread pool shared by all fetchers. The task tries the disk cache, then
 * Utility.bitmapForURL, stores the result and posts it to the main thread. mWaitingViews records
 * the URL each view currently wants, so a result for a view that has since been given another URL
 * is dropped. setPauseWork and setExitTasksEarly steer queued tasks through mPauseWorkLock, and
 * loads use a cache only after addImageCache.
 */
package com.zalnevio.cache;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.zalnevio.jokeroo.Utility;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from URLs into ImageViews in the background, sampled down to
 * the given size, through an ImageCache.
 */
public class ImageFetcher {
	private static final String TAG = "ImageFetcher";

	// Background loads share a small pool of threads
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, TAG);
					// Daemon threads do not keep the process alive.
					thread.setDaemon(true);
					return thread;
				}
			});

	private Context mContext;
	private int mImageSize;
	private Bitmap mLoadingBitmap;
	private ImageCache mImageCache;
	/**
	 * Volatile because LoadTask reads it outside the lock, on both pool and main threads.
	 */
	private volatile boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();
	/**
	 * Posts results to the main thread, the only one allowed to touch views.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	// The URL each view waits for; a load only lands on a view still waiting for it
	private final Map<ImageView, String> mWaitingViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * @param context
	 * @param imageSize the size images are sampled down to, in pixels
	 */
	public ImageFetcher(Context context, int imageSize) {
		mContext = context;
		mImageSize = imageSize;
	}

	/**
	 * Sets the image shown while a load is running.
	 */
	public void setLoadingImage(int resId) {
		// Decoded once here and shared by every view while it loads. It stays null until this is
		// called.
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	/**
	 * Uses the cache kept in the fragment manager and opens its disk cache.
	 */
	public void addImageCache(FragmentManager fragmentManager,
			ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
		final ImageCache imageCache = mImageCache;
		// The disk index is read on the pool, so the UI thread does no file work. Disk calls block
		// until the read ends.
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				imageCache.initDiskCache();
			}
		});
	}

	/**
	 * Shows the image of the URL in the view: at once from the memory cache,
	 * otherwise the loading image until the background load ends.
	 */
	public void loadImage(String url, ImageView imageView) {
		if (url == null) {
			return;
		}
		Bitmap bitmap = null;
		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromMemCache(url);
		}
		if (bitmap != null) {
			// Dropping the entry makes any running load of an older URL for this view discard its
			// result.
			mWaitingViews.remove(imageView);
			imageView.setImageBitmap(bitmap);
		} else if (!url.equals(mWaitingViews.get(imageView))) {
			// A view already waiting for this URL keeps its running load
			mWaitingViews.put(imageView, url);
			imageView.setImageBitmap(mLoadingBitmap);
			sExecutor.execute(new LoadTask(url, imageView));
		}
	}

	/**
	 * Holds background loads while true, e.g. during a fling.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				// Paused tasks are woken only when work resumes. Pausing again needs no wake-up.
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Drops pending loads while true, e.g. while the screen is paused.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		synchronized (mPauseWorkLock) {
			mExitTasksEarly = exitTasksEarly;
			// Also wakes paused tasks, so they see the flag and finish without loading.
			mPauseWorkLock.notifyAll();
		}
	}

	public void flushCache() {
		final ImageCache imageCache = mImageCache;
		if (imageCache != null) {
			sExecutor.execute(new Runnable() {
				@Override
				public void run() {
					imageCache.flush();
				}
			});
		}
	}

	public void closeCache() {
		final ImageCache imageCache = mImageCache;
		if (imageCache != null) {
			sExecutor.execute(new Runnable() {
				@Override
				public void run() {
					imageCache.close();
				}
			});
		}
	}

	/**
	 * The view is held weakly, so a queued task does not keep a discarded view alive.
	 */
	private class LoadTask implements Runnable {
		private final String mUrl;
		private final WeakReference<ImageView> mImageViewReference;

		LoadTask(String url, ImageView imageView) {
			mUrl = url;
			mImageViewReference = new WeakReference<ImageView>(imageView);
		}

		private boolean isWaited() {
			ImageView imageView = mImageViewReference.get();
			// True only while the view exists and still waits for this task's URL.
			return imageView != null && mUrl.equals(mWaitingViews.get(imageView));
		}

		@Override
		public void run() {
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !mExitTasksEarly) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						// An interrupt ends the pause, and the task goes on.
						break;
					}
				}
			}

			Bitmap bitmap = null;
			if (!mExitTasksEarly && isWaited()) {
				if (mImageCache != null) {
					bitmap = mImageCache.getBitmapFromDiskCache(mUrl);
				}
				if (bitmap == null) {
					bitmap = Utility.bitmapForURL(mUrl, mImageSize, mImageSize);
					if (bitmap != null && mImageCache != null) {
						mImageCache.addBitmapToCache(mUrl, bitmap);
					}
				}
			}

			final Bitmap result = bitmap;
			// Posts even when nothing was loaded, so the main thread can clear the view's waiting
			// entry.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ImageView imageView = mImageViewReference.get();
					// Checked again on the main thread, because loadImage may have given the view
					// another URL in the meantime.
					if (imageView != null && isWaited()) {
						// Done or dropped: a later loadImage for this view starts afresh
						mWaitingViews.remove(imageView);
						// If the load failed, the loading image stays and the entry is gone, so
						// the next loadImage of that URL starts a new load.
						if (result != null && !mExitTasksEarly) {
							imageView.setImageBitmap(result);
						}
					}
				}
			});
		}
	}
}
