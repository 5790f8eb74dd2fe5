/*
 * Wraps one download of a URL: derives a file name, places it under the shared Download directory,
 * enqueues it with the downloader and keeps progress, size and cancel state. The downloader, and
 * inside DownloadListener the task itself, are held through SoftReference, so once either is
 * cleared the calls do nothing or report false. Listener callbacks write fileSize and progress
 * straight onto the task and forward events to TaskCallback; failure and completion are posted
 * through App.getHandler(), while progress is passed on directly.
 */
package com.rentevio.smartclass.student.discovery;

import com.rentevio.common.util.FileUtils;
import com.rentevio.smartclass.student.App;
import com.download.core.DownloadCallback;
import com.download.core.DownloadRequest;
import com.download.core.Downloader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

public class DownloadTask implements Comparable {

    /**
     * 回调接口
     */
    public interface TaskCallback {
        void onProgress(int progress);

        void onFinished(File file);

        void onFailed();
    }

    /**
     * Percentage from 0 to 100, written by DownloadListener; isComplete compares it with 100.
     */
    private int progress;
    /**
     * Id returned by enqueue. It is 0 until start enqueues and cancel resets it to 0, which is how
     * cancel tells whether anything is running.
     */
    private int taskId;
    /**
     * Set from onFileSize; isFailed treats -1 as failure, after which onProgress and onComplete
     * ignore further events.
     */
    private long fileSize;
    private TaskCallback callback;
    private boolean cancelled;
    private final String url;
    private final String fileName;
    private final File targetFile;
    private SoftReference<Downloader> downloaderRef;

    /**
     * @param downloader 下载器
     * @param url        URL地址
     * @param subPath    保存文件的子路径（在Download目录下）
     * @param callback   下载任务回调接口
     */
    public DownloadTask(Downloader downloader, String url, String subPath, TaskCallback callback) {
        this.downloaderRef = new SoftReference<>(downloader);
        this.url = url;
        this.fileName = parseFileName(url);
        final File dir;

        if (subPath != null) {
            dir = new File(FileOpener.downloadDir, subPath);
        } else {
            dir = FileOpener.downloadDir;
        }

        this.targetFile = new File(dir, fileName);
        this.callback = callback;
    }

    /**
     * 解析文件名
     */
    private static String parseFileName(String url) {
        // Example: ".../docs/My%20Notes.pdf" keeps the text after the last '/', which decodes to
        // "My Notes.pdf". A decoded separator is cut again, so "a%2F..%2Fb.txt" becomes "b.txt",
        // and a URL ending in '/' falls through to the time-based name.
        String fileName = null;

        if (url != null) {
            int index = url.lastIndexOf(File.separator);
            if (index != -1) {
                index += 1; // skip '/'
                if (index < url.length()) {
                    fileName = url.substring(index);
                    try {
                        fileName = URLDecoder.decode(fileName, "utf-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        // a bad escape such as "%zz" leaves the name as it stands
                        e.printStackTrace();
                    }
                    final int sep = fileName.lastIndexOf(File.separatorChar);
                    if (sep != -1) {
                        fileName = fileName.substring(sep + 1);
                    }
                    if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                        fileName = null;
                    }
                }
            }
        }

        if (fileName == null) {
            // 文件名以当前时间命名
            fileName = String.valueOf(System.nanoTime());
        }

        return fileName;
    }

    /**
     * 启动任务
     */
    public void start() {
        final Downloader downloader = downloaderRef.get();
        if (downloader != null) {
            // When the downloader reports the URL as done, nothing is enqueued and taskId keeps
            // its previous value.
            if (downloader.isDownloaded(url)) {
                // 文件已经下载过了
                return;
            }

            final File parent = targetFile.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    return;
                }
            }

            // Up to 10 retries, a 15 second timeout and progress reported at a one-second
            // interval; the path is absolute and the listener refers to this task only softly.
            taskId = downloader.enqueue(
                    new DownloadRequest.Builder()
                            .url(url)
                            .retryCount(10)
                            .timeout(15, TimeUnit.SECONDS)
                            .progressInterval(1, TimeUnit.SECONDS)
                            .path(targetFile.getAbsolutePath())
                            .listener(new DownloadListener(this))
                            .build()
            );

            // Cleared only after a successful enqueue, so a task cancelled earlier can be started
            // again.
            cancelled = false;
        }
    }

    /**
     * 取消任务
     */
    public void cancel() {
        final Downloader downloader = downloaderRef.get();
        if (downloader != null && taskId > 0) {
            downloader.cancel(taskId);
            cancelled = true;
            taskId = 0;
        }
    }

    /**
     * 是否已取消
     */
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public int compareTo(Object obj) {
        if (obj instanceof DownloadTask) {
            // Orders tasks by descending taskId: for ids 3 and 5, task 3 compared with task 5
            // gives 5 - 3 = 2, so task 5 sorts first. Anything that is not a DownloadTask compares
            // equal.
            return ((DownloadTask) obj).taskId - this.taskId;
        }
        return 0;
    }

    /**
     * 是否已下载失败
     */
    public boolean isFailed() {
        return fileSize == -1;
    }

    /**
     * 文件是否已下载
     */
    public boolean isDownloaded() {
        final Downloader downloader = downloaderRef.get();
        return downloader != null && downloader.isDownloaded(url);
    }

    /**
     * 文件是否已下载完成
     */
    public boolean isComplete() {
        return progress == 100;
    }

    public int getProgress() {
        return progress;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public File getTargetFile() {
        return targetFile;
    }

    private static class DownloadListener extends DownloadCallback {

        private SoftReference<DownloadTask> taskRef;

        DownloadListener(DownloadTask task) {
            taskRef = new SoftReference<>(task);
        }

        @Override
        public void onFailed(int id, int code, String msg) {
            super.onFailed(id, code, msg);
            // 下载失败
            final DownloadTask task = taskRef.get();
            if (task != null && task.callback != null) {
                // Posted to App.getHandler() so the callback runs on that handler's thread rather
                // than the downloader's.
                App.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        task.callback.onFailed();
                    }
                });
            }
        }

        @Override
        public void onFileSize(int id, long size) {
            // 获取文件大小
            DownloadTask task = taskRef.get();
            if (task != null) {
                task.fileSize = size;
            }
        }

        @Override
        public void onProgress(int id, long downSize, long length) {
            // 下载中，更新进度
            final DownloadTask task = taskRef.get();
            if (task != null && !task.isFailed()) {
                // Example: with fileSize 2048, downSize 512 and length 2048 the result is 512 *
                // 100 / 2048 = 25; downSize equal to fileSize sets exactly 100. The product is
                // computed as a long before the cast to int.
                if (task.fileSize == downSize) {
                    task.progress = 100;
                } else {
                    task.progress = (int) ((downSize * 100) / length);
                }
                if (task.callback != null) {
                    // Unlike failure and completion, progress reaches the callback directly, on
                    // whatever thread the downloader reports from.
                    task.callback.onProgress(task.progress);
                }
            }
        }

        @Override
        public void onComplete(int id, String file) {
            // 下载完成
            final DownloadTask task = taskRef.get();
            if (task != null && !task.isFailed()) {
                task.progress = 100;
                // The finished file is passed to FileUtils.scanFile before the callback is posted.
                FileUtils.scanFile(App.getInstance(), task.getTargetFile());
                if (task.callback != null) {
                    App.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            task.callback.onFinished(task.getTargetFile());
                        }
                    });
                }
            }
        }
    }

}
