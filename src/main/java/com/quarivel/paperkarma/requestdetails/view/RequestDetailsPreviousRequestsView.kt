/*
 * Shows a user's earlier unsubscribe requests inside an inflated layout. showPreviousRequests
 * clears the container, reveals the section, writes the request count and adds one
 * PreviousRequestView per request. Each row is paired with the first address whose addressID
 * equals that request's addressUnsub. Child views are found once through findCachedView and kept
 * in viewCache for later calls.
 */
package com.quarivel.paperkarma.requestdetails.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.PKUnsubscribe

class RequestDetailsPreviousRequestsView(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int):
    LinearLayout(context, attributeSet, defStyleAttr) {

    constructor(context: Context, attributeSet: AttributeSet?):
            this(context, attributeSet, 0)

    /**
     * The layout is inflated and attached to this view here, so its children exist before any
     * lookup. viewCache is initialised after this block, so nothing in init may call
     * findCachedView.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.previous_requests_view, this, true)
    }

    private val viewCache = mutableMapOf<Int, View>()

    /**
     * The count comes first, then a space, then the localized
     * request_details_previous_request_count text; for example, 3 becomes "3" followed by a space
     * and that text.
     */
    private fun requestCountText(count: Int): String {
        return count.toString() + " " + context.getString(R.string.request_details_previous_request_count)
    }

    // Looks up a child view by id, caching the result.
    @Suppress("UNCHECKED_CAST")
    private fun <T: View> Int.findCachedView(): T {
        // Only non-null lookups are stored, so an id that is not found is searched for again on
        // each call.
        val cache = viewCache[this]
        if (cache == null) {
            val view = findViewById<T>(this)
            if (view != null) {
                viewCache[this] = view
            }
            return view as T
        }
        return cache as T
    }

    fun showPreviousRequests(requests: ArrayList<PKUnsubscribe>, previousRequestAddresses: ArrayList<PKAddress>) {
        // The container is cleared first so that repeated calls replace the rows instead of
        // appending to them.
        R.id.previous_requests_container.findCachedView<LinearLayout>().removeAllViews()
        if (requests.isNotEmpty()) {
            R.id.previous_requests_layout.findCachedView<LinearLayout>().visibility = View.VISIBLE
            R.id.previous_requests_count.findCachedView<TextView>().text = requestCountText(requests.size)

            for (request in requests) {
                val previousRequestView = PreviousRequestView(context)
                // When no address matches, firstOrNull passes null to bind.
                val matchingAddresses = previousRequestAddresses.filter { it.addressID == request.addressUnsub }
                previousRequestView.bind(request, matchingAddresses.firstOrNull())
                R.id.previous_requests_container.findCachedView<LinearLayout>().addView(previousRequestView)
            }
        }
    }
}
