package app.norlatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//** ================ CompareFoldersActivity ================================ **//

public class CompareFoldersActivity extends AppCompatActivity
  implements FolderCompareFragment.Host
{
  // references to Views used
  private TextView folder1View;
  private TextView folder2View;
  private TextView resultView;
  private CheckBox shallowCheckBox;
  // fragment running calculation
  private FolderCompareFragment retainedFragment = null;

  //** comparison thread ************************************************************************///

  private void runComparison()
  {
    // prepare data for the task
    saveState();

    // run comparison thread
    StringBuilder errMess = new StringBuilder();
    // saveState runs first so the file holds the paths being compared. startComparison returns
    // false and fills errMess on failure, and the progress dialog is shown only when the worker
    // started.
    if (retainedFragment.startComparison(
      getFolder1Path(),
      getFolder2Path(),
      shallowCheckBox.isChecked(),
      getApplicationContext(),
      errMess))
      showProgress();
    else
      showError(String.format("Failed starting comparison.\n%s", errMess.toString()));
  }

  //** aux ***************************************************************************///

  // region Aux

  // clear resultsPanel content
  private void clearResult()
  {
    resultView.setText("");
  }

  // put text to clipboard
  private void copyToClipboard(String text)
  {
    //noinspection UnnecessaryLocalVariable
    final String label = "LightFE";
    AppUtils.copyToClipboard(this, text, label);
  }

  // return path of folder1
  private String getFolder1Path()
  {
    // The Tag holds the raw path and the text holds only the formatted display form. A view whose
    // Tag was never set yields "", not null.
    if (folder1View.getTag() == null)
      return ("");
    return (folder1View.getTag().toString());
  }

  // return path of folder2
  private String getFolder2Path()
  {
    if (folder2View.getTag() == null)
      return ("");
    return (folder2View.getTag().toString());
  }

  // hide soft keyboard
  private void hideKeyboard()
  {
    // hide soft keyboard
    try
    {
      // Any failure is swallowed, and with no focused view there is nothing to hide.
      View view = getCurrentFocus();
      if (view != null)
      {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
    catch (Exception e)
    {
      //
    }
  }

  // restore activity state
  private void restoreState(Bundle extras)
  {
    // set defaults
    String path1 = "";
    String path2 = "";
    // These defaults stay in effect when the state file is missing or has fewer than three lines.
    shallowCheckBox.setChecked(false);

    // read state config file
    String filename = "compare_folders.txt";
    if (getBaseContext().getFileStreamPath(filename).exists())
    {
      FileInputStream fis;
      // open file
      try
      {
        fis = getApplicationContext().openFileInput(filename);
      }
      catch (Exception e)
      {
        showError(String.format("Failed open file %s for read. %s", filename, e.toString()));
        // When the file cannot be opened this returns before the paths are applied, so both folder
        // views keep their current content.
        return;
      }
      // create buffered reader
      InputStreamReader isr = new InputStreamReader(fis);
      BufferedReader bufferedReader = new BufferedReader(isr);
      // read file's lines
      String line;
      int i = 0;
      try
      {
        while ((line = bufferedReader.readLine()) != null)
        {
          i++;
          if (i == 1)
            path1 = line;
          else if (i == 2)
            path2 = line;
          else if (i == 3)
          {
            if (line.equals("1"))
              shallowCheckBox.setChecked(true);
          }
        }
      }
      catch (Exception e)
      {
        showError(String.format(Locale.US, "Failed reading file %s line %d. %s", filename, i, e.toString()));
      }
      // close file
      try
      {
        // The reader is closed first, then the wrapped streams.
        bufferedReader.close();
        isr.close();
        fis.close();
      }
      catch (IOException e)
      {
        showError(String.format("Failed close file %s after read. %s", filename, e.toString()));
      }
    }

    // get data from the last state
    if (extras != null)
    {
      String s;
      //
      s = extras.getString("COMPARE_FOLDERS_ACTIVITY_PATH1", "");
      // Only a non-empty saved path 1 overrides the file. Path 2 and the checkbox come from the
      // file alone.
      if (!s.isEmpty())
        path1 = s;
    }

    // apply path parameters into UI
    setFolder1Path(path1);
    setFolder2Path(path2);
  }

  // select folder by dialog
  private void selectFolder(boolean isFirst)
  {
    // hide soft keyboard
    hideKeyboard();

    // activity title
    final String title = "Select folder " + (isFirst ? "1" : "2");

    // gather possible paths from current disk
    final String curPath = isFirst ? getFolder1Path() : getFolder2Path();

    // create alert dialog
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    // set its title
    alertDialog.setTitle(title);
    // menu paths list
    final List<String> paths = new ArrayList<>();
    // create flat menu from paths and set it into the dialog
    final SpannableString[] items = MainActivity.buildFolderChoices("/", curPath, true, paths, getApplicationContext()); // path menu
    // items and paths come from the same buildFolderChoices call, so "which" indexes both. The last
    // item opens SelectFolderActivity instead of applying a path.
    alertDialog.setItems(items, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        final String path = paths.get(which);
        // are we on the last item i.e. "..."?
        if (which == items.length - 1) // all other paths
          openSelectFolder(title, "/", curPath, (isFirst ? "1" : "2")); // open new activity
        else
        {
          if (isFirst)
            setFolder1Path(path);
          else
            setFolder2Path(path);
        }
      }
    });
    // show the dialog
    alertDialog.show();
  }

  // endregion Aux

  //** new activity *************************************************************************///

  // region New activity

  // start a new activity to select a path
  // title:       title
  // excludePath: exclude path
  // curPath:     currently selected path
  // extraInfo:   1 or 2 (folder number)
  private void openSelectFolder(
    String title,
    String excludePath,
    String curPath,
    String extraInfo)
  {
    // open activity SelectFolderActivity
    Intent intent = new Intent(this, SelectFolderActivity.class);
    // pass parameters to the intent
    intent.putExtra("SELECT_FOLDER_ACTIVITY_TITLE", title);
    // A null exclude or current path is sent as "", so the extras are never null.
    intent.putExtra("SELECT_FOLDER_ACTIVITY_EXCLUDE_PATH",
      excludePath == null ? "" : excludePath);
    intent.putExtra("SELECT_FOLDER_ACTIVITY_CURRENT_PATH",
      curPath == null ? "" : curPath);
    // "1" or "2" is read back in onActivityResult to decide which folder receives the chosen path.
    intent.putExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO",
      extraInfo);
    // make the call
    startActivityForResult(intent, 105);
  }

  // endregion New activity

  //** saveState ************************************************************************///

  // save folder paths and checkbox state
  private void saveState()
  {
    // save paths to a file
    FileOutputStream fos;
    // open file
    String filename = "compare_folders.txt";
    //noinspection TryWithIdenticalCatches
    try
    {
      // MODE_PRIVATE replaces the whole file on each save. If the open fails, nothing is saved and
      // no error is shown.
      fos = getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
    }
    catch (IOException ee)
    {
      return;
    }
    // create buffered writer
    OutputStreamWriter osw = new OutputStreamWriter(fos);
    BufferedWriter bufferedWriter = new BufferedWriter(osw);
    // write lines to file
    try
    {
      // Writes the three-line layout restoreState expects. The checkbox flag is written as "1" or
      // "0" with no trailing newline.
      bufferedWriter.write(String.format("%s\n", getFolder1Path()));
      bufferedWriter.write(String.format("%s\n", getFolder2Path()));
      // write checkbox data
      bufferedWriter.write(shallowCheckBox.isChecked() ? "1" : "0");
    }
    catch (Exception ignored)
    {
    }
    // close writer and file
    try
    {
      bufferedWriter.close();
      osw.close();
      fos.close();
    }
    catch (IOException ignored)
    {
    }
  }

  //** set and get ********************************************************************///

  // distribute pathTag to folder's view
  private void setFolder1Path(String path)
  {
    // Keeps the Tag and the text in step. The Tag is what comparison and saving read.
    folder1View.setTag(path);
    folder1View.setText(MainActivity.toReadablePath(path));
  }

  // distribute pathTag to folder's view
  private void setFolder2Path(String path)
  {
    folder2View.setTag(path);
    folder2View.setText(MainActivity.toReadablePath(path));
  }

  //** show results *****************************************************************///

  // region Show results

  private void showError(String message)
  {
    showMessage("Error", message);
  }

  // show result
  private void showResult()
  {
    // collect results
    StringBuilder viewFolder1 = new StringBuilder();
    StringBuilder viewFolder2 = new StringBuilder();
    StringBuilder resultMessage = new StringBuilder();
    StringBuilder errorMessage = new StringBuilder();
    List<String> differences = new ArrayList<>();
    // getResult fills all the builders. A result of 1 means success, -1 means an error described
    // in errorMessage, and anything else means no result.
    final int result = retainedFragment.getResult(viewFolder1, viewFolder2, resultMessage, errorMessage, differences);

    // clear previous content
    clearResult();

    // prepare spannable string builder
    SpannableStringBuilder ssb = new SpannableStringBuilder();

    // add path names
    ssb.append("Folder 1: ").append(MainActivity.toReadablePath(viewFolder1.toString())).append("\n");
    ssb.append("Folder 2: ").append(MainActivity.toReadablePath(viewFolder2.toString())).append("\n\n");
    // add result message
    ssb.append(resultMessage).append("\n\n");
    if (result == 1)
    {
      // list differences
      if (differences.size() > 0)
      {
        ssb.append("Differences:");
        int k = 0;
        // At most 10 differences are listed. For example, 25 differences give 10 lines followed by
        // "and more...".
        for (int i = 0; ((i < differences.size()) && (i < 10)); i++)
        {
          ssb.append("\n").append(differences.get(i));
          k++;
        }
        if (differences.size() > k)
          ssb.append("\nand more...");
      }
      else
        ssb.append("No differences found.");
    }
    else if (result == -1)
      ssb.append("Error: ").append(errorMessage.toString());
    else
      ssb.append("Unexpected error. No result.");
    // signal end of the search
    ssb.append("\n");

    // add "to clipboard" link
    final String s2c = "Copy to clipboard";
    final int start = ssb.length();
    ssb.append(s2c);
    final int end = ssb.length();
    // copyText is everything before the link, so the clipboard gets the report without the "Copy
    // to clipboard" text. With ssb 120 chars long before the link, start is 120, end is 137 and
    // copyText is chars 0..119.
    final String copyText = ssb.toString().substring(0, (end - s2c.length()));
    ssb.setSpan(new ClickableSpan()
    {
      @Override
      public void onClick(View widget)
      {
        // copy copyText to clipboard
        copyToClipboard(copyText);
      }
    }, start, end, 0);

    // show composed text
    resultView.setMovementMethod(LinkMovementMethod.getInstance());
    resultView.setText(ssb);
  }

  // endregion Show results

  //** progress indicator ***********************************************************///

  // reference to progressDialog
  private ProgressDialog progressDialog = null;

  // show modeless progress indicator
  private void showProgress()
  {
    // create dialog
    progressDialog = new ProgressDialog(this);
    progressDialog.setIndeterminate(true);
    // Back cancels the dialog and so reaches onCancel, but a touch outside does not.
    progressDialog.setCancelable(true);
    progressDialog.setCanceledOnTouchOutside(false);
    // OnCancelListener will return false when button Back is pressed
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        // tell retainedFragment, which handle worker thread, to stop its work
        retainedFragment.cancel();
        // do not allow to cancel dialog again
        progressDialog.setCancelable(false);
        // dim dialog and show it
        progressDialog.setMessage("Trying to cancel comparison.\nWait...");
        // Cancelling dismisses the dialog, so it is shown again as non-cancelable with a waiting
        // message. Polling continues until the worker reports it has stopped.
        progressDialog.show();
      }
    });
    // show
    progressDialog.show();
    // start polling
    handler.postDelayed(pollRunnable, 0);
  }

  // duplicate thread polling retainedFragment.isRunning() status
  // but in context of this Activity
  private Handler handler = new Handler();
  /**
   * The Handler is created with the activity on the main thread, so this runnable runs there and
   * reschedules itself.
   */
  private Runnable pollRunnable = new Runnable()
  {
    public void run()
    {
      // while thread still working,
      if (retainedFragment.isRunning())
      {
        // update progress text and re-shchedule this thread
        final String message = retainedFragment.getProgressText();
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            progressDialog.setMessage(message);
          }
        });
        // While the worker runs, the progress text is refreshed once per second.
        handler.postDelayed(this, 1000);
      }
      else // thread finished
      {
        // wait a little and trigger message dialog
        try
        {
          // Waits 300 ms before the dialog is closed.
          Thread.sleep(300);
        }
        catch (Exception ee)
        {
          //  Nothing
        }
        // hideProgress removes any pending poll before dismissing, and showResult is posted after
        // the dismissal.
        hideProgress();
        // show result after progress dialog destroyed
        runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            showResult();
          }
        });
      }
    }
  };

  // stop polling and hide dialog
  private void hideProgress()
  {
    // remove duplicate polling thread
    handler.removeCallbacks(pollRunnable);

    // destroy progress indicator if needed
    if (progressDialog != null)
    {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  //** show message ****************************************************************///

  // (ab)use built-in dialog to show message
  public void showMessage(String title, String message)
  {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    alertDialog.setMessage(message);
    alertDialog.setTitle(title);
    alertDialog.setPositiveButton("OK", null);
    alertDialog.setCancelable(true);
    alertDialog.create().show();
  }

  //** activity methods ******************************************************************///

  // handle activity result
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // folder selected
    if (requestCode == 105)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        // check data intent
        if (data != null)
        {
          if (data.hasExtra("SELECT_FOLDER_ACTIVITY_PATH"))
          {
            String extra = data.getStringExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO");
            String path = data.getStringExtra("SELECT_FOLDER_ACTIVITY_PATH");
            // A null or whitespace-only path is ignored, as is any extra info other than "1" or
            // "2".
            if ((path != null) && !path.trim().isEmpty() && (extra != null))
            {
              if (extra.equals("1"))
              {
                setFolder1Path(path);
              }
              else if (extra.equals("2"))
              {
                setFolder2Path(path);
              }
            }
          }
        }
      }
    }
  }

  // buttons onClick handler
  public void onButtonClicked(View view)
  {
    final int id = view.getId();
    if (id == R.id.cf_btn_select_folder1)
      selectFolder(true);
    else if (id == R.id.cf_btn_select_folder2)
      selectFolder(false);
    else if (id == R.id.cf_start_compare)
    {
      hideKeyboard();
      clearResult();
      runComparison();
    }
  }

  // handle checkbox click
  public void onCfCheckboxClicked(View view)
  {
    // The switch has no cases, so a checkbox click does nothing here. The checked state is read
    // later by runComparison and saveState.
    switch (view.getId())
    {
      default:
        break;
    }
  }

  // handle activity create
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_compare_folders);

    // get references to views
    folder1View = findViewById(R.id.cf_folder1);
    folder2View = findViewById(R.id.cf_folder2);
    resultView = findViewById(R.id.cf_result_text);
    resultView.setMovementMethod(new ScrollingMovementMethod());
    shallowCheckBox = findViewById(R.id.cf_shallow_compare);

    // set action bar to be with back arrow
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
      actionBar.setDisplayHomeAsUpEnabled(true);

    // find the retained fragment on activity restarts
    FragmentManager fm = getFragmentManager();
    // The fragment is looked up by tag, so an instance that already exists is reused and keeps its
    // worker. The tag must match the one used in add below.
    retainedFragment = (FolderCompareFragment) fm.findFragmentByTag("RetainedFragment2");

    // create the fragment and data the first time
    if (retainedFragment == null)
    {
      // add the fragment
      retainedFragment = new FolderCompareFragment();
      //noinspection SpellCheckingInspection
      fm.beginTransaction().add(retainedFragment, "RetainedFragment2").commit();
    }

    // display progress indicator if required by worker fragment when activity popped up
    if (retainedFragment.isRunning())
      showProgress();

    // restore activity state after creation
    Bundle extras = getIntent().getExtras();
    // State is restored from the launching intent's extras, after the state file.
    restoreState(extras);
  }

  // handle creation of options menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.compare_folders_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  // handle menu item click
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    final int itemId = item.getItemId();
    // help
    if (itemId == R.id.action_compare_folders_help)
    {
      MainActivity.showHelp("comparefolders", this);
      return true;
    }
    // back arrow pressed
    if (itemId == android.R.id.home)
    {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  // handle activity pause
  @Override
  protected void onPause()
  {
    // stop progress indication
    hideProgress();

    // save state
    saveState();

    // inherited method
    super.onPause();
  }

  // handle activity resume
  @Override
  protected void onResume()
  {
    super.onResume();

    // run progress indicator if worker still working
    if (retainedFragment.isRunning())
    {
      // onCreate may already have shown the dialog, so a second one is not opened.
      if (progressDialog == null)
        showProgress();
    }
    else if (retainedFragment.isFinished())
      showResult();
  }
}

//** ================ eof CompareFoldersActivity ================================ **//
