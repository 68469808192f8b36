/*
 * Shows each food in a factor's order list as a card row, with delete, plus and minus controls
 * that change counts and then refresh the totals in ShoppingBag's static text views. Each change
 * is written to the row's FoodToOrder and also, found by ID, to the matching entry in
 * AppConfig.ORDERED_FOOD_LIST, because every total is summed from that global list rather than
 * from the factor. Deleting a row replaces both lists with one new shared list. Detaching the
 * adapter drops zero-count rows and leaves the global list pointing at the factor's list. Totals
 * combine per-food discounts, the single best branch discount, and a branch tax computed after
 * discounts.
 */
package me.ralrarex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.application.AppConfig;
import me.ralrarex.classes.Factor;
import me.ralrarex.classes.FoodToOrder;
import me.ralrarex.classes.Functions;
import me.ralrarex.onlinedelivery.R;
import me.ralrarex.onlinedelivery.ShoppingBag;

/**
 * The factor is owned by the caller; this adapter changes the counts in its list and may replace
 * that list through setFoodToOrderList.
 */
public class FactorAdapter
        extends RecyclerView.Adapter<FactorAdapter.FactorViewHolder> {

    /**
     * Supplies resources, assets and strings for binding, and is handed to each view holder for
     * loading fonts.
     */
    private final Context context;
    private final Factor factor;

    /**
     * Holds the views of one factor_cardview row; the views are looked up and the typefaces
     * applied once per holder, when it is constructed.
     */
    static class FactorViewHolder extends RecyclerView.ViewHolder {

        TextView txtDelete;
        TextView txtFoodName;
        TextView txtFoodPrice;
        TextView txtFoodPriceAfterDiscount;
        TextView txtCounter;
        TextView txtPlus;
        TextView txtMinus;
        CardView btnAdd;
        CardView btnRemove;
        LinearLayout rootLayout;
        private final Context vhContext;

        FactorViewHolder(View itemView, Context context) {
            super(itemView);
            vhContext = context;
            findElements();
            setFonts();
        }

        private void findElements() {
            rootLayout = itemView.findViewById(R.id.rootLayout);
            txtDelete = itemView.findViewById(R.id.txtDelete);
            txtFoodName = itemView.findViewById(R.id.txtFoodName);
            txtFoodPrice = itemView.findViewById(R.id.txtFoodPrice);
            txtFoodPriceAfterDiscount = itemView.findViewById(R.id.txtFoodPriceAfterDiscount);
            // The counter view's layout id is txtFoodCount, not txtCounter.
            txtCounter = itemView.findViewById(R.id.txtFoodCount);
            btnAdd = itemView.findViewById(R.id.btnAddFood);
            btnRemove = itemView.findViewById(R.id.btnRemoveFood);
            txtPlus = itemView.findViewById(R.id.txtPlus);
            txtMinus = itemView.findViewById(R.id.txtMinus);
        }

        private void setFonts() {
            // Four typefaces are loaded from assets for every new holder; txtDelete, txtPlus and
            // txtMinus take the narenjapp.ttf face, while the text labels take IRANSansMobile
            // weights.
            Typeface iranSans = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile.ttf");
            Typeface iranSansLight = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Light.ttf");
            Typeface ralrarexApp = Typeface.createFromAsset(vhContext.getAssets(), "narenjapp.ttf");
            Typeface iranSansMedium = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Medium.ttf");
            txtDelete.setTypeface(ralrarexApp);
            txtFoodName.setTypeface(iranSans);
            txtFoodPrice.setTypeface(iranSansLight);
            txtCounter.setTypeface(iranSansMedium);
            txtPlus.setTypeface(ralrarexApp);
            txtMinus.setTypeface(ralrarexApp);
            txtFoodPriceAfterDiscount.setTypeface(iranSansLight);
        }
    }

    public FactorAdapter(Factor factor, Context context) {
        this.factor = factor;
        this.context = context;
    }

    @NonNull
    @Override
    public FactorViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        // The parent is passed so the layout params are built, but attachToRoot is false because
        // RecyclerView attaches the view itself; the adapter's context, not the parent's, goes to
        // the holder.
        View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.factor_cardview, viewGroup, false);
        return new FactorViewHolder(view, context);
    }

    /**
     * Binds one row and wires its three listeners; the listeners use the position captured here,
     * so they act on whatever item sat at that index when the row was bound.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final FactorViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // With an empty list nothing is bound; getItemCount also returns 0 in that case.
        if (factor.getFoodToOrderList().size() > 0) {
            holder.txtFoodName.setSingleLine(true);
            holder.txtFoodName.setEllipsize(TextUtils.TruncateAt.END);
            // Only the first row gets a 5dp top margin; the else branch sets all margins to 0 so
            // that a recycled first-row view does not keep its top gap.
            if (position == 0) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.rootLayout.getLayoutParams();
                int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, context.getResources().getDisplayMetrics());
                int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, context.getResources().getDisplayMetrics());
                int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
                int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, context.getResources().getDisplayMetrics());
                lp.setMargins(left, top, right, bottom);
                holder.rootLayout.setLayoutParams(lp);
            } else {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.rootLayout.getLayoutParams();
                int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, context.getResources().getDisplayMetrics());
                int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, context.getResources().getDisplayMetrics());
                int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, context.getResources().getDisplayMetrics());
                int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, context.getResources().getDisplayMetrics());
                lp.setMargins(left, top, right, bottom);
                holder.rootLayout.setLayoutParams(lp);
            }

            // An elevation of 100 draws the delete label above sibling views that have lower
            // elevation.
            ViewCompat.setElevation(holder.txtDelete, 100);
            //we make sure that no line passes through the price of a recycled view
            holder.txtFoodPrice.setPaintFlags(holder.txtFoodPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            //deleting an item from the list
            holder.txtDelete.setOnClickListener(view -> {
                if (factor.getFoodToOrderList().size() > 0) {
                    // The row's own object is zeroed first; the global entry with the same ID is
                    // zeroed separately, because the two lists may hold different objects.
                    factor.getFoodToOrderList().get(position).setCount(0);
                    // getFoodIndex searches the global list, where the index is used; after
                    // Continue the global list no longer holds the zero-count rows still shown.
                    int foodIndex = getFoodIndex(factor.getFoodToOrderList().get(position).getID());
                    if (foodIndex > -1) {//we only set 0 only if a food item was found
                        AppConfig.ORDERED_FOOD_LIST.get(foodIndex).setCount(0);
                    }
                    // Removes, by name rather than ID, every global entry with that name, and
                    // makes the filtered copy the list of both the factor and AppConfig, so after
                    // this the two are one shared list.
                    removeFood(factor.getFoodToOrderList().get(position).getName());
                    // Tax is charged on the discounted total: with a gross total of 200000 and a
                    // discount of 20000, tax t is getTax(180000, branch tax), the sum label shows
                    // 200000 + t and the total label shows 180000 + t.
                    int tax = Functions.getTax(getTotal() - getTotalDiscount(), AppConfig.SELECTED_BRANCH.getTax());
                    ShoppingBag.txtSumPrice.setText(Functions.SplitMoney(getTotal() + tax) + context.getString(R.string.Currency));
                    ShoppingBag.txtDiscount.setText(Functions.SplitMoney(getTotalDiscount()) + context.getString(R.string.Currency));
                    ShoppingBag.txtTotalPrice.setText(Functions.SplitMoney(getTotal() - getTotalDiscount() + tax) + context.getString(R.string.Currency));
                    // A full refresh is needed because the rows after the deleted one shift up,
                    // and their listeners hold the positions they were bound with.
                    notifyDataSetChanged();
                }
            });
            //the text view of the name of the selected food
            holder.txtFoodName.setText(factor.getFoodToOrderList().get(position).getName());
            //the text view of the number of selected food
            holder.txtCounter.setText(String.valueOf(factor.getFoodToOrderList().get(position).getCount()));

            // The typeface is set on every bind, either italic or plain, so a recycled view does
            // not keep the other style.
            Typeface iranSansLight = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Light.ttf");
            //if discount was applied, show both the price and the price after discount
            if (factor.getFoodToOrderList().get(position).getDiscount() > 0) {
                holder.txtFoodPrice.setTypeface(iranSansLight, Typeface.ITALIC);
                holder.txtFoodPrice.setText(Functions.SplitMoney(factor.getFoodToOrderList().get(position).getPrice()));
                //we add the line that passes through the price
                holder.txtFoodPrice.setPaintFlags(holder.txtFoodPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.txtFoodPriceAfterDiscount.setText(Functions.SplitMoney(Functions.getPriceAfterDiscount(factor.getFoodToOrderList().get(position).getPrice(),
                        factor.getFoodToOrderList().get(position).getDiscount())) + context.getString(R.string.Currency));
            } else {
                holder.txtFoodPrice.setTypeface(iranSansLight);
                holder.txtFoodPrice.setText(Functions.SplitMoney(factor.getFoodToOrderList().get(position).getPrice()) + context.getString(R.string.Currency));
                // Clearing the second price keeps a recycled row from showing a stale discounted
                // price.
                holder.txtFoodPriceAfterDiscount.setText(null);
            }
            //increasing the number of food when you click on + sign
            holder.btnAdd.setOnClickListener(view -> {
            if(factor.getFoodToOrderList().size()>0){
                // The new count is taken from the displayed counter text, so the label must always
                // hold a plain integer.
                int newCount = Integer.parseInt(holder.txtCounter.getText().toString()) + 1;
                holder.txtCounter.setText(String.valueOf(newCount));
                factor.getFoodToOrderList().get(position).setCount(newCount);

                int index = getFoodIndex(factor.getFoodToOrderList().get(position).getID());
                if (index > -1) {//we only update the count if a food item was found
                    AppConfig.ORDERED_FOOD_LIST.get(index).setCount(newCount);
                } else {//a row that Continue dropped from the order at 0 goes back into it
                    // Adds the row's own object, so from then on the factor list and the global
                    // list share it.
                    AppConfig.ORDERED_FOOD_LIST.add(factor.getFoodToOrderList().get(position));
                }
                int tax = Functions.getTax(getTotal() - getTotalDiscount(), AppConfig.SELECTED_BRANCH.getTax());
                ShoppingBag.txtSumPrice.setText(Functions.SplitMoney(getTotal() + tax) + context.getString(R.string.Currency));
                ShoppingBag.txtDiscount.setText(Functions.SplitMoney(getTotalDiscount()) + context.getString(R.string.Currency));
                ShoppingBag.txtTotalPrice.setText(Functions.SplitMoney(getTotal() - getTotalDiscount() + tax) + context.getString(R.string.Currency));
            }
            });
            //we decrease the number of a food item when remove sign is clicked
            holder.btnRemove.setOnClickListener(view -> {
              if(factor.getFoodToOrderList().size()>0){
                  // The count is read from the label; at 0 it stays unchanged, but the totals
                  // below are still recomputed.
                  int newCount = Integer.parseInt(holder.txtCounter.getText().toString());
                  if(newCount>0){//we make sure that the number of food is more than 0
                      if(newCount!=1) {
                          newCount--;
                          factor.getFoodToOrderList().get(position).setCount(newCount);
                          int index = getFoodIndex(factor.getFoodToOrderList().get(position).getID());
                          if (index > -1) {//we only update the count if a food item was found
                              AppConfig.ORDERED_FOOD_LIST.get(index).setCount(newCount);
                          }

                          holder.txtCounter.setText(String.valueOf(newCount));

                      }else if(newCount==1){
                          newCount--;
                          factor.getFoodToOrderList().get(position).setCount(newCount);
                          int index = getFoodIndex(factor.getFoodToOrderList().get(position).getID());
                          if (index > -1) {
                              AppConfig.ORDERED_FOOD_LIST.get(index).setCount(0);
                          }
                          holder.txtCounter.setText(String.valueOf(newCount));
                      }
                  }

                  int tax = Functions.getTax(getTotal() - getTotalDiscount(), AppConfig.SELECTED_BRANCH.getTax());
                  ShoppingBag.txtSumPrice.setText(Functions.SplitMoney(getTotal() + tax) + context.getString(R.string.Currency));
                  ShoppingBag.txtDiscount.setText(Functions.SplitMoney(getTotalDiscount()) + context.getString(R.string.Currency));
                  ShoppingBag.txtTotalPrice.setText(Functions.SplitMoney(getTotal() - getTotalDiscount() + tax) + context.getString(R.string.Currency));
              }

            });
        }
    }

    /**
     * Filters the global list by name into a new ArrayList, so any other entries that share the
     * name are removed too.
     */
    private void removeFood(String name) {
        List<FoodToOrder> temp = new ArrayList<>();
        for (int i = 0; i < AppConfig.ORDERED_FOOD_LIST.size(); i++) {
            if (!AppConfig.ORDERED_FOOD_LIST.get(i).getName().equals(name)) {
                temp.add(AppConfig.ORDERED_FOOD_LIST.get(i));
            }
        }
        factor.setFoodToOrderList(temp);
        AppConfig.ORDERED_FOOD_LIST = temp;
    }

    /**
     * Food discounts are computed first, and the branch discount is applied to the total that
     * remains after them.
     */
    private int getTotalDiscount() {
        return getFoodDiscounts() + getBranchDiscounts();
    }

    /**
     * Adds count times Functions.getDiscount(price, discount) for each discounted entry, so
     * zero-count entries add nothing.
     */
    private int getFoodDiscounts() {
        int discount = 0;
        for (int i = 0; i < AppConfig.ORDERED_FOOD_LIST.size(); i++) {
            if (AppConfig.ORDERED_FOOD_LIST.get(i).getDiscount() > 0) {
                discount += (AppConfig.ORDERED_FOOD_LIST.get(i).getCount() * Functions.getDiscount(AppConfig.ORDERED_FOOD_LIST.get(i).getPrice(), AppConfig.ORDERED_FOOD_LIST.get(i).getDiscount()));
            }
        }
        return discount;
    }

    /**
     * Keeps the entry with the strictly highest percent, so on a tie the earlier entry wins;
     * entries of other types are ignored, and index stays -1 only while discountPercent stays 0.
     */
    private int getBranchDiscounts() {
        int discountPercent = 0;
        int discount = 0;
        int index = -1;

        //pick the branch discount with the highest percent (app discounts for type 1, branch discounts for type 0)
        if (AppConfig.SELECTED_BRANCH.getDiscountList() != null) {
            for (int i = 0; i < AppConfig.SELECTED_BRANCH.getDiscountList().size(); i++) {
                if (AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getType() == 1) {
                    if (AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getAppDiscountPercent() > discountPercent) {
                        discountPercent = AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getAppDiscountPercent();
                        index = i;
                    }
                } else if (AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getType() == 0) {
                    if (AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getBranchDiscountPercent() > discountPercent) {
                        discountPercent = AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getBranchDiscountPercent();
                        index = i;
                    }
                }
            }
        }

        // An allowFrom above 0 is the minimum gross total, before food discounts, for the discount
        // to apply; a maxDiscount above 0 caps it, so a computed 9000 with a maxDiscount of 5000
        // gives 5000. Without a qualifying entry the result is 0.
        if (discountPercent > 0) {
            int total = getTotal() - getFoodDiscounts();
            if (AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getAllowFrom() > 0) {
                if (getTotal() >= AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getAllowFrom()) {
                    if (AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount() > 0) {
                        discount = Functions.getDiscount(total, discountPercent);
                        if (AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount() > 0) {
                            if (discount > AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount()) {
                                discount = AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount();
                            }
                        }
                    } else {
                        discount = Functions.getDiscount(total, discountPercent);
                    }
                }
            } else {
                if (AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount() > 0) {
                    discount = Functions.getDiscount(total, discountPercent);
                    if (AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount() > 0) {
                        if (discount > AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount()) {
                            discount = AppConfig.SELECTED_BRANCH.getDiscountList().get(index).getMaxDiscount();
                        }
                    }
                } else {
                    discount = Functions.getDiscount(total, discountPercent);
                }
            }
        }
        return discount;
    }

    /**
     * Gross total over the global list, as count times undiscounted price: a row of 2 at 30000
     * adds 60000, and zero-count rows add nothing.
     */
    private int getTotal() {
        int total = 0;
        for (int i = 0; i < AppConfig.ORDERED_FOOD_LIST.size(); i++) {
            int foodPrice = AppConfig.ORDERED_FOOD_LIST.get(i).getCount() * AppConfig.ORDERED_FOOD_LIST.get(i).getPrice();
            total += foodPrice;
        }
        return total;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        //first, we clean ordered list from food items with zero count
        cleanOrderedList();
        // The global list is often the factor's own list (from the start, and after a deletion),
        // so it is cleared only when it is another list.
        if (AppConfig.ORDERED_FOOD_LIST != factor.getFoodToOrderList())
            AppConfig.ORDERED_FOOD_LIST.clear();
        // From here on, the global order list is the factor's list with its zero-count rows
        // removed.
        AppConfig.ORDERED_FOOD_LIST = factor.getFoodToOrderList();
    }

    private void cleanOrderedList() {
        // Walks backwards so that each removal shifts only items that have already been visited.
        for (int i = factor.getFoodToOrderList().size() - 1; i >= 0; i--) {
            if (factor.getFoodToOrderList().get(i).getCount() == 0) {
                factor.getFoodToOrderList().remove(i);
            }
        }
    }

    /**
     * Returns the position of the first item with this ID in the global list, or -1 if there is
     * none.
     */
    private int getFoodIndex(int id) {
        int index = -1;
        for (int i = 0; i < AppConfig.ORDERED_FOOD_LIST.size(); i++) {
            if (AppConfig.ORDERED_FOOD_LIST.get(i).getID() == id) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // Zero-count rows still count here until a delete or a detach removes them.
        return factor.getFoodToOrderList().size();
    }
}
