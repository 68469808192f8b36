// Stand-in written for this project: replaces TapTargetView of the unavailable com.nornemex introtour library.
package com.nornemex.introtour;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

/**
 * A full-window overlay in the target's outer colour with a hole around the target and the texts
 * beside it. A tap removes it: a tap on the target is a click, a tap elsewhere a cancel.
 */
@SuppressLint("ViewConstructor")
public class TapTargetView extends View {

    interface Listener {
        void onDismissed(boolean clicked);
    }

    private final TapTarget target;
    private final Listener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int[] offset = new int[2];
    private float cx, cy, radius;

    private TapTargetView(Activity activity, TapTarget target, Listener listener) {
        super(activity);
        this.target = target;
        this.listener = listener;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        textPaint.setColor(target.textColorRes != 0 ? ContextCompat.getColor(activity, target.textColorRes) : Color.WHITE);
        textPaint.setTypeface(target.typeface);
        if (target.drawShadow)
            textPaint.setShadowLayer(4, 0, 2, 0x80000000);
    }

    public static TapTargetView showFor(Activity activity, TapTarget target) {
        return showFor(activity, target, null);
    }

    static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        TapTargetView view = new TapTargetView(activity, target, listener);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect bounds = target.screenBounds();
        getLocationOnScreen(offset);
        float density = getResources().getDisplayMetrics().density;
        cx = bounds.exactCenterX() - offset[0];
        cy = bounds.exactCenterY() - offset[1];
        radius = Math.max(bounds.width(), bounds.height()) / 2f + 12 * density;

        int outer = target.outerCircleColorRes != 0 ? ContextCompat.getColor(getContext(), target.outerCircleColorRes) : Color.BLACK;
        canvas.drawColor((outer & 0x00FFFFFF) | 0xE6000000);
        if (target.transparentTarget)
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        else
            paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setXfermode(null);

        int margin = (int) (24 * density);
        int width = Math.max(1, getWidth() - 2 * margin);
        textPaint.setTextSize(20 * density);
        StaticLayout title = new StaticLayout(target.title, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        textPaint.setTextSize(16 * density);
        StaticLayout description = new StaticLayout(target.description, new TextPaint(textPaint), width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        int height = title.getHeight() + margin / 2 + description.getHeight();
        // The texts go below a target in the upper half of the window and above one in the lower half.
        float top = cy < getHeight() / 2f ? cy + radius + margin : cy - radius - margin - height;
        canvas.save();
        canvas.translate(margin, top);
        title.draw(canvas);
        canvas.translate(0, title.getHeight() + margin / 2f);
        description.draw(canvas);
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean clicked = Math.hypot(event.getX() - cx, event.getY() - cy) <= radius;
            ((ViewGroup) getParent()).removeView(this);
            if (listener != null)
                listener.onDismissed(clicked);
        }
        return true;
    }
}
