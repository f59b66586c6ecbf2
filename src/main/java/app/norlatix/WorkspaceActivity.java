/*
 * Lists workspaces saved as files named "lightfe_ws_<name>.txt" in the app's private files
 * directory and lets the user pick, rename or delete one, or finish through the save button.
 * reloadWorkspaces rebuilds the list from the directory at start and after every rename or delete.
 * Tapping a row ends the activity with that name. Each row's menu button opens a popup whose
 * actions act on the row remembered in selectedPosition. Outcomes leave through the static fields
 * together with RESULT_OK.
 */
package app.norlatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WorkspaceActivity extends Activity
        implements
        AdapterView.OnItemClickListener,
        PopupMenu.OnMenuItemClickListener
{
    /**
     * Static, so the chosen name and the flags outlive this instance. editable is read but not
     * assigned in this class, so its value at launch decides whether saving is possible.
     */
    static String selectedWorkspace="";
    static boolean keepCurrentViews, saved, editable;

    private ListView listView;
    private Button saveButton;
    private CheckBox keepCurrentViewsBox;
    /**
     * Row whose popup menu is open; -1 means none has been opened yet.
     */
    int selectedPosition=-1;
    private final List emptyItems=new ArrayList();
    private List workspaces=new ArrayList();

    /**
     * newName is validated as typed but trimmed for the file name; refusing an existing target
     * keeps one workspace from replacing another.
     */
    private void renameWorkspace(String oldName, String newName) {
        StringBuilder reason=new StringBuilder();
        if (MainActivity.validateName(newName, reason)) {
            String oldFileName="lightfe_ws_"+oldName+".txt";
            // The old name is used exactly as listed, because it was taken from an existing file
            // name.
            String newFileName="lightfe_ws_"+newName.trim()+".txt";
            File oldFile=getFileStreamPath(oldFileName);
            File newFile=getFileStreamPath(newFileName);
            if (newFile.exists())
                showError(String.format("Workspace name \"%s\" already occupied.", newName));
            else {
                // The list is reloaded even after a failed rename, so it always mirrors the files
                // actually on disk.
                if (!oldFile.renameTo(newFile))
                    showError(String.format("Failed renaming workspace from \"%s\" to \"%s\".", oldName, newName));
                reloadWorkspaces();
            }
        }
        else
            showError(reason.toString());
    }

    private void reloadWorkspaces() {
        hideWorkspaces();
        workspaces.clear();
        // Only files with both the prefix and the extension count as workspaces.
        String[] files=getFilesDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("lightfe_ws_") && filename.endsWith(".txt");
            }
        });
        if (files!=null) {
            Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
            // strip the "lightfe_ws_" prefix and the ".txt" extension
            for (String fn: files)
                workspaces.add(new FileItem(fn.substring(11, fn.length() - 4)));
        }
        saveButton.setEnabled(editable);
        // Keeping current views is only offered when editing is allowed and at least one workspace
        // exists.
        keepCurrentViewsBox.setEnabled(editable && workspaces.size()>0);
        showWorkspaces();
    }

    private void showWorkspaces() {
        listView.setAdapter(new FileListAdapter2(this, R.layout.ws_list_item, workspaces));
        listView.setVisibility(View.VISIBLE);
    }

    private void hideWorkspaces() {
        // The empty adapter keeps the hidden list from showing workspaces while that list is being
        // cleared and refilled.
        listView.setAdapter(new FileListAdapter2(this, R.layout.ws_list_item, emptyItems));
        listView.setVisibility(View.INVISIBLE);
    }

    private void showItemMenu(View view) {
        // The row position comes from the button's tag. It is kept for onMenuItemClick, which
        // fires later, after the popup choice.
        selectedPosition=(Integer)view.getTag();
        ContextThemeWrapper contextThemeWrapper=new ContextThemeWrapper(this, R.style.myWorkspacePopupMenu);
        PopupMenu menu=new PopupMenu(contextThemeWrapper, view);
        menu.setOnMenuItemClickListener(this);
        menu.inflate(R.menu.workspace_context_menu);
        menu.show();
    }

    private void showRenameDialog(String name) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("Rename workspace");
        final EditText editText=new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        editText.setText(name);
        builder.setView(editText);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The original name captured here is what renameWorkspace uses to find the
                // existing file.
                renameWorkspace(name, editText.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    private void showError(String msg) {
        showDialog("Error",msg);
    }

    public void showDialog(String title, String msg) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle(title);
        builder.setPositiveButton("OK", null);
        builder.setCancelable(true);
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    public void onButtonClicked(View v) {
        int viewId=v.getId();
        if (viewId==R.id.ws_help_btn) {
            MainActivity.showHelp("workspace", this);
        }
        else if (viewId==R.id.ws_save_btn) {
            // selectedWorkspace is left as reset in onCreate, so only saved marks this result as a
            // save rather than a selection.
            saved=true;
            setResult(RESULT_OK);
            finish();
        }
        else if (viewId==R.id.ws_list_item_menu_btn) {
            showItemMenu(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workspace);
        keepCurrentViewsBox=findViewById(R.id.ws_keep_current_views);
        saveButton=findViewById(R.id.ws_save_btn);
        listView=findViewById(R.id.ws_list);
        // The listener must be set before reloadWorkspaces fills the list, so taps reach
        // onItemClick.
        if (listView!=null)
            listView.setOnItemClickListener(this);
        DisplayMetrics displayMetrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeightDp=(int)AppUtils.pxToDp(this, displayMetrics.heightPixels);
        ViewGroup.LayoutParams listParams=listView.getLayoutParams();
        // double the list height on screens much taller than the list
        int newHeight=0, listHeightDp=(int)AppUtils.pxToDp(this, listParams.height);
        // Both heights are compared in dp. For example, a 150dp list on a 700dp-tall screen gives
        // 700 > 600, so the list height doubles to 300dp worth of pixels. A 200dp list on the same
        // screen stays as it is.
        if (screenHeightDp>4*listHeightDp)
            newHeight=listParams.height*2;
        if (newHeight>0) {
            listParams.height=newHeight;
            listView.setLayoutParams(listParams);
            listView.requestLayout();
        }
        // saveButton, keepCurrentViewsBox and listView must already be found, because
        // reloadWorkspaces uses all three.
        reloadWorkspaces();
        // Reset on every launch so that values left over from an earlier visit cannot be read as
        // this visit's outcome. keepCurrentViews is not reset; it is only written when a row is
        // picked.
        saved=false;
        selectedWorkspace="";
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The bounds check ignores taps whose position is outside the current list.
        if (i>=0 && i<workspaces.size()) {
            selectedWorkspace=((FileItem)workspaces.get(i)).info;
            keepCurrentViews=keepCurrentViewsBox.isChecked();
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The position is checked again because the list may have been reloaded since the popup
        // opened.
        if (selectedPosition>=0 && selectedPosition<workspaces.size()) {
            FileItem workspace=(FileItem) workspaces.get(selectedPosition);
            // The file name is rebuilt from the stripped name, in the same files directory that
            // reloadWorkspaces lists.
            String fileName="lightfe_ws_"+workspace.info+".txt";
            int itemId=menuItem.getItemId();
            if (itemId==R.id.action_ws_delete) {
                if (!deleteFile(fileName))
                    showError(String.format("Failed deleting file %s",fileName));
                reloadWorkspaces();
                return true;
            }
            else if (itemId==R.id.action_ws_rename) {
                showRenameDialog(workspace.info);
                return true;
            }
        }
        // Returning false reports the click as unhandled when the position is out of range or the
        // item is neither delete nor rename.
        return false;
    }
}
