/*
 * Registration contract that pairs a class with a b_2 handler; the second form also takes an
 * Executor.
 */
package com.google.firebase.o;

import java.util.concurrent.Executor;

public interface d_2 {
    void a(Class type, b_2 handler);

    void a(Class type, Executor executor, b_2 handler);
}
