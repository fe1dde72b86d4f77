package com.google.firebase.s;

import com.google.firebase.components.l;

/**
 * Stateless factory shared by all requests for the h component.
 */
final class b_2 implements l {
    private static final b_2 a = new b_2();

    private b_2() {
    }

    public static l a() {
        return a;
    }

    @Override
    public Object a(com.google.firebase.components.g container) {
        // Joins every registered f with the process-wide d_2 registrar.
        return new c_2(container.b(f.class), d_2.b());
    }
}
