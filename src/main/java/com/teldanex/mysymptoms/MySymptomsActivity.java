package com.teldanex.mysymptoms;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Build;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import analytics.Analytics;

import app.account.AnonymousAccountFragment;
import app.account.LegacyUpgradeFragment;
import app.account.LoginFragment;
import app.account.RegistrationFragment;
import app.camera.DiaryPageFragment;
import app.camera.ReviewPromptFragment;
import app.db.DatabaseUpgrader;
import app.db.dao.AppConfigDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.ReactionEventDao;
import app.db.dao.UserStore;
import app.model.Profile;
import app.model.UserSettings;
import app.reaction.load.ResultsFragment;
import app.report.ui.MoreFragment;
import app.ui.dialogs.LoopIssueFragment;
import app.ui.dialogs.OrganizerFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptomsbase.synccloud.SyncCloudClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * The main activity: tabs for the diary, the organizer, the results and more, each with its own stack of
 * screens, and the account screens over them while nobody is signed in.
 */
public class MySymptomsActivity extends AppCompatActivity {
    /** Whether purchases go through the billing service; the sync service is told it too. */
    public static boolean billingEnabled;
    /** Whether the premium offer is shown. */
    public static boolean showBilling;
    /** Whether this build checks its store at start; it also picks the store that reviews go to. */
    public static boolean startupCheckEnabled;
    public static Typeface robotoRegular;
    public static Typeface robotoCondensed;
    public static Typeface robotoLight;

    static final String TAB_DIARY = "diary";
    static final String TAB_ORGANIZER = "organizer";
    static final String TAB_MORE = "more";
    static final String TAB_RESULTS = "results";

    public Analytics analytics = new Analytics();
    public String currentTab = TAB_DIARY;
    public String tabTag = TAB_DIARY;
    private final HashMap<String, ArrayList<Fragment>> tabStacks = new HashMap<>();
    private TabHost tabHost;
    /** The account screen over the tabs, or null. */
    private Fragment setupFragment;

    /**
     * What the sync service reports: its server's and the user's messages are shown, a refused
     * account signs the user out, a changed account is read again and items that include each
     * other show the loop listing, once; the diary page on screen is read again when a sync ends.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("KICK_USER_OUT")) {
                resetUserData();
                return;
            }
            Bundle sync = intent.hasExtra("SYNC_MESSAGE") ? intent.getBundleExtra("SYNC_MESSAGE") : new Bundle();
            if (sync.containsKey("REFRESH_USERSESSION")) {
                SessionManager.getInstance().refreshSession();
            }
            ArrayList<Fragment> stack = tabStacks.get(currentTab);
            if (sync.containsKey("IS_SYNCING") && !sync.getBoolean("IS_SYNCING") && stack.size() > 0 && stack.get(stack.size() - 1) instanceof DiaryPageFragment) {
                ((DiaryPageFragment) stack.get(stack.size() - 1)).reload();
            }
            if (sync.getSerializable("SYNC_ERROR_TYPE") == SyncCloudClient.ITEM_ASSOC && getSupportFragmentManager().findFragmentByTag("loops") == null) {
                new LoopIssueFragment().showNow(getSupportFragmentManager(), "loops");
            }
            String message = intent.hasExtra("SERVICE_MESSAGE") ? intent.getStringExtra("SERVICE_MESSAGE") : intent.getStringExtra("USER_MESSAGE");
            if (message != null && message.length() > 0) {
                new AlertDialog.Builder(MySymptomsActivity.this).setMessage(message).setPositiveButton("Close", null).show();
            }
        }
    };

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved screens are restored: the tabs and their stacks are built again below, and the
        // screens keep their state only in fields.
        super.onCreate(null);
        MySymptomsApplication app = MySymptomsApplication.getInstance();
        // The sync is started and stopped on it.
        app.appContext = this;
        app.settings = app.loadSettings();
        robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Condensed.ttf");
        robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        setContentView(R.layout.screen_main);
        View root = findViewById(R.id.mainLayout);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityListener(this, root));
        tabStacks.put(TAB_DIARY, new ArrayList<Fragment>());
        tabStacks.put(TAB_ORGANIZER, new ArrayList<Fragment>());
        tabStacks.put(TAB_MORE, new ArrayList<Fragment>());
        tabStacks.put(TAB_RESULTS, new ArrayList<Fragment>());
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        addTab(TAB_DIARY, "Diary");
        addTab(TAB_ORGANIZER, "Organizer");
        addTab(TAB_RESULTS, "Results");
        addTab(TAB_MORE, "More");
        tabHost.setOnTabChangedListener(new TabChangeListener(this));
        startSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.teldanex.mysymptoms.intent.action.MESSAGE_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(syncReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver(syncReceiver);
        super.onPause();
    }

    private void addTab(String tag, String label) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(label).setContent(android.R.id.tabcontent));
    }

    /**
     * Signs in the default user when it chose to stay signed in; otherwise a sole user of the
     * old local diary is offered an account, and anyone else gets the account screens.
     */
    private void startSession() {
        UserStore store = new UserStore(DatabaseUpgrader.database, SessionManager.createSessionStore());
        Profile settings = MySymptomsApplication.getInstance().settings;
        UserSettings user = store.getUser(settings.revision);
        if (user != null && user.reminderMinute == 1) {
            SessionManager.getInstance().setSession(user);
            returnToMainScreen();
            return;
        }
        ArrayList users = store.getAllUsers();
        if (users.size() == 1 && ((UserSettings) users.get(0)).region == null
                && ("You".equalsIgnoreCase(((UserSettings) users.get(0)).locale) || "Your".equalsIgnoreCase(((UserSettings) users.get(0)).locale))) {
            LegacyUpgradeFragment legacy = new LegacyUpgradeFragment();
            legacy.activity = this;
            legacy.mainActivity = this;
            legacy.account = (UserSettings) users.get(0);
            showOverTabs(legacy);
            return;
        }
        if (MySymptomsApplication.debugLogging) {
            showMessageFragment(null);
        } else {
            showSetupFragment();
        }
    }

