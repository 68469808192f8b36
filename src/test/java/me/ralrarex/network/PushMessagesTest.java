/*
 * Drives FirebaseMessagingService on Robolectric with a logged-in session and checks what each
 * push becomes. Pushes are JSON strings under the "message" key, built by event, message and order
 * (notify_key 301, 401 and 101) or inline for the rate push (777). deliver runs the handler on a
 * worker thread and then the main looper, where notifications, popups and broadcasts appear.
 * Whether a screen is in front decides the outcome, so setUp marks the app as backgrounded and the
 * in-front tests build an activity first. Results are read back from the NotificationManager
 * shadow, the latest Dialog, DatabaseHelper's stored popups and local broadcasts.
 */
package me.ralrarex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.ralrarex.AppRun;
import me.ralrarex.application.AppController;
import me.ralrarex.application.DatabaseHelper;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Popup;
import me.ralrarex.onlinedelivery.About;
import me.ralrarex.onlinedelivery.Branchs;
import me.ralrarex.onlinedelivery.R;
import me.ralrarex.onlinedelivery.RateOrder;
import me.ralrarex.onlinedelivery.TrackOrder;
import me.ralrarex.onlinedelivery.WebBrowser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The push token reaches the server; event, message, rate and order pushes become a
 * notification that opens their screen, an in-app popup, a popup stored for Branchs, or an order
 * broadcast and an update of the drawer badge.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    /**
     * Format for expiration_date values: date, a space, then 24-hour time to the second.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Application app;
    private SessionManager session;
    /**
     * Created anew for each test by setUp through Robolectric, so its onCreate has run before any
     * push is delivered.
     */
    private FirebaseMessagingService service;

    @Before
    public void setUp() {
        // Reading SERVER runs AppRun's static initialiser, which starts the local server and sets
        // the protocol and domain properties that the app must see before it first reads
        // AppConfig.
        assertNotNull(AppRun.SERVER);
        app = RuntimeEnvironment.getApplication();
        session = new SessionManager(app);
        session.setLogin(true);
        session.setUserId(1);
        // The nanoTime suffix gives each test its own device id, so a token the server holds under
        // it can only come from this test.
        session.setIMEI("push-" + System.nanoTime());
        session.setUsername("Ali Test");
        session.setCityID(1);
        // No screen in front, as after the last one paused.
        AppController.activityPaused();
        AppController.setRunningActivity(null);
        service = Robolectric.setupService(FirebaseMessagingService.class);
    }

    /** Hands the service a data message on a worker thread, as Firebase does, then runs the main looper. */
    private void deliver(String json) throws Exception {
        // join waits until onMessageReceived has returned, so everything it posted to the main
        // thread is already queued when idle runs it.
        Thread firebase = new Thread(() -> service.onMessageReceived(new RemoteMessage(Map.of("message", json))));
        firebase.start();
        firebase.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Event push: notify and popup choose the outcome, image_show is false with no image_url, and
     * url is where the popup button and the notification lead.
     */
    private static String event(boolean notify, boolean popup, String title, String expires) throws Exception {
        return new JSONObject().put("notify_key", 301).put("notify", notify).put("popup", popup).put("image_show", false)
                .put("title_fa", title).put("text_fa", "Text of " + title).put("url", "http://127.0.0.1/event")
                .put("expiration_date", expires).toString();
    }

    /**
     * Message push: the same fields as an event, but with key 401 and no url.
     */
    private static String message(boolean notify, boolean popup, String title, String expires) throws Exception {
        return new JSONObject().put("notify_key", 401).put("notify", notify).put("popup", popup).put("image_show", false)
                .put("title_fa", title).put("text_fa", "Text of " + title).put("expiration_date", expires).toString();
    }

    /**
     * Order push for order 1001: step picks the stage, and activeOrders fills both active-order
     * counts that the broadcast and the drawer badge carry.
     */
    private static String order(int step, int activeOrders) throws Exception {
        return new JSONObject().put("notify_key", 101).put("notify", true).put("popup", false).put("image_show", false)
                .put("title_fa", "Order 1001").put("text_fa", "Step " + step).put("step", step).put("ID", 1001)
                .put("branchs_ID", 1).put("branchs_title_fa", "Branch one").put("date", "1400-01-01").put("time", "12:00")
                .put("sent_time", "12:30").put("orders_active_count", activeOrders)
                .put("orders_active_in_branchs_count", activeOrders).toString();
    }

    /**
     * A timestamp the given number of days after now, in STAMP form, used as a future
     * expiration_date.
     */
    private static String later(int days) {
        return LocalDateTime.now().plusDays(days).format(STAMP);
    }

    /**
     * Every notification currently posted, read from the NotificationManager shadow of this test's
     * application.
     */
    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The screen that a tap on the notification opens, checked by its class. */
    private static Intent opens(Notification notification, Class<?> screen) {
        // getSavedIntent returns the Intent wrapped in the notification's PendingIntent; the
        // assert then checks that it targets the expected screen class.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aNewTokenIsStoredAndRegisteredWithTheServerForThisDevice() throws Exception {
        // onNewToken is called off the main thread, as Firebase calls it; the asserts come right
        // after join, with no looper run in between.
        Thread firebase = new Thread(() -> service.onNewToken("token-88"));
        firebase.start();
        firebase.join();
        assertEquals("token-88", session.getToken());
        // The server files tokens by device id, so the lookup uses the session's IMEI.
        assertEquals("token-88", AppRun.SERVER.token(session.getIMEI()));
    }

    @Test
    public void withTheAppInFrontEventsAndMessagesShowInAppPopupsOrANotification() throws Exception {
        // setup takes About through resume, so the app counts as in front and popups show as
        // dialogs over it.
        Activity about = Robolectric.buildActivity(About.class).setup().get();

        deliver(event(true, true, "Festival", later(1)));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Festival", text(popup, R.id.txtTitle));
        assertEquals("Text of Festival", text(popup, R.id.txtDescription));
        // On an event popup, btn01 opens the event url in WebBrowser under the events title and
        // also closes the popup.
        popup.findViewById(R.id.btn01).performClick();
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(WebBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1/event", browser.getStringExtra("url"));
        assertEquals(about.getString(R.string.ActivityEvents), browser.getStringExtra("title"));
        assertFalse(popup.isShowing());

        deliver(message(false, true, "Hello", later(1)));
        popup = ShadowDialog.getLatestDialog();
        assertEquals("Hello", text(popup, R.id.txtTitle));
        // A message popup hides its second button and ignores Back, so btn01 is its only way out.
        assertEquals(View.GONE, popup.findViewById(R.id.btn02).getVisibility());
        popup.onBackPressed();
        assertTrue("only OK closes a message popup", popup.isShowing());
        popup.findViewById(R.id.btn01).performClick();
        assertFalse(popup.isShowing());

        // Without popup, a notified message comes as a notification even in front.
        deliver(message(true, false, "Notified", later(1)));
        assertEquals("Notified", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aPopupPushPostedAsTheScreenPausesIsSkippedWithoutACrash() throws Exception {
        // The controller is kept so that About can be paused and resumed around the posted popup.
        ActivityController<About> about = Robolectric.buildActivity(About.class).setup();
        String json = message(false, true, "Late", later(1));
        Thread firebase = new Thread(() -> service.onMessageReceived(new RemoteMessage(Map.of("message", json))));
        firebase.start();
        firebase.join();
        // The popup was posted while About was in front, and About pauses before the post runs.
        about.pause();
        // idle runs the popup post after About has paused; reaching the next line without an
        // exception is the check.
        shadowOf(Looper.getMainLooper()).idle();
        about.resume();
        // A popup that shows after resume proves the skipped one left the service and the popup
        // path working.
        deliver(message(false, true, "Next", later(1)));
        assertEquals("Next", text(ShadowDialog.getLatestDialog(), R.id.txtTitle));
    }

    @Test
    public void inTheBackgroundEachKindPostsANotificationThatOpensItsScreen() throws Exception {
        // The picture is served by the local server, so the event notification can carry a real
        // downloaded image.
        String image = "http://127.0.0.1:" + AppRun.SERVER.port() + "/images/event.png";
        deliver(new JSONObject(event(true, false, "Festival", later(1))).put("image_show", true).put("image_url", image).toString());
        deliver(message(true, false, "Hello", later(1)));
        // Rate push (key 777) for order 1001 at branch 1, carrying the branch logo and a feedback
        // credit of 2000.
        deliver(new JSONObject().put("notify_key", 777).put("notify", true).put("popup", false).put("image_show", false)
                .put("ID", 1001).put("branchs_ID", 1).put("branchs_title_fa", "Branch one")
                .put("logo_real", image).put("feedback_credit", 2000).toString());
        // Step 102 with one active order is notified; step 105 with none is not, so five pushes
        // leave four notifications.
        deliver(order(102, 1));
        deliver(order(105, 0));
        assertEquals("step 105 in the background posts nothing", 4, notifications().size());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("Ralrarex"));
        // In these checks each kind has its own notification id: 302 for events, 204 for messages,
        // 777 for rate pushes and the order's own ID, 1001, for order steps.
        Notification event = shadowOf(manager).getNotification(302);
        assertEquals("Festival", event.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull("the downloaded image is shown", event.extras.get(Notification.EXTRA_PICTURE));
        Intent browser = opens(event, WebBrowser.class);
        assertEquals("http://127.0.0.1/event", browser.getStringExtra("url"));
        assertEquals(app.getString(R.string.ActivityEvents), browser.getStringExtra("title"));

        // The message notification opens the branches of the stored city.
        assertEquals(1, opens(shadowOf(manager).getNotification(204), Branchs.class).getIntExtra("city_id", 0));

        // Tapping the rate notification opens RateOrder with type 1 and the order, branch and
        // credit taken from the push.
        Notification rate = shadowOf(manager).getNotification(777);
        assertEquals(app.getString(R.string.RateContentText), rate.extras.getString(Notification.EXTRA_TEXT));
        Intent rateOrder = opens(rate, RateOrder.class);
        assertEquals(1, rateOrder.getIntExtra("type", 0));
        assertEquals(1001, rateOrder.getIntExtra("order_id", 0));
        assertEquals("Branch one", rateOrder.getStringExtra("branch_name"));
        assertEquals(2000, rateOrder.getIntExtra("feedback_credit", 0));

        Notification step = shadowOf(manager).getNotification(1001);
        assertEquals("Step 102", step.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1001, opens(step, TrackOrder.class).getIntExtra("order_id", 0));
    }

    @Test
    public void aPopupWithTheAppHiddenIsStoredForTheBranchList() throws Exception {
        // With the app hidden, popup pushes are stored instead of shown; the event has notify
        // false, so only the message also posts a notification.
        deliver(event(false, true, "Stored event", later(1)));
        deliver(message(true, true, "Stored message", later(2)));
        assertEquals("a notified popup message is notified at once", 1, notifications().size());
        // getAllPopup returns them in delivery order, key 301 first and then 401, and keeps the
        // event's url.
        List<Popup> stored = new DatabaseHelper(app).getAllPopup();
        assertEquals(2, stored.size());
        assertEquals(List.of(301, 401), List.of(stored.get(0).getKey(), stored.get(1).getKey()));
        assertEquals(List.of("Stored event", "Stored message"), List.of(stored.get(0).getTitle(), stored.get(1).getTitle()));
        assertEquals("http://127.0.0.1/event", stored.get(0).getUrl());
    }

    @Test
    public void pushesWithNeitherNotifyNorPopupOrWithAMissingKeyAreDropped() throws Exception {
        deliver(event(false, false, "Quiet event", later(1)));
        deliver(message(false, false, "Quiet message", later(1)));
        // org.json's put with a null value removes the key, so this event lacks url and the next
        // order lacks ID; none of the four pushes may notify, store or show anything.
        deliver(new JSONObject(event(true, false, "No url", later(1))).put("url", null).toString());
        deliver(new JSONObject(order(102, 1)).put("ID", null).toString());
        assertEquals(0, notifications().size());
        assertEquals(0, new DatabaseHelper(app).getAllPopup().size());
        // getLatestDialog is null because no dialog was created during this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anOrderPushIsBroadcastAndWithTheAppInFrontStep105UpdatesTheDrawerBadgeUnnotified() throws Exception {
        // Branchs for city 1 fills its drawer asynchronously; the test waits for the static
        // drawerAdapter before it relies on the drawer.
        Activity branchs = Robolectric.buildActivity(Branchs.class, new Intent(app, Branchs.class).putExtra("city_id", 1)).setup().get();
        assertTrue(AppRun.until(() -> Branchs.drawerAdapter != null, 10));
        List<Bundle> broadcasts = new ArrayList<>();
        // Collects the extras of every local broadcast sent under NOTIFICATION_SERVICE_ORDER.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getExtras());
            }
        }, new IntentFilter(FirebaseMessagingService.NOTIFICATION_SERVICE_ORDER));

        // In front, step 104 is still notified while step 105 is not, yet both are broadcast.
        deliver(order(104, 2));
        assertEquals(1, notifications().size());
        deliver(order(105, 3));
        assertEquals("step 105 in front is not notified", 1, notifications().size());
        assertEquals(2, broadcasts.size());
        // The second broadcast is step 105's: the order, its step, the sent time and the
        // all-branch active count of 3.
        Bundle sent = broadcasts.get(1);
        assertEquals(1001, sent.getInt("order_id"));
        assertEquals(105, sent.getInt("order_step"));
        assertEquals("12:30", sent.getString("sent_time"));
        assertEquals(3, sent.getInt("all_branch_active_order"));
        // Advancing the main looper clock by 100 ms lets delayed posts run before the drawer is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView drawer = branchs.findViewById(R.id.drawerRecyclerView);
        // The drawer row at adapter position 4 shows the active-order count from the push, 3.
        assertEquals("3", ((TextView) drawer.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.txtCount)).getText().toString());
    }
}
