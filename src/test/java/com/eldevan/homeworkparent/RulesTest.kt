package com.eldevan.homeworkparent

import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that need no server. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun dayLabelNamesTodayAndYesterdayAndDropsLeadingZeros() {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val md = SimpleDateFormat("M月d日", Locale.CHINA)
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }.time
        assertEquals("今天 · ${md.format(Date())}", MainActivity.dayLabel(day.format(Date())))
        assertEquals("昨天 · ${md.format(yesterday)}", MainActivity.dayLabel(day.format(yesterday)))
        assertEquals("3月5日", MainActivity.dayLabel("2025-03-05"))
        assertEquals("someday", MainActivity.dayLabel("someday"))
    }

    @Test fun layoutOptionsFallBackToDefaultsAndSurviveARoundTrip() {
        assertNull(LayoutOptions.fromJson(null))
        assertEquals(LayoutOptions(), LayoutOptions.fromJson(JSONObject()))
        val odd = JSONObject("""{"fontSize":36,"orientation":"diagonal","pinyin":false,"imageMode":"x","color":"red"}""")
        assertEquals(LayoutOptions(48, "portrait", false, "separate", "bw"), LayoutOptions.fromJson(odd))
        val chosen = LayoutOptions(28, "landscape", false, "mixed", "color")
        assertEquals(chosen, LayoutOptions.fromJson(JSONObject(chosen.toJson())))
    }

    @Test fun parseDaysReadsItemsAndFailsWholeOnBrokenInput() {
        val days = Json.parseDays("""{"days":[
            {"date":"2026-03-02","items":[{"id":"a","title":"语文","text":"读","images":["p1","p2"],
              "sourceImages":["s1"],"createdAt":7,"publishStatus":"uploading","layoutOptions":{"fontSize":28}},
              {"id":"b"}]},
            {"date":"2026-03-01"}]}""")
        assertEquals(listOf("2026-03-02", "2026-03-01"), days.map { it.date })
        val a = days[0].items[0]
        assertEquals(HwItem("a", "语文", "读", listOf("p1", "p2"), listOf("s1"), 7, "2026-03-02", "uploading",
            LayoutOptions(fontSize = 28)), a)
        val b = days[0].items[1]
        assertEquals(listOf("作业", "", "ready"), listOf(b.title, b.text, b.publishStatus))
        assertNull(b.layoutOptions)
        assertTrue(days[1].items.isEmpty())
        assertThrows(JSONException::class.java) { Json.parseDays("""{"list":[]}""") }
        assertThrows(JSONException::class.java) { Json.parseDays("""{"days":[{"date":"d","items":[{"title":"t"}]}]}""") }
    }

    @Test fun pdfPolicyDecidesKeysRejectionsNamesAndTheBound() {
        assertTrue(PdfPolicy.resolved("k", "k", ok = true, hasRecord = true, cancelled = false))
        assertTrue(PdfPolicy.resolved("k", "k", ok = true, hasRecord = false, cancelled = true))
        assertFalse(PdfPolicy.resolved("k", "k", ok = true, hasRecord = false, cancelled = false))
        assertFalse(PdfPolicy.resolved("k", "k", ok = false, hasRecord = true, cancelled = false))
        assertFalse(PdfPolicy.resolved("other", "k", ok = true, hasRecord = true, cancelled = false))
        assertEquals(listOf(400, 413, 415, 422), (100..599).filter(PdfPolicy::definiteRejection))
        assertTrue(PdfPolicy.validKey("a".repeat(16)))
        assertFalse(PdfPolicy.validKey("a".repeat(15)))
        assertFalse(PdfPolicy.validKey("a".repeat(101)))
        assertFalse(PdfPolicy.validKey("a".repeat(16) + " "))
        assertEquals("c_.pdf", PdfPolicy.safeName("a/b\\c\".pdf"))
        assertEquals("document.pdf", PdfPolicy.safeName("  "))
        assertEquals("/api/pdf/prints/a%20b%2Fc", PdfPolicy.recordPath("a b/c"))
        assertEquals(123L, PdfPolicy.submittedAt(0, "123"))
        assertEquals("时间未知", PdfPolicy.displayTime(PdfPolicy.submittedAt(null, "soon")))
        val exact = ByteArray(PdfPolicy.MAX_BYTES.toInt())
        assertEquals(PdfPolicy.MAX_BYTES, PdfPolicy.copyBounded(ByteArrayInputStream(exact), ByteArrayOutputStream()))
        assertThrows(IOException::class.java) {
            PdfPolicy.copyBounded(ByteArrayInputStream(exact + 0), ByteArrayOutputStream())
        }
    }

    @Test fun pdfRecordParseTreatsZeroAndNullAsAbsent() {
        val r = PdfRecord.parse(JSONObject("""{"id":"r1","filename":"x/作业.pdf","size":10,"pages":0,
            "createdAt":"5","updatedAt":0,"error":null,"jobId":"null"}"""))
        assertEquals(PdfRecord("r1", "作业.pdf", 10, null, "bw", "5", null, "unknown", null, null), r)
        assertEquals(5L, r.submittedAt)
        assertFalse(r.active)
        assertTrue(r.copy(status = "queued").active)
    }

    @Test fun a4PagesRefusesOverLimitsAndStalePlaceholders() {
        val image = Uri.fromFile(File(ctx.cacheDir, "none.jpg"))
        fun refused(message: String, render: () -> Unit) =
            assertEquals(message, assertThrows(IllegalArgumentException::class.java, render).message)
        refused("标题请控制在 200 字以内") { A4Pages.render(ctx, "题".repeat(201), "字", emptyList(), true, true) }
        refused("一次最多 20 张图片、30000 字，请分批发布") { A4Pages.render(ctx, "t", "字", List(21) { image }, true, true) }
        refused("一次最多 20 张图片、30000 字，请分批发布") { A4Pages.render(ctx, "t", "字".repeat(30001), emptyList(), true, true) }
        refused("图片位置已失效，请检查图片编号") { A4Pages.render(ctx, "t", "看图 [[图片2]]", emptyList(), false, true) }
        assertTrue(ctx.cacheDir.listFiles()!!.none { it.name.startsWith("a4-") })
    }

    @Test fun storeFallsBackToTheDefaultServer() {
        assertEquals(Store.DEFAULT_SERVER, Store.resolveServerUrl(null))
        assertEquals(Store.DEFAULT_SERVER, Store.resolveServerUrl("   "))
        assertEquals(Store.DEFAULT_SERVER, Store.serverUrl(ctx))
        Store.setServerUrl(ctx, "  https://home.lan:8443 ")
        assertEquals("https://home.lan:8443", Store.serverUrl(ctx))
    }
}
