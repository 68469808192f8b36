/*
 * Runs a five-page intro built on the AppIntro library. The first four pages are
 * IntroSlideFragment instances that differ only in the int "type" argument (1 to 4), and the fifth
 * is an IntroSlideFiveFramgement. A static reference to the live activity is set in onCreate and
 * cleared in onDestroy so other code can reach it. Resume and pause are reported to AppController.
 * Pressing done opens SelectCity.
 */
package me.ralrarex.onlinedelivery;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

import me.ralrarex.application.AppController;
import me.ralrarex.classes.Functions;
import me.ralrarex.fragments.IntroSlideFiveFramgement;
import me.ralrarex.fragments.IntroSlideFragment;

public class ApplicationIntro extends AppIntro {
    /**
     * Static handle to the running intro. It is null before the first onCreate and after
     * onDestroy, so callers must check for null.
     */
    private static AppCompatActivity instance;
    public ApplicationIntro() {
    }

    /**
     * Returns whatever onCreate last stored, or null once onDestroy has run.
     */
    public static AppCompatActivity getInstance() {
        return instance;
    }

    void setStatusBarTranslucent() {
        // Lets the slides draw under the status bar.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Published before the slides are built, so fragments created in initSlides can already
        // reach the activity through getInstance.
        instance = this;
        Functions.setLocal();
        setStatusBarTranslucent();
        initSlides();
        setColorTransitionsEnabled(true);
        setDoneText(getString(R.string.SkipDemoToBranch));
        // createFromAsset throws if an asset file is missing, so both font files must ship in
        // assets.
        Typeface iranSansFont = Typeface.createFromAsset(this.getAssets(), "IRANSansMobile.ttf");
        Typeface iranSansfontLight = Typeface.createFromAsset(this.getAssets(), "IRANSansMobile_Light.ttf");
        setDoneTextTypeface(iranSansFont);
        setSkipText(getString(R.string.Skip));
        setSkipTextTypeface(iranSansfontLight);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity registers itself as the running one while visible.
        AppController.activityResumed();
        AppController.setRunningActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
        // Cleared on pause so AppController does not keep pointing at an intro that is no longer
        // in front.
        AppController.setRunningActivity(null);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so the static field does not keep the destroyed activity
        // reachable.
        instance = null;
        super.onDestroy();
    }


    /**
     * Each slide gets its own Bundle because setArguments keeps the bundle it is given. Sharing
     * one bundle would leave every slide with the last "type" written.
     */
    private void initSlides() {
        Bundle arguments1 = new Bundle();
        Bundle arguments2 = new Bundle();
        Bundle arguments3 = new Bundle();
        Bundle arguments4 = new Bundle();
        IntroSlideFragment slide0 = new IntroSlideFragment();
        arguments1.putInt("type", 1);
        slide0.setArguments(arguments1);



        IntroSlideFragment slide1 = new IntroSlideFragment();
        arguments2.putInt("type", 2);
        slide1.setArguments(arguments2);

        IntroSlideFragment slide2 = new IntroSlideFragment();
        arguments3.putInt("type", 3);
        slide2.setArguments(arguments3);

        IntroSlideFragment slide3 = new IntroSlideFragment();
        arguments4.putInt("type", 4);
        slide3.setArguments(arguments4);

        // The order of the addSlide calls sets the page order. Pager index 4 is the fifth,
        // non-typed slide.
        addSlide(slide0);
        addSlide(slide1);
        addSlide(slide2);
        addSlide(slide3);
        addSlide(new IntroSlideFiveFramgement());
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Jumps to pager index 4 when the layout is not right-to-left, and to index 0 when it is.
        if (!isRtl())
            getPager().setCurrentItem(4);
        else
            getPager().setCurrentItem(0);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Starts SelectCity without calling finish, so back from SelectCity returns to the intro.
        super.onDonePressed(currentFragment);
        Intent intent = new Intent(this, SelectCity.class);
        startActivity(intent);
    }
}
