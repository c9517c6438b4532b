/*
 * Shows and edits the server URL and pairing code held by Store, filling both fields on creation
 * and writing them back through saveSilent. The test button saves first, then runs PApi.testServer
 * in lifecycleScope and shows its result, or the exception message, in a long toast. The save
 * button writes the fields and closes the screen.
 */
package com.eldevan.homeworkparent

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.eldevan.homeworkparent.databinding.ActivitySettingsBinding
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {

  private lateinit var binding: ActivitySettingsBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivitySettingsBinding.inflate(layoutInflater)
    setContentView(binding.root)

    binding.btnBack.setOnClickListener { finish() }

    // 頁面顯示時，預先填入目前設定
    binding.etServer.setText(Store.serverUrl(this))
    binding.etCode.setText(Store.code(this))

    // 版本（從封包讀取）
    val pi = packageManager.getPackageInfo(packageName, 0)
    binding.tvVersion.text = "${pi.versionName}"

    // ★ 先儲存再測試，不自動離開
    binding.btnTestServer.setOnClickListener {
      saveSilent()
      // Disabling blocks a second test while one is running; the finally block turns it back on
      // even when testServer throws.
      binding.btnTestServer.isEnabled = false
      lifecycleScope.launch {
        try {
          Toast.makeText(this@SettingsActivity, PApi.testServer(this@SettingsActivity), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
          Toast.makeText(this@SettingsActivity, "${e.message}", Toast.LENGTH_LONG).show()
        } finally {
          binding.btnTestServer.isEnabled = true
        }
      }
    }

    // ★ 儲存後才離開
    binding.btnSave.setOnClickListener {
      saveSilent()
      Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
      finish()
    }
  }

  private fun saveSilent() {
    Store.setServerUrl(this, binding.etServer.text.toString())
    Store.setCode(this, binding.etCode.text.toString())
  }
}
