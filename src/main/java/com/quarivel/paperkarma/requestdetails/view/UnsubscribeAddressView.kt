/*
 * Renders the address an unsubscribe request was sent to, plus a voting panel for successful
 * requests. bindAddress fills the address, type and recipient text views, using empty strings for
 * a null address or null fields. bindVote shows CompanyListeningView only when the request state
 * is "success" and then forwards the existing vote, mailer name, creation time and callback to it;
 * otherwise it hides the panel. Child lookups go through findCachedView, which stores each view it
 * finds in viewCache.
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
import com.quarivel.paperkarma.model.Vote
import com.quarivel.paperkarma.requestdetails.VoteCallback

class UnsubscribeAddressView(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int):
    LinearLayout(context, attributeSet, defStyleAttr) {

    constructor(context: Context, attributeSet: AttributeSet?):
            this(context, attributeSet, 0)


    /**
     * The layout is inflated into this view before viewCache is initialised, so init must not look
     * up children.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.unsubscribe_address_view, this, true)
    }

    private val viewCache = mutableMapOf<Int, View>()

    // Looks up a child view by id, caching the result.
    @Suppress("UNCHECKED_CAST")
    private fun <T: View> Int.findCachedView(): T {
        // A cache miss falls through to findViewById, and only a non-null result is remembered.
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

    fun bindVote(pkUnsubscribe: PKUnsubscribe?, existingVote: Vote?, callback: VoteCallback) {
        // A null pkUnsubscribe makes the safe call yield null, which is not "success", so the
        // panel is hidden. Inside the branch the compiler smart-casts pkUnsubscribe to non-null,
        // which is why mailerName and createdAt can be read directly.
        if (pkUnsubscribe?.state == "success") {
            R.id.company_listening_view
                .findCachedView<CompanyListeningView>()
                .visibility = View.VISIBLE
            R.id.company_listening_view
                .findCachedView<CompanyListeningView>()
                .bind(existingVote, pkUnsubscribe.mailerName, pkUnsubscribe.createdAt, callback)

        } else {
            R.id.company_listening_view
                .findCachedView<CompanyListeningView>()
                .visibility = View.GONE
        }
    }

    fun bindAddress(address: PKAddress?) {
        // Each null value becomes "", so text left over from an earlier bind is overwritten rather
        // than kept.
        setDisplayAddress(address?.displayAddress() ?: "")
        setAddressableType(address?.addressableType ?: "")
        setRecipientName(address?.name ?: "")
    }

    private fun setDisplayAddress(address: String) {
        R.id.address_text.findCachedView<TextView>().text = address
    }

    private fun setAddressableType(addressableType: String?) {
        if (addressableType != null) {
            R.id.address_type_text.findCachedView<TextView>().text = addressableType
        } else {
            R.id.address_type_text.findCachedView<TextView>().visibility = View.GONE
        }
    }

    private fun setRecipientName(name: String?) {
        R.id.recipient_name_text.findCachedView<TextView>().text = name ?: ""
    }
}
