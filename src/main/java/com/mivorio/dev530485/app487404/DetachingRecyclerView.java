/*
 * A RecyclerView that swaps its adapter for null as soon as it leaves the window, so the adapter
 * and its item views stop being held by this view.
 */
package com.mivorio.dev530485.app487404;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView subclass that detaches its adapter during onDetachedFromWindow
 */
public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // This runs after the base class has finished detaching; passing true has the current item
        // views removed and recycled rather than kept for the next adapter.
        swapAdapter(null, true);
    }
}
