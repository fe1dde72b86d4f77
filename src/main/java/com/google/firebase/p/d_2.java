/*
 * Process-wide singleton created at most once under the class lock; constructing it opens the
 * FirebaseAppHeartBeat preferences file in private mode (0) and keeps nothing.
 */
package com.google.firebase.p;

import android.content.Context;

class d_2 {
    private static d_2 a;

    private d_2(Context context) {
        context.getSharedPreferences("FirebaseAppHeartBeat", 0);
    }

    static synchronized d_2 a(Context context) {
        // Only the first call's context is used; later calls return that same instance and ignore
        // their argument.
        if (a == null) {
            a = new d_2(context);
        }
        return a;
    }
}
