/*
 * A pending-status header for a request whose mailer only honors a particular kind of opt-out. It
 * shows the request photo and a message naming the company, with the name drawn in a fixed color.
 * A download button fetches the photo file on a background thread and posts the local path to
 * OoopsCallback.onOoops. bind sets the callback, the status, the photo url and the message, and
 * the click relies on the url and callback stored there. Unlike the keycode header, a successful
 * download leaves the button disabled. Only a failure re-enables it.
 */
package com.quarivel.paperkarma.requestdetails.view

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.PKUnsubscribe
import com.quarivel.paperkarma.requestdetails.OoopsCallback
import com.quarivel.paperkarma.requestdetails.StatusType

/**
 * Pending-status header explaining the company's opt-out rule, with a download button whose file
 * path is passed to callback.onOoops.
 */
class RequestDetailsOoopsHeaderView : ConstraintLayout {

    /**
     * Set by bind and read on the main thread once a download finishes. If it is null, the path is
     * dropped.
     */
    var callback: OoopsCallback? = null
    /**
     * Set by loadPhoto and read by the download thread as the Glide source.
     */
    var url: String? = null

    companion object {
        /**
         * The button is disabled before the thread starts, so a second tap cannot start a parallel
         * download.
         */
        private fun onDownloadClick(headerView: RequestDetailsOoopsHeaderView, clickedView: View?) {
            headerView.findCachedView(R.id.downloadButton).let {
                (it as Button).isEnabled = false
            }
            Thread {
                try {
                    val file = Glide.with(
                        PaperKarmaApplication.getAppContext()
                    ).downloadOnly().load(headerView.url).submit().get()
                    // Posted to the view so the callback runs on the main thread, or waits there
                    // while the view is detached.
                    headerView.post {
                        // The button is not re-enabled here, so after one successful download it
                        // stays disabled for the life of this view.
                        headerView.callback?.onOoops(file.absolutePath)
                    }
                } catch (ex: Exception) {
                    // Any exception from the blocking get lands here and only re-enables the
                    // button for another try.
                    headerView.post {
                        headerView.findCachedView(R.id.downloadButton).let {
                            (it as Button).isEnabled = true
                        }
                    }
                }
            }.start()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.request_details_ooops_header_view, this, true)

        findCachedView(R.id.downloadButton).let {
            (it as Button).setOnClickListener { view ->
                onDownloadClick(this, view)
            }
        }
    }

    /**
     * A null name falls back to the literal "Company", and that same word's length sizes the span.
     */
    private fun showOoopsMessage(companyName: String?) {
        var companyString: String = companyName ?: "Company"
        val message: String = context.getString(
            R.string.ooops__company_only_honors_opt_outs_submitted_to_the_major_credit_card_reporting_agencies,
            companyString
        )
        val spannable = SpannableStringBuilder(message)
        // The span always starts at 0 and runs for the name's length. It covers the name only when
        // the string resource puts the placeholder first. For example, the name "Acme" colors
        // characters 0 to 4.
        spannable.setSpan(
            ForegroundColorSpan(Color.rgb(0x36, 0x7a, 0xd6)), 0,
            companyName?.length ?: "Company".length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        )

        findCachedView(R.id.ooopsMessageText).let {
            (it as TextView).text = spannable
        }
    }

    /**
     * The status is always pending, whatever the request's state.
     */
    private fun showPendingStatus() {
        val statusType = StatusType.Pending()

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
     * Found views are stored by id, so only the first lookup calls findViewById. Missing ids
     * return null, and the callers' casts throw.
     */
    fun findCachedView(resId: Int) = views.getOrElse(resId) {
        findViewById<View?>(resId)?.let {
            views[resId] = it
            it
        }
    }

    /**
     * The url is recorded before the image load so that the download button fetches the same photo
     * that is on screen.
     */
    fun loadPhoto(photoUrl: String) {
        this.url = photoUrl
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
     * The callback is stored before anything else so that a download started after this bind can
     * report back.
     */
    fun bind(request: PKUnsubscribe, callback: OoopsCallback) {
        this.callback = callback
        showPendingStatus()
        loadPhoto(request.photoUrl)
        showOoopsMessage(request.mailerName)
    }
}
