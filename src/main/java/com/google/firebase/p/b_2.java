package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.e;
import com.google.firebase.components.f;
import com.google.firebase.components.v;

public class b_2 implements c_2 {
    /**
     * Touching the singleton here opens the "FirebaseAppHeartBeat" preferences once per process.
     */
    b_2(Context context) {
        d_2.a(context);
    }

    /**
     * Component registered under c_2, needing a Context, created by the a_2 factory.
     */
    public static f a() {
        e builder = f.a(c_2.class);
        builder.a(v.c(Context.class));
        builder.a(a_2.a());
        return builder.b();
    }
}
