package com.quarivel.paperkarma.util.presentation

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * This layout decides whether a downward pull refreshes or scrolls, based on the recycler set
 * through setRecyclerView.
 */
class RecyclerViewSwipeToRefreshLayout(context: Context, attrs: AttributeSet) :
    SwipeRefreshLayout(context, attrs) {

    lateinit var recycler: RecyclerView

    /**
     * Returning true makes the pull scroll the list instead of starting a refresh.
     */
    override fun canChildScrollUp(): Boolean {
        if(recycler == null)
            throw Throwable("recycler not set!")

        // With an empty adapter, the default check decides.
        if (recycler.adapter?.itemCount == 0)
            return super.canChildScrollUp()

        if (recycler.layoutManager is LinearLayoutManager) {
            val layoutManager = recycler.layoutManager as LinearLayoutManager
            // A nonzero first visible position counts as scrolled away from the top.
            if (layoutManager.findFirstVisibleItemPosition() != 0)
                return true
            else if (layoutManager.findFirstVisibleItemPosition() == 0
                && recycler.getChildAt(0) != null
                && recycler.getChildAt(0).y < 0)
                // When it is 0 but the first child's top is above the layout (y < 0), the list
                // can still scroll up.
                return true
        } else {
            val layoutManager = recycler.layoutManager as GridLayoutManager
            if (layoutManager.findFirstVisibleItemPosition() != 0)
                return true
            else if (layoutManager.findFirstVisibleItemPosition() == 0
                && recycler.getChildAt(0) != null
                && recycler.getChildAt(0).y < 0)
                return true
        }
        return false
    }

    /**
     * Only linear or grid layout managers are accepted, because canChildScrollUp casts to one of
     * them.
     */
    fun setRecyclerView(recycler: RecyclerView){
        // must be either linear layout manager or grid layout manager
        when (recycler.layoutManager) {
            is LinearLayoutManager, is GridLayoutManager -> this.recycler = recycler
            else -> throw IllegalArgumentException("layout manager is not either LinearLayoutManager or GridLayoutManager")
        }
    }
}
