/*
 * Handles push messaging. On a new token it posts the token to the server and stores it in the
 * session. On each incoming message it parses the JSON held in the "message" data field and
 * dispatches on notify_key. Depending on the message flags and on whether an activity is visible,
 * a message becomes a system notification, an in-app popup via PopupCenter, a row stored through
 * DatabaseHelper for later display, a drawer count update or a local broadcast with action
 * NOTIFICATION_SERVICE_ORDER. The showImage and img fields carry an optional downloaded picture
 * from onMessageReceived to the notification builders, which clear both once they use it, and
 * localBroadcastManager is set in onMessageReceived before sendToTrackingOrder reads it.
 */
package me.ralrarex.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.DatabaseHelper;
import me.ralrarex.application.SessionManager;
import me.ralrarex.onlinedelivery.Branchs;
import me.ralrarex.onlinedelivery.FoodsMenu;
import me.ralrarex.onlinedelivery.R;
import me.ralrarex.onlinedelivery.RateOrder;
import me.ralrarex.onlinedelivery.TrackOrder;
import me.ralrarex.onlinedelivery.WebBrowser;

import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Action of the local broadcast that carries order-tracking extras; a receiver must register
     * for exactly this string to get them.
     */
    public static final String NOTIFICATION_SERVICE_ORDER = "me.ralrarex.onlinedelivery.network.NotificationService.ORDER_NOTIFY";

    /**
     * Used both when creating the channel and in every NotificationCompat.Builder, so on Android O
     * and later every notification here is posted to this one channel.
     */
    private final String NOTIFICATION_CHANNEL_ID = "Ralrarex";

    /**
     * Set from the message's image_show flag; a builder that uses the picture resets it to false.
     */
    boolean showImage = false;

    /**
     * Picture downloaded for the current message, or null when none was requested or the download
     * failed; the builders show it only when it is non-null and showImage is true.
     */
    Bitmap img;

    /**
     * Re-fetched at the start of each onMessageReceived; sendToTrackingOrder is reached only from
     * there, so the field is set by the time it is used.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onNewToken(String firebaseToken) {
        super.onNewToken(firebaseToken);
        // The token is posted to the server before it is saved; registerToken catches its own
        // exceptions, so a failed upload does not stop the session from storing the token.
        registerToken(firebaseToken);
        //save token in session
        SessionManager sessionManager = new SessionManager(this);
        sessionManager.setToken(firebaseToken);
    }

    /**
     * Registers the channel with maximum importance, lights and vibration, then records in the
     * session that it exists. Callers invoke this only on Android O or later, where
     * NotificationChannel is available. On those versions the channel's settings govern sound and
     * vibration instead of the per-builder values below.
     */
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Delivery", NotificationManager.IMPORTANCE_MAX);
        channel.setDescription("Delivery Notifications");
        channel.enableLights(true);
        channel.enableVibration(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        new SessionManager(getBaseContext()).setChannelCreated(true);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        final String message = remoteMessage.getData().get("message");
        // The session flag makes channel creation happen once per install, not on every message.
        if (!new SessionManager(getApplicationContext()).getChannelCreated() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        try {
            // A missing or non-JSON message, or any absent key read below, throws and ends
            // handling in the catch at the bottom, so that message is dropped without any
            // notification.
            final JSONObject js = new JSONObject(message);
            //get notify key from message object
            int notifyKey = js.getInt("notify_key");
            //is notify ?
            boolean isNotify = js.getBoolean("notify");
            //is popup ?
            boolean isPopup = js.getBoolean("popup");
            //is show image
            showImage = js.getBoolean("image_show");
            // The image is fetched synchronously, before dispatching, so whichever builder runs
            // next can attach it.
            if (showImage) {
                img = null;
                img = getBitmapFromUrl(js.getString("image_url"));
            }
            // notify_key values not listed here fall through the switch and produce nothing.
            switch (notifyKey) {
                case 301://event
                    // With notify set, a hidden app gets a notification; a visible app gets a
                    // popup if popup is set, otherwise a notification.
                    if (isNotify) {
                        if (!AppController.isActivityVisible()) {
                            addEventNotification(js.getString("title_fa"), js.getString("text_fa"), js.getString("url"));
                        } else {
                            if (isPopup) {
                                PopupCenter popupCenter = new PopupCenter();
                                popupCenter.showEventPopup(js.getString("title_fa"), js.getString("text_fa"), js.getString("url"));
                            } else {
                                addEventNotification(js.getString("title_fa"), js.getString("text_fa"), js.getString("url"));
                            }
                        }
                    } else {
                        // Popup-only events are shown at once when an activity is visible;
                        // otherwise they are stored so they can be shown later.
                        if (isPopup) {
                            if (AppController.isActivityVisible()) {
                                PopupCenter popupCenter = new PopupCenter();
                                popupCenter.showEventPopup(js.getString("title_fa"), js.getString("text_fa"), js.getString("url"));
                            } else {
                                DatabaseHelper db = new DatabaseHelper(getBaseContext());
                                String expirationTime = js.getString("expiration_date");
                                // Removes every space, colon and hyphen from the expiration value,
                                // so "12-34 56:78" becomes "12345678" before it is stored.
                                expirationTime = expirationTime.replace(" ", "");
                                expirationTime = expirationTime.replace(":", "");
                                expirationTime = expirationTime.replace("-", "");
                                db.insertPopup(notifyKey, js.getString("title_fa"), js.getString("text_fa"), js.getString("url"), expirationTime);
                            }
                        }
                    }
                    break;
                case 401://message
                    if (isNotify) {
                        if (!AppController.isActivityVisible()) {
                            // Request code and notification id are both the fixed 204, so a newer
                            // message notification replaces the one already shown.
                            addNewMessageNotification(js.getString("title_fa"), js.getString("text_fa"), 204);//just single notification
                            // When hidden and popup is also set, the message is both notified now
                            // and stored as a popup, with an empty url because messages carry
                            // none.
                            if (isPopup) {
                                DatabaseHelper db = new DatabaseHelper(getBaseContext());
                                String expirationTime = js.getString("expiration_date");
                                expirationTime = expirationTime.replace(" ", "");
                                expirationTime = expirationTime.replace(":", "");
                                expirationTime = expirationTime.replace("-", "");
                                db.insertPopup(notifyKey, js.getString("title_fa"), js.getString("text_fa"), "", expirationTime);
                            }
                        } else {
                            if (isPopup) {
                                PopupCenter popupCenter = new PopupCenter();
                                popupCenter.showMessagePopup(js.getString("title_fa"), js.getString("text_fa"));
                            } else {
                                addNewMessageNotification(js.getString("title_fa"), js.getString("text_fa"), 204);//just single notification
                            }
                        }
                    } else {
                        // Same popup-only rule as for events, except the stored row has an empty
                        // url.
                        if (isPopup) {
                            if (AppController.isActivityVisible()) {
                                PopupCenter popupCenter = new PopupCenter();
                                popupCenter.showMessagePopup(js.getString("title_fa"), js.getString("text_fa"));
                            } else {
                                DatabaseHelper db = new DatabaseHelper(getBaseContext());
                                String expirationTime = js.getString("expiration_date");
                                expirationTime = expirationTime.replace(" ", "");
                                expirationTime = expirationTime.replace(":", "");
                                expirationTime = expirationTime.replace("-", "");
                                db.insertPopup(notifyKey, js.getString("title_fa"), js.getString("text_fa"), "", expirationTime);
                            }
                        }
                    }
                    break;
                case 777://rate
                    // Rate messages ignore the notify, popup and visibility flags and always post
                    // a notification.
                    addRateNotification(js.getInt("ID"), js.getInt("branchs_ID"), js.getString("branchs_title_fa"), js.getString("logo_real"), js.getInt("feedback_credit"));
                    break;
                case 101://tracking order
                    // Step 105 is acted on only while an activity is visible: drawer counts are
                    // updated and the tracking broadcast sent, with no notification; when hidden,
                    // a step-105 message does nothing. Any other step gets both a notification and
                    // the broadcast, whatever the visibility.
                    if (js.getInt("step") == 105) {
                        if (AppController.isActivityVisible()) {
                            // Copied into final locals so the Runnable below can capture them.
                            final int branch_id = js.getInt("branchs_ID");
                            final int branch_active_order = js.getInt("orders_active_in_branchs_count");
                            final int all_active_order = js.getInt("orders_active_count");
                            // Drawer adapters are UI objects and this callback runs off the main
                            // thread, so the update is posted to the main thread, which needs no
                            // activity that may pause meanwhile.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    // Each drawer adapter is a static field that may be null, and
                                    // each update is skipped when it is.
                                    if (Branchs.drawerAdapter != null) {
                                        Branchs.drawerAdapter.updateActiveOrderCount(all_active_order);
                                    }

                                    // The per-branch count applies only to the currently selected
                                    // branch; a message for another branch leaves the FoodsMenu
                                    // drawer unchanged.
                                    if (AppConfig.SELECTED_BRANCH != null) {
                                        if (AppConfig.SELECTED_BRANCH.getID() == branch_id) {
                                            if (FoodsMenu.drawerAdapter != null) {
                                                FoodsMenu.drawerAdapter.updateActiveOrderCount(branch_active_order);
                                            }
                                        }
                                    }

                                }
                            });
                            // The broadcast goes out right away, without waiting for the posted
                            // drawer update to run.
                            sendToTrackingOrder(js.getInt("ID"), js.getInt("step"), js.getString("branchs_title_fa"), js.getString("date"), js.getString("time"), js.getInt("branchs_ID"), js.getInt("orders_active_count"), js.getInt("orders_active_in_branchs_count"), js.getString("sent_time"));
                        }
                    } else {
                        addOrderNotification(js.getString("title_fa"), js.getString("text_fa"), js.getInt("ID"), js.getInt("step"));
                        sendToTrackingOrder(js.getInt("ID"), js.getInt("step"), js.getString("branchs_title_fa"), js.getString("date"), js.getString("time"), js.getInt("branchs_ID"), js.getInt("orders_active_count"), js.getInt("orders_active_in_branchs_count"), js.getString("sent_time"));
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens RateOrder with the order, branch and credit extras. Request code and notification id
     * are both 777, so a newer rate notification replaces the older one, and FLAG_UPDATE_CURRENT
     * writes the new extras into the existing PendingIntent. This builder never attaches the
     * downloaded image, so showImage and img are left as they are.
     */
    private void addRateNotification(int order_id, int branch_id, String branch_title, String branch_logo, int credit) {
        Intent notifyIntent = new Intent(FirebaseMessagingService.this, RateOrder.class);
        final Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putInt("order_id", order_id);
        bundle.putInt("branch_id", branch_id);
        bundle.putString("branch_name", branch_title);
        bundle.putString("branch_logo", branch_logo);
        bundle.putInt("feedback_credit", credit);
        notifyIntent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                FirebaseMessagingService.this, 777, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        builder.setStyle(new NotificationCompat.BigTextStyle(builder).bigText(getString(R.string.RateContentText)));
        builder.setContentTitle(branch_title);
        builder.setContentText(getString(R.string.RateContentText));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        // Sound comes from a raw resource addressed by an android.resource URI. The vibration
        // pattern alternates wait and vibrate times, so it waits 300 ms, vibrates 300 ms, and
        // repeats.
        builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tone));
        builder.setVibrate(new long[]{300, 300, 300, 300, 300});
        builder.setSmallIcon(getNotificationIcon());
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.larg_notify));
        // Red light, 3000 ms on and 3000 ms off, where the device honours per-notification lights.
        builder.setLights(Color.RED, 3000, 3000);
        // Send the notification.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(777, builder.build());
    }

    /**
     * Opens the URL, decodes the response body as a bitmap and disconnects in the finally block.
     * It returns null if the URL is bad, the connection or read throws, or the data cannot be
     * decoded, so callers treat null as no image.
     */
    public Bitmap getBitmapFromUrl(String url) {
        try {
            URL uri = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) uri
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the same small icon on every SDK level.
     */
    private int getNotificationIcon() {
        int android_version = Build.VERSION.SDK_INT;
        if (android_version >= Build.VERSION_CODES.LOLLIPOP) {
            return R.mipmap.small_notify;
        } else {
            return R.mipmap.small_notify;
        }
    }

    /**
     * Tapping opens Branchs with the session's city id. The BigTextStyle set first is replaced by
     * BigPictureStyle when an image is pending, because the last setStyle call wins.
     */
    private void addNewMessageNotification(String title, String message, int notifyCode) {
        PendingIntent pendingIntent = PendingIntent.getActivity(
                FirebaseMessagingService.this, notifyCode, new Intent(FirebaseMessagingService.this, Branchs.class).putExtra("city_id", new SessionManager(this).getCityID()), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        builder.setStyle(new NotificationCompat.BigTextStyle(builder).bigText(message));
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tone));
        builder.setVibrate(new long[]{300, 300, 300, 300, 300});
        builder.setSmallIcon(getNotificationIcon());
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.larg_notify));
        builder.setLights(Color.RED, 3000, 3000);
        // After the image is attached, both fields are cleared so a later message without an image
        // cannot reuse this picture.
        if (img != null && showImage) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(img).setSummaryText(message));
            showImage = false;
            img = null;
        }
        // Send the notification.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyCode, builder.build());
    }

    /**
     * Tapping opens WebBrowser on the event url with the events title. The fixed id 302, used as
     * both request code and notification id, means a new event notification replaces the previous
     * one.
     */
    private void addEventNotification(String title, String message, String url) {
        Intent notifyIntent = new Intent(FirebaseMessagingService.this, WebBrowser.class);
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", getBaseContext().getString(R.string.ActivityEvents));
        notifyIntent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                FirebaseMessagingService.this, 302, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        builder.setStyle(new NotificationCompat.BigTextStyle(builder).bigText(message));
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tone));
        builder.setVibrate(new long[]{300, 300, 300, 300, 300});
        builder.setSmallIcon(getNotificationIcon());
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.larg_notify));
        builder.setLights(Color.RED, 3000, 3000);
        if (img != null && showImage) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(img).setSummaryText(message));
            showImage = false;
            img = null;
        }
        // Send the notification.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(302, builder.build());
    }

    /**
     * Request code and notification id are the order id, so each order has its own notification,
     * and later steps for the same order replace it and refresh its PendingIntent extras.
     */
    private void addOrderNotification(String title, String message, int order_id, int orderStatus) {
        Intent notifyIntent = new Intent(FirebaseMessagingService.this, TrackOrder.class);
        final Bundle bundle = new Bundle();
        bundle.putInt("order_id", order_id);
        notifyIntent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                FirebaseMessagingService.this, order_id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        builder.setStyle(new NotificationCompat.BigTextStyle(builder).bigText(message));
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tone));
        builder.setVibrate(new long[]{300, 300, 300, 300, 300});
        builder.setSmallIcon(getNotificationIcon());
        builder.setLights(Color.RED, 3000, 3000);
        if (img != null && showImage) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(img).setSummaryText(message));
            showImage = false;
            img = null;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The large icon depends on the step: 103 and 301 get the cancel icon, 102 the cooking
        // icon and 104 the sent icon. Any other step gets no large icon.
        switch (orderStatus) {
            case 103:
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.cancel_order_notify));
                break;
            case 102:
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.order_cooking_notify));
                break;
            case 104:
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.order_sent_notify));
                break;
            case 301:
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.cancel_order_notify));
                break;
        }
        // Send the notification.
        notificationManager.notify(order_id, builder.build());
    }

    /**
     * Packs the tracking fields into one bundle and sends it through LocalBroadcastManager, so
     * only receivers inside this app that are registered for NOTIFICATION_SERVICE_ORDER get it.
     */
    private void sendToTrackingOrder(int order_id,int order_step ,String branch_name,String date,String time,int branch_id,int all_branch_active_order,int branch_active_order,String sent_time) {
        Intent intent = new Intent(NOTIFICATION_SERVICE_ORDER);
        final Bundle bundle = new Bundle();
        bundle.putInt("order_id", order_id);
        bundle.putInt("order_step", order_step);
        bundle.putString("branch_name", branch_name);
        bundle.putString("date", date);
        bundle.putString("time", time);
        bundle.putInt("branch_id", branch_id);
        bundle.putInt("all_branch_active_order", all_branch_active_order);
        bundle.putInt("branch_active_order", branch_active_order);
        bundle.putString("sent_time", sent_time);
        intent.putExtras(bundle);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* register token */
    private void registerToken(String token) {
        try {
            URL url = new URL(AppConfig.TOKEN_REFRESH_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            HashMap<String, String> postDataParams = new HashMap<>();
            if (new SessionManager(getBaseContext()).isLoggedIn()) {
                postDataParams.put("a_token", token);
                postDataParams.put("imei_code", new SessionManager(getBaseContext()).getIMEI());
                postDataParams.put("users_ID", String.valueOf(new SessionManager(getBaseContext()).getUserId()));
            } else {
                postDataParams.put("a_token", token);
            }
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

            writer.write(getPostDataString(postDataParams));
            writer.flush();
            writer.close();
            os.close();

            //display what returns the POST request

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                System.out.print(sb);
            }
            conn.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Joins the entries as key=value pairs separated by "&", each part URL-encoded as UTF-8; for
     * example a_token "a b" becomes "a_token=a+b". Pair order follows HashMap iteration, so it is
     * not fixed.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
