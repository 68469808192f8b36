/*
 * Lists News items as cards with a date, a title, a remote image and a seen or unseen look.
 * onCreateViewHolder inflates news_cardview, and the holder applies its fonts once.
 * onBindViewHolder fills the text and starts the image load through the shared Volley image loader
 * from ImageCacheManager. It then styles the card by the item's seen flag. A click opens
 * WebBrowser only for items with a non-empty URL, and the item's list is kept by reference from
 * the caller.
 */
package me.ralrarex.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import me.ralrarex.cache.ImageCacheManager;
import me.ralrarex.classes.News;
import me.ralrarex.onlinedelivery.R;
import me.ralrarex.onlinedelivery.WebBrowser;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    private final List<News> newsList;
    private final Context context;

    public NewsAdapter(List<News> news, Context context) {
        newsList = news;
        this.context = context;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.news_cardview, viewGroup, false);
        return new NewsViewHolder(v,context);
    }

    @Override
    public void onBindViewHolder(final NewsViewHolder newsViewHolder, final int position) {
        newsViewHolder.txtDate.setText(newsList.get(position).getDate());
        newsViewHolder.txtTitle.setText(newsList.get(position).getTitle());
        // The vector placeholder is set only when the view currently has no drawable, before the
        // URL load is requested.
        if(newsViewHolder.newsImageView.getDrawable()==null) {
            newsViewHolder.newsImageView.setImageDrawable(VectorDrawableCompat.create(context.getResources(),R.drawable.logo_for_blank_branches,null));
        }

        // NetworkImageView requests this URL through the singleton cache's ImageLoader and shows
        // the bitmap once it is loaded.
        newsViewHolder.newsImageView.setImageUrl(newsList.get(position).getImageUrl(),ImageCacheManager.getInstance().getImageLoader());
        // Seen items hide the dot and get a plain white background. Unseen ones show the dot over
        // the unseen_news_background drawable. Both branches set the dot and the background, so a
        // recycled holder does not keep the previous item's look.
        if (newsList.get(position).getSeen()) {
            newsViewHolder.imgDot.setVisibility(View.GONE);
            newsViewHolder.mainLayout.setBackground(new ColorDrawable(ContextCompat.getColor(context,R.color.colorWhite)));
        } else{
            newsViewHolder.imgDot.setVisibility(View.VISIBLE);
            newsViewHolder.mainLayout.setBackground(ContextCompat.getDrawable(context,R.drawable.unseen_news_background));
        }

        newsViewHolder.newsCardView.setOnClickListener(view -> {
            // Items with an empty URL do nothing on click. After the browser starts, only this
            // holder's views switch to the seen look. The News item's seen flag is not updated
            // here, so a later rebind styles the card by getSeen() again.
            if(newsList.get(position).getUrl().length()>0) {
                Intent intent = new Intent(context, WebBrowser.class);
                Bundle bundle = new Bundle();
                bundle.putString("url",newsList.get(position).getUrl());
                bundle.putString("title",context.getString(R.string.News));
                intent.putExtras(bundle);
                context.startActivity(intent);
                newsViewHolder.imgDot.setVisibility(View.GONE);
                newsViewHolder.mainLayout.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.colorWhite)));
            }
        });
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    static class NewsViewHolder extends RecyclerView.ViewHolder {

        CardView newsCardView;
        ImageView imgDot;
        RelativeLayout mainLayout;
        NetworkImageView newsImageView;
        TextView txtDate,txtTitle;
        private final Context vhContext;

        /**
         * Fonts are loaded once per holder here rather than on each bind.
         */
        NewsViewHolder(View itemView, Context context) {
            super(itemView);
            this.vhContext = context;
            initUI();
            setFonts();
        }

        private void initUI() {
            newsCardView = itemView.findViewById(R.id.newsCardView);
            imgDot = itemView.findViewById(R.id.imgDot);
            mainLayout = itemView.findViewById(R.id.mainLayout);
            newsImageView = itemView.findViewById(R.id.newsImageView);
            txtDate = itemView.findViewById(R.id.txtDate);
            txtTitle = itemView.findViewById(R.id.txtTitle);
        }

        private void setFonts() {
            Typeface iranSansMedium = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Medium.ttf");
            Typeface iranSansLight = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Light.ttf");

            txtDate.setTypeface(iranSansLight);
            txtTitle.setTypeface(iranSansMedium);
          }
        }
}
