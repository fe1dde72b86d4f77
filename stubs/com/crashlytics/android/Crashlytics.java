package com.crashlytics.android;

/**
 * Stand-in for the crash reporting library, which no registry serves: it keeps the user
 * identifier and writes messages and exceptions to the log; nothing is sent anywhere.
 */
public class Crashlytics {
    private static String identifier;

    public static void b(Object userIdentifier) {
        identifier = String.valueOf(userIdentifier);
    }

    public static void a(String message) {
        System.err.println("Crashlytics[" + identifier + "]: " + message);
    }

    public static void a(Throwable throwable) {
        logException(throwable);
    }

    /**
     * This only prints. The library records it as a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        System.err.println("Crashlytics[" + identifier + "]: " + throwable);
    }

    public static void E() {
    }
}
