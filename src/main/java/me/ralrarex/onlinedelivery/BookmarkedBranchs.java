/*
 * Lists the branches the user bookmarked. Bookmarked ids are read from DatabaseHelper, and each id
 * is matched to a Branch in AppConfig.BRANCH_LIST. The matches are shown in a RecyclerView through
 * BranchAdapter with its third argument set to false. The list is built once in onCreate. The
 * toolbar home item closes the screen.
 */
package me.ralrarex.onlinedelivery;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornemex.toolbar.Toolbar;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.adapters.BranchAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.DatabaseHelper;
import me.ralrarex.classes.Branch;

public class BookmarkedBranchs extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.bookmarked_branchs);
        initToolbar();
        initUI();
    }

    private void initUI() {
        RecyclerView recyclerView = this.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets a fresh list at creation time and nothing refreshes it later, so
        // bookmark changes made elsewhere show only when the activity is recreated.
        recyclerView.setAdapter(new BranchAdapter(getBookmarkedBranchs(), this, false));
    }

    /**
     * Output order follows the id order returned by the database. Ids with no matching branch are
     * dropped silently. For example, ids [3, 7] where only branch 3 is loaded give a one-row list.
     */
    private List<Branch> getBookmarkedBranchs(){
        List<Branch> bookmarkedBranchs = new ArrayList<>();
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        List<Integer> ids = databaseHelper.getBranchBookmark();
        for(Integer id:ids){
            Branch branch = getBranchByID(id);
            if(branch != null)
                bookmarkedBranchs.add(branch);
        }
        return bookmarkedBranchs;
    }

    /**
     * Scans the whole list in order and returns the first branch with that id. Returns null when
     * none matches, for example when the branch list is empty.
     */
    private Branch getBranchByID(Integer id) {
        Branch branch = null;

        for (Branch b:AppConfig.BRANCH_LIST)
        {
            if(b.getID() == id){
                branch = b;
                break;
            }
        }

        return branch;
    }

    private void initToolbar() {
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        TextView toolbarTitle = this.findViewById(R.id.toolbarTitle);
        Typeface myCustomFont = Typeface.createFromAsset(this.getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setTypeface(myCustomFont);
        if (toolbar != null) {
            // The listener is attached only if the layout contains the toolbar view.
            toolbar.setOnMenuItemClickListener(this);
        }
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every menu item is reported as handled, including items other than home.
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return handled;
    }
}
