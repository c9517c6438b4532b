/*
 * Lets the user pick a PDF, send it to the print server through PdfApi, and browse, preview,
 * reprint or delete past records. The selection and any unconfirmed request are written to
 * SharedPreferences, so a pending request survives restarts. A non-null key marks a submission
 * whose outcome is unknown, and every retry or resolve reuses that key. The single busy flag lets
 * only one network operation run at a time. renderSelection recomputes each control's enabled
 * state from busy, key, historyChecked and the selection. After an unconfirmed send, history must
 * be refreshed before a retry; resolvePending clears the key only after the server confirms and
 * the cleared state has been committed.
 */
package com.eldevan.homeworkparent

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PdfActivity : AppCompatActivity() {
    /**
     * Private preferences file holding the current selection plus the pending request fields;
     * onCreate reads it back and save writes it.
     */
    private val prefs by lazy { getSharedPreferences("pdf-selection", MODE_PRIVATE) }
    /**
     * Stored as a string; the picker tries to take a persistable read grant so the restored URI
     * can still be opened later.
     */
    internal var uri: Uri? = null
    private var filename = "document.pdf"
    /**
     * -1 means the provider gave no size; since -1 is not above MAX_BYTES, such a file can still
     * be submitted.
     */
    private var size = -1L
    /**
     * Null means unknown; it is persisted as 0 because putInt cannot store null, and onCreate maps
     * 0 back to null with takeIf.
     */
    internal var pages: Int? = null
    /**
     * Request id sent with upload, reprint and resolve; while non-null the file choice and colour
     * are locked and submit becomes a retry of the same id.
     */
    private var key: String? = null
    /**
     * Record id when the pending operation is a reprint; sendPending calls reprint instead of
     * upload when this is set.
     */
    private var reprintId: String? = null
    /**
     * Either "bw" or "color"; saved alongside key so a retry reuses the colour of the original
     * attempt.
     */
    private var operationColor = "bw"

    private lateinit var info: TextView
    private lateinit var colors: RadioGroup
    private lateinit var select: MaterialButton
    private lateinit var submit: MaterialButton
    private lateinit var resolve: MaterialButton
    private lateinit var state: TextView
    private lateinit var historyList: LinearLayout
    /**
     * Set while any network call runs; refresh, showDetail, preview and sendPending all return
     * early or stay disabled while it is true.
     */
    internal var busy = false
    /**
     * True only after a successful history refresh and reset after an unconfirmed send; it is not
     * persisted, so after a restart a refresh is needed before retrying.
     */
    private var historyChecked = false
    /**
     * Only changes the status text shown after a refresh.
     */
    private var supportsPdf = false
    /**
     * Server URL and access-code hash captured when the key was created; retry and resolve are
     * refused while currentScope differs from it.
     */
    private var scope = ""
    private var polling: Job? = null

    /**
     * Picks are ignored while a request is pending, so the file behind key cannot change under it.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { picked ->
        if (picked == null || key != null) return@registerForActivityResult
        // Wrapped because a provider may refuse a persistable grant; the pick is still used for
        // this session.
        runCatching { contentResolver.takePersistableUriPermission(picked, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // Metadata is reset first, so a failed query leaves the defaults rather than values from
        // the previous file.
        uri = picked; filename = "document.pdf"; size = -1; pages = null
        runCatching {
            // Column 0 is the display name and column 1 the size; a null size leaves size at -1.
            contentResolver.query(picked, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null).use {
                if (it?.moveToFirst() == true) {
                    filename = PdfPolicy.safeName(it.getString(0).orEmpty())
                    if (!it.isNull(1)) size = it.getLong(1)
                }
            }
        }
        // Saved even when too large, so the oversized file stays selected but submit stays
        // disabled.
        save(); renderSelection()
        if (size > PdfPolicy.MAX_BYTES) {
            state.text = "PDF 不能超过 20 MiB，请重新选择"; return@registerForActivityResult
        }
        // The page count arrives later, and only for the file that is still selected.
        lifecycleScope.launch { loadPages(picked) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uri = prefs.getString("uri", null)?.let(Uri::parse)
        filename = PdfPolicy.safeName(prefs.getString("filename", "document.pdf").orEmpty())
        // A stored 0 pages becomes null, matching how save encodes an unknown count.
        size = prefs.getLong("size", -1L); pages = prefs.getInt("pages", 0).takeIf { it > 0 }
        key = prefs.getString("key", null); reprintId = prefs.getString("reprintId", null)
        operationColor = prefs.getString("color", "bw") ?: "bw"; scope = prefs.getString("scope", "").orEmpty()

        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(16)); setBackgroundColor(ContextCompat.getColor(this@PdfActivity, R.color.bg)) }
        setContentView(content)
        content.addView(button("‹ 返回") { finish() })
        content.addView(label("打印 PDF", 24f))
        val scroll = ScrollView(this); content.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val main = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(main)
        val panel = card(main)
        select = button("选择 PDF（最多 20 MiB）") { picker.launch(arrayOf("application/pdf")) }
        panel.addView(select); info = label(""); panel.addView(info)
        colors = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        colors.addView(RadioButton(this).apply { id = View.generateViewId(); text = "黑白"; isChecked = operationColor != "color" })
        colors.addView(RadioButton(this).apply { id = View.generateViewId(); text = "彩色"; isChecked = operationColor == "color" })
        // Colour changes are recorded only while nothing is pending; otherwise the saved
        // operationColor must stay as it was for the retry.
        colors.setOnCheckedChangeListener { _, _ -> if (key == null) { operationColor = chosenColor(); save() } }
        panel.addView(colors)
        submit = button("提交打印") { submitOperation() }; panel.addView(submit)
        resolve = button("结束未确认操作并核对历史") { confirmResolve() }; panel.addView(resolve)
        state = label(""); panel.addView(state)
        panel.addView(button("刷新打印历史 / 查询状态") { refresh() })

        main.addView(label("打印历史（最新在前）", 20f))
        historyList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        main.addView(historyList)
        renderSelection()
        // A key restored from preferences means the last submission was never confirmed.
        if (key != null) state.text = "上次提交结果待确认。请先刷新历史核对；继续时将使用同一请求编号，避免重复打印。"
    }

    override fun onResume() {
        super.onResume(); refresh()
        // Polls every 5 s, but refreshes only when not busy and the last refresh tagged
        // historyList as having an active record.
        polling = lifecycleScope.launch { while (true) { delay(5000); if (!busy && historyList.tag == true) refresh() } }
    }
    /**
     * Cancelled here so the loop does not run in the background; onResume starts a new one.
     */
    override fun onPause() { polling?.cancel(); super.onPause() }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun label(text: String, size: Float = 16f) = TextView(this).apply {
        this.text = text; textSize = size; setPadding(dp(4), dp(8), dp(4), dp(8))
        setTextColor(ContextCompat.getColor(this@PdfActivity, R.color.text_primary))
    }
    private fun button(text: String, action: () -> Unit) = MaterialButton(this).apply { this.text = text; setOnClickListener { action() } }
    private fun card(parent: LinearLayout): LinearLayout {
        val card = MaterialCardView(this).apply {
            radius = dp(20).toFloat(); cardElevation = 0f; setCardBackgroundColor(ContextCompat.getColor(this@PdfActivity, R.color.surface)); strokeColor = ContextCompat.getColor(this@PdfActivity, R.color.divider); strokeWidth = dp(1)
        }
        parent.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(12) })
        return LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(12)); card.addView(this) }
    }
    /**
     * Child 1 is the colour button because onCreate adds black-and-white first.
     */
    private fun chosenColor() = if ((colors.getChildAt(1) as RadioButton).isChecked) "color" else "bw"
    /**
     * Stores only the hashCode of the access code, so a changed server URL or code yields a
     * different scope string.
     */
    private fun currentScope() = "${Store.serverUrl(this)}:${Store.code(this).hashCode()}"

    /**
     * Uses commit rather than apply so callers get the write result and can refuse to send when
     * the key was not persisted.
     */
    internal fun save(): Boolean = prefs.edit().putString("uri", uri?.toString()).putString("filename", filename)
        .putLong("size", size).putInt("pages", pages ?: 0).putString("key", key).putString("reprintId", reprintId)
        .putString("color", operationColor).putString("scope", scope).commit()

    /**
     * Recomputes all controls from the current state; called after every busy change and every
     * state change.
     */
    internal fun renderSelection() {
        info.text = if (uri == null) "尚未选择文件" else {
            val byteText = if (size >= 0) "$size 字节" else "大小未知（提交前校验）"
            val pageText = pages?.let { "$it 页" } ?: "页数未知"
            "$filename\n$byteText · $pageText"
        }
        resolve.visibility = if (key == null) View.GONE else View.VISIBLE
        resolve.isEnabled = !busy && key != null
        select.isEnabled = !busy && key == null
        for (index in 0 until colors.childCount) colors.getChildAt(index).isEnabled = !busy && key == null
        submit.text = if (key == null) "提交打印" else "核对历史后，使用同一请求安全重试"
        // Example: key set and historyChecked false gives false, so a retry is blocked until
        // refresh succeeds; key null, a uri and size -1 gives true.
        submit.isEnabled = !busy && (key != null && historyChecked || key == null && uri != null && size <= PdfPolicy.MAX_BYTES)
    }

    /**
     * Replaces the history list from the server and also sets historyChecked, which unlocks
     * retrying a pending request.
     */
    internal fun refresh() {
        if (busy) return; busy = true; renderSelection()
        lifecycleScope.launch {
            try {
                val result = PdfApi.history(this@PdfActivity)
                historyChecked = true
                supportsPdf = result.supportsPdf
                historyList.removeAllViews()
                // The tag records whether any record is active, and the polling loop in onResume
                // reads it.
                historyList.tag = result.records.any { it.active }
                if (result.records.isEmpty()) historyList.addView(label("暂无 PDF 打印记录"))
                result.records.forEach { record ->
                    val panel = card(historyList)
                    panel.addView(label("${record.filename}\n${record.submittedTime}\n${description(record)}"))
                    panel.addView(button("详情 / 原文件 / 重打") { showDetail(record.id) })
                }
                state.text = when {
                    key != null -> "历史已刷新。请核对记录；安全重试会复用原请求编号及颜色，不会新建重复请求。"
                    !supportsPdf -> "打印代理当前未确认支持 PDF，仍可提交并排队；请确认代理已升级并上线。"
                    else -> "可直接打印原始 PDF，不经过作业图片排版。"
                }
            } catch (e: CancellationException) {
                // Rethrown so lifecycle cancellation is not reported as a load failure.
                throw e
            } catch (e: Exception) {
                state.text = "历史加载失败，请检查网络、HTTPS 地址和访问码后刷新。"
            } finally {
                // Always clears busy, even on failure or cancellation, so the controls do not stay
                // disabled.
                busy = false; renderSelection()
            }
        }
    }

    /**
     * Maps several server status spellings to one label each; an unknown status is shown raw.
     */
    private fun description(r: PdfRecord): String {
        val statusText = when (r.status) {
            "done", "completed", "success" -> "打印完成"; "printing", "processing" -> "打印中"
            "queued", "pending" -> "排队中"; "failed" -> "打印失败"; "queue_failed" -> "发送打印失败"; else -> r.status
        }
        val pageText = r.pages?.let { "$it 页" } ?: "页数未知"
        val colorText = if (r.color == "color") "彩色" else "黑白"
        val errorText = r.error?.let { "：$it" }.orEmpty()
        return "${r.size} 字节 · $pageText · $colorText\n$statusText$errorText"
    }

    private fun submitOperation() {
        // A pending request may be retried only after history has been checked since the last
        // unconfirmed attempt.
        if (busy || key != null && !historyChecked) return
        if (key != null && scope != currentScope()) {
            state.text = "服务器或访问码已更改，请恢复原设置后确认上次提交结果。"; return
        }
        if (key == null) {
            if (uri == null || size > PdfPolicy.MAX_BYTES) return
            // A fresh key is committed before any network call; if the commit fails the key is
            // dropped and nothing is sent.
            key = UUID.randomUUID().toString(); reprintId = null; operationColor = chosenColor(); scope = currentScope()
            if (!save()) { key = null; state.text = "无法保存请求编号，未提交。"; return }
        }
        sendPending()
    }

    private fun sendPending() {
        // Sends whatever is pending, either a new upload or a reprint, always under the stored
        // key.
        val current = key ?: return
        busy = true; renderSelection(); state.text = "正在提交，请稍候…"
        lifecycleScope.launch {
            try {
                val result = reprintId?.let { PdfApi.reprint(this@PdfActivity, it, operationColor, current) }
                    ?: PdfApi.upload(this@PdfActivity, uri ?: error("未选择文件"), filename, operationColor, current)
                // A confirmed result ends the request, so the key and reprint target are cleared
                // and persisted.
                key = null; reprintId = null; save()
                AlertDialog.Builder(this@PdfActivity).setTitle("PDF 记录已保存")
                    .setMessage("${description(result.record)}${result.printError?.let { "\n打印发送失败：$it，可在历史详情重试。" }.orEmpty()}")
                    .setPositiveButton("知道了", null).show()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only statuses that PdfPolicy.definiteRejection accepts clear the key; any other
                // failure keeps it and forces a history check before the next retry.
                if (e is PdfHttpException && PdfPolicy.definiteRejection(e.status)) {
                    key = null; reprintId = null; save()
                    AlertDialog.Builder(this@PdfActivity).setTitle("未提交打印")
                        .setMessage(e.message).setPositiveButton("知道了", null).show()
                } else {
                    historyChecked = false
                    state.text = "提交结果未确认。请先刷新历史核对；勿重复新建任务。保留了同一请求编号，可安全重试。"
                }
            } finally {
                // History is reloaded automatically only once the key is cleared; busy is reset
                // first so refresh does not return early.
                busy = false; renderSelection(); if (key == null) refresh()
            }
        }
    }

    /**
     * Asks for confirmation before resolvePending; refused while busy, with nothing pending, or
     * when the server or access code has changed.
     */
    private fun confirmResolve() {
        if (busy || key == null) return
        if (scope != currentScope()) { state.text = "服务器或访问码已更改，请恢复原设置后核对上次提交。"; return }
        AlertDialog.Builder(this).setTitle("结束未确认操作并核对历史？")
            .setMessage("服务器会核对这次提交：已有的打印任务不会取消，可能仍会打印；若尚未创建，将阻止这次请求继续创建任务。完成后可重新选择文件，请核对历史后再发起新的打印。")
            .setPositiveButton("核对并结束未确认操作") { _, _ -> resolvePending() }
            .setNegativeButton("保留并继续重试", null).show()
    }

    /**
     * The guards are repeated because the dialog button may run after state has changed since
     * confirmResolve.
     */
    private fun resolvePending() {
        val current = key ?: return
        if (busy || scope != currentScope()) return
        // Captured before launching, so a failed save can restore the exact reprint target.
        val recordId = reprintId
        busy = true; renderSelection(); state.text = "正在核对服务器，请稍候…"
        lifecycleScope.launch {
            // Set once the cleared request has been persisted; history is refreshed only then.
            var cleared = false
            try {
                val result = PdfApi.resolve(this@PdfActivity, current, recordId)
                // PdfPolicy.resolved gets both the live key and the captured one, along with the
                // server's flags; a false result throws and keeps the request pending.
                if (!PdfPolicy.resolved(key, current, result.ok, result.record != null, result.cancelled)) {
                    error("服务器尚未确认结果")
                }
                key = null; reprintId = null
                if (!save()) {
                    // On a failed commit the in-memory values are restored and saved again, so
                    // memory and storage both still show the request as pending.
                    key = current; reprintId = recordId; save()
                    error("无法保存核对结果")
                }
                cleared = true
                AlertDialog.Builder(this@PdfActivity).setTitle("已核对服务器记录")
                    .setMessage(result.record?.let { "服务器已有这次提交的记录：${it.filename}\n${description(it)}\n已有打印任务不会被取消，请核对历史，避免重复打印。" } ?: "原请求已结束，不会再创建新任务；已有打印任务不会取消。请核对历史和打印机后再重新选择文件。")
                    .setPositiveButton("知道了", null).show()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state.text = "核对结果未确认，已保留原请求编号。请检查网络后重试核对，或刷新历史后使用同一请求重试。"
            } finally {
                // History is refreshed only after the cleared state was committed; on failure the
                // pending key remains.
                busy = false; renderSelection(); if (cleared) refresh()
            }
        }
    }

    /**
     * Loads one record and builds a dialog with one button per allowed action.
     */
    internal fun showDetail(id: String) {
        if (busy) return; busy = true; renderSelection()
        lifecycleScope.launch {
            try {
                val r = PdfApi.detail(this@PdfActivity, id)
                val actions = mutableListOf("预览原始 PDF", "刷新状态")
                // Reprint and delete are offered only for inactive records and only while no other
                // request is pending; failed statuses are labelled as a retry.
                if (!r.active && key == null) actions += if (r.status in setOf("failed", "queue_failed")) "重试打印" else "重新打印"
                if (!r.active && key == null) actions += "删除记录"
                val body = LinearLayout(this@PdfActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8)); addView(label("${r.submittedTime}\n${description(r)}")) }
                val dialog = AlertDialog.Builder(this@PdfActivity).setTitle(r.filename).setView(body).setNegativeButton("关闭", null).create()
                // Each button gets a DetailActionHandler built from the dialog, the action label,
                // this activity and the record.
                actions.forEach { action -> body.addView(button(action, DetailActionHandler(dialog, action, this@PdfActivity, r))) }
                dialog.show(); state.text = "${r.filename}\n${r.submittedTime}\n${description(r)}"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state.text = "详情读取失败，请刷新后重试。"
            } finally {
                busy = false; renderSelection()
            }
        }
    }

    /**
     * Lets the user pick a colour for a reprint; index 0 is black-and-white and 1 is colour,
     * preselected from the record.
     */
    internal fun confirmReprint(r: PdfRecord) {
        val colorNames = arrayOf("黑白", "彩色")
        var selected = if (r.color == "color") 1 else 0
        AlertDialog.Builder(this).setTitle("确认${if (r.status in setOf("failed", "queue_failed")) "重试" else "重打"}：${r.filename}")
            .setSingleChoiceItems(colorNames, selected) { _, which -> selected = which }
            .setPositiveButton("提交打印") { _, _ ->
                if (key != null || busy) return@setPositiveButton
                // As in submitOperation, the key is committed before sending; a failed commit
                // rolls the key and target back and sends nothing.
                key = UUID.randomUUID().toString(); reprintId = r.id; operationColor = if (selected == 1) "color" else "bw"; scope = currentScope()
                if (save()) sendPending() else {
                    key = null; reprintId = null; state.text = "无法保存请求编号，未提交。"
                }
            }
            .setNegativeButton("取消", null).show()
    }

    internal fun confirmDelete(r: PdfRecord) {
        AlertDialog.Builder(this).setTitle("删除这条 PDF 记录？").setMessage(r.filename)
            .setPositiveButton("删除") { _, _ -> if (!busy) lifecycleScope.launch { deleteRecord(r) } }
            .setNegativeButton("取消", null).show()
    }

    internal fun preview(id: String) {
        if (busy) return; busy = true; renderSelection()
        lifecycleScope.launch {
            try {
                val previewUri = PdfApi.original(this@PdfActivity, id)
                // The read grant flag, with the URI also placed in clipData, lets the external
                // viewer open the file.
                startActivity(Intent(Intent.ACTION_VIEW).apply { setDataAndType(previewUri, "application/pdf"); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); clipData = ClipData.newRawUri("PDF", previewUri) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: ActivityNotFoundException) {
                // Caught before the generic handler so a missing PDF viewer gets its own message.
                state.text = "请安装支持 PDF 的查看器。"
            } catch (e: Exception) {
                state.text = "原始 PDF 读取失败，请检查网络后重试。"
            } finally {
                busy = false; renderSelection()
            }
        }
    }
}
