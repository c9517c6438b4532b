/*
 * Pairs a PdfRecord with optional print error text, which is null when absent.
 */
package com.eldevan.homeworkparent

data class PdfResult(
    val record: PdfRecord,
    val printError: String?
)
