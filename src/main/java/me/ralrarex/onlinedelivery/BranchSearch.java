/*
 * Shows the branches from Branchs.backupList whose names contain a keyword. The first keyword
 * comes from the "query" intent extra. Later keywords come from submitting text in the search view
 * or tapping a suggestion, and both paths go through getData. getData refills the shared branches
 * list and switches between the result list and the no-result layout. initUI must run first in
 * onCreate because it creates branches and looks up the views that the later steps use. A static
 * instance is kept for other code to reach while the activity lives.
 */
package me.ralrarex.onlinedelivery;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lapism.searchview.SearchAdapter;
import com.lapism.searchview.SearchItem;
import com.lapism.searchview.SearchView;
import com.nornemex.toolbar.Toolbar;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.adapters.BranchAdapter;
import me.ralrarex.application.AppController;
import me.ralrarex.classes.Branch;
import me.ralrarex.classes.Functions;

public class BranchSearch extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {
    private Toolbar toolbar;
    /**
     * Set in onCreate and cleared in onDestroy. Read it through getInstance and expect null when
     * no search screen exists.
     */
    public static BranchSearch branchSearchInstance;

    /**
     * Stays null when the intent has no extras or no "query" entry.
     */
    private String searchedKeyword;

    private RecyclerView searchResultRecyclerView;
    private TextView notBranchFoundTitle,notBranchFoundDesc;
    private RelativeLayout noResultLayout;

    /**
     * Created in initUI and then cleared and refilled in place by searchInBranch, so the same list
     * object backs each adapter built here.
     */
    private List<Branch> branches;// Where Searched Result Branchs Will Bind TO

    private BranchAdapter branchAdapter;


    public static BranchSearch getInstance()
    {
        return branchSearchInstance;
    }

    private SearchView searchView;

    /**
     * Back first closes an open search view, and only a second back leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (searchView != null && searchView.isSearchOpen()) {
            searchView.close(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.branch_search);
        branchSearchInstance = this;
        // The returned analytics instance is not kept. The call only obtains it for this context.
        FirebaseAnalytics.getInstance(this);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            searchedKeyword = b.getString("query");
        }
        initUI();
        initToolbar();
        setFonts();
        // Runs before the adapter is built, so onCreate can decide between the list and the
        // no-result layout.
        searchInBranch();


        // Needs the searchView field, which initUI fills.
        setSearchView();

        searchResultRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        searchResultRecyclerView.setLayoutManager(layoutManager);

        // Exactly one of the result list and the no-result layout is left visible.
        if(branches != null && branches.size() > 0)
        {
            branchAdapter = new BranchAdapter(branches, getBaseContext(), true);
            searchResultRecyclerView.setAdapter(branchAdapter);
            noResultLayout.setVisibility(View.GONE);
            searchResultRecyclerView.setVisibility(View.VISIBLE);
        }
        else
        {
            noResultLayout.setVisibility(View.VISIBLE);
            searchResultRecyclerView.setVisibility(View.GONE);
        }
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

    @Override
    protected void onDestroy() {
        branchSearchInstance = null;
        super.onDestroy();
    }

    /**
     * Uses String.contains, so matching is case-sensitive and by substring. For example, keyword
     * "Pizza" matches "Pizza House" but not "pizza house". Results keep the order of backupList.
     */
    private void searchInBranch(){
        // Clearing first keeps repeated searches from stacking old matches onto new ones.
        branches.clear();
        for(int i = 0;i < Branchs.backupList.size();i++)
        {
            if(Branchs.backupList.get(i).getName().contains(searchedKeyword))
                branches.add(Branchs.backupList.get(i));
        }
    }

