package com.eldevan.homeworkparent

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.eldevan.homeworkparent.Harness.click
import com.eldevan.homeworkparent.Harness.ctx
import com.eldevan.homeworkparent.Harness.startServer
import com.eldevan.homeworkparent.Harness.texts
import com.eldevan.homeworkparent.Harness.waitUntil
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The PDF jobs through PdfActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PdfJobsTest {
    @After fun stop() = Harness.stopServer()

    /** FileProvider keeps its roots in a static cache, which outlives each test's data folder here. */
    @Before fun forgetOldRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** A PDF with [pages] pages under the FileProvider's folder, as a picker hands it on. */
    private fun pdf(name: String, pages: Int = 1, body: String? = null): Uri {
        val file = File(ctx.cacheDir, "pdf-originals/$name").apply { parentFile!!.mkdirs() }
        file.writeText(body ?: ("%PDF-1.4\n" + (1..pages).joinToString("\n") { "$it 0 obj << /Type /Page >> endobj" } + "\n%%EOF\n"))
        return FileProvider.getUriForFile(ctx, "${ctx.packageName}.pdfprovider", file)
    }

    private fun upload(name: String) = runBlocking { PdfApi.upload(ctx, pdf(name), name, "bw", UUID.randomUUID().toString()) }.record

    private fun open() = Robolectric.buildActivity(PdfActivity::class.java).setup().get().also { a ->
        waitUntil("the history") { texts(root(a)).any { it.startsWith("可直接打印原始 PDF") } }
    }

    private fun root(a: Activity): View = a.window.decorView

    private fun shows(a: Activity, text: String) = texts(root(a)).contains(text)

    private fun pick(a: PdfActivity, uri: Uri) {
        click(root(a), "选择 PDF（最多 20 MiB）")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil("the selection") { true }
    }

    private fun dialog(title: String): AlertDialog {
        waitUntil("the dialog $title") { ShadowDialog.getLatestDialog()?.let { it.isShowing && title in texts(it.window!!.decorView) } == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.press(text: String) = click(window!!.decorView, text)

    private fun detail(a: PdfActivity, record: PdfRecord): AlertDialog {
        waitUntil("the record to be done") { runBlocking { PdfApi.detail(ctx, record.id) }.status == "done" }
        click(root(a), "刷新打印历史 / 查询状态")
        waitUntil("the refreshed history") { texts(root(a)).any { it.endsWith("打印完成") } }
        click(root(a), "详情 / 原文件 / 重打")
        return dialog(record.filename)
    }

    private fun records() = runBlocking { PdfApi.history(ctx) }.records

    private fun pendingKey() = ctx.getSharedPreferences("pdf-selection", Context.MODE_PRIVATE).getString("key", null)

    @Test fun submitInColourSavesTheRecord() {
        startServer(agentStepMillis = 300)
        val a = open()
        val uri = pdf("周末练习.pdf", pages = 2)
        pick(a, uri)
        assertTrue(shows(a, "周末练习.pdf\n${File(ctx.cacheDir, "pdf-originals/周末练习.pdf").length()} 字节 · 页数未知"))
        click(root(a), "彩色")
        click(root(a), "提交打印")
        dialog("PDF 记录已保存").press("知道了")
        val record = records().single()
        assertEquals(listOf("周末练习.pdf", "color", "2"), listOf(record.filename, record.color, "${record.pages}"))
        waitUntil("the history line") { texts(root(a)).any { it.startsWith("周末练习.pdf\n") && "2 页 · 彩色" in it } }
        assertEquals(null, pendingKey())
    }

    @Test fun historyIsNewestFirstAndTheDetailPreviewsTheOriginal() {
        startServer(agentStepMillis = 300)
        upload("一.pdf")
        val newer = upload("二.pdf")
        val a = open()
        assertEquals(listOf("二.pdf", "一.pdf"), texts(root(a)).filter { it.contains(".pdf\n") }.map { it.substringBefore('\n') })
        val detail = detail(a, newer)
        assertEquals(listOf("预览原始 PDF", "刷新状态", "重新打印", "删除记录").filter { it in texts(detail.window!!.decorView) }.size, 4)
        shadowOf(ctx as android.app.Application).checkActivities(true)
        detail.press("预览原始 PDF")
        waitUntil("the viewer message") { shows(a, "请安装支持 PDF 的查看器。") }
        val copy = File(ctx.cacheDir, "pdf-originals").listFiles()!!.single { it.name.startsWith("original-") }
        assertArrayEquals(File(ctx.cacheDir, "pdf-originals/二.pdf").readBytes(), copy.readBytes())
    }

    @Test fun reprintInAnotherColour() {
        startServer(agentStepMillis = 300)
        val record = upload("作文.pdf")
        val a = open()
        detail(a, record).press("重新打印")
        val confirm = dialog("确认重打：作文.pdf")
        confirm.listView.performItemClick(null, 1, 1L)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        dialog("PDF 记录已保存")
        val again = records().single()
        assertEquals("color", again.color)
        assertNotEquals(record.jobId, again.jobId)
    }

    @Test fun deleteAfterConfirming() {
        startServer(agentStepMillis = 300)
        val record = upload("旧卷子.pdf")
        val a = open()
        detail(a, record).press("删除记录")
        dialog("删除这条 PDF 记录？").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the empty history") { shows(a, "暂无 PDF 打印记录") }
        assertTrue(records().isEmpty())
    }

    @Test fun lostAnswerKeepsTheKeyForASafeRetryAndResolveClearsIt() {
        startServer(agentStepMillis = 300)
        val port = Harness.port
        val a = open()
        fun lose(name: String): String {
            pick(a, pdf(name))
            Harness.stopServer()
            click(root(a), "提交打印")
            waitUntil("the unconfirmed state") { shows(a, "提交结果未确认。请先刷新历史核对；勿重复新建任务。保留了同一请求编号，可安全重试。") }
            startServer(agentStepMillis = 300, on = port)
            return pendingKey()!!
        }
        lose("第一份.pdf")
        click(root(a), "刷新打印历史 / 查询状态")
        waitUntil("the checked history") { shows(a, "历史已刷新。请核对记录；安全重试会复用原请求编号及颜色，不会新建重复请求。") }
        click(root(a), "核对历史后，使用同一请求安全重试")
        dialog("PDF 记录已保存").press("知道了")
        assertEquals(listOf("第一份.pdf"), records().map { it.filename })
        assertEquals(null, pendingKey())

        val key = lose("第二份.pdf")
        click(root(a), "结束未确认操作并核对历史")
        dialog("结束未确认操作并核对历史？").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        dialog("已核对服务器记录")
        assertEquals(null, pendingKey())
        assertTrue(records().isEmpty())
        val refused = runCatching { runBlocking { PdfApi.upload(ctx, pdf("第二份.pdf"), "第二份.pdf", "bw", key) } }.exceptionOrNull()
        assertEquals(409, (refused as PdfHttpException).status)
    }

    @Test fun onlyADefiniteRejectionClearsTheKeyAndAChangedScopeRefusesTheKey() {
        startServer(agentStepMillis = 300)
        val a = open()
        pick(a, pdf("notes.pdf", body = "plain text, not a PDF"))
        click(root(a), "提交打印")
        assertEquals("PDF 文件无效或不受支持，请选择其他 PDF", dialog("未提交打印").findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        assertEquals(null, pendingKey())

        Store.setCode(ctx, "wrong-code")
        pick(a, pdf("math.pdf"))
        click(root(a), "提交打印")
        waitUntil("the unconfirmed state") { shows(a, "提交结果未确认。请先刷新历史核对；勿重复新建任务。保留了同一请求编号，可安全重试。") }
        val key = pendingKey()!!
        Store.setCode(ctx, Harness.CODE)
        click(root(a), "刷新打印历史 / 查询状态")
        waitUntil("the checked history") { shows(a, "历史已刷新。请核对记录；安全重试会复用原请求编号及颜色，不会新建重复请求。") }
        click(root(a), "核对历史后，使用同一请求安全重试")
        assertTrue(shows(a, "服务器或访问码已更改，请恢复原设置后确认上次提交结果。"))
        click(root(a), "结束未确认操作并核对历史")
        assertTrue(shows(a, "服务器或访问码已更改，请恢复原设置后核对上次提交。"))
        assertEquals(key, pendingKey())
        assertTrue(records().isEmpty())
    }

    @Test fun aFileOverTwentyMebibytesIsRefused() {
        startServer()
        val a = open()
        val uri = pdf("big.pdf")
        File(ctx.cacheDir, "pdf-originals/big.pdf").appendBytes(ByteArray(PdfPolicy.MAX_BYTES.toInt()))
        pick(a, uri)
        assertTrue(shows(a, "PDF 不能超过 20 MiB，请重新选择"))
        assertFalse(Harness.find(root(a), "提交打印").isEnabled)
    }
}
