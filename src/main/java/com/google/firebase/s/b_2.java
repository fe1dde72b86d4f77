/*
 * Shared stateless factory that builds c_2 from the set of every f contributed to the container,
 * together with the process-wide d_2 registrar.
 */
package com.google.firebase.s;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class b_2 implements ComponentFactory {
    private static final b_2 a = new b_2();

    private b_2() {
    }

    public static ComponentFactory a() {
        return a;
    }

    @Override
    public Object create(ComponentContainer container) {
        return new c_2(container.setOf(f.class), d_2.b());
    }
}
