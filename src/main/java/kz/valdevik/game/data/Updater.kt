/*
 * Fetches update metadata as JSON, keeps it only when its versionCode is above the installed one,
 * downloads the APK into a cache subfolder through a temporary ".part" file, checks its SHA-256
 * against the metadata, and then hands it to the system installer through a FileProvider URI.
 * Calls are meant to go check, then download, then install. Network, parsing and I/O failures in
 * check and download come back as null rather than as exceptions.
 */
package kz.valdevik.game.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * In-app updates from the server: /api/version for metadata, then the APK
 * itself (integrity-checked by SHA-256).
 */
object Updater {

    private const val HEADER = "valdevik-android-1"

    /**
     * The base URL comes from the "valdevik.server" system property, with a built-in default, and
     * the path is appended as is, so it must start with a slash. Timeouts are in milliseconds.
     */
    private fun open(path: String): HttpURLConnection =
        (URL((System.getProperty("valdevik.server") ?: "https://updates.example") + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 15000
            setRequestProperty("X-Valdevik-Client", HEADER)
        }

    /**
     * Any exception, whether from the network, the JSON or the package lookup, gives null, the
     * same result as "no update". Missing JSON fields fall back to 0, "" or false, so a missing
     * versionCode is never offered.
     */
    suspend fun check(ctx: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = open("/api/version")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val j = JSONObject(body)
            val info = UpdateInfo(
                versionCode = j.optInt("versionCode"),
                versionName = j.optString("versionName"),
                notes = j.optString("notes"),
                notesKz = j.optString("notes_kz"),
                mandatory = j.optBoolean("mandatory"),
                sha256 = j.optString("sha256").lowercase(),
                size = j.optLong("size"),
            )
            // only offer versions newer than the installed one
            val installed = PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
            // With 12 installed, a server versionCode of 13 returns the info, while 12 or lower
            // returns null.
            if (info.versionCode <= installed) null else info
        }.getOrNull()
    }

    /**
     * The name is keyed by versionCode, so a finished download for the same version is found again
     * later.
     */
    private fun apkFile(ctx: Context, info: UpdateInfo): File {
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        return File(dir, "valdevik-${info.versionCode}.apk")
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { inp ->
            val buf = ByteArray(65536)
            while (true) {
                val n = inp.read(buf); if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits (64 characters in total), matching the
        // lowercased sha256 taken from the metadata.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Downloads the APK (reporting 0..1), returns the file once it passes the SHA-256 check. */
    suspend fun download(ctx: Context, info: UpdateInfo, onProgress: (Float) -> Unit): File? =
        withContext(Dispatchers.IO) {
            val target = apkFile(ctx, info)
            // A file already downloaded for this version that still matches the hash is returned
            // without any network call.
            if (target.exists() && sha256(target) == info.sha256) return@withContext target
            val tmp = File(target.path + ".part")
            runCatching {
                val conn = open("/api/download")
                // When the server reports no length (-1), the size from the metadata is used, and
                // when both are 0 no progress is reported.
                val total = conn.contentLengthLong.takeIf { it > 0 } ?: info.size
                conn.inputStream.use { inp ->
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        var got = 0L
                        while (true) {
                            val n = inp.read(buf); if (n < 0) break
                            out.write(buf, 0, n)
                            got += n
                            // Receiving 32768 of 65536 bytes reports 0.5, and coerceIn caps the
                            // value at 1 if more bytes arrive than expected.
                            if (total > 0) onProgress((got.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
                conn.disconnect()
                // An empty expected hash is also rejected, so an unverified file is never
                // returned.
                if (info.sha256.isEmpty() || sha256(tmp) != info.sha256) {
                    tmp.delete()
                    return@withContext null
                }
                // Every other file in the updates folder is removed, including an older copy of
                // the target, before the rename.
                target.parentFile?.listFiles()?.forEach { if (it != tmp) it.delete() } // old versions
                tmp.renameTo(target)
                target
            }.getOrNull()
        }

    /** Launches the system package installer for the downloaded APK. */
    fun install(ctx: Context, apk: File) {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", apk)
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK lets a non-Activity context start the installer, and the read grant
                // lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        )
    }
}
