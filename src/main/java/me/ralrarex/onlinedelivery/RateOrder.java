/*
 * Shows a screen where the user scores an order for quality, delivery and packing, adds a comment,
 * and posts the result to the feedback endpoint. onCreate reads the intent extras, and the "type"
 * extra picks the source. The notification path brings its own logo URL and feedback credit. The
 * in-app path looks the logo up in Branchs.backupList and keeps the credit already in AppConfig.
 * The send button passes the three ratings and the comment to sendRate, which posts them with
 * Volley. On success it shows a popup whose OK button adds the feedback credit to the user's
 * credit, refreshes the drawer adapters and closes the screen.
 */
package me.ralrarex.onlinedelivery;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import me.zhanghai.android.materialratingbar.MaterialRatingBar;
import com.nornemex.toolbar.Toolbar;

import java.util.HashMap;
import java.util.Map;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.cache.ImageCacheManager;
import me.ralrarex.classes.Functions;
import me.ralrarex.ui.CircleImageView;
import me.ralrarex.ui.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class RateOrder extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Sent as branchs_ID; on the in-app path it is also the key used to find the logo in
     * Branchs.backupList.
     */
    private int branchID;
    /**
     * Sent as orders_ID and stored in OrderHistory.ratedOrderID once the server accepts the
     * rating.
     */
    private int orderID;
    private String branchName;
    /**
     * Assigned only on the notification path; otherwise it stays null and is never read, because
     * fromNotification is false.
     */
    private String branchLogo;
    /**
     * The values of the "type" extra that the switch in onCreate matches.
     */
    public static final int TYPE_IN_APP = 0;
    public static final int TYPE_FROM_NOTIFICATION = 1;

    private WaitDialog waitDialog;
    private Toolbar toolbar;
    private CircleImageView imgLogo;
    private TextView txtHeader, txtBranchName, txtRateTheOrder, txtQuality, txtDelivery, txtPacking, txtComment;
    private MaterialRatingBar qualityRatingbar, deliveryRatingbar, packingRatingbar;
    private EditText edComment;
    private TextView btnSend;

    /**
     * Chooses between the logo URL from the extras and the lookup in getBranchImageURL.
     */
    boolean fromNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.rate_order);

        Bundle b = getIntent().getExtras();

        // initUI has to run before setFonts and the switch, because both use the view fields it
        // assigns and would otherwise hit null fields.
        initUI();
        setFonts();
        initToolbar();

        // If "type" matches neither constant, no case runs: the ids stay 0, the branch name stays
        // null, the description text is never set, and the logo is looked up for branch 0.
        switch (b.getInt("type")) {
            case TYPE_FROM_NOTIFICATION:
                branchID = b.getInt("branch_id");
                orderID = b.getInt("order_id");
                branchName = b.getString("branch_name");
                branchLogo = b.getString("branch_logo");
                // Overwrites the global credit value, so the amount that showDonePopup later adds
                // comes from this notification.
                AppConfig.FEEDBACK_CREDIT = b.getInt("feedback_credit");
                txtRateTheOrder.setText(getString(R.string.RateTheOrderDesc, Functions.SplitMoney(AppConfig.FEEDBACK_CREDIT)));
                fromNotification = true;
                break;
            case TYPE_IN_APP:
                branchID = b.getInt("branch_id");
                orderID = b.getInt("order_id");
                branchName = b.getString("branch_name");
                txtRateTheOrder.setText(getString(R.string.RateTheOrderDesc, Functions.SplitMoney(AppConfig.FEEDBACK_CREDIT)));
                fromNotification = false;
                break;
        }

        txtBranchName.setText(branchName);

        // On the in-app path, if the branch is not found, getBranchImageURL returns "" and the
        // logo request goes to onErrorResponse.
        String url = (fromNotification ? branchLogo : getBranchImageURL(branchID));
        ImageLoader imageLoader = ImageCacheManager.getInstance().getImageLoader();

        imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imgContainer, boolean isImmediate) {
                imgLogo.setImageBitmap(imgContainer.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed load shows the bundled placeholder logo instead.
                imgLogo.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.logo_for_blank_branches));
            }
        });

        // getRating returns a float and the cast truncates, so 3.5 stars is sent as 3; the
        // listeners in initUI keep each value at 1 or more.
        btnSend.setOnClickListener(view -> sendRate((int) qualityRatingbar.getRating(), (int) deliveryRatingbar.getRating(), (int) packingRatingbar.getRating(), edComment.getText().toString()));
    }

    /**
     * Shows the success popup. Its OK button credits the user and then finishes the activity.
     * Because the dialog is cancelable, closing it with back or an outside tap skips both of
     * these.
     */
    private void showDonePopup() {
        Dialog dialog = new Dialog(RateOrder.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.address_not_in_range_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView txtIcon = dialog.findViewById(R.id.txtIcon);
        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtDescription = dialog.findViewById(R.id.txtDescription);
        TextView btnOk = dialog.findViewById(R.id.txtOk);

        Typeface iranSansMobile = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

        txtIcon.setTypeface(Typeface.createFromAsset(getAssets(), "narenjapp.ttf"));
        txtTitle.setTypeface(iranSansMobile);
        txtDescription.setTypeface(iranSansMobile);
        btnOk.setTypeface(iranSansMobile);

        txtDescription.setText(getString(R.string.CommentSent));

        btnOk.setOnClickListener(view -> {
            // Credit is added on the device only; for example, 10000 plus a feedback credit of
            // 2000 gives 12000.
            AppConfig.USER_CREDIT = (AppConfig.USER_CREDIT + AppConfig.FEEDBACK_CREDIT);

            // The drawer adapters are static and are null when their screens have not built them,
            // so each update is guarded.
            if (Branchs.drawerAdapter != null)
                Branchs.drawerAdapter.updateCredit(Functions.SplitMoney(AppConfig.USER_CREDIT));

            if (FoodsMenu.drawerAdapter != null)
                FoodsMenu.drawerAdapter.updateCredit(Functions.SplitMoney(AppConfig.USER_CREDIT));

            dialog.dismiss();
            finish();
        });

        dialog.show();
    }

    private void sendRate(int quality, int delivery, int packing, String comment) {
        // The wait dialog cannot be cancelled by the user; both the success handler and the error
        // handler dismiss it.
        waitDialog.show(getFragmentManager(), "");

        // The reply is expected to be {"result":[{"error":...}]}. An "error" of "0" means success;
        // any other value shows "error_body", and a reply that fails to parse shows the connection
        // message.
        StringRequest sendRateReq = new StringRequest(Request.Method.POST, AppConfig.USER_FEEDBACK_URL, response -> {
            waitDialog.dismissAllowingStateLoss();

            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("result");

                if (jsonArray.getJSONObject(0).getString("error").equals("0")) {
                    // Records that the order was rated in OrderHistory's static fields before the
                    // popup opens.
                    OrderHistory.rateDone = true;
                    OrderHistory.ratedOrderID = orderID;
                    showDonePopup();
                } else
                    Functions.showToast(getBaseContext(), jsonArray.getJSONObject(0).getString("error_body"));
            } catch (Exception e) {
                Functions.showToast(getBaseContext(), getString(R.string.CantConnectToServer));
            }

        }, error -> {
            // A network failure or timeout ends up here with the same connection toast.
            waitDialog.dismissAllowingStateLoss();

            Functions.showToast(getBaseContext(), getString(R.string.CantConnectToServer));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("orders_ID", String.valueOf(orderID));
                params.put("branchs_ID", String.valueOf(branchID));
                params.put("users_ID", String.valueOf(new SessionManager(getBaseContext()).getUserId()));
                params.put("imei_code", new SessionManager(getBaseContext()).getIMEI());
                params.put("text", comment);
                params.put("quality", String.valueOf(quality));
                params.put("delivery", String.valueOf(delivery));
                params.put("package", String.valueOf(packing));

                return params;
            }
        };

        sendRateReq.setShouldCache(false);
        // Zero retries with a backoff of 1.0 means one attempt that waits at most
        // TIME_OUT_DURATION.
        sendRateReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1.0F));
        // The "rateReq" tag groups this request in the shared queue.
        AppController.getInstance().addToRequestQueue(sendRateReq, "rateReq");
    }

    /**
     * Linear search of the cached branch list that returns the first matching ID's image URL. It
     * returns "" when the list is null or has no match.
     */
    private String getBranchImageURL(int branchID) {
        if (Branchs.backupList != null) {
            for (int i = 0; i < Branchs.backupList.size(); i++) {
                if (Branchs.backupList.get(i).getID()==branchID) {
                    return Branchs.backupList.get(i).getImgURL();
                }
            }
        }

        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this screen as the running activity; onPause clears it, so the two calls must
        // stay paired.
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
        // Not cancelable, so the dialog stays up while a request is pending.
        waitDialog.setCancelable(false);
        
        toolbar = findViewById(R.id.toolbar);
        imgLogo = findViewById(R.id.imgLogo);
        txtHeader = findViewById(R.id.txtHeader);
        txtBranchName = findViewById(R.id.txtBranchName);
        txtRateTheOrder = findViewById(R.id.txtRateTheOrder);
        txtQuality = findViewById(R.id.txtQuality);
        qualityRatingbar = findViewById(R.id.qualityRatingbar);
        txtDelivery = findViewById(R.id.txtDelivery);
        deliveryRatingbar = findViewById(R.id.deliveryRatingbar);
        txtPacking = findViewById(R.id.txtPacking);
        packingRatingbar = findViewById(R.id.packingRatingbar);
        txtComment = findViewById(R.id.txtComment);
        edComment = findViewById(R.id.edComment);
        btnSend = findViewById(R.id.btnSend);

        // Keep every rating at one star or more
        qualityRatingbar.setOnRatingChangeListener((ratingBar, rating) -> {
            // Calling setRating from inside the listener fires it again with 1, which passes this
            // check, so the recursion stops after one step.
            if (rating<1)
                ratingBar.setRating(1);
        });

        deliveryRatingbar.setOnRatingChangeListener((ratingBar, rating) -> {
            if (rating<1)
                ratingBar.setRating(1);
        });

        packingRatingbar.setOnRatingChangeListener((ratingBar, rating) -> {
            if (rating<1)
                ratingBar.setRating(1);
        });
    }

    private void setFonts() {
        Typeface iransansMobile = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface iransansMobile_Light = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iransansMobile_Medium = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        txtHeader.setTypeface(iransansMobile_Medium);
        txtBranchName.setTypeface(iransansMobile);
        txtRateTheOrder.setTypeface(iransansMobile_Light);
        txtQuality.setTypeface(iransansMobile_Medium);
        txtDelivery.setTypeface(iransansMobile_Medium);
        txtPacking.setTypeface(iransansMobile_Medium);
        txtComment.setTypeface(iransansMobile_Medium);
        edComment.setTypeface(iransansMobile);
        btnSend.setTypeface(iransansMobile);
    }

    @SuppressWarnings("deprecation")
    private void initToolbar() {
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);

        Typeface iransansMobile = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(getString(R.string.ActivityRateOrder));
        toolbarTitle.setTypeface(iransansMobile);

        // Only the click listener is set here; the click handling itself is in onMenuItemClick.
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        // Only the home item closes the screen, yet true is returned for every item, so all clicks
        // count as handled.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }
}
