/*
 * A pending-status header with the request photo and a download button. The button fetches that
 * photo as a file through Glide and hands the file's local path to KeycodeCallback.onKeycode. bind
 * stores the callback, and loadPhoto records the url that the download reads. For a click to have
 * a url and a receiver, bind must run first. The download runs on a plain thread. Results come
 * back to the main thread through post, and the button is re-enabled whether the download succeeds
 * or fails.
 */
package com.quarivel.paperkarma.requestdetails.view

import android.content.Context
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
import com.quarivel.paperkarma.requestdetails.KeycodeCallback
import com.quarivel.paperkarma.requestdetails.StatusType

class RequestDetailsKeyCodeHeaderView : ConstraintLayout {

    /**
     * Read only when a download finishes. If it is null, the file is fetched but nobody receives
     * the path.
     */
    var callback: KeycodeCallback? = null
    /**
     * Written by loadPhoto on the main thread and read by the download thread. It holds the last
     * photo url bound.
     */
    var url: String? = null

    companion object {
        /**
         * submit().get() blocks the worker thread until Glide has the file or throws. That is why
         * the work runs off the main thread.
         */
        private fun onDownloadClick(headerView: RequestDetailsKeyCodeHeaderView, clickedView: View?) {
            Thread {
                try {
                    val file = Glide.with(
                        PaperKarmaApplication.getAppContext()
                    ).downloadOnly().load(headerView.url).submit().get()
                    // Results are posted to the view so that the callback and the button change run
                    // on the main thread, or wait there while the view is detached.
                    headerView.post {
                        headerView.callback?.onKeycode(file.absolutePath)
                        headerView.findCachedView(R.id.downloadButton).let {
                            (it as Button).isEnabled = true
                        }
                    }
                } catch (ex: Exception) {
                    headerView.post {
                        headerView.findCachedView(R.id.downloadButton).let {
                            (it as Button).isEnabled = true
                        }
                    }
                }
            }.start()
            // This runs on the main thread inside the click handler. The worker's posted block is
            // queued behind it, so the disable always lands before the re-enable.
            headerView.findCachedView(R.id.downloadButton).let {
                (it as Button).isEnabled = false
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.request_details_keycode_header_view, this, true)

        findCachedView(R.id.downloadButton).let {
            (it as Button).setOnClickListener { view ->
                onDownloadClick(this, view)
            }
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
    fun findCachedView(resId: Int) = views.getOrElse(resId) {
        findViewById<View?>(resId)?.let {
            views[resId] = it
            it
        }
    }

    /**
     * Storing the url here is what gives the download button something to fetch. The image load
     * itself uses the same Glide options as the other headers.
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
     * The callback must be set before a click for the downloaded path to be delivered.
     */
    fun bind(request: PKUnsubscribe, callback: KeycodeCallback) {
        this.callback = callback
        showPendingStatus()
        loadPhoto(request.photoUrl)
    }
}
