package app.norlatix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dragdrop.DragStartListener;
import dragdrop.ItemTouchCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists saved items (paths or text) and allows to manipulate them.
 */
@SuppressWarnings("LocalCanBeFinal")
public class GenMgr1Activity extends AppCompatActivity implements DragStartListener, PopupMenu.OnMenuItemClickListener
{
  /**
   * Set by the caller before launch: 1 is favourite folders and 2 is content search criteria. Any
   * other value closes the activity. forceSave is cleared in onCreate and after each save.
   */
  static int listType;
  static boolean forceSave; // save even if no changes done
  /**
   * Holds the key from the menu handle's Tag, not an adapter position. indexOfKey and findByKey
   * convert it.
   */
  private static int selectedKey;
  // reference to items recyclerView to easy access
  private RecyclerView recyclerView;
  // list of items in this recyclerView
  private ItemListAdapter adapter;
  // flag, that something was changed and needs to be saved
  private boolean hasChanges = false;
  // content of pathInfo varia ble
  private final FolderView pathInfo = new FolderView();

  // drag items support
  ItemTouchHelper itemTouchHelper;

  private void confirmClearAll()
  {
    // The count is captured when the dialog is built, and deleteItems removes exactly that many
    // items.
    final int count = adapter.items.size();
    AlertDialog.Builder messageBox = new AlertDialog.Builder(this);
    messageBox.setTitle(R.string.str_confirm);
    messageBox.setMessage(String.format(Locale.US, "All %d items in favourites list will be deleted.", count));
    messageBox.setPositiveButton(R.string.str_ok,
      (dialog, which) -> deleteItems(count, dialog, which));
    messageBox.setNegativeButton(R.string.str_cancel,
      GenMgr1Activity::doNothing);
    messageBox.show();
  }

  // return description to put into item text2 depending from
  // path for list type  1   or  path of list type 2
  private String describePath(String path)
  {
    String descr = "";

    if (listType == 1)
    {
      // get full path text of simple spec
      final String fullPath = MainActivity.getDisplayPath(getApplicationContext(), path);
      final boolean isSaf = MainActivity.isSafPath(path);
      // "Unavailable path! " is 18 characters long, so substring(18) leaves just the path.
      if (fullPath.startsWith("Unavailable path! "))
        descr = fullPath.substring(18) + (isSaf ? " (SAF)" : "")
          + "\nStatus: Not available";
      else
        descr = fullPath + (isSaf ? " (SAF)" : "")
          + "\nStatus: Available";
    }

    else if (listType == 2)
    {
      // pathInfo is one shared instance that is re-parsed for every item, so describe reflects
      // only the last parse.
      pathInfo.parseCompact(path);
      descr = pathInfo.describe(this, false);
    }

    return descr;
  }

  // load saved items into an items list and visualize it
  private void loadItems()
  {
    // Keys restart from 0 on every load, so they are unique only within this list.
    ListItem.nextKey = 0;
    List<ListItem> gml1ItemsList = new ArrayList<>();
    // if list type is for paths
    if (listType == 1)
    {
      // add items to list
      for (String path : MainActivity.favouriteFolders.keySet())
      {
        // The map key, a path or criteria string, becomes hiddenText, and the map value becomes
        // the displayed name.
        gml1ItemsList.add(new ListItem(MainActivity.favouriteFolders.get(path), describePath(path), path));
      }
    }
    // if list type is for contents search criteria
    else if (listType == 2)
    {
      // add items to list
      for (String data : MainActivity.favouriteCriteria.keySet())
      {
        gml1ItemsList.add(new ListItem(MainActivity.favouriteCriteria.get(data), describePath(data), data));
      }
    }
    // default: never happens, but in case
    else
    {
      Toast.makeText(this, String.format(Locale.US, "Invalid data type %d", listType), Toast.LENGTH_LONG).show();
      // finish does not return here, so the adapter is still created, with an empty list.
      finish();
    }

    // create adapter
    adapter = new ItemListAdapter(gml1ItemsList, this);

    // setup adapter into recyclerView
    recyclerView.setAdapter(adapter);

    // notify adapter that we have inserted a range of items
    adapter.notifyItemRangeInserted(0, gml1ItemsList.size());
  }

  // deletes all items and notifies adapter; callback for positive button in alert box
  private void deleteItems(int count, DialogInterface dialog, int id)
  {
    // Removing from the end keeps the lower indexes valid while the loop runs.
    for (int k = count - 1; k >= 0; k--)
    {
      adapter.items.remove(k);
      adapter.notifyItemRemoved(k);
    }
    hasChanges = true;
  }

