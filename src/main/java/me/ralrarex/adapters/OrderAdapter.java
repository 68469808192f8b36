/*
 * Lists Order items as cards showing branch, description, date, price and a step label, with a
 * details button and a second button whose role depends on the order. Active orders get a tracking
 * button that opens TrackOrder. Inactive ones get a rate button, shown only when rating is
 * allowed, which opens RateOrder with the branch ID looked up by name in Branchs.backupList. The
 * adapter keeps the caller's list by reference, and every click handler reads the order at its
 * bound position when tapped.
 */
package me.ralrarex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.ralrarex.classes.Order;
import me.ralrarex.onlinedelivery.Branchs;
import me.ralrarex.onlinedelivery.OrderDetails;
import me.ralrarex.onlinedelivery.R;
import me.ralrarex.onlinedelivery.RateOrder;
import me.ralrarex.onlinedelivery.TrackOrder;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    private List<Order> orderList;
    private final Context context;
    private final Activity activity;

    public OrderAdapter(List<Order> orders, Context context, Activity activity) {
        if (orderList != null) {
            orderList.clear();
        }
        orderList = orders;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_cardview, viewGroup, false);
        return new OrderViewHolder(v,context);
    }

    @Override
    public void onBindViewHolder(final OrderViewHolder orderViewHolder, final int position) {
        if (orderList.size() > 0) {
            // Description and date are kept to one line and end in an ellipsis, so long text does
            // not make the card taller.
            orderViewHolder.txtOrderDescription.setSingleLine(true);
            orderViewHolder.txtOrderDescription.setEllipsize(TextUtils.TruncateAt.END);
            orderViewHolder.txtOrderDate.setSingleLine(true);
            orderViewHolder.txtOrderDate.setEllipsize(TextUtils.TruncateAt.END);
            orderViewHolder.txtBranchName.setText(orderList.get(position).getBranchName());
            orderViewHolder.txtOrderDescription.setText(orderList.get(position).getOrderDescription());
            orderViewHolder.txtOrderDate.setText(orderList.get(position).getOrderDate());
            orderViewHolder.txtTotalPrice.setText(orderList.get(position).getOrderPrice());


            // Active orders always show the right-hand button as tracking, and the step label uses
            // the active_order_label drawable with orange text.
            if (orderList.get(position).isActive()) {
                orderViewHolder.btnRightSide.setVisibility(View.VISIBLE);
                orderViewHolder.btnRightSide.setText(context.getString(R.string.TrackingOrder));
                orderViewHolder.txtStep.setText(orderList.get(position).getStepText());
                orderViewHolder.txtStep.setTextColor(Color.parseColor("#f26122"));
                orderViewHolder.txtStep.setBackground(ContextCompat.getDrawable(context, R.drawable.active_order_label));
            } else {
                // For inactive orders the button reads as rating, but it is visible only when
                // isAllowRate() is true. GONE also removes the button's space from the card.
                orderViewHolder.btnRightSide.setText(context.getString(R.string.RateOrder));

                if (orderList.get(position).isAllowRate()){
                    orderViewHolder.btnRightSide.setVisibility(View.VISIBLE);
                }else{
                    orderViewHolder.btnRightSide.setVisibility(View.GONE);
                }

                // Only steps 105, 103 and 301 restyle txtStep. Step 105 uses green text on
                // done_order_label, and 103 or 301 use red text on canceled_oreder_label. Any
                // other step on an inactive order leaves the label's text, colour and background
                // as the recycled holder last had them.
                if (orderList.get(position).getStep() == 105) {
                    orderViewHolder.txtStep.setText(orderList.get(position).getStepText());
                    orderViewHolder.txtStep.setTextColor(Color.parseColor("#2eb482"));
                    orderViewHolder.txtStep.setBackground(ContextCompat.getDrawable(context, R.drawable.done_order_label));
                } else if (orderList.get(position).getStep() == 103 || orderList.get(position).getStep() == 301) {
                    orderViewHolder.txtStep.setText(orderList.get(position).getStepText());
                    orderViewHolder.txtStep.setTextColor(Color.parseColor("#ef4c46"));
                    orderViewHolder.txtStep.setBackground(ContextCompat.getDrawable(context, R.drawable.canceled_oreder_label));
                }
            }

            // The listener is set on every bind because holders are reused across positions. It
            // reads the order at this position when clicked.
            orderViewHolder.btnOrderDetails.setOnClickListener(view -> {
                Bundle b = new Bundle();
                b.putInt("order_id", orderList.get(position).getID());

                Intent intent = new Intent(activity, OrderDetails.class);
                intent.putExtras(b);
                activity.startActivity(intent);
            });

            // The btnRightSide click handler is replaced on every bind to match the order's
            // current active state. A holder moved from an active order to an inactive one
            // therefore stops opening TrackOrder.
            if (orderList.get(position).isActive()) {
                orderViewHolder.btnRightSide.setText(context.getString(R.string.TrackingOrder));
                orderViewHolder.btnRightSide.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, TrackOrder.class);
                    Bundle b = new Bundle();
                    // TrackOrder gets the order ID as a String extra, whereas OrderDetails and
                    // RateOrder get it as an int, under the same key order_id.
                    b.putString("order_id", String.valueOf(orderList.get(position).getID()));
                    intent.putExtras(b);
                    activity.startActivity(intent);

                    TrackOrder.Source = 2;
                });
            } else {
                orderViewHolder.btnRightSide.setOnClickListener(view -> {

                    // The rate check runs again at click time, so the button does nothing if the
                    // order no longer allows rating when tapped.
                    if(orderList.get(position).isAllowRate()) {
                        Intent intent = new Intent(activity, RateOrder.class);
                        Bundle b = new Bundle();
                        b.putInt("type", RateOrder.TYPE_IN_APP);
                        b.putInt("order_id", orderList.get(position).getID());
                        // The branch ID comes from a name lookup, and a name with no match gives
                        // 0.
                        b.putInt("branch_id", getBranchIDByName(orderList.get(position).getBranchName()));
                        b.putString("branch_name", orderList.get(position).getBranchName());
                        intent.putExtras(b);
                        activity.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Scans the static Branchs.backupList in order and returns the ID of the first branch whose
     * name equals branchName exactly. An empty list or no match returns 0. A null branchName
     * throws NullPointerException from equals.
     */
    private int getBranchIDByName(String branchName){
        for(int a=0;a<Branchs.backupList.size();a++){
            if(branchName.equals(Branchs.backupList.get(a).getName())){
                return Branchs.backupList.get(a).getID();
            }
        }
        return 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {

        TextView txtStep, txtBranchName, txtOrderDescription, txtOrderDate, txtTotalPriceText, txtTotalPrice;
        Button btnOrderDetails, btnRightSide;
        private final Context vhContext;

        /**
         * Views are found before fonts are set, because setFonts uses the fields that findElements
         * fills.
         */
        OrderViewHolder(View itemView,Context context) {
            super(itemView);
            this.vhContext = context;
            findElements();
            setFonts();
         }

        private void findElements() {
            txtStep = itemView.findViewById(R.id.txtStep);
            txtBranchName = itemView.findViewById(R.id.txtBranchName);
            txtOrderDescription = itemView.findViewById(R.id.txtOrderDescription);
            txtOrderDate = itemView.findViewById(R.id.txtOrderDate);
            txtTotalPriceText = itemView.findViewById(R.id.txtTotalPriceText);
            txtTotalPrice = itemView.findViewById(R.id.txtTotalPrice);
            btnOrderDetails = itemView.findViewById(R.id.btnOrderDetails);
            // The right-hand button is the view with id btnReorder. Its text, visibility and
            // action are all set per bind.
            btnRightSide = itemView.findViewById(R.id.btnReorder);
        }

        private void setFonts() {
            // Three weights are loaded once per holder: light for step, date and description, bold
            // for branch name, and regular for prices and buttons.
            Typeface iranSans = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile.ttf");
            Typeface iranSansBold = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Bold.ttf");
            Typeface iranSansLight = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Light.ttf");

            txtStep.setTypeface(iranSansLight);
            txtBranchName.setTypeface(iranSansBold);
            txtOrderDate.setTypeface(iranSansLight);
            txtOrderDescription.setTypeface(iranSansLight);

            txtTotalPriceText.setTypeface(iranSans);
            txtTotalPrice.setTypeface(iranSans);

            btnOrderDetails.setTypeface(iranSans);
            btnRightSide.setTypeface(iranSans);
            }
    }
}
