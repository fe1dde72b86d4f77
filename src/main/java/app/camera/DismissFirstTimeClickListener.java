/*
 * Dismisses the diary's first-time overlay and records that choice in the user session. The flag
 * firstTime_Diary is written into the session's userAttribs JSON, then the session is saved and a
 * sync is requested.
 */
package app.camera;

import android.view.View;

import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import app.model.UserSettings;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class DismissFirstTimeClickListener
implements View.OnClickListener {

    DismissFirstTimeClickListener(DiaryPageFragment diaryPageFragment) {
        this.fragment = diaryPageFragment;
    }

    @Override
    public void onClick(View v) {
        // Invisible, so the overlay keeps its layout space.
        this.fragment.firstTimeOverlay.setVisibility(View.INVISIBLE);
        try {
            // If userAttribs is not valid JSON or has no "firstTime" object, the JSONException is
            // caught and nothing is saved, though the overlay is already hidden.
            JSONObject userAttribsObj = new JSONObject(SessionManager.getInstance().getSession().userAttribs);
            JSONObject firstTimeObj = userAttribsObj.getJSONObject("firstTime");
            firstTimeObj.put("firstTime_Diary", false);
            userAttribsObj.put("firstTime", firstTimeObj);
            UserSettings sess = SessionManager.getInstance().getSession();
            sess.userAttribs = userAttribsObj.toString();
            // lastModified and revision are set before saveSession so the stored session carries
            // them.
            sess.lastModified = new Date();
            sess.revision = 0;
            SessionManager.getInstance().saveSession(sess);
            MySymptomsApplication.getInstance().requestSync();
        }
        catch (JSONException e) {}
    }

    final DiaryPageFragment fragment;
}
