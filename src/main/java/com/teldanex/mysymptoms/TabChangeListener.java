package com.teldanex.mysymptoms;

import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import androidx.fragment.app.k;
import androidx.fragment.app.p0;
import androidx.fragment.app.u;

import com.mhs.mysymptoms.R;

import java.util.ArrayList;

class TabChangeListener implements TabHost.OnTabChangeListener {
    final MySymptomsActivity activity;

    TabChangeListener(MySymptomsActivity mySymptomsActivity) {
        this.activity = mySymptomsActivity;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Saves the old tab before switching, so its top fragment can be removed.
        this.activity.tabTag = this.activity.currentTab;
        this.activity.currentTab = tabId;
        this.activity.getWindow().getDecorView().setSystemUiVisibility(0);
        this.activity.k().n();
        u fragmentManager = this.activity.g();
        InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService("input_method");
        if (this.activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(this.activity.getCurrentFocus().getWindowToken(), 2);
        }
        ArrayList tabStack = this.activity.getTabStack(this.activity.tabTag);
        int size = tabStack.size();
        if (size > 0) {
            k previousFragment = (k) tabStack.get(size - 1);
            p0 transaction = fragmentManager.a();
            transaction.c(previousFragment);
            transaction.a();
        }
        ArrayList tabStack2 = this.activity.getTabStack(this.activity.currentTab);
        int size2 = tabStack2.size();
        if (size2 > 0) {
            k nextFragment = (k) tabStack2.get(size2 - 1);
            // Already added, so it is not added a second time.
            if (nextFragment.L()) {
                return;
            }
            p0 transaction2 = fragmentManager.a();
            transaction2.a(R.id.tabcontent, nextFragment);
            transaction2.a();
        }
    }
}
