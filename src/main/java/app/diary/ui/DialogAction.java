/*
 * Names the actions a row can request, such as date, time and duration picks.
 */
package app.diary.ui;

public enum DialogAction {
    TIME_START,
    TIME_END,
    DATE_START,
    DATE_END,
    DURATION,
    AZ_PRESSED
}
