/*
 * Shows an order's line items in a RecyclerView followed by one summary row holding the sum, tax,
 * discount, final price and delivery price. getItemCount reports one more position than there are
 * items, getItemViewType marks the position equal to the list size as the footer, and
 * onCreateViewHolder inflates a different layout for each type. Each holder records its type and
 * looks up only that layout's views, so onBindViewHolder branches on the holder's type to fill
 * either an item row from orderContentList or the footer from the strings given to the
 * constructor. Every amount except the delivery price arrives as text and is parsed to an int
 * before being reformatted with Functions.SplitMoney.
 */
package me.ralrarex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.ralrarex.classes.Functions;
import me.ralrarex.classes.OrderContent;
import me.ralrarex.onlinedelivery.R;

public class OrderContentAdapter extends RecyclerView.Adapter<OrderContentAdapter.OrderContentViewHolder> {

    /**
     * View type codes returned by getItemViewType and stored in each holder; the footer is 0 and
     * an item row is 1.
     */
    private static final int TYPE_FOOTER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Held by reference, not copied, and read by position on every bind and every count.
     */
    private final List<OrderContent> orderContentList;
    /**
     * Summary amounts as display text; four of them are parsed at bind time, while deliveryPrice
     * is shown exactly as given.
     */
    private final String totalPrice, discount, finalPrice, tax, deliveryPrice;
    private final Context context;

    public OrderContentAdapter(List<OrderContent> orderContentList, Context context, String totalPrice, String discount, String finalPrice, String tax, String deliveryPrice) {
        this.orderContentList = orderContentList;
        this.totalPrice = totalPrice;
        this.discount = discount;
        this.finalPrice = finalPrice;
        this.tax = tax;
        this.deliveryPrice = deliveryPrice;
        this.context = context;
    }

