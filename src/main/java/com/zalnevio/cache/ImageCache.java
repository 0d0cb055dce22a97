/*
 * Keeps bitmaps in two tiers: an LruCache in memory sized in kilobytes, and JPEG files on disk
 * named by the MD5 hex of their key, with an index file recording their least-recently-used order.
 * getInstance stores one instance per uniqueName in a retained fragment, so it survives activity
 * recreation. Disk work is guarded by mDiskCacheLock. initDiskCache must run once, off the UI
 * thread, before disk reads and writes proceed, and those calls block in waitForDiskCache until it
 * ends. flush saves the order, close flushes and shuts the disk tier, and a later initDiskCache
 * reopens it.
 */
package com.zalnevio.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds bitmaps in a memory cache (kept over configuration changes by a
 * retained fragment) and on disk under the app's cache directory.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	// Default memory cache size in kilobytes
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5MB

	// Default disk cache size in bytes
	private static final long DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB

	// Lists the disk entries, least recently used first
	private static final String INDEX_FILE = "index";

	private static final int DISK_COMPRESS_QUALITY = 70;

	private LruCache<String, Bitmap> mMemoryCache;
	private ImageCacheParams mCacheParams;

	// Disk entries by file name with their sizes, in access order; null while closed
	private LinkedHashMap<String, Long> mDiskEntries;
	/**
	 * Sum of the recorded byte sizes in mDiskEntries, kept in step by addDiskEntry,
	 * addBitmapToCache and trimDiskCache and compared with diskCacheSize.
	 */
	private long mDiskSize;
	private final Object mDiskCacheLock = new Object();
	/**
	 * True until the first initDiskCache finishes, and disk calls wait while it is set. close
	 * never sets it again, so after close disk calls return at once.
	 */
	private boolean mDiskCacheStarting = true;

	private ImageCache(ImageCacheParams cacheParams) {
		mCacheParams = cacheParams;
		// The LruCache limit is memCacheSize, in the same kilobyte unit that sizeOf returns.
		mMemoryCache = new LruCache<String, Bitmap>(mCacheParams.memCacheSize) {
			// Sizes are counted in kilobytes
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Example: a 100x100 ARGB_8888 bitmap has 400 row bytes, so 400*100/1024 = 39 KB.
				// A bitmap under 1 KB rounds to 0 and is counted as 1, so every entry takes space.
				int size = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				return size == 0 ? 1 : size;
			}
		};
	}

	/**
	 * Returns the cache kept in the fragment manager, creating it the first
	 * time.
	 */
	static ImageCache getInstance(FragmentManager fragmentManager,
			ImageCacheParams cacheParams) {
		// The tag includes uniqueName, so caches with different names get separate fragments and
		// instances.
		String tag = TAG + cacheParams.uniqueName;
		RetainFragment retainFragment = (RetainFragment) fragmentManager
				.findFragmentByTag(tag);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			fragmentManager.beginTransaction().add(retainFragment, tag)
					.commitAllowingStateLoss();
		}
		ImageCache imageCache = retainFragment.mImageCache;
		// A retained fragment found after a configuration change already holds the cache, so its
		// memory contents are reused and cacheParams is ignored.
		if (imageCache == null) {
			imageCache = new ImageCache(cacheParams);
			retainFragment.mImageCache = imageCache;
		}
		return imageCache;
	}

	/**
	 * Opens the disk cache: reads the index and the files in the cache
	 * directory. Runs off the UI thread.
	 */
	void initDiskCache() {
		synchronized (mDiskCacheLock) {
			// Calling this twice does no harm: if the entries are already loaded, only the
			// starting flag is cleared.
			if (mDiskEntries == null) {
				File dir = mCacheParams.diskCacheDir;
				dir.mkdirs();
				// accessOrder true: iteration runs from least to most recently accessed, and get
				// moves an entry to the end. trimDiskCache and flush rely on this order.
				mDiskEntries = new LinkedHashMap<String, Long>(16, 0.75f, true);
				mDiskSize = 0;
				// Entries in the recorded order first
				File index = new File(dir, INDEX_FILE);
				if (index.exists()) {
					try {
						BufferedReader reader = new BufferedReader(new FileReader(index));
						String line;
						while ((line = reader.readLine()) != null) {
							addDiskEntry(new File(dir, line));
						}
						reader.close();
					} catch (IOException e) {
						Log.e(TAG, "initDiskCache - " + e);
					}
				}
				// Then files written since the last flush
				File[] files = dir.listFiles();
				if (files != null) {
					for (File file : files) {
						// A .tmp file is an unfinished write from addBitmapToCache, so it is
						// removed rather than indexed.
						if (file.getName().endsWith(".tmp")) {
							file.delete();
						} else if (!file.getName().equals(INDEX_FILE)) {
							// Names already read from the index are skipped by addDiskEntry, so
							// listed files keep their recorded place and new ones join as the most
							// recent.
							addDiskEntry(file);
						}
					}
				}
				// The files found may together exceed diskCacheSize, so the oldest are deleted
				// now.
				trimDiskCache();
			}
			mDiskCacheStarting = false;
			// Wakes every thread blocked in waitForDiskCache.
			mDiskCacheLock.notifyAll();
		}
	}

	/**
	 * Skips names already recorded and anything that is not a regular file, such as an index line
	 * naming a deleted file, so no size is counted twice.
	 */
	private void addDiskEntry(File file) {
		if (file.isFile() && !mDiskEntries.containsKey(file.getName())) {
			mDiskEntries.put(file.getName(), file.length());
			mDiskSize += file.length();
		}
	}

	// Removes least recently used files until the disk cache fits its size
	private void trimDiskCache() {
		// Example: with a 10 MB limit and 10.5 MB recorded, the least recently used entries are
		// deleted one by one until the total is at most 10 MB.
		Iterator<Map.Entry<String, Long>> it = mDiskEntries.entrySet().iterator();
		while (mDiskSize > mCacheParams.diskCacheSize && it.hasNext()) {
			Map.Entry<String, Long> entry = it.next();
			new File(mCacheParams.diskCacheDir, entry.getKey()).delete();
			mDiskSize -= entry.getValue();
			it.remove();
		}
	}

	// Waits while the disk cache is being opened
	private void waitForDiskCache() {
		// Must be called with mDiskCacheLock held, as wait requires, and the flag is checked again
		// after each wake-up. An interrupt ends the wait early, and the caller goes on with
		// mDiskEntries as it stands.
		while (mDiskCacheStarting) {
			try {
				mDiskCacheLock.wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Adds a bitmap to the memory and the disk cache.
	 */
	void addBitmapToCache(String data, Bitmap bitmap) {
		// The memory tier is filled at once, whether or not the disk tier is open.
		mMemoryCache.put(data, bitmap);

		synchronized (mDiskCacheLock) {
			waitForDiskCache();
			if (mDiskEntries == null) {
				return;
			}
			String key = hashKeyForDisk(data);
			// containsKey does not change the access order. An existing file is neither rewritten
			// nor counted again.
			if (mDiskEntries.containsKey(key)) {
				return;
			}
			// Written aside, then renamed, so no half written file is ever read
			File file = new File(mCacheParams.diskCacheDir, key);
			File tmp = new File(mCacheParams.diskCacheDir, key + ".tmp");
			try {
				OutputStream out = new FileOutputStream(tmp);
				bitmap.compress(CompressFormat.JPEG, DISK_COMPRESS_QUALITY, out);
				out.close();
				// If the rename fails, nothing is recorded and the next initDiskCache removes the
				// .tmp file.
				if (tmp.renameTo(file)) {
					mDiskEntries.put(key, file.length());
					mDiskSize += file.length();
					trimDiskCache();
				}
			} catch (IOException e) {
				Log.e(TAG, "addBitmapToCache - " + e);
				tmp.delete();
			}
		}
	}

	Bitmap getBitmapFromMemCache(String data) {
		return mMemoryCache.get(data);
	}

	/**
	 * Reads a bitmap from the disk cache and keeps it in memory too.
	 */
	Bitmap getBitmapFromDiskCache(String data) {
		Bitmap bitmap = null;
		synchronized (mDiskCacheLock) {
			waitForDiskCache();
			if (mDiskEntries != null) {
				String key = hashKeyForDisk(data);
				// get, unlike containsKey, moves the entry to the most recent end, so a read
				// protects the file from the next trim. A file that fails to decode gives null,
				// the same as a missing one.
				if (mDiskEntries.get(key) != null) {
					bitmap = BitmapFactory.decodeFile(new File(
							mCacheParams.diskCacheDir, key).getPath());
				}
			}
		}
		if (bitmap != null) {
			mMemoryCache.put(data, bitmap);
		}
		return bitmap;
	}

	/**
	 * Writes out the index of the disk cache.
	 */
	void flush() {
		synchronized (mDiskCacheLock) {
			if (mDiskEntries != null) {
				try {
					FileWriter writer = new FileWriter(new File(
							mCacheParams.diskCacheDir, INDEX_FILE));
					// Keys are written in iteration order, least recently used first, and
					// initDiskCache reads them back in that order. The file is rewritten whole
					// each time.
					for (String key : mDiskEntries.keySet()) {
						writer.write(key + "\n");
					}
					writer.close();
				} catch (IOException e) {
					Log.e(TAG, "flush - " + e);
				}
			}
		}
	}

	/**
	 * Writes out and closes the disk cache; the memory cache stays.
	 */
	void close() {
		synchronized (mDiskCacheLock) {
			// synchronized is reentrant, so flush takes the same lock again without blocking. Once
			// mDiskEntries is null, later disk calls return at once.
			flush();
			mDiskEntries = null;
		}
	}

	/**
	 * A file name for the key: the MD5 hash of it.
	 */
	static String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset.
			byte[] bytes = digest.digest(key.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking with 0xFF turns a negative byte into 0-255. A value under 16 gives one
				// digit and is padded, so 0x0A becomes "0a" and the result is always 32 hex
				// characters.
				String hex = Integer.toHexString(0xFF & b);
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Fallback: the decimal String hash, which can start with a minus sign.
			return String.valueOf(key.hashCode());
		}
	}

	/**
	 * Parameters of a cache: memory size and disk location.
	 */
	public static class ImageCacheParams {
		/**
		 * In kilobytes, as sizeOf counts them: 5120 by default.
		 */
		int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
		long diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
		String uniqueName;
		/**
		 * A subdirectory named uniqueName under the app's cache directory.
		 */
		File diskCacheDir;

		public ImageCacheParams(Context context, String uniqueName) {
			this.uniqueName = uniqueName;
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/**
		 * Sizes the memory cache as a share of the app's maximum memory.
		 * @param percent share between 0 and 1, e.g. 0.25f
		 */
		public void setMemCacheSizePercent(float percent) {
			// Turns a share of maxMemory, which is in bytes, into kilobytes: 0.25 with a 64 MB
			// heap gives 0.25 * 67108864 / 1024 = 16384.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	/**
	 * Keeps the cache over configuration changes.
	 */
	public static class RetainFragment extends Fragment {
		ImageCache mImageCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A retained instance is not destroyed on a configuration change, so mImageCache
			// outlives the activity that created it.
			setRetainInstance(true);
		}
	}
}
