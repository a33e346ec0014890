/*
 * Builds square bitmaps for an app list, plus a smaller warning badge, with sizes taken from the
 * display's shorter side. createAppListIcon first turns any Drawable into a Bitmap, then scales it
 * into a fresh square of side iconSize. A source that is not square keeps its aspect ratio and is
 * centred, leaving transparent bands on the short axis. The warning badge is decoded from a
 * resource, scaled to half the icon size, and cached on first use of warningIcon. Every draw
 * shares one Paint.
 */
package com.pelvafen.displayon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.pelvafen.easylog.Logger
import kotlin.math.min

class IconManager(displayWidth: Int, displayHeight: Int, private val context: Context) {

    var log: Logger = Logger(javaClass.simpleName)

    private val appIconToDisplaySizeRatio = 0.1f
    private val marginToIconSizeRatio = 0.1f
    private val warningIconToAppIconRatio = 0.5f

    /**
     * Sizes come from the shorter display side. Example: on a 1080x1920 display, iconSize is 108,
     * warningIconSize is 54 and iconMargin is 10.
     */
    private val iconSize = (min(displayWidth, displayHeight) * appIconToDisplaySizeRatio).toInt()
    private val warningIconSize = (iconSize * warningIconToAppIconRatio).toInt()
    private val paint = Paint()

    // lazy, as we do not need to create warning icon every time
    val warningIcon: Bitmap by lazy {createWarningIcon()}

    val iconMargin: Int = (iconSize * marginToIconSizeRatio).toInt()

    @Log
    fun createAppListIcon(icon: Drawable): Bitmap {

        val dstBitmap = Bitmap.createBitmap(
            iconSize,
            iconSize,
            Bitmap.Config.ARGB_8888
        )
        val srcBitmap: Bitmap = convertDrawableToBitmap(icon)
        val bmpCanvas = Canvas(dstBitmap)
        val rect: Rect;

        // A square source fills the whole destination.
        if (srcBitmap.width == srcBitmap.height) {

            bmpCanvas.drawColor(Color.TRANSPARENT)
            rect = Rect(0, 0, dstBitmap.width, dstBitmap.height)

        }

        else if (srcBitmap.width > srcBitmap.height) {

            // A wide source fills the full width, and the height is reduced and centred. Example:
            // a 200x100 source with iconSize 108 gives ratio 0.5 and margin 27, so the target rect
            // is (0, 27, 108, 81).
            val ratio = srcBitmap.height.toFloat()/srcBitmap.width
            val margin = (iconSize * (1-ratio) * 0.5f).toInt()
            rect = Rect(0, margin, dstBitmap.width, dstBitmap.height - margin)

        }

        else {

            // A tall source mirrors the wide case: it fills the full height, and the left and
            // right margins are equal.
            val ratio = srcBitmap.width.toFloat()/srcBitmap.height
            val margin = (iconSize * (1-ratio) * 0.5f).toInt()
            rect = Rect(margin, 0, dstBitmap.width - margin, dstBitmap.height)

        }

        val srcRect = Rect(0, 0, srcBitmap.width, srcBitmap.height)

        // drawBitmap scales the whole source rect into the target rect, so the source's own pixel
        // size does not matter.
        bmpCanvas.drawBitmap(srcBitmap, srcRect, rect, paint)
        log.d("Building new icon " + srcRect.toString() + " -> " + rect.toString())
        return dstBitmap

    }

    /**
     * Each call decodes and scales again. Only the lazy warningIcon is cached.
     */
    fun createWarningIcon(): Bitmap {

        val src = BitmapFactory.decodeResource(context.resources, R.drawable.warning)
        val dst = Bitmap.createBitmap(warningIconSize, warningIconSize, src.config)
        val dstCanvas = Canvas(dst)

        dstCanvas.drawBitmap(
            src, Rect(0, 0, src.width, src.height),
            Rect(0, 0, dst.width, dst.height),
            paint
        )

        return dst
    }

    private fun convertDrawableToBitmap(drawable: Drawable): Bitmap {

        // A BitmapDrawable's own bitmap is returned as is, so it is drawn without being
        // re-rendered.
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null)
                return drawable.bitmap
        }

        // Drawables with no positive intrinsic size are rendered into a 1x1 bitmap.
        var bitmap =
            if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0)
                Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
            else
                Bitmap.createBitmap(
                    1,
                    1,
                    Bitmap.Config.ARGB_8888
                )

        val canvas = Canvas(bitmap)
        // The bounds must match the canvas, or draw() would paint into the drawable's old bounds.
        // This changes the bounds of the drawable that was passed in.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap

    }

}
