/*
 * Runs one chosen detail-dialog action: dismisses the dialog, then routes by label to preview,
 * refresh, delete confirmation, or, for any other label, reprint confirmation.
 */
package com.eldevan.homeworkparent

import androidx.appcompat.app.AlertDialog

internal class DetailActionHandler(
    private val dialog: AlertDialog,
    private val action: String,
    private val activity: PdfActivity,
    private val record: PdfRecord,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        when (action) {
            "预览原始 PDF" -> activity.preview(record.id)
            "刷新状态" -> activity.showDetail(record.id)
            "删除记录" -> activity.confirmDelete(record)
            else -> activity.confirmReprint(record)
        }
    }
}
