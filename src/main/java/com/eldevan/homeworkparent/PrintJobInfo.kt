/*
 * Describes one print job by its id, status, count and optional error text.
 */
package com.eldevan.homeworkparent

data class PrintJobInfo(
    val id: String,
    val status: String,
    val count: Int,
    val error: String?
)
