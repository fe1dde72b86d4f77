/*
 * Password-confirmed account deletion dialog: it shows the session's subject name, checks the
 * typed text against a value held on the session, sends a DELETE to the sync server and, on an
 * HTTP 200 reply, wipes every per-user table locally in one transaction. Control runs from the
 * delete button's listener into checkPassword, then deleteAccount, which starts ResetPasswordTask
 * with this fragment as its AccountCallback, so the outcome comes back through onResponse.
 * rootView is kept from onCreateView because deleteAccount and onResponse need the spinner later.
 * The fragment dismisses itself on pause and after a successful deletion.
 */
package app.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.db.DatabaseUpgrader;
import app.db.dao.AnalysisConfigDao;
import app.db.dao.AppConfigDao;
import app.db.dao.BrandDao;
import app.db.dao.ExportConfigDao;
import app.db.dao.FavouriteDao;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.ScoreDao;
import app.db.dao.ServingSizeDao;
import app.db.dao.UserReactionStore;
import app.db.dao.UserStore;
import app.model.TrackedEvent;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.AccountCallback;
import app.net.ApiRequest;
import app.net.HttpMethod;
import app.net.RequestType;
import app.net.ResetPasswordTask;

public class DeleteAccountFragment extends androidx.fragment.app.DialogFragment implements AccountCallback {
    
    /**
     * Set in onCreateView; deleteAccount and onResponse find the spinner through it, so both
     * depend on the view having been built.
     */
    private View rootView = null;
    
    // ------------------------------------------------------------------------------------------//
    // CALLBACKS
    // ------------------------------------------------------------------------------------------//
    
    @Override
    public void onPause() {
        // Dismissing on every pause means the dialog does not survive leaving the screen; it has
        // to be opened again to retry.
        dismiss();

        super.onPause();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Widened to full screen width after super.onStart(), where DialogFragment shows the
            // dialog; the height still follows the content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    
    @Override
    public void setArguments(Bundle savedBundle) {
        super.setArguments(savedBundle);
    }
    
    // ------------------------------------------------------------------------------------------//
    // VIEWS
    // ------------------------------------------------------------------------------------------//
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_password_confirm, container, false);
        
        getDialog().setTitle("Delete Account");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        EditText username = (EditText) rootView.findViewById(R.id.username);
        // Prefills the user field from the current session's subject name.
        username.setText(SessionManager.createSessionStore().subjectName);
        
        final EditText passwordText = (EditText) rootView.findViewById(R.id.passwordText);
        
