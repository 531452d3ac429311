/*
 * Shows an update prompt. The Update button sends the user to the app's store listing, and the
 * other button just closes the screen. When the intent carries FROM_SUBS=true, the description is
 * replaced with a warning that the installed version cannot handle the user's subscription type.
 */
package com.quarivel.paperkarma.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.R

class MandatoryUpdateActivity : AppCompatActivity() {

    val viewCache = mutableMapOf<Int, View>()
    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            // Null results are not cached, so a missing id is looked up again on each call.
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mandatory_update)

        // The extra defaults to false. Only createIntent sets it, so
        // HomeNavigator.openMandatoryUpdate shows the layout's own text.
        if (intent.getBooleanExtra("FROM_SUBS", false)) {
            val updateTargetFeatureDescriptionText = "Important!\nYou are using a version of the app that can't handle the current type of subscription that you have.\n Please, upgrade the app to the latest version."
            (findViewCached(R.id.i2) as TextView).text = updateTargetFeatureDescriptionText
        }

        (findViewCached(R.id.B2) as Button).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=com.quarivel.paperkarma")
            // resolveActivity returns null when no installed app handles market URIs. The launch
            // is then skipped instead of throwing ActivityNotFoundException.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }

            // Runs whether or not the store opened, so the screen always closes after the tap.
            finish()
        }

        (findViewCached(R.id.V0) as Button).setOnClickListener {
            finish()
        }
    }

    companion object {
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, MandatoryUpdateActivity::class.java)
            intent.putExtra("FROM_SUBS", true)
            return intent
        }

    }
}
