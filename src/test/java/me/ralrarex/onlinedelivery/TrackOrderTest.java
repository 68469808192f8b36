/*
 * Robolectric tests of the TrackOrder page against the shared AppRun.SERVER, opened the ways the
 * app opens it: from OrderFinalStep's dialog after a bank link, by an order_id intent, from a
 * push's notification, and with order_id or order_code plus the static TrackOrder.Source. Before
 * each test newMember makes a fresh member with an address and logs the session in. newOrder
 * places an order and moves it to a server step; the assertions show 100 waiting, 102 cooking, 103
 * cancelled, 104 sent and 105 delivered. loaded, pointer and stepperStep read the page back, and
 * push feeds stepPush messages to the app's messaging service.
 */
package me.ralrarex.onlinedelivery;

import static me.ralrarex.AppRun.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Collections;

import me.ralrarex.AppRun;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Branch;
import me.ralrarex.classes.DeliveryPrice;
import me.ralrarex.network.FirebaseMessagingService;
import me.ralrarex.server.DeliveryServer;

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

/** Tracking an order from each screen that opens it, and its details from there. */
@RunWith(RobolectricTestRunner.class)
public class TrackOrderTest {
    static final DeliveryServer SERVER = AppRun.SERVER;
    /**
     * Sent as imei_code with each order request and stored in the session, so the app's own
     * requests match the orders the test places.
     */
    static final String IMEI = "imei-orders-test";

