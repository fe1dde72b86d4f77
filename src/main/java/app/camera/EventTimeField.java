/*
 * Three constants, DURATION, STARTTIME and ENDTIME, for telling event time fields apart.
 */
package app.camera;

enum EventTimeField {
    DURATION,
    STARTTIME,
    ENDTIME
}
