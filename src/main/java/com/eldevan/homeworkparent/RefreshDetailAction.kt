/*
 * Callback that calls showDetail with its record's id when invoked.
 */
package com.eldevan.homeworkparent

internal class RefreshDetailAction(
    private val activity: PdfActivity,
    private val record: PdfRecord,
) : () -> Unit {
    override fun invoke() {
        activity.showDetail(record.id)
    }
}
