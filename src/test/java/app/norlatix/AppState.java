/*
 * Resets MainActivity's static collections, which last for the whole process, so one test can't
 * see what another left behind.
 */
package app.norlatix;

/** MainActivity's shared state as a new process has it: no views, favourites, names or links. */
class AppState {
    static void clear() {
        MainActivity.views.clear();
        MainActivity.favouriteFolders.clear();
        MainActivity.favouriteCriteria.clear();
        MainActivity.savedNames.clear();
        MainActivity.safLinks.clear();
    }
}
