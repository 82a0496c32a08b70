/*
 * Closes the inline browser when its dialog button is clicked. It first clears cookies for the
 * browser's URL when the browser is set to do so, then finishes with a slide-down exit transition.
 */
package app.support;

import android.content.DialogInterface;

import sv.com.cuscatlan.R;

import uy.com.telratro.mainbanking.InlineBrowser;

public class CloseClickListener implements DialogInterface.OnClickListener {
    public final InlineBrowser browser;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (browser.deleteCookiesOnClose) {
            BridgeWebView.clearCookies(browser, browser.url);
        }
        browser.finish();
        // overridePendingTransition applies to the finish() just before it, so it must come after
        // that call.
        browser.overridePendingTransition(R.anim.none, R.anim.slide_out_down);
    }

    public CloseClickListener(InlineBrowser browser) {
        this.browser = browser;
    }
}
