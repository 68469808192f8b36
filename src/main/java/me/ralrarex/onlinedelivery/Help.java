/*
 * Shows a wait dialog, posts to the help endpoint, and fills helpList from the reply. It then
 * tells the adapter, which initUI built over that same list, to redraw. The main layout and the
 * connection-problem layout are swapped by visibility. A successful reply shows the list; a server
 * error, a parse failure or a network error shows the problem layout. The retry button calls
 * getHelp again only when the device reports network access.
 */
package me.ralrarex.onlinedelivery;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.nornemex.toolbar.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ralrarex.adapters.HelpAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Functions;
import me.ralrarex.ui.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Help topics loaded from the server; a tap opens the topic's page (HelpAdapter). Any failure shows
 * the connection-problem layout with a retry button, as News does.
 */
public class Help extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Built once and shown for each request. Being non-cancelable, it cannot be dismissed while a
     * request is running.
     */
    private WaitDialog waitDialog;

    private RecyclerView helpRecyclerView;
    /**
     * The same list object is handed to HelpAdapter, so it must be cleared and refilled in place,
     * not replaced, for notifyDataSetChanged to show new topics.
     */
    private List<me.ralrarex.classes.Help> helpList;
    private HelpAdapter helpAdapter;

    private RelativeLayout connectionProblemLayout;
    private RelativeLayout mainLayout;

    private TextView txtCaption;
    private Button btnRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.help);

        initToolbar();
        initUI();
        setFonts();

        // Without network access no request is sent, and the problem layout stays up until a retry
        // succeeds.
        if (Functions.isNetworkAccess(getBaseContext()))
            getHelp();
        else
            showConnectionProblem();

        // With network access the tap repeats the request; without it the tap has no effect.
        btnRetry.setOnClickListener(v -> {
            if (Functions.isNetworkAccess(getBaseContext()))
                getHelp();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.activityResumed();
        AppController.setRunningActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    private void initUI() {
        Functions.setLocal();

        // Must exist before initUI builds the adapter on it below.
        helpList = new ArrayList<>();
        waitDialog = new WaitDialog();
        waitDialog.setCancelable(false);

        helpRecyclerView = findViewById(R.id.helpRecyclerView);
        connectionProblemLayout = findViewById(R.id.connectionProblemLayout);
        mainLayout = findViewById(R.id.mainLayout);
        txtCaption = findViewById(R.id.txtCaption);
        btnRetry = findViewById(R.id.btnRetry);

        // The adapter gets the shared list, a context and this activity.
        helpAdapter = new HelpAdapter(helpList, getBaseContext(), this);
        helpRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        helpRecyclerView.setAdapter(helpAdapter);
    }

    private void setFonts() {
        Typeface normalFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        txtCaption.setTypeface(normalFont);
        btnRetry.setTypeface(lightFont);
    }

    private void showConnectionProblem() {
        connectionProblemLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
    }

    /**
     * Reply: result[0].help = [{title, url}], shown in the server's order.
     */
    private void getHelp() {
        // The dialog is dismissed in both callbacks with dismissAllowingStateLoss, so it closes
        // even if the activity's state was already saved.
        waitDialog.show(getFragmentManager(), "");
        StringRequest request = new StringRequest(Request.Method.POST, AppConfig.APP_HELP_URL, response -> {
            waitDialog.dismissAllowingStateLoss();
            try {
                // Cleared before parsing, so a failed reply leaves no stale topics. The catch
                // below then calls notifyDataSetChanged so the adapter sees the emptied list.
                helpList.clear();
                // Only the first element of result is read. Its error field is compared as the
                // string "0"; any other value is a server-side error, and its message is in
                // error_body.
                JSONObject result = new JSONObject(response).getJSONArray("result").getJSONObject(0);
                if (result.getString("error").equals("0")) {
                    JSONArray topics = result.getJSONArray("help");
                    for (int i = 0; i < topics.length(); i++) {
                        me.ralrarex.classes.Help help = new me.ralrarex.classes.Help();
                        help.setTitle(topics.getJSONObject(i).getString("title"));
                        help.setURL(topics.getJSONObject(i).getString("url"));
                        helpList.add(help);
                    }
                    // Notified once, after every topic has been added.
                    helpAdapter.notifyDataSetChanged();
                    connectionProblemLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);
                } else {
                    showConnectionProblem();
                    Functions.showToast(getBaseContext(), result.getString("error_body"));
                }
            } catch (Exception e) {
                // A parse failure partway through can leave some topics in the list; notifying
                // keeps the adapter in step with whatever the list holds.
                helpAdapter.notifyDataSetChanged();
                showConnectionProblem();
            }
        }, error -> {
            waitDialog.dismissAllowingStateLoss();
            // Timeouts and network errors end here, showing the same problem layout with the retry
            // button.
            showConnectionProblem();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // A logged-in user sends their user id and IMEI; a guest sends an empty form.
                if (new SessionManager(getBaseContext()).isLoggedIn()) {
                    params.put("users_ID", String.valueOf(new SessionManager(getBaseContext()).getUserId()));
                    params.put("imei_code", new SessionManager(getBaseContext()).getIMEI());
                }
                return params;
            }
        };
        // Caching is off, so each open fetches the topics fresh from the server.
        request.setShouldCache(false);
        // With zero retries and a backoff multiplier of 1, a request that times out after
        // AppConfig.TIME_OUT_DURATION milliseconds goes straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1.0F));
        AppController.getInstance().addToRequestQueue(request, "get_help");
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        Typeface normalFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(getString(R.string.ActivityHelp));
        toolbarTitle.setTypeface(normalFont);
        if (toolbar != null)
            toolbar.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
