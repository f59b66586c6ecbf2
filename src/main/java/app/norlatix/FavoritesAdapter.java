/*
 * Adapts a list of FavoriteItem objects for a list view. Each row shows the item's lightFeLocation
 * and its safUri, safInfo and safInfoSuffix in two text views. The row whose position equals the
 * static FavoriteItem.currentPosition is highlighted green. Rows are recycled through a ViewHolder
 * kept in each view's tag.
 */
package app.norlatix;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class FavoritesAdapter extends ArrayAdapter {
    private final Activity activity;
    private final List items;

    FavoritesAdapter(Activity activity, int textViewResourceId, List objects) {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
        this.items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        // For a position past the end of items, convertView is returned unchanged, which may be
        // null.
        if (items != null && items.size() > position) {

            FavoriteItem item = (FavoriteItem) getItem(position);

            //reuse views
            ViewHolder viewHolder;
            if (rowView == null) {
                // configure view holder
                LayoutInflater inflater = activity.getLayoutInflater();
                // attachToRoot is false because the list view attaches the returned row itself.
                rowView = inflater.inflate(R.layout.conf_fav_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.nameView = rowView.findViewById(R.id.conf_list_item_fav_name);
                viewHolder.contentsView = rowView.findViewById(R.id.conf_list_item_fav_contents);
                rowView.setTag(viewHolder);
            } else {
                // Recycled views come from this adapter, so their tag is always the ViewHolder set
                // when the row was inflated.
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // fill data
            viewHolder.nameView.setText("Location in Light FE: " + item.lightFeLocation);
            viewHolder.contentsView.setText("SAF Uri: " + item.safUri + "\n" + item.safInfo + item.safInfoSuffix);

            // Mark current favorite item in green
            if (position == FavoriteItem.currentPosition) {
                viewHolder.nameView.setBackgroundColor(Color.GREEN);
                viewHolder.contentsView.setBackgroundColor(Color.GREEN);
            } else {
                viewHolder.nameView.setBackgroundColor(Color.WHITE);
                viewHolder.contentsView.setBackgroundColor(Color.WHITE);
            }
        }
        return rowView;
    }

    private class ViewHolder {
        TextView nameView;
        TextView contentsView;
    }
}
