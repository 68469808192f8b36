/*
 * Checks the typed mobile locally, then posts it with the stored IMEI to the create-code endpoint
 * behind a wait dialog. When error is "0", it stores the mobile, user id and name in
 * SessionManager and register_code in AppConfig, then opens VerificationNumber and finishes. A
 * server error shows error_body as a toast and keeps the user on this screen. Network access is
 * checked before sending, and a failed request shows the same internet error toast.
 */
package me.ralrarex.onlinedelivery;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.nornemex.toolbar.Toolbar;

import java.util.HashMap;
import java.util.Map;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Functions;
import me.ralrarex.ui.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs in an existing member: asks the server to send a login code to the typed mobile, keeps the
 * returned user id and name, and hands over to VerificationNumber, whose code the server checks.
 */
public class Login extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private EditText edMobile;
    private Button btnLogin;
    private TextView txtDescription;
    private WaitDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.login);

        initToolbar();
        initUI();
        setFonts();

        // VerificationNumber's "change number" passes the number it had.
        Bundle bundle = getIntent().getExtras();
        // Both the extras and the key are checked, because a normal start carries neither.
        if (bundle != null && bundle.getString("mobile") != null)
            edMobile.setText(bundle.getString("mobile"));

        btnLogin.setOnClickListener(view -> {
            // Network access is checked before validation, so without it no field error is shown,
            // only the toast.
            if (!Functions.isNetworkAccess(getBaseContext()))
                Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
            else if (isMobileValid())
                sendCreateCodeRequest(edMobile.getText().toString());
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

        waitDialog = new WaitDialog();
        waitDialog.setCancelable(false);

        edMobile = findViewById(R.id.edMobile);
        btnLogin = findViewById(R.id.btnLogin);
        txtDescription = findViewById(R.id.txtDescription);
        // The filter caps input at 11 characters. Together with the length check in isMobileValid,
        // only exactly 11 characters can pass.
        edMobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
    }

    private void setFonts() {
        Typeface normalFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        edMobile.setTypeface(normalFont);
        btnLogin.setTypeface(lightFont);
        txtDescription.setTypeface(lightFont);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        Typeface normalFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(getString(R.string.ActivityLogin));
        toolbarTitle.setTypeface(normalFont);
        if (toolbar != null)
            toolbar.setOnMenuItemClickListener(this);
    }

    /**
     * Same rules as the register wizard's mobile step: 11 characters, a phone number, starting
     * with "09".
     */
    private boolean isMobileValid() {
        String mobile = edMobile.getText().toString();
        // An empty field gets its own message; every other rejection below shares a second
        // message.
        if (mobile.length() <= 0) {
            edMobile.setError(getString(R.string.inputErrorCellphone));
            return false;
        }
        // An 11-character entry starting with "09" passes if isGlobalPhoneNumber accepts it. One
        // starting with "08" fails on the prefix, and ten characters fail on length.
        if (mobile.length() < 11 || !PhoneNumberUtils.isGlobalPhoneNumber(mobile) || !mobile.startsWith("09")) {
            edMobile.setError(getString(R.string.inputErrorIncorrectCellphone));
            return false;
        }
        return true;
    }

    private void sendCreateCodeRequest(final String mobile) {
        // The dialog is non-cancelable, and both callbacks dismiss it before doing anything else.
        waitDialog.show(getFragmentManager(), "");
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.CREATE_CODE_URL, response -> {
            waitDialog.dismissAllowingStateLoss();
            try {
                JSONArray result = new JSONObject(response).getJSONArray("result");
                // Only the first element of result is read, and "0" is compared as a string.
                if (result.getJSONObject(0).getString("error").equals("0")) {
                    SessionManager sessionManager = new SessionManager(getBaseContext());
                    // The session is filled before VerificationNumber starts, so it already holds
                    // the mobile, id and name when that screen opens.
                    sessionManager.setMobile(mobile);
                    sessionManager.setUserId(result.getJSONObject(0).getInt("users_ID"));
                    sessionManager.setUsername(result.getJSONObject(0).getString("name"));
                    // optString returns an empty string when register_code is missing, where
                    // getString would throw and skip the hand-over.
                    AppConfig.REGISTER_CODE = result.getJSONObject(0).optString("register_code");
                    startActivity(new Intent(getBaseContext(), VerificationNumber.class));
                    // Finishing removes Login from the back stack; VerificationNumber's
                    // change-number path starts it afresh with the mobile extra.
                    finish();
                } else
                    Functions.showToast(getBaseContext(), result.getJSONObject(0).getString("error_body"));
            } catch (Exception ignored) {
            }
        }, error -> {
            waitDialog.dismissAllowingStateLoss();
            // Timeouts and network errors both end in the same internet error toast, and the typed
            // number stays in the field.
            Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", mobile);
                // The IMEI comes from SessionManager, not from the device at request time.
                params.put("IMEICode", new SessionManager(getBaseContext()).getIMEI());
                return params;
            }
        };
        strReq.setShouldCache(false);
        // With zero retries and a backoff multiplier of 1, one timeout of
        // AppConfig.TIME_OUT_DURATION milliseconds goes straight to the error listener, so no
        // second code request is sent.
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1.0F));
        AppController.getInstance().addToRequestQueue(strReq, "req_createCode");
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the home item closes the screen, but every item is reported as handled.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
