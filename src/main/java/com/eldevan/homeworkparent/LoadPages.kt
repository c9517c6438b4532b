package com.eldevan.homeworkparent

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PdfActivity.loadPages(planned: Uri) {
    // Counting reads the whole file, so it runs off the main thread.
    val total = withContext(Dispatchers.IO) { countPages(planned) }
    // The selection may have changed while the pages were being counted.
    if (uri != planned) return
    // A null total is stored when counting failed.
    pages = total
    save()
    renderSelection()
}
