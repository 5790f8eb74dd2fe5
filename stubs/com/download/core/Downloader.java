/*
 * Stand-in for the download library's downloader (not served by any registry): downloads requests
 * over OkHttp on a fixed number of worker threads and reports to each request's DownloadCallback.
 */
package com.download.core;

import android.content.Context;

import com.download.engine.OkHttpConnectionFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class Downloader {

    private final OkHttpClient client;
    private final ExecutorService executor;
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Job> jobs = new ConcurrentHashMap<>();
    /** url -> path of each finished download */
    private final Map<String, String> downloaded = new ConcurrentHashMap<>();

    private Downloader(Builder b) {
        client = b.factory != null ? b.factory.getClient() : new OkHttpClient();
        executor = Executors.newFixedThreadPool(b.maxTasks, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "Downloader");
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** Queues the request and returns its task id (above 0). */
    public int enqueue(DownloadRequest request) {
        Job job = new Job(nextId.getAndIncrement(), request);
        jobs.put(job.id, job);
        job.future = executor.submit(job);
        return job.id;
    }

    /** True once url was downloaded and its file is still there. */
    public boolean isDownloaded(String url) {
        String path = downloaded.get(url);
        return path != null && new File(path).exists();
    }

    /** Stops the task, queued or running; it reports nothing more and its partial file goes. */
    public void cancel(int id) {
        Job job = jobs.remove(id);
        if (job != null) {
            job.cancel();
        }
    }

    public void cancelAll() {
        for (Integer id : jobs.keySet()) {
            cancel(id);
        }
    }

    private final class Job implements Runnable {
        final int id;
        final DownloadRequest request;
        volatile boolean cancelled;
        volatile Call call;
        volatile Future<?> future;

        Job(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        void cancel() {
            cancelled = true;
            Call c = call;
            if (c != null) {
                c.cancel();
            }
            Future<?> f = future;
            if (f != null) {
                f.cancel(true);
            }
        }

        @Override
        public void run() {
            final DownloadCallback listener = request.listener;
            final File file = new File(request.path);
            final OkHttpClient http = client.newBuilder()
                    .connectTimeout(request.timeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(request.timeoutMillis, TimeUnit.MILLISECONDS)
                    .build();
            boolean written = false;
            int code = 0;
            String msg = null;
            for (int attempt = 0; attempt <= request.retryCount && !cancelled; attempt++) {
                if (attempt > 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                call = http.newCall(new Request.Builder().url(request.url).build());
                try (Response response = call.execute()) {
                    if (!response.isSuccessful()) {
                        // the server answered; asking again won't change that
                        code = response.code();
                        msg = response.message();
                        break;
                    }
                    ResponseBody body = response.body();
                    long length = body.contentLength();
                    if (length >= 0) {
                        listener.onFileSize(id, length);
                    }
                    long done = 0;
                    long last = 0;
                    written = true;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            long now = System.currentTimeMillis();
                            if (length > 0 && now - last >= request.progressIntervalMillis) {
                                last = now;
                                listener.onProgress(id, done, length);
                            }
                        }
                    }
                    if (cancelled) {
                        break;
                    }
                    if (length < 0) {
                        // no Content-Length: the size is known only now
                        listener.onFileSize(id, done);
                        length = done;
                    }
                    listener.onProgress(id, done, length);
                    downloaded.put(request.url, file.getAbsolutePath());
                    jobs.remove(id);
                    listener.onComplete(id, file.getAbsolutePath());
                    return;
                } catch (IOException e) {
                    code = 0;
                    msg = e.toString();
                }
            }
            jobs.remove(id);
            if (written) {
                file.delete();
            }
            if (!cancelled) {
                // a failed download has no size
                listener.onFileSize(id, -1);
                listener.onFailed(id, code, msg);
            }
        }
    }

    public static final class Builder {
        private OkHttpConnectionFactory factory;
        private int maxTasks = 1;

        public Builder setContext(Context context) {
            return this;
        }

        public Builder setConnectionFactory(OkHttpConnectionFactory factory) {
            this.factory = factory;
            return this;
        }

        public Builder setMaxTasks(int maxTasks) {
            this.maxTasks = maxTasks;
            return this;
        }

        public Downloader build() {
            return new Downloader(this);
        }
    }
}
