/*
 * Called back so the owner can start dragging the given row.
 */
package dragdrop;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when the user touches a row's move handle, so the row's drag can start.
 */
public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
