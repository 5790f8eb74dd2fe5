package com.rentevio.smartclass.student.discovery;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The stored account entry (key and password) in a file of the app's private storage.
 */
public final class AccountStore {

    private static final String FILE_NAME = "account_store";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private AccountStore() {
    }

    /**
     * Writes the entry; with overwrite false it is appended and read() returns the latest one.
     */
    public static void put(Context context, String key, String value, boolean overwrite) {
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(FILE_NAME, overwrite ? Context.MODE_PRIVATE : Context.MODE_APPEND);
            out.write((key + "\t" + value + "\n").getBytes(UTF8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /**
     * @return {key, value} of the latest entry, or null when nothing is stored
     */
    public static String[] read(Context context) {
        FileInputStream in = null;
        try {
            in = context.openFileInput(FILE_NAME);
            String text = new String(readAll(in), UTF8);
            if (text.endsWith("\n")) {
                text = text.substring(0, text.length() - 1);
                return text.substring(text.lastIndexOf('\n') + 1).split("\t", 2);
            }
        } catch (IOException e) {
            // nothing stored yet
        } finally {
            close(in);
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
