/*
 * Robolectric tests for the order history screen, run against the DeliveryServer that AppRun
 * starts. Each test gets a fresh member, places orders through TrackOrderTest.newOrder, opens
 * OrderHistory and waits for its pager, then reads the tab titles and the first card of each tab's
 * list. Static state is shared across tests and screens: TrackOrder.Source, the OrderHistory
 * rating flags, AppConfig's credit values, Branchs.backupList and the app's Volley queue. One test
 * swaps that queue and puts it back. The rating tests go from a card or a notification into
 * RateOrder and check the credit both in AppConfig and on the server.
 */
package me.ralrarex.onlinedelivery;

import static me.ralrarex.AppRun.post;
import static me.ralrarex.onlinedelivery.TrackOrderTest.IMEI;
import static me.ralrarex.onlinedelivery.TrackOrderTest.loaded;
import static me.ralrarex.onlinedelivery.TrackOrderTest.newOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;

import me.ralrarex.AppRun;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.classes.Branch;
import me.ralrarex.network.FirebaseMessagingService;
import me.ralrarex.server.DeliveryServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Order history in two tabs, an order's details, and rating a finished order. */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {
    static final DeliveryServer SERVER = AppRun.SERVER;

    /**
     * Used to build intents and to reach the NotificationManager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        // A new member per test keeps earlier tests' orders and credit out of the lists and sums
        // checked here.
        TrackOrderTest.newMember();
        // These static fields outlive a test, so a rating or tracking source left by one test
        // would otherwise change the next test's screens.
        TrackOrder.Source = -1;
        OrderHistory.rateDone = false;
        OrderHistory.ratedOrderID = -1;
    }

    private static ActivityController<OrderHistory> history(Intent intent) {
        // setup() runs create, start and resume, but the history loads from the server afterwards.
        ActivityController<OrderHistory> c = Robolectric.buildActivity(OrderHistory.class, intent).setup();
        ViewPager pager = c.get().findViewById(R.id.myPager);
        // The pager's adapter is treated as the end of loading; AppRun.until polls the condition
        // until it holds or the limit of 10 runs out.
        assertTrue(AppRun.until(() -> pager.getAdapter() != null, 10));
        return c;
    }

    /** The view of tab 0 (finished orders) or tab 1 (active orders). */
    private static View page(OrderHistory a, int position) {
        // Runs pending main-looper work so the pager's fragments are attached and laid out before
        // the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // Relies on FragmentPagerAdapter's default tag "android:switcher:<pager id>:<position>";
        // for the active tab the position is 1.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.myPager + ":" + position);
        return f.getView();
    }

    /** The newest order's card of a tab (the server lists the newest first). */
    private static View firstCard(OrderHistory a, int position) {
        RecyclerView list = page(a, position).findViewById(R.id.orderRecycleView);
        // Throws a NullPointerException when the tab has no orders, because no row holder exists
        // at position 0.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int credit() throws Exception {
        JSONObject r = post("v1/credit/list", "users_ID", String.valueOf(TrackOrderTest.member), "imei_code", IMEI);
        // The server sends grouped digits: "2,000" becomes "2000", then 2000.
        return Integer.parseInt(r.getString("users_credit_show").replace(",", ""));
    }

    // From the profile: active and finished tabs; a card's "track" opens tracking.
    @Test
    public void theHistoryShowsActiveAndFinishedOrdersInTwoTabs() throws Exception {
        // The branch 1 order lands in the active tab, and the branch 2 order shows as cancelled in
        // the finished tab.
        int id = newOrder(1, 102, 102);
        newOrder(2, 201, 103);
        Activity profile = AppRun.open(new Intent(app, Profile.class));
        profile.findViewById(R.id.btnOrderHistory).performClick();
        // Profile's button only starts the intent; the test builds OrderHistory from that captured
        // intent.
        OrderHistory a = history(AppRun.nextStarted()).get();

        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertEquals(a.getString(R.string.NoneActiveOrder), tabs.getTabAt(0).getText().toString());
        // Only the tab holding orders carries a count, so tab 1 reads ActiveOrderWithNum with "1"
        // while tab 0 keeps the plain text.
        assertEquals(a.getString(R.string.ActiveOrderWithNum, "1"), tabs.getTabAt(1).getText().toString());
        assertEquals(1, ((ViewPager) a.findViewById(R.id.myPager)).getCurrentItem());

        View card = firstCard(a, 1);
        assertEquals("Pizza Roma", text(card, R.id.txtBranchName));
        assertEquals("Pepperoni x1", text(card, R.id.txtOrderDescription));
        assertEquals("Cooking", text(card, R.id.txtStep));
        // One button serves three cases: tracking on active cards, rating on finished ones, and
        // hidden on cancelled ones.
        Button track = card.findViewById(R.id.btnReorder);
        assertEquals(View.VISIBLE, track.getVisibility());
        assertEquals(a.getString(R.string.TrackingOrder), track.getText().toString());

        View cancelled = firstCard(a, 0);
        assertEquals("Kebab House", text(cancelled, R.id.txtBranchName));
        assertEquals("Cancelled by the branch", text(cancelled, R.id.txtStep));
        assertEquals(View.GONE, cancelled.findViewById(R.id.btnReorder).getVisibility());

        track.performClick();
        Intent tracking = AppRun.nextStarted();
        Activity t = AppRun.open(tracking);
        assertTrue(AppRun.until(() -> loaded(t), 10));
        // The tracking screen shows the code the card was made for, which is the id newOrder
        // returned.
        assertEquals(String.valueOf(id), ((TextView) t.findViewById(R.id.txtOrderCode)).getText().toString());
        assertEquals(a.getString(R.string.orderCooking), ((TextView) t.findViewById(R.id.txtStep)).getText().toString());
    }

    // A push that an open history's active order was delivered moves it to the finished tab.
    @Test
    public void aDeliveredPushMovesTheOrderToTheFinishedTab() throws Exception {
        int id = newOrder(1, 102, 104);
        OrderHistory a = history(new Intent(app, OrderHistory.class)).get();
        // The order made with 104 reads Sent, and reads Delivered once the server's step is 105.
        assertEquals("Sent", text(firstCard(a, 1), R.id.txtStep));
        // The server's step changes before the push, since the screen reads its lists again from
        // the server and must see the delivered step.
        assertTrue(SERVER.setStep(id, 105));
        Robolectric.setupService(FirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("message", TrackOrderTest.stepPush(id, 105, ""))));
        // Tab 1 falling back to the count-free title shows that the active list is now empty.
        assertTrue(AppRun.until(() -> a.findViewById(R.id.loadingPage).getVisibility() == View.GONE
                && ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(1).getText().toString().equals(a.getString(R.string.ActiveOrder)), 10));
        assertEquals(a.getString(R.string.NoOrderDescriptionActiveTab), text(page(a, 1), R.id.txtDescription));
        assertEquals("Delivered", text(firstCard(a, 0), R.id.txtStep));
    }

    // A member with no orders sees the empty page on both tabs, opened on the active one.
    @Test
    public void aMemberWithNoOrdersSeesEmptyTabs() throws Exception {
        OrderHistory a = history(new Intent(app, OrderHistory.class)).get();

        // Even with nothing active, the screen opens on tab 1.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.myPager)).getCurrentItem());
        assertEquals(a.getString(R.string.ActiveOrder), ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(1).getText().toString());
        assertEquals(a.getString(R.string.NoOrderDescriptionActiveTab), text(page(a, 1), R.id.txtDescription));
        assertEquals(a.getString(R.string.NoOrderDescriptionDeActiveTab), text(page(a, 0), R.id.txtDescription));
    }

    // A reply that cannot be read (a proxy's page) shows the connection problem, whose retry loads the history.
    @Test
    public void anUnreadableReplyOffersARetry() throws Exception {
        newOrder(1, 102, 102);
        RequestQueue server = AppController.getInstance().getRequestQueue();
        // Every request sent through this queue gets an HTML body that cannot be parsed as JSON.
        RequestQueue proxy = new RequestQueue(new NoCache(), request -> new NetworkResponse("<html>Bad gateway</html>".getBytes()));
        // Without start() no dispatcher runs and requests would never be answered, so the problem
        // layout would never appear.
        proxy.start();
        // The app reads its queue from AppController's mRequestQueue field, so replacing that
        // field reroutes all of the screen's requests.
        ReflectionHelpers.setField(AppController.getInstance(), "mRequestQueue", proxy);
        OrderHistory a = Robolectric.buildActivity(OrderHistory.class).setup().get();
        View problem = a.findViewById(R.id.connectionProblemLayout);
        assertTrue(AppRun.until(() -> problem.getVisibility() == View.VISIBLE, 10));

        proxy.stop();
        // The real queue must be back before the retry, or the retry would get the HTML page
        // again.
        ReflectionHelpers.setField(AppController.getInstance(), "mRequestQueue", server);
        a.findViewById(R.id.btnRetry).performClick();
        assertTrue(AppRun.until(() -> ((ViewPager) a.findViewById(R.id.myPager)).getAdapter() != null, 10));
        assertEquals(View.GONE, problem.getVisibility());
        assertEquals("Pizza Roma", text(firstCard(a, 1), R.id.txtBranchName));
    }

    // A card's "details" shows the items and the sums, tax, discount and delivery.
    @Test
    public void anOrderCardOpensItsDetailsWithSums() throws Exception {
        int id = newOrder(2, 202, 104);
        OrderHistory a = history(new Intent(app, OrderHistory.class)).get();
        firstCard(a, 1).findViewById(R.id.btnOrderDetails).performClick();
        Activity d = AppRun.open(AppRun.nextStarted());
        assertTrue(AppRun.until(() -> ((TextView) d.findViewById(R.id.txtOrderStatus)).length() > 0, 10));

        assertEquals(String.valueOf(id), ((TextView) d.findViewById(R.id.txtOrderCode)).getText().toString());
        assertEquals("Kebab House", ((TextView) d.findViewById(R.id.txtBranchName)).getText().toString());
        assertEquals("Sent", ((TextView) d.findViewById(R.id.txtOrderStatus)).getText().toString());
        RecyclerView rows = d.findViewById(R.id.orderDetailsRecyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // One item row plus the footer row holding the sums.
        assertEquals(2, rows.getAdapter().getItemCount());
        String toman = d.getString(R.string.Currency);
        View item = rows.findViewHolderForAdapterPosition(0).itemView, footer = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("1", text(item, R.id.txtRowNumber));
        assertEquals("Joojeh", text(item, R.id.txtTitle));
        assertEquals("160,000" + toman, text(item, R.id.txtPrice));
        // 15% off the food, then the branch's 10% over 100,000; 9% tax on the rest; zone 1 delivery.
        assertEquals("160,000" + toman, text(footer, R.id.txtSumPrice));
        // 15% of 160,000 is 24,000, which leaves 136,000; 10% of that is 13,600; 24,000 + 13,600
        // gives 37,600.
        assertEquals("37,600" + toman, text(footer, R.id.txtDiscount));
        // 160,000 − 37,600 = 122,400, and 9% of that is 11,016.
        assertEquals("11,016" + toman, text(footer, R.id.txtTax));
        // Unlike the other sums, the delivery price carries no currency suffix.
        assertEquals("6,000", text(footer, R.id.txtDeliveryPrice));
        // 122,400 + 11,016 + 6,000 = 139,416.
        assertEquals("139,416" + toman, text(footer, R.id.txtTotalPrice));
    }

    // From the card's "rate": ratings and a comment earn the credit, and the Rate button goes.
    @Test
    public void ratingAFinishedOrderEarnsCreditAndDropsItsRateButton() throws Exception {
        int id = newOrder(1, 101, 105);
        int before = credit();
        // RateOrder's description shows this value grouped as "2,000".
        AppConfig.FEEDBACK_CREDIT = 2000; // as Branchs stores it from the server's v2/branchs
        // Starting the local credit at the server's figure lets the test check that both rise by
        // the same 2000.
        AppConfig.USER_CREDIT = before;
        ActivityController<OrderHistory> c = history(new Intent(app, OrderHistory.class));
        View card = firstCard(c.get(), 0);
        Button rate = card.findViewById(R.id.btnReorder);
        assertEquals(View.VISIBLE, rate.getVisibility());
        assertEquals(c.get().getString(R.string.RateOrder), rate.getText().toString());

        Branch branch = new Branch(); // the branch list that Branchs, the screen under the drawer, loaded
        branch.setID(1);
        branch.setName("Pizza Roma");
        branch.setImgURL("http://127.0.0.1:" + SERVER.port() + "/images/branchs/1.png");
        Branchs.backupList = new ArrayList<>(Collections.singletonList(branch));
        rate.performClick();
        // The history is stopped as it would be behind RateOrder, so that restarting it later
        // re-runs its restart path.
        c.pause().stop();
        Intent opened = AppRun.nextStarted();
        // The rate button passes the order code and branch id the card was built from.
        assertEquals(id, opened.getIntExtra("order_id", 0));
        assertEquals(1, opened.getIntExtra("branch_id", 0));
        ActivityController<RateOrder> r = Robolectric.buildActivity(RateOrder.class, opened).setup();
        RateOrder page = r.get();
        assertEquals(page.getString(R.string.RateTheOrderDesc, "2,000"), ((TextView) page.findViewById(R.id.txtRateTheOrder)).getText().toString());
        ((RatingBar) page.findViewById(R.id.qualityRatingbar)).setRating(4);
        RatingBar delivery = page.findViewById(R.id.deliveryRatingbar);
        delivery.setRating(3);
        delivery.setRating(0);
        assertEquals(1f, delivery.getRating(), 0f); // never under one star
        ((RatingBar) page.findViewById(R.id.packingRatingbar)).setRating(5);
        ((EditText) page.findViewById(R.id.edComment)).setText("Hot and on time");
        page.findViewById(R.id.btnSend).performClick();
        // Sending finishes asynchronously; the dialog with its OK view signals the server's
        // answer.
        assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtOk) != null, 10));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.CommentSent), ((TextView) done.findViewById(R.id.txtDescription)).getText().toString());
        // Dismissing the dialog finishes RateOrder.
        done.findViewById(R.id.txtOk).performClick();
        assertTrue(page.isFinishing());
        assertEquals(before + 2000, AppConfig.USER_CREDIT);
        assertEquals(before + 2000, credit());
        // The comment is read back from branch 1's feedback list on the server.
        JSONArray comments = post("v2/foods", "branchs_ID", "1", "feedback", "1").getJSONArray("feedback");
        assertTrue(comments.toString().contains("Hot and on time"));

        r.pause().stop().destroy();
        // Restarting the history must hide the rate button of the order just rated.
        c.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, firstCard(c.get(), 0).findViewById(R.id.btnReorder).getVisibility());
    }

    // From the rate notification: no comment, the notification's credit; a second rating is refused.
    @Test
    public void aRateNotificationOpensRatingThatNeedsNoComment() throws Exception {
        int id = newOrder(2, 201, 105);
        AppConfig.USER_CREDIT = credit();
        String logo = "http://127.0.0.1:" + SERVER.port() + "/images/branchs/2.png";
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        // notify_key becomes the notification id, which is why the notification is looked up as
        // 777 below.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message",
                "{\"notify_key\":777,\"notify\":true,\"popup\":false,\"image_show\":false,\"ID\":" + id
                        + ",\"branchs_ID\":2,\"branchs_title_fa\":\"Kebab House\",\"logo_real\":\"" + logo
                        + "\",\"feedback_credit\":3000}")));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's pending intent is replayed to open RateOrder, once in each round.
        Intent open = shadowOf(shadowOf(nm).getNotification(777).contentIntent).getSavedIntent();

        for (int round = 0; round < 2; round++) {
            int before = AppConfig.USER_CREDIT;
            RateOrder page = Robolectric.buildActivity(RateOrder.class, open).setup().get();
            assertEquals("Kebab House", ((TextView) page.findViewById(R.id.txtBranchName)).getText().toString());
            // The credit shown comes from the notification's feedback_credit of 3000, not from
            // AppConfig.FEEDBACK_CREDIT.
            assertEquals(page.getString(R.string.RateTheOrderDesc, "3,000"), ((TextView) page.findViewById(R.id.txtRateTheOrder)).getText().toString());
            // Only the three bars are set; this path accepts a send with no comment.
            for (int bar : new int[]{R.id.qualityRatingbar, R.id.deliveryRatingbar, R.id.packingRatingbar})
                ((RatingBar) page.findViewById(bar)).setRating(5);
            // Clearing earlier dialogs stops round 1 from matching round 0's success dialog.
            ShadowDialog.reset();
            page.findViewById(R.id.btnSend).performClick();
            if (round == 0) {
                assertTrue(AppRun.until(() -> ShadowDialog.getLatestDialog() != null
                        && ShadowDialog.getLatestDialog().findViewById(R.id.txtOk) != null, 10));
                ShadowDialog.getLatestDialog().findViewById(R.id.txtOk).performClick();
                assertEquals(before + 3000, AppConfig.USER_CREDIT);
            } else {
                // The server refuses a second rating of the same order; RateOrder stays open and
                // the credit is unchanged.
                assertTrue(AppRun.until(() -> "You have already rated this order".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10));
                assertFalse(page.isFinishing());
                assertEquals(before, AppConfig.USER_CREDIT);
            }
        }
    }
}
