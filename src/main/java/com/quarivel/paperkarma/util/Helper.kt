/*
 * Static helpers in a companion object: the app version name, quiet file deletion, a cached
 * user-agent string built from the version and a persistent installation UUID, and regex checks
 * for email, phone and postal code input. getUserAgent calls getVersionName and getInstallationId,
 * both of which get their context from PaperKarmaApplication.getInstance().
 */
package com.quarivel.paperkarma.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.quarivel.paperkarma.PaperKarmaApplication
import java.io.File
import java.util.UUID
import java.util.regex.Pattern

class Helper {
    companion object {
        /**
         * Filled on the first getUserAgent call and reused afterward, so a later version or UUID
         * change is not picked up.
         */
        var cachedUserAgent: String? = null

        fun getVersionName(): String {
            val context = PaperKarmaApplication.getInstance()
            val packageManager = context.packageManager
            val packageName = context.packageName

            try {
                // Returns "" when the package is not found.
                return packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                return ""
            }
        }

        /**
         * A null path does nothing, and any exception from delete is swallowed; a false result
         * (file missing or not deletable) is only logged.
         */
        fun deleteFile(filePath: String?) {
            try {
                if (filePath != null) {
                    val file = File(filePath)
                    val result = file.delete()
                    Log.d("PK_HELPER", "File: ${filePath} finished with result: ${result}")
                }
            } catch (e: Exception) {

            }
        }

        fun getUserAgent(): String {
            if (cachedUserAgent == null) {
                try {
                    // Produces "PaperKarma <version>/<uuid> (Android <release>)".
                    cachedUserAgent =
                        "PaperKarma ${this.getVersionName()}/${this.getInstallationId()} (Android ${Build.VERSION.RELEASE})"
                } catch (e: PackageManager.NameNotFoundException) {
                    cachedUserAgent = null
                }
            }

            // Returns "" instead of null when no agent string could be built.
            return if (TextUtils.isEmpty(cachedUserAgent)) "" else cachedUserAgent!!
        }

        /**
         * Generates a random UUID on the first call and stores it; later calls return the stored
         * value, so it stays the same until the app's preferences are cleared.
         */
        fun getInstallationId(): String {
            val context = PaperKarmaApplication.getInstance()
            val pkPreferences = context.getSharedPreferences(PKPrefs.getPrefsName(), Context.MODE_PRIVATE)

            var uuid : String
            if (pkPreferences.contains(Constants.uuidKey)) {
                uuid = pkPreferences.getString(Constants.uuidKey, "")!!
            } else {
                uuid = UUID.randomUUID().toString()

                val editor = pkPreferences.edit()
                editor.putString(Constants.uuidKey, uuid)
                // apply writes in the background, while the UUID is returned right away.
                editor.apply()
            }

            return uuid
        }


        fun isValidEmail(emailString: String): Boolean {
            var isValidEmail = false
            if (emailString.length == 0 || emailString.length < 5) {
                return isValidEmail
            }

            val emailPattern = "^(?:[^\\s\\.@]\\.?)*[^\\s\\.@]@(?:[^\\s\\.@]+\\.)+[^\\s\\.@]+\$"
            val pattern = Pattern.compile(emailPattern)
            val matcher = pattern.matcher(emailString)
            val isValid = matcher.matches()
            if (isValid) isValidEmail = isValid

            return isValidEmail
        }

        fun isValidPhone(phoneString: String): Boolean {
            var isValidPhone = false
            if (phoneString.length == 0 || phoneString.length < 5) {
                return isValidPhone
            }

            // matches() requires the whole string, for example "(555)123-4567" or "(555) 123-456";
            // input without the parentheses fails.
            val phonePattern = "^\\([0-9]{3}\\)\\s?[0-9]{3}-[0-9]{3,4}"
            val pattern = Pattern.compile(phonePattern)
            val matcher = pattern.matcher(phoneString)
            val isValid = matcher.matches()
            if (isValid) isValidPhone = isValid

            return isValidPhone
        }

        fun isValidPostCode(postCode: String): Boolean {
            var isValidCode = false
            if (postCode.length == 0) {
                return isValidCode
            }

            // Accepts five digits with an optional dash and four digits, such as "12345" or
            // "12345-6789".
            val codePattern = "^\\d{5}(?:-\\d{4})?"
            val pattern = Pattern.compile(codePattern)
            val matcher = pattern.matcher(postCode)
            val isValid = matcher.matches()
            if (isValid) isValidCode = isValid

            return isValidCode
        }
    }
}
