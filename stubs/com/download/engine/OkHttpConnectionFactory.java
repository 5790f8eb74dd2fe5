/*
 * Stand-in for the download library's OkHttp connection factory (not served by any registry): it
 * hands the downloader the OkHttpClient its requests run on.
 */
package com.download.engine;

import okhttp3.OkHttpClient;

public final class OkHttpConnectionFactory {

    private final OkHttpClient client;

    private OkHttpConnectionFactory(OkHttpClient client) {
        this.client = client;
    }

    public static OkHttpConnectionFactory create(OkHttpClient client) {
        return new OkHttpConnectionFactory(client);
    }

    public OkHttpClient getClient() {
        return client;
    }
}
