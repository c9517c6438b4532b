package com.eldevan.homeworkparent

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.eldevan.homeworkparent.Harness.click
import com.eldevan.homeworkparent.Harness.ctx
import com.eldevan.homeworkparent.Harness.listRows
import com.eldevan.homeworkparent.Harness.picture
import com.eldevan.homeworkparent.Harness.startServer
import com.eldevan.homeworkparent.Harness.texts
import com.eldevan.homeworkparent.Harness.waitUntil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The homework jobs through the activities, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class HomeworkJobsTest {
    @After fun stop() = Harness.stopServer()

    /** Posts an item as AddActivity.submit does, with plain white pages. */
    private fun seed(date: String, title: String, pages: Int = 1, print: Boolean = false, sources: List<Uri> = emptyList()) = runBlocking {
        val id = PApi.createDraft(ctx, date, title, "$title 的作业")
        PApi.addItem(ctx, date, title, "$title 的作业", List(pages) { picture("page-$title-$it.jpg", Color.WHITE) }, sources,
            print, "bw", true, id, LayoutOptions()) { _, _ -> }
        id
    }

    private fun items() = runBlocking { PApi.fetchDays(ctx) }.flatMap { it.items }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun rows(a: MainActivity) = listRows(a).map { (it.findViewById<TextView>(R.id.tvDay) ?: it.findViewById(R.id.tvTitle)).text.toString() }

    private fun row(a: MainActivity, title: String) = listRows(a).first { it.findViewById<TextView>(R.id.tvTitle)?.text == title }

    /** Confirms the A4 preview that AddActivity shows, once it is up. */
    private fun confirmPreview(pages: Int) {
        waitUntil("the A4 preview") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val preview = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(texts(preview).any { it.startsWith("A4 第 1 / $pages 页") })
        click(preview, "确认排版并打印")
    }

    @Test fun homeListShowsDaysNewestFirstAndTheEmptyView() {
        startServer()
        val controller = main()
        val a = controller.get()
        waitUntil("the empty view") { a.findViewById<View>(R.id.empty).visibility == View.VISIBLE }
        seed("2026-03-01", "英语"); seed("2026-03-02", "数学"); seed("2026-03-02", "语文")
        controller.pause().resume()
        waitUntil("the list") { rows(a).isNotEmpty() }
        assertEquals(listOf("3月2日", "语文", "数学", "3月1日", "英语"), rows(a))
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty).visibility)
    }

    @Test fun printStatusShowsTheActiveJobUntilItIsDone() {
        startServer(agentStepMillis = 3000)
        seed("2026-03-02", "语文", pages = 2, print = true)
        val status = main().get().findViewById<TextView>(R.id.tvPrint)
        waitUntil("the status line") { status.visibility == View.VISIBLE }
        assertEquals("🖨 家里打印机正在打印 2 张…", status.text.toString())
        waitUntil("the job to end") { status.visibility == View.GONE }
    }

    @Test fun reprintQueuesANewJob() {
        startServer()
        seed("2026-03-02", "语文", pages = 2)
        val a = main().get()
        waitUntil("the list") { rows(a).isNotEmpty() }
        // While the first status poll is still running, no second one starts: let it end first.
        val watcher = MainActivity::class.java.getDeclaredField("printWatcher").apply { isAccessible = true }
        waitUntil("the first status poll") { (watcher.get(a) as Job?)?.isActive != true }
        row(a, "语文").findViewById<View>(R.id.btnReprint).performClick()
        assertEquals("已重新排队打印", ShadowToast.getTextOfLatestToast())
        val status = a.findViewById<TextView>(R.id.tvPrint)
        waitUntil("the status line") { status.visibility == View.VISIBLE }
        assertEquals("🖨 家里打印机正在打印 2 张…", status.text.toString())
        assertEquals(1, runBlocking { PApi.fetchPrintOverview(ctx) }.jobs.size)
    }

    @Test fun confirmedDeleteRemovesTheItem() {
        startServer()
        seed("2026-03-02", "数学"); seed("2026-03-02", "语文")
        val a = main().get()
        waitUntil("the list") { rows(a).isNotEmpty() }
        row(a, "数学").findViewById<View>(R.id.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the list without it") { "数学" !in rows(a) }
        assertEquals(listOf("语文"), items().map { it.title })
    }

    @Test fun detailPagesThroughTheImages() {
        startServer()
        seed("2026-03-02", "语文", pages = 3)
        val main = main().get()
        waitUntil("the list") { rows(main).isNotEmpty() }
        row(main, "语文").performClick()
        val d = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val image = d.findViewById<ImageView>(R.id.image)
        val page = d.findViewById<TextView>(R.id.tvPage)
        val next = d.findViewById<View>(R.id.btnNext)
        waitUntil("the first page") { image.drawable != null }
        assertEquals(listOf("2026-03-02", "语文", "语文 的作业", "第 1 / 3 页"),
            listOf(R.id.tvDate, R.id.tvTitle, R.id.tvText, R.id.tvPage).map { d.findViewById<TextView>(it).text.toString() })
        next.performClick()
        waitUntil("the second page") { next.isEnabled }
        assertEquals("第 2 / 3 页", page.text.toString())
        d.findViewById<View>(R.id.btnPrevious).performClick()
        waitUntil("the first page again") { next.isEnabled }
        assertEquals("第 1 / 3 页", page.text.toString())
        image.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun addRendersPreviewsAndUploadsWithImages() {
        startServer()
        val a = Robolectric.buildActivity(AddActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etTitle).setText("数学")
        val text = a.findViewById<EditText>(R.id.etText)
        text.setText("口算第五页，认真写")
        text.setSelection(text.length())
        a.findViewById<View>(R.id.btnPick).performClick()
        val picked = ClipData.newRawUri("", picture("red.jpg", Color.RED)).apply { addItem(ClipData.Item(picture("blue.jpg", Color.BLUE))) }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        assertEquals("已选 2 张（点图插入位置，长按删除）", a.findViewById<TextView>(R.id.tvImgCount).text.toString())
        a.findViewById<LinearLayout>(R.id.imgPreview).getChildAt(0).performClick()
        assertEquals("口算第五页，认真写\n[[图片1]]\n", text.text.toString())
        a.findViewById<View>(R.id.btnSubmit).performClick()
        confirmPreview(pages = 3)
        waitUntil("the upload") { a.isFinishing }
        assertEquals("已保存并提交打印任务，请在首页查看状态", ShadowToast.getTextOfLatestToast())
        val item = items().single()
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()), item.date)
        assertEquals(listOf("数学", "口算第五页，认真写", "ready"), listOf(item.title, item.text.trim(), item.publishStatus))
        assertEquals(listOf(3, 2), listOf(item.images.size, item.sourceImages.size))
    }

    @Test fun a4PagesSaveNoBlankPage() {
        val images = listOf(picture("red.jpg", Color.RED), picture("blue.jpg", Color.BLUE))
        fun blank(page: Uri) = BitmapFactory.decodeFile(page.path, BitmapFactory.Options().apply { inSampleSize = 8 })
            .let { bmp -> (0 until bmp.width).all { x -> (0 until bmp.height).all { y -> bmp.getPixel(x, y) == Color.WHITE } } }
        // A blank body in separate mode, with pinyin and without: a page for each image alone.
        for (pinyin in listOf(true, false))
            assertEquals(2, A4Pages.render(ctx, "t", "[[图片1]]\n\n[[图片2]]", images, true, false, pinyin = pinyin).size)
        // Text that ends in an image, wherever on the page the image ends.
        for (lines in 1..12)
            assertTrue(A4Pages.render(ctx, "t", "一二三\n".repeat(lines) + "[[图片1]]", images.take(1), false, false).none(::blank))
    }

    @Test fun editChangesTheTitleAndKeepsTheImages() {
        startServer()
        val id = seed("2026-03-02", "语文", pages = 2, sources = listOf(picture("source.jpg", Color.GREEN)))
        val a = Robolectric.buildActivity(AddActivity::class.java, Intent(ctx, AddActivity::class.java).putExtra("itemId", id)).setup().get()
        val submit = a.findViewById<TextView>(R.id.btnSubmit)
        waitUntil("the item to load") { submit.isEnabled }
        assertEquals("编辑作业", a.findViewById<TextView>(R.id.tvPageTitle).text.toString())
        assertEquals("已选 1 张（点图插入位置，长按删除）", a.findViewById<TextView>(R.id.tvImgCount).text.toString())
        a.findViewById<EditText>(R.id.etTitle).setText("语文（改）")
        submit.performClick()
        confirmPreview(pages = 2)
        waitUntil("the update") { a.isFinishing }
        val item = items().single()
        assertEquals(listOf(id, "语文（改）", "ready"), listOf(item.id, item.title, item.publishStatus))
        assertEquals(listOf(2, 1), listOf(item.images.size, item.sourceImages.size))
    }

    @Test fun settingsSavesAndTestsTheServer() {
        startServer()
        val url = Store.serverUrl(ctx)
        Store.setServerUrl(ctx, ""); Store.setCode(ctx, "")
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("1.19", a.findViewById<TextView>(R.id.tvVersion).text.toString())
        assertEquals(Store.DEFAULT_SERVER, a.findViewById<EditText>(R.id.etServer).text.toString())
        a.findViewById<EditText>(R.id.etServer).setText(url)
        val code = a.findViewById<EditText>(R.id.etCode)
        val test = a.findViewById<View>(R.id.btnTestServer)
        for ((typed, answer) in listOf(Harness.CODE to "连接成功 ✓ 服务器上有 0 条作业，打印机在线", "wrong" to "访问码不对，请检查设置")) {
            code.setText(typed)
            test.performClick()
            waitUntil("the server's answer") { test.isEnabled }
            assertEquals(answer, ShadowToast.getTextOfLatestToast())
        }
        code.setText(Harness.CODE)
        a.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(listOf(url, Harness.CODE), listOf(Store.serverUrl(ctx), Store.code(ctx)))
        assertTrue(a.isFinishing)
    }

    @Test fun failedLoadKeepsTheOldList() {
        startServer()
        seed("2026-03-02", "语文")
        val controller = main()
        val a = controller.get()
        waitUntil("the list") { rows(a).isNotEmpty() }
        Harness.stopServer()
        controller.pause().resume()
        waitUntil("the failure toast") { ShadowToast.getTextOfLatestToast()?.startsWith("加载失败：连不上服务器") == true }
        assertEquals(listOf("3月2日", "语文"), rows(a))
    }

    @Test fun previewNeedsTextOrAnImage() {
        val a = Robolectric.buildActivity(AddActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etText).setText("   ")
        a.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("写点内容或选一张图片吧", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun pickingMoreThanTwentyImagesKeepsTwenty() {
        val a = Robolectric.buildActivity(AddActivity::class.java).setup().get()
        a.findViewById<View>(R.id.btnPick).performClick()
        val picked = ClipData.newRawUri("", Uri.parse("file:///pick/0.jpg")).apply {
            for (i in 1 until 22) addItem(ClipData.Item(Uri.parse("file:///pick/$i.jpg")))
        }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        assertEquals("已选 20 张（点图插入位置，长按删除）", a.findViewById<TextView>(R.id.tvImgCount).text.toString())
        assertEquals("一次最多选择 20 张图片", ShadowToast.getTextOfLatestToast())
    }
}
