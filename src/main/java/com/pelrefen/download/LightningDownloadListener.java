/*
 * Turns a WebView download into a DownloadManager request: the file name is guessed from the URL,
 * Content-Disposition and MIME type, the page's user agent is sent with it, and the system service
 * fetches the file into the public Downloads folder, showing a notification that stays after
 * completion.
 */
package com.pelrefen.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

/**
 * Hands a download link of the WebView to Android's DownloadManager, which saves the file
 * under the public Downloads folder.
 */
public class LightningDownloadListener implements DownloadListener {
	private final Activity mActivity;

	public LightningDownloadListener(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		// For example, attachment; filename="report.pdf" gives report.pdf, whatever the URL's last
		// segment is.
		String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setMimeType(mimetype);
		request.addRequestHeader("User-Agent", userAgent);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		DownloadManager manager = (DownloadManager) mActivity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		manager.enqueue(request);
	}
}
