/*
 * A row for one past unsubscribe request: date, photo, a status badge and an optional address
 * block. bind formats createdAt with DateHelper.dateFormatter, loads photoUrl through Glide and
 * maps the state string to a StatusType. That StatusType supplies the badge resources. The address
 * block is shown or hidden on each bind, so a reused row shows the right state.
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
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.PKUnsubscribe
import com.quarivel.paperkarma.requestdetails.StatusType
import com.quarivel.paperkarma.util.DateHelper

class PreviousRequestView : ConstraintLayout {

    /**
     * This constructor lets the row be created in code as well as from XML.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.previous_request_view, this, true)
    }

    /**
     * Unlike a hide-only pattern, the non-null branch sets the container back to VISIBLE, so
     * rebinding after a null address restores it.
     */
    private fun showAddress(address: PKAddress?) {
        if (address != null) {
            findCachedView(R.id.addressContainer).let {
                (it as LinearLayout).visibility = View.VISIBLE
            }

            findCachedView(R.id.addressNameText).let {
                (it as TextView).text = address.name
            }

            findCachedView(R.id.addressText).let {
                (it as TextView).text = address.displayAddress()
            }
        } else {
            findCachedView(R.id.addressContainer).let {
                (it as LinearLayout).visibility = View.GONE
            }
        }
    }

    /**
     * Only the exact lowercase strings "success" and "failure" match. Every other value, empty
     * included, shows as pending.
     */
    private fun toStatusType(state: String): StatusType {
        return when (state) {
            "success" -> StatusType.Succeeded()
            "failure" -> StatusType.Failed()
            else -> StatusType.Pending()
        }
    }

    /**
     * Caches a view so that you don't have to  findViewById fo all elements every time.
     */
    private val views = mutableMapOf<Int, View>()
    /**
     * The lambda caches each view it finds, so only the first lookup per id calls findViewById.
     * Missing ids return null uncached, and the as casts in callers then throw.
     */
    fun findCachedView(resId: Int) = views.getOrElse(resId) {
        findViewById<View?>(resId)?.let {
            views[resId] = it
            it
        }
    }

    fun showDate(date: String) {
        findCachedView(R.id.requestDateText).let {
            (it as TextView).text = date
        }
    }

    /**
     * The placeholder shows until the image arrives, and centerCrop fills the ImageView.
     * DiskCacheStrategy.ALL keeps both the source and the transformed image on disk. Loading into
     * the same ImageView again replaces any earlier Glide request for it.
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
     * All three visuals come from the StatusType: the row background, the label string resource
     * and the circle icon.
     */
    fun showStatus(statusType: StatusType) {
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
     * createdAt is passed straight to the formatter, and the resulting string goes to showDate.
     */
    fun bind(pastUnsubscribe: PKUnsubscribe, address: PKAddress?) {
        val dateString = DateHelper.dateFormatter.format(pastUnsubscribe.createdAt)
        showDate(dateString)
        loadPhoto(pastUnsubscribe.photoUrl)
        showStatus(toStatusType(pastUnsubscribe.state))
        showAddress(address)
    }
}
