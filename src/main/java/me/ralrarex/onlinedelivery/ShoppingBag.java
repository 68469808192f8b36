/*
 * Shows the current order held in the shared AppConfig.ORDERED_FOOD_LIST, and onCreate picks a
 * bill layout or an empty-bag layout depending on whether that list has any entries. For a
 * non-empty bag it builds a Factor for the list adapter, then works out the subtotal, per-food and
 * branch discounts and tax, and writes them into three static TextViews. Tapping the bottom bar
 * checks that something is ordered, that the minimum purchase is met and that the branch is online
 * before it opens Addresses. A static instance is set at the end of onCreate and cleared in
 * onDestroy, which also drops zero-count items from the shared list and refreshes the FoodsMenu
 * counter.
 */
package me.ralrarex.onlinedelivery;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornemex.toolbar.Toolbar;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.adapters.FactorAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Factor;
import me.ralrarex.classes.FoodToOrder;
import me.ralrarex.classes.Functions;

public class ShoppingBag extends AppCompatActivity implements Toolbar.OnMenuItemClickListener{

    private RecyclerView   recyclerView;
    private Button         btnGotoMenu;
    private TextView       txtArrowLeft,txtContinue,txtEmptyBag,txtSuggest,txtSumPriceText,txtDiscountText,txtTotalPriceText;
    /**
     * Static so other classes can reach the bill labels; they are assigned only in initUIFactor,
     * so the empty-bag path leaves them as they were.
     */
    public static TextView txtSumPrice,txtDiscount,txtTotalPrice;
    private LinearLayout   bottomLayout;
    private View           viewToFadeOut;
    private Toolbar        toolbar;

    /**
     * Set as the last step of onCreate and reset to null in onDestroy, so getInstance returns null
     * outside that window.
     */
    private static ShoppingBag shoppingBagInstance;

    public static ShoppingBag getInstance(){
        return shoppingBagInstance;
    }

