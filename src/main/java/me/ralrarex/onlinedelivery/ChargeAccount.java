/*
 * Shows fixed and custom account-charge amounts and hands the chosen amount to
 * ChargeAccountConfirm as the "price" extra. It also receives the deep link that comes back after
 * an online payment. onNewIntent stores the newest intent, and onResume passes that intent's data
 * to HandleDeepLink. HandleDeepLink either shows a failure popup or updates the shared credit
 * (Branchs.Credit, AppConfig.USER_CREDIT and any live drawer adapters) and shows a success popup.
 * The link data is then cleared so that later resumes do not handle the same result again.
 */
package me.ralrarex.onlinedelivery;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.cardview.widget.CardView;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import com.nornemex.toolbar.Toolbar;

import java.util.List;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Functions;
import me.ralrarex.classes.MoneyTextWatcher;

/**
 * Activity listing five preset charge plans, a custom-amount plan and a dismissable tip. It
 * handles the toolbar home item itself.
 */
public class ChargeAccount extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    // UI Components
    private Toolbar toolbar;
    /**
     * Tip panel; hidden at start once the user has closed it, as recorded in SessionManager.
     */
    private RelativeLayout tipLayout;
    private TextView txtCaption, txtClose, txtTipCaption, txtTipDescription;
    /**
     * Plan 6 has no currency label field, unlike plans 1 to 5.
     */
    private TextView txtPlane1Money, txtPlane2Money, txtPlane3Money, txtPlane4Money, txtPlane5Money,
            txtPlane6Money, txtPlane1Currency, txtPlane2Currency, txtPlane3Currency, txtPlane4Currency, txtPlane5Currency;

    /**
     * Cards 1 to 5 start confirmation with a fixed price; card 6 opens a custom-amount dialog.
     */
    private CardView cardPlane1, cardPlane2, cardPlane3, cardPlane4, cardPlane5, cardPlane6;


    /**
     * Replaces the stored intent so the onResume that follows reads the payment result link, not
     * the intent the activity was first started with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Reads the result from the link's path segments by position. Segment 0 marks failure;
     * otherwise segment 1 marks success, segment 3 holds the new total credit and segment 5 holds
     * the charged amount. For example, a path with segments [a, <success key>, b, 25000, c, 10000]
     * sets the credit to 25000 and reports a 10000 charge.
     */
    private void HandleDeepLink(Uri data) {

        // A plain launch carries no data, so nothing is handled.
        if (data != null) {

            List<String> parts = data.getPathSegments();

            // The failure check runs first, so success is only tested when segment 0 is not the
            // failure key.
            if (parts.get(0).equals(getString(R.string.FailedKey))) {

                OnlinePaymentFailedPopup();

            } else if (parts.get(1).equals(getString(R.string.SuccessfulKey))) {

                // parseInt takes whole numbers only; the segment must hold digits with no grouping
                // commas.
                int UserCredit = Integer.parseInt(parts.get(3));
                int ChargeAmount = Integer.parseInt(parts.get(5));

                // Keeps the formatted and raw credit in step in the two shared places that other
                // screens read.
                Branchs.Credit = Functions.SplitMoney(UserCredit);

                AppConfig.USER_CREDIT = UserCredit;

                // Drawer adapters are only non-null while their screens exist, so each is
                // refreshed only if present.
                if (Branchs.drawerAdapter != null) {

                    Branchs.drawerAdapter.updateCredit(Functions.SplitMoney(UserCredit));

                }

                if (FoodsMenu.drawerAdapter != null) {

                    FoodsMenu.drawerAdapter.updateCredit(Functions.SplitMoney(UserCredit));

                }

                OnlinePaymentSuccessful(ChargeAmount);
            }

            // Clears the handled link so that returning to this activity later does not show the
            // popup again.
            getIntent().setData(null);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allows vector drawables from resources to be used on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.charge_account);

        // initUI must run first because initToolbar and setFonts use the views it looks up.
        initUI();
        initToolbar();
        setFonts();

        // The tip is visible by default in the layout and is hidden only when the stored flag is
        // false.
        if (!new SessionManager(getBaseContext()).getShowChargeTip()) {
            tipLayout.setVisibility(View.GONE);
        }

        txtClose.setOnClickListener((View v) -> {

            tipLayout.setVisibility(View.GONE);

            // Saves the choice so the tip stays hidden on later visits as well.
            new SessionManager(getBaseContext()).setShowChargeTip(false);

        });


        // Each preset card passes its amount in the "price" int extra, the key
        // ChargeAccountConfirm reads.
        cardPlane1.setOnClickListener((View v) -> {

            Intent intent = new Intent(ChargeAccount.this, ChargeAccountConfirm.class);
            Bundle args = new Bundle();
            args.putInt("price", 10000);
            intent.putExtras(args);
            startActivity(intent);

        });

        cardPlane2.setOnClickListener((View v) -> {

            Intent intent = new Intent(ChargeAccount.this, ChargeAccountConfirm.class);
            Bundle args = new Bundle();
            args.putInt("price", 20000);
            intent.putExtras(args);
            startActivity(intent);
            // Drops any stored link data before leaving, so a result link is not handled again
            // when this screen resumes.
            getIntent().setData(null);

        });

        cardPlane3.setOnClickListener((View v) -> {

            Intent intent = new Intent(ChargeAccount.this, ChargeAccountConfirm.class);
            Bundle args = new Bundle();
            args.putInt("price", 30000);
            intent.putExtras(args);
            startActivity(intent);
            getIntent().setData(null);

        });

        cardPlane4.setOnClickListener((View v) -> {

            Intent intent = new Intent(ChargeAccount.this, ChargeAccountConfirm.class);
            Bundle args = new Bundle();
            args.putInt("price", 50000);
            intent.putExtras(args);
            startActivity(intent);
            getIntent().setData(null);

        });

        cardPlane5.setOnClickListener((View v) -> {

            Intent intent = new Intent(ChargeAccount.this, ChargeAccountConfirm.class);
            Bundle args = new Bundle();
            args.putInt("price", 100000);
            intent.putExtras(args);
            startActivity(intent);
            getIntent().setData(null);

        });

        // Builds a new dialog on each tap for the user to enter a custom amount.
        cardPlane6.setOnClickListener((View v) -> {

            Dialog dialog = new Dialog(ChargeAccount.this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.optional_charge_popup);

            // Back or an outside tap dismisses the dialog without starting a charge.
            dialog.setCancelable(true);

            dialog.getWindow().setGravity(Gravity.CENTER);

            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            EditText txtValue = dialog.findViewById(R.id.txtValue);
            TextView txtTitle = dialog.findViewById(R.id.txtTitle);
            TextView txtCurrency = dialog.findViewById(R.id.txtCurrency);

            Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
            Button btnCancel = dialog.findViewById(R.id.btnCancel);

            Typeface font = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

            txtTitle.setTypeface(font);
            txtValue.setTypeface(font);
            txtCurrency.setTypeface(font);
            btnConfirm.setTypeface(font);
            btnCancel.setTypeface(font);

            // Formats the amount while typing; the confirm handler strips commas again before
            // parsing.
            txtValue.addTextChangedListener(new MoneyTextWatcher(txtValue));

            btnCancel.setOnClickListener((View clickView) -> {

                dialog.dismiss();
            });

            btnConfirm.setOnClickListener((View clickView) -> {

                // An empty field shows the "enter an amount" toast instead of parsing.
                if (txtValue.getText().toString().length() > 0) {

                    // Removes grouping commas, so "25,000" parses as 25000.
                    int value = Integer.parseInt(txtValue.getText().toString().replace(",", ""));

                    // Accepts 1,000 to 3,000,000 inclusive. For example, 500 gets the
                    // below-minimum toast and 3,000,001 gets the above-maximum toast.
                    if (value >= 1000 && value <= 3000000) {

                        Intent intent = new Intent(ChargeAccount.this, ChargeAccountConfirm.class);
                        Bundle args = new Bundle();
                        args.putInt("price", value);
                        intent.putExtras(args);
                        startActivity(intent);
                        getIntent().setData(null);
                        // The dialog is closed only on a valid amount; on a toast it stays open
                        // for correction.
                        dialog.dismiss();

                    } else if (value < 1000) {

                        Functions.showToast(getBaseContext(), "حداقل میزان شارژ حساب 1,000 تومان می باشد.");

                    } else {

                        Functions.showToast(getBaseContext(), "حداکثر میزان شارژ حساب 3,000,000 تومان می باشد.");

                    }

                } else {

                    Functions.showToast(getApplicationContext(), "لطفا مبلغ رو وارد کن!");
                }

            });

            dialog.show();
        });

    }

    /**
     * Registers this screen as the running activity, then handles any payment result carried by
     * the current intent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppController.activityResumed();
        AppController.setRunningActivity(ChargeAccount.this);

        if (getIntent() != null) {
            HandleDeepLink(getIntent().getData());
        }
    }

    /**
     * Clears the running-activity record so nothing targets this screen while it is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    /**
     * Looks up every view field once; the click handlers and setFonts depend on these being set.
     */
    private void initUI() {

        // Locale is set before the views are used so text and number formatting match the app
        // setting.
        Functions.setLocal();

        // UIComponents ---------------------------
        toolbar = findViewById(R.id.toolbar);
        tipLayout = findViewById(R.id.tipLayout);
        txtCaption = findViewById(R.id.txtCaption);
        cardPlane1 = findViewById(R.id.cardPlane1);
        txtPlane1Money = findViewById(R.id.txtPlane1Money);
        txtPlane1Currency = findViewById(R.id.txtPlane1Currency);
        cardPlane2 = findViewById(R.id.cardPlane2);
        txtPlane2Money = findViewById(R.id.txtPlane2Money);
        txtPlane2Currency = findViewById(R.id.txtPlane2Currency);
        cardPlane3 = findViewById(R.id.cardPlane3);
        txtPlane3Money = findViewById(R.id.txtPlane3Money);
        txtPlane3Currency = findViewById(R.id.txtPlane3Currency);
        cardPlane4 = findViewById(R.id.cardPlane4);
        txtPlane4Money = findViewById(R.id.txtPlane4Money);
        txtPlane4Currency = findViewById(R.id.txtPlane4Currency);
        cardPlane5 = findViewById(R.id.cardPlane5);
        txtPlane5Money = findViewById(R.id.txtPlane5Money);
        txtPlane5Currency = findViewById(R.id.txtPlane5Currency);
        cardPlane6 = findViewById(R.id.cardPlane6);
        txtPlane6Money = findViewById(R.id.txtPlane6Money);
        txtClose = findViewById(R.id.txtClose);
        txtTipCaption = findViewById(R.id.txtTipCaption);
        txtTipDescription = findViewById(R.id.txtTipDescription);
    }

    /**
     * Sets the title text and font and routes toolbar menu clicks to onMenuItemClick.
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

    /**
     * Amounts use the regular weight, while currency labels and tip text use the light weight.
     */
    private void setFonts() {

        Typeface headerFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface headerLightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");

        txtCaption.setTypeface(headerFont);
        txtPlane1Money.setTypeface(headerFont);
        txtPlane1Currency.setTypeface(headerLightFont);
        txtPlane2Money.setTypeface(headerFont);
        txtPlane2Currency.setTypeface(headerLightFont);
        txtPlane3Money.setTypeface(headerFont);
        txtPlane3Currency.setTypeface(headerLightFont);
        txtPlane4Money.setTypeface(headerFont);
        txtPlane4Currency.setTypeface(headerLightFont);
        txtPlane5Money.setTypeface(headerFont);
        txtPlane5Currency.setTypeface(headerLightFont);
        txtPlane6Money.setTypeface(headerFont);
        txtTipCaption.setTypeface(headerLightFont);
        txtTipDescription.setTypeface(headerLightFont);

    }

    /**
     * Shows a non-cancelable success dialog stating the charged amount; its OK button closes this
     * activity. For example, 20000 is passed through SplitMoney before it goes into the caption.
     */
    private void OnlinePaymentSuccessful(int ChargeAmount) {

        try {

            final Dialog dialog = new Dialog(this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.charge_account_successfull_popup);

            // Not cancelable, so the OK button is the only way out, and it finishes the activity.
            dialog.setCancelable(false);

            dialog.getWindow().setGravity(Gravity.CENTER);

            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // UI
            TextView txtCaption = dialog.findViewById(R.id.txtCaption);
            TextView btnOk = dialog.findViewById(R.id.btnOk);
            GifImageView checkMarkGif = dialog.findViewById(R.id.checkMarkGif);

            // Fonts
            Typeface headerFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
            Typeface bodyFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile_Light.ttf");

            // Set Fonts
            txtCaption.setTypeface(headerFont);
            btnOk.setTypeface(bodyFont);

            txtCaption.setText("حساب کاربری شما " + Functions.SplitMoney(ChargeAmount) + " تومان" + " شارژ شد.");

            btnOk.setOnClickListener((View view) -> finish());

            // The dialog is shown before the animation loads, so if loading the GIF fails the
            // caught exception only leaves the checkmark static.
            dialog.show();

            GifDrawable gifFromAssets = new GifDrawable(this.getAssets(), "gif/checkmark.gif");
            // Starts from frame 2, plays one loop at 0.8 times normal speed.
            gifFromAssets.seekToFrame(2);
            gifFromAssets.setLoopCount(1);
            gifFromAssets.setSpeed(0.8f);

            checkMarkGif.setImageDrawable(gifFromAssets);

        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a non-cancelable failure dialog; its single back button only dismisses it, leaving the
     * user on the plan list.
     */
    private void OnlinePaymentFailedPopup() {

        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.online_payment_failed);

        dialog.setCancelable(false);

        dialog.getWindow().setGravity(Gravity.CENTER);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // UI
        TextView txtCaption = dialog.findViewById(R.id.txtCaption);
        TextView btnBack = dialog.findViewById(R.id.btnBackToOrder);
        TextView btnCancelOrder = dialog.findViewById(R.id.btnCancelOrder);

        // Font
        Typeface headerFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");

        txtCaption.setTypeface(headerFont);
        btnBack.setTypeface(headerFont);

        // The layout is shared with order payment, so its cancel-order button is hidden here and
        // the back button is relabelled.
        btnCancelOrder.setVisibility(View.GONE);
        btnBack.setText(getString(R.string.Back));

        btnBack.setOnClickListener((View v) -> dialog.dismiss());

        dialog.show();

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
