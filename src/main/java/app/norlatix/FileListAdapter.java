/*
 * Binds FileEntry items to recycled list rows, caching each row's views in a ViewHolder kept as
 * the row's tag. Every bind stores the position as a tag on the checkbox, menu button and text
 * view, so listeners can map a view back to its item; the checkbox listener uses this to write the
 * item's selected flag into the shared list. Colours and visibility are reset on each bind from
 * the row type, the folder flag and AppSettings.
 */
package app.norlatix;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

class FileListAdapter extends ArrayAdapter
{
    private final Activity activity;
    /**
     * The same list handed to the superclass; the checkbox listener indexes it directly, so
     * selection changes land on the caller's FileEntry objects.
     */
    private final List items;
    /**
     * Checked and unchecked states map to the same light grey, giving dark-mode file checkboxes
     * one fixed tint.
     */
    private static final ColorStateList checkTint = new ColorStateList(new int[][]{
            new int[]{-android.R.attr.state_checked},
            new int[]{android.R.attr.state_checked}}, new int[]{Color.parseColor("#cccccc"),Color.parseColor("#cccccc")});


    FileListAdapter(Activity context, int resourceID, List files)
    {
        super(context,resourceID,files);
        this.activity = context;
        this.items = files;
    }//Constructor

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder viewHolder;
        FileEntry file = (FileEntry)getItem(position);

        if (view == null)
        {
            // fill in any details not dependent on position, i.e. never changes
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.files_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.info = view.findViewById(R.id.files_list_item_info1);
            viewHolder.check = view.findViewById(R.id.files_list_item_chk1);
            viewHolder.menu = view.findViewById(R.id.files_list_item_menu_btn);
            viewHolder.row = (RelativeLayout)view;

            view.setTag(viewHolder);

            // The listener is attached only when a row is inflated with multiSelect on; rows
            // inflated while it was off never get one, even after recycling.
            if (AppSettings.multiSelect)
            {
                viewHolder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int taggedPosition = (Integer) buttonView.getTag();  // get the tag to reference correct item!

                        FileEntry fileData = (FileEntry) items.get(taggedPosition);
                        fileData.selected = buttonView.isChecked();
                    }
                });
            }

            // The checkbox is also stored under its own id key, so code holding the row can reach
            // it without the holder.
            view.setTag(R.id.files_list_item_chk1, viewHolder.check);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // set the item state on the views! the views are recycled so things like background colour
        // don't reset as expected so you need to restore its state.
        viewHolder.check.setTag(position);
        viewHolder.menu.setTag(position);
        viewHolder.info.setTag(position);
        viewHolder.check.setChecked(file.selected);
        viewHolder.info.setText(file.displayText); // set file text

        // Each branch sets backgrounds and visibility because a recycled row keeps whatever the
        // previous item left on it.
        if (file.rowType == 1)
        {
            //:: text-only row ::
            viewHolder.info.setBackgroundColor(Color.WHITE);
            viewHolder.row.setBackgroundColor(Color.WHITE);
            viewHolder.check.setVisibility(View.GONE);
            viewHolder.menu.setVisibility(View.GONE);
        }
        else if (file.isDirectory) //        folder
        {
            //folder color
            if (AppSettings.darkMode) {
                viewHolder.info.setBackgroundColor(Color.BLACK);
                viewHolder.info.setTextColor(AppSettings.folderColor);
                viewHolder.check.setTextColor(AppSettings.folderColor);
                viewHolder.menu.setColorFilter(AppSettings.folderColor);
                viewHolder.row.setBackgroundColor(Color.BLACK);
            } else {
                viewHolder.info.setBackgroundColor(AppSettings.folderColor);
                viewHolder.row.setBackgroundColor(AppSettings.folderColor);
            }

            // Folders never show a checkbox, so only files can be selected from the list.
            viewHolder.check.setVisibility(View.GONE);
            viewHolder.menu.setVisibility(View.VISIBLE);
        }
        else //                          regular file
        {
            //file color
            if (AppSettings.darkMode) {
                viewHolder.info.setBackgroundColor(Color.BLACK);
                viewHolder.info.setTextColor(AppSettings.fileColor);
                viewHolder.check.setTextColor(AppSettings.fileColor);
                viewHolder.menu.setColorFilter(AppSettings.fileColor);
                androidx.core.widget.CompoundButtonCompat.setButtonTintList(viewHolder.check,checkTint);
                viewHolder.row.setBackgroundColor(Color.BLACK);
            } else {
                viewHolder.info.setBackgroundColor(AppSettings.fileColor);
                viewHolder.row.setBackgroundColor(AppSettings.fileColor);
            }

            viewHolder.check.setVisibility(AppSettings.multiSelect ? View.VISIBLE : View.GONE);
            viewHolder.menu.setVisibility(View.VISIBLE);
        }

        return view;
    }//getView()


    /**
     * Caches a row's views so findViewById runs only once per inflated row.
     */
    private class ViewHolder
    {
        TextView info;
        CheckBox check;
        RelativeLayout row;
        ImageView menu;
    }//ViewHolder

} //class FileListAdapter
