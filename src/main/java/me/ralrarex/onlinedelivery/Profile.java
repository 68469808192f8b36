/*
 * Shows the signed-in user's name, mobile and telephone, fetched by a POST to the user-info
 * endpoint. The user can edit the name or the telephone in a popup, which posts both values back.
 * onCreate sets up the toolbar, looks up the views and applies fonts, in that order. It then
 * either loads the profile or shows a connection-problem layout, whose retry button repeats the
 * same network check. An edit is sent only when the popup value differs from the text it started
 * with and passes validation; on success the on-screen field is updated, and for the name the
 * session is updated too. Address and order-history taps open other activities with fixed extras.
 */
package me.ralrarex.onlinedelivery;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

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

public class  Profile extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    // User Interface
    private TextView txtProfileInfo;
    private TextView txtNameIcon, txtName, txtNameText;
    private TextView txtCellphoneIcon, txtCellphone, txtCellphoneText;
    private TextView txtTel, txtTelText;
    private TextView txtAddressIcon, txtAddressesText;
    private TextView txtProfileActivities, txtOrderHistory, txtActivityIcon;
    private Button btnEditName, btnEditTel, btnEditAddress, btnOrderHistory;
    private EditText etName, etCellphone, etTel;
    private RelativeLayout loadingPage, connectionProblemLayout;
    private WaitDialog waitDialog;
    private TextView txtWait;
    private TextView txtCaption;
    private Button btnRetry;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no Profile
     * activity is alive between those two calls.
     */
    private static Profile profileInstance = null;
    public static Profile getInstance(){ return profileInstance; }

    /**
     * Get User Interface Items
     */
    private void initUI() {
        Functions.setLocal();

        // Every id here must exist in R.layout.profile, which onCreate inflates before calling
        // initUI. A missing id leaves the field null, and setFonts then throws a
        // NullPointerException on it.
        txtProfileInfo = findViewById(R.id.txtProfileInfo);
        txtNameIcon = findViewById(R.id.txtNameIcon);
        txtName = findViewById(R.id.txtName);
        txtNameText = findViewById(R.id.txtNameText);
        txtCellphoneIcon = findViewById(R.id.txtCellphoneIcon);
        txtCellphone = findViewById(R.id.txtCellphone);
        txtCellphoneText = findViewById(R.id.txtCellphoneText);
        txtTel = findViewById(R.id.txtTel);
        txtTelText = findViewById(R.id.txtTelText);
        txtAddressIcon = findViewById(R.id.txtAddressIcon);
        txtAddressesText = findViewById(R.id.txtAddressesText);
        txtProfileActivities = findViewById(R.id.txtProfileActivities);
        txtActivityIcon = findViewById(R.id.txtActivityIcon);
        txtOrderHistory = findViewById(R.id.txtOrderHistory);
        btnEditName = findViewById(R.id.btnEditName);
        btnEditTel = findViewById(R.id.btnEditTel);
        btnEditAddress = findViewById(R.id.btnEditAddress);
        btnOrderHistory = findViewById(R.id.btnOrderHistory);
        etName = findViewById(R.id.etName);
        etCellphone = findViewById(R.id.etCellphone);
        etTel = findViewById(R.id.etTel);
        loadingPage = findViewById(R.id.loadingPage);
        connectionProblemLayout = findViewById(R.id.connectionProblemLayout);
        txtWait = findViewById(R.id.txtWait);
        txtCaption = findViewById(R.id.txtCaption);
        btnRetry = findViewById(R.id.btnRetry);
    }

    /**
     * Set Typefaces
     */
    private void setFonts() {
        // createFromAsset throws a RuntimeException if an asset file is absent, so all three font
        // files must ship in the assets folder.
        Typeface normalFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "narenjapp.ttf");

        // The wait dialog is created here rather than in initUI, so setFonts must run before any
        // edit is confirmed in showDialog. It cannot be cancelled, so it stays up until the
        // request's response or error callback dismisses it.
        waitDialog = new WaitDialog();
        waitDialog.setCancelable(false);

        txtProfileInfo.setTypeface(normalFont);
        txtNameIcon.setTypeface(iconFont);
        txtName.setTypeface(normalFont);
        txtNameText.setTypeface(lightFont);
        txtCellphoneIcon.setTypeface(iconFont);
        txtCellphone.setTypeface(normalFont);
        txtCellphoneText.setTypeface(lightFont);
        txtTel.setTypeface(normalFont);
        txtTelText.setTypeface(lightFont);
        txtAddressesText.setTypeface(normalFont);
        txtAddressIcon.setTypeface(iconFont);
        txtProfileActivities.setTypeface(normalFont);
        txtOrderHistory.setTypeface(normalFont);
        txtActivityIcon.setTypeface(iconFont);
        etName.setTypeface(normalFont);
        etCellphone.setTypeface(normalFont);
        etTel.setTypeface(normalFont);
        btnEditTel.setTypeface(iconFont);
        btnEditName.setTypeface(iconFont);
        btnEditAddress.setTypeface(iconFont);
        btnOrderHistory.setTypeface(iconFont);
        txtCaption.setTypeface(normalFont);
        txtWait.setTypeface(normalFont);
        btnRetry.setTypeface(lightFont);
        // mutate() gives this EditText its own copy of the background drawable state, so the color
        // filter does not spread to other views that share the same drawable.
        etCellphone.getBackground().mutate().setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.buttonHighActionColor), PorterDuff.Mode.SRC_ATOP);
        etName.getBackground().mutate().setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.buttonHighActionColor), PorterDuff.Mode.SRC_ATOP);
        etTel.getBackground().mutate().setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.buttonHighActionColor), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Toolbar Initialization
     */
    private void initToolbar() {
        // The toolbar is null-checked before the listener is attached, but the title view is not,
        // so the layout must contain toolbarTitle.
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        Typeface normalFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");

        toolbarTitle.setText(getString(R.string.ActivityProfile));
        toolbarTitle.setTypeface(normalFont);

        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the home item is acted on, and it closes the activity. Every item returns true, so
        // every click counts as handled, even an unknown id.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Get called when activity state is changed to resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The running activity is registered with AppController only while this screen is resumed,
        // and cleared again in onPause.
        AppController.activityResumed();
        AppController.setRunningActivity(this);
    }

    /**
     * Get called when activity state is changed to pause
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    /**
     * Get called when activity state is changed to destroy
     */
    @Override
    protected void onDestroy(){
        // Cleared before super.onDestroy, so getInstance stops returning this instance as soon as
        // destruction starts.
        profileInstance = null;
        super.onDestroy();
    }

    /**
     * Get called when activity state is changed to create
     * @param savedInstanceState : bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // Called before setContentView so that it is already in effect when the layout's drawables
        // are inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Published before the layout is set, so getInstance can return this instance even if a
        // later step in onCreate throws.
        profileInstance = this;

        setContentView(R.layout.profile);

        initToolbar();
        initUI();
        setFonts();

        // With network access, getUserInfo makes the loading page visible itself. Without it, the
        // loading page is hidden and only the connection-problem layout with the retry button
        // shows.
        if(Functions.isNetworkAccess(getBaseContext())) {
            connectionProblemLayout.setVisibility(View.GONE);
            getUserInfo();
        }
        else {
            connectionProblemLayout.setVisibility(View.VISIBLE);
            loadingPage.setVisibility(View.GONE);
        }

        /**
         * Button Retry event click
         */
        btnRetry.setOnClickListener(v -> {
            // Same branch as in onCreate. Each press with network access queues a new request, so
            // rapid presses can send several user-info requests.
            if(Functions.isNetworkAccess(getBaseContext())) {
                connectionProblemLayout.setVisibility(View.GONE);
                getUserInfo();
            }
            else {
                connectionProblemLayout.setVisibility(View.VISIBLE);
                loadingPage.setVisibility(View.GONE);
            }
        });

        /**
         * Edit name click event
         * Edit name text click event
         * Name textview click event
         * Name icon textview click event
         * show popup dialog to edit the field
         */

        btnEditName.setOnClickListener(v -> showDialog(getString(R.string.NameAndFamily)));

        // The title string also acts as the field selector inside showDialog. Every view for the
        // same field must pass exactly the same resource string, or the popup opens empty and the
        // edit is never validated as a name or a phone.
        txtName.setOnClickListener(v -> showDialog(getString(R.string.NameAndFamily)));

        txtNameText.setOnClickListener(v -> showDialog(getString(R.string.NameAndFamily)));

        txtNameIcon.setOnClickListener(v -> showDialog(getString(R.string.NameAndFamily)));

        /**
         * Tel textview click event
         * Tel text textview click event
         * Edit tel button click event
         * show popup dialog to edit field
         */
        txtTel.setOnClickListener(v -> showDialog(getString(R.string.Tell)));

        txtTelText.setOnClickListener(v -> showDialog(getString(R.string.Tell)));

        btnEditTel.setOnClickListener(v -> showDialog(getString(R.string.Tell)));

        // The same three boolean extras are built in all three address listeners, so any change to
        // them must be made in all three.
        btnEditAddress.setOnClickListener(v -> {
            Intent intent = new Intent(Profile.this, Addresses.class);

            Bundle bundle = new Bundle();
            bundle.putBoolean("select_address", false);
            bundle.putBoolean("fromShoppingBag", false);
            bundle.putBoolean("fromProfile", true);
            intent.putExtras(bundle);
            startActivity(intent);
        });

        txtAddressesText.setOnClickListener(v -> {
            Intent intent = new Intent(Profile.this, Addresses.class);

            Bundle bundle = new Bundle();
            bundle.putBoolean("select_address", false);
            bundle.putBoolean("fromShoppingBag", false);
            bundle.putBoolean("fromProfile", true);
            intent.putExtras(bundle);
            startActivity(intent);
        });

        txtAddressIcon.setOnClickListener(v -> {
            Intent intent = new Intent(Profile.this, Addresses.class);

            Bundle bundle = new Bundle();
            bundle.putBoolean("select_address", false);
            bundle.putBoolean("fromShoppingBag", false);
            bundle.putBoolean("fromProfile", true);
            intent.putExtras(bundle);
            startActivity(intent);
        });

        /**
         * OrderHistory click event
         * Circle button of order history click event
         */
        btnOrderHistory.setOnClickListener(v -> {
            // All three order-history listeners pass the same int extra under "source". Keep them
            // in step when changing what OrderHistory receives.
            Bundle bundle = new Bundle();
            bundle.putInt("source", 1);
            startActivity(new Intent(Profile.this, OrderHistory.class).putExtras(bundle));
        });

        txtOrderHistory.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt("source", 1);
            startActivity(new Intent(Profile.this, OrderHistory.class).putExtras(bundle));
        });

        txtActivityIcon.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt("source", 1);
            startActivity(new Intent(Profile.this, OrderHistory.class).putExtras(bundle));
        });
    }

    /**
     * Show popup dialog to edit a profile field
     * @param title : title of field to be edited
     */
    private void showDialog(String title) {
        // A new popup is built on every call. The final locals below are captured by the button
        // lambdas and by the request's getParams, so each popup sends its own values.
        final Dialog dialog = new Dialog(Profile.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.edit_pofile_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        EditText txtValue = dialog.findViewById(R.id.txtValue);
        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);

        txtValue.getBackground().mutate().setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.buttonHighActionColor), PorterDuff.Mode.SRC_ATOP);

        Typeface normalFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        txtTitle.setTypeface(normalFont);
        txtValue.setTypeface(normalFont);
        btnConfirm.setTypeface(normalFont);
        btnCancel.setTypeface(normalFont);

        txtTitle.setText(title);

        // Picks the prefill by comparing the title with the two resource strings. A name title
        // copies txtName. A telephone title copies txtTel, limits input to 11 characters and
        // switches to a phone keyboard. Any other title leaves the field empty and unrestricted.
        if(txtTitle.getText().toString().equals(getString(R.string.NameAndFamily))){
            txtValue.setText(txtName.getText());
        } else if(txtTitle.getText().toString().equals(getString(R.string.Tell))){
            txtValue.setText(txtTel.getText());
            txtValue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            txtValue.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        // Moves the cursor to the end of the prefilled text so typing appends to it.
        txtValue.setSelection(txtValue.getText().length());
        // Captured after the prefill, so the confirm button can tell whether anything was changed.
        final String originalValue = txtValue.getText().toString();

        /**
         * Button close dialog click event
         */
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        /**
         * Button confirm click event
         */
        btnConfirm.setOnClickListener(v -> {
            // An unchanged value closes the popup without a request. This happens even when the
            // value is empty, because validation comes after this check.
            if(txtValue.getText().toString().equals(originalValue)) {
                if(dialog.isShowing())
                    dialog.dismiss();
                return;
            }

            if(txtTitle.getText().toString().equals(getString(R.string.NameAndFamily))) {
                // A name only needs at least one character, so text made only of spaces passes.
                if(txtValue.getText().toString().length() <= 0) {
                    txtValue.setError(getString(R.string.inputErrorName));
                    return;
                }
            } else if(txtTitle.getText().toString().equals(getString(R.string.Tell))) {
                // A telephone must be non-empty, at least 8 characters long and accepted by
                // isGlobalPhoneNumber. For example, "1234567" fails the length check, while
                // "12345678" passes both checks. Each failure sets an error on the field and keeps
                // the popup open.
                if(txtValue.getText().toString().length() <= 0) {
                    txtValue.setError(getString(R.string.inputErrorTel));
                    return;
                } else if(txtValue.getText().toString().length() < 8 || !PhoneNumberUtils.isGlobalPhoneNumber(txtValue.getText().toString())) {
                    txtValue.setError(getString(R.string.inputErrorIncorrectTel));
                    return;
                }
            }

            // dismissAllowingStateLoss is used in both callbacks, so closing the wait dialog after
            // the activity has saved its state does not throw.
            waitDialog.show(getFragmentManager(), "");
            // Expects a body of the form {"result":[{"error":...}]}, where an "error" value of "0"
            // means success and any other value comes with an "error_body" message.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.USER_EDIT_URL,
                    response -> {
                        waitDialog.dismissAllowingStateLoss();
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONArray array_parent = json.getJSONArray("result");
                            JSONObject status = array_parent.getJSONObject(0);
                            String error = status.getString("error");
                            // On success the edited field is copied to the screen. For the name,
                            // the new value is also stored in the session, and two static
                            // AppConfig flags are set to true.
                            if (error.equals("0")) {
                                if(txtTitle.getText().toString().equals(getString(R.string.NameAndFamily))) {
                                    txtName.setText(txtValue.getText());
                                    SessionManager session = new SessionManager(getBaseContext());
                                    session.setUsername(txtValue.getText().toString());

                                    AppConfig.NAME_EDITED_SELECT_BRANCH = true;
                                    AppConfig.NAME_EDITED_FOODS_MENU = true;
                                }
                                else if(txtTitle.getText().toString().equals(getString(R.string.Tell)))
                                    txtTel.setText(txtValue.getText());
                                // The popup closes only on success. When the server reports an
                                // error, it stays open with the user's input so the user can
                                // correct it.
                                if(dialog.isShowing())
                                    dialog.dismiss();
                            }  // on error reported by the server
                            else {
                                // If "error_body" is missing, getString throws a JSONException.
                                // The catch below then shows the cannot-connect toast and closes
                                // the popup instead.
                                String error_body = status.getString("error_body");
                                Functions.showToast(getBaseContext(), error_body);
                            }
                        } catch (Exception e) {
                            Functions.showToast(getBaseContext(), getString(R.string.CantConnectToServer));
                            if(dialog.isShowing())
                                dialog.dismiss();
                        }
                    }, error -> {
                // On a transport failure or timeout, the popup closes, so the typed value is lost.
                waitDialog.dismissAllowingStateLoss();
                Functions.showToast(getBaseContext(), getString(R.string.CheckInternet));
                if(dialog.isShowing())
                    dialog.dismiss();
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls this when it builds the request body, so it reads the views at
                    // send time. Name and telephone are always sent together: the field being
                    // edited comes from the popup, and the other field comes from its current
                    // on-screen text. For example, editing the telephone also resends the current
                    // txtName.
                    Map<String, String> params = new HashMap<>();
                    SessionManager sessionManager = new SessionManager(getBaseContext());

                    // User id and IMEI come from a fresh SessionManager on each call. The id is
                    // turned into text with String.valueOf.
                    params.put("users_ID", String.valueOf(sessionManager.getUserId()));
                    params.put("imei_code", sessionManager.getIMEI());
                    if(txtTitle.getText().toString().equals(getString(R.string.NameAndFamily))) {
                        params.put("name", txtValue.getText().toString());
                        params.put("telephone", txtTel.getText().toString());
                    }
                    else if(txtTitle.getText().toString().equals(getString(R.string.Tell))) {
                        params.put("name", txtName.getText().toString());
                        params.put("telephone", txtValue.getText().toString());
                    }

                    return params;
                }
            };

            // The request is not cached, so a stored response is never replayed.
            stringRequest.setShouldCache(false);
            // Zero retries means a timed-out POST is not sent again. The backoff multiplier has no
            // effect with no retries, and the timeout is AppConfig.TIME_OUT_DURATION.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // The request is queued with the tag "user_edit".
            AppController.getInstance().addToRequestQueue(stringRequest, "user_edit");
        });

        dialog.show();
    }

    /**
     * get user info
     */
    private void getUserInfo(){
        // Made visible here and hidden again in both the response callback and the error callback.
        loadingPage.setVisibility(View.VISIBLE);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.USER_INFO_URL,
                response -> {
                    loadingPage.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONArray array_parent = json.getJSONArray("result");
                        JSONObject status = array_parent.getJSONObject(0);
                        // On "0" the name comes from the first result entry. Any other value shows
                        // the server's message as a toast, and the code still falls through to
                        // hide the connection-problem layout below.
                        String error = status.getString("error");
                        if (error.equals("0")) {
                            txtName.setText(array_parent.getJSONObject(0).getString("name"));

                            // Only the first entry of the "mobile" and "telephone" arrays is
                            // shown; an empty array throws, and the retry layout is shown while
                            // the name may already be updated and the phone fields keep their
                            // old text.
                            JSONArray array_child = array_parent.getJSONObject(0).getJSONArray("mobile");
                            txtCellphone.setText(array_child.getJSONObject(0).getString("mobile"));

                            array_child = array_parent.getJSONObject(0).getJSONArray("telephone");
                            txtTel.setText(array_child.getJSONObject(0).getString("telephone"));
                        }  // on error reported by the server
                        else {
                            // A missing "error_body" throws, so that case ends in the catch below
                            // and shows the retry layout instead of a toast.
                            String error_body= status.getString("error_body");
                            Functions.showToast(getBaseContext(), error_body);
                        }
                    } catch (Exception ignored) {
                        // A malformed response brings back the retry layout.
                        connectionProblemLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Reached after a successful parse and also after a server-reported error, so
                    // the retry layout is hidden in both cases.
                    connectionProblemLayout.setVisibility(View.GONE);
                }, error -> {
            // A transport failure, like a malformed response, shows the connection-problem layout
            // and with it the retry button.
            loadingPage.setVisibility(View.GONE);
            connectionProblemLayout.setVisibility(View.VISIBLE);
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Only the user id and IMEI are sent; the server identifies the profile from these
                // two values.
                Map<String, String> params = new HashMap<>();
                SessionManager sessionManager = new SessionManager(getBaseContext());
                params.put("users_ID", String.valueOf(sessionManager.getUserId()));
                params.put("imei_code", sessionManager.getIMEI());

                return params;
            }
        };

        // The same no-cache, single-attempt policy as the edit request, so the retry button is the
        // only way to send this request again.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request is queued with the tag "user_info", separate from the edit request's tag.
        AppController.getInstance().addToRequestQueue(stringRequest, "user_info");
    }
}
