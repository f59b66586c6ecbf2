/*
 * Backs the settings screen, where stored option values are shown as readable summaries. The
 * activity shows a layout and treats the Up button as finishing itself. The nested fragment loads
 * the preference hierarchy from XML in onCreate. Then, in onActivityCreated, it looks up eight
 * preferences by key, registers one change listener and calls that listener once per key, so every
 * summary shows the stored value before the user changes anything. The listener turns stored
 * numeric string tags into localized labels through the label methods, and shows the two free-text
 * values as they are.
 */
package app.norlatix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity

{
    @Override
    protected void onCreate(Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.prefs_fragment);

        // Show the Up button in the action bar.
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)

        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)

    {
        // android.R.id.home is the Up arrow enabled in onCreate, so finishing returns to whatever
        // activity lies beneath this one.
        if (item.getItemId() == android.R.id.home)

        {
            finish(); // "Go back".
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



  @SuppressWarnings("deprecation")
  public static class MyPreferenceFragment extends PreferenceFragment

  {
    /**
     * Filled in onActivityCreated and read only by the change listener; findPreference returns
     * null for a key missing from the XML, and setSummary on that field would then throw.
     */
    private Preference maxFoldersPref, myFoldersListPref, myFoldersActionPref,
            sortingPref, clickFileActionPref, timeFormatPref, folderColorPref,
            fileColorPref;

    /**
     * Kept in a field because SharedPreferences does not hold registered listeners strongly, so a
     * listener kept only as a local could be collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;



    /**
     * A null or empty tag counts as 0, and "1" gives the pref_my_folders_action_1 label. Numbers
     * other than 0 to 2 keep "?". Non-numeric text makes parseInt throw NumberFormatException,
     * which is not caught here. The other label methods follow the same pattern.
     */
    public String getMyFoldersActionLabel(final String tag)

    {
        int tagAsInt = 0;

        if (tag != null && !tag.isEmpty()) tagAsInt = Integer.parseInt(tag, 10);

        String label = "?";

        if (tagAsInt == 0)

          label = getResources().getString(R.string.pref_my_folders_action_0);

        else if (tagAsInt == 1)

          label = getResources().getString(R.string.pref_my_folders_action_1);

        else if (tagAsInt == 2)

          label = getResources().getString(R.string.pref_my_folders_action_2);

        return label;
    }



    /**
     * Tags 0 to 2 map to the ascending name, modification time and size labels, and 3 to 5 to the
     * same three descending. Tags 6 and 7 are extension ascending and descending, so "4" gives
     * sorting_modtime_desc.
     */
    public String getSortingLabel(final String tag)

    {
        int  tagAsInt = 0;

        if (tag != null && !tag.isEmpty()) tagAsInt = Integer.parseInt(tag, 10);

        String label = "?";

        if (tagAsInt == 0)

          label = getResources().getString(R.string.sorting_name_asc);

        else if (tagAsInt == 1)

          label = getResources().getString(R.string.sorting_modtime_asc);

        else if (tagAsInt == 2)

          label = getResources().getString(R.string.sorting_size_asc);

        else if (tagAsInt == 3)

          label = getResources().getString(R.string.sorting_name_desc);

        else if (tagAsInt == 4)

          label = getResources().getString(R.string.sorting_modtime_desc);

        else if (tagAsInt == 5)

          label = getResources().getString(R.string.sorting_size_desc);

        else if (tagAsInt == 6)

          label = getResources().getString(R.string.sorting_ext_asc);

        else if (tagAsInt == 7)

          label = getResources().getString(R.string.sorting_ext_desc);

        return label;
    }



    /**
     * Tags 0 to 3 each have a label, and any other number shows "?".
     */
    public String getClickFileActionLabel(final String tag)

    {
        int tagAsInt = 0;

        if (tag != null && !tag.isEmpty()) tagAsInt = Integer.parseInt(tag, 10);

        String label = "?";

        if (tagAsInt == 0)

          label = getResources().getString(R.string.pref_click_file_action_0);

        else if (tagAsInt == 1)

          label = getResources().getString(R.string.pref_click_file_action_1);

        else if (tagAsInt == 2)

          label = getResources().getString(R.string.pref_click_file_action_2);

        else if (tagAsInt == 3)

          label = getResources().getString(R.string.pref_click_file_action_3);

        return label;
    }



    /**
     * Only tags 0, 1 and 2 have labels, so a stored "3" shows "?".
     */
    public String getTimeFormatLabel(final String tag)

    {
        int tagAsInt = 0;

        if (tag != null && !tag.isEmpty()) tagAsInt = Integer.parseInt(tag, 10);

        String label = "?";

        if (tagAsInt == 0)

          label = getResources().getString(R.string.str_time_format_0);

        else if (tagAsInt == 1)

          label = getResources().getString(R.string.str_time_format_1);

        else if (tagAsInt == 2)

          label = getResources().getString(R.string.str_time_format_2);

        return label;
    }



    /**
     * Unlike the other label methods, a null or empty tag falls back to 2 rather than 0. Since the
     * listener passes its own defaults when a key is absent, this fallback only applies to a
     * stored empty string. Tags 0 to 8 each map to a color label, and any other number keeps "?".
     */
    public String getColorLabel(final String tag)

    {
        int tagAsInt = 2; // Default green is index 2.

        if (tag != null && !tag.isEmpty()) tagAsInt = Integer.parseInt(tag, 10);

        String label = "?";

        switch (tagAsInt)

        {
          case 0:
            label = getResources().getString(R.string.str_color_white_0);
            break;

          case 1:
            label = getResources().getString(R.string.str_color_red_1);
            break;

          case 2:
            label = getResources().getString(R.string.str_color_green_2);
            break;

          case 3:
            label = getResources().getString(R.string.str_color_blue_3);
            break;

          case 4:
            label = getResources().getString(R.string.str_color_yellow_4);
            break;

          case 5:
            label = getResources().getString(R.string.str_color_cyan_5);
            break;

          case 6:
            label = getResources().getString(R.string.str_color_magenta_6);
            break;

          case 7:
            label = getResources().getString(R.string.str_color_ltgray_7);
            break;

          case 8:
            label = getResources().getString(R.string.str_color_gray_8);
            break;
        }

        return label;
    }



    /**
     * onCreate has already added the preference XML by now, so findPreference can resolve the keys
     * here.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState)

    {
        super.onActivityCreated(savedInstanceState);

        maxFoldersPref = getPreferenceManager().findPreference("prefkey_max_folders_in_list");

        myFoldersListPref = getPreferenceManager().findPreference("prefkey_my_folders_list");

        myFoldersActionPref = getPreferenceManager().findPreference("prefkey_my_folders_action");

        sortingPref = getPreferenceManager().findPreference("prefkey_sorting");

        clickFileActionPref = getPreferenceManager().findPreference("prefkey_click_file_action");

        timeFormatPref = getPreferenceManager().findPreference("prefkey_time_format");

        folderColorPref = getPreferenceManager().findPreference("prefkey_folder_color");

        fileColorPref = getPreferenceManager().findPreference("prefkey_file_color");

        // A single listener serves all eight keys; a key not matched by any case is ignored.
        prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()

        {
          @Override
          public void onSharedPreferenceChanged(final SharedPreferences prefs,
                  final String key)

          {
            // getResources needs an attached fragment, so change callbacks that arrive after the
            // fragment is detached are dropped.
            if (!isAdded()) return;

            switch (key)

            {
              case "prefkey_my_folders_list":
              {
                // The folders list is free text shown verbatim; when it was never set, the summary
                // is empty.
                final String prefValue = prefs.getString(
                        "prefkey_my_folders_list",
                        ""
                );

                myFoldersListPref.setSummary(
                        prefValue
                );
                break;
              }

              case "prefkey_my_folders_action":
              {
                final String prefValue = prefs.getString(
                        "prefkey_my_folders_action",
                        Integer.toString(0)
                );

                // An absent value defaults to "0" and so shows the pref_my_folders_action_0 label.
                myFoldersActionPref.setSummary(getMyFoldersActionLabel(prefValue));
                break;
              }

              case "prefkey_max_folders_in_list":
              {
                String prefValue = prefs.getString(
                        "prefkey_max_folders_in_list",
                        Integer.toString(200)
                );

                // An empty stored string, for example from a cleared text field, is shown as
                // "200", the same as the absent default. Only the summary changes; the stored
                // value stays empty.
                if (prefValue != null && prefValue.isEmpty())

                prefValue = Integer.toString(200);

                maxFoldersPref.setSummary(prefValue);
                break;
              }

              case "prefkey_sorting":
              {
                final String prefValue = prefs.getString(
                        "prefkey_sorting",
                        Integer.toString(0)
                );

                sortingPref.setSummary(getSortingLabel(prefValue));
                break;
              }

              case "prefkey_click_file_action":
              {
                final String prefValue = prefs.getString(
                        "prefkey_click_file_action",
                        Integer.toString(0)
                );

                clickFileActionPref.setSummary(getClickFileActionLabel(prefValue));
                break;
              }

              case "prefkey_time_format":
              {
                final String prefValue = prefs.getString(
                        "prefkey_time_format",
                        Integer.toString(0)
                );

                timeFormatPref.setSummary(getTimeFormatLabel(prefValue));
                break;
              }

              case "prefkey_folder_color":
              {
                // When never set, folder color defaults to "4", giving the str_color_yellow_4
                // label, while file color below defaults to "2".
                final String prefValue = prefs.getString(
                        "prefkey_folder_color",
                        Integer.toString(4)
                );

                folderColorPref.setSummary(getColorLabel(prefValue));
                break;
              }

              case "prefkey_file_color":
              {
                final String prefValue = prefs.getString(
                        "prefkey_file_color",
                        Integer.toString(2)
                );

                fileColorPref.setSummary(getColorLabel(prefValue));
                break;
              }
            }
          }
        };

        // Registering first and then calling the listener directly for each key sends the initial
        // summaries through the same code as a later change, so the two cannot drift apart.
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
        prefChangeListener.onSharedPreferenceChanged(prefs, "prefkey_max_folders_in_list");
        prefChangeListener.onSharedPreferenceChanged(prefs, "prefkey_my_folders_list");
        prefChangeListener.onSharedPreferenceChanged(prefs, "prefkey_my_folders_action");
        prefChangeListener.onSharedPreferenceChanged(prefs, "prefkey_sorting");
        prefChangeListener.onSharedPreferenceChanged(prefs, "prefkey_click_file_action");
        prefChangeListener.onSharedPreferenceChanged(prefs, "prefkey_time_format");
        prefChangeListener.onSharedPreferenceChanged(prefs, "prefkey_folder_color");
        prefChangeListener.onSharedPreferenceChanged(prefs, "prefkey_file_color");
    }



    @Override
    public void onCreate(final Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
    }

  } // MyPreferenceFragment.

}
