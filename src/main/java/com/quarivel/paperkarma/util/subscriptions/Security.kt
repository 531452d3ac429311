/*
 * Checks Google Play purchase data. verifyPurchase refuses empty input, generatePublicKey turns
 * the base64 X.509 key into an RSA PublicKey, and verify checks the base64 signature over the
 * data. Failures take two paths: a key that cannot be decoded or parsed reaches the caller as
 * IOException, while an undecodable signature, a rejected key or a signature error is only logged
 * and gives false. A missing algorithm becomes a RuntimeException.
 */
package com.quarivel.paperkarma.util.subscriptions

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Checks the signature Google Play puts on the purchase data against the app's public key.
 */
object Security {
    private const val TAG = "IABUtil/Security"
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the
     * X.509-encoded RSA key base64PublicKey. A key that cannot be read throws IOException.
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Checked before any decoding, so an empty argument gives false instead of an IOException
        // from generatePublicKey.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.")
            return false
        }
        // The key is parsed again on each call, and a malformed key throws IOException out of
        // verifyPurchase instead of returning false.
        val key = generatePublicKey(base64PublicKey)
        return verify(key, signedData, signature)
    }

    @Throws(IOException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        try {
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // "RSA" is available on every Android device.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            // Base64 that decodes but is not a valid X.509 RSA key lands here; bad base64 makes
            // Base64.decode throw IllegalArgumentException, which is caught below.
            throw IOException("Invalid key specification: $e")
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid key encoding: $e")
        }
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        // A malformed signature counts as a failed check, whereas a malformed key throws.
        val signatureBytes: ByteArray = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Base64 decoding failed.")
            return false
        }
        try {
            val signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureAlgorithm.initVerify(publicKey)
            // Kotlin's toByteArray encodes as UTF-8, so signedData must be exactly the string that
            // was signed, with no character or whitespace changed.
            signatureAlgorithm.update(signedData.toByteArray())
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed.")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            // Only a missing algorithm escapes as an exception; the two catches below log and fall
            // through to return false.
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            Log.w(TAG, "Invalid key specification.")
        } catch (e: SignatureException) {
            Log.w(TAG, "Signature exception.")
        }
        return false
    }
}
