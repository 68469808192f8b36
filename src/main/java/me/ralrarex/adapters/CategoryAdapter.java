/*
 * Lists categories in a ListView-style BaseAdapter, copying the given list at construction. Later
 * changes to the caller's list are therefore not reflected. Each row shows the category name, uses
 * typefaces from the assets, and is coloured with the disabled-button colour.
 */
package me.ralrarex.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.classes.BranchCategory;
import me.ralrarex.onlinedelivery.R;

@SuppressWarnings("ALL")
public class CategoryAdapter extends BaseAdapter {
    /**
     * Created lazily on the first getView call, then reused for every row.
     */
    private LayoutInflater inflater;
    private final Activity activity;
    private final List<BranchCategory> branchCategoryList;

    public CategoryAdapter(List<BranchCategory> branchCategoryList, Activity activity) {
        this.activity = activity;
        // Copied into a new list, so the adapter's contents are fixed for its lifetime.
        this.branchCategoryList = new ArrayList<>();
        this.branchCategoryList.addAll(branchCategoryList);
    }

    @Override
    public int getCount() {
        return branchCategoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return branchCategoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the category's own ID, not its position.
        return branchCategoryList.get(position).getID();
    }

    @Override
    public View getView(int position, View rootView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // A recycled row view is reused as is. A new one is inflated with a null parent, so layout
        // params on the layout's root are not applied.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.category_row, null);

        TextView txtCategoryIcon = rootView.findViewById(R.id.txtCategoryIcon);
        TextView txtCategory = rootView.findViewById(R.id.txtCategory);

        // Both typefaces are loaded from assets again on every getView call.
        Typeface iranSansTypeFace = Typeface.createFromAsset(activity.getAssets(), "IRANSansMobile.ttf");
        Typeface ralrarexIconTypeFace = Typeface.createFromAsset(activity.getAssets(), "narenjapp.ttf");

        txtCategoryIcon.setTypeface(ralrarexIconTypeFace);
        txtCategory.setTypeface(iranSansTypeFace);

        // Every row gets the same disabled-button colour, regardless of the category. The icon's
        // text is not set here.
        txtCategory.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.disableButton));
        txtCategoryIcon.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.disableButton));

        txtCategory.setText(branchCategoryList.get(position).getCategory());

        return rootView;
    }

}
