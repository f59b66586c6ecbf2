package app.norlatix;

/**
 * Row model for CriFavMgrActivity: a favourite criteria's name, its compact criteria string
 * (path) and the label shown under the name.
 */
class CriFavEntry {
    /**
     * The selected and highlighted row, -1 for none.
     */
    static int selected = -1;

    String name;
    String path;
    String label;

    CriFavEntry(String name, String path, String label) {
        this.name = name;
        this.path = path;
        this.label = label;
    }
}
