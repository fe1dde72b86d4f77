/*
 * Lazily created process-wide registrar holding a set of f values: b() returns the single
 * instance, and a() exposes the set read-only.
 */
package com.google.firebase.s;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class d_2 {
    private static volatile d_2 b;
    private final Set a = new HashSet<>();

    d_2() {
    }

    public static d_2 b() {
        // Double-checked locking: once b is set, the volatile read skips the lock, and the second
        // read inside the lock stops two racing threads from each creating an instance.
        d_2 registrar = b;
        if (registrar == null) {
            synchronized (d_2.class) {
                registrar = b;
                if (registrar == null) {
                    registrar = new d_2();
                    b = registrar;
                }
            }
        }
        return registrar;
    }

    Set a() {
        synchronized (this.a) {
            // Returns a read-only view over the live set, not a copy, so later additions show
            // through it.
            return Collections.unmodifiableSet(this.a);
        }
    }
}
