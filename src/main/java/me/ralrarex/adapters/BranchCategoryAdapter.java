/*
 * Shows branch categories as cards with an optional image, marking the selected one through a
 * selected or unselected foreground drawable. A tap reports the list and the tapped id to an
 * OnCategorySelected callback. It then makes that category the only selected one and rebinds every
 * row. The ViewHolder is an inner class, so its click handler uses the adapter's list, callback
 * and notifyDataSetChanged directly. Each holder keeps its latest image request so that the next
 * bind can cancel it.
 */
package me.ralrarex.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import me.ralrarex.cache.ImageCacheManager;
import me.ralrarex.classes.BranchCategory;
import me.ralrarex.onlinedelivery.R;

@SuppressWarnings("ALL")
public class BranchCategoryAdapter extends RecyclerView.Adapter<BranchCategoryAdapter.ViewHolder> {
    private final List<BranchCategory> list;
    private final Activity activity;
    /**
     * Told of every category tap, before the selection flags are updated.
     */
    private final OnCategorySelected callback;

    public BranchCategoryAdapter(List<BranchCategory> list, Activity activity, OnCategorySelected callback) {
        this.list = list;
        this.activity = activity;
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.row_branch_category, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // A load still pending from an earlier binding of this recycled holder is cancelled, so
        // its late response cannot show another category's image here.
        if (holder.imageRequest != null)
            holder.imageRequest.cancelRequest();
        // Only the foreground changes with selection. The card's content stays the same.
        holder.imgContainer.setForeground(ContextCompat.getDrawable(activity, list.get(position).isSelected() ? R.drawable.bg_branch_category_selected : R.drawable.bg_branch_category_unselected));
        holder.txtTitle.setText(list.get(position).getCategory());

        // A null or empty URL hides the image, and no request is made.
        if(list.get(position).getImageUrl() == null || list.get(position).getImageUrl().isEmpty()) {
            holder.img.setVisibility(View.GONE);
        } else {
            ImageLoader loader = ImageCacheManager.getInstance().getImageLoader();
            // The returned container is stored on the holder, so the next bind of this holder can
            // cancel the request.
            holder.imageRequest = loader.get(list.get(position).getImageUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley may call this first with isImmediate true and a null bitmap when the
                    // image is not cached. The view then becomes visible while still empty, until
                    // the loaded bitmap arrives.
                    holder.img.setVisibility(View.VISIBLE);
                    holder.img.setImageBitmap(response.getBitmap());
                }
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Not static, so it can reach the adapter's list, activity and callback, and can trigger a
     * full rebind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView imgContainer;
        private final TextView txtTitle;
        private final ImageView img;
        /**
         * Null until this holder first requests an image.
         */
        private ImageLoader.ImageContainer imageRequest;

        public ViewHolder(View view) {
            super(view);
            imgContainer = view.findViewById(R.id.imgContainer);
            txtTitle = view.findViewById(R.id.txtTitle);
            img = view.findViewById(R.id.img);
            // The medium typeface is created from assets once per holder.
            txtTitle.setTypeface(Typeface.createFromAsset(activity.getAssets(), "IRANSansMobile_Medium.ttf"));
            // The position is read at click time, so it reflects the item's current place in the
            // list. The callback runs before the flags change, so it sees the previous selection.
            // Every other category with a different id is then cleared, leaving one selected.
            // Between notifyDataSetChanged and the next layout the position is unknown, and such
            // a tap is ignored.
            view.findViewById(R.id.root).setOnClickListener(v -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                int id = list.get(getAdapterPosition()).getID();
                callback.onSelected(list, id);
                list.get(getAdapterPosition()).setSelected(true);
                for (BranchCategory branchCategory : list) {
                    if (branchCategory.getID() != id)
                        branchCategory.setSelected(false);
                }
                notifyDataSetChanged();
            });
        }
    }

    /**
     * Receives the whole category list along with the tapped id.
     */
    public interface OnCategorySelected {
        void onSelected(List<BranchCategory> list, int id);
    }
}
