package com.rentevio.smartclass.student.discovery;

import android.content.Context;

import com.rentevio.common.util.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The stored account entry (key and password) in a file of the app's private storage.
 */
public final class AccountStore {

    private static final String FILE_NAME = "account_store";

    private AccountStore() {
    }

    /**
     * Writes the entry; with overwrite false it is appended and read() returns the latest one.
     */
    public static void put(Context context, String key, String value, boolean overwrite) {
        final File file = context.getFileStreamPath(FILE_NAME);
        final String earlier = overwrite ? null : FileUtils.readText(file);
        final String entry = key + "\t" + value + "\n";
        FileUtils.writeBytes(file, (earlier != null ? earlier + entry : entry).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return {key, value} of the latest entry, or null when nothing is stored
     */
    public static String[] read(Context context) {
        String text = FileUtils.readText(context.getFileStreamPath(FILE_NAME));
        if (text == null || !text.endsWith("\n")) {
            return null;
        }
        text = text.substring(0, text.length() - 1);
        return text.substring(text.lastIndexOf('\n') + 1).split("\t", 2);
    }
}
