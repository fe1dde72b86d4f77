package app.report.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;

public class WebFragment2 extends ScreenFragment {
    private View rootView;
    private String url;
    private boolean showProgress;
    private String title;

    /**
     * The arguments are kept in the fragment's Bundle so title, URL and progress flag survive
     * recreation. The Bundle's capacity of 1 is only a hint, and it grows to hold all three.
     */
    public static final WebFragment2 newInstance(String title, String url, boolean showProgress)
    {
        WebFragment2 f = new WebFragment2();
        Bundle bdl = new Bundle(1);
        bdl.putString("TITLE", title);
        bdl.putString("URL", url);
        bdl.putBoolean("SHOW_PROGRESS", showProgress);
        f.m(bdl);
        return f;
    }

    @Override
    public void Y() {
        super.Y();
        ((MySymptomsActivity) j()).k().d(true);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        i(true);

        // The arguments are read on every create, so a fragment built without newInstance has no
        // arguments to read.
        this.title = o().getString("TITLE");
        this.url = o().getString("URL");
        this.showProgress = o().getBoolean("SHOW_PROGRESS");
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
        menu.clear();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.screen_web, container, false);
        trackScreen("HelpFragment");

        ((androidx.appcompat.app.v) this.j()).k().a(this.title);

        final WebView webView = (WebView)this.rootView.findViewById(R.id.webView1);
        // JavaScript is enabled for every URL loaded, including pages reached through links.
        webView.getSettings().setJavaScriptEnabled(true);

        final ProgressBar progressBar = (ProgressBar)this.rootView.findViewById(R.id.web_progress);
        // The progress bar only shows until the first link is followed; ProgressWebViewClient
        // hides it then, even if the page is still loading.
        if (!this.showProgress) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        webView.setWebViewClient(new ProgressWebViewClient(this, progressBar));
        webView.loadUrl(this.url);

        return this.rootView;
    }
}
