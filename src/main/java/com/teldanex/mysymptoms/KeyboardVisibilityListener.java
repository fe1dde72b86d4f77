/*
 * Layout listener that infers the soft keyboard from a height gap. When the root view is more than
 * 200dp taller than the watched view, it hides the tab bar and add button. Otherwise it posts
 * TabsVisibilityRunnable to show them again 50 ms later.
 */
package com.teldanex.mysymptoms;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import com.mhs.mysymptoms.R;

class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MySymptomsActivity activity;
    final View view;

    KeyboardVisibilityListener(MySymptomsActivity mySymptomsActivity, View rootView) {
        this.activity = mySymptomsActivity;
        this.view = rootView;
    }

    @Override
    public void onGlobalLayout() {
        // A gap larger than 200dp, converted to pixels for this device, is taken as the keyboard
        // being open; smaller gaps such as system bars fall through to the restore branch.
        if (this.view.getRootView().getHeight() - this.view.getHeight() > MySymptomsActivity.dpToPx(this.activity.getApplicationContext(), 200.0f)) {
            View tabsView = this.view.findViewById(android.R.id.tabs);
            View addButton = this.view.findViewById(R.id.addButton);
            tabsView.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            return;
        }
        // The Handler binds to the current thread's looper, the UI thread for layout callbacks.
        // Every layout pass without the keyboard posts a fresh restore.
        new Handler().postDelayed(new TabsVisibilityRunnable(this), 50L);
    }
}
