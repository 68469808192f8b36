/*
 * Drives the cart through Robolectric, using the shared helpers from FoodsMenuTest. Each test logs
 * in, or plays a returning guest, opens a branch menu and orders foods, then taps the menu's cart
 * button and opens the ShoppingBag that the tap started. The assertions read the bag's rows, its
 * three total fields and the static AppConfig.ORDERED_FOOD_LIST, so a change made on screen is
 * checked against the shared order as well. Across the tests the totals keep one rule: the sum
 * field shows the gross price plus tax on the fully discounted price, the discount field adds the
 * food and branch discounts, and the total is the sum less the discount.
 */
package me.ralrarex.onlinedelivery;

import static me.ralrarex.onlinedelivery.FoodsMenuTest.column;
import static me.ralrarex.onlinedelivery.FoodsMenuTest.idleFor;
import static me.ralrarex.onlinedelivery.FoodsMenuTest.item;
import static me.ralrarex.onlinedelivery.FoodsMenuTest.logIn;
import static me.ralrarex.onlinedelivery.FoodsMenuTest.openBranchs;
import static me.ralrarex.onlinedelivery.FoodsMenuTest.openMenu;
import static me.ralrarex.onlinedelivery.FoodsMenuTest.page;
import static me.ralrarex.onlinedelivery.FoodsMenuTest.started;
import static me.ralrarex.onlinedelivery.FoodsMenuTest.tap;
import static me.ralrarex.onlinedelivery.FoodsMenuTest.tapBranch;
import static me.ralrarex.onlinedelivery.FoodsMenuTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.ralrarex.AppRun;
import me.ralrarex.application.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The cart opened from a branch menu, and the not-a-member dialog; the cart's rows and totals,
 * Continue's checks, and the empty-bag page.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingBagTest {

    @Before
    public void setUp() {
        // Asks the shared server for its port before each test; the result is unused, so the call
        // is made only for its effect on the server.
        AppRun.SERVER.port();
    }

    /** The menu's cart button, as a member taps it: the reveal, then the bag. */
    private static ShoppingBag openBag(FoodsMenu menu) throws Exception {
        menu.findViewById(R.id.counterFab).performClick();
        // Lets 500 ms pass so the cart button's reveal finishes before the started intent is read;
        // without the wait, started(ShoppingBag.class) could find nothing yet.
        idleFor(500);
        return AppRun.open(started(ShoppingBag.class));
    }

    private static void order(FoodsMenu menu, String food, int portions) {
        // Finds the menu row whose name text equals food and taps its add button portions times,
        // so the order exists before the bag opens.
        tap(item(page(menu), R.id.txtFoodName, food), R.id.btnAddFood, portions);
    }

    private static void assertTotals(ShoppingBag bag, String sum, String discount, String total) {
        // Compares the three fields as one list, so a failing test shows all three values together
        // rather than only the first that differs.
        assertEquals(List.of(sum, discount, total), List.of(text(bag, R.id.txtSumPrice), text(bag, R.id.txtDiscount),
                text(bag, R.id.txtTotalPrice)));
    }

    // ---- open the cart -------------------------------------------------------------------------

    @Test
    public void aMembersCartButtonOpensTheBagOfTheBranch() throws Exception {
        logIn();
        FoodsMenu menu = openMenu("Pizza Roma");
        order(menu, "Margherita", 2);
        ShoppingBag bag = openBag(menu);
        // The toolbar title is the ActivityShoppingBag format string filled with the branch name,
        // here the branch whose menu opened the bag.
        assertEquals(bag.getString(R.string.ActivityShoppingBag, "Pizza Roma"), text(bag, R.id.toolbarTitle));
        RecyclerView rows = bag.findViewById(R.id.factorRecyclerView);
        assertEquals(List.of("Margherita"), column(rows, R.id.txtFoodName));
        // The bag has a single row, so child 0 is the Margherita ordered twice.
        assertEquals("2", text(rows.getChildAt(0), R.id.txtFoodCount));
    }

    @Test
    public void aGuestGetsTheNotMemberDialogForTheCartAndTheFavourites() throws Exception {
        // Acts as a returning guest who is not logged in, so the member-only parts of the menu
        // must behave differently.
        FoodsMenuTest.returningGuest();
        FoodsMenu menu = openMenu("Pizza Roma");
        // A guest's food details have no heart.
        item(page(menu), R.id.txtFoodName, "Margherita").findViewById(R.id.foodCardView).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, details.findViewById(R.id.favLayout).getVisibility());
        details.dismiss();

        // For a guest the same cart button opens the not-member dialog instead of starting the
        // bag, after the same 500 ms reveal.
        menu.findViewById(R.id.counterFab).performClick();
        idleFor(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(menu.getString(R.string.NotMemberTitle), text(dialog.getWindow().getDecorView(), R.id.txtHeader));
        // Cancel on this dialog starts Login and finishes the menu; below, Confirm on the
        // favourites dialog starts RegisterWizard instead.
        dialog.findViewById(R.id.btnCancel).performClick();
        started(Login.class);
        assertTrue(menu.isFinishing());
        assertFalse(dialog.isShowing());

        // The first menu is finishing, so a fresh one is opened to reach the favourites action.
        FoodsMenu again = openMenu("Pizza Roma");
        again.findViewById(R.id.action_fav).performClick();
        Dialog favourites = ShadowDialog.getLatestDialog();
        assertEquals(again.getString(R.string.NotMemberDescription), text(favourites.getWindow().getDecorView(), R.id.txtTitle));
        favourites.findViewById(R.id.btnConfirm).performClick();
        started(RegisterWizard.class);
        assertTrue(again.isFinishing());
    }

    // ---- rows and totals -----------------------------------------------------------------------

    @Test
    public void plusMinusAndDeleteInTheBagKeepTheTotalsWithDiscountsAndTax() throws Exception {
        logIn();
        // Kebab House: 9% tax, 10% off from 100,000 (at most 30,000); Joojeh has 15% off.
        FoodsMenu menu = openMenu("Kebab House");
        order(menu, "Joojeh", 2);
        order(menu, "Salad", 1);
        ShoppingBag bag = openBag(menu);
        RecyclerView rows = bag.findViewById(R.id.factorRecyclerView);
        View joojeh = item(rows, R.id.txtFoodName, "Joojeh");
        TextView price = joojeh.findViewById(R.id.txtFoodPrice);
        // The struck-through price is the row's full price, 2 × 80,000 = 160,000, and the price
        // under it is that less Joojeh's 15%: 160,000 − 24,000 = 136,000.
        assertEquals("160,000", price.getText().toString());
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("136,000 تومان", text(joojeh, R.id.txtFoodPriceAfterDiscount));
        // 350,000 less 48,000 food and 30,000 branch discount; tax 24,480 on 272,000.
        assertTotals(bag, "374,480 تومان", "78,000 تومان", "296,480 تومان");

        // With three Joojeh: gross 510,000, food discount 72,000, branch discount 43,800 capped to
        // 30,000, so 408,000 is taxed 36,720; sum 546,720, discount 102,000, total 444,720.
        tap(joojeh, R.id.btnAddFood, 1);
        assertEquals("3", text(joojeh, R.id.txtFoodCount));
        assertTotals(bag, "546,720 تومان", "102,000 تومان", "444,720 تومان");
        // Going back to two portions restores the earlier totals exactly, so the totals are
        // recomputed from the counts rather than adjusted step by step.
        tap(joojeh, R.id.btnRemoveFood, 1);
        assertTotals(bag, "374,480 تومان", "78,000 تومان", "296,480 تومان");

        // Without the salad the branch discount is 10% of 272,000, under its cap.
        tap(item(rows, R.id.txtFoodName, "Salad"), R.id.txtDelete, 1);
        assertEquals(List.of("Joojeh"), column(rows, R.id.txtFoodName));
        assertTotals(bag, "342,032 تومان", "75,200 تومان", "266,832 تومان");
        // Delete removes the food from the shared order too, not only from the list on screen.
        assertEquals(1, AppConfig.ORDERED_FOOD_LIST.size());

        // The list letting go of its rows keeps the order.
        rows.setAdapter(null);
        assertEquals("Joojeh", AppConfig.ORDERED_FOOD_LIST.get(0).getName());
    }

    @Test
    public void backFromTheAddressesTheRowsStillChangeAndDelete() throws Exception {
        logIn();
        FoodsMenu menu = openMenu("Kebab House");
        order(menu, "Salad", 1);
        order(menu, "Joojeh", 2);
        ShoppingBag bag = openBag(menu);
        RecyclerView rows = bag.findViewById(R.id.factorRecyclerView);
        tap(item(rows, R.id.txtFoodName, "Salad"), R.id.btnRemoveFood, 1);
        // The salad is at 0 here, and Joojeh's 272,000 after discounts clears the 80,000 minimum,
        // so Continue goes on to the addresses.
        bag.findViewById(R.id.bottomLayout).performClick();
        started(Addresses.class);

        // Continue kept Joojeh alone in the order; the bag still shows the salad at 0.
        tap(item(rows, R.id.txtFoodName, "Joojeh"), R.id.btnAddFood, 1);
        // Index 0 is Joojeh because Continue dropped the zero-count salad from the order, although
        // the salad was ordered first.
        assertEquals(3, AppConfig.ORDERED_FOOD_LIST.get(0).getCount());
        // Raised again, the salad is back in the order.
        tap(item(rows, R.id.txtFoodName, "Salad"), R.id.btnAddFood, 1);
        assertEquals(2, AppConfig.ORDERED_FOOD_LIST.size());
        tap(item(rows, R.id.txtFoodName, "Salad"), R.id.txtDelete, 1);
        assertEquals(List.of("Joojeh"), column(rows, R.id.txtFoodName));
        // Three Joojeh alone: gross 480,000, food discount 72,000, branch discount capped at
        // 30,000, so 378,000 is taxed 34,020; sum 514,020, discount 102,000, total 412,020.
        assertTotals(bag, "514,020 تومان", "102,000 تومان", "412,020 تومان");
    }

    // ---- Continue ------------------------------------------------------------------------------

    @Test
    public void continueChecksTheBagTheMinimumAndTheBranchBeforeAskingForAnAddress() throws Exception {
        logIn();
        Branchs branchs = openBranchs();
        FoodsMenu menu = tapBranch(branchs, "Kebab House");
        order(menu, "Salad", 1);
        ShoppingBag bag = openBag(menu);
        View salad = item(bag.findViewById(R.id.factorRecyclerView), R.id.txtFoodName, "Salad");
        View proceed = bag.findViewById(R.id.bottomLayout);

        // 30,000 is under the branch's 80,000 minimum (and under its discount's 100,000).
        assertTotals(bag, "32,700 تومان", "0 تومان", "32,700 تومان");
        proceed.performClick();
        // The minimum is compared with the 30,000 before tax, not the 32,700 shown, and the toast
        // names the minimum as the plain number 80000.
        assertEquals(bag.getString(R.string.MinimumPurchase, "80000"), ShadowToast.getTextOfLatestToast());

        tap(salad, R.id.btnRemoveFood, 1);
        assertEquals("0", text(salad, R.id.txtFoodCount));
        proceed.performClick();
        // At zero portions the sum is also under the minimum, yet the empty-bag toast is shown, so
        // the empty check is made before the minimum check.
        assertEquals(bag.getString(R.string.ErrorNoFoodInBag), ShadowToast.getTextOfLatestToast());

        tap(salad, R.id.btnAddFood, 3);
        proceed.performClick();
        Intent addresses = started(Addresses.class);
        assertTrue(addresses.getBooleanExtra("select_address", false));
        assertTrue(addresses.getBooleanExtra("fromShoppingBag", false));
        assertFalse(addresses.getBooleanExtra("fromProfile", true));
        // The price passed on is 3 × 30,000 = 90,000, the amount before the 8,100 tax; with no
        // discount at this amount it also equals the discounted sum.
        assertEquals(90000, addresses.getIntExtra("factor_price", 0));
        // Under 100,000 the branch discount does not apply and the salad has none of its own, so
        // the stored total food discount stays 0.
        assertEquals(0, AppConfig.TOTAL_FOODS_DISCOUNT);

        // A branch that takes no orders now: the offline notice instead of the addresses.
        FoodsMenu closed = tapBranch(branchs, "Burger Stop");
        assertEquals(closed.getString(R.string.Offline), text(closed, R.id.txtStatus));
        order(closed, "Cheeseburger", 1);
        // An offline branch still lets its cart open; the refusal only comes when Continue is
        // pressed.
        ShoppingBag closedBag = openBag(closed);
        closedBag.findViewById(R.id.bottomLayout).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(closedBag.getString(R.string.BranchOffline, "Burger Stop"),
                text(notice.getWindow().getDecorView(), R.id.txtDescription));
        // No Addresses screen is started, so the offline notice stops the flow instead of asking
        // for an address.
        assertEquals(null, FoodsMenuTest.startedOrNull(Addresses.class));
    }

    // ---- the empty bag -------------------------------------------------------------------------

    @Test
    public void anEmptyBagShowsTheEmptyPageWhoseButtonGoesBackToTheMenu() throws Exception {
        logIn();
        FoodsMenu menu = openMenu("Pizza Roma");
        ShoppingBag bag = openBag(menu);
        // Nothing was ordered, so the bag shows its empty page, while the title still names the
        // branch.
        assertEquals(View.VISIBLE, bag.findViewById(R.id.txtEmptyBag).getVisibility());
        assertEquals(bag.getString(R.string.ActivityShoppingBag, "Pizza Roma"), text(bag, R.id.toolbarTitle));
        bag.findViewById(R.id.btnGotoMenu).performClick();
        // The empty page's button only finishes the bag, which returns to the menu underneath it.
        assertTrue(bag.isFinishing());
    }
}
