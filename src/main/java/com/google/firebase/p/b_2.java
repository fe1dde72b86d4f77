/*
 * Component registered under the c_2 interface: b_2.a() declares a required Context dependency and
 * attaches a_2's factory, and constructing b_2 only makes sure the d_2 singleton exists for that
 * context.
 */
package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class b_2 implements c_2 {
    b_2(Context context) {
        // The returned singleton is not kept; this call only forces d_2 to be created.
        d_2.a(context);
    }

    public static Component a() {
        Component.Builder builder = Component.builder(c_2.class);
        builder.add(Dependency.required(Context.class));
        builder.factory(a_2.a());
        return builder.build();
    }
}
