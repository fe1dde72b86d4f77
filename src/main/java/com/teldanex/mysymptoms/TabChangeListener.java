/*
 * Tab switch handler for MySymptomsActivity. It records the previous and new tab, restores the
 * system UI and action bar, and hides the soft keyboard. It then detaches the top fragment of the
 * old tab's stack and attaches the top fragment of the new tab's stack. For example, switching
 * from tab a to tab b removes a's last fragment and adds b's last fragment into R.id.tabcontent.
 */
package com.teldanex.mysymptoms;

import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.mhs.mysymptoms.R;

import java.util.ArrayList;

class TabChangeListener implements TabHost.OnTabChangeListener {
    final MySymptomsActivity activity;

    TabChangeListener(MySymptomsActivity mySymptomsActivity) {
        this.activity = mySymptomsActivity;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Order matters: the old tab is copied into tabTag before currentTab is overwritten;
        // swapped, both would hold the new tab.
        this.activity.tabTag = this.activity.currentTab;
        this.activity.currentTab = tabId;
        // 0 clears all system UI flags, undoing any fullscreen mode and bringing back the status
        // bar.
        this.activity.getWindow().getDecorView().setSystemUiVisibility(0);
        this.activity.getSupportActionBar().show();
        FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService("input_method");
        if (this.activity.getCurrentFocus() != null) {
            // 2 is HIDE_NOT_ALWAYS. The null check is needed because no view may hold focus during
            // a tab change.
            inputMethodManager.hideSoftInputFromWindow(this.activity.getCurrentFocus().getWindowToken(), 2);
        }
        ArrayList tabStack = this.activity.getTabStack(this.activity.tabTag);
        int size = tabStack.size();
        // Only the top of the old stack is removed from the fragment manager; the stack list
        // itself is left unchanged, so that fragment can be added back when its tab returns.
        if (size > 0) {
            Fragment previousFragment = (Fragment) tabStack.get(size - 1);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(previousFragment);
            transaction.commit();
        }
        ArrayList tabStack2 = this.activity.getTabStack(this.activity.currentTab);
        int size2 = tabStack2.size();
        if (size2 > 0) {
            Fragment nextFragment = (Fragment) tabStack2.get(size2 - 1);
            // If the new tab's top fragment is still attached, adding it again would fail, so the
            // method stops here.
            if (nextFragment.isAdded()) {
                return;
            }
            FragmentTransaction transaction2 = fragmentManager.beginTransaction();
            // Adds rather than replaces, relying on the removal above to clear the old tab's
            // fragment from the container.
            transaction2.add(R.id.tabcontent, nextFragment);
            transaction2.commit();
        }
    }
}
