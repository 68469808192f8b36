package me.ralrarex.ui;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Turns an AppBarLayout's offsets into state changes: EXPANDED (0) when fully open, COLLAPSED (1)
 * once it is within the status-bar height of fully collapsed, IDLE (2) in between. Each state is
 * reported once, when it is entered.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public static final int EXPANDED = 0;
    public static final int COLLAPSED = 1;
    public static final int IDLE = 2;

    private final int statusBarHeight;
    private int currentState = IDLE;

    public AppBarStateChangeListener(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int state;
        if (verticalOffset == 0)
            state = EXPANDED;
        else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange() - statusBarHeight)
            state = COLLAPSED;
        else
            state = IDLE;
        if (state != currentState) {
            currentState = state;
            onStateChanged(appBarLayout, state);
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, int state);
}