    /** The member of the running test, with an address in zone 1. */
    static int member, address;

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        newMember();
        // Source is static, and the last test sets it to 2 or 3; resetting it here keeps that
        // value from reaching other tests.
        TrackOrder.Source = -1;
    }

    /** Signs up, logs in and gives an address to a new member, so that seeded members stay as they are. */
    static void newMember() throws Exception {
        member = AppRun.newMember("Orders Test");
        // delivery_ID 1 puts the address in zone 1, the zone that the first test's branch also
        // prices; the reply's address_ID is kept for orders.
        address = post("v1/address", "users_ID", String.valueOf(member), "add_edit_delete", "add", "delivery_ID", "1",
                "address", "No. 2, Side street").getInt("address_ID");
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setLogin(true);
        session.setUserId(member);
        session.setIMEI(IMEI);
        session.setCityID(1);
    }

    /** A new order of the member placed as v1/orders/add places it (paid at the bank later), moved to a step. */
    static int newOrder(int branchId, int foodId, int step) throws Exception {
        // users_orders_foods is a JSON string; for foodId 101 it reads
        // {"foods":[{"ID":101,"count":1}]}, a single item.
        JSONObject r = post("v1/orders/add", "users_ID", String.valueOf(member), "imei_code", IMEI, "branchs_ID", String.valueOf(branchId),
                "users_address_ID", String.valueOf(address), "users_orders_foods", "{\"foods\":[{\"ID\":" + foodId + ",\"count\":1}]}",
                "allow_use_credit", "0", "bank_select", "1");
        // ordered_code comes back as a string; setStep must report success for the page to show
        // the wanted step.
        int id = Integer.parseInt(r.getString("ordered_code"));
        assertTrue(SERVER.setStep(id, step));
        return id;
    }

    private static TextView text(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The step is drawn and the loading page, hidden 100 ms after the reply, is gone. */
    static boolean loaded(Activity a) {
        // Each call moves the main looper's clock on by 100 ms, so the delayed hide has run by the
        // time the check repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a.findViewById(R.id.loadingPage).getVisibility() == View.GONE && text(a, R.id.txtStep).length() > 0;
    }

    private static int stepperStep(Activity a) {
        // currentStep is read by reflection because the field is private.
        return ReflectionHelpers.getField(a.findViewById(R.id.stepperIndicator), "currentStep");
    }

    private static int pointer(Activity a) {
        // Gives index 0, 1 or 2 of the one visible triangle, or -1 when none is visible; two
        // visible triangles fail the assertion. A cooking order gives 1.
        int[] ids = {R.id.triangleVerification, R.id.triangleCook, R.id.triangleSent};
        int shown = -1;
        for (int i = 0; i < ids.length; i++)
            if (a.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                assertEquals("one pointer only", -1, shown);
                shown = i;
            }
        return shown;
    }

    private void push(String json) {
        // A new service is built for each message; the whole payload goes in as JSON under the
        // single data key message.
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", json)));
    }

    /**
     * The order id also becomes the notification id that the notification test looks up; sentTime
     * is copied into sent_time as given, empty when the test has none.
     */
    static String stepPush(int id, int step, String sentTime) {
        return "{\"notify_key\":101,\"notify\":true,\"popup\":false,\"image_show\":false,\"title_fa\":\"Pizza Roma\","
                + "\"text_fa\":\"Your order moved\",\"ID\":" + id + ",\"step\":" + step + ",\"branchs_title_fa\":\"Pizza Roma\","
                + "\"date\":\"2024-01-01\",\"time\":\"12:00\",\"branchs_ID\":1,\"orders_active_count\":1,"
                + "\"orders_active_in_branchs_count\":1,\"sent_time\":\"" + sentTime + "\"}";
    }

    // From the "order sent" dialog that the bank's return shows.
    @Test
    public void theOrderSentDialogOpensTrackingOfTheNewOrder() throws Exception {
        int id = newOrder(1, 101, 100);
        Branch branch = new Branch();
        branch.setID(1);
        branch.setName("Pizza Roma");
        DeliveryPrice zone = new DeliveryPrice();
        zone.setID(1);
        zone.setPrice("5000");
        zone.setGift(-1);
        branch.getDeliveryPriceList().add(zone);
        // A branch priced 5000 for delivery zone 1, and location 1, are put in AppConfig before
        // the screen opens, matching the member's address.
        AppConfig.SELECTED_BRANCH = branch;
        AppConfig.SELECTED_LOCATION = 1;
        // The bank's return link holds the order code and a credit of 50000; setClassName sends it
        // to OrderFinalStep directly.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("ralrarex://order/pay/successful/code/" + id + "/credit/50000"));
        back.setClassName(app, OrderFinalStep.class.getName());
        AppRun.open(back);

        Dialog sent = ShadowDialog.getLatestDialog();
        assertTrue(sent.isShowing());
        sent.findViewById(R.id.btnTracking).performClick();
        Intent track = AppRun.nextStarted();
        assertEquals(TrackOrder.class.getName(), track.getComponent().getClassName());
        Activity a = AppRun.open(track);

        assertTrue(AppRun.until(() -> loaded(a), 10));
        assertEquals(String.valueOf(id), text(a, R.id.txtOrderCode).getText().toString());
        assertEquals("Pizza Roma", text(a, R.id.txtBranchName).getText().toString());
        assertEquals(a.getString(R.string.orderWaitingForConfirm), text(a, R.id.txtStep).getText().toString());
        // Waiting for confirmation shows the first pointer, stepper step 1, and a cancel button
        // that is invisible but still takes its space.
        assertEquals(0, pointer(a));
        assertEquals(1, stepperStep(a));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btnCancelOrder).getVisibility());
    }

    // Each step the server can hold: status text, description, pointer, stepper and picture.
    @Test
    public void eachStepShowsItsIndicatorAndStatusText() throws Exception {
        int cooking = newOrder(1, 101, 102), sent = newOrder(1, 101, 104), delivered = newOrder(1, 101, 105);
        // The cancelled order is on branch 2, whose reason the server gives as The branch is
        // closed.
        int cancelled = newOrder(2, 201, 103);
        // Each row is {order, expected pointer, expected stepper step}; for example, the sent
        // order expects pointer 2, the triangleSent view, and step 3.
        int[][] cases = {{cooking, 1, 2}, {sent, 2, 3}, {delivered, 2, 4}, {cancelled, 0, 1}};
        for (int[] c : cases) {
            Intent intent = new Intent(app, TrackOrder.class).putExtra("order_id", c[0]);
            Activity a = AppRun.open(intent);
            assertTrue(AppRun.until(() -> loaded(a), 10));
            assertEquals(c[1], pointer(a));
            assertEquals(c[2], stepperStep(a));
            String step = text(a, R.id.txtStep).getText().toString(), says = text(a, R.id.txtStepDescription).getText().toString();
            boolean gif = a.findViewById(R.id.imgGif).getVisibility() == View.VISIBLE;
            // The animation and the cancel picture are never shown together.
            assertEquals(gif, a.findViewById(R.id.imgCancel).getVisibility() != View.VISIBLE);
            if (c[0] == cooking) {
                assertEquals(a.getString(R.string.orderCooking), step);
                assertTrue(gif);
            } else if (c[0] == sent) {
                assertEquals(a.getString(R.string.orderSent), step);
                // The server sets the sent time, so the test reads it back from the order details
                // and formats it into orderSentText.
                JSONObject d = post("v1/orders/details", "users_ID", String.valueOf(member), "imei_code", IMEI, "orders_ID", String.valueOf(sent));
                assertEquals(a.getString(R.string.orderSentText, d.getString("sent_time")), says);
                assertTrue(gif);
            } else if (c[0] == delivered) {
                assertEquals(a.getString(R.string.orderDelivered), step);
                assertFalse(gif);
            } else {
                assertEquals(a.getString(R.string.orderCancel), step);
                assertEquals(a.getString(R.string.orderCancelText) + " The branch is closed.", says);
                assertFalse(gif);
            }
        }
    }

    // From an order notification; later pushes move the open page along (live updates).
    @Test
    public void anOrderNotificationOpensTrackingAndPushesMoveItAlong() throws Exception {
        int id = newOrder(1, 101, 102);
        // Step 102 is pushed with no sent time; the service posts a notification under the order
        // id.
        push(stepPush(id, 102, ""));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(id));
        // The notification's PendingIntent holds the intent it would start, and opening that
        // intent reaches the page as a tap would.
        Intent open = shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
        Activity a = AppRun.open(open);
        assertTrue(AppRun.until(() -> loaded(a), 10));
        assertEquals(a.getString(R.string.orderCooking), text(a, R.id.txtStep).getText().toString());

        // The server is moved before each push, so what the page shows and anything it fetches
        // again agree.
        SERVER.setStep(id, 104);
        push(stepPush(id, 104, "13:45"));
        assertTrue(AppRun.until(() -> text(a, R.id.txtStep).getText().toString().equals(a.getString(R.string.orderSent)), 5));
        // Here the sent time comes from the push, 13:45.
        assertEquals(a.getString(R.string.orderSentText, "13:45"), text(a, R.id.txtStepDescription).getText().toString());
        assertEquals(2, pointer(a));

        // A cancellation push draws the cancelled state, then fetches the shop's reason.
        SERVER.setStep(id, 103);
        push(stepPush(id, 103, ""));
        assertTrue(AppRun.until(() -> text(a, R.id.txtStepDescription).getText().toString().contains("The branch is closed"), 10));
        assertEquals(a.getString(R.string.orderCancel), text(a, R.id.txtStep).getText().toString());
        assertEquals(0, pointer(a));
    }

    // Refresh on return and retry after a lost connection; an unknown order tells the server's error.
    @Test
    public void trackingRefreshesOnReturnRetriesAndTellsErrors() throws Exception {
        int id = newOrder(1, 101, 100);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the page shows its connection problem layout, and Retry keeps it
        // there while offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<TrackOrder> c = Robolectric.buildActivity(TrackOrder.class,
                new Intent(app, TrackOrder.class).putExtra("order_id", id)).setup();
        Activity a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.connectionProblemLayout).getVisibility());
        a.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.connectionProblemLayout).getVisibility());

        // Putting back the saved network lets the next Retry load the order.
        shadowOf(cm).setActiveNetworkInfo(network);
        a.findViewById(R.id.btnRetry).performClick();
        assertTrue(AppRun.until(() -> loaded(a), 10));
        assertEquals(View.GONE, a.findViewById(R.id.connectionProblemLayout).getVisibility());
        assertEquals(a.getString(R.string.orderWaitingForConfirm), text(a, R.id.txtStep).getText().toString());

        SERVER.setStep(id, 102);
        // Leaving and returning runs onRestart and onResume, after which the page shows step 102,
        // set while it was away.
        c.pause().stop().restart().start().resume();
        assertTrue(AppRun.until(() -> text(a, R.id.txtStep).getText().toString().equals(a.getString(R.string.orderCooking)), 10));

        AppRun.open(new Intent(app, TrackOrder.class).putExtra("order_id", 999999));
        // 999999 is taken as an order that does not exist. String.valueOf turns a missing toast's
        // null into text, so the check keeps waiting instead of failing.
        assertTrue(AppRun.until(() -> "Order not found".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10));
    }

    // A page opened from an order card or the "order sent" dialog keeps its order when recreated (a rotation).
    @Test
    public void aRecreatedPageStillTracksItsOrder() throws Exception {
        int id = newOrder(1, 101, 102);
        // Each row is the extra's key and the Source value set with it; the id is passed as a
        // String here, unlike the int used in the other tests.
        String[][] openers = {{"order_id", "2"}, {"order_code", "3"}};
        for (String[] opener : openers) {
            TrackOrder.Source = Integer.parseInt(opener[1]);
            ActivityController<TrackOrder> c = Robolectric.buildActivity(TrackOrder.class,
                    new Intent(app, TrackOrder.class).putExtra(opener[0], String.valueOf(id))).setup();
            assertTrue(AppRun.until(() -> loaded(c.get()), 10));
            // recreate replaces the activity inside the controller, so the checks call c.get()
            // again instead of keeping the first instance.
            c.recreate();
            assertTrue(AppRun.until(() -> loaded(c.get()), 10));
            assertEquals(String.valueOf(id), text(c.get(), R.id.txtOrderCode).getText().toString());
            assertEquals(c.get().getString(R.string.orderCooking), text(c.get(), R.id.txtStep).getText().toString());
        }
    }

    // The details button opens the order's details.
    @Test
    public void theDetailsButtonOpensTheOrderDetails() throws Exception {
        int id = newOrder(1, 101, 105);
        Activity a = AppRun.open(new Intent(app, TrackOrder.class).putExtra("order_id", id));
        assertTrue(AppRun.until(() -> loaded(a), 10));
        a.findViewById(R.id.btnOrderDetails).performClick();
        Intent details = AppRun.nextStarted();
        assertEquals(OrderDetails.class.getName(), details.getComponent().getClassName());
        Activity d = AppRun.open(details);
        // The status is empty until the details reply arrives, then reads Delivered for step 105.
        assertTrue(AppRun.until(() -> text(d, R.id.txtOrderStatus).length() > 0, 10));
        assertEquals(String.valueOf(id), text(d, R.id.txtOrderCode).getText().toString());
        assertEquals("Delivered", text(d, R.id.txtOrderStatus).getText().toString());
        assertTrue(AppRun.visibleText(d.getWindow().getDecorView()).contains("Margherita"));
    }
}
