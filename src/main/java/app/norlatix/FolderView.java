/*
 * Holds the settings of one folder view: either plain browsing of a path, or a search below it
 * with name, name-not, age, size, attribute, hidden and restricted criteria, plus sort and display
 * options. serialize writes these settings as a compact string starting with 'a', which
 * parseCompact reads back. parseCompact passes any other string to parseLegacy, which reads an
 * older '*'- and '?'-separated layout. Both parsers return null on success or an exception
 * message, and fields assigned before a failure keep their new values. describe and getTitle turn
 * the settings into display text, validate checks search criteria, and addHistoryItem and
 * findHistoryItem keep up to ten saved scroll positions per view.
 */
package app.norlatix;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class FolderView {
    /**
     * True for a plain folder listing; false makes serialize, parseCompact, parseLegacy and
     * describe also handle the search criteria.
     */
    boolean browse;
    String path;
    boolean includeSubfolders;
    /**
     * 0 means files, 1 folders and 2 both, following the cases in describe; validate treats 1
     * specially.
     */
    int searchTargets;
    boolean searchInFoundFolders;
    int displayMode;
    boolean nameEnabled;
    /**
     * Values 10 to 13 select equals, contains, begins with and ends with, and 14 to 17 the negated
     * forms, as mapped in describe; serialize and parseCompact store it as exactly two digits.
     */
    int nameMatchMode;
    String nameValue;
    boolean nameNotEnabled;
    /**
     * Uses the same 10 to 17 table as nameMatchMode.
     */
    int nameNotMatchMode;
    String nameNotValue;
    boolean timeEnabled;
    /**
     * 1 is described as older than; any other value as newer than.
     */
    int timeComparison;
    /**
     * 0 to 3 stand for seconds, minutes, hours and days in describe.
     */
    int timeUnit;
    int timeValue;
    long timestamp;
    boolean sizeEnabled;
    /**
     * 0 picks the less-or-equal label and 1 the greater-or-equal label in describe.
     */
    int sizeComparison;
    long sizeValue;
    boolean attributeEnabled;
    /**
     * 0 requires the attribute; any other value is described with Not.
     */
    int attributeNegated;
    /**
     * 0 readable, 1 writable, 2 executable, per describe.
     */
    int attributeKind;
    boolean hiddenEnabled;
    /**
     * 0 is described as hidden and any other value as not hidden; restrictedState follows the same
     * rule.
     */
    int hiddenState;
    boolean restrictedEnabled;
    int restrictedState;
    List entries;
    boolean initialized;
    String note;
    int sortBy;
    int sortOrder;
    boolean showHidden;
    public Context context;
    /**
     * HistoryItem entries keyed by folder path; addHistoryItem keeps the oldest at index 0 and at
     * most ten entries.
     */
    private final List history;

    static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("HH:mm:ss", Locale.US);


    /**
     * Every enabled flag starts false, so the criteria values set here only prefill an inactive
     * search; displayMode is taken from AppSettings.sorting.
     */
    FolderView() {
        browse = true;
        path = "/";
        entries = new ArrayList();
        initialized = true;
        note = "";
        sortBy = 0;
        sortOrder = 0;
        showHidden = false;
        displayMode = AppSettings.sorting;
        includeSubfolders = true;
        searchTargets = 0;
        searchInFoundFolders = true;
        // Mode 13 with .txt reads as name ends with .txt, mode 12 with aaa as name begins with
        // aaa, time unit 1 with value 10 as ten minutes, and time comparison 0 as newer than.
        nameMatchMode = 13;
        nameValue = ".txt";
        nameNotMatchMode = 12;
        nameNotValue = "aaa";
        timeComparison = 0;
        timeUnit = 1;
        timeValue = 10;
        sizeComparison = 0;
        sizeValue = 1024;
        context = null;
        history = new ArrayList();
    }
    /**
     * this() supplies all defaults first, so only path and browse differ from a default view.
     */
    FolderView(String p_path, boolean p_browse) {
        this();
        path = p_path;
        browse = p_browse;
        initialized = true;
    }

    String parseCompact(String compactRepr) {
        try {
            // An empty string makes charAt throw, and the catch turns that into the returned
            // message.
            if (compactRepr.charAt(0) != 'a')
                return parseLegacy(compactRepr);    // Older '*'-separated format

            browse = compactRepr.charAt(1) == '1';
            // Subtracting '0' turns a digit character into its value, e.g. '3' gives 3.
            displayMode = compactRepr.charAt(2) - '0';
            showHidden = compactRepr.charAt(3) == '1';
            int i1 = compactRepr.indexOf('*', 4);
            sortBy = Integer.parseInt(compactRepr.substring(4, i1), 10);
            int i2 = compactRepr.indexOf('*', i1 + 1);
            sortOrder = Integer.parseInt(compactRepr.substring(i1 + 1, i2), 10);
            // The path runs to the next '*', so the layout relies on the path holding no '*'.
            i1 = compactRepr.indexOf('*', i2 + 1);
            path = compactRepr.substring(i2 + 1, i1);
            // From here i1 and i2 leapfrog as read and next positions, starting just after the
            // path's '*'. Each flag or single-digit field advances by one, and each match mode
            // advances by two, so "13" is read as 13.
            if (!browse) {
                i2 = i1 + 1;
                i1 = i2 + 1;
                includeSubfolders = compactRepr.charAt(i2) == '1';
                i2 = i1 + 1;
                searchTargets = compactRepr.charAt(i1) - '0';
                i1 = i2 + 1;
                searchInFoundFolders = compactRepr.charAt(i2) == '1';
                i2 = i1 + 1;
                nameEnabled = compactRepr.charAt(i1) == '1';
                i1 = i2 + 2;
                nameMatchMode = Integer.parseInt(compactRepr.substring(i2, i1), 10);
                i2 = i1 + 1;
                nameNotEnabled = compactRepr.charAt(i1) == '1';
                i1 = i2 + 2;
                nameNotMatchMode = Integer.parseInt(compactRepr.substring(i2, i1), 10);
                i2 = i1 + 1;
                timeEnabled = compactRepr.charAt(i1) == '1';
                i1 = i2 + 1;
                timeComparison = compactRepr.charAt(i2) - '0';
                i2 = i1 + 1;
                timeUnit = compactRepr.charAt(i1) - '0';
                i1 = i2 + 1;
                sizeEnabled = compactRepr.charAt(i2) == '1';
                i2 = i1 + 1;
                sizeComparison = compactRepr.charAt(i1) - '0';
                i1 = i2 + 1;
                attributeEnabled = compactRepr.charAt(i2) == '1';
                i2 = i1 + 1;
                attributeNegated = compactRepr.charAt(i1) - '0';
                i1 = i2 + 1;
                attributeKind = compactRepr.charAt(i2) - '0';
                i2 = i1 + 1;
                hiddenEnabled = compactRepr.charAt(i1) == '1';
                i1 = i2 + 1;
                hiddenState = compactRepr.charAt(i2) - '0';
                i2 = i1 + 1;
                restrictedEnabled = compactRepr.charAt(i1) == '1';
                i1 = i2 + 1;
                restrictedState = compactRepr.charAt(i2) - '0';
                // The variable-length values come last, each ended by '*', and sizeValue takes all
                // remaining characters.
                i2 = compactRepr.indexOf('*', i1);
                nameValue = compactRepr.substring(i1, i2);
                i1 = compactRepr.indexOf('*', i2 + 1);
                nameNotValue = compactRepr.substring(i2 + 1, i1);
                i2 = compactRepr.indexOf('*', i1 + 1);
                timeValue = Integer.parseInt(compactRepr.substring(i1 + 1, i2), 10);
                sizeValue = Long.parseLong(compactRepr.substring(i2 + 1), 10);
            }
        }
        catch (Exception e) {
            // A string that is too short, or that holds a non-number at a numeric position, ends
            // up here, and the caller gets the exception's message instead of null.
            return e.getMessage();
        }
        return null;
    }

    /**
     * Legacy layout: the parts split on '*' are the browse flag, sortBy, sortOrder, path, the
     * '?'-separated criteria, then an optional showHidden and an optional displayMode. The
     * criteria count tells which optional groups are present.
     */
    String parseLegacy(String export) {
        try {
            // split takes a regular expression, so '*' is escaped; it also drops trailing empty
            // strings, which lowers the part count.
            String parts[] = export.split("\\*");
            if (parts.length != 5 && parts.length != 6 && parts.length != 7) {
                return "Invalid view format 1.";
            }
            browse = parts[0].equals("1");
            sortBy = Integer.parseInt(parts[1], 10);
            sortOrder = Integer.parseInt(parts[2], 10);
            path = parts[3];
            if (!browse) {
                String fields[] = parts[4].split("\\?");
                // Each accepted count adds one group to the 12 base fields: 17 adds attribute and
                // hidden (5), 20 adds time comparison and restricted (3), 21 adds search within
                // found folders (1), and 24 adds the name-not group (3).
                if (fields.length != 12 && fields.length != 17 && fields.length != 20 && fields.length != 21 && fields.length != 24) {
                    return String.format(Locale.US, "Invalid view format 2. %d", fields.length);
                }
                int i = 0;
                includeSubfolders = fields[i++].equals("1");              // 0
                searchTargets = Integer.parseInt(fields[i++]);            // 1
                // Data without this flag gets false, unlike the constructor default of true.
                if (fields.length >= 21) {
                    searchInFoundFolders = fields[i++].equals("1");

                } else
                    searchInFoundFolders = false;
                displayMode = Integer.parseInt(fields[i++]);
                nameEnabled = fields[i++].equals("1");
                nameMatchMode = Integer.parseInt(fields[i++], 10);
                // Match modes below 10 are shifted into the current table, e.g. 3 becomes 13, ends
                // with.
                if (nameMatchMode < 10)
                    nameMatchMode += 10;
                nameValue = fields[i++];

                if (fields.length >= 24) {
                    nameNotEnabled = fields[i++].equals("1");
                    nameNotMatchMode = Integer.parseInt(fields[i++], 10);
                    // Name-not modes below 10 map to the negated entries, e.g. 3 becomes 17, not
                    // ends with.
                    if (nameNotMatchMode < 10)
                        nameNotMatchMode += 14;
                    nameNotValue = fields[i++];
                }
                else {
                    // Without a name-not group the criterion is disabled and prefilled as not ends
                    // with .txt.
                    nameNotEnabled = false;
                    nameNotMatchMode = 17;
                    nameNotValue = ".txt";
                }
                timeEnabled = fields[i++].equals("1");
                if (fields.length >= 20) {
                    timeComparison = Integer.parseInt(fields[i++], 10);
                }
                else
                    timeComparison = 0;
                timeUnit = Integer.parseInt(fields[i++], 10);
                timeValue = Integer.parseInt(fields[i++], 10);
                sizeEnabled = fields[i++].equals("1");
                sizeComparison = Integer.parseInt(fields[i++], 10);
                sizeValue = Long.parseLong(fields[i++], 10);
                // When these groups are absent, their fields keep whatever values they held before
                // the call.
                if (fields.length >= 17) {
                    attributeEnabled = fields[i++].equals("1");
                    attributeNegated = Integer.parseInt(fields[i++], 10);
                    attributeKind = Integer.parseInt(fields[i++], 10);
                    hiddenEnabled = fields[i++].equals("1");
                    hiddenState = Integer.parseInt(fields[i++], 10);
                }
                if (fields.length >= 20) {
                    restrictedEnabled = fields[i++].equals("1");
                    restrictedState = Integer.parseInt(fields[i++], 10);
                }
            }
            if (parts.length >= 6)
                showHidden = parts[5].equals("1");
            // A seventh part overrides the displayMode read from the criteria fields.
            if (parts.length >= 7)
                displayMode = Integer.parseInt(parts[6]);
        }
        catch (Exception ex) {
            return ex.getMessage();
        }
        return null;
    }

    /**
     * Without copySorting, the copy keeps the constructor's sortBy and sortOrder of 0.
     */
    FolderView copy(boolean copySorting) {
        FolderView v = new FolderView(path, browse);
        copyInto(v, copySorting);
        return v;
    }

    /**
     * Transfers the path, browse flag, timestamp, displayMode and every criterion field;
     * showHidden, entries, note, context and history are left as they are in the target.
     */
    void copyInto(FolderView v, boolean copySorting) {
        v.browse = browse;
        v.path = path;
        v.includeSubfolders = includeSubfolders;
        v.searchTargets = searchTargets;
        v.searchInFoundFolders = searchInFoundFolders;
        v.displayMode = displayMode;
        v.nameEnabled = nameEnabled;
        v.nameMatchMode = nameMatchMode;
        v.nameValue = nameValue;
        v.nameNotEnabled = nameNotEnabled;
        v.nameNotMatchMode = nameNotMatchMode;
        v.nameNotValue = nameNotValue;
        v.timeEnabled = timeEnabled;
        v.timeComparison = timeComparison;
        v.timeUnit = timeUnit;
        v.timeValue = timeValue;
        v.timestamp = timestamp;
        v.sizeEnabled = sizeEnabled;
        v.sizeComparison = sizeComparison;
        v.sizeValue = sizeValue;
        v.attributeEnabled = attributeEnabled;
        v.attributeNegated = attributeNegated;
        v.attributeKind = attributeKind;
        v.hiddenEnabled = hiddenEnabled;
        v.hiddenState = hiddenState;
        v.restrictedEnabled = restrictedEnabled;
        v.restrictedState = restrictedState;

        if (copySorting) {
            v.sortBy = sortBy;
            v.sortOrder = sortOrder;
        }
    }

    /**
     * Builds the readable path, then for searches a second line of items joined by '; ': the
     * target type, each enabled criterion with its value, and the attribute, hidden and restricted
     * states. Labels come from string resources, and an unknown code shows as '?'.
     */
    String describe(Context context, boolean html) {
        StringBuilder s = new StringBuilder(MainActivity.toReadablePath(path));
        if (!browse) {
            s.append("\n");
            if (includeSubfolders)
                s.append("Incl sub folders; ");
            switch (searchTargets) {
                case 0:
                    s.append(context.getResources().getString(R.string.object_type_files));
                    break;
                case 1:
                    s.append(context.getResources().getString(R.string.object_type_folders));
                    break;
                case 2:
                    s.append(context.getResources().getString(R.string.object_type_files_and_folders));
                    break;
                default:
                    s.append("?");
                    break;
            }

            // Searching within found folders only applies when folders can be found, so it is
            // mentioned only for targets 1 and 2.
            if (searchTargets != 0 && searchInFoundFolders)
                s.append("; Search within found folders");

            if (nameEnabled) {
                String criteria = "?";
                switch (nameMatchMode) {
                    case 10:
                        criteria = context.getResources().getString(R.string.str_search_name_equals);
                        break;
                    case 11:
                        criteria = context.getResources().getString(R.string.str_search_name_contains);
                        break;
                    case 12:
                        criteria = context.getResources().getString(R.string.str_search_name_begins);
                        break;
                    case 13:
                        criteria = context.getResources().getString(R.string.str_search_name_ends);
                        break;
                    case 14:
                        criteria = "Not " + context.getResources().getString(R.string.str_search_name_equals);
                        break;
                    case 15:
                        criteria = "Not " + context.getResources().getString(R.string.str_search_name_contains);
                        break;
                    case 16:
                        criteria = "Not " + context.getResources().getString(R.string.str_search_name_begins);
                        break;
                    case 17:
                        criteria = "Not " + context.getResources().getString(R.string.str_search_name_ends);
                        break;
                }
                // The label is lower-cased and followed by the value, giving a form like Name
                // <label> .txt.
                s.append(String.format("; Name %s %s", criteria.toLowerCase(), nameValue));
            }

            if (nameNotEnabled) {
                String criteria = "?";
                switch (nameNotMatchMode) {
                    case 10:
                        criteria = context.getResources().getString(R.string.str_search_name_equals);
                        break;
                    case 11:
                        criteria = context.getResources().getString(R.string.str_search_name_contains);
                        break;
                    case 12:
                        criteria = context.getResources().getString(R.string.str_search_name_begins);
                        break;
                    case 13:
                        criteria = context.getResources().getString(R.string.str_search_name_ends);
                        break;
                    case 14:
                        criteria = "Not " + context.getResources().getString(R.string.str_search_name_equals);
                        break;
                    case 15:
                        criteria = "Not " + context.getResources().getString(R.string.str_search_name_contains);
                        break;
                    case 16:
                        criteria = "Not " + context.getResources().getString(R.string.str_search_name_begins);
                        break;
                    case 17:
                        criteria = "Not " + context.getResources().getString(R.string.str_search_name_ends);
                        break;
                }
                // Name-not text uses the same Name prefix; it reads as negated only when the mode
                // is one of the Not entries, 14 to 17.
                s.append(String.format("; Name %s %s", criteria.toLowerCase(), nameNotValue));
            }

            if (timeEnabled) {
                String units = "?";
                switch (timeUnit) {
                    case 0:
                        units = context.getResources().getString(R.string.str_search_time_seconds);
                        break;
                    case 1:
                        units = context.getResources().getString(R.string.str_search_time_minutes);
                        break;
                    case 2:
                        units = context.getResources().getString(R.string.str_search_time_hours);
                        break;
                    case 3:
                        units = context.getResources().getString(R.string.str_search_time_days);
                        break;
                }
                // For timeComparison 0, unit 1 and value 10 this appends the newer-than label, 10
                // and the lower-cased minutes label.
                s.append(String.format(Locale.US, "; %s %d %s", timeComparison == 1 ?
                        context.getResources().getString(R.string.str_older_than) :
                        context.getResources().getString(R.string.str_newer_than),
                        timeValue, units.toLowerCase()));
            }

            if (sizeEnabled) {
                String comparison = "?";
                switch (sizeComparison) {
                    case 0:
                        comparison = context.getResources().getString(R.string.str_search_size_lte);
                        break;
                    case 1:
                        comparison = context.getResources().getString(R.string.str_search_size_gte);
                        break;
                }
                // The size is printed as the raw number in sizeValue, with no unit conversion.
                s.append(String.format(Locale.US, "; Size %s %d", comparison, sizeValue));
            }
            if (attributeEnabled) {
                String attribute = "?";
                switch (attributeKind) {
                    case 0:
                        attribute = "Readable";
                        break;
                    case 1:
                        attribute = "Writable";
                        break;
                    case 2:
                        attribute = "Executable";
                        break;
                }
                // attributeNegated 0 appends the name as is; any other value appends Not plus the
                // lower-cased name, e.g. ; Not writable.
                if (attributeNegated == 0)
                    s.append("; ").append(attribute);
                else
                    s.append("; Not ").append(attribute.toLowerCase());
            }
            if (hiddenEnabled)
                s.append(hiddenState == 0 ? "; Hidden" : "; Not hidden");
            if (restrictedEnabled)
                s.append(restrictedState == 0 ? "; Restricted" : "; Not restricted");
        }

        return s.toString();
    }

    /**
     * The first line is Search or Browse. The second is the readable path when display paths are
     * on and one exists for this path, else the raw path. Paths over 22 characters become their
     * first 10, '...' and last 10, so a 30-character path shows as 23 characters.
     */
    String getTitle(Context c) {
        String title = !browse ? "Search\n" : "Browse\n";
        if (MainActivity.useDisplayPaths && MainActivity.hasDisplayPath(path)) {
            String lfePath = MainActivity.toReadablePath(path);
            return lfePath.length() <= 22 ? title + lfePath : title + lfePath.substring(0, 10) + "..." + lfePath.substring(lfePath.length() - 10);
        }
        else
            return path.length() <= 22 ? title + path : title + path.substring(0, 10) + "..." + path.substring(path.length() - 10);
    }

    /**
     * Linear scan comparing folder with each item's path; folder must not be null, and null is
     * returned when nothing matches.
     */
    HistoryItem findHistoryItem(String folder) {
        for (Object entry : history) {
            HistoryItem item = (HistoryItem) entry;
            if (folder.equals(item.path))
                return item;
        }

        return null;
    }

    /**
     * Writes the layout that parseCompact reads; browse views stop after the path's '*'.
     */
    String serialize() {
        String compact;

        int browseValue = browse ? 1 : 0;
        // Digits are written with no separators, so the fixed positions parseCompact reads hold
        // only while the one-digit fields stay 0 to 9 and the match modes stay two digits.
        if (browseValue != 0)
             compact = String.format(Locale.US, "a%d%d%d%d%c%d%c%s%c",
                    browseValue,
                    displayMode,
                    showHidden ? 1 : 0,
                    sortBy, '*',
                    sortOrder, '*',
                    path, '*');
        else
            compact = String.format(Locale.US, "a%d%d%d%d%c%d%c%s%c%d%d%d%d%d%d%d%d%d%d%d%d%d%d%d%d%d%d%d%s%c%s%c%d%c%d",
                    browseValue,
                    displayMode,
                    showHidden ? 1 : 0,
                    sortBy, '*',
                    sortOrder, '*',
                    path, '*',
                    includeSubfolders ? 1 : 0,
                    searchTargets,
                    searchInFoundFolders ? 1 : 0,
                    nameEnabled ? 1 : 0, nameMatchMode,
                    nameNotEnabled ? 1 : 0, nameNotMatchMode,
                    timeEnabled ? 1 : 0, timeComparison, timeUnit,
                    sizeEnabled ? 1 : 0, sizeComparison,
                    attributeEnabled ? 1 : 0, attributeNegated, attributeKind,
                    hiddenEnabled ? 1 : 0, hiddenState,
                    restrictedEnabled ? 1 : 0, restrictedState,
                    nameValue, '*',
                    nameNotValue, '*',
                    timeValue, '*',
                    sizeValue);
        return compact;
    }

    /**
     * Any existing entry for folder is removed first; the break leaves the for-each loop right
     * after the removal, before its iterator is used again.
     */
    void addHistoryItem(String folder, int rowIndex, int rowOffset) {
        for (Object h : history) {
            HistoryItem item = (HistoryItem) h;
            if (folder.equals(item.path)) {
                history.remove(item);
                break;
            }
        }

        // A position of row 0 and offset 0 is not stored, so returning to the top just drops the
        // folder's entry.
        if (rowIndex != 0 || rowOffset != 0) {
            // The oldest entries sit at index 0 and are dropped until there is room, keeping at
            // most ten.
            while (history.size() >= 10)
                history.remove(0);
            history.add(new HistoryItem(folder, rowIndex, rowOffset));
        }
    }

    /**
     * Clears warning, then runs the checks in order and stops at the first failure, appending its
     * message and returning false; true leaves warning empty.
     */
    boolean validate(Context context, StringBuilder warning) {
        warning.setLength(0);

        if (!MainActivity.pathExists(context, path, true))
            warning.append("The path does not exist!");
        else if (!nameEnabled && !nameNotEnabled && !timeEnabled && !sizeEnabled && !attributeEnabled && !hiddenEnabled && !restrictedEnabled) {
            warning.append("You must use at least one search criteria!");
        }
        else if (nameEnabled && nameValue.length() == 0) {
            warning.append("The value of the Name criteria can not be empty!");
        }
        else if (nameNotEnabled && nameNotValue.length() == 0) {
            warning.append("The value of the \"Name not\" criteria can not be empty!");
        }
        else if (!nameEnabled && !nameNotEnabled && !timeEnabled && !attributeEnabled && !hiddenEnabled && !restrictedEnabled && searchTargets == 1) {
            warning.append("You have selected to search for folders only. But no search criteria applicable on folders have been selected.");
        }
        else
            return true;

        return false;
    }
}
