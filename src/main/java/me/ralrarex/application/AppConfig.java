/*
 * Holds the app's process-wide state as public static fields, next to fixed server endpoints and
 * the side-menu labels and icons. The state covers the selected branch and address, the ordered
 * foods, credits, server-loaded lists and UI flags. Any class can read or overwrite the mutable
 * fields directly, and their values last for the life of the process until some code assigns them
 * again. The endpoint strings are built once, when the class loads, from PROTOCOL, MAIN_DOMAIN and
 * a version prefix.
 */
package me.ralrarex.application;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.classes.Bag;
import me.ralrarex.classes.Bank;
import me.ralrarex.classes.Branch;
import me.ralrarex.classes.CityModel;
import me.ralrarex.classes.DeliveryPrice;
import me.ralrarex.classes.FoodToOrder;
import me.ralrarex.classes.GiftCode;
import me.ralrarex.classes.Support;
import me.ralrarex.onlinedelivery.R;

public class AppConfig {
    public static int SELECTED_ADDRESS_ID = -1;

    public static GiftCode GIFT_CODE = null;

    /**
     * These list fields are not final, so code may either mutate a list in place or assign a new
     * one. Anyone holding a reference to an earlier list keeps that old object and does not see a
     * replacement.
     */
    public static List<FoodToOrder> ORDERED_FOOD_LIST = new ArrayList<>();

    public static List<Branch> BRANCH_LIST = new ArrayList<>();

    public static List<DeliveryPrice> DELIVERY_PRICE_LIST = new ArrayList<>();

    public static List<Support> SUPPORT_LIST = new ArrayList<>();

    public static List<Bag> BAGS = new ArrayList<>();

    public static List<Bank> BANK_LIST = new ArrayList<>();

    public static int TOTAL_FOODS_DISCOUNT = 0;

    /**
     * Starts as a Branch from its no-argument constructor rather than null, so reads made before
     * any branch is chosen get that default object instead of throwing.
     */
    public static Branch SELECTED_BRANCH = new Branch();

    public static String SELECTED_ADDRESS_STRING = null;

    public static String REGISTER_CODE = null;

    public static int SELECTED_LOCATION = -1;

    public static int USER_CREDIT = 0;

    public static int REFERRAL_CREDIT = 0;

    public static int FEEDBACK_CREDIT = 0;

    public static List<CityModel> CITY_LIST = new ArrayList<>();

    public static boolean IS_FOOD_STATUS_CHANGED = false;

    public static boolean NAME_EDITED_FOODS_MENU = false;

    public static boolean NAME_EDITED_SELECT_BRANCH = false;

    /**
     * Every endpoint below is PROTOCOL + MAIN_DOMAIN + a version prefix + a path. Changing
     * MAIN_DOMAIN moves all of them together. Both are read once from the system properties
     * ralrarex.protocol and ralrarex.domain (host[:port]), defaulting to the values below.
     */
    private static final String PROTOCOL = System.getProperty("ralrarex.protocol", "https://");

    /**
     * PROTOCOL and MAIN_DOMAIN must stay declared above every URL constant that uses them. Java
     * rejects a static initializer that refers by simple name to a static field declared further
     * down.
     */
    private static final String MAIN_DOMAIN = System.getProperty("ralrarex.domain", "www.fooddelivery.example");

    private static final String API_VERSION_V1 = "/v1/";

    private static final String API_VERSION_V2 = "/v2/";

    /**
     * Site root with a trailing slash and no API version prefix, unlike the endpoints below.
     */
    public static final String RALRAREX_URL = PROTOCOL + MAIN_DOMAIN + "/";

    /**
     * The Instagram and Telegram links are fixed absolute URLs, so changing PROTOCOL or
     * MAIN_DOMAIN does not affect them.
     */
    public static final String INSTAGRAM_URL = "http://www.instagram.com/_u/sampleapp";

    public static final String TELEGRAM_URL = "https://t.me/sampleapp";

    public static final String BRANCH_LIST_URL = PROTOCOL + MAIN_DOMAIN + API_VERSION_V2 + "branchs";

    public static final String FOOD_LIST_URL = PROTOCOL + MAIN_DOMAIN + API_VERSION_V2 + "foods";

    public static final String CITIES_URL = PROTOCOL + MAIN_DOMAIN + API_VERSION_V2 + "cities";

    public static final String SEND_ORDER_URL = PROTOCOL + MAIN_DOMAIN + API_VERSION_V1 + "orders/add";

    public static final String ORDER_DETAILS_URL = PROTOCOL + MAIN_DOMAIN + API_VERSION_V1 + "orders/details";

    public static final String LOGIN_URL = PROTOCOL + MAIN_DOMAIN + API_VERSION_V1 + "login";

    public static final String LOGOUT_URL = PROTOCOL + MAIN_DOMAIN + API_VERSION_V1 + "logout";

    public static final String REGISTER_URL = PROTOCOL + MAIN_DOMAIN + API_VERSION_V1 + "register";

    public static final String DELIVERY_URL = PROTOCOL + MAIN_DOMAIN + API_VERSION_V2 + "delivery";

