/*
 * Shows the menu of the branch held in AppConfig.SELECTED_BRANCH as a screen with three panes
 * (food menu, comments, branch info) and keeps the user's in-memory order in the shared
 * AppConfig.ORDERED_FOOD_LIST. onCreate wires the views, then posts a Volley request. Its response
 * fills the category and food lists, the comments and the gallery, then calls setElements to build
 * the drawer, the search suggestions, the banner, the stored bag and the tabbed pager. The counter
 * button shows the total item count of the order and leads to the shopping bag. onDestroy writes
 * the order back to the database through setShoppingBag. Several static fields let other screens
 * reach this instance, its counter and its drawer.
 */
package me.ralrarex.onlinedelivery;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lapism.searchview.SearchAdapter;
import com.lapism.searchview.SearchHistoryTable;
import com.lapism.searchview.SearchItem;
import com.lapism.searchview.SearchView;
import com.mzelzoghbi.zgallery.ZGallery;
import com.mzelzoghbi.zgallery.entities.ImageModel;
import com.mzelzoghbi.zgallery.entities.ZColor;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.nornemex.statusbarutil.StatusBarUtil;
import com.nornemex.toolbar.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ralrarex.adapters.CommentsAdapter;
import me.ralrarex.adapters.DrawerAdapter;
import me.ralrarex.adapters.FoodMenuPagerAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.DatabaseHelper;
import me.ralrarex.application.SessionManager;
import me.ralrarex.cache.ImageCacheManager;
import me.ralrarex.classes.Bag;
import me.ralrarex.classes.BranchComments;
import me.ralrarex.classes.Comment;
import me.ralrarex.classes.Food;
import me.ralrarex.classes.FoodCategory;
import me.ralrarex.classes.FoodToOrder;
import me.ralrarex.classes.Functions;
import me.ralrarex.classes.SavedInstanceFragment;
import me.ralrarex.fragments.FoodMenuFragment;
import me.ralrarex.ui.AppBarStateChangeListener;
import me.ralrarex.ui.CircleImageView;
import me.ralrarex.ui.CounterFab;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the toolbar's menu listener, so onMenuItemClick receives the search, favourites and
 * home items from the toolbar that initToolbar registers.
 */
public class FoodsMenu extends AppCompatActivity implements Toolbar.OnMenuItemClickListener
{
    /**
     * Sent to TrackOrder under the "order_code" key by onRestart. It is only read here, so whoever
     * sets trackingOrderIsClosed to false must set this value first.
     */
    public static String order_code = "";
    /**
     * When this is false at restart, onRestart opens TrackOrder and sets it back to true first, so
     * the screen opens once per request and not on every later restart.
     */
    public static boolean trackingOrderIsClosed = true;
    /**
     * Static so that updateTxtCounter can refresh the badge from other classes. It is null until
     * initUI has run.
     */
    public static CounterFab counterFab;
    public static DrawerLayout drawerLayout;
    /**
     * Replaced with a new list in onCreate and cleared and refilled by each menu response.
     * LoadBag, removeEmptyCategories, the pager adapter and the search suggestions all read the
     * same list.
     */
    public static List<Food> foodList;
    /**
     * Created only in setDrawerLayout, after a menu response has been parsed. onRestart, onResume
     * and the response handlers test it for null before touching the drawer.
     */
    public static DrawerAdapter drawerAdapter;
    /**
     * Set in initUI and cleared in onDestroy, so getInstance returns null outside that span.
     */
    private static FoodsMenu foodsMenuInstance;
    /**
     * Filled from the branch gallery in the menu response. The info tab shows the gallery button
     * only when this list holds at least one image.
     */
    private final ArrayList<ImageModel> branchImages = new ArrayList<>();
    private TextView txtDelivery,txtDeliveryIcon,txtMenu,txtMenuIcon,txtComment,txtCommentIcon,txtCaption,txtWait,txtMeal,txtMealIcon,txtStatus,txtStatusIcon,txtRate,txtRateIcon,txtServiceTimeIcon,txtDeliveryTime,txtBranchName,txtBranchDiscount,txtInfo,txtInfoIcon,txtAddress,txtAddressIcon,txtAddressText;
    private RelativeLayout FoodsMenuLayout,CommentsLayout,infoLayout,menuLayout,commentLayout;
    private RelativeLayout loadingPage;
    private RelativeLayout connectionProblemLayout;
    private Button btnRetry;
    /**
     * Holds the categories in the order the tabs use: server categories reversed, then those
     * without foods removed, then the "all" entry with ID -1 appended last.
     */
    private List<FoodCategory> foodCategoryList;
    private ViewPager pager;
    private TextView txtMinPay,txtMinPayIcon,txtMinPayText,txtDistance,txtDistanceIcon,txtDistanceText,txtBranchServiceTime,txtBranchServiceTimeIcon,txtBranchServiceTimeText,txtBranchComment,txtBranchCommentIcon,txtBranchCommentText;
    private NestedScrollView infoBranchLayout;
    private SmartTabLayout tabLayout;
    private RecyclerView drawerRecyclerView;
    private FloatingActionButton fabGallery;
    private LinearLayout layoutReveal;
    /**
     * Set to true near the end of onCreate. onMenuItemClick uses it to choose between opening the
     * drawer and finishing the screen.
     */
    private boolean isFoodMenu = false;
    /**
     * The tab index that was last resumed through a tab click. setElements starts it at the last
     * index, which is the "all" page.
     */
    private int lastPosition;
    private SearchView searchView;
    private SearchHistoryTable searchHistoryTable;
    private FoodMenuPagerAdapter foodMenuPagerAdapter;
    private Toolbar toolbar;
    private RelativeLayout offlineLayout;
    private TextView offlineText;
    /**
     * True while the info or comments pane is showing. The drawer and search close listeners check
     * it so that the counter button reappears only over the menu pane.
     */
    private boolean commentIsOpened = false;
    private LinearLayout rateLayout;
    /**
     * Kept as a field so that onDestroy can cancel the infinite status pulse started in
     * setBannerAndInfo.
     */
    private ValueAnimator colorAnimation;

    /**
     * Other classes reach the live screen through this. NotMemberDialog uses it to finish the
     * screen.
     */
    public static FoodsMenu getInstance()
    {
        return foodsMenuInstance;
    }

    /**
     * Refreshes the badge with the sum of item counts and does nothing while counterFab is null.
     * An empty order shows 0 without calling the sum.
     */
    public static void updateTxtCounter()
    {
        if (counterFab != null)
        {
            if (AppConfig.ORDERED_FOOD_LIST.size() > 0)
                counterFab.setCount(getTotalOrderedFood());
            else
                counterFab.setCount(0);
        }
    }

    /**
     * Sums the per-item counts, not the number of entries. For example, two entries with counts 2
     * and 3 give 5.
     */
    private static int getTotalOrderedFood() {
        int count = 0;
        for (int j = 0; j < AppConfig.ORDERED_FOOD_LIST.size(); j++)
            count += AppConfig.ORDERED_FOOD_LIST.get(j).getCount();
        return count;
    }

