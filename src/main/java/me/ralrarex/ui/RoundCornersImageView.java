package me.ralrarex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * ImageView with rounded corners that loads its picture from a URL through a Volley ImageLoader.
 * The change listener fires only when the loaded picture is set, not for drawables set directly
 * (such as a placeholder).
 */
public class RoundCornersImageView extends ImageView {

    public interface OnImageChangeListener {
        void onImageChanged();
    }

    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private final float radius;
    private OnImageChangeListener imageChangeListener;
    private ImageLoader.ImageContainer imageContainer;

    public RoundCornersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setImageChangeListener(OnImageChangeListener listener) {
        imageChangeListener = listener;
    }

    /**
     * Cancels any load still running for this view. Until the picture arrives the current drawable
     * stays; a failed load leaves it as it is.
     */
    public void setImageUrl(String url, ImageLoader loader) {
        if (imageContainer != null)
            imageContainer.cancelRequest();
        imageContainer = loader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                    if (imageChangeListener != null)
                        imageChangeListener.onImageChanged();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
