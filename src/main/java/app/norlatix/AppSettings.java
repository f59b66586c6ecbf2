/*
 * Keeps every app setting in static fields, saves each one to the default SharedPreferences, and
 * turns the whole set into key=value text or reads it back from a file. loadSettings fills the
 * fields from the preference store, then rebuilds three derived values: the folder array, the date
 * format and the two display colors. Each setter assigns its field first and then writes the
 * store, and a setter whose field feeds a derived value recomputes that value right after.
 * toSettingsText produces the text form, and importFromFile reads such a file line by line,
 * passing each recognised key to its setter, so an imported value is saved as well as applied.
 * Only parseMyFolders, updateDateFormat and applyColors refresh derived state, so assigning a
 * source field directly leaves its derived value stale until one of them runs.
 */
package app.norlatix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Holds every app setting as a static field shared by the whole process; all members are static
 * and the class is declared abstract. The field defaults apply until loadSettings runs, and they
 * match the defaults it passes to SharedPreferences.
 */
abstract class AppSettings {
    /**
     * Each of these booleans has a setter that saves it with putBoolean under its own prefkey_
     * key. loadSettings reads it back with the same default as the initializer here, so a fresh
     * install sees the same value before and after loading.
     */
    static boolean  firstAppStart  = true,
                    showModTime    = true,
                    showPermissions= true,
                    showFileSize   = true,
                    showFolderSize = false,
                    showFolderCounts= false,
                    inclHiddenObjects = true,
                    inclRestrictedObjects = true;

    /**
     * The initial value of 200 is also the fallback loadSettings uses when the stored text is
     * missing or empty.
     */
    static int      maxFoldersInList = 200;

    /**
     * Raw folder text, separated by ':', and the only folder form that is saved, exported and
     * imported. myFoldersArray is rebuilt from it and is never stored on its own.
     */
    static String myFoldersList = "";
    /**
     * Rebuilt only by parseMyFolders. It starts as an empty array to match the empty default list,
     * and it is never null, because each branch of parseMyFolders assigns a real array.
     */
    static String[] myFoldersArray = new String[0];
    /**
     * importFromFile accepts 0 to 2.
     */
    static int  myFoldersAction   = 0;

    /**
     * importFromFile accepts 0 to 7.
     */
    static int sorting = 0;
    /**
     * Both back-key flags are plain booleans with no range to check. Their defaults of true and
     * false are the same in loadSettings.
     */
    static boolean backKeyAsUp = true;
    static boolean appBackKeyAsUp = false;
    /**
     * importFromFile accepts 0 to 3.
     */
    static int clickFileAction = 0;
    /**
     * 0 to 2 select a pattern in updateDateFormat, and other values use pattern 0.
     */
    static int  timeFormat = 0;

    /**
     * Defaults 4 and 2 are YELLOW and GREEN in getColor, matching the folderColor and fileColor
     * defaults below.
     */
    static int  folderColorInd = 4;
    static int  fileColorInd = 2;
    /**
     * These hold real Color values rather than indices, and only applyColors rewrites them. Code
     * that changes an index must go through a setter, or the color stays out of step.
     */
    static int  folderColor = Color.YELLOW;
    static int  fileColor = Color.GREEN;
    /**
     * Saved with putBoolean under prefkey_multiselect and exported as multiSelect=.
     */
    static boolean multiSelect = true;
    static boolean showViewButtons = true;

    /**
     * Read from prefkey_tmp1 in loadSettings with an empty default. It is not part of the exported
     * text.
     */
    static String tempPref = "";
    /**
     * Exported as showCreateSafLinkInfo= and read back by importFromFile. The default of true
     * matches loadSettings.
     */
    static boolean showCreateSafLinkInfo = true;
    /**
     * Stored under prefkey_night_mode, a key whose name differs from the field. The exported text
     * uses darkMode= instead.
     */
    static boolean darkMode = false;
    static boolean internalMonospace = false;
    static boolean internalLineWrap = false;
    /**
     * flags1 and the two version numbers are the only integers stored as real ints. All other
     * integer settings are stored as strings.
     */
    static int flags1 = 0;
    /**
     * The default of 0 is the same here and in loadSettings, so a store that lacks the key gives 0
     * either way.
     */
    static int lastAppVer = 0;
    static int lastAndroidVer = 0;


