/*
 * Logs in with the account ServerApi holds, parses the user info from the reply, and copies id,
 * name, class and photo into the StudentController. If no controller is bound yet, it registers
 * itself as the listener and binds the service, so the copy happens in onRemoteServiceReady once
 * the service arrives. Nothing happens when no account is stored.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.util.Log;

import com.rentevio.smartclass.student.discovery.ServerApi;

/**
 * Logs in with the stored account and hands the user to the controller.
 */
public final class ObtainUserInfo implements ServerApi.ApiCallback, App.RemoteServiceListener {

    private ObtainUserInfo() {
    }

    public static void start(Context context) {
        final ServerApi api = ServerApi.getInstance();
        if (api.getAccount() != null) {
            // Request code 0; each login creates a new instance to receive the callbacks.
            api.login(0, api.getAccount(), api.getPassword(), new ObtainUserInfo());
        }
    }

    @Override
    public void onStart(int what) {
    }

    @Override
    public void onResponse(int what, String content) {
        // A non-null result is an error message, and in that case the user is not passed on.
        final String error = ServerApi.getInstance().parseUserInfo(content);
        if (error != null) {
            Log.w("ObtainUserInfo", error);
            return;
        }
        final StudentController controller = App.getRemoteService();
        if (controller != null) {
            onRemoteServiceReady(controller);
        } else {
            // the other slot (attachListener's) may hold the avatar window's listener
            App.setListener(this);
            App.bindRemoteService();
        }
    }

    @Override
    public void onError(int what, String error) {
        Log.w("ObtainUserInfo", "login failed: " + error);
    }

    @Override
    public void onRemoteServiceReady(StudentController controller) {
        final ServerApi api = ServerApi.getInstance();
        controller.setStudentId(api.getUserId());
        controller.setStudentName(api.getAlias());
        controller.setClassName(api.getClassName());
        controller.setAvatarUrl(api.getPhoto());
    }
}
