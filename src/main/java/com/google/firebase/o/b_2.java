/*
 * Single-method callback contract that receives one a_2 object per call.
 */
package com.google.firebase.o;

public interface b_2 {
    void a(a_2 event);
}
