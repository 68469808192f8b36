/*
 * Shows the user's referral offer and link, and lets the user copy it or share it with another
 * app. The link is REFERRAL_URL followed by the lowercase hex MD5 of the user ID placed between
 * two fixed strings. The copy action and the share action build the same message: the referral
 * text formatted with REFERRAL_CREDIT, a newline, then the link. initToolbar runs before initUI,
 * and both look up the toolbar view.
 */
package me.ralrarex.onlinedelivery;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.nornemex.toolbar.Toolbar;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Functions;

public class Referral extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private TextView txtTitle01, txtTitle02, txtDescription, txtLinkDesc, txtCopy, txtLink;
    private TextView btnInvite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.refrerral);

        initToolbar();
        initUI();
        setFonts();

        // If MD5 is unavailable, getMD5 returns "" and the link is only the base URL.
        txtLink.setText(AppConfig.REFERRAL_URL + getMD5("SALT_PREFIX" + new SessionManager(getBaseContext()).getUserId() + "SALT_SUFFIX"));

        txtCopy.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The full message is used as both the clip label and the clip text.
            ClipData clip = ClipData.newPlainText(getString(R.string.referralText, Functions.SplitMoney(AppConfig.REFERRAL_CREDIT)) + "\n" + txtLink.getText(), getString(R.string.referralText, Functions.SplitMoney(AppConfig.REFERRAL_CREDIT)) + "\n" + txtLink.getText());
            clipboard.setPrimaryClip(clip);
            Functions.showToast(getBaseContext(), getString(R.string.LinkCopied));
        });

        btnInvite.setOnClickListener(view -> {
            // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the app to share
            // with.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.referralText, Functions.SplitMoney(AppConfig.REFERRAL_CREDIT)) + "\n" + txtLink.getText());
            startActivity(Intent.createChooser(intent, getString(R.string.inviteFriends)));
        });
    }

    /**
     * Hashes the input to a 16-byte MD5 digest and turns it into 32 lowercase hex characters, two
     * per byte.
     */
    private String getMD5(String strInput) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // getBytes() with no argument uses the platform's default charset.
            md.update(strInput.getBytes());

            byte byteData[] = md.digest();

            StringBuilder sb = new StringBuilder();

            for (byte aByteData : byteData) {
                // Masking with 0xFF removes sign extension: byte -1 becomes 255, which is "ff",
                // and byte 10 becomes "a", which the loop below pads to "0a".
                StringBuilder hexString = new StringBuilder(Integer.toHexString(0xFF & aByteData));

                while (hexString.length() < 2) {
                    hexString.insert(0, "0");
                }

                sb.append(hexString);
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException ignored) {

        }

        // Reached only when the MD5 algorithm cannot be found.
        return "";
    }

    private void setFonts() {
        Typeface iransansMobile = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface iransansMobile_Light = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iransansMobile_Medium = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        txtTitle01.setTypeface(iransansMobile_Medium);
        txtTitle02.setTypeface(iransansMobile);
        txtDescription.setTypeface(iransansMobile_Light);
        txtCopy.setTypeface(iransansMobile_Light);
        txtLink.setTypeface(iransansMobile_Light);
        txtLinkDesc.setTypeface(iransansMobile_Light);
        btnInvite.setTypeface(iransansMobile);
    }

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

    private void initUI() {
        Functions.setLocal();

        toolbar = findViewById(R.id.toolbar);
        txtTitle01 = findViewById(R.id.txtTitle01);
        txtTitle02 = findViewById(R.id.txtTitle02);
        txtDescription = findViewById(R.id.txtDescription);
        txtLinkDesc = findViewById(R.id.txtLinkDesc);
        txtCopy = findViewById(R.id.txtCopy);
        txtLink = findViewById(R.id.txtLink);
        btnInvite = findViewById(R.id.btnInvite);

        // Both texts put the referral credit, formatted by SplitMoney, into their string
        // resources.
        txtTitle01.setText(getString(R.string.offerTitle01, Functions.SplitMoney(AppConfig.REFERRAL_CREDIT)));
        txtDescription.setText(getString(R.string.offerDescription, Functions.SplitMoney(AppConfig.REFERRAL_CREDIT)));
    }

    @SuppressWarnings("deprecation")
    private void initToolbar() {
        // Sets the toolbar field before initUI looks up the same view again; the menu listener is
        // attached only here.
        toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);

        Typeface iransansMobile = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(getString(R.string.AcyivityReferral));
        toolbarTitle.setTypeface(iransansMobile);

        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        // Only the home item finishes the activity, and true is returned for every item, so all
        // clicks count as handled.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }
}
