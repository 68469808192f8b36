/*
 * Robolectric tests for the Branchs home screen, run against the seeded server reached through
 * AppRun. Each test stores a session (a member id or the guest marker), opens Branchs with a
 * city_id extra and waits for branch cards or a dialog. It then reads cards, chips, banners and
 * dialogs by view id and checks the intents started, the local database and AppConfig. Several
 * tests change the server's app version or favourites and restore them in finally blocks, so later
 * tests see the seeded state again.
 */
package me.ralrarex.onlinedelivery;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ss.com.bannerslider.views.BannerSlider;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import me.ralrarex.AppRun;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.DatabaseHelper;
import me.ralrarex.application.SessionManager;
import me.ralrarex.cache.ImageCacheManager;
import me.ralrarex.classes.Bag;
import me.ralrarex.classes.FavoriteFoods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The home screen (Branchs) of a city, opened as Splash and SelectCity open it, and the lists it leads to. */
@RunWith(RobolectricTestRunner.class)
public class BranchsTest {
    static {
        // Touches AppRun.SERVER once, when the class loads, before any test builds an activity.
        AppRun.SERVER.port();
    }

    /**
     * Marks a guest session: open stores login false for this value and still saves -1 as the user
     * id.
     */
    private static final int GUEST = -1;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs a seeded user in (or stays a guest) and opens Branchs with the extra Splash passes. */
    private static Branchs open(int userId, int city) {
        // The session is written before the activity is built, so Branchs reads these values
        // during setup.
        SessionManager session = new SessionManager(app());
        session.setLogin(userId != GUEST);
        session.setUserId(userId);
        session.setIMEI("home-test-device");
        session.setUsername("Ali Test");
        session.setCityID(city);
        Intent intent = new Intent(app(), Branchs.class).putExtra("city_id", city);
        Branchs branchs = Robolectric.buildActivity(Branchs.class, intent).setup().get();
        // The result of until is ignored, so open returns after the wait even if no card and no
        // dialog appeared; tests that need either one assert it themselves.
        AppRun.until(() -> !names(branchs).isEmpty() || ShadowDialog.getLatestDialog() != null, 10);
        return branchs;
    }

