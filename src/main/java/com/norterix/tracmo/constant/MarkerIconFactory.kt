package com.norterix.tracmo.constant

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

object MarkerIconFactory {
    /**
     * Creates a custom map marker icon: a bubble shape with a pointer at the bottom,
     * filled with the specified background color
     * @param color The background color of the marker (int)
     * @return BitmapDescriptor for use with Google Maps markers
     */
    fun createMarkerIcon(color: Int): BitmapDescriptor {
        // The bitmap is 70 wide by 90 tall: a 70x70 bubble on top, and a pointer reaching 20px below
        // it.
        val bmp: Bitmap = Bitmap.createBitmap(70, 90, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val paint = Paint()
        paint.setAntiAlias(true)
        paint.setColor(color)
        paint.style = Paint.Style.FILL

        val trianglePath = Path()

        trianglePath.fillType = Path.FillType.EVEN_ODD
        // The tip sits at bottom centre (35, 90), matching the map marker's default bottom-centre
        // anchor. The base at y=60 lies inside the circle, so no gap shows.
        trianglePath.moveTo(35f, 90f)
        trianglePath.lineTo(50f, 60f)
        trianglePath.lineTo(20f, 60f)
        canvas.drawPath(trianglePath, paint)

        val rect = RectF(0f, 0f, 70f, 70f)
        // A corner radius of 35, half the 70px side, turns the square into a full circle.
        canvas.drawRoundRect(rect, 35f, 35f, paint)

        return BitmapDescriptorFactory.fromBitmap(bmp)
    }
}
