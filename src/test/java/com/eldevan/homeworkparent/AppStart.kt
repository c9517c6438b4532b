package com.eldevan.homeworkparent

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The app's start here (not part of the test run): sets the server URL and access code from
 * HOMEWORK_SERVER and HOMEWORK_CODE as a user does in Settings, launches the manifest's launcher
 * activity under Robolectric, waits for the list and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        val ctx = RuntimeEnvironment.getApplication()
        Store.setServerUrl(ctx, System.getenv("HOMEWORK_SERVER") ?: "https://localhost:8443")
        Store.setCode(ctx, System.getenv("HOMEWORK_CODE").orEmpty())
        val launcher = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launcher.component!!.className) as Class<Activity>
        val a = Robolectric.buildActivity(type, launcher).setup().get()
        Harness.waitUntil("the list") { !a.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing }
        // The print status arrives by its own request: give it two seconds.
        val end = System.currentTimeMillis() + 2000
        Harness.waitUntil("the print status") { System.currentTimeMillis() > end }
        println("==== main screen ====")
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        for (id in listOf(R.id.tvPrint, R.id.empty)) {
            a.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.let { println(it.text) }
        }
        for (row in Harness.listRows(a)) {
            row.findViewById<TextView>(R.id.tvDay)?.let { println("\n[${it.text}]") }
                ?: println("  - " + listOf(R.id.tvTitle, R.id.tvText, R.id.tvImages)
                    .mapNotNull { id -> row.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text }.joinToString(" · "))
        }
        println("=====================")
    }
}
