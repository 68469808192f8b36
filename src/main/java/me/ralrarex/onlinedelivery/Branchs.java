/*
 * Shows the branch list for one city and drives most of what the user can start from it. onCreate
 * builds the views and, when a network is reachable, sendBranchRequest posts the city and session
 * values to the branch endpoint. A successful reply stores app-wide values in AppConfig and the
 * session, rebuilds the banners and fills the static branchList and backupList. setElements then
 * builds the drawer, the branch adapter and the search suggestions, and setBranchCategories
 * narrows branchList to one category of backupList. applyFilter re-sorts branchList in place by
 * the remembered filter, and location callbacks fill each branch's distance for the nearest sort.
 */
package me.ralrarex.onlinedelivery;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lapism.searchview.SearchAdapter;
import com.lapism.searchview.SearchHistoryTable;
import com.lapism.searchview.SearchItem;
import com.lapism.searchview.SearchView;
import ss.com.bannerslider.banners.RemoteBanner;
import ss.com.bannerslider.views.BannerSlider;
import com.nornemex.statusbarutil.StatusBarUtil;
import com.nornemex.toolbar.Toolbar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ralrarex.adapters.BranchAdapter;
import me.ralrarex.adapters.BranchCategoryAdapter;
import me.ralrarex.adapters.DrawerAdapter;
import me.ralrarex.adapters.UpdateNoteAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.DatabaseHelper;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Bank;
import me.ralrarex.classes.Banner;
import me.ralrarex.classes.Branch;
import me.ralrarex.classes.BranchCategory;
import me.ralrarex.classes.BranchComments;
import me.ralrarex.classes.CLManager;
import me.ralrarex.classes.Discount;
import me.ralrarex.classes.FavoriteFoods;
import me.ralrarex.classes.Functions;
import me.ralrarex.classes.Popup;
import me.ralrarex.classes.Support;
import me.ralrarex.classes.UpdateNote;
import me.ralrarex.network.PopupCenter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own toolbar menu listener, so onMenuItemClick receives every toolbar item.
 * branchsInstance points at the live instance from onCreate until onDestroy.
 */
