/*
 * Lets the Back key step back through a WebView's history: on key down, if the view can go back it
 * does and consumes the event; otherwise Back passes on unhandled.
 */
package app.report.ui;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

class WebBackKeyListener implements View.OnKeyListener {
	WebBackKeyListener(WebFragment2 callback) {		
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			WebView webView = (WebView) v;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (webView.canGoBack()) {
					webView.goBack();
					return true;
				}
				break;
			}
		}
		return false;
	}
}
