/*
 * Drives the about screen. It binds views from the about layout, fills a support row from
 * AppConfig, sets asset typefaces and wires the contact links. onCreate runs initUI, then
 * setFonts, then initToolbar. That order matters because setFonts, initToolbar and the click
 * listeners all use fields that initUI assigns. The team card opens the in-app WebBrowser, while
 * the web, chat, social and phone links launch external ACTION_VIEW or ACTION_DIAL intents.
 * onResume and onPause register and clear this activity as AppController's running activity, which
 * PopupCenter reads to decide where popups appear.
 */
package me.ralrarex.onlinedelivery;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornemex.toolbar.Toolbar;

import me.ralrarex.adapters.SupportAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.classes.Functions;

/**
 * Implements the toolbar's menu listener so initToolbar can register this activity itself.
 */
public class About extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private TextView txtAppVersion;
    private TextView txtArrowLeft;
    private TextView txtRalrarexTeam;
    private TextView txtRalrarexTeamDescription;
    private TextView txtWeb;
    private TextView txtTel;
    private TextView txtTelegram;
    private TextView txtSupport;
    private TextView txtAboutText;
    private TextView txtInstagram;
    private CardView ralrarexCardview;
    private CardView ralrarexTeamCardview;

    /**
     * Must run after initUI assigns toolbar. If toolbar is null, the title is still set but no
     * menu listener is attached.
     */
    private void initToolbar () {

        final TextView activityTitle = findViewById(R.id.toolbarTitle);

        Typeface regularFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");

        activityTitle.setText(getString(R.string.ActivityAbout));

        activityTitle.setTypeface(regularFont);

        if (toolbar != null)
            toolbar.setOnMenuItemClickListener(this);

    }

    private void initUI () {

        Functions.setLocal();

        toolbar = findViewById(R.id.toolbar);
        txtAppVersion = findViewById(R.id.txtAppVersion);
        txtArrowLeft = findViewById(R.id.txtArrowLeft);
        txtRalrarexTeam = findViewById(R.id.txtRalrarexTeam);
        txtRalrarexTeamDescription = findViewById(R.id.txtRalrarexTeamDescription);
        txtWeb = findViewById(R.id.txtWeb);
        txtTel = findViewById(R.id.txtTel);
        txtTelegram = findViewById(R.id.txtTelegram);
        txtInstagram = findViewById(R.id.txtInstagram);
        // supportCardview and supportRecyclerView stay local because they are only touched while
        // the support list is set up here.
        CardView supportCardview = findViewById(R.id.supportCardview);
        txtSupport = findViewById(R.id.txtSupport);
        txtAboutText = findViewById(R.id.txtAboutText);
        ralrarexCardview = findViewById(R.id.ralrarexCardview);
        ralrarexTeamCardview = findViewById(R.id.ralrarexTeamCardview);
        RecyclerView supportRecyclerView = findViewById(R.id.supportRecyclerView);

        // With an empty SUPPORT_LIST the card is GONE, and the RecyclerView gets no adapter or
        // layout manager.
        if (AppConfig.SUPPORT_LIST.size() > 0) {
            supportCardview.setVisibility(View.VISIBLE);
            SupportAdapter mSupportAdapter = new SupportAdapter(AppConfig.SUPPORT_LIST, About.this);
            // A horizontal layout with reverseLayout true places the first entry at the end side.
            // Both scroll checks return false, so the row never scrolls and shows only what fits.
            supportRecyclerView.setLayoutManager(new LinearLayoutManager(About.this,
                    LinearLayoutManager.HORIZONTAL, true) {
                @Override
                public boolean canScrollHorizontally() {
                    return false;
                }

                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
            supportRecyclerView.setAdapter(mSupportAdapter);
        } else {
            supportCardview.setVisibility(View.GONE);
        }

    }

    /**
     * Must run after initUI, since every field used here is assigned there.
     */
    private void setFonts () {

        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "narenjapp.ttf");
        Typeface mediumFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        txtAppVersion.setTypeface(lightFont);
        txtAboutText.setTypeface(regularFont);
        // The arrow and the contact fields use the icon font, so their text is glyphs rather than
        // words.
        txtArrowLeft.setTypeface(iconFont);
        txtRalrarexTeam.setTypeface(mediumFont);
        txtRalrarexTeamDescription.setTypeface(regularFont);
        txtWeb.setTypeface(iconFont);
        txtInstagram.setTypeface(iconFont);
        txtTel.setTypeface(iconFont);
        txtTelegram.setTypeface(iconFont);
        txtSupport.setTypeface(mediumFont);

    }

    @Override
    protected void onResume () {
        super.onResume();
        AppController.activityResumed();
        // PopupCenter shows popups only over the activity registered here.
        AppController.setRunningActivity(this);
    }

    @Override
    protected void onPause () {
        super.onPause();
        AppController.activityPaused();
        // Android pauses the old activity before resuming the next one, so clearing the reference
        // here does not undo the next activity's registration.
        AppController.setRunningActivity(null);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This static flag is set before setContentView so the about layout inflates with compat
        // vector support enabled.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.about);

        initUI();
        setFonts();
        initToolbar();

        ralrarexCardview.setOnClickListener(view -> {

        });

        // No new-task flag is needed here, because this activity starts WebBrowser directly.
        ralrarexTeamCardview.setOnClickListener(view -> {

            Intent browserIntent = new Intent(About.this, WebBrowser.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", AppConfig.ABOUT_URL);
            bundle.putString("title", getBaseContext().getString(R.string.RalrarexTeam));
            browserIntent.putExtras(bundle);
            startActivity(browserIntent);

        });

        txtWeb.setOnClickListener(view -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(AppConfig.RALRAREX_URL));
            startActivity(browserIntent);
        });

        txtTelegram.setOnClickListener(view -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW , Uri.parse("https://t.me/sample_delivery"));
            startActivity(browserIntent);
        });

        txtInstagram.setOnClickListener(view -> {
            Uri uri = Uri.parse("http://www.instagram.com/_u/sample_delivery");
            Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
            instagramIntent.setPackage("com.instagram.android");
            // Prefer the Instagram app, fall back to the browser
            if (Functions.isIntentAvailable(getBaseContext(), instagramIntent)) {
                startActivity(instagramIntent);
            } else {
                // The fallback drops the package restriction, so any ACTION_VIEW handler for the
                // same address can open it.
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.instagram.com/_u/" + "sample_delivery")));
            }
        });

        txtTel.setOnClickListener(view -> {
            Intent callCenter = new Intent(Intent.ACTION_DIAL);
            // AppConfig.RALRAREX_TEL is used as the whole data Uri, so it must carry its own
            // scheme, such as tel:. ACTION_DIAL only fills in the dialer and places no call.
            callCenter.setData(Uri.parse(AppConfig.RALRAREX_TEL));
            startActivity(callCenter);
        });

    }

    /**
     * Returns true for every item, marking each click as handled, but only android.R.id.home acts,
     * and it does so by closing this screen.
     */
    @Override
    public boolean onMenuItemClick (MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

}
