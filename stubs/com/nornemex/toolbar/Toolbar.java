// Stand-in written for this project: replaces the Toolbar of the unavailable com.nornemex toolbar library.
package com.nornemex.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;

import androidx.appcompat.view.menu.ActionMenuItem;

/**
 * An AndroidX Toolbar (which inflates its {@code app:menu} itself) that also reports the navigation
 * tap to the menu listener, as an item whose id is {@code android.R.id.home}. Without an
 * {@code app:navigationIcon} in the layout it shows the up arrow once a listener is set.
 */
public class Toolbar extends androidx.appcompat.widget.Toolbar {

    public interface OnMenuItemClickListener extends androidx.appcompat.widget.Toolbar.OnMenuItemClickListener {
    }

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnMenuItemClickListener(androidx.appcompat.widget.Toolbar.OnMenuItemClickListener listener) {
        super.setOnMenuItemClickListener(listener);
        if (listener == null) {
            setNavigationOnClickListener(null);
            return;
        }
        if (getNavigationIcon() == null) {
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
            setNavigationContentDescription(androidx.appcompat.R.string.abc_action_bar_up_description);
        }
        final MenuItem home = new ActionMenuItem(getContext(), 0, android.R.id.home, 0, 0, getNavigationContentDescription());
        setNavigationOnClickListener(view -> listener.onMenuItemClick(home));
    }
}
