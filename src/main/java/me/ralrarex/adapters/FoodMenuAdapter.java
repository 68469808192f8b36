/*
 * Binds a list of Food items to order cards in a RecyclerView, where the user raises or lowers how
 * many of each food to order and can open a detail dialog for any card. The order itself lives in
 * the shared AppConfig.ORDERED_FOOD_LIST. The add and remove handlers edit that list and
 * getFoodIndex searches it, while the count shown on each card is read back as the working value
 * on every click. After each change, the counter views of the FoodsMenu, SearchResult and
 * FavoriteFoods screens are refreshed when their static counterFab is set. The detail dialog
 * toggles favorites in the local DatabaseHelper store, posts the change to the server through
 * Volley, and on dismiss broadcasts whether any listed food is still a favorite.
 */
package me.ralrarex.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.nornemex.favoritebutton.FavButton;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.DatabaseHelper;
import me.ralrarex.application.SessionManager;
import me.ralrarex.cache.ImageCacheManager;
import me.ralrarex.classes.Food;
import me.ralrarex.classes.FoodToOrder;
import me.ralrarex.classes.Functions;
import me.ralrarex.onlinedelivery.FavoriteFoods;
import me.ralrarex.onlinedelivery.FoodsMenu;
import me.ralrarex.onlinedelivery.R;
import me.ralrarex.onlinedelivery.SearchResult;
import me.ralrarex.ui.RoundCornersImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each bound card shows name, description, price with any discount badge, and a count with add and
 * remove buttons; ChangeCardviewDesign animates the switch between the selected and unselected
 * looks that onBindViewHolder sets instantly.
 */
public class FoodMenuAdapter extends RecyclerView.Adapter<FoodMenuAdapter.FoodViewHolder> {


    /**
     * Looks up every view of one food card once at construction and applies the asset fonts, so
     * binding only has to set text, colors and visibility.
     */
    static class FoodViewHolder extends RecyclerView.ViewHolder {
        /**
         * The outer card plus the two small cards that act as the add and remove buttons; their
         * background colors are what the selected and unselected looks change.
         */
        CardView cardView, btnAddFood, btnRemoveFood;
        ImageView foodThumbnailImageView;
        ImageView imgDiscount;

        /**
         * txtCount holds the ordered quantity as text and is parsed back by the click handlers, so
         * it must always hold a plain integer.
         */
        TextView txtName, txtDescription, txtPrice, txtCount, txtFoodDiscountPrice,
                txtPlus, txtMinus, txtDiscount;

        LinearLayout foodCardviewLinearLayout;
        /**
         * Context supplied by the adapter rather than taken from the item view, used only to reach
         * the asset fonts.
         */
        private final Context vhContext;

        /**
         * findElements must run before setFonts, since setFonts calls methods on the views that
         * findElements fills in.
         */
        FoodViewHolder(View itemView,Context context) {
            super(itemView);
            vhContext=context;
            findElements();
            setFonts();
        }

        /**
         * Every id must exist in the food_cardview layout; a missing one leaves its field null and
         * the later calls on it throw.
         */
        private void findElements() {
            txtFoodDiscountPrice = itemView.findViewById(R.id.txtFoodDiscountPrice);
            imgDiscount = itemView.findViewById(R.id.imgDiscount);
            txtDiscount = itemView.findViewById(R.id.txtDiscount);
            foodCardviewLinearLayout = itemView.findViewById(R.id.foodCardviewLinearLayout);
            cardView = itemView.findViewById(R.id.foodCardView);
            foodThumbnailImageView = itemView.findViewById(R.id.foodImageView);
            txtName = itemView.findViewById(R.id.txtFoodName);
            txtDescription = itemView.findViewById(R.id.txtFoodDescription);
            txtPrice = itemView.findViewById(R.id.txtFoodPrice);
            txtCount = itemView.findViewById(R.id.txtFoodCount);
            btnAddFood = itemView.findViewById(R.id.btnAddFood);
            btnRemoveFood = itemView.findViewById(R.id.btnRemoveFood);
            txtPlus = itemView.findViewById(R.id.txtPlus);
            txtMinus = itemView.findViewById(R.id.txtMinus);

        }

        /**
         * Creates four typefaces from assets for every holder built; the fourth is applied only to
         * the plus and minus labels.
         */
        private void setFonts() {
            Typeface iranSans = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile.ttf");
            Typeface iranSansMedium = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Medium.ttf");
            Typeface iranSansLight = Typeface.createFromAsset(vhContext.getAssets(), "IRANSansMobile_Light.ttf");
            Typeface ralrarexApp = Typeface.createFromAsset(vhContext.getAssets(), "narenjapp.ttf");

            txtName.setTypeface(iranSansMedium);
            txtDescription.setTypeface(iranSansLight);
            txtPrice.setTypeface(iranSans);
            txtCount.setTypeface(iranSansMedium);
            txtPlus.setTypeface(ralrarexApp);
            txtMinus.setTypeface(ralrarexApp);
            txtDiscount.setTypeface(iranSans);
            txtFoodDiscountPrice.setTypeface(iranSans);
        }

    }

    /**
     * The displayed foods, kept by reference; indexes into this list are the adapter positions,
     * and they are also used when building order entries and in the detail dialog.
     */
    private final List<Food> foods;

    /**
     * Source of resources, colors, assets, and the database and session helpers.
     */
    private final Context context;

    /**
     * Host activity, needed to build the detail Dialog and to initialise the favorite button.
     */
    private final Activity activity;

    /**
     * Discount applied to the whole branch; each price uses the larger of this value and the
     * food's own discount.
     */
    private final int branchDiscount;

