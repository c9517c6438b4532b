/*
 * Pairs a list of print records with a PDF-support flag.
 */
package com.eldevan.homeworkparent

data class PdfHistory(val records: List<PdfRecord>, val supportsPdf: Boolean)
