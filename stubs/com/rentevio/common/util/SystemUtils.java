/*
 * Stand-in for the vendor's system utilities (not served by any registry): the device's own
 * system calls. shutdown asks the system to power off and setDisableFlags sets the status bar's
 * disable flags; on a device both work only for a system app.
 */
package com.rentevio.common.util;

import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;

public final class SystemUtils {

    private SystemUtils() {
    }

    public static void shutdown(Context context) {
        Intent intent = new Intent(Intent.ACTION_REQUEST_SHUTDOWN);
        intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void setDisableFlags(Context context, int flags) {
        StatusBarManager manager = (StatusBarManager) context.getSystemService("statusbar");
        if (manager != null) {
            manager.disable(flags);
        }
    }
}
