/*
 * Runs a sign-up wizard whose static mStep goes from 0 to 3: name, then mobile number with terms
 * acceptance, then a code the server sends to that number. nextButton moves forward and
 * backProgress moves back, keeping a ViewPager and a StepperIndicator in step with mStep, and it
 * validates the static userName, userMobile and userRegisterCode fields. Volley POST requests
 * register the user, create or resend a code and check it. Each request runs behind a WaitDialog,
 * and each response handler reads the first element of a "result" JSON array. A 60-second
 * CountDownTimer keeps the resend and change-number buttons locked, and a successful check logs
 * the session in and shows a popup that leads to city selection.
 */
package me.ralrarex.onlinedelivery;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import com.badoualy.stepperindicator.StepperIndicator;
import com.nornemex.toolbar.Toolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ralrarex.adapters.RegisterStepAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.DeliveryPrice;
import me.ralrarex.classes.Functions;
import me.ralrarex.ui.WaitDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the wizard pages and owns every network call and the verification timer; it
 * also listens for toolbar menu clicks so the home item can step back.
 */
public class RegisterWizard extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {
    // View

    private Toolbar toolbar;

    /**
     * Shows indicator positions 0 to 2, fewer than mStep has, since case 2 of nextButton sets it
     * to 2 and then moves mStep on to 3.
     */
    private StepperIndicator stepperIndicator;

    /**
     * btnNext is a TextView used as the wizard's only forward control; it is disabled while a
     * register request is in flight.
     */
    private TextView btnNext, txtCounter, textviewResend;
    private AppCompatCheckBox lawsCheckBox;
    private Button btnResendCode, btnChangeNumber;

    private ViewPager stepViewpager;

    /**
     * Hidden together with textviewResend and the two buttons until the verification stage shows,
     * and hidden again when the user goes back to the mobile page.
     */
    private RelativeLayout counterLayout;
    /**
     * Receives the remaining seconds from the timer, 60 down to 0, and also spins with the rotate
     * animation started in initUI.
     */
    private ProgressBar progressBarTimer;

    // Classes
    private WaitDialog waitDialog;
    /**
     * Sends in-app broadcasts reporting that the name or mobile input failed validation.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Null until the first startTimer call; each start replaces the reference with a new 60-second
     * timer.
     */
    private CountDownTimer timer;

    /**
     * Set true on each tick and false on finish or an explicit cancel; start() itself does not set
     * it, so it stays false until the first tick arrives.
     */
    boolean isTimerRunning = false;

    // Static variables
    public static int mStep = 0;
    /**
     * Within this class only clearRegisterSession writes these, so their values arrive from
     * outside it; being static, they outlive the activity until that reset.
     */
    public static String userName = "", userMobile = "", userRegisterCode = "";

    // Class variables
    private String registeredUserName = "", registeredUserMobile = "";
    /**
     * isRegistered records a successful register response; isRegisteredChanged is set by every
     * register response that carries an error field and lets case 2 of nextButton start the timer
     * once per response.
     */
    private boolean isRegistered = false, isRegisteredChanged = false;

    public static List<DeliveryPrice> deliveryPriceList = null;

    /**
     * initUI must run before initToolbar and setStepViewpager, because both use view fields that
     * initUI assigns; the broadcast manager is fetched before any click can reach nextButton.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.register_wizard);
        initUI();
        initToolbar();
        setStepViewpager();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        btnNext.setOnClickListener(v -> nextButton());

        // Jumps straight to the mobile page from any stage and hides the verification controls;
        // this button is enabled only by a finished countdown.
        btnChangeNumber.setOnClickListener(v -> {
            mStep = 1;
            stepViewpager.setCurrentItem(1);
            stepperIndicator.setCurrentStep(1);
            hideVerificationViews();
        });

        // Asks the server for a fresh code for the registered mobile; like change number, the
        // button is usable only after the countdown ends.
        btnResendCode.setOnClickListener(v -> sendCreateVerificationCode());

    }

    /**
     * Marks this activity as the running one in AppController while it is in the foreground;
     * onPause clears it again.
     */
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

