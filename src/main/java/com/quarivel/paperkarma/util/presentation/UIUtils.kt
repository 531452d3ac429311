/*
 * Helpers that style views. One shows or hides every menu item except a given one. The other sets
 * a state row's background, indicator circle and label from a state string.
 */
package com.quarivel.paperkarma.util.presentation

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.quarivel.paperkarma.R

object UIUtils {

    fun setMenuItemsVisible(menu: Menu, exception: MenuItem, visible: Boolean) {
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // The identity check (!==) skips only that exact MenuItem instance, whose own
            // visibility is left as it was.
            if (item !== exception)
                item.isVisible = visible
        }
    }

    /**
     * Each branch sets all three views, so calling again with a new state fully replaces the
     * earlier styling.
     */
    fun applyState(context: Context, stateLL: View, stateCircleIV: View, stateTextTV: TextView, state: String) {
        when(state){
            "success" -> {
                stateLL.background = context.getDrawable(R.drawable.rectangle_unsub_item_success)
                stateCircleIV.background = context.getDrawable(R.drawable.circle_success)
                stateTextTV.text = context.getString(R.string.state_succeeded)
            }

            "failure" -> {
                stateLL.background = context.getDrawable(R.drawable.rectangle_unsub_item_failed)
                stateCircleIV.background = context.getDrawable(R.drawable.circle_failed)
                stateTextTV.text = context.getString(R.string.state_failure)
            }

            else -> {
                // Matching is exact and case-sensitive, so any other string, such as "Success",
                // shows the pending style.
                stateLL.background = context.getDrawable(R.drawable.rectangle_unsub_item_pending)
                stateCircleIV.background = context.getDrawable(R.drawable.circle_pending)
                stateTextTV.text = context.getString(R.string.state_pending)
            }
        }
    }
}
