/*
 * Counts a PDF's pages by copying the URI's content into a cache temp file, capped at
 * PdfPolicy.MAX_BYTES, then opening it with PdfRenderer.
 */
package com.eldevan.homeworkparent

import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileOutputStream

internal fun PdfActivity.countPages(uri: Uri): Int? {
    val copy = File.createTempFile("pdf-info-", ".pdf", cacheDir)
    return try {
        // Returning null here still runs finally, so the temp copy is deleted.
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(copy).use { output -> PdfPolicy.copyBounded(input, output) }
        } ?: return null
        ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            PdfRenderer(pfd).use { renderer -> renderer.pageCount }
        }
    } catch (_: Exception) {
        null
    } finally {
        copy.delete()
    }
}
