/*
 * Turns the two screen actions into activity calls; context is cast to AppCompatActivity, so it
 * must be an activity or each call throws ClassCastException.
 */
package com.quarivel.paperkarma.mailer.ballot.navigation

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.quarivel.paperkarma.home.HomeActivity

class MailerBallotNavigation(private val context: Context) {

	fun openHome() {
		(context as AppCompatActivity).startActivity(HomeActivity.createIntent(context))
	}

	fun finish() {
		(context as AppCompatActivity).finish()
	}
}
