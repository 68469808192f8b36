/*
 * Shows a restaurant branch's reviews in a RecyclerView as one summary header followed by one row
 * per comment. Position 0 is always the header, and position n shows comment n-1 of the
 * BranchComments list, so the item count is the list size plus one. Both view types share
 * CommentViewHolder, which remembers its type and finds and styles only the views for that type.
 * At bind time, three private helpers map each rating to a colour band: a band background for the
 * total rate, a tint for a row's rating bar, and a progress drawable for each sub-rating bar.
 */
package me.ralrarex.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import me.ralrarex.classes.BranchComments;
import me.ralrarex.onlinedelivery.R;

/**
 * Adapter with a fixed header at position 0; every later position maps one-to-one onto the
 * comments list.
 */
public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {

    /**
     * Source of both the header's aggregate rates and the per-row comments; it is read on every
     * bind, so the adapter keeps no copy of its own.
     */
    private final BranchComments branchComments;
    /**
     * Its base context is used to load fonts, drawables and colour lists.
     */
    private final Activity activity;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;


    /**
     * Keeps the given data and activity as they are; nothing is computed until the RecyclerView
     * asks for views.
     */
    public CommentsAdapter(BranchComments branchComments, Activity activity) {

        this.branchComments = branchComments;
        this.activity = activity;

    }


    /**
     * Inflates the header or the row layout and passes the activity's base context to the holder
     * for font loading. The null return is reached only for a type other than the two that
     * getItemViewType produces.
     */
    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_row, parent, false);
            return new CommentViewHolder(itemView, TYPE_ITEM,activity.getBaseContext());
        } else if (viewType == TYPE_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_header, parent, false);
            return new CommentViewHolder(itemView, TYPE_HEADER,activity.getBaseContext());
        }
        return null;
    }

    /**
     * Fills the header from the aggregate rates or a row from the comment at position - 1.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {

        if (holder.typeHolder == TYPE_HEADER) {

            setRateLayout(branchComments.getTotalRate(),holder.rateLayout);
            // The comment count from BranchComments is placed inside the localized label text.
            holder.txtRateCount.setText("( از مجموع " + branchComments.getCount() + " نظر ) :");
            // A total rate of -1 is shown as a placeholder instead of a number. setRateLayout also
            // sends -1 to its not-rated background because -1 falls outside every band.
            if (branchComments.getTotalRate() == -1){
                holder.txtTotalRate.setText("-.-");
            } else {
                holder.txtTotalRate.setText(String.valueOf(branchComments.getTotalRate()));
            }


            // The cast applies before the multiplication, so a delivery rate of 3.7 becomes 3 and
            // then 30. The same value sets the progress and picks the band, and it is always a
            // multiple of 10.
            holder.progressBarDelivery.setProgress((int) branchComments.getDeliveryRate() * 10);
            // A rate of 4.2 gives 40 here, which falls in the 40..50 band of setRateColor.
            setRateColor(holder.progressBarDelivery,(int) branchComments.getDeliveryRate() * 10);
            holder.txtRateDelivery.setText(String.valueOf(branchComments.getDeliveryRate()));

            // Same truncate-then-scale step as for delivery. For example, 2.9 gives 20 and takes
            // the 2..3 drawable.
            holder.progressBarPacking.setProgress((int) branchComments.getPackingRate() * 10);
            setRateColor(holder.progressBarPacking,(int) branchComments.getPackingRate() * 10);
            holder.txtRatePacking.setText(String.valueOf(branchComments.getPackingRate()));

            // Same truncate-then-scale step. A negative rate such as -1 gives -10, which
            // setRateColor treats as not rated.
            holder.progressBarQuality.setProgress((int) branchComments.getQualityRate() * 10);
            setRateColor(holder.progressBarQuality,(int) branchComments.getQualityRate() * 10);
            holder.txtRateQuality.setText(String.valueOf(branchComments.getQualityRate()));


        } else if (holder.typeHolder == TYPE_ITEM) {

            // position 0 is the header, so comments start one position later
            holder.txtUsername.setText(branchComments.getCommentsList().get(position - 1).getUsername());
            // Each field reads the same list element, so the list must not change between
            // getItemCount and binding, or position - 1 can go out of range.
            holder.txtComment.setText(branchComments.getCommentsList().get(position - 1).getComment());
            holder.txtDate.setText(branchComments.getCommentsList().get(position - 1).getDate());
            holder.qualityRatingbar.setRating(branchComments.getCommentsList().get(position - 1).getRate());
            // The colour band comes from the same rate shown by the stars. For example, 3.5 falls
            // in 3..3.99 and takes color_3_4.
            setRatingbarColor(holder.qualityRatingbar, branchComments.getCommentsList().get(position - 1).getRate());

        }

    }

    /**
     * The extra one is the header, so an empty comment list still shows the summary header alone.
     */
    @Override
    public int getItemCount() {
        return branchComments.getCommentsList().size() + 1;
    }

    /**
     * Only two types are ever returned, which keeps onCreateViewHolder on its non-null branches.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    /**
     * Holds the views for either a header or a comment row. typeHolder keeps the view type given
     * at creation so binding can tell the two apart.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rateLayout;
        MaterialRatingBar qualityRatingbar;
        ProgressBar progressBarPacking, progressBarDelivery, progressBarQuality;
        TextView txtTotalRate, txtRateCount, txtTotalRateIcon, txtTotalRateText, txtPackingText, txtRatePacking, txtDeliveryText, txtRateDelivery, txtQualityText, txtRateQuality, txtUsername, txtDate, txtComment;
        private final Context vhContext;
        int typeHolder;


        /**
         * The view type must be one of the two constants. Any other value leaves every view field
         * null, and binding would then fail.
         */
        CommentViewHolder(View itemView, int viewType,Context context) {
            super(itemView);
            this.vhContext = context;
            typeHolder = viewType;
            if (viewType == TYPE_HEADER) {
                initHeader();
            } else if (viewType == TYPE_ITEM) {
                initRow();
            }
        }

        /**
         * Looks up only the row views. Header fields stay null in row holders, which is why
         * binding checks typeHolder first. The fonts are loaded from assets each time a row holder
         * is created.
         */
        private void initRow(){

            Typeface iranSans = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile.ttf");
            Typeface iranSansLight = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Light.ttf");

            txtUsername = itemView.findViewById(R.id.txtUsername);
            qualityRatingbar = itemView.findViewById(R.id.userRatingBar);
            txtComment = itemView.findViewById(R.id.txtComment);
            txtDate = itemView.findViewById(R.id.txtDate);

            txtUsername.setTypeface(iranSans);
            txtComment.setTypeface(iranSans);
            txtDate.setTypeface(iranSansLight);

        }

        /**
         * Looks up the summary views and applies four asset fonts, with the icon text using its
         * own font. Every id here must exist in the header layout, or the setTypeface calls below
         * throw.
         */
        private void initHeader(){

            Typeface iranSans = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile.ttf");
            Typeface iranSansLight = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Light.ttf");
            Typeface iranSansMedium = Typeface.createFromAsset(vhContext.getAssets(),"IRANSansMobile_Medium.ttf");
            Typeface ralrarexApp = Typeface.createFromAsset(vhContext.getAssets(), "narenjapp.ttf");

            txtTotalRateIcon = itemView.findViewById(R.id.txtTotalRateIcon);
            txtTotalRate = itemView.findViewById(R.id.txtTotalRate);
            txtRateCount = itemView.findViewById(R.id.txtRateCount);
            txtTotalRateText = itemView.findViewById(R.id.txtTotalRateText);
            progressBarPacking = itemView.findViewById(R.id.progressBarPacking);
            txtRatePacking = itemView.findViewById(R.id.txtRatePacking);
            txtPackingText = itemView.findViewById(R.id.txtPackingText);
            progressBarDelivery = itemView.findViewById(R.id.progressBarDelivery);
            txtRateDelivery = itemView.findViewById(R.id.txtRateDelivery);
            txtDeliveryText = itemView.findViewById(R.id.txtDeliveryText);
            progressBarQuality = itemView.findViewById(R.id.progressBarQuality);
            txtRateQuality = itemView.findViewById(R.id.txtRateQuality);
            txtQualityText = itemView.findViewById(R.id.txtQualityText);
            rateLayout = itemView.findViewById(R.id.totalRateLayout);

            txtTotalRateIcon.setTypeface(ralrarexApp);
            txtTotalRate.setTypeface(iranSans);
            txtRateCount.setTypeface(iranSansLight);
            txtTotalRateText.setTypeface(iranSansMedium);
            txtRatePacking.setTypeface(iranSansLight);
            txtPackingText.setTypeface(iranSansLight);
            txtRateDelivery.setTypeface(iranSansLight);
            txtDeliveryText.setTypeface(iranSansLight);
            txtRateQuality.setTypeface(iranSansLight);
            txtQualityText.setTypeface(iranSansLight);

        }

    }

    /**
     * Picks the total-rate background by whole-number band. For example, 3.4 takes the 3..4
     * drawable. Values outside all bands, such as -1 or anything above 5, get the not-rated
     * background. A value between a band's upper limit and the next integer, such as 0.995, also
     * falls through to not rated.
     */
    private void setRateLayout(float rate, LinearLayout rateLayout){

        if (0 <= rate && rate <= 0.99){
            rateLayout.setBackground(ContextCompat.getDrawable(activity.getBaseContext(),R.drawable.rate_background_normal_0_1));
        }else if (1 <= rate && rate <= 1.99){
            rateLayout.setBackground(ContextCompat.getDrawable(activity.getBaseContext(),R.drawable.rate_background_normal_1_2));
        }else if (2 <= rate && rate <= 2.99){
            rateLayout.setBackground(ContextCompat.getDrawable(activity.getBaseContext(),R.drawable.rate_background_normal_2_3));
        }else if (3 <= rate && rate <= 3.99){
            rateLayout.setBackground(ContextCompat.getDrawable(activity.getBaseContext(),R.drawable.rate_background_normal_3_4));
        }else if (4 <= rate && rate <= 5){
            rateLayout.setBackground(ContextCompat.getDrawable(activity.getBaseContext(),R.drawable.rate_background_normal_4_5));
        } else {
            rateLayout.setBackground(ContextCompat.getDrawable(activity.getBaseContext(),R.drawable.rate_background_normal_not_rated));
        }

    }

    /**
     * Tints the row's stars using the same bands as setRateLayout. The 4 to 5 band uses color_5_5,
     * and values outside every band use color_not_rated.
     */
    private void setRatingbarColor(MaterialRatingBar ratingBar, float rate) {


        if (0 <= rate && rate <= 0.99) {

            ratingBar.setProgressTintList(ContextCompat.getColorStateList(activity.getBaseContext(), R.color.color_0_1));

        } else if (1 <= rate && rate <= 1.99) {

            ratingBar.setProgressTintList(ContextCompat.getColorStateList(activity.getBaseContext(), R.color.color_1_2));

        } else if (2 <= rate && rate <= 2.99) {

            ratingBar.setProgressTintList(ContextCompat.getColorStateList(activity.getBaseContext(), R.color.color_2_3));

        } else if (3 <= rate && rate <= 3.99) {


            ratingBar.setProgressTintList(ContextCompat.getColorStateList(activity.getBaseContext(), R.color.color_3_4));

        } else if (4 <= rate && rate <= 5){

            ratingBar.setProgressTintList(ContextCompat.getColorStateList(activity.getBaseContext(), R.color.color_5_5));

        } else {

            ratingBar.setProgressTintList(ContextCompat.getColorStateList(activity.getBaseContext(), R.color.color_not_rated));

        }

    }

    /**
     * Takes the rate already scaled by 10 and chooses among five ten-wide bands, with the last one
     * running from 40 to 50 inclusive. For example, 30 takes the 3..4 drawable. Negative values
     * and values above 50 get the not-rated drawable.
     */
    private void setRateColor(ProgressBar progressBar,int ratePercent){

        if (0 <= ratePercent && ratePercent <= 9) {

            progressBar.setProgressDrawable(ContextCompat.getDrawable(activity.getBaseContext(),R.drawable.rate_progressbar_normal_0_1));

        } else if (10 <= ratePercent && ratePercent <= 19) {

            progressBar.setProgressDrawable(ContextCompat.getDrawable(activity.getBaseContext(),R.drawable.rate_progressbar_normal_1_2));

        } else if (20 <= ratePercent && ratePercent <= 29) {

            progressBar.setProgressDrawable(ContextCompat.getDrawable(activity.getBaseContext(),R.drawable.rate_progressbar_normal_2_3));


        } else if (30 <= ratePercent && ratePercent <= 39) {

            progressBar.setProgressDrawable(ContextCompat.getDrawable(activity.getBaseContext(),R.drawable.rate_progressbar_normal_3_4));

        } else if (40 <= ratePercent && ratePercent <= 50){

            progressBar.setProgressDrawable(ContextCompat.getDrawable(activity.getBaseContext(),R.drawable.rate_progressbar_normal_4_5));

        } else {

            progressBar.setProgressDrawable(ContextCompat.getDrawable(activity.getBaseContext(),R.drawable.rate_progressbar_normal_not_rated));

        }

    }

}