    /**
     * Runs when the screen comes back from the stopped state. Opening tracking here lets another
     * screen request it simply by flipping trackingOrderIsClosed.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (!trackingOrderIsClosed)
        {
            // Reset before startActivity so that a later restart does not open tracking again.
            trackingOrderIsClosed = true;
            Intent i = new Intent(FoodsMenu.this, TrackOrder.class);
            Bundle bundle = new Bundle();
            bundle.putString("order_code",order_code);
            i.putExtras(bundle);
            // This static field on TrackOrder is set before the intent is started so that the new
            // screen can read it when it starts.
            TrackOrder.Source = 1;
            startActivity(i);
        }
        // drawerAdapter is non-null only once the menu has loaded. In that case the active-order
        // count in the drawer is refreshed from the server.
        if (drawerAdapter != null) getActiveOrder();
    }

    /**
     * Registers this screen as the running one with AppController, and brings the pager, the
     * drawer name and the unread count up to date after another screen may have changed them.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        AppController.activityResumed();
        AppController.setRunningActivity(FoodsMenu.this);
        // Reattaching the adapter and notifying it rebuilds the pages, so counts changed on other
        // screens show up. The pager then returns to the "all" page, as setElements does.
        if (foodMenuPagerAdapter != null)
        {
            pager.setAdapter(foodMenuPagerAdapter);
            pager.setCurrentItem(foodCategoryList.size());
            foodMenuPagerAdapter.notifyDataSetChanged();
        }
        // The first visible fragment from getVisibleFragment is resumed by hand, so the page that
        // is showing refreshes along with the screen.
        FoodMenuFragment fragment = (FoodMenuFragment) getVisibleFragment();
        if (fragment != null)fragment.onResume();


        // The flag is consumed once: the drawer takes the new username from the session, and the
        // flag is reset so later resumes skip the update.
        if (drawerAdapter != null && AppConfig.NAME_EDITED_FOODS_MENU)
        {
            drawerAdapter.updateName(new SessionManager(getBaseContext()).getUsername());
            AppConfig.NAME_EDITED_FOODS_MENU = false;
        }

        if (drawerAdapter != null)
        {
            // The unread count comes from the static field kept by the Branchs screen.
            drawerAdapter.updateUnreadMsgCount(Branchs.unreadNewsCount);
        }

        // revealActivity makes this layer visible before it opens the shopping bag. Hiding it here
        // removes the covering layer when the user comes back.
        layoutReveal = findViewById(R.id.layoutReveal);
        layoutReveal.setVisibility(View.GONE);
    }

    /**
     * Persists the in-memory order for this branch. The old stored bag is deleted first, so an
     * empty order leaves the branch with no stored bag. Before the menu has loaded, LoadBag has not
     * yet restored the stored bag into the order, so an empty order then keeps the stored bag. The
     * global list is cleared afterwards, even when nothing was saved.
     */
    private void setShoppingBag()
    {
        if (foodMenuPagerAdapter == null && AppConfig.ORDERED_FOOD_LIST.isEmpty()) return;
        // Deleting first means a shrunk order does not leave old rows behind. Only the ID and
        // count of each item are stored; LoadBag restores name, price and discount from the menu.
        new DatabaseHelper(getBaseContext()).deleteBranchBag(AppConfig.SELECTED_BRANCH.getID());
        if (AppConfig.ORDERED_FOOD_LIST.size() > 0)
        {
            List<Bag> bags = new ArrayList<>();
            for (int i = 0;i < AppConfig.ORDERED_FOOD_LIST.size();i++)
            {
                Bag bag = new Bag();
                bag.setID(AppConfig.ORDERED_FOOD_LIST.get(i).getID());
                bag.setCount(AppConfig.ORDERED_FOOD_LIST.get(i).getCount());
                bags.add(bag);
            }
            new DatabaseHelper(getBaseContext()).setBags(AppConfig.SELECTED_BRANCH.getID(),bags);
        }
        // The global list is shared across branches, so it is emptied here; otherwise the next
        // branch opened would start with this branch's items.
        AppConfig.ORDERED_FOOD_LIST.clear();
    }

    /**
     * setShoppingBag runs before anything else is torn down so the order is saved while
     * ORDERED_FOOD_LIST still holds it.
     */
    @Override
    protected void onDestroy()
    {
        setShoppingBag();
        // The animator repeats without end and updates txtStatusIcon, so it has to be stopped
        // here.
        if (colorAnimation != null) colorAnimation.cancel();
        FoodsMenu.foodsMenuInstance = null;
        // The gift code is reset when this screen is destroyed, so it does not carry over to the
        // next time a menu is opened.
        AppConfig.GIFT_CODE = null;
        super.onDestroy();
    }

    /**
     * Clears the running activity that onResume registered, so AppController holds it only while
     * the screen is in the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    /**
     * Binds every view field. It must run before setFonts, setBannerAndInfo and the tab listeners,
     * which use these fields without null checks.
     */
    private void initUI()
    {
        foodsMenuInstance = this;
        // Starts from an empty order. LoadBag later refills it from the stored bag once the food
        // list is known.
        AppConfig.ORDERED_FOOD_LIST.clear();
        Functions.setLocal();
        LayoutInflater in = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // branch_info is inflated without a parent, so its views are looked up through this view
        // and not through the activity. The view is added to infoBranchLayout at the end.
        @SuppressLint("InflateParams") View view = in.inflate(R.layout.branch_info, null);
        loadingPage = findViewById(R.id.loadingPage);
        offlineLayout = findViewById(R.id.offlineLayout);
        offlineText = findViewById(R.id.offlineText);
        tabLayout = findViewById(R.id.tab_layout);
        counterFab = findViewById(R.id.counterFab);
        fabGallery = findViewById(R.id.fabGalley);
        // Both buttons get the same solid tint, set in code.
        counterFab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5d6269")));
        fabGallery.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5d6269")));
        FoodsMenuLayout = findViewById(R.id.FoodsMenuLayout);
        CommentsLayout = findViewById(R.id.CommentsLayout);
        txtMeal = findViewById(R.id.txtMeal);
        rateLayout = findViewById(R.id.rateLayout);
        txtMealIcon = findViewById(R.id.txtMealIcon);
        txtDelivery = findViewById(R.id.txtDelivery);
        txtDeliveryIcon = findViewById(R.id.txtDeliveryIcon);
        txtStatus = findViewById(R.id.txtStatus);
        txtStatusIcon = findViewById(R.id.txtStatusIcon);
        txtDeliveryTime = findViewById(R.id.txtDeliveryTime);
        txtServiceTimeIcon = findViewById(R.id.txtServiceTimeIcon);
        txtRate = findViewById(R.id.txtRate);
        txtRateIcon = findViewById(R.id.txtRateIcon);
        txtBranchName = findViewById(R.id.txtBranchName);
        searchView = findViewById(R.id.searchView);
        txtComment = findViewById(R.id.txtComment);
        txtCommentIcon = findViewById(R.id.txtCommentIcon);
        txtMenu = findViewById(R.id.txtMenu);
        txtMenuIcon = findViewById(R.id.txtMenuIcon);
        txtInfo = findViewById(R.id.txtInfo);
        txtInfoIcon = findViewById(R.id.txtInfoIcon);
        infoLayout = findViewById(R.id.infoLayout);
        menuLayout = findViewById(R.id.menuLayout);
        commentLayout = findViewById(R.id.commentLayout);
        txtBranchDiscount = findViewById(R.id.txtBranchDiscount);
        drawerRecyclerView = findViewById(R.id.drawerRecyclerView);
        infoBranchLayout = findViewById(R.id.infoBranchLayout);
        txtBranchServiceTimeIcon = view.findViewById(R.id.txtBranchServiceTimeIcon);
        txtBranchServiceTimeText = view.findViewById(R.id.txtBranchServiceTimeText);
        txtBranchServiceTime = view.findViewById(R.id.txtBranchServiceTime);
        txtDistanceIcon = view.findViewById(R.id.txtDistanceIcon);
        txtDistanceText = view.findViewById(R.id.txtDistanceText);
        txtDistance = view.findViewById(R.id.txtDistance);
        txtMinPayIcon = view.findViewById(R.id.txtMinPayIcon);
        txtMinPayText = view.findViewById(R.id.txtMinPayText);
        txtMinPay = view.findViewById(R.id.txtMinPay);
        txtBranchCommentIcon = view.findViewById(R.id.txtBranchCommentIcon);
        txtBranchCommentText = view.findViewById(R.id.txtBranchCommentText);
        txtBranchComment = view.findViewById(R.id.txtBranchComment);
        txtAddressIcon = view.findViewById(R.id.txtAddressIcon);
        txtAddressText = view.findViewById(R.id.txtAddressText);
        txtAddress = view.findViewById(R.id.txtAddress);
        txtWait = findViewById(R.id.txtWait);
        connectionProblemLayout = findViewById(R.id.connectionProblemLayout);
        txtCaption = findViewById(R.id.txtCaption);
        btnRetry= findViewById(R.id.btnRetry);
        layoutReveal = findViewById(R.id.layoutReveal);
        // Brought to the front so the shadow view draws above the views laid out after it.
        View viewShadow = findViewById(R.id.view_shadow);
        viewShadow.bringToFront();
        // Adding the inflated info view last makes it a child of the scrollable info pane, which
        // the info tab makes visible.
        infoBranchLayout.addView(view);
    }

