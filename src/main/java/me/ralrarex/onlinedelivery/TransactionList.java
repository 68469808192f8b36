/*
 * Shows the signed-in user's current credit and a list of their credit transactions, fetched from
 * the server. onCreate binds the views, applies fonts and the toolbar, then either calls
 * getTransactions or, with no network, swaps the main layout for a connection-problem layout. That
 * layout's retry button repeats the same check. getTransactions posts the user's id and IMEI from
 * SessionManager, keeps a wait dialog open until Volley answers, and turns the reply into
 * Transaction objects for a TransactionAdapter. rootLayout and connectionProblemLayout are toggled
 * so that only one of them is visible after each attempt.
 */
package me.ralrarex.onlinedelivery;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.nornemex.toolbar.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ralrarex.adapters.TransactionAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Functions;
import me.ralrarex.classes.Transaction;
import me.ralrarex.ui.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionList extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private TextView txtCredit;
    private TextView txtCreditText;
    private CardView chargeAccount;
    private TextView txtChargeAccount;
    private ListView transactionListview;
    private TextView noTransactionTitle;
    private TextView noTransactionDesc;
    private RelativeLayout noTransactionLayout;
    private RelativeLayout connectionProblemLayout;
    private TextView txtCaption;
    private Button btnRetry;
    private RelativeLayout rootLayout;
    /**
     * Created once in initUI and reused for every fetch, including retries; it is shown at the
     * start of getTransactions and dismissed in both response paths.
     */
    private WaitDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.transaction_list);

        initUI();

        setFonts();

        initToolbar();

        // The network check happens before any request is queued; without access the list area is
        // hidden at once and nothing is sent.
        if (Functions.isNetworkAccess(getBaseContext())) {

            getTransactions();

        } else {

            rootLayout.setVisibility(View.GONE);
            connectionProblemLayout.setVisibility(View.VISIBLE);

        }

        // Retry repeats the startup branch, so each tap either starts a new fetch with its own
        // wait dialog or keeps the connection-problem layout up.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Functions.isNetworkAccess(getBaseContext())) {

                    getTransactions();

                } else {

                    rootLayout.setVisibility(View.GONE);
                    connectionProblemLayout.setVisibility(View.VISIBLE);

                }

            }
        });

        // Opens ChargeAccount; the list is not refetched on return, since getTransactions runs
        // only from onCreate and the retry button.
        chargeAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(TransactionList.this, ChargeAccount.class);
                startActivity(intent);

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen with AppController as the running activity; onPause resets it to
        // null, so the registration holds only while the screen is in the foreground.
        AppController.activityResumed();
        AppController.setRunningActivity(TransactionList.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    private void initToolbar() {

        TextView toolbarTitle = findViewById(R.id.toolbarTitle);

        Typeface txtFont_Toolbar = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(getString(R.string.ActivityUserAccount));
        toolbarTitle.setTypeface(txtFont_Toolbar);

        // findViewById gives null when the layout has no view with that id, and then menu clicks
        // are simply not wired.
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);

        }

    }

    private void initUI() {

        Functions.setLocal();

        waitDialog = new WaitDialog();

        toolbar = findViewById(R.id.toolbar);
        txtCreditText = findViewById(R.id.txtCreditText);
        txtCredit = findViewById(R.id.txtCredit);
        chargeAccount = findViewById(R.id.chargeAccount);
        txtChargeAccount = findViewById(R.id.txtChargeAccount);
        transactionListview = findViewById(R.id.transactionListview);
        noTransactionLayout = findViewById(R.id.noTransactionLayout);
        noTransactionTitle = findViewById(R.id.noTransactionTitle);
        noTransactionDesc = findViewById(R.id.noTransactionDesc);
        connectionProblemLayout = findViewById(R.id.connectionProblemLayout);
        txtCaption = findViewById(R.id.txtCaption);
        btnRetry = findViewById(R.id.btnRetry);
        rootLayout = findViewById(R.id.rootLayout);

    }

    private void setFonts() {

        Typeface txtFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface txtFont_Light = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface txtFont_Icon = Typeface.createFromAsset(getAssets(), "narenjapp.ttf");

        txtCredit.setTypeface(txtFont);
        txtCreditText.setTypeface(txtFont);
        txtChargeAccount.setTypeface(txtFont_Icon);
        noTransactionTitle.setTypeface(txtFont);
        noTransactionDesc.setTypeface(txtFont_Light);
        txtCaption.setTypeface(txtFont);
        btnRetry.setTypeface(txtFont_Light);

    }

    /**
     * Parses a server timestamp by dropping every colon, space and hyphen and reading the rest as
     * yyyyMMddHHmmss, so a value shaped yyyy-MM-dd HH:mm:ss becomes fourteen digits that fit the
     * pattern. It returns null when parsing fails, so a Transaction can carry a null date. The
     * format uses the device's default locale and time zone.
     */
    private Date convertToDate(String date) {

        String s = date;
        s = s.replace(":", "");
        s = s.replace(" ", "");
        s = s.replace("-", "");
        s = s.trim();
        String pattern = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        try {

            return sdf.parse(s);

        } catch (ParseException e) {
            return null;
        }

    }

    private void getTransactions() {

        // Shown before the request is queued; both listeners dismiss it with
        // dismissAllowingStateLoss, which does not throw if the activity has already saved its
        // state.
        waitDialog.show(getFragmentManager(), "");

        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.TRANSACTION_LIST_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                waitDialog.dismissAllowingStateLoss();

                try {

                    // The reply must hold a "result" array whose first object carries error,
                    // users_credit_show and either credit or error_body. A missing key or an empty
                    // array throws and ends in the catch below.
                    JSONObject responseObj = new JSONObject(response);
                    JSONArray result = responseObj.getJSONArray("result");

                    String error = result.getJSONObject(0).getString("error");
                    String users_credit_show = result.getJSONObject(0).getString("users_credit_show");
                    // The credit is written before the error flag is checked, so it is shown even
                    // when the server reports an error.
                    txtCredit.setText(users_credit_show + getString(R.string.Currency));

                    // Check for error node in json
                    if (error.equals("0")) {

                        JSONArray credit = result.getJSONObject(0).getJSONArray("credit");
                        List<Transaction> transactions = new ArrayList<>();

                        // Each element of credit becomes one non-header Transaction, kept in
                        // server order.
                        for (int i = 0; i < credit.length(); i++) {

                            Transaction transactionData = new Transaction();

                            transactionData.setDateText(credit.getJSONObject(i).getString("created_at_date"));
                            transactionData.setTime(credit.getJSONObject(i).getString("created_at_time"));
                            // credit_show is stored without its minus sign, and the sign alone
                            // sets the increased flag below. For example "-5000" is stored as
                            // "5000" with increased false, while "5000" keeps increased true.
                            transactionData.setCredits(credit.getJSONObject(i).getString("credit_show").replace("-", "").trim());
                            transactionData.setReason(credit.getJSONObject(i).getString("reason"));
                            transactionData.setDate(convertToDate(credit.getJSONObject(i).getString("created_at")));
                            transactionData.setIncreased(!credit.getJSONObject(i).getString("credit_show").contains("-"));
                            transactionData.setHeader(false);

                            transactions.add(transactionData);

                        }

                        // A successful reply restores the main layout, undoing the
                        // connection-problem state a previous failed attempt may have left.
                        rootLayout.setVisibility(View.VISIBLE);
                        connectionProblemLayout.setVisibility(View.GONE);

                        // An empty credit array shows the no-transaction layout in place of the
                        // list.
                        if (transactions.size() > 0) {

                            TransactionAdapter transactionAdapter = new TransactionAdapter(transactions, TransactionList.this);
                            transactionListview.setAdapter(transactionAdapter);
                            noTransactionLayout.setVisibility(View.GONE);
                            transactionListview.setVisibility(View.VISIBLE);

                        } else {

                            noTransactionLayout.setVisibility(View.VISIBLE);
                            transactionListview.setVisibility(View.GONE);

                        }


                    } else {

                        // On a server-reported error only a toast with error_body appears; the
                        // layouts keep whatever visibility they had before this request.
                        String error_body = result.getJSONObject(0).getString("error_body");
                        Functions.showToast(getBaseContext(), error_body);

                    }
                } catch (Exception e) {

                    // A reply that cannot be read is shown like a connection problem, with its
                    // retry button.
                    rootLayout.setVisibility(View.GONE);
                    connectionProblemLayout.setVisibility(View.VISIBLE);

                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Network failures, timeouts and HTTP errors from Volley all end here and show the
                // connection-problem layout with its retry button.
                waitDialog.dismissAllowingStateLoss();
                rootLayout.setVisibility(View.GONE);
                connectionProblemLayout.setVisibility(View.VISIBLE);

            }

        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // The body fields are built when Volley sends the request, each through a new
                // SessionManager over the base context.
                params.put("users_ID", String.valueOf(new SessionManager(getBaseContext()).getUserId()));
                params.put("imei_code", new SessionManager(getBaseContext()).getIMEI());

                return params;

            }
        };

        // Caching is off and the retry count is 0, so each call makes a single attempt. That
        // attempt waits at most AppConfig.TIME_OUT_DURATION milliseconds before the error listener
        // runs.
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1f));
        // Queued under the tag "get_events" on the application-wide queue held by AppController.
        AppController.getInstance().addToRequestQueue(strReq, "get_events");

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the home item is handled, and it closes this screen. True is returned for every
        // item, so every click counts as consumed.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

        }

        return true;
    }
}
