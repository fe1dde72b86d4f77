/*
 * Builds a space-separated list of name/version pairs. The container's f set is formatted once, in
 * the constructor. Each call to a() then appends whatever the d_2 registrar holds at that moment.
 */
package com.google.firebase.s;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements h {
    private final String a;
    private final d_2 b;

    c_2(Set libraryVersions, d_2 registrar) {
        // Formatted once here, so later changes to the passed set never reach a().
        this.a = a(libraryVersions);
        this.b = registrar;
    }

    /**
     * Registers c_2 as the h component; the factory from b_2 receives the gathered f set and the
     * registrar singleton.
     */
    public static Component b() {
        Component.Builder builder = Component.builder(h.class);
        // Dependency.setOf declares a set dependency: every f component is gathered into one set.
        builder.add(Dependency.setOf(f.class));
        builder.factory(b_2.a());
        return builder.build();
    }

    @Override
    public String a() {
        // Only the registrar part is re-read on each call; an empty registrar returns the cached
        // string unchanged.
        if (this.b.a().isEmpty()) {
            return this.a;
        }
        return this.a + " " + a(this.b.a());
    }

    /**
     * Joins each f as name/version, separated by single spaces with none trailing, in the set's
     * iteration order; an empty set yields an empty string. Example: libA 1.0 and libB 2.0 give
     * libA/1.0 libB/2.0.
     */
    private static String a(Set versions) {
        StringBuilder sb = new StringBuilder();
        Iterator it = versions.iterator();
        while (it.hasNext()) {
            f next = (f) it.next();
            sb.append(next.a());
            sb.append('/');
            sb.append(next.b());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
