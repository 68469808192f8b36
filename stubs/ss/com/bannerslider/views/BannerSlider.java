// Stand-in written for this project: replaces BannerSlider of the Banner Slider library, which no registry here serves.
package ss.com.bannerslider.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ss.com.bannerslider.banners.Banner;

import java.util.ArrayList;
import java.util.List;

/** A pager of image slides; slide i is banner i of the list given to setBanners. */
public class BannerSlider extends ViewPager {

    public interface OnBannerClickListener {
        void onClick(int position);
    }

    private final List<Banner> banners = new ArrayList<>();
    private OnBannerClickListener onBannerClickListener;

    public BannerSlider(Context context) {
        this(context, null);
    }

    /**
     * This stub ignores the slider's own XML attributes and adds no page indicators or timed
     * auto-sliding, both of which the Banner Slider library provides; the slides here change only
     * when the user swipes.
     */
    public BannerSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return banners.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, final int position) {
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                banners.get(position).display(image);
                image.setOnClickListener(view -> {
                    if (onBannerClickListener != null)
                        onBannerClickListener.onClick(position);
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                return POSITION_NONE;
            }
        });
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        onBannerClickListener = listener;
    }

    public void removeAllBanners() {
        banners.clear();
        getAdapter().notifyDataSetChanged();
    }

    public void setBanners(List<Banner> banners) {
        this.banners.addAll(banners);
        getAdapter().notifyDataSetChanged();
    }
}
