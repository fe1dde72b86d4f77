/*
 * Fixes the value behaviour of c_2 from outside: two holders are equal exactly when their tokens
 * are equal or both null, and a null token on either side does not throw.
 */
package com.google.firebase.r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The token holder (c_2): equality, hash and text all come from its one token, through the
 * services library's Objects helper.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenHolderTest {

    @Test
    public void equalByToken() {
        c_2 holder = new c_2("abc");
        assertTrue(holder.equals(holder));
        assertTrue(holder.equals(new c_2("abc")));
        assertTrue(new c_2("abc").equals(holder));
        assertFalse(holder.equals(new c_2("abd")));
        assertFalse(holder.equals(new c_2(null)));
        assertFalse(new c_2(null).equals(holder));
        assertTrue(new c_2(null).equals(new c_2(null)));
        // A plain String with the same text is not equal.
        assertFalse(holder.equals("abc"));
        assertFalse(holder.equals(null));
    }

    @Test
    public void hashFollowsTheToken() {
        assertEquals(new c_2("abc").hashCode(), new c_2("abc").hashCode());
        // Arrays.hashCode of one element is 31 + the element's hash; for "abc" that is 31 + 96354
        // = 96385.
        assertEquals(Arrays.hashCode(new Object[]{"abc"}), new c_2("abc").hashCode());
        assertNotEquals(new c_2("abc").hashCode(), new c_2("abd").hashCode());
        // A null token hashes to 31.
        assertEquals(Arrays.hashCode(new Object[]{null}), new c_2(null).hashCode());
    }

    @Test
    public void textNamesTheToken() {
        // The text is the simple class name with the token in braces.
        assertEquals("c_2{token=abc}", new c_2("abc").toString());
        assertEquals("c_2{token=null}", new c_2(null).toString());
    }
}
