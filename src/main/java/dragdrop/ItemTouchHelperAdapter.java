/*
 * Moves or removes a row at an adapter position.
 */
package dragdrop;

/**
 * An adapter whose rows ItemTouchCallback moves or dismisses.
 */
public interface ItemTouchHelperAdapter {
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
