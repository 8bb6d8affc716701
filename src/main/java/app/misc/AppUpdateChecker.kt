/*
 * Fetches a JSON update manifest over HTTP and compares its version code with the installed one.
 * When the install is older, it shows an update sheet on the UI thread. check() does the whole
 * flow in one pass: request, read the body, parse, read the package version, choose a localized
 * message, then hand off to UpdateSheetHelper. A failure at any step, from network errors to
 * missing JSON keys, ends in a log line and no sheet.
 */
package app.misc

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class AppUpdateChecker(private val activity: AppCompatActivity) {

    /**
     * The manifest address can be overridden by the update.url system property; otherwise the
     * built-in default is used.
     */
    private val vpsUrl = System.getProperty("update.url", "https://updates.example/update_info.json")

    /**
     * Makes no dispatcher switch itself, so the request runs on the caller's coroutine thread;
     * only the sheet display is posted to the UI thread.
     */
    suspend fun check() {
        try {
            val url = URL(vpsUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            val responseCode = connection.responseCode
            Log.d("AppUpdateChecker", "HTTP Response code: $responseCode")

            // Any status other than 200 ends the check. The connection is released here because
            // the finally block below is not reached on this path.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("AppUpdateChecker", "❌ فشل الاتصال بـ GitHub. الكود: $responseCode")
                connection.disconnect()
                return
            }

            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            val stringBuilder = StringBuilder()
            var line: String?

            try {
                // Lines are appended without their separators, which JSON parsing tolerates.
                while (reader.readLine().also { line = it } != null) {
                    stringBuilder.append(line)
                }
            } finally {
                reader.close()
                connection.disconnect()
            }

            val jsonString = stringBuilder.toString()
            if (jsonString.isEmpty()) {
                Log.e("AppUpdateChecker", "⚠️ ملف JSON فارغ!")
                return
            }

            val jsonObject = JSONObject(jsonString)
            // getInt and getString throw if a key is missing or has the wrong type, which drops to
            // the outer catch; force_update defaults to true when absent.
            val latestVersionCode = jsonObject.getInt("latest_version_code")
            val latestVersionName = jsonObject.getString("latest_version_name")
            val updateUrl = jsonObject.getString("update_url")
            val isForce = jsonObject.optBoolean("force_update", true)

            // From API 28 the version code is a Long; it is narrowed to Int to compare with the
            // manifest value.
            val actualVersionCode: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
            }

            Log.d("AppUpdateChecker", "🎯 الإصدار الحالي: $actualVersionCode | الإصدار الأخير: $latestVersionCode")

            if (actualVersionCode < latestVersionCode) {
                // 🌍 جلب رسالة التحديث بناءً على لغة التطبيق المحفوظة
                val prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                val currentLang = prefs.getString("language", "ar") ?: "ar"
                // Any saved language other than ar selects the English message; optString yields
                // an empty string if the chosen key is absent.
                val messageKey = if (currentLang == "ar") "message_ar" else "message_en"
                val message = jsonObject.optString(messageKey)

                val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                // isTV only feeds the log line below.
                val isTV = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                Log.d("AppUpdateChecker", "📢 تحديث مطلوب! (Android TV: $isTV)")

                activity.runOnUiThread {
                    UpdateSheetHelper.show(activity, activity.supportFragmentManager, latestVersionName, updateUrl, isForce, message)
                }
            } else {
                Log.d("AppUpdateChecker", "✅ التطبيق محدث بالفعل.")
            }
        } catch (e: Exception) {
            Log.e("AppUpdateChecker", "💥 خطأ أثناء التحقق من التحديث: ${e.localizedMessage}")
        }
    }
}
