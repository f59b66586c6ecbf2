/*
 * Wraps one text string, which the list adapter shows as a row's text.
 */
package app.norlatix;

class FileItem {
    String info;
    FileItem(String info) {
        this.info = info;
    }
}
