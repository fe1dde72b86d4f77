/*
 * Stateless factory shared as one instance: create() fetches the Context from the component
 * container and builds a b_2 from it, and b_2.a() installs this factory as its component's
 * factory.
 */
package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class a_2 implements ComponentFactory {
    /**
     * The single instance handed out by a(); it holds no state, so sharing it across components is
     * harmless.
     */
    private static final a_2 a = new a_2();

    private a_2() {
    }

    public static ComponentFactory a() {
        return a;
    }

    @Override
    public Object create(ComponentContainer container) {
        return new b_2((Context) container.get(Context.class));
    }
}
