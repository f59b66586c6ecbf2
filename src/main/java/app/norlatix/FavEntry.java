package app.norlatix;

/**
 * Row model for FavMgrActivity: a favourite folder's name, its path and the label shown under
 * the name.
 */
class FavEntry {
    /**
     * The selected and highlighted row, -1 for none.
     */
    static int selected = -1;

    String name;
    String path;
    String label;

    FavEntry(String name, String path, String label) {
        this.name = name;
        this.path = path;
        this.label = label;
    }
}
