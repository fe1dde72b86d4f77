package com.google.firebase.firestore.d;

/**
 * Provides the header keys sent with each request; a_2 implements it.
 */
public interface b_2 {
}
