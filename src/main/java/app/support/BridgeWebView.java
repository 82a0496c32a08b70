package app.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import uy.com.telratro.mainbanking.MainActivity;

/**
 * The WebView that runs the bundled web app. The paused flag keeps the activity's pause and resume
 * paired.
 */
public class BridgeWebView extends WebView {
    /**
     * The activity's pause and resume handling reads and writes this flag, so a resume is only
     * acted on after a matching pause.
     */
    public boolean paused;

    public BridgeWebView(Context context) {
        super(context);
    }

    /**
     * The bundled page and the bridge need JavaScript and DOM storage.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void configure(MainActivity activity, WebChromeClient chromeClient) {
        // Works on the activity's webView field, which must already be set when this is called.
        WebSettings settings = activity.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        activity.webView.setWebChromeClient(chromeClient);
    }

    /**
     * Empties and expires every cookie the CookieManager holds for the url, then writes the change
     * out. The value is emptied first, for a cookie manager that ignores an expired cookie.
     */
    public static void clearCookies(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        if (cookies != null) {
            // Cookie pairs come back joined by "; ", so the trim drops the leading space. A pair
            // without "=" is taken whole as the name.
            for (String cookie : cookies.split(";")) {
                String name = cookie.split("=", 2)[0].trim();
                cookieManager.setCookie(url, name + "=");
                cookieManager.setCookie(url, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            }
        }
        // Flush writes the cleared cookies to storage even if the process ends soon after.
        cookieManager.flush();
    }

    /**
     * The result is discarded. Like every WebView call, this must run on the UI thread.
     */
    public void runScript(String script) {
        evaluateJavascript(script, null);
    }
}
