/*
 * Persists session and preference values as key-value pairs in the app's default
 * SharedPreferences. These cover login state, token, user id, contact details, selected city,
 * cached city JSON, update and tour flags, and order-stage GIF strings. Each getter reads one key
 * with a fixed default. Each setter writes one key through a shared Editor and persists it before
 * returning. Because the default preferences object is shared within the process, a value set
 * through one instance is visible to every other SessionManager instance. No method depends on
 * another being called first.
 */
package me.ralrarex.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SessionManager {
    private SharedPreferences pref;

    /**
     * Created once in the constructor and reused by every setter. Each setter applies its change
     * right after the put, so no pending edit is left in the editor between calls.
     */
    private SharedPreferences.Editor editor;


    private static final String KEY_USER_ID = "user_id";

    private static final String KEY_USERNAME = "username";

    private static final String KEY_MOBILE = "mobile";

    private static final String KEY_IMEI = "imei";

    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";

    private static final String KEY_TOKEN = "token";

    private static final String KEY_SHOW_UPDATE = "update_show";

    private static final String KEY_UPDATE_V_CODE = "update_v_code";

    private static final String KEY_CHANNEL_CREATED = "channel_created";

    private static final String KEY_CHARGE_TIP = "account_charge_tip";

    private static final String KEY_SPONSOR = "sponsor";

    private static final String KEY_SPONSOR_LINK = "sponsor_link";

    private static final String KEY_CITY_ID = "city_id";

    private static final String KEY_CITIES_JSON = "cities_json";

    private static final String KEY_GIF_ORDER_COOKING_URL = "gif_order_cooking_url";

    private static final String KEY_GIF_ORDER_VERIFICATION_URL = "gif_order_verification_url";

    private static final String KEY_GIF_ORDER_SENT_URL = "gif_order_sent_url";

    private static final String KEY_GIF_ORDER_COOKING_LINK = "gif_order_cooking_link";

    private static final String KEY_GIF_ORDER_VERIFICATION_LINK = "gif_order_verification_link";

    private static final String KEY_GIF_ORDER_SENT_LINK = "gif_order_sent_link";

    private static final String KEY_MAIN_TOUR_SHOWN = "main_tour_shown";

    private static final String KEY_GIFT_TOUR_SHOWN = "gift_tour_shown";

    private static final String KEY_ADDRESS_TOUR_SHOWN = "address_tour_shown";

    public SessionManager(Context context){
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        editor = pref.edit();
        editor.apply();
    }

    public String getOrderCookingGifLink(){
        return pref.getString(KEY_GIF_ORDER_COOKING_LINK, "");
    }

    public void setOrderCookingGifLink(String link){
        editor.putString(KEY_GIF_ORDER_COOKING_LINK, link);
        // apply() updates the in-memory values at once and schedules the disk write. commit() then
        // writes synchronously on the calling thread, and its boolean result is ignored. Every
        // setter in this class follows the same pattern, so each one blocks on disk I/O before
        // returning.
        editor.apply();
        editor.commit();
    }

    public String getOrderVerificationGifLink(){
        return pref.getString(KEY_GIF_ORDER_VERIFICATION_LINK, "");
    }

    public void setOrderVerificationGifLink(String link){
        editor.putString(KEY_GIF_ORDER_VERIFICATION_LINK, link);
        editor.apply();
        editor.commit();
    }

    public String getOrderSentGifLink(){
        return pref.getString(KEY_GIF_ORDER_SENT_LINK, "");
    }

    public void setOrderSentGifLink(String link){
        editor.putString(KEY_GIF_ORDER_SENT_LINK, link);
        editor.apply();
        editor.commit();
    }

    /**
     * The Gif getters and setters use keys ending in _url, and the GifLink ones use keys ending in
     * _link. Each order stage therefore holds two independent strings, both "" until set.
     */
    public String getOrderSentGif(){
        return pref.getString(KEY_GIF_ORDER_SENT_URL, "");
    }

    public void setOrderSentGif(String gif){
        editor.putString(KEY_GIF_ORDER_SENT_URL, gif);
        editor.apply();
        editor.commit();
    }

    public String getOrderCookingGif(){
        return pref.getString(KEY_GIF_ORDER_COOKING_URL, "");
    }

    public void setOrderCookingGif(String gif){
        editor.putString(KEY_GIF_ORDER_COOKING_URL, gif);
        editor.apply();
        editor.commit();
    }

    public String getOrderVerificationGif(){
        return pref.getString(KEY_GIF_ORDER_VERIFICATION_URL, "");
    }

    public void setOrderVerificationGif(String gif){
        editor.putString(KEY_GIF_ORDER_VERIFICATION_URL, gif);
        editor.apply();
        editor.commit();
    }


    /**
     * Returns the stored JSON text unchanged, or "" if nothing has been saved, so any parser that
     * reads it must accept an empty string.
     */
    public String getCitiesJson(){
        return pref.getString(KEY_CITIES_JSON, "");
    }

    public void setCitiesJson(String cities){
        editor.putString(KEY_CITIES_JSON, cities);
        editor.apply();
        editor.commit();
    }


    /**
     * Returns 0 until a city id has been stored.
     */
    public int getCityID(){
        return pref.getInt(KEY_CITY_ID, 0);
    }

    public void setCityID(int city_id){
        editor.putInt(KEY_CITY_ID, city_id);
        editor.apply();
        editor.commit();
    }


    /**
     * Returns "" rather than null when no token has been stored.
     */
    public String getToken(){
        return pref.getString(KEY_TOKEN, "");
    }

    public void setToken(String token){
        editor.putString(KEY_TOKEN, token);
        editor.apply();
        editor.commit();
    }

    public String getSponsor(){
        return pref.getString(KEY_SPONSOR, "");
    }

    public void setSponsor(String sponsor){
        editor.putString(KEY_SPONSOR, sponsor);
        editor.apply();
        editor.commit();
    }

    public String getSponsorLink(){
        return pref.getString(KEY_SPONSOR_LINK, "");
    }

    public void setSponsorLink(String link){
        editor.putString(KEY_SPONSOR_LINK, link);
        editor.apply();
        editor.commit();
    }

    /**
     * Defaults to true, so the tip counts as shown until setShowChargeTip(false) is stored.
     */
    public boolean getShowChargeTip(){
        return pref.getBoolean(KEY_CHARGE_TIP, true);
    }

    public void setShowChargeTip(boolean b){
        editor.putBoolean(KEY_CHARGE_TIP, b);
        editor.apply();
        editor.commit();
    }

    public boolean getChannelCreated(){
        return pref.getBoolean(KEY_CHANNEL_CREATED, false);
    }

    public void setChannelCreated(boolean b){
        editor.putBoolean(KEY_CHANNEL_CREATED, b);
        editor.apply();
        editor.commit();
    }

    /**
     * Defaults to true until setShowUpdate stores a value.
     */
    public boolean getShowUpdate(){
        return pref.getBoolean(KEY_SHOW_UPDATE, true);
    }

    public void setShowUpdate(boolean b){
        editor.putBoolean(KEY_SHOW_UPDATE, b);
        editor.apply();
        editor.commit();
    }

    /**
     * Returns 4 until a version code is stored.
     */
    public int getLastUpdateVersionCode(){
        return pref.getInt(KEY_UPDATE_V_CODE, 4);
    }

    public void setLastUpdateVersionCode(int vCode){
        editor.putInt(KEY_UPDATE_V_CODE, vCode);
        editor.apply();
        editor.commit();
    }


    public String getMobile(){
        // Unlike the other string getters, this one defaults to null, so callers must check for
        // null.
        return pref.getString(KEY_MOBILE, null);
    }

    public void setMobile(String mobile){
        editor.putString(KEY_MOBILE, mobile);
        editor.apply();
        editor.commit();
    }

    public String getUsername(){
        return pref.getString(KEY_USERNAME, "");
    }

    public void setUsername(String name){
        editor.putString(KEY_USERNAME, name);
        editor.apply();
        editor.commit();
    }

    public String getIMEI(){
        return pref.getString(KEY_IMEI, "");
    }

    public void setIMEI(String imei){
        editor.putString(KEY_IMEI, imei);
        editor.apply();
        editor.commit();
    }


    /**
     * Only the login flag changes. Token, user id, mobile and username stay stored, so
     * setLogin(false) on its own does not clear them.
     */
    public void setLogin(boolean isLoggedIn){
        editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn);
        editor.apply();
        editor.commit();
    }

    public boolean isLoggedIn(){
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }


    public int getUserId(){
        // Returns -1 until a user id has been stored.
        return pref.getInt(KEY_USER_ID, -1);
    }

    public void setUserId(int id){
        editor.putInt(KEY_USER_ID, id);
        editor.apply();
        editor.commit();
    }


    /**
     * The three tour flags each default to false and change only through their own setter.
     */
    public boolean isMainTourShown(){
        return pref.getBoolean(KEY_MAIN_TOUR_SHOWN, false);
    }

    public void setMainTourShown(boolean shown){
        editor.putBoolean(KEY_MAIN_TOUR_SHOWN, shown);
        editor.apply();
        editor.commit();
    }

    public boolean isGiftTourShown(){
        return pref.getBoolean(KEY_GIFT_TOUR_SHOWN, false);
    }

    public void setGiftTourShown(boolean shown){
        editor.putBoolean(KEY_GIFT_TOUR_SHOWN, shown);
        editor.apply();
        editor.commit();
    }

    public boolean isAddressTourShown(){
        return pref.getBoolean(KEY_ADDRESS_TOUR_SHOWN, false);
    }

    public void setAddressTourShown(boolean shown){
        editor.putBoolean(KEY_ADDRESS_TOUR_SHOWN, shown);
        editor.apply();
        editor.commit();
    }

}
