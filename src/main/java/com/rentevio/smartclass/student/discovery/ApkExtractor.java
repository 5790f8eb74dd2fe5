/*
 * Copies an APK bundled in the app's assets into the temporary directory and hands it to
 * FileOpener so an install screen opens, but only when the bundled versionCode is higher than that
 * of the installed package. launch checks the version on the calling thread, then starts this
 * object as a background thread. run holds the class lock, so two extractors never copy the file
 * at the same time. The copied file is opened on the main thread, and static helpers let callers
 * check installation and asset presence without starting anything.
 */
package com.rentevio.smartclass.student.discovery;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.rentevio.smartclass.student.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ApkExtractor extends Thread {

    private final Context context;

    private ApkExtractor(Context context) {
        this.context = context;
    }

    /**
     * FileOpener starts activities and may show a Toast, so the call is posted to the main looper
     * instead of running on this worker thread.
     */
    private void openFile(final File file) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FileOpener.openFile(context, file);
            }
        });
    }

    /**
     * Compares against the installed versionCode. If the package is absent, NameNotFoundException
     * leaves installedVersion at 0, so 9 > 0 and extraction runs. The asset name below carries the same 9.
     */
    private boolean needsUpdate() {
        final int bundledVersion = 9;
        int installedVersion = 0;

        try {
            final PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo("com.trueease.sparklehome", 0);
            installedVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return (bundledVersion > installedVersion);
    }

    /**
     * Any exception from the lookup counts as not installed, not only NameNotFoundException.
     */
    public static boolean isInstalled(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo("com.trueease.sparklehome", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only the top level of the assets is listed, and the name must equal an entry exactly; a
     * listing error is logged and reported as false.
     */
    private static boolean hasAsset(Context context, String name) {
        try {
            String[] files = context.getAssets().list("");
            if (files != null && files.length > 0) {
                for (String s : files) {
                    if (name.equals(s)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false without writing if the target is a directory or its parent cannot be created.
     * The caller keeps ownership of the input stream and closes it.
     */
    private static boolean copyStream(InputStream is, File toFile) {
        if (toFile.isDirectory()) return false;

        final File parent = toFile.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) return false;

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(toFile);

            byte[] buf = new byte[1024];
            int len;

            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }

            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            // A partial copy is removed so that the exists() check in extractApk does not later
            // open a truncated APK.
            if (toFile.exists()) {
                toFile.delete();
            }

            return false;
        }

        return true;
    }

    private void extractApk() {
        final File dir = App.getClientDataDir();
        if (dir == null) return;

        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) return;
        }

        // A file already here is opened as it is, without copying again; copyStream deletes its
        // own failed copies, so a file it left behind is complete.
        final File apkFile = new File(FileOpener.tempDir, "com.trueease.sparklehome_9.apk");
        if (!apkFile.exists()) {
            InputStream is = null;
            try {
                is = context.getAssets().open("com.trueease.sparklehome_9.apk");

                if (copyStream(is, apkFile)) {
                    openFile(apkFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            openFile(apkFile);
        }
    }

    public static void launch(Context context) {
        ApkExtractor extractor = new ApkExtractor(context);
        // The version check runs on the caller's thread, and no thread is started when the
        // installed versionCode is already 9 or higher.
        if (extractor.needsUpdate()) {
            extractor.start();
        }
    }

    public static boolean hasApkAsset(Context context) {
        return hasAsset(context, "com.trueease.sparklehome_9.apk");
    }

    public static boolean hasSparkleHomeAsset(Context context) {
        return hasAsset(context, "sparklehome");
    }

    @Override
    public void run() {
        // Locking on the class object serializes extraction across all ApkExtractor threads, so of
        // two quick launches only the first copies the asset and the second finds the file
        // present.
        synchronized (ApkExtractor.class) {
            extractApk();
        }
    }

}
