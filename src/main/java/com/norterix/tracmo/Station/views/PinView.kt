/*
 * Extends the zoomable subsampling image view to draw one pin over the image at a point given in
 * source-image coordinates. setPin chooses between a gray pin drawn in code, used for preview and
 * optionally carrying a text label, and a pin decoded from a drawable. Both bitmaps are built
 * lazily and scaled to the screen density. On every draw the stored source point is converted to
 * view coordinates, so the pin stays on the same image spot while the user pans and zooms.
 */
package com.norterix.tracmo.Station.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.norterix.tracmo.R

class PinView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SubsamplingScaleImageView(context, attrs) {
    /**
     * Null means there is no pin, and onDraw then draws only the image.
     */
    private var sourcePin: PointF? = null
    private var pinBitmap: Bitmap? = null
    private var label: String? = null
    private val paint = Paint()
    private val viewPin = PointF()
    private var preview = true

    // Pin loaded from the drawable resource
    private val pinNew: Bitmap by lazy {
        val pinBitmap = BitmapFactory.decodeResource(resources, R.drawable.ind_pin_android)
        scaleBitmap(pinBitmap)
    }

    // Gray pin drawn in code
    private val pinPrev: Bitmap by lazy {
        val pinBitmap = createPinBitmap(Color.GRAY)
        scaleBitmap(pinBitmap)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Until the image is loaded, the view has no scale for converting source coordinates, so
        // no pin is drawn.
        if (!isReady) {
            return
        }
        paint.apply { isAntiAlias = true }

        sourcePin?.let {
            sourceToViewCoord(it, viewPin)
            // Puts the pin's bottom center on the point: a 70x90 pin at view point (500, 800) is
            // drawn from (465, 710).
            val vX = viewPin.x - pinBitmap!!.width / 2
            val vY = viewPin.y - pinBitmap!!.height

            canvas.drawBitmap(pinBitmap!!, vX, vY, paint)

            if (preview && label != null) {
                drawLabel(canvas, vX, vY)
            }
        }
    }

    fun setPin(sPin: PointF, preview: Boolean = true, label: String? = null) {
        this.preview = preview
        this.label = label
        // Each lazy bitmap is created and scaled the first time it is selected, and then reused.
        this.pinBitmap = if (preview) pinPrev else pinNew
        this.sourcePin = sPin
        invalidate()
    }

    fun clearPin() {
        // The bitmap and label are kept; only the point is cleared, and the next setPin replaces
        // all of them.
        this.sourcePin = null
        invalidate()
    }

    private fun createPinBitmap(color: Int): Bitmap {
        // Create a Bitmap with size 70x90
        val bitmap = Bitmap.createBitmap(70, 90, Bitmap.Config.ARGB_8888)

        // Create a Canvas object to draw on the Bitmap
        val canvas = Canvas(bitmap)

        // Create a Paint object to set the color and style
        val paint = Paint().apply {
            isAntiAlias = true
            this.color = color
            style = Paint.Style.FILL
        }

        // Draw a downward-pointing triangle as the tip of the pin
        val width = 70
        val height = 90
        val path = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            moveTo(width / 2f, height.toFloat()) // Tip at the bottom center
            lineTo(width / 2f + 15, height - 30f) // Upper right corner of the triangle
            lineTo(width / 2f - 15, height - 30f) // Upper left corner of the triangle
            // Draw the triangle
            canvas.drawPath(this, paint)
        }

        // Draw the round head of the pin above the tip
        val rectRadius = 35f
        // The head is a 70x70 square with corner radius 35, which makes a circle spanning y 0 to
        // 70; it overlaps the triangle, whose top edge lies at y 60, so the two shapes join.
        val rect = RectF(0f, 0f, width.toFloat(), width.toFloat())
        canvas.drawRoundRect(rect, rectRadius, rectRadius, paint)

        return bitmap
    }

    private fun drawLabel(canvas: Canvas, startX: Float, startY: Float) {
        val labelPaint = Paint().apply { color = Color.rgb(86, 161, 214) }

        // The box is a fixed 305 by 60 pixels, sits directly above the pin's top edge, and reaches
        // 130 px to the left of the pin's left edge.
        val left = startX - 130
        val top = startY - 60
        val right = startX + 175
        val bottom = startY + 0

        canvas.drawRoundRect(left, top, right, bottom, 20f, 20f, labelPaint)

        val textPaint = Paint().apply {
            color = Color.WHITE
            textSize = 35f
        }
        // The text baseline is 15 px above the box bottom, and the text starts 10 px in from the
        // box's left edge.
        canvas.drawText(label!!, startX - 120f, startY - 15f, textPaint)
    }

    private fun scaleBitmap(bitmap: Bitmap): Bitmap {
        val densityDpi = resources.displayMetrics.densityDpi
        val baseDensityDpi = 420f
        // An Int divided by a Float gives a fractional factor: at 560 dpi it is about 1.33, which
        // turns 70x90 into 93x120 after truncation, while at 420 dpi the size stays the same.
        val scaleFactor = densityDpi / baseDensityDpi
        val scaledWidth = bitmap.width * scaleFactor
        val scaledHeight = bitmap.height * scaleFactor
        return Bitmap.createScaledBitmap(bitmap, scaledWidth.toInt(), scaledHeight.toInt(), true)
    }
}
