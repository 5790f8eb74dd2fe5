/*
 * Stand-in for com.just.agentweb.ChromeClientCallbackManager (AgentWeb library, not served by a registry):
 * only the title callback WebBrowser passes to AgentWeb.
 */
package com.just.agentweb;

import android.webkit.WebView;

public class ChromeClientCallbackManager {

    public interface ReceivedTitleCallback {
        void onReceivedTitle(WebView view, String title);
    }
}
