package com.google.firebase.s;

/**
 * Publishes the header string naming the libraries in use and their versions.
 */
public interface h {
    /**
     * Returns the versions as "name/version" entries joined by spaces.
     */
    String a();
}