    /**
     * This default pattern is used until loadSettings or setTimeFormat replaces it with one from
     * the string resources.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);



    /**
     * Each setter first updates the static field, so code in this process sees the new value at
     * once. It then queues the write with apply(), which saves to disk in the background and
     * reports no failure.
     */
    static void  setFirstAppStart(Context context, boolean _firstAppStart){
        firstAppStart = _firstAppStart;
        // getDefaultSharedPreferences returns the store that loadSettings reads, so a value
        // written here comes back on the next load.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // The key must match the one loadSettings reads. A different spelling would leave this
        // value unread, and loadSettings would fall back to true.
        editor.putBoolean("prefkey_firstappstart", _firstAppStart);
        editor.apply();
    }
    static void  setShowModTime(Context context, boolean _showModTime){
        // The field changes before the write is queued, so a read that follows at once already
        // sees the new value.
        showModTime = _showModTime;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_show_modtime", _showModTime);
        editor.apply();
    }
    static void  setShowPermissions(Context context, boolean _showPermissions){
        // Same pattern as the other boolean setters. loadSettings reads prefkey_show_permissions
        // back with a default of true.
        showPermissions = _showPermissions;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_show_permissions", _showPermissions);
        editor.apply();
    }
    static void  setShowFileSize(Context context, boolean _showFileSize){
        showFileSize = _showFileSize;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_show_filesize", _showFileSize);
        editor.apply();
    }
    static void  setShowFolderSize(Context context, boolean _showFolderSize){
        // loadSettings reads prefkey_show_foldersize back with a default of false, matching the
        // field initializer.
        showFolderSize = _showFolderSize;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_show_foldersize", _showFolderSize);
        editor.apply();
    }
    static void  setShowFolderCounts(Context context, boolean _showFolderCounts){
        showFolderCounts = _showFolderCounts;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_show_foldercounts", _showFolderCounts);
        editor.apply();
    }

    static void  setInclHiddenObjects(Context context, boolean _inclHiddenObjects){
        // Exported as inclHiddenObjects=, while the preference key is prefkey_incl_hidden. The
        // text form and the stored form use different names.
        inclHiddenObjects = _inclHiddenObjects;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_incl_hidden", _inclHiddenObjects);
        editor.apply();
    }
    static void  setInclRestrictedObjects(Context context, boolean _inclRestrictedObjects){
        inclRestrictedObjects = _inclRestrictedObjects;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_incl_restricted", _inclRestrictedObjects);
        editor.apply();
    }

    /**
     * There is no range check here. Only importFromFile limits the value, to at most four
     * characters of digits or sign.
     */
    static void  setMaxFoldersInList(Context context, int _maxFoldersInList){
        maxFoldersInList = _maxFoldersInList;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // Most integer settings are saved as strings. loadSettings reads them back with getString
        // and Integer.parseInt, so their stored type must stay String.
        editor.putString("prefkey_max_folders_in_list", String.format("%s", _maxFoldersInList));
        editor.apply();
    }
    static void  setMyFoldersList(Context context, String _myFoldersList){
        // The text is saved as given. Splitting on ':' happens only in memory, through
        // parseMyFolders.
        myFoldersList = _myFoldersList;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("prefkey_my_folders_list", String.format("%s", _myFoldersList));
        editor.apply();
        // Runs after the field is assigned, because it reads myFoldersList.
        parseMyFolders();
    }
    static void  setMyFoldersAction(Context context, int _myFoldersAction){
        // Any int is stored. Only the import limits this setting to 0..2.
        myFoldersAction = _myFoldersAction;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("prefkey_my_folders_action", String.format("%s", _myFoldersAction));
        editor.apply();
    }
    /**
     * Keeps myFoldersArray in step with myFoldersList, which holds folders separated by ':'. For
     * example, " /a:/b " gives ["/a", "/b"]. Only the whole string is trimmed, so "/a: /b" yields
     * " /b" as the second entry.
     */
    private static void parseMyFolders(){
        if (myFoldersList.trim().length()>0) {
            // split keeps empty entries in the middle but drops trailing ones. For example
            // "/a::/b" gives ["/a", "", "/b"], while "/a:" gives ["/a"].
            myFoldersArray = myFoldersList.trim().split(":");
        } else {
            // An empty or blank list gives an empty array rather than the one-element [""] that
            // split would return.
            myFoldersArray = new String[0];
        }
    }

