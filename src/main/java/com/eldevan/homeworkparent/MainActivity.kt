/*
 * Shows the parent's homework entries grouped by day in a pull-to-refresh list, and reports the
 * home print queue's state in a banner. Each onResume reloads the days from PApi and starts a
 * print watcher. load replaces the cached days and hands them to the inner adapter, which flattens
 * them into interleaved date headers and item rows. Row buttons call back into the activity to
 * edit, delete after confirmation, or reprint; those actions then call PApi and reload the list or
 * restart the watcher. All network work runs in lifecycleScope, so it is cancelled when the
 * activity is destroyed.
 */
package com.eldevan.homeworkparent

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.eldevan.homeworkparent.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 家长端：按天分组的作业列表。 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val adapter = DayListAdapter()
    /**
     * Holds the last successfully fetched days; load overwrites it only on success, so a failed
     * fetch keeps the previous list on screen.
     */
    private var days: List<HwDay> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        // Swipe-to-refresh reruns the same load that onResume uses.
        binding.refresh.setOnRefreshListener { load() }

        binding.btnSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.btnPdf.setOnClickListener { startActivity(Intent(this, PdfActivity::class.java)) }
        binding.btnAdd.setOnClickListener { startActivity(Intent(this, AddActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here means that returning from the settings, PDF, add or detail screens shows
        // fresh data without any result callback.
        load()
        watchPrint()
    }

    /** 轻量轮询打印队列任务，显示一行状态到提示条。 */
    private var printWatcher: Job? = null
    private fun watchPrint() {
        // If a watcher is still polling, it is reused, so repeated resumes or reprints never start
        // a second loop.
        if (printWatcher?.isActive == true) return
        printWatcher = lifecycleScope.launch {
            while (true) {
                // A failed fetch becomes null, which falls through to the else branch and hides
                // the banner; the loop then ends because busy is also null.
                val ov = runCatching { PApi.fetchPrintOverview(this@MainActivity) }.getOrNull()
                val busy = ov?.jobs?.firstOrNull { it.status == "pending" || it.status == "printing" }
                val failed = ov?.jobs?.firstOrNull { it.status == "failed" }
                when {
                    busy != null -> {
                        binding.tvPrint.visibility = View.VISIBLE
                        binding.tvPrint.text = "🖨 家里打印机正在打印 ${busy.count} 张…"
                    }
                    failed != null -> {
                        binding.tvPrint.visibility = View.VISIBLE
                        binding.tvPrint.text = "⚠️ 上次打印失败：${failed.error ?: "原因未知"}"
                    }
                    // The offline notice needs a real overview, so a fetch error never claims the
                    // printer is offline.
                    ov != null && !ov.agentOnline -> {
                        binding.tvPrint.visibility = View.VISIBLE
                        binding.tvPrint.text = "📴 家里打印机（NAS）不在线，任务会先排队"
                    }
                    else -> binding.tvPrint.visibility = View.GONE
                }
                if (busy == null) break   // 没有进行中的任务，查一次就结束
                delay(5_000)              // 还在打印就每 5 秒再查一次
            }
        }
    }

    private fun load() {
        // The spinner is turned on before the coroutine starts, and the finally block below clears
        // it on both the success and failure paths.
        binding.refresh.isRefreshing = true
        lifecycleScope.launch {
            try {
                days = PApi.fetchDays(this@MainActivity)
                adapter.submit(days)
                // The empty view is only updated on success; after an error it keeps its previous
                // visibility.
                binding.empty.visibility = if (days.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, "加载失败：${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                binding.refresh.isRefreshing = false
            }
        }
    }

    /** 重新打印：把这条作业重新排队打印。 */
    private fun doReprint(item: HwItem) {
        // This toast appears before the request is sent; if the request throws, a second toast
        // reports the failure.
        Toast.makeText(this, "已重新排队打印", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            try {
                PApi.reprint(this@MainActivity, item.id)
                // If a watcher is already polling, this call returns at once and the running loop
                // picks up the new job on its next pass.
                watchPrint()   // 立刻刷新打印状态
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, "重打失败：${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun confirmDelete(item: HwItem) {
        // Deletion happens only through the positive button; the null listener on the negative
        // button just dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("删除这条作业？")
            .setMessage("「${item.title}」会被删除，孩子端也看不到")
            .setPositiveButton("删除") { _, _ -> doDelete(item) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDelete(item: HwItem) {
        lifecycleScope.launch {
            binding.refresh.isRefreshing = true
            try {
                PApi.deleteItem(this@MainActivity, item.id)
                // On success the spinner stays on and load clears it in its own finally block, so
                // only the failure path below clears it here.
                load()
            } catch (e: Exception) {
                binding.refresh.isRefreshing = false
                Toast.makeText(this@MainActivity, "删除失败：${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ── 列表：日期表头 + 作业行 交错排列 ──
    private inner class DayListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Flattened rows: each day contributes one HeaderRow followed by that day's ItemRows.
         */
        private val rows = mutableListOf<Row>()

        fun submit(days: List<HwDay>) {
            rows.clear()
            // Dates are compared as strings, which orders zero-padded "yyyy-MM-dd" values newest
            // first.
            for (d in days.sortedByDescending { it.date }) {
                rows += HeaderRow(dayLabel(d.date))
                // 同一天内再按创建时间倒序：最新的排最上
                d.items.sortedWith(compareByDescending<HwItem> { it.createdAt }.thenByDescending { it.id })
                    .forEach { rows += ItemRow(it) }
            }
            // The whole list is rebound because the rows were rebuilt from scratch.
            notifyDataSetChanged()
        }

        /**
         * Header rows use view type 0 and items use 1. onCreateViewHolder uses the same numbers,
         * and the casts in onBindViewHolder depend on them matching.
         */
        override fun getItemViewType(position: Int) =
            if (rows[position] is HeaderRow) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(parent.context)
            return if (viewType == 0) HeaderVH(inf.inflate(R.layout.item_day_header, parent, false))
            else ItemVH(inf.inflate(R.layout.item_homework, parent, false))
        }

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is HeaderRow -> (holder as HeaderVH).text.text = row.text
                is ItemRow -> (holder as ItemVH).bind(row.item)
            }
        }

        private inner class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
            val text: TextView = v.findViewById(R.id.tvDay)
        }

        private inner class ItemVH(v: View) : RecyclerView.ViewHolder(v) {
            private val title: TextView = v.findViewById(R.id.tvTitle)
            private val text: TextView = v.findViewById(R.id.tvText)
            private val images: TextView = v.findViewById(R.id.tvImages)
            private val del: ImageButton = v.findViewById(R.id.btnDelete)
            private val edit: TextView = v.findViewById(R.id.btnEdit)
            private val reprint: TextView = v.findViewById(R.id.btnReprint)

            /**
             * Every listener, visibility, enabled state and alpha is set on every bind, because
             * holders are recycled. For example, a reprint button dimmed for an uploading item
             * must be restored for the next item.
             */
            fun bind(item: HwItem) {
                itemView.setOnClickListener {
                    startActivity(Intent(this@MainActivity, DetailActivity::class.java)
                        .putExtra("itemId", item.id))
                }
                title.text = item.title
                text.text = item.text.ifBlank { "（无文字，看图片）" }
                // Blank text hides the text view entirely.
                text.visibility = if (item.text.isBlank()) View.GONE else View.VISIBLE
                // 上传未完成的状态优先于有/无图的显示
                if (item.publishStatus == "uploading") {
                    images.visibility = View.VISIBLE
                    images.text = "⚠️ 作业已保存，但附件/打印发送未完成 · 点编辑可继续"
                    reprint.isEnabled = false      // 上传未完成时不可重打
                    reprint.alpha = 0.45f
                } else if (item.images.isEmpty()) {
                    images.visibility = View.GONE
                    reprint.isEnabled = true
                    reprint.alpha = 1f
                } else {
                    images.visibility = View.VISIBLE
                    // Shows the number of attached images as a page count, for example three
                    // images become "3 页 A4 preview".
                    images.text = "${item.images.size} 页 A4 预览"
                    reprint.isEnabled = true
                    reprint.alpha = 1f
                }
                del.setOnClickListener { confirmDelete(item) }
                edit.setOnClickListener {
                    // Editing reuses the add screen and passes the same "itemId" extra key that
                    // the detail screen receives.
                    startActivity(Intent(this@MainActivity, AddActivity::class.java)
                        .putExtra("itemId", item.id))
                }
                reprint.setOnClickListener { doReprint(item) }
            }
        }
    }

    companion object {
        /** "yyyy-MM-dd" → 今天显示 "今天 · M月d日"，昨天显示 "昨天 · M月d日"，更早只显示 "M月d日"。 */
        fun dayLabel(date: String): String {
            // Today and yesterday are formatted with the device's default time zone. Subtracting a
            // day through Calendar handles month and year boundaries.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            val yestCal = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
            val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(yestCal.time)
            // runCatching covers both a parse exception and a null from parse via !!; in either
            // case the raw input is used as the label.
            val md = runCatching {
                val d = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date)!!
                SimpleDateFormat("M月d日", Locale.CHINA).format(d)
            }.getOrDefault(date)
            // The match uses the raw input string, so a value that is not zero-padded never
            // matches today or yesterday, even when it names the same day.
            return when (date) {
                today -> "今天 · $md"
                yesterday -> "昨天 · $md"
                else -> md
            }
        }
    }
}
