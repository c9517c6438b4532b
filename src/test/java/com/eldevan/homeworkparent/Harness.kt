package com.eldevan.homeworkparent

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the stand-in server as its own process, the main looper, views and images. */
object Harness {
    const val CODE = "test-code-2468"
    private var server: Process? = null
    var port = 0

    val ctx: Context get() = RuntimeEnvironment.getApplication()

    /** Starts stubs/server on a port (a free one unless given) and points Store at it, as Settings does. */
    fun startServer(agentStepMillis: Long = 2000, on: Int = ServerSocket(0).use { it.localPort }) {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/server/HomeworkServer.java", "$on", CODE, "$agentStepMillis")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val line = process.inputStream.bufferedReader().readLine()
        check(line?.startsWith("Homework server") == true) { "the stand-in server did not start: $line" }
        server = process
        port = on
        Store.setServerUrl(ctx, "https://localhost:$on")
        Store.setCode(ctx, CODE)
    }

    fun stopServer() {
        server?.destroy()
        server?.waitFor()
        server = null
    }

    /** Runs the main looper, with its clock kept near real time, until [done] holds. */
    fun waitUntil(what: String, seconds: Long = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** The rows that the main list shows, all laid out at once. */
    fun listRows(a: Activity): List<View> {
        val list = a.findViewById<RecyclerView>(R.id.list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun texts(view: View): List<String> = when {
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun find(root: View, text: String): View = checkNotNull(
        if (root is TextView && root.text.toString() == text) root
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { runCatching { find(g.getChildAt(it), text) }.getOrNull() } }
    ) { "no view shows $text" }

    fun click(root: View, text: String) {
        find(root, text).performClick()
    }

    /** A solid-colour JPEG picture in the cache folder, as a picked image. */
    fun picture(name: String, color: Int, width: Int = 600, height: Int = 400): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(color)
        val file = File(ctx.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }
}
