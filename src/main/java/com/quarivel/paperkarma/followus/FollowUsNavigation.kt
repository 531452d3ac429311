/*
 * Opens a brand's social profile, preferring the native app and falling back to the website. It
 * uses two kinds of check. Facebook, Instagram and Twitter first look for the app's package and
 * choose the intent from that result. Pinterest and YouTube launch the app-scheme URI directly and
 * switch to the web URL if the launch throws. Every launch casts the stored context to
 * AppCompatActivity, so a non-activity context raises ClassCastException.
 */
package com.quarivel.paperkarma.followus

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity

class FollowUsNavigation(private val context: Context) {

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, so the result is
     * true only if the call returns.
     */
    private fun isFacebookInstalled(): Boolean {
        return try {
            context.packageManager.getApplicationInfo("com.facebook.katana", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun isInstagramInstalled(): Boolean {
        return try {
            context.packageManager.getApplicationInfo("com.instagram.android", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun openFacebook() {
        if (context != null) {

            val intent: Intent = if (isFacebookInstalled())
                Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000"))
            else
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleBrand/"))

            (context as AppCompatActivity).startActivity(intent)
        }
    }

    fun openInstagram() {
        if (context != null) {

            // setPackage restricts the view intent to the Instagram app, so the profile URI does
            // not open in a browser while the app is installed.
            val intent: Intent = if (isInstagramInstalled()) {
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("http://instagram.com/_u/examplebrand")
                    setPackage("com.instagram.android")
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplebrand/"))
            }
            (context as AppCompatActivity).startActivity(intent)
        }
    }

    fun openPinterest() {
        if (context != null) {
            // If no activity handles the pinterest scheme, startActivity throws
            // ActivityNotFoundException. The catch then retries with the https page.
            try {
                (context as AppCompatActivity).startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("pinterest://www.pinterest.com/examplebrand")))
            } catch (e: Exception) {
                (context as AppCompatActivity).startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pinterest.com/examplebrand")))
            }
        }
    }

    fun openTwitter() {
        if (context != null) {
            var intent: Intent
            try {
                // The result is discarded. The call is used only as a probe, since it throws when
                // Twitter is absent and the catch then picks the web URL.
                context.packageManager
                        .getPackageInfo("com.twitter.android", 0)
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=examplebrand"))
                // NEW_TASK is added only on the app path. The web fallback starts in the current
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } catch (e: Exception) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/@examplebrand"))
            }
            (context as AppCompatActivity).startActivity(intent)
        }
    }

    fun openYoutube() {
        if (context != null) {
            // Same fallback as Pinterest: any exception from the youtube-scheme launch leads to
            // the channel's https page.
            try {
                (context as AppCompatActivity).startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("youtube://www.youtube.com/channel/UC0000000000000000000000")))
            } catch (e: Exception) {
                (context as AppCompatActivity).startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UC0000000000000000000000/featured")))
            }
        }

    }
}
