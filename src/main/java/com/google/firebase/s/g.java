/*
 * Wraps f.a(libraryName, version) as a set contribution keyed by f.class, the kind that c_2.b()'s
 * Dependency.setOf(f.class) gathers.
 */
package com.google.firebase.s;

public class g {
    public static com.google.firebase.components.Component a(String libraryName, String version) {
        return com.google.firebase.components.Component.intoSet(f.a(libraryName, version), f.class);
    }
}