    static void  setSorting(Context context, int _sorting){
        // Any int is stored here. The import accepts only one digit from 0 to 7.
        sorting = _sorting;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("prefkey_sorting", String.format("%s", _sorting));
        editor.apply();
    }
    static void  setBackKeyAsUp(Context context, boolean _backKeyAsUp){
        // Saved under prefkey_back_key_up. The exported text uses backKeyAsUp=.
        backKeyAsUp = _backKeyAsUp;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_back_key_up", _backKeyAsUp);
        editor.apply();
    }
    static void  setAppBackKeyAsUp(Context context, boolean _appBackKeyAsUp){
        appBackKeyAsUp = _appBackKeyAsUp;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_app_back_key_up", _appBackKeyAsUp);
        editor.apply();
    }
    static void  setClickFileAction(Context context, int _clickFileAction){
        // Any int is stored. The import accepts only 0 to 3.
        clickFileAction = _clickFileAction;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("prefkey_click_file_action", String.format("%s", _clickFileAction));
        editor.apply();
    }
    static void  setTimeFormat(Context context, int _timeFormat){
        // The context must reach the app resources, because updateDateFormat reads the pattern
        // strings from them.
        timeFormat = _timeFormat;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("prefkey_time_format", String.format("%s", _timeFormat));
        editor.apply();
        // Rebuilds dateFormat right away, so times shown after the change use the new pattern.
        updateDateFormat(context);
    }
    static void  setColors(Context context, int _folderColorInd, int _fileColorInd){
        // Sets both indices with one preference write and one applyColors call. Each of the
        // single-index setters below makes one write and one call of its own.
        folderColorInd = _folderColorInd;
        fileColorInd = _fileColorInd;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // Both indices go into one editor, so a single apply() writes them together.
        editor.putString("prefkey_folder_color", String.format("%s", _folderColorInd));
        editor.putString("prefkey_file_color", String.format("%s", _fileColorInd));
        editor.apply();
        // folderColor and fileColor are derived from the indices and must be recomputed after
        // every index change.
        applyColors();
    }
    static void  setFolderColorInd(Context context, int _folderColorInd){
        // applyColors recomputes both colors even when only the folder index changed. The file
        // color is simply rebuilt from its unchanged index.
        folderColorInd = _folderColorInd;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("prefkey_folder_color", String.format("%s", _folderColorInd));
        editor.apply();
        applyColors();
    }
    static void  setFileColorInd(Context context, int _fileColorInd){
        // Mirrors setFolderColorInd for the file index and writes prefkey_file_color.
        fileColorInd = _fileColorInd;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("prefkey_file_color", String.format("%s", _fileColorInd));
        editor.apply();
        applyColors();
    }
    static void  setMultiSelect(Context context, boolean _multiSelect){
        // Stored with putBoolean and read back with a default of true.
        multiSelect = _multiSelect;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_multiselect", _multiSelect);
        editor.apply();
    }
    static void  setShowViewButtons(Context context, boolean _showViewButtons){
        // Exported as showViewButtons= and read back by importFromFile.
        showViewButtons = _showViewButtons;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_show_viewbuttons", _showViewButtons);
        editor.apply();
    }
    static void  setShowCreateSafLinkInfo(Context context, boolean _showCreateSafLinkInfo){
        showCreateSafLinkInfo = _showCreateSafLinkInfo;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_show_create_saf_link_info", _showCreateSafLinkInfo);
        editor.apply();
    }
    static void  setDarkMode(Context context, boolean _darkMode){
        // Only the flag and its preference change here. No theme is applied in this class.
        darkMode = _darkMode;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_night_mode", _darkMode);
        editor.apply();
    }
    static void  setInternalMonospace(Context context, boolean _internalMonospace){
        // Both internal-view flags default to false here and in loadSettings.
        internalMonospace = _internalMonospace;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_internal_monospace", _internalMonospace);
        editor.apply();
    }
    static void  setInternalLineWrap(Context context, boolean _internalLineWrap){
        internalLineWrap = _internalLineWrap;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefkey_internal_linewrap", _internalLineWrap);
        editor.apply();
    }
    static void  setFlags1(Context context, int _flags1){
        flags1 = _flags1;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // flags1 and the version fields are saved with putInt and read with getInt.
        // SharedPreferences throws ClassCastException when a key's stored type differs from the
        // getter's.
        editor.putInt("prefkey_flags1", _flags1);
        editor.apply();
    }
    static void  setLastAppVer(Context context, int _lastAppVer){
        // lastAppVer and lastAndroidVer are exported but not matched on import, so restoring a
        // settings file leaves them as they are.
        lastAppVer = _lastAppVer;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("prefkey_last_app_ver", _lastAppVer);
        editor.apply();
    }
    static void  setLastAndroidVer(Context context, int _lastAndroidVer){
        // Stored with putInt under prefkey_last_android_ver, the same key and type loadSettings
        // reads with getInt.
        lastAndroidVer = _lastAndroidVer;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("prefkey_last_android_ver", _lastAndroidVer);
        editor.apply();
    }

