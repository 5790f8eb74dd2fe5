/*
 * Runs a one-off check for a newer build of the app and offers it in a snackbar. show attaches a
 * view-less instance under its class-name tag, replacing any earlier one, and its
 * onActivityCreated starts checkUpgrade. That request fetches a JSON array over the shared HTTP
 * client and picks the entry whose appId matches the app's package. When that entry's versionCode
 * is above the fixed threshold, the snackbar is handed to runWhenReady.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.student.discovery.ServerApi;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeFragment extends ResumableFragment {

    /**
     * Filled from the matching JSON entry; url is what the snackbar action opens.
     */
    private static class UpgradeInfo {
        String url;
        int versionCode;
        String versionName;
    }

    private static final String UPGRADE_JSON_URL = "";

    /**
     * Removing the old tagged fragment in the same transaction keeps at most one instance under
     * the tag, so each call triggers a fresh check. The fragment is added without a container, so
     * it has no view of its own.
     */
    public static void show(FragmentActivity activity) {
        String tag = UpgradeFragment.class.getName();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        Fragment oldFragment = fm.findFragmentByTag(tag);
        if (oldFragment != null) {
            tr.remove(oldFragment);
        }
        tr.add(new UpgradeFragment(), tag);
        tr.commit();
    }

    /**
     * Anchored to the activity's content view, with versionName passed as the format argument.
     * Nothing is shown once the fragment has lost its activity.
     */
    private void showUpgradeSnackbar(final UpgradeInfo info) {
        final Activity activity = getActivity();
        if (activity != null) {
            View v = activity.findViewById(android.R.id.content);
            String fmt = activity.getString(R.string.upgrade_message);
            String msg = String.format(fmt, String.valueOf(info.versionName));
            // LENGTH_INDEFINITE keeps the bar until the action is tapped or it is dismissed. The
            // action downloads and opens the new build through the remote service, and does
            // nothing without one.
            Snackbar.make(v, msg, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StudentController controller = App.getRemoteService();
                            if (controller != null) {
                                controller.openFile(info.url);
                            }
                        }
                    })
                    .show();
        }
    }

    private void checkUpgrade() {
        // The request is made only when the URL constant is non-empty and App.isFeatureEnabled()
        // returns false; otherwise the method returns without any network call.
        if (!TextUtils.isEmpty(UPGRADE_JSON_URL)) {
            if (!App.isFeatureEnabled()) {
                Request request = new Request.Builder().url(UPGRADE_JSON_URL).build();
                ServerApi.getInstance().getHttpClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // OkHttp runs this callback on a background thread, so the UI step below
                        // goes through runWhenReady instead of touching views here.
                        ResponseBody body = response.body();
                        if (body != null) {
                            try {
                                String jsonString = body.string();
                                Log.d("Upgrade info", jsonString);
                                // Expects a top-level array of objects; a parse error or a missing
                                // appId, versionName, versionCode or url throws into the catch
                                // below, and no snackbar appears.
                                JSONArray array = new JSONArray(jsonString);
                                final int len = array.length();
                                for (int i = 0; i < len; i++) {
                                    JSONObject jsonObj = array.getJSONObject(i);
                                    String pkgName = jsonObj.getString("appId");
                                    if ("com.rentevio.jqkjnet.student".equals(pkgName)) {
                                        final UpgradeInfo info = new UpgradeInfo();
                                        info.versionName = jsonObj.getString("versionName");
                                        info.versionCode = jsonObj.getInt("versionCode");
                                        info.url = jsonObj.getString("url");
                                        // Only the first entry with the matching appId is
                                        // considered: the loop stops there even when its
                                        // versionCode is not above 272.
                                        if (info.versionCode > 272) {
                                            runWhenReady(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showUpgradeSnackbar(info);
                                                }
                                            });
                                        }
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        checkUpgrade();
    }
}
