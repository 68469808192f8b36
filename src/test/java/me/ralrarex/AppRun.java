package me.ralrarex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.ralrarex.server.DeliveryServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests and the launcher share: one server stand-in on a free loopback port with the app
 * pointed at it (before AppConfig is first read), and the main looper run while replies come in;
 * for the tests also forms posted and gateway pages fetched on the stand-in, and new members.
 */
public final class AppRun {
    public static final DeliveryServer SERVER = start();

    private static int mobiles;

    private static DeliveryServer start() {
        DeliveryServer server = DeliveryServer.start(0);
        System.setProperty("ralrarex.protocol", "http://");
        System.setProperty("ralrarex.domain", "127.0.0.1:" + server.port());
        return server;
    }

    /** Runs the main looper until done holds or the seconds pass; tells whether it held. */
    public static boolean until(BooleanSupplier done, double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.nanoTime() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The next activity that the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Builds and shows the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of the shown TextViews of a view tree, in layout order. */
    public static List<String> visibleText(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** POSTs a form to the server stand-in as the app does; the first object of its result, which must be error "0". */
    public static JSONObject post(String path, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2)
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + SERVER.port() + "/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(UTF_8));
        }
        JSONObject result = new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8))
                .getJSONArray("result").getJSONObject(0);
        assertEquals(path + ": " + result, "0", result.getString("error"));
        return result;
    }

    /** Fetches a page as the browser does, without following the redirect that it must give; where it leads. */
    public static String redirect(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(url, 302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    /** A mobile number that no member of this run has. */
    public static String newMobile() {
        return String.format("0935%07d", ++mobiles);
    }

    /** Signs up and confirms a new member through v1/register and v1/login, as the app does; their users_ID. */
    public static int newMember(String name) throws Exception {
        return newMember(name, newMobile());
    }

    public static int newMember(String name, String mobile) throws Exception {
        post("v1/register", "name", name, "mobile", mobile);
        return post("v1/login", "mobile", mobile, "register_code", SERVER.lastCode(mobile)).getInt("users_ID");
    }
}
