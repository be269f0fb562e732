/*
 * Turns ItemTouchHelper swipe events into listener calls carrying the holder, the direction and
 * the adapter position.
 */
package com.talvelor.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/** Swipe callback that hands each swiped row, with its position, to the listener. */
public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {
    private final RecyclerItemTouchHelperListener listener;

    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        // Takes effect once attached to an ItemTouchHelper; after a swipe, the listener must
        // remove or restore the row, or it stays swiped away.
        this.listener = listener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Returning false means drags never reorder rows, whatever dragDirs allows.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The position can be RecyclerView.NO_POSITION (-1) when the row is being removed or the
        // adapter changed before layout, so listeners must check it before indexing.
        listener.onSwiped(viewHolder, direction, viewHolder.getAbsoluteAdapterPosition());
    }

    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}
