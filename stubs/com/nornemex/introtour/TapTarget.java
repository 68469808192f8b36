// Stand-in written for this project: replaces TapTarget of the unavailable com.nornemex introtour library.
package com.nornemex.introtour;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

/** One highlight of a tour: a view (or fixed screen bounds) with a title and a description. */
public class TapTarget {

    final View view;
    final Rect bounds;
    final CharSequence title;
    final CharSequence description;
    int textColorRes;
    int outerCircleColorRes;
    Typeface typeface;
    boolean drawShadow;
    boolean transparentTarget;
    int id;

    private TapTarget(View view, Rect bounds, CharSequence title, CharSequence description) {
        this.view = view;
        this.bounds = bounds;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        if (view == null)
            throw new IllegalArgumentException("The target view must not be null");
        return new TapTarget(view, null, title, description);
    }

    public static TapTarget forBounds(Rect bounds, CharSequence title, CharSequence description) {
        return new TapTarget(null, new Rect(bounds), title, description);
    }

    public TapTarget textColor(int colorRes) {
        textColorRes = colorRes;
        return this;
    }

    public TapTarget textTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public TapTarget drawShadow(boolean drawShadow) {
        this.drawShadow = drawShadow;
        return this;
    }

    public TapTarget outerCircleColor(int colorRes) {
        outerCircleColorRes = colorRes;
        return this;
    }

    public TapTarget transparentTarget(boolean transparent) {
        transparentTarget = transparent;
        return this;
    }

    public TapTarget id(int id) {
        this.id = id;
        return this;
    }

    /** The target's bounds in screen coordinates. */
    Rect screenBounds() {
        if (view == null)
            return bounds;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
