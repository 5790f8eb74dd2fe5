/*
 * Stand-in for com.just.agentweb.AgentWebConfig (AgentWeb library, not served by a registry):
 * hands the app's cookies for a page to the WebView's CookieManager.
 */
package com.just.agentweb;

import android.webkit.CookieManager;

public class AgentWebConfig {

    public static void syncCookie(String url, String cookies) {
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (cookies != null) {
            cookieManager.setCookie(url, cookies);
        }
        cookieManager.flush();
    }
}
