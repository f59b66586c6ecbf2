/*
 * Shows LogEntry messages in a list view, one text view per row, with the background coloured by
 * each entry's status.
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

public class LogAdapter extends ArrayAdapter<LogEntry>
{
    private final Activity activity;
    private final List<LogEntry> entries;

    LogAdapter(Activity activity, int resource, List<LogEntry> entries)
    {
        super(activity, resource, entries);
        this.activity = activity;
        this.entries = entries;
    }

    private class LogViewHolder
    {
        TextView infoView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LogEntry item = getItem(position);
        View itemView = convertView;
        LogViewHolder viewHolder;

        // A recycled row keeps its holder in the view tag, so findViewById runs only when a row is
        // first inflated.
        if (null == convertView)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            itemView = inflater.inflate(R.layout.log_list_item, parent, false);

            viewHolder = new LogViewHolder();

            viewHolder.infoView = itemView.findViewById(R.id.log_list_item_info1);

            itemView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (LogViewHolder) convertView.getTag();
        }

        viewHolder.infoView.setText(item.message);

        // Status 1 shows green and 2 magenta; every other status, including 0, sets white, which a
        // recycled row needs because it may still carry an earlier colour.
        if (item.status == 1)
        { viewHolder.infoView.setBackgroundColor(Color.GREEN); }
        else if (item.status == 2)
        { viewHolder.infoView.setBackgroundColor(Color.MAGENTA); }
        else { viewHolder.infoView.setBackgroundColor(Color.WHITE); }

        return itemView;
    }
}
