package com.google.firebase.r;

import com.google.android.gms.common.internal.i0;
import com.google.android.gms.common.internal.j0;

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
        // Compares the two tokens through j0.a; the result for null tokens depends on j0.
        return j0.a(this.a, ((c_2) obj).a);
    }

    @Override
    public int hashCode() {
        // Hashes the token alone, so it matches equals.
        return j0.a(new Object[]{this.a});
    }

    @Override
    public String toString() {
        i0 helper = j0.a(this);
        helper.a("token", this.a);
        return helper.toString();
    }
}
