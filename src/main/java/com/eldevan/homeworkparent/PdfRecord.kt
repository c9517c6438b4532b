/*
 * Holds one PDF's metadata as read from JSON by parse. The submission time and the active flag are
 * derived and recomputed through PdfPolicy on each read.
 */
package com.eldevan.homeworkparent

import org.json.JSONObject

data class PdfRecord(
    val id: String,
    val filename: String,
    val size: Long,
    val pages: Int?,
    val color: String,
    val createdAt: String,
    val updatedAt: Long?,
    val status: String,
    val error: String?,
    val jobId: String?
) {
    /**
     * This is recomputed on every access from updatedAt and createdAt, and PdfPolicy decides how
     * the two combine.
     */
    val submittedAt: Long get() = PdfPolicy.submittedAt(updatedAt, createdAt)
    val submittedTime: String get() = PdfPolicy.displayTime(submittedAt)
    /**
     * This is true only for the four in-progress statuses, so "unknown" (the parse default) counts
     * as inactive.
     */
    val active: Boolean get() = status in setOf("pending", "queued", "printing", "processing")

    companion object {
        // Only id is required, and getString throws when it is missing. A zero pages or updatedAt
        // becomes null. A blank error or jobId, or one that is the literal text "null", also
        // becomes null.
        fun parse(o: JSONObject) = PdfRecord(
            id = o.getString("id"),
            filename = PdfPolicy.safeName(o.optString("filename", "document.pdf")),
            size = o.optLong("size"),
            pages = o.optInt("pages").takeIf { it > 0 },
            color = o.optString("color", "bw"),
            createdAt = o.optString("createdAt"),
            updatedAt = o.optLong("updatedAt").takeIf { it > 0 },
            status = o.optString("status", "unknown"),
            error = o.optString("error").takeIf { it.isNotBlank() && it != "null" },
            jobId = o.optString("jobId").takeIf { it.isNotBlank() && it != "null" }
        )
    }
}
