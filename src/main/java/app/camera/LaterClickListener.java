/*
 * "Later" button: pushes the stored review trigger 50 events further on, saves the profile, and
 * closes the prompt screen.
 */
package app.camera;

import android.view.View;

import com.teldanex.mysymptoms.MySymptomsActivity;

class LaterClickListener implements View.OnClickListener {
    private final ReviewPromptFragment host;

    LaterClickListener(ReviewPromptFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        // Adds to the current value rather than to an event count, so 100 becomes 150, and
        // pressing Later again moves it another 50.
        host.userData.reviewAtEventNumber = host.userData.reviewAtEventNumber + 50;
        host.dataStore.updateWithTransaction(host.userData);
        ((MySymptomsActivity) (host.getActivity())).hideKeyboardAndPop();
    }
}
