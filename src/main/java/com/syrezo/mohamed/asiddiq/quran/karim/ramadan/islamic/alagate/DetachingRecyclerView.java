/*
 * A RecyclerView that drops its adapter whenever it leaves the window, so a detached list keeps no
 * adapter or view holders attached.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) { super(context); }
    public DetachingRecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
    /**
     * swapAdapter with true removes and recycles the current child views and leaves the adapter
     * null.
     */
    @Override public void onDetachedFromWindow() { super.onDetachedFromWindow(); swapAdapter(null, true); }
}
