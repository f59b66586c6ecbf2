/*
 * Plain list entry with two shown strings, one hidden string and a key.
 */
package app.norlatix;

import java.util.Locale;

public class ListItem {
    static int nextKey;

    /**
     * Each new item takes the shared counter's current value and advances it, so successive items
     * get increasing keys.
     */
    int key = ListItem.nextKey++;
    String text1 = null;
    String text2 = null;
    String hiddenText = null; // Hidden from the user.

    String describe()
    {
        return String.format(Locale.US, "key = %d\n" +
                "str1 = <%s>\nstr2 = <%s>\nhiddenStr1 = <%s>", key, text1, text2, hiddenText);
    }

    ListItem(String text1, String text2, String hiddenText)
    { this.text1 = text1; this.text2 = text2; this.hiddenText = hiddenText; }
}
