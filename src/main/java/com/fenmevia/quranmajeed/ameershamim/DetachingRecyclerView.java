/*
 * A RecyclerView that drops its adapter each time it is detached from the window, so its rows are
 * removed and recycled; the three constructors only pass their arguments to RecyclerView.
 */
package com.fenmevia.quranmajeed.ameershamim;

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
        // The normal detach runs first, and only then is the adapter swapped out.
        super.onDetachedFromWindow();
        swapAdapter(null,true); // removeAndRecycleViews = true
    }

}
