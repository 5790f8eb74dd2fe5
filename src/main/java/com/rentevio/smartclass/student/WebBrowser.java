/*
 * In-app web viewer built on AgentWeb. start() passes the URL as intent data along with an
 * optional title. onCreate copies the server session cookie for that URL, loads the page, and
 * fills in and submits the portal's login form whenever that page finishes loading. It also
 * exposes a JsBridge to page scripts under the name "android". Through the bridge, a page can ask
 * for a fresh login via ServerApi or close the browser; the login response can make the activity
 * restart itself with the current access token in the URL. The web view's pause, resume and
 * destroy follow the activity's.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.common.util.ImageUtils;
import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.student.discovery.ServerApi;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebConfig;
import com.just.agentweb.ChromeClientCallbackManager;

import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBrowser extends WakeableActivity {

    /**
     * Null when the intent had no URL; every use checks for that.
     */
    private AgentWeb agentWeb;

    /**
     * A null or empty title leaves the extra out, and onCreate then hides the action bar.
     */
    public static void start(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, WebBrowser.class);
        if (title != null && title.length() > 0)
            intent.putExtra("page_title", title);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * The page being shown; its token parameter is rewritten before a relaunch.
     */
    private Uri uri;

    /**
     * Does nothing unless ServerApi reports a login. Otherwise it finishes this instance and
     * starts a new one on the same URL, with the token query parameter set to the current access
     * token. A null uri starts a browser that loads no page.
     */
    private void relaunchWithToken() {
        ServerApi api = ServerApi.getInstance();
        if (api.isLogin()) {
            if (uri != null) {
                uri = ImageUtils.replaceQueryParameter(uri, "token", ServerApi.getInstance().getAccessToken());
            }
            finish();
            Intent intent = new Intent(this, WebBrowser.class);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // A missing extra becomes the text "null" here, but the check below reads the raw extra
        // and hides the bar in that case.
        final String title = String.valueOf(intent.getStringExtra("page_title"));
        setTitle(title);
        setContentView(R.layout.student_activity_web_browser);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The system title is turned off; the toolbar's own title view shows the text instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            ((TextView) toolbar.findViewById(com.stfalcon.chatkit.R.id.title)).setText(getTitle());
            if (TextUtils.isEmpty(intent.getStringExtra("page_title")))
                getSupportActionBar().hide();
        }
        uri = getIntent().getData();
        if (uri != null) {
            // Cookies are synced only from API 21; on older releases the page loads without the
            // server's cookies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AgentWebConfig.syncCookie(uri.toString(), ServerApi.getInstance().getCookieString(uri.toString()));
            }
            FrameLayout container = findViewById(com.stfalcon.chatkit.R.id.container);
            // The title callback ignores page titles, so the toolbar keeps the intent's title; a
            // load failure in the main frame shows the error layout.
            agentWeb = AgentWeb.with(this)
                    .setAgentWebParent(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    .useDefaultIndicator().setIndicatorColor(getResources().getColor(R.color.accent)).setReceivedTitleCallback(new ChromeClientCallbackManager.ReceivedTitleCallback() {
                        @Override
                        public void onReceivedTitle(WebView view, String title) {
                        }
                    }).setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            ServerApi api = ServerApi.getInstance();
                            // This runs on every page finish, so each reload of the login page
                            // fills and submits the form again from ServerApi's stored account.
                            if (url.startsWith("https://www.learning-portal.example/login.aspx")) {
                                // Fill in and submit the login form, only on the https page; values are quoted as JS string literals
                                view.loadUrl("javascript:" +
                                        "document.getElementById(\"txtLoginName\").value=" + JSONObject.quote(api.getAccount()) + ";" +
                                        "document.getElementById(\"txtPassword\").value=" + JSONObject.quote(api.getPassword()) + ";" +
                                        "document.getElementById(\"btnComfirm\").click();");
                            }
                        }
                    })
                    .setMainFrameErrorView(R.layout.webview_error_page, -1)
                    .createAgentWeb()
                    .ready()
                    .go(uri.toString());
            // Page scripts reach the bridge as window.android.callAndroid(jsonString).
            agentWeb.getJsInterfaceHolder().addJavaObject("android", new JsBridge(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.student_menu_browser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before the activity's own teardown.
        if (agentWeb != null)
            agentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // AgentWeb gets the key first; the activity sees only the keys it does not consume.
        if (agentWeb != null && agentWeb.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_refresh) {
            if (agentWeb != null)
                agentWeb.getLoader().reload();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // The web view is paused before the activity, and in onResume it resumes before the
        // activity does.
        if (agentWeb != null)
            agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (agentWeb != null)
            agentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    /**
     * Bridge object exposed to page scripts and used as the login callback. It holds the activity
     * through a SoftReference, so it does not keep the activity alive by itself; every use checks
     * for null.
     */
    private static class JsBridge implements ServerApi.ApiCallback {

        /**
         * JavascriptInterface methods run on a WebView background thread; this handler moves login
         * calls onto the main thread.
         */
        private Handler mainHandler = new Handler(Looper.getMainLooper());

        private SoftReference<WebBrowser> browserRef;

        JsBridge(WebBrowser browser) {
            this.browserRef = new SoftReference<>(browser);
        }

        /**
         * Logs in again with the stored account and password; this bridge receives onStart,
         * onError and onResponse.
         */
        private void relogin() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ServerApi api = ServerApi.getInstance();
                    api.login(
                            1,
                            api.getAccount(),
                            api.getPassword(),
                            JsBridge.this
                    );
                }
            });
        }

        @Override
        public void onStart(int requestId) {
            // A toast saying the session expired appears when the login request starts.
            final WebBrowser browser = browserRef.get();
            if (browser != null) {
                Toast.makeText(browser, R.string.toast_session_expired, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(int requestId, String error) {}

        /**
         * A null body is ignored; when parseUserInfo returns null for the body, the browser
         * relaunches with the current access token.
         */
        @Override
        public void onResponse(int requestId, String json) {
            if (json != null) {
                final ServerApi api = ServerApi.getInstance();
                if (api.parseUserInfo(json) == null) {
                    final WebBrowser browser = browserRef.get();
                    if (browser != null) {
                        browser.relaunchWithToken();
                    }
                }
            }
        }

        /**
         * msg must be a JSON object whose integer "what" picks the action: {"what":1001} logs in
         * again, and {"what":1002} closes the browser. Other codes are ignored. Bad JSON or a
         * missing "what" throws JSONException, which is caught and printed.
         */
        @JavascriptInterface
        public void callAndroid(String msg) {
            if (msg != null) {
                try {
                    final JSONObject json = new JSONObject(msg);
                    switch (json.getInt("what")) {
                        case 1001: {
                            relogin();
                            break;
                        }
                        case 1002: {
                            final WebBrowser browser = browserRef.get();
                            if (browser != null) {
                                // Called off the UI thread, so finish goes through runWhenResumed:
                                // it runs on the UI thread if the activity is resumed, or else
                                // waits for the next resume.
                                browser.runWhenResumed(new Runnable() {
                                    @Override
                                    public void run() {
                                        browser.finish();
                                    }
                                });
                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(getClass().getSimpleName(), "消息不能为空");
            }
        }
    }

}
