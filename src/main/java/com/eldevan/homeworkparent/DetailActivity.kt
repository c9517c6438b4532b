/*
 * Shows one homework item picked by the "itemId" intent extra and pages through its images one at
 * a time. loadHomework fetches all days through PApi, finds the matching item, fills the text
 * card, resets images and index, and then calls loadImage for the first page. loadImage fetches
 * the bitmap at index and keeps it in displayed, so a tap can open PagePreview. clearImage
 * recycles the old bitmap before each load and on destroy. Paging buttons stay disabled while a
 * load runs.
 */
package com.eldevan.homeworkparent

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.eldevan.homeworkparent.databinding.ActivityDetailBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class DetailActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDetailBinding
    /**
     * Bitmap now shown and owned by this activity. It is recycled only through clearImage.
     */
    private var displayed: Bitmap? = null
    private var images: List<String> = emptyList()
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnRetry.setOnClickListener { loadHomework() }
        binding.btnPrevious.setOnClickListener { if (index > 0) { index--; loadImage() } }
        // Bounds come from lastIndex: with 3 images, Next stops at index 2.
        binding.btnNext.setOnClickListener { if (index < images.lastIndex) { index++; loadImage() } }
        binding.btnRetryImage.setOnClickListener { loadImage() }
        binding.image.setOnClickListener {
            displayed?.let { PagePreview.showBitmap(this, it) }
        }
        loadHomework()
    }

    private fun loadHomework() {
        binding.stateCard.visibility = View.VISIBLE
        binding.contentCard.visibility = View.GONE
        binding.imageCard.visibility = View.GONE
        binding.loading.visibility = View.VISIBLE
        binding.btnRetry.visibility = View.GONE
        binding.tvStatus.setText(R.string.detail_loading)
        lifecycleScope.launch {
            try {
                // Flattens every day's items and takes the first whose id matches the extra. No
                // match, or a missing extra, throws, so the failure text and Retry appear.
                val item = PApi.fetchDays(this@DetailActivity)
                    .flatMap { it.items }
                    .firstOrNull { it.id == intent.getStringExtra("itemId") }
                    ?: throw IllegalStateException(getString(R.string.detail_missing))
                binding.tvDate.text = item.date
                binding.tvTitle.text = item.title.ifBlank { getString(R.string.detail_heading) }
                // Blank text falls back to detail_empty when there are no images and to
                // detail_no_text otherwise. That placeholder is drawn in the secondary colour and
                // cannot be selected.
                binding.tvText.text = item.text.ifBlank {
                    getString(if (item.images.isEmpty()) R.string.detail_empty else R.string.detail_no_text)
                }
                binding.tvText.setTextColor(ContextCompat.getColor(this@DetailActivity,
                    if (item.text.isBlank()) R.color.text_secondary else R.color.text_primary
                ))
                binding.tvText.setTextIsSelectable(item.text.isNotBlank())
                binding.stateCard.visibility = View.GONE
                binding.contentCard.visibility = View.VISIBLE

                images = item.images
                index = 0
                binding.imageCard.visibility = if (images.isEmpty()) View.GONE else View.VISIBLE
                // Page controls show only for two or more images.
                binding.pageControls.visibility = if (images.size > 1) View.VISIBLE else View.GONE
                if (images.isNotEmpty()) loadImage()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                binding.loading.visibility = View.GONE
                binding.tvStatus.text = getString(R.string.detail_load_failed, e.message ?: "")
                binding.btnRetry.visibility = View.VISIBLE
            }
        }
    }

    private fun loadImage() {
        val imageId = images.getOrNull(index) ?: return
        binding.btnPrevious.isEnabled = false
        binding.btnNext.isEnabled = false
        binding.btnRetryImage.visibility = View.GONE
        binding.imageLoading.visibility = View.VISIBLE
        // Page label is 1-based: index 0 of 3 images reads as page 1 of 3.
        binding.tvPage.text = getString(R.string.detail_page_count, index + 1, images.size)
        binding.tvImageStatus.setText(R.string.detail_image_loading)
        binding.image.contentDescription = binding.tvPage.text
        // Clearing before the fetch frees the previous bitmap and makes an image tap do nothing
        // until the new one arrives.
        clearImage()
        lifecycleScope.launch {
            try {
                val bitmap = PApi.fetchImage(this@DetailActivity, imageId)
                // If the activity is closing, the fetched bitmap is freed at once and never stored
                // in displayed.
                if (isFinishing || isDestroyed) { bitmap.recycle() } else {
                    displayed = bitmap
                    binding.image.setImageBitmap(bitmap)
                    binding.tvImageStatus.setText(R.string.detail_zoom_hint)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                binding.tvImageStatus.text = getString(R.string.detail_image_failed, e.message ?: "")
                binding.btnRetryImage.visibility = View.VISIBLE
            } finally {
                if (!isFinishing && !isDestroyed) {
                    binding.imageLoading.visibility = View.GONE
                    // Buttons are re-enabled from the current index: index 0 of 2 images enables
                    // only Next.
                    binding.btnPrevious.isEnabled = index > 0
                    binding.btnNext.isEnabled = index < images.lastIndex
                }
            }
        }
    }

    private fun clearImage() {
        // The drawable is detached first so the ImageView never draws a recycled bitmap.
        binding.image.setImageDrawable(null)
        displayed?.recycle(); displayed = null
    }

    override fun onDestroy() { super.onDestroy(); clearImage() }
}
