package com.talvelor.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/** RecyclerView that records which way it was last scrolled past its end (1 top, -1 bottom). */
public class CustomRecyclerView extends RecyclerView {
    public int overScrollDirection = 0;

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
