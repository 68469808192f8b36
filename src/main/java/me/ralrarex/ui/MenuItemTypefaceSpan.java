package me.ralrarex.ui;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws and measures the spanned text (popup-menu titles) with a loaded Typeface; the family name
 * given to the constructor is not used.
 */
public class MenuItemTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public MenuItemTypefaceSpan(String family, Typeface tf) {
        super(family);
        typeface = tf;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
