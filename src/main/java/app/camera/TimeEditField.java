/*
 * The three time values an edit can target: duration, start time and end time.
 */
package app.camera;

enum TimeEditField {
	DURATION, STARTTIME, ENDTIME
};
