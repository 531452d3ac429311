/*
 * Shows one in-app web page, picked by the PKWebViewType passed in the launch intent, which sets
 * both the screen title and the URL. createIntent stores the enum as an extra. onCreate reads it
 * back from the intent or, after recreation, from the saved bundle. It then installs a
 * WebViewClient that toggles a loading overlay, sets the title and loads the page.
 * onSaveInstanceState writes the type under the same key so recreation can restore it, and
 * onDestroy detaches and destroys the WebView.
 */
package com.quarivel.paperkarma.pkwebview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.pkwebview.tracking.PKWebViewTracking

class PKWebViewActivity : AppCompatActivity() {

    private val tracking = PKWebViewTracking()

    /**
     * Assigned in onCreate before it is first read; reading it earlier throws because it is
     * lateinit.
     */
    lateinit var type: PKWebViewType

    enum class PKWebViewType {
        PKWebViewTypeEULARegister, PKWebViewTypeEULA, PKWebViewTypeAbout, PKWebViewTypePrivacy, PKWebViewTypeFAQ, PKWebViewTypeLegal
    }

    companion object {
        /**
         * The same key serves both the intent extra and the saved-state bundle, so both read paths
         * in onCreate use it.
         */
        private val WEB_VIEW_TYPE_EXTRA = "WEB_VIEW_TYPE_EXTRA"

        fun createIntent(context: Context, type: PKWebViewType): Intent {
            val intent = Intent(context, PKWebViewActivity::class.java)
            // Enum values are Serializable, so this uses the Serializable overload of putExtra and
            // must be read back with getSerializableExtra.
            intent.putExtra(this.WEB_VIEW_TYPE_EXTRA, type)
            return intent
        }
    }

    private fun setupWebViewClient() {
        val webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Hides the overlay that onPageStarted showed, so each navigation brackets its own
                // load with show and hide.
                showLoading(false)
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                showLoading(true)
                super.onPageStarted(view, url, favicon)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Loads the requested URL in this same WebView itself, then returns whatever the
                // superclass decides.
                view?.loadUrl(request?.url.toString())
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        findViewById<WebView>(R.id.webView).webViewClient = webViewClient
    }

    private fun showLoading(show: Boolean) {
        if (show) {
            findViewById<RelativeLayout>(R.id.loadingView).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.loadingView).visibility = View.GONE
        }
    }

    /**
     * Each type maps to a path on the same host with inapp=true; PKWebViewTypeEULARegister has no
     * branch and falls to else, giving the same /tos page as PKWebViewTypeEULA.
     */
    private fun urlForType(type: PKWebViewType): String {
        when (type) {
            PKWebViewType.PKWebViewTypePrivacy -> {
                return "https://www.app-site.example" + "/privacy?inapp=true"
            }
            PKWebViewType.PKWebViewTypeEULA -> {
                return "https://www.app-site.example" + "/tos?inapp=true"
            }
            PKWebViewType.PKWebViewTypeAbout -> {
                return "https://www.app-site.example" + "/about?inapp=true"
            }
            PKWebViewType.PKWebViewTypeFAQ -> {
                return "https://www.app-site.example" + "/faq?inapp=true"
            }
            PKWebViewType.PKWebViewTypeLegal -> {
                return "https://www.app-site.example" + "/legal?inapp=true"
            }
            else -> {
                return "https://www.app-site.example" + "/tos?inapp=true"
            }
        }
    }

    /**
     * Both EULA types reach the else branch, so they share the "Terms and Conditions" title.
     */
    private fun titleForType(type: PKWebViewType): String {
        when (type) {
            PKWebViewType.PKWebViewTypePrivacy -> {
                return "Privacy"
            }
            PKWebViewType.PKWebViewTypeAbout -> {
                return "About us"
            }
            PKWebViewType.PKWebViewTypeFAQ -> {
                return "FAQ"
            }
            PKWebViewType.PKWebViewTypeLegal -> {
                return "Legal"
            }
            else -> {
                return "Terms and Conditions"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pkweb_view)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A fresh launch reads the intent extra, and a recreated activity reads the value saved by
        // onSaveInstanceState; the unchecked cast throws if the extra is absent, so callers must
        // start this screen through createIntent.
        if (savedInstanceState == null) {
            this.type = intent.getSerializableExtra(WEB_VIEW_TYPE_EXTRA) as PKWebViewType
        } else {
            this.type = savedInstanceState.getSerializable(WEB_VIEW_TYPE_EXTRA) as PKWebViewType
        }

        // The client is installed before loadUrl so that the start and finish of the very first
        // page also toggle the overlay.
        setupWebViewClient()
        setTitle(titleForType(this.type))
        val url = urlForType(this.type)
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    override fun onDestroy() {
        // Cleaning up webView before destroying. It is looked up once: once removed from the
        // hierarchy, findViewById no longer finds it.
        val webView = findViewById<WebView>(R.id.webView)
        if (webView != null) {
            (webView.getParent() as ViewGroup).removeView(webView)
            webView.removeAllViews()
            webView.destroy()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow finishes the activity, but the call still falls through to the superclass.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stored so that onCreate can take its savedInstanceState branch after recreation.
        outState.putSerializable(WEB_VIEW_TYPE_EXTRA, this.type)
    }
}
