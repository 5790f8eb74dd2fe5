/*
 * Stand-in for the download library's request (not served by any registry): what to fetch, where
 * to put it, how often to retry and report.
 */
package com.download.core;

import java.util.concurrent.TimeUnit;

public final class DownloadRequest {

    final String url;
    final int retryCount;
    final long timeoutMillis;
    final long progressIntervalMillis;
    final String path;
    final DownloadCallback listener;

    private DownloadRequest(Builder b) {
        url = b.url;
        retryCount = b.retryCount;
        timeoutMillis = b.timeoutMillis;
        progressIntervalMillis = b.progressIntervalMillis;
        path = b.path;
        listener = b.listener != null ? b.listener : new DownloadCallback();
    }

    public static final class Builder {
        private String url;
        private int retryCount;
        private long timeoutMillis = 10000;
        private long progressIntervalMillis = 1000;
        private String path;
        private DownloadCallback listener;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder retryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder timeout(long timeout, TimeUnit unit) {
            this.timeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder progressInterval(long interval, TimeUnit unit) {
            this.progressIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder listener(DownloadCallback listener) {
            this.listener = listener;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
