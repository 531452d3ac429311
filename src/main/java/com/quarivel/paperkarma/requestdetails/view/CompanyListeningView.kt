/*
 * A card that asks whether the mailer has stopped sending, or shows the answer once a vote exists.
 * The constructor inflates the layout and hides both the prompt container and the result
 * container. It also wires the yes and no cards to the delegate through companion helpers. bind
 * stores the callback and then makes exactly one container visible. The prompt also gets a
 * progress readout of whole weeks since the request, capped at 12. Clicks before bind reach no
 * one, because the delegate starts null.
 */
package com.quarivel.paperkarma.requestdetails.view

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.Vote
import com.quarivel.paperkarma.requestdetails.VoteCallback
import java.util.Date

class CompanyListeningView : ConstraintLayout {

    /**
     * Replaced on every bind, including with null. The yes and no cards call voteUp or voteDown on
     * it and do nothing while it is null.
     */
    var delegate: VoteCallback? = null

    companion object {
        /**
         * The companion helpers take the view as a parameter rather than capturing it. The click
         * lambdas pass this so each card reaches its own instance's delegate.
         */
        private fun onYesClick(view: CompanyListeningView, clickedView: View?) {
            view.delegate?.voteUp()
        }

        private fun onNoClick(view: CompanyListeningView, clickedView: View?) {
            view.delegate?.voteDown()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Both containers start GONE so that nothing shows until bind picks one.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.mailer_is_listening_view, this, true)

        findCachedView(R.id.listeningContainer).let {
            (it as ConstraintLayout).visibility = View.GONE
        }

        findCachedView(R.id.votedContainer).let {
            (it as ConstraintLayout).visibility = View.GONE
        }

        findCachedView(R.id.yesCard).let {
            (it as CardView).setOnClickListener { view ->
                onYesClick(this, view)
            }
        }

        findCachedView(R.id.noCard).let {
            (it as CardView).setOnClickListener { view ->
                onNoClick(this, view)
            }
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
     * With a vote, the result container is shown and the text depends on vote.good. Without a
     * vote, the prompt container is shown.
     */
    fun bind(vote: Vote?, recipientName: String?, mailRequestDate: Date?, callback: VoteCallback?) {
        delegate = callback
        if (vote != null) {
            // Both branches hide the prompt and show the result. They differ only in the string
            // written to voteResultText.
            if (vote.good) {
                // We already have a vote.
                findCachedView(R.id.listeningContainer).let {
                    (it as ConstraintLayout).visibility = View.GONE
                }

                findCachedView(R.id.votedContainer).let {
                    (it as ConstraintLayout).visibility = View.VISIBLE
                }

                findCachedView(R.id.voteResultText).let {
                    (it as TextView).text = context.getString(R.string.company_listening__yes_they_are)
                }
            } else {
                // We already have a vote.
                findCachedView(R.id.listeningContainer).let {
                    (it as ConstraintLayout).visibility = View.GONE
                }

                findCachedView(R.id.votedContainer).let {
                    (it as ConstraintLayout).visibility = View.VISIBLE
                }

                findCachedView(R.id.voteResultText).let {
                    (it as TextView).text = context.getString(R.string.company_listening__no_they_are_not)
                }
            }
        } else {
            // With no date, weeksText and weeksProgress keep whatever they held before, and the
            // prompt is still shown.
            if (mailRequestDate != null) {
                // Whole weeks since the request, capped at 12.
                val diffInMillies = Date().time - mailRequestDate.time
                // Integer division floors. For example, 20 days gives 2 weeks, and 100 days gives
                // 14, which is shown as 12.
                val elapsedWeeks = diffInMillies / DateUtils.DAY_IN_MILLIS / 7
                // Caps the display so the text never reads past 12 of 12.
                val shownWeeks = if (elapsedWeeks < 12) elapsedWeeks else 12L
                findCachedView(R.id.weeksText).let {
                    (it as TextView).text = "$shownWeeks of 12 weeks"
                }

                findCachedView(R.id.weeksProgress).let {
                    // Dividing by 12.0 makes the result floating point before scaling. For
                    // example, 3 weeks gives 25.0 and progress 25, and the cap of 12 gives 100.
                    val percentage: Double = (shownWeeks / 12.0) * 100.0
                    (it as ProgressBar).progress = percentage.toInt()
                }
            }

            findCachedView(R.id.listeningContainer).let {
                (it as ConstraintLayout).visibility = View.VISIBLE
            }

            findCachedView(R.id.votedContainer).let {
                (it as ConstraintLayout).visibility = View.GONE
            }

            // The title is set every time the prompt is shown, not only once in the constructor.
            findCachedView(R.id.listeningTitleText).let {
                (it as TextView).text = context.getString(R.string.mailer_is_listening_view_title)
            }
        }
    }
}
