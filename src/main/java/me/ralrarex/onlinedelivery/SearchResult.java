/*
 * Shows the foods whose names contain a search keyword, taken first from the "query" extra and
 * later from the in-page search box. onCreate runs initUI, setFonts, initToolbar and searchInFoods
 * in that order, since the search needs the keyword and a fresh resultList, and the adapter needs
 * the results. getData repeats the search for each new query and builds a new adapter. A floating
 * counter shows the total quantity in AppConfig.ORDERED_FOOD_LIST; tapping it expands a reveal
 * layer, then opens ShoppingBag and finishes this screen.
 */
package me.ralrarex.onlinedelivery;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lapism.searchview.SearchAdapter;
import com.lapism.searchview.SearchItem;
import com.lapism.searchview.SearchView;
import com.nornemex.toolbar.Toolbar;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.adapters.FoodMenuAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.classes.Food;
import me.ralrarex.classes.Functions;
import me.ralrarex.ui.CounterFab;

public class SearchResult extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Keyword now shown; set from the launching intent and replaced by each new query in getData.
     */
    private String searchedKeyword;
    /**
     * Foods matched by the current keyword; searchInFoods only appends, so a new search must clear
     * it first.
     */
    private List<Food> resultList;

    private FoodMenuAdapter foodMenuAdapter;

    private RecyclerView recyclerView;

    private TextView txtNoResultText, txtSuggest;

    private RelativeLayout noResultLayout;

    private Toolbar toolbar;
    private SearchView searchView;
    /**
     * Static so that updateTxtCounter can reach it without an instance; it holds the fab found by
     * the latest initUI.
     */
    public static CounterFab counterFab;

    /**
     * Overlay that the circular reveal grows over the screen before ShoppingBag opens.
     */
    private View layoutReveal;

    /**
     * Sums each ordered entry's count rather than counting entries, so two entries with counts 2
     * and 3 give 5.
     */
    private static int getTotalOrderedFood() {
        int result = 0;
        for (int i = 0; i < AppConfig.ORDERED_FOOD_LIST.size(); i++)
            result = result + AppConfig.ORDERED_FOOD_LIST.get(i).getCount();
        return result;
    }

    /**
     * Does nothing until counterFab has been set; an empty order list shows 0 without summing.
     */
    public static void updateTxtCounter() {
        if (counterFab != null) {
            if (AppConfig.ORDERED_FOOD_LIST.size() > 0)
                counterFab.setCount(getTotalOrderedFood());
            else
                counterFab.setCount(0);
        }
    }

    /**
     * Must run before setFonts, initToolbar and searchInFoods, which use the views found here and
     * the empty resultList created here.
     */
    private void initUI() {
        Functions.setLocal();
        resultList = new ArrayList<>();
        txtNoResultText = findViewById(R.id.txtNoResultText);
        txtSuggest = findViewById(R.id.txtSuggest);
        recyclerView = findViewById(R.id.searchResultRecyclerView);
        toolbar = findViewById(R.id.toolbar);
        searchView = findViewById(R.id.searchView);
        counterFab = findViewById(R.id.counterFab);
        counterFab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5d6269")));
        layoutReveal = findViewById(R.id.layoutReveal);
    }

    private void setFonts() {
        Typeface iranSans = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface iranSansLight = Typeface.createFromAsset(getAssets(), "IRANSansMobile_Light.ttf");
        txtNoResultText.setTypeface(iranSans);
        txtSuggest.setTypeface(iranSansLight);
    }

    /**
     * Registers this screen with AppController as the running activity; onPause clears it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppController.activityResumed();
        AppController.setRunningActivity(SearchResult.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.search_result);
        noResultLayout = findViewById(R.id.noResultLayout);
        // The keyword comes from the "query" string extra of the launching intent.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            searchedKeyword = bundle.getString("query");
        initUI();
        setFonts();
        initToolbar();
        // Fills resultList before the branch below decides between the result list and the
        // no-result layout.
        searchInFoods();
        setSearchView();

        counterFab.setOnClickListener(view -> revealActivity());

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // With no matches, the no-result layout shows and the counter is hidden until the search
        // view's onClose shows it again.
        if (resultList != null && resultList.size() > 0) {
            foodMenuAdapter = new FoodMenuAdapter(resultList, getBaseContext(), AppConfig.SELECTED_BRANCH.getCurrentMaxDiscount(), this);
            recyclerView.setAdapter(foodMenuAdapter);
        } else {
            noResultLayout.setVisibility(View.VISIBLE);
            counterFab.hide();
        }
        // Brings the counter in line with the current order list, once initUI has found the fab.
        updateTxtCounter();
    }

    /**
     * Opens the shopping bag after a circular reveal from the counter's centre on Lollipop and
     * later, and at once on older versions.
     */
    private void revealActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutReveal.setVisibility(View.VISIBLE);
            // The integer sum is halved before the float conversion, so an odd sum loses its half:
            // left 900 and right 1061 give 980.
            float x = (counterFab.getLeft() + counterFab.getRight()) / 2;
            float y = (counterFab.getTop() + counterFab.getBottom()) / 2;
            // The reveal's centre: with left 900, right 1060 and width 160, x = 980 and
            // max(980, 160 - 980) stays 980.
            float centerX = Math.max(x, counterFab.getWidth() - x);
            float centerY = Math.max(y, counterFab.getHeight() - y);
            // The end radius is the distance from the fab's centre to the parent's top-left
            // corner; x 980 and y 1700 give about 1962 pixels.
            float finalRadius = (float) Math.hypot(x, y);
            Animator circularReveal = ViewAnimationUtils.createCircularReveal(layoutReveal, (int) centerX, (int) centerY, 0, finalRadius);
            circularReveal.setInterpolator(new AccelerateDecelerateInterpolator());
            circularReveal.setDuration(400);
            circularReveal.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The shopping bag starts only once the animation ends; the discount total is
                    // zeroed before it opens, and finish removes this screen from the back stack.
                    AppConfig.TOTAL_FOODS_DISCOUNT = 0;
                    startActivity(new Intent(SearchResult.this, ShoppingBag.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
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
        } else {
            // Below Lollipop there is no circular reveal, so the same steps run at once.
            AppConfig.TOTAL_FOODS_DISCOUNT = 0;
            startActivity(new Intent(this, ShoppingBag.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            counterFab.hide();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search box and leaves the screen only when no box is open.
        if (searchView != null)
            if (searchView.isSearchOpen())
                searchView.close(true);
            else
                super.onBackPressed();
        else
            super.onBackPressed();
    }

    /**
     * Sets up the in-page search box; both submitted queries and tapped suggestions go through
     * getData, which searches again on this same screen.
     */
    private void setSearchView() {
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

            Typeface iranSans = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
            searchView.setTypeface(iranSans);

            // A submitted query closes the box, then searches again with that text.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchView.close(true);
                    getData(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }

            });
            // Opening hides the counter and slides the toolbar up by its bottom edge; closing
            // shows the counter and slides the toolbar back to 0.
            searchView.setOnOpenCloseListener(new SearchView.OnOpenCloseListener() {
                @Override
                public void onOpen() {
                    if (counterFab != null)
                        counterFab.hide();
                    if (toolbar != null)
                        toolbar.animate().translationY(-toolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
                }

                @Override
                public void onClose() {
                    if (counterFab != null)
                        counterFab.show();
                    if (toolbar != null)
                        toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
                }
            });
            // Suggestions are every food name in FoodsMenu.foodList, read once while the box is
            // set up.
            List<SearchItem> suggestionsList = new ArrayList<>();
            for (int i = 0; i < FoodsMenu.foodList.size(); i++)
                suggestionsList.add(new SearchItem(FoodsMenu.foodList.get(i).getName()));

            SearchAdapter searchAdapter = new SearchAdapter(this, suggestionsList);
            // A tapped suggestion's text is read back from its row's text view and searched like a
            // typed query.
            searchAdapter.setOnItemClickListener((view, position) -> {
                searchView.close(false);
                TextView textView = view.findViewById(R.id.textView_item_text);
                String query = textView.getText().toString();
                getData(query);
            });
            searchView.setAdapter(searchAdapter);
        }
    }

    /**
     * Replaces the keyword and toolbar title, clears the old matches because searchInFoods only
     * appends, then searches again.
     */
    private void getData(String text) {
        searchedKeyword = text;
        if (toolbar != null)
            ((TextView) findViewById(R.id.toolbarTitle)).setText(getString(R.string.ActivitySearchResult, text));
        if (resultList != null && resultList.size() > 0)
            resultList.clear();
        searchInFoods();

        // On a hit, a new adapter is built for the refilled list; on a miss, the no-result layout
        // shows and any earlier adapter is told its data changed.
        if (resultList.size() > 0) {
            noResultLayout.setVisibility(View.GONE);
            foodMenuAdapter = new FoodMenuAdapter(resultList, getBaseContext(), AppConfig.SELECTED_BRANCH.getCurrentMaxDiscount(), this);
            recyclerView.setAdapter(foodMenuAdapter);
            foodMenuAdapter.notifyDataSetChanged();
        } else {
            noResultLayout.setVisibility(View.VISIBLE);
            if (foodMenuAdapter != null)
                foodMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Case-sensitive substring match of the keyword against each food name, appending matches in
     * menu order; searchedKeyword must be non-null here, since String.contains throws on null.
     */
    private void searchInFoods() {
        for (int i = 0; i < FoodsMenu.foodList.size(); i++)
            if (FoodsMenu.foodList.get(i).getName().contains(searchedKeyword))
                resultList.add(FoodsMenu.foodList.get(i));
    }

    private void initToolbar() {
        TextView txtToolbarTitle = findViewById(R.id.toolbarTitle);
        Typeface iranSans = Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        // Title built from the keyword through a format string resource; getData rewrites it for
        // each new query.
        txtToolbarTitle.setText(getString(R.string.ActivitySearchResult, searchedKeyword));
        txtToolbarTitle.setTypeface(iranSans);
        if (toolbar != null)
            toolbar.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for every item, including ids that match neither case.
        switch (item.getItemId()) {
            case R.id.action_search:
                searchView.open(true);
                break;
            // Home hides the counter and closes the screen without the reveal.
            case android.R.id.home:
                if (counterFab != null)
                    counterFab.hide();
                finish();
                break;
        }
        return true;
    }

}
