/*
 * Makes the clicked view invisible, so it keeps its layout space; the fragment argument is unused.
 */
package app.camera;

import android.view.View;

class HideOnClickListener implements View.OnClickListener {
    HideOnClickListener(EventFragment eventFragment) {
    }

    @Override
    public void onClick(View v) {
        v.setVisibility(View.INVISIBLE);
    }
}
