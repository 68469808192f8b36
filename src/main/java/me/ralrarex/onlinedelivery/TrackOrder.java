/*
 * Shows the progress of one food order as a four-step stepper (verification, cooking, sent,
 * delivered), with an animation or a done/cancelled image for the current step. onCreate takes the
 * order number from the launching intent and puts it in txtOrderCode. sendOrderStepRequest then
 * posts that number to the order-details URL, and updateSteps maps the reply's numeric step code
 * to a screen step. While the page is started, a local broadcast from order notifications drives
 * the same mapping. The text in txtOrderCode is the shared state: retry, restart refresh, the
 * details button and the cancel request all parse it back. Cancelling runs createConfirmDialog,
 * then cancelOrder, then confirmDialog, which closes this page.
 */
package me.ralrarex.onlinedelivery;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.nornemex.statusbarutil.StatusBarUtil;
import com.badoualy.stepperindicator.StepperIndicator;
import com.nornemex.toolbar.Toolbar;

import java.util.HashMap;
import java.util.Map;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Functions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the toolbar's menu-click listener so onMenuItemClick can close the page from the home
 * item.
 */
public class TrackOrder extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private StepperIndicator stepperIndicator;
    private Button btnOrderDetails, btnCancelOrder, btnRetry;
    private TextView txtRegister, txtVerification, txtCook, txtSent, txtDate, txtHour, txtOrderCode, txtBranchName, txtStepDescription,
            txtStep, txtWait, txtCaption, txtOrderCodeText, txtBranchNameText;
    private ImageView triangleSent, triangleCook, triangleVerification, imgGif, imgCancel;
    private RelativeLayout loadingPage, connectionProblemLayout;
    /**
     * Created in onCreate and registered only between onStart and onStop, so step pushes sent
     * while the page is stopped are not received; onRestart's details request catches the screen
     * up instead.
     */
    private BroadcastReceiver StepBroadcastReceiver;

    /**
     * Static selector set by the opening screen before this page starts, saying which extra holds
     * the order number. onCreate resets it to -1 after reading, so a later launch that does not
     * set it takes the default branch.
     */
    public static int Source = -1;

    /**
     * Filled from the details reply's branchs_ID and sent as branchs_ID by cancelOrder; it stays 0
     * until a details reply has been handled.
     */
    private int branch_id;

    /**
     * When true, the next successful details reply opens the cancel confirmation and then clears
     * the flag, so the dialog is raised once, over freshly drawn step data.
     */
    private boolean showConfirmDialog = false;
    /**
     * Stored before updateSteps(4, ...) runs, from a push or a reply, because the sent step
     * formats it into its description.
     */
    private String sent_time = "";
    /**
     * Appended to the cancelled-step description, so it has to be set before updateSteps(2, true);
     * otherwise the text from an earlier cancel, or the empty string, is shown.
     */
    private String CancelReason = "";

    /**
     * Its a flag to check that this activity is running or not.
     */
    public static boolean isActive = false;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns the running tracking page
     * to other screens, or null when none exists.
     */
    private static Activity instance;

    public static Activity getInstance() {
        return instance;
    }

    /**
     * Makes the status bar translucent and then compensates for it. The toolbar gets a top margin
     * equal to the status bar height, and the fakeStatusBar view is sized to that same height and
     * shown behind the bar. The cast requires the toolbar's parent to be a
     * CollapsingToolbarLayout, and initUI must already have found the toolbar.
     */
    void setStatusBarTranslucent () {

        int statusBarHeight = StatusBarUtil.getStatusBarHeight(this.getBaseContext());
        //adjust ToolBar, set margin for status bar not overlap the toolbar
        CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
        layoutParams.setMargins(0, statusBarHeight, 0, 0);
        toolbar.setLayoutParams(layoutParams);

        // make translucent statusBar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // size and show the fake status bar view
        androidx.appcompat.widget.Toolbar statusBarView = findViewById(R.id.fakeStatusBar);
        CollapsingToolbarLayout.LayoutParams statusBarParams =
                new CollapsingToolbarLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        statusBarHeight);
        statusBarView.setLayoutParams(statusBarParams);
        statusBarView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets AppCompat inflate vector drawables from resources; it is set before setContentView
        // so the layout below is inflated with it.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.track_order);

        instance = this;

        // Order matters: initUI finds every view that initToolbar, setFonts, setStartStepper and
        // setStatusBarTranslucent use, so it has to run first.
        initUI();
        initToolbar();
        setFonts();
        setStartStepper();
        setStatusBarTranslucent();

        /**
         * @desc create a broadcast receiver to catch order notifications while tracking_order activity is running.
         */
        StepBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each push overwrites the header fields (number, branch name, date, time) before
                // its step code is mapped. Bundle.getInt gives 0 when order_id is missing, so such
                // a push shows order 0.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    txtOrderCode.setText(String.valueOf(bundle.getInt("order_id")));
                    txtBranchName.setText(bundle.getString("branch_name"));
                    txtDate.setText(bundle.getString("date"));
                    txtHour.setText(bundle.getString("time"));

                    // Push step codes map like the server's step field: 0, 100 and 101 to
                    // verification (2), 102 to cooking (3), 104 to sent (4) and 105 to delivered
                    // (5). Codes 103 and 301 give the cancelled view of step 2, and any other code
                    // leaves the screen unchanged.
                    int push_type = bundle.getInt("order_step");
                    switch (push_type) {
                        case 0:
                        case 100:
                        case 101:
                            updateSteps(2, false);
                            break;

                        case 102:
                            updateSteps(3, false);
                            break;

                        case 103:
                            updateSteps(2, true);
                            // A 103 push carries no reason, so the cancelled view is drawn at
                            // once. The details request then reads cancel_reason, and its reply
                            // redraws the step with that reason.
                            sendOrderStepRequest(bundle.getInt("order_id"));
                            break;

                        case 105:
                            updateSteps(5, false);
                            break;

                        case 104:
                            // The time has to be stored first, because updateSteps(4, ...) formats
                            // it into the sent description.
                            sent_time = bundle.getString("sent_time");
                            updateSteps(4, false);
                            break;

                        case 301:
                            // A 301 push has no reason field, so a fixed text is stored before the
                            // cancelled view is drawn.
                            CancelReason = "سفارش توسط مشتری لغو شد.";
                            updateSteps(2, true);
                            break;
                    }
                }
            }
        };

        // Source 1 and 3 read the string extra order_code, and 2 reads the string order_id; each
        // branch resets Source so the value cannot carry over into the next launch.
        if (Source == 1) {

            Source = -1;

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                txtOrderCode.setText(bundle.getString("order_code"));
            }

        } else if (Source == 2) {

            Source = -1;

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                txtOrderCode.setText(bundle.getString("order_id"));
            }

        } else if (Source == 3) {

            Source = -1;

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                txtOrderCode.setText(bundle.getString("order_code"));
            }

        } else {

            // Any other Source value, as from a notification or on a page recreated after Source
            // was reset, reads the order from the extra the opening screen passed: the string
            // "order_code", or "order_id" as an int or a string.
            Bundle bundle = getIntent().getExtras();
            txtOrderCode.setText(String.valueOf(bundle.containsKey("order_code") ? bundle.getString("order_code") : bundle.get("order_id")));

        }

        // The first details request parses the number just placed in txtOrderCode; for example,
        // text 1234 sends orders_ID 1234, and parseInt throws on text that is not a whole number.
        // Without network, the loading cover is hidden and the connection-problem layout with its
        // retry button is shown instead.
        if (Functions.isNetworkAccess(getBaseContext())) {
            // track order when activity is created
            connectionProblemLayout.setVisibility(View.GONE);
            sendOrderStepRequest(Integer.parseInt(txtOrderCode.getText().toString()));
        } else {
            loadingPage.setVisibility(View.GONE);
            connectionProblemLayout.setVisibility(View.VISIBLE);
        }

        /**
         * @desc when user presses the retry button in the connection problem layout, the app sends an order step request to the server again.
         */
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Retry reuses the number in txtOrderCode; if there is still no network, the
                // problem layout simply stays visible.
                if (Functions.isNetworkAccess(getBaseContext())) {
                    sendOrderStepRequest(Integer.parseInt(txtOrderCode.getText().toString()));
                } else {
                    connectionProblemLayout.setVisibility(View.VISIBLE);
                }

            }
        });

        /**
         * @desc if user presses this button, the order details activity will be opened.
         */
        btnOrderDetails.setOnClickListener(new View.OnClickListener() { // go to the order details page
            @Override
            public void onClick(View v) {

                // The details page receives order_id as an int parsed from the shown text, while
                // this page itself can be opened with string extras.
                Bundle bundle = new Bundle();
                bundle.putInt("order_id", Integer.parseInt(txtOrderCode.getText().toString()));

                Intent intent = new Intent(TrackOrder.this, OrderDetails.class);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        // These static fields tell FoodsMenu that a tracking page is open and for which order;
        // onDestroy and the cancel confirmation set them back to closed and empty.
        FoodsMenu.trackingOrderIsClosed = false;
        FoodsMenu.order_code = txtOrderCode.getText().toString();

    }

    /**
     * Adjust the triangle teeth to point to the current order step.
     * @param step Current order step
     */
    private void setTriangleVisible(int step) {
        // Exactly one of the three pointer triangles is shown, for step 2, 3, or 4 and 5 together,
        // so sent and delivered both point at the sent label. Any other step leaves the triangles
        // as they were.
        switch (step) {
            case 2:
                triangleVerification.setVisibility(View.VISIBLE);
                triangleCook.setVisibility(View.INVISIBLE);
                triangleSent.setVisibility(View.INVISIBLE);
                break;
            case 3:
                triangleVerification.setVisibility(View.INVISIBLE);
                triangleCook.setVisibility(View.VISIBLE);
                triangleSent.setVisibility(View.INVISIBLE);
                break;
            case 4:
            case 5:
                triangleVerification.setVisibility(View.INVISIBLE);
                triangleCook.setVisibility(View.INVISIBLE);
                triangleSent.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Set on click listener for imageview that show Gif and open its link on click
     * @param state Current order step
     */
    private void imgGifOnClick(final int state) {
        // Each call replaces the animation's click listener, so a tap follows the step drawn last.
        // The link is read from SessionManager when tapped: state 0, 1 and 2 open the
        // verification, cooking and sent link through an ACTION_VIEW intent, and any other value
        // returns without starting anything.
        imgGif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                switch (state) {
                    case 0:
                        intent.setData(Uri.parse(new SessionManager(getBaseContext()).getOrderVerificationGifLink()));
                        break;
                    case 1:
                        intent.setData(Uri.parse(new SessionManager(getBaseContext()).getOrderCookingGifLink()));
                        break;
                    case 2:
                        intent.setData(Uri.parse(new SessionManager(getBaseContext()).getOrderSentGifLink()));
                        break;
                    default:
                        return;
                }
                startActivity(intent);
            }
        });

    }

    /**
     * Show/hide gif images associated with each step
     * @param state Current order step
     * @param cancel If order canceled, true value will be passed
     */
    private void updateSteps(int state, boolean cancel) {
        // Every call first hides the cancel image and shows the animation, so a previous cancelled
        // or delivered view does not linger; each case then hides whichever of the two it does not
        // use.
        imgCancel.setVisibility(View.GONE);
        imgGif.setVisibility(View.VISIBLE);
        setTriangleVisible(state);
        Typeface light = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface medium = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");
        // state is the screen step, not the server code: 2 verification, 3 cooking, 4 sent, 5
        // delivered. The stepper index is one less, so state 4 sets stepper step 3. The current
        // step's label gets the medium font and the others the light one; in the delivered case
        // all three are light.
        switch (state) {
            case 2:
                // Verification
                if (!cancel) {
                    Glide.with(this)
                            .load(new SessionManager(this).getOrderVerificationGif())
                            .into(imgGif);
                    imgGifOnClick(0);
                    txtStep.setText(getString(R.string.orderWaitingForConfirm));
                    txtStepDescription.setText(getString(R.string.orderWaitingForConfirmText));

                } else {
                    imgCancel.setVisibility(View.VISIBLE);
                    imgCancel.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.order_canceled));
                    imgGif.setVisibility(View.GONE);
                    txtStep.setText(getString(R.string.orderCancel));
                    txtStepDescription.setText(getString(R.string.orderCancelText) + " " + CancelReason + ".");
                }

                stepperIndicator.setCurrentStep(1);
                txtVerification.setTypeface(medium);
                txtCook.setTypeface(light);
                txtSent.setTypeface(light);
                break;
            case 3:
                // Cooking
                Glide.with(this)
                        .load(new SessionManager(this).getOrderCookingGif())
                        .into(imgGif);
                imgGifOnClick(1);
                txtStep.setText(getString(R.string.orderCooking));
                txtStepDescription.setText(getString(R.string.orderCookingText));
                stepperIndicator.setCurrentStep(2);
                txtVerification.setTypeface(light);
                txtCook.setTypeface(medium);
                txtSent.setTypeface(light);
                break;
            case 4:
                // Sent
                Glide.with(this)
                        .load(new SessionManager(this).getOrderSentGif())
                        .into(imgGif);
                imgGifOnClick(2);
                txtStep.setText(getString(R.string.orderSent));
                // orderSentText is a format string, so sent_time fills its placeholder; before any
                // time has been stored it is the empty string.
                txtStepDescription.setText(getString(R.string.orderSentText, sent_time));
                stepperIndicator.setCurrentStep(3);
                txtVerification.setTypeface(light);
                txtCook.setTypeface(light);
                txtSent.setTypeface(medium);
                break;
            case 5:
                // Delivered
                imgGif.setVisibility(View.GONE);
                imgCancel.setVisibility(View.VISIBLE);
                imgCancel.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.order_done));
                txtStep.setText(getString(R.string.orderDelivered));
                txtStepDescription.setText(getString(R.string.orderDeliveredText));
                stepperIndicator.setCurrentStep(4);
                txtVerification.setTypeface(light);
                txtCook.setTypeface(light);
                txtSent.setTypeface(light);
                break;
        }
    }

    /**
     * when activity is destroyed, reset 'trackingOrderIsClosed' flag to true.
     */
    @Override
    protected void onDestroy() {
        // Clears the static markers onCreate set, so FoodsMenu sees no open tracking page and
        // getInstance returns null once this page is gone.
        FoodsMenu.trackingOrderIsClosed = true;
        FoodsMenu.order_code = "";
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isActive is true only between onStart and onStop, the same window in which the step
        // receiver is registered.
        isActive = true;

        /**
         * register broadcastReceiver that send from order notification
         */
        if (StepBroadcastReceiver != null) {
            // The action string must match the one the notification sender broadcasts locally;
            // LocalBroadcastManager keeps delivery inside this app's process.
            LocalBroadcastManager.getInstance(this).registerReceiver(StepBroadcastReceiver, new IntentFilter("me.ralrarex.onlinedelivery.network.NotificationService.ORDER_NOTIFY"));
        }

    }

    /**
     * unregister broadcast receiver when activity is stopped
     */
    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;

        if (StepBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(StepBroadcastReceiver);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from a stopped state refreshes the step from the server, because pushes were
        // missed while the receiver was unregistered. An empty order field skips the request.
        if (txtOrderCode.getText().toString().length() > 0) {
            sendOrderStepRequest(Integer.parseInt(txtOrderCode.getText().toString()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // AppController is told which activity is in the foreground here, and onPause clears it
        // again, so the two calls have to stay paired.
        AppController.activityResumed();
        AppController.setRunningActivity(TrackOrder.this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    /**
     * create flip animate for step indicator
     */
    private void setStartStepper() {
        // Plays the flip animator from resources once on the stepper while the page is being
        // created.
        AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(getBaseContext(), R.animator.flip_step_indicator);
        set.setTarget(stepperIndicator);
        set.start();
    }

    /**
     * init toolbar that show in top of page
     */
    private void initToolbar() {

        // The title is a plain TextView from the layout, so its text and regular font are set on
        // it directly. The menu listener is attached only when a toolbar view was found.
        TextView txtTitle = findViewById(R.id.toolbarTitle);

        Typeface typeface = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");

        txtTitle.setText(getString(R.string.TrackOrder));

        txtTitle.setTypeface(typeface);

        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
        }

    }

    /**
     * initialize all visual and logic components used in this page
     */
    private void initUI() {

        Functions.setLocal();

        loadingPage = findViewById(R.id.loadingPage);
        txtWait = findViewById(R.id.txtWait);

        toolbar = findViewById(R.id.toolbar);
        btnOrderDetails = findViewById(R.id.btnOrderDetails);
        btnCancelOrder = findViewById(R.id.btnCancelOrder);
        btnCancelOrder.setVisibility(View.INVISIBLE);

        imgGif = findViewById(R.id.imgGif);
        imgCancel = findViewById(R.id.imgCancel);
        txtStep = findViewById(R.id.txtStep);
        txtStepDescription = findViewById(R.id.txtStepDescription);
        stepperIndicator = findViewById(R.id.stepperIndicator);
        txtSent = findViewById(R.id.txtSent);
        txtCook = findViewById(R.id.txtCook);
        txtVerification = findViewById(R.id.txtVerification);
        txtRegister = findViewById(R.id.txtRegister);
        txtOrderCodeText = findViewById(R.id.txtOrderCodeText);
        txtOrderCode = findViewById(R.id.txtOrderCode);
        txtBranchNameText = findViewById(R.id.txtBranchNameText);
        txtBranchName = findViewById(R.id.txtBranchName);
        txtDate = findViewById(R.id.txtDate);
        txtHour = findViewById(R.id.txtHour);
        triangleSent = findViewById(R.id.triangleSent);
        triangleCook = findViewById(R.id.triangleCook);
        triangleVerification = findViewById(R.id.triangleVerification);
        connectionProblemLayout = findViewById(R.id.connectionProblemLayout);
        txtCaption = findViewById(R.id.txtCaption);
        btnRetry = findViewById(R.id.btnRetry);
    }

    /**
     * set fonts for text in this page
     */
    private void setFonts() {
        // The three weights mark importance. txtStep and the verification label start in medium,
        // matching what updateSteps(2, ...) sets for the first step, while the other step labels
        // start light.
        Typeface RegularTF = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface LightTF = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface MediumTF = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        btnCancelOrder.setTypeface(LightTF);
        btnOrderDetails.setTypeface(LightTF);
        txtStep.setTypeface(MediumTF);
        txtStepDescription.setTypeface(LightTF);
        txtSent.setTypeface(LightTF);
        txtCook.setTypeface(LightTF);
        txtVerification.setTypeface(MediumTF);
        txtRegister.setTypeface(LightTF);
        txtOrderCode.setTypeface(RegularTF);
        txtOrderCodeText.setTypeface(RegularTF);
        txtBranchName.setTypeface(RegularTF);
        txtBranchNameText.setTypeface(RegularTF);
        txtDate.setTypeface(RegularTF);
        txtHour.setTypeface(RegularTF);
        txtCaption.setTypeface(RegularTF);
        btnRetry.setTypeface(LightTF);
        txtWait.setTypeface(RegularTF);

        // Raises the shadow above the button layout so sibling views drawn later do not cover it.
        findViewById(R.id.shadow_above_buttonLayout).bringToFront();
    }

    /**
     * a dialog that alerts the user when cancels his/her order.
     */
    private void createConfirmDialog() {

        // Built on the shared warning_popup layout and cancelable, so back dismisses it without
        // cancelling the order. Confirm dismisses the dialog before cancelOrder shows the loading
        // cover; the second button only closes it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtHeader = dialog.findViewById(R.id.txtHeader);
        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);

        Typeface MediumTF = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        Typeface RegularTF = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

        txtTitle.setTypeface(RegularTF);
        btnConfirm.setTypeface(MediumTF);
        btnCancel.setTypeface(MediumTF);
        txtHeader.setTypeface(MediumTF);

        btnConfirm.setText(getString(R.string.orderCancelTitle));
        btnCancel.setText(getString(R.string.Cancel));
        txtHeader.setText(getString(R.string.orderCancelTitle));
        txtTitle.setText(getString(R.string.orderCancelQuestion));

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                cancelOrder();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * send a cancel order request to the server
     */
    private void cancelOrder() {
        // Posts the user id, device code, branch_id and the shown order number to the cancel URL,
        // with the loading cover up until the reply. On error "0", the reply's counts and credit
        // update whichever drawer adapters exist, and confirmDialog is opened. Otherwise the
        // server's error_body is shown as a toast.
        String url = AppConfig.CANCEL_ORDER;
        loadingPage.setVisibility(View.VISIBLE);
        final StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                loadingPage.setVisibility(View.GONE);

                try {

                    JSONObject json = new JSONObject(response);

                    JSONArray jsonArray = json.getJSONArray("result");

                    if (jsonArray.getJSONObject(0).getString("error").equals("0")) {

                        // FoodsMenu's drawer gets the per-branch active count and Branchs' drawer
                        // the overall count; both get the same credit.
                        int orders_active_count = jsonArray.getJSONObject(0).getInt("orders_active_count");
                        int orders_active_in_branchs_count = jsonArray.getJSONObject(0).getInt("orders_active_in_branchs_count");
                        int users_credit = jsonArray.getJSONObject(0).getInt("users_credit");

                        /**
                         * update active order count and credit from the response
                         */
                        if (FoodsMenu.drawerAdapter != null) {
                            FoodsMenu.drawerAdapter.updateActiveOrderCount(orders_active_in_branchs_count);
                            FoodsMenu.drawerAdapter.updateCredit(Functions.SplitMoney(users_credit));
                        }

                        if (Branchs.drawerAdapter != null) {
                            Branchs.drawerAdapter.updateActiveOrderCount(orders_active_count);
                            Branchs.drawerAdapter.updateCredit(Functions.SplitMoney(users_credit));
                        }

                        //dialog to inform the user that the order was cancelled successfully
                        confirmDialog();

                    } else {
                        Functions.showToast(getBaseContext(), jsonArray.getJSONObject(0).getString("error_body"));
                    }

                    connectionProblemLayout.setVisibility(View.GONE);

                } catch (Exception e) {
                    connectionProblemLayout.setVisibility(View.VISIBLE);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure or timeout hides the cover, shows the problem layout and
                // toasts the check-internet message.
                loadingPage.setVisibility(View.GONE);
                connectionProblemLayout.setVisibility(View.VISIBLE);
                Functions.showToast(getBaseContext(), getString(R.string.CheckInternet));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                SessionManager sessionManager = new SessionManager(getBaseContext());
                // Posting parameters to cancel url
                Map<String, String> params = new HashMap<String, String>();

                params.put("users_ID", String.valueOf(sessionManager.getUserId()));
                params.put("imei_code", sessionManager.getIMEI());
                params.put("branchs_ID", String.valueOf(branch_id));
                params.put("users_orders_ID", txtOrderCode.getText().toString());
                return params;
            }

        };

        // Caching is off so each tap reaches the server. With a retry count of 0, a timeout after
        // AppConfig.TIME_OUT_DURATION goes straight to the error listener and the cancel is not
        // sent again.
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, "cancel_order");
    }

    /**
     * a dialog to inform the user that the order was cancelled successfully
     */
    private void confirmDialog() {
        // This dialog is not cancelable, so the user has to press OK. OK finishes OrderHistory if
        // it exists and then this page, and marks tracking closed right away instead of waiting
        // for onDestroy.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_popup);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtHeader = dialog.findViewById(R.id.txtHeader);
        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        // INVISIBLE hides the second button while keeping its space in the popup's layout.
        btnCancel.setVisibility(View.INVISIBLE);

        Typeface MediumTF = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        Typeface RegularTF = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

        txtTitle.setTypeface(RegularTF);
        btnConfirm.setTypeface(MediumTF);
        txtHeader.setTypeface(MediumTF);

        btnConfirm.setText(getString(R.string.Ok));
        txtHeader.setText(getString(R.string.orderCancelTitle));
        txtTitle.setText(getString(R.string.orderCancelDesc));

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OrderHistory.getInstance() != null) {
                    OrderHistory.getInstance().finish();
                }
                TrackOrder.this.finish();

                FoodsMenu.trackingOrderIsClosed = true;
                FoodsMenu.order_code = "";
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }


    /**
     * @desc sends an order step request to the server
     * @param order_id the order id that we want to check its details
     */
    private void sendOrderStepRequest(final int order_id) {
        // Shows the loading cover and posts the user id, device code and orders_ID to the details
        // URL. On an error "0" reply, it fills date, time, number and branch from the first
        // element of result, then maps its step.
        loadingPage.setVisibility(View.VISIBLE);
        String url = AppConfig.ORDER_DETAILS_URL;

        final StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("result");

                    if (jsonArray.getJSONObject(0).getString("error").equals("0")) {

                        txtDate.setText(jsonArray.getJSONObject(0).getString("date"));
                        txtHour.setText(jsonArray.getJSONObject(0).getString("time"));
                        // The number is rewritten from the requested int, so the field later
                        // parsed holds its plain form; for example, a launch extra of 0042 becomes
                        // 42.
                        txtOrderCode.setText(String.valueOf(order_id));

                        // Kept for cancelOrder's branchs_ID parameter.
                        branch_id = jsonArray.getJSONObject(0).getInt("branchs_ID");
                        txtBranchName.setText(jsonArray.getJSONObject(0).getString("branchs_title_fa"));

                        // Same mapping as the push receiver: 0, 100 and 101 draw verification, 102
                        // cooking, 104 sent, 105 delivered, and 103 and 301 the cancelled view.
                        // Any other code leaves the screen as it was.
                        int step = jsonArray.getJSONObject(0).getInt("step");
                        switch (step) {
                            case 0:
                                updateSteps(2, false);
                                break;

                            case 100:
                            case 101:
                                updateSteps(2, false);
                                break;

                            case 102:
                                updateSteps(3, false);
                                break;

                            case 103:
                                // canceled, with a reason from the server
                                CancelReason = jsonArray.getJSONObject(0).getString("cancel_reason");
                                updateSteps(2, true);
                                break;

                            case 104:
                                // sent
                                sent_time = jsonArray.getJSONObject(0).getString("sent_time");
                                updateSteps(4, false);
                                break;

                            case 105:
                                // deliver
                                updateSteps(5, false);
                                break;

                            // A server 301 carries no reason, so the push path's fixed reason text
                            // is stored before the cancelled state is drawn.
                            case 301:
                                // cancel by user
                                CancelReason = "سفارش توسط مشتری لغو شد.";
                                updateSteps(2, true);
                                break;
                        }

                        // The confirmation opens only after the step has been redrawn from this
                        // reply, and the flag is cleared so a later refresh does not reopen it.
                        if (showConfirmDialog) {
                            createConfirmDialog();
                            showConfirmDialog = false;
                        }

                    } else {
                        // A server-reported error keeps the previous screen and only shows
                        // error_body; the delayed step below still hides the cover.
                        Functions.showToast(getBaseContext(), jsonArray.getJSONObject(0).getString("error_body"));
                    }

                } catch (Exception e) {
                    // A reply that cannot be read is shown like a connection problem, with its
                    // retry button.
                    loadingPage.setVisibility(View.GONE);
                    connectionProblemLayout.setVisibility(View.VISIBLE);
                    return;
                }

                // This runs after a handled reply, whether or not the server reported an error.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingPage.setVisibility(View.GONE);
                        connectionProblemLayout.setVisibility(View.GONE);
                    }
                }, 100);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure or timeout shows the problem layout, whose retry button sends
                // this request again.
                loadingPage.setVisibility(View.GONE);
                connectionProblemLayout.setVisibility(View.VISIBLE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                SessionManager sessionManager = new SessionManager(getBaseContext());

                // Posting parameters to details url
                Map<String, String> params = new HashMap<String, String>();

                params.put("users_ID", String.valueOf(sessionManager.getUserId()));
                params.put("imei_code", String.valueOf(sessionManager.getIMEI()));
                params.put("orders_ID", String.valueOf(order_id));

                return params;
            }

        };

        strReq.setShouldCache(false);
        // As in cancelOrder: no cache and a retry count of 0, so each call makes one attempt,
        // bounded by AppConfig.TIME_OUT_DURATION.
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_order_step");
    }

    /**
     * menu item click listener on its reaction
     * @param menuItem
     * @return A boolean value
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        // Only the home item is handled, by finishing the page, yet every click is reported as
        // consumed by returning true.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }
}
