/*
 * Draws the activity's decor view into an ARGB_8888 bitmap, then writes it as a JPEG at quality 90
 * to a new temp file in FileOpener.tempDir. It hands that file to the callback. The file exists
 * only while onCaptureDone runs, because it is deleted right after the callback returns, so a
 * callback must copy it to keep it. Any exception is printed and reported as onCaptureDone(null).
 */
package com.rentevio.smartclass.student.handlers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.rentevio.smartclass.student.discovery.FileOpener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Captures an activity's window as a JPEG file under FileOpener.tempDir.
 */
public class ScreenshotHandler {

    public interface CaptureCallback {
        void onCaptureStart();

        void onCaptureDone(File file);
    }

    /**
     * Runs on the calling thread, which must be the activity's UI thread. Without an activity only
     * onCaptureDone(null) is called.
     */
    public static void capture(Activity activity, CaptureCallback cb) {
        if (activity == null) {
            cb.onCaptureDone(null);
            return;
        }
        cb.onCaptureStart();
        File file = null;
        try {
            View root = activity.getWindow().getDecorView();
            // A decor view not yet laid out has width or height 0, which makes createBitmap throw;
            // the catch below then reports null.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Creates the temp directory if needed, since createTempFile fails when the directory
            // is missing.
            FileOpener.tempDir.mkdirs();
            File target = File.createTempFile("screenshot_", ".jpg", FileOpener.tempDir);
            try (OutputStream out = new FileOutputStream(target)) {
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    // The file is handed over only when compress reports success.
                    file = target;
                }
            }
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        cb.onCaptureDone(file);
        if (file != null) {
            file.delete();
        }
    }
}