    /**
     * The list is stored as passed, so changes the caller makes to it show up after the next
     * notify call.
     */
    public FoodMenuAdapter(List<Food> foods, Context context, int branchDiscount, Activity activity) {
        this.foods = foods;
        this.context = context;
        this.branchDiscount = branchDiscount;
        this.activity = activity;
    }

    @Override
    public FoodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; the holder gets
        // the adapter's context for its fonts.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.food_cardview, parent, false);
        return new FoodViewHolder(view, context);
    }


    @Override
    public void onBindViewHolder(final FoodViewHolder foodHolder, final int position) {

        System.gc();
        // Long names stay on one line and end with an ellipsis instead of wrapping.
        foodHolder.txtName.setSingleLine(true);
        foodHolder.txtName.setEllipsize(TextUtils.TruncateAt.END);
        foodHolder.txtDescription.setEllipsize(TextUtils.TruncateAt.END);

        foodHolder.txtName.setText(foods.get(position).getName());
        foodHolder.txtDescription.setText(foods.get(position).getDescription());
        final CardView cv = foodHolder.cardView;
        // The cast assumes the card's parent in food_cardview is a LinearLayout; the margins
        // changed below belong to that parent's layout params.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cv.getLayoutParams();

        Resources r = context.getResources();
        // The last position is tested first, so with a single food it gets the last-card margins
        // (5dp top, 100dp bottom) rather than the first-card ones. The 100dp bottom margin leaves
        // empty space below the final card.
        if (position == foods.size() - 1) {
            // applyDimension turns dp into pixels by the screen density and the int cast
            // truncates; at density 1.5, 8dp becomes 12px and 5dp becomes 7.5, cast to 7px.
            int margin_8dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
            int margin_5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
            int margin_100 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, r.getDisplayMetrics());
            params.setMargins(margin_8dp,margin_5dp,margin_8dp,margin_100);
            cv.setLayoutParams(params);
        } else if (position == 0) {
            // The first card gets a 10dp top margin so it clears the top edge of the list.
            int margin_8dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
            int margin_10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
            int margin_5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
            params.setMargins(margin_8dp, margin_10dp, margin_8dp, margin_5dp);
            cv.setLayoutParams(params);
        } else {
            // Middle cards get 5dp above and below, so two adjacent cards sit 10dp apart.
            int margin_8dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
            int margin_5dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
            params.setMargins(margin_8dp,margin_5dp,margin_8dp,margin_5dp);
            cv.setLayoutParams(params);
        }

        // getFoodIndex finds this food in the shared order only while its count is above zero; -1
        // means it is not ordered.
        int position_in_list = getFoodIndex(foods.get(position).getID());
        // Both branches set every color explicitly, because the animations in ChangeCardviewDesign
        // leave their final colors on the views and a rebind must restore the look that matches
        // the order list.
        if (position_in_list > -1) {
            foodHolder.txtCount.setText(String.valueOf(AppConfig.ORDERED_FOOD_LIST.get(position_in_list).getCount()));
            cv.setCardBackgroundColor(ContextCompat.getColor(context, R.color.SelectedCardView));
            foodHolder.txtName.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            foodHolder.txtCount.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            foodHolder.txtPrice.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            foodHolder.btnAddFood.setCardBackgroundColor(ContextCompat.getColor(context, R.color.buttonColorSelected));
            foodHolder.btnRemoveFood.setCardBackgroundColor(ContextCompat.getColor(context, R.color.buttonColorSelected));
            foodHolder.txtFoodDiscountPrice.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            foodHolder.txtDescription.setTextColor(ContextCompat.getColor(context, R.color.DescriptionSelectedColor));
        } else {
            // An unordered food starts at "0", which the add handler parses and raises to 1.
            foodHolder.txtCount.setText("0");
            cv.setCardBackgroundColor(ContextCompat.getColor(context, R.color.UnselectedCardView));
            foodHolder.txtName.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
            foodHolder.txtCount.setTextColor(ContextCompat.getColor(context, R.color.PrimaryTextColor));
            foodHolder.txtPrice.setTextColor(ContextCompat.getColor(context, R.color.PrimaryTextColor));
            foodHolder.btnAddFood.setCardBackgroundColor(ContextCompat.getColor(context, R.color.buttonColorNotSelected));
            foodHolder.btnRemoveFood.setCardBackgroundColor(ContextCompat.getColor(context, R.color.buttonColorNotSelected));
            foodHolder.txtFoodDiscountPrice.setTextColor(ContextCompat.getColor(context, R.color.PrimaryTextColor));
            foodHolder.txtDescription.setTextColor(ContextCompat.getColor(context, R.color.DescriptionBasicColor));
        }

        // Each click sets the global changed flag, then derives the new count from the text on
        // screen rather than from the order list. Example: the card shows "2", the click gives 3,
        // the text becomes "3", and the existing order entry is set to 3.
        foodHolder.btnAddFood.setOnClickListener(view -> {
            AppConfig.IS_FOOD_STATUS_CHANGED = true;
            int count = (Integer.parseInt(foodHolder.txtCount.getText().toString()) + 1);
            foodHolder.txtCount.setText(String.valueOf(count));
            // Reaching 1 means the food was not in the order yet, so the card animates into the
            // selected look and a new FoodToOrder, copying id, name, description, price and
            // discount, is appended to the shared list.
            if (count == 1) {
                ChangeCardviewDesign(true, true, foodHolder.cardView, foodHolder.txtName, foodHolder.txtDescription,
                        foodHolder.txtPrice, foodHolder.txtFoodDiscountPrice, foodHolder.txtCount, foodHolder.btnAddFood, foodHolder.btnRemoveFood);
                FoodToOrder foodToOrder = new FoodToOrder();
                foodToOrder.setID(foods.get(position).getID());
                foodToOrder.setName(foods.get(position).getName());
                foodToOrder.setDescription(foods.get(position).getDescription());
                foodToOrder.setPrice(foods.get(position).getPrice());
                foodToOrder.setDiscount(foods.get(position).getDiscount());
                foodToOrder.setCount(count);
                AppConfig.ORDERED_FOOD_LIST.add(foodToOrder);
            } else {
                // Later clicks only update the count of the existing entry; if no entry with a
                // positive count is found, the list is left alone while the text still rises.
                int food_index = getFoodIndex(foods.get(position).getID());
                if (food_index > -1) {
                    AppConfig.ORDERED_FOOD_LIST.get(food_index).setCount(count);
                }
                // With is_firstSelected false the card only pulses, since it already has the
                // selected look.
                ChangeCardviewDesign(true, false, foodHolder.cardView, foodHolder.txtName, foodHolder.txtDescription,
                        foodHolder.txtPrice, foodHolder.txtFoodDiscountPrice, foodHolder.txtCount, foodHolder.btnAddFood, foodHolder.btnRemoveFood);
            }

            // Each screen's counter is refreshed only when its static counterFab has been set, so
            // the adapter can run on any of the three screens.
            if (FoodsMenu.counterFab != null) {
                FoodsMenu.updateTxtCounter();
            }

            if (SearchResult.counterFab != null) {
                SearchResult.updateTxtCounter();
            }
            if (FavoriteFoods.counterFab != null) {
                FavoriteFoods.updateTxtCounter();
            }
        });


        // As in the add handler, the starting count comes from the displayed text, and the changed
        // flag is set even when nothing else changes.
        foodHolder.btnRemoveFood.setOnClickListener(view -> {
            AppConfig.IS_FOOD_STATUS_CHANGED = true;
            int count = Integer.parseInt(foodHolder.txtCount.getText().toString());
            // Above 1, the count drops by one and the order entry is updated. Example: "3" becomes
            // 2, and the card pulses but stays selected.
            if ((count > 0) && (count != 1)) {
                count = count - 1;
                int food_index = getFoodIndex(foods.get(position).getID());
                if (food_index > -1) {
                    AppConfig.ORDERED_FOOD_LIST.get(food_index).setCount(count);
                }
                foodHolder.txtCount.setText(String.valueOf(count));
                ChangeCardviewDesign(true, false, foodHolder.cardView, foodHolder.txtName, foodHolder.txtDescription,
                        foodHolder.txtPrice, foodHolder.txtFoodDiscountPrice, foodHolder.txtCount, foodHolder.btnAddFood, foodHolder.btnRemoveFood);
            } else if (count == 1) {
                // Going from 1 to 0 removes the entry from the shared list and animates the card
                // back to the unselected look; a count of 0 falls through both branches and
                // changes nothing but the counters.
                count = count - 1;
                int food_index = getFoodIndex(foods.get(position).getID());
                if (food_index > -1) {
                    AppConfig.ORDERED_FOOD_LIST.remove(food_index);
                }
                foodHolder.txtCount.setText(String.valueOf(count));
                ChangeCardviewDesign(false, false, foodHolder.cardView, foodHolder.txtName, foodHolder.txtDescription,
                        foodHolder.txtPrice, foodHolder.txtFoodDiscountPrice, foodHolder.txtCount, foodHolder.btnAddFood, foodHolder.btnRemoveFood);
            }

            // Same refresh of the three screen counters as after an add.
            if (FoodsMenu.counterFab != null) {
                FoodsMenu.updateTxtCounter();
            }

            if (SearchResult.counterFab != null) {
                SearchResult.updateTxtCounter();
            }
            if (FavoriteFoods.counterFab != null) {
                FavoriteFoods.updateTxtCounter();
            }

        });

        // The placeholder is set first on every bind, so a reused holder never keeps an earlier
        // food's picture while its own image loads or when none is loaded.
        foodHolder.foodThumbnailImageView.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.logo_for_blank_branches,null));

        // Any thumbnail URL containing "default" keeps the placeholder and makes no network call.
        if (!foods.get(position).getThumbnailURL().contains("default")) {

            // Loader from the shared cache manager, so thumbnails already fetched are served from
            // its cache.
            ImageLoader imageLoader = ImageCacheManager.getInstance().getImageLoader();
            // Volley's ImageLoader calls onResponse right away, with a null bitmap when the image
            // is not cached, and again once it arrives; a null bitmap keeps the placeholder, and
            // the fade-in runs once the picture is set.
            imageLoader.get(foods.get(position).getThumbnailURL(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() == null)
                        return;
                    foodHolder.foodThumbnailImageView.setImageBitmap(response.getBitmap());
                    final Animation myFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                    myFadeInAnimation.setDuration(500);
                    foodHolder.foodThumbnailImageView.startAnimation(myFadeInAnimation);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed load puts the placeholder back.
                    foodHolder.foodThumbnailImageView.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.logo_for_blank_branches,null));
                }
            });
        }
        //set foodprice
        Typeface iranSansLight = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Light.ttf");
        // Active foods can be ordered and show prices; inactive ones get the unavailable badge,
        // disabled buttons and hidden prices.
        if (foods.get(position).isActive()) {
            foodHolder.txtPrice.setVisibility(View.VISIBLE);
            foodHolder.txtFoodDiscountPrice.setVisibility(View.VISIBLE);
            foodHolder.txtPlus.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_dark));
            foodHolder.txtMinus.setTextColor(ContextCompat.getColor(context, R.color.btnRemoveFood));
            foodHolder.btnAddFood.setEnabled(true);
            foodHolder.btnRemoveFood.setEnabled(true);
            // A special offer takes this branch only when the food's own discount is above zero.
            // The badge then shows the offer label, while the price still uses the larger of the
            // food and branch discounts.
            if ((foods.get(position).getDiscount() > 0) && (foods.get(position).isSpecialOffer())) {
                foodHolder.imgDiscount.setVisibility(View.VISIBLE);
                foodHolder.txtDiscount.setVisibility(View.VISIBLE);
                foodHolder.imgDiscount.setImageResource(R.drawable.bg_food_special);
                foodHolder.imgDiscount.bringToFront();
                foodHolder.txtDiscount.setText(context.getString(R.string.foodOffer));
                foodHolder.txtDiscount.bringToFront();

                foodHolder.txtFoodDiscountPrice.setVisibility(View.VISIBLE);
                // The original price is italic, struck through and printed without the currency
                // label, while the discounted price below carries the currency.
                foodHolder.txtPrice.setTypeface(iranSansLight, Typeface.ITALIC);
                foodHolder.txtPrice.setText(Functions.SplitMoney(foods.get(position).getPrice()));
                // OR adds the strike-through flag while keeping every other paint flag already
                // set.
                foodHolder.txtPrice.setPaintFlags(foodHolder.txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                // Example: a food discount of 10 with a branch discount of 15 gives 15, and
                // Functions.getPriceAfterDiscount receives the price and 15.
                int discountValue = Math.max(foods.get(position).getDiscount(), branchDiscount);
                foodHolder.txtFoodDiscountPrice.setText(Functions.SplitMoney(Functions.getPriceAfterDiscount(foods.get(position).getPrice(), discountValue)) + context.getString(R.string.Currency));
            } else if ((foods.get(position).getDiscount() > 0) || (branchDiscount > 0)) {
                // Reached when either discount is above zero but the special-offer branch did not
                // apply, including special-offer foods whose own discount is 0 but whose branch
                // discount is positive. Here the badge shows the larger discount number after the
                // PercentMark string.
                int discountValue = Math.max(foods.get(position).getDiscount(), branchDiscount);
                foodHolder.imgDiscount.setVisibility(View.VISIBLE);
                foodHolder.txtDiscount.setVisibility(View.VISIBLE);
                foodHolder.imgDiscount.setImageResource(R.drawable.bg_food_discount);
                foodHolder.imgDiscount.bringToFront();
                foodHolder.txtDiscount.setText(context.getString(R.string.PercentMark) + String.valueOf(discountValue));
                foodHolder.txtDiscount.bringToFront();

                foodHolder.txtFoodDiscountPrice.setVisibility(View.VISIBLE);
                foodHolder.txtPrice.setTypeface(iranSansLight, Typeface.ITALIC);
                foodHolder.txtPrice.setText(Functions.SplitMoney(foods.get(position).getPrice()));
                foodHolder.txtPrice.setPaintFlags(foodHolder.txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                foodHolder.txtFoodDiscountPrice.setText(Functions.SplitMoney(Functions.getPriceAfterDiscount(foods.get(position).getPrice(), discountValue)) + context.getString(R.string.Currency));
            } else {
                //Discount=0
                foodHolder.txtPrice.setTypeface(iranSansLight);
                // Resets the style to normal, undoing the italic that an earlier discounted
                // binding may have left on this view.
                foodHolder.txtPrice.setTypeface(iranSansLight, Typeface.NORMAL);
                // AND with the inverted flag clears only the strike-through, which an earlier
                // discounted binding on this holder would otherwise leave on.
                foodHolder.txtPrice.setPaintFlags(foodHolder.txtPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                foodHolder.txtPrice.setText(Functions.SplitMoney(foods.get(position).getPrice()) + context.getString(R.string.Currency));
                // The discounted price is cleared and hidden, so only the full price with currency
                // shows.
                foodHolder.txtFoodDiscountPrice.setText("");
                foodHolder.txtFoodDiscountPrice.setVisibility(View.GONE);
                // Without any discount, a special offer still shows its badge; otherwise both
                // badge views become INVISIBLE, which keeps their space in the layout.
                if ((foods.get(position).isSpecialOffer())) {
                    foodHolder.txtDiscount.setVisibility(View.VISIBLE);
                    foodHolder.imgDiscount.setVisibility(View.VISIBLE);
                    foodHolder.imgDiscount.setImageResource(R.drawable.bg_food_special);
                    foodHolder.imgDiscount.bringToFront();
                    foodHolder.txtDiscount.setText(context.getString(R.string.foodOffer));
                    foodHolder.txtDiscount.bringToFront();
                } else {
                    foodHolder.txtDiscount.setVisibility(View.INVISIBLE);
                    foodHolder.imgDiscount.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Reuses the badge views for the unavailable state, showing the finished text.
            foodHolder.imgDiscount.setVisibility(View.VISIBLE);
            foodHolder.imgDiscount.setImageResource(R.drawable.bg_food_unavailable);
            foodHolder.imgDiscount.bringToFront();
            foodHolder.txtDiscount.setVisibility(View.VISIBLE);
            foodHolder.txtDiscount.setText(context.getString(R.string.finished));
            foodHolder.txtDiscount.bringToFront();

            foodHolder.txtPlus.setTextColor(ContextCompat.getColor(context, R.color.disableButton));
            foodHolder.txtMinus.setTextColor(ContextCompat.getColor(context, R.color.disableButton));
            // Disabling both button cards stops the add and remove handlers from running for a
            // food that cannot be ordered.
            foodHolder.btnAddFood.setEnabled(false);
            foodHolder.btnRemoveFood.setEnabled(false);
            foodHolder.txtPrice.setVisibility(View.GONE);
            foodHolder.txtFoodDiscountPrice.setVisibility(View.GONE);
        }
        // A tap on the card opens the detail dialog for this position; cv is passed so that
        // favorite changes made there can show or hide this card.
        foodHolder.cardView.setOnClickListener(view -> createFoodPopup(position, cv));

    }

    /**
     * Posts a single-food favorite addition for the session user. Once the server answers with
     * error "0" in the first element of its result array, the food is marked as synced in the
     * local database.
     */
    private void sendAddFavReq(final int food_id) {
        // Tag under which AppController queues the request.
        String tag_string_req = "add_fav_req";

        // A response that fails to parse, or lacks the result array or the error field, is dropped
        // by the catch, and the network error callback does nothing, so the local row stays
        // unsynced.
        StringRequest strReq=new StringRequest(Request.Method.POST, AppConfig.FAV_FOODS_URL, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                JSONArray msgs = jObj.getJSONArray("result");
                JSONObject msg = msgs.getJSONObject(0);
                String error = msg.getString("error");

                if (error.equals("0")) {
                    List<me.ralrarex.classes.FavoriteFoods> fav_foods = new ArrayList<>();
                    me.ralrarex.classes.FavoriteFoods favoriteFood = new me.ralrarex.classes.FavoriteFoods();
                    favoriteFood.setId(food_id);
                    fav_foods.add(favoriteFood);
                    DatabaseHelper db = new DatabaseHelper(context);
                    db.setFavSynced(fav_foods);
                }

            } catch (Exception ignored) {
            }

        }, error -> {

        }){
            @Override

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // Parameters are built when Volley sends the request, so they carry the session
                // values at that moment.
                SessionManager session=new SessionManager(context);
                params.put("users_ID",String.valueOf(session.getUserId()));
                params.put("imei_code",session.getIMEI());
                // favorite_add carries the JSON built by getFoodJson.
                params.put("favorite_add", getFoodJson(food_id));
                return params;
            }

        };
// Adding request to request queue
        strReq.setShouldCache(false);
        // The response is not cached, and DefaultRetryPolicy gets the app timeout with 0 retries,
        // so a single timeout ends the attempt.
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Posts a single-food favorite removal. The local favorite row is deleted only after the
     * server replies with error "0", so until then isFav still reports the food as a favorite.
     */
    private void sendDeleteFavReq(final int food_id) {
        String tag_string_req = "delete_fav_req";

        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.FAV_FOODS_URL, response -> {

            try {
                    JSONObject jObj = new JSONObject(response);
                JSONArray msgs = jObj.getJSONArray("result");
                JSONObject msg = msgs.getJSONObject(0);
                String error = msg.getString("error");

                // Same reply format as the add request: error "0" in the first element of result.
                if (error.equals("0")) {
                    DatabaseHelper db = new DatabaseHelper(context);
                    db.removeFav(food_id);
                }

            } catch (Exception ignored) {
            }
        }, error -> {

        }) {
            @Override

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                SessionManager session = new SessionManager(context);
                params.put("users_ID", String.valueOf(session.getUserId()));
                params.put("imei_code", session.getIMEI());
                // Same JSON body as the add request, sent under favorite_delete.
                params.put("favorite_delete", getFoodJson(food_id));
                return params;
            }

        };
