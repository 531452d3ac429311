/*
 * Wraps an optional file; equals and hashCode depend only on that file, and closeQuietly closes
 * any Closeable handed to it.
 */
package com.quarivel.paperkarma.model.request

import java.io.Closeable
import java.io.File

class HorusUploadRequest(
    var file: File?
) {

    /**
     * Does nothing for null, rethrows RuntimeExceptions, and swallows checked ones such as
     * IOException.
     */
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (rethrown: RuntimeException) {
            throw rethrown
        } catch (ignored: Exception) {
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as HorusUploadRequest
        if (file != other.file) return false
        return true
    }

    override fun hashCode(): Int {
        return file?.hashCode() ?: 0
    }
}
