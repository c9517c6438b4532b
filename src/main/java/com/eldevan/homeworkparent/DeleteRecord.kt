/*
 * Deletes a record on the server while busy is shown, then always clears busy and refreshes, even
 * after failure or cancellation.
 */
package com.eldevan.homeworkparent

import android.widget.Toast
import java.util.concurrent.CancellationException

internal suspend fun PdfActivity.deleteRecord(record: PdfRecord) {
    busy = true
    renderSelection()
    try {
        PdfApi.delete(this, record.id)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        Toast.makeText(this, "删除失败，任务可能仍在打印，请刷新", Toast.LENGTH_LONG).show()
    } finally {
        busy = false
        refresh()
    }
}
