/*
 * Lists an order's items as numbered rows of title and price, using the same row layout as
 * OrderContentAdapter but with no summary footer. Each holder finds its three views and applies
 * the light font once when created, so binding only sets text.
 */
package me.ralrarex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.ralrarex.classes.OrderContent;
import me.ralrarex.onlinedelivery.R;

public class OrderPreviewAdapter extends RecyclerView.Adapter<OrderPreviewAdapter.OrderPreviewViewHolder> {

    private final List<OrderContent> orderContentList;
    private final Context context;

    public OrderPreviewAdapter(List<OrderContent> orderContentList, Context context) {
        this.orderContentList = orderContentList;
        this.context = context;
    }

    @NonNull
    @Override
    public OrderPreviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_content_normal_row, parent, false);
        return new OrderPreviewViewHolder(itemView, context);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderPreviewViewHolder holder, int position) {
        // Row numbers are 1-based: position 0 shows "1".
        holder.txtRowNumber.setText(String.valueOf(position + 1));
        holder.txtTitle.setText(orderContentList.get(position).getTitle());
        // The price string is shown as held, without the parsing and currency formatting
        // OrderContentAdapter applies, so any text is accepted here.
        holder.txtPrice.setText(orderContentList.get(position).getPrice());
    }

    @Override
    public int getItemCount() {
        return orderContentList.size();
    }

    static class OrderPreviewViewHolder extends RecyclerView.ViewHolder {
        private final Context vhContext;
        TextView txtRowNumber, txtPrice, txtTitle;

        OrderPreviewViewHolder(View itemView, Context context) {
            super(itemView);
            this.vhContext = context;

            initUI();
            setFonts();
        }

        private void initUI() {
            txtRowNumber = itemView.findViewById(R.id.txtRowNumber);
            txtPrice = itemView.findViewById(R.id.txtPrice);
            txtTitle = itemView.findViewById(R.id.txtTitle);
        }

        /**
         * All three views share the light face, loaded from assets once per holder.
         */
        private void setFonts() {
            Typeface lFont = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Light.ttf");
            txtRowNumber.setTypeface(lFont);
            txtTitle.setTypeface(lFont);
            txtPrice.setTypeface(lFont);
        }
    }
}
