/*
 * Provider contract with a single get() that returns an untyped Object.
 */
package com.google.firebase.q;

public interface a_2 {
    Object get();
}
