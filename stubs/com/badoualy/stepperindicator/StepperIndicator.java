// Stand-in written for this project: replaces StepperIndicator of the stepper-indicator library, which no registry here serves.
package com.badoualy.stepperindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import me.ralrarex.onlinedelivery.R;

/**
 * A row of step dots joined by lines (mirrored right to left in an RTL layout). The steps before
 * the current one are done (filled), the current one is ringed, the rest are grey; a current step
 * equal to the step count ({@code app:stepCount}, default 4) shows all of them done.
 */
public class StepperIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int doneColor;
    private final int stepCount;
    private int currentStep;

    public StepperIndicator(Context context) {
        this(context, null);
    }

    public StepperIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StepperIndicator);
        stepCount = Math.max(1, a.getInt(R.styleable.StepperIndicator_stepCount, 4));
        a.recycle();
        TypedValue accent = new TypedValue();
        doneColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true) ? accent.data : Color.DKGRAY;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (24 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float radius = 8 * density;
        float left = getPaddingLeft() + radius + 2 * density;
        float gap = stepCount > 1 ? (getWidth() - getPaddingRight() - radius - 2 * density - left) / (stepCount - 1) : 0;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float step = rtl ? -gap : gap;
        float first = rtl ? getWidth() - left : left;
        paint.setStrokeWidth(2 * density);
        for (int i = 0; i < stepCount; i++) {
            float cx = first + i * step;
            paint.setColor(i <= currentStep ? doneColor : Color.LTGRAY);
            paint.setStyle(Paint.Style.FILL);
            if (i > 0)
                canvas.drawLine(cx - step + Math.signum(step) * radius, cy, cx - Math.signum(step) * radius, cy, paint);
            if (i == currentStep) {
                canvas.drawCircle(cx, cy, radius * 0.4f, paint);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(cx, cy, radius - density, paint);
            } else {
                canvas.drawCircle(cx, cy, radius * 0.75f, paint);
            }
        }
    }
}
