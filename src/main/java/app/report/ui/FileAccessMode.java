/*
 * Two modes for file access: creating a file or viewing one.
 */
package app.report.ui;

public enum FileAccessMode {
    CREATE,
    VIEW
}
