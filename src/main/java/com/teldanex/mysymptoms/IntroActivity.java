/*
 * Hosts the intro pager screen and an optional overlay fragment. The close button shows
 * IntroAnonymousFragment through showFragment. dismissPanel removes that overlay and calls
 * completeIntro. The mode comes from the isTips extra: mode 0 (the default) records accepted terms
 * and opens the main screen, while any other mode just closes, and only mode 1 shows the web
 * button. The back key removes the overlay and never passes on to default handling.
 */
package com.teldanex.mysymptoms;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.account.IntroPagerAdapter;
import app.db.DatabaseUpgrader;
import app.db.dao.AppConfigDao;
import app.model.Profile;

import com.mhs.mysymptoms.R;

public class IntroActivity extends FragmentActivity {
    /**
     * The overlay set by showFragment; removeFragment clears it, and onKeyDown reads it to decide
     * whether back has anything to remove.
     */
    private Fragment currentFragment = null;
    protected int tipsMode;

    public void completeIntro(boolean dismissed) {
        // Mode 0 means the screen was opened without an isTips extra, or with value 0, as the
        // first-run intro.
        if (this.tipsMode == 0) {
            AppConfigDao appConfigDao = new AppConfigDao(DatabaseUpgrader.database);
            // loadSettings inserts a default row when none exists, so the update below always has
            // a profile to write.
            Profile loadSettings = MySymptomsApplication.getInstance().loadSettings();
            loadSettings.acceptedTerms = true;
            // Saved before the main screen starts, so the accepted flag is already stored when the
            // intro is left.
            appConfigDao.updateRow(loadSettings);
            startActivity(new Intent(this, MySymptomsActivity.class));
            // Finishing removes the intro from the back stack, so back from the main screen does
            // not return here.
            finish();
            return;
        }
        // In tips mode nothing is saved; the screen only closes and returns to whatever opened it.
        finish();
    }

    public void showFragment(Fragment fragment) {
        this.currentFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Enters from the right and exits to the left; removeFragment uses the mirrored pair so
        // the overlay slides back out the way it came.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        // Placed in the window's content container, over the intro layout set in onCreate.
        transaction.replace(android.R.id.content, fragment);
        transaction.commit();
    }

    public void dismissPanel() {
        removeFragment();
        // The overlay is removed first, then the intro completes; in mode 0 that means settings
        // are saved and the main screen opens.
        completeIntro(true);
    }

    protected void removeFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        // Precondition: currentFragment is non-null. dismissPanel calls this without checking,
        // while onKeyDown checks first.
        transaction.remove(this.currentFragment);
        transaction.commit();
        this.currentFragment = null;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The condition is always false, so the else branch runs every time and sessionStarted
        // becomes true.
        if (Boolean.valueOf(false).booleanValue()) {
            MySymptomsApplication.sessionStarted = false;
        } else {
            MySymptomsApplication.sessionStarted = true;
        }
        // 4 is View.SYSTEM_UI_FLAG_FULLSCREEN, which hides the status bar while the intro is
        // shown.
        getWindow().getDecorView().setSystemUiVisibility(4);
        this.tipsMode = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the key is absent, so a bundle without isTips still leaves
            // mode 0.
            this.tipsMode = extras.getInt("isTips");
        }
        setContentView(R.layout.screen_intro);
        IntroPagerAdapter introPagerAdapter = new IntroPagerAdapter(this);
        ViewPager viewPager = (ViewPager) findViewById(R.id.intropanelpager);
        viewPager.setAdapter(introPagerAdapter);
        // Always opens on the first intro page.
        viewPager.setCurrentItem(0);
        ((ImageButton) findViewById(R.id.closeButton)).setOnClickListener(new IntroCloseListener(this));
        Button button = (Button) findViewById(R.id.webButton);
        // Only mode 1 wires the web button; mode 0 and every other value hide it.
        if (this.tipsMode == 1) {
            button.setOnClickListener(new WebButtonListener(this));
        } else {
            // Gone, so the button takes up no space outside mode 1.
            button.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // 4 is KEYCODE_BACK. Returning true without calling the superclass consumes the key, so
        // back only removes an open overlay and never closes this screen.
        if (keyCode == 4) {
            if (this.currentFragment != null) {
                removeFragment();
            }
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
