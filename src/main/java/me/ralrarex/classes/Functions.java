package me.ralrarex.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

import me.ralrarex.application.SessionManager;
import me.ralrarex.onlinedelivery.BuildConfig;
import me.ralrarex.onlinedelivery.Splash;

/**
 * Static helpers shared by the screens and adapters.
 */
public class Functions {

    /**
     * Makes Persian the default locale, with Latin digits, so that the numbers the app formats
     * (for example the distances Branchs parses back) stay ASCII.
     */
    public static void setLocal() {
        Locale.setDefault(new Locale.Builder().setLanguage("fa").setUnicodeLocaleKeyword("nu", "latn").build());
    }

    /**
     * Groups thousands with "," in ASCII digits: 1234567 reads "1,234,567".
     */
    public static String SplitMoney(int amount) {
        return String.format(Locale.US, "%,d", amount);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAccess(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the text parses as a JSON object or array.
     */
    public static boolean isJSONValid(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            try {
                new JSONArray(text);
                return true;
            } catch (JSONException e2) {
                return false;
            }
        }
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isGPSAvailable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void openDialer(String phone, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    /**
     * Logs the user out. The FCM token, the device id and the app settings stay: the token is sent
     * only once, by onNewToken.
     */
    public static void clearSession(Context context) {
        SessionManager session = new SessionManager(context);
        session.setLogin(false);
        session.setUserId(-1);
        session.setUsername("");
        session.setMobile(null);
    }

    /**
     * Starts Splash as the only task, also from a context that is not an Activity.
     */
    public static void restartApp(Context context) {
        Intent intent = new Intent(context, Splash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_CODE;
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * ANDROID_ID, or a random UUID where there is none; the caller stores it, so it stays the same.
     */
    public static String getUniqueID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null || id.length() == 0 ? UUID.randomUUID().toString() : id;
    }

    /**
     * Distance in metres between two points.
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    /**
     * amount * percent / 100 in whole toman: 80000 at 9% is 7200.
     */
    public static int getTax(int amount, int percent) {
        return (int) ((long) amount * percent / 100);
    }

    /**
     * The discount on price at percent: 10% of 180000 is 18000.
     */
    public static int getDiscount(int price, int percent) {
        return (int) ((long) price * percent / 100);
    }

    public static int getPriceAfterDiscount(int price, int percent) {
        return price - getDiscount(price, percent);
    }
}
