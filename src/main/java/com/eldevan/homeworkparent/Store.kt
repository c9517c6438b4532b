/*
 * Keeps the server URL and pairing code in the private "cfg" SharedPreferences file, trimming
 * values on write and on read; a missing or blank URL reads back as DEFAULT_SERVER.
 */
package com.eldevan.homeworkparent

import android.content.Context
import android.content.SharedPreferences

/**
 * 本機設定：伺服器網址、配對代碼。
 */
object Store {
  private const val PREFS = "cfg"
  const val DEFAULT_SERVER = "https://homework.example"
  const val DEFAULT_CODE = ""

  private fun sp(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** 空白 → 預設網址 */
  internal fun resolveServerUrl(configured: String?): String =
    configured?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_SERVER

  fun serverUrl(ctx: Context): String =
    resolveServerUrl(sp(ctx).getString("server", null))

  /**
   * Trimming on write means a field of only spaces is stored as empty, which serverUrl then
   * resolves to DEFAULT_SERVER.
   */
  fun setServerUrl(ctx: Context, v: String) {
    sp(ctx).edit().putString("server", v.trim()).apply()
  }

  fun code(ctx: Context): String = sp(ctx).getString("code", "")!!.trim().ifEmpty { DEFAULT_CODE }

  fun setCode(ctx: Context, v: String) {
    sp(ctx).edit().putString("code", v.trim()).apply()
  }
}