  // callback for negative button in alert box
  private static void doNothing(DialogInterface dialog, int id) { }

  // region Actions

  // apply renamed item ; callback for positive button
  private void applyRename(String oldName, EditText editText, ListItem listItem, DialogInterface dialog, int id)
  {
    if (!oldName.equals(editText.getText().toString()))
    {
      listItem.text1 = editText.getText().toString();
      // The key is converted to the item's current position, which may have changed after
      // dragging.
      adapter.notifyItemChanged(adapter.indexOfKey(selectedKey));
      hasChanges = true;
    }
  }

  private static void cancelDialog(DialogInterface dialog, int id)
  {
    dialog.cancel();
  }

  // endregion Actions

  // region DragStartListener methods

  // start draggin handled item
  @Override
  public void onStartDrag(RecyclerView.ViewHolder viewHolder)
  {
    itemTouchHelper.startDrag(viewHolder);
  }

  void onMenuHandleClick(View menuHandle)
  {
    try
    {
      // read Tag containing list item key, pop up menu and save key value in selectedKey
      selectedKey = (int) menuHandle.getTag();
      // show pop up menu that handles specific item actions
      showItemMenu(menuHandle);
    }
    catch (Exception ignored)
    {
    }
  }

  // show pop up menu to handle specific item actions
  private void showItemMenu(View anchor)
  {
    //Creating the instance of PopupMenu
    PopupMenu popup = new PopupMenu(this, anchor);
    //Inflating the Popup using xml file
    // handle popup item click by "this" as on listener menu item click
    popup.setOnMenuItemClickListener(this);
    // inflate menu with this
    popup.inflate(R.menu.menu_gen_mgr1_item);
    // if "developer mode", enable "view" options
    if (MainActivity.developerMode)
      popup.getMenu().findItem(R.id.action_gen_mgr1_item_show_all).setVisible(true);
    //Showing the popup menu
    popup.show();
  }

  @Override
  public boolean onMenuItemClick(MenuItem item)
  {
    // find and handle that item
    final int itemId = item.getItemId();
    // rename
    if (itemId == R.id.action_gen_mgr1_item_rename)
    {
      showRenameDialog();
      return true;
    }
    // delete
    if (itemId == R.id.action_gen_mgr1_item_delete)
    {
      // Deletes by current position, which is looked up from the key saved when the menu opened.
      final int index = adapter.indexOfKey(selectedKey);
      adapter.items.remove(index);
      adapter.notifyItemRemoved(index);
      hasChanges = true;
      return true;
    }
    // item show all
    if (itemId == R.id.action_gen_mgr1_item_show_all)
    {
      final ListItem listItem = adapter.findByKey(selectedKey);
      MainActivity.showText(this, "", listItem != null ? listItem.describe() : "null");
      return true;
    }
    return (false);
  }

  public void onGenMgr1ViewClick(View view)
  {
    // item menu
    if (view.getId() == R.id.gen_mgr1_menu_handle)
      onMenuHandleClick(view);
  }

  private void showRenameDialog()
  {
    final ListItem listItem = adapter.findByKey(selectedKey);
    if (listItem == null)
    {
      MainActivity.showErrorMessage(this, String.format(Locale.US, "Unexpected error: gm1li null (%d)", selectedKey));
      return;
    }

    AlertDialog.Builder renameDialog = new AlertDialog.Builder(this);
    renameDialog.setTitle(R.string.str_rename);

    final EditText editText = new EditText(this);
    editText.setInputType(InputType.TYPE_CLASS_TEXT);
    // Names are limited to 250 characters.
    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
    final String oldName = listItem.text1;
    editText.setText(oldName);
    renameDialog.setView(editText);

    // Renaming to the same text leaves hasChanges untouched.
    renameDialog.setPositiveButton(R.string.str_ok, (dialog, which) -> applyRename(oldName, editText, listItem, dialog, which));
    renameDialog.setNegativeButton(R.string.str_cancel, (dialog, which) -> cancelDialog(dialog, which));

    renameDialog.show();
  }

  //** activity methods ***********************************************************************///