    private static void applyColors(){
        // Called by the three color setters and at the end of loadSettings. folderColor and
        // fileColor therefore follow the last index set through any of them.
        folderColor = getColor(folderColorInd);
        fileColor = getColor(fileColorInd);
    }

    /**
     * Maps a color index from the settings to a Color constant. Any index outside 0..8 falls back
     * to white.
     */
    private static int getColor(int colorInd){
        int result = Color.WHITE;
        // For example, index 4 gives Color.YELLOW, while 9 or -1 fall to the default branch and
        // give Color.WHITE.
        switch (colorInd){
            case 0:         // WHITE
                result = Color.WHITE;
                break;
            case 1:         // RED
                result = Color.RED;
                break;
            case 2:         // GREEN
                result = Color.GREEN;
                break;
            case 3:         // BLUE
                result = Color.BLUE;
                break;
            case 4:         // YELLOW
                result = Color.YELLOW;
                break;
            case 5:         // CYAN
                result = Color.CYAN;
                break;
            case 6:         // MAGENTA
                result = Color.MAGENTA;
                break;
            case 7:         // LIGHT_GRAY
                result = Color.LTGRAY;
                break;
            case 8:         // GRAY
                result = Color.GRAY;
                break;
            default:
                result = Color.WHITE;
        }
        return result;
    }


    /**
     * Picks the pattern string resource for timeFormat; any value other than 1 or 2 uses format 0.
     * Locale.US keeps month names, day names and digits independent of the device language.
     */
    private static void updateDateFormat(Context context) {
        // Pattern 0 is fetched first, so it stays in place when no case below matches.
        String f = context.getResources().getString(R.string.str_time_format_0);
        switch (timeFormat) {
            case 1:
                f = context.getResources().getString(R.string.str_time_format_1);
                break;
            case 2:
                f = context.getResources().getString(R.string.str_time_format_2);
                break;
        }
        // A new SimpleDateFormat replaces the old object rather than changing its pattern. Code
        // that keeps a reference to the previous instance goes on formatting with the old pattern.
        dateFormat = new SimpleDateFormat(f, Locale.US);
    }

