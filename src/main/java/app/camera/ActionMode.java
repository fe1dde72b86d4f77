/*
 * Names the create, view and copy modes; the event-type list opens EventFragment2 in CREATE.
 */
package app.camera;

public enum ActionMode
{
   CREATE,
   VIEW,
   COPY
}
