package com.teldanex.mysymptoms;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The main activity.
 */
public class MySymptomsActivity extends AppCompatActivity {
    /** Whether purchases go through the billing service; the sync service is told it too. */
    public static boolean billingEnabled;
}
