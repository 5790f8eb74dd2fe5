/*
 * Runs the file downloads the host asks for and reports on them. A single Downloader, limited to
 * two tasks at once, serves every DownloadTask. Tasks are kept in a map keyed by the URL as
 * received, while each task fetches the URL rewritten by resolveUrl. MsgFiles actions start,
 * cancel, report progress on or open these files, and download and openFile give local callers the
 * same entry points. Starting a URL that already has a task cancels that task and replaces it.
 */
package com.rentevio.smartclass.student.handlers;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.msg.MsgFiles;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.FileDownloadActivity;
import com.rentevio.smartclass.student.StudentController;
import com.rentevio.smartclass.student.discovery.DownloadTask;
import com.rentevio.smartclass.student.discovery.FileOpener;
import com.download.core.Downloader;
import com.download.engine.OkHttpConnectionFactory;
import com.msg.core.MessageSession;
import com.msg.core.message.Message2;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * 处理文件下载
 */
public class FileDownloadHandler implements LifecycleHandler {
    private final Downloader downloader;
    /**
     * Keyed by the unresolved URL. Entries are replaced but never removed, so completed and
     * cancelled tasks stay listed.
     */
    private final HashMap<String, DownloadTask> tasks;

    public FileDownloadHandler(Context context) {
        // 初始化下载器
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        downloader = new Downloader.Builder()
                .setContext(context)
                .setConnectionFactory(OkHttpConnectionFactory.create(okHttpClient))
                .setMaxTasks(2)
                .build();
        tasks = new HashMap<>();
    }

    private String resolveUrl(final String url) {
        StudentController controller = App.getRemoteService();
        // Without a controller the URL is used unchanged.
        return controller != null ? controller.getFileUrl(url) : url;
    }

    /**
     * 尝试执行打开文件操作, 注意这里只打开第一个文件
     *
     * @param urls 要打开的文件
     */
    private void openDownloadedFile(Context context, String[] urls) {
        if (urls.length > 0) {
            DownloadTask task;
            // Only the first URL is considered, and a missing or unfinished task does nothing.
            task = tasks.get(urls[0]);
            if (task != null && task.isComplete()) {
                // 检查文件大小是否正确
                if (task.getTargetFile().length() == task.getFileSize()) {
                    FileOpener.openFile(context, task.getTargetFile());
                } else {
                    Toast.makeText(context, R.string.file_check_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 开始下载Urls中的所有文件
     *
     * @param urls   文件名的URL
     * @param subDir 保存到本地的子目录
     */
    private void startDownloads(Context context, String[] urls, String subDir) {
        for (String u : urls) {
            DownloadTask task;
            task = tasks.get(u);
            if (task != null) {
                // The old task for the same URL is cancelled before a new one takes its slot in
                // the map, so a repeated request always starts from a fresh task.
                task.cancel();
            }
            task = new DownloadTask(downloader, resolveUrl(u), subDir, null);
            task.start();
            tasks.put(u, task);
        }
        // The download screen opens even when the URL array is empty.
        Intent intent = new Intent(context, FileDownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * 取消下载Urls中的所有文件
     *
     * @param urls 文件URL
     */
    private void cancelDownloads(String[] urls) {
        for (String u : urls) {
            DownloadTask task = tasks.get(u);
            if (task != null) {
                task.cancel();
            }
        }
    }

    /**
     * 将文件的进度通知主机
     */
    private void sendProgress(String[] urls) {
        StudentController controller = App.getRemoteService();
        if (controller != null) {
            // Progress values line up with urls by index, and a URL with no task reports 0. For
            // example, urls {a, b} with only a at 40 gives {40, 0}.
            int[] progress = new int[urls.length];
            DownloadTask task;
            for (int i = 0; i < urls.length; i++) {
                task = tasks.get(urls[i]);
                if (task != null) {
                    progress[i] = task.getProgress();
                } else {
                    progress[i] = 0;
                }
            }
            controller.sendMessage(null, new MsgFiles(urls, progress));
        }
    }

    public String download(String url, String subDir, DownloadTask.TaskCallback callback) {
        DownloadTask task;
        task = tasks.get(url);
        if (task != null) {
            task.cancel();
        }
        task = new DownloadTask(downloader, resolveUrl(url), subDir, callback);
        task.start();
        tasks.put(url, task);
        // Returns the caller's own URL, which is the map key for finding the task again.
        return url;
    }

    public void cancelAll() {
        // Cancels the downloader's work but leaves the map entries in place.
        this.downloader.cancelAll();
    }

    @Override
    public void start(Context context) {

    }

    public void openFile(Context context, String url) {
        DownloadTask task = tasks.get(url);
        if (task != null) {
            // An existing task is started again rather than replaced, so it keeps its original
            // subdirectory and callback.
            task.start();
        } else {
            // A new task saves into the .temp subdirectory and, once finished, opens the file with
            // the application context. Failure and progress are ignored.
            task = new DownloadTask(downloader, resolveUrl(url), ".temp", new DownloadTask.TaskCallback() {
                @Override
                public void onFailed() {

                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onFinished(File file) {
                    FileOpener.openFile(App.getInstance(), file);
                }
            });
            task.start();
            tasks.put(url, task);
        }
        Intent intent = new Intent(context, FileDownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public boolean handleMessage(final MessageSession session, String who, Message2 msg) {
        if (msg instanceof MsgFiles) {
            final MsgFiles files = (MsgFiles) msg;
            session.post(new Runnable() {
                @Override
                public void run() {
                    // Action 1 starts, 0 cancels, 3 reports progress and 4 opens the first file.
                    // Other values are ignored.
                    switch (files.action) {
                        case 1:
                            startDownloads(session.getContext(), files.urls, files.subDir);
                            break;
                        case 0:
                            cancelDownloads(files.urls);
                            break;
                        case 3:
                            sendProgress(files.urls);
                            break;
                        case 4:
                            openDownloadedFile(session.getContext(), files.urls);
                            break;
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void stop(Context context) {

    }

    /**
     * 返回当前的下载任务
     */
    public Collection<DownloadTask> getTasks() {
        // HashMap.values() is a live view, so tasks added later show up in it without calling this
        // again.
        return tasks.values();
    }
}
