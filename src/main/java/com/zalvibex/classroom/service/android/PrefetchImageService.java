/*
 * Downloads a list of slide image URLs into an image cache on the service's worker thread,
 * skipping one index and any file already cached. onHandleIntent maps each URL to a cache file
 * through ImageUtil and hands each missing one to ImageUtil.downloadImageForService with a
 * LoaderCallback, which writes the stream to that file and bumps downloadedCount. canceledFlag,
 * set by onDestroy, stops both the loop and later callbacks. currentFileName names the file being
 * fetched so it can be deleted on teardown.
 */
package com.zalvibex.classroom.service.android;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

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
import java.util.List;

public class PrefetchImageService extends IntentService {

	private static final String TAG = PrefetchImageService.class
			.getSimpleName();

	public static final String EXTRA_KEY_DOWNLOAD_URLS = "download_urls";
	
	public static final String EXTRA_KEY_IGNORED_SLIDE_PAGE_INDEX = "ignored_slide_page_index";
	
	public static final String EXTRA_KEY_SELECTED_MATERIAL_ID = "selected_material_id";
	
	/**
	 * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
	 */
	private volatile boolean canceledFlag = false;
	
	/**
	 * Holds a bare file name; deletion resolves it against the app's files directory.
	 */
	private String currentFileName = "";
	
	private int needToDownloadCount = 0;
	
	private int downloadedCount = 0;
	
	/**
	 * The system needs a no-argument constructor; TAG becomes the worker thread's name.
	 */
	public PrefetchImageService(){
		this(TAG);
	}
	
	public PrefetchImageService(String name) {
		super(name);
	}

	@Override
	public void onDestroy() {
		canceledFlag = true;
		
		if(StringUtils.isNotEmpty(currentFileName)){
			// Removes the file that may have been only partly written when the service was torn
			// down.
			Log.w(TAG, "delete file: "+currentFileName+", result: "+ new File(getApplication().getFilesDir().getAbsolutePath()+"/"+currentFileName).delete());
			currentFileName = "";
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		List<String> urlList = intent.getStringArrayListExtra(EXTRA_KEY_DOWNLOAD_URLS);
		String selectedMaterialId = intent.getStringExtra(EXTRA_KEY_SELECTED_MATERIAL_ID);
		// Defaults to 0, so without this extra the first URL is skipped.
		int ignoredDownloadIndex = intent.getIntExtra(EXTRA_KEY_IGNORED_SLIDE_PAGE_INDEX, 0);
		
		if (urlList != null) {
			
			// Reset for each intent, because one service instance can handle several intents in
			// turn.
			needToDownloadCount = 0;
			downloadedCount = 0;
			
			int totalSize = urlList.size();
			
			for (int i = 0; i < totalSize; i++) {
				
				if(ignoredDownloadIndex == i){
					Log.i(TAG, "ignored download slide index: "+ignoredDownloadIndex);
					continue;
				}
				
				// Checked before each URL; returning here skips the summary log and the final
				// reset of currentFileName.
				if(canceledFlag){
					
					if(StringUtils.isNotEmpty(currentFileName)){
						Log.w(TAG, "delete file: "+currentFileName+", result: "+ new File(getApplication().getFilesDir().getAbsolutePath()+"/"+currentFileName).delete());
					}
					
					return;
				}
				
				String requestUrl = urlList.get(i);
				
				if(StringUtils.isNotEmpty(requestUrl)){
					
					File downloadFile = ImageUtil.getImageCacheFile(selectedMaterialId, getApplication(), requestUrl,
							ImageUtil.CACHE_TYPE.URL_CACHE);

					currentFileName = downloadFile.getName();
					
					// An existing cache file counts as complete and is not added to
					// needToDownloadCount.
					if(!downloadFile.exists()){
						
						needToDownloadCount++;
						
						ImageUtil.downloadImageForService(requestUrl,
								new LoaderCallback(downloadFile.getAbsolutePath()));
					}
				}
			}
			
			// For example, 5 needed and 4 written logs the warning with both numbers.
			if(needToDownloadCount == downloadedCount){
				Log.i(TAG, "all images were downloaded");
			}else{
				Log.w(TAG, "some images failed download, should be download "+needToDownloadCount+", but only "+downloadedCount);
			}
		}
		
		currentFileName = "";
	}

	private class LoaderCallback implements
			ImageUtil.UrlDownloaderCallback {

		private String fileName = "";

		public LoaderCallback(String file_name) {
			fileName = file_name;
		}

		@Override
		public void onDownloadComplete(InputStream in, String filename) {
			InputStream bis = in;
			OutputStream fout = null;
			
			try {
				// After cancellation nothing is written, but the finally block still closes the
				// input stream.
				if(canceledFlag){
					return;
				}
				
				// A null stream or an empty target name counts as a failure, so downloadedCount is
				// not bumped.
				if (in == null || !StringUtils.isNotEmpty(fileName)) {
					Log.e(TAG, "download image failed: "+fileName);
					return;
				}

				bis = new BufferedInputStream(in, AppContext.BUFF_BYTE_SIZE);
				fout = new BufferedOutputStream(
						new FileOutputStream(fileName), AppContext.BUFF_BYTE_SIZE);
				ImageUtil.copyStream(bis, fout);
				fout.close();
				// Nulling it keeps the finally block from closing it a second time.
				fout = null;
				
				downloadedCount++;
			} catch (Exception e) {
				// On any error, the partial file is deleted and the result of the delete is
				// logged.
				Log.e(TAG, "Error image loading " + fileName
						+ ", delete it: "+new File(fileName).delete(), e);
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
					}
				}

				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e1) {
					}
				}
			}
		}
	}
}