    /**
     * Stops the countdown so its callbacks no longer update views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) timer.cancel();
    }

    /**
     * Advances the wizard according to mStep; case 1 and a successful register response raise
     * mStep and call this again, so one tap can run two cases in a row.
     */
    private void nextButton() {
        switch (mStep) {
            case 0:
                // A name needs three or more characters, e.g. "abc" moves to page 1 and mStep 1,
                // while "ab" stays on step 0.
                if (userName.length() >= 3) {
                    stepViewpager.setCurrentItem(1);
                    stepperIndicator.setCurrentStep(1);
                    mStep++;
                } else {
                    // The failure is reported by a local broadcast rather than shown here, with
                    // the current step in the extras.
                    Intent intent = new Intent("me.ralrarex.onlinedelivery.fragments.NormalStep.VALIDATION_NAME");
                    Bundle bundle = new Bundle();
                    bundle.putInt("step", mStep);
                    intent.putExtras(bundle);
                    localBroadcastManager.sendBroadcast(intent);
                }
                break;
            case 1:
                // The terms must be accepted before the number is even checked; otherwise only a
                // toast appears.
                if (lawsCheckBox.isChecked()) {
                    // A number must have at least 11 characters, pass
                    // PhoneNumberUtils.isGlobalPhoneNumber and start with 09; for example
                    // 09123456789 passes, while 9123456789 fails on both length and prefix.
                    if (userMobile.length() > 0 && userMobile.length() >= 11 && android.telephony.PhoneNumberUtils.isGlobalPhoneNumber(userMobile) && (userMobile.startsWith("09"))) {
                        // A first registration, or a name or number edited since the last accepted
                        // one, sends a new register request with Next disabled until its response
                        // or error; unchanged data skips the request and reaches case 2 by
                        // recursion.
                        if (!isRegistered) {
                            btnNext.setEnabled(false);
                            sendRegisterRequest();
                        } else if (!userMobile.equals(registeredUserMobile) || !userName.equals(registeredUserName)) {
                            btnNext.setEnabled(false);
                            sendRegisterRequest();
                        } else {
                            mStep++;
                            nextButton();
                        }
                    } else {
                        Intent intent = new Intent("me.ralrarex.onlinedelivery.fragments.NormalStep.VALIDATION_MOBILE");
                        Bundle bundle = new Bundle();
                        bundle.putInt("step", mStep);
                        intent.putExtras(bundle);
                        localBroadcastManager.sendBroadcast(intent);
                    }

                } else {
                    Functions.showToast(this, getString(R.string.please_accept_terms));
                }
                break;
            // Verification stage: page 0, indicator step 2 and the resend controls shown. The
            // timer starts only if none is ticking and a register response came in since the last
            // start, so going back and forward with unchanged data keeps the running countdown.
            case 2:
                stepViewpager.setCurrentItem(0);
                stepperIndicator.setCurrentStep(2);
                showVerificationViews();

                if (!isTimerRunning && isRegisteredChanged) {
                    startTimer();
                    isRegisteredChanged = false;
                }
                Functions.hideKeyboard(btnNext, getBaseContext());
                // mStep ends at 3, where the next tap submits the code.
                mStep++;
                break;
            case 3:
                if (Functions.isNetworkAccess(getBaseContext())) {
                    // Requires network access and exactly four characters, e.g. "123" only shows a
                    // toast and no request is sent.
                    if (userRegisterCode.length() == 4) {
                        // The server checks the code and answers a wrong one with its error
                        sendCheckVerificationCode(userRegisterCode);
                    } else {
                        Functions.showToast(getBaseContext(), getString(R.string.EnterVerificationCode));
                    }
                } else {
                    Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
                }
                break;
        }
    }

    /**
     * Attaches the adapter, opens page 2, the page backProgress also shows at step 0, and plays
     * the flip animation on the stepper once.
     */
    private void setStepViewpager() {

        RegisterStepAdapter adapter = new RegisterStepAdapter(getSupportFragmentManager());
        stepViewpager.setWillNotCacheDrawing(true);
        stepViewpager.setDrawingCacheEnabled(true);
        stepViewpager.setAdapter(adapter);

        stepViewpager.setCurrentItem(2);
        // A new wizard opens on the name page, so at step 0, whatever step a wizard left midway kept
        mStep = 0;

        Animator flipAnimator = AnimatorInflater.loadAnimator(getBaseContext(), R.animator.flip_step_indicator);
        flipAnimator.setTarget(stepperIndicator);
        flipAnimator.start();

    }

