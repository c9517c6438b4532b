/*
 * Wraps the print server's PDF endpoints as suspend calls that run on Dispatchers.IO and return
 * parsed records. Every call builds its connection through open, which requires HTTPS and attaches
 * the stored access code. Most calls then pass the connection to read, which turns a non-2xx
 * status into a PdfHttpException. Each connection is disconnected in a finally block. The write
 * calls (upload, reprint, resolve) need a key that passes PdfPolicy.validKey, and send it as the
 * Idempotency-Key header.
 */
package com.eldevan.homeworkparent

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.text.Charsets.UTF_8
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PdfApi {
    /**
     * The require check runs before any connection opens and throws IllegalArgumentException for
     * an http address. Redirects are not followed, so a 3xx reaches read as an error status.
     */
    private fun open(ctx: Context, path: String, method: String = "GET"): HttpURLConnection {
        val url = URL(Store.serverUrl(ctx) + path)
        require(url.protocol == "https") { "PDF 打印请使用 HTTPS 服务器地址" }
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method; instanceFollowRedirects = false; connectTimeout = 15000; readTimeout = 120000
            setRequestProperty("X-Code", Store.code(ctx))
        }
    }

    private fun read(c: HttpURLConnection): JSONObject {
        val code = c.responseCode
        // Statuses 400, 415 and 422 share one message. Any other failing code, such as 404 or a
        // redirect, falls to the generic text that includes the number.
        if (code !in 200..299) {
            val message = when (code) {
                400 -> "PDF 文件无效或不受支持，请选择其他 PDF"
                409 -> "任务正在打印或状态冲突，请刷新历史"
                403 -> "访问码不对，请检查设置"
                413 -> "PDF 不能超过 20 MiB"
                415 -> "PDF 文件无效或不受支持，请选择其他 PDF"
                422 -> "PDF 文件无效或不受支持，请选择其他 PDF"
                else -> "服务器返回 $code"
            }
            throw PdfHttpException(code, message)
        }
        // The whole body is read as UTF-8 text, so a body that is not JSON surfaces as a
        // JSONException.
        return JSONObject(c.inputStream.bufferedReader(UTF_8).use { it.readText() })
    }

    private fun result(o: JSONObject): PdfResult {
        // A missing key gives an empty string and is dropped. A value whose text is "null" is also
        // treated as no error.
        val printError = o.optString("printError").takeIf { it.isNotBlank() && it != "null" }
        return PdfResult(PdfRecord.parse(o.getJSONObject("record")), printError)
    }

    suspend fun history(ctx: Context): PdfHistory = withContext(Dispatchers.IO) {
        val c = open(ctx, "/api/pdf/prints")
        try {
            val o = read(c)
            val a = o.getJSONArray("records")
            // Records are listed newest first by submittedAt. agentSupportsPdf is false when the
            // server omits it.
            PdfHistory((0 until a.length()).map { PdfRecord.parse(a.getJSONObject(it)) }.sortedByDescending { it.submittedAt }, o.optBoolean("agentSupportsPdf", false))
        } finally { c.disconnect() }
    }
    suspend fun detail(ctx: Context, id: String): PdfRecord = withContext(Dispatchers.IO) {
        // The response is accepted either wrapped as {"record": …} or as the bare record object.
        val c = open(ctx, PdfPolicy.recordPath(id)); try { val o = read(c); PdfRecord.parse(o.optJSONObject("record") ?: o) } finally { c.disconnect() }
    }

    // Copies the picked PDF into a temp file, then streams it as multipart/form-data
    suspend fun upload(ctx: Context, uri: Uri, filename: String, color: String, key: String): PdfResult = withContext(Dispatchers.IO) {
        require(PdfPolicy.validKey(key)); require(color in setOf("bw", "color"))
        // Deleted in the outer finally, whether the copy, the request or the parse fails.
        val temp = File.createTempFile("pdf-upload-", ".pdf", ctx.cacheDir)
        try {
            // A null stream from the resolver has nothing to copy, so the elvis raises the
            // IOException.
            ctx.contentResolver.openInputStream(uri)?.use { input -> temp.outputStream().use { PdfPolicy.copyBounded(input, it) } }
                ?: throw IOException("无法读取 PDF，请重新选择文件")
            val boundary = "Pdf${UUID.randomUUID()}"
            val c = open(ctx, "/api/pdf/prints", "POST").apply {
                // Chunked streaming keeps HttpURLConnection from buffering the whole PDF in memory
                // before sending.
                doOutput = true; setChunkedStreamingMode(8192); setRequestProperty("Idempotency-Key", key)
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
            try {
                c.outputStream.use { out ->
                    out.write("--$boundary\r\nContent-Disposition: form-data; name=\"color\"\r\n\r\n$color\r\n--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${PdfPolicy.safeName(filename)}\"\r\nContent-Type: application/pdf\r\n\r\n".toByteArray(UTF_8))
                    temp.inputStream().use { PdfPolicy.copyBounded(it, out) }
                    // The closing delimiter carries the trailing "--" that ends the multipart
                    // body.
                    out.write("\r\n--$boundary--\r\n".toByteArray(UTF_8))
                }
                result(read(c))
            } finally { c.disconnect() }
        } finally { temp.delete() }
    }
    suspend fun reprint(ctx: Context, id: String, color: String, key: String): PdfResult = withContext(Dispatchers.IO) {
        require(PdfPolicy.validKey(key)); require(color in setOf("bw", "color"))
        val c = open(ctx, "${PdfPolicy.recordPath(id)}/reprint", "POST").apply {
            doOutput = true; setRequestProperty("Idempotency-Key", key); setRequestProperty("Content-Type", "application/json")
        }
        try { c.outputStream.use { it.write(JSONObject().put("color", color).toString().toByteArray(UTF_8)) }; result(read(c)) } finally { c.disconnect() }
    }
    suspend fun resolve(ctx: Context, key: String, recordId: String?): PdfResolution = withContext(Dispatchers.IO) {
        require(PdfPolicy.validKey(key))
        val c = open(ctx, "/api/pdf/prints/resolve", "POST").apply {
            doOutput = true; setRequestProperty("Idempotency-Key", key); setRequestProperty("Content-Type", "application/json")
        }
        try {
            // A null recordId is sent as JSON null, so the recordId key is always present.
            c.outputStream.use { it.write(JSONObject().put("recordId", recordId ?: JSONObject.NULL).toString().toByteArray(UTF_8)) }
            val o = read(c)
            // A missing ok or cancelled flag reads as false, and a missing record gives null.
            PdfResolution(o.optBoolean("ok"), o.optJSONObject("record")?.let(PdfRecord::parse), o.optBoolean("cancelled"))
        } finally { c.disconnect() }
    }
    /**
     * The body is discarded, but read still throws on a failing status.
     */
    suspend fun delete(ctx: Context, id: String): Unit = withContext(Dispatchers.IO) { val c = open(ctx, PdfPolicy.recordPath(id), "DELETE"); try { read(c) } finally { c.disconnect() } }
    suspend fun original(ctx: Context, id: String): Uri = withContext(Dispatchers.IO) {
        val c = open(ctx, "${PdfPolicy.recordPath(id)}/file")
        // The file is created before the status is checked. The catch deletes it on any failure.
        // On success it stays in pdf-originals and is shared through the packageName.pdfprovider
        // authority.
        val dir = File(ctx.cacheDir, "pdf-originals").apply { mkdirs() }; val file = File.createTempFile("original-", ".pdf", dir)
        try {
            // This call bypasses read, so a failure here is a plain IOException rather than a
            // PdfHttpException.
            if (c.responseCode !in 200..299) throw IOException("原始 PDF 读取失败 ${c.responseCode}")
            c.inputStream.use { input -> file.outputStream().use { PdfPolicy.copyBounded(input, it) } }
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.pdfprovider", file)
        } catch (e: Exception) { file.delete(); throw e } finally { c.disconnect() }
    }
}
