/*
 * Carries a success flag, an optional PdfRecord and a cancellation flag together.
 */
package com.eldevan.homeworkparent

data class PdfResolution(
    val ok: Boolean,
    val record: PdfRecord?,
    val cancelled: Boolean
)
