// Stand-in written for this project: replaces Banner of the Banner Slider library, which no registry here serves.
package ss.com.bannerslider.banners;

import android.widget.ImageView;

/** One slide of a BannerSlider. */
public abstract class Banner {

    /** Shows this slide's image in the given view. */
    public abstract void display(ImageView view);
}