    /**
     * Picks a background by half-open ranges. For example, 3.5 falls into the 3–4 range. Exactly 0
     * counts as not rated, and the last range, 4–5, includes 5. A rate above 5 leaves the
     * background unchanged.
     */
    private void setRateLayoutColor(float rate)
    {
        if (rate == 0.0f)
        {
            rateLayout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.rate_background_stroked_not_rated));
        }
        else if (rate < 1.0f)
        {
            rateLayout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.rate_background_stroked_0_1));
        }
        else if (rate < 2.0f)
        {
            rateLayout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.rate_background_stroked_1_2));
        }
        else if (rate < 3.0f)
        {
            rateLayout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.rate_background_stroked_2_3));
        }
        else if (rate < 4.0f)
        {
            rateLayout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.rate_background_stroked_3_4));
        }
        else if (rate <= 5.0f)
        {
            rateLayout.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.rate_background_stroked_4_5));
        }
    }

    /**
     * Fills the header and the info pane from the selected branch. When no branch is selected,
     * nothing is changed.
     */
    private void setBannerAndInfo()
    {
        if (AppConfig.SELECTED_BRANCH != null)
        {
            txtBranchName.setText(AppConfig.SELECTED_BRANCH.getName());
            if (AppConfig.SELECTED_BRANCH.getCurrentMaxDiscount() > 0)
            {
                txtBranchDiscount.setVisibility(View.VISIBLE);
                // The discount is shown with a leading percent sign. For example, a maximum
                // discount of 15 shows as "%15"; a discount of 0 or less hides the label.
                txtBranchDiscount.setText("%"+AppConfig.SELECTED_BRANCH.getCurrentMaxDiscount());
            }
            else
                txtBranchDiscount.setVisibility(View.GONE);
            txtDeliveryTime.setText(AppConfig.SELECTED_BRANCH.getDeliveryTime());
            txtMeal.setText(AppConfig.SELECTED_BRANCH.getMealTitle());
            txtMealIcon.setText(AppConfig.SELECTED_BRANCH.getMealIcon());
            if (AppConfig.SELECTED_BRANCH.getBranchComments() != null)
            {
                // A total rate of exactly 0 shows the placeholder "-.-". setRateLayoutColor then
                // picks the not-rated background for the same value.
                if (AppConfig.SELECTED_BRANCH.getBranchComments().getTotalRate() == 0.0f)
                {
                    txtRate.setText("-.-");
                } else
                {
                    txtRate.setText(String.valueOf(AppConfig.SELECTED_BRANCH.getBranchComments().getTotalRate()));
                }
                setRateLayoutColor(AppConfig.SELECTED_BRANCH.getBranchComments().getTotalRate());
            }
            // An online branch hides the offline overlay and gets a pulsing status icon.
            if (AppConfig.SELECTED_BRANCH.isOnline())
            {
                offlineLayout.setVisibility(View.GONE);
                txtStatus.setText(getString(R.string.Online));
                Integer colorFrom = ContextCompat.getColor(getBaseContext(),R.color.onlineBackColor);
                Integer colorTo = ContextCompat.getColor(getBaseContext(),R.color.colorWhite);
                // The status icon color pulses between the two colors: 1000 ms each way,
                // reversing, repeating until onDestroy cancels it.
                colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),colorFrom,colorTo);
                colorAnimation.setDuration(1000);
                colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
                colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator)
                    {
                        txtStatusIcon.setTextColor((Integer) animator.getAnimatedValue());
                    }

                });
                colorAnimation.start();
            }
            else
            {
                txtStatus.setText(getString(R.string.Offline));
                // For an offline branch the overlay is shown and raised. rateLayout is then raised
                // above it so the rate stays visible.
                offlineLayout.setVisibility(View.VISIBLE);
                offlineLayout.bringToFront();
                rateLayout.bringToFront();
            }

            txtBranchServiceTime.setText(AppConfig.SELECTED_BRANCH.getInfoServiceTime().trim());
            // A distance of 0 or less shows a fixed message in place of the distance text.
            if (AppConfig.SELECTED_BRANCH.getDistance() > 0)
            {
                txtDistance.setText(AppConfig.SELECTED_BRANCH.getDistanceText());
            }
            else
            {
                txtDistance.setText("جی پی اس خاموش است.");
            }
            // The minimum purchase is formatted by Functions.SplitMoney, and the currency string
            // is appended.
            txtMinPay.setText(Functions.SplitMoney(AppConfig.SELECTED_BRANCH.getMinPurchase())+getString(R.string.Currency));
            txtBranchComment.setText(AppConfig.SELECTED_BRANCH.getInfoComment().trim());
            txtAddress.setText(AppConfig.SELECTED_BRANCH.getAddress().trim());
        }
    }

    /**
     * Loads the four typefaces from assets once per call and assigns them. The icon font is
     * applied to the views whose text is drawn as an icon glyph.
     */
    private void setFonts()
    {
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "narenjapp.ttf");
        Typeface mediumFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");
        offlineText.setTypeface(regularFont);
        txtDelivery.setTypeface(lightFont);
        txtDeliveryIcon.setTypeface(iconFont);
        txtMeal.setTypeface(lightFont);
        txtMealIcon.setTypeface(iconFont);
        txtStatus.setTypeface(lightFont);
        txtStatusIcon.setTypeface(iconFont);
        txtCaption.setTypeface(regularFont);
        txtWait.setTypeface(regularFont);
        btnRetry.setTypeface(lightFont);
        txtServiceTimeIcon.setTypeface(iconFont);
        txtDeliveryTime.setTypeface(lightFont);
        txtBranchName.setTypeface(mediumFont);
        txtRate.setTypeface(lightFont);
        txtRateIcon.setTypeface(iconFont);
        txtComment.setTypeface(lightFont);
        txtCommentIcon.setTypeface(iconFont);
        txtMenu.setTypeface(mediumFont);
        txtMenuIcon.setTypeface(iconFont);
        txtInfo.setTypeface(lightFont);
        txtInfoIcon.setTypeface(iconFont);
        txtBranchServiceTimeIcon.setTypeface(iconFont);
        txtBranchServiceTimeText.setTypeface(regularFont);
        txtBranchServiceTime.setTypeface(lightFont);
        txtDistanceIcon.setTypeface(iconFont);
        txtDistanceText.setTypeface(regularFont);
        txtDistance.setTypeface(lightFont);
        txtMinPayIcon.setTypeface(iconFont);
        txtBranchDiscount.setTypeface(mediumFont);
        txtMinPayText.setTypeface(regularFont);
        txtMinPay.setTypeface(lightFont);
        txtBranchCommentIcon.setTypeface(iconFont);
        txtBranchCommentText.setTypeface(regularFont);
        txtBranchComment.setTypeface(lightFont);
        txtAddressIcon.setTypeface(iconFont);
        txtAddressText.setTypeface(regularFont);
        txtAddress.setTypeface(lightFont);
        txtWait.setTypeface(regularFont);
    }

    /**
     * Disables the collapsing title and tints the collapsed scrim from a palette of the bundled
     * branch image.
     */
    private void setCollapsingToolbarLayout()
    {
        final CollapsingToolbarLayout collapsingToolbarLayout = this.findViewById(R.id.collapse_toolbar);
        if (collapsingToolbarLayout != null) collapsingToolbarLayout.setTitleEnabled(false);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.branchimage);
        // Palette.generate with a listener works asynchronously, and the scrim colors are applied
        // in the callback. When no vibrant swatch is found, the primary color is used.
        Palette.from(bitmap)
                .generate(new Palette.PaletteAsyncListener()
                {
                    @SuppressWarnings("ResourceType")
                    public void onGenerated(Palette palette)
                    {
                        int vibrantColor = palette.getVibrantColor(ContextCompat.getColor(FoodsMenu.this,R.color.colorPrimary));
                        int vibrantDarkColor = palette.getDarkVibrantColor(ContextCompat.getColor(FoodsMenu.this,R.color.colorPrimary));
                        if (collapsingToolbarLayout != null)
                        {
                            collapsingToolbarLayout.setContentScrimColor(vibrantColor);
                            collapsingToolbarLayout.setStatusBarScrimColor(vibrantDarkColor);
                        }
                    }

                });
    }

    /**
     * Makes the status bar translucent and moves the toolbar and the search view down by the
     * status bar height. A fake status bar view of that height fills the gap. It also fades the
     * header views in and out as the app bar expands and collapses.
     */
    @SuppressWarnings("ResourceType")
    void setStatusBarTranslucent()
    {
        //make the statusBar translucent
        int statusBarHeight = StatusBarUtil.getStatusBarHeight(getBaseContext());
        CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
        // Without this top margin the toolbar would sit under the translucent status bar.
        params.setMargins(0,statusBarHeight,0,0);
        toolbar.setLayoutParams(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        androidx.appcompat.widget.Toolbar fakeStatusBar = findViewById(R.id.fakeStatusBar);
        fakeStatusBar.setLayoutParams(new CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, statusBarHeight));
        fakeStatusBar.setVisibility(View.VISIBLE);
        DrawerLayout.LayoutParams searchViewParams = (DrawerLayout.LayoutParams) searchView.getLayoutParams();
        searchViewParams.setMargins(0,statusBarHeight,0,0);
        searchView.setLayoutParams(searchViewParams);

        final Animation in = AnimationUtils.loadAnimation(getBaseContext(),R.anim.fade_in);
        final Animation out = AnimationUtils.loadAnimation(getBaseContext(),R.anim.fade_out);
        AppBarLayout appBarLayout = findViewById(R.id.foodsMenuAppBar);
        final LinearLayout detailsLayout = findViewById(R.id.detailsLayout);
        final FrameLayout logoLayout = findViewById(R.id.logoLayout);

        // Only the COLLAPSED and EXPANDED states start a fade. Any other state leaves the header
        // views as they are.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener(statusBarHeight) {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, int state) {
                switch (state) {
                    case COLLAPSED:
                        FoodsMenu.this.toolbar.startAnimation(out);
                        detailsLayout.startAnimation(out);
                        logoLayout.startAnimation(out);
                        break;
                    case EXPANDED:
                        FoodsMenu.this.toolbar.startAnimation(in);
                        detailsLayout.startAnimation(in);
                        logoLayout.startAnimation(in);
                        break;
                }
            }
        });

        // A view Animation does not change visibility on its own, so each fade ends by setting the
        // three views to INVISIBLE or VISIBLE. Otherwise they would snap back to their earlier
        // look when the animation ends.
        out.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation){}

            @Override
            public void onAnimationEnd(Animation animation) {
                toolbar.setVisibility(View.INVISIBLE);
                logoLayout.setVisibility(View.INVISIBLE);
                detailsLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation){}

        });

        in.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation){}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                toolbar.setVisibility(View.VISIBLE);
                logoLayout.setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation){}

        });
    }

    /**
     * Loads the branch logo through the shared Volley ImageLoader from ImageCacheManager. When the
     * load fails, a vector placeholder logo is shown.
     */
    private void downloadBranchLogo()
    {
        final CircleImageView ImgHeader = findViewById(R.id.ImgHeader);
        ImageLoader imageLoader = ImageCacheManager.getInstance().getImageLoader();
        imageLoader.get(AppConfig.SELECTED_BRANCH.getImgURL(), new ImageLoader.ImageListener()
        {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
            {
                // Volley's ImageLoader may call this at once with a null bitmap while the download
                // is still running, and call it again with the loaded bitmap.
                ImgHeader.setImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                ImgHeader.setImageDrawable(VectorDrawableCompat.create(getResources(),R.drawable.logo_for_blank_branches,null));
            }

        });
    }

    // The state is kept in a retained fragment instead of the bundle
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A clone is handed to the retained fragment before outState is cleared, so the saved data
        // survives while the system bundle stays empty.
        SavedInstanceFragment.getInstance(getFragmentManager()).pushData((Bundle) outState.clone());
        outState.clear();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The bundle comes from the same SavedInstanceFragment that onCreate also pops from, not
        // from the system bundle.
        super.onRestoreInstanceState(SavedInstanceFragment.getInstance(getFragmentManager()).popData());
    }

    /**
     * The order of the setup calls matters. initToolbar must run before setStatusBarTranslucent,
     * which reads toolbar, and initUI must run before setFonts and the click listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The state is restored from the retained fragment because onSaveInstanceState leaves the
        // real bundle empty.
        super.onCreate(SavedInstanceFragment.getInstance(getFragmentManager()).popData());

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.food_menu);
        initToolbar();
        initUI();
        setFonts();
        setCollapsingToolbarLayout();
        setStatusBarTranslucent();
        isFoodMenu = true;

        // Without a network connection, no request is sent. The loading page is replaced by the
        // connection problem layout, and its retry button sends the request later.
        if (Functions.isNetworkAccess(getBaseContext()))
        {
            downloadBranchLogo();
            sendFoodMenuRequest();
        }
        else
        {
            loadingPage.setVisibility(View.GONE);
            connectionProblemLayout.setVisibility(View.VISIBLE);
            // The drawer is locked only if drawerAdapter already exists; otherwise drawerLayout
            // may not have been looked up yet.
            if (drawerAdapter != null) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // Retry repeats the online branch of onCreate: logo, then menu request. Without a
        // connection it shows the problem layout again.
        btnRetry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Functions.isNetworkAccess(getBaseContext()))
                {
                    downloadBranchLogo();
                    connectionProblemLayout.setVisibility(View.GONE);
                    sendFoodMenuRequest();
                } else
                {
                    loadingPage.setVisibility(View.GONE);
                    connectionProblemLayout.setVisibility(View.VISIBLE);
                    if (drawerAdapter != null) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }

        });

        // Logged-in users go to the shopping bag through the reveal animation; others get the
        // register or login dialog.
        counterFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SessionManager sessionManager = new SessionManager(getBaseContext());
                if (sessionManager.isLoggedIn())
                    revealActivity();
                else
                    NotMemberDialog();
            }
        });

        fabGallery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the gallery on the first image of branchImages, with white bars and a
                // transparent toolbar.
                ZGallery zGallery = ZGallery.with(FoodsMenu.this,branchImages).setToolbarTitleColor(ZColor.WHITE)
                        .setGalleryBackgroundColor(ZColor.WHITE)
                        .setToolbarColorResId(android.R.color.transparent)
                        .setSelectedImgPosition(0)
                        .setTitle(getString(R.string.branchImages));
                zGallery.show();
            }

        });

        // Volley delivers the response on the main thread after onCreate has returned, so these
        // lists exist before the response handler clears and fills them.
        foodCategoryList = new ArrayList<>();
        foodList = new ArrayList<>();
        setMainTabOnClick();
    }

    /**
     * On Lollipop and later, a circular reveal of layoutReveal runs over 400 ms before the
     * shopping bag is opened. Older versions open the bag directly.
     */
    private void revealActivity()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            layoutReveal.setVisibility(View.VISIBLE);

            // x and y are the center of counterFab in its parent. For example, left 900, right
            // 1040, top 1600 and bottom 1740 give x 970 and y 1670.
            int x = (counterFab.getLeft() + counterFab.getRight()) / 2;
            int y = (counterFab.getTop() + counterFab.getBottom()) / 2;
            int startRadius = 0;
            // With that example and a width of 140, centerX is max(970, -830) = 970 and centerY is
            // 1670. finalRadius is hypot(970, 1670), about 1931, the distance from that center to
            // the parent's top-left corner.
            int centerX = Math.max(x,counterFab.getWidth() - x);
            int centerY = Math.max(y,counterFab.getHeight() - y);
            float finalRadius = (float) Math.hypot(x,y);

            Animator animator = ViewAnimationUtils.createCircularReveal(layoutReveal, centerX, centerY, startRadius, finalRadius);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(400);

            animator.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation){}

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // The foods discount total is reset to 0 before the bag screen starts, on both
                    // paths.
                    AppConfig.TOTAL_FOODS_DISCOUNT = 0;
                    // FLAG_ACTIVITY_NO_ANIMATION lets the reveal stand in for the screen
                    // transition. onResume hides layoutReveal when the user comes back.
                    startActivity(new Intent(getBaseContext(),ShoppingBag.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}

            });
            animator.start();
        }
        else
        {
            // The pre-Lollipop path checks the login again itself and falls back to the member
            // dialog.
            SessionManager sessionManager = new SessionManager(getBaseContext());
            if (sessionManager.isLoggedIn())
            {
                AppConfig.TOTAL_FOODS_DISCOUNT = 0;
                startActivity(new Intent(getBaseContext(),ShoppingBag.class));
            }
            else
                NotMemberDialog();
        }
    }

    /**
     * Wires the three pane tabs. Each click shows one pane, hides the other two, shows or hides
     * the buttons, and marks the chosen tab with the medium font and white text while the others
     * get the light font and grey.
     */
    private void setMainTabOnClick()
    {
        infoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The info pane also sets commentIsOpened, which keeps the counter button hidden
                // when the drawer or search closes. The gallery button appears only when
                // branchImages has at least one image.
                commentIsOpened = true;
                infoBranchLayout.setVisibility(View.VISIBLE);
                CommentsLayout.setVisibility(View.GONE);
                FoodsMenuLayout.setVisibility(View.GONE);
                counterFab.hide();
                if(branchImages.size() > 0) fabGallery.show();
                Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
                Typeface mediumFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");
                txtComment.setTypeface(lightFont);
                txtMenu.setTypeface(lightFont);
                txtInfo.setTypeface(mediumFont);
                txtComment.setTextColor(Color.parseColor("#97999c"));
                txtCommentIcon.setTextColor(Color.parseColor("#97999c"));
                txtMenu.setTextColor(Color.parseColor("#97999c"));
                txtMenuIcon.setTextColor(Color.parseColor("#97999c"));
                txtInfo.setTextColor(Color.parseColor("#ffffff"));
                txtInfoIcon.setTextColor(Color.parseColor("#ffffff"));
            }

        });

        commentLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The comments pane hides both buttons.
                commentIsOpened = true;
                CommentsLayout.setVisibility(View.VISIBLE);
                FoodsMenuLayout.setVisibility(View.GONE);
                infoBranchLayout.setVisibility(View.GONE);
                counterFab.hide();
                fabGallery.hide();
                Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
                Typeface mediumFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");
                txtComment.setTypeface(mediumFont);
                txtMenu.setTypeface(lightFont);
                txtInfo.setTypeface(lightFont);
                txtComment.setTextColor(Color.parseColor("#ffffff"));
                txtCommentIcon.setTextColor(Color.parseColor("#ffffff"));
                txtMenu.setTextColor(Color.parseColor("#97999c"));
                txtMenuIcon.setTextColor(Color.parseColor("#97999c"));
                txtInfo.setTextColor(Color.parseColor("#97999c"));
                txtInfoIcon.setTextColor(Color.parseColor("#97999c"));
            }

        });

        menuLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the menu pane clears commentIsOpened and shows the counter button.
                commentIsOpened = false;
                CommentsLayout.setVisibility(View.GONE);
                FoodsMenuLayout.setVisibility(View.VISIBLE);
                infoBranchLayout.setVisibility(View.GONE);
                counterFab.show();
                fabGallery.hide();
                Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
                Typeface mediumFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");
                txtComment.setTypeface(lightFont);
                txtMenu.setTypeface(mediumFont);
                txtInfo.setTypeface(lightFont);
                txtComment.setTextColor(Color.parseColor("#97999c"));
                txtCommentIcon.setTextColor(Color.parseColor("#97999c"));
                txtMenu.setTextColor(Color.parseColor("#ffffff"));
                txtMenuIcon.setTextColor(Color.parseColor("#ffffff"));
                txtInfo.setTextColor(Color.parseColor("#97999c"));
                txtInfoIcon.setTextColor(Color.parseColor("#97999c"));
            }

        });
    }

    /**
     * Builds the comments list from a copy of the branch's rates and its non-empty comments. For
     * example, five comments with two empty texts give the adapter three rows, while the count
     * copied from the branch stays unchanged.
     */
    private void setComments()
    {
        if (AppConfig.SELECTED_BRANCH != null && AppConfig.SELECTED_BRANCH.getBranchComments() != null)
        {
            BranchComments branchComments = new BranchComments();
            branchComments.setTotalRate(AppConfig.SELECTED_BRANCH.getBranchComments().getTotalRate());
            branchComments.setCount(AppConfig.SELECTED_BRANCH.getBranchComments().getCount());
            branchComments.setQualityRate(AppConfig.SELECTED_BRANCH.getBranchComments().getQualityRate());
            branchComments.setPackingRate(AppConfig.SELECTED_BRANCH.getBranchComments().getPackingRate());
            branchComments.setDeliveryRate(AppConfig.SELECTED_BRANCH.getBranchComments().getDeliveryRate());
            List<Comment> commentList = new ArrayList<>();
            for (int i = 0;i < AppConfig.SELECTED_BRANCH.getBranchComments().getCommentsList().size();i++)
            {
                // Only comments with text are listed. Comments that carry just a rate are left out
                // of the rows.
                if (AppConfig.SELECTED_BRANCH.getBranchComments().getCommentsList().get(i).getComment().length() > 0)
                    commentList.add(AppConfig.SELECTED_BRANCH.getBranchComments().getCommentsList().get(i));
            }
            branchComments.setCommentsList(commentList);
            CommentsAdapter commentsAdapter = new CommentsAdapter(branchComments,FoodsMenu.this);
            RecyclerView recyclerView = findViewById(R.id.recyclerViewComments);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(commentsAdapter);
        }
    }

    /**
     * Configures the search view and its suggestions. It must run after foodList is filled,
     * because the suggestions are one food name per entry, taken when this is called; duplicate
     * names appear more than once.
     */
    private void setSearchView()
    {
        searchHistoryTable = new SearchHistoryTable(FoodsMenu.this);
        searchView.setVersion(SearchView.VERSION_MENU_ITEM);
        searchView.setVersionMargins(SearchView.VERSION_MARGINS_MENU_ITEM);
        searchView.setTheme(SearchView.THEME_LIGHT, true);
        searchView.setHint(R.string.SearchHint);
        searchView.setTextSize(16);
        searchView.setDivider(false);
        searchView.setVoice(false);
        searchView.setAnimationDuration(SearchView.ANIMATION_DURATION);
        searchView.setShadowColor(ContextCompat.getColor(FoodsMenu.this, R.color.search_shadow_layout));
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        searchView.setTypeface(regularFont);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Submitting closes the search with animation and opens SearchResult through
                // getData.
                searchView.close(true);
                getData(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {return false;}

        });
        searchView.setOnOpenCloseListener(new SearchView.OnOpenCloseListener()
        {
            @Override
            public void onOpen()
            {
                // The counter button is hidden while the search is open. On close it comes back
                // only if the menu pane is active.
                if (counterFab != null) counterFab.hide();
            }

            @Override
            public void onClose()
            {
                if (counterFab != null && !commentIsOpened) counterFab.show();
            }

        });

        List<SearchItem> suggestionsList = new ArrayList<>();
        for (int i = 0;i < foodList.size();i++){
            SearchItem suggestion = new SearchItem(foodList.get(i).getName());
            suggestionsList.add(suggestion);
        }

        SearchAdapter searchAdapter = new SearchAdapter(FoodsMenu.this,suggestionsList);
        searchAdapter.setOnItemClickListener(new SearchAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // The tapped suggestion's text is read from its row view and sent through the same
                // path as a typed query.
                searchView.close(false);
                TextView textView = view.findViewById(R.id.textView_item_text);
                String query = textView.getText().toString();
                getData(query);
            }

        });
        searchView.setAdapter(searchAdapter);
    }

    /**
     * Records the query in the search history table and opens SearchResult with it under the
     * "query" key. Each call adds a history entry, so repeated queries are added again.
     */
    private void getData(String query)
    {
        searchHistoryTable.addItem(new SearchItem(query));
        Intent i = new Intent(getApplicationContext(), SearchResult.class);
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Registers this screen as the toolbar's menu listener and blanks the title. It then styles
     * the first TextView child whose text equals the blank title and stops looking after it.
     */
    private void initToolbar()
    {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle("");
        }
        if (toolbar != null)
        {
            for (int i = 0;i < toolbar.getChildCount();i++)
            {
                View view = toolbar.getChildAt(i);
                if (view instanceof TextView)
                {
                    final TextView tv = (TextView) view;
                    final Typeface customFont = Typeface.createFromAsset(getBaseContext()
                            .getAssets(),"IRANSansMobile.ttf");
                    if (tv.getText().equals(toolbar.getTitle()))
                    {
                        tv.setTypeface(customFont);
                        tv.setTextColor(ContextCompat.getColor(getBaseContext(),R.color.toolbarTextColor));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every item is reported as handled by returning true, including ids not listed here.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Opens the search with animation; its listeners then hide the counter button.
            case R.id.action_search: searchView.open(true); break;
            case R.id.action_fav:
            {
                SessionManager sessionManager = new SessionManager(getBaseContext());
                // Favourites are only for logged-in users; others get the register or login
                // dialog.
                if (sessionManager.isLoggedIn())
                    startActivity(new Intent(FoodsMenu.this, FavoriteFoods.class));
                else
                    NotMemberDialog();
                break;
            }
            case android.R.id.home:
                // The drawer opens only when the menu has loaded, meaning no connection problem
                // layout is shown and drawerLayout is set. isFoodMenu is set true in onCreate.
                if (isFoodMenu && connectionProblemLayout.getVisibility() == View.GONE && drawerLayout != null) drawerLayout.openDrawer(Gravity.RIGHT);
                // When isFoodMenu is false, the home item finishes the screen instead of opening
                // the drawer.
                if (!isFoodMenu) finish();
                break;
        }
        return true;
    }

    /**
     * Back first closes the right-side drawer, then an open search, and only then leaves the
     * screen.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT))
            drawerLayout.closeDrawer(Gravity.RIGHT);
        else if (searchView != null && searchView.isSearchOpen())
            searchView.close(true);
        else
            super.onBackPressed();
    }

    /**
     * Creates the drawer adapter with the member or non-member titles and icons, and looks up
     * drawerLayout. Before this runs, drawerLayout is not set by this screen, which is why other
     * methods test it for null.
     */
    private void setDrawerLayout()
    {
        SessionManager sessionManager = new SessionManager(getBaseContext());
        if (sessionManager.isLoggedIn())
        {
            // Credit and the unread count are read from the static fields of the Branchs screen.
            drawerAdapter = new DrawerAdapter(true,AppConfig.Titles,AppConfig.Icons,getBaseContext(),FoodsMenu.this,new SessionManager(getBaseContext()).getUsername(),2,0,Branchs.Credit,Branchs.unreadNewsCount);
        }
        else
            drawerAdapter = new DrawerAdapter(false,AppConfig.NotMemberTitles,AppConfig.NotMemberIcons,getBaseContext(),FoodsMenu.this,null,2,0,Branchs.Credit,Branchs.unreadNewsCount);

        if (drawerRecyclerView != null)
        {
            drawerRecyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            drawerRecyclerView.setLayoutManager(layoutManager);
            drawerRecyclerView.setAdapter(drawerAdapter);
        }
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset){}

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // The options menu is rebuilt on each open and close. The counter button hides
                // while the drawer is open and comes back on close only over the menu pane.
                invalidateOptionsMenu();
                if (counterFab != null) counterFab.hide();
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                invalidateOptionsMenu();
                if (counterFab != null && !commentIsOpened) counterFab.show();
            }

            @Override
            public void onDrawerStateChanged(int newState){}
        });
    }

    /**
     * Returns the first visible, non-null fragment in the support fragment manager's list, or null
     * when none is visible. onResume casts the result to FoodMenuFragment.
     */
    public Fragment getVisibleFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null)
        {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    /**
     * Keeps, in their original order, only the categories that at least one food lists by ID. For
     * example, categories 3, 5 and 7 with foods in 3 and 7 leave 3 and 7. The "all" entry is added
     * after this, because its ID -1 matches no food.
     */
    private void removeEmptyCategories()
    {
        boolean find;
        List<FoodCategory> tmp = new ArrayList<>();
        for (int i = 0;i < foodCategoryList.size();i++)
        {
            find = false;
            for (int j = 0;j < foodList.size();j++) {
                for (int k = 0;k < foodList.get(j).getCategories().size();k++) {
                    if (foodCategoryList.get(i).getID()
                            == foodList.get(j).getCategories().get(k).getID())
                    {
                        find = true;
                        // The break leaves only the innermost loop, so the scan goes on through
                        // the remaining foods even after a match.
                        break;
                    }
                }
            }
            if (find) tmp.add(foodCategoryList.get(i));
        }
        foodCategoryList = tmp;
    }

    /**
     * Rebuilds the order from the stored bag in AppConfig.BAGS by matching IDs against foodList.
     * Each order entry takes its name, description, price and discount from the current menu.
     */
    private void LoadBag()
    {
        int total = 0;
        for (int i = 0;i < AppConfig.BAGS.size();i++)
        {
            for (int j = 0;j < foodList.size();j++)
            {
                if (AppConfig.BAGS.get(i).getID() == foodList.get(j).getID())
                {
                    FoodToOrder foodToOrder = new FoodToOrder();
                    foodToOrder.setID(foodList.get(j).getID());
                    foodToOrder.setCount(AppConfig.BAGS.get(i).getCount());
                    foodToOrder.setDescription(foodList.get(j).getDescription());
                    foodToOrder.setDiscount(foodList.get(j).getDiscount());
                    foodToOrder.setName(foodList.get(j).getName());
                    foodToOrder.setPrice(foodList.get(j).getPrice());
                    AppConfig.ORDERED_FOOD_LIST.add(foodToOrder);
                    // total sums the counts of the matched items. For example, bags with counts 1
                    // and 4 give a badge of 5.
                    total += AppConfig.BAGS.get(i).getCount();
                    break;
                }
            }
        }
        // Restoring is all or nothing. For example, a stored bag of 3 items with one item gone
        // from the menu matches only 2, so the whole bag is cleared in memory and deleted from the
        // database.
        if (AppConfig.ORDERED_FOOD_LIST.size() != AppConfig.BAGS.size())
        {
            AppConfig.BAGS.clear();
            AppConfig.ORDERED_FOOD_LIST.clear();
            new DatabaseHelper(getBaseContext()).deleteBranchBag(AppConfig.SELECTED_BRANCH.getID());
        }
        else
            counterFab.setCount(total);
    }

    /**
     * Builds the screen parts that need the parsed menu, in this order: drawer, search, banner,
     * comments, stored bag, then pager and tabs. LoadBag must follow the filling of foodList.
     */
    private void setElements()
    {
        setDrawerLayout();
        setSearchView();
        setBannerAndInfo();
        setComments();
        LoadBag();
        // The last index is the "all" page, where the pager opens.
        lastPosition = foodCategoryList.size()-1;
        // The adapter and the pager are created only once. Later calls reuse them with the same
        // list objects passed here.
        if (foodMenuPagerAdapter == null)
            foodMenuPagerAdapter = new FoodMenuPagerAdapter(getSupportFragmentManager(),foodCategoryList,foodList,getBaseContext());
        if (pager == null)
        {
            pager = findViewById(R.id.myPager);
            pager.setWillNotCacheDrawing(true);
            pager.setDrawingCacheEnabled(true);
            pager.setAdapter(foodMenuPagerAdapter);
        }
        tabLayout.setCustomTabView(new SmartTabLayout.TabProvider()
        {
            @Override
            public View createTabView(ViewGroup container, final int position, PagerAdapter adapter)
            {
                Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View customView = inflater.inflate(R.layout.custom_tab, container, false);
                TextView title = customView.findViewById(R.id.tabTitle);
                title.setTypeface(regularFont);
                // The tab title is read from foodCategoryList by position, so the tab order
                // matches the list order.
                title.setText(foodCategoryList.get(position).getName());
                return customView;
            }
        });
        tabLayout.setViewPager(pager);
        tabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener()
        {
            @Override
            public void onTabClicked(final int position)
            {
                pager.setCurrentItem(position);
                // A fragment is resumed by hand only when the clicked tab is next to lastPosition,
                // and only then does lastPosition move. For example, with lastPosition 4, a click
                // on 3 resumes page 3 and sets 3; a following click on 1 has distance 2 and leaves
                // lastPosition at 3.
                int tabDistance = Math.abs(position - lastPosition);
                Fragment fragment = ((FoodMenuPagerAdapter) pager.getAdapter()).getFragment(position);
                if (tabDistance == 1 && fragment != null)
                {
                    fragment.onResume();
                    lastPosition = position;
                }
            }

        });
        // The index equals the item count, one past the last page. ViewPager clamps it, so the
        // last ("all") page opens; the tab strip does not clamp, so its tab is the last index.
        pager.setCurrentItem(foodCategoryList.size());
        // getTabAt returns the tab view at that index, so the last tab, "all", is marked selected
        // to match the page.
        tabLayout.getTabAt(foodCategoryList.size() - 1).setSelected(true);
    }

    /**
     * Posts the user's credentials to the branch list URL. When the result's "error" field is "0",
     * the active order count in both this drawer and the Branchs drawer is updated. Parse failures
     * and network errors are ignored.
     */
    private void getActiveOrder()
    {
        StringRequest StrReq = new StringRequest(Request.Method.POST, AppConfig.BRANCH_LIST_URL, new com.android.volley.Response.Listener<String>()
        {
            @Override
            public void onResponse(String res)
            {
                try {
                    JSONObject jObj = new JSONObject(res);
                    JSONArray jsonArray = jObj.getJSONArray("result");
                    String error = jsonArray.getJSONObject(0).getString("error");
                    if (error.equals("0"))
                    {
                        // Each drawer is updated only if its adapter exists.
                        if (drawerAdapter != null) drawerAdapter.updateActiveOrderCount(jsonArray.getJSONObject(0).getInt("orders_active_count"));
                        if (Branchs.drawerAdapter != null) Branchs.drawerAdapter.updateActiveOrderCount(jsonArray.getJSONObject(0).getInt("orders_active_count"));
                    }
                }
                catch (Exception ignored){}
            }
        }, new com.android.volley.Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {}
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.put("users_ID", String.valueOf(new SessionManager(getBaseContext()).getUserId()));
                params.put("imei_code",new SessionManager(getBaseContext()).getIMEI());
                params.put("user_app_version", String.valueOf(Functions.getAppVersionCode(getBaseContext())));
                params.put("a_token",new SessionManager(getBaseContext()).getToken());
                return params;
            }
        };

        // The response is not cached, so each call fetches a fresh count.
        StrReq.setShouldCache(false);
        // Volley's DefaultRetryPolicy adds timeout × multiplier after each retry, so a multiplier
        // of 1.0 doubles the timeout on each of the up to 10 retries.
        StrReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 10, 1.0f));
        // Adding String request to request queue
        AppController.getInstance().addToRequestQueue(StrReq, "update_active_order");
    }

    /**
     * Shows the loading page and posts the branch ID, plus the user ID and device code when logged
     * in. The response runs the whole build of the screen; any failure, in the network or while
     * parsing, shows the connection problem layout and locks the drawer.
     */
    private void sendFoodMenuRequest()
    {
        String tag_string_req = "food_menu_req";
        loadingPage.setVisibility(View.VISIBLE);
        StringRequest StrReq = new StringRequest(Request.Method.POST, AppConfig.FOOD_LIST_URL, new com.android.volley.Response.Listener<String>()
        {
            @Override
            public void onResponse(String res)
            {
                try
                {
                    // The loading page is hidden 500 ms later even when parsing below throws. In
                    // that case no tabs are built and the catch block shows the connection problem
                    // layout, whose retry sends the request again.
                    loadingPage.postDelayed(new Runnable() {
                        @Override
                        public void run () {
                            loadingPage.setVisibility(View.GONE);
                        }
                    }, 500);
                    // The lists are cleared before parsing, so a later response replaces the
                    // earlier menu instead of adding to it.
                    foodCategoryList.clear();
                    foodList.clear();

                    JSONObject jObj = new JSONObject(res);
                    JSONArray jsonArray = jObj.getJSONArray("result");

                    String delivery_price_text = jsonArray.getJSONObject(0).getString("delivery_price_text");
                    txtDelivery.setText(delivery_price_text);
                    // An empty delivery price text is replaced by the not-supported-location
                    // string.
                    if (delivery_price_text.length() == 0) txtDelivery.setText(getString(R.string.NotSupportedLocation));

                    JSONArray jsonArrayFood = jsonArray.getJSONObject(0).getJSONArray("foods");
                    JSONArray jsonArrayCategories = jsonArray.getJSONObject(0).getJSONArray("categories");

                    // On the first load drawerAdapter is still null here, because setDrawerLayout
                    // runs later in setElements. The count is then filled by the getActiveOrder
                    // call at the end.
                    if (drawerAdapter != null) drawerAdapter.updateActiveOrderCount(jsonArray.getJSONObject(0).getInt("orders_active_in_branchs_count"));

                    // Categories are read from last to first. For example, server categories A, B,
                    // C become C, B, A, and with "all" appended the tabs are C, B, A, all.
                    for (int i = jsonArrayCategories.length() - 1; i >= 0; i--)
                    {
                        FoodCategory category = new FoodCategory(jsonArrayCategories.getJSONObject(i).getInt("ID"),
                                jsonArrayCategories.getJSONObject(i).getString("title_fa"));
                        foodCategoryList.add(category);
                    }
                    for (int i = 0;i < jsonArrayFood.length();i++)
                    {
                        Food food = new Food();
                        food.setID(jsonArrayFood.getJSONObject(i).getInt("ID"));
                        food.setName(jsonArrayFood.getJSONObject(i).getString("title_fa"));
                        food.setDescription(jsonArrayFood.getJSONObject(i).getString("description"));
                        food.setPrice(jsonArrayFood.getJSONObject(i).getInt("price"));
                        food.setThumbnailURL(jsonArrayFood.getJSONObject(i).getString("thumbnail"));
                        // Each food's category entries carry only an ID. removeEmptyCategories
                        // compares these IDs.
                        JSONArray jsonArrayCategoriesIDs = jsonArrayFood.getJSONObject(i).getJSONArray("categories_ID");
                        List<FoodCategory> categoryList = new ArrayList<>();
                        for (int j = 0;j < jsonArrayCategoriesIDs.length();j++)
                        {
                            FoodCategory category = new FoodCategory();
                            category.setID(jsonArrayCategoriesIDs.getJSONObject(j).getInt("ID"));
                            categoryList.add(category);
                        }
                        food.setCategories(categoryList);
                        food.setFullDescription(jsonArrayFood.getJSONObject(i).getString("full_description"));
                        food.setFullImageUrl(jsonArrayFood.getJSONObject(i).getString("full_img_url"));
                        food.setDiscount(jsonArrayFood.getJSONObject(i).getInt("food_discount"));
                        // The discounted price is worked out on the client from the price and the
                        // discount by Functions.getPriceAfterDiscount.
                        food.setPriceAfterDiscount(Functions.getPriceAfterDiscount(food.getPrice(),food.getDiscount()));
                        // "active" is read as a string, and Boolean.parseBoolean yields true only
                        // for "true" in any letter case; anything else counts as inactive.
                        // "special_offer" goes through getBoolean.
                        food.setActive(Boolean.parseBoolean(jsonArrayFood.getJSONObject(i).getString("active")));
                        food.setSpecialOffer(jsonArrayFood.getJSONObject(i).getBoolean("special_offer"));
                        foodList.add(food);
                    }

                    // Comments are parsed only when the branch has none yet. This matches
                    // getParams, which asks for "feedback" under the same condition.
                    if (AppConfig.SELECTED_BRANCH.getBranchComments().getCommentsList().size() == 0)
                    {
                        JSONArray jsonCommentArray = jsonArray.getJSONObject(0).getJSONArray("feedback");
                        if (jsonCommentArray.length() > 0)
                        {
                            AppConfig.SELECTED_BRANCH.getBranchComments().getCommentsList().clear();
                            List<Comment> commentList = new ArrayList<>();
                            for (int i = 0;i < jsonCommentArray.length();i++)
                            {
                                Comment comment = new Comment();
                                comment.setUsername(jsonCommentArray.getJSONObject(i).getString("users_name"));
                                comment.setComment(jsonCommentArray.getJSONObject(i).getString("text"));
                                comment.setDate(jsonCommentArray.getJSONObject(i).getString("created_at_date"));
                                comment.setRate((float) jsonCommentArray.getJSONObject(i).getDouble("rate"));
                                commentList.add(comment);
                            }
                            // The parsed list is stored on the selected branch and, through
                            // setBranchComment, on each entry of the branch list with the same ID,
                            // so a later visit does not ask for it again.
                            AppConfig.SELECTED_BRANCH.getBranchComments().setCommentsList(commentList);
                            setBranchComment(AppConfig.SELECTED_BRANCH.getID(),commentList);
                        }
                    }

                    JSONArray jsonArrayGallery = jsonArray.getJSONObject(0).getJSONObject("branch").getJSONArray("gallery");
                    for (int i = 0;i < jsonArrayGallery.length();i++)
                    {
                        ImageModel image = new ImageModel();
                        // Each image's ID is its index in the gallery array, and its date is left
                        // empty.
                        image.setId(i);
                        image.setCaption(jsonArrayGallery.getJSONObject(i).getString("title"));
                        image.setUrl(jsonArrayGallery.getJSONObject(i).getString("original"));
                        image.setDate("");
                        branchImages.add(image);
                    }
                    // The gallery button is hidden because the menu pane is the one showing after
                    // a load.
                    fabGallery.hide();
                    removeEmptyCategories();
                    // Appended after the empty categories are removed; otherwise its ID -1, which
                    // matches no food, would get it removed.
                    foodCategoryList.add(new FoodCategory(-1,getString(R.string.allFood)));
                    setElements();
                    connectionProblemLayout.setVisibility(View.GONE);
                    // The drawer is unlocked only after setElements has created drawerAdapter and
                    // found drawerLayout.
                    if (drawerAdapter != null) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    // The intro tour starts 1000 ms later, and only if the session has not
                    // recorded it as shown.
                    if (!new SessionManager(getBaseContext()).isMainTourShown())
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run ()
                            {
                                ShowIntroTour();
                            }
                        }, 1000);
                    // Refreshes the active order count now that the drawer adapter exists.
                    getActiveOrder();
                } catch (Exception e)
                {
                    // Reached on any parse or build failure. The loading page still hides through
                    // the delayed runnable posted at the top.
                    if (drawerLayout != null) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    connectionProblemLayout.setVisibility(View.VISIBLE);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A network failure hides the loading page at once and shows the connection
                // problem layout, whose retry sends the request again.
                loadingPage.setVisibility(View.GONE);
                if (drawerLayout != null) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                connectionProblemLayout.setVisibility(View.VISIBLE);
            }

        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                if (new SessionManager(getBaseContext()).isLoggedIn())
                {
                    params.put("users_ID", String.valueOf(new SessionManager(getBaseContext()).getUserId()));
                    params.put("imei_code",new SessionManager(getBaseContext()).getIMEI());
                }
                // Feedback is requested only when the branch has no comments yet, matching the
                // check in the response handler.
                if (AppConfig.SELECTED_BRANCH.getBranchComments().getCommentsList().size() == 0)
                    params.put("feedback","1");
                params.put("branchs_ID", String.valueOf(AppConfig.SELECTED_BRANCH.getID()));
                return params;
            }
        };

        StrReq.setShouldCache(false);
        // Zero retries: a timeout goes straight to the error listener.
        StrReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 0, 1.0f));
        // Adding String request to request queue
        AppController.getInstance().addToRequestQueue(StrReq, tag_string_req);
    }

    /**
     * Stores the same list instance on every branch-list entry whose ID matches, not just on the
     * first.
     */
    private void setBranchComment(int branch_id,List<Comment> commentList)
    {
        for (int i = 0;i < AppConfig.BRANCH_LIST.size();i++)
        {
            if (AppConfig.BRANCH_LIST.get(i).getID() == branch_id)
            {
                AppConfig.BRANCH_LIST.get(i).getBranchComments().setCommentsList(commentList);
            }
        }
    }

    /**
     * Shows a four-step tap-target tour over search, favourites, the counter button and the drawer
     * area, and records in the session that the tour was shown.
     */
    private void ShowIntroTour()
    {
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        TapTargetSequence tapTargetSequence = new TapTargetSequence(FoodsMenu.this);
        // continueOnCancel(true) moves to the next target when one is dismissed, so dismissing a
        // step does not end the tour.
        tapTargetSequence.continueOnCancel(true);

        int toolbarHeight = toolbar.getHeight();
        // The drawer step points at a spot half a toolbar height in from the right edge, at the
        // toolbar's bottom. For example, a 1080-wide, 168-high toolbar gives (996, 168).
        int right = toolbar.getWidth()-toolbarHeight/2;
        int top = toolbarHeight;

        Point point = new Point(right,top);

        Rect main = new Rect();
        // An empty Rect moved by offset stays zero-sized, so the drawer target is a single point
        // at those coordinates.
        main.offset(point.x,point.y);

        // The first two targets are the menu item views found by their item IDs, so the toolbar
        // menu must be inflated before the tour runs.
        tapTargetSequence.targets(
                TapTarget.forView(findViewById(R.id.action_search),"جستجو","با این گزینه می توانید در تمامی محصولات هر شعبه جستجو کنی.")
                        .textColor(R.color.colorWhite)
                        .textTypeface(lightFont).drawShadow(true)
                        .outerCircleColor(R.color.TourBack)
                        .transparentTarget(true).id(1),
                TapTarget.forView(findViewById(R.id.action_fav),"محبوب های من","با این گزینه میتوانید به لیست محصولات محبوب خود دسترسی داشته باشید.")
                        .textColor(R.color.colorWhite)
                        .textTypeface(lightFont).drawShadow(true)
                        .outerCircleColor(R.color.TourBack)
                        .transparentTarget(true).id(2),
                TapTarget.forView(counterFab,"سبد خرید","همه محصولاتی که می خواهید سفارش دهید وارد سبد خرید می شود، این قسمت تو را وارد سبد خرید در هر فروشگاه می کند!")
                        .textColor(R.color.colorWhite)
                        .textTypeface(lightFont).drawShadow(true)
                        .outerCircleColor(R.color.TourBack)
                        .transparentTarget(true).id(3),
                TapTarget.forBounds(main,"منوی دسترسی","مواردی مثل سفارشات من، حساب کاربری، پروفایل، مدیریت آدرس ها، اعلانات و... از این منو در دسترس هستند.")
                        .textColor(R.color.colorWhite)
                        .textTypeface(lightFont).drawShadow(true)
                        .outerCircleColor(R.color.TourBack)
                        .transparentTarget(true).id(4)
        );
        tapTargetSequence.start();
        SessionManager sessionManager = new SessionManager(getBaseContext());
        // The flag is set right after the sequence starts, not when it ends, so a tour that is
        // left halfway does not start again.
        sessionManager.setMainTourShown(true);
    }

    /**
     * Asks a guest to register or log in. The popup's confirm button leads to registration and its
     * cancel button to login.
     */
    private void NotMemberDialog()
    {
        final Dialog dialog = new Dialog(FoodsMenu.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_popup);
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final TextView txtMessage = dialog.findViewById(R.id.txtTitle);
        final TextView txtHeader = dialog.findViewById(R.id.txtHeader);
        final Button btnRegister = dialog.findViewById(R.id.btnConfirm);
        final Button btnLogin = dialog.findViewById(R.id.btnCancel);
        Typeface mediumFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Medium.ttf");
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        txtMessage.setTypeface(regularFont);
        btnRegister.setTypeface(mediumFont);
        btnLogin.setTypeface(mediumFont);
        txtHeader.setTypeface(mediumFont);
        btnRegister.setText(getString(R.string.ActivityRegisterUser));
        btnLogin.setText(getString(R.string.ActivityLogin));
        txtHeader.setText(getString(R.string.NotMemberTitle));
        txtMessage.setText(getString(R.string.NotMemberDescription));
        btnRegister.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (dialog.isShowing())
                    dialog.dismiss();
                // Either choice dismisses the dialog, opens the chosen screen, and finishes this
                // screen and the Branchs screen if they are still alive.
                startActivity(new Intent(FoodsMenu.this, RegisterWizard.class));
                if (getInstance() != null) getInstance().finish();
                if (Branchs.getInstance() != null) Branchs.getInstance().finish();
            }

        });
        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (dialog.isShowing())
                    dialog.dismiss();
                startActivity(new Intent(FoodsMenu.this, Login.class));
                if (getInstance() != null) getInstance().finish();
                if (Branchs.getInstance() != null) Branchs.getInstance().finish();
            }

        });
        dialog.show();
    }
}
