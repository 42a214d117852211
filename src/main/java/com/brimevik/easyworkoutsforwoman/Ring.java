/*
 * A custom View that draws a stroked circle, an arc over it whose sweep is set by setArcAngle, and
 * the integer from setDuration centred inside. Each setter stores its value and calls invalidate,
 * so the next onDraw repaints with the latest pair. All drawing is sized from the shorter side of
 * the view and centred along the longer one.
 */
package com.brimevik.easyworkoutsforwoman;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The workout timer: a grey ring with an arc of the elapsed angle over it, and the second count
 * in its middle.
 */
public class Ring extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    int duration;
    float arcAngle;

    public Ring(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(0xffe91e63);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDuration(int duration) {
        this.duration = duration;
        invalidate();
    }

    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shorter dimension sets the scale: a 400x600 view gives size 400, stroke 40 and a
        // text size of about 133.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        ringPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size / 3);
        // The stroke straddles the oval, so insetting by a whole stroke leaves its outer edge half
        // a stroke in from the square's edge.
        bounds.set(stroke, stroke, size - stroke, size - stroke);
        // This centres the square along the longer side; for 400x600 the square shifts down by
        // 100.
        bounds.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        canvas.drawOval(bounds, ringPaint);
        // A start angle of -90 begins at the top, a positive sweep runs clockwise, and useCenter
        // false draws only the stroke, not a wedge.
        canvas.drawArc(bounds, -90, arcAngle, false, arcPaint);
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyphs are centred vertically.
        canvas.drawText(String.valueOf(duration), bounds.centerX(),
                bounds.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
