/*
 * Pads each RecyclerView item by one dimension resource on all four sides.
 */
package com.talvelor.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Puts the same offset on every side of each item. */
public class ItemOffsetDecoration2 extends RecyclerView.ItemDecoration {
    private final int offset;

    public ItemOffsetDecoration2(Context context, @DimenRes int offsetId) {
        // Converted to whole pixels once; neighbouring items end up twice the offset apart, so 8
        // px each gives a 16 px gap.
        offset = context.getResources().getDimensionPixelSize(offsetId);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(offset, offset, offset, offset);
    }
}
