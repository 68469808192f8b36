/*
 * Draws a red count badge over the top-right corner of a FloatingActionButton, after the button
 * itself. setCount stores the value and invalidates the view so that onDraw repaints, and a count
 * of zero or less draws only the button.
 */
package me.ralrarex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * FloatingActionButton with a count badge in its top corner; a count of 0 shows no badge, counts
 * above 99 show "99+".
 */
public class CounterFab extends FloatingActionButton {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;

    public CounterFab(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.parseColor("#e53935"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0)
            return;
        // The badge radius is a fifth of the shorter side, and the circle touches the top and
        // right edges: a 100 px button gives radius 20 centred at (80, 20).
        float radius = Math.min(getWidth(), getHeight()) / 5f;
        float cx = getWidth() - radius;
        float cy = radius;
        String text = count > 99 ? "99+" : String.valueOf(count);
        // "99+" is three characters long, so it gets the smaller text size to fit inside the
        // circle.
        textPaint.setTextSize(radius * (text.length() > 2 ? 0.8f : 1.1f));
        canvas.drawCircle(cx, cy, radius, circlePaint);
        // Ascent is negative, so moving the baseline down by half of (descent + ascent) centres
        // the glyphs vertically on cy.
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
