// Stand-in written for this project: replaces RemoteBanner of the Banner Slider library, which no registry here serves.
package ss.com.bannerslider.banners;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** A slide whose image is fetched from a URL (with Glide). */
public class RemoteBanner extends Banner {

    private final String imageUrl;

    public RemoteBanner(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void display(ImageView view) {
        Glide.with(view).load(imageUrl).into(view);
    }
}