// Adding request to request queue
        strReq.setShouldCache(false);
        // Up to 5 retries are allowed here, each waiting the app timeout scaled by Volley's
        // default backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIME_OUT_DURATION, 5,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Builds the body that both favorite requests send; for food 42 the result is
     * {"foods":[{"ID":42}]}.
     */
    private String getFoodJson(int foodId) {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("ID", foodId);
            JSONArray jArr = new JSONArray();
            jArr.put(jObj);
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("foods", jArr);

            return jsonParams.toString();
        } catch (Exception ignored) {
            // Returns null if building the JSON throws, which puts a null value into the request
            // parameters.
            return null;
        }
    }

    /**
     * Opens a dialog with the full image, description, prices and favorite toggle for the food at
     * position. Favorite toggles write the local database and send requests at once, and the
     * dismiss listener reports the outcome.
     */
    private void createFoodPopup(final int position, final CardView cardView) {
        // One-element array so the click lambdas can set a flag that the dismiss listener later
        // reads.
        final boolean[] isChanged = {false};
        final Dialog dialog = new Dialog(activity);
        System.gc();
        // The title feature must be requested before setContentView; the transparent window
        // background lets the layout's own shape show.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.food_details);
        dialog.setCancelable(true);
        final RoundCornersImageView foodImage = dialog.findViewById(R.id.foodImageView);
        final ProgressBar loadingBar = dialog.findViewById(R.id.loading);
        final TextView txtFoodName = dialog.findViewById(R.id.txtFoodName);
        final TextView txtDescription = dialog.findViewById(R.id.txtFoodDescription);
        final TextView txtFoodPrice = dialog.findViewById(R.id.txtFoodPrice);
        final TextView txtDiscount = dialog.findViewById(R.id.txtDiscount);
        final ImageView imgDiscount = dialog.findViewById(R.id.imgDiscount);
        final TextView txtFoodDiscountPrice = dialog.findViewById(R.id.txtFoodDiscountPrice);
        final CardView favLayout = dialog.findViewById(R.id.favLayout);
        final View viewGradient = dialog.findViewById(R.id.viewGradient);
        // The gradient and the name are raised so the name stays readable over the image.
        viewGradient.bringToFront();
        txtFoodName.bringToFront();
        final FavButton btnFav = dialog.findViewById(R.id.favFood);
        btnFav.bringToFront();
        // High elevation keeps the favorite button drawn above the image and gradient views.
        ViewCompat.setElevation(btnFav, 1000f);
        SessionManager session = new SessionManager(context);

        // Favorites apply only to a logged-in user; the button starts checked when the local
        // database already lists this food.
        if (session.isLoggedIn()) {
            btnFav.setBtnColor(Color.parseColor("#c9ced3"));
            btnFav.setBtnFillColor(Color.RED);
            btnFav.setShapeResource(R.raw.heart);
            btnFav.enableFlashing(false);
            btnFav.setAllowRandomColor(false);
            btnFav.setShineEnable(false);
            btnFav.setShineCount(0);
            btnFav.setBigShineColor(Color.parseColor("#f222a2"));
            btnFav.setSmallShineColor(Color.parseColor("#acd141"));

            DatabaseHelper db = new DatabaseHelper(context);
            if (db.isFav(foods.get(position).getID())) {
                btnFav.setChecked(true);
            }
            // init runs after the colors, shape and checked state are set.
            btnFav.init(activity);
        } else {
            btnFav.setVisibility(View.INVISIBLE);
        }

        imgDiscount.bringToFront();
        txtDiscount.bringToFront();

        // For a guest, both the button and its surrounding layout are removed from the layout, so
        // neither favorite listener can be reached.
        if (!session.isLoggedIn()) {
            btnFav.setVisibility(View.GONE);
            favLayout.setVisibility(View.GONE);
        }

        // A tap on the layout around the button toggles it by hand. The animation plays only when
        // going from unchecked to checked, because the check runs before the toggle.
        favLayout.setOnClickListener(view -> {
            if (!btnFav.isChecked())
                btnFav.showAnim();
            btnFav.setChecked(!btnFav.isChecked());

            // Any toggle marks the dialog as changed, so dismissing it sends the broadcast.
            isChanged[0] = true;

            // Checked means add: the food is written to the local database first, then posted to
            // the server.
            if (btnFav.isChecked()) {
                DatabaseHelper db = new DatabaseHelper(context);
                //add food to local database
                db.addFav(foods.get(position).getID(), 0);
                //send request to add it to online database
                sendAddFavReq(foods.get(position).getID());
                // When the favorites screen is open, the card is shown or hidden so that its list
                // follows the new state.
                if (FavoriteFoods.getInstance() != null)
                    cardView.setVisibility(View.VISIBLE);
            } else {
                // Unchecked means remove: only the server request is sent here, and the local row
                // is deleted by its response handler.
                sendDeleteFavReq(foods.get(position).getID());
                if (FavoriteFoods.getInstance() != null)
                    cardView.setVisibility(View.GONE);
            }
        });

        // A tap on the button itself runs the same add or remove steps, reading the checked state
        // after the tap.
        btnFav.setOnClickListener(view -> {
            isChanged[0] = true;
            if (btnFav.isChecked()) {
                DatabaseHelper db = new DatabaseHelper(context);
                //add food to local database
                db.addFav(foods.get(position).getID(), 0);
                //send request to add it to online database
                sendAddFavReq(foods.get(position).getID());
                if (FavoriteFoods.getInstance() != null)
                    cardView.setVisibility(View.VISIBLE);
            } else {
                sendDeleteFavReq(foods.get(position).getID());
                if (FavoriteFoods.getInstance() != null)
                    cardView.setVisibility(View.GONE);
            }

        });

        // Broadcasts only when the favorites screen exists and a toggle happened during this
        // dialog.
        dialog.setOnDismissListener(dialogInterface -> {
            if (FavoriteFoods.getInstance() != null) {
                if (isChanged[0]) {
                    Intent intent = new Intent(FavoriteFoods.FAV_BROADCAST);
                    Bundle bundle = new Bundle();
                    boolean have_fav = false;
                    // Scans every listed food in the local database, and the "fav" extra is true
                    // when at least one is still a favorite. Because removals wait for the server
                    // reply, a food just removed can still count here.
                    for (int i = 0; i < foods.size(); i++) {
                        DatabaseHelper db = new DatabaseHelper(context);
                        if (db.isFav(foods.get(i).getID())) {
                            have_fav = true;
                        }

                    }
                    bundle.putBoolean("fav", have_fav);
                    intent.putExtras(bundle);
                    // The broadcast goes through LocalBroadcastManager on the currently running
                    // activity, so it reaches only receivers registered inside the app.
                    LocalBroadcastManager.getInstance(AppController.getRunningActivity()).sendBroadcast(intent);
                }

            }
        });


        // The fonts are loaded from assets each time a dialog opens.
        Typeface iranSans = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile.ttf");
        Typeface iranSansBold = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Bold.ttf");
        Typeface iranSansLight = Typeface.createFromAsset(context.getAssets(), "IRANSansMobile_Light.ttf");
        txtFoodName.setTypeface(iranSansBold);
        txtDescription.setTypeface(iranSansLight);
        txtFoodDiscountPrice.setTypeface(iranSansLight);
        txtDiscount.setTypeface(iranSans);
        
        //set foodprice
        if (foods.get(position).isActive()) {
            // In the dialog, any active food with a food or branch discount above zero shows a
            // discount, and only then is the badge chosen: the offer label for a special offer,
            // otherwise the PercentMark string followed by the larger discount value.
            if ((foods.get(position).getDiscount() > 0) || (branchDiscount > 0)) {

                int discountValue = Math.max(foods.get(position).getDiscount(), branchDiscount);
                imgDiscount.setVisibility(View.VISIBLE);
                txtDiscount.setVisibility(View.VISIBLE);
                imgDiscount.bringToFront();
                txtDiscount.bringToFront();
                if (foods.get(position).isSpecialOffer()) {
                    txtDiscount.setText(context.getString(R.string.foodOffer));
                    imgDiscount.setImageResource(R.drawable.bg_food_special);
                } else {
                    txtDiscount.setText(context.getString(R.string.PercentMark) + String.valueOf(discountValue));
                    imgDiscount.setImageResource(R.drawable.bg_food_discount);
                }


                txtFoodDiscountPrice.setVisibility(View.VISIBLE);
                // The discounted price uses the larger discount, as on the card, while the full
                // price turns italic and struck through without the currency.
                txtFoodDiscountPrice.setText(Functions.SplitMoney(Functions.getPriceAfterDiscount(foods.get(position).getPrice(), discountValue)) + context.getString(R.string.Currency));
                txtFoodPrice.setTypeface(iranSansLight, Typeface.ITALIC);
                txtFoodPrice.setText(Functions.SplitMoney(foods.get(position).getPrice()));
                txtFoodPrice.setPaintFlags(txtFoodPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            } else {
                //Discount=0
                txtFoodPrice.setTypeface(iranSansLight, Typeface.NORMAL);
                // Clears only the strike-through flag, leaving other paint flags as they are.
                txtFoodPrice.setPaintFlags(txtFoodPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                txtFoodPrice.setText(Functions.SplitMoney(foods.get(position).getPrice()) + context.getString(R.string.Currency));
                txtFoodDiscountPrice.setText("");
                txtFoodDiscountPrice.setVisibility(View.GONE);
                // With no discount, a special offer still gets its badge; otherwise both badge
                // views are INVISIBLE and keep their space.
                if ((foods.get(position).isSpecialOffer())) {
                    txtDiscount.setVisibility(View.VISIBLE);
                    imgDiscount.setVisibility(View.VISIBLE);
                    imgDiscount.bringToFront();
                    txtDiscount.bringToFront();
                    txtDiscount.setText(context.getString(R.string.foodOffer));
                    imgDiscount.setImageResource(R.drawable.bg_food_special);
                } else {
                    txtDiscount.setVisibility(View.INVISIBLE);
                    imgDiscount.setVisibility(View.INVISIBLE);
                }
            }

        } else {
            // An inactive food keeps its price views as laid out and only gets the unavailable
            // badge and the finished text.
            imgDiscount.setImageResource(R.drawable.bg_food_unavailable);
            imgDiscount.bringToFront();
            txtDiscount.setText(context.getString(R.string.finished));
            txtDiscount.bringToFront();
        }
        // The loading bar stays over the image until the image changes.
        loadingBar.bringToFront();
        // When a new image arrives, the bar is hidden. Unless the URL contains "foods_default", a
        // PhotoViewAttacher then adds pinch zoom while keeping center crop, and update makes it
        // pick up the new drawable.
        foodImage.setImageChangeListener(() -> {
            loadingBar.setVisibility(View.GONE);
            if (!foods.get(position).getFullImageUrl().contains("foods_default")) {
                foodImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                PhotoViewAttacher attacher = new PhotoViewAttacher(foodImage);
                attacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                attacher.update();
            }
        });
        // A blurred placeholder fills the image view until the real image loads.
        if (foodImage.getDrawable() == null)
            foodImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.foodblure));


        // The image loads through the same cached loader as the card thumbnails.
        foodImage.setImageUrl(foods.get(position).getFullImageUrl(), ImageCacheManager.getInstance().getImageLoader());
        txtFoodName.setText(foods.get(position).getName());
        txtDescription.setText(foods.get(position).getDescription());
        // The full description replaces the short one when it is non-empty; an empty full
        // description leaves the short one in place.
        if (foods.get(position).getFullDescription().length() > 0)
            txtDescription.setText(foods.get(position).getFullDescription());
        else
            txtDescription.setText(foods.get(position).getDescription());

        // Shown only after all views and listeners are set.
        dialog.show();

    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // One card per food in the list.
        return this.foods.size();
    }

    /**
     * Linear search of the shared order list for the first entry with this ID and a count above
     * zero; entries with count 0 are skipped as if absent. Example: an entry for ID 7 with count 0
     * at index 0 and another with count 2 at index 3 gives 3. Returns -1 when none match,
     * including for an empty list.
     */
    private int getFoodIndex(int ID) {
        int output = -1;
        for (int i = 0; i < AppConfig.ORDERED_FOOD_LIST.size(); i++) {
            if ((ID == AppConfig.ORDERED_FOOD_LIST.get(i).getID()) && (AppConfig.ORDERED_FOOD_LIST.get(i).getCount() > 0)) {
                output = i;
                break;
            }
        }
        return output;
    }

    /**
     * Animates a card between its two looks with ArgbEvaluator color animators. isSelected with
     * is_firstSelected moves the card, buttons, texts and description from unselected to selected
     * colors; isSelected alone only pulses the card; !isSelected runs everything back to
     * unselected. The is_firstSelected flag matters only when isSelected is true.
     */
    private void ChangeCardviewDesign(final boolean isSelected, boolean is_firstSelected, final CardView cv, final TextView txtFoodName, final TextView txtDescription
            , final TextView txtPrice, final TextView discountValueTextView, final TextView txtCount, final CardView btnAdd, final CardView btnRemove) {
        int old_color = ContextCompat.getColor(context, R.color.UnselectedCardView);
        int new_color = ContextCompat.getColor(context, R.color.SelectedCardView);
        int new_color_in_transition = ContextCompat.getColor(context, R.color.MidColorCardView);
        int buttonColor_selected = ContextCompat.getColor(context, R.color.buttonColorSelected);
        int buttonColor_notselected = ContextCompat.getColor(context, R.color.buttonColorNotSelected);
        if (isSelected) {
            //card color animation

            ValueAnimator anim;
            // This 450 ms unselected-to-selected animator is kept only for a first selection;
            // otherwise it is replaced by the pulse below.
            anim = ValueAnimator.ofObject(new ArgbEvaluator(), old_color, new_color);

            anim.setDuration(450);

            if (!is_firstSelected) {
                // The pulse goes from the selected color to the mid color in 250 ms and, with one
                // reverse repeat, back again, so it lasts 500 ms and ends on the selected color.
                anim = ValueAnimator.ofObject(new ArgbEvaluator(), new_color, new_color_in_transition);
                anim.setDuration(250);
                anim.setRepeatCount(1);
                anim.setRepeatMode(ValueAnimator.REVERSE);
            } else {
                //Button Color Animation for switching into selected
                final ValueAnimator animButton = ValueAnimator.ofObject(new ArgbEvaluator(), buttonColor_notselected, buttonColor_selected);
                // The button backgrounds move from not-selected to selected over the same 450 ms
                // as the card.
                animButton.setDuration(450);
                animButton.setRepeatCount(0);

                final int text_color_selected = ContextCompat.getColor(context, R.color.colorWhite);
                final int text_color_notselected = ContextCompat.getColor(context, R.color.NotSelectFoodTextColor);
                final int description_color_notselected = ContextCompat.getColor(context, R.color.DescriptionBasicColor);
                final int description_color_selected = ContextCompat.getColor(context, R.color.DescriptionSelectedColor);
                final ValueAnimator animDescriptionFont = ValueAnimator.ofObject(new ArgbEvaluator(), description_color_notselected, description_color_selected);
                final ValueAnimator animTextsFont = ValueAnimator.ofObject(new ArgbEvaluator(), text_color_notselected, text_color_selected);
                animDescriptionFont.setDuration(450);
                animDescriptionFont.setRepeatCount(0);
                animTextsFont.setDuration(450);
                animTextsFont.setRepeatCount(0);

                // The name, price, count and discount price share one animator, while the
                // description gets its own pair of colors.
                animDescriptionFont.addUpdateListener(animation -> txtDescription.setTextColor((Integer) animation.getAnimatedValue()));
                animTextsFont.addUpdateListener(animation -> {
                    txtFoodName.setTextColor((Integer) animation.getAnimatedValue());
                    txtPrice.setTextColor((Integer) animation.getAnimatedValue());
                    txtCount.setTextColor((Integer) animation.getAnimatedValue());
                    discountValueTextView.setTextColor((Integer) animation.getAnimatedValue());
                });
                animButton.addUpdateListener(animation -> {
                    btnAdd.setCardBackgroundColor((Integer) animation.getAnimatedValue());
                    btnRemove.setCardBackgroundColor((Integer) animation.getAnimatedValue());
                });
                // All three start together with the card animator below, so the parts of the card
                // change in step.
                animTextsFont.start();
                animDescriptionFont.start();
                animButton.start();
            }
            // The listener is attached after anim holds its final value, so it drives whichever
            // animator was chosen above.
            anim.addUpdateListener(animation -> cv.setCardBackgroundColor((Integer) animation.getAnimatedValue()));
            anim.start();
        } else {
            //card color animation


            final ValueAnimator anim;
            final ValueAnimator animButton;
            // Deselection runs the card, button and text animators from selected back to
            // unselected colors, each 450 ms with no repeat.
            anim = ValueAnimator.ofObject(new ArgbEvaluator(), new_color, old_color);
            //Button Color Animation for switching into not selected
            animButton = ValueAnimator.ofObject(new ArgbEvaluator(), buttonColor_selected, buttonColor_notselected);
            animButton.setDuration(450);
            animButton.setRepeatCount(0);




            anim.setDuration(450);
            anim.addUpdateListener(animation -> cv.setCardBackgroundColor((Integer) animation.getAnimatedValue()));
            animButton.addUpdateListener(animation -> {
                btnAdd.setCardBackgroundColor((Integer) animation.getAnimatedValue());
                btnRemove.setCardBackgroundColor((Integer) animation.getAnimatedValue());
            });

            anim.start();
            animButton.start();
            //text color animation

            final int text_color_selected = ContextCompat.getColor(context, R.color.colorWhite);
            final int text_color_notselected = ContextCompat.getColor(context, R.color.NotSelectFoodTextColor);
            final int description_color_notselected = ContextCompat.getColor(context, R.color.DescriptionBasicColor);
            final int description_color_selected = ContextCompat.getColor(context, R.color.DescriptionSelectedColor);
            // Reverse of the first-selection text animations: the texts end on
            // NotSelectFoodTextColor and the description on DescriptionBasicColor.
            final ValueAnimator animDescriptionFont = ValueAnimator.ofObject(new ArgbEvaluator(), description_color_selected, description_color_notselected);
            final ValueAnimator animTextsFont = ValueAnimator.ofObject(new ArgbEvaluator(), text_color_selected, text_color_notselected);
            animDescriptionFont.setDuration(450);
            animDescriptionFont.setRepeatCount(0);
            animTextsFont.setDuration(450);
            animTextsFont.setRepeatCount(0);

            animDescriptionFont.addUpdateListener(animation -> txtDescription.setTextColor((Integer) animation.getAnimatedValue()));
            animTextsFont.addUpdateListener(animation -> {
                txtFoodName.setTextColor((Integer) animation.getAnimatedValue());
                txtPrice.setTextColor((Integer) animation.getAnimatedValue());
                txtCount.setTextColor((Integer) animation.getAnimatedValue());
                discountValueTextView.setTextColor((Integer) animation.getAnimatedValue());
            });
            animTextsFont.start();
            animDescriptionFont.start();
        }
    }

    // Every position gets its own view type
    @Override
    public int getItemViewType(int position) {
        // With a distinct type per position, RecyclerView reuses a holder only for that same
        // position, so a new holder is created for each position the first time it is shown.
        return position;
    }


}