    public ArrayList getTabStack(String tag) {
        return tabStacks.get(tag);
    }

    private Fragment rootFragment(String tag) {
        if (TAB_ORGANIZER.equals(tag)) {
            return new OrganizerFragment();
        }
        if (TAB_MORE.equals(tag)) {
            return new MoreFragment();
        }
        if (TAB_RESULTS.equals(tag)) {
            return new ResultsFragment();
        }
        return new DiaryPageFragment();
    }

    /**
     * Shows the fragment on top of the current tab's stack; animated slides in from the right.
     */
    public void pushFragmentAnimated(Fragment fragment, boolean animated) {
        if (animated) {
            pushFragmentToCurrentTab(fragment, true, R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            pushFragmentToCurrentTab(fragment, true, -1, -1);
        }
    }

    /**
     * Puts the fragment on top of the current tab's stack, with the given enter and exit
     * animations (-1 for none); with addToStack false it replaces the top instead.
     */
    public void pushFragmentToCurrentTab(Fragment fragment, boolean addToStack, int enterAnimation, int exitAnimation) {
        ArrayList<Fragment> stack = tabStacks.get(currentTab);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (enterAnimation != -1 || exitAnimation != -1) {
            transaction.setCustomAnimations(enterAnimation == -1 ? 0 : enterAnimation, exitAnimation == -1 ? 0 : exitAnimation);
        }
        if (stack.size() > 0) {
            transaction.remove(stack.get(stack.size() - 1));
            if (!addToStack) {
                stack.remove(stack.size() - 1);
            }
        }
        stack.add(fragment);
        transaction.add(R.id.tabcontent, fragment);
        transaction.commit();
    }

    /**
     * Hides the keyboard and goes back one screen in the current tab.
     */
    public void hideKeyboardAndPop() {
        hideKeyboard();
        ArrayList<Fragment> stack = tabStacks.get(currentTab);
        if (stack.size() > 1) {
            popBackStackTo(stack.size() - 2);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Goes back in the current tab until the screen at this depth (0 is the tab's first screen)
     * is on top, and at least one screen: a tab whose list sits less deep than the diary's
     * lands on the screen below.
     */
    public void popBackStackTo(int depth) {
        ArrayList<Fragment> stack = tabStacks.get(currentTab);
        depth = Math.min(depth, stack.size() - 2);
        if (depth < 0) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.remove(stack.get(stack.size() - 1));
        while (stack.size() > depth + 1) {
            stack.remove(stack.size() - 1);
        }
        transaction.add(R.id.tabcontent, stack.get(depth));
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        ArrayList<Fragment> stack = tabStacks.get(currentTab);
        if (setupFragment == null && stack.size() > 1) {
            hideKeyboardAndPop();
        } else {
            super.onBackPressed();
        }
    }

    private void showOverTabs(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (setupFragment != null) {
            transaction.remove(setupFragment);
        }
        setupFragment = fragment;
        transaction.add(android.R.id.content, fragment);
        transaction.commit();
    }

    /**
     * The login screen.
     */
    public void showSetupFragment() {
        LoginFragment login = new LoginFragment();
        login.activity = this;
        showOverTabs(login);
    }

    /**
     * The note on anonymous user names, which leads to the registration of the account (null
     * for a new one).
     */
    public void showMessageFragment(UserSettings account) {
        AnonymousAccountFragment message = new AnonymousAccountFragment();
        message.account = account;
        showOverTabs(message);
    }

    /**
     * The registration screen, for the account (null for a new one).
     */
    public void showRegistration(UserSettings account) {
        RegistrationFragment registration = new RegistrationFragment();
        registration.activity = this;
        registration.account = account;
        showOverTabs(registration);
    }

    /**
     * After the upgrade notice: skipped keeps the local diary, otherwise its account is registered.
     */
    public void onUserMessageClosed(boolean skipped, UserSettings account) {
        if (skipped) {
            setupFragment = null;
            returnToMainScreen();
        } else {
            showMessageFragment(account);
        }
    }

    /**
     * Leaves the account screens for the diary of the signed-in user; after a login or an account
     * change (notifyEnabled) the cloud sync starts.
     */
    public void returnToMainScreen() {
        hideKeyboard();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (setupFragment != null) {
            transaction.remove(setupFragment);
            setupFragment = null;
        }
        for (ArrayList<Fragment> stack : tabStacks.values()) {
            for (Fragment fragment : stack) {
                transaction.remove(fragment);
            }
            stack.clear();
        }
        transaction.commitNow();
        getSupportActionBar().show();
        for (String tag : tabStacks.keySet()) {
            tabStacks.get(tag).add(rootFragment(tag));
        }
        if (TAB_DIARY.equals(tabHost.getCurrentTabTag())) {
            currentTab = TAB_DIARY;
            manager.beginTransaction().add(R.id.tabcontent, tabStacks.get(TAB_DIARY).get(0)).commitNow();
        } else {
            // TabChangeListener shows the diary's first screen.
            tabHost.setCurrentTabByTag(TAB_DIARY);
        }
        if (MySymptomsApplication.notifyEnabled) {
            MySymptomsApplication.notifyEnabled = false;
            MySymptomsApplication.getInstance().startSyncCloudService();
        }
    }

    /**
     * Signs the user out and goes back to the login screen.
     */
    public void resetUserData() {
        getSupportFragmentManager().executePendingTransactions();
        MySymptomsApplication.getInstance().stopSyncCloudService();
        Profile settings = MySymptomsApplication.getInstance().settings;
        settings.revision = -1L;
        new AppConfigDao(DatabaseUpgrader.database).updateWithTransaction(settings);
        SessionManager.getInstance().clearSession();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (ArrayList<Fragment> stack : tabStacks.values()) {
            for (Fragment fragment : stack) {
                transaction.remove(fragment);
            }
            stack.clear();
        }
        transaction.commit();
        showSetupFragment();
    }

    /**
     * Shown when a registration closes: the new account's diary opens behind the progress.
     */
    public void setProgressVisible(boolean visible) {
        findViewById(R.id.progressBar).setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible && setupFragment != null && SessionManager.getInstance().getSession() != null) {
            returnToMainScreen();
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * After an entry is saved: asks for a review once the diary holds as many entries as the
     * settings' review mark (-1 is never; a new mark starts at 50).
     */
    public void onEventCreated() {
        Profile settings = MySymptomsApplication.getInstance().settings;
        if (settings.reviewAtEventNumber == -2) {
            settings.reviewAtEventNumber = 50;
            new AppConfigDao(DatabaseUpgrader.database).updateWithTransaction(settings);
        }
        long userId = SessionManager.getInstance().getSession().id;
        int entries = new IngestedEventStore(DatabaseUpgrader.database, SessionManager.createSessionStore()).queryActiveWhere("user_id=" + userId).size()
                + new ReactionEventDao(DatabaseUpgrader.database, SessionManager.createSessionStore()).findNotDeleted("user_id=" + userId).size();
        if (settings.reviewAtEventNumber > 0 && entries >= settings.reviewAtEventNumber) {
            pushFragmentAnimated(new ReviewPromptFragment(), true);
        }
    }

    /**
     * Ads are a stand-in here: no interstitial is ever shown.
     */
    public void maybeShowInterstitial() {
    }

    /**
     * The daily reminder notification for an event type; tapping it opens the diary.
     */
    public Notification buildReminderNotification(String message, String eventName, int notificationId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("reminders", "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(this, MySymptomsActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new androidx.core.app.NotificationCompat.Builder(this, "reminders")
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("mySymptoms")
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Posts the notification through NotificationPublisher every day at the time of day held in
     * timeOfDay (hour and minute, local time); requestCode keeps each reminder's alarm apart, and
     * the notification id is requestCode - 10000.
     */
    public void scheduleNotification(Notification notification, long timeOfDay, int requestCode, String eventName) {
        Intent intent = new Intent(this, NotificationPublisher.class);
        intent.putExtra(NotificationPublisher.notificationIdKey, requestCode - 10000);
        intent.putExtra(NotificationPublisher.notificationKey, notification);
        intent.putExtra("eventType", eventName);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar time = GregorianCalendar.getInstance();
        time.setTimeInMillis(timeOfDay);
        Calendar next = GregorianCalendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
