/*
 * Robolectric tests that walk the checkout screens against the app's backend through AppRun: the
 * address book, the address picker the cart opens, the payment options, the final review, and the
 * return from the online gateway. The screens share static state in AppConfig (the branch list,
 * the chosen branch, the bag, the selected address, the gift code and credit), so setUp resets
 * what the tests change. Helpers chain in one order: addAddress, then selectBranch, then bag, then
 * the picker, then PaymentType, then OrderFinalStep. An intent a screen starts is only recorded;
 * AppRun.nextStarted hands it back and a test opens it itself, so each step's extras can be
 * checked before the next screen runs.
 */
package me.ralrarex.onlinedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.ralrarex.AppRun;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Branch;
import me.ralrarex.classes.DeliveryPrice;
import me.ralrarex.classes.FoodToOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The address book, choosing the delivery address from the bag, the payment options,
 * the final review, sending the order and the return from the bank. Each test signs up a member of
 * its own against the server stand-in, so orders, addresses and credit start fresh.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * Id of the member made by the latest signIn; addAddress posts its addresses under this id.
     */
    private int userId;
    /**
     * Server ids of the addresses this member added, in the order they were posted; the tests
     * expect the list rows to appear in that same order, so index 0 is the first address.
     */
    private final List<Integer> addressIds = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Called only for its effect before any request in the test; the returned port is not
        // used.
        AppRun.SERVER.port();
        // AppConfig.BRANCH_LIST is static and outlives a single test, so the home screen is opened
        // only the first time; later tests find branch 1 already there and skip it.
        if (branch(1) == null) openBranchList();
        // A new member with no credit for every test; tests that need credit call signIn again,
        // which replaces userId and clears addressIds.
        signIn(0);
        // The gift code and the chosen address are static and are set by the payment and picker
        // screens, so they are cleared here so one test's choices cannot leak into the next; -1
        // marks no selection.
        AppConfig.GIFT_CODE = null;
        AppConfig.SELECTED_LOCATION = -1;
        AppConfig.SELECTED_ADDRESS_ID = -1;
        AppConfig.SELECTED_ADDRESS_STRING = null;
    }

    // ---- the way through checkout -------------------------------------------------------------

    /** From Profile, add an address (city, zone, text), edit its zone, delete one. */
    @Test
    public void addressBookAddsEditsAndDeletes() throws Exception {
        addAddress(1, "No. 1, First street, Center");
        // Opened in manage mode (from Profile), where the card button edits and the delete button
        // is shown.
        Addresses screen = AppRun.open(manageIntent());
        RecyclerView list = screen.findViewById(R.id.addressRecyclerView);
        // The rows come from a server request, so the test polls with a limit of 10 instead of
        // asserting at once.
        assertTrue(AppRun.until(() -> list.getChildCount() == 1, 10));
        assertEquals(screen.getString(R.string.Addresses), text(screen, R.id.toolbarTitle));
        assertEquals("Center", text(list.getChildAt(0), R.id.txtLocation));

        // The add dialog reads the city list, which loads on its own request; the fab is pressed
        // only once that list is filled.
        assertTrue(AppRun.until(() -> !AppConfig.CITY_LIST.isEmpty(), 10));
        screen.findViewById(R.id.fabAddress).performClick();
        Dialog add = dialogWith(R.id.actLocation);
        // The dialog starts on the session's city 1, set in signIn, and names it Tehran.
        assertEquals("Tehran", text(add.findViewById(R.id.txtCityName)));
        pickLocation(add, "North");
        ((EditText) add.findViewById(R.id.txtValue)).setText("No. 5, Second street, North");
        add.findViewById(R.id.btnConfirm).performClick();
        assertTrue(AppRun.until(() -> list.getChildCount() == 2, 10));
        // The dialog closes only once the new row has arrived, so it must already be gone when the
        // second row shows.
        assertFalse(add.isShowing());
        assertEquals("North", text(list.getChildAt(1), R.id.txtLocation));
        assertEquals("No. 5, Second street, North", text(list.getChildAt(1), R.id.txtAddress));

        // In manage mode this button edits; in the picker the same button selects the address
        // instead.
        list.getChildAt(0).findViewById(R.id.btnEditAddress).performClick();
        Dialog edit = dialogWith(R.id.actLocation);
        // The edit dialog opens with the address's current zone already filled in.
        assertEquals("Center", text(edit.findViewById(R.id.actLocation)));
        pickLocation(edit, "West");
        edit.findViewById(R.id.btnConfirm).performClick();
        assertTrue(AppRun.until(() -> !edit.isShowing(), 10));
        assertEquals("West", text(list.getChildAt(0), R.id.txtLocation));
        // The edit also updates the static Addresses.addressList, not just the row on screen.
        assertEquals("West", Addresses.addressList.get(0).getLocationName());

        list.getChildAt(1).findViewById(R.id.btnDeleteAddress).performClick();
        // Delete first asks in a confirm dialog, found by its header view.
        dialogWith(R.id.txtHeader).findViewById(R.id.btnConfirm).performClick();
        assertTrue(AppRun.until(() -> list.getChildCount() == 1, 10));

        // A second screen loads the list from the server again, which proves the zone edit and the
        // deletion were saved and not only drawn.
        Addresses again = AppRun.open(manageIntent());
        RecyclerView reloaded = again.findViewById(R.id.addressRecyclerView);
        assertTrue(AppRun.until(() -> reloaded.getChildCount() == 1, 10));
        assertEquals("West", text(reloaded.getChildAt(0), R.id.txtLocation));
        assertEquals("No. 1, First street, Center", text(reloaded.getChildAt(0), R.id.txtAddress));
    }

    /** The cart's Continue opens the picker; a near zone shows its price and leads to payment. */
    @Test
    public void bagContinuePicksAddressWithItsDeliveryPrice() throws Exception {
        addAddress(1, "No. 1, First street, Center");
        selectBranch(1);
        bag(food(103, "Cola", 20000, 3));
        // The cart reads its items from AppConfig.ORDERED_FOOD_LIST, filled by bag just above.
        ShoppingBag bag = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), ShoppingBag.class));
        bag.findViewById(R.id.bottomLayout).performClick();
        // The Continue tap only records the started intent; the picker is opened from it on the
        // next lines so its extras are used as the cart set them.
        Intent picker = AppRun.nextStarted();
        assertEquals(Addresses.class.getName(), picker.getComponent().getClassName());

        Addresses screen = AppRun.open(picker);
        RecyclerView list = screen.findViewById(R.id.addressRecyclerView);
        assertTrue(AppRun.until(() -> list.getChildCount() == 1, 10));
        View card = list.getChildAt(0);
        assertEquals(screen.getString(R.string.ActivitySelectAddress), text(screen, R.id.toolbarTitle));
        // Zone 1 at branch 1 costs 5,000; this label joins the amount to its prefix with a space,
        // while the currency word follows the amount directly.
        assertEquals(screen.getString(R.string.DeliveryPrice) + " 5,000" + screen.getString(R.string.Currency),
                text(card, R.id.txtDeliveryPrice));
        assertEquals(screen.getString(R.string.SelectAddress), text(card, R.id.btnEditAddress));
        // In pick mode the delete button is hidden but still takes its place in the layout.
        assertEquals(View.INVISIBLE, card.findViewById(R.id.btnDeleteAddress).getVisibility());

        card.findViewById(R.id.btnEditAddress).performClick();
        assertEquals(PaymentType.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        // Picking finishes the picker, so back from the payment screen skips it.
        assertTrue(screen.isFinishing());
        // The choice is handed on through static AppConfig fields, which the payment screen reads,
        // rather than through intent extras.
        assertEquals(1, AppConfig.SELECTED_LOCATION);
        assertEquals((int) addressIds.get(0), AppConfig.SELECTED_ADDRESS_ID);
        assertEquals("No. 1, First street, Center", AppConfig.SELECTED_ADDRESS_STRING);
    }

    /** The add-address tour shows on the first visit only. */
    @Test
    public void addressTourOnFirstVisitOnly() throws Exception {
        session().setAddressTourShown(false);
        Addresses first = AppRun.open(manageIntent());
        assertTrue(AppRun.until(() -> first.findViewById(R.id.fabAddress).isShown(), 10));
        // The tour appears after a delay, so the main looper is advanced by a second before
        // counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, tours(first));
        // Showing the tour sets the flag in the session, which is what keeps it from showing on
        // the next visit.
        assertTrue(session().isAddressTourShown());

        // Same session, flag now set, so the second screen shows none.
        Addresses second = AppRun.open(manageIntent());
        assertTrue(AppRun.until(() -> second.findViewById(R.id.fabAddress).isShown(), 10));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, tours(second));
    }

    /** Gateway from the menu, wallet credit, a gift code checked on the server, the sums. */
    @Test
    public void paymentOptionsShowPricesAndContinue() throws Exception {
        // Replaces setUp's member with one holding 50,000 credit.
        signIn(50000);
        PaymentType screen = paymentFor(1, 1, food(101, "Margherita", 120000, 1), food(103, "Cola", 20000, 1));
        assertEquals(screen.getString(R.string.UserCredit, "50,000"), text(screen, R.id.txtUserCredit));
        // 152,600 is what the screen shows as the sum for 140,000 of items (120,000 + 20,000); the
        // total below adds the 5,000 delivery: 152,600 + 5,000 = 157,600.
        assertEquals(toman(screen, "152,600"), text(screen, R.id.txtSumPrice));
        assertEquals(toman(screen, "0"), text(screen, R.id.txtDiscount));
        assertEquals(toman(screen, "5,000"), text(screen, R.id.txtPeyk));
        assertEquals(toman(screen, "157,600"), text(screen, R.id.txtTotalPrice));
        assertEquals(screen.getString(R.string.SamanBank), text(screen, R.id.txtGetwayName));

        screen.findViewById(R.id.getwayLayout).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow popup does not take a tap on an item, so the item's listener is invoked
        // directly with the Mellat entry.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_mellat));
        assertEquals(screen.getString(R.string.mellatBank), text(screen, R.id.txtGetwayName));

        screen.findViewById(R.id.creditCheckBox).performClick();
        // Ticking credit takes the 50,000 off the total: 157,600 − 50,000 = 107,600.
        assertEquals(toman(screen, "107,600"), text(screen, R.id.txtTotalPrice));

        enterGiftCode(screen, "OFF20");
        assertEquals("OFF20", text(screen, R.id.txtAddGiftCode));
        // The asserted 28,000 is a fifth of the 140,000 item sum, and the total falls from 107,600
        // to 77,080 with credit still ticked.
        assertEquals(toman(screen, "28,000"), text(screen, R.id.txtDiscount));
        assertEquals(toman(screen, "77,080"), text(screen, R.id.txtTotalPrice));

        screen.findViewById(R.id.bottomLayout).performClick();
        // The extras carry the credit tick, the gift code and the gateway choice to the review
        // screen.
        Intent review = AppRun.nextStarted();
        assertEquals(OrderFinalStep.class.getName(), review.getComponent().getClassName());
        assertTrue(review.getBooleanExtra("useCredit", false));
        assertEquals("OFF20", review.getStringExtra("giftCode"));
        assertEquals(0, review.getIntExtra("getway", -1));
    }

    /** The gift-code tour shows on the first visit only. */
    @Test
    public void giftTourOnFirstVisitOnly() throws Exception {
        session().setGiftTourShown(false);
        PaymentType first = paymentFor(1, 1, food(101, "Margherita", 120000, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, tours(first));
        assertTrue(session().isGiftTourShown());

        // Opened straight from an intent: the chosen address, branch and bag from the first visit
        // are still in AppConfig, so no new picker run is needed.
        PaymentType second = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), PaymentType.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, tours(second));
    }

    /** The review lists items, address, payment and sums; change address or payment; a note. */
    @Test
    public void finalReviewShowsOrderAndOffersChanges() throws Exception {
        signIn(50000);
        PaymentType payment = paymentFor(1, 1, food(101, "Margherita", 120000, 1), food(103, "Cola", 20000, 1));
        // Credit is ticked before Continue so the review must report credit use.
        payment.findViewById(R.id.creditCheckBox).performClick();
        payment.findViewById(R.id.bottomLayout).performClick();
        OrderFinalStep review = AppRun.open(AppRun.nextStarted());

        RecyclerView items = review.findViewById(R.id.orderDetailsRecyclerView);
        // The review lists one row per bag line, two here.
        assertTrue(AppRun.until(() -> items.getChildCount() == 2, 5));
        assertEquals("Margherita (1)", text(items.getChildAt(0), R.id.txtTitle));
        // The row price carries the currency word as a literal, unlike the sums that use
        // R.string.Currency.
        assertEquals("120,000 تومان", text(items.getChildAt(0), R.id.txtPrice));
        assertEquals("Cola (1)", text(items.getChildAt(1), R.id.txtTitle));
        assertEquals("No. 1, First street, Center", text(review, R.id.txtAddress));
        // The payment label adds a note in parentheses when credit is used.
        assertEquals(review.getString(R.string.OnlinePayment) + " (استفاده از اعتبار)", text(review, R.id.txtCurrentPaymentType));
        assertEquals(toman(review, "152,600"), text(review, R.id.txtSumPrice));
        assertEquals(toman(review, "5,000"), text(review, R.id.txtPeyk));
        // The review shows the same sums as the payment screen: 157,600 − 50,000 credit = 107,600.
        assertEquals(toman(review, "107,600"), text(review, R.id.txtTotalPrice));

        review.findViewById(R.id.btnAddComment).performClick();
        Dialog note = dialogWith(R.id.edComment);
        ((EditText) note.findViewById(R.id.edComment)).setText("Ring twice");
        note.findViewById(R.id.btnConfirm).performClick();
        // The note is shown on the review, and the add button turns into a delete button.
        assertEquals("Ring twice", text(review, R.id.txtComment));
        assertTrue(review.findViewById(R.id.txtComment).isShown());
        assertEquals(review.getString(R.string.deleteComment), text(review, R.id.btnAddComment));

        review.findViewById(R.id.btnChangeAddress).performClick();
        Intent change = AppRun.nextStarted();
        assertEquals(Addresses.class.getName(), change.getComponent().getClassName());
        // Changing the address reopens the picker in select mode but not as from the cart, so it
        // does not lead to a fresh payment screen.
        assertTrue(change.getBooleanExtra("select_address", false));
        assertFalse(change.getBooleanExtra("fromShoppingBag", true));
        // The item sum without delivery: 120,000 + 20,000 = 140,000, passed so the picker can
        // price zones again.
        assertEquals(140000, change.getIntExtra("factor_price", 0));

        review.findViewById(R.id.btnChangePaymentType).performClick();
        // Changing payment only finishes the review, which returns to the payment screen left
        // below it.
        assertTrue(review.isFinishing());
    }

    /** An order paid with credit alone ends in the "order sent" dialog, then tracking. */
    @Test
    public void creditOrderIsSentAndTracked() throws Exception {
        // 200,000 credit covers the whole order, so no gateway is opened.
        signIn(200000);
        // reviewController(true, …) ticks credit on the payment screen before reaching the review.
        OrderFinalStep review = reviewController(true, food(103, "Cola", 20000, 3)).get();
        review.findViewById(R.id.bottomLayout).performClick();
        // The dialog appears only after the order request returns, so it is polled for.
        assertTrue(AppRun.until(() -> dialogWith(R.id.btnTracking) != null, 10));
        Dialog sent = dialogWith(R.id.btnTracking);
        // The code label holds a prefix string followed by the number; removing the prefix leaves
        // only digits.
        String code = text(sent.findViewById(R.id.txtOrderCode)).replace(review.getString(R.string.OrderCodeText), "");
        assertTrue(code.matches("\\d+"));
        assertEquals("Pizza Roma", text(sent.findViewById(R.id.txtBranchName)));
        // The credit falls by the 70,400 charged for three colas at branch 1 with delivery.
        assertEquals(200000 - 70400, AppConfig.USER_CREDIT);

        sent.findViewById(R.id.btnTracking).performClick();
        Intent track = AppRun.nextStarted();
        assertEquals(TrackOrder.class.getName(), track.getComponent().getClassName());
        assertEquals(code, track.getStringExtra("order_code"));
        // Tracking finishes the review and empties the static bag, so a new order starts from
        // nothing.
        assertTrue(review.isFinishing());
        assertTrue(AppConfig.ORDERED_FOOD_LIST.isEmpty());
    }

    /** An online payment opens the gateway, which answers unpaid: back by the deep link to "payment failed". */
    @Test
    public void onlinePaymentReturnsFailed() throws Exception {
        // No credit is ticked, so sending the order opens the gateway in the browser.
        ActivityController<OrderFinalStep> controller = reviewController(false, food(103, "Cola", 20000, 3));
        String link = payInBrowser(controller);
        // The gateway was left unpaid, so it redirects to the failure deep link; the link is the
        // assertion message if this fails.
        assertTrue(link, link.startsWith("ralrarex://order/pay/failed/"));
        Dialog failed = dialogWith(R.id.btnCancelOrder);
        assertNotNull(failed);
        assertTrue(failed.isShowing());
        // The activity clears the intent's data once it has handled the link.
        assertNull(controller.get().getIntent().getData());

        failed.findViewById(R.id.btnCancelOrder).performClick();
        // Cancelling from the failure dialog finishes the review and empties the bag.
        assertTrue(controller.get().isFinishing());
        assertTrue(AppConfig.ORDERED_FOOD_LIST.isEmpty());
    }

    // ---- rules and error paths -----------------------------------------------------------------

    /** The add dialog wants a zone and an address text; the zones follow the city chosen in it. */
    @Test
    public void newAddressNeedsZoneAndTextAndZonesFollowTheCity() throws Exception {
        Addresses screen = AppRun.open(manageIntent());
        assertTrue(AppRun.until(() -> screen.findViewById(R.id.fabAddress).isShown(), 10));
        // With no address yet, the empty-state layout is shown.
        assertTrue(screen.findViewById(R.id.noResultLayout).isShown());
        screen.findViewById(R.id.fabAddress).performClick();
        Dialog add = dialogWith(R.id.actLocation);
        EditText value = add.findViewById(R.id.txtValue);
        value.setText("No. 9, Third street");
        add.findViewById(R.id.btnConfirm).performClick();
        // With text but no zone, confirm is refused with a toast.
        assertEquals(screen.getString(R.string.inputErrorLocation), ShadowToast.getTextOfLatestToast());

        pickLocation(add, "Center");
        value.setText("");
        add.findViewById(R.id.btnConfirm).performClick();
        // With a zone but empty text, the error goes on the field itself, and the dialog stays
        // open.
        assertEquals(screen.getString(R.string.inputErrorAddress), String.valueOf(value.getError()));
        assertTrue(add.isShowing());
        // Neither refused attempt added a row.
        assertTrue(screen.findViewById(R.id.noResultLayout).isShown());

        add.findViewById(R.id.selectCityLayout).performClick();
        Dialog cities = dialogWith(R.id.listviewCities);
        clickRow(cities.findViewById(R.id.listviewCities), R.id.txtSelectCity, "Karaj");
        // Choosing a city reloads its zones; the city label changes first, then the delivery price
        // list switches to city 2.
        assertTrue(AppRun.until(() -> text(add.findViewById(R.id.txtCityName)).equals("Karaj"), 10));
        assertTrue(AppRun.until(() -> AppConfig.DELIVERY_PRICE_LIST.get(0).getCityID() == 2, 10));
        add.findViewById(R.id.actLocation).performClick();
        ListView zones = dialogWith(R.id.listviewLocations).findViewById(R.id.listviewLocations);
        // Karaj offers a single zone in the zone list.
        assertEquals(1, zones.getAdapter().getCount());
        clickRow(zones, R.id.txtLocation, "Downtown");
        value.setText("No. 2, Karaj boulevard");
        add.findViewById(R.id.btnConfirm).performClick();
        RecyclerView list = screen.findViewById(R.id.addressRecyclerView);
        assertTrue(AppRun.until(() -> list.getChildCount() == 1, 10));
        assertEquals("Downtown", text(list.getChildAt(0), R.id.txtLocation));
    }

    /** Choosing another city in the add dialog reloads the list, which then shows an address added elsewhere meanwhile. */
    @Test
    public void cityChangeReloadShowsTheReloadedList() throws Exception {
        addAddress(1, "No. 1, First street, Center");
        Addresses screen = AppRun.open(manageIntent());
        RecyclerView list = screen.findViewById(R.id.addressRecyclerView);
        assertTrue(AppRun.until(() -> list.getChildCount() == 1, 10));
        assertTrue(AppRun.until(() -> !AppConfig.CITY_LIST.isEmpty(), 10));
        // Posted on the server after the screen loaded, so the list on screen does not show it
        // yet.
        addAddress(2, "No. 3, North avenue, North");
        screen.findViewById(R.id.fabAddress).performClick();
        dialogWith(R.id.actLocation).findViewById(R.id.selectCityLayout).performClick();
        clickRow(dialogWith(R.id.listviewCities).findViewById(R.id.listviewCities), R.id.txtSelectCity, "Karaj");
        // Only the reload triggered by the city change can bring in the second row.
        assertTrue(AppRun.until(() -> list.getChildCount() == 2, 10));
        assertEquals("North", text(list.getChildAt(1), R.id.txtLocation));
    }

    /** A branch price that carries the currency word: the picker, the payment and the review read its number. */
    @Test
    public void deliveryPriceWithTheCurrencyWordIsReadAsItsNumber() throws Exception {
        addAddress(1, "No. 1, First street, Center");
        selectBranch(1);
        bag(food(103, "Cola", 20000, 1));
        // A zone price given as text with the currency word, to check that every screen reads only
        // its number.
        DeliveryPrice zone = new DeliveryPrice();
        zone.setID(1);
        zone.setPrice("5000 تومان");
        zone.setGift(-1);
        // SELECTED_BRANCH is the same Branch object held in the shared BRANCH_LIST, so its
        // original list is kept for the finally block.
        List<DeliveryPrice> served = AppConfig.SELECTED_BRANCH.getDeliveryPriceList();
        // A mutable list with the single zone 1, in place of the branch's served zones.
        AppConfig.SELECTED_BRANCH.setDeliveryPriceList(new ArrayList<>(List.of(zone)));
        try {
            Addresses picker = AppRun.open(pickIntent(20000));
            RecyclerView list = picker.findViewById(R.id.addressRecyclerView);
            assertTrue(AppRun.until(() -> list.getChildCount() == 1, 10));
            assertEquals(picker.getString(R.string.DeliveryPrice) + " " + toman(picker, "5,000"),
                    text(list.getChildAt(0), R.id.txtDeliveryPrice));
            list.getChildAt(0).findViewById(R.id.btnEditAddress).performClick();
            PaymentType payment = AppRun.open(AppRun.nextStarted());
            assertEquals(toman(payment, "5,000"), text(payment, R.id.txtPeyk));
            payment.findViewById(R.id.bottomLayout).performClick();
            OrderFinalStep review = AppRun.open(AppRun.nextStarted());
            assertEquals(toman(review, "5,000"), text(review, R.id.txtPeyk));
        } finally {
            // Restored because the change would otherwise stay on branch 1 for every later test in
            // the run.
            AppConfig.SELECTED_BRANCH.setDeliveryPriceList(served);
        }
    }

    /** A lost connection that answers the gift-code check after the screen went to the background closes the wait, with no crash. */
    @Test
    public void giftCodeCheckLostAfterLeavingTheScreenClosesTheWait() throws Exception {
        // Sets the address, branch and bag in AppConfig; the screen it returns is not used.
        paymentFor(1, 1, food(101, "Margherita", 120000, 1));
        // A second payment screen built through a controller, so the test can drive its lifecycle.
        ActivityController<PaymentType> controller = Robolectric.buildActivity(PaymentType.class,
                new Intent(RuntimeEnvironment.getApplication(), PaymentType.class)).setup();
        PaymentType screen = controller.get();
        screen.findViewById(R.id.giftLayout).performClick();
        Dialog popup = dialogWith(R.id.txtValue);
        ((EditText) popup.findViewById(R.id.txtValue)).setText("OFF20");
        popup.findViewById(R.id.btnConfirm).performClick();
        // The check is held back, and the connection is lost once the screen saved its state.
        Response.ErrorListener[] lost = new Response.ErrorListener[1];
        // cancelAll's filter both captures the error listener of the gift-code request and returns
        // true for it, so the request is cancelled and never answers on its own; the test holds
        // its listener instead.
        AppController.getInstance().getRequestQueue().cancelAll(r ->
                "check_gift_code".equals(r.getTag()) && (lost[0] = r.getErrorListener()) != null);
        // The screen goes to the background and saves its state before any answer arrives.
        controller.pause().stop().saveInstanceState(new Bundle());
        // The held listener is fed a lost-connection error by hand, as a late answer would be.
        lost[0].onErrorResponse(new NoConnectionError());
        // The wait ends with the no-internet toast rather than an exception.
        assertEquals(screen.getString(R.string.InternetAccessError), ShadowToast.getTextOfLatestToast());
    }

    /** Free delivery above the zone's limit; a zone far from the branch asks first; one the branch does not serve is refused. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void pickerWarnsForFarAndUnservedZones() throws Exception {
        // Three addresses, one in each of zones 1, 2 and 3.
        addAddress(1, "No. 1, First street, Center");
        addAddress(2, "No. 3, North avenue, North");
        addAddress(3, "No. 4, West avenue, West");
        selectBranch(1);
        // Two pizzas at 120,000 make the 240,000 passed as the picker's item sum.
        bag(food(101, "Margherita", 120000, 2));
        // The taller screen from @Config lets the RecyclerView lay out all three cards; it only
        // creates children for rows that fit.
        Addresses screen = AppRun.open(pickIntent(240000));
        RecyclerView list = screen.findViewById(R.id.addressRecyclerView);
        assertTrue(AppRun.until(() -> list.getChildCount() == 3, 10));
        String price = screen.getString(R.string.DeliveryPrice) + " ";
        // At 240,000 of items, zone 1 is shown as free; zone 2 still costs 8,000 and zone 3 costs
        // 5,000.
        assertEquals(price + screen.getString(R.string.Free), text(list.getChildAt(0), R.id.txtDeliveryPrice));
        assertEquals(price + toman(screen, "8,000"), text(list.getChildAt(1), R.id.txtDeliveryPrice));
        assertEquals(price + toman(screen, "5,000"), text(list.getChildAt(2), R.id.txtDeliveryPrice));
        // A tap on the card itself also selects, and for zone 2 it first asks in a confirm dialog.
        list.getChildAt(1).findViewById(R.id.addressCardView).performClick();
        Dialog far = dialogWith(R.id.txtNo);
        // No closes the question and leaves the picker open with nothing chosen.
        far.findViewById(R.id.txtNo).performClick();
        assertFalse(far.isShowing());
        assertFalse(screen.isFinishing());
        list.getChildAt(1).findViewById(R.id.btnEditAddress).performClick();
        // Asked again from the select button; OK goes on to payment with zone 2 chosen.
        dialogWith(R.id.txtNo).findViewById(R.id.txtOk).performClick();
        assertEquals(PaymentType.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals(2, AppConfig.SELECTED_LOCATION);
        assertEquals((int) addressIds.get(1), AppConfig.SELECTED_ADDRESS_ID);

        // Branch 2 does not serve zone 3, so its card shows the not-supported label instead of a
        // price.
        selectBranch(2);
        Addresses other = AppRun.open(pickIntent(240000));
        RecyclerView otherList = other.findViewById(R.id.addressRecyclerView);
        assertTrue(AppRun.until(() -> otherList.getChildCount() == 3, 10));
        assertEquals(other.getString(R.string.NotSupportedLocation), text(otherList.getChildAt(2), R.id.txtDeliveryPrice));
        otherList.getChildAt(2).findViewById(R.id.btnEditAddress).performClick();
        Dialog refused = dialogWith(R.id.txtDescription);
        // Selecting it opens a warning that names the chosen branch, and the picker neither closes
        // nor starts another screen.
        assertEquals(other.getString(R.string.addressNotInRangeWarning, "Kebab House"), text(refused.findViewById(R.id.txtDescription)));
        assertFalse(other.isFinishing());
        assertNull(AppRun.nextStarted());
    }

    /** An unknown code is refused by the server; adding and removing a code keeps the ticked credit off the total. */
    @Test
    public void giftCodeCheckedOnServerKeepsCreditDeduction() throws Exception {
        signIn(50000);
        PaymentType screen = paymentFor(1, 1, food(101, "Margherita", 120000, 1), food(103, "Cola", 20000, 1));
        enterGiftCode(screen, "NOPE");
        // The refusal text comes from the server's answer and is shown as a toast.
        assertEquals("The discount code is not valid", ShadowToast.getTextOfLatestToast());
        assertNull(AppConfig.GIFT_CODE);
        // The gift row keeps its add label because no code was stored.
        assertEquals(screen.getString(R.string.addGiftCode), text(screen, R.id.txtAddGiftCode));

        screen.findViewById(R.id.creditCheckBox).performClick();
        enterGiftCode(screen, "CASH10000");
        // With credit ticked, the 10,000 discount brings the total to 96,700, which is 10,900
        // below the 107,600 shown with credit and no code.
        assertEquals(toman(screen, "10,000"), text(screen, R.id.txtDiscount));
        assertEquals(toman(screen, "96,700"), text(screen, R.id.txtTotalPrice));
        // The plus button removes the code: GIFT_CODE returns to null and the total goes back to
        // 107,600, so the credit deduction survives both adding and removing a code.
        screen.findViewById(R.id.txtPlus).performClick();
        assertNull(AppConfig.GIFT_CODE);
        assertEquals(toman(screen, "107,600"), text(screen, R.id.txtTotalPrice));
    }

    /** A paid gateway returns by the success link: the "order sent" dialog and the new credit. */
    @Test
    public void paidOnlinePaymentReturnsToSentDialog() throws Exception {
        ActivityController<OrderFinalStep> controller = reviewController(false, food(103, "Cola", 20000, 3));
        // Any value other than the link's credit/0 shows whether the return really updated the
        // credit.
        AppConfig.USER_CREDIT = 1;
        // Reset in finally so that a failing step cannot leave the server answering paid for later
        // tests.
        AppRun.SERVER.setPaid(true);
        String link;
        try {
            link = payInBrowser(controller);
        } finally {
            AppRun.SERVER.setPaid(false);
        }
        assertTrue(link, link.matches("ralrarex://order/pay/successful/code/\\d+/credit/0"));
        Dialog sent = dialogWith(R.id.btnTracking);
        assertNotNull(sent);
        // Split on "/", the link gives ralrarex:, an empty string, order, pay, successful, code,
        // then the number, so index 6 is the order code.
        assertTrue(text(sent.findViewById(R.id.txtOrderCode)).endsWith(link.split("/")[6]));
        assertEquals(0, AppConfig.USER_CREDIT);
        // The success return must not also show the failure dialog.
        assertNull(dialogWith(R.id.btnCancelOrder));
    }

    // ---- the way there ---------------------------------------------------------------------------

    /** Opens the home screen once as a member of city 1, which fills the branch list and the banks. */
    private static void openBranchList() {
        // A logged-in member of city 1 with the main tour marked shown, so the home screen loads
        // the branches without a tour over it.
        SessionManager s = session();
        s.setLogin(true);
        s.setUserId(1);
        s.setIMEI("checkout-test");
        s.setCityID(1);
        s.setMainTourShown(true);
        // setup() runs create, start and resume, which starts the branch list request for city 1.
        Robolectric.buildActivity(Branchs.class,
                new Intent(RuntimeEnvironment.getApplication(), Branchs.class).putExtra("city_id", 1)).setup();
        // Allows up to 20 for the branch list, then drains every intent the home screen started,
        // so later nextStarted calls see only the test's own.
        assertTrue(AppRun.until(() -> branch(1) != null, 20));
        while (AppRun.nextStarted() != null) ;
    }

    private static Branch branch(int id) {
        // Linear search of the static list; null when it is not loaded yet or has no such id,
        // which setUp uses to decide whether to load it.
        for (Branch b : AppConfig.BRANCH_LIST)
            if (b.getID() == id) return b;
        return null;
    }

    /** Signs up and logs in a new member with the given credit (topped up at the paid gateway). */
    private void signIn(int credit) throws Exception {
        // Each call signs up a new member on the server, so orders, addresses and credit start
        // empty.
        userId = AppRun.newMember("Checkout Test");
        if (credit > 0) {
            // The credit top-up goes through the gateway, which has to answer paid while the
            // redirect is followed.
            AppRun.SERVER.setPaid(true);
            try {
                AppRun.redirect(AppConfig.RALRAREX_URL + "v1/credit/add/" + userId + "/" + credit);
            } finally {
                AppRun.SERVER.setPaid(false);
            }
        }
        SessionManager s = session();
        s.setLogin(true);
        s.setUserId(userId);
        s.setIMEI("checkout-test");
        s.setCityID(1);
        // Both tours are marked shown so they do not cover the screens; the tour tests turn one
        // back off.
        s.setAddressTourShown(true);
        s.setGiftTourShown(true);
        // What the home screen reads for this member.
        AppConfig.USER_CREDIT = credit;
        // The ids belonged to the previous member.
        addressIds.clear();
    }

    private void addAddress(int zone, String text) throws Exception {
        // Posts the form fields for an add and keeps the returned address_ID, sent back as a
        // string and parsed to an int.
        addressIds.add(Integer.parseInt(AppRun.post("v1/address", "add_edit_delete", "add", "users_ID", "" + userId,
                "imei_code", "checkout-test", "delivery_ID", "" + zone, "address", text).getString("address_ID")));
    }

    /** What the branch card does: the branch from the list of city 1. */
    private static void selectBranch(int id) {
        // Null when id is not in the loaded branch list.
        AppConfig.SELECTED_BRANCH = branch(id);
    }

    private static FoodToOrder food(int id, String name, int price, int count) {
        FoodToOrder f = new FoodToOrder();
        f.setID(id);
        f.setName(name);
        f.setPrice(price);
        f.setCount(count);
        return f;
    }

    private static void bag(FoodToOrder... foods) {
        // A mutable copy of the fixed List.of, since the bag is a shared static list the order
        // flow can change.
        AppConfig.ORDERED_FOOD_LIST = new ArrayList<>(List.of(foods));
    }

    private static Intent manageIntent() {
        // Profile mode: the picker flags are off, so the screen edits and deletes.
        Bundle b = new Bundle();
        b.putBoolean("select_address", false);
        b.putBoolean("fromShoppingBag", false);
        b.putBoolean("fromProfile", true);
        return new Intent(RuntimeEnvironment.getApplication(), Addresses.class).putExtras(b);
    }

    /** The extras that the cart's Continue passes. */
    private static Intent pickIntent(int factorPrice) {
        Bundle b = new Bundle();
        b.putBoolean("select_address", true);
        b.putBoolean("fromShoppingBag", true);
        b.putBoolean("fromProfile", false);
        // The bag's item sum, against which the picker prices zones and shows delivery as free.
        b.putInt("factor_price", factorPrice);
        return new Intent(RuntimeEnvironment.getApplication(), Addresses.class).putExtras(b);
    }

    /** The bag at a branch, its address (zone) picked from the cart's picker, and the payment screen it opens. */
    private PaymentType paymentFor(int branchId, int zone, FoodToOrder... foods) throws Exception {
        addAddress(zone, "No. 1, First street, Center");
        selectBranch(branchId);
        bag(foods);
        int total = 0;
        // The item sum, price times count for each line: Margherita 120,000 × 1 + Cola 20,000 × 1
        // = 140,000.
        for (FoodToOrder f : foods) total += f.getPrice() * f.getCount();
        Addresses picker = AppRun.open(pickIntent(total));
        RecyclerView list = picker.findViewById(R.id.addressRecyclerView);
        assertTrue(AppRun.until(() -> list.getChildCount() == 1, 10));
        // The member has a single address, so the first card is the one just added; selecting it
        // starts the payment screen.
        list.getChildAt(0).findViewById(R.id.btnEditAddress).performClick();
        // Opens the payment screen from the intent the picker started, so it sees the selection
        // stored in AppConfig.
        return AppRun.open(AppRun.nextStarted());
    }

    private ActivityController<OrderFinalStep> reviewController(boolean useCredit, FoodToOrder... foods) throws Exception {
        PaymentType payment = paymentFor(1, 1, foods);
        // The credit box is ticked only when asked; otherwise sending the order opens the gateway.
        if (useCredit) payment.findViewById(R.id.creditCheckBox).performClick();
        payment.findViewById(R.id.bottomLayout).performClick();
        // Built through a controller rather than AppRun.open so payInBrowser can drive pause,
        // stop, new intent and resume.
        return Robolectric.buildActivity(OrderFinalStep.class, AppRun.nextStarted()).setup();
    }

    /**
     * Sends the order, follows the browser intent to the gateway and hands its redirect back to
     * the activity as the system does for the deep link. Returns the link.
     */
    private static String payInBrowser(ActivityController<OrderFinalStep> controller) throws Exception {
        controller.get().findViewById(R.id.bottomLayout).performClick();
        Intent[] browser = new Intent[1];
        // The browser intent is started only after the order request returns, so the lambda both
        // stores it and tests it while polling.
        assertTrue(AppRun.until(() -> (browser[0] = AppRun.nextStarted()) != null, 10));
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        // Follows the gateway address through its redirects and returns the deep link it ends at.
        String link = AppRun.redirect(browser[0].getDataString());
        // Leaving for the browser pauses and stops the review.
        controller.pause().stop();
        // The deep link reaches the same activity as a new intent, as the system delivers it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        controller.restart().start().resume();
        // Runs the main looper's pending work so the result dialog is already showing when the
        // caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return link;
    }

    private static void enterGiftCode(PaymentType screen, String code) {
        screen.findViewById(R.id.giftLayout).performClick();
        Dialog popup = dialogWith(R.id.txtValue);
        ((EditText) popup.findViewById(R.id.txtValue)).setText(code);
        // The toast count before confirming tells a refused code, which shows a new toast, from an
        // accepted one, which closes the popup.
        int toasts = ShadowToast.shownToastCount();
        popup.findViewById(R.id.btnConfirm).performClick();
        // Waits until either outcome happens, with a limit of 10.
        assertTrue(AppRun.until(() -> !popup.isShowing() || ShadowToast.shownToastCount() > toasts, 10));
    }

    // ---- screen reading --------------------------------------------------------------------------

    private static void pickLocation(Dialog form, String zone) {
        form.findViewById(R.id.actLocation).performClick();
        // The zone list opens as its own dialog over the form.
        clickRow(dialogWith(R.id.listviewLocations).findViewById(R.id.listviewLocations), R.id.txtLocation, zone);
        // The form's zone field must show the zone that was chosen.
        assertEquals(zone, text(form.findViewById(R.id.actLocation)));
    }

    /** Taps the row of a dialog's list whose label reads the given text. */
    private static void clickRow(ListView list, int labelId, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row from the adapter instead of reading the list's children, since a
            // dialog's list may not be laid out yet.
            View row = list.getAdapter().getView(i, null, list);
            if (label.equals(text(row, labelId))) {
                // Fires the list's item-click listener as a tap would.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails the test when no row has that label.
        throw new AssertionError("No row " + label);
    }

    /** The last shown dialog that is showing and holds the view. */
    private static Dialog dialogWith(int viewId) {
        // Every dialog shown so far, in the order it was shown, including dismissed ones.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest, skipping closed dialogs, so a dialog hidden by a later one is not
        // returned; null when none matches.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) return shown.get(i);
        return null;
    }

    private static int tours(Activity activity) {
        // A tour attaches its view straight to the window's decor view.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int n = 0;
        // Counts only direct children that are tour views; 0 when no tour was shown.
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof TapTargetView) n++;
        return n;
    }

    private static String toman(Activity activity, String amount) {
        // The amount and the currency string joined with no space, as the sums are shown.
        return amount + activity.getString(R.string.Currency);
    }

    private static String text(Activity activity, int id) {
        // Looks the view up in the activity's own layout.
        return text(activity.findViewById(id));
    }

    private static String text(View parent, int id) {
        // Looks the view up under the given parent, such as a row or a dialog.
        return text(parent.findViewById(id));
    }

    private static String text(View view) {
        // Fails with a cast or null error if the view is missing or is not a TextView.
        return ((TextView) view).getText().toString();
    }

    private static SessionManager session() {
        // A new SessionManager over the test application on every call; none is kept between
        // calls.
        return new SessionManager(RuntimeEnvironment.getApplication());
    }
}
