// Stand-in written for this project: replaces StatusBarUtil of the unavailable com.nornemex statusbarutil library.
package com.nornemex.statusbarutil;

import android.content.Context;

public class StatusBarUtil {

    /** The status bar height in pixels, from the framework's "status_bar_height" dimension (0 if absent). */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }
}
