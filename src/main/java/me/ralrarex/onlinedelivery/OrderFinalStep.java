/*
 * Shows the last step of placing an order: it lists the ordered foods, works out the sum,
 * discounts, delivery charge, tax and payable total, and sends the order to the server. All of
 * this is read from shared static state in AppConfig: the ordered food list, the selected branch,
 * address, location, gift code and user credit. onCreate reads the payment choice from the intent
 * extras, builds the screen and wires the buttons. onResume recomputes the prices and handles any
 * payment-result URI that arrived with the intent. sendOrder either opens an online payment page
 * or shows a success dialog, and CleanProcess ends the order flow by closing the earlier screens
 * and resetting the shared order state.
 */
package me.ralrarex.onlinedelivery;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import com.nornemex.toolbar.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ralrarex.adapters.OrderPreviewAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.DeliveryPrice;
import me.ralrarex.classes.Functions;
import me.ralrarex.classes.GiftCode;
import me.ralrarex.classes.OrderContent;
import me.ralrarex.ui.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the toolbar's menu listener, so toolbar item clicks arrive in onMenuItemClick.
 */
public class OrderFinalStep extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    //  ~~~~~~~~~~ Activity Elements ~~~~~~~~~~~
    private Toolbar toolbar;

    private RecyclerView orderDetailsRecyclerView;

    /**
     * Views filled by setDeliveryAndTotalPrice, the comment section and the payment-type row; they
     * stay null until initUI runs, which is why the price code checks them before use.
     */
    private TextView txtContinue, addressIcon, txtAddressText, txtAddress, txtYourOrder,
                txtSumPrice, txtSumPriceText, txtDiscount, txtDiscountText, txtPeyk, txtPeykText,
                txtTotalPrice, txtTotalPriceText, txtCurrentPaymentType, commentIcon, commentOrderTitle, txtComment;

    /**
     * The whole bottom bar is the submit control: a tap anywhere on it calls sendOrder when the
     * network is reachable.
     */
    private LinearLayout bottomLayout;

    /**
     * btnAddComment doubles as a delete button once a comment exists; the comment popups switch
     * its text between the add and delete strings.
     */
    private Button btnChangeAddress, btnChangePaymentType, btnAddComment, btnEditComment;

    //  ~~~~~~~~~~ Class and Objects ~~~~~~~~~~~
    private WaitDialog waitDialog;

    //  ~~~~~~~~~~ Variables ~~~~~~~~~~~
    private int selectedGetway;
    /**
     * Taken from the intent extras in onCreate along with selectedGetway. It changes both the
     * displayed payable total and the allow_use_credit flag sent with the order; selectedGetway is
     * sent as bank_select.
     */
    private boolean useCredit;

    /**
     * Starts empty so the discounts_code parameter has a value when the activity is started
     * without extras. The gift discount shown on screen is computed from AppConfig.GIFT_CODE, not
     * from this field.
     */
    private String giftCode = "";

    /**
     * These two payment-type labels are only given fonts here; their text comes from the layout.
     */
    private TextView txtPaymentTypeIcon, txtPaymentTypeText;

    /**
     * Looks up every view used later; it must run before initToolbar, setFonts and
     * setDeliveryAndTotalPrice, which all dereference these fields.
     */
    private void initUI(){

        Functions.setLocal();

        // The wait dialog is made non-cancelable so it cannot be dismissed while the order request
        // is in flight; only the request callbacks in sendOrder close it.
        waitDialog = new WaitDialog();
        waitDialog.setCancelable(false);

            toolbar = findViewById(R.id.toolbar);
            txtContinue = findViewById(R.id.txtContinue);

        bottomLayout = findViewById(R.id.bottomLayout);
        commentIcon = findViewById(R.id.commentIcon);
        commentOrderTitle = findViewById(R.id.commentOrderTitle);
        txtComment = findViewById(R.id.txtComment);
        btnAddComment = findViewById(R.id.btnAddComment);
        btnEditComment = findViewById(R.id.btnEditComment);

        txtPaymentTypeIcon = findViewById(R.id.txtPaymentTypeIcon);
        txtPaymentTypeText = findViewById(R.id.txtPaymentTypeText);
        txtCurrentPaymentType = findViewById(R.id.txtCurrentPaymentType);
        btnChangePaymentType = findViewById(R.id.btnChangePaymentType);

        addressIcon = findViewById(R.id.addressIcon);
        txtAddressText = findViewById(R.id.txtAddressText);
        txtAddress = findViewById(R.id.txtAddress);
        btnChangeAddress = findViewById(R.id.btnChangeAddress);

        txtYourOrder = findViewById(R.id.txtYourOrder);
        orderDetailsRecyclerView = findViewById(R.id.orderDetailsRecyclerView);

        txtSumPrice = findViewById(R.id.txtSumPrice);
        txtSumPriceText = findViewById(R.id.txtSumPriceText);

        txtDiscount = findViewById(R.id.txtDiscount);
        txtDiscountText = findViewById(R.id.txtDiscountText);

        txtPeyk = findViewById(R.id.txtPeyk);
        txtPeykText = findViewById(R.id.txtPeykText);

        txtTotalPrice = findViewById(R.id.txtTotalPrice);
        txtTotalPriceText = findViewById(R.id.txtTotalPriceText);

        // Moves the shadow view to the top of its parent's drawing order so the scrolling content
        // does not draw over it.
        findViewById(R.id.view_shadow).bringToFront();
    }

    /**
     * Loads each typeface from assets on every call and applies it to the views found in initUI,
     * so it must run after initUI.
     */
    private void setFonts(){
        Typeface font = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface irsansLight = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface icon_font = Typeface.createFromAsset(getAssets(), "narenjapp.ttf");
        Typeface irsansBold = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Bold.ttf");
        Typeface irsansmedium = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        txtContinue.setTypeface(irsansBold);

        btnChangeAddress.setTypeface(font);
        btnAddComment.setTypeface(font);
        btnEditComment.setTypeface(font);

        addressIcon.setTypeface(icon_font);
        txtComment.setTypeface(irsansLight);
        txtAddressText.setTypeface(font);
        txtAddress.setTypeface(font);

        txtPaymentTypeIcon.setTypeface(icon_font);
        txtPaymentTypeText.setTypeface(font);

        commentIcon.setTypeface(icon_font);
        commentOrderTitle.setTypeface(font);

        txtCurrentPaymentType.setTypeface(font);
        btnChangePaymentType.setTypeface(font);

        txtYourOrder.setTypeface(irsansmedium);

        txtSumPrice.setTypeface(irsansLight);
        txtDiscountText.setTypeface(irsansLight);
        txtSumPriceText.setTypeface(irsansLight);
        txtDiscount.setTypeface(irsansLight);

        txtTotalPrice.setTypeface(irsansBold);
        txtTotalPriceText.setTypeface(irsansBold);

        txtPeyk.setTypeface(irsansLight);
        txtPeykText.setTypeface(irsansLight);
    }

    private void initToolbar(){
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        Typeface font = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        // The title is a formatted string resource that takes the selected branch name, so
        // AppConfig.SELECTED_BRANCH must already be set when this screen opens.
        toolbarTitle.setText(getString(R.string.ActivityFinalizeOrder, AppConfig.SELECTED_BRANCH.getName()));
        toolbarTitle.setTypeface(font);

        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Only the home item closes the screen, but true is returned for every item, so every
        // click counts as handled.
        if (item.getItemId() == android.R.id.home ) {
            finish();
        }

        return true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        AppController.activityResumed();
        AppController.setRunningActivity(OrderFinalStep.this);

        // Recomputing on each resume picks up changes to the shared AppConfig address and location
        // made while another screen, such as the address picker opened by btnChangeAddress, was in
        // front.
        setDeliveryAndTotalPrice();

        // onNewIntent stores any newer intent with setIntent, so a payment-result URI that arrives
        // while this activity already exists is read here when the activity resumes.
        if (getIntent() != null) {
            HandleDeepLink(getIntent().getData());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the running activity pairs with setRunningActivity in onResume, so
        // AppController holds this screen only while it is in the foreground.
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    /**
     * Computes payable = (sum − all discounts) + tax on that discounted sum + delivery. Example:
     * sum 100000, discounts 10000, a tax of 4000 from Functions.getTax and delivery 5000 give
     * 99000.
     */
    private void setDeliveryAndTotalPrice(){

        // Guards against being called before initUI has bound the views.
        if(txtSumPrice != null && txtDiscount != null && txtPeyk != null && txtTotalPrice != null && txtAddress != null){

            txtAddress.setText(AppConfig.SELECTED_ADDRESS_STRING);

            int totalPrice = getTotal();
            // The delivery charge is decided from the raw sum, before discounts, so a
            // free-delivery threshold is compared with the undiscounted total.
            int deliveryPrice = getDeliveryPriceForOrder(AppConfig.SELECTED_LOCATION, totalPrice);
            int totalDiscount = getTotalDiscount();
            int totalOrderPrice = (totalPrice - totalDiscount);
            int tax = Functions.getTax(totalOrderPrice, AppConfig.SELECTED_BRANCH.getTax());
            int totalPayableAmount = totalOrderPrice + tax + deliveryPrice;

            // The sum line shows the undiscounted sum plus tax (104000 in the example above),
            // while the discount and delivery appear on their own lines.
            txtSumPrice.setText(Functions.SplitMoney(totalPrice + tax) + getString(R.string.Currency));
            txtDiscount.setText(Functions.SplitMoney(totalDiscount) + getString(R.string.Currency));
            txtPeyk.setText(Functions.SplitMoney(deliveryPrice) + getString(R.string.Currency));

            // A payable amount of zero or less, which large discounts can produce, is shown as
            // zero.
            if(totalPayableAmount > 0){
                txtTotalPrice.setText(Functions.SplitMoney(totalPayableAmount) + getString(R.string.Currency));
            }
            else {
                txtTotalPrice.setText(Functions.SplitMoney(0) + getString(R.string.Currency));
            }

            // With credit in use, the displayed total is reduced by the credit. Credit 120000
            // against 99000 shows 0. Credit 30000 shows 69000. Credit equal to the payable amount
            // goes to the else branch and shows a difference of 0.
            if(useCredit){
                if(AppConfig.USER_CREDIT > totalPayableAmount){
                    txtTotalPrice.setText("0" + getString(R.string.Currency));
                }
                else {
                    int differential = totalPayableAmount - AppConfig.USER_CREDIT;
                    txtTotalPrice.setText(Functions.SplitMoney(differential) + getString(R.string.Currency));
                }
            }
        }
    }

    /**
     * Reads a payment-result URI by its path segments. Segment 1 holds the failed or successful
     * key from string resources. On success, segment 3 holds the order code and segment 5 the new
     * credit. Example: segments [x, successKey, y, "A12", z, "5000"] set the credit to 5000 and
     * show the dialog for order A12.
     */
    private void HandleDeepLink(Uri data){
        if(data != null){

            List<String> pathSegment = data.getPathSegments();

            // Only two segments are needed to recognise a failure, but a success needs at least
            // six segments and a numeric sixth one; any other URI is ignored apart from being
            // cleared below.
            if (pathSegment.size() > 1 && pathSegment.get(1).equals(getString(R.string.FailedKey))) {
                OnlinePaymentFailedPopup();
            }
            else if(pathSegment.size() > 5 && pathSegment.get(1).equals(getString(R.string.SuccessfulKey))
                    && isInteger(pathSegment.get(5))){

                    int new_credit = Integer.parseInt(pathSegment.get(5));
                    // The new credit is stored in the shared AppConfig value and pushed to any
                    // drawer adapter that exists, the same way updateCredit does.
                    AppConfig.USER_CREDIT = new_credit;

                    if(Branchs.drawerAdapter != null)
                        Branchs.drawerAdapter.updateCredit(Functions.SplitMoney(new_credit));

                    if(FoodsMenu.drawerAdapter != null)
                        FoodsMenu.drawerAdapter.updateCredit(Functions.SplitMoney(new_credit));

                    createDialog(pathSegment.get(3), AppConfig.SELECTED_BRANCH.getName());
            }

            // Clearing the data stops the same result from being handled again on the next
            // onResume, which would reopen the popup or reapply the credit.
            getIntent().setData(null);
        }
    }

    /**
     * Integer.parseInt also fails on values outside int range, on empty strings and on decimals,
     * so those are rejected as well.
     */
    private boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without replacing the stored intent, getIntent in onResume would keep returning the
        // original intent and a newly delivered URI would never be handled.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.order_final_step);

        initUI();
        initToolbar();
        setFonts();

        // Extras are optional. Without them, selectedGetway and useCredit keep their defaults,
        // giftCode stays empty, and the payment-type and continue labels keep their layout text.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            selectedGetway = bundle.getInt("getway");
            useCredit = bundle.getBoolean("useCredit");
            giftCode = bundle.getString("giftCode");

            if(useCredit){
                // Credit use is shown by appending a fixed Persian suffix to the online payment
                // label.
                txtCurrentPaymentType.setText(getString(R.string.OnlinePayment) + " (استفاده از اعتبار)");
            }
            else {
                txtCurrentPaymentType.setText(getString(R.string.OnlinePayment));
            }

            txtContinue.setText(getString(R.string.RegisterOrderOnline));
        }

        // This first computation happens before the order preview is set; onResume runs it again
        // right after onCreate finishes.
        setDeliveryAndTotalPrice();

        btnAddComment.setOnClickListener(v -> {
            // When a comment exists, this button deletes it and restores the add label; otherwise
            // it opens an empty comment popup.
            if(txtComment.getText().length() > 0){
                txtComment.setText(null);
                txtComment.setVisibility(View.GONE);
                btnEditComment.setVisibility(View.GONE);
                btnAddComment.setText(R.string.addComment);
            }
            else {
                createCommentPopup();
            }
        });

        btnEditComment.setOnClickListener(v -> createCommentPopup(txtComment.getText().toString()));

        btnChangeAddress.setOnClickListener(v -> {
            Intent intent = new Intent(OrderFinalStep.this, Addresses.class);
            Bundle addressBundle = new Bundle();
            addressBundle.putBoolean("select_address", true);
            addressBundle.putBoolean("fromShoppingBag", false);
            addressBundle.putBoolean("fromProfile", false);
            // The address picker receives the raw order sum as factor_price, so it can judge
            // addresses against the same total used here.
            addressBundle.putInt("factor_price", getTotal());
            intent.putExtras(addressBundle);
            startActivity(intent);
        });

        bottomLayout.setOnClickListener(v -> {
            // Network access is checked first, so no wait dialog or request is started while
            // offline; a toast is shown instead.
            if (Functions.isNetworkAccess(getBaseContext()))
                sendOrder();
            else
                Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
        });

        // Changing the payment type simply closes this screen and goes back to the screen that
        // opened it.
        btnChangePaymentType.setOnClickListener(v -> finish());

        setOrderPreview();
    }

    /**
     * Looks up the delivery entry for the given zone. A gift value of zero or more acts as a
     * reduced charge once the order sum is strictly above allowFrom. Example: gift 0, allowFrom
     * 50000 and sum 60000 give 0; a sum of exactly 50000 falls through to the normal price. A
     * negative gift turns the reduced charge off.
     */
    private int getDeliveryPriceForOrder(int deliveryID, int basePrice){
        DeliveryPrice selectedDeliveryPrice = getDelivery(deliveryID);

        if(selectedDeliveryPrice.getGift() >= 0){
            if(selectedDeliveryPrice.getAllowFrom() < basePrice){
                return selectedDeliveryPrice.getGift();
            }
        }

        // The normal price is stored as text, so the same unit suffix that getOrderPreviewList
        // appends to prices is removed before parsing; any other non-digit text would make
        // parseInt throw.
        return Integer.parseInt(selectedDeliveryPrice.getPrice().replace("تومان", "").trim());
    }
    /**
     * Linear search of the selected branch's delivery list by ID; the first match wins, and null
     * is returned when no entry matches.
     */
    private DeliveryPrice getDelivery(int zoneID){
        for (int i = 0; i < AppConfig.SELECTED_BRANCH.getDeliveryPriceList().size(); i++) {
            if(AppConfig.SELECTED_BRANCH.getDeliveryPriceList().get(i).getID() == zoneID){
                return AppConfig.SELECTED_BRANCH.getDeliveryPriceList().get(i);
            }
        }

        return null;
    }

    /**
     * The total discount is the food discounts plus the single best branch discount plus the
     * gift-code discount.
     */
    private int getTotalDiscount() {
        return (getFoodDiscounts() + getBranchDiscounts() + getGiftDiscount());
    }
    /**
     * The gift amount is worked out from the sum left after food and branch discounts, but its
     * threshold is tested against the raw sum and must be strictly exceeded. If the type is
     * neither percent nor money, or the threshold is not met, the result is 0.
     */
    private int getGiftDiscount(){
         int totalPrice = getTotal();
         int priceForDiscount = (getTotal() - getFoodDiscounts() - getBranchDiscounts());

         if(AppConfig.GIFT_CODE != null) {
             if (AppConfig.GIFT_CODE.getType() == GiftCode.TYPE_PERCENT) {
                 if (AppConfig.GIFT_CODE.getAllowFrom() <= 0) {
                     // A positive maxDiscount caps the result. For example, if
                     // Functions.getDiscount yields 15000 and the cap is 10000, the discount is
                     // 10000; a cap of 0 or less means no cap.
                     if (AppConfig.GIFT_CODE.getMaxDiscount() > 0) {
                         int discount = Functions.getDiscount(priceForDiscount, AppConfig.GIFT_CODE.getGift());
                         if (discount > AppConfig.GIFT_CODE.getMaxDiscount())
                             discount = AppConfig.GIFT_CODE.getMaxDiscount();

                         return discount;
                     }

                     return Functions.getDiscount(priceForDiscount, AppConfig.GIFT_CODE.getGift());
                 } else {
                     // Same capping rules as the branch above, applied only once the raw sum
                     // passes allowFrom.
                     if (totalPrice > AppConfig.GIFT_CODE.getAllowFrom()) {
                         if (AppConfig.GIFT_CODE.getMaxDiscount() > 0) {
                             int discount = Functions.getDiscount(priceForDiscount, AppConfig.GIFT_CODE.getGift());
                             if (discount > AppConfig.GIFT_CODE.getMaxDiscount())
                                 discount = AppConfig.GIFT_CODE.getMaxDiscount();

                             return discount;
                         }

                         return Functions.getDiscount(priceForDiscount, AppConfig.GIFT_CODE.getGift());
                     }
                 }
             } else if (AppConfig.GIFT_CODE.getType() == GiftCode.TYPE_MONEY) {
                 if (AppConfig.GIFT_CODE.getAllowFrom() <= 0) {
                     return AppConfig.GIFT_CODE.getGift();
                 } else {
                     if (totalPrice > AppConfig.GIFT_CODE.getAllowFrom())
                         return AppConfig.GIFT_CODE.getGift();
                 }
             }
         }

        return 0;
    }
    /**
     * Each item with a positive discount adds count times the per-unit amount
     * Functions.getDiscount derives from its price and discount; items without a discount add
     * nothing.
     */
    private int getFoodDiscounts(){
        int discount = 0;
        for (int i = 0; i < AppConfig.ORDERED_FOOD_LIST.size(); i++) {
            if(AppConfig.ORDERED_FOOD_LIST.get(i).getDiscount() > 0)
                discount += (AppConfig.ORDERED_FOOD_LIST.get(i).getCount() * Functions.getDiscount(AppConfig.ORDERED_FOOD_LIST.get(i).getPrice(), AppConfig.ORDERED_FOOD_LIST.get(i).getDiscount()));
        }

        return discount;
    }
    /**
     * Chooses the single branch discount entry with the highest percent. Type 1 entries compare
     * their app percent and type 0 entries their branch percent. Because the comparison is strict,
     * an equal later entry does not replace an earlier one.
     */
    private int getBranchDiscounts(){
        int DiscountPercent = 0;
        int DiscountValue = 0;
        int Index = -1;

        if(AppConfig.SELECTED_BRANCH.getDiscountList() != null){
            for (int i = 0; i < AppConfig.SELECTED_BRANCH.getDiscountList().size(); i++) {
                if(AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getType() == 1){
                    if(AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getAppDiscountPercent() > DiscountPercent){
                        DiscountPercent = AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getAppDiscountPercent();
                        Index = i;
                    }
                }
                else if(AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getType() == 0){
                    if(AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getBranchDiscountPercent() > DiscountPercent){
                        DiscountPercent = AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getBranchDiscountPercent();
                        Index = i;
                    }
                }
            }
        }

        // Index is only -1 when no entry had a positive percent, so this check also keeps
        // get(Index) below from failing.
        if(DiscountPercent > 0){

            // The branch discount is worked out from the sum after food discounts, so the two
            // discounts are not both taken from the full price.
            int totalPriceAfterFoodDiscount = getTotal() - getFoodDiscounts();

            // A positive allowFrom makes the discount apply only when the raw sum is at least
            // allowFrom, which is inclusive, unlike the gift-code and delivery thresholds. If it
            // is not met, DiscountValue stays 0.
            if(AppConfig.SELECTED_BRANCH.getDiscountList().get(Index).getAllowFrom() > 0){
                if(getTotal() >= AppConfig.SELECTED_BRANCH.getDiscountList().get(Index).getAllowFrom()) {
                    if (AppConfig.SELECTED_BRANCH.getDiscountList().get(Index).getMaxDiscount() > 0){
                        DiscountValue = Functions.getDiscount(totalPriceAfterFoodDiscount, DiscountPercent);
                        if (AppConfig.SELECTED_BRANCH.getDiscountList().get(Index).getMaxDiscount() > 0 && DiscountValue > AppConfig.SELECTED_BRANCH.getDiscountList().get(Index).getMaxDiscount())
                            DiscountValue = AppConfig.SELECTED_BRANCH.getDiscountList().get(Index).getMaxDiscount();
                    }
                    else {
                        DiscountValue = Functions.getDiscount(totalPriceAfterFoodDiscount, DiscountPercent);
                    }
                }
            }
            else {
                // With no threshold, the discount always applies, capped by maxDiscount when that
                // is positive.
                if(AppConfig.SELECTED_BRANCH.getDiscountList().get(Index).getMaxDiscount() > 0) {
                    DiscountValue = Functions.getDiscount(totalPriceAfterFoodDiscount, DiscountPercent);
                    if(AppConfig.SELECTED_BRANCH.getDiscountList().get(Index).getMaxDiscount() > 0 && DiscountValue > AppConfig.SELECTED_BRANCH.getDiscountList().get(Index).getMaxDiscount())
                        DiscountValue = AppConfig.SELECTED_BRANCH.getDiscountList().get(Index).getMaxDiscount();
                }
                else {
                    DiscountValue = Functions.getDiscount(totalPriceAfterFoodDiscount, DiscountPercent);
                }
            }
        }

        return DiscountValue;
    }
    /**
     * Sums count times unit price over the shared ordered-food list and returns 0 when the list is
     * null or empty.
     */
    private int getTotal(){

        int value = 0;

        if(AppConfig.ORDERED_FOOD_LIST != null){
            for (int i = 0; i < AppConfig.ORDERED_FOOD_LIST.size(); i++) {
                value += ( AppConfig.ORDERED_FOOD_LIST.get(i).getCount() * AppConfig.ORDERED_FOOD_LIST.get(i).getPrice() );
            }
        }

        return value;
    }

    /**
     * Builds one preview row per ordered food: the title is the name with the count in brackets,
     * and the price is the line total formatted with a unit suffix.
     */
    private List<OrderContent> getOrderPreviewList(){
        List<OrderContent> orderContent = new ArrayList<>();

        for (int i = 0; i < AppConfig.ORDERED_FOOD_LIST.size(); i++) {
            OrderContent orderContentListModel = new OrderContent();
            orderContentListModel.setTitle(AppConfig.ORDERED_FOOD_LIST.get(i).getName() + " (" + AppConfig.ORDERED_FOOD_LIST.get(i).getCount() + ")");
            orderContentListModel.setPrice(Functions.SplitMoney((AppConfig.ORDERED_FOOD_LIST.get(i).getPrice() * AppConfig.ORDERED_FOOD_LIST.get(i).getCount())) + " تومان");
            orderContent.add(orderContentListModel);
        }

        return orderContent;
    }
    private void setOrderPreview(){

        OrderPreviewAdapter adapter = new OrderPreviewAdapter(getOrderPreviewList(), OrderFinalStep.this);
        // The adapter's list is built once here and is not refreshed when the shared list changes
        // later.
        orderDetailsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        orderDetailsRecyclerView.setLayoutManager(layoutManager);
        orderDetailsRecyclerView.setAdapter(adapter);
    }
    /**
     * This version opens the popup prefilled with the existing comment and is used by the edit
     * button. Confirming empty text removes the comment.
     */
    private void createCommentPopup(String Comment) {

        final Dialog dialog = new Dialog(OrderFinalStep.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.comment_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView txtIcon = dialog.findViewById(R.id.txtIcon);
        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        EditText edComment = dialog.findViewById(R.id.edComment);
        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);

        // mutate() gives this EditText its own background drawable, so the color filter does not
        // change the shared drawable used by other views.
        edComment.getBackground().mutate().setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.buttonHighActionColor), PorterDuff.Mode.SRC_ATOP);

        Typeface irSans = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface icon_font = Typeface.createFromAsset(getAssets(), "narenjapp.ttf");

        txtIcon.setTypeface(icon_font);
        txtTitle.setTypeface(irSans);
        edComment.setTypeface(irSans);
        btnConfirm.setTypeface(irSans);
        btnCancel.setTypeface(irSans);

        edComment.setText(Comment);

        btnConfirm.setOnClickListener(v -> {
            // Non-empty text becomes the comment and turns btnAddComment into a delete button;
            // empty text clears the comment and hides the related views.
            if(edComment.getText().toString().length() > 0){
                btnEditComment.setVisibility(View.VISIBLE);
                txtComment.setText(edComment.getText().toString());
                btnAddComment.setText(getString(R.string.deleteComment));
            }
            else {
                txtComment.setText(null);
                txtComment.setVisibility(View.GONE);
                btnEditComment.setVisibility(View.GONE);
                btnAddComment.setText(getString(R.string.addComment));
            }

            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(v -> {
            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    /**
     * This version opens an empty popup and is used by btnAddComment when there is no comment yet.
     * Unlike the edit version, it also makes txtComment visible when confirmed.
     */
    private void createCommentPopup() {

        final Dialog dialog = new Dialog(OrderFinalStep.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.comment_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView txtIcon = dialog.findViewById(R.id.txtIcon);
        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        EditText edComment = dialog.findViewById(R.id.edComment);
        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);

        Typeface irSans = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface icon_font = Typeface.createFromAsset(getAssets(), "narenjapp.ttf");

        txtIcon.setTypeface(icon_font);
        txtTitle.setTypeface(irSans);
        edComment.setTypeface(irSans);
        btnConfirm.setTypeface(irSans);
        btnCancel.setTypeface(irSans);

        btnConfirm.setOnClickListener(v -> {
            if(edComment.getText().toString().length() > 0){
                btnEditComment.setVisibility(View.VISIBLE);
                txtComment.setVisibility(View.VISIBLE);
                txtComment.setText(edComment.getText().toString());
                btnAddComment.setText(getString(R.string.deleteComment));
            }
            else {
                // An empty confirm only hides the comment views and leaves txtComment's current
                // text unchanged.
                txtComment.setVisibility(View.GONE);
                btnEditComment.setVisibility(View.GONE);
                btnAddComment.setText(getString(R.string.addComment));
            }

            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(v -> {
            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    //  ~~~~~~~~~~ End UI Section ~~~~~~~~~~~

    //  ~~~~~~~~~~ Server Section ~~~~~~~~~~~
    private void sendOrder() {

        // The wait dialog is shown before the request is queued and closed by whichever callback,
        // success or error, runs first.
        waitDialog.show(getFragmentManager(), "wd");

        StringRequest strRequest = new StringRequest(Request.Method.POST, AppConfig.SEND_ORDER_URL,
                response -> {

                    // dismissAllowingStateLoss keeps the dismiss from throwing if the activity has
                    // already saved its state by the time the response arrives.
                    waitDialog.dismissAllowingStateLoss();

                    try {

                        // The server replies with a "result" array whose first object holds the
                        // outcome. An error value of "0" means success; any other value shows
                        // error_body.
                        JSONObject object  = new JSONObject(response);
                        JSONArray jsonArray = object.getJSONArray("result");

                        if(jsonArray.getJSONObject(0).getString("error").equals("0")){

                            // The two active-order counts go to different drawers: the per-branch
                            // count to the menu drawer and the overall count to the branch-list
                            // drawer.
                            int orders_active_count = jsonArray.getJSONObject(0).getInt("orders_active_count");
                            int orders_active_in_branchs_count = jsonArray.getJSONObject(0).getInt("orders_active_in_branchs_count");

                            if(FoodsMenu.drawerAdapter != null) {
                                FoodsMenu.drawerAdapter.updateActiveOrderCount(orders_active_in_branchs_count);
                            }

                            if(Branchs.drawerAdapter != null) {
                                Branchs.drawerAdapter.updateActiveOrderCount(orders_active_count);
                            }

                            String OrderCode  = jsonArray.getJSONObject(0).getString("ordered_code");
                            String BranchName  = jsonArray.getJSONObject(0).getString("branchs_title_fa");
                            String url_online_pay  = jsonArray.getJSONObject(0).getString("url_online_pay");

                            // A non-empty payment URL means the order must be paid online, so the
                            // browser is opened. An empty URL means the order is already complete,
                            // and the success dialog and new credit are shown right away.
                            if(url_online_pay.length() > 0){
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url_online_pay));
                                // NEW_TASK with CLEAR_TASK starts the browser in a fresh task
                                // instead of on top of this one.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // Passing this package name as the application ID lets the browser
                                // reuse its window for requests coming from this app.
                                i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                                startActivity(i);
                            }
                            else {
                                createDialog(OrderCode, BranchName);
                                updateCredit(jsonArray.getJSONObject(0).getInt("users_credit"));
                            }
                        }
                        else {
                            Functions.showToast(getBaseContext(), jsonArray.getJSONObject(0).getString("error_body"));
                        }

                    }
                    catch (Exception e){
                        // Any parsing failure, such as a missing key or a body that is not JSON,
                        // is shown as a server-connection error.
                        Functions.showToast(getBaseContext(), getString(R.string.CantConnectToServer));
                    }

                }, error -> {

                    // Volley errors, including timeouts, are shown as an internet access error.
                    waitDialog.dismissAllowingStateLoss();
                    Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
                }
        ) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("imei_code", new SessionManager(getBaseContext()).getIMEI());
                params.put("users_ID", String.valueOf(new SessionManager(getBaseContext()).getUserId()));
                params.put("branchs_ID", String.valueOf(AppConfig.SELECTED_BRANCH.getID()));
                params.put("users_address_ID", String.valueOf(AppConfig.SELECTED_ADDRESS_ID));
                // pay_type is always sent as "-1"; the chosen gateway travels separately as
                // bank_select.
                params.put("pay_type", "-1");

                if(useCredit){
                    params.put("allow_use_credit", "1");
                }
                else {
                    params.put("allow_use_credit", "0");
                }

                // The gift code comes from the intent extras, so it can differ from
                // AppConfig.GIFT_CODE, which drives the discount shown on screen.
                params.put("discounts_code", giftCode);
                params.put("comment", txtComment.getText().toString());
                // The foods are sent as a JSON string built by getOrderJson from the shared
                // ordered-food list.
                params.put("users_orders_foods", getOrderJson().toString());
                params.put("bank_select", String.valueOf(selectedGetway));

                return params;
            }
        };

        // Caching is turned off so a posted order is never answered from a cached response.
        strRequest.setShouldCache(false);
        // Zero retries with a 1.0 multiplier means a timed-out request is not sent again
        // automatically, so the order cannot be posted twice by the retry policy.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION,
                0,
                1.0f));

        AppController.getInstance().addToRequestQueue(strRequest, "send_order");
    }
    /**
     * Stores the credit in the shared AppConfig value, then updates the formatted amount in each
     * drawer adapter that currently exists.
     */
    private void updateCredit(int c){
        AppConfig.USER_CREDIT = c;

        if(Branchs.drawerAdapter != null)
            Branchs.drawerAdapter.updateCredit(Functions.SplitMoney(AppConfig.USER_CREDIT));

        if(FoodsMenu.drawerAdapter != null)
            FoodsMenu.drawerAdapter.updateCredit(Functions.SplitMoney(AppConfig.USER_CREDIT));
}
    /**
     * Non-cancelable popup for a failed online payment. Going back to the order only closes the
     * popup so the user can submit again from the bottom bar; cancelling runs CleanProcess and
     * ends the flow.
     */
    private void OnlinePaymentFailedPopup(){
        final Dialog dialog = new Dialog(OrderFinalStep.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.online_payment_failed);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView txtCaption = dialog.findViewById(R.id.txtCaption);
        TextView btnBackToOrder = dialog.findViewById(R.id.btnBackToOrder);
        TextView btnCancelOrder = dialog.findViewById(R.id.btnCancelOrder);

        Typeface irSans = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");

        txtCaption.setTypeface(irSans);
        btnBackToOrder.setTypeface(irSans);
        btnCancelOrder.setTypeface(irSans);

        btnCancelOrder.setOnClickListener(v -> {
            if(dialog.isShowing())
                dialog.dismiss();

            CleanProcess();
        });

        btnBackToOrder.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Shows the order-placed popup with the order code and branch name. It cannot be cancelled, so
     * the tracking button is the only way forward. Any exception here is swallowed.
     */
    private void createDialog(String OrderCode, String BranchName) {
        try {

            final Dialog dialog = new Dialog(OrderFinalStep.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.order_sent_popup);
            dialog.setCancelable(false);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            TextView txtOrder = dialog.findViewById(R.id.txtOrder);
            TextView txtOrderDone = dialog.findViewById(R.id.txtOrderDone);
            TextView txtOrderCode = dialog.findViewById(R.id.txtOrderCode);
            TextView txtBranchName = dialog.findViewById(R.id.txtBranchName);
            TextView btnTracking = dialog.findViewById(R.id.btnTracking);
            final GifImageView checkMarkGif = dialog.findViewById(R.id.checkMarkGif);

            Context context = getBaseContext();
            Typeface irsans = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
            Typeface irsansLight = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Light.ttf");

            txtOrder.setTypeface(irsans);
            txtOrderDone.setTypeface(irsans);
            txtOrderCode.setTypeface(irsansLight);
            txtBranchName.setTypeface(irsansLight);
            btnTracking.setTypeface(irsans);

            txtOrderCode.setText(getString(R.string.OrderCodeText) +OrderCode);
            txtBranchName.setText(BranchName);

            btnTracking.setOnClickListener(v -> {

                Intent intent = new Intent(OrderFinalStep.this, TrackOrder.class);
                Bundle bundle = new Bundle();
                bundle.putString("order_code", OrderCode);
                intent.putExtras(bundle);
                startActivity(intent);
                // Sets TrackOrder's static source value; the number's meaning is defined by
                // TrackOrder.
                TrackOrder.Source = 3;

                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }

                // After tracking starts, CleanProcess closes this screen and the earlier order
                // screens so going back does not return into a finished order.
                CleanProcess();
            });

            // The dialog is shown before the GIF is loaded, so if loading the asset throws, the
            // popup still appears without the animation.
            dialog.show();

            final GifDrawable gifDrawable = new GifDrawable(getAssets(), "gif/checkmark.gif");
            // The checkmark animation starts at frame 2, plays once at 0.8 speed, and then stops.
            gifDrawable.seekToFrame(2);
            gifDrawable.setLoopCount(1);
            gifDrawable.setSpeed(0.8f);
            checkMarkGif.setImageDrawable(gifDrawable);

        }
        catch (Exception e){}
    }
    //  ~~~~~~~~~~ End Server Section ~~~~~~~~~~~

    private void CleanProcess(){
        // Each earlier screen in the flow is reached through its static instance and finished only
        // when that instance exists.
        if(ShoppingBag.getInstance() != null){
            ShoppingBag.getInstance().finish();
        }

        if(FoodsMenu.getInstance() != null){
            FoodsMenu.getInstance().finish();
        }

        if(PaymentType.getInstance() != null){
            PaymentType.getInstance().finish();
        }

        // Clearing the shared food list and resetting the address to -1 and an empty string means
        // the next order starts from an empty basket with no address chosen.
        AppConfig.ORDERED_FOOD_LIST.clear();

        AppConfig.SELECTED_ADDRESS_ID = -1;
        AppConfig.SELECTED_ADDRESS_STRING = "";

        // This screen is finished last, after the shared state has been reset.
        finish();
    }

    /**
     * Produces {"foods":[{"ID":…,"count":…},…]}. If a put fails, an empty object is sent instead
     * of a partly filled one.
     */
    private JSONObject getOrderJson(){
        JSONObject js = new JSONObject();
        JSONArray ja = new JSONArray();

        try {

            for (int i = 0; i < AppConfig.ORDERED_FOOD_LIST.size(); i++) {
                JSONObject foodJs = new JSONObject();
                foodJs.put("ID", AppConfig.ORDERED_FOOD_LIST.get(i).getID());
                foodJs.put("count", AppConfig.ORDERED_FOOD_LIST.get(i).getCount());
                ja.put(foodJs);
            }

            js.put("foods", ja);

        }
        catch (Exception e){
            js = new JSONObject();
        }

        return js;
    }
}
