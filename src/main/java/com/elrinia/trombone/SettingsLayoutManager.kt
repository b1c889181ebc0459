/*
 * Grid layout manager that, once setSecondScroll has been called, scrolls the stored RecyclerView
 * to position 0 after the next completed layout, then clears the request.
 */
package com.elrinia.trombone

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SettingsLayoutManager (context: Context, spanCount:Int, orientation:Int, reverseLayout:Boolean) :
    GridLayoutManager(context, spanCount, orientation, reverseLayout) {

    var secondScroll : Int = -1;
    var recycler : RecyclerView? = null;

    override fun onLayoutCompleted(state: RecyclerView.State) {
        super.onLayoutCompleted(state)
        // recycler is set together with secondScroll in setSecondScroll; the target is position 0
        // whatever second holds.
        if (secondScroll != -1) {
            recycler!!.scrollToPosition(0);
        }
        // Cleared after every layout, so each request scrolls once.
        secondScroll = -1
    }

    fun setSecondScroll (second : Int, recycler : RecyclerView) {
        this.secondScroll = second;
        this.recycler = recycler;
    }
}
