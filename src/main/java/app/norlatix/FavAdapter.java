package app.norlatix;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the FavEntry rows, name above label, and highlights the row at FavEntry.selected. A
 * convertView passed in is rebound in place, which FavMgrActivity.refreshList relies on.
 */
public class FavAdapter extends ArrayAdapter {
    private final Activity activity;

    FavAdapter(Activity activity, int textViewResourceId, List objects) {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null)
            rowView = activity.getLayoutInflater().inflate(R.layout.conf_fav_list_item, parent, false);
        TextView nameView = rowView.findViewById(R.id.conf_list_item_fav_name);
        TextView contentsView = rowView.findViewById(R.id.conf_list_item_fav_contents);

        FavEntry item = (FavEntry) getItem(position);
        nameView.setText(item.name);
        contentsView.setText(item.label);

        // Both colours are set on every call because a recycled row keeps its last background.
        int color = position == FavEntry.selected ? Color.GREEN : Color.WHITE;
        nameView.setBackgroundColor(color);
        contentsView.setBackgroundColor(color);
        return rowView;
    }
}
