// Stand-in written for this project: replaces AppIntro of the AppIntro library, which Maven Central serves only built on the old support library, not on the AndroidX that this app uses.
package com.github.paolorotolo.appintro;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.onlinedelivery.R;

/**
 * A pager of slide fragments with a Skip button on every slide but the last, where a Done button
 * stands instead. Right to left, the slides run from the right (the first slide is the last page).
 * With colour transitions on, two slides in view share a blend of their background colours.
 */
public abstract class AppIntro extends AppCompatActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private Button skipButton;
    private Button doneButton;
    private boolean colorTransitionsEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new ViewPager(this);
        pager.setId(R.id.introPager);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return slides.get(slideIndex(position));
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (colorTransitionsEnabled && position + 1 < slides.size())
                    blendColors(slides.get(slideIndex(position)), slides.get(slideIndex(position + 1)), positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });

        skipButton = new Button(this);
        skipButton.setText("Skip");
        skipButton.setOnClickListener(view -> onSkipPressed(currentSlide()));
        doneButton = new Button(this);
        doneButton.setText("Done");
        doneButton.setOnClickListener(view -> onDonePressed(currentSlide()));
        LinearLayout bar = new LinearLayout(this);
        for (Button button : new Button[]{skipButton, doneButton}) {
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTextColor(Color.WHITE);
            bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        FrameLayout root = new FrameLayout(this);
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null && isRtl())
            pager.setCurrentItem(slides.size() - 1, false);
        updateButtons();
    }

    public void addSlide(@NonNull Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
    }

    public void setColorTransitionsEnabled(boolean enabled) {
        colorTransitionsEnabled = enabled;
    }

    public void setDoneText(CharSequence text) {
        doneButton.setText(text);
    }

    public void setSkipText(CharSequence text) {
        skipButton.setText(text);
    }

    public void setDoneTextTypeface(Typeface typeface) {
        doneButton.setTypeface(typeface);
    }

    public void setSkipTextTypeface(Typeface typeface) {
        skipButton.setTypeface(typeface);
    }

    protected boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public ViewPager getPager() {
        return pager;
    }

    /** Called by the Skip button with the slide in view. */
    public void onSkipPressed(Fragment currentFragment) {
    }

    /** Called by the Done button with the slide in view. */
    public void onDonePressed(Fragment currentFragment) {
    }

    /** The slide shown at a pager position (the pages run backwards right to left). */
    private int slideIndex(int position) {
        return isRtl() ? slides.size() - 1 - position : position;
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(slideIndex(pager.getCurrentItem()));
    }

    private void updateButtons() {
        boolean last = !slides.isEmpty() && slideIndex(pager.getCurrentItem()) == slides.size() - 1;
        skipButton.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.INVISIBLE);
    }

    private void blendColors(Fragment first, Fragment second, float offset) {
        if (!(first instanceof ISlideBackgroundColorHolder) || !(second instanceof ISlideBackgroundColorHolder)
                || !first.isAdded() || !second.isAdded())
            return;
        ISlideBackgroundColorHolder a = (ISlideBackgroundColorHolder) first;
        ISlideBackgroundColorHolder b = (ISlideBackgroundColorHolder) second;
        int color = (int) argbEvaluator.evaluate(offset, a.getDefaultBackgroundColor(), b.getDefaultBackgroundColor());
        a.setBackgroundColor(color);
        b.setBackgroundColor(color);
    }
}
