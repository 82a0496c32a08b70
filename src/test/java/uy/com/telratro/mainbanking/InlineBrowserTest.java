/*
 * Starts InlineBrowser directly with a url extra and a deleteCookiesOnClose flag. The tests check
 * that it loads the page, that its toolbar buttons drive the WebView, that load errors show a
 * message whose OK button closes it, and that closing clears the page's cookie only when asked.
 * Each open sets a session cookie first, so the cookie left afterwards shows whether clearing took
 * place.
 */
package uy.com.telratro.mainbanking;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import sv.com.cuscatlan.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InlineBrowserTest {

	public static final String url = "https://banco.example/ayuda";

	/**
	 * The cookie is set again on each call, so a later open starts from "session=abc".
	 */
	public InlineBrowser open(boolean deleteCookiesOnClose) {
		CookieManager.getInstance().setCookie(url, "session=abc");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InlineBrowser.class)
				.putExtra("url", url).putExtra("deleteCookiesOnClose", deleteCookiesOnClose);
		return Robolectric.buildActivity(InlineBrowser.class, intent).setup().get();
	}

	/**
	 * Idles the main looper so that anything the click posts has run before the assertions.
	 */
	public void click(InlineBrowser browser, int id) {
		browser.findViewById(id).performClick();
		AppTest.idle();
	}

	@Test
	public void loadsTheUrlAndItsButtonsDriveTheWebView() {
		InlineBrowser browser = open(false);
		WebView view = browser.findViewById(R.id.inlineBrowser_webView);
		ShadowWebView shadow = shadowOf(view);
		assertEquals(url, shadow.getLastLoadedUrl());

		WebViewClient client = shadow.getWebViewClient();
		client.onPageStarted(view, url, null);
		assertEquals(View.VISIBLE, browser.findViewById(R.id.inlineBrowser_spinner).getVisibility());
		assertEquals(View.INVISIBLE, browser.findViewById(R.id.inlineBrowser_refresh).getVisibility());
		// While loading, the spinner shows in place of the refresh button, and they swap back when
		// the page finishes.
		client.onPageFinished(view, url);
		assertEquals(View.INVISIBLE, browser.findViewById(R.id.inlineBrowser_spinner).getVisibility());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.inlineBrowser_refresh).getVisibility());

		// With no history, back does not call goBack. After two entries are pushed, it calls it
		// once.
		click(browser, R.id.inlineBrowser_back);
		assertEquals(0, shadow.getGoBackInvocations());
		shadow.pushEntryToHistory("https://banco.example/a");
		shadow.pushEntryToHistory("https://banco.example/b");
		click(browser, R.id.inlineBrowser_back);
		assertEquals(1, shadow.getGoBackInvocations());
		click(browser, R.id.inlineBrowser_forward);
		assertEquals(1, shadow.getGoForwardInvocations());
		click(browser, R.id.inlineBrowser_refresh);
		assertEquals(1, shadow.getReloadInvocations());
	}

	@Test
	public void errorsShowTheirMessageAndOkCloses() {
		InlineBrowser browser = open(false);
		WebView view = browser.findViewById(R.id.inlineBrowser_webView);
		WebViewClient client = shadowOf(view).getWebViewClient();

		// A timeout shows its own message string.
		client.onReceivedError(view, WebViewClient.ERROR_TIMEOUT, "timeout", url);
		AppTest.idle();
		assertEquals(browser.getString(R.string.inline_browser_error_timeout), AppTest.dialogMessages().get(0));

		// The first dialog is dismissed, so the next one is the only dialog showing and comes
		// first in dialogMessages.
		ShadowDialog.getLatestDialog().dismiss();
		// The handler is built by reflection, and the error is null. The message shown is the
		// generic one.
		client.onReceivedSslError(view, ReflectionHelpers.callConstructor(SslErrorHandler.class), null);
		AppTest.idle();
		assertEquals(browser.getString(R.string.inline_browser_error_generic), AppTest.dialogMessages().get(0));

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTest.idle();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void closeAndBackClearTheCookiesOnlyWhenAsked() {
		InlineBrowser keeping = open(false);
		keeping.onBackPressed();
		assertTrue(keeping.isFinishing());
		// With the flag off, back closes the browser and the cookie stays as it was.
		assertEquals("session=abc", CookieManager.getInstance().getCookie(url));

		InlineBrowser clearing = open(true);
		click(clearing, R.id.inlineBrowser_close);
		assertTrue(clearing.isFinishing());
		// With the flag on, the cookie's value is emptied, which leaves "session=".
		assertEquals("session=", CookieManager.getInstance().getCookie(url));

		clearing = open(true);
		clearing.onBackPressed();
		// The back key clears the cookie the same way the close button does.
		assertEquals("session=", CookieManager.getInstance().getCookie(url));
	}

}