    public static final String TOKEN_REFRESH_URL = PROTOCOL + MAIN_DOMAIN +API_VERSION_V1 + "token/refresh";

    public static final String CHECK_GIFT_CODE_URL = PROTOCOL + MAIN_DOMAIN +API_VERSION_V1 + "discount/code/check";

    public static final String CANCEL_ORDER = PROTOCOL + MAIN_DOMAIN +API_VERSION_V1 + "orders/cancel";

    public static final String ORDER_HISTORY_URL = PROTOCOL + MAIN_DOMAIN +API_VERSION_V1 + "orders/list";

    public static final String FAV_FOODS_URL = PROTOCOL + MAIN_DOMAIN +API_VERSION_V1 + "favorite";

    public static final String USER_INFO_URL = PROTOCOL + MAIN_DOMAIN +API_VERSION_V1 + "user/info";

    public static final String USER_EDIT_URL = PROTOCOL + MAIN_DOMAIN +API_VERSION_V1 + "user/info/edit";

    public static final String USER_ADDRESS_URL = PROTOCOL + MAIN_DOMAIN +API_VERSION_V1 + "address";

    public static final String TRANSACTION_LIST_URL = PROTOCOL + MAIN_DOMAIN +API_VERSION_V1 + "credit/list";

    public static final String CREATE_CODE_URL = PROTOCOL + MAIN_DOMAIN +API_VERSION_V1 + "register/code";

    public static final String APP_HELP_URL = PROTOCOL + MAIN_DOMAIN +API_VERSION_V1 + "help";

    public static final String ABOUT_URL = PROTOCOL + MAIN_DOMAIN +API_VERSION_V1 + "about_us";

    public static final String RALRAREX_LAWS_AND_TERMS_URL = PROTOCOL + MAIN_DOMAIN + API_VERSION_V1 + "laws_and_terms";

    /**
     * The referral link is this prefix plus a hash; the two top-up gateways are their prefix plus
     * user id + "/" + amount.
     */
    public static final String REFERRAL_URL = PROTOCOL + MAIN_DOMAIN + API_VERSION_V1 + "referral/";

    public static final String CREDIT_ADD_URL = PROTOCOL + MAIN_DOMAIN + API_VERSION_V1 + "credit/add/";

    public static final String CREDIT_ADD_SAMAN_URL = PROTOCOL + MAIN_DOMAIN + API_VERSION_V1 + "credit/add/samaan/";

    public static final String RALRAREX_TEL = "tel:+15550100000";

    public static final int TIME_OUT_DURATION = 25000;

    public static final String USER_FEEDBACK_URL = PROTOCOL + MAIN_DOMAIN +API_VERSION_V1 + "feedback";

    public static final String NEWS_URL = PROTOCOL + MAIN_DOMAIN +API_VERSION_V1 + "event";

    public static final int DISTANCE_ALERT = 4000;

    /**
     * Titles and Icons are parallel arrays of 14 entries, so the label at index i goes with the
     * icon at index i. Icons holds string resource ids (R.string), not drawables. A new menu entry
     * must be added to both arrays at the same index.
     */
    public static final String[] Titles  = {"شهر: " , "مشخصات من" , "آدرس های من" , "سفارشات من" , "حساب کاربری", "علاقه بازار" , "اعلانات" ,"بازخورد" ,"پشتیبانی آنلاین" ,"تماس با نمونه" ,"دریافت اعتبار رایگان" ,"راهنما" ,"درباره ما","خروج از حساب کاربری"};

    public static final int[] Icons = {R.string.cityIcon,R.string.ProfileIcon,R.string.AddressIcon,R.string.MyOrderIcon,R.string.ChargeAccountIcon,R.string.FavoriteBranchIcon,R.string.EventIcon,R.string.FeedbackIcon,R.string.MenuTelegramIcon,R.string.CallToRalrarexIcon,R.string.giftIcon,R.string.HelpIcon,R.string.ContactUsIcon,R.string.ExitIcon};

    /**
     * The NotMember arrays hold the first 13 entries of Titles and Icons, leaving out the last
     * entry of each. Any edit to the full arrays has to be repeated here to keep the indexes
     * aligned.
     */
    public static final String[] NotMemberTitles  = {"شهر: " , "مشخصات من" , "آدرس های من" , "سفارشات من" , "حساب کاربری", "علاقه بازار" , "اعلانات" ,"بازخورد" ,"پشتیبانی آنلاین" ,"تماس با نمونه" ,"دریافت اعتبار رایگان" ,"راهنما" ,"درباره ما"};

    public static final int[] NotMemberIcons = {R.string.cityIcon,R.string.ProfileIcon,R.string.AddressIcon,R.string.MyOrderIcon,R.string.ChargeAccountIcon,R.string.FavoriteBranchIcon,R.string.EventIcon,R.string.FeedbackIcon,R.string.MenuTelegramIcon,R.string.CallToRalrarexIcon,R.string.giftIcon,R.string.HelpIcon,R.string.ContactUsIcon};

}
