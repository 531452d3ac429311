/*
 * Builds a Mixpanel instance identified by the cached user agent, plus small property sets for
 * events. Each image source, GET_CONTENT or IMAGE_CAPTURE, is offered in three shapes holding the
 * same single sourceType key: a JSONObject for Mixpanel, a Bundle, and a HashMap for APIs that
 * take those types. The platform properties carry the active product id from UnlockFeatureManager.
 */
package com.quarivel.paperkarma.util.tracking

import android.os.Bundle

import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.Helper
import com.quarivel.paperkarma.util.subscriptions.UnlockFeatureManager

import java.util.HashMap

import org.json.JSONObject

object MixpanelAnalyticsHandler {

    fun getMixpanelApi(): MixpanelAPI {
        val mixpanelToken = "YOUR_MIXPANEL_TOKEN"
        // getInstance is called on every request with the application context and token. identify
        // is called again each time.
        return MixpanelAPI.getInstance(
            PaperKarmaApplication.getAppContext(), mixpanelToken
        ).apply {
            // Each call identifies the instance by the cached user agent, so events are grouped
            // under that id.
            identify(Helper.cachedUserAgent)
        }
    }

    /**
     * Returns a new object on each call, so callers may add keys without affecting others.
     */
    fun getGetContentProperties(): JSONObject {
        val sourceType = "ACTION_GET_CONTENT"
        return JSONObject(
            mapOf(
                "sourceType" to sourceType
            )
        )
    }

    /**
     * Same key and value as getGetContentProperties, for APIs that take a Bundle.
     */
    fun getGetContentBundle(): Bundle {
        val sourceType = "ACTION_GET_CONTENT"
        return Bundle().apply {
            putString("sourceType", sourceType)
        }
    }

    /**
     * Same key and value, as a map typed HashMap<String, Any>.
     */
    fun getGetContentMap(): HashMap<String, Any> {
        val sourceType = "ACTION_GET_CONTENT"
        return hashMapOf(
            "sourceType" to sourceType
        )
    }

    /**
     * Returns a new object on each call, holding only the IMAGE_CAPTURE source type.
     */
    fun getImageCaptureProperties(): JSONObject {
        val sourceType = "ACTION_IMAGE_CAPTURE"
        return JSONObject(
            mapOf(
                "sourceType" to sourceType
            )
        )
    }

    fun getImageCaptureBundle(): Bundle {
        val sourceType = "ACTION_IMAGE_CAPTURE"
        return Bundle().apply {
            putString("sourceType", sourceType)
        }
    }

    fun getImageCaptureMap(): HashMap<String, Any> {
        val sourceType = "ACTION_IMAGE_CAPTURE"
        return hashMapOf(
                "sourceType" to sourceType
        )
    }

    fun getPlatformProperties(): JSONObject {
        val mixpanelMap = HashMap<String, String>()
        // The "platform" key holds the active product id. No product becomes an empty string, so
        // the key is always present.
        mixpanelMap["platform"] = UnlockFeatureManager.getActiveProductId().run {
            if (this == null) {
                ""
            } else {
                this
            }
        }

        return JSONObject(mixpanelMap.toMap())
    }

}