    /**
     * Must run after setContentView(R.layout.shopping_bag), since every lookup here targets views
     * of that layout.
     */
    private void initUIFactor(){
        Functions.setLocal();
        txtSumPriceText    = findViewById(R.id.txtSumPriceText);
        txtDiscountText    = findViewById(R.id.txtDiscountText);
        txtArrowLeft       = findViewById(R.id.txtArrowLeft);
        txtSumPrice        = findViewById(R.id.txtSumPrice);
        txtDiscount        = findViewById(R.id.txtDiscount);
        txtTotalPrice      = findViewById(R.id.txtTotalPrice);
        txtContinue        = findViewById(R.id.txtContinue);
        bottomLayout       = findViewById(R.id.bottomLayout);
        recyclerView       = findViewById(R.id.factorRecyclerView);
        txtTotalPriceText  = findViewById(R.id.txtTotalPriceText);
        viewToFadeOut      = findViewById(R.id.viewToFadeOut);

        // On Lollipop and later the covering view is shown, then fades out over 150 ms starting
        // 200 ms later; older versions hide it at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewToFadeOut.setVisibility(View.VISIBLE);
            Animation viewAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
            viewAnimation.setDuration(150);
            Handler handler = new Handler();
            handler.postDelayed(() -> viewToFadeOut.startAnimation(viewAnimation),200);
            viewAnimation.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation animation){}
                @Override
                public void onAnimationEnd(Animation animation){
                    // The fade does not change visibility by itself, so the view is hidden here
                    // once the animation ends, or it would show again.
                    viewToFadeOut.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation){}
            });
        }
        else{
            viewToFadeOut.setVisibility(View.GONE);
        }

        // Draws the shadow above its siblings, so views added later in the layout do not cover it.
        findViewById(R.id.view_shadow).bringToFront();
    }

    /**
     * Relies on initUIFactor having filled the fields; the four typefaces are loaded from assets
     * again on every call.
     */
    private void setFontsFactor(){
        Typeface fontLight    = Typeface.createFromAsset(getAssets(),"IRANSansMobile_Light.ttf");
        Typeface fontBold     = Typeface.createFromAsset(getAssets(),"IRANSansMobile_Bold.ttf");
        Typeface fontRegular  = Typeface.createFromAsset(getAssets(),"IRANSansMobile.ttf");
        Typeface fontNarenjgi = Typeface.createFromAsset(getAssets(),"narenjapp.ttf");

        txtSumPrice.setTypeface(fontLight);
        txtDiscountText.setTypeface(fontLight);
        txtSumPriceText.setTypeface(fontLight);
        txtDiscount.setTypeface(fontLight);
        txtTotalPrice.setTypeface(fontBold);
        txtTotalPriceText.setTypeface(fontBold);
        txtContinue.setTypeface(fontRegular);
        txtArrowLeft.setTypeface(fontNarenjgi);
    }

    private void initUIEmptyBag(){
        Functions.setLocal();
        txtEmptyBag  = findViewById(R.id.txtEmptyBag);
        txtSuggest   = findViewById(R.id.txtSuggest);
        btnGotoMenu  = findViewById(R.id.btnGotoMenu);
    }

    private void setFontsEmptyBag(){
        Typeface fontRegular = Typeface.createFromAsset(getAssets(),"IRANSansMobile.ttf");
        Typeface fontLight   = Typeface.createFromAsset(getAssets(),"IRANSansMobile_Light.ttf");

        txtEmptyBag.setTypeface(fontRegular);
        txtSuggest.setTypeface(fontLight);
        btnGotoMenu.setTypeface(fontLight);
    }

    /**
     * Bundles the session's user id, the selected branch id and the shared order list into the
     * object the bill adapter displays.
     */
    private Factor getFactor(){
        Factor currentShoppingBag=new Factor();
        currentShoppingBag.setUserID(new SessionManager(getBaseContext()).getUserId());
        currentShoppingBag.setRestaurant_ID(AppConfig.SELECTED_BRANCH.getID());
        currentShoppingBag.setFoodToOrderList(AppConfig.ORDERED_FOOD_LIST);
        return currentShoppingBag;
    }

    /**
     * Both parts are recomputed from the shared list on every call, so each caller sees the bag's
     * current state.
     */
    private int getTotalDiscount(){
        return (getFoodDiscounts()+getBranchDiscounts());
    }

    /**
     * Only items with a positive discount percentage count. Each adds its count times the per-unit
     * amount Functions.getDiscount returns for its price and percentage; for example, 1500 per
     * unit and a count of 3 add 4500.
     */
    private int getFoodDiscounts(){
        int discountTotal=0;

        for(int i=0;i<AppConfig.ORDERED_FOOD_LIST.size();i++){
            if(AppConfig.ORDERED_FOOD_LIST.get(i).getDiscount() > 0){
                discountTotal+=(AppConfig.ORDERED_FOOD_LIST.get(i).getCount() * Functions.getDiscount(AppConfig.ORDERED_FOOD_LIST.get(i).getPrice(), AppConfig.ORDERED_FOOD_LIST.get(i).getDiscount()));
            }
        }

        return discountTotal;
    }

    /**
     * Applies at most one branch offer: the one with the highest percentage among type 1 (app) and
     * type 0 (branch) entries. Other types are ignored, and on a tie the earlier entry is kept.
     */
    private int getBranchDiscounts(){
        int branchDiscount          = 0;
        // The -1 is never used as an index: it is replaced whenever maxDiscountPercent becomes
        // positive, and the index is read only in that case.
        int maxDiscountPercentIndex = -1;
        int maxDiscountPercent      = 0;

        // A null discount list gives a branch discount of 0.
        if(AppConfig.SELECTED_BRANCH.getDiscountList() != null){
            for(int i=0;i<AppConfig.SELECTED_BRANCH.getDiscountList().size();i++){
                if(AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getType() == 1){ //Application Discount Percent
                    if(AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getAppDiscountPercent() > maxDiscountPercent){
                        maxDiscountPercent      = AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getAppDiscountPercent();
                        maxDiscountPercentIndex = i;
                    }
                }
                else if(AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getType() == 0){ //Branch Discount Percent
                    if(AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getBranchDiscountPercent() > maxDiscountPercent){
                        maxDiscountPercent      = AppConfig.SELECTED_BRANCH.getDiscountList().get(i).getBranchDiscountPercent();
                        maxDiscountPercentIndex = i;
                    }
                }
            }
        }

        if(maxDiscountPercent > 0){
            // The percentage is applied after food discounts, so the two do not stack on the same
            // amount. Example: total 100000 with 10000 of food discounts gives a base of 90000.
            int totalPriceWithoutFoodDiscount = (getTotal()-getFoodDiscounts());
            // A positive allowFrom is a threshold; below it the result stays 0.
            if(AppConfig.SELECTED_BRANCH.getDiscountList().get(maxDiscountPercentIndex).getAllowFrom() > 0){
                // The threshold is compared with the raw total, before any discount.
                if(getTotal() >= AppConfig.SELECTED_BRANCH.getDiscountList().get(maxDiscountPercentIndex).getAllowFrom()){
                    // A positive maxDiscount caps the result; for example, if 20% of 90000 comes
                    // to 18000 with a cap of 15000, 15000 is returned.
                    if(AppConfig.SELECTED_BRANCH.getDiscountList().get(maxDiscountPercentIndex).getMaxDiscount() > 0){
                        branchDiscount = Functions.getDiscount(totalPriceWithoutFoodDiscount, maxDiscountPercent);
                        if(AppConfig.SELECTED_BRANCH.getDiscountList().get(maxDiscountPercentIndex).getMaxDiscount() > 0 && branchDiscount > AppConfig.SELECTED_BRANCH.getDiscountList().get(maxDiscountPercentIndex).getMaxDiscount()){
                            branchDiscount = AppConfig.SELECTED_BRANCH.getDiscountList().get(maxDiscountPercentIndex).getMaxDiscount();
                        }
                    }
                    else{
                        branchDiscount = Functions.getDiscount(totalPriceWithoutFoodDiscount, maxDiscountPercent);
                    }
                }}
            else{
                // Without a threshold the offer always applies, with the same optional cap.
                if(AppConfig.SELECTED_BRANCH.getDiscountList().get(maxDiscountPercentIndex).getMaxDiscount() > 0){
                    branchDiscount = Functions.getDiscount(totalPriceWithoutFoodDiscount, maxDiscountPercent);
                    if(AppConfig.SELECTED_BRANCH.getDiscountList().get(maxDiscountPercentIndex).getMaxDiscount() > 0 && branchDiscount > AppConfig.SELECTED_BRANCH.getDiscountList().get(maxDiscountPercentIndex).getMaxDiscount()){
                        branchDiscount = AppConfig.SELECTED_BRANCH.getDiscountList().get(maxDiscountPercentIndex).getMaxDiscount();
                    }
                }
                else{
                    branchDiscount = Functions.getDiscount(totalPriceWithoutFoodDiscount, maxDiscountPercent);
                }
            }
        }

        return branchDiscount;
    }

    /**
     * Sums count times price over the shared list; zero-count items add nothing.
     */
    private int getTotal(){
        int totalPrice=0;
        for(int i=0;i<AppConfig.ORDERED_FOOD_LIST.size();i++){
            totalPrice+=(AppConfig.ORDERED_FOOD_LIST.get(i).getCount() * AppConfig.ORDERED_FOOD_LIST.get(i).getPrice());
        }
        return totalPrice;
    }

    /**
     * The title includes the selected branch name; the click listener is attached only if the
     * toolbar view is found.
     */
    private void initToolbar(){
        toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        Typeface font=Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(getString(R.string.ActivityShoppingBag,AppConfig.SELECTED_BRANCH.getName()));
        toolbarTitle.setTypeface(font);
        if (toolbar!=null){
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    /**
     * Does the same setup for the empty-bag layout, which shares the toolbar ids.
     */
    private void initToolbar_EmptyBag(){
        toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        Typeface font=Typeface.createFromAsset(getBaseContext().getAssets(), "IRANSansMobile.ttf");
        toolbarTitle.setText(getString(R.string.ActivityShoppingBag,AppConfig.SELECTED_BRANCH.getName()));
        toolbarTitle.setTypeface(font);
        if (toolbar!=null){
            toolbar.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item){
        int clickedMenuItemId=item.getItemId();
        if (clickedMenuItemId == android.R.id.home){
            finish();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.activityResumed();
        AppController.setRunningActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppController.activityPaused();
        AppController.setRunningActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        if (AppConfig.ORDERED_FOOD_LIST.size()>0){
            setContentView(R.layout.shopping_bag);
            initToolbar();
            initUIFactor();
            setFontsFactor();

            FactorAdapter factorAdapter = new FactorAdapter(getFactor(),getBaseContext());

            recyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseContext());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(factorAdapter);

            // Tax is charged on the total after all discounts, at the selected branch's rate.
            int tax=Functions.getTax(getTotal()-getTotalDiscount(),AppConfig.SELECTED_BRANCH.getTax());
            // The sum line shows the raw total plus tax, and discounts are shown separately.
            txtSumPrice.setText(Functions.SplitMoney(getTotal()+tax)+getString(R.string.Currency));
            txtDiscount.setText(Functions.SplitMoney(getTotalDiscount())+getString(R.string.Currency));
            // The payable total is the raw total minus discounts plus tax.
            txtTotalPrice.setText(Functions.SplitMoney(getTotal()-getTotalDiscount()+tax)+getString(R.string.Currency));

            bottomLayout.setOnClickListener(v -> {
                // Needed even on this layout because every item may have been reduced to zero
                // count.
                if(isFoodToOrder()){
                    // The minimum purchase is checked against the raw total, before discounts.
                    if(getTotal() >= AppConfig.SELECTED_BRANCH.getMinPurchase()){
                        if(AppConfig.SELECTED_BRANCH.isOnline()){
                            // Zero-count items are dropped before moving on, and the discount is
                            // stored in AppConfig for the later checkout screens.
                            removeZeroCountFoods();
                            AppConfig.TOTAL_FOODS_DISCOUNT = getTotalDiscount();
                            Intent  addressesActivity    = new Intent(ShoppingBag.this,Addresses.class);
                            Bundle  gotoAddressesActivity= new Bundle();
                            gotoAddressesActivity.putBoolean("select_address",true);
                            gotoAddressesActivity.putBoolean("fromShoppingBag",true);
                            gotoAddressesActivity.putBoolean("fromProfile",false);
                            // The price passed on has no discounts and no tax applied.
                            gotoAddressesActivity.putInt("factor_price",getTotal());
                            addressesActivity.putExtras(gotoAddressesActivity);
                            startActivity(addressesActivity);
                        }

                        else{
                            showBranchOfflinePopup();
                        }
                    }

                    else{
                        Functions.showToast(getBaseContext(), getString(R.string.MinimumPurchase,String.valueOf(AppConfig.SELECTED_BRANCH.getMinPurchase())));
                    }
                }

                else{
                    Functions.showToast(getBaseContext(), getString(R.string.ErrorNoFoodInBag));
                }
            });
        }

        else{
            setContentView(R.layout.empty_shopping_bag);
            initToolbar_EmptyBag();
            initUIEmptyBag();
            setFontsEmptyBag();

            // Closing returns to whichever screen opened the bag.
            btnGotoMenu.setOnClickListener(v -> finish());
        }
        shoppingBagInstance = ShoppingBag.this;
    }

    /**
     * Reuses the out-of-range popup layout but puts in the branch-offline text with the branch
     * name; it can be cancelled, and Ok only dismisses it.
     */
    private void showBranchOfflinePopup(){
        Dialog popupDialog=new Dialog(this);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(R.layout.address_not_in_range_popup);
        popupDialog.setCancelable(true);
        popupDialog.getWindow().setGravity(Gravity.CENTER);
        popupDialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView  txtIcon        = popupDialog.findViewById(R.id.txtIcon);
        TextView  txtTitle       = popupDialog.findViewById(R.id.txtTitle);
        TextView  txtDescription = popupDialog.findViewById(R.id.txtDescription);
        TextView  txtOk          = popupDialog.findViewById(R.id.txtOk);

        Typeface font = Typeface.createFromAsset(getAssets(), "IRANSansMobile.ttf");
        Typeface icon = Typeface.createFromAsset(getAssets(), "narenjapp.ttf");
        txtIcon.setTypeface(icon);
        txtTitle.setTypeface(font);
        txtDescription.setTypeface(font);
        txtOk.setTypeface(font);

        txtDescription.setText(getString(R.string.BranchOffline,AppConfig.SELECTED_BRANCH.getName()));
        txtOk.setOnClickListener(v -> popupDialog.dismiss());
        popupDialog.show();
    }

    /**
     * Returns true as soon as one item has a positive count; an empty list returns false.
     */
    private boolean isFoodToOrder(){
        if(AppConfig.ORDERED_FOOD_LIST.size()>0){
            for (int i=0;i<AppConfig.ORDERED_FOOD_LIST.size();i++){
                if(AppConfig.ORDERED_FOOD_LIST.get(i).getCount()>0){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the shared list with a new filtered one instead of editing it, so code holding the
     * old list object keeps it unchanged.
     */
    private void removeZeroCountFoods(){
        List<FoodToOrder> orderedFoodList = new ArrayList<>();
        int              orderedFoodCount = AppConfig.ORDERED_FOOD_LIST.size();
        for (int i=0;i<orderedFoodCount;i++){
            if (AppConfig.ORDERED_FOOD_LIST.get(i).getCount()>0){
                orderedFoodList.add(AppConfig.ORDERED_FOOD_LIST.get(i));
            }
        }
        AppConfig.ORDERED_FOOD_LIST=orderedFoodList;
    }

    @Override
    protected void onDestroy(){
        removeZeroCountFoods();
        FoodsMenu.updateTxtCounter();
        shoppingBagInstance = null;
        super.onDestroy();
    }
}
