/*
 * Shows a progress bar while a WebView loads a page and hides it when loading finishes. Clicked
 * links are loaded in the same WebView rather than handed elsewhere, and returning true tells the
 * platform the URL has been handled.
 */
package app.report.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

class ProgressWebViewClient2 extends WebViewClient {
	final ProgressBar progressBar;

	ProgressWebViewClient2(WebFragment2 c,
			ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		this.progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		this.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		this.progressBar.setVisibility(View.GONE);
		return true;
	}
}
