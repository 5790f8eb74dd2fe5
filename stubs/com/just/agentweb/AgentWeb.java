/*
 * Stand-in for com.just.agentweb.AgentWeb (AgentWeb library, not served by a registry): a plain WebView
 * in the given parent with a progress indicator, title callback, WebViewClient, main-frame error view,
 * JS interfaces, life cycle, back key through the history and reload, in the builder chain WebBrowser uses.
 */
package com.just.agentweb;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Builds, on construction, a frame holding a JavaScript-enabled WebView, a horizontal progress bar
 * and an optional hidden error layout, and adds that frame to the parent; the inner helpers all
 * act on that one WebView.
 */
public class AgentWeb {

    private final WebView webView;
    private final FrameLayout frame;
    private final ProgressBar indicator;
    private View errorView;

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    private AgentWeb(final Builder b) {
        frame = new FrameLayout(b.activity);
        webView = new WebView(b.activity);
        webView.getSettings().setJavaScriptEnabled(true);
        frame.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        indicator = new ProgressBar(b.activity, null, android.R.attr.progressBarStyleHorizontal);
        if (b.indicatorColor != 0) {
            indicator.setProgressTintList(ColorStateList.valueOf(b.indicatorColor));
        }
        frame.addView(indicator, new FrameLayout.LayoutParams(-1, 6));
        if (b.errorLayout != 0) {
            errorView = LayoutInflater.from(b.activity).inflate(b.errorLayout, frame, false);
            errorView.setVisibility(View.GONE);
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.reload();
                }
            });
            frame.addView(errorView);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                indicator.setProgress(newProgress);
                indicator.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (b.titleCallback != null) {
                    b.titleCallback.onReceivedTitle(view, title);
                }
            }
        });
        final WebViewClient client = b.webViewClient;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only onPageFinished reaches the builder's client in this stub, while AgentWeb
                // also passes the client's other callbacks on, such as shouldOverrideUrlLoading.
                client.onPageFinished(view, url);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // called for the main frame only
                if (errorView != null) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
        b.parent.addView(frame, b.layoutParams);
    }

    public AgentWeb ready() {
        return this;
    }

    public AgentWeb go(String url) {
        webView.loadUrl(url);
        return this;
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return new JsInterfaceHolder();
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle();
    }

    public Loader getLoader() {
        return new Loader();
    }

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private int indicatorColor;
        private ChromeClientCallbackManager.ReceivedTitleCallback titleCallback;
        private WebViewClient webViewClient;
        private int errorLayout;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        public Builder useDefaultIndicator() {
            return this;
        }

        public Builder setIndicatorColor(int color) {
            indicatorColor = color;
            return this;
        }

        public Builder setReceivedTitleCallback(ChromeClientCallbackManager.ReceivedTitleCallback callback) {
            titleCallback = callback;
            return this;
        }

        public Builder setWebViewClient(WebViewClient client) {
            webViewClient = client;
            return this;
        }

        /**
         * A click anywhere on the error layout reloads the page (WebBrowser's clickId is -1).
         */
        public Builder setMainFrameErrorView(int layout, int clickId) {
            // clickId is ignored in this stub; in AgentWeb it names the view in the error layout
            // whose click reloads the page.
            errorLayout = layout;
            return this;
        }

        public AgentWeb createAgentWeb() {
            return new AgentWeb(this);
        }
    }

    public class JsInterfaceHolder {
        public JsInterfaceHolder addJavaObject(String name, Object object) {
            webView.addJavascriptInterface(object, name);
            return this;
        }
    }

    public class WebLifeCycle {
        public void onPause() {
            webView.onPause();
        }

        public void onResume() {
            webView.onResume();
        }

        public void onDestroy() {
            frame.removeAllViews();
            webView.destroy();
        }
    }

    public class Loader {
        public void reload() {
            webView.reload();
        }
    }
}
