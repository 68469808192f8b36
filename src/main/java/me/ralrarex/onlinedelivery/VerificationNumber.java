/*
 * Lets the user type a four-digit verification code into four one-character fields and submit it
 * to the login endpoint, along with the stored mobile number and device data. After each edit,
 * text watchers rebuild the code and move focus forward, while key listeners move focus back on
 * delete; the has* flags link these two. A 60-second countdown blocks the back key and keeps the
 * resend and change-number buttons disabled until it ends. A successful login marks the session as
 * logged in and shows a welcome dialog that leads on to city selection.
 */
package me.ralrarex.onlinedelivery;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import com.nornemex.toolbar.Toolbar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Functions;
import me.ralrarex.ui.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerificationNumber extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private EditText digitOne, digitTow, digitTree, digitFour;
    /**
     * Holds the four digit fields joined together, rebuilt by setCode; both submit paths send it
     * only when its length is exactly 4.
     */
    private String userRegisterCode;
    private TextView btnRegister;
    private ProgressBar pb;
    private Button btnResendCode, btnChangeNumber;
    private TextView txtCounter, DescriptionTextView, textViewResend;
    private WaitDialog waitDialog;
    private CountDownTimer timer;
    /**
     * True from the first countdown tick until onFinish. onBackPressed reads it, and the resend
     * handler uses it to cancel a running timer before restarting it.
     */
    boolean isTimerRunning = false;
    /**
     * Each flag is set in beforeTextChanged and records whether its field held text just before an
     * edit. This lets the key listener tell a delete that has just emptied the field from a delete
     * pressed on a field that was already empty.
     */
    private boolean hasFour = false, hasTree = false, hasTow = false;

    private void initUI() {
        Functions.setLocal();

        // Starts empty, so the length checks in the submit paths fail until the fields are filled.
        userRegisterCode = "";

        waitDialog = new WaitDialog();
        // The user can't dismiss the wait dialog; it is closed in the request callbacks.
        waitDialog.setCancelable(false);

        btnRegister = findViewById(R.id.btnRegister);
        btnResendCode = findViewById(R.id.btnResendCode);
        btnChangeNumber = findViewById(R.id.btnChangeNumber);
        pb = findViewById(R.id.progressBarQuality);
        digitOne = findViewById(R.id.digitOne);
        digitTow = findViewById(R.id.digitTow);
        digitTree = findViewById(R.id.digitTree);
        digitFour = findViewById(R.id.digitFour);
        DescriptionTextView = findViewById(R.id.DescriptionTextview);
        textViewResend = findViewById(R.id.textviewResend);
        txtCounter = findViewById(R.id.txtCounter);

        digitOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once the first field has any text, focus jumps to the second so digits can be
                // typed in one go. setCode runs either way, so clearing a field also shortens the
                // code.
                if (digitOne.getText().toString().length() > 0)
                    digitTow.requestFocus();

                setCode();
            }
        });


        digitTow.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Read before the change is applied, so it reflects the old content for the key
                // listener below.
                hasTow = digitTow.getText().length() > 0;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (digitTow.getText().toString().length() > 0)
                    digitTree.requestFocus();

                setCode();
            }
        });


        digitTree.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hasTree = digitTree.getText().toString().length() > 0;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (digitTree.getText().toString().length() > 0)
                    digitFour.requestFocus();

                setCode();
            }
        });

        digitFour.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hasFour = digitFour.getText().length() > 0;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The last field has no next field to focus, so it only refreshes the code.
                setCode();
            }
        });

        // On delete in an empty field, move back to the previous field and clear it
        digitTow.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Acts only when the field is empty. If it was already empty before its last edit,
                // a delete moves to digitOne and clears it. Otherwise the event just resets the
                // flag, so the delete that emptied the field doesn't also step back, but the next
                // delete does.
                if (digitTow.getText().toString().length() == 0) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && !hasTow) {
                        digitOne.requestFocus();
                        digitOne.setText(null);
                    } else {
                        hasTow = false;
                    }
                }
                // Returning false leaves the key event unconsumed, so the field still handles it
                // normally.
                return false;
            }
        });

        digitTree.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Same back-stepping rule as for digitTow, one field further along, moving to
                // digitTow.
                if (digitTree.getText().toString().length() == 0) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && !hasTree) {
                        digitTow.requestFocus();
                        digitTow.setText(null);
                    } else {
                        hasTree = false;
                    }
                }
                return false;
            }
        });

        digitFour.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Same rule again: a delete on an already empty last field steps back to digitTree
                // and clears it.
                if (digitFour.getText().toString().length() == 0) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && !hasFour) {
                        digitTree.requestFocus();
                        digitTree.setText(null);
                    } else {
                        hasFour = false;
                    }
                }
                return false;
            }
        });
    }

    private void setCode() {
        // Empty fields add nothing. For example, fields holding 1, 2, nothing and 4 give "124",
        // length 3, which the submit paths reject.
        userRegisterCode = digitOne.getText().toString() + digitTow.getText().toString() + digitTree.getText().toString() + digitFour.getText().toString();
    }

    private void setFonts() {
        Typeface normalFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");

        btnRegister.setTypeface(lightFont);
        btnResendCode.setTypeface(lightFont);
        btnChangeNumber.setTypeface(lightFont);
        DescriptionTextView.setTypeface(lightFont);
        textViewResend.setTypeface(lightFont);
        txtCounter.setTypeface(lightFont);
        digitOne.setTypeface(normalFont);
        digitTow.setTypeface(normalFont);
        digitTree.setTypeface(normalFont);
        digitFour.setTypeface(normalFont);
    }

    private void initToolbar() {
        // Only the listener registration is guarded against a missing toolbar; the title view is
        // used directly.
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);

        Typeface normalFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(getString(R.string.Enter));
        toolbarTitle.setTypeface(normalFont);

        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns true for every item, so the click counts as handled even for ids not listed.
        switch (menuItem.getItemId()) {
            // Mirrors the register button: it submits only with network access and a complete
            // four-character code, and does nothing for a shorter one.
            case R.id.action_register:
                if (Functions.isNetworkAccess(getBaseContext())) {
                    if (userRegisterCode.length() == 4) {
                        // The server checks the code and answers a wrong one with its error
                        sendLoginRequest(new SessionManager(getBaseContext()).getMobile(), new SessionManager(getBaseContext()).getIMEI(), userRegisterCode);
                    }
                } else {
                    Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
                }
                break;

            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // While the countdown runs, back presses are ignored; the toolbar home item still finishes
        // the screen.
        if (isTimerRunning)
            return;
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.verification_number);

        // initUI must run before setFonts and the listener setup below, since both use the views
        // it looks up.
        initToolbar();
        initUI();
        setFonts();

        // Both buttons stay disabled until the countdown's onFinish enables them.
        btnChangeNumber.setEnabled(false);
        btnResendCode.setEnabled(false);

        btnRegister.setOnClickListener(view -> {
            if (Functions.isNetworkAccess(getBaseContext())) {
                if (userRegisterCode.length() == 4) {
                    sendLoginRequest(new SessionManager(getBaseContext()).getMobile(), new SessionManager(getBaseContext()).getIMEI(), userRegisterCode);
                }
            } else {
                Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
            }
        });

        // Passes the stored mobile number to Login under the key "mobile" and finishes this
        // screen.
        btnChangeNumber.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("mobile", new SessionManager(getBaseContext()).getMobile());
            startActivity(new Intent(getBaseContext(), Login.class).putExtras(bundle));
            finish();
        });

        // Asks the server for a new code, restarts the 60-second countdown and disables both
        // buttons again until it ends. The timer restarts at once, without waiting for the
        // request's result.
        btnResendCode.setOnClickListener(view -> {
            if (Functions.isNetworkAccess(getBaseContext())) {
                sendCreateCodeRequest(new SessionManager(getBaseContext()).getMobile());
                // Cancels a countdown still in progress before starting it again from 60 seconds.
                if (isTimerRunning) {
                    timer.cancel();
                }
                timer.start();

                btnResendCode.setEnabled(false);
                btnChangeNumber.setEnabled(false);
            } else {
                Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
            }
        });

        // fillAfter keeps the animation's final state applied to the progress bar once it ends.
        Animation rotate = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_progressbar);
        rotate.setFillAfter(true);
        pb.startAnimation(rotate);

        txtCounter.setText(R.string.timeText);
        // Runs for 60000 ms with a tick every 1000 ms. A tick at 42500 ms left shows 42" (integer
        // division) and sets the progress to 42; onFinish shows 0" and empties the bar.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                txtCounter.setText(String.valueOf((millisUntilFinished / 1000)) + "\"");
                pb.setProgress(Integer.parseInt(String.valueOf(millisUntilFinished / 1000)));
                // Set on each tick rather than at start, so the flag turns true only when the
                // first tick arrives.
                isTimerRunning = true;
            }

            @Override
            public void onFinish() {
                isTimerRunning = false;
                txtCounter.setText("0\"");
                pb.setProgress(0);

                // These are the only places the two buttons get enabled, so a new code or a number
                // change is possible only after the countdown ends.
                btnResendCode.setEnabled(true);
                btnChangeNumber.setEnabled(true);
            }
        }.start();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The running activity is set here and reset to null in onPause.
        AppController.activityResumed();
        AppController.setRunningActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from updating the views of a destroyed activity.
        timer.cancel();
    }

    private void loginDonePopup() {
        // The dialog is not cancelable, so back presses and outside taps don't close it; the
        // continue button does.
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_done_popup);

        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final GifImageView checkMarkGif = dialog.findViewById(R.id.checkMarkGif);
        final TextView txtRegisterDone = dialog.findViewById(R.id.txtRegisterDone);
        final TextView btnContinue = dialog.findViewById(R.id.btnContinue);

        Typeface normalFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

        txtRegisterDone.setTypeface(normalFont);
        btnContinue.setTypeface(normalFont);

        // The greeting combines the stored username, a fixed suffix and the Welcome string.
        txtRegisterDone.setText(new SessionManager(getBaseContext()).getUsername() + " عزیز، " + getString(R.string.Welcome));

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), SelectCity.class);
                startActivity(intent);
                // Finishes the intro screen too when an instance still exists, then this screen,
                // so neither remains open beneath SelectCity.
                if(ApplicationIntro.getInstance() != null){
                    ApplicationIntro.getInstance().finish();
                }
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();

        // The GIF is set 750 ms after the dialog shows. It starts from frame 2 and plays once; if
        // the asset can't be read, the image stays as the layout left it.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    GifDrawable gifFromAssets = new GifDrawable(getAssets(), "gif/checkmark.gif");
                    gifFromAssets.seekToFrame(2);
                    gifFromAssets.setLoopCount(1);
                    checkMarkGif.setImageDrawable(gifFromAssets);
                } catch (IOException e) {
                }
            }
        }, 750);
    }


    /**
     * Shows the wait dialog, posts the login parameters and handles the reply. The body is read as
     * JSON with a result array whose first object holds error: "0" means success, and anything
     * else shows its error_body message. Any parse failure shows the cannot-connect message, while
     * a transport error shows the internet-access message.
     */
    private void sendLoginRequest(final String Mobile, final String IMEICode, final String RegisterCode) {
        waitDialog.show(this.getFragmentManager(), "");

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.LOGIN_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // dismissAllowingStateLoss lets the dialog close even if the response arrives
                // after the activity's state was saved.
                waitDialog.dismissAllowingStateLoss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jArr = jObj.getJSONArray("result");

                    if (jArr.getJSONObject(0).getString("error").equals("0")) {
                        // Clears the code that sendCreateCodeRequest stored, once login succeeds.
                        AppConfig.REGISTER_CODE = "";
                        new SessionManager(getBaseContext()).setLogin(true);
                        loginDonePopup();
                    } else {
                        Functions.showToast(getBaseContext(), jArr.getJSONObject(0).getString("error_body"));
                    }
                } catch (Exception e) {
                    Functions.showToast(getBaseContext(), getString(R.string.CantConnectToServer));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                waitDialog.dismissAllowingStateLoss();
                Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", Mobile);
                params.put("register_code", RegisterCode);
                params.put("device", Functions.getDeviceName());
                params.put("imei_code", IMEICode);
                params.put("a_token", new SessionManager(getBaseContext()).getToken());
                // The app version code is sent as its decimal string.
                params.put("user_app_version", String.valueOf(Functions.getAppVersionCode(getBaseContext())));
                return params;
            }

        };

        // There is no response caching, and the retry policy allows zero retries, so each submit
        // is a single attempt limited by AppConfig.TIME_OUT_DURATION.
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1f));
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }


    /**
     * Requests a fresh code for the given mobile number, with the same wait-dialog and error
     * handling as sendLoginRequest; on success it only stores the code and shows a toast.
     */
    private void sendCreateCodeRequest(final String Mobile) {
        waitDialog.show(this.getFragmentManager(), "");

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.CREATE_CODE_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                waitDialog.dismissAllowingStateLoss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jArr = jObj.getJSONArray("result");

                    if (jArr.getJSONObject(0).getString("error").equals("0")) {
                        // optString gives an empty string when register_code is absent, instead of
                        // throwing.
                        AppConfig.REGISTER_CODE = jArr.getJSONObject(0).optString("register_code");
                        Functions.showToast(getBaseContext(), getString(R.string.ResendCodeSuccess));

                    } else {
                        Functions.showToast(getBaseContext(), jArr.getJSONObject(0).getString("error_body"));
                    }
                } catch (Exception e) {
                    Functions.showToast(getBaseContext(), getString(R.string.CantConnectToServer));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                waitDialog.dismissAllowingStateLoss();
                Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", Mobile);
                // The device id is read from the session here rather than passed in, and is sent
                // under the name IMEICode.
                params.put("IMEICode", new SessionManager(getBaseContext()).getIMEI());
                return params;
            }

        };

        // Uses the same uncached, single-attempt policy as the login request.
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1f));
        AppController.getInstance().addToRequestQueue(strReq, "req_createCode");
    }
}
