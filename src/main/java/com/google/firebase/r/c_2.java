package com.google.firebase.r;

import com.google.android.gms.common.internal.Objects;

/**
 * Value holder for a token; equality, hash and text all depend on that one field.
 */
public class c_2 {
    private String a;

    public c_2(String token) {
        this.a = token;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof c_2)) {
            return false;
        }
        // Compares the two tokens through Objects.equal; the result for null tokens depends on it.
        return Objects.equal(this.a, ((c_2) obj).a);
    }

    @Override
    public int hashCode() {
        // Hashes the token alone, so it matches equals.
        return Objects.hashCode(new Object[]{this.a});
    }

    @Override
    public String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("token", this.a);
        return helper.toString();
    }
}
