/*
 * A vertical list that shows the mailer's name, address, phone and email from an unsubscribe
 * record. The constructor inflates the layout into this view. After that, bind routes each field
 * to a show helper. Each helper either writes the text or hides that row when the value is null.
 * Child views are looked up through findCachedView, which keeps them in a map keyed by resource
 * id.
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

class CompanyDetailsView : LinearLayout {

    /**
     * Only the XML-inflation constructor shape is offered, so this view has to be declared in a
     * layout. It passes a default style of 0.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing attachToRoot true puts the layout's children straight into this view, which is
        // what lets findViewById on this view reach them.
        inflater.inflate(R.layout.company_details_view, this, true)
    }

    /**
     * The same pattern repeats for name, phone and email: non-null sets the text, null sets the
     * field to GONE.
     */
    private fun showAddress(address: PKAddress?) {
        if (address != null) {
            findCachedView(R.id.mailerAddressText).let {
                (it as TextView).text = address.displayAddress()
            }
        } else {
            findCachedView(R.id.mailerAddressText).let {
                (it as TextView).visibility = View.GONE
            }
        }
    }

    private fun showName(name: String?) {
        if (name != null) {
            findCachedView(R.id.mailerNameText).let {
                (it as TextView).text = name
            }
        } else {
            findCachedView(R.id.mailerNameText).let {
                (it as TextView).visibility = View.GONE
            }
        }
    }

    private fun showPhone(phone: String?) {
        if (phone != null) {
            findCachedView(R.id.mailerPhoneText).let {
                (it as TextView).text = phone
            }
        } else {
            findCachedView(R.id.mailerPhoneText).let {
                (it as TextView).visibility = View.GONE
            }
        }
    }

    private fun showEmail(email: String?) {
        if (email != null) {
            findCachedView(R.id.mailerEmailText).let {
                (it as TextView).text = email
            }
        } else {
            findCachedView(R.id.mailerEmailText).let {
                (it as TextView).visibility = View.GONE
            }
        }
    }

    /**
     * Caches a view so that you don't have to  findViewById fo all elements every time.
     */
    private val views = mutableMapOf<Int, View>()
    /**
     * getOrElse does not store anything on its own, so the lambda writes the found view into the
     * map and later calls skip findViewById. An id that is not found returns null and is not
     * cached. Callers then cast with as, which throws on null.
     */
    fun findCachedView(resId: Int) = views.getOrElse(resId) {
        findViewById<View?>(resId)?.let {
            views[resId] = it
            it
        }
    }

    /**
     * A null record hides the whole view. Otherwise the four fields are filled one by one.
     */
    fun bind(unsubscribe: PKUnsubscribe?) {
        if (unsubscribe != null) {
            showName(unsubscribe.mailerName)
            showAddress(unsubscribe.mailerAddress)
            showPhone(unsubscribe.mailerPhone)
            showEmail(unsubscribe.mailerEmail)
        } else {
            visibility = View.GONE
        }
    }
}