  // save changes to corresponding active path object list and associated file
  private void saveChanges()
  {
    // Both maps are rebuilt from the adapter list, so deletions and renames made here replace the
    // earlier content.
    if (hasChanges || forceSave)
    {
      // save changes to active items list
      if (listType == 1)
      {
        // clear path list
        MainActivity.favouriteFolders.clear();
        // store saved items in MainActivity
        for (ListItem itemInfo : adapter.items)
          MainActivity.favouriteFolders.put(itemInfo.hiddenText, itemInfo.text1);
        // save paths to a file
        final StringBuilder errorMsg = new StringBuilder();
        if (!MainActivity.saveFavouriteFolders(this, errorMsg))
        {
          // A failed write is reported in a toast, but the flags below are still cleared, so this
          // pause does not retry the save.
          errorMsg.insert(0, "Error\n");
          Toast.makeText(this, errorMsg.toString(), Toast.LENGTH_LONG).show();
        }
      }
      else if (listType == 2)
      {
        // clear content search criteria list
        MainActivity.favouriteCriteria.clear();
        // store saved items in MainActivity
        for (ListItem itemInfo : adapter.items)
          MainActivity.favouriteCriteria.put(itemInfo.hiddenText, itemInfo.text1);
        // save content search criteria to a file
        final StringBuilder errorMsg = new StringBuilder();
        if (!MainActivity.saveFavouriteCriteria(this, errorMsg))
        {
          errorMsg.insert(0, "Error\n");
          Toast.makeText(this, errorMsg.toString(), Toast.LENGTH_LONG).show();
        }
      }
      hasChanges = false;
      forceSave = false;
    }
  }

  // show all data in current items list
  private void showAllItems()
  {
    // gather info about keys
    final StringBuilder builder = new StringBuilder();
    // for each item in the list:
    for (ListItem item : adapter.items)
    {
      // add separator
      if (builder.length() > 0)
        builder.append("\n\n");
      // add single item
      builder.append(item.describe());
    }
    // show result
    MainActivity.showText(this, "", builder.toString());
  }

  // handle pause
  @Override
  protected void onPause()
  {
    // save changes
    saveChanges();

    //  inherited method
    super.onPause();
  }

  //** activity menu handlers ********************************************************///

  // region Activity and options menu handlers

  // handle activity launch
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gen_mgr1);

    recyclerView = findViewById(R.id.gen_mgr1_list);
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // set action bar to be with back arrow
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
      actionBar.setDisplayHomeAsUpEnabled(true);

    // set title
    if (listType == 1)
      setTitle(R.string.favourite_folders_caption);
    else if (listType == 2)
      setTitle(R.string.favourite_criterias_caption);

    // load and visualize text data into items list
    loadItems();

    // reset flags
    hasChanges = false;
    // Loading the list does not count as a change, and a forceSave set before launch is dropped
    // here.
    forceSave = false;

    // while we here with ItemTouchHelper, set its data
    // to create helper and it to activate drag n drop. call to ItemTouchHelper.startDrag
    ItemTouchCallback callback = new ItemTouchCallback(adapter);
    itemTouchHelper = new ItemTouchHelper(callback);
    itemTouchHelper.attachToRecyclerView(recyclerView);
  }

  // handle creation of options menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // inflate menu/menu_gen_mgr1 menu into this
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_gen_mgr1, menu);
    // inherited method
    return super.onCreateOptionsMenu(menu);
  }

  // prepare options menu
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // in developer mode show the "show all" item
    if (MainActivity.developerMode)
      menu.findItem(R.id.action_gen_mgr1_show_all).setVisible(true);
    // inherited method
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    final int itemId = item.getItemId();
    if (itemId == R.id.action_gen_mgr1_help)
    {
      // Every type other than 2 uses the favourites topic.
      final String helpTopic = (listType == 2 ? "searchcriteriafav"
        : "managefavourites");
      MainActivity.showHelp(helpTopic, this);
      return true;
    }
    if (itemId == R.id.action_gen_mgr1_show_all)
    {
      showAllItems();
      return true;
    }
    if (itemId == R.id.action_gen_mgr1_delete_all)
    {
      final int itemCount = adapter.items.size();
      // A single item is deleted without confirmation, while two or more ask first.
      if (itemCount == 0)
        Toast.makeText(this, "No items to delete", Toast.LENGTH_SHORT).show();
      else if (itemCount == 1)
      {
        adapter.items.remove(0);
        adapter.notifyItemRemoved(0);
        hasChanges = true;
      }
      else
        confirmClearAll();
      return true;
    }
    if (itemId == android.R.id.home)
    {
      // back arrow pressed
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  // endregion Activity and options menu handlers
}