        Button deleteButton = (Button) rootView.findViewById(R.id.deleteButton);
        // Both buttons get the password field so each can hide the keyboard from its window first;
        // delete then goes to checkPassword, cancel only dismisses.
        deleteButton.setOnClickListener(new DeletePasswordConfirmListener(this, passwordText));
        Button cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new CancelDeleteAccountListener(this, passwordText));
        
        return rootView;
    }
    
     @Override
    public void onResponse(Object response) {
        // Stays -1 unless a JSONObject reply has an integer http_statusCode: {"http_statusCode":
        // 401} gives 401 and the error branch, while a reply without the key throws JSONException
        // and resets it to -1.
        int httpStatusCode = -1;
        
         try {
             // Anything other than a JSON object (such as an exception) is treated as no reply.
             JSONObject jsonObject = response instanceof JSONObject ? (JSONObject) response : null;
             if (jsonObject != null) {
                 httpStatusCode = jsonObject.getInt("http_statusCode");
             }
         } catch (JSONException ex) {
             httpStatusCode = -1;
         }
        
        // Only an exact 200 wipes local data; any other code, -1 included, goes to the error alert
        // and keeps this dialog open for another attempt.
        if (httpStatusCode == 200) {

            // Every delete below runs in one SQLite transaction; setTransactionSuccessful is
            // reached only after the last one, so if a step throws, endTransaction in the finally
            // block rolls all tables back.
            DatabaseUpgrader.beginTransaction(DatabaseUpgrader.database);
            try {
                // ------------------------------------------
                // ANALYSISCONFIGS
                // ------------------------------------------
                
                AnalysisConfigDao analysisConfigDao = new AnalysisConfigDao(
                        DatabaseUpgrader.database, SessionManager.createSessionStore());
                // The DAOs scope the user in different ways: some are built with the session store
                // and delete for it, others take the session id or uuid as an argument.
                analysisConfigDao.deleteForUser();
                
                // ------------------------------------------
                // APPCONFIGS
                // ------------------------------------------
                
                AppConfigDao appConfigDao = new AppConfigDao(DatabaseUpgrader.database);
                appConfigDao.deleteForUser(SessionManager.createSessionStore().id);
                
                // ------------------------------------------
                // BRANDS
                // ------------------------------------------

                BrandDao brandDao = new BrandDao(DatabaseUpgrader.database);
                brandDao.deleteBrandByUserId(SessionManager.createSessionStore().uuid);
                
                // ------------------------------------------
                // EXPORTCONFIG
                // ------------------------------------------
                
                ExportConfigDao exportConfigDao = new ExportConfigDao(DatabaseUpgrader.database);
                exportConfigDao.deleteExportConfigByUserId(SessionManager.createSessionStore().id);
                
                // ------------------------------------------
                // FAVOURITES
                // ------------------------------------------
                
                FavouriteDao favDao = new FavouriteDao(DatabaseUpgrader.database, SessionManager.createSessionStore());
                favDao.deleteAllForUser();
                
                // ------------------------------------------
                // INGESTEDITEMS
                // ------------------------------------------
                
                IngestedStore itemDao = new IngestedStore(DatabaseUpgrader.database,
                        SessionManager.createSessionStore());
                itemDao.deleteAll();
                
                // ------------------------------------------
                // INGESTEDDETAILS
                // ------------------------------------------
                
                IngestedDetailDao detailDao = new IngestedDetailDao(DatabaseUpgrader.database,
                        SessionManager.createSessionStore());
                
                // ------------------------------------------
                // INGESTEDEVENTS
                // ------------------------------------------
                
                IngestedEventStore eventStore = new IngestedEventStore(DatabaseUpgrader.database,
                        SessionManager.createSessionStore());
                
                String where = "";
                // Event details are removed per event before the events themselves, because the
                // event rows supply the ids that deleteDetailsByEventId needs.
                ArrayList<TrackedEvent> events = eventStore.queryActiveWhere(where);
                for (TrackedEvent event : events) {
                    detailDao.deleteDetailsByEventId(event.id);
                }
                
                eventStore.deleteAllForUser();
                
                // ------------------------------------------
                // INGESTEDLINKS
                // ------------------------------------------
                
                IngestedLinkDao linkDao = new IngestedLinkDao(DatabaseUpgrader.database,
                        SessionManager.createSessionStore());
                linkDao.deleteAllForUser();
                
                // ------------------------------------------
                // REACTIONS
                // ------------------------------------------
                
                ReactionDao reactionDao = new ReactionDao(DatabaseUpgrader.database, SessionManager.createSessionStore());
                reactionDao.deleteReactionsForUser();
                
                // ------------------------------------------
                // REACTIONEVENT
                // ------------------------------------------
                
                ReactionEventDao reactionEventDao = new ReactionEventDao(DatabaseUpgrader.database,
                        SessionManager.createSessionStore());
                reactionEventDao.deleteAllForUser();
                
                // ------------------------------------------
                // REACTIONEVENTTYPES
                // ------------------------------------------
                
                ReactionEventTypeDao reactionEventTypeDao = new ReactionEventTypeDao(DatabaseUpgrader.database,
                        SessionManager.createSessionStore());
                reactionEventTypeDao.deleteAllForUser();
                
                // ------------------------------------------
                // SCORES
                // ------------------------------------------
                
                ScoreDao scoreDao = new ScoreDao(DatabaseUpgrader.database);
                scoreDao.deleteByUserId(SessionManager.createSessionStore().id);
                
                // ------------------------------------------
                // SERVINGSIZES
                // ------------------------------------------
                
                ServingSizeDao servSizeDao = new ServingSizeDao(DatabaseUpgrader.database,
                        SessionManager.createSessionStore());
                servSizeDao.deleteAllForUser();
                
                // ------------------------------------------
                // USERREACTIONS
                // ------------------------------------------
                
                UserReactionStore urdao = new UserReactionStore(DatabaseUpgrader.database);
                urdao.deleteByUserId(SessionManager.createSessionStore().id);
                
                // ------------------------------------------
                // USERS
                // ------------------------------------------
                
                UserStore userDao = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore());
                // The user record is removed last, after all the data tied to it.
                userDao.deleteUser(SessionManager.createSessionStore().id);
                
                // Marks the transaction for commit; reached only when no delete above threw.
                DatabaseUpgrader.database.setTransactionSuccessful();

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                DatabaseUpgrader.database.endTransaction();
            }
            
            // Hides the spinner that deleteAccount made visible before the result is announced.
            rootView.findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Finished");
            // Non-cancelable, so only the Close button, which just cancels the alert, closes it.
            builder.setMessage("Your account has now been deleted along with all of your data.\n\n" +
                    "Thank you for using mySymptoms.")
                    .setCancelable(false)
                    .setNegativeButton("Close", new AccountDeletedCloseListener(this));
            final AlertDialog alert = builder.show();
            final TextView message = (TextView) alert.findViewById(android.R.id.message);
            // Left-aligns the body text; android.R.id.message can be found only after show() has
            // built the alert's views.
            message.setGravity(Gravity.LEFT);
            alert.show();
            
            // close our dialog
            dismiss();
            
            MySymptomsApplication.notifyEnabled = true;
            
            // The host must be the app's main activity class; it pops the current screen with the
            // keyboard hidden and then resets its user data.
            MySymptomsActivity main = (MySymptomsActivity) getActivity();
            main.hideKeyboardAndPop();
            main.resetUserData();
        } else {
            // Failure path: spinner hidden and an error alert shown, while this dialog stays open
            // so the password can be sent again.
            rootView.findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Error");
            builder.setMessage("Sorry, something went wrong - please try again.\n\n" +
                    "If this happens again, please report it using" + " More > Report an Issue.")
                    .setCancelable(false)
                    .setNegativeButton("Close", new AccountErrorCloseListener(this));
            final AlertDialog alert = builder.show();
            final TextView message = (TextView) alert.findViewById(android.R.id.message);
            message.setGravity(Gravity.LEFT);
            alert.show();
        }
    }
    
    // ------------------------------------------------------------------------------------------//
    // METHODS
    // ------------------------------------------------------------------------------------------//
    
    void checkPassword(String entry) {
        
        // Compares the typed text with a value read from the current session using exact,
        // case-sensitive String.equals; only a match starts the server request.
        String session = SessionManager.getInstance().getSession().timeZone;
        if (session.equals(entry)) {
            // deleting account
            deleteAccount();
        } else {
            // A mismatch shows an alert whose Close button only cancels it; the delete dialog and
            // its typed text stay.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Incorrect Password");
            builder.setMessage("Incorrect password - please try again.").setCancelable(false)
                    .setNegativeButton("Close", new IncorrectPasswordCloseListener(this));
            final AlertDialog alert = builder.show();
            final TextView message = (TextView) alert.findViewById(android.R.id.message);
            message.setGravity(Gravity.LEFT);
            alert.show();
        }
    }
    
    private void deleteAccount() {

        // DELETE to /private/account on the configured sync URL with no body; the reply comes back
        // later through onResponse.
        ApiRequest request = new ApiRequest(RequestType.SYNCCLOUD_DELETE_ACCOUNT,
                MySymptomsApplication.syncUrl, "/private/account", HttpMethod.DELETE, null, true);

        try {
            TextView message = (TextView) rootView.findViewById(R.id.status_message);
            View spinner = rootView.findViewById(R.id.spinner);
            // Shown before the request starts; onResponse hides it on both outcomes.
            spinner.setVisibility(View.VISIBLE);

            // Starts the request with this fragment as its AccountCallback, so the result is
            // delivered to onResponse.
            new ResetPasswordTask(getActivity(), this).execute(request);
        } catch (Exception ex) {
            // If building or starting the request throws, the exception itself goes to onResponse;
            // not being a JSONObject, it yields status -1 and the error alert.
            onResponse(ex);

            ex.printStackTrace();
        }
    }
}
