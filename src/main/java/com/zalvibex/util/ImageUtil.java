/*
 * Handles image files: temporary and cache file names, bitmap decoding, stream copying, and HTTP
 * image downloads. HttpUrlDownloader appends the stored access token, runs the request on an
 * AsyncTask, retries once with a reset token when a 404 body asks for a refresh, and when the
 * download reports false tries again with the URL rewritten by replaceToMasterUrl. Downloaded
 * streams go to a UrlDownloaderCallback and are closed as soon as it returns, so the callback must
 * read them synchronously.
 */
package com.zalvibex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.TokenManage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {
	private static final String TAG = ImageUtil.class.getSimpleName();
	
	public enum CACHE_TYPE {
		URL_CACHE(".urlimage"), ANSWER_CACHE(".answerimage"), SUBJECT_CACHE(".subjectimage");
		
		private String cacheType;
		
		private CACHE_TYPE(String type) {
			this.cacheType = type;
		}
		
		@Override
		public String toString() {
			return cacheType;
		}
	}
	
	public interface UrlImageViewCallback {
		void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache);
	}
	
	public static File createTemporaryFile(String part, String ext) throws Exception {
		File tempDir = new File(AppContext.TEMP_IMAGE_FILE_DIR);
		if (!tempDir.exists()) {
			// mkdir creates only the last directory level, so the parent of the temp directory
			// must already exist or createTempFile fails.
			tempDir.mkdir();
		}
		
		return File.createTempFile(part, ext, tempDir);
	}
	
	public static File getImageCacheFile(String resourceId, Context context, String url, CACHE_TYPE cacheType) {
		File cacheFile = null;

		// URL and subject caches key on URL hash plus resource id, e.g. hash 12345 and id "7" give
		// "12345.7.urlimage", and return null when the id is empty; answer caches use only the
		// hash, e.g. "12345.answerimage".
		switch (cacheType) {
		case URL_CACHE:
		case SUBJECT_CACHE:
			if (StringUtils.isNotEmpty(resourceId)) {
				cacheFile = context.getFileStreamPath(url.hashCode() + "." + resourceId + cacheType.toString());
			}
			break;

		case ANSWER_CACHE:
			cacheFile = context.getFileStreamPath(url.hashCode() + cacheType.toString());
			break;

		default:
			break;
		}

		return cacheFile;
	}
	
	public static void deleteTempImageFiles() {
		File tempDir = new File(AppContext.TEMP_IMAGE_FILE_DIR);
		
		try {
			String[] filePaths = tempDir.list();
			if (filePaths == null) {
				return;
			}
			
			for (String path : filePaths) {
				// The path is built by plain concatenation, so the temp directory constant must
				// end with a separator to match the listed names; failed deletes are ignored.
				File file = new File(AppContext.TEMP_IMAGE_FILE_DIR + path);
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	public static BitmapFactory.Options getOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inInputShareable = true;
		options.inJustDecodeBounds = false;
		return options;
	}
	
	public static Bitmap decodeUri(ContentResolver contentResolver, Uri selectedImage, boolean doScale) {
		Bitmap decodedBitmap = null;
		
		try {
			BitmapFactory.Options o = getOptions();
			if (doScale) {
				// A sample size of 2 halves each side, so a 4000x3000 image decodes to 2000x1500,
				// a quarter of the pixels.
				o.inSampleSize = 2;
			}
			
			decodedBitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(selectedImage), null, o);
		} catch (Exception e) {
			Log.e(TAG, "update image error: " + e.getMessage());
		}
		
		return decodedBitmap;
	}
	
	public static int copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[AppContext.BUFF_BYTE_SIZE];
		int count = 0;
		int n = 0;
		// Reads until end of stream and returns the total bytes copied; neither stream is closed,
		// so the caller owns both.
		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
	
	public static String replaceToMasterUrl(String origUrl) {
		int replaceIdx = origUrl.indexOf("/upload/session/");
		if (replaceIdx > 0) {
			Log.w(TAG, "download image file by master");
			origUrl = ServiceContext.API_URL_PREFIX + origUrl.substring(replaceIdx);
		}
		return origUrl;
	}

	public interface UrlDownloaderCallback {
		void onDownloadComplete(InputStream downloadedInputStream, String url);
	}
	
	public static class HttpUrlDownloader {
		public void download(final Context context, final String url, final UrlDownloaderCallback callback, final Runnable completion) {
			AsyncTask<Void, Void, Void> downloader = new AsyncTask<Void, Void, Void>() {
				private boolean download(String downloadUrl) {
					String token = TokenManage.instance(context).getToken();
					// With no stored token nothing is requested and true is returned, so the
					// master-URL retry in doInBackground is skipped.
					if (StringUtils.isEmpty(token)) {
						return true;
					}

					return downLoad(true, downloadUrl, token);
				}

				private boolean downLoad(boolean isFirst, String url, String token) {
					String tempToken = "access_token=";
					String downUrl = "";
					// The token joins with "&" when the URL already has a query, e.g. "a.png?w=1"
					// becomes "a.png?w=1&access_token=T", else "a.png?access_token=T".
					if (url.contains("?")) {
						downUrl = url + "&" + tempToken + token;
					} else {
						downUrl = url + "?" + tempToken + token;
					}
					
					HttpURLConnection urlConnection = null;
					InputStream inStream = null;

					try {
						String img_url = downUrl;
						if (ServiceContext.isMasterServer()) {
							img_url = ImageUtil.replaceToMasterUrl(downUrl);
						}
						urlConnection = (HttpURLConnection) new URL(img_url).openConnection();
						urlConnection.setRequestProperty("connection", "close");
						urlConnection.setConnectTimeout(AppContext.DOWNLOAD_CONNECTION_TIME_OUT_INTERVAL);
						urlConnection.setReadTimeout(AppContext.READ_TIME_OUT_INTERVAL);
						urlConnection.setInstanceFollowRedirects(true);

						int stateCode = 0;
						try {
							// A failed request is only logged and stateCode stays 0; the second
							// getResponseCode call below may then throw, which the outer handler
							// catches before returning true.
							stateCode = urlConnection.getResponseCode();
						} catch (Exception e) {
							StringUtils.LogE("download img error: " + stateCode + " " + e.getMessage());
							StringUtils.LogE("download img error: " + url);
						}
						
						if (stateCode == 200) {
							inStream = urlConnection.getInputStream();
							// The stream is closed in the finally block as soon as the callback
							// returns, and the url argument is always null here.
							callback.onDownloadComplete(inStream, null);
							return true;
						} else if (urlConnection.getResponseCode() == 404) {
							// Only the first attempt reads the 404 body; if it asks for a token
							// refresh the request is repeated once with a reset token, otherwise
							// false makes doInBackground retry on the master URL.
							if (isFirst) {
								inStream = ConnectionUtil.getInputStream(urlConnection);
								String result = ConnectionUtil.getStringFromStream(inStream);
								if (JsonUtil.needRefreshToken(result)) {
									return downLoad(false, url, TokenManage.instance(context).resetToken());
								} else {
									return false;
								}
							} else {
								return false;
							}
						} else {
							return true;
						}
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						if (inStream != null) {
							try {
								inStream.close();
							} catch (IOException e) {
							}
						}

						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}

					return true;
				}

				@Override
				protected Void doInBackground(Void... params) {
					// A second download with the master URL runs only when the first returns
					// false, that is after a 404 that a token refresh did not cure.
					if (context != null) {
						if (!download(url)) {
							Log.w(TAG, "download image file again due to 404");
							download(replaceToMasterUrl(url));
						}
					}
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					if (completion != null) {
						completion.run();
					}
				}
			};
			
			downloader.execute();
		}
	}

	public static void downloadImageForService(String originalUrl, UrlDownloaderCallback callback) {
		String imageUrl = originalUrl;
		if (ServiceContext.isMasterServer()) {
			imageUrl = replaceToMasterUrl(originalUrl);
		}

		HttpURLConnection urlConnection = null;
		InputStream inStream = null;
		try {
			urlConnection = (HttpURLConnection) new URL(imageUrl).openConnection();
			urlConnection.setRequestProperty("connection", "close");
			urlConnection.setConnectTimeout(AppContext.DOWNLOAD_CONNECTION_TIME_OUT_INTERVAL);
			urlConnection.setReadTimeout(AppContext.READ_TIME_OUT_INTERVAL);
			urlConnection.setInstanceFollowRedirects(true);

			// Unlike HttpUrlDownloader, this runs on the calling thread, sends no token and does
			// not retry; non-200 responses and errors just skip the callback.
			if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
				inStream = urlConnection.getInputStream();
				callback.onDownloadComplete(inStream, null);
			}
		} catch (Throwable e) {
			Log.w(TAG, "download image for service error: " + imageUrl, e);
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
