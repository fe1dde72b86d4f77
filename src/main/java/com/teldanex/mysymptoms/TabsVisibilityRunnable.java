/*
 * Runnable posted by KeyboardVisibilityListener 50 ms after a layout in which no keyboard was
 * detected; it makes the tab bar and add button visible again.
 */
package com.teldanex.mysymptoms;

import android.view.View;

import com.mhs.mysymptoms.R;

class TabsVisibilityRunnable implements Runnable {
    final KeyboardVisibilityListener outer;

    TabsVisibilityRunnable(KeyboardVisibilityListener keyboardVisibilityListener) {
        this.outer = keyboardVisibilityListener;
    }

    @Override
    public void run() {
        // Both views are looked up on every run through the listener's view, so the runnable needs
        // no references of its own.
        View tabsView = this.outer.view.findViewById(android.R.id.tabs);
        View addButton = this.outer.view.findViewById(R.id.addButton);
        tabsView.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
    }
}
