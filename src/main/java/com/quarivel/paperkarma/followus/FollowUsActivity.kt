/*
 * Shows a "Follow Us" screen with five social buttons. Each button first records a follow event
 * through FollowUsTracking and then hands off to FollowUsNavigation to open the matching app or
 * web page. The navigator is built in onCreate from this activity, and the up arrow closes the
 * screen.
 */
package com.quarivel.paperkarma.followus

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.followus.tracking.FollowUsTracking

class FollowUsActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, FollowUsActivity::class.java)
        }
    }

    private val tracking = FollowUsTracking()

    /**
     * Assigned in onCreate. The click listeners read it only when a button is tapped, so it is
     * always set by the time any of them runs.
     */
    lateinit var navigator: FollowUsNavigation

    val viewCache = mutableMapOf<Int, View>()
    /**
     * Looks each id up once and reuses the stored view afterwards. A null lookup is not stored, so
     * a missing view is searched for again on every call.
     */
    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    private fun closeScreen() {
        finish()
    }

    private fun bindClickListeners() {
        (findViewCached(R.id.h0) as Button).setOnClickListener {
            tracking.trackFacebookFollow()
            navigator.openFacebook()
        }

        (findViewCached(R.id.z0) as Button).setOnClickListener {
            tracking.trackInstagramFollow()
            navigator.openInstagram()
        }

        (findViewCached(R.id.m1) as Button).setOnClickListener {
            tracking.trackPinterestFollow()
            navigator.openPinterest()
        }

        (findViewCached(R.id.o2) as Button).setOnClickListener {
            tracking.trackTwitterFollow()
            navigator.openTwitter()
        }

        (findViewCached(R.id.C2) as Button).setOnClickListener {
            tracking.trackYoutubeFollow()
            navigator.openYoutube()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_us)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Passes this activity as the context. FollowUsNavigation casts that context to
        // AppCompatActivity, so it must be one.
        navigator = FollowUsNavigation(this)
        title = "Follow Us"
        bindClickListeners()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow, turned on by setDisplayHomeAsUpEnabled, simply finishes the
        // activity. All other menu items go to the default handling.
        if (item.itemId == android.R.id.home) {
            closeScreen()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
