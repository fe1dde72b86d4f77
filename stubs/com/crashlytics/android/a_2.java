package com.crashlytics.android;

/**
 * Stand-in: the crash reporting library's class under its shrunk name, the same as Crashlytics.
 */
public class a_2 extends Crashlytics {
}
