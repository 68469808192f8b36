/*
 * Shows the payment step of an order and works out what the user owes. It totals the ordered items
 * from the shared AppConfig state and subtracts per-item, branch and gift-code discounts, each one
 * taken from the amount left by the earlier ones. It then adds tax and delivery, and setPrices or
 * the credit checkbox listener write the results to the price lines. A gift code is checked with
 * the server through a Volley POST; if accepted it is stored in AppConfig.GIFT_CODE, where every
 * later price calculation reads it. Tapping the bottom bar passes the credit choice, gift code
 * name and chosen gateway to OrderFinalStep as extras. The running instance is exposed through a
 * static field that is set in onCreate and cleared in onDestroy.
 */
package me.ralrarex.onlinedelivery;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import cn.refactor.library.SmoothCheckBox;
import com.nornemex.toolbar.Toolbar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.DeliveryPrice;
import me.ralrarex.classes.Functions;
import me.ralrarex.classes.GiftCode;
import me.ralrarex.ui.MenuItemTypefaceSpan;
import me.ralrarex.ui.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the toolbar menu listener so that onMenuItemClick can close the screen when the home
 * item is tapped.
 */
public class PaymentType extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    /**
     * The views named as icons, txtPlus and the two arrows are given the icon typeface in
     * setFonts, so their text is rendered as glyphs from that font.
     */
    private TextView txtOnlineIcon, txtOnlinePayment, txtPaymentInfo, txtUseCredit , txtUserCredit , txtGiftIcon , txtAddGiftCode , txtPlus, txtContinue,
            txtSumPrice, txtSumPriceText , txtDiscountText , txtDiscount , txtTotalPrice , txtTotalPriceText , txtPeyk , txtPeykText, txtArrowLeft,
            txtGetwayName, txtArrowDown;
    private LinearLayout bottomLayout, getwayLayout;
    private RelativeLayout giftLayout;
    private WaitDialog waitDialog;
    private SmoothCheckBox creditCheckBox;
    private ImageView imgGetwayIcon;

    /**
     * Gateway ID sent as the "getway" extra. It stays at its default 0 when onCreate finds neither
     * gateway active, and SelectGetwayPopup changes it.
     */
    private int selectedGetWay;
    /**
     * IDs compared with the getID values in AppConfig.BANK_LIST by checkActiveBank.
     */
    private final  int MELLAT_GETWAY = 0,SAMAN_GETWAY = 1;

    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null before
     * creation and after destruction.
     */
    private static PaymentType PaymentTypeInstance;

    public static PaymentType getInstance() {
        return PaymentTypeInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.payment_type);
        // initUI must run first: setFonts, initToolbar, the listeners below and setPrices all use
        // the views it looks up, including creditCheckBox.
        initUI();
        setFonts();
        initToolbar();

        txtUserCredit.setText(getString(R.string.UserCredit, Functions.SplitMoney(AppConfig.USER_CREDIT)));

        // Gateway 1 is preferred when both are active. Because an empty BANK_LIST makes every ID
        // count as active, an empty list also selects gateway 1.
        if (checkActiveBank(SAMAN_GETWAY)){
            selectedGetWay = SAMAN_GETWAY;
            imgGetwayIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.saman_logo));
            txtGetwayName.setText(getString(R.string.SamanBank));
        }else if (checkActiveBank(MELLAT_GETWAY)){
            selectedGetWay = MELLAT_GETWAY;
            imgGetwayIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.mellat_logo));
            txtGetwayName.setText(getString(R.string.mellatBank));
        }

        // A gift code stored on an earlier visit is shown here, and setPrices below includes its
        // discount.
        if (AppConfig.GIFT_CODE != null)
            txtAddGiftCode.setText(AppConfig.GIFT_CODE.getName());

        setPrices();

        // An empty string stands for "no gift code", so the receiving screen always gets a
        // non-null "giftCode" extra.
        bottomLayout.setOnClickListener(view -> {
            Intent i = new Intent(PaymentType.this,OrderFinalStep.class);
            Bundle b = new Bundle();
            b.putBoolean("useCredit",creditCheckBox.isChecked());
            if (AppConfig.GIFT_CODE != null)
                b.putString("giftCode",AppConfig.GIFT_CODE.getName());
            else
                b.putString("giftCode","");
            b.putInt("getway",selectedGetWay);
            i.putExtras(b);
            startActivity(i);
        });

        giftLayout.setOnClickListener(view -> giftPopup());

        // txtPlus works as a toggle. With a code set it removes the code, restores its glyph and
        // reprices; otherwise it opens the entry dialog, whose success path swaps the glyph.
        txtPlus.setOnClickListener(view -> {
            if (AppConfig.GIFT_CODE != null){
                txtAddGiftCode.setText(getString(R.string.addGiftCode));
                txtPlus.setText("f");
                AppConfig.GIFT_CODE = null;
                setPrices();
            }else {
                giftPopup();
            }
        });

        // Ticking the box recomputes the payable amount the same way setPrices does but rewrites
        // only txtTotalPrice, so the sum, discount and delivery lines keep their values. Unticking
        // calls setPrices, which leaves out the credit because the box is no longer checked.
        // Example: a payable amount of 103100 with credit 200000 shows 0; with credit 50000 it
        // shows 53100.
        creditCheckBox.setOnCheckedChangeListener((checkBox, isChecked) -> {
            if (isChecked){
                int total = getTotal();
                int deliveryPrice = getDeliveryPriceForOrder(AppConfig.SELECTED_LOCATION,total);
                int totalDiscounts = getTotalDiscount();
                int sumPrice = total - totalDiscounts ;
                int tax = Functions.getTax(sumPrice,AppConfig.SELECTED_BRANCH.getTax());
                sumPrice += tax;
                sumPrice += deliveryPrice;
                // Credit exactly equal to the payable amount takes the else branch and still shows
                // 0, through the subtraction.
                if (AppConfig.USER_CREDIT > sumPrice){
                    txtTotalPrice.setText("0" + getString(R.string.Currency));
                }else {
                    txtTotalPrice.setText(Functions.SplitMoney(sumPrice - AppConfig.USER_CREDIT) + getString(R.string.Currency));
                }
            }else {
                setPrices();
            }
        });

        PaymentTypeInstance = this;

        // The one-second delay gives the layout time to be measured before ShowGiftTour reads the
        // toolbar size. ShowGiftTour itself sets the flag, so later visits skip the tour.
        if (!new SessionManager(getBaseContext()).isGiftTourShown()) {
            new Handler().postDelayed(this::ShowGiftTour, 1000);
        }

        getwayLayout.setOnClickListener(view -> SelectGetwayPopup());

    }

    /**
     * Returns true when the ID appears in AppConfig.BANK_LIST, and also whenever the list is
     * empty, so an empty list enables every gateway. Example: with list IDs {1}, ID 1 gives true
     * and ID 0 gives false.
     */
    private boolean checkActiveBank(int active) {
        if (AppConfig.BANK_LIST.size() > 0) {
            for (int bankIndex = 0; bankIndex < AppConfig.BANK_LIST.size(); bankIndex++) {
                if (active == AppConfig.BANK_LIST.get(bankIndex).getID())
                    return true;
            }
            return false;
        }else
            return true;
    }

    private void SelectGetwayPopup() {

        // Anchored to getwayLayout, so the menu opens next to the current gateway row.
        final PopupMenu popup = new PopupMenu(this, getwayLayout);
        popup.getMenuInflater().inflate(R.menu.getway, popup.getMenu());

        Typeface font = Typeface.createFromAsset(getAssets(),"IRANSansMobile.ttf");

        // Titles are wrapped in a typeface span so the menu uses the screen's font. Menu items 0
        // and 1 are treated as gateways 1 and 0 in that order, here, in the visibility checks and
        // in the click handler's IDs.
        SpannableStringBuilder spannableTitle1 = new SpannableStringBuilder(getString(R.string.SamanBank));
        spannableTitle1.setSpan(new MenuItemTypefaceSpan("", font), 0, spannableTitle1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        SpannableStringBuilder spannableTitle2 = new SpannableStringBuilder(getString(R.string.mellatBank));
        spannableTitle2.setSpan(new MenuItemTypefaceSpan("", font), 0, spannableTitle2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        popup.getMenu().getItem(0).setTitle(spannableTitle1);
        popup.getMenu().getItem(1).setTitle(spannableTitle2);

        // Hides any gateway checkBankList rejects; with an empty BANK_LIST both stay visible.
        if (!checkActiveBank(SAMAN_GETWAY))
            popup.getMenu().getItem(0).setVisible(false);
        if (!checkActiveBank(MELLAT_GETWAY))
            popup.getMenu().getItem(1).setVisible(false);

        // Each choice updates the icon, the name and selectedGetWay together, so the row always
        // matches the value sent onward. Returning true marks the click as handled.
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_saman:
                    imgGetwayIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.saman_logo));
                    txtGetwayName.setText(getString(R.string.SamanBank));
                    selectedGetWay = SAMAN_GETWAY;
                    break;
                case R.id.action_mellat:
                    imgGetwayIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.mellat_logo));
                    txtGetwayName.setText(getString(R.string.mellatBank));
                    selectedGetWay = MELLAT_GETWAY;
                    break;
            }
            return true;
        });

        // Force the popup menu to show item icons
        try {
            // The helper is reached through the private field mPopup by reflection. If the field
            // or the method is not found, the exception is printed and the menu still opens, just
            // without the forced icons.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popup.show();
    }

    /**
     * Runs a one-step TapTargetView sequence that highlights txtGiftIcon, and continueOnCancel
     * lets it finish if the user dismisses the target. The shown flag is saved right after start
     * rather than when the tour ends, so the tour counts as shown even if it is interrupted.
     */
    private void ShowGiftTour() {

        Typeface font = Typeface.createFromAsset(getAssets(),"IRANSansMobile_Light.ttf");

        TapTargetSequence tapGiftIcon = new TapTargetSequence(PaymentType.this);
        tapGiftIcon.continueOnCancel(true);
        int overlayTargetRadius = toolbar.getHeight();
        int overlayTargetCx = toolbar.getWidth() - overlayTargetRadius/2;
        Point targetCenter = new Point(overlayTargetCx, overlayTargetRadius);
        Rect targetBounds = new Rect();
        targetBounds.offset(targetCenter.x,targetCenter.y);
        tapGiftIcon.targets(
                TapTarget.forView(findViewById(R.id.txtGiftIcon),
                        "کد تخفیف",
                        "اگر کد تخفیف دارید میتوانید آن را اینجا وارد کنید تا تخفیف اعمال شود.")
                        .textColor(R.color.colorWhite)
                        .textTypeface(font)
                        .drawShadow(true)
                        .outerCircleColor(R.color.TourBack)
                        .transparentTarget(true)
                        .id(1)
        );
        tapGiftIcon.start();

        new SessionManager(getBaseContext()).setGiftTourShown(true);
    }

    /**
     * Tax is computed on the total after discounts but shown added to the undiscounted total in
     * the sum line. Delivery and discounts get their own lines. While "use credit" is ticked the
     * credit comes off the payable amount. A payable amount of zero or less is shown as 0.
     */
    private void setPrices() {
        int total = getTotal();
        // Delivery is priced from the undiscounted total, so discounts never move an order across
        // the delivery-price threshold.
        int deliveryPrice = getDeliveryPriceForOrder(AppConfig.SELECTED_LOCATION,total);
        int totalDiscounts = getTotalDiscount();
        // Example: a total of 100000 with 10000 in item discounts and no others gives 90000. If
        // getTax returns 8100 and delivery is 5000, the payable amount is 103100, while the sum
        // line shows 108100.
        int sumPrice = total - totalDiscounts ;
        int tax = Functions.getTax(sumPrice,AppConfig.SELECTED_BRANCH.getTax());
        sumPrice += tax;
        sumPrice += deliveryPrice;
        if (creditCheckBox.isChecked())
            sumPrice -= AppConfig.USER_CREDIT;
        txtSumPrice.setText(Functions.SplitMoney(total + tax) + getString(R.string.Currency));
        txtDiscount.setText(Functions.SplitMoney(totalDiscounts) + getString(R.string.Currency));
        txtPeyk.setText(Functions.SplitMoney(deliveryPrice) + getString(R.string.Currency));

        if (sumPrice  > 0){
            txtTotalPrice.setText(Functions.SplitMoney(sumPrice) + getString(R.string.Currency));
        }else{
            txtTotalPrice.setText(Functions.SplitMoney(0) + getString(R.string.Currency));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen with AppController as the foreground activity; onPause clears that
        // registration, so the two calls must stay paired.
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
     * Opens a dialog for entering a gift code, prefilled with the stored code. Only a server reply
     * whose first result has error "0" replaces AppConfig.GIFT_CODE and reprices. Cancel or a
     * rejected code leaves the stored code and the prices as they were.
     */
    private void giftPopup() {
        final Dialog popup = new Dialog(this);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(R.layout.insert_gift_code_popup);
        popup.setCancelable(true);
        popup.getWindow().setGravity(Gravity.CENTER);
        popup.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final TextView txtPopupGiftIcon = popup.findViewById(R.id.txtGiftIcon);
        final TextView txtPopupTitle = popup.findViewById(R.id.txtAddGiftCode);
        final EditText txtValue = popup.findViewById(R.id.txtValue);
        final Button btnConfirm = popup.findViewById(R.id.btnConfirm);
        final Button btnCancel = popup.findViewById(R.id.btnCancel);

        Typeface font = Typeface.createFromAsset(getAssets(),"IRANSansMobile.ttf");
        Typeface iconFont = Typeface.createFromAsset(getAssets(),"narenjapp.ttf");

        txtValue.setTypeface(font);
        btnConfirm.setTypeface(font);
        btnCancel.setTypeface(font);
        txtPopupTitle.setTypeface(font);
        txtPopupGiftIcon.setTypeface(iconFont);

        if (AppConfig.GIFT_CODE != null)
            txtValue.setText(AppConfig.GIFT_CODE.getName());

        btnCancel.setOnClickListener(view -> popup.dismiss());
        btnConfirm.setOnClickListener(view -> {
            // Empty input never reaches the server; the user only gets a toast.
            if (txtValue.getText().toString().length() > 0){
                // The wait dialog is closed in both the response and the error listener.
                // dismissAllowingStateLoss avoids an exception if the activity's state has already
                // been saved when the reply arrives.
                waitDialog.show(getFragmentManager(), "");
                // Tag used to cancel the request
                String tag_string_req = "check_gift_code";
                StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.CHECK_GIFT_CODE_URL, response -> {
                    waitDialog.dismissAllowingStateLoss();
                    try {
                        // The reply is an object with a "result" array. Its first element holds
                        // "error", plus "error_body" on failure or a "discounts" object on
                        // success.
                        JSONArray arr = new JSONObject(response).getJSONArray("result");

                        String strError = arr.getJSONObject(0).getString("error");

                        if (strError.equals("0")) {
                            JSONObject jo = arr.getJSONObject(0).getJSONObject("discounts");
                            GiftCode giftCode = new GiftCode();
                            giftCode.setName(jo.getString("discount_code"));
                            giftCode.setAllowFrom(jo.getInt("allow_from_price"));
                            giftCode.setMaxDiscount(jo.getInt("max_price"));
                            // percent_code wins when both codes are positive. If neither is
                            // positive, neither setType nor setGift is called, so getGiftDiscount
                            // matches neither type branch and adds nothing.
                            if (jo.getInt("percent_code") > 0) {
                                giftCode.setType(GiftCode.TYPE_PERCENT);
                                giftCode.setGift(jo.getInt("percent_code"));
                            }else if (jo.getInt("price_code") > 0) {
                                giftCode.setType(GiftCode.TYPE_MONEY);
                                giftCode.setGift(jo.getInt("price_code"));
                            }
                            AppConfig.GIFT_CODE = giftCode;
                            txtAddGiftCode.setText(giftCode.getName());
                            // The glyph change marks that a code is active, which the txtPlus
                            // listener checks through AppConfig.GIFT_CODE.
                            txtPlus.setText("d");

                            popup.dismiss();
                            setPrices();
                        } else {
                            // The server's message is shown and the dialog stays open so the code
                            // can be corrected.
                            Functions.showToast(getBaseContext(),arr.getJSONObject(0).getString("error_body"));
                        }

                    } catch (Exception e) {
                        // Any parsing failure, including a missing key or an empty result array,
                        // is reported to the user as a connection problem.
                        Functions.showToast(getBaseContext(), getString(R.string.CantConnectToServer));
                    }

                }, error -> {
                    waitDialog.dismissAllowingStateLoss();
                    Functions.showToast(getBaseContext(), getString(R.string.InternetAccessError));
                }) {

                    @Override
                    protected Map<String, String> getParams() {
                        // Posting parameters to post url
                        Map<String, String> params = new HashMap<>();
                        // Volley calls getParams when it sends the request, so the code is read
                        // from the input field at that moment.
                        params.put("users_ID", String.valueOf(new SessionManager(getBaseContext()).getUserId()));
                        params.put("imei_code", new SessionManager(getBaseContext()).getIMEI());
                        params.put("branchs_ID", String.valueOf(AppConfig.SELECTED_BRANCH.getID()));
                        params.put("discounts_code", txtValue.getText().toString());
                        return params;
                    }

                };
                // Adding request to request queue
                strReq.setShouldCache(false);
                // Uses the timeout from AppConfig with zero retries and a backoff multiplier of 1,
                // so a slow reply fails once instead of sending the code again.
                strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION,0,1));
                AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
            }else {
                Functions.showToast(getBaseContext(),"لطفا کد تخفیف را وارد کنید");
            }
        });
        popup.show();
    }

    private void initToolbar() {
        TextView titleTxt = findViewById(R.id.toolbarTitle);
        Typeface myTypeFace = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        titleTxt.setText(getString(R.string.ActivityPaymentType));
        titleTxt.setTypeface(myTypeFace);
        // The null check lets the screen work if the layout has no toolbar view; the title label
        // is set either way.
        if (toolbar != null)
            toolbar.setOnMenuItemClickListener(this);
    }

    private void initUI() {
        Functions.setLocal();
        // The wait dialog cannot be cancelled by the user, so it stays until a gift-code response
        // or error listener closes it.
        waitDialog = new WaitDialog();
        waitDialog.setCancelable(false);
        toolbar = findViewById(R.id.toolbar);
        txtOnlineIcon = findViewById(R.id.txtOnlineIcon);
        txtArrowLeft = findViewById(R.id.txtArrowLeft);
        txtOnlinePayment = findViewById(R.id.txtOnlinePayment);
        txtPaymentInfo = findViewById(R.id.txtPaymentInfo);
        creditCheckBox = findViewById(R.id.creditCheckBox);
        txtUseCredit = findViewById(R.id.txtUseCredit);
        txtUserCredit = findViewById(R.id.txtUserCredit);
        txtGiftIcon = findViewById(R.id.txtGiftIcon);
        txtAddGiftCode = findViewById(R.id.txtAddGiftCode);
        txtPlus = findViewById(R.id.txtPlus);
        txtContinue = findViewById(R.id.txtContinue);
        bottomLayout = findViewById(R.id.bottomLayout);
        giftLayout = findViewById(R.id.giftLayout);
        txtSumPrice = findViewById(R.id.txtSumPrice);
        txtSumPriceText = findViewById(R.id.txtSumPriceText);
        txtDiscount= findViewById(R.id.txtDiscount);
        txtDiscountText= findViewById(R.id.txtDiscountText);
        txtPeykText= findViewById(R.id.txtPeykText);
        txtPeyk = findViewById(R.id.txtPeyk);
        txtTotalPrice = findViewById(R.id.txtTotalPrice);
        txtTotalPriceText = findViewById(R.id.txtTotalPriceText);
        getwayLayout = findViewById(R.id.getwayLayout);
        imgGetwayIcon = findViewById(R.id.imgGetwayIcon);
        txtGetwayName = findViewById(R.id.txtGetwayName);
        txtArrowDown = findViewById(R.id.txtArrowDown);
    }

    private void setFonts() {
        Typeface font = Typeface.createFromAsset(getAssets(),"IRANSansMobile.ttf");
        Typeface fontLight = Typeface.createFromAsset(getAssets(),"IRANSansMobile_Light.ttf");
        Typeface fontBold = Typeface.createFromAsset(getAssets(),"IRANSansMobile_Bold.ttf");
        // The icon typeface is applied only to glyph views; text labels get the regular, light or
        // bold weight.
        Typeface fontMaterial = Typeface.createFromAsset(getAssets(),"narenjapp.ttf");

        txtOnlineIcon.setTypeface(fontMaterial);
        txtOnlinePayment.setTypeface(font);
        txtPaymentInfo.setTypeface(fontLight);
        txtUserCredit.setTypeface(fontLight);
        txtUseCredit.setTypeface(font);
        txtGiftIcon.setTypeface(fontMaterial);
        txtAddGiftCode.setTypeface(font);
        txtPlus.setTypeface(fontMaterial);
        txtContinue.setTypeface(font);
        txtSumPrice.setTypeface(fontLight);
        txtDiscountText.setTypeface(fontLight);
        txtSumPriceText.setTypeface(fontLight);
        txtDiscount.setTypeface(fontLight);
        txtTotalPrice.setTypeface(fontBold);
        txtTotalPriceText.setTypeface(fontBold);
        txtPeyk.setTypeface(fontLight);
        txtPeykText.setTypeface(fontLight);
        txtArrowLeft.setTypeface(fontMaterial);
        txtGetwayName.setTypeface(fontLight);
        txtArrowDown.setTypeface(fontMaterial);
    }

    /**
     * An unknown delivery id yields 0. A gift of 0 or more replaces the normal price only when the
     * order total is strictly above allowFrom, so a gift of 0 means free delivery past that
     * threshold. getPrice is a string whose trailing currency word is stripped before parsing, and
     * parseInt throws on other non-numeric text.
     */
    private int getDeliveryPriceForOrder(int deliveryId, int totalPay) {
        // Both callers pass AppConfig.SELECTED_LOCATION as the ID. Example: with gift 0 and
        // allowFrom 50000, a total of 60000 gives 0, while a total of exactly 50000 gives the
        // parsed normal price.
        DeliveryPrice deliveryPrice = getDelivery(deliveryId);
        if (deliveryPrice != null){
            if (deliveryPrice.getGift() >= 0){
                if(deliveryPrice.getAllowFrom() < totalPay)
                    return deliveryPrice.getGift();
                else
                    return Integer.parseInt(deliveryPrice.getPrice().replace("تومان", "").trim());
            }else
                return Integer.parseInt(deliveryPrice.getPrice().replace("تومان", "").trim());
        }
        return 0;
    }

    /**
     * Linear search of the selected branch's delivery list that returns the first entry with a
     * matching ID. It returns null when the list is null or nothing matches, and the caller then
     * charges 0.
     */
    private DeliveryPrice getDelivery(int deliveryId) {
        if (AppConfig.SELECTED_BRANCH.getDeliveryPriceList() != null){
            for (int i=0;i<AppConfig.SELECTED_BRANCH.getDeliveryPriceList().size();i++){
                if (AppConfig.SELECTED_BRANCH.getDeliveryPriceList().get(i).getID() == deliveryId)
                    return AppConfig.SELECTED_BRANCH.getDeliveryPriceList().get(i);
            }
        }
        return null;
    }

    private int getTotalDiscount() {
        // Each part recomputes getTotal, and the gift and branch parts also recompute the earlier
        // discounts, so the parts stay consistent as long as the order list does not change during
        // one call.
        return getFoodDiscounts() + getBranchDiscounts() + getGiftDiscount();
    }

    /**
     * Percent codes apply to the total left after item and branch discounts. The allowFrom
     * threshold is checked against the raw total and must be strictly exceeded, and an allowFrom
     * of 0 or less means no threshold. A positive maxDiscount caps the percent result, and 0 or
     * less means no cap. Money codes give their fixed amount under the same threshold rule.
     * Example: raw total 200000, item discounts 20000, a 10 percent code and max 15000; if
     * getDiscount(180000, 10) returns 18000, the result is 15000.
     */
    private int getGiftDiscount() {
        int discount = 0;
        int sumPrice = getTotal() - getFoodDiscounts() - getBranchDiscounts();
        if (AppConfig.GIFT_CODE != null) {
            if (AppConfig.GIFT_CODE.getType() == GiftCode.TYPE_PERCENT) {
                if (AppConfig.GIFT_CODE.getAllowFrom() > 0) {
                    if(getTotal() > AppConfig.GIFT_CODE.getAllowFrom())
                        if (AppConfig.GIFT_CODE.getMaxDiscount() > 0){
                            discount = Functions.getDiscount(sumPrice, AppConfig.GIFT_CODE.getGift());
                            if (discount > AppConfig.GIFT_CODE.getMaxDiscount()){
                                discount = AppConfig.GIFT_CODE.getMaxDiscount();
                            }
                        }
                        else
                            discount = Functions.getDiscount(sumPrice, AppConfig.GIFT_CODE.getGift());
                }else {
                    if (AppConfig.GIFT_CODE.getMaxDiscount() > 0){
                        discount = Functions.getDiscount(sumPrice, AppConfig.GIFT_CODE.getGift());
                        if (discount > AppConfig.GIFT_CODE.getMaxDiscount()){
                            discount = AppConfig.GIFT_CODE.getMaxDiscount();
                        }
                    }
                    else
                        discount = Functions.getDiscount(sumPrice, AppConfig.GIFT_CODE.getGift());
                }
            } else if (AppConfig.GIFT_CODE.getType() == GiftCode.TYPE_MONEY) {
                if (AppConfig.GIFT_CODE.getAllowFrom() > 0) {
                    if(getTotal() > AppConfig.GIFT_CODE.getAllowFrom())
                        discount = AppConfig.GIFT_CODE.getGift();
                }else {
                    discount = AppConfig.GIFT_CODE.getGift();
                }
            }
        }
        return discount;
    }

    /**
     * For each item, the per-unit discount from Functions.getDiscount on the unit price is
     * multiplied by the count. Items with a discount of 0 or less are skipped, and an empty list
     * gives 0.
     */
    private int getFoodDiscounts() {
        int discount = 0;
        for (int i=0 ; i < AppConfig.ORDERED_FOOD_LIST.size() ; i++){
            if (AppConfig.ORDERED_FOOD_LIST.get(i).getDiscount() > 0){
                discount += Functions.getDiscount(AppConfig.ORDERED_FOOD_LIST.get(i).getPrice(),AppConfig.ORDERED_FOOD_LIST.get(i).getDiscount()) * AppConfig.ORDERED_FOOD_LIST.get(i).getCount();
            }
        }
        return discount;
    }

    /**
     * Only one branch discount applies: the entry with the highest percent. Type 1 entries read
     * getAppDiscountPercent, type 0 entries read getBranchDiscountPercent, and other types are
     * ignored. Ties keep the earlier entry because the test is strictly greater. The percent
     * applies to the total after item discounts, and the threshold is checked against the raw
     * total with >=, unlike the gift code's strict >.
     */
    private int getBranchDiscounts() {
        int branchDiscount = 0;
        int percent = 0 , index = -1;
        if (AppConfig.SELECTED_BRANCH.getDiscountList() != null){
            for (int i=0 ; i < AppConfig.SELECTED_BRANCH.getDiscountList().size() ; i++){
                if (AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getType() == 1) {
                    if (AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getAppDiscountPercent() > percent){
                        percent = AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getAppDiscountPercent();
                        index = i;
                    }
                }else if (AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getType() == 0) {
                    if (AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getBranchDiscountPercent() > percent){
                        percent = AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getBranchDiscountPercent();
                        index = i;
                    }
                }
            }
        }
        // A percent above 0 can only come from the loop, which also sets index, so the get(index)
        // calls below are in range.
        if (percent > 0){
            int sumPrice = getTotal() - getFoodDiscounts();
            if (AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getAllowFrom() > 0){
                // When the raw total is below allowFrom, branchDiscount stays 0 even though an
                // entry was chosen.
                if (getTotal() >= AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getAllowFrom()){
                    if (AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount() > 0){
                        branchDiscount = Functions.getDiscount(sumPrice,percent);
                        if (AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount() > 0 && branchDiscount > AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount()){
                            branchDiscount = AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount();
                        }
                    }
                    else
                        branchDiscount = Functions.getDiscount(sumPrice,percent);
                }
            }else {
                if (AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount() > 0){
                    branchDiscount = Functions.getDiscount(sumPrice,percent);
                    if (AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount() > 0 && branchDiscount > AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount()){
                        branchDiscount = AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount();
                    }
                }
                else
                    branchDiscount = Functions.getDiscount(sumPrice,percent);
            }
        }
        return branchDiscount;
    }

    /**
     * Sums count times unit price over AppConfig.ORDERED_FOOD_LIST in int arithmetic; an empty
     * order gives 0.
     */
    private int getTotal() {
        int total = 0;
        for (int i=0 ; i < AppConfig.ORDERED_FOOD_LIST.size() ; i++)
            total += AppConfig.ORDERED_FOOD_LIST.get(i).getCount() * AppConfig.ORDERED_FOOD_LIST.get(i).getPrice();
        return total;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the home item closes the screen, but every item is reported as handled by returning
        // true.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // The static reference is cleared so getInstance does not return a destroyed activity.
        PaymentTypeInstance = null;
        super.onDestroy();
    }

}
