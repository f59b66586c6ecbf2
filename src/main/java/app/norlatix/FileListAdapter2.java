package app.norlatix;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Shows one FileItem per row using the ws_list_item layout. Only info is displayed.
 */
class FileListAdapter2 extends ArrayAdapter<FileItem> {
    private final Activity activity;
    private final List items;

    private class ViewHolder {
        TextView infoView;
        ImageView menuButton;
        RelativeLayout row;
    }

    FileListAdapter2(Activity activity, int resourceId, List items) {
        super(activity, resourceId, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FileItem currentItem = getItem(position);
        View rowView = convertView;
        // If convertView != null, we can reuse the convert view. We only need to change
        // the values of each view in the row.
        ViewHolder viewHolder;

        if (rowView == null) {
            // First time. There is no rowView to reuse, so we need to create a new one.
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.ws_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.infoView = rowView.findViewById(R.id.ws_list_item_info1);
            viewHolder.menuButton = rowView.findViewById(R.id.ws_list_item_menu_btn);
            // The inflated layout's root must be a RelativeLayout, otherwise this cast fails.
            viewHolder.row = (RelativeLayout) rowView;
            rowView.setTag(viewHolder);
        } else {
            // Reuse the old view for performance:
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // Set on every bind because rows are recycled, so the menu button always carries the
        // position it currently shows.
        viewHolder.menuButton.setTag(position);

        viewHolder.infoView.setText(currentItem.info);

        return rowView;
    }
}
