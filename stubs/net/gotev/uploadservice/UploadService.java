/*
 * Stand-in for android-upload-service's global settings (the library is not served by any
 * registry): the namespace of its broadcasts and the HTTP stack uploads go through.
 */
package net.gotev.uploadservice;

import net.gotev.uploadservice.okhttp.OkHttpStack;

public final class UploadService {

    public static String NAMESPACE = "net.gotev";

    public static OkHttpStack HTTP_STACK;

    private UploadService() {
    }
}
