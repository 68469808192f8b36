/*
 * One generic intro slide whose color, picture, title and description are chosen by an integer
 * "type" argument from 1 to 4. onCreate reads the type, then onCreateView inflates the layout and
 * initUI fills it for that type before setFonts styles the two text views.
 * getDefaultBackgroundColor returns the same color per type that initUI paints, and
 * setBackgroundColor lets the intro library recolor the inflated root view.
 */
package me.ralrarex.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;

import me.ralrarex.onlinedelivery.R;

public class IntroSlideFragment extends Fragment implements ISlideBackgroundColorHolder {

    /**
     * Values accepted in the "type" argument. Each one selects one case in initUI and a matching
     * case in getDefaultBackgroundColor.
     */
    public static final int TYPE_SLIDE_ONE = 1;
    public static final int TYPE_SLIDE_TOW = 2;
    public static final int TYPE_SLIDE_TREE = 3;
    public static final int TYPE_SLIDE_FOUR = 4;


    /**
     * 0 means no type. For any value outside 1..4 the views keep their layout defaults and
     * getDefaultBackgroundColor returns Color.TRANSPARENT.
     */
    private int slideType = 0;

    private View rootView;
    private TextView txtTitle, txtDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set before the fragment is created. A missing "type" key reads as
        // 0, the no-type value.
        slideType = getArguments().getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.intro_slide, container, false);
        initUI();
        setFonts();

        return rootView;
    }

    private void initUI() {
        RelativeLayout rootLayout = rootView.findViewById(R.id.rootLayout);
        txtTitle = rootView.findViewById(R.id.txtTitle);
        txtDescription = rootView.findViewById(R.id.txtDescription);
        ImageView img = rootView.findViewById(R.id.img);


        // Each case sets the background, the image and both texts together. A new slide needs a
        // constant, a case here and a matching case in getDefaultBackgroundColor, or its colors
        // will disagree.
        switch (slideType) {
            case TYPE_SLIDE_ONE:
                rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.slideOneColor));
                img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.slide01));
                txtTitle.setText(getString(R.string.SlideOneTitle));
                txtDescription.setText(getString(R.string.SlideOneDescription));
                break;
            case TYPE_SLIDE_TOW:
                rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.slideTowColor));
                img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.slide02));
                txtTitle.setText(getString(R.string.SlideTowTitle));
                txtDescription.setText(getString(R.string.SlideTowDescription));
                break;
            case TYPE_SLIDE_TREE:
                rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.slideTreeColor));
                img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.slide03));
                txtTitle.setText(getString(R.string.SlideTreeTitle));
                txtDescription.setText(getString(R.string.SlideTreeDescription));
                break;
            case TYPE_SLIDE_FOUR:
                rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.slideFourColor));
                img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.slide04));
                txtTitle.setText(getString(R.string.SlideFourTitle));
                txtDescription.setText(getString(R.string.SlideFourDescription));
                break;
        }

    }

    private void setFonts() {
        // The title uses the medium weight and the description the regular weight of the same font
        // family. txtTitle and txtDescription must already have been looked up by initUI.
        Typeface typefaceBold = Typeface.createFromAsset(getContext().getAssets(), "IRANSansMobile_Medium.ttf");
        Typeface typefaceNormal = Typeface.createFromAsset(getContext().getAssets(), "IRANSansMobile.ttf");
        txtTitle.setTypeface(typefaceBold);
        txtDescription.setTypeface(typefaceNormal);
    }

    @Override
    public int getDefaultBackgroundColor() {
        // Mirrors the colors chosen in initUI: type 3 gives slideTreeColor both here and as the
        // layout background.
        switch (slideType) {
            case TYPE_SLIDE_ONE:
                return ContextCompat.getColor(getContext(), R.color.slideOneColor);
            case TYPE_SLIDE_TOW:
                return ContextCompat.getColor(getContext(), R.color.slideTowColor);
            case TYPE_SLIDE_TREE:
                return ContextCompat.getColor(getContext(), R.color.slideTreeColor);
            case TYPE_SLIDE_FOUR:
                return ContextCompat.getColor(getContext(), R.color.slideFourColor);
        }

        // Fully transparent is returned for an unknown type.
        return Color.TRANSPARENT;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Ignored until onCreateView has inflated rootView. This colors the inflated root, while
        // initUI colored the view with id rootLayout.
        if (rootView != null) {
            rootView.setBackgroundColor(backgroundColor);
        }
    }
}
