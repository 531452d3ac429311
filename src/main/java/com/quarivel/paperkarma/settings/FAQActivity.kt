/*
 * Shows the FAQ layout with an up arrow in the action bar and closes itself when that arrow is
 * pressed.
 */
package com.quarivel.paperkarma.settings

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.quarivel.paperkarma.R

/**
 * Activity used for showing the Frequently Asked questions
 *
 */
class FAQActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow's home id finishes the activity and returns to whatever screen opened
            // it. Other items go to the default handling.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
