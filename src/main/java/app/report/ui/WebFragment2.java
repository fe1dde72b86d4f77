/*
 * Screen that shows one URL in a JavaScript-enabled WebView with an optional progress bar.
 * newInstance packs the title, URL and progress flag into the arguments, onCreate unpacks them
 * into fields, and onCreateView sets the action bar title, wires the WebView client and back-key
 * listener and starts the load.
 */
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

    public static final WebFragment2 newInstance(String title, String url, boolean showProgress)
    {
        // Always build it here: onCreate reads getArguments(), which is null for an instance made
        // without them.
        WebFragment2 f = new WebFragment2();
        Bundle bdl = new Bundle(1);
        bdl.putString("TITLE", title);
        bdl.putString("URL", url);
        bdl.putBoolean("SHOW_PROGRESS", showProgress);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and clears the inherited items, leaving this screen
        // without menu actions.
        setHasOptionsMenu(true);

        // Arguments are read once here, before onCreateView uses the fields.
        this.title = getArguments().getString("TITLE");
        this.url = getArguments().getString("URL");
        this.showProgress = getArguments().getBoolean("SHOW_PROGRESS");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.screen_web, container, false);
        trackScreen("HelpFragment");

        ((androidx.appcompat.app.AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle(this.title);

        final WebView webView = (WebView)this.rootView.findViewById(R.id.webView1);
        // JavaScript is on for every page this WebView loads, including followed links.
        webView.getSettings().setJavaScriptEnabled(true);

        final ProgressBar progressBar = (ProgressBar)this.rootView.findViewById(R.id.web_progress);
        // The flag sets the bar's first state; ProgressWebViewClient2 then shows it while a page
        // loads and hides it when loading ends.
        if (!this.showProgress) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        webView.setWebViewClient(new ProgressWebViewClient2(this, progressBar));
        // Back steps through the pages visited before it leaves the screen.
        webView.setOnKeyListener(new WebBackKeyListener(this));
        // Loads only after the client and key listener are set, so the first page already goes
        // through them.
        webView.loadUrl(this.url);

        return this.rootView;
    }
}
