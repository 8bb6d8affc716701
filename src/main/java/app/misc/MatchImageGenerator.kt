/*
 * Renders a 1200×675 match card bitmap: a gradient backdrop with a center circle and a halfway
 * line, both team logos, a VS label, shortened team names and a time line. generate() draws on the
 * main dispatcher and switches to the IO dispatcher once per logo, where each download blocks on a
 * Glide future. A logo that fails to load is left out. Any exception during drawing replaces the
 * whole result with the text-only card from createFallbackBitmap(), so generate() returns a bitmap
 * rather than throwing in that case.
 */
package app.misc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface

import androidx.core.graphics.createBitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.primetv.watcr.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MatchImageGenerator(
    private val context: Context,
    private val homeLogoUrl: String,
    private val awayLogoUrl: String,
    private val homeName: String,
    private val awayName: String,
    private val matchTime: String
) {

    /**
     * Drawing stays on Dispatchers.Main and only the two downloads leave it, one after the other,
     * so the total wait is the sum of both.
     */
    suspend fun generate(): Bitmap =
        withContext(Dispatchers.Main) {
            try {
                val width = 1200
                val height = 675
                val bitmap = createBitmap(width, height)
                val canvas = Canvas(bitmap)

                val paint = Paint().apply {
                    // Vertical three-stop gradient running from top to bottom with stops at 0, 0.6
                    // and 1; CLAMP holds the end colors beyond that range.
                    shader = LinearGradient(
                        0f, 0f, 0f, height.toFloat(),
                        intArrayOf(0xFF1B5E20.toInt(), 0xFF2E7D32.toInt(), 0xFF43A047.toInt()),
                        floatArrayOf(0.0f, 0.6f, 1.0f),
                        Shader.TileMode.CLAMP
                    )
                }
                canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

                val strokePaint = Paint().apply {
                    color = 0x40FFFFFF.toInt()
                    style = Paint.Style.STROKE
                    strokeWidth = 4f
                }
                // Draws a center circle of radius 150 at (600, 337.5) and a vertical line through
                // the middle, both with the translucent stroke paint.
                canvas.drawCircle(width / 2f, height / 2f, 150f, strokePaint)
                canvas.drawLine(width / 2f, 0f, width / 2f, height.toFloat(), strokePaint)

                val logoSize = 220
                val margin = 100

                // مرحلة تحميل الشعار الأيسر (قابلة للإلغاء)
                val leftTeamLogoBitmap = withContext(Dispatchers.IO) {
                    downloadLogo(homeLogoUrl, context, logoSize)
                }


                // مرحلة تحميل الشعار الأيمن (قابلة للإلغاء)
                val rightTeamLogoBitmap = withContext(Dispatchers.IO) {
                    downloadLogo(awayLogoUrl, context, logoSize)
                }


                // هندسة الرسم (الشعارات)
                val centerGap = 120
                // Worked layout for 1200×675: logoY = 455 / 2 (integer 227) + 50 = 277, leftX =
                // 600 − 220 − 120 = 260 and rightX = 720, leaving a 240-pixel gap between the
                // logos for the VS text.
                val logoY = (height - logoSize) / 2 + (margin / 2)
                val leftX = (width / 2) - logoSize - centerGap
                val rightX = (width / 2) + centerGap

                // A null logo means the download failed or the URL was empty; that slot stays
                // blank and drawing carries on.
                leftTeamLogoBitmap?.let { canvas.drawBitmap(it, leftX.toFloat(), logoY.toFloat(), null) }
                rightTeamLogoBitmap?.let { canvas.drawBitmap(it, rightX.toFloat(), logoY.toFloat(), null) }

                val vsText = context.getString(R.string.match_vs)
                val vsPaint = Paint().apply {
                    color = 0xFFFFD700.toInt()
                    textSize = 90f
                    textAlign = Paint.Align.CENTER
                    typeface = Typeface.DEFAULT_BOLD
                    setShadowLayer(10f, 0f, 0f, Color.BLACK)
                }
                // With CENTER alignment, x is the text midpoint and y is the baseline, here 337.5
                // + 80 = 417.5.
                canvas.drawText(vsText, width / 2f, height / 2f + 80, vsPaint)

                val namePaint = Paint().apply {
                    color = Color.WHITE
                    textSize = 48f
                    textAlign = Paint.Align.CENTER
                    typeface = Typeface.DEFAULT_BOLD
                    setShadowLayer(8f, 0f, 0f, Color.BLACK)
                }

                val leftTextX = leftX + logoSize / 2f
                val rightTextX = rightX + logoSize / 2f
                // Names are centered under each logo at x = 370 and 830, with baseline y = 277 +
                // 220 + 100 = 597.
                val textY = (logoY + logoSize + 100).toFloat()

                // Names longer than 15 characters become their first 12 plus an ellipsis, so a
                // 16-character name ends up 15 long; names of 13 to 15 characters stay whole.
                val safeHomeName = if (homeName.length > 15) homeName.substring(0, 12) + "..." else homeName
                canvas.drawText(safeHomeName, leftTextX, textY, namePaint)

                val safeAwayName = if (awayName.length > 15) awayName.substring(0, 12) + "..." else awayName
                canvas.drawText(safeAwayName, rightTextX, textY, namePaint)

                val timeText = context.getString(R.string.match_time_prefix)
                val timePaint = Paint().apply {
                    color = 0xFFFFD700.toInt()
                    textSize = 50f
                    textAlign = Paint.Align.CENTER
                    typeface = Typeface.DEFAULT_BOLD
                    setShadowLayer(6f, 0f, 0f, Color.BLACK)
                }
                // Baseline sits 60 pixels above the bottom edge, at y = 615.
                canvas.drawText("$timeText $matchTime", width / 2f, (height - 60).toFloat(), timePaint)

                bitmap

            } catch (e: Exception) {
                e.printStackTrace()

                // إرجاع الصورة الاحتياطية
                createFallbackBitmap()
            }
        }

    /**
     * Returns null for a null, empty or failing URL instead of throwing. submit().get() blocks the
     * calling thread until Glide finishes, so it has to run off the main thread, as generate()
     * arranges. override plus centerCrop yields a logoSize square, DiskCacheStrategy.NONE keeps
     * the result out of the disk cache, and the application context ties the request to no
     * activity.
     */
    private fun downloadLogo(iconUrl: String?, context: Context, logoSize: Int): Bitmap? {
        return try {
            if (iconUrl.isNullOrEmpty()) return null
            val options = RequestOptions()
                .override(logoSize, logoSize)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)

            Glide.with(context.applicationContext).asBitmap().load(iconUrl.trim()).apply(options)
                .submit().get()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Text-only card used when generate() fails. It has the same 1200×675 size on a solid
     * background, with the home name, VS and away name stacked at baselines 237.5, 337.5 and 437.5
     * and the time line at 595. It uses the same 15/12 name shortening.
     */
    private fun createFallbackBitmap(): Bitmap {
        val width = 1200
        val height = 675
        val bitmap = createBitmap(width, height)
        val canvas = Canvas(bitmap)

        canvas.drawColor(0xFF1976D2.toInt())

        val paint = Paint().apply {
            color = Color.WHITE
            textSize = 70f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }

        val safeHome = if(homeName.length > 15) homeName.substring(0, 12) + "..." else homeName
        val safeAway = if(awayName.length > 15) awayName.substring(0, 12) + "..." else awayName

        canvas.drawText(safeHome, width / 2f, height / 2f - 100, paint)

        // One paint is reused, so its size and color are reset before each line of text.
        paint.textSize = 60f
        canvas.drawText(context.getString(R.string.match_vs), width / 2f, height / 2f, paint)

        paint.textSize = 70f
        canvas.drawText(safeAway, width / 2f, height / 2f + 100, paint)

        paint.textSize = 50f
        paint.color = 0xFFFFD700.toInt()
        canvas.drawText("${context.getString(R.string.match_time_prefix)} $matchTime", width / 2f, (height - 80).toFloat(), paint)

        return bitmap
    }
}
