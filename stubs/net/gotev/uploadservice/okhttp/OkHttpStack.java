/*
 * Stand-in for android-upload-service's OkHttp stack (the library is not served by any registry):
 * uploads go through its OkHttpClient.
 */
package net.gotev.uploadservice.okhttp;

import okhttp3.OkHttpClient;

public class OkHttpStack {

    private final OkHttpClient client = new OkHttpClient();
}
