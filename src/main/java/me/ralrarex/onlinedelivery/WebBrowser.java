/*
 * Shows the page whose address arrives in the url extra inside a JavaScript-enabled WebView, with
 * the title extra in the toolbar. A progress bar tracks page loading. When no network is
 * available, a connection-problem layout stays visible and the page loads only once a retry finds
 * a connection. A performance trace named WebBrowser is started when the screen is created.
 */
package me.ralrarex.onlinedelivery;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.nornemex.toolbar.Toolbar;

import me.ralrarex.application.AppController;
import me.ralrarex.classes.Functions;

public class WebBrowser extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Both are read from the launching intent's extras and stay null when no extras were passed.
     */
    private String Url, Title;
    private ProgressBar progressBar;
    private WebView webView;
    private Button btnRetry;
    private RelativeLayout connectionProblemLayout;
    private TextView txtCaption;

    private void initUI() {
        Functions.setLocal();

        progressBar = findViewById(R.id.LoadedProgressbar);
        webView = findViewById(R.id.helpWebView);
        connectionProblemLayout = findViewById(R.id.connectionProblemLayout);
        txtCaption = findViewById(R.id.txtCaption);
        btnRetry = findViewById(R.id.btnRetry);
    }

    private void setFonts() {
        Typeface normalFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");

        txtCaption.setTypeface(normalFont);
        btnRetry.setTypeface(lightFont);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);

        Typeface normalFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(Title);
        toolbarTitle.setTypeface(normalFont);

        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as the running activity while it is resumed; onPause resets it to
        // null.
        AppController.activityResumed();
        AppController.setRunningActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.web_browser);

        FirebaseAnalytics.getInstance(this);
        Trace traceFirebaseWebBrowser = FirebasePerformance.getInstance().newTrace("WebBrowser");
        traceFirebaseWebBrowser.start();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Url = bundle.getString("url");
            Title = bundle.getString("title");
        }

        // The extras are read before initToolbar because it puts Title into the toolbar. initUI
        // must precede setFonts, which styles the views it finds.
        initUI();
        setFonts();
        initToolbar();

        webView.getSettings().setJavaScriptEnabled(true);
        // Initial scale 1, together with overview mode and a wide viewport, makes pages open
        // zoomed out to fit the screen width.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.setScrollbarFadingEnabled(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shows the bar again when a new load starts after an earlier one finished. At 100
                // the bar hides and resets to 0, so a load reporting 30, 80 and 100 ends with the
                // bar hidden and empty for the next page.
                if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(0);
                }
            }
        });

        // The page loads only with network access; otherwise the problem layout is shown and waits
        // for the retry button.
        if (Functions.isNetworkAccess(getBaseContext())) {
            connectionProblemLayout.setVisibility(View.GONE);

            webView.loadUrl(Url);

        } else {
            connectionProblemLayout.setVisibility(View.VISIBLE);
        }

        btnRetry.setOnClickListener(view -> {
            // Without network the click does nothing, and the problem layout stays visible.
            if (Functions.isNetworkAccess(getBaseContext())) {
                connectionProblemLayout.setVisibility(View.GONE);
                webView.loadUrl(Url);
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only the home item is handled, yet every item reports its click as consumed.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
