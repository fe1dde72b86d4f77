/*
 * Names the create, view and copy modes passed to MoodFragment and ReactionEventFragment.
 */
package app.camera;

public enum EditMode
{
   CREATE,
   VIEW,
   COPY;

}
