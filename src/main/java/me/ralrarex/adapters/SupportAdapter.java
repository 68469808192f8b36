/*
 * Shows support channels as logo tiles, and tapping a logo opens that channel's URL in whatever
 * app handles it. The constructor copies the given list into the adapter's own, so later changes
 * to the caller's list do not reach it. Logos are loaded by Volley's NetworkImageView through the
 * shared ImageCacheManager loader.
 */
package me.ralrarex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.cache.ImageCacheManager;
import me.ralrarex.classes.Support;
import me.ralrarex.onlinedelivery.R;

public class SupportAdapter extends RecyclerView.Adapter<SupportAdapter.SupportViewHolder> {

    private final List<Support> supportList = new ArrayList<>();
    private final Activity activity;

    public SupportAdapter(List<Support> supportList, Activity activity) {
        this.supportList.addAll(supportList);
        this.activity = activity;
    }

    @NonNull
    @Override
    public SupportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.support_cardview, parent, false);
        return new SupportViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SupportViewHolder holder, int position) {
        // The placeholder is set before the URL so it shows while the image loads or when no image
        // arrives.
        holder.imgLogo.setDefaultImageResId(R.drawable.logo_for_blank_branches);
        holder.imgLogo.setImageUrl(supportList.get(position).getIconUrl(), ImageCacheManager.getInstance().getImageLoader());

        // The listener is set again on every bind, so a recycled holder opens the URL of the item
        // it now shows; the ACTION_VIEW intent is started from the activity passed to the
        // constructor.
        holder.imgLogo.setOnClickListener(v -> {
            Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(supportList.get(position).getUrl()));
            activity.startActivity(openURL);
        });
    }

    @Override
    public int getItemCount() {
        return supportList.size();
    }

    static class SupportViewHolder extends RecyclerView.ViewHolder {
        NetworkImageView imgLogo;

        SupportViewHolder(View itemView) {
            super(itemView);

            imgLogo = itemView.findViewById(R.id.imgLogo);
        }
    }
}
