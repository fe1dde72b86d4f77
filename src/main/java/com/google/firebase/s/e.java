/*
 * Returns the running Kotlin standard library version as text, or null when the kotlin classes are
 * absent at run time and NoClassDefFoundError is raised.
 */
package com.google.firebase.s;

import kotlin.KotlinVersion;

public final class e {
    public static String a() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError error) {
            return null;
        }
    }
}
