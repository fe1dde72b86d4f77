/*
 * WebView client that loads every followed link in the same WebView and hides the given progress
 * bar.
 */
package app.report.ui;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

class ProgressWebViewClient extends WebViewClient {
    final ProgressBar progressBar;

    ProgressWebViewClient(WebFragment2 webfragment2, ProgressBar progressbar) {
        super();
        progressBar = progressbar;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String s) {
        webview.loadUrl(s);
        progressBar.setVisibility(View.GONE);

        // True marks the URL as handled here, so no other app opens it.
        return true;
    }
}
