/*
 * Draws the text over a filled ring: a full-radius circle in the stroke color, then a smaller
 * circle in the solid color inset by the stroke width, then the text on top. Set the colors and
 * the stroke width before the view draws. A color that was never set stays 0, which is fully
 * transparent.
 */
package com.jallazo.android.hourstracker.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CircularTextView extends AppCompatTextView{
    /**
     * Held in pixels. setStrokeWidth converts from dp.
     */
    private float strokeWidth;
    int solidColor;
    int strokeColor;

    public CircularTextView(Context context) {
        super(context);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint circleStroke = new Paint();
        Paint circleStrokeBg = new Paint();
        circleStrokeBg.setColor(solidColor);
        circleStrokeBg.setFlags(Paint.ANTI_ALIAS_FLAG);
        circleStroke.setColor(strokeColor);
        circleStroke.setFlags(Paint.ANTI_ALIAS_FLAG);
        int h = this.getHeight();
        int w = this.getWidth();
        // The larger side becomes the diameter. For example, 60x40 gives a diameter of 60 and a
        // radius of 30, so the circle is centred at (30,30).
        int diameter = ((h > w) ? h : w);
        int radius = diameter / 2;
        // Resized only while not square: each resize asks for a new layout and another draw.
        if (h != w) {
            this.setHeight(diameter);
            this.setWidth(diameter);
        }
        canvas.drawCircle(radius,radius,radius,circleStroke);
        // Drawn after the outer circle, so only a band strokeWidth wide of the stroke color stays
        // visible.
        canvas.drawCircle(radius,radius,radius-strokeWidth,circleStrokeBg);
        // Called last so the text is painted above both circles.
        super.draw(canvas);
    }

    public void setStrokeWidth(int dp) {
        // Multiplies by screen density. For example, 2 dp at density 3.0 gives 6 px.
        float scale = getContext().getResources().getDisplayMetrics().density;
        strokeWidth = dp * scale;
    }

    public void setStrokeColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        strokeColor = Color.parseColor(color);
    }

    public void setSolidColor(String color) {
        solidColor = Color.parseColor(color);
    }

}
