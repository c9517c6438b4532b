/*
 * Stateless rules for PDF printing: resolution checks, submit-time choice and formatting,
 * file-name cleaning, record URLs, rejection codes, key checks, and size-capped copying.
 */
package com.eldevan.homeworkparent

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object PdfPolicy {
    const val MAX_BYTES: Long = 20L * 1024 * 1024
    /**
     * True only if the key is unchanged, the call succeeded, and a record or cancellation came
     * back.
     */
    fun resolved(currentKey: String?, acknowledgedKey: String, ok: Boolean, hasRecord: Boolean, cancelled: Boolean) =
        currentKey == acknowledgedKey && ok && (hasRecord || cancelled)
    /**
     * Prefers a positive updatedAt, else numeric createdAt, else 0; e.g. null and "1700" give
     * 1700.
     */
    fun submittedAt(updatedAt: Long?, createdAt: String): Long =
        updatedAt?.takeIf { it > 0L } ?: createdAt.toLongOrNull() ?: 0L
    fun displayTime(timestamp: Long, zone: TimeZone = TimeZone.getDefault()): String {
        if (timestamp <= 0L) return "时间未知"
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).apply { timeZone = zone }.format(Date(timestamp))
    }
    /**
     * Keeps the final / or \ segment, turns control-character and quote runs into _, trims, and
     * caps at 180.
     */
    fun safeName(name: String): String = name.substringAfterLast('/').substringAfterLast('\\')
        .replace(Regex("[\\p{Cntrl}\\\"]+"), "_").trim().take(180).ifBlank { "document.pdf" }
    fun recordPath(id: String): String =
        "/api/pdf/prints/${URLEncoder.encode(id, "UTF-8").replace("+", "%20")}"
    fun definiteRejection(status: Int) = status in setOf(400, 413, 415, 422)
    // Keys are 16 to 100 printable ASCII characters without spaces.
    fun validKey(key: String) = key.length in 16..100 && key.all { it.code in 33..126 }
    @Throws(IOException::class)
    fun copyBounded(input: InputStream, output: OutputStream, limit: Long = MAX_BYTES): Long {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) return total
            // Counting before writing means an over-limit stream throws without writing its
            // overflowing chunk.
            total += count
            if (total > limit) throw IOException("PDF 不能超过 20 MiB")
            output.write(buffer, 0, count)
        }
    }
}
