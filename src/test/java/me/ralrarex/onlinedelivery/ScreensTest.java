package me.ralrarex.onlinedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mzelzoghbi.zgallery.ZGalleryActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import me.ralrarex.AppRun;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.FoodToOrder;
import me.ralrarex.classes.Food;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each of the 32 screens opened with the extras its callers pass (and the static state they set
 * first) shows its layout; Splash routes each of its three cases after its 4.5 s delay.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private SessionManager session;

    @Before
    public void setUp() {
        assertNotNull(AppRun.SERVER);
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    private void member() {
        session.setLogin(true);
        session.setUserId(1);
        session.setIMEI("screens-test");
        session.setUsername("Ali Test");
        session.setMobile("09120000001");
        session.setCityID(1);
    }

    private static Intent to(Class<?> screen, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        Bundle bundle = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Integer) bundle.putInt((String) extras[i], (Integer) value);
            else if (value instanceof Boolean) bundle.putBoolean((String) extras[i], (Boolean) value);
            else if (value instanceof ArrayList) bundle.putIntegerArrayList((String) extras[i], (ArrayList<Integer>) value);
            else bundle.putString((String) extras[i], (String) value);
        }
        return extras.length > 0 ? intent.putExtras(bundle) : intent;
    }

    /** Opens the screen and waits until the view of its layout is shown. */
    private static <T extends Activity> T shows(Intent intent, int id) throws Exception {
        T screen = AppRun.open(intent);
        String name = intent.getComponent().getShortClassName();
        assertTrue(name + " shows its layout", AppRun.until(() -> {
            View view = screen.findViewById(id);
            return view != null && view.isShown();
        }, 10));
        return screen;
    }

    @Test
    public void entryAndAccountScreensShowTheirLayouts() throws Exception {
        shows(to(Splash.class), R.id.txtText);
        shows(to(ApplicationIntro.class), R.id.txtTitle);
        shows(to(SelectCity.class), R.id.btnContinue);
        shows(to(RegisterWizard.class), R.id.stepperIndicator);
        shows(to(Login.class), R.id.edMobile);
        member();
        AppConfig.REGISTER_CODE = "0"; // Login keeps the code's hash that the server sent
        shows(to(VerificationNumber.class), R.id.digitOne);
        Login login = shows(to(Login.class, "mobile", "09120000001"), R.id.edMobile);
        assertEquals("09120000001", ((TextView) login.findViewById(R.id.edMobile)).getText().toString());
        shows(to(Profile.class), R.id.txtName);
        shows(to(UserAccount.class), R.id.txtCredit);
        shows(to(ChargeAccount.class), R.id.cardPlane1);
        shows(to(ChargeAccountConfirm.class, "price", 10000), R.id.txtPrice);
        shows(to(TransactionList.class), R.id.txtCredit);
        shows(to(Referral.class), R.id.txtTitle01);
        shows(to(News.class), R.id.newsRecyclerView);
        shows(to(Help.class), R.id.helpRecyclerView);
        shows(to(About.class), R.id.txtAppVersion);
        shows(to(WebBrowser.class, "url", AppConfig.ABOUT_URL, "title", "About"), R.id.helpWebView);
    }

    @Test
    public void branchAndOrderScreensShowTheirLayoutsWithTheStateTheirCallersSet() throws Exception {
        member();
        shows(to(Branchs.class, "city_id", 1), R.id.categoryRecyclerView);
        assertTrue(AppRun.until(() -> Branchs.backupList.size() > 0, 10));
        String name = Branchs.backupList.get(0).getName();
        shows(to(BranchSearch.class, "query", name), R.id.searchResultRecyclerView);
        shows(to(Campaign.class, "title", "Campaign", "branchs", new ArrayList<>(Arrays.asList(1, 2))), R.id.branchRecyclerView);
        shows(to(BookmarkedBranchs.class), R.id.recyclerView);
        shows(to(NearestBranchs.class), R.id.map);

        // The branch list, a banner or the map sets the selected branch and clears the bag first.
        AppConfig.SELECTED_BRANCH = Branchs.backupList.get(0);
        AppConfig.ORDERED_FOOD_LIST.clear();
        AppConfig.BAGS.clear();
        Activity menu = shows(to(FoodsMenu.class), R.id.myPager);
        assertTrue(AppRun.until(() -> FoodsMenu.foodList.size() > 0, 10));
        shows(to(SearchResult.class, "query", FoodsMenu.foodList.get(0).getName()), R.id.searchResultRecyclerView);
        shows(to(FavoriteFoods.class), R.id.favoriteRecyclerView);
        menu.findViewById(R.id.fabGalley).performClick();
        Intent gallery = AppRun.nextStarted();
        assertEquals(ZGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        Activity galleryScreen = AppRun.open(gallery);
        assertTrue(AppRun.visibleText(galleryScreen.getWindow().getDecorView()).contains(menu.getString(R.string.branchImages)));

        // A tap on a food's add button puts it in the bag.
        Food food = FoodsMenu.foodList.get(0);
        FoodToOrder ordered = new FoodToOrder();
        ordered.setID(food.getID());
        ordered.setName(food.getName());
        ordered.setDescription(food.getDescription());
        ordered.setPrice(food.getPrice());
        ordered.setDiscount(food.getDiscount());
        ordered.setCount(1);
        AppConfig.ORDERED_FOOD_LIST.add(ordered);
        shows(to(ShoppingBag.class), R.id.txtContinue);
        shows(to(Addresses.class, "select_address", true, "fromShoppingBag", true, "fromProfile", false,
                "factor_price", food.getPrice()), R.id.addressRecyclerView);
        assertTrue(AppRun.until(() -> Addresses.addressList != null && Addresses.addressList.size() > 0, 10));
        // Choosing an address hands it on through AppConfig.
        AppConfig.SELECTED_LOCATION = Addresses.addressList.get(0).getDeliveryID();
        AppConfig.SELECTED_ADDRESS_ID = Addresses.addressList.get(0).getID();
        AppConfig.SELECTED_ADDRESS_STRING = Addresses.addressList.get(0).getValue();
        shows(to(PaymentType.class), R.id.txtOnlinePayment);
        shows(to(OrderFinalStep.class, "useCredit", true, "giftCode", "", "getway", 0), R.id.txtContinue);

        TrackOrder.Source = 3;
        shows(to(TrackOrder.class, "order_code", "1001"), R.id.btnOrderDetails);
        TrackOrder.Source = 2;
        shows(to(TrackOrder.class, "order_id", "1001"), R.id.btnOrderDetails);
        shows(to(OrderHistory.class, "source", 1), R.id.myPager);
        shows(to(OrderDetails.class, "order_id", 1001), R.id.txtOrderCode);
        shows(to(RateOrder.class, "type", 0, "order_id", 1001, "branch_id", AppConfig.SELECTED_BRANCH.getID(),
                "branch_name", AppConfig.SELECTED_BRANCH.getName()), R.id.txtBranchName);
    }

    @Test
    public void splashRoutesAFirstTimeUserToTheIntroAMemberToTheBranchesOfTheirCityOrToTheCityChoice() throws Exception {
        String[] reached = new String[3];
        Intent[] routes = new Intent[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                session.setLogin(true);
                session.setUserId(1);
                session.setCityID(i == 1 ? 1 : 0);
            }
            Activity splash = AppRun.open(to(Splash.class));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4400));
            assertNull(AppRun.nextStarted());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            routes[i] = AppRun.nextStarted();
            assertTrue(splash.isFinishing());
            reached[i] = routes[i].getComponent().getShortClassName();
        }
        assertEquals(Arrays.asList(".ApplicationIntro", ".Branchs", ".SelectCity"), Arrays.asList(reached));
        assertEquals(1, routes[1].getIntExtra("city_id", 0));
    }
}
