/*
 * Terms and privacy screen that shows a bundled HTML asset in a WebView with JavaScript off and a
 * transparent background, plus a close button. Each resume sets the action-bar title, turns off
 * the up arrow and hides any keyboard left open by the previous screen, and the options menu is
 * cleared. The public activity field is not set here and must be filled by whoever creates the
 * fragment, because TermsRegisterClickListener uses it to remove this fragment.
 */
package app.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;

public class TermsFragment extends ScreenFragment {
    private View rootView;
    public androidx.fragment.app.FragmentActivity activity;

    @Override
    public void onResume() {
        super.onResume();
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Terms & Conditions + Privacy Policy");
        MySymptomsActivity mySymptomsActivity = (MySymptomsActivity) getActivity();
        mySymptomsActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // rootView is null before onCreateView has run, so the keyboard step is skipped in that
        // case.
        if (this.rootView != null) {
            ((InputMethodManager) getActivity().getSystemService("input_method")).hideSoftInputFromWindow(((View) this.rootView).getWindowToken(), 2);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menu.clear();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed so that onCreateOptionsMenu runs and clears the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.screen_terms, viewGroup, false);
        WebView webView = (WebView) ((View) this.rootView).findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setBackgroundColor(0);
        webView.loadUrl("file:///android_asset/About.htm");
        ((ImageButton) ((View) this.rootView).findViewById(R.id.closeButton)).setOnClickListener(new TermsRegisterClickListener(this));
        return this.rootView;
    }
}
