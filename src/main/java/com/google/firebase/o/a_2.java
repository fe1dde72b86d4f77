package com.google.firebase.o;

/**
 * One event, handed to each b_2 handler registered for its type.
 */
public class a_2 {
}
