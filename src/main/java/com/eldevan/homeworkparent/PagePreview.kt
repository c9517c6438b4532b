/*
 * Shows a list of page image files in a full-screen dialog, one page at a time, with buttons to
 * step between pages, confirm or go back. The dialog keeps the current page index and the single
 * decoded bitmap, and both are shared by the page-drawing helper, the buttons and the dismiss
 * listener. Tapping the page opens a second full-screen dialog where the same bitmap can be
 * zoomed.
 */
package com.eldevan.homeworkparent

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.Base64
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream

object PagePreview {
    /**
     * Re-encodes the bitmap as a quality-95 JPEG and embeds it as a Base64 data URI, so a WebView
     * can show it with pinch zoom.
     */
    fun showBitmap(ctx: Context, bitmap: Bitmap) {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
        val encoded = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        val dialog = Dialog(ctx)
        val web = WebView(ctx)
        web.settings.setBuiltInZoomControls(true)
        web.settings.setDisplayZoomControls(false)
        web.settings.useWideViewPort = true
        web.settings.loadWithOverviewMode = true
        // The page needs nothing but the inline data URI, so file and content access stay off.
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        web.loadDataWithBaseURL(
            null,
            "<meta name='viewport' content='width=device-width,initial-scale=1'>" +
                "<img style='width:100%' src='data:image/jpeg;base64,$encoded'>",
            "text/html",
            "UTF-8",
            null
        )
        dialog.setContentView(web)
        // Destroying the WebView on dismiss frees its resources once the zoom view closes.
        dialog.setOnDismissListener { web.destroy() }
        dialog.show()
        // The layout is set after show() so the dialog fills the screen instead of wrapping its
        // content.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun show(ctx: Context, pages: List<Uri>, onConfirm: () -> Unit, onDismiss: () -> Unit) {
        val dialog = Dialog(ctx)
        val density = ctx.resources.displayMetrics.density
        val blue = ContextCompat.getColor(ctx, R.color.primary)
        // index and currentBitmap are changed by display(), the page buttons and the dismiss
        // listener, so only one decoded page is kept at a time.
        var index = 0
        var currentBitmap: Bitmap? = null
        // Converts dp to pixels and truncates, so at density 2.75, dp(12) gives 33.
        fun dp(value: Int) = (value * density).toInt()
        fun rounded(radius: Int, fill: Int) = GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(radius).toFloat()
        }
        fun action(text: String, primary: Boolean, onClick: () -> Unit) = TextView(ctx).apply {
            this.text = text
            textSize = 16f
            gravity = Gravity.CENTER
            setTextColor(if (primary) Color.WHITE else blue)
            background = rounded(12, if (primary) blue else Color.WHITE)
            setPadding(dp(12), dp(15), dp(12), dp(15))
            setOnClickListener { onClick() }
        }

        val image = ImageView(ctx).apply { adjustViewBounds = true }
        val label = TextView(ctx).apply {
            textSize = 14f
            setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
        }
        fun display() {
            // Frees the previous page's pixels before decoding the next one, so memory holds one
            // page at a time.
            currentBitmap?.recycle()
            // Decodes from the Uri's path, so each entry has to point to a readable file.
            currentBitmap = BitmapFactory.decodeFile(pages[index].path)
            image.setImageBitmap(currentBitmap)
            // The shown number is 1-based, so index 0 of 3 pages reads 1 / 3.
            label.text = "A4 第 ${index + 1} / ${pages.size} 页 · 点页面可缩放\n打印机可能增加页边距"
        }

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.bg))
            addView(TextView(ctx).apply {
                text = "A4 排版预览"
                textSize = 22f
                setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
                setTypeface(null, Typeface.BOLD)
                setPadding(0, 0, 0, dp(12))
            })
            addView(label)
            val viewport = ScrollView(ctx)
            viewport.addView(image)
            // Tapping does nothing if no bitmap is loaded.
            image.setOnClickListener { currentBitmap?.let { showBitmap(ctx, it) } }
            // Height 0 with weight 1 gives the scroll area all the vertical space the title, label
            // and buttons leave.
            addView(viewport, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(LinearLayout(ctx).apply {
                addView(action("上一页", false) {
                    // On the first page the press does nothing, so index never goes below 0.
                    if (index > 0) {
                        index -= 1
                        display()
                    }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(action("下一页", false) {
                    // On the last page the press does nothing, so index stays within pages.
                    if (index < pages.lastIndex) {
                        index += 1
                        display()
                    }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
            addView(action("确认排版并打印", true) {
                // onConfirm runs before the dialog closes, so the caller acts while the dialog is
                // still showing.
                onConfirm()
                dialog.dismiss()
            })
            addView(action("返回修改", false) { dialog.dismiss() })
        }

        dialog.setContentView(root)
        // Clears the view before recycling so it never draws a recycled bitmap. Both buttons close
        // through here, so onDismiss() also runs after onConfirm().
        dialog.setOnDismissListener {
            image.setImageDrawable(null)
            currentBitmap?.recycle()
            onDismiss()
        }
        // Loads the first page before show() so the dialog opens with it already drawn.
        display()
        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
