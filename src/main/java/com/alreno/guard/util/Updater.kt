/*
 * Once per UTC day asks the server for the latest build and, if its versionCode is higher than the
 * installed one, downloads the APK to the cache and checks its SHA-256. It then installs it
 * silently through PackageInstaller when the app is device owner, or else through the system
 * install prompt. Control runs from checkAndMaybeUpdate to download to install. Every failure
 * returns false rather than throwing. The cache files update.apk.tmp and update.apk are
 * overwritten on each run.
 */
package com.alreno.guard.util

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.format.DateUtils
import android.util.Log
import androidx.core.content.FileProvider
import com.alreno.guard.net.ApiClient
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * APK 自升级. 平台 /device/latest 给出最新版本号 + sha256,
 * 版本号 > 本机 versionCode → 下载 + 校验 → 触发安装.
 *
 * Device Owner 模式下走 PackageInstaller.Session 静默安装 (不弹确认框).
 * 非 DO 走 ACTION_VIEW, 系统会弹 "是否安装" 让用户点一下.
 */
object Updater {
    private const val TAG = "hxg-update"

    // 今日已查过则跳过 (防重复), key 是当前 UTC 天
    private var checkedToday: Long = 0

    /** @return true 表示真的发起了安装流程, false 表示没新版/下载失败. */
    fun checkAndMaybeUpdate(ctx: Context): Boolean {
        // Integer division by one day in milliseconds, so the day changes at UTC midnight, not
        // local midnight.
        val nowDay = System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS
        if (checkedToday == nowDay) return false
        // Recorded before the request, so a failed or declined attempt is not retried until the
        // next day. The field is in memory only, so a new process checks again.
        checkedToday = nowDay

        try {
            val j = ApiClient.get("/api/v1/device/latest", Prefs.token(ctx))
            val data = j.optJSONObject("data") ?: return false
            // A missing versionCode gives 0, which never exceeds the local code, so nothing is
            // installed.
            val latestCode = data.optInt("versionCode", 0)
            val localCode = currentVersionCode(ctx)
            if (latestCode <= localCode) return false

            val url = data.optString("url")
            val sha = data.optString("sha256")
            val file = download(ctx, url, sha) ?: return false
            return install(ctx, file)
        } catch (e: Exception) {
            Log.w(TAG, "update check: ${e.message}")
            return false
        }
    }

    private fun download(ctx: Context, url: String, wantSha: String): File? {
        // A response without a hash is refused before any download.
        if (wantSha.isEmpty()) {
            Log.w(TAG, "sha256 missing")
            return null
        }
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 30_000
        c.readTimeout = 60_000
        if (c.responseCode != HttpURLConnection.HTTP_OK) { c.disconnect(); return null }
        val tmp = File(ctx.cacheDir, "update.apk.tmp")
        // The body is written in full to the temporary file before hashing, and the connection is
        // closed even if copying throws.
        try { c.inputStream.use { input -> FileOutputStream(tmp).use { input.copyTo(it) } } } finally { c.disconnect() }

        // sha256 校验
        val got = MessageDigest.getInstance("SHA-256").apply {
            FileInputStream(tmp).use { ins ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    // Hashes in 64 KiB chunks. Each byte becomes two lowercase hex digits, and the
                    // expected hash is lowercased too, so upper-case hashes from the server still
                    // match.
                    update(buf, 0, n)
                }
            }
        }.digest().joinToString("") { "%02x".format(it) }
        if (got != wantSha.lowercase()) {
            tmp.delete()
            Log.w(TAG, "sha256 mismatch")
            return null
        }
        val final = File(ctx.cacheDir, "update.apk")
        tmp.renameTo(final)
        return final
    }

    private fun install(ctx: Context, apk: File): Boolean {
        return try {
            // Device owners install without a prompt. Everyone else gets the system confirmation.
            if (isDeviceOwner(ctx)) {
                silentInstall(ctx, apk)
            } else {
                promptInstall(ctx, apk)
            }
        } catch (e: Exception) {
            Log.w(TAG, "install: ${e.message}")
            false
        }
    }

    private fun isDeviceOwner(ctx: Context): Boolean {
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return dpm.isDeviceOwnerApp(ctx.packageName)
    }

    /** Device Owner 静默安装: PackageInstaller.Session. */
    private fun silentInstall(ctx: Context, apk: File): Boolean {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        val id = installer.createSession(params)
        val session = installer.openSession(id)
        // The whole APK is written as one session entry, with its length given up front.
        session.openWrite("apk", 0, apk.length()).use { out ->
            apk.inputStream().use { it.copyTo(out) }
        }
        val pi = PendingIntent.getBroadcast(
            ctx, 0, Intent("com.alreno.guard.UPDATE_INSTALLED"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // commit returns at once, and the outcome arrives later as the UPDATE_INSTALLED broadcast,
        // so true here only means the install was submitted.
        session.commit(pi.intentSender)
        session.close()
        return true
    }

    /** 非 DO 降级: 让用户手动确认安装. API 26+ 需要 REQUEST_INSTALL_PACKAGES 权限. */
    private fun promptInstall(ctx: Context, apk: File): Boolean {
        // Without the permission, only the settings page opens and false is returned. Because of
        // checkedToday, the install is not tried again until the next day or a new process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ctx.packageManager.canRequestPackageInstalls()) {
            // 跳系统"安装未知应用"授权页
            ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // API 24+ refuses file:// in an Intent: the APK goes out as a content:// URI.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(ctx, "com.alreno.guard.files", apk)
                else Uri.fromFile(apk)
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(intent)
        // True means the prompt was shown, not that the user installed the update.
        return true
    }

    private fun currentVersionCode(ctx: Context): Int = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode is cut to Int. If the lookup fails the code is 0, so any positive server
        // version looks newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    } catch (e: Exception) { 0 }
}
