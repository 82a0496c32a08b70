/*
 * Opens the url extra in a full-screen WebView with JavaScript and pinch zoom enabled, and offers
 * close, back, forward and refresh buttons. The WebViewClient swaps the refresh button for a
 * spinner while a page loads. It turns load errors and certificate errors into an alert whose OK
 * button uses CloseClickListener. Closing by the close button or the back key finishes the
 * activity with a slide-down animation. When the deleteCookiesOnClose extra is true, cookies for
 * the url are cleared first.
 */
package uy.com.telratro.mainbanking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import app.support.BridgeWebView;
import app.support.CloseClickListener;

import sv.com.cuscatlan.R;

public class InlineBrowser extends Activity {

	public String url;
	public boolean deleteCookiesOnClose;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The intent must carry extras, because getExtras returns null without them and reading
		// url would then fail.
		Bundle extra = intent.getExtras();

		url = extra.getString("url");
		deleteCookiesOnClose = extra.getBoolean("deleteCookiesOnClose");

		setContentView(R.layout.activity_inline_browser);

		final WebView view = findViewById(R.id.inlineBrowser_webView);
		Button closeButton = findViewById(R.id.inlineBrowser_close);
		Button backButton = findViewById(R.id.inlineBrowser_back);
		Button forwardButton = findViewById(R.id.inlineBrowser_forward);
		final Button refreshButton = findViewById(R.id.inlineBrowser_refresh);
		final ProgressBar spinner = findViewById(R.id.inlineBrowser_spinner);

		WebSettings settings = view.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		// Wide viewport plus overview mode lays pages out at their declared width and zooms out to
		// fit the screen. The zoom buttons stay hidden while pinch zoom still works.
		settings.setUseWideViewPort(true);
		settings.setDisplayZoomControls(false);

		view.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				refreshButton.setVisibility(Button.INVISIBLE);
				spinner.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				spinner.setVisibility(View.INVISIBLE);
				refreshButton.setVisibility(Button.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps every link navigation inside this WebView instead of
				// handing it to another app.
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				int message = R.string.inline_browser_error_generic;
				// Only a timeout gets its own message; every other error code shows the generic
				// one.
				if (errorCode == ERROR_TIMEOUT) {
					message = R.string.inline_browser_error_timeout;
				}

				showErrorDialog(InlineBrowser.this, getString(message));
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load instead of proceeding, and then shows the
				// generic error.
				handler.cancel();
				showErrorDialog(InlineBrowser.this,
						getString(R.string.inline_browser_error_generic));
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (deleteCookiesOnClose) {
					BridgeWebView.clearCookies(InlineBrowser.this, url);
				}

				finish();
				overridePendingTransition(R.anim.none, R.anim.slide_out_down);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the first page in history this does nothing.
				if (view.canGoBack()) {
					view.goBack();
				}
			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (view.canGoForward()) {
					view.goForward();
				}
			}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.reload();
			}
		});

		view.loadUrl(url);
	}

	public static void showErrorDialog(InlineBrowser browser, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(browser);
		builder.setMessage(message).setPositiveButton(android.R.string.ok,
				new CloseClickListener(browser));
		AlertDialog dialog = builder.create();
		// Touches outside the alert do not dismiss it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		// The back key closes the browser instead of going back in page history; only the back
		// button moves through history.
		if (deleteCookiesOnClose) {
			BridgeWebView.clearCookies(this, url);
		}

		finish();
		overridePendingTransition(R.anim.none, R.anim.slide_out_down);
	}

}
