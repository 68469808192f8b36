/*
 * Builds the favorites screen by matching the local favorites table against FoodsMenu.foodList and
 * handing the matches to FoodMenuAdapter. A local broadcast receiver rebuilds the list when the
 * adapter reports that no listed food is a favorite any more. The public static counterFab and
 * getInstance expose the live screen, and its counter shows the total count summed from
 * AppConfig.ORDERED_FOOD_LIST. onDestroy clears both statics only when the screen being destroyed
 * is the one they point at. Tapping the counter plays a circular reveal; when it ends, ShoppingBag
 * opens and this screen finishes.
 */
package me.ralrarex.onlinedelivery;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornemex.toolbar.Toolbar;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.adapters.FoodMenuAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.DatabaseHelper;
import me.ralrarex.classes.Food;
import me.ralrarex.classes.Functions;
import me.ralrarex.ui.CounterFab;

/**
 * Lists the foods of the open branch (FoodsMenu.foodList) that are in the local favorites table,
 * with the same cards as the menu, and opens ShoppingBag from the counter button. FoodMenuAdapter
 * hides a card when its food is unfavorited and broadcasts FAV_BROADCAST when its dialog closes.
 */
public class FavoriteFoods extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * This is the action favReceiver listens for. favReceiver reads a boolean extra named "fav"
     * from it, which defaults to true when absent, so only an explicit false triggers a reload.
     */
    public static final String FAV_BROADCAST = "me.ralrarex.onlinedelivery.FavoriteFoods.FAV_BROADCAST";

    /**
     * Both are null while no FavoriteFoods screen exists.
     */
    public static CounterFab counterFab;
    /**
     * Set in onCreate. It is cleared in onDestroy only by the same instance, so a newer screen
     * that already replaced it is not wiped by an older screen's late destroy.
     */
    private static FavoriteFoods instance;

    private List<Food> favoriteList;
    private RecyclerView recyclerView;
    private TextView txtEmpty;
    private View layoutReveal;

    /**
     * Registered in onCreate and unregistered in onDestroy through LocalBroadcastManager, so it
     * only receives broadcasts sent inside this app.
     */
    private final BroadcastReceiver favReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // false: none of the listed foods is a favorite any more.
            if (!intent.getBooleanExtra("fav", true))
                loadFavorites();
        }
    };

    public static FavoriteFoods getInstance() {
        return instance;
    }

    /**
     * Sums the count of each ordered item: two of one food and one of another give 3. An empty
     * order list gives 0.
     */
    private static int getTotalOrderedFood() {
        int result = 0;
        for (int i = 0; i < AppConfig.ORDERED_FOOD_LIST.size(); i++)
            result = result + AppConfig.ORDERED_FOOD_LIST.get(i).getCount();
        return result;
    }

    /**
     * Static so that it can be called while no screen exists; the null check makes it do nothing
     * then.
     */
    public static void updateTxtCounter() {
        if (counterFab != null)
            counterFab.setCount(getTotalOrderedFood());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets AppCompat load vector drawables from resources on older Android versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.favorite_foods);
        instance = this;

        Functions.setLocal();
        favoriteList = new ArrayList<>();
        recyclerView = findViewById(R.id.favoriteRecyclerView);
        txtEmpty = findViewById(R.id.txtEmpty);
        layoutReveal = findViewById(R.id.layoutReveal);
        // The static field is assigned from this screen's layout, so updateTxtCounter updates the
        // newest screen's button.
        counterFab = findViewById(R.id.counterFab);
        counterFab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5d6269")));
        counterFab.setOnClickListener(view -> revealActivity());
        txtEmpty.setTypeface(Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf"));

        initToolbar();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        // loadFavorites decides whether the button is shown; updateTxtCounter afterwards only sets
        // its number.
        loadFavorites();
        updateTxtCounter();

        LocalBroadcastManager.getInstance(this).registerReceiver(favReceiver, new IntentFilter(FAV_BROADCAST));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AppController is told of the foreground screen here and cleared again in onPause, so the
        // two calls must stay paired.
        AppController.activityResumed();
        AppController.setRunningActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the screen goes away, because the receiver calls loadFavorites, which
        // touches this screen's views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(favReceiver);
        // A newer FavoriteFoods may already have replaced both statics in its own onCreate; only
        // clear them if they still belong to this screen.
        if (instance == this) {
            instance = null;
            counterFab = null;
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the list from the favorites table, in menu order; with none left the empty-state
     * text shows and the counter button hides.
     */
    private void loadFavorites() {
        // Cleared first so that a reload does not duplicate entries.
        favoriteList.clear();
        // A null result is handled like an empty table: the list stays empty and the empty text
        // shows.
        List<me.ralrarex.classes.FavoriteFoods> favorites = new DatabaseHelper(this).getFavList();
        // The outer loop runs over the menu, so matches come out in menu order. The break keeps a
        // food from being added twice if its id appears more than once. For example, a menu [A, B,
        // C] with favorites {C, A} gives [A, C]. A favorite absent from this menu is not shown.
        if (favorites != null)
            for (Food food : FoodsMenu.foodList)
                for (me.ralrarex.classes.FavoriteFoods favorite : favorites)
                    if (favorite.getId() == food.getID()) {
                        favoriteList.add(food);
                        break;
                    }

        // A new adapter is built on each load instead of notifying the old one. It receives the
        // selected branch's current max discount and this activity.
        recyclerView.setAdapter(new FoodMenuAdapter(favoriteList, getBaseContext(), AppConfig.SELECTED_BRANCH.getCurrentMaxDiscount(), this));
        if (favoriteList.size() > 0) {
            txtEmpty.setVisibility(View.GONE);
            counterFab.show();
        } else {
            txtEmpty.setVisibility(View.VISIBLE);
            counterFab.hide();
        }
    }

    private void revealActivity() {
        // Made visible before the reveal starts, because a reveal on a hidden view would show
        // nothing.
        layoutReveal.setVisibility(View.VISIBLE);
        // The reveal centre is the midpoint of the button's bounds; for example, left 900 and
        // right 1044 give x 972.
        int x = (counterFab.getLeft() + counterFab.getRight()) / 2;
        int y = (counterFab.getTop() + counterFab.getBottom()) / 2;
        // The end radius is the distance from that centre to the point (0,0). For example, x 972
        // and y 1800 give about 2046.
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(layoutReveal, x, y, 0, (float) Math.hypot(x, y));
        circularReveal.setInterpolator(new AccelerateDecelerateInterpolator());
        circularReveal.setDuration(400);
        circularReveal.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Resets the shared foods discount just before ShoppingBag opens.
                AppConfig.TOTAL_FOODS_DISCOUNT = 0;
                // NO_ANIMATION leaves the reveal as the only visible transition. finish then
                // removes this screen, so back from ShoppingBag does not return here.
                startActivity(new Intent(FavoriteFoods.this, ShoppingBag.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                counterFab.hide();
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        circularReveal.start();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(getString(R.string.FavoriteFoodsTitle));
        toolbarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf"));
        // The title is set regardless; only the click listener depends on the toolbar being found.
        if (toolbar != null)
            toolbar.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the home item closes the screen, but true is returned for every item, so each click
        // counts as handled.
        if (item.getItemId() == android.R.id.home) {
            // Hides the counter button before finishing, as the reveal path also does.
            counterFab.hide();
            finish();
        }
        return true;
    }
}
