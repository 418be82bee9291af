/*
 * Drops its adapter when removed from the window, so the adapter no longer holds this view after
 * it leaves the screen.
 */
package com.beldanix.show.de.piolin.radio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the current item views rather than keeping them while the adapter
        // is cleared.
        swapAdapter(null, true);
    }
}
