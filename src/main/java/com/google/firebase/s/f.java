package com.google.firebase.s;

/**
 * A library's name and version, gathered as a set by c_2 into the version header.
 */
abstract class f {
    /**
     * Builds the immutable a_2 value; both arguments must be non-null.
     */
    static f a(String libraryName, String version) {
        // The only factory here; callers see the abstract type and read its values through a() and
        // b().
        return new a_2(libraryName, version);
    }

    /**
     * The library's name.
     */
    public abstract String a();

    /**
     * The library's version.
     */
    public abstract String b();
}
