package com.zalvibex.classroom.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.util.ImageUtil;
import com.zalvibex.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Binds an image URL to an ImageView (a cut-down UrlImageViewHelper). The image is read from the
 * disk cache file named by ImageUtil.getImageCacheFile (the same files PrefetchImageService fills),
 * or downloaded into it, decoded off the UI thread, set on the view as a BitmapDrawable and then
 * reported to the callback on the UI thread; a failed load leaves the view as it is and reports a
 * null bitmap. There is no memory cache: callers recycle the bitmaps of their drawables.
 */
public class MyUrlImageViewHelper {
	private static final String TAG = MyUrlImageViewHelper.class.getSimpleName();

	// The URL last asked for each view; a load that finishes for an older URL is dropped, so a
	// recycled row or a quickly changed slide does not get a stale image.
	private static final Map<ImageView, String> pendingViews = new WeakHashMap<ImageView, String>();

	public static void setUrlDrawable(ImageView imageView, String url, ImageUtil.UrlImageViewCallback callback,
			boolean flag, ImageUtil.CACHE_TYPE cacheType) {
		setUrlDrawable(null, imageView, url, callback, flag, cacheType);
	}

	/**
	 * @param resourceId the classroom/activity id the cache file is kept under (see
	 *            ImageUtil.getImageCacheFile); without it URL_CACHE and SUBJECT_CACHE images are
	 *            not cached on disk
	 * @param flag kept for the callers; it has no effect here
	 */
	public static void setUrlDrawable(String resourceId, final ImageView imageView, final String url,
			final ImageUtil.UrlImageViewCallback callback, boolean flag, ImageUtil.CACHE_TYPE cacheType) {
		// An empty URL cancels any load pending for the view, leaves its image as it is, and
		// reports a null bitmap at once.
		if (StringUtils.isEmpty(url)) {
			pendingViews.remove(imageView);
			if (callback != null) {
				callback.onLoaded(imageView, null, url, false);
			}
			return;
		}

		final Context context = imageView.getContext().getApplicationContext();
		final File cacheFile = ImageUtil.getImageCacheFile(resourceId, context, url, cacheType);
		// Recorded before any load starts, so deliver can tell whether this is still the newest
		// request for the view.
		pendingViews.put(imageView, url);

		// A cache hit never touches the network. It is decoded on a background thread and
		// delivered in onPostExecute on the UI thread.
		if (cacheFile != null && cacheFile.exists()) {
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					return decodeCacheFile(cacheFile);
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					deliver(imageView, url, bitmap, true, callback);
				}
			}.execute();
			return;
		}

		// One-slot holder: the download callback stores the decoded bitmap and the completion
		// runnable reads it. It stays null if nothing was decoded.
		final Bitmap[] loaded = new Bitmap[1];
		new ImageUtil.HttpUrlDownloader().download(context, url, new ImageUtil.UrlDownloaderCallback() {
			@Override
			public void onDownloadComplete(InputStream in, String filename) {
				loaded[0] = saveAndDecode(in, cacheFile);
			}
		}, new Runnable() {
			@Override
			public void run() {
				deliver(imageView, url, loaded[0], false, callback);
			}
		});
	}

	/**
	 * Deletes every cached image file of every cache type.
	 */
	public static void cleanupCacheImages(Context context) {
		// Loads still running are dropped when they finish, since their views no longer have a
		// pending URL.
		pendingViews.clear();
		for (ImageUtil.CACHE_TYPE cacheType : ImageUtil.CACHE_TYPE.values()) {
			deleteCacheFiles(context, cacheType.toString());
		}
	}

	/**
	 * Deletes the cached image files kept under one resource (a classroom or activity id).
	 */
	public static void cleanupCacheImagesByResource(Context context, String resourceId, ImageUtil.CACHE_TYPE cacheType) {
		// The leading dot stops one id from matching another that ends in the same digits, e.g. id
		// 12 does not match the files of id 112.
		deleteCacheFiles(context, "." + resourceId + cacheType.toString());
	}

	/**
	 * Drops the loads still pending for views of a previous screen and deletes the answer images,
	 * the only cache files not kept under a resource id; prefetched slide files are kept.
	 */
	public static void cleanupUnwantedImages(Context context) {
		pendingViews.clear();
		deleteCacheFiles(context, ImageUtil.CACHE_TYPE.ANSWER_CACHE.toString());
	}

	private static void deliver(ImageView imageView, String url, Bitmap bitmap, boolean loadedFromCache,
			ImageUtil.UrlImageViewCallback callback) {
		// Also drops the result when a cleanup or an empty URL has removed the view's entry.
		if (!url.equals(pendingViews.get(imageView))) {
			return;
		}
		pendingViews.remove(imageView);
		if (bitmap != null) {
			imageView.setImageDrawable(new BitmapDrawable(imageView.getResources(), bitmap));
		}
		if (callback != null) {
			callback.onLoaded(imageView, bitmap, url, loadedFromCache);
		}
	}

	// Runs on the download thread. A file that does not decode is deleted, so a retry downloads
	// it again.
	private static Bitmap saveAndDecode(InputStream in, File cacheFile) {
		// Without a cache file the stream is decoded directly and nothing is kept on disk.
		if (cacheFile == null) {
			return BitmapFactory.decodeStream(new BufferedInputStream(in, AppContext.BUFF_BYTE_SIZE), null, ImageUtil.getOptions());
		}
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(cacheFile), AppContext.BUFF_BYTE_SIZE);
			ImageUtil.copyStream(new BufferedInputStream(in, AppContext.BUFF_BYTE_SIZE), out);
			// Closed inside the try so a failed flush is caught and the partial file deleted.
			// Nulling out stops the finally from closing it a second time.
			out.close();
			out = null;
		} catch (IOException e) {
			Log.e(TAG, "Error image loading " + cacheFile.getName() + ", delete it: " + cacheFile.delete(), e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		// Decodes the saved file, since the stream's bytes have already gone into it.
		return decodeCacheFile(cacheFile);
	}

	private static Bitmap decodeCacheFile(File cacheFile) {
		Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), ImageUtil.getOptions());
		if (bitmap == null) {
			Log.w(TAG, "cannot decode " + cacheFile.getName() + ", delete it: " + cacheFile.delete());
		}
		return bitmap;
	}

	private static void deleteCacheFiles(Context context, String nameSuffix) {
		String[] fileNames = context.getFilesDir().list();
		// list() gives null when the files directory cannot be read.
		if (fileNames == null) {
			return;
		}
		for (String fileName : fileNames) {
			// Matching is by suffix only, so every file ending with the given text is deleted.
			if (fileName.endsWith(nameSuffix)) {
				context.getFileStreamPath(fileName).delete();
			}
		}
	}
}