    /**
     * Builds the text that importFromFile reads back, with one key=value line per setting.
     * Locale.US keeps the numbers as plain ASCII digits next to "true"/"false", so the import's
     * parsing matches.
     */
    static String toSettingsText(){
        // The output has three parts: the first block of settings, optional bare folder lines,
        // then the second block.
        StringBuilder s = new StringBuilder();
        // maxFoldersInProp and maxSearchFounds are written as the fixed values 10000 and 500, and
        // importFromFile does not read them back.
        s.append(String.format(Locale.US, "firstAppStart=%b\nshowModTime=%b\nshowPermissions=%b\nshowFileSize=%b\nshowFolderSize=%b\nshowFolderCounts=%b\nshowCreateSafLinkInfo=%b\ninclHiddenObjects=%b\ninclRestrictedObjects=%b\nmaxFoldersInList=%d\nmaxFoldersInProp=%d\nmaxSearchFounds=%d\nmyFoldersList=%s\n",
                firstAppStart, showModTime, showPermissions, showFileSize, showFolderSize, showFolderCounts,
                showCreateSafLinkInfo, inclHiddenObjects, inclRestrictedObjects, maxFoldersInList, 10000, 500, myFoldersList));
        // Each folder of myFoldersArray then gets its own line. These lines match no key, so
        // importFromFile ignores them and takes the folders from the myFoldersList line.
        if (MainActivity.listMyFoldersInSettings) {
            for (String f : myFoldersArray) {
                // %s copies the folder text unchanged, so no locale is needed for these lines.
                s.append(String.format("%s\n", f));
            }
        }
        // With the defaults this block includes, for example, folderColorInd=4, fileColorInd=2 and
        // sorting=0.
        s.append(String.format(Locale.US, "myFoldersAction=%d\nsorting=%d\nbackKeyAsUp=%b\nappBackKeyAsUp=%b\nclickFileAction=%d\ntimeFormat=%d\nfolderColorInd=%d\nfileColorInd=%d\nmultiSelect=%b\nshowViewButtons=%b\ndarkMode=%b\ninternalMonospace=%b\ninternalLineWrap=%b\nflags1=%d\nlastAppVer=%d\nlastAndroidVer=%d\n",
                myFoldersAction, sorting, backKeyAsUp, appBackKeyAsUp, clickFileAction, timeFormat, folderColorInd, fileColorInd,
                multiSelect, showViewButtons, darkMode, internalMonospace, internalLineWrap, flags1, lastAppVer, lastAndroidVer));
        // Every line ends with '\n', including the last, so the import sees one key per readLine.
        return s.toString();
    }


