/*
 * Backs a RecyclerView list of ListItem entries that the user reorders by dragging a handle and
 * removes by dismissing. The adapter keeps its own copy of the items; bindItem fills each row and
 * wires the move handle to the DragStartListener, while onItemMove and onItemDismiss, reached
 * through ItemTouchHelperAdapter, change that copy and notify the view. Keys identify items
 * independent of their position.
 */
package app.norlatix;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dragdrop.DragStartListener;
import dragdrop.ItemTouchHelperAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter {

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView text1View = null;
        public TextView text2View = null;
        public ImageView moveHandle = null;
        public ImageView menuHandle = null;

        public ItemViewHolder(View itemView) {
            super(itemView);

            text1View = itemView.findViewById(R.id.gen_mgr1_str1);
            text2View = itemView.findViewById(R.id.gen_mgr1_str2);
            moveHandle = itemView.findViewById(R.id.gen_mgr1_move_handle);
            menuHandle = itemView.findViewById(R.id.gen_mgr1_menu_handle);
        }
    }

    /**
     * List holding ListItem objects. The constructor copies the caller's elements into it, so
     * later adds or removes on the caller's list do not reach the adapter.
     */
    final List<ListItem> items = new ArrayList<>();
    private DragStartListener listener = null;

    public ItemListAdapter(List items, DragStartListener listener) {
        this.items.addAll(items);
        this.listener = listener;
    }

    /**
     * Linear search by key, null when no item has it; keys stay with items through moves, unlike
     * positions.
     */
    ListItem findByKey(int key)
    {
        for (ListItem item: this.items)
        {
            if (item.key == key) return item;
        }

        return null;
    }

    /**
     * Position of the item with this key, or -1 when absent.
     */
    int indexOfKey(int key)
    {
        for (int i = 0; i < items.size(); i++)
        {
            ListItem item = items.get(i);
            if (item.key == key) return i;
        }

        return -1;
    }

    public void bindItem(final ItemViewHolder holder, int pos) {
        holder.text1View.setText(items.get(pos).text1);
        holder.text2View.setText(items.get(pos).text2);
        // The key is kept as the menu handle's tag, so a menu click can find its item with
        // findByKey or indexOfKey even after the row has moved.
        holder.menuHandle.setTag(items.get(pos).key);

        holder.moveHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Starting the drag on touch down lets dragging begin without a long press;
                // returning false leaves the event to other handlers.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    listener.onStartDrag(holder);
                }
                return false;
            }
        });

    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gen_mgr1_list_item, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onItemDismiss(int position) {

        this.items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        // Adjacent swaps shift the items in between: moving 1 to 3 swaps 1 with 2, then 2 with 3,
        // so the moved item ends at 3 and the former items 2 and 3 move up one.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }

        // Marks the reordered list to be saved by GenMgr1Activity.
        GenMgr1Activity.forceSave = true;

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }
}
