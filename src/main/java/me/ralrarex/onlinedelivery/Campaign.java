/*
 * Shows the branches belonging to a campaign. The title and an integer list "branchs" are read
 * from the intent extras, and each id is matched against Branchs.backupList. The matches are shown
 * through BranchAdapter with its third argument set to false. Resume and pause are reported to
 * AppController, and the toolbar home item closes the screen.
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
import me.ralrarex.application.AppController;
import me.ralrarex.classes.Branch;
import me.ralrarex.classes.Functions;

public class Campaign extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.campaign);
        Functions.setLocal();

        Bundle b = getIntent().getExtras();
        // The extras are read without a null check, so callers must always supply "title" and
        // "branchs".
        String campaignTitle = b.getString("title");

        initToolbar(campaignTitle);

        ArrayList<Integer> branchs = b.getIntegerArrayList("branchs");

        RecyclerView recyclerView = findViewById(R.id.branchRecyclerView);

        // The branch list is resolved once here. Later changes to backupList do not reach this
        // adapter.
        BranchAdapter adapter = new BranchAdapter(getBranchs(branchs), this, false);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Output keeps the order of branchIDs, not the order of backupList. The break takes only the
     * first match for each id, and ids with no matching branch are skipped. For example, ids [5,
     * 2] with both loaded give [branch 5, branch 2]. An id listed twice yields two rows.
     */
    private List<Branch> getBranchs(ArrayList<Integer> branchIDs){
        List<Branch> branchs = new ArrayList<>();

        for(int i = 0;i < branchIDs.size(); i++)
        {
            for(int j = 0; j < Branchs.backupList.size();j++)
            {
                if(Branchs.backupList.get(j).getID() == branchIDs.get(i))
                {
                    branchs.add(Branchs.backupList.get(j));
                    break;
                }
            }
        }

        return branchs;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.activityResumed();
        // Registered as the running activity while visible and cleared again in onPause.
        AppController.setRunningActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }


    /**
     * Shows the campaign title from the extras in the custom font. The menu listener is attached
     * only if the toolbar view exists.
     */
    private void initToolbar(String campaignTitle) {
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        TextView toolbarTitle = this.findViewById(R.id.toolbarTitle);
        Typeface myCustomFont = Typeface.createFromAsset(this.getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(campaignTitle);
        toolbarTitle.setTypeface(myCustomFont);
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(this);
        }
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Reported as handled for every item, though only home does anything.
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return handled;
    }
}