    // Returns an empty string on success, otherwise the line number and the error message
    static String importFromFile(final Context context, final String settingsFilespec){
        // Each recognised line is applied and saved at once through its setter. If a later line
        // throws, the settings from earlier lines stay in effect and only errMsg reports where
        // reading stopped. toSettingsText writes some keys that are not matched here
        // (firstAppStart, maxFoldersInProp, maxSearchFounds, flags1, lastAppVer, lastAndroidVer),
        // and it can also write bare folder lines. All of these are read and ignored.
        String errMsg = "";
        // Holds the current line from readLine. It is null once the loop has read the whole file.
        String line = "";
        // Declared outside the try so the catch can report it. Because it is counted before the
        // line is processed, it equals the 1-based number of the line that failed.
        int cntLines = 0;
        // Stays null if the file cannot be opened, and the catch checks for that before closing.
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(settingsFilespec), "UTF-8"));
            // readLine strips the line terminator, so "=true" matches at the very end of the line
            // whether the file uses '\n' or "\r\n".
            while ((line = br.readLine()) != null){
                cntLines++;
                // Blank and very short lines are skipped, but cntLines still counts them. The
                // reported line number therefore matches the file's own 1-based line count.
                if (line.trim().length() <= 2) continue;
                // A boolean becomes true only when the line ends exactly with "=true". "TRUE", a
                // trailing space or any other value saves false.
                if (line.startsWith("showModTime=")) {
                    // startsWith anchors the key at position 0. A line with leading spaces matches
                    // no key and is ignored without an error.
                    setShowModTime(context, line.endsWith("=true"));

                } else {
                    if (line.startsWith("showPermissions=")) {
                        setShowPermissions(context, line.endsWith("=true"));
                    } else {
                        if (line.startsWith("showFileSize=")) {
                            setShowFileSize(context, line.endsWith("=true"));
                        } else {
                            if (line.startsWith("showFolderSize=")) {
                                setShowFolderSize(context, line.endsWith("=true"));
                            } else {
                                if (line.startsWith("showFolderCounts=")) {
                                    setShowFolderCounts(context, line.endsWith("=true"));
                                } else {
                                    if (line.startsWith("inclHiddenObjects=")) {
                                        setInclHiddenObjects(context, line.endsWith("=true"));
                                    } else {
                                        if (line.startsWith("inclRestrictedObjects=")) {
                                            setInclRestrictedObjects(context, line.endsWith("=true"));
                                        } else {
                                            if (line.startsWith("showCreateSafLinkInfo")) {
                                                setShowCreateSafLinkInfo(context, line.endsWith("=true"));
                                            } else {
                                                if (line.startsWith("maxFoldersInList=")) {
                                                    String value;
                                                    // The value starts right after the first '='. A line
                                                    // that ends in '=' has no value and leaves the
                                                    // setting unchanged.
                                                    int i = line.indexOf('=')+1;
                                                    // For example, in "maxFoldersInList=300" the '='
                                                    // sits at index 16, so i is 17 and value is "300",
                                                    // which is applied.
                                                    if (line.length() > i) {
                                                        value = line.substring(i);
                                                        // At most four characters reach Integer.parseInt, so
                                                        // "9999" is applied and "10000" is skipped. A
                                                        // non-numeric value throws and ends the import with
                                                        // its line number.
                                                        if (value.length() < 5) {
                                                            setMaxFoldersInList(context, Integer.parseInt(value));
                                                        }
                                                    }
                                                } else {
                                                    if (line.startsWith("myFoldersList=")) {
                                                        String value;
                                                        // Only the first '=' ends the key, so the folder
                                                        // text after it may itself contain '=' characters.
                                                        int i = line.indexOf('=')+1;
                                                        if (line.length() > i) {
                                                            value = line.substring(i);
                                                            // A list of 300 characters or more is skipped as a
                                                            // whole, not truncated.
                                                            if (value.length() < 300) {
                                                                // setMyFoldersList also rebuilds myFoldersArray, so
                                                                // the imported folders are in effect at once.
                                                                setMyFoldersList(context, value);
                                                            }
                                                        }
                                                    } else {
                                                        if (line.startsWith("myFoldersAction=")) {
                                                            String value;
                                                            int i = line.indexOf('=')+1;
                                                            if (line.length() > i) {
                                                                value = line.substring(i);
                                                                // Only a single character is parsed and then
                                                                // range-checked. "02" is skipped even though it
                                                                // would parse to 2, and a single non-digit throws.
                                                                if (value.length() == 1) {
                                                                    int number = Integer.parseInt(value);
                                                                    // For example, "myFoldersAction=5" parses to 5,
                                                                    // fails the 0..2 check and is dropped without
                                                                    // raising an error.
                                                                    if ((number >= 0) && (number <= 2)) { setMyFoldersAction(context, number); }
                                                                }
                                                            }
                                                        } else {
                                                            if (line.startsWith("sorting=")) {
                                                                String value;
                                                                // The index is found in two steps here, which gives
                                                                // the same first position after '=' as the single
                                                                // expression used above.
                                                                int i = line.indexOf('=');
                                                                i++;
                                                                if (line.length() > i) {
                                                                    value = line.substring(i);
                                                                    if (value.length() == 1) {
                                                                        int number = Integer.parseInt(value);
                                                                        // A value outside 0..7 is skipped, and the current
                                                                        // sorting stays.
                                                                        if ((number >= 0) && (number <= 7)) { setSorting(context, number); }
                                                                    }
                                                                }
                                                            } else {
                                                                if (line.startsWith("backKeyAsUp=")) {
                                                                    setBackKeyAsUp(context, line.endsWith("=true"));
                                                                } else {
                                                                    // Because startsWith anchors at position 0, a line
                                                                    // that begins with appBackKeyAsUp= never matches the
                                                                    // backKeyAsUp= test above.
                                                                    if (line.startsWith("appBackKeyAsUp=")) {
                                                                        setAppBackKeyAsUp(context, line.endsWith("=true"));
                                                                    } else {
                                                                        if (line.startsWith("clickFileAction=")) {
                                                                            String value;
                                                                            int i = line.indexOf('=');
                                                                            i++;
                                                                            if (line.length() > i) {
                                                                                value = line.substring(i);
                                                                                if (value.length() == 1) {
                                                                                    int number = Integer.parseInt(value);
                                                                                    // For example, "clickFileAction=3" is applied, while
                                                                                    // "clickFileAction=4" passes the length test, fails
                                                                                    // the range test and is skipped.
                                                                                    if ((number >= 0) && (number <= 3)) { setClickFileAction(context, number); }
                                                                                }
                                                                            }
                                                                        } else {
                                                                            if (line.startsWith("timeFormat=")) {
                                                                                String value;
                                                                                int i = line.indexOf('=');
                                                                                i++;
                                                                                if (line.length() > i) {
                                                                                    value = line.substring(i);
                                                                                    if (value.length() == 1) {
                                                                                        // This local shadows the static field. The setter
                                                                                        // assigns the field and rebuilds dateFormat.
                                                                                        int timeFormat = Integer.parseInt(value);
                                                                                        // For example, "timeFormat=1" makes setTimeFormat
                                                                                        // rebuild dateFormat from str_time_format_1.
                                                                                        // "timeFormat=3" is dropped here, even though
                                                                                        // updateDateFormat would treat it as format 0.
                                                                                        if ((timeFormat >= 0) && (timeFormat <= 2)) {
                                                                                            setTimeFormat(context, timeFormat);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                if (line.startsWith("folderColorInd=")) {
                                                                                    String value;
                                                                                    int i = line.indexOf('=');
                                                                                    i++;
                                                                                    if (line.length() > i) {
                                                                                        value = line.substring(i);
                                                                                        if (value.length() == 1) {
                                                                                            // Like timeFormat above, the local hides the field
                                                                                            // of the same name, and setFolderColorInd writes the
                                                                                            // field.
                                                                                            int folderColorInd = Integer.parseInt(value);
                                                                                            // Index 9 passes this check, and getColor maps it to
                                                                                            // white through its default branch.
                                                                                            if ((folderColorInd >= 0) && (folderColorInd <= 9)) { setFolderColorInd(context, folderColorInd); }
                                                                                        }
                                                                                    }
                                                                                } else {
                                                                                    if (line.startsWith("fileColorInd=")) {
                                                                                        String value;
                                                                                        int i = line.indexOf('=');
                                                                                        i++;
                                                                                        if (line.length() > i) {
                                                                                            value = line.substring(i);
                                                                                            if (value.length() == 1) {
                                                                                                int fileColorInd = Integer.parseInt(value);
                                                                                                // Uses the same 0..9 bound as folderColorInd, so
                                                                                                // both colors treat index 9 alike.
                                                                                                if ((fileColorInd >= 0) && (fileColorInd <= 9)) { setFileColorInd(context, fileColorInd); }
                                                                                            }
                                                                                        }
                                                                                    } else {
                                                                                        if (line.startsWith("multiSelect=")) {
                                                                                            setMultiSelect(context, line.endsWith("=true"));
                                                                                        } else {
                                                                                            if (line.startsWith("showViewButtons=")) {
                                                                                                setShowViewButtons(context, line.endsWith("=true"));
                                                                                            } else {
                                                                                                // The export writes darkMode=, not the preference
                                                                                                // key name, so that is the key tested here.
                                                                                                if (line.startsWith("darkMode=")) {
                                                                                                    setDarkMode(context, line.endsWith("=true"));
                                                                                                } else {
                                                                                                    if (line.startsWith("internalMonospace=")) {
                                                                                                        setInternalMonospace(context, line.endsWith("=true"));
                                                                                                    } else {
                                                                                                        // The last key tested in the chain. A new setting
                                                                                                        // must be added here and to toSettingsText for
                                                                                                        // export and import to carry it.
                                                                                                        if (line.startsWith("internalLineWrap=")) {
                                                                                                            setInternalLineWrap(context, line.endsWith("=true"));
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when every line was read without an exception.
            br.close();
        } catch (Exception e) {
            // String concatenation turns a null exception message into the text "null", so the
            // result is never empty after a failure.
            errMsg = String.format(Locale.US, "Line %d: ", cntLines) + e.getMessage();
            try {
                // Closes the reader after a failure. A second error from close is discarded, so
                // the message keeps the first error.
                if (br != null) br.close();
            } catch (Exception closeError) {
            }
        }
        // An empty string means the whole file was read.
        return errMsg;
    }



    /**
     * Reads every setting from the preference store into the static fields, then rebuilds the
     * derived state.
     */
    static void loadSettings(Context context) {
        // Until this runs, the fields hold only their initializers, and the derived values reflect
        // those defaults.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Each boolean default passed here equals the field initializer above.
        firstAppStart = sp.getBoolean("prefkey_firstappstart", true);
        showModTime = sp.getBoolean("prefkey_show_modtime", true);
        showPermissions = sp.getBoolean("prefkey_show_permissions", true);
        showFileSize = sp.getBoolean("prefkey_show_filesize", true);
        showFolderSize = sp.getBoolean("prefkey_show_foldersize", false);
        showFolderCounts = sp.getBoolean("prefkey_show_foldercounts", false);
        inclHiddenObjects = sp.getBoolean("prefkey_incl_hidden", true);
        inclRestrictedObjects = sp.getBoolean("prefkey_incl_restricted", true);
        // The default is passed as text because this key stores a string.
        String value = sp.getString("prefkey_max_folders_in_list", Integer.toString(200));
        // Null and empty both fall back to 200. Any other non-numeric text throws
        // NumberFormatException to the caller, since nothing here catches it. The same holds for
        // each string-stored integer below.
        if (value==null) { value = Integer.toString(200); }
        // For example, a stored "50" gives 50, while an empty string gives 200 without calling
        // parseInt.
        maxFoldersInList = (value.isEmpty()? 200 : Integer.parseInt(value));
        value = sp.getString("prefkey_my_folders_list", "");
        if (value==null) { value = ""; }
        // Only the raw text is restored here. myFoldersArray waits for parseMyFolders below.
        myFoldersList = value;
        value = sp.getString("prefkey_my_folders_action", Integer.toString(0));
        if (value==null) { value = Integer.toString(0); }
        // No range is checked on load. A value stored through setMyFoldersAction outside 0..2
        // loads unchanged.
        myFoldersAction = (value.isEmpty()? 0 : Integer.parseInt(value));
        value = sp.getString("prefkey_sorting", Integer.toString(0));
        if (value==null) { value = Integer.toString(0); }
        sorting = (value.isEmpty()? 0 : Integer.parseInt(value));
        backKeyAsUp = sp.getBoolean("prefkey_back_key_up", true);
        appBackKeyAsUp = sp.getBoolean("prefkey_app_back_key_up", false);
        value = sp.getString("prefkey_click_file_action", Integer.toString(0));
        if (value==null) { value = Integer.toString(0); }
        clickFileAction = (value.isEmpty()? 0 : Integer.parseInt(value));
        value = sp.getString("prefkey_time_format", Integer.toString(0));
        if (value==null) { value = Integer.toString(0); }
        // Any stored number is kept as is. updateDateFormat at the end maps values other than 1
        // and 2 to pattern 0.
        timeFormat = (value.isEmpty()? 0 : Integer.parseInt(value));
        value = sp.getString("prefkey_folder_color", Integer.toString(4));
        if (value==null) { value = Integer.toString(4); }
        // The index is kept even outside 0..8, and applyColors then shows such an index as white.
        folderColorInd = (value.isEmpty()? 4 : Integer.parseInt(value));
        value = sp.getString("prefkey_file_color", Integer.toString(2));
        if (value==null) { value = Integer.toString(2); }
        fileColorInd = (value.isEmpty()? 2 : Integer.parseInt(value));
        multiSelect = sp.getBoolean("prefkey_multiselect", true);
        showViewButtons = sp.getBoolean("prefkey_show_viewbuttons", true);
        // Read like the other strings. An empty default leaves tempPref empty when the key is
        // absent.
        tempPref = sp.getString("prefkey_tmp1", "");
        showCreateSafLinkInfo = sp.getBoolean("prefkey_show_create_saf_link_info", true);
        darkMode = sp.getBoolean("prefkey_night_mode", false);
        internalMonospace = sp.getBoolean("prefkey_internal_monospace", false);
        internalLineWrap = sp.getBoolean("prefkey_internal_linewrap", false);
        // getInt matches the putInt calls in the setters. The integers above use getString because
        // their setters write strings.
        flags1 = sp.getInt("prefkey_flags1", 0);
        lastAppVer = sp.getInt("prefkey_last_app_ver", 0);
        lastAndroidVer = sp.getInt("prefkey_last_android_ver", 0);

        // The derived values come last because they depend on the fields just loaded.
        // myFoldersArray depends on myFoldersList, dateFormat on timeFormat, and
        // folderColor/fileColor on the indices.
        parseMyFolders();
        // Reads the pattern strings through the context's resources, so it needs the same context
        // passed to loadSettings.
        updateDateFormat(context);
        // Runs after both color indices are loaded, so folderColor and fileColor reflect the
        // stored indices rather than the initializers.
        applyColors();
    }

}
