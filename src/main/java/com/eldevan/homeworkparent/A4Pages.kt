/*
 * Renders a title, body text and images into fixed-size A4-proportioned JPEG pages inside a fresh
 * cache subdirectory, and returns their file URIs. The nested helpers in render share the current
 * bitmap, its canvas and a vertical cursor y. text, learningText and image draw at y and call
 * newPage when content would pass the bottom margin, and newPage first flushes the previous page
 * through save. With pinyin on, each character is drawn in its own cell with its tone-marked
 * reading above it. Any exception recycles the open page and deletes the whole directory, and
 * delete later removes the directories behind the returned URIs.
 */
package com.eldevan.homeworkparent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

/**
 * 把标题、正文和图片逐页渲染为 A4 比例的 JPG 页面，保存在缓存目录中。
 */
object A4Pages {
    /**
     * Applied on all four sides, so the usable portrait width is 1240 - 160 = 1080 px.
     */
    private const val MARGIN = 80
    const val PORTRAIT_WIDTH = 1240
    const val PORTRAIT_HEIGHT = 1754
    /**
     * Matches tokens such as [[图片3]], where the digits are a 1-based index into images.
     */
    private val token = Regex("""\[\[图片(\d+)]]""")

    enum class FontSize(val px: Float) { SMALL(28f), MEDIUM(34f), LARGE(40f), XLARGE(48f) }
    enum class Orientation { PORTRAIT, LANDSCAPE }

    fun render(ctx: Context, title: String, text: String, images: List<Uri>, separate: Boolean, monochrome: Boolean, fontSize: FontSize = FontSize.XLARGE, orientation: Orientation = Orientation.PORTRAIT, pinyin: Boolean = true): List<Uri> {
        // Landscape swaps the two sides, giving 1754 x 1240.
        val width = if (orientation == Orientation.PORTRAIT) PORTRAIT_WIDTH else PORTRAIT_HEIGHT
        val height = if (orientation == Orientation.PORTRAIT) PORTRAIT_HEIGHT else PORTRAIT_WIDTH
        val bottom = height - MARGIN
        require(title.length <= 200) { "标题请控制在 200 字以内" }
        require(images.size <= 20 && text.length <= 30000) { "一次最多 20 张图片、30000 字，请分批发布" }
        // A random subdirectory keeps each call's pages apart, so delete can remove the whole
        // folder at once.
        val outDir = File(ctx.cacheDir, "a4-${UUID.randomUUID()}").apply { mkdirs() }
        val pages = mutableListOf<Uri>()
        // page stays null until the first newPage, and every drawing helper checks canvas for null
        // before drawing.
        var page: Bitmap? = null
        var canvas: Canvas? = null
        var y = MARGIN
        val base = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 28f }
        // Body text with every image token removed, used for the blank checks and for separate
        // mode.
        val body = token.replace(text, "")
        val px = fontSize.px

