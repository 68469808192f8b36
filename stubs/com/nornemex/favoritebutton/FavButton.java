// Stand-in written for this project: replaces FavButton of the unavailable com.nornemex favoritebutton library.
package com.nornemex.favoritebutton;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * A heart toggle: the shape is the alpha of a raw image, painted in the button colour when
 * unchecked and in the fill colour when checked. After init, a tap flips the state before the
 * click listener runs. This stand-in draws no shine, flashing or random colours.
 */
public class FavButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect frame = new Rect();
    private Bitmap shape;
    private int btnColor = Color.GRAY;
    private int btnFillColor = Color.RED;
    private boolean checked;
    private boolean initialized;

    public FavButton(Context context) {
        super(context);
    }

    public FavButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBtnColor(int color) {
        btnColor = color;
        invalidate();
    }

    public void setBtnFillColor(int color) {
        btnFillColor = color;
        invalidate();
    }

    /** Takes the shape from a raw image resource (its alpha channel is the mask). */
    public void setShapeResource(int rawRes) {
        try (InputStream in = getResources().openRawResource(rawRes)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            shape = image == null ? null : image.extractAlpha();
        } catch (IOException e) {
            shape = null;
        }
        invalidate();
    }

    public void enableFlashing(boolean enable) {
    }

    public void setAllowRandomColor(boolean allow) {
    }

    public void setShineEnable(boolean enable) {
    }

    public void setShineCount(int count) {
    }

    public void setBigShineColor(int color) {
    }

    public void setSmallShineColor(int color) {
    }

    public void init(Activity activity) {
        initialized = true;
        setClickable(true);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    public void showAnim() {
        animate().cancel();
        setScaleX(0.6f);
        setScaleY(0.6f);
        animate().scaleX(1f).scaleY(1f).setDuration(300).start();
    }

    @Override
    public boolean performClick() {
        if (initialized) {
            if (!checked)
                showAnim();
            setChecked(!checked);
        }
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(checked ? btnFillColor : btnColor);
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        frame.set(left, top, left + size, top + size);
        if (shape != null)
            canvas.drawBitmap(shape, null, frame, paint);
        else
            canvas.drawCircle(frame.exactCenterX(), frame.exactCenterY(), size / 2f, paint);
    }
}
