/*
 * Account hub screen that shows the username and the stored credit. Its cards open ChargeAccount,
 * TransactionList and Referral, and a text link opens a popup dialog. The credit is the static
 * AppConfig.USER_CREDIT formatted by Functions.SplitMoney. It is rewritten in onCreate, onRestart
 * and onResume, so it reflects changes made while another screen was on top. A static instance
 * exposes the live activity through getInstance from onCreate until onDestroy.
 */
package me.ralrarex.onlinedelivery;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;

import com.nornemex.toolbar.Toolbar;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Functions;

public class UserAccount extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private TextView txtUsername;
    private TextView txtCurrency;
    private TextView txtCredit;
    private TextView txtCreditText;
    private CardView chargeAccount;
    private TextView txtChargeAccount;
    private CardView transactionCardview;
    private TextView txtTransactionListIcon;
    private TextView txtTransactionListText;
    private TextView txtTransactionListDesc;
    private TextView txtArrowLeft;
    private CardView inviteFriendsCardview;
    private TextView inviteFriendsIcon;
    private TextView inviteFriendsText;
    private TextView inviteFriendsDesc;
    private TextView txtArrowLeft2;
    private TextView txtWhyCharge;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no
     * UserAccount is alive. With several instances it holds the most recently created one, and
     * destroying any of them clears it.
     */
    private static UserAccount instance;
    public static UserAccount getInstance(){

      return instance;

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
        // Resets the running-activity registration that onResume sets, so AppController sees no
        // running activity while this screen is paused.
        AppController.setRunningActivity(null);
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Runs when coming back from a stopped state; onResume follows right after and writes the
        // same credit again.
        if(txtUsername != null) {
            txtCredit.setText(Functions.SplitMoney(AppConfig.USER_CREDIT));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.user_account);

        // Published before the views are bound, so code calling getInstance during the rest of
        // onCreate may find view fields still null.
        instance = UserAccount.this;

        initUI();

        setFonts();

        initToolbar();

        // Reads the credit value already held in AppConfig; nothing is fetched from the server on
        // this screen.
        txtCredit.setText(Functions.SplitMoney(AppConfig.USER_CREDIT));

        // The username comes from the stored session.
        txtUsername.setText(new SessionManager(getBaseContext()).getUsername());

        chargeAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(UserAccount.this, ChargeAccount.class);
                startActivity(intent);

            }
        });

        transactionCardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(UserAccount.this, TransactionList.class);
                startActivity(intent);

            }
        });

        inviteFriendsCardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(UserAccount.this, Referral.class);
                startActivity(intent);

            }
        });

        txtWhyCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showWhyChargePopup();

            }
        });

    }

    private void showWhyChargePopup() {

        // A fresh dialog is built on every tap. It has no title bar, wraps its content, sits
        // centered, and can be closed with back as well as with the OK text.
        final Dialog dialog = new Dialog(UserAccount.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.why_charge_account_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtIcon,txtTitle,txtDescription,txtOk;
        txtIcon = dialog.findViewById(R.id.txtIcon);
        txtTitle = dialog.findViewById(R.id.txtTitle);
        txtDescription = dialog.findViewById(R.id.txtDescription);
        txtOk = dialog.findViewById(R.id.txtOk);

        // These typefaces are loaded from assets again on each popup, separately from those
        // created in setFonts.
        Typeface txtFont = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        Typeface txtFontLight = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile_Light.ttf");
        Typeface txtFont_Icon = Typeface.createFromAsset(getBaseContext().getAssets(), "narenjapp.ttf");

        txtIcon.setTypeface(txtFont_Icon);
        txtTitle.setTypeface(txtFont);
        txtDescription.setTypeface(txtFont);
        txtOk.setTypeface(txtFontLight);

        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    private void initToolbar() {

        TextView toolbarTitle = findViewById(R.id.toolbarTitle);

        Typeface txtFont_Toolbar = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(getString(R.string.ActivityUserAccount));
        toolbarTitle.setTypeface(txtFont_Toolbar);

        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.activityResumed();
        AppController.setRunningActivity(UserAccount.this);

        // onResume also runs right after onCreate, so on first show the credit is written twice
        // with the same value.
        if(txtCredit != null) {

            txtCredit.setText(Functions.SplitMoney(AppConfig.USER_CREDIT));

        }

    }

    private void initUI() {

        Functions.setLocal();

        toolbar = findViewById(R.id.toolbar);
        txtUsername = findViewById(R.id.txtUsername);
        txtCurrency = findViewById(R.id.txtCurrency);
        txtCredit = findViewById(R.id.txtCredit);
        txtCreditText = findViewById(R.id.txtCreditText);
        chargeAccount = findViewById(R.id.chargeAccount);
        txtChargeAccount = findViewById(R.id.txtChargeAccount);
        txtWhyCharge = findViewById(R.id.txtWhyCharge);
        transactionCardview = findViewById(R.id.transactionCardview);
        inviteFriendsCardview = findViewById(R.id.inviteFriendsCardview);
        txtTransactionListIcon = findViewById(R.id.txtTransactionListIcon);
        txtTransactionListText = findViewById(R.id.txtTransactionListText);
        txtTransactionListDesc = findViewById(R.id.txtTransactionListDesc);
        txtArrowLeft = findViewById(R.id.txtArrowLeft);
        inviteFriendsIcon = findViewById(R.id.inviteFriendsIcon);
        inviteFriendsText = findViewById(R.id.inviteFriendsText);
        inviteFriendsDesc = findViewById(R.id.inviteFriendsDesc);
        txtArrowLeft2 = findViewById(R.id.txtArrowLeft2);

        // bringToFront moves this view to the top of its parent's drawing order, so it is drawn
        // over its siblings.
        findViewById(R.id.viewGradiant).bringToFront();

    }

    private void setFonts() {

        Typeface txtFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface txtFont_Light = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface txtFont_Icon = Typeface.createFromAsset(getAssets(), "narenjapp.ttf");

        txtUsername.setTypeface(txtFont);
        txtCurrency.setTypeface(txtFont_Light);
        txtCredit.setTypeface(txtFont);
        txtCreditText.setTypeface(txtFont_Light);
        txtChargeAccount.setTypeface(txtFont);
        txtWhyCharge.setTypeface(txtFont_Light);
        txtTransactionListText.setTypeface(txtFont);
        txtTransactionListDesc.setTypeface(txtFont_Light);
        txtTransactionListIcon.setTypeface(txtFont_Icon);
        txtArrowLeft.setTypeface(txtFont_Icon);
        inviteFriendsIcon.setTypeface(txtFont_Icon);
        inviteFriendsText.setTypeface(txtFont);
        inviteFriendsDesc.setTypeface(txtFont_Light);
        txtArrowLeft2.setTypeface(txtFont_Icon);

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // As in TransactionList, home finishes the screen and true is returned for every item.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

        }

        return true;
    }
}