    /**
     * Assigns every view field, applies fonts and tint, disables the resend and change-number
     * buttons, starts the spinner and hides the verification controls.
     */
    private void initUI() {
        Functions.setLocal();

        deliveryPriceList = new ArrayList<>();

        // Dialogs
        waitDialog = new WaitDialog();
        // Not cancelable, so the user cannot close it while a request runs; each response and
        // error handler dismisses it.
        waitDialog.setCancelable(false);

        // Views
        toolbar = findViewById(R.id.toolbar);
        stepperIndicator = findViewById(R.id.stepperIndicator);
        btnNext = findViewById(R.id.btnNext);
        stepViewpager = findViewById(R.id.stepViewpager);

        textviewResend = findViewById(R.id.textviewResend);
        counterLayout = findViewById(R.id.counterLayout);
        progressBarTimer = findViewById(R.id.progressBarQuality);
        txtCounter = findViewById(R.id.txtCounter);
        btnChangeNumber = findViewById(R.id.btnChangeNumber);
        btnResendCode = findViewById(R.id.btnResendCode);
        lawsCheckBox = findViewById(R.id.lawCheckBox);
        // Tints the checkbox with the accent colour across API levels through the compat helper.
        CompoundButtonCompat.setButtonTintList(lawsCheckBox, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)));


        TextView txtWait = findViewById(R.id.txtWait);
        TextView txtCaption = findViewById(R.id.txtCaption);

        // Typeface
        Typeface regular = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface light = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        btnNext.setTypeface(regular);
        textviewResend.setTypeface(light);
        txtCounter.setTypeface(light);
        btnResendCode.setTypeface(regular);
        btnChangeNumber.setTypeface(regular);
        txtCaption.setTypeface(regular);
        txtWait.setTypeface(regular);

        TextView txtLaws = findViewById(R.id.txtLaws);
        txtLaws.setTypeface(regular);

        TextView txtAccept = findViewById(R.id.txtAccept);
        txtAccept.setTypeface(regular);

        // Both stay disabled until a countdown finishes.
        btnChangeNumber.setEnabled(false);
        btnResendCode.setEnabled(false);

        btnResendCode.setOnClickListener(v -> {
            if (Functions.isNetworkAccess(getBaseContext())) {
                resendVerificationCode();
            } else {
                Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
            }
        });

        // Opens the terms page in the in-app browser, passing its title and URL through the
        // extras.
        txtLaws.setOnClickListener(v -> {
            Intent intent = new Intent(RegisterWizard.this, WebBrowser.class);
            Bundle b = new Bundle();
            b.putString("title", getString(R.string.laws));
            b.putString("url", AppConfig.RALRAREX_LAWS_AND_TERMS_URL);
            intent.putExtras(b);
            startActivity(intent);
        });

        Animation rotate = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_progressbar);
        // setFillAfter keeps the rotated state once the animation ends.
        rotate.setFillAfter(true);
        progressBarTimer.startAnimation(rotate);

        txtCounter.setText(R.string.timeText);

        // The verification controls start hidden; case 2 of nextButton shows them.
        hideVerificationViews();
    }

    private void hideVerificationViews() {
        btnChangeNumber.setVisibility(View.INVISIBLE);
        btnResendCode.setVisibility(View.INVISIBLE);
        counterLayout.setVisibility(View.INVISIBLE);
        textviewResend.setVisibility(View.INVISIBLE);
    }

    private void showVerificationViews() {
        btnChangeNumber.setVisibility(View.VISIBLE);
        btnResendCode.setVisibility(View.VISIBLE);
        counterLayout.setVisibility(View.VISIBLE);
        textviewResend.setVisibility(View.VISIBLE);
    }

    /**
     * Creates and starts a new 60-second countdown that ticks every second; the register and
     * resend responses cancel a running one before a new one starts.
     */
    private void startTimer() {
        timer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Shows the whole seconds left with a trailing quote mark, e.g. 42500 ms left
                // gives 42".
                txtCounter.setText((millisUntilFinished / 1000) + "\"");
                // The long becomes an int through its string form; the values stay between 0 and
                // 60, so they fit.
                progressBarTimer.setProgress(Integer.parseInt(String.valueOf(millisUntilFinished / 1000)));
                isTimerRunning = true;
            }

            // At zero the resend and change-number buttons become usable.
            public void onFinish() {
                isTimerRunning = false;
                txtCounter.setText("0\"");
                progressBarTimer.setProgress(0);
                btnResendCode.setEnabled(true);
                btnChangeNumber.setEnabled(true);
            }
        };
        timer.start();
    }

    /**
     * The menu listener is attached only when the layout has a toolbar, so without one the home
     * item never reaches onMenuItemClick.
     */
    private void initToolbar() {

        // Views
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        // Values
        Typeface typeface = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        // set title and typeface
        toolbarTitle.setText(getString(R.string.ActivityRegisterUser));
        toolbarTitle.setTypeface(typeface);

        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(getString(R.string.ActivityRegisterUser));
        }
    }

    /**
     * From step 3 it returns to the mobile page at step 1 and hides the verification controls.
     * From steps 2 and 1 it shows page 2 and lowers mStep by one, with indicator 1 and 0
     * respectively. Step 0 is left to the callers, which close the activity instead.
     */
    private void backProgress() {
        switch (mStep) {
            case 3:
                stepViewpager.setCurrentItem(1);
                stepperIndicator.setCurrentStep(1);
                hideVerificationViews();
                mStep = 1;
                break;
            case 2:
                stepViewpager.setCurrentItem(2);
                stepperIndicator.setCurrentStep(1);
                mStep--;
                break;
            case 1:
                stepViewpager.setCurrentItem(2);
                stepperIndicator.setCurrentStep(0);
                mStep--;
                break;
        }
    }

    /**
     * The home item goes back one stage while past step 0 and closes the activity at step 0.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            if (mStep > 0) backProgress();
            else finish();
        }
        return false;
    }

    /**
     * The system back key follows the same rule as the home item.
     */
    @Override
    public void onBackPressed() {
        if (mStep > 0) backProgress();
        else super.onBackPressed();
    }

    /**
     * Snapshots the name and number the server just accepted; case 1 of nextButton compares
     * against these to decide on a new request, and the later code requests send
     * registeredUserMobile.
     */
    private void setRegisteredValues() {
        isRegistered = true;
        registeredUserName = userName;
        registeredUserMobile = userMobile;
    }

    /**
     * Posts the name, mobile, device identifiers and app version to the register URL; on a network
     * error it dismisses the dialog and re-enables Next, which case 1 disabled.
     */
    public void sendRegisterRequest() {
        waitDialog.show(getFragmentManager(), "");
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.REGISTER_URL, this::registerResponse, error -> {
            waitDialog.dismissAllowingStateLoss();
            btnNext.setEnabled(true);
            Functions.showToast(getBaseContext(), getString(R.string.CheckInternet));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("name", userName);
                params.put("mobile", userMobile);
                params.put("imei_code", new SessionManager(getBaseContext()).getIMEI());
                params.put("a_token", new SessionManager(getBaseContext()).getToken());
                params.put("user_app_version", String.valueOf(Functions.getAppVersionCode(getBaseContext())));
                params.put("device", Functions.getDeviceName());
                return params;
            }
        };
        strReq.setShouldCache(false);
        // A timeout with zero retries means Volley sends this POST once and never repeats it on a
        // slow reply.
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1.0F));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "register_user_req");
    }

    /**
     * Reads the "error" code of the first result element: 0 means registered, 2 sends the user to
     * Login, and any other value shows the server's error_body.
     */
    private void registerResponse(String response) {
        // The dialog and Next are restored before parsing, so a response that fails to parse still
        // leaves the wizard usable on step 1.
        waitDialog.dismissAllowingStateLoss();
        btnNext.setEnabled(true);

        try {
            JSONObject jObj = new JSONObject(response);
            JSONArray res = jObj.getJSONArray("result");
            String error = res.getJSONObject(0).getString("error");

            // Set before the branch, so a timer may start even when the server rejected the data.
            isRegisteredChanged = true;
            switch (error) {
                case "0":
                    setRegisteredValues();
                    // Cancelling and clearing the flag here lets case 2 start a fresh 60 seconds
                    // for the new number.
                    if (isTimerRunning) {
                        timer.cancel();
                        isTimerRunning = false;
                    }

                    new SessionManager(getBaseContext()).setMobile(userMobile);
                    // users_ID must read as an int; otherwise a JSONException ends the handler
                    // here, before the step advances.
                    new SessionManager(getBaseContext()).setUserId(res.getJSONObject(0).getInt("users_ID"));
                    new SessionManager(getBaseContext()).setUsername(userName);
                    AppConfig.REGISTER_CODE = res.getJSONObject(0).optString("register_code");
                    // Continue to the verification step
                    mStep++;
                    // mStep goes from 1 to 2, and the recursive call runs case 2, which leaves it
                    // at 3.
                    nextButton();
                    break;
                case "2":
                    // Opens Login, shows a long toast and closes the wizard.
                    Intent intent = new Intent(this, Login.class);
                    startActivity(intent);
                    Toast.makeText(getBaseContext(), getString(R.string.alreadyLogin), Toast.LENGTH_LONG).show();
                    finish();
                    break;
                default:
                    Functions.showToast(getBaseContext(), res.getJSONObject(0).getString("error_body"));
                    break;
            }

        } catch (JSONException ignored) {
        }
    }

    /**
     * Posts the registered mobile and IMEI to the create-code URL; its response handler restarts
     * the countdown.
     */
    private void resendVerificationCode() {
        waitDialog.show(getFragmentManager(), "");
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.CREATE_CODE_URL, this::responseResendVerificationCode, error -> {
            waitDialog.dismissAllowingStateLoss();
            Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", registeredUserMobile);
                params.put("IMEICode", new SessionManager(getBaseContext()).getIMEI());
                return params;
            }
        };
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1.0F));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "resendCodeReq");
    }

    /**
     * On success it stores the new register code, cancels a running countdown, starts a new one
     * and locks both buttons until it ends. Any exception, including bad JSON, shows a connection
     * toast.
     */
    private void responseResendVerificationCode(String response) {
        waitDialog.dismissAllowingStateLoss();
        try {
            JSONObject jObj = new JSONObject(response);
            JSONArray result = jObj.getJSONArray("result");
            if (result.getJSONObject(0).getString("error").equals("0")) {
                AppConfig.REGISTER_CODE = result.getJSONObject(0).optString("register_code");
                Functions.showToast(getBaseContext(), getString(R.string.ResendCodeSuccess));
                if (isTimerRunning) timer.cancel();
                startTimer();
                btnResendCode.setEnabled(false);
                btnChangeNumber.setEnabled(false);
            } else Functions.showToast(getBaseContext(), result.getJSONObject(0).getString("error_body"));
        } catch (Exception e) {
            Functions.showToast(getBaseContext(), getString(R.string.CantConnectToServer));
        }
    }

    /**
     * Sends the typed code with registeredUserMobile, the number the server accepted, together
     * with the device identifiers, to the login URL.
     */
    private void sendCheckVerificationCode(String registerCode) {
        waitDialog.show(getFragmentManager(), "");
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.LOGIN_URL, this::responseCheckVerificationCode, error -> {
            waitDialog.dismissAllowingStateLoss();
            Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", registeredUserMobile);
                params.put("register_code", registerCode);
                params.put("device", Functions.getDeviceName());
                params.put("imei_code", new SessionManager(getBaseContext()).getIMEI());
                params.put("a_token", new SessionManager(getBaseContext()).getToken());
                params.put("user_app_version", String.valueOf(Functions.getAppVersionCode(getBaseContext())));
                return params;
            }
        };
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1.0F));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_verification_code");
    }

    /**
     * Error 0 clears the stored code, marks the session logged in and shows the completion popup;
     * other codes show the server message and leave the user on the code step.
     */
    private void responseCheckVerificationCode(String response) {
        waitDialog.dismissAllowingStateLoss();
        try {
            JSONObject jObj = new JSONObject(response);
            JSONArray result = jObj.getJSONArray("result");
            if (result.getJSONObject(0).getString("error").equals("0")) {
                AppConfig.REGISTER_CODE = "";
                new SessionManager(getBaseContext()).setLogin(true);
                registerDonePopup();
            } else
                Functions.showToast(getBaseContext(), result.getJSONObject(0).getString("error_body"));
        } catch (Exception e) {
            Functions.showToast(getBaseContext(), getString(R.string.CantConnectToServer));
        }
    }

    /**
     * Called by the resend button; it posts the registered mobile and IMEI to the create-code URL.
     */
    private void sendCreateVerificationCode() {
        waitDialog.show(getFragmentManager(), "");
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.CREATE_CODE_URL, this::responseCreateVerificationCode, error -> {
            waitDialog.dismissAllowingStateLoss();
            Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", registeredUserMobile);
                params.put("imei_code", new SessionManager(getBaseContext()).getIMEI());

                return params;
            }
        };
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1.0F));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_createCode");
    }

    /**
     * On success it stores the new code, locks the resend and change-number buttons and starts a
     * countdown; the button that leads here is enabled only after the previous countdown finished.
     */
    private void responseCreateVerificationCode(String response) {
        waitDialog.dismissAllowingStateLoss();
        try {
            JSONObject jObj = new JSONObject(response);
            JSONArray result = jObj.getJSONArray("result");
            if (result.getJSONObject(0).getString("error").equals("0")) {
                AppConfig.REGISTER_CODE = result.getJSONObject(0).optString("register_code");
                btnResendCode.setEnabled(false);
                btnChangeNumber.setEnabled(false);
                startTimer();
            } else Functions.showToast(getBaseContext(), result.getJSONObject(0).getString("error_body"));
        } catch (Exception e) {
            Functions.showToast(getBaseContext(), getString(R.string.CantConnectToServer));
        }
    }

    /**
     * Shows a centred, non-cancelable dialog on a transparent background, so Continue is the only
     * way out. Continue resets the wizard statics, closes ApplicationIntro if an instance exists,
     * opens SelectCity and finishes this activity.
     */
    private void registerDonePopup() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_done_popup);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        GifImageView checkMarkGif = dialog.findViewById(R.id.checkMarkGif);
        TextView txtRegisterDone = dialog.findViewById(R.id.txtRegisterDone);
        TextView btnContinue = dialog.findViewById(R.id.btnContinue);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

        txtRegisterDone.setTypeface(typeface);
        btnContinue.setTypeface(typeface);

        txtRegisterDone.setText(getString(R.string.RegisterDone));

        btnContinue.setOnClickListener(v -> {
            clearRegisterSession();
            AppCompatActivity intro = ApplicationIntro.getInstance();
            if (intro != null) {
                intro.finish();
            }
            startActivity(new Intent(getBaseContext(), SelectCity.class));
            dialog.dismiss();
            finish();
        });

        dialog.show();

        final Handler mHandler = new Handler();
        // The checkmark GIF is loaded 750 ms after the dialog shows, starting at frame 2 and
        // playing once.
        mHandler.postDelayed(() -> {
            try {
                GifDrawable gifDrawable = new GifDrawable(getAssets(), "gif/checkmark.gif");
                gifDrawable.seekToFrame(2);
                gifDrawable.setLoopCount(1);
                checkMarkGif.setImageDrawable(gifDrawable);
            } catch (IOException ignored) {
            }
        }, 750);


    }

    /**
     * Resets the static step and inputs so a later wizard starts empty, and clears the registered
     * name and number snapshot.
     */
    private void clearRegisterSession() {
        mStep = 0;
        userRegisterCode = "";
        userName = "";
        userMobile = "";
        registeredUserName = "";
        registeredUserMobile = "";
    }
}
