package me.ralrarex.onlinedelivery;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

import me.ralrarex.AppRun;
import me.ralrarex.application.SessionManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the home-screen tests share: a member's session, Branchs opened as Splash opens it, members
 * made fresh on the server stand-in through its own endpoints, and a private field read.
 */
final class Home {
    private static final Random RANDOM = new Random();

    private Home() {
    }

    /** Sets the session of a signed-in member of city 1, as login leaves it. */
    static void signIn(int userId, String name) {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setLogin(true);
        session.setUserId(userId);
        session.setUsername(name);
        session.setIMEI("imei-home-" + userId);
        session.setCityID(1);
    }

    /** Branchs opened as Splash opens it (extra city_id), once its branches have loaded. */
    static Branchs openBranchs() {
        return branchs().get();
    }

    static ActivityController<Branchs> branchs() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Branchs.class);
        intent.putExtra("city_id", new SessionManager(RuntimeEnvironment.getApplication()).getCityID());
        ActivityController<Branchs> controller = Robolectric.buildActivity(Branchs.class, intent).setup();
        Branchs branchs = controller.get();
        RecyclerView drawer = branchs.findViewById(R.id.drawerRecyclerView);
        if (!AppRun.until(() -> drawer.getAdapter() != null && Branchs.backupList.size() > 0, 10))
            throw new AssertionError("Branchs did not load");
        AppRun.until(() -> false, 0.1);
        // It asks for the location permission (to show distances) as it loads.
        while (AppRun.nextStarted() != null) {
        }
        return controller;
    }

    /** Taps the toolbar's navigation button (the drawer on Branchs). */
    static void tapNavigation(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
    }

    /** The laid-out view of an adapter position of a RecyclerView. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppRun.until(() -> list.findViewHolderForAdapterPosition(position) != null, 2);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A new confirmed member, signed up and logged in through the server's endpoints; its id. */
    static int newMember(String name) throws Exception {
        String mobile = String.format("0919%07d", RANDOM.nextInt(10_000_000));
        post("v1/register", "name", name, "mobile", mobile);
        return post("v1/login", "mobile", mobile, "register_code", AppRun.SERVER.lastCode(mobile)).getInt("users_ID");
    }

    /** Gives a member an order of branch 1 that the branch is preparing (an active order). */
    static void activeOrder(int userId) throws Exception {
        String address = post("v1/address", "users_ID", "" + userId, "add_edit_delete", "add",
                "delivery_ID", "1", "address", "Home street").getString("address_ID");
        String order = post("v1/orders/add", "users_ID", "" + userId, "branchs_ID", "1", "users_address_ID", address,
                "users_orders_foods", "{\"foods\":[{\"ID\":101,\"count\":1}]}").getString("ordered_code");
        AppRun.SERVER.setStep(Integer.parseInt(order), 100);
    }

    /** POSTs a form to the server stand-in; the first object of its result, which must be error "0". */
    static JSONObject post(String path, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2)
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + AppRun.SERVER.port() + "/" + path)
                .openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(UTF_8));
        }
        JSONObject result = new JSONObject(new String(http.getInputStream().readAllBytes(), UTF_8))
                .getJSONArray("result").getJSONObject(0);
        if (!result.getString("error").equals("0"))
            throw new AssertionError(path + ": " + result);
        return result;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