        val pinyinFormat = HanyuPinyinOutputFormat().apply { caseType = HanyuPinyinCaseType.LOWERCASE; toneType = HanyuPinyinToneType.WITH_TONE_MARK; vCharType = HanyuPinyinVCharType.WITH_U_UNICODE }
        // Writes the open page, if any, as page-N.jpg with N = saved count + 1, then clears page
        // and canvas so the next draw opens a new page.
        fun save() { page?.let { bmp ->
            val target = File(outDir, "page-${pages.size + 1}.jpg")
            val output = if (monochrome) Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { gray ->
                val matrix = ColorMatrix().apply { setSaturation(0f) }
                Canvas(gray).drawBitmap(bmp, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) })
            } else bmp
            try {
                // check throws when compress reports failure, so a URI is added only after a
                // successful write.
                FileOutputStream(target).use { check(output.compress(Bitmap.CompressFormat.JPEG, 95, it)) }
                pages += Uri.fromFile(target)
            } finally { if (output !== bmp) output.recycle(); bmp.recycle() }
        }; page = null; canvas = null }
        fun newPage() {
            // The limit counts pages already saved, so opening the 31st page throws.
            save(); require(pages.size < 30) { "排版超过 30 页，请分批发布" }
            page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); canvas = Canvas(page!!).apply { drawColor(Color.WHITE) }; y = MARGIN
        }
        // Changes textSize on the shared base paint, then wraps the text to the width between the
        // margins.
        fun layout(s: String, size: Float): StaticLayout { base.textSize = size; return StaticLayout.Builder.obtain(s, 0, s.length, base, width - 2 * MARGIN).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(6f, 1f).build() }
        fun text(size: Float, s: String) {
            if (s.isEmpty()) return
            val l = layout(s, size)
            for (i in 0 until l.lineCount) {
                val top = l.getLineTop(i); val h = l.getLineBottom(i) - top
                // Pagination works line by line: in portrait, bottom is 1674, so y = 1640 with h =
                // 60 starts a new page.
                if (canvas == null || y + h > bottom) newPage()
                // The clip and translate place line i's top at y and draw only that strip of the
                // full layout.
                canvas!!.save(); canvas!!.clipRect(MARGIN, y, width - MARGIN, y + h); canvas!!.translate(MARGIN.toFloat(), (y - top).toFloat()); l.draw(canvas!!); canvas!!.restore(); y += h
            }; y += 12
        }
        fun ensurePinyinRow(rowHeight: Float) { if (canvas == null || y + rowHeight > bottom) newPage() }
        // Only code points 0x3400..0x9fff get a reading; the first array entry is used, and a
        // lookup failure or no result gives null.
        fun pinyinChar(s: Char): String? = if (s.code in 0x3400..0x9fff) runCatching { PinyinHelper.toHanyuPinyinStringArray(s, pinyinFormat)?.firstOrNull() }.getOrNull() else null
        fun learningText(size: Float, s: String) {
            if (s.isEmpty()) return
            if (!pinyin) { text(size, s); return }
            val zh = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = size }
            val py = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = (size * .46f).coerceAtLeast(14f) }
            // At size 48: the pinyin size is 22.08, the gap 10.56, and rowH = 22.08 + 10.56 + 64.8
            // = 97.44.
            val gap = size * .22f; val rowH = py.textSize + gap + size * 1.35f
            var x = MARGIN.toFloat(); ensurePinyinRow(rowH)
            for (c in s) {
                // A newline moves down rowH.toInt() + 8, which is 105 px at size 48.
                if (c == '\n') { y += rowH.toInt() + 8; ensurePinyinRow(rowH); x = MARGIN.toFloat(); continue }
                // The 0.55 * size floor gives narrow glyphs a usable cell, and 0.18 * size pads
                // each cell.
                val p = pinyinChar(c); val zw = zh.measureText(c.toString()).coerceAtLeast(size * .55f)
                val pw = p?.let { py.measureText(it) } ?: 0f; val cellW = maxOf(zw, pw) + size * .18f
                // Wraps to a new row when the cell would cross the right margin.
                if (x + cellW > width - MARGIN) { y += rowH.toInt() + 8; ensurePinyinRow(rowH); x = MARGIN.toFloat() }
                val centerX = x + cellW / 2
                // The pinyin baseline sits one pinyin size below y, and the character's baseline
                // sits gap + size further down.
                p?.let { canvas!!.drawText(it, centerX - pw / 2, y + py.textSize, py) }
                canvas!!.drawText(c.toString(), centerX - zw / 2, y + py.textSize + gap + size, zh)
                x += cellW
            }
            y += rowH.toInt() + 12
        }
        fun image(context: Context, uri: Uri, fullPage: Boolean) {
            val bytes = PApi.compressImage(context, uri)
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("图片无法解码")
            try {
                // Full-page images may be 1754 - 160 = 1594 px tall in portrait, and inline images
                // are capped at 620 px.
                val maxH = if (fullPage) bottom - MARGIN else 620
                // The smaller ratio fits both limits; an inline 2160x3840 image gives min(0.5,
                // 0.161), so it is drawn at about 348 x 620.
                val s = minOf((width - 2 * MARGIN).toFloat() / bmp.width, maxH.toFloat() / bmp.height)
                val w = bmp.width * s; val h = bmp.height * s
                // A full-page image always opens its own page.
                if (fullPage || canvas == null || y + h > bottom) newPage()
                val left = (width - w) / 2
                canvas!!.drawBitmap(bmp, null, RectF(left, y.toFloat(), left + w, y + h), Paint(Paint.FILTER_BITMAP_FLAG))
                y += h.toInt() + 20
            } finally { bmp.recycle() }
        }
        try {
            // In separate mode the title and the body are drawn only when the body has text.
            if (!separate || body.isNotBlank()) text(px, "$title\n")
            // In separate mode the whole body is one block, and then each image goes on its own
            // page. The title never gets pinyin.
            if (separate) {
                if (body.isNotBlank()) learningText(px, body)
                images.forEach { image(ctx, it, true) }
            } else {
                val used = mutableSetOf<Int>(); var last = 0
                for (m in token.findAll(text)) {
                    learningText(px, text.substring(last, m.range.first))
                    // Converts to a 0-based index; digits that overflow Int become -1 and fail the
                    // check below.
                    val idx = m.groupValues[1].toIntOrNull()?.minus(1) ?: -1
                    require(idx in images.indices) { "图片位置已失效，请检查图片编号" }
                    // A repeated token draws the same image again.
                    image(ctx, images[idx], false); used += idx; last = m.range.last + 1
                }
                learningText(px, text.substring(last))
                // Images that no token referenced are appended at the end, in list order.
                images.forEachIndexed { i, u -> if (i !in used) image(ctx, u, false) }
            }
            // The final save flushes the last page; no pages remain when separate mode has a blank
            // body and no images.
            save(); require(pages.isNotEmpty()) { "没有可排版的内容" }; return pages
        } catch (e: Exception) { page?.recycle(); outDir.deleteRecursively(); throw e }
    }
    /**
     * Removes each page's parent directory once, after the duplicates are dropped.
     */
    fun delete(pages: List<Uri>) { pages.mapNotNull { it.path }.map { File(it).parentFile }.distinct().forEach { it?.deleteRecursively() } }
}
