/*
 * Builds a navigation drawer list: position 0 is a header with the user's name and credit or a
 * guest prompt, and every later position is a row holding one title and its icon glyph. The host
 * screen passes titles, icons and counts to the constructor and pushes later changes through the
 * update methods, each of which rebinds every row. A row click maps the row's position to a
 * screen, a guest prompt, an outside intent or the logout flow, then closes the host's drawer.
 * Logout asks for confirmation, posts a request through the shared queue, and on success clears
 * the session and restarts the app.
 */
package me.ralrarex.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Functions;
import me.ralrarex.onlinedelivery.About;
import me.ralrarex.onlinedelivery.Addresses;
import me.ralrarex.onlinedelivery.BookmarkedBranchs;
import me.ralrarex.onlinedelivery.Branchs;
import me.ralrarex.onlinedelivery.FoodsMenu;
import me.ralrarex.onlinedelivery.Help;
import me.ralrarex.onlinedelivery.Login;
import me.ralrarex.onlinedelivery.News;
import me.ralrarex.onlinedelivery.OrderHistory;
import me.ralrarex.onlinedelivery.Profile;
import me.ralrarex.onlinedelivery.R;
import me.ralrarex.onlinedelivery.Referral;
import me.ralrarex.onlinedelivery.RegisterWizard;
import me.ralrarex.onlinedelivery.SelectCity;
import me.ralrarex.onlinedelivery.UserAccount;
import me.ralrarex.ui.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Positions are fixed rather than data-driven: the header is at 0, and row n shows navTitles[n -
 * 1] and icons[n - 1]. The click switch in onBindViewHolder hard-codes what each position does, so
 * reordering the title array without changing that switch will break the pairing.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {
    // Declaring Variables
    private static final int TYPE_HEADER = 0;
    /**
     * These two view types are the only values onCreateViewHolder and DrawerViewHolder handle;
     * getItemViewType returns the header type for position 0 alone.
     */
    private static final int TYPE_ITEM = 1;
    private final String[] navTitles; // String Array to store the passed titles
    private final int[] icons; // Int Array to store the passed icons resource values
    /**
     * activity is used to start screens, show dialogs and reach the fragment manager. context is
     * used for strings, assets, drawables and session reads.
     */
    private final Activity activity;
    private final Context context;

    /**
     * Chooses the title-index range and the separator positions that setRows uses. The header does
     * not read this flag; it reads the session again at bind time.
     */
    private final boolean loggedIn;
    private final int source; // 1 : branchs activity 2: foods menu activity
    private String username; // String Resource for header View Name
    /**
     * Drives the badge on row 4, which is shown only when the count is greater than zero.
     */
    private int activeOrderCount;
    private String credit; // credit shown in the header view
    /**
     * Drives the badge on row 7, which is shown only when the count is greater than zero.
     */
    private int unreadMsgCount;

    /**
     * The dialog is made non-cancelable so the user cannot dismiss it while a logout request is in
     * flight. Both the response listener and the error listener in sendLogoutReq dismiss it.
     */
    private final WaitDialog waitDialog;

    // Constructor
    public DrawerAdapter(boolean loggedIn, String[] titles, int[] icons, Context context, Activity activity, String name, int source, int activeOrderCount, String credit, int unreadMsgCount) {
        this.loggedIn = loggedIn;
        this.navTitles = titles;
        this.icons = icons;
        this.activity = activity;
        this.context = context;
        this.username = name;
        this.activeOrderCount = activeOrderCount;
        this.source = source;
        this.credit = credit;
        this.unreadMsgCount = unreadMsgCount;

        waitDialog = new WaitDialog();
        waitDialog.setCancelable(false);
    }

    /**
     * Accepts any value and rebinds the whole list. Zero or a negative count hides the badge on
     * row 7.
     */
    public void updateUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
        notifyDataSetChanged();
    }

    /**
     * A null credit is ignored, so the header keeps the previous value and no rebind happens.
     */
    public void updateCredit(String credit) {
        if (credit != null) {
            this.credit = credit;
            notifyDataSetChanged();
        }
    }

    /**
     * As with updateCredit, a null name leaves the header unchanged.
     */
    public void updateName(String name) {
        if (name != null) {
            this.username = name;
            notifyDataSetChanged();
        }
    }

    /**
     * Any value is accepted; a count of zero or less hides the badge on row 4 on the next bind.
     */
    public void updateActiveOrderCount(int count) {
        this.activeOrderCount = count;
        notifyDataSetChanged();
    }

    /**
     * One holder class serves both layouts. typeHolder records which set of view fields was filled
     * in.
     */
    static class DrawerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout drawerItemLayout; // Drawer item Layout
        RelativeLayout drawerHeader; // Drawer Header Layout
        int typeHolder;        // Save the type of view
        TextView txtRowIcon, txtRowText, txtCount;
        TextView txtArrowLeft, txtIcon, txtUsername, txtCredit;

        View viewGradiant;
        ImageView imgLine;

        // Rows ID
        // 0.Header
        // 1.Change Region
        // 2.Profile
        // 3.Addresses
        // 4.Orders
        // 5.myAccount
        // 6.bookmarks
        // 7.News
        // 8.Rate
        // 9.support
        // 10.Talk
        // 11.Referral
        // 12.Help
        // 13.About
        // 14.logOut/LogIn

        private final Context vhContext;

        /**
         * Only the views for the given type are looked up. The fields of the other type stay null,
         * so callers must check typeHolder before touching them.
         */
        DrawerViewHolder(View itemView, int viewType, Context c) { // Creating ViewHolder Constructor with View and viewType As a parameter
            // The context that is passed in is kept for loading fonts from assets. It is the
            // adapter's context, not the parent's.
            super(itemView);
            this.typeHolder = viewType;
            this.vhContext = c;
            if (viewType == TYPE_ITEM) {
                findElementsRow();
                setFontsRow();
            } else if (viewType == TYPE_HEADER) {
                findElementsHeader();
                setFontsHeader();
            } // Here we set the appropriate view in accordance with the view type as passed when the holder object is created
        }

        private void findElementsRow() {
            drawerItemLayout = itemView.findViewById(R.id.drawerItemLayout);

            txtRowIcon = itemView.findViewById(R.id.txtRowIcon);
            txtRowText = itemView.findViewById(R.id.txtRowText);
            txtCount = itemView.findViewById(R.id.txtCount);
            imgLine = itemView.findViewById(R.id.imgLine);
        }

        private void findElementsHeader() {
            txtArrowLeft = itemView.findViewById(R.id.txtArrowLeft);
            viewGradiant = itemView.findViewById(R.id.viewGradiant);
            drawerHeader = itemView.findViewById(R.id.drawerHeader);

            txtIcon = itemView.findViewById(R.id.txtIcon);
            txtUsername = itemView.findViewById(R.id.txtUsername);
            txtCredit = itemView.findViewById(R.id.txtCredit);
        }

        private void setFontsRow() {
            // The two typefaces are loaded from assets each time a row holder is created. The icon
            // font renders the glyph strings that setRows reads from the icons resource IDs.
            Typeface tfLight = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile.ttf");
            Typeface tfIcon = Typeface.createFromAsset(vhContext.getAssets(), "narenjapp.ttf");

            txtRowIcon.setTypeface(tfIcon);
            txtRowText.setTypeface(tfLight);
            txtCount.setTypeface(tfLight);
        }

        private void setFontsHeader() {
            // The header uses the icon font for both the avatar glyph and the arrow glyph.
            Typeface tfLight = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile.ttf");
            Typeface tfIcon = Typeface.createFromAsset(vhContext.getAssets(), "narenjapp.ttf");

            txtIcon.setTypeface(tfIcon);
            txtUsername.setTypeface(tfLight);
            txtCredit.setTypeface(tfLight);
            txtArrowLeft.setTypeface(tfIcon);
        }
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating the row or the header layout
        if (viewType == TYPE_ITEM) {
            // Inflation uses the parent's context and attaches nothing (false), because
            // RecyclerView adds the view itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row_item, parent, false);
            return new DrawerViewHolder(v, viewType, context);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header, parent, false);
            return new DrawerViewHolder(v, viewType, context);
        }
        // No layout exists for any other view type. getItemViewType only returns the two known
        // values.
        return null;
    }

    @SuppressLint("SetTextI18n")
    private void setRows(int drawerPosition, int arrayPosition, DrawerViewHolder holder) {
        // When logged in, separator lines sit under drawer positions 6, 10 and 13, and array
        // indexes 0 to 13 are mapped. Drawer position 14 therefore reads index 13.
        if (loggedIn) {
            // imgLine is set on every call, either visible or gone, so a recycled row never keeps
            // a separator from its previous position.
            if (drawerPosition == 6 || drawerPosition == 10 || drawerPosition == 13) {
                holder.imgLine.setVisibility(View.VISIBLE);
            } else {
                holder.imgLine.setVisibility(View.GONE);
            }

            // Only the first row adds dynamic text: the title is followed by the name of the city
            // whose ID matches the session's city ID.
            if (arrayPosition == 0) {
                String city = "";
                // This is a linear scan of the static city list, and a new SessionManager is
                // created on each comparison. If nothing matches, city stays empty and the row
                // shows the bare title.
                for (int i = 0; i < AppConfig.CITY_LIST.size(); i++) {
                    if (AppConfig.CITY_LIST.get(i).getID() == new SessionManager(activity).getCityID()) {
                        city = AppConfig.CITY_LIST.get(i).getName();
                        break;
                    }
                }

                // For example, a title "Region: " and a matched city "X" are concatenated into
                // "Region: X". The title string must carry its own separator text.
                holder.txtRowText.setText(navTitles[0] + city);
                holder.txtRowIcon.setText(context.getString(icons[0]));
            } else if (arrayPosition == 1) {
                holder.txtRowText.setText(navTitles[1]);
                holder.txtRowIcon.setText(context.getString(icons[1]));
            } else if (arrayPosition == 2) {
                holder.txtRowText.setText(navTitles[2]);
                holder.txtRowIcon.setText(context.getString(icons[2]));
            } else if (arrayPosition == 3) {
                holder.txtRowText.setText(navTitles[3]);
                holder.txtRowIcon.setText(context.getString(icons[3]));
            } else if (arrayPosition == 4) {
                holder.txtRowText.setText(navTitles[4]);
                holder.txtRowIcon.setText(context.getString(icons[4]));
            } else if (arrayPosition == 5) {
                holder.txtRowText.setText(navTitles[5]);
                holder.txtRowIcon.setText(context.getString(icons[5]));
            } else if (arrayPosition == 6) {
                holder.txtRowText.setText(navTitles[6]);
                holder.txtRowIcon.setText(context.getString(icons[6]));
            } else if (arrayPosition == 7) {
                holder.txtRowText.setText(navTitles[7]);
                holder.txtRowIcon.setText(context.getString(icons[7]));
            } else if (arrayPosition == 8) {
                holder.txtRowText.setText(navTitles[8]);
                holder.txtRowIcon.setText(context.getString(icons[8]));
            } else if (arrayPosition == 9) {
                holder.txtRowText.setText(navTitles[9]);
                holder.txtRowIcon.setText(context.getString(icons[9]));
            } else if (arrayPosition == 10) {
                holder.txtRowText.setText(navTitles[10]);
                holder.txtRowIcon.setText(context.getString(icons[10]));
            } else if (arrayPosition == 11) {
                holder.txtRowText.setText(navTitles[11]);
                holder.txtRowIcon.setText(context.getString(icons[11]));
            } else if (arrayPosition == 12) {
                holder.txtRowText.setText(navTitles[12]);
                holder.txtRowIcon.setText(context.getString(icons[12]));
            } else if (arrayPosition == 13) {
                holder.txtRowText.setText(navTitles[13]);
                holder.txtRowIcon.setText(context.getString(icons[13]));
            }
        } else {
            // When logged out, separators sit only under drawer positions 6 and 10, and array
            // indexes 0 to 12 are mapped.
            if (drawerPosition == 6 || drawerPosition == 10) {
                holder.imgLine.setVisibility(View.VISIBLE);
            } else {
                holder.imgLine.setVisibility(View.GONE);
            }

            // This city lookup repeats the one in the logged-in branch and behaves the same way.
            if (arrayPosition == 0) {
                String city = "";
                for (int i = 0; i < AppConfig.CITY_LIST.size(); i++) {
                    if (AppConfig.CITY_LIST.get(i).getID() == new SessionManager(activity).getCityID()) {
                        city = AppConfig.CITY_LIST.get(i).getName();
                        break;
                    }
                }

                holder.txtRowText.setText(navTitles[0] + city);
                holder.txtRowIcon.setText(context.getString(icons[0]));
            } else if (arrayPosition == 1) {
                holder.txtRowText.setText(navTitles[1]);
                holder.txtRowIcon.setText(context.getString(icons[1]));
            } else if (arrayPosition == 2) {
                holder.txtRowText.setText(navTitles[2]);
                holder.txtRowIcon.setText(context.getString(icons[2]));
            } else if (arrayPosition == 3) {
                holder.txtRowText.setText(navTitles[3]);
                holder.txtRowIcon.setText(context.getString(icons[3]));
            } else if (arrayPosition == 4) {
                holder.txtRowText.setText(navTitles[4]);
                holder.txtRowIcon.setText(context.getString(icons[4]));
            } else if (arrayPosition == 5) {
                holder.txtRowText.setText(navTitles[5]);
                holder.txtRowIcon.setText(context.getString(icons[5]));
            } else if (arrayPosition == 6) {
                holder.txtRowText.setText(navTitles[6]);
                holder.txtRowIcon.setText(context.getString(icons[6]));
            } else if (arrayPosition == 7) {
                holder.txtRowText.setText(navTitles[7]);
                holder.txtRowIcon.setText(context.getString(icons[7]));
            } else if (arrayPosition == 8) {
                holder.txtRowText.setText(navTitles[8]);
                holder.txtRowIcon.setText(context.getString(icons[8]));
            } else if (arrayPosition == 9) {
                holder.txtRowText.setText(navTitles[9]);
                holder.txtRowIcon.setText(context.getString(icons[9]));
            } else if (arrayPosition == 10) {
                holder.txtRowText.setText(navTitles[10]);
                holder.txtRowIcon.setText(context.getString(icons[10]));
            } else if (arrayPosition == 11) {
                holder.txtRowText.setText(navTitles[11]);
                holder.txtRowIcon.setText(context.getString(icons[11]));
            } else if (arrayPosition == 12) {
                holder.txtRowText.setText(navTitles[12]);
                holder.txtRowIcon.setText(context.getString(icons[12]));
            }
        }
    }

    // Binding data to the view
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int position) {
        // Header holders have null row fields, so the type check has to come before any row view
        // is touched.
        if (holder.typeHolder == TYPE_ITEM) {
            // Only row 4 (active orders) and row 7 (unread messages) show a count badge, each with
            // its own background. The badge is hidden for a zero or negative count.
            if (position == 7 || position == 4) {
                // Each badged row sets its own background drawable every time it is bound, because
                // a recycled holder may carry the other row's background.
                if (position == 7) {
                    if (unreadMsgCount > 0) {
                        holder.txtCount.setBackground(ContextCompat.getDrawable(context, R.drawable.unread_msg_background_circle));
                        holder.txtCount.setVisibility(View.VISIBLE);
                        holder.txtCount.setText(String.valueOf(unreadMsgCount));
                    } else {
                        holder.txtCount.setVisibility(View.GONE);
                    }
                }

                if (position == 4) {
                    if (activeOrderCount > 0) {
                        holder.txtCount.setBackground(ContextCompat.getDrawable(context, R.drawable.count_background_circle));
                        holder.txtCount.setVisibility(View.VISIBLE);
                        holder.txtCount.setText(String.valueOf(activeOrderCount));
                    } else {
                        holder.txtCount.setVisibility(View.GONE);
                    }
                }
            } else {
                // The badge is hidden explicitly for every other row, so a recycled holder never
                // keeps the count from row 4 or 7.
                holder.txtCount.setVisibility(View.GONE);
            }

            // For example, drawer position 1 reads array index 0, which is the city row, and
            // position 14 reads index 13.
            setRows(position, position - 1, holder);

            // The lambda captures the position at bind time. It stays correct only because every
            // change to the list goes through notifyDataSetChanged, which rebinds all rows. Each
            // case closes the host's drawer after acting.
            holder.drawerItemLayout.setOnClickListener(v -> {
                switch (position) {
                    case 1: {
                        Intent intent = new Intent(activity, SelectCity.class);
                        // The flag lets the city picker know it was opened from the drawer and not
                        // from the normal startup flow.
                        intent.putExtra("isDrawer", true);
                        activity.startActivity(intent);
                        CloseDrawer();
                        break;
                    }
                    case 2:
                        // Rows 2 to 5, 11 and 14 are members-only. For a guest they open
                        // NotMemberDialog instead, and the drawer still closes.
                        if (new SessionManager(context).isLoggedIn()) {
                            Intent intent = new Intent(activity, Profile.class);
                            activity.startActivity(intent);
                        } else {
                            NotMemberDialog();
                        }
                        CloseDrawer();
                        break;
                    case 3:
                        if (new SessionManager(context).isLoggedIn()) {
                            Intent intent = new Intent(activity, Addresses.class);
                            // These three flags open the address list for viewing from a profile
                            // context, not for choosing an address for an order.
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("select_address", false);
                            bundle.putBoolean("fromShoppingBag", false);
                            bundle.putBoolean("fromProfile", true);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } else {
                            NotMemberDialog();
                        }
                        CloseDrawer();
                        break;
                    case 4:
                        if (new SessionManager(context).isLoggedIn()) {
                            Intent intent = new Intent(activity, OrderHistory.class);
                            activity.startActivity(intent);
                        } else {
                            NotMemberDialog();
                        }
                        CloseDrawer();
                        break;
                    case 5:
                        if (new SessionManager(context).isLoggedIn()) {
                            Intent intent = new Intent(activity, UserAccount.class);
                            activity.startActivity(intent);
                        } else {
                            NotMemberDialog();
                        }
                        CloseDrawer();
                        break;
                    case 6:
                        activity.startActivity(new Intent(activity, BookmarkedBranchs.class));
                        CloseDrawer();
                        break;
                    case 7: {
                        Intent intent = new Intent(activity, News.class);
                        activity.startActivity(intent);

                        CloseDrawer();
                        break;
                    }

                    case 8:
                        try {
                            // The intent is limited to one store package. If that app is missing,
                            // startActivity throws, the exception is caught and a toast is shown
                            // instead.
                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            intent.setData(Uri.parse("bazaar://details?id=me.ralrarex.onlinedelivery"));
                            intent.setPackage("com.farsitel.bazaar");
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Functions.showToast(activity, activity.getString(R.string.CaffeBazzarNotInstalled));
                        }
                        CloseDrawer();
                        break;
                    case 9:
                        OpenWhatsappSupport();
                        CloseDrawer();
                        break;
                    case 10:
                        // The phone number comes from string resources. Functions.openDialer
                        // handles launching the dialer.
                        Functions.openDialer(context.getString(R.string.ralrarexTel), activity);
                        CloseDrawer();
                        break;

                    case 11:
                        if (new SessionManager(context).isLoggedIn()) {
                            Intent intent = new Intent(activity, Referral.class);
                            activity.startActivity(intent);
                        } else {
                            NotMemberDialog();
                        }
                        CloseDrawer();
                        break;
                    case 12: {
                        Intent intent = new Intent(activity, Help.class);
                        activity.startActivity(intent);

                        CloseDrawer();
                        break;
                    }
                    case 13: {
                        Intent intent = new Intent(activity, About.class);
                        activity.startActivity(intent);

                        CloseDrawer();
                        break;
                    }
                    case 14:
                        if (new SessionManager(context).isLoggedIn()) {
                            // Logout only shows the confirmation dialog here. The network request
                            // is sent from that dialog's confirm button.
                            Logout();
                        } else {
                            NotMemberDialog();
                        }
                        CloseDrawer();
                        break;
                }
            });
        } else {
            // This raises the gradient view above the other header children so it is drawn on top
            // of them.
            holder.viewGradiant.bringToFront();

            // The header checks the session at bind time, not the loggedIn flag.
            if (new SessionManager(context).isLoggedIn()) {
                holder.txtUsername.setText(username);
                // Builds a fixed label, then the credit string, then the currency name from
                // resources. For example, a credit of "5000" is shown as the label, "5000", and
                // the currency.
                holder.txtCredit.setText("اعتبار شما : " + credit + " " + activity.getString(R.string.Currency));

                // Tapping the header when logged in opens the account screen, the same target as
                // row 5.
                holder.drawerHeader.setOnClickListener(v -> {
                    activity.startActivity(new Intent(activity, UserAccount.class));
                    CloseDrawer();
                });
            } else {
                holder.txtUsername.setText(context.getString(R.string.drawer_app_name));
                holder.txtCredit.setText(context.getString(R.string.LoginRegisterText));
                // When logged out, a header tap finishes whichever of the two host screens still
                // has a live instance. It checks the session again when the tap happens.
                holder.drawerHeader.setOnClickListener(v -> {
                    if (!new SessionManager(context).isLoggedIn()) {
                        if (FoodsMenu.getInstance() != null)
                            FoodsMenu.getInstance().finish();

                        if (Branchs.getInstance() != null)
                            Branchs.getInstance().finish();
                    }
                });
            }
        }

    }

    /**
     * source selects which host screen's static drawer layout to close: 1 for the branch list, 2
     * for the food menu. Any other value closes nothing. Gravity.RIGHT means the drawer opens from
     * the right edge.
     */
    private void CloseDrawer() {
        if (source == 1) {
            if (Branchs.drawerLayout != null)
                Branchs.drawerLayout.closeDrawer(Gravity.RIGHT);
        } else if (source == 2) {
            if (FoodsMenu.drawerLayout != null)
                FoodsMenu.drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    /**
     * This opens a support chat web link with ACTION_VIEW, so whichever app handles the link, or a
     * browser, receives it.
     */
    private void OpenWhatsappSupport() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=tel:+989000000000"));
        activity.startActivity(intent);
    }

    /**
     * Builds a cancelable confirmation dialog from the shared warning_popup layout. It reuses that
     * layout's title field as the body text.
     */
    private void Logout() {
        final Dialog dialogLogout = new Dialog(activity);
        dialogLogout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogLogout.setContentView(R.layout.warning_popup);
        dialogLogout.setCancelable(true);
        dialogLogout.getWindow().setGravity(Gravity.CENTER);
        dialogLogout.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtBody, txtHeader;
        Button btnAgree, btnCancel;

        txtBody = dialogLogout.findViewById(R.id.txtTitle);

        txtHeader = dialogLogout.findViewById(R.id.txtHeader);

        btnAgree = dialogLogout.findViewById(R.id.btnConfirm);

        btnCancel = dialogLogout.findViewById(R.id.btnCancel);

        Typeface tfMedium = Typeface.createFromAsset(context.getAssets(),
                "IRANSansMobile_Medium.ttf");

        Typeface tfLight = Typeface.createFromAsset(context.getAssets(),
                "IRANSansMobile.ttf");

        txtBody.setTypeface(tfLight);

        btnAgree.setTypeface(tfMedium);
        btnCancel.setTypeface(tfMedium);
        txtHeader.setTypeface(tfMedium);

        btnAgree.setText(context.getString(R.string.Logout));
        btnCancel.setText(context.getString(R.string.Cancel));

        txtHeader.setText(context.getString(R.string.Logout));
        txtBody.setText(context.getString(R.string.LogoutWarning));

        // When there is no network, the dialog stays open and a toast is shown, so the user can
        // retry. The request is sent before the dialog is dismissed.
        btnAgree.setOnClickListener(v -> {
            if (Functions.isNetworkAccess(context)) {
                sendLogoutReq();
                dialogLogout.dismiss();
            } else {
                Functions.showToast(context, context.getString(R.string.CheckInternet));
            }
        });

        btnCancel.setOnClickListener(v -> dialogLogout.dismiss());
        dialogLogout.show();
    }

    /**
     * The wait dialog is shown first and is dismissed in both callbacks. dismissAllowingStateLoss
     * avoids a failure if the activity's state has already been saved.
     */
    private void sendLogoutReq() {
        waitDialog.show(activity.getFragmentManager(), "");
        StringRequest postReq = new StringRequest(Request.Method.POST, AppConfig.LOGOUT_URL,
                response -> {
                    waitDialog.dismissAllowingStateLoss();
                    try {
                        // The expected reply is an object whose "result" array holds, in its first
                        // element, an "error" string. Any missing key or malformed JSON lands in
                        // the catch block and shows the same toast as a server error.
                        JSONObject obj = new JSONObject(response);

                        JSONArray result = obj.getJSONArray("result");

                        JSONObject object = result.getJSONObject(0);

                        String error = object.getString("error");

                        // Only the exact string "0" counts as success. On success, the session is
                        // cleared, both host screens are finished if they are alive, and the app
                        // restarts.
                        if (error.equals("0")) {
                            Functions.clearSession(context);

                            if (FoodsMenu.getInstance() != null)
                                FoodsMenu.getInstance().finish();

                            if (Branchs.getInstance() != null)
                                Branchs.getInstance().finish();

                            Functions.restartApp(context);
                        } else {
                            Functions.showToast(context, context.getString(R.string.CantConnectToServer));
                        }

                    } catch (Exception exp) {
                        Functions.showToast(context, context.getString(R.string.CantConnectToServer));
                    }
                }, error -> {
            waitDialog.dismissAllowingStateLoss();
            Functions.showToast(context, context.getString(R.string.CantConnectToServer));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("imei_code", new SessionManager(context).getIMEI());
                params.put("users_ID", String.valueOf(new SessionManager(context).getUserId()));
                params.put("a_token", new SessionManager(activity).getToken());

                return params;
            }
        };

        // Caching is turned off so a logout is never answered from the cache.
        postReq.setShouldCache(false);
        // Zero retries with a 1.0 backoff multiplier mean a single attempt that waits up to the
        // configured timeout. A timeout goes to the error listener.
        postReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1.0f));
        // The tag lets the shared queue identify this request, for example to cancel it by tag.
        AppController.getInstance().addToRequestQueue(postReq, "logout_req");
    }

    /**
     * Uses the same popup layout as Logout, but both buttons leave the drawer's screens. Confirm
     * opens the registration wizard and cancel opens login, and each then finishes both host
     * screens if they are alive.
     */
    private void NotMemberDialog() {
        final Dialog dialogLogout = new Dialog(activity);
        dialogLogout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogLogout.setContentView(R.layout.warning_popup);
        dialogLogout.setCancelable(true);
        dialogLogout.getWindow().setGravity(Gravity.CENTER);
        dialogLogout.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtBody, txtHeader;
        Button btnAgree, btnCancel;

        txtBody = dialogLogout.findViewById(R.id.txtTitle);

        txtHeader = dialogLogout.findViewById(R.id.txtHeader);

        btnAgree = dialogLogout.findViewById(R.id.btnConfirm);

        btnCancel = dialogLogout.findViewById(R.id.btnCancel);

        Typeface tfMedium = Typeface.createFromAsset(context.getAssets(),
                "IRANSansMobile_Medium.ttf");

        Typeface tfLight = Typeface.createFromAsset(context.getAssets(),
                "IRANSansMobile.ttf");

        txtBody.setTypeface(tfLight);

        btnAgree.setTypeface(tfMedium);
        btnCancel.setTypeface(tfMedium);
        txtHeader.setTypeface(tfMedium);

        btnAgree.setText(context.getString(R.string.ActivityRegisterUser));
        btnCancel.setText(context.getString(R.string.ActivityLogin));

        txtHeader.setText(context.getString(R.string.NotMemberTitle));
        txtBody.setText(context.getString(R.string.NotMemberDescription));

        btnAgree.setOnClickListener(v -> {
            // The isShowing check keeps dismiss from being called on a dialog that is already gone
            // before the next screen starts.
            if (dialogLogout.isShowing()) {
                dialogLogout.dismiss();
            }

            activity.startActivity(new Intent(activity, RegisterWizard.class));
            if (FoodsMenu.getInstance() != null)
                FoodsMenu.getInstance().finish();

            if (Branchs.getInstance() != null)
                Branchs.getInstance().finish();

        });

        btnCancel.setOnClickListener(v -> {
            if (dialogLogout.isShowing()) {
                dialogLogout.dismiss();
            }

            activity.startActivity(new Intent(activity, Login.class));

            if (FoodsMenu.getInstance() != null)
                FoodsMenu.getInstance().finish();

            if (Branchs.getInstance() != null)
                Branchs.getInstance().finish();

        });
        dialogLogout.show();
    }

    // This method will be called when this adapter is attached to a RecyclerView
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    // This method returns the number of items present in the list
    @Override
    public int getItemCount() {
        // There is one extra item for the header. For example, 14 titles give 15 items at
        // positions 0 to 14, which matches the row map in DrawerViewHolder.
        return navTitles.length + 1; // the number of items in the list will be equal to the length of titles of the drawerItems list plus one for the header
    }

    // Here we calculate which type of view needs to be rendered, the header type in this case is 0 and item type is 1

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other position is a row.
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    // Return true if the item at the position is Header
    private boolean isPositionHeader(int position) {
        return position == 0;
    }
}
