/*
 * Stand-in for the common library's log manager (not served by any registry): it keeps the
 * folder logs go to, creating that folder.
 */
package com.rentevio.common.util;

import android.content.Context;

import java.io.File;

public final class LogManager {

    private static final LogManager INSTANCE = new LogManager();

    private File logDir;

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    public void setLogDir(File dir) {
        logDir = dir;
        logDir.mkdirs();
    }
}