    @NonNull
    @Override
    public OrderContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so only the two codes above reach this method.
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_content_normal_row, parent, false);
            return new OrderContentViewHolder(itemView, TYPE_ITEM, context);
        } else if (viewType == TYPE_FOOTER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_content_footer, parent, false);
            return new OrderContentViewHolder(itemView, TYPE_FOOTER, context);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull OrderContentViewHolder holder, int position) {
        // Branching on the holder's stored type matches getItemViewType(position), because each
        // holder was created for the type of the position it is bound to.
        if (holder.typeHolder == TYPE_ITEM) {
            // Keeps a long title on one line, cut with an ellipsis at its end, so the row height
            // stays fixed.
            holder.txtTitle.setSingleLine(true);
            holder.txtTitle.setEllipsize(TextUtils.TruncateAt.END);

            // Row numbers are 1-based: position 0 shows "1".
            holder.txtRowNumber.setText(String.valueOf(position + 1));
            holder.txtTitle.setText(orderContentList.get(position).getTitle());
            // The price text loses its literal suffix word and its commas and is trimmed, then
            // parsed, grouped by SplitMoney and given the Currency string; for example "12,500"
            // plus the suffix becomes 12500 before formatting. Text that is still not a plain
            // integer, or is beyond int range, makes parseInt throw NumberFormatException.
            holder.txtPrice.setText(Functions.SplitMoney(Integer.parseInt(orderContentList.get(position).getPrice().replace("تومان", "").replace(",", "").trim())) + context.getString(R.string.Currency));
        } else if (holder.typeHolder == TYPE_FOOTER) {
            // Same strip, parse and format steps as an item price, applied to each summary amount.
            holder.txtSumPrice.setText(Functions.SplitMoney(Integer.parseInt(totalPrice.replace("تومان","").replace(",","").trim())) + context.getString(R.string.Currency));
            holder.txtTax.setText(Functions.SplitMoney(Integer.parseInt(tax.replace("تومان","").replace(",","").trim())) + context.getString(R.string.Currency));
            holder.txtDiscount.setText(Functions.SplitMoney(Integer.parseInt(discount.replace("تومان","").replace(",","").trim())) + context.getString(R.string.Currency));
            holder.txtTotalPrice.setText(Functions.SplitMoney(Integer.parseInt(finalPrice.replace("تومان","").replace(",","").trim())) + context.getString(R.string.Currency));
            holder.txtDeliveryPrice.setText(deliveryPrice);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // The extra position is the footer, so an empty order still has a count of 1 and shows
        // only the summary.
        return orderContentList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionFooter(position))
            return TYPE_FOOTER;
        return TYPE_ITEM;
    }

    /**
     * With n items the footer sits at position n, after items 0 to n-1.
     */
    private boolean isPositionFooter(int position) {
        return orderContentList.size() == position;
    }

    /**
     * Holds the views of both layouts, but only the group matching typeHolder is looked up; the
     * other group stays null.
     */
    static class OrderContentViewHolder extends RecyclerView.ViewHolder {
        int typeHolder;
        private final Context vhContext;

        TextView txtRowNumber, txtPrice, txtTitle;   //Type 1

        TextView txtDiscount, txtSumPrice, txtDeliveryPrice, txtTotalPrice, txtTax;  //Type 0
        TextView txtSumPriceText, txtDiscountText, txtTotalPriceText, txtTaxText, txtDeliveryPriceText;

        /**
         * Picks the view lookups and fonts by type; any other type value leaves every view field
         * null.
         */
        OrderContentViewHolder(View itemView, int typeHolder, Context context) {
            super(itemView);
            vhContext = context;
            this.typeHolder = typeHolder;

            if (typeHolder == TYPE_ITEM) {
                findElements_TypeItem();
                setFonts_TypeItem();
            } else if (typeHolder == TYPE_FOOTER) {
                findElements_FooterType();
                setFonts_FooterType();
            }
        }

        private void findElements_TypeItem() {
            txtRowNumber = itemView.findViewById(R.id.txtRowNumber);
            txtPrice = itemView.findViewById(R.id.txtPrice);
            txtTitle = itemView.findViewById(R.id.txtTitle);
        }

        /**
         * Fonts are loaded from assets once per holder when it is created: the regular face for
         * the title and the light face for the number and price.
         */
        private void setFonts_TypeItem() {
            Typeface qFont = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile.ttf");
            Typeface lFont = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Light.ttf");

            txtRowNumber.setTypeface(lFont);
            txtTitle.setTypeface(qFont);
            txtPrice.setTypeface(lFont);
        }

        private void findElements_FooterType() {
            txtSumPriceText = itemView.findViewById(R.id.txtSumPriceText);
            txtDiscountText = itemView.findViewById(R.id.txtDiscountText);
            txtSumPrice = itemView.findViewById(R.id.txtSumPrice);
            txtDiscount = itemView.findViewById(R.id.txtDiscount);

            txtTotalPrice = itemView.findViewById(R.id.txtTotalPrice);
            txtTotalPriceText = itemView.findViewById(R.id.txtTotalPriceText);
            txtTax = itemView.findViewById(R.id.txtTax);
            txtTaxText = itemView.findViewById(R.id.txtTaxText);
            txtDeliveryPriceText = itemView.findViewById(R.id.txtDeliveryPriceText);
            txtDeliveryPrice = itemView.findViewById(R.id.txtDeliveryPrice);
        }

        /**
         * The bold face marks the final price and its label; every other footer view gets the
         * light face.
         */
        private void setFonts_FooterType() {
            Typeface lFont = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Light.ttf");
            Typeface qFont = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Bold.ttf");

            txtSumPrice.setTypeface(lFont);
            txtDiscountText.setTypeface(lFont);
            txtSumPriceText.setTypeface(lFont);
            txtDiscount.setTypeface(lFont);

            txtTotalPrice.setTypeface(qFont);
            txtTotalPriceText.setTypeface(qFont);
            txtTax.setTypeface(lFont);
            txtTaxText.setTypeface(lFont);
            txtDeliveryPrice.setTypeface(lFont);
            txtDeliveryPriceText.setTypeface(lFont);
        }
    }
}
