/*
 * Confirms a charge amount, lets the user pick one of two payment gateways and opens the gateway's
 * charge page in an external viewer. The amount arrives in the "price" extra from ChargeAccount.
 * checkActiveBank filters gateways against AppConfig.BANK_LIST, both when choosing the default and
 * in the selection popup. selectedGetWay holds the current choice that the pay button uses to
 * build the URL. After the page opens this activity finishes, so the payment result link comes
 * back to ChargeAccount.
 */
package me.ralrarex.onlinedelivery;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nornemex.toolbar.Toolbar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Functions;
import me.ralrarex.ui.MenuItemTypefaceSpan;

/**
 * Activity showing the amount, the current gateway and a pay button; it handles the toolbar home
 * item itself.
 */
public class ChargeAccountConfirm extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {


    // UI Components
    private Toolbar toolbar;
    private LinearLayout getwayLayout;
    private ImageView imgGetwayIcon;
    private TextView txtPrice, btnPay, txtGetwayName, txtArrowDown, txtOnlinePayment, txtPaymentInfo;

    /**
     * Gateway id in use, 0 or 1. If neither gateway is active it keeps the int default 0.
     */
    private int selectedGetWay;

    // Constants
    private final int MELLAT_GETWAY = 0, SAMAN_GETWAY = 1;
    /**
     * "!" and "?" are placeholders replaced by the user id and the price. String.replace swaps
     * every occurrence, so the base URL itself must contain neither character.
     */
    private final String MellatChargeURL = AppConfig.CREDIT_ADD_URL + "!/?";
    private final String SamanChargeURL = AppConfig.CREDIT_ADD_SAMAN_URL + "!/?";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.charge_account_confirm);

        // Obtains the analytics instance; the result is not kept.
        FirebaseAnalytics.getInstance(this);
        // The "price" extra is the charge amount from ChargeAccount, already limited there to
        // 1,000 to 3,000,000 for custom amounts.
        final int price = getIntent().getExtras().getInt("price");

        // initUI must run before the others, which use the views it assigns.
        initUI();
        initToolbar();
        setFonts();

        // Set Price
        txtPrice.setText(Functions.SplitMoney(price) + getString(R.string.Currency));

        // Set Active Getway
        if (checkActiveBank(SAMAN_GETWAY)) {

            // Gateway 1 is preferred as the default when active, otherwise gateway 0 is used.
            selectedGetWay = SAMAN_GETWAY;
            imgGetwayIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.saman_logo));
            txtGetwayName.setText(getString(R.string.SamanBank));
            txtOnlinePayment.setText(getString(R.string.SamanBank));

        } else if (checkActiveBank(MELLAT_GETWAY)) {

            selectedGetWay = MELLAT_GETWAY;
            imgGetwayIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.mellat_logo));
            txtGetwayName.setText(getString(R.string.mellatBank));
            txtOnlinePayment.setText(getString(R.string.mellatBank));
        }

        // Builds the charge URL for the selected gateway. For example, a base of B, user id 42 and
        // price 20000 gives "B42/20000".
        btnPay.setOnClickListener((View v) -> {

            String url = "";

            if (selectedGetWay == MELLAT_GETWAY) {
                url = MellatChargeURL.replace("!", String.valueOf(new SessionManager(getBaseContext()).getUserId())).
                        replace("?", String.valueOf(price));

            } else if (selectedGetWay == SAMAN_GETWAY) {
                url = SamanChargeURL.replace("!", String.valueOf(new SessionManager(getBaseContext()).getUserId())).
                        replace("?", String.valueOf(price));
            }

            // Open Landing Page
            Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(openURL);
            // Finishes so the result link from the browser is handled by ChargeAccount rather than
            // returning here.
            finish();

        });

        // Select Getway
        getwayLayout.setOnClickListener((View v) -> SelectGetwayPopup());

    }

    /**
     * Returns whether a gateway id appears in AppConfig.BANK_LIST. An empty list counts every
     * gateway as active, so both remain selectable.
     */
    private boolean checkActiveBank(int bankId) {

        if (AppConfig.BANK_LIST.size() > 0) {

            for (int i = 0; i < AppConfig.BANK_LIST.size(); i++) {

                if (bankId == AppConfig.BANK_LIST.get(i).getID()) {
                    return true;
                }
            }

            return false;

        } else {
            return true;
        }
    }

    /**
     * Shows a popup menu anchored to the gateway row, listing only the active gateways in the app
     * font; choosing one updates selectedGetWay and the shown icon and name.
     */
    private void SelectGetwayPopup() {

        final PopupMenu popup = new PopupMenu(this, getwayLayout);
        popup.getMenuInflater().inflate(R.menu.getway, popup.getMenu());

        Typeface font = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

        SpannableStringBuilder saman = new SpannableStringBuilder(getString(R.string.SamanBank));
        // The span applies the custom font to the whole title; the empty string is its family
        // argument.
        saman.setSpan(new MenuItemTypefaceSpan("", font), 0, saman.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        SpannableStringBuilder mellat = new SpannableStringBuilder(getString(R.string.mellatBank));
        mellat.setSpan(new MenuItemTypefaceSpan("", font), 0, mellat.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);


        // Relies on the menu resource's order: item 0 is gateway 1 and item 1 is gateway 0.
        MenuItem samanBank = popup.getMenu().getItem(0);
        samanBank.setTitle(saman);

        MenuItem mellatBank = popup.getMenu().getItem(1);
        mellatBank.setTitle(mellat);

        if (!checkActiveBank(SAMAN_GETWAY)) {
            samanBank.setVisible(false);
        }

        if (!checkActiveBank(MELLAT_GETWAY)) {
            mellatBank.setVisible(false);
        }

        popup.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()) {

                case R.id.action_mellat:

                    imgGetwayIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.mellat_logo));
                    txtGetwayName.setText(getString(R.string.mellatBank));
                    txtOnlinePayment.setText(getString(R.string.mellatBank));
                    selectedGetWay = MELLAT_GETWAY;
                    break;

                case R.id.action_saman:

                    imgGetwayIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.saman_logo));
                    txtGetwayName.setText(getString(R.string.SamanBank));
                    txtOnlinePayment.setText(getString(R.string.SamanBank));
                    selectedGetWay = SAMAN_GETWAY;
                    break;

                default:
                    break;
            }

            return true;
        });

        // Force the popup to show the item icons
        try {
            // Uses reflection to find PopupMenu's private mPopup helper and call its
            // setForceShowIcon(true), since the public API does not show icons in this menu.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            // If reflection fails, the error is only logged and the popup still opens, just
            // without icons.
            e.printStackTrace();
        }

        popup.show();
    }

    /**
     * Registers this screen as the running activity for the app.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppController.activityResumed();
        AppController.setRunningActivity(ChargeAccountConfirm.this);
    }

    /**
     * Clears the running-activity record while this screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    private void initUI() {

        Functions.setLocal();

        // UIComponents ---------------------------
        toolbar = findViewById(R.id.toolbar);
        txtPrice = findViewById(R.id.txtPrice);
        btnPay = findViewById(R.id.btnPay);
        getwayLayout = findViewById(R.id.getwayLayout);
        imgGetwayIcon = findViewById(R.id.imgGetwayIcon);
        txtGetwayName = findViewById(R.id.txtGetwayName);
        txtArrowDown = findViewById(R.id.txtArrowDown);
        txtOnlinePayment = findViewById(R.id.txtOnlinePayment);
        txtPaymentInfo = findViewById(R.id.txtPaymentInfo);
    }

    /**
     * Uses the same title string as ChargeAccount, so both screens share one heading.
     */
    private void initToolbar() {

        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        Typeface titleFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(getString(R.string.ChargeAccount));
        toolbarTitle.setTypeface(titleFont);

        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    private void setFonts() {

        Typeface headerFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface headerLightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        // Icon font; the arrow view shows a glyph from it rather than plain text.
        Typeface iconMoon = Typeface.createFromAsset(getAssets(), "narenjapp.ttf");

        txtPrice.setTypeface(headerFont);
        btnPay.setTypeface(headerLightFont);
        txtArrowDown.setTypeface(iconMoon);
        txtOnlinePayment.setTypeface(headerFont);
        txtGetwayName.setTypeface(headerLightFont);
        txtPaymentInfo.setTypeface(headerLightFont);

    }

    /**
     * Only the home item finishes the activity; every item is reported as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                this.finish();
                break;
        }

        return true;
    }

}