public class Branchs extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Codes stored in appliedFilter. Its initial 0 matches none of them, so applyFilter falls back
     * to the online-then-rating order.
     */
    private final int FILTER_DISCOUNT = 1;
    private final int FILTER_NEAR = 2;
    private final int FILTER_FAV = 3;
    static Branchs branchsInstance;
    /**
     * Active order count from the last branch reply. setElements pushes it into the drawer; the
     * broadcast receiver updates the drawer directly and never writes this field.
     */
    private int ordersActiveCount = 0;
    /**
     * Returns the instance set in onCreate, or null before onCreate and after onDestroy.
     */
    public static Branchs getInstance() {
        return branchsInstance;
    }
    /**
     * branchList is what the BranchAdapter displays, and the filters sort it in place. backupList
     * keeps every branch of the last reply and is what category selection and getBranchByID read.
     * Both are static and replaced with new lists in onCreate.
     */
    public static List<Branch> branchList, backupList;
    /**
     * Credit and unreadNewsCount are taken from each branch reply and read again by setElements
     * and onResume to refresh the drawer. unreadNewsCount also decides which of the two news menu
     * items is visible.
     */
    public static String Credit;
    public static int unreadNewsCount;
    private List<Banner> banners;

    /**
     * Static and rebuilt by setElements on every successful reply. It stays null until the first
     * one, which is why onResume and the broadcast receiver check it first.
     */
    public static DrawerAdapter drawerAdapter;
    private BranchAdapter branchAdapter;

    private BannerSlider bannerSlider;
    private TextView txtHighDiscount, txtNearest, txtFavorites, txtBookMarks;
    private Button btnRetry;
    private FloatingActionButton fabNearestBranchs;
    private SearchView searchView;
    private SearchHistoryTable searchHistoryTable;

    private RecyclerView branchRecyclerView;
    private RecyclerView drawerRecyclerView;
    public static DrawerLayout drawerLayout;
    private RelativeLayout loadingPage, connectionProblemLayout;

    /**
     * Set true in onCreate and back to false when onCreate finds no network. While false, the home
     * menu item finishes the activity instead of opening the drawer.
     */
    private boolean isBranchLoaded = false;
    /**
     * Armed by the first back press for two seconds. A second press inside that window sends the
     * user home and kills the process.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Set once setDistance receives a location. After that the nearest chip can sort at once,
     * without going through sortBranchByDistance.
     */
    private boolean distanceFetched = false;

    /**
     * City sent with each branch request. It starts from the launch intent's city_id, and onResume
     * compares it with the session's city to decide whether to reload.
     */
    private int selectedCity = 0;
    private int appliedFilter = 0;

    private TextView txtCaption, txtWait;

    private Toolbar toolbar;
    private BroadcastReceiver localBroadcastReceiver;
    /**
     * The receiver is registered only between onStart and onStop. Order broadcasts sent while the
     * activity is stopped therefore never reach the drawer.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver,
                new IntentFilter("me.ralrarex.onlinedelivery.network.NotificationService.ORDER_NOTIFY"));
    }

    @Override
    protected void onDestroy() {
        // Cleared so getInstance does not hand out a destroyed activity.
        branchsInstance = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.activityResumed();
        AppController.setRunningActivity(this);

        if (drawerAdapter != null)
            if (AppConfig.NAME_EDITED_SELECT_BRANCH) {
                drawerAdapter.updateName(new SessionManager(getBaseContext()).getUsername());
                AppConfig.NAME_EDITED_SELECT_BRANCH = false;
            }

        if (drawerAdapter != null)
            drawerAdapter.updateUnreadMsgCount(unreadNewsCount);

        // Only the zero case is handled here. A positive count leaves the icons as the last branch
        // reply set them.
        if(unreadNewsCount==0){
            toolbar.getMenu().findItem(R.id.action_news_normal).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_news_active).setVisible(false);
        }

        DatabaseHelper db = new DatabaseHelper(getBaseContext());
        db.deleteYesterdayBag();

        // On the first resume the session city normally equals the city_id that onCreate read, so
        // no second request goes out. A change made while another screen was in front, for example
        // from city 1 to city 3, reloads branches for city 3.
        if (new SessionManager(getBaseContext()).getCityID() != selectedCity) {
            selectedCity = new SessionManager(getBaseContext()).getCityID();
            sendBranchRequest(new SessionManager(getBaseContext()).isLoggedIn());
        }
        // Bookmarks can change on other screens, so the adapter reads them again on every resume.
        if (branchAdapter != null) {
            branchAdapter.updateBookmarks();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the running activity makes checkPopups skip popups while this screen is in the
        // background.
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                if (isBranchLoaded && connectionProblemLayout.getVisibility() == View.GONE) {
                    if (drawerLayout != null)
                        drawerLayout.openDrawer(Gravity.RIGHT);
                }
                if (!isBranchLoaded) {
                    finish();
                }
                break;
            case R.id.action_instagram:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example_account")));
                break;
            case R.id.action_news_active:
            case R.id.action_news_normal:
                startActivity(new Intent(Branchs.this,News.class));
                break;
            case R.id.action_search:

                if (searchView != null) {
                    searchView.open(true);
                }

                break;
        }
        return true;
    }

    /**
     * Must run before setStatusBarTranslucent and onResume, which read toolbar without a null
     * check.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    //region press back twice
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            if (new SessionManager(getBaseContext()).isLoggedIn()) {
                if (doubleBackToExitPressedOnce) {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    startActivity(i);
                    Process.killProcess(Process.myPid());
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, getString(R.string.OnBackPress), Toast.LENGTH_SHORT).show();
                // The Handler binds to the main thread here, so the reset runs there 2000 ms
                // later. Presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms just show
                // the toast twice.
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
            } else {
                super.onBackPressed();
            }
        }
    }
    //endregion

    private void animateReferral(TextView txtReferral) {

        Typeface persian =
                Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

        txtReferral.setTypeface(persian);

        Animation anim = new AlphaAnimation(0.3f, 1.0f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(1000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        txtReferral.startAnimation(anim);
    }

    /**
     * Looks up the views the rest of the activity reuses and wires the four filter chips. Each
     * chip handler does nothing until branchAdapter exists, which is after the first successful
     * reply. It then sorts and marks itself selected by resetting the background and text color of
     * all four chips.
     */
    private void initUI() {
        Functions.setLocal();
        banners = new ArrayList<>();
        fabNearestBranchs = findViewById(R.id.fabNearestBranchs);
        fabNearestBranchs.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));

        searchView = findViewById(R.id.searchView);
        bannerSlider = findViewById(R.id.bannerSlider);
        branchRecyclerView = findViewById(R.id.branchRecyclerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerRecyclerView = findViewById(R.id.drawerRecyclerView);
        loadingPage = findViewById(R.id.loadingPage);
        connectionProblemLayout = findViewById(R.id.connectionProblemLayout);
        // Raised above its siblings so the error layout and its retry button are drawn over the
        // list.
        connectionProblemLayout.bringToFront();
        btnRetry = findViewById(R.id.btnRetry);
        txtCaption = findViewById(R.id.txtCaption);
        txtWait = findViewById(R.id.txtWait);
        txtHighDiscount = findViewById(R.id.txtHighDiscount);
        txtNearest = findViewById(R.id.txtNearest);
        txtFavorites = findViewById(R.id.txtFavorites);
        txtBookMarks = findViewById(R.id.txtBookmarks);
        findViewById(R.id.view_shadow).bringToFront();
        TextView txtReferral = findViewById(R.id.txtReferral);
        txtReferral.setOnClickListener(view -> startActivity(new Intent(Branchs.this, Referral.class)));
        animateReferral(txtReferral);

        txtHighDiscount.setOnClickListener(view -> {
            if (branchAdapter == null)
                return;
            filterHighDiscount();
            txtHighDiscount.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_selected));
            txtNearest.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_unselected));
            txtFavorites.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_unselected));
            txtBookMarks.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_unselected));
            txtHighDiscount.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorWhite));
            txtNearest.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.defaultTextColor));
            txtFavorites.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.defaultTextColor));
            txtBookMarks.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.defaultTextColor));
        });
        txtNearest.setOnClickListener(view -> {
            if (branchAdapter == null)
                return;
            // Before any location has been read, sortBranchByDistance fetches one, or asks for
            // permission, and sorts when it arrives. The chip is highlighted immediately either
            // way.
            if (distanceFetched) {
                filterNearest();
            } else {
                sortBranchByDistance();
            }
            txtHighDiscount.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_unselected));
            txtNearest.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_selected));
            txtFavorites.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_unselected));
            txtBookMarks.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_unselected));
            txtHighDiscount.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.defaultTextColor));
            txtNearest.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorWhite));
            txtFavorites.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.defaultTextColor));
            txtBookMarks.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.defaultTextColor));
        });
        txtFavorites.setOnClickListener(view -> {
            if (branchAdapter == null)
                return;
            filterFavorites();
            txtHighDiscount.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_unselected));
            txtNearest.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_unselected));
            txtFavorites.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_selected));
            txtBookMarks.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_unselected));
            txtHighDiscount.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.defaultTextColor));
            txtNearest.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.defaultTextColor));
            txtFavorites.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorWhite));
            txtBookMarks.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.defaultTextColor));
        });
        txtBookMarks.setOnClickListener(view -> {
            if (branchAdapter == null)
                return;
            filterBookmarks();
            txtHighDiscount.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_unselected));
            txtNearest.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_unselected));
            txtFavorites.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_unselected));
            txtBookMarks.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.bg_filter_selected));
            txtHighDiscount.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.defaultTextColor));
            txtNearest.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.defaultTextColor));
            txtFavorites.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.defaultTextColor));
            txtBookMarks.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorWhite));
        });
    }

    /**
     * Replays the last chosen sort after the content of branchList changes, as in setElements and
     * applyCategoryToBranchList. The bookmark sort records no code, so after a bookmark sort this
     * replays the filter chosen before it, or the default order.
     */
    private void applyFilter() {
        switch (appliedFilter) {
            case FILTER_DISCOUNT:
                filterHighDiscount();
                break;
            case FILTER_NEAR:
                filterNearest();
                break;
            case FILTER_FAV:
                filterFavorites();
                break;
            default:
                filterOnlineStatus();
        }
    }

    /**
     * Puts online branches first, then bookmarked ones within each group. A new DatabaseHelper
     * reads the bookmark ids inside the comparator, once per comparison. The method leaves
     * appliedFilter unchanged.
     */
    private void filterBookmarks() {
        Collections.sort(branchList, (b1, b2) -> {
            Boolean online = b1.isOnline();
            // Comparing b2 against b1 reverses Boolean's natural false-before-true order, so
            // online branches sort first.
            int result = Boolean.valueOf(b2.isOnline()).compareTo(online);
            if (result != 0)
                return result;
            List<Integer> bookmark = new DatabaseHelper(Branchs.this).getBranchBookmark();
            Boolean isInBookMark1 = isInBookmarks(b1.getID(), bookmark);
            Boolean isInBookMark2 = isInBookmarks(b2.getID(), bookmark);
            return Boolean.valueOf(isInBookMark2).compareTo(isInBookMark1);
        });

        branchAdapter.notifyDataSetChanged();
    }

    /**
     * Linear scan over the bookmark ids. Each Integer is unboxed for the ==, so ids compare by
     * value and not by reference.
     */
    private boolean isInBookmarks(int branchID, List<Integer> bookmark) {
        for (Integer id : bookmark) {
            if (id == branchID)
                return true;
        }
        return false;
    }

    /**
     * Default order: online first, then total rate descending. Online branches rated 4.5 and 3.0
     * come before every offline branch, in that order. It records no filter code because it is the
     * fallback.
     */
    private void filterOnlineStatus() {
        Collections.sort(branchList, (b1, b2) -> {

            Boolean online = b1.isOnline();
            int result = Boolean.valueOf(b2.isOnline()).compareTo(online);

            if (result != 0)
                return result;

            Float totalRate = b1.getBranchComments().getTotalRate();

            return Float.valueOf(b2.getBranchComments().getTotalRate()).compareTo(totalRate);
        });
        branchAdapter.notifyDataSetChanged();
    }

    /**
     * Online first, then currentMaxDiscount descending. That value is filled only for logged-in
     * replies, by setLastBranchMaxDiscount.
     */
    private void filterHighDiscount() {
        appliedFilter = FILTER_DISCOUNT;
        Collections.sort(branchList, (b1, b2) -> {

            Boolean online = b1.isOnline();
            int result = Boolean.valueOf(b2.isOnline()).compareTo(online);
            if (result != 0)
                return result;

            Integer discount = b1.getCurrentMaxDiscount();
            return Integer.valueOf(b2.getCurrentMaxDiscount()).compareTo(discount);

        });
        branchAdapter.notifyDataSetChanged();
    }

    /**
     * Online first, then distance ascending. Collections.sort is stable, so branches with equal
     * distance keep their current relative order.
     */
    private void filterNearest() {
        appliedFilter = FILTER_NEAR;
        Collections.sort(branchList, (b1, b2) -> {
            Boolean online = b1.isOnline();
            int result = Boolean.valueOf(b2.isOnline()).compareTo(online);
            if (result != 0)
                return result;
            Integer distance = b1.getDistance();

            return Integer.valueOf(distance).compareTo(b2.getDistance());
        });
        branchAdapter.notifyDataSetChanged();

    }

    /**
     * Uses the same sort keys as filterOnlineStatus and differs only in recording FILTER_FAV for
     * applyFilter.
     */
    private void filterFavorites() {
        appliedFilter = FILTER_FAV;
        Collections.sort(branchList, (b1, b2) -> {
            Boolean online = b1.isOnline();
            int result = Boolean.valueOf(b2.isOnline()).compareTo(online);
            if (result != 0)
                return result;
            Float totalRate = b1.getBranchComments().getTotalRate();

            return Float.valueOf(b2.getBranchComments().getTotalRate()).compareTo(totalRate);
        });
        branchAdapter.notifyDataSetChanged();

    }

    /**
     * Configures the search overlay opened by the toolbar's search item. Submitting a query closes
     * the overlay and passes the query to getData. Suggestions are attached later by setElements,
     * once branch names are known.
     */
    private void setSearchView() {
        searchHistoryTable = new SearchHistoryTable(this);
        searchView = findViewById(R.id.searchView);
        if (searchView != null) {
            searchView.setVersion(SearchView.VERSION_MENU_ITEM);
            searchView.setVersionMargins(SearchView.VERSION_MARGINS_MENU_ITEM);
            searchView.setTheme(SearchView.THEME_LIGHT, true);
            searchView.setHint(R.string.SearchHint);
            searchView.setTextSize(16);
            searchView.setDivider(false);
            searchView.setVoice(false);
            searchView.setAnimationDuration(SearchView.ANIMATION_DURATION);
            searchView.setShadowColor(ContextCompat.getColor(this, R.color.search_shadow_layout));

            Typeface persian = Typeface.createFromAsset(getAssets(),"IRANSansMobile.ttf");
            searchView.setTypeface(persian);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchView.close(true);
                    getData(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves typing to the view's default handling.
                    return false;
                }
            });
        }
    }

    /**
     * Saves the query to the search history and opens BranchSearch with the query under the key
     * "query".
     */
    private void getData(String query) {
        searchHistoryTable.addItem(new SearchItem(query));
        Intent intent = new Intent(getApplicationContext(), BranchSearch.class);
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Must run after initUI, which looks up every view styled here.
     */
    private void setFonts() {
        Typeface iranSans = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface iranSansLight = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        txtHighDiscount.setTypeface(iranSans);
        txtNearest.setTypeface(iranSans);
        txtFavorites.setTypeface(iranSans);
        txtBookMarks.setTypeface(iranSans);
        btnRetry.setTypeface(iranSansLight);
        txtCaption.setTypeface(iranSans);
        txtWait.setTypeface(iranSans);
    }

    /**
     * Makes the status bar translucent and pushes the toolbar and the search view down by the
     * status bar's height, so they are not drawn under it. The fake status bar view fills that
     * strip. The casts require the toolbar to sit in a CollapsingToolbarLayout and the search view
     * directly in the DrawerLayout; otherwise they throw ClassCastException.
     */
    void setStatusBarTranslucent() {
        int statusBarHeight = StatusBarUtil.getStatusBarHeight(getBaseContext());
        // Toolbar
        CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setMargins(0, statusBarHeight, 0, 0);
        toolbar.setLayoutParams(params);
        // Window
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Fake status bar
        androidx.appcompat.widget.Toolbar statusBarView = findViewById(R.id.fakeStatusBar);
        CollapsingToolbarLayout.LayoutParams statusBarParams = new CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusBarView.setLayoutParams(statusBarParams);
        statusBarView.setVisibility(View.VISIBLE);
        DrawerLayout.LayoutParams searchViewParams = (DrawerLayout.LayoutParams) searchView.getLayoutParams();
        searchViewParams.setMargins(0, statusBarHeight, 0, 0);
        searchView.setLayoutParams(searchViewParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Functions.setLocal();

        branchsInstance = this;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        selectedCity = bundle.getInt("city_id");

        // Forwards the active-order total from order notifications to the drawer. A broadcast
        // without extras is ignored, and a missing count reads as 0.
        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                int activeOrderCount = bundle.getInt("all_branch_active_order");
                if (drawerAdapter != null)
                    drawerAdapter.updateActiveOrderCount(activeOrderCount);
            }
        };

        setContentView(R.layout.branchs);

        initToolbar();
        initUI();
        setFonts();
        setSearchView();
        setBannerOnClick();
        setStatusBarTranslucent();

        isBranchLoaded = true;
        branchList = new ArrayList<>();
        backupList = new ArrayList<>();

        // Offline at start: the drawer is locked closed, the loading page is hidden and the retry
        // layout is shown.
        if (Functions.isNetworkAccess(getBaseContext())) {
            connectionProblemLayout.setVisibility(View.GONE);
            sendBranchRequest(new SessionManager(getBaseContext()).isLoggedIn());
        } else {
            if (drawerLayout != null)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            connectionProblemLayout.setVisibility(View.VISIBLE);
            loadingPage.setVisibility(View.GONE);
            isBranchLoaded = false;
        }

        // While a retry request runs the drawer is locked; the reply handler unlocks it. The
        // request is sent only when the stored IMEI is non-null; otherwise the error layout stays
        // hidden-in-place and nothing else happens.
        btnRetry.setOnClickListener(view -> {
            if (Functions.isNetworkAccess(getBaseContext())) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                if (new SessionManager(getBaseContext()).getIMEI() != null) {
                    connectionProblemLayout.setVisibility(View.GONE);
                    sendBranchRequest(new SessionManager(getBaseContext()).isLoggedIn());
                }
            } else {
                connectionProblemLayout.setVisibility(View.VISIBLE);
                loadingPage.setVisibility(View.GONE);
            }
        });

        fabNearestBranchs.setOnClickListener(view -> startActivity(new Intent(Branchs.this, NearestBranchs.class)));

        DatabaseHelper db = new DatabaseHelper(getBaseContext());
        db.deleteYesterdayBag();
    }

    /**
     * Acts on the tapped banner's key. 1 opens WebBrowser with its title and url, 2 selects its
     * branch and opens FoodsMenu, and 3 opens Campaign with its title and branch ids. 4 opens
     * Referral, and 5 passes its url to any app that can view it. Other keys do nothing. position
     * indexes banners, which setBanners keeps in slide order.
     */
    private void setBannerOnClick() {
        bannerSlider.setOnBannerClickListener(position -> {
            switch (banners.get(position).getKey()) {
                case 1:
                    Intent i = new Intent(Branchs.this, WebBrowser.class);
                    Bundle b = new Bundle();
                    b.putString("title", banners.get(position).getTitle());
                    b.putString("url", banners.get(position).getWebUrl());
                    i.putExtras(b);
                    startActivity(i);
                    break;
                case 2:
                    AppConfig.SELECTED_BRANCH = null;
                    // When the id is not in backupList, SELECTED_BRANCH is left null before
                    // FoodsMenu opens.
                    AppConfig.SELECTED_BRANCH = getBranchByID(banners.get(position).getBranchID());
                    Intent intent = new Intent(Branchs.this, FoodsMenu.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case 3:
                    Intent campaignIntent = new Intent(Branchs.this, Campaign.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", banners.get(position).getTitle());
                    bundle.putIntegerArrayList("branchs", banners.get(position).getCampBranchsID());
                    campaignIntent.putExtras(bundle);
                    startActivity(campaignIntent);
                    break;
                case 4:
                    startActivity(new Intent(Branchs.this, Referral.class));
                    break;
                case 5:
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banners.get(position).getWebUrl())));
                    break;
            }

        });
    }

    /**
     * Searches backupList so that a branch hidden by the current category is still found. Returns
     * the first match, or null when none matches.
     */
    private Branch getBranchByID(int branchId) {
        for (int i = 0; i < backupList.size(); i++) {
            if (backupList.get(i).getID() == branchId)
                return backupList.get(i);
        }
        return null;
    }

    /**
     * A forced update hides both dismiss buttons and the dividers and makes the dialog
     * non-cancelable, leaving only the two update buttons. "Not interested" turns update prompts
     * off and records appVersion. After that, the reply handler prompts again only for a higher
     * app_version.
     */
    public void createUpdateDialog(boolean updateForce, List<UpdateNote> list, int appVersion) {

        Dialog dialog = new Dialog(Branchs.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.update_popup);
        dialog.setCancelable(!updateForce);

        TextView txtUpdateTitle = dialog.findViewById(R.id.txtUpdateTitle);
        TextView txtUpdateText = dialog.findViewById(R.id.txtUpdateText);
        TextView txtUpdateNote = dialog.findViewById(R.id.txtUpdateNote);

        Button btnNotNow = dialog.findViewById(R.id.btnNotNow);
        Button btnNotInterested = dialog.findViewById(R.id.btnNotInterested);
        Button btnUpdateGooglePlay = dialog.findViewById(R.id.btnUpdateGooglePlay);
        Button btnUpdateBazzar = dialog.findViewById(R.id.btnUpdateBazzar);

        ImageView imgLine2 = dialog.findViewById(R.id.imgLine2);
        View line1 = dialog.findViewById(R.id.line1);

        RecyclerView updateNoteRecyclerview = dialog.findViewById(R.id.updateNoteRecyclerview);

        Typeface iranSans = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface iranSansMedium = Typeface
                .createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");
        txtUpdateTitle.setTypeface(iranSansMedium);
        txtUpdateText.setTypeface(iranSans);
        txtUpdateNote.setTypeface(iranSans);
        btnNotNow.setTypeface(iranSans);
        btnNotInterested.setTypeface(iranSans);
        btnUpdateBazzar.setTypeface(iranSans);
        btnUpdateGooglePlay.setTypeface(iranSans);

        if (updateForce) {
            line1.setVisibility(View.GONE);
            imgLine2.setVisibility(View.GONE);
            btnNotInterested.setVisibility(View.GONE);
            btnNotNow.setVisibility(View.GONE);
        }

        UpdateNoteAdapter adapter = new UpdateNoteAdapter(list, getBaseContext());
        updateNoteRecyclerview.setHasFixedSize(true);
        updateNoteRecyclerview.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        updateNoteRecyclerview.setAdapter(adapter);

        btnNotInterested.setOnClickListener(view -> {
            new SessionManager(getBaseContext()).setShowUpdate(false);
            new SessionManager(getBaseContext()).setLastUpdateVersionCode(appVersion);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });

        btnNotNow.setOnClickListener(view -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });

        // Targets the store app's package first. If no app resolves that intent, the update link
        // opens in whatever handles web links.
        btnUpdateBazzar.setOnClickListener(view -> {
            Intent intent_web = new Intent(Intent.ACTION_VIEW);
            intent_web.setData(Uri.parse(getString(R.string.refToBazzarUri)));
            intent_web.setPackage(getString(R.string.bazzarPackageName));
            if (Functions.isIntentAvailable(getBaseContext(), intent_web)) {
                startActivity(intent_web);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.UpdateLinkFromBazzar))));
            }
        });

        btnUpdateGooglePlay.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.UpdateLinkFromWebsite)))));

        dialog.show();
    }

    /**
     * Cancelable notice with a single OK button. checkPopups shows it for a stored popup with key
     * 0.
     */
    private void crashPopup() {
        final Dialog crashedDialog = new Dialog(Branchs.this);
        crashedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        crashedDialog.setContentView(R.layout.crashed_popup);
        crashedDialog.setCancelable(true);
        crashedDialog.getWindow().setGravity(Gravity.CENTER);
        crashedDialog.getWindow()
                .setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        Typeface iran = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");

        TextView txtTitle = crashedDialog.findViewById(R.id.txtTitle);
        TextView txtMessage = crashedDialog.findViewById(R.id.txtMessage);
        Button btnOk = crashedDialog.findViewById(R.id.btnOk);

        txtTitle.setTypeface(iran);
        txtMessage.setTypeface(iran);
        btnOk.setTypeface(iran);

        btnOk.setOnClickListener(view -> crashedDialog.dismiss());

        crashedDialog.show();
    }

    /**
     * Handles only keys 0, 301 and 401; popups with any other key stay in the database. Key 0
     * shows the crash notice unconditionally. 301 and 401 show an event or message popup only
     * while dateTime is below the popup's expire value, comparing both as doubles. Every handled
     * popup is deleted, whether it was shown or had expired. A non-numeric expire throws, and the
     * reply handler's catch then shows the connection-problem layout.
     */
    private void checkPopups(String dateTime) {
        // With no screen in front no popup can show, so the stored ones wait for the next load.
        if (AppController.getRunningActivity() == null) return;
        DatabaseHelper db = new DatabaseHelper(getBaseContext());
        List<Popup> popups = db.getAllPopup();
        if (popups != null && popups.size() > 0) {
            for (int i = 0; i < popups.size(); i++) {
                switch (popups.get(i).getKey()) {
                    case 0:
                        crashPopup();
                        db.deletePopup(popups.get(i).getId());
                        break;
                    case 301:
                        if (Double.parseDouble(dateTime) < Double.parseDouble(popups.get(i).getExpire())) {
                            PopupCenter popupCenter = new PopupCenter();
                            popupCenter.showEventPopup(popups.get(i).getTitle(), popups.get(i).getMsg(),
                                    popups.get(i).getUrl());
                        }
                        db.deletePopup(popups.get(i).getId());
                        break;
                    case 401:
                        if (Double.parseDouble(dateTime) < Double.parseDouble(popups.get(i).getExpire())) {
                            PopupCenter popupCenter = new PopupCenter();
                            popupCenter.showMessagePopup(popups.get(i).getTitle(), popups.get(i).getMsg());
                        }
                        db.deletePopup(popups.get(i).getId());
                        break;
                }
            }
        }
    }

    /**
     * Builds {"foods":[{"ID":id},...]} from the list; an empty list gives {"foods":[]}. Returns
     * null if building the JSON throws.
     */
    private String getFoodJson(List<FavoriteFoods> foods) {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject;

            for (int i = 0; i < foods.size(); i++) {
                jsonObject = new JSONObject();
                jsonObject.put("ID", foods.get(i).getId());
                jsonArray.put(jsonObject);
            }

            JSONObject foodsJson = new JSONObject();
            foodsJson.put("foods", jsonArray);
            return foodsJson.toString();

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Uploads favorites that were saved locally but never synced. They are marked synced only when
     * the server answers error "0". A failed or unreadable reply leaves them unsynced for the next
     * branch load, and the retry policy allows no retries.
     */
    private void syncFavoritesFoods(final List<FavoriteFoods> offlineFoods) {

        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.FAV_FOODS_URL, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                JSONArray jsonArray = jObj.getJSONArray("result");
                if (jsonArray.getJSONObject(0).getString("error").equals("0")) {
                    new DatabaseHelper(getBaseContext()).setFavSynced(offlineFoods);
                }
            } catch (Exception ignored) {
            }
        }, error -> {
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("users_ID", String.valueOf(new SessionManager(getBaseContext()).getUserId()));
                params.put("imei_code", new SessionManager(getBaseContext()).getIMEI());
                params.put("favorite_add", getFoodJson(offlineFoods));

                return params;
            }
        };
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "fav_req");
    }

    /**
     * Downloads the server's favorites and adds each one missing from the local table. It then
     * collects the local favorites whose synced value is 0 and uploads them through
     * syncFavoritesFoods. Network errors and unreadable replies are silently dropped. Runs from
     * setElements(true), that is, after each successful branch reply.
     */
    private void getFavList() {
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.FAV_FOODS_URL, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                JSONArray jsonArray = jObj.getJSONArray("result");

                if (jsonArray.getJSONObject(0).getString("error").equals("0")) {
                    JSONArray favorites = jsonArray.getJSONObject(0).getJSONArray("favorite");
                    for (int i = 0; i < favorites.length(); i++) {
                        if (!new DatabaseHelper(getBaseContext()).isFav(favorites.getJSONObject(i).getInt("foods_ID")))
                            new DatabaseHelper(getBaseContext()).addFav(favorites.getJSONObject(i)
                                    .getInt("foods_ID"), 1);
                    }

                    List<FavoriteFoods> foodsList = new DatabaseHelper(getBaseContext()).getFavList();
                    List<FavoriteFoods> offlineData = new ArrayList<>();

                    for (int j = 0; j < foodsList.size(); j++) {
                        if (foodsList.get(j).getSynced() == 0)
                            offlineData.add(foodsList.get(j));
                    }
                    if (offlineData.size() > 0)
                        syncFavoritesFoods(offlineData);
                }
            } catch (Exception ignored) {
            }

        }, error -> {
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("users_ID", String.valueOf(new SessionManager(getBaseContext()).getUserId()));
                params.put("imei_code", new SessionManager(getBaseContext()).getIMEI());

                return params;
            }
        };
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "fav_sync");
    }

    /**
     * Runs after every successful reply and expects branchList to be filled. It rebuilds the
     * drawer with member or guest titles and creates a new BranchAdapter over branchList, sorted
     * by total rate descending. applyFilter then re-sorts by the remembered filter. It also loads
     * search suggestions from the branch names and starts the distance lookup. setBranchCategories
     * runs next and relies on branchAdapter existing.
     */
    private void setElements(boolean fetchFavoriteFoods) {
        if (new SessionManager(getBaseContext()).isLoggedIn()) {
            drawerAdapter = new DrawerAdapter(true, AppConfig.Titles, AppConfig.Icons, getBaseContext(), Branchs.this,
                    new SessionManager(getBaseContext()).getUsername(), 1, 0, Credit, unreadNewsCount);
        } else {
            drawerAdapter = new DrawerAdapter(false, AppConfig.NotMemberTitles, AppConfig.NotMemberIcons,
                    getBaseContext(), Branchs.this, null, 1, 0, Credit, unreadNewsCount);
        }
        if (drawerRecyclerView != null) {
            drawerRecyclerView.setHasFixedSize(true);
            LinearLayoutManager drawerLayoutManager = new LinearLayoutManager(Branchs.this);
            drawerRecyclerView.setLayoutManager(drawerLayoutManager);
            drawerRecyclerView.setAdapter(drawerAdapter);
        }
        drawerAdapter.updateActiveOrderCount(ordersActiveCount);
        drawerAdapter.updateCredit(Credit);
        drawerAdapter.updateUnreadMsgCount(unreadNewsCount);

        Collections.sort(branchList, (b1, b2) -> Float.compare(b2.getBranchComments().getTotalRate(), b1.getBranchComments().getTotalRate()));

        branchAdapter = new BranchAdapter(branchList, getBaseContext(), false);
        branchRecyclerView.setHasFixedSize(true);
        branchRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        branchRecyclerView.setAdapter(branchAdapter);
        applyFilter();

        if (fetchFavoriteFoods) {
            getFavList();
        }

        List<SearchItem> suggestionsList = new ArrayList<>();

        // Suggestions cover every branch in the reply, because branchList is not yet narrowed to a
        // category at this point.
        for (int i = 0; i < branchList.size(); i++) {
            SearchItem item = new SearchItem(branchList.get(i).getName());
            suggestionsList.add(item);
        }
        SearchAdapter searchAdapter = new SearchAdapter(this, suggestionsList);
        searchAdapter.setOnItemClickListener((view, position) -> {
            searchView.close(false);
            // The suggestion's text is read from the tapped row's own view and used as a normal
            // search query.
            TextView txt = view.findViewById(R.id.textView_item_text);
            getData(txt.getText().toString());
        });
        searchView.setAdapter(searchAdapter);

        setDistance();
    }

    /**
     * Shows the loading page and posts the city and session values. For error "0", the reply
     * handler stores app-wide values, handles popups and update prompts, and rebuilds the banners
     * and both branch lists before setElements and setBranchCategories. Any other error shows a
     * block, not-exist or plain message. The request may be retried up to 10 times.
     */
    private void sendBranchRequest(final boolean user_login) {
        loadingPage.setVisibility(View.VISIBLE);
        final String tag_string_req = "branch_request";
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.BRANCH_LIST_URL, response -> {
            // The loading page stays visible for another 500 ms after the reply arrives.
            loadingPage.postDelayed(() -> loadingPage.setVisibility(View.GONE), 500);
            try {
                JSONObject jObj = new JSONObject(response);
                JSONArray jsonArray = jObj.getJSONArray("result");

                // "0" in the first result object means success; every other value goes to the
                // error branch further down.
                if (jsonArray.getJSONObject(0).getString("error").equals("0")) {
                    // The server time is reduced to digits by removing spaces, colons and dashes,
                    // so checkPopups can compare it as a number.
                    String dateTime = jsonArray.getJSONObject(0).getString("datetime").replace(" ", "")
                            .replace(":", "").replace("-", "");
                    checkPopups(dateTime);
                    ordersActiveCount = jsonArray.getJSONObject(0).getInt("orders_active_count");
                    Credit = jsonArray.getJSONObject(0).getString("users_credit_show");
                    unreadNewsCount = jsonArray.getJSONObject(0).getInt("count_unread_message");
                    boolean update_available = jsonArray.getJSONObject(0).getBoolean("update_available");
                    boolean update_force = jsonArray.getJSONObject(0).getBoolean("update_force");
                    int app_version = jsonArray.getJSONObject(0).getInt("app_version");
                    JSONArray update_note = jsonArray.getJSONObject(0).getJSONArray("update_note");
                    AppConfig.REFERRAL_CREDIT = jsonArray.getJSONObject(0).getInt("referral_credit");
                    AppConfig.FEEDBACK_CREDIT = jsonArray.getJSONObject(0).getInt("feedback_credit");
                    AppConfig.USER_CREDIT = jsonArray.getJSONObject(0).getInt("users_credit");

                    // Exactly one of the two news icons is visible: the active one while any news
                    // is unread.
                    if(unreadNewsCount>0){
                        toolbar.getMenu().findItem(R.id.action_news_normal).setVisible(false);
                        toolbar.getMenu().findItem(R.id.action_news_active).setVisible(true);
                    }else{
                        toolbar.getMenu().findItem(R.id.action_news_normal).setVisible(true);
                        toolbar.getMenu().findItem(R.id.action_news_active).setVisible(false);
                    }

                    // With an update available, the dialog shows when prompts are on. When prompts
                    // were turned off, it shows only for a higher version: a recorded 40 against a
                    // reply of 41 turns prompts back on. With no update, the server's current
                    // version is recorded and prompts are turned on.
                    if (update_available) {
                        List<UpdateNote> updateNotes = new ArrayList<>();
                        for (int i = 0; i < update_note.length(); i++) {
                            UpdateNote updateNote = new UpdateNote();
                            updateNote.setNote(update_note.getJSONObject(i).getString("note"));
                            updateNotes.add(updateNote);
                        }
                        if (new SessionManager(getBaseContext()).getShowUpdate()) {
                            createUpdateDialog(update_force, updateNotes, app_version);
                        } else {
                            if (new SessionManager(getBaseContext()).getLastUpdateVersionCode() < app_version) {
                                new SessionManager(getBaseContext()).setShowUpdate(true);
                                createUpdateDialog(update_force, updateNotes, app_version);
                            }
                        }
                    } else {
                        new SessionManager(getBaseContext()).setLastUpdateVersionCode(app_version);
                        new SessionManager(getBaseContext()).setShowUpdate(true);
                    }

                    // The bank and support lists are cleared before they are refilled, so repeated
                    // loads replace their entries instead of appending to them.
                    AppConfig.BANK_LIST.clear();

                    JSONArray banks = jsonArray.getJSONObject(0).getJSONArray("active_bank");

                    for (int l = 0; l < banks.length(); l++) {
                        Bank bank = new Bank();
                        bank.setID(banks.getJSONObject(l).getInt("bank_id"));
                        AppConfig.BANK_LIST.add(bank);
                    }

                    new SessionManager(getBaseContext()).setSponsor(jsonArray.getJSONObject(0).getString("sponsor"));
                    new SessionManager(getBaseContext()).setSponsorLink(jsonArray.getJSONObject(0).getString("sponsorLink"));

                    new SessionManager(getBaseContext()).setOrderVerificationGif(jsonArray.getJSONObject(0).getString("gif1"));
                    new SessionManager(getBaseContext()).setOrderCookingGif(jsonArray.getJSONObject(0).getString("gif2"));
                    new SessionManager(getBaseContext()).setOrderSentGif(jsonArray.getJSONObject(0).getString("gif3"));

                    new SessionManager(getBaseContext()).setOrderVerificationGifLink(jsonArray.getJSONObject(0).getString("gif1Link"));
                    new SessionManager(getBaseContext()).setOrderCookingGifLink(jsonArray.getJSONObject(0).getString("gif2Link"));
                    new SessionManager(getBaseContext()).setOrderSentGifLink(jsonArray.getJSONObject(0).getString("gif3Link"));

                    AppConfig.SUPPORT_LIST.clear();

                    JSONArray support = jsonArray.getJSONObject(0).getJSONArray("support");

                    for (int m = 0; m < support.length(); m++) {
                        Support newSupportItem = new Support();
                        newSupportItem.setTitle(support.getJSONObject(m).getString("title_fa"));
                        newSupportItem.setIconUrl(support.getJSONObject(m).getString("img_url"));
                        newSupportItem.setUrl(support.getJSONObject(m).getString("url"));

                        AppConfig.SUPPORT_LIST.add(newSupportItem);
                    }

                    JSONArray banner = jsonArray.getJSONObject(0).getJSONArray("baners");

                    // Cleared before refilling; setBanners then replaces the slides in the same
                    // order.
                    banners.clear();

                    for (int i = 0; i < banner.length(); i++) {
                        Banner b = new Banner();

                        b.setKey(banner.getJSONObject(i).getInt("ky"));
                        b.setTitle(banner.getJSONObject(i).getString("title_fa"));
                        b.setBannerImageUrl(banner.getJSONObject(i).getString("pic"));
                        b.setWebUrl(banner.getJSONObject(i).getString("url"));
                        b.setBranchID(banner.getJSONObject(i).getInt("branchs_ID"));
                        ArrayList<Integer> branchIDs = new ArrayList<>();
                        JSONArray branchArray = banner.getJSONObject(i).getJSONArray("branchs_list");
                        for (int j = 0; j < branchArray.length(); j++) {
                            branchIDs.add(branchArray.getJSONObject(j).getInt("ID"));
                        }
                        b.setCampBranchsID(branchIDs);
                        banners.add(b);
                    }

                    setBanners();
                    // All three branch lists are cleared first, so a reload after a city change
                    // replaces the old branches.
                    JSONArray jArray = jsonArray.getJSONObject(0).getJSONArray("branchs");
                    AppConfig.BRANCH_LIST.clear();
                    branchList.clear();
                    backupList.clear();

                    for (int i = 0; i < jArray.length(); i++) {
                        Branch b = new Branch();
                        // The ID arrives as a string and is parsed. A non-numeric value throws
                        // into the catch, which shows the connection-problem layout.
                        b.setID(Integer.parseInt(jArray.getJSONObject(i).getString("ID")));
                        b.setCityID(jArray.getJSONObject(i).getInt("city_id"));
                        b.setName(jArray.getJSONObject(i).getString("title_fa"));
                        b.setCategoryText(jArray.getJSONObject(i).getString("category_show"));
                        // Boolean.parseBoolean gives true only for "true", ignoring case; any
                        // other value marks the branch offline.
                        b.setOnline(Boolean.parseBoolean(jArray.getJSONObject(i).getString("active")));
                        b.setLatitude(jArray.getJSONObject(i).getString("latitude"));
                        b.setLongitude(jArray.getJSONObject(i).getString("longitude"));
                        b.setMealTitle(jArray.getJSONObject(i).getString("time_X_title_fa"));
                        b.setMealIcon(jArray.getJSONObject(i).getString("time_X_icon"));
                        b.setCurrentMeal(jArray.getJSONObject(i).getString("time_X"));
                        b.setDeliveryHeader(jArray.getJSONObject(i).getString("delivery_header"));
                        b.setDeliveryDescription(jArray.getJSONObject(i).getString("delivery_description"));
                        b.setImgURL(jArray.getJSONObject(i).getString("imgurl"));
                        b.setTax(jArray.getJSONObject(i).getInt("tax"));
                        b.setMinPurchase(jArray.getJSONObject(i).getInt("price_min"));
                        b.setAddress(jArray.getJSONObject(i).getString("address"));
                        b.setInfoComment(jArray.getJSONObject(i).getString("details"));
                        b.setInfoServiceTime(jArray.getJSONObject(i).getString("service_time_text"));
                        b.setDeliveryTime(jArray.getJSONObject(i).getString("delivery_time_text"));
                        // Placeholder label until a location arrives and setDistance or
                        // sortBranchByDistance overwrites it.
                        b.setDistanceText("0");

                        JSONArray categories = jArray.getJSONObject(i).getJSONArray("categories");
                        List<BranchCategory> branchCategories = new ArrayList<>();

                        for (int j = 0; j < categories.length(); j++) {
                            BranchCategory c = new BranchCategory();
                            c.setID(categories.getJSONObject(j).getInt("ID"));
                            c.setCategory(categories.getJSONObject(j).getString("title_fa"));
                            // The category logo path from the reply is appended to RALRAREX_URL.
                            c.setImageUrl(AppConfig.RALRAREX_URL + categories.getJSONObject(j).getString("logo_real"));
                            c.setSelected(false);
                            branchCategories.add(c);
                        }

                        b.setBranchCategories(branchCategories);

                        BranchComments bc = new BranchComments();
                        bc.setCount(jArray.getJSONObject(i).getInt("rate_count"));
                        bc.setTotalRate((float) jArray.getJSONObject(i).getDouble("rateB"));
                        bc.setQualityRate((float) jArray.getJSONObject(i).getDouble("quality"));
                        bc.setDeliveryRate((float) jArray.getJSONObject(i).getDouble("delivery"));
                        bc.setPackingRate((float) jArray.getJSONObject(i).getDouble("package"));
                        b.setBranchComments(bc);

                        // Discounts are read only for a logged-in user's reply. Guests get no
                        // discount list and no computed max discount.
                        if (user_login) {
                            JSONArray discounts = jArray.getJSONObject(i).getJSONArray("discounts");

                            List<Discount> discountList = new ArrayList<>();

                            for (int j = 0; j < discounts.length(); j++) {
                                Discount d = new Discount();
                                d.setBranchDiscountPercent(discounts.getJSONObject(j).getInt("percent_branchs"));
                                d.setAppDiscountPercent(discounts.getJSONObject(j).getInt("percent_app"));
                                d.setAllowFrom(discounts.getJSONObject(j).getInt("allow_from_price"));
                                d.setMaxDiscount(discounts.getJSONObject(j).getInt("max_price"));
                                // type 1: app discount, type 0: branch discount
                                if (d.getAppDiscountPercent() > 0) {
                                    // The app percent wins when both percents are positive; with
                                    // neither positive, no type is set here.
                                    d.setType(1);
                                } else if (d.getBranchDiscountPercent() > 0) {
                                    d.setType(0);
                                }
                                discountList.add(d);
                            }
                            b.setDiscountList(discountList);
                        }
                        // add current item into list
                        branchList.add(b);
                        // find maximum Discount
                        if (user_login) {
                            // Must run straight after the add, because it reads the last element
                            // of branchList.
                            setLastBranchMaxDiscount();
                        }
                        AppConfig.BRANCH_LIST.add(b);
                    }
                    // backupList receives the same Branch objects, so distance and bookmark
                    // changes made through branchList are visible through backupList too.
                    backupList.addAll(branchList);
                    // setElements builds the adapter over the full list; setBranchCategories then
                    // narrows branchList to the first category.
                    setElements(true);
                    setBranchCategories();
                } else {
                    // The not-exist alert shows when the server's "user_exist" flag is false.
                    // Block takes precedence. Any other failure shows the server's error_body.
                    boolean block = jsonArray.getJSONObject(0).getBoolean("block");
                    boolean user_exist = jsonArray.getJSONObject(0).getBoolean("user_exist");
                    if (block)
                        showBlockAlert();
                    else if (!user_exist)
                        showUserNotExistAlert();
                    else
                        Functions.showToast(getBaseContext(), jsonArray.getJSONObject(0).getString("error_body"));
                }
            } catch (Exception e) {
                // A reply that cannot be read is shown like a connection problem, with its retry
                // button.
                connectionProblemLayout.setVisibility(View.VISIBLE);
                return;
            }
            // Reached after success and after a server-reported error. The drawer is unlocked and
            // the connection-problem layout is hidden in both cases.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            connectionProblemLayout.setVisibility(View.GONE);
        }, error -> {
            // The drawer is locked only when a previous load had built it. The retry layout is
            // shown either way.
            loadingPage.setVisibility(View.GONE);
            if (drawerAdapter != null)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            connectionProblemLayout.setVisibility(View.VISIBLE);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Device identifiers are sent only for a logged-in user. When the stored IMEI is
                // empty, the device ID is tried first (getImei from API 26 on), then the hardware
                // serial; without the phone-state permission (never held from API 29 on) these
                // throw, and the stable device ID that Splash stores is used instead. The result is
                // stored so later requests skip the lookup. getIMEI must not return null here,
                // because its length is read directly.
                if (user_login) {
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    String imei = new SessionManager(getBaseContext()).getIMEI();
                    if (imei.length() <= 0) {
                        try {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                imei = tm.getDeviceId();
                                if (imei == null
                                        || imei.length() == 0) {
                                    imei = Build.SERIAL;
                                }
                            } else {
                                imei = tm.getImei();
                                if (imei == null
                                        || imei.length() == 0) {
                                    imei = Build.getSerial();
                                }
                            }
                        } catch (SecurityException e) {
                            imei = Functions.getUniqueID(getBaseContext());
                        }
                        new SessionManager(getBaseContext()).setIMEI(imei);
                    }
                    params.put("users_ID", String.valueOf(new SessionManager(getBaseContext()).getUserId()));
                    params.put("imei_code", new SessionManager(getBaseContext()).getIMEI());
                }
                // These values are sent for guests and logged-in users alike; selectedCity picks
                // which city's branches come back.
                params.put("user_app_version", String.valueOf(Functions.getAppVersionCode(getBaseContext())));
                params.put("a_token", new SessionManager(getBaseContext()).getToken());
                params.put("test_mode", "0");
                params.put("city_id", String.valueOf(selectedCity));
                return params;
            }
        };
        strReq.setShouldCache(false);
        // Up to 10 retries, each using the configured timeout and the default backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Computes the max discount of the branch most recently appended to branchList, so it has to
     * run right after each add and before the next one. A discount counts by its app percent when
     * its type is 1 and by its branch percent when its type is 0. Example: discounts {app 10},
     * {branch 15} and {app 5, branch 20} count as 10, 15 and 5, so 15 is stored. The strict
     * comparison keeps the first of equal maxima. When no percent is above zero, maxDiscountIndex
     * stays -1 and the branch's max discount is not set.
     */
    private void setLastBranchMaxDiscount() {
        int last = branchList.size()-1;
        int currentMaxDiscount = 0;
        int maxDiscountIndex = -1;

        for(int j = 0; j<branchList.get(last).getDiscountList().size(); j++){
            if(branchList.get(last).getDiscountList().get(j).getType()==1){
                if(branchList.get(last).getDiscountList().get(j).getAppDiscountPercent()>currentMaxDiscount){
                    maxDiscountIndex = j;
                    currentMaxDiscount = branchList.get(last).getDiscountList().get(j).getAppDiscountPercent();
                }
            } else if(branchList.get(last).getDiscountList().get(j).getType()==0){
                if(branchList.get(last).getDiscountList().get(j).getBranchDiscountPercent()>currentMaxDiscount){
                    maxDiscountIndex = j;
                    currentMaxDiscount = branchList.get(last).getDiscountList().get(j).getBranchDiscountPercent();
                }
            }
        }

        if (maxDiscountIndex > -1) {
            int maxDiscount = 0;
            if(branchList.get(last).getDiscountList().get(maxDiscountIndex).getType()==0)
                maxDiscount = branchList.get(last).getDiscountList().get(maxDiscountIndex).getBranchDiscountPercent();
            else if(branchList.get(last).getDiscountList().get(maxDiscountIndex).getType()==1)
                maxDiscount = branchList.get(last).getDiscountList().get(maxDiscountIndex).getAppDiscountPercent();
            branchList.get(last).setCurrentMaxDiscount(maxDiscount);
        }

    }

    /**
     * Creates one remote slide per Banner in the same order, so a slide's position is its index in
     * banners, which the click listener relies on.
     */
    private void setBanners() {
        List<ss.com.bannerslider.banners.Banner> slides = new ArrayList<>();
        for (int i = 0; i < banners.size(); i++) {
            slides.add(new RemoteBanner(banners.get(i).getBannerImageUrl()));
        }
        bannerSlider.removeAllBanners();
        bannerSlider.setBanners(slides);
    }

    /**
     * Without the location permission it asks with code 501, and a grant calls this again. With
     * it, CLManager delivers a location and null is ignored. Branches with numeric coordinates get
     * an integer distance, whole meters below 1000 ("850 m"), otherwise kilometers to two
     * decimals: 1500 becomes 1.5 and then "1.50 km". The list is not re-sorted; only the adapter
     * refreshes.
     */
    private void setDistance() {
        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            CLManager.LocationResult locationResult = new CLManager.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    if (location != null) {
                        distanceFetched = true;
                        double myLat = location.getLatitude();
                        double myLng = location.getLongitude();
                        if (branchList == null || backupList == null)
                            return;
                        for (int i = 0; i < branchList.size(); i++) {
                            // Coordinates of "." mean none are known, so that branch keeps its
                            // earlier distance and label.
                            if (branchList.get(i).getLatitude().equals(".") || branchList.get(i).getLongitude().equals(".")) {
                                System.out.println(i);
                                continue;
                            }
                            double branchLat = Double.parseDouble(branchList.get(i).getLatitude());
                            double branchLng = Double.parseDouble(branchList.get(i).getLongitude());
                            int distance = (int) Functions.getDistance(myLat, myLng, branchLat, branchLng);
                            branchList.get(i).setDistance(distance);
                            String distanceText = String.valueOf(distance) + " m";
                            if (distance >= 1000) {
                                double d = distance * 0.001;
                                DecimalFormat decim = new DecimalFormat("0.00");
                                distanceText = decim.format(d) + " km";
                            }
                            branchList.get(i).setDistanceText(distanceText);
                        }
                        branchAdapter.notifyDataSetChanged();
                    }
                }
            };

            CLManager myLocation = new CLManager();
            myLocation.getLocation(this, locationResult);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 501);
        }
    }

    /**
     * Computes distances like setDistance, but asks for permission with code 502 and sorts by
     * nearest afterwards. The kilometer label goes through Double.parseDouble, which drops
     * trailing zeros: 1500 gives "1.50", then 1.5, then "1.5 km". A null location shows a toast
     * instead. distanceFetched is left unchanged.
     */
    private void sortBranchByDistance() {
        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            CLManager.LocationResult locationResult = new CLManager.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    if (location != null) {
                        double myLat = location.getLatitude();
                        double myLng = location.getLongitude();
                        for (int i = 0; i < branchList.size(); i++) {
                            // branches without coordinates are stored as "."
                            if (branchList.get(i).getLatitude().equals(".") || branchList.get(i).getLongitude().equals(".")) {
                                continue;
                            }
                            double branchLat = Double.parseDouble(branchList.get(i).getLatitude());
                            double branchLng = Double.parseDouble(branchList.get(i).getLongitude());
                            int distance = (int) Functions.getDistance(myLat, myLng, branchLat, branchLng);
                            branchList.get(i).setDistance(distance);
                            String distanceString = String.valueOf(distance) + " m";
                            if (distance >= 1000) {
                                double d = distance * 0.001;
                                DecimalFormat decim = new DecimalFormat("0.00");
                                distanceString = Double.parseDouble(decim.format(d)) + " km";
                            }
                            branchList.get(i).setDistanceText(distanceString);
                        }
                        filterNearest();
                    } else {
                        Toast.makeText(getBaseContext(), "جی پی اس خاموش است.", Toast.LENGTH_LONG).show();
                    }
                }
            };

            CLManager myLocation = new CLManager();
            myLocation.getLocation(this, locationResult);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 502);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 501) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setDistance();
            }
        } else if (requestCode == 502) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sortBranchByDistance();
            } else {
                createDialog(requestCode);
            }
        }
    }

    /**
     * Non-cancelable permission explanation. For code 502, confirm calls sortBranchByDistance,
     * which asks for the permission again when it is still missing. Cancel just closes the dialog.
     */
    private void createDialog(final int requestCode) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.error_permission_popup);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtValue = dialog.findViewById(R.id.txtValue);
        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);

        Typeface iranSans = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface iranSansBold = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Bold.ttf");

        txtTitle.setTypeface(iranSansBold);
        txtValue.setTypeface(iranSans);
        btnConfirm.setTypeface(iranSans);
        btnCancel.setTypeface(iranSans);

        btnConfirm.setOnClickListener(view -> {
            if (requestCode == 502) {
                sortBranchByDistance();
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Can be closed only with OK, which clears the session and restarts the app. The cancel button
     * is INVISIBLE, so it keeps its space in the layout.
     */
    private void showBlockAlert() {
        final Dialog dialog = new Dialog(Branchs.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_popup);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow()
                .setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtHeader = dialog.findViewById(R.id.txtHeader);
        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);

        btnCancel.setVisibility(View.INVISIBLE);

        Typeface iran = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface iranMedium = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        txtTitle.setTypeface(iran);
        btnConfirm.setTypeface(iranMedium);
        txtHeader.setTypeface(iranMedium);

        btnConfirm.setText(getString(R.string.Ok));
        txtHeader.setText(R.string.Error);
        txtTitle.setText(getString(R.string.UserBlock));

        btnConfirm.setOnClickListener(view -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            Functions.clearSession(getBaseContext());
            Functions.restartApp(getBaseContext());
        });

        dialog.show();
    }

    /**
     * Same flow as showBlockAlert with the not-exist message: OK clears the session and restarts
     * the app.
     */
    private void showUserNotExistAlert() {
        final Dialog dialog = new Dialog(Branchs.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_popup);
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow()
                .setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtHeader = dialog.findViewById(R.id.txtHeader);
        Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);

        btnCancel.setVisibility(View.INVISIBLE);

        Typeface iran = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface iranMedium = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");

        txtTitle.setTypeface(iran);
        btnConfirm.setTypeface(iranMedium);
        txtHeader.setTypeface(iranMedium);

        btnConfirm.setText(getString(R.string.Ok));
        txtHeader.setText(getString(R.string.Error));
        txtTitle.setText(getString(R.string.UserNotExist));

        btnConfirm.setOnClickListener(view -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            Functions.clearSession(getBaseContext());
            Functions.restartApp(getBaseContext());
        });

        dialog.show();
    }

    /**
     * Collects distinct categories across backupList in first-seen order: branches with [2, 5] and
     * [5, 7] give 2, 5, 7. The first category is preselected and applied, so after each load only
     * branches in it show. The row is horizontal with reverseLayout true, so the first chip sits
     * at the starting edge of the reversed layout.
     */
    private void setBranchCategories() {
        RecyclerView categoryRecyclerView = findViewById(R.id.categoryRecyclerView);
        categoryRecyclerView.setHasFixedSize(true);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(Branchs.this, LinearLayoutManager.HORIZONTAL, true));
        List<BranchCategory> categoryList = new ArrayList<>();
        for (Branch branch : backupList) {
            for (BranchCategory category : branch.getBranchCategories()) {
                if (!isExistInList(categoryList, category.getID()))
                    categoryList.add(category);
            }
        }
        // A city whose branches list no category gets no chips, and every branch is shown.
        if (!categoryList.isEmpty()) categoryList.get(0).setSelected(true);
        BranchCategoryAdapter adapter = new BranchCategoryAdapter(categoryList, Branchs.this,
                (list, selectedCategoryId) -> applyCategoryToBranchList(selectedCategoryId));
        categoryRecyclerView.setAdapter(adapter);
        applyCategoryToBranchList(categoryList.isEmpty() ? -1 : categoryList.get(0).getID());
    }

    /**
     * -1 restores the whole of backupList. Any other id keeps the branches that list it, in
     * backupList order, and the break adds each branch only once. applyFilter then re-sorts the
     * result by the remembered filter.
     */
    private void applyCategoryToBranchList(int selectedCategoryId) {
        if (selectedCategoryId == -1) {
            branchList.clear();
            branchList.addAll(backupList);
        } else {
            branchList.clear();
            for (Branch branch : backupList) {
                for (BranchCategory branchCategory : branch.getBranchCategories()) {
                    if (selectedCategoryId == branchCategory.getID()) {
                        branchList.add(branch);
                        break;
                    }
                }
            }
        }
        applyFilter();

        branchAdapter.notifyDataSetChanged();

    }

    /**
     * Linear search by category id over the list collected so far.
     */
    private boolean isExistInList(List<BranchCategory> categoryList, int id) {
        for (BranchCategory branch : categoryList) {
            if (branch.getID() == id)
                return true;
        }
        return false;
    }
}
