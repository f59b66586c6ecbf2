package app.norlatix;

/**
 * The list position last seen in a folder: the first visible row and its pixel offset.
 */
class HistoryItem {
    String path;
    int rowIndex;
    int rowOffset;

    HistoryItem(String path, int rowIndex, int rowOffset) {
        this.path = path;
        this.rowIndex = rowIndex;
        this.rowOffset = rowOffset;
    }
}
