// Stand-in written for this project: replaces ZColor of the unavailable com.mzelzoghbi zgallery library.
package com.mzelzoghbi.zgallery.entities;

import android.graphics.Color;

/** A colour choice for the gallery screen. */
public enum ZColor {
    WHITE(Color.WHITE);

    public final int color;

    ZColor(int color) {
        this.color = color;
    }
}
