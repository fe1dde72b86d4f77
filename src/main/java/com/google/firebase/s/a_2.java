/*
 * Immutable value object holding a library name and a version, both required to be non-null, with
 * equality, hashing and a text form built from those two strings.
 */
package com.google.firebase.s;

final class a_2 extends f {
    private final String a;
    private final String b;

    a_2(String libraryName, String version) {
        // A null argument throws NullPointerException naming the missing field, so both fields are
        // always non-null once construction succeeds.
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.a = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.b = version;
    }

    @Override
    public String a() {
        return this.a;
    }

    @Override
    public String b() {
        return this.b;
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = true;
        if (obj == this) {
            return true;
        }
        // Equality accepts any f, not only a_2, and compares through the a() and b() accessors, so
        // another f with the same two strings counts as equal.
        if (!(obj instanceof f)) {
            return false;
        }
        f other = (f) obj;
        if (!this.a.equals(other.a()) || !this.b.equals(other.b())) {
            z = false;
        }
        return z;
    }

    @Override
    public int hashCode() {
        // Mixes the two string hashes with the multiplier 1000003, XOR before and after the
        // product; int overflow simply wraps. Equal name and version always give equal hashes.
        return ((this.a.hashCode() ^ 1000003) * 1000003) ^ this.b.hashCode();
    }

    @Override
    public String toString() {
        // For name libA and version 1.0 this yields LibraryVersion{libraryName=libA, version=1.0}.
        return "LibraryVersion{libraryName=" + this.a + ", version=" + this.b + "}";
    }
}
