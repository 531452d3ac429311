/*
 * Confirmation screen shown after a request is sent. createIntent packs the company name, the
 * processed and original image paths and an ImageActionState into extras; onCreate reads them
 * back, shows the company name and wires up the home button. Both the button and the back key go
 * through returnToHome. That method deletes both image files only when the state is TAKE_PHOTO,
 * then starts HomeActivity.
 */
package com.quarivel.paperkarma.requestsent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.util.Helper

class RequestSentActivity : AppCompatActivity() {

    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Set in onCreate from the PROCESSED_IMAGE_PATH extra; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var processedImagePath: String
    private var imagePath: String? = null
    /**
     * Stays null when the intent carries no IMAGE_STATE extra, and in that case no files are
     * deleted.
     */
    private var imageActionState: HomeActivity.ImageActionState? = null

    // Looks up a view by id, caching the result.
    @Suppress("UNCHECKED_CAST")
    private fun <T: View> Int.findCachedView(): T {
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

    companion object {
        private const val EXTRA_COMPANY_NAME = "EXTRA_COMPANY_NAME"
        private const val IMAGE_STATE = "IMAGE_STATE"
        private const val IMAGE_PATH = "IMAGE_PATH"
        private const val PROCESSED_IMAGE_PATH = "PROCESSED_IMAGE_PATH"

        /**
         * These keys must match the ones onCreate reads. processedImagePath is required, because
         * onCreate asserts it is non-null.
         */
        fun createIntent(
            context: Context,
            companyName: String,
            processedImagePath: String,
            imagePath: String?,
            state: HomeActivity.ImageActionState?
        ): Intent {
            val intent = Intent(context, RequestSentActivity::class.java)
            intent.putExtra(EXTRA_COMPANY_NAME, companyName)
            intent.putExtra(PROCESSED_IMAGE_PATH, processedImagePath)
            intent.putExtra(IMAGE_PATH, imagePath)
            intent.putExtra(IMAGE_STATE, state)
            return intent
        }
    }

    private fun returnToHome() {
        // Files are removed only for TAKE_PHOTO; for any other state, or a null state, both files
        // are kept.
        imageActionState?.let {
            if (it == HomeActivity.ImageActionState.TAKE_PHOTO) {
                Helper.deleteFile(processedImagePath)
                Helper.deleteFile(imagePath)
            }
        }
        startActivity(HomeActivity.createIntent(this))
    }

    /**
     * super is not called, so back skips its default close and only runs returnToHome.
     */
    override fun onBackPressed() {
        returnToHome()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_sent)
        val companyName = intent.getStringExtra(EXTRA_COMPANY_NAME)
        R.id.company_name_text.findCachedView<TextView>().text = companyName
        // The !! throws NullPointerException if the extra is missing, so every launcher must
        // supply it, as createIntent does.
        processedImagePath = intent.getStringExtra(PROCESSED_IMAGE_PATH)!!
        imagePath = intent.getStringExtra(IMAGE_PATH)
        // A null state passed through createIntent still counts as present, so hasExtra is true
        // and the cast reads it back as null.
        if (intent.hasExtra(IMAGE_STATE)) {
            imageActionState = intent.getSerializableExtra(IMAGE_STATE) as HomeActivity.ImageActionState?
        }
        val button = R.id.home_button.findCachedView<Button>()
        button.setOnClickListener { returnToHome() }
    }
}
