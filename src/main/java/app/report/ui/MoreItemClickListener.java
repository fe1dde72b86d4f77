/*
 * Maps a tap on the More list to an action by its position, following the row order built in
 * MoreFragment.populateMenu. Positions are first normalised for the optional Premium Upgrade row.
 * Fixed positions then cover the info, report and manage rows, and the trailing rows shift by the
 * research and backup offsets.
 */
package app.report.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.reaction.load.PurchaseFragment;

import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

class MoreItemClickListener implements AdapterView.OnItemClickListener {
    final MoreFragment moreFragment;

    MoreItemClickListener(MoreFragment moreFragment) {
        this.moreFragment = moreFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MySymptomsActivity activity = (MySymptomsActivity) moreFragment.getActivity();
        // Before a session starts, the upgrade row sits at position 1 and pushes the purchase
        // screen. Subtracting one then lines every later row up with the session-started layout,
        // and the upgrade tap itself becomes 0, which matches nothing below.
        int adjustedPosition = position;
        if (!MySymptomsApplication.sessionStarted) {
            if (adjustedPosition == 1) {
                activity.pushFragmentAnimated(new PurchaseFragment(), true);
            }
            adjustedPosition -= 1;
        }
        // Rows after the optional research and backup entries shift by their presence
        int researchOffset = moreFragment.hasResearch ? 1 : 0;
        // Same condition populateMenu uses to add the Diary Backup row, so both sides agree on
        // whether it exists.
        boolean hasBackup = MySymptomsApplication.sessionStarted && SessionManager.getInstance().getSession() != null
                && !SessionManager.getInstance().getSession().dataOptedIn;
        int backupOffset = hasBackup ? 1 : 0;
        // Positions 8 and 10 are the REPORTS and MANAGE headers and have no branch. Example with
        // both optional rows present: Research Studies is 13, Diary Backup 14, Report an Issue 16
        // and Suggest an Improvement 17.
        if (adjustedPosition == 1) {
            activity.pushFragmentAnimated(new QuickStartFragment(), true);
        } else if (adjustedPosition == 2) {
            activity.pushFragmentAnimated(WebFragment2.newInstance("FAQs", "https://appvendor.example/wp/faqs", false), true);
        } else if (adjustedPosition == 3) {
            activity.pushFragmentAnimated(WebFragment2.newInstance("User Guide", "file:///android_asset/UserGuide.htm", false), true);
        } else if (adjustedPosition == 4) {
            activity.pushFragmentAnimated(new AboutFragment(), true);
        } else if (adjustedPosition == 5) {
            activity.pushFragmentAnimated(new ReviewFragment(), true);
        } else if (adjustedPosition == 6) {
            // Any exception from opening the external link yields an apology toast instead of a
            // crash; the thanks toast shows only after a successful start.
            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("http://twitter.com/exampleapp"));
                moreFragment.startActivity(intent);
                Toast.makeText(moreFragment.getActivity(), "Thanks!", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(moreFragment.getActivity(), "Sorry - something went wrong!", Toast.LENGTH_LONG).show();
            }
        } else if (adjustedPosition == 7) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://www.facebook.com/pages/ExampleApp/100000000000000"));
                moreFragment.startActivity(intent);
                Toast.makeText(moreFragment.getActivity(), "Thanks!", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(moreFragment.getActivity(), "Sorry - something went wrong!", Toast.LENGTH_LONG).show();
            }
        } else if (adjustedPosition == 9) {
            activity.pushFragmentAnimated(new ExportDiaryFragment(), true);
        } else if (adjustedPosition == 11) {
            activity.pushFragmentAnimated(new ReminderFragment(), true);
        } else if (adjustedPosition == 12) {
            activity.pushFragmentAnimated(new SettingsFragment(), true);
        } else if (moreFragment.hasResearch && adjustedPosition == 13) {
            activity.pushFragmentAnimated(new ResearchStudiesFragment(), true);
        } else if (!hasBackup || adjustedPosition != 13 + researchOffset) {
            if (adjustedPosition == 14 + backupOffset + researchOffset) {
                activity.pushFragmentAnimated(new ReportIssueFragment(), true);
            } else if (adjustedPosition == 15 + backupOffset + researchOffset) {
                moreFragment.sendEnhancementSuggestion();
            }
        } else {
            moreFragment.requestBackup();
        }
    }
}
