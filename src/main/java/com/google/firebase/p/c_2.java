package com.google.firebase.p;

/**
 * The heartbeat component's interface; b_2 registers its implementation under it.
 */
public interface c_2 {
}
