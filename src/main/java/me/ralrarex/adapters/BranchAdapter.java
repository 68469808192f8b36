/*
 * Binds branches into RecyclerView cards that show name, image, rating, distance, discount, an
 * offline overlay and a bookmark toggle. Bookmarked ids are copied from the database into an
 * in-memory list, which binding reads. That list is reloaded after each toggle or through
 * updateBookmarks. A card tap resets the shared order state in AppConfig and selects the branch by
 * id from AppConfig.BRANCH_LIST. It then restores that branch's saved shopping bag, if any, and
 * starts FoodsMenu. When the adapter was built for search, the tap also finishes the BranchSearch
 * screen.
 */
package me.ralrarex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.DatabaseHelper;
import me.ralrarex.cache.ImageCacheManager;
import me.ralrarex.classes.Branch;
import me.ralrarex.onlinedelivery.BranchSearch;
import me.ralrarex.onlinedelivery.FoodsMenu;
import me.ralrarex.onlinedelivery.R;
import me.ralrarex.ui.CircleImageView;

@SuppressWarnings("ALL")
public class BranchAdapter extends RecyclerView.Adapter<BranchAdapter.BranchViewHolder> {
    private final Context context;
    private final List<Branch> branchList;
    /**
     * When true, a card tap also finishes the current BranchSearch instance, if one exists.
     */
    private final boolean fromSearch;
    /**
     * Bookmarked branch ids kept in memory, so binding a row does not query the database. It must
     * be reloaded after any change to the stored bookmarks, or the icons go stale.
     */
    private final List<Integer> bookmarks;

    public BranchAdapter(List<Branch> branchList, Context context, boolean fromSearch) {
        this.branchList = branchList;
        this.context = context;
        this.fromSearch = fromSearch;
        bookmarks = new ArrayList<>();
        // Read once here. Bookmarks changed outside this adapter show up only after
        // updateBookmarks is called.
        bookmarks.addAll(new DatabaseHelper(context).getBranchBookmark());
    }

