package com.google.firebase.firestore.d;

import c.b.f;
import c.b.g;

public class a_2 implements b_2 {
    static {
        // Both header keys are registered at class load, before any instance is built; the
        // constructor ignores its two providers.
        f.a("x-firebase-client-log-type", g.a);
        f.a("x-firebase-client", g.a);
    }

    public a_2(com.google.firebase.q.a_2 provider, com.google.firebase.q.a_2 provider2) {
    }
}
