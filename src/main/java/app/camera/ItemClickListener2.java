/*
 * View click handler for an EventFragment2: it sets the panel's reserved field to 2 while
 * showDuration is on, and opens the duration picker when the clicked view's id is 3.
 */
package app.camera;

import android.view.View;

class ItemClickListener2 implements View.OnClickListener {
    final EventFragment2 panel;

    ItemClickListener2(EventFragment2 fragment) {
        panel = fragment;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();


        if (panel.showDuration){
            panel.reserved =2;
        }

        if (id == 3){
            //Duration
            panel.showDurationPicker();

        }

    }
}
