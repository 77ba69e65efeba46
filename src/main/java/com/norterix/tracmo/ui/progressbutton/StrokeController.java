/*
 * Keeps a GradientDrawable's stroke color and width together. Setting either one reapplies both to
 * the drawable through setStroke. Until each is first set, its cached value is 0.
 */
package com.norterix.tracmo.ui.progressbutton;

import android.graphics.drawable.GradientDrawable;

/**
 * Controls the stroke of a {@link GradientDrawable}, changing its color and thickness.
 */
public class StrokeController {

    private GradientDrawable drawable;

    private int strokeColor;
    private int strokeWidth;

    public StrokeController(GradientDrawable gradientDrawable){
        drawable = gradientDrawable;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;

        // setStroke takes width and color together, so the cached width is reused. Before
        // setStrokeWidth is called, that width is 0.
        drawable.setStroke(getStrokeWidth(), strokeColor);
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;

        // The cached color is reused here. Before setStrokeColor is called, that color is 0.
        drawable.setStroke(strokeWidth, getStrokeColor());
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public GradientDrawable getDrawable() {
        return drawable;
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
