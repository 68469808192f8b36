// Stand-in written for this project: replaces SearchAdapter of the unavailable com.lapism searchview library.
package com.lapism.searchview;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.onlinedelivery.R;

/**
 * The suggestions of a SearchView: the items whose text contains the query typed so far (none for
 * an empty query), one row layout {@code search_item} each.
 */
public class SearchAdapter extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private final List<SearchItem> items;
    private final List<SearchItem> shown = new ArrayList<>();
    OnItemClickListener onItemClickListener;
    Typeface typeface;

    public SearchAdapter(Context context, List<SearchItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    void filter(CharSequence query) {
        shown.clear();
        String key = query.toString().trim().toLowerCase();
        if (!key.isEmpty())
            for (SearchItem item : items)
                if (item.text.toString().toLowerCase().contains(key))
                    shown.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.search_item, parent, false);
        TextView text = row.findViewById(R.id.textView_item_text);
        text.setText(shown.get(position).text);
        if (typeface != null)
            text.setTypeface(typeface);
        return row;
    }
}