    private static List<View> cards(Branchs branchs) {
        RecyclerView list = branchs.findViewById(R.id.branchRecyclerView);
        List<View> cards = new ArrayList<>();
        // Only positions that have a bound holder give a card, so items outside the laid-out area
        // are skipped. A list with no adapter yields an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null) cards.add(holder.itemView);
        }
        return cards;
    }

    /** The branch names on the cards, top to bottom. */
    private static List<String> names(Branchs branchs) {
        List<String> names = new ArrayList<>();
        // The order follows adapter positions from 0 upward, which is the top-to-bottom order the
        // assertions compare against.
        for (View card : cards(branchs)) names.add(text(card, R.id.txtBranchName));
        return names;
    }

    private static View card(Branchs branchs, String name) {
        for (View card : cards(branchs))
            if (text(card, R.id.txtBranchName).equals(name)) return card;
        // The failure message lists the names that were found, so a missing or misspelled branch
        // is easy to spot.
        throw new AssertionError("no card " + name + " in " + names(branchs));
    }

    private static String text(View root, int id) {
        // If the id is absent, findViewById returns null and this line throws instead of returning
        // an empty string.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(View root, int id) {
        // isShown is false when the view or any ancestor is not visible, so a hidden layout also
        // hides its children from these checks.
        return root.findViewById(id).isShown();
    }

    private static void tap(View view) {
        view.performClick();
        // Every tap in these tests is followed by this same zero-argument until call, the one
        // tapBanner uses after moving the slider, before anything is asserted.
        AppRun.until(() -> true, 0);
    }

    /** Taps a category chip by its title and waits for the list to show the change. */
    private static void tapCategory(Branchs branchs, String title) {
        RecyclerView chips = branchs.findViewById(R.id.categoryRecyclerView);
        // Only chips currently attached as children are searched, so the chip has to be laid out
        // on screen. The click goes to its root view.
        for (int i = 0; i < chips.getChildCount(); i++)
            if (text(chips.getChildAt(i), R.id.txtTitle).equals(title)) {
                tap(chips.getChildAt(i).findViewById(R.id.root));
                return;
            }
        throw new AssertionError("no chip " + title);
    }

    /** Swipes the banner slider to a slide and taps it. */
    private static void tapBanner(Branchs branchs, int position) {
        BannerSlider slider = branchs.findViewById(R.id.bannerSlider);
        // Jumping with smoothScroll false moves straight to the slide, with no scroll animation to
        // wait for.
        slider.setCurrentItem(position, false);
        AppRun.until(() -> true, 0);
        for (int i = 0; i < slider.getChildCount(); i++)
            if (slider.getChildAt(i).getLeft() == slider.getScrollX()) {
                tap(slider.getChildAt(i));
                return;
            }
        throw new AssertionError("slide " + position + " not shown");
    }

    private static Dialog dialogWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) return dialog;
        return null;
    }

    private static void grantLocation(double lat, double lng) {
        // The permission, an enabled GPS provider and a last known fix are all set, so both the
        // permission check and the location lookup succeed.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(GPS_PROVIDER, true);
        Location here = new Location(GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // The fix is stamped with the current time, so it counts as a fresh reading.
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(GPS_PROVIDER, here);
    }

    // ---- the home screen and the lists it leads to -------------------------------------------

    @Test
    public void listsTheBranchesOfTheCityOnCards() {
        Branchs branchs = open(1, 1);
        assertEquals(List.of("Pizza Roma"), names(branchs));
        View card = card(branchs, "Pizza Roma");
        assertEquals("Pizza, Fast food", text(card, R.id.txtBranchCategory));
        assertEquals("Street 1, Tehran", text(card, R.id.txtAddress));
        // The rating is shown with one decimal, and the rating count is shown in parentheses.
        assertEquals("4.0", text(card, R.id.txtRate));
        assertEquals("(2)", text(card, R.id.txtRateCount));
        assertFalse(shown(card, R.id.offlineLayout));
        assertFalse(shown(card, R.id.imgLayout));
        assertFalse(shown(card, R.id.distanceLayout));
        assertTrue(shown(card, R.id.imgBookmark));
        // The branch image arrives asynchronously, so the drawable is polled for up to 5 rather
        // than checked once.
        assertTrue(AppRun.until(() -> ((ImageView) card.findViewById(R.id.imgBranch)).getDrawable() instanceof BitmapDrawable, 5));
    }

    // A member whose device id is not stored yet, on a phone that keeps its identifiers from the app.
    @Test
    public void aMemberWithNoStoredDeviceIdGetsTheList() {
        // Reading phone state is refused, and the stored id is empty, so Branchs has no device id
        // to use at first.
        shadowOf(app().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        SessionManager session = new SessionManager(app());
        session.setLogin(true);
        session.setUserId(1);
        session.setIMEI("");
        session.setCityID(1);
        Branchs branchs = Robolectric.buildActivity(Branchs.class, new Intent(app(), Branchs.class).putExtra("city_id", 1)).setup().get();
        assertTrue(AppRun.until(() -> names(branchs).contains("Pizza Roma"), 10));
        // After the list loads, the session holds a non-empty id in place of the empty one.
        assertFalse(session.getIMEI().isEmpty());
    }

    @Test
    public void sortChipsOrderTheBranches() {
        // Branch 5 is bookmarked before the screen opens, so the Bookmarks chip has a stored
        // bookmark to sort by.
        new DatabaseHelper(app()).addBranchBookmark(5);
        Branchs branchs = open(1, 2);
        assertEquals(List.of("Karaj Grill", "Karaj Kebab"), names(branchs));
        tap(branchs.findViewById(R.id.txtHighDiscount));
        // High discount moves Karaj Kebab, at %15, ahead of Karaj Grill.
        assertEquals(List.of("Karaj Kebab", "Karaj Grill"), names(branchs));
        assertEquals("%15", text(card(branchs, "Karaj Kebab"), R.id.txtDiscount));
        tap(branchs.findViewById(R.id.txtFavorites));
        // Favorites gives back the default order, so each chip re-sorts the loaded list rather
        // than stacking on the previous sort.
        assertEquals(List.of("Karaj Grill", "Karaj Kebab"), names(branchs));
        tap(branchs.findViewById(R.id.txtBookmarks));
        assertEquals(List.of("Karaj Kebab", "Karaj Grill"), names(branchs));
    }

    @Test
    public void categoryChipsFilterTheBranches() {
        Branchs branchs = open(1, 1);
        tapCategory(branchs, "Iranian");
        // Iranian narrows the list to one branch, with its %10 discount on the card.
        assertEquals(List.of("Kebab House"), names(branchs));
        assertEquals("%10", text(card(branchs, "Kebab House"), R.id.txtDiscount));
        tapCategory(branchs, "Fast food");
        assertEquals(List.of("Pizza Roma", "Burger Stop"), names(branchs));
        // Burger Stop appears only under this filter; it is shown offline and has no rating, so
        // its rate reads -.- instead of a number.
        assertTrue(shown(card(branchs, "Burger Stop"), R.id.offlineLayout));
        assertEquals("-.-", text(card(branchs, "Burger Stop"), R.id.txtRate));
    }

    @Test
    public void aSecondChipTapBeforeTheChipsAreLaidOutAgainIsIgnored() {
        Branchs branchs = open(1, 1);
        RecyclerView chips = branchs.findViewById(R.id.categoryRecyclerView);
        View iranian = null, fastFood = null;
        // Both chip views are found before either is clicked, because the first click may change
        // the layout.
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (text(chips.getChildAt(i), R.id.txtTitle).equals("Iranian")) iranian = chips.getChildAt(i);
            if (text(chips.getChildAt(i), R.id.txtTitle).equals("Fast food")) fastFood = chips.getChildAt(i);
        }
        iranian.findViewById(R.id.root).performClick();
        // The second click comes before the looper runs again, and the list still ends on the
        // Iranian result, so only the first click is applied.
        fastFood.findViewById(R.id.root).performClick();
        AppRun.until(() -> true, 0);
        assertEquals(List.of("Kebab House"), names(branchs));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRecycledChipKeepsTheImageOfItsOwnCategory() {
        Branchs branchs = open(1, 1);
        RecyclerView chips = branchs.findViewById(R.id.categoryRecyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) chips.getAdapter();
        // A cold image cache, as at the app's start.
        ImageCacheManager.getInstance().init(AppController.getInstance().getRequestQueue());
        // Three separate holders are built by hand, so bindings can be ordered freely, without the
        // RecyclerView's own recycling.
        RecyclerView.ViewHolder second = adapter.createViewHolder(chips, 0), recycled = adapter.createViewHolder(chips, 0),
                first = adapter.createViewHolder(chips, 0);
        // The chip at position 1 is bound and loaded first, so its bitmap can be compared against
        // later.
        adapter.bindViewHolder(second, 1);
        assertTrue(imageLoaded(second));
        // Scrolled on while the first chip's image still loads, the holder shows the second chip.
        adapter.bindViewHolder(recycled, 0);
        // Rebinding to position 1 while the position 0 request is still pending checks that the
        // late result does not land in this holder.
        adapter.bindViewHolder(recycled, 1);
        adapter.bindViewHolder(first, 0);
        assertTrue(imageLoaded(first));
        // The holders for the two positions must show different bitmaps, and the reused holder
        // must share the bitmap of position 1.
        assertNotSame(chipImage(first), chipImage(second));
        assertSame(chipImage(second), chipImage(recycled));
    }

    /** Waits for the chip's image, letting the loader's batching delay pass. */
    private static boolean imageLoaded(RecyclerView.ViewHolder chip) {
        return AppRun.until(() -> {
            // Each poll moves the main looper clock on by 100 ms, so responses the loader posts
            // with a delay are delivered between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return chipImage(chip) != null;
        }, 5);
    }

    private static Bitmap chipImage(RecyclerView.ViewHolder chip) {
        Drawable image = ((ImageView) chip.itemView.findViewById(R.id.img)).getDrawable();
        // Null means no image yet: either nothing was set or the drawable is not a bitmap.
        return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
    }

    @Test
    public void bannersOpenAPageABranchReferralOrALink() throws Exception {
        Branchs branchs = open(1, 1);
        // Slide 0 opens WebBrowser with the page title and a URL ending in the campaign page path.
        tapBanner(branchs, 0);
        Intent page = AppRun.nextStarted();
        assertEquals(WebBrowser.class.getName(), page.getComponent().getClassName());
        assertEquals("Weekly campaign", page.getStringExtra("title"));
        assertTrue(page.getStringExtra("url").endsWith("/v1/page/campaign"));
        tapBanner(branchs, 1);
        // Slide 1 starts FoodsMenu and sets AppConfig.SELECTED_BRANCH before doing so; slide 2 is
        // covered by aCampaignBannerListsItsBranches.
        assertEquals(FoodsMenu.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals("Pizza Roma", AppConfig.SELECTED_BRANCH.getName());
        tapBanner(branchs, 3);
        assertEquals(Referral.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        tapBanner(branchs, 4);
        // Slide 4 starts a plain ACTION_VIEW intent for its link instead of the in-app WebBrowser
        // used by slide 0.
        Intent link = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().endsWith("/v1/page/blog"));
    }

    @Test
    public void instagramOpensTheAccountPage() {
        Branchs branchs = open(GUEST, 1);
        androidx.appcompat.widget.Toolbar toolbar = branchs.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the menu item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_instagram, 0));
        Intent intent = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.instagram.com/example_account"), intent.getData());
    }

    @Test
    public void referralEntryOpensReferral() {
        Branchs branchs = open(1, 1);
        tap(branchs.findViewById(R.id.txtReferral));
        assertEquals(Referral.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    @Test
    public void theHeartBookmarksAndUnbookmarksABranch() {
        Branchs branchs = open(1, 1);
        ImageView heart = card(branchs, "Pizza Roma").findViewById(R.id.imgBookmark);
        // The heart is checked by the drawable resource it was created from, because both states
        // are images.
        assertEquals(R.drawable.ic_bookmark, shadowOf(heart.getDrawable()).getCreatedFromResId());
        tap(heart);
        assertEquals(List.of(1), new DatabaseHelper(app()).getBranchBookmark());
        // The heart is looked up again from the current card rather than reused from before the
        // tap.
        heart = card(branchs, "Pizza Roma").findViewById(R.id.imgBookmark);
        assertEquals(R.drawable.ic_bookmark_selected, shadowOf(heart.getDrawable()).getCreatedFromResId());
        tap(heart);
        // A second tap removes the bookmark, leaving the stored list empty.
        assertEquals(List.of(), new DatabaseHelper(app()).getBranchBookmark());
    }

    @Test
    public void aCardOpensTheBranchMenuWithItsSavedBag() {
        Bag bag = new Bag();
        bag.setID(101);
        bag.setCount(2);
        // The bag is stored for user 1 in the database, and AppConfig.BAGS is then cleared, so the
        // assertions pass only if opening the card loads the saved bag.
        new DatabaseHelper(app()).setBags(1, List.of(bag));
        AppConfig.BAGS.clear();
        Branchs branchs = open(1, 1);
        tap(card(branchs, "Pizza Roma").findViewById(R.id.branchCardView));
        assertEquals(FoodsMenu.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals(1, AppConfig.SELECTED_BRANCH.getID());
        assertEquals(1, AppConfig.BAGS.size());
        assertEquals(101, AppConfig.BAGS.get(0).getID());
        assertEquals(2, AppConfig.BAGS.get(0).getCount());
    }

    @Test
    public void anUpdateIsOfferedWithItsNotesAndOpensTheStoreOrTheSite() {
        // Version 76 against the seeded 75 makes an update available. The finally block puts 75
        // back even if open throws, so later tests are not offered an update.
        AppRun.SERVER.setAppVersion(76, 0);
        try {
            open(GUEST, 1);
        } finally {
            AppRun.SERVER.setAppVersion(75, 0);
        }
        Dialog dialog = dialogWith(R.id.btnUpdateBazzar);
        assertNotNull(dialog);
        List<String> text = AppRun.visibleText(dialog.getWindow().getDecorView());
        // The text list is passed as the failure message, so a failed check shows what the dialog
        // displayed.
        assertTrue(text.toString(), text.containsAll(List.of("Faster menus", "Bug fixes")));
        assertTrue(dialog.findViewById(R.id.btnNotNow).isShown());
        tap(dialog.findViewById(R.id.btnUpdateBazzar));
        // Each store button starts a view intent with the link from the app's own string resource.
        assertEquals(Uri.parse(app().getString(R.string.UpdateLinkFromBazzar)), AppRun.nextStarted().getData());
        tap(dialog.findViewById(R.id.btnUpdateGooglePlay));
        assertEquals(Uri.parse(app().getString(R.string.UpdateLinkFromWebsite)), AppRun.nextStarted().getData());
        tap(dialog.findViewById(R.id.btnNotNow));
        // Not now only closes the dialog; unlike btnNotInterested, it is not checked for any
        // stored setting.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void storedPopupsShowOnceAndExpiredOnesAreDropped() {
        // The popup expiry dates are written as yyyyMMddHHmmss strings, one day ahead of now or
        // one day before it.
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        DatabaseHelper db = new DatabaseHelper(app());
        db.insertPopup(0, "", "", "", "");
        db.insertPopup(301, "Weekend offer", "Free delivery", "http://127.0.0.1/v1/page/event-1",
                LocalDateTime.now().plusDays(1).format(f));
        db.insertPopup(401, "Old message", "Gone", "", LocalDateTime.now().minusDays(1).format(f));
        Branchs branchs = open(1, 1);
        assertNotNull(dialogWith(R.id.btnOk));
        Dialog event = dialogWith(R.id.btn01);
        assertNotNull(event);
        List<String> text = AppRun.visibleText(event.getWindow().getDecorView());
        assertTrue(text.toString(), text.containsAll(List.of("Weekend offer", "Free delivery")));
        // Every dialog shown is checked, so the expired popup must not appear in any of them.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(AppRun.visibleText(d.getWindow().getDecorView()).contains("Old message"));
        // All stored popups are removed from the database once the list has loaded, including the
        // one that was shown.
        assertEquals(0, db.getAllPopup().size());
        tap(event.findViewById(R.id.btn01));
        Intent more = AppRun.nextStarted();
        assertEquals(WebBrowser.class.getName(), more.getComponent().getClassName());
        assertEquals("http://127.0.0.1/v1/page/event-1", more.getStringExtra("url"));
        assertFalse(event.isShowing());
        // Following the popup's link closes the dialog but leaves Branchs running.
        assertFalse(branchs.isFinishing());
    }

    @Test
    public void aStoredPopupDueWhileTheListIsPausedLetsTheListLoad() {
        new SessionManager(app()).setCityID(1);
        ActivityController<Branchs> home = Robolectric.buildActivity(Branchs.class,
                new Intent(app(), Branchs.class).putExtra("city_id", 1)).setup();
        // The list must have loaded once before the popup is stored, so the popup can only come up
        // on the later reload.
        assertTrue(AppRun.until(() -> !names(home.get()).isEmpty(), 10));
        new DatabaseHelper(app()).insertPopup(401, "Late message", "Hello", "",
                LocalDateTime.now().plusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        // Back with another city the list reloads, and the user leaves it before the reply comes.
        home.pause();
        new SessionManager(app()).setCityID(2);
        // Resume starts the reload for city 2, and the pause right after it means the reply
        // arrives while the screen is paused.
        home.resume().pause();
        assertTrue(AppRun.until(() -> names(home.get()).contains("Karaj Grill"), 10));
        // The popup that could not show is kept for the next load.
        assertEquals(1, new DatabaseHelper(app()).getAllPopup().size());
    }

    @Test
    public void aBlockedOrUnknownMemberIsAlertedThenLoggedOutAndTheAppRestarts() {
        // users and messages are paired by index: user 2 must see R.string.UserBlock and user 99
        // must see R.string.UserNotExist.
        int[] users = {2, 99};
        int[] messages = {R.string.UserBlock, R.string.UserNotExist};
        for (int i = 0; i < users.length; i++) {
            open(users[i], 1);
            Dialog alert = dialogWith(R.id.btnConfirm);
            assertNotNull(alert);
            assertEquals(app().getString(messages[i]), text(alert.getWindow().getDecorView(), R.id.txtTitle));
            // The alert cannot be cancelled, so confirming is the only way past it.
            assertFalse(shadowOf(alert).isCancelable());
            tap(alert.findViewById(R.id.btnConfirm));
            Home.assertLoggedOutAndRestarted();
        }
    }

    @Test
    public void favouritesArePulledFromTheServerAndUnsyncedOnesPushed() throws Exception {
        DatabaseHelper db = new DatabaseHelper(app());
        // Food 202 is stored locally with 0 as its second value. The wait below needs every
        // favourite row to reach synced 1.
        db.addFav(202, 0);
        try {
            open(1, 1);
            assertTrue(AppRun.until(() -> {
                List<FavoriteFoods> favs = db.getFavList();
                // Two rows are expected: the local 202 and 101 from the server, both marked
                // synced.
                return favs.size() == 2 && favs.stream().allMatch(x -> x.getSynced() == 1);
            }, 5));
            assertTrue(db.isFav(101));
            // Asking the server for user 1's favourites proves that 202 was pushed up.
            assertTrue(AppRun.post("v1/favorite", "users_ID", "1").toString().contains("\"foods_ID\":202"));
        } finally {
            // The pushed favourite is deleted on the server even if an assertion fails, so other
            // tests start from the seeded favourites.
            AppRun.post("v1/favorite", "users_ID", "1", "favorite_delete", "{\"foods\":[{\"ID\":202}]}");
        }
    }

    @Test
    public void distancesComeFromTheDeviceLocation() {
        grantLocation(35.6892, 51.3890);
        Branchs branchs = open(1, 1);
        // The distance to a nearby branch is shown in whole metres, with exactly three digits.
        assertTrue(text(card(branchs, "Pizza Roma"), R.id.txtDistance).matches("\\d{3} m"));
        tapCategory(branchs, "Iranian");
        View kebab = card(branchs, "Kebab House");
        assertTrue(shown(kebab, R.id.distanceLayout));
        // A farther branch switches to kilometres with two decimals; the text itself is the
        // failure message.
        assertTrue(text(kebab, R.id.txtDistance), text(kebab, R.id.txtDistance).matches("1\\.\\d\\d km"));
    }

    @Test
    public void backTwiceExitsForAMember() {
        Branchs branchs = open(1, 1);
        branchs.onBackPressed();
        // The first back shows a toast and leaves the process running.
        assertEquals(app().getString(R.string.OnBackPress), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        branchs.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The second back kills the process and starts an intent with the home category.
        assertTrue(AppRun.nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aCampaignBannerListsItsBranches() throws Exception {
        Branchs branchs = open(1, 1);
        // Slide 2 is the campaign banner, which the banner test above does not tap.
        tapBanner(branchs, 2);
        Intent intent = AppRun.nextStarted();
        assertEquals("Free delivery", intent.getStringExtra("title"));
        Campaign campaign = AppRun.open(intent);
        assertEquals("Free delivery", text(campaign.getWindow().getDecorView(), R.id.toolbarTitle));
        RecyclerView list = campaign.findViewById(R.id.branchRecyclerView);
        // The campaign list holds exactly two branches, in the order checked below.
        assertEquals(2, list.getChildCount());
        assertEquals("Pizza Roma", text(list.getChildAt(0), R.id.txtBranchName));
        assertEquals("Kebab House", text(list.getChildAt(1), R.id.txtBranchName));
    }

    @Test
    public void bookmarkedBranchesAreListedAndOpenTheirMenu() throws Exception {
        DatabaseHelper db = new DatabaseHelper(app());
        // Branch 2 and branch 99 are bookmarked, but the list shows one card, so the bookmark for
        // 99 gets no card.
        db.addBranchBookmark(2);
        db.addBranchBookmark(99);
        open(1, 1);
        // Branchs is opened first, and BookmarkedBranchs is opened only after it.
        BookmarkedBranchs bookmarks = AppRun.open(new Intent(app(), BookmarkedBranchs.class));
        RecyclerView list = bookmarks.findViewById(R.id.recyclerView);
        assertEquals(1, list.getChildCount());
        View card = list.getChildAt(0);
        assertEquals("Kebab House", text(card, R.id.txtBranchName));
        tap(card.findViewById(R.id.branchCardView));
        assertEquals(FoodsMenu.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals(2, AppConfig.SELECTED_BRANCH.getID());
    }

    // ---- rules and error paths ---------------------------------------------------------------

    @Test
    public void aGuestSeesNoDiscounts() {
        Branchs branchs = open(GUEST, 1);
        tapCategory(branchs, "Iranian");
        // Kebab House shows %10 for member 1 in categoryChipsFilterTheBranches; for a guest, its
        // imgLayout stays hidden.
        assertFalse(shown(card(branchs, "Kebab House"), R.id.imgLayout));
    }

    @Test
    public void notInterestedSilencesTheUpdateUntilANewerVersion() {
        AppRun.SERVER.setAppVersion(76, 0);
        try {
            open(GUEST, 1);
            tap(dialogWith(R.id.btnNotInterested).findViewById(R.id.btnNotInterested));
            // Not interested stores the offered version code and turns off update prompts in the
            // session.
            assertFalse(new SessionManager(app()).getShowUpdate());
            assertEquals(76, new SessionManager(app()).getLastUpdateVersionCode());
            // Clearing the dialog record means dialogWith only sees dialogs from the next open.
            ShadowDialog.reset();
            open(GUEST, 1);
            assertNull(dialogWith(R.id.btnUpdateBazzar));
            // A version above the stored 76 brings the dialog back, despite the earlier refusal.
            AppRun.SERVER.setAppVersion(77, 0);
            open(GUEST, 1);
            assertNotNull(dialogWith(R.id.btnUpdateBazzar));
        } finally {
            AppRun.SERVER.setAppVersion(75, 0);
        }
    }

    @Test
    public void aForcedUpdateCannotBeDismissed() {
        // With the second value also at 76 instead of 0, the dialog cannot be cancelled and both
        // dismiss buttons are hidden.
        AppRun.SERVER.setAppVersion(76, 76);
        try {
            open(1, 1);
        } finally {
            AppRun.SERVER.setAppVersion(75, 0);
        }
        Dialog dialog = dialogWith(R.id.btnUpdateBazzar);
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(dialog.findViewById(R.id.btnNotNow).isShown());
        assertFalse(dialog.findViewById(R.id.btnNotInterested).isShown());
        // The website update button stays available, so the only way out is to update.
        assertTrue(dialog.findViewById(R.id.btnUpdateGooglePlay).isShown());
    }

    @Test
    public void theNearestChipAsksForLocationExplainsARefusalAndSortsOnceGranted() {
        Branchs branchs = open(1, 2);
        tap(branchs.findViewById(R.id.txtNearest));
        // The Nearest chip asks for permission with request code 502, unlike the 501 used when the
        // list first opens.
        assertEquals(502, shadowOf(branchs).getLastRequestedPermission().requestCode);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        // A refusal is sent back by calling onRequestPermissionsResult directly, which opens the
        // dialog that contains txtValue.
        branchs.onRequestPermissionsResult(502, fine, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog why = dialogWith(R.id.txtValue);
        assertNotNull(why);
        // The location is granted before the dialog is confirmed, so confirming can go on to sort
        // by distance.
        grantLocation(35.8400, 50.9400);
        tap(why.findViewById(R.id.btnConfirm));
        assertFalse(why.isShowing());
        // The wait result is not asserted; the order and distance checks below fail if the
        // distances never appear.
        AppRun.until(() -> shown(card(branchs, "Karaj Kebab"), R.id.distanceLayout), 5);
        // Karaj Grill has no location: it keeps distance 0 and so sorts as the nearest.
        assertEquals(List.of("Karaj Grill", "Karaj Kebab"), names(branchs));
        // 143 m is the distance from the granted point to Karaj Kebab, shown in whole metres.
        assertEquals("143 m", text(card(branchs, "Karaj Kebab"), R.id.txtDistance));
    }

    @Test
    public void withoutPermissionTheListAsksAndShowsDistancesOnceGranted() {
        Branchs branchs = open(1, 1);
        // Opening the list without permission requests code 501, and no card shows a distance yet.
        assertEquals(501, shadowOf(branchs).getLastRequestedPermission().requestCode);
        assertFalse(shown(card(branchs, "Pizza Roma"), R.id.distanceLayout));
        grantLocation(35.6892, 51.3890);
        branchs.onRequestPermissionsResult(501, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting through the 501 result is enough for the distance row to appear, without
        // reopening the screen.
        assertTrue(AppRun.until(() -> shown(card(branchs, "Pizza Roma"), R.id.distanceLayout), 5));
    }

    @Test
    public void theNearestChipWithTheLocationOffSaysSo() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(GPS_PROVIDER, false);
        // The permission is granted, but both providers are off, so there is no way to get a
        // location.
        shadowOf(manager).setProviderEnabled(NETWORK_PROVIDER, false);
        Branchs branchs = open(1, 1);
        tap(branchs.findViewById(R.id.txtNearest));
        // The toast is compared as exact text, not through a string resource.
        assertEquals("جی پی اس خاموش است.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backArmsForTwoSecondsOnlyAndAGuestLeavesAtOnce() {
        Branchs member = open(1, 1);
        member.onBackPressed();
        // Moving the clock on by 2.1 s passes the two-second window, so the second back counts as
        // a new first press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        member.onBackPressed();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        Branchs guest = open(GUEST, 1);
        guest.onBackPressed();
        // A guest's single back finishes the activity, without the toast-and-kill sequence a
        // member gets.
        assertTrue(guest.isFinishing());
    }
}