    /**
     * Sets the keyword used by searchInBranch, updates the title, reruns the search and redraws
     * the result area.
     */
    private void getData(String keyword){
        searchedKeyword = keyword;
        if(toolbar != null)
            ((TextView) findViewById(R.id.toolbarTitle)).setText(getString(R.string.ActivitySearchResult,keyword));

        if(branches != null && branches.size() > 0)
        {
            branches.clear();
        }
        searchInBranch();
        if(branches.size() > 0){
            noResultLayout.setVisibility(View.GONE);
            searchResultRecyclerView.setVisibility(View.VISIBLE);
            // A new adapter is attached for each search rather than reusing the one from onCreate,
            // which may never have been created if the first search found nothing.
            branchAdapter = new BranchAdapter(branches,getBaseContext(), true);
            searchResultRecyclerView.setAdapter(branchAdapter);
            branchAdapter.notifyDataSetChanged();
        }
        else
        {
            noResultLayout.setVisibility(View.VISIBLE);
            searchResultRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * All configuration is skipped when the layout has no searchView.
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

            Typeface myCustomFont = Typeface.createFromAsset(this.getAssets(), "IRANSansMobile.ttf");
            searchView.setTypeface(myCustomFont);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Closes the search view first so the results are visible once getData redraws
                    // them.
                    searchView.close(true);
                    getData(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves typing to the view. Results change only on submit or
                    // on a suggestion tap.
                    return false;
                }
            });
            searchView.setOnOpenCloseListener(new SearchView.OnOpenCloseListener() {
                @Override
                public void onOpen() {
                    // Slides the toolbar up by its bottom coordinate to move it out of view while
                    // the search view is open. onClose slides it back to 0.
                    if(toolbar != null)
                        toolbar.animate().translationY(-toolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
                }

                @Override
                public void onClose() {
                    if(toolbar != null)
                        toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();

                }
            });


            // Suggestions are every branch name in backupList, in list order, taken once when the
            // view is set up.
            List<SearchItem> suggestionsList = new ArrayList<>();
            for(int i = 0;i < Branchs.backupList.size();i++)
                suggestionsList.add(new SearchItem(Branchs.backupList.get(i).getName()));
            SearchAdapter searchAdapter = new SearchAdapter(this, suggestionsList);
            // A tapped suggestion's text is read from the row view and searched exactly like a
            // submitted query. The view is closed with false here instead of the true used on
            // submit.
            searchAdapter.setOnItemClickListener((view, position) -> {
                searchView.close(false);
                TextView tv = view.findViewById(R.id.textView_item_text);
                String query = tv.getText().toString();
                getData(query);
            });
            searchView.setAdapter(searchAdapter);

        }

    }
    /**
     * The title is formatted from searchedKeyword, so it reflects the intent query until getData
     * replaces it.
     */
    private void initToolbar() {
        TextView toolbarTitle = this.findViewById(R.id.toolbarTitle);
        Typeface myCustomFont = Typeface.createFromAsset(this.getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(getString(R.string.ActivitySearchResult,searchedKeyword));
        toolbarTitle.setTypeface(myCustomFont);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
        }
    }
    /**
     * Looks up the toolbar, so later toolbar checks depend on this running first.
     */
    private void initUI() {
        Functions.setLocal();
        branches = new ArrayList<>();
        toolbar = this.findViewById(R.id.toolbar);

        searchResultRecyclerView = this.findViewById(R.id.searchResultRecyclerView);
        noResultLayout = this.findViewById(R.id.noResultLayout);
        notBranchFoundTitle = this.findViewById(R.id.notBranchFoundTitle);
        notBranchFoundDesc = this.findViewById(R.id.notBranchFoundDesc);
        searchView = this.findViewById(R.id.searchView);
    }

    private void setFonts() {
        Typeface iranSansFont = Typeface.createFromAsset(this.getAssets(), "IRANSansMobile.ttf");
        Typeface iranSansfontLight = Typeface.createFromAsset(this.getAssets(), "IRANSansMobile_Light.ttf");
        notBranchFoundTitle.setTypeface(iranSansFont);
        notBranchFoundDesc.setTypeface(iranSansfontLight);
    }


    /**
     * Home finishes the activity and the search action opens the search view. Every item is
     * reported as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_search) {
            searchView.open(true);
        }
        return true;
    }
}
