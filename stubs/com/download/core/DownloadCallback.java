/*
 * Stand-in for the download library's listener (not served by any registry). Called on the
 * downloader's worker thread; every method does nothing unless overridden.
 */
package com.download.core;

public class DownloadCallback {

    /** The download failed: code is the HTTP status, or 0 when no answer came. */
    public void onFailed(int id, int code, String msg) {
    }

    /** The file's size in bytes; -1 once the download has failed. */
    public void onFileSize(int id, long size) {
    }

    public void onProgress(int id, long downSize, long length) {
    }

    public void onComplete(int id, String file) {
    }
}
