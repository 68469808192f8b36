/*
 * Shows a list of Help entries as RecyclerView rows, each with a title and an icon glyph, and a
 * divider under every row but the last. onCreateViewHolder inflates help_cardview, and the holder
 * finds its views and applies the asset fonts once. onBindViewHolder then fills the title, sets
 * the divider and wires a click that opens WebBrowser with the entry's URL. The adapter keeps the
 * caller's list by reference, so changes to it appear after the caller notifies the adapter.
 */
package me.ralrarex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.ralrarex.classes.Help;
import me.ralrarex.onlinedelivery.R;
import me.ralrarex.onlinedelivery.WebBrowser;

public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.HelpViewHolder> {

    private final List<Help> helpList;
    private final Context context;
    private final Activity activity;

    public HelpAdapter(List<Help> helps, Context context, Activity activity) {
        helpList = helps;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public HelpViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Inflating with the parent but attachToRoot false lets the card use the parent's layout
        // params while RecyclerView adds the view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.help_cardview, viewGroup, false);
        return new HelpViewHolder(v,context);
    }

    @Override
    public void onBindViewHolder(final HelpViewHolder helpViewHolder, final int position) {
        if(helpList.size()>0) {
            helpViewHolder.txtHelpTitle.setSingleLine(true);
            helpViewHolder.txtHelpTitle.setEllipsize(TextUtils.TruncateAt.END);
            // Only the last position hides the divider: with three entries, rows 0 and 1 show
            // imgLine and row 2 does not. INVISIBLE keeps that row's height the same as the
            // others.
            if (position != helpList.size() - 1)
                helpViewHolder.imgLine.setVisibility(View.VISIBLE);
            else
                helpViewHolder.imgLine.setVisibility(View.INVISIBLE);

            helpViewHolder.txtHelpTitle.setText(helpList.get(position).getTitle());
            // The listener captures the bound position and reads the list entry only when the
            // row is clicked.
            helpViewHolder.helpItemLayout.setOnClickListener(view -> {
                Bundle b = new Bundle();
                // The extras use the keys url and title. The title is always the Help activity
                // string, not the entry's own title.
                b.putString("url",helpList.get(position).getURL());
                b.putString("title",context.getString(R.string.ActivityHelp));

                Intent intent = new Intent(activity, WebBrowser.class);
                intent.putExtras(b);
                activity.startActivity(intent);

            });
        }
    }

    @Override
    public int getItemCount() {
        return helpList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    static class HelpViewHolder extends RecyclerView.ViewHolder {

        TextView txtHelpIcon, txtHelpTitle;
        LinearLayout helpItemLayout;
        ImageView imgLine;
        private final Context vhContext;

        /**
         * Fonts are loaded here, once per holder, so reused holders keep them across binds without
         * reloading assets.
         */
        HelpViewHolder(View itemView, Context context) {
            super(itemView);
            this.vhContext = context;
            initUI();
            setFont();
        }

        private void initUI(){
            helpItemLayout = itemView.findViewById(R.id.helpItemLayout);
            txtHelpIcon = itemView.findViewById(R.id.txtHelpIcon);
            txtHelpTitle = itemView.findViewById(R.id.txtHelpTitle);
            imgLine = itemView.findViewById(R.id.imgLine);
        }

        private void setFont() {
            Typeface typeFace = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile.ttf");
            Typeface iconsFont = Typeface.createFromAsset(vhContext.getAssets(), "narenjapp.ttf");
            txtHelpTitle.setTypeface(typeFace);
            txtHelpIcon.setTypeface(iconsFont);
        }
    }
}
