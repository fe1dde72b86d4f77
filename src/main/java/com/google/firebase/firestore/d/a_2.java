/*
 * Builds two gRPC metadata header keys when the class loads but keeps neither, and its constructor
 * ignores both providers it is given.
 */
package com.google.firebase.firestore.d;

import io.grpc.Metadata;

public class a_2 implements b_2 {
    static {
        Metadata.Key.of("x-firebase-client-log-type", Metadata.ASCII_STRING_MARSHALLER);
        Metadata.Key.of("x-firebase-client", Metadata.ASCII_STRING_MARSHALLER);
    }

    public a_2(com.google.firebase.q.a_2 provider, com.google.firebase.q.a_2 provider2) {
    }
}
