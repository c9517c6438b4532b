/*
 * Lets a parent build a homework item from a date, a title, text and up to 20 picked images. The
 * item is laid out as A4 page images, previewed, and then uploaded as a new item or as an edit of
 * an existing one. When the activity is launched with an "itemId" extra, it first loads that item
 * from PApi and restores its text, images and layout choices. The submit button drives the flow:
 * previewPages snapshots the form, renders pages off the main thread with A4Pages, and shows them
 * in PagePreview, whose confirm hands them to submit. Text placeholders of the form [[图片N]] refer
 * to images by 1-based position in the list, so every add, remove and reload keeps the two in
 * step.
 */
package com.eldevan.homeworkparent

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.eldevan.homeworkparent.databinding.ActivityAddBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 爸爸端主流程：选日期/图片/输入 → A4 排版 → 预览 → 上传（并提交打印）。
 */
class AddActivity : AppCompatActivity() {

    private lateinit var b: ActivityAddBinding
    /**
     * Null means a new item. A non-null id comes from the launching intent and switches the page
     * title, the button labels and submit into update mode.
     */
    private var editingItemId: String? = null
    /**
     * Order matters here. An image's 1-based position in this list is the N used by [[图片N]]
     * placeholders and by the thumbnail tags.
     */
    private val images = mutableListOf<Uri>()          // 已选图片
    /**
     * Starts as today's date. The same yyyy-MM-dd form is parsed back in pickDate and sent to PApi
     * unchanged.
     */
    private var date = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAddBinding.inflate(layoutInflater); setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }
        b.btnDate.text = date
        b.btnDate.setOnClickListener { pickDate() }
        b.btnPick.setOnClickListener { pickImages() }
        b.btnSubmit.setOnClickListener { previewPages() }
        editingItemId = intent.getStringExtra("itemId")
        if (editingItemId != null) {
            b.tvPageTitle.text = "编辑作业"
            loadForEdit(editingItemId!!)
        }
    }

    private fun loadForEdit(itemId: String) {
        // The button stays disabled until loading ends, so a half-restored form cannot be
        // previewed.
        b.btnSubmit.isEnabled = false
        b.btnSubmit.text = "正在加载作业…"
        lifecycleScope.launch {
            try {
                // The item is searched for only among the days that fetchDays returns. If it is
                // absent, the thrown error reaches the catch below, which shows the message and
                // closes the activity.
                val item = PApi.fetchDays(this@AddActivity)
                    .flatMap { it.items }
                    .find { it.id == itemId }
                    ?: throw IllegalStateException("作业已删除或不在最近记录中")
                date = item.date
                b.btnDate.text = date
                b.etTitle.setText(item.title)
                b.etText.setText(item.text)
                // Moves the cursor to the end, so placeholders inserted by tapping thumbnails land
                // after the existing text.
                b.etText.setSelection(b.etText.text.length)
                // Items saved without layout options fall back to the LayoutOptions defaults.
                restoreLayoutOptions(item.layoutOptions ?: LayoutOptions())
                images.clear()
                // Source images are downloaded one by one in order, so image index i gets number i
                // + 1. If the saved text lacks that marker, one is appended on its own line so the
                // picture still has a place in the layout.
                item.sourceImages.forEachIndexed { index, name ->
                    images.add(PApi.fetchSourceImage(this@AddActivity, name))
                    val marker = "[[图片${index + 1}]]"
                    if (!item.text.contains(marker)) {
                        b.etText.append("\n$marker\n")
                    }
                }
                renderPreview()
                b.btnSubmit.text = "预览修改并打印"
                b.btnSubmit.isEnabled = true
                Toast.makeText(this@AddActivity, "已进入编辑模式；确认预览后才会保存修改", Toast.LENGTH_LONG).show()
            } catch (error: Exception) {
                Toast.makeText(this@AddActivity, "加载作业失败：${error.message}", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    private fun restoreLayoutOptions(options: LayoutOptions) {
        // Sizes 28, 34 and 40 select small, medium and large. Any other value, including the 48
        // written by currentLayoutOptions, selects extra large.
        b.rgFontSize.check(when (options.fontSize) {
            28 -> R.id.rbFontSmall
            34 -> R.id.rbFontMedium
            40 -> R.id.rbFontLarge
            else -> R.id.rbFontXLarge
        })
        b.rgOrientation.check(if (options.orientation == "landscape") R.id.rbLandscape else R.id.rbPortrait)
        b.cbPinyin.isChecked = options.pinyin
        b.cbSeparate.isChecked = options.imageMode == "separate"
        b.rgColor.check(if (options.color == "color") R.id.rbColor else R.id.rbBw)
    }

    /**
     * Reads the same controls that restoreLayoutOptions sets, using the inverse mapping, so
     * options saved from here restore to the same selection on the next edit.
     */
    private fun currentLayoutOptions(): LayoutOptions {
        val fontSize = when {
            b.rbFontSmall.isChecked -> 28
            b.rbFontMedium.isChecked -> 34
            b.rbFontLarge.isChecked -> 40
            else -> 48
        }
        val orientation = if (b.rbLandscape.isChecked) "landscape" else "portrait"
        return LayoutOptions(
            fontSize = fontSize,
            orientation = orientation,
            pinyin = b.cbPinyin.isChecked,
            imageMode = if (b.cbSeparate.isChecked) "separate" else "mixed",
            color = if (b.rbColor.isChecked) "color" else "bw",
        )
    }

    private fun pickDate() {
        val c = Calendar.getInstance()
        // If the stored date fails to parse, the dialog simply opens on today's date.
        runCatching {
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date)?.let { c.time = it }
        }
        DatePickerDialog(this, { _, y, m, d ->
            date = String.format("%04d-%02d-%02d", y, m + 1, d)
            b.btnDate.text = date
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun pickImages() {
        val picker = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        runCatching {
            // If the chooser cannot be started, the failure is shown as a toast instead of
            // propagating.
            startActivityForResult(Intent.createChooser(picker, "选择作业图片"), REQ_PICK)
        }.onFailure {
            Toast.makeText(this, "无法打开相册：${it.message}", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Matched in onActivityResult so that results of other requests are ignored.
         */
        private const val REQ_PICK = 1001
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_PICK) return
        if (resultCode != RESULT_OK || data == null) return

        val uris = mutableListOf<Uri>()
        // Multi-selection arrives in clipData. A single pick may arrive only in data.data.
        val clip = data.clipData
        if (clip != null) {
            for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
        } else {
            data.data?.let { uris.add(it) }
        }
        // The limit is checked over distinct Uris, old and new together, before anything is added.
        // For example, 18 held plus 5 new distinct images gives 23, so only the first 2 new ones
        // are added and the toast appears. Uris already in the list are skipped.
        val tooMany = (images + uris).distinct().size > 20
        uris.forEach { if (it !in images && images.size < 20) images.add(it) }
        if (tooMany) Toast.makeText(this, "一次最多选择 20 张图片", Toast.LENGTH_SHORT).show()
        renderPreview()
    }

    /**
     * Rebuilds the whole thumbnail strip from images, so callers run it after any change to the
     * list.
     */
    private fun renderPreview() {
        // 先回收旧缩略图的 bitmap，再清空预览。
        for (i in 0 until b.imgPreview.childCount) {
            ((b.imgPreview.getChildAt(i) as? ImageView)?.drawable as? BitmapDrawable)
                ?.bitmap?.recycle()
        }
        b.imgPreview.removeAllViews()
        if (images.isEmpty()) {
            b.tvImgCount.visibility = View.GONE
            return
        }
        b.tvImgCount.visibility = View.VISIBLE
        b.tvImgCount.text = "已选 ${images.size} 张（点图插入位置，长按删除）"
        // Converts 88 density-independent pixels to pixels, for example 242 at density 2.75.
        val size = (88 * resources.displayMetrics.density).toInt()
        for (uri in images) {
            val iv = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply { setMargins(0, 0, 16, 0) }
                // Records this thumbnail's 1-based number at build time. The long-press handler
                // reads it as the placeholder number being removed.
                tag = images.indexOf(uri) + 1
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageBitmap(loadThumb(uri))
                background = getDrawable(R.drawable.thumb_bg)
                clipToOutline = false
                // 点：在光标位置插入 [[图片N]]
                setOnClickListener {
                    // The number is looked up from the list at tap time. The cursor position is
                    // clamped to 0 because selectionStart is -1 when the field has no selection.
                    val n = images.indexOf(uri) + 1
                    val pos = b.etText.selectionStart.coerceAtLeast(0)
                    val ins = "\n[[图片$n]]\n"
                    b.etText.text.insert(pos, ins)
                }
                // 长按：删除
                setOnLongClickListener {
                    images.remove(uri)
                    // 重编号已插入的占位符
                    val re = Regex("""\[\[图片(\d+)]]""")
                    b.etText.setText(re.replace(b.etText.text.toString()) { m ->
                        val old = m.groupValues[1].toIntOrNull() ?: 0
                        val removedN = (tag as? Int) ?: 0
                        when {
                            old == removedN -> ""
                            old > removedN -> "[[图片${old - 1}]]"
                            else -> m.value
                        }
                    })
                    // Rebuilding re-tags the remaining thumbnails so their tags match the
                    // renumbered placeholders.
                    renderPreview()
                    true
                }
            }
            b.imgPreview.addView(iv)
        }
    }

    /**
     * Returns null when the Uri cannot be opened or decoded, which leaves that thumbnail blank.
     */
    private fun loadThumb(uri: Uri): Bitmap? = runCatching {
        // 先判尺寸避免一次性解码大图，降低内存占用。
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass only fills outWidth and outHeight. The second pass opens a fresh stream
        // because the first one has been consumed.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var sample = 1
        // The sample size doubles until both sides fit within 240 pixels. For example, 4000 by
        // 3000 needs 32, since 4000/16 is 250 but 4000/32 is 125.
        while (opts.outWidth / sample > 240 || opts.outHeight / sample > 240) sample *= 2
        contentResolver.openInputStream(uri)?.use { s ->
            BitmapFactory.decodeStream(s, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }.getOrNull()

    private fun previewPages() {
        // An empty title defaults to 作业. The text is trimmed, so input that is only whitespace
        // counts as empty.
        val title = b.etTitle.text.toString().trim().ifEmpty { "作业" }
        val text = b.etText.text.toString().trim()
        if (text.isEmpty() && images.isEmpty()) {
            Toast.makeText(this, "写点内容或选一张图片吧", Toast.LENGTH_SHORT).show(); return
        }
        // Every form value is copied before the coroutine starts, so edits made while rendering do
        // not change what is previewed or submitted.
        val imgList = images.toList()
        val separate = b.cbSeparate.isChecked
        val color = if (b.rbColor.isChecked) "color" else "bw"
        val fontSize = when {
            b.rbFontSmall.isChecked -> A4Pages.FontSize.SMALL
            b.rbFontMedium.isChecked -> A4Pages.FontSize.MEDIUM
            // Extra large is tested explicitly, so the else branch stands for large.
            b.rbFontXLarge.isChecked -> A4Pages.FontSize.XLARGE
            else -> A4Pages.FontSize.LARGE
        }
        val orientation = if (b.rbLandscape.isChecked) {
            A4Pages.Orientation.LANDSCAPE
        } else {
            A4Pages.Orientation.PORTRAIT
        }
        val withPinyin = b.cbPinyin.isChecked
        val selectedDate = date
        val layoutOptions = currentLayoutOptions()

        // Disabling the button blocks a second render while one is running. The failure path and
        // the unconfirmed-dismiss path both re-enable it.
        b.btnSubmit.isEnabled = false
        b.btnSubmit.text = "正在生成 A4 预览…"
        lifecycleScope.launch {
            try {
                // Rendering runs on the Default dispatcher. The preview is then shown from the
                // lifecycleScope coroutine on the main thread.
                val pages = withContext(Dispatchers.Default) {
                    A4Pages.render(this@AddActivity, "$selectedDate  $title",
                        text, imgList, separate, color == "bw", fontSize, orientation, withPinyin)
                }
                // Dismiss fires whether or not confirm ran, so this flag keeps dismiss from
                // deleting pages that submit still needs.
                var confirmed = false
                // On confirm, placeholders are stripped from the text sent to PApi, while the
                // rendered pages keep the image placement. Layout options are the ones read above,
                // which rendered the pages.
                PagePreview.show(this@AddActivity, pages, onConfirm = {
                    confirmed = true
                    val cleanText = text.replace(Regex("""\[\[图片\d+]]"""), "")
                    submit(pages, imgList, title, cleanText, selectedDate, true, color, layoutOptions)
                }, onDismiss = {
                    // 确认后 submit 仍要用 pages，这里只在未确认时删除。
                    if (!confirmed) {
                        A4Pages.delete(pages)
                        b.btnSubmit.isEnabled = true
                        b.btnSubmit.text = if (editingItemId == null) "预览 A4 排版并发送" else "预览修改并打印"
                    }
                })
            } catch (e: Exception) {
                b.btnSubmit.isEnabled = true
                b.btnSubmit.text = if (editingItemId == null) "预览 A4 排版并发送" else "预览修改并打印"
                Toast.makeText(this@AddActivity, "排版失败：${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Uploads the rendered pages together with the original images passed as preserveImages. New
     * items first get a draft and then go through addItem, while edits go straight to updateItem
     * with no draft. The progress callback changes the button label through runOnUiThread, and
     * only when more than one upload is counted.
     */
    private fun submit(
        pages: List<Uri>,
        preserveImages: List<Uri>,
        title: String,
        renderText: String,
        selectedDate: String,
        wantPrint: Boolean,
        color: String,
        layoutOptions: LayoutOptions,
    ) {
        b.btnSubmit.isEnabled = false
        b.btnSubmit.text = "发送中…"
        lifecycleScope.launch {
            try {
                // 编辑模式不建草稿。
                val draftId = if (editingItemId != null) {
                    null
                } else {
                    PApi.createDraft(this@AddActivity, selectedDate, title, renderText)
                }
                val jobId = if (editingItemId == null) {
                    PApi.addItem(this@AddActivity, selectedDate, title, renderText,
                        pages, preserveImages, wantPrint, color, true, draftId, layoutOptions) { done, total ->
                        runOnUiThread { if (total > 1) b.btnSubmit.text = "上传图片 $done/$total…" }
                    }
                } else {
                    PApi.updateItem(this@AddActivity, editingItemId!!, selectedDate,
                        title, renderText, pages, preserveImages, wantPrint, color, layoutOptions) { done, total ->
                        runOnUiThread { if (total > 1) b.btnSubmit.text = "上传新页面 $done/$total…" }
                    }
                }
                // Both outcomes close the activity. They differ only in the toasts, and a non-null
                // job id means a print job was submitted.
                if (jobId == null) {
                    Toast.makeText(this@AddActivity,
                        if (editingItemId == null) "已发送，孩子可以查看了" else "修改已保存",
                        Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    Toast.makeText(this@AddActivity, "作业已发送 ✓ 正在等待家里打印机…", Toast.LENGTH_SHORT).show()
                    Toast.makeText(this@AddActivity,
                        "已保存并提交打印任务，请在首页查看状态",
                        Toast.LENGTH_LONG).show()
                    finish()
                }
            } catch (e: Exception) {
                // Restores the button label for the current mode so the user can preview and send
                // again. The finally block still deletes the pages, so a retry renders them anew.
                runOnUiThread {
                    b.btnSubmit.isEnabled = true
                    b.btnSubmit.text = if (editingItemId == null) "预览 A4 排版并发送" else "预览修改并打印"
                    Toast.makeText(this@AddActivity, "发送失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // 无论成功与否都删除临时的 A4 页面。
                A4Pages.delete(pages)
            }
        }
    }

    // 轮询打印任务状态：最多 30 次，每次间隔 3 秒
    private suspend fun waitForPrint(jobId: String) {
        repeat(30) {
            delay(3000)
            val info = runCatching { PApi.fetchPrintJob(this, jobId) }.getOrNull() ?: return@repeat
            when (info.status) {
                "done" -> {
                    Toast.makeText(this, "作业已发送，打印完成 ✓", Toast.LENGTH_LONG).show()
                    finish()
                    return
                }
                "failed" -> {
                    Toast.makeText(this, "作业已发送，但打印失败：${info.error ?: "原因未知"}", Toast.LENGTH_LONG).show()
                    finish()
                    return
                }
            }
            b.btnSubmit.text = "家里打印中…（${it + 1}）"
        }
        Toast.makeText(this, "作业已发送。打印任务已排队，会自动完成", Toast.LENGTH_LONG).show()
        finish()
    }
}
