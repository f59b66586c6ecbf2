/*
 * Builds spannable labels of the form label + separator + entries with the label part in bold, and
 * returns a cached instance when the same label, text and entries were seen before. All calls
 * share one static SpannableStringBuilder, which is cleared and refilled each time before being
 * copied into the returned string.
 */
package app.norlatix;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import java.util.LinkedHashMap;
import java.util.Map;

// Built labels are cached in a map so they are not rebuilt on every call.
public abstract class LabelFormatter {

    /**
     * Cleared as a whole once it reaches 100 entries, rather than dropping the oldest.
     */
    private static Map cache = new LinkedHashMap();

    private static SpannableStringBuilder builder = new SpannableStringBuilder();

    static SpannableString makeLabel(String label, String text, String entries) {
        return buildLabel(label, text, entries, ": ");
    }

    // 'text' only takes part in the cache key
    static SpannableString buildLabel(String label, String text, String entries, String seperator) {

        String cacheKey = cacheKey(label, text, entries);

        SpannableString output = (SpannableString) cache.get(cacheKey);
        if (output != null) {
            return (output);
        } else {
            // Limit cache size
            if (cache.size() >= 100) {
                cache.clear();
            }
        }

        // Both the text and the spans are cleared, because the builder is shared across calls.
        builder.clear();
        builder.clearSpans();

        // With an empty label, the entries alone are bolded. For label "Size" and entries "3", the
        // result is "Size: 3" with only "Size" bold. Empty entries leave just the bold label.
        if (label.isEmpty()) {
            builder.append(entries);
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), 0);
        } else {
            builder.append(label);
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), 0);
            if (!entries.isEmpty()) {
                builder.append(seperator).append(entries);
            }
        }

        // Copies the builder into a separate SpannableString, so later clears of the shared
        // builder leave cached values intact.
        output = SpannableString.valueOf(builder);
        cache.put(cacheKey, output);

        return (output);
    }

    private static String cacheKey(String label, String text, String entries) {
        return label + "_" + text + "_" + entries;
    }
}
