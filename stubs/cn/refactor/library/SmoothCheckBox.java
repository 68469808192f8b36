// Stand-in written for this project: replaces SmoothCheckBox of the SmoothCheckBox library, which no registry here serves.
package cn.refactor.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A round checkbox that a tap toggles: a grey ring when unchecked, a disc in the theme's accent
 * colour with a white tick when checked, grown with a short animation.
 */
public class SmoothCheckBox extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    private final int checkedColor;
    private boolean checked;
    private float fraction;
    private OnCheckedChangeListener listener;

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue accent = new TypedValue();
        // The colour comes from the theme's accent, or DKGRAY when there is none. This stub reads
        // none of the library's own XML attributes from attrs, such as its checked colour, while
        // the real view takes them from there.
        checkedColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true) ? accent.data : Color.DKGRAY;
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        setChecked(!checked);
        return super.performClick();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (this.checked == checked)
            return;
        this.checked = checked;
        ValueAnimator animator = ValueAnimator.ofFloat(fraction, checked ? 1f : 0f).setDuration(200);
        animator.addUpdateListener(animation -> {
            fraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
        if (listener != null)
            listener.onCheckedChanged(this, checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = radius / 8;
        paint.setStrokeWidth(stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius - stroke, paint);
        if (fraction <= 0)
            return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(checkedColor);
        canvas.drawCircle(cx, cy, (radius - stroke / 2) * fraction, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setAlpha((int) (255 * fraction));
        tick.reset();
        tick.moveTo(cx - radius * 0.45f, cy);
        tick.lineTo(cx - radius * 0.1f, cy + radius * 0.35f);
        tick.lineTo(cx + radius * 0.45f, cy - radius * 0.3f);
        canvas.drawPath(tick, paint);
    }
}
