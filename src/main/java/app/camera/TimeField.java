package app.camera;

/**
 * Names three time values: duration, start time and end time.
 */
enum TimeField
{
   DURATION, STARTTIME, ENDTIME;
}
