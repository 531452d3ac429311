/*
 * Starts the screens and web pages reachable from onboarding, using a context that may be null.
 * Every method does nothing when the context is null. The two document links open through
 * ACTION_VIEW, so whichever app handles the URI shows them.
 */
package com.quarivel.paperkarma.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.horus.HorusActivity
import com.quarivel.paperkarma.login.LoginActivity
import com.quarivel.paperkarma.model.ui.AppConfig
import com.quarivel.paperkarma.register.RegisterActivity

/**
 * Application navigation.
 */
class OnboardingNavigation(private val context: Context?)
{
    /**
     * Navigate to Login
     */
    fun navigateToLogin() {
        context?.let {
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }

    fun navigateToPrivacy() {
        context?.let {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mailstop.example/privacy?inapp=true"))
            context.startActivity(intent)
        }
    }

    /**
     * Navigate to Register
     */
    fun navigateToRegister() {
        context?.let {
            val intent = Intent(context, RegisterActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Navigate to Horus
     */
    fun navigateToHorus(processedImagePath: String, originalImagePath: String?, imageActionState: HomeActivity.ImageActionState) {
        // Writes the processed path, the original path and the action state into AppConfig before
        // starting HorusActivity, and also passes the same values to createIntent.
        context?.let {
            AppConfig.takenImageFromTry = processedImagePath
            AppConfig.originalImagePath = originalImagePath
            AppConfig.imageActionState = imageActionState

            val intent = HorusActivity.createIntent(context, processedImagePath, originalImagePath, imageActionState)
            context.startActivity(intent)
        }
    }

    fun navigateToTerms() {
        context?.let {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mailstop.example/tos?inapp=true"))
            context.startActivity(intent)
        }
    }
}
