package com.quarivel.paperkarma.util.io

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.quarivel.paperkarma.PaperKarmaApplication
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Image files of the app. Camera files live in the app's external Pictures folder, which the
 * FileProvider "com.quarivel.paperkarma.provider" shares.
 */
class FileUtils private constructor() {

    /**
     * A new empty JPEG file for the camera to write into, or null if it cannot be created.
     */
    fun createImageFile(): File? {
        return try {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val storageDir = PaperKarmaApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
        } catch (e: IOException) {
            Log.d(TAG, "Unable to create an image file: $e")
            null
        }
    }

    /**
     * The picture behind uri as a file: a file Uri gives its own file, a content Uri is copied
     * into the cache folder. Null if it cannot be read.
     */
    fun getFile(context: Context, uri: Uri): File? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path?.let { File(it) }
        }
        return try {
            val file = File(context.cacheDir, "gallery_${System.currentTimeMillis()}.jpg")
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            file
        } catch (e: Exception) {
            Log.d(TAG, "Unable to read $uri: $e")
            null
        }
    }

    /**
     * The path of the file getFile gives for uri, or null.
     */
    fun getPath(context: Context, uri: Uri): String? = getFile(context, uri)?.absolutePath

    companion object {
        private const val TAG = "FileUtils"
        private val instance = FileUtils()

        fun getInstance(): FileUtils = instance
    }
}
