/*
 * Routes a file or URI to a handler chosen from its lowercased extension: images go to
 * PhotoWallActivity, videos to PlayerActivity, APKs to a system package-installer activity, and
 * everything else to an ACTION_VIEW intent with a MIME type from getMimeType. It also holds the
 * app's fixed data directories, each a child of App.getClientDataDir(), which other classes use
 * for downloads and temporary files. Each launcher adds FLAG_ACTIVITY_NEW_TASK when given a
 * context that is not an Activity, because Android needs a new task for activities started that
 * way.
 */
package com.rentevio.smartclass.student.discovery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.PhotoWallActivity;
import com.rentevio.smartclass.student.player.PlayerActivity;

import java.io.File;

/**
 * 文件打开器，根据文件类型系欸个使用不同的应用打开文件
 */
public final class FileOpener {

    public static final File drawingsDir;

    public static final File downloadDir;

    public static final File cropDir;

    public static final File avatarDir;

    public static final File tempDir;

    public static final File uuidFile;

    private static final String[] imageExtensions;

    private static final String[] audioExtensions;

    private static final String[] videoExtensions;

    private static final String[] documentExtensions;

    static {
        // These are resolved once, when the class loads, from App.getClientDataDir(). A later change to
        // that dir is not reflected here.
        drawingsDir = new File(App.getClientDataDir(), "Drawings");
        // If App.getClientDataDir() returns null at load time, new File(null, child) yields a bare
        // relative path such as "Download".
        downloadDir = new File(App.getClientDataDir(), "Download");
        cropDir = new File(App.getClientDataDir(), "Crop");
        avatarDir = new File(App.getClientDataDir(), ".avatar");
        tempDir = new File(App.getClientDataDir(), ".temp");
        uuidFile = new File(App.getClientDataDir(), ".uuid");

        imageExtensions = new String[]{"jpg", "png", "bmp", "gif"};
        audioExtensions = new String[]{"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"};
        videoExtensions = new String[]{"mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"};
        documentExtensions = new String[]{"txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"};
    }

    /**
     * Example: "Photo.JPG" gives "jpg", "archive.tar.gz" gives "gz", and a null name or one
     * without a dot gives "".
     */
    public static String getExtension(String name) {
        String ext = "";
        if (name != null) {
            int index = name.lastIndexOf('.');
            if (index != -1) {
                ext = name.substring(index + 1).toLowerCase();
            }
        }
        return ext;
    }

    public static void playVideo(Context context, Uri uri) {
        final Intent intent = new Intent(context, PlayerActivity.class)
                .setAction("com.google.android.exoplayer.demo.action.VIEW")
                .setDataAndType(uri, "video/*");

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    private static void openWithViewer(Context context, Uri uri, String mimeType) {
        final String authority = context.getApplicationContext().getPackageName() + ".fileprovider";

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && "file".equals(uri.getScheme())) {
            uri = FileProvider.getUriForFile(context, authority, new File(uri.getPath()));

            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(uri, mimeType);
        }

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles this type, so the user sees a short toast instead of a
            // crash.
            Toast.makeText(context, R.string.file_is_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openFile(Context context, File file) {
        openUri(context, Uri.fromFile(file));
    }

    public static void showPhotoWall(Context context, String[] urls, int index) {
        final Intent intent = new Intent(context, PhotoWallActivity.class);
        intent.putExtra("urls", urls);
        intent.putExtra("index", index);

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    /**
     * Exact, case-sensitive match; getExtension lowercases names first, so lookups through
     * getMimeType match.
     */
    private static boolean contains(String[] array, String str) {
        for (String s : array) {
            if (s.equals(str)) return true;
        }
        return false;
    }

    public static String getMimeType(String extension) {
        if (extension.equals("apk")) {
            return "application/vnd.android.package-archive";
        }

        if (extension.equals("zip")) {
            return "application/zip";
        }

        if (extension.equals("rar")) {
            return "application/x-rar-compressed";
        }

        if (extension.equals("pdf")) {
            return "application/pdf";
        }

        if (extension.equals("xps")) {
            return "application/vnd.ms-xpsdocument";
        }

        if (extension.equals("doc") || extension.equals("docx")) {
            return "application/msword";
        }

        if (extension.equals("ppt") || extension.equals("pptx")) {
            return "application/mspowerpoint";
        }

        if (extension.equals("xls") || extension.equals("xlsx")) {
            return "application/vnd.ms-excel";
        }

        if (extension.equals("txt") || extension.equals("html")) {
            return "text/plain";
        }

        if (extension.equals("rtf")) {
            return "text/rtf";
        }

        if (extension.equals("swf")) {
            return "application/x-shockwave-flash";
        }

        if (contains(videoExtensions, extension)) {
            return "video/*";
        }

        if (contains(audioExtensions, extension)) {
            return "audio/*";
        }

        if (contains(imageExtensions, extension)) {
            return "image/*";
        }

        return "*/*";
    }

    public static void openUri(Context context, Uri uri) {
        String lastSegment = uri.getLastPathSegment();
        String ext = getExtension(lastSegment);
        String mimeType = getMimeType(ext);

        switch (mimeType) {
            case "image/*":
                showPhotoWall(context, new String[]{uri.toString()}, 0);
                break;

            case "video/*":
                playVideo(context, uri);
                break;

            case "application/vnd.android.package-archive":
                final Intent intent = new Intent();
                intent.setPackage("com.rentevio.core.system");
                intent.setComponent(new ComponentName("com.rentevio.core.system",
                        "com.rentevio.core.system.PackageInstallerActivity"));
                intent.setDataAndType(uri, mimeType);
                intent.putExtra("source", context.getApplicationContext().getPackageName());

                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // If the installer activity is missing, the break is skipped and control falls
                // into default, so the APK is offered to any viewer for the same MIME type.
                try {
                    context.startActivity(intent);
                    break;
                } catch (ActivityNotFoundException e) {
                    // pass to default
                }

            default:
                openWithViewer(context, uri, mimeType);
                break;
        }
    }

}
