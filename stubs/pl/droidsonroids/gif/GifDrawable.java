// Stand-in written for this project: replaces GifDrawable of android-gif-drawable, whose native decoder does not load on the JVM that runs the app here.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * An animated GIF read from the assets, decoded frame by frame with Glide's GIF decoder. It plays
 * once drawn, loopCount times (0: without end), at the given speed.
 */
public class GifDrawable extends Drawable implements Runnable {

    private final StandardGifDecoder decoder;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap frame;
    private int loopCount;
    private int loopsDone;
    private float speed = 1f;
    private boolean scheduled;

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
            @Override
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                return Bitmap.createBitmap(width, height, config);
            }

            @Override
            public void release(Bitmap bitmap) {
            }

            @Override
            public byte[] obtainByteArray(int size) {
                return new byte[size];
            }

            @Override
            public void release(byte[] bytes) {
            }

            @Override
            public int[] obtainIntArray(int size) {
                return new int[size];
            }

            @Override
            public void release(int[] array) {
            }
        });
        try (InputStream in = assets.open(assetName)) {
            if (decoder.read(in, in.available()) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0)
                throw new IOException("Not a readable GIF: " + assetName);
        }
        seekToFrame(0);
    }

    /** Shows the given frame (decoding the frames before it, which it is drawn over). */
    public void seekToFrame(int frameIndex) {
        decoder.resetFrameIndex();
        for (int i = 0; i <= Math.min(frameIndex, decoder.getFrameCount() - 1); i++) {
            decoder.advance();
            frame = decoder.getNextFrame();
        }
        invalidateSelf();
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public void run() {
        scheduled = false;
        decoder.advance();
        if (decoder.getCurrentFrameIndex() == 0)
            loopsDone++;
        frame = decoder.getNextFrame();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (frame != null)
            canvas.drawBitmap(frame, null, getBounds(), paint);
        boolean lastFrame = decoder.getCurrentFrameIndex() == decoder.getFrameCount() - 1;
        if (!scheduled && decoder.getFrameCount() > 1 && !(lastFrame && loopCount > 0 && loopsDone + 1 >= loopCount)) {
            scheduled = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + (long) (decoder.getNextDelay() / speed));
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return decoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return decoder.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
