package com.quarivel.paperkarma.util.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.File

/**
 * Prepares a photo for upload.
 */
object ImageUtils {
    private const val TAG = "ImageUtils"
    private const val maxSize = 1600
    private const val jpegQuality = 80

    /**
     * Decodes the image at path, turns it upright as its EXIF orientation says, scales it down to
     * at most maxSize pixels a side and writes it as a JPEG into a new file beside the original.
     * Returns the new file's path, or null on failure.
     */
    fun compressImage(path: String): String? {
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sampleSize = 1
            while (bounds.outWidth / (sampleSize * 2) >= maxSize || bounds.outHeight / (sampleSize * 2) >= maxSize) {
                sampleSize *= 2
            }
            val decoded = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                ?: return null

            val matrix = Matrix()
            when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }
            val largest = maxOf(decoded.width, decoded.height)
            if (largest > maxSize) {
                val scale = maxSize.toFloat() / largest
                matrix.postScale(scale, scale)
            }
            val bitmap = if (matrix.isIdentity) decoded
                else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)

            val original = File(path)
            val output = File(original.parentFile, "processed_${System.currentTimeMillis()}_${original.nameWithoutExtension}.jpg")
            output.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, it) }
            return output.absolutePath
        } catch (e: Exception) {
            Log.d(TAG, "Unable to process image $path: $e")
            return null
        }
    }
}