    @NonNull
    @Override
    public BranchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the card parent-derived layout
        // params. The cast in onBindViewHolder needs the card's own params to be
        // LinearLayout.LayoutParams.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.branch_cardview, parent, false);
        return new BranchViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(@NonNull final BranchViewHolder branchViewHolder, final int position) {
        // Margins depend on position: 8dp left and right always, and 5dp top and bottom in
        // general. The first card gets 10dp on top, and the last card gets 150dp at the bottom. On
        // a density-2 screen, 8dp becomes 16px and 150dp becomes 300px, with the int cast
        // truncating any fraction.
        LinearLayout.LayoutParams cardViewParams = (LinearLayout.LayoutParams) branchViewHolder.cardView.getLayoutParams();
        int px;
        Resources r = context.getResources();
        // The last-item test runs before the first-item test. A one-item list therefore gets the
        // last-card margins (5dp top, 150dp bottom), not the 10dp top.
        if (position == (branchList.size() - 1)) {
            px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
            int vPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
            cardViewParams.setMargins(px, vPX, px, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, r.getDisplayMetrics()));
            branchViewHolder.cardView.setLayoutParams(cardViewParams);
        } else if (position == 0) {
            px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
            int vPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
            cardViewParams.setMargins(px, vPX, px, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics()));
            branchViewHolder.cardView.setLayoutParams(cardViewParams);
        } else {
            px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
            int vPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
            cardViewParams.setMargins(px, vPX, px, vPX);
            branchViewHolder.cardView.setLayoutParams(cardViewParams);
        }


        branchViewHolder.txtBranchName.setText(branchList.get(position).getName());
        // The icon comes from the cached bookmark list, not from the database.
        branchViewHolder.imgBookmark.setImageDrawable(ContextCompat.getDrawable(context, isInBookmarks(branchList.get(position).getID()) ? R.drawable.ic_bookmark_selected : R.drawable.ic_bookmark));
        if (branchList.get(position).isOnline()) {
            branchViewHolder.offlineLayout.setVisibility(View.GONE);
        } else {
            branchViewHolder.offlineLayout.setVisibility(View.VISIBLE);
            // Raises the overlay above its siblings so it covers the card's other content.
            branchViewHolder.offlineLayout.bringToFront();
        }

        // A distance of zero or less hides the whole distance row instead of showing an empty
        // value.
        if (branchList.get(position).getDistance() > 0) {
            branchViewHolder.distanceLayout.setVisibility(View.VISIBLE);
            branchViewHolder.txtDistance.setText(branchList.get(position).getDistanceText());
        } else {
            branchViewHolder.distanceLayout.setVisibility(View.GONE);
        }

        // A total rate of exactly 0 counts as not rated. It gets the not-rated background and the
        // placeholder "-.-" instead of a number.
        setRateLayout(branchList.get(position).getBranchComments().getTotalRate(), branchViewHolder.rateLayout);
        if (branchList.get(position).getBranchComments().getTotalRate() == 0f) {
            branchViewHolder.txtRate.setText("-.-");
        } else {
            branchViewHolder.txtRate.setText(String.valueOf(branchList.get(position).getBranchComments().getTotalRate()));
        }
        // Shows the comment count in parentheses, for example 12 becomes "(12)".
        branchViewHolder.txtRateCount.setText("(" + branchList.get(position).getBranchComments().getCount() + ")");
        branchViewHolder.txtBranchCategory.setText(branchList.get(position).getCategoryText());
        branchViewHolder.txtAddress.setText(branchList.get(position).getAddress());
        ImageLoader loader = ImageCacheManager.getInstance().getImageLoader();
        // Volley's ImageLoader first calls onResponse synchronously with isImmediate true,
        // carrying the cached bitmap or null. It calls again when a network load finishes. Each
        // call sets the bitmap and replays the 500 ms fade-in.
        loader.get(branchList.get(position).getImgURL(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                branchViewHolder.imgBranch.setImageBitmap(bitmap);
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                animation.setDuration(500);
                branchViewHolder.imgBranch.startAnimation(animation);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a failed load the circle image falls back to the blank-branch vector
                // drawable.
                branchViewHolder.imgBranch.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.logo_for_blank_branches, null));
            }
        });
        // The selected branch is taken from the global AppConfig.BRANCH_LIST by id, not from this
        // adapter's list item. If no match is found, it becomes an empty Branch. Ordered foods and
        // bags are cleared first, so the menu starts with only this branch's saved bag.
        branchViewHolder.cardView.setOnClickListener(view -> {
            AppConfig.SELECTED_BRANCH = null;
            AppConfig.SELECTED_BRANCH = getBranchById(branchList.get(position).getID());
            AppConfig.ORDERED_FOOD_LIST.clear();
            AppConfig.BAGS.clear();

            if (new DatabaseHelper(context).branchHasShoppingBag(branchList.get(position).getID()))
                AppConfig.BAGS.addAll(new DatabaseHelper(context).getShoppingBag(branchList.get(position).getID()));
            Intent intent = new Intent(context, FoodsMenu.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity.
            // Android requires this flag to start an activity from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // The search screen is closed only after the menu activity has been started.
            if (fromSearch && BranchSearch.getInstance() != null) {
                BranchSearch.getInstance().finish();
            }
        });

        if (branchList.get(position).getCurrentMaxDiscount() > 0) {
            // The discount is shown with a leading percent sign, so 15 becomes "%15". A maximum of
            // zero or less hides the discount badge.
            branchViewHolder.txtDiscount.setText("%" + branchList.get(position).getCurrentMaxDiscount());
            branchViewHolder.discountLayout.setVisibility(View.VISIBLE);
        } else {
            branchViewHolder.discountLayout.setVisibility(View.GONE);
        }

        // The toggle writes to the database, then reloads the full id list from it. It then
        // rebinds every row so that all icons match the stored state.
        branchViewHolder.imgBookmark.setOnClickListener(view -> {
            int id = branchList.get(position).getID();
            if (isInBookmarks(id)) {
                new DatabaseHelper(context).deleteBranchBookmark(id);
            } else {
                new DatabaseHelper(context).addBranchBookmark(id);
            }
            bookmarks.clear();
            bookmarks.addAll(new DatabaseHelper(context).getBranchBookmark());
            notifyDataSetChanged();
        });
    }

    /**
     * Linear scan over the cached ids. An id that appears more than once still returns true on the
     * first match.
     */
    private boolean isInBookmarks(int id) {
        for (int bookmark : bookmarks) {
            if (bookmark == id)
                return true;
        }
        return false;
    }

    /**
     * For callers whose screens change bookmarks elsewhere. It reloads the ids and rebinds all
     * rows.
     */
    public void updateBookmarks() {
        bookmarks.clear();
        bookmarks.addAll(new DatabaseHelper(context).getBranchBookmark());
        notifyDataSetChanged();
    }

    /**
     * Never returns null. A branch id missing from AppConfig.BRANCH_LIST yields a newly
     * constructed Branch.
     */
    private Branch getBranchById(int branchID) {
        for (int i = 0; i < AppConfig.BRANCH_LIST.size(); i++) {
            if (AppConfig.BRANCH_LIST.get(i).getID() == branchID)
                return AppConfig.BRANCH_LIST.get(i);
        }
        return new Branch();
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void setRateLayout(float rate, LinearLayout rateLayout) {
        if (rate == 0) {
            rateLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rate_background_normal_not_rated));
        } else if (rate < 1) {
            rateLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rate_background_normal_0_1));
        } else if (rate < 2) {
            rateLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rate_background_normal_1_2));
        } else if (rate < 3) {
            rateLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rate_background_normal_2_3));
        } else if (rate < 4) {
            rateLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rate_background_normal_3_4));
        } else if (4 <= rate && rate <= 5) {
            rateLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rate_background_normal_4_5));
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return branchList.size();
    }

    /**
     * Each position gets its own view type, so RecyclerView reuses a holder only for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Looks up the card's views and applies typefaces once, when the holder is created. Three
     * typefaces are loaded from assets for every new holder.
     */
    static class BranchViewHolder extends RecyclerView.ViewHolder {
        TextView txtBranchName;
        TextView txtDiscount;
        CircleImageView imgBranch;
        CardView cardView;
        LinearLayout rateLayout;
        TextView txtRateIcon;
        TextView txtRate;
        TextView txtRateCount;
        View viewLine;
        TextView txtBranchCategory;
        TextView txtAddress;
        LinearLayout distanceLayout;
        TextView txtDistanceIcon;
        TextView txtDistance;
        RelativeLayout offlineLayout;
        FrameLayout discountLayout;
        ImageView imgDiscount;
        ImageView imgBookmark;
        TextView offlineText;
        /**
         * Used only to reach the app's assets for the typefaces.
         */
        private final Context vhContext;

        BranchViewHolder(View view, Context context) {
            super(view);
            vhContext = context;
            findElements();
            setFonts();
        }

        private void findElements() {
            cardView = itemView.findViewById(R.id.branchCardView);
            txtBranchName = itemView.findViewById(R.id.txtBranchName);
            discountLayout = itemView.findViewById(R.id.imgLayout);
            imgBookmark = itemView.findViewById(R.id.imgBookmark);
            imgDiscount = itemView.findViewById(R.id.imgDiscount);
            txtDiscount = itemView.findViewById(R.id.txtDiscount);
            imgBranch = itemView.findViewById(R.id.imgBranch);
            rateLayout = itemView.findViewById(R.id.rateLayout);
            txtRateIcon = itemView.findViewById(R.id.txtRateIcon);
            txtRate = itemView.findViewById(R.id.txtRate);
            txtRateCount = itemView.findViewById(R.id.txtRateCount);
            viewLine = itemView.findViewById(R.id.viewLine);
            txtBranchCategory = itemView.findViewById(R.id.txtBranchCategory);
            txtAddress = itemView.findViewById(R.id.txtAddress);
            distanceLayout = itemView.findViewById(R.id.distanceLayout);
            txtDistance = itemView.findViewById(R.id.txtDistance);
            txtDistanceIcon = itemView.findViewById(R.id.txtDistanceIcon);
            offlineLayout = itemView.findViewById(R.id.offlineLayout);
            offlineText = itemView.findViewById(R.id.offlineText);
        }

        private void setFonts() {
            Typeface iranSansTypeFace = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile.ttf");
            Typeface iranSansLightTypeFace = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Light.ttf");
            Typeface ralrarexIconTypeFace = Typeface.createFromAsset(vhContext.getAssets(), "narenjapp.ttf");
            offlineText.setTypeface(iranSansTypeFace);
            txtBranchName.setTypeface(iranSansTypeFace);
            txtDiscount.setTypeface(iranSansTypeFace);
            txtRate.setTypeface(iranSansTypeFace);
            txtRateCount.setTypeface(iranSansLightTypeFace);
            txtRateIcon.setTypeface(ralrarexIconTypeFace);
            txtBranchCategory.setTypeface(iranSansLightTypeFace);
            txtAddress.setTypeface(iranSansLightTypeFace);
            txtDistanceIcon.setTypeface(ralrarexIconTypeFace);
            txtDistance.setTypeface(iranSansLightTypeFace);
        }
    }
}
