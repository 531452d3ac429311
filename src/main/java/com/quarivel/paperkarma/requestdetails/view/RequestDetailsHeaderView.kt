/*
 * A header for the request details screen, showing a status badge, the request photo and a
 * description. bind feeds request.state into both showStatus and descriptionFor. Both use the same
 * "success", "failure" and everything-else mapping, so the badge and the text always agree. Child
 * views are resolved through the findCachedView map.
 */
package com.quarivel.paperkarma.requestdetails.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.PKUnsubscribe
import com.quarivel.paperkarma.requestdetails.StatusType

class RequestDetailsHeaderView : ConstraintLayout {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.request_details_header_view, this, true)
    }

    /**
     * Any state other than "success" or "failure" gets the pending description.
     */
    private fun descriptionFor(status: String): String {
        return when (status) {
            "success" -> context.getString(R.string.request_details_screen_success_description_text)
            "failure" -> context.getString(R.string.request_details_screen_failure_description_text)
            else -> context.getString(R.string.request_details_screen_pending_description_text)
        }
    }

    /**
     * The text goes into descriptionText. bind passes the description string here, not a name.
     */
    private fun showTitle(name: String) {
        findCachedView(R.id.descriptionText).let {
            (it as TextView).text = name
        }
    }

    /**
     * Matches descriptionFor case by case, so a new state string has to be added in both places to
     * keep the badge and text aligned.
     */
    private fun showStatus(state: String) {
        val statusType = when (state) {
            "success" -> StatusType.Succeeded()
            "failure" -> StatusType.Failed()
            else -> StatusType.Pending()
        }

        findCachedView(R.id.statusContainer).let {
            (it as LinearLayout).setBackgroundResource(statusType.getRowBackground())
        }

        findCachedView(R.id.statusText).let {
            (it as TextView).text = context.getString(statusType.getLabel())
        }

        findCachedView(R.id.statusIcon).let {
            (it as ImageView).setBackgroundResource(statusType.getCircleIcon())
        }
    }

    /**
     * Caches a view so that you don't have to  findViewById fo all elements every time.
     */
    private val views = mutableMapOf<Int, View>()
    /**
     * Each view that is found is stored under its id, so later calls skip findViewById. Ids that
     * are not found give null, and the callers' casts throw.
     */
    fun findCachedView(resId: Int) = views.getOrElse(resId) {
        findViewById<View?>(resId)?.let {
            views[resId] = it
            it
        }
    }

    /**
     * Glide shows the placeholder while loading, crops to fill the view and caches both the
     * original and the transformed image on disk.
     */
    fun loadPhoto(photoUrl: String) {
        val options: RequestOptions = RequestOptions()
            .placeholder(R.drawable.ic_launcher_background)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)

        Glide.with(context)
            .load(photoUrl)
            .apply(options)
            .into(findCachedView(R.id.photoImage) as ImageView)
    }

    /**
     * Status and description come from the same state value. The photo loads asynchronously, so it
     * may appear after the other two.
     */
    fun bind(request: PKUnsubscribe) {
        showStatus(request.state)
        loadPhoto(request.photoUrl)
        showTitle(descriptionFor(request.state))
    }
}
