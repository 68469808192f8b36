/*
 * Exercises a branch's FoodsMenu and the screens it opens under Robolectric, with shared steps
 * that ShoppingBagTest also calls. A test seeds SessionManager with logIn or returningGuest and
 * opens Branchs for city 1. It picks a branch by clicking the branch's first category and then its
 * card, and opens the FoodsMenu intent the click started. waitFor then steps the main looper one
 * frame at a time until the current page has rows. Much of the state is static and read directly:
 * AppConfig.BRANCH_LIST, SELECTED_BRANCH and ORDERED_FOOD_LIST, FoodsMenu.drawerLayout, counterFab
 * and trackingOrderIsClosed, and TrackOrder.Source. Started activities come from
 * AppRun.nextStarted, so started(type) consumes and drops other intents queued ahead of the wanted
 * one.
 */
package me.ralrarex.onlinedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.nornemex.favoritebutton.FavButton;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.ralrarex.AppRun;
import me.ralrarex.adapters.FoodMenuPagerAdapter;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.AppController;
import me.ralrarex.application.DatabaseHelper;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Bag;
import me.ralrarex.classes.Branch;
import me.ralrarex.ui.CounterFab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * A branch's menu opened from the branch list, its food cards,
 * details, reviews, info and gallery, search results, favourite foods, the tour, the saved bag and
 * the return to order tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class FoodsMenuTest {

    @Before
    public void setUp() {
        AppRun.SERVER.port();
    }

    // ---- shared steps (used by ShoppingBagTest too) ---------------------------------------------

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Writes a signed-in user 1 straight into the session without going through the login screens.
     * It then applies returningGuest, so the city and the tour flag are set as well.
     */
    static void logIn() {
        SessionManager session = new SessionManager(app());
        session.setLogin(true);
        session.setUserId(1);
        session.setIMEI("imei-menu-test");
        session.setUsername("Ali Test");
        returningGuest();
    }

    /** A returning visitor: city 1 chosen in SelectCity, the menu's tour seen (a test of its own checks it). */
    static void returningGuest() {
        SessionManager session = new SessionManager(app());
        session.setCityID(1);
        // With the tour marked as seen, no TapTargetView overlay covers the menu. The tour test
        // resets this flag itself.
        session.setMainTourShown(true);
    }

    /** One frame: the main looper runs with the clock moved on by the choreographer's delay. */
    static void frame() {
        // Advances the main looper's clock by one choreographer frame delay and runs everything
        // that falls due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    /** Lets frames pass (replies, image batches, layout) until done holds, for up to 10 s. */
    static boolean waitFor(BooleanSupplier done) {
        // Each poll runs a frame before checking, so the condition sees the work that frame ran.
        // The result is false if the condition never holds within the budget of 10, and callers
        // assert it true.
        return AppRun.until(() -> {
            frame();
            return done.getAsBoolean();
        }, 10);
    }

    /** Branchs for city 1 as SelectCity opens it, with its list loaded. */
    static Branchs openBranchs() throws Exception {
        Branchs branchs = AppRun.open(new Intent(app(), Branchs.class).putExtra("city_id", 1));
        RecyclerView list = branchs.findViewById(R.id.branchRecyclerView);
        // Branchs is ready once its list has an adapter and at least one row.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        return branchs;
    }

    /** Picks the branch's first category, taps its card and opens the menu it starts, loaded. */
    static FoodsMenu tapBranch(Branchs branchs, String name) throws Exception {
        // waitFor holds until page(menu) finds a laid-out food row on the current page.
        FoodsMenu menu = AppRun.open(tapCard(branchs, name));
        assertTrue(waitFor(() -> page(menu) != null));
        return menu;
    }

    static Intent tapCard(Branchs branchs, String name) {
        card(branchs, name).findViewById(R.id.branchCardView).performClick();
        // Permission requests or other activities started by the tap are skipped on the way to
        // FoodsMenu.
        return started(FoodsMenu.class);
    }

    /** The branch's card in the list, shown by picking the branch's first category. */
    static View card(Branchs branchs, String name) {
        // The loop keeps the first category of the last branch with that name. The name must be in
        // BRANCH_LIST, since item compares against this value.
        String category = null;
        for (Branch branch : AppConfig.BRANCH_LIST)
            if (branch.getName().equals(name)) category = branch.getBranchCategories().get(0).getCategory();
        // Clicking the category first filters the branch list, so the card can then be found in
        // branchRecyclerView.
        item(branchs.findViewById(R.id.categoryRecyclerView), R.id.txtTitle, category).findViewById(R.id.root).performClick();
        return item(branchs.findViewById(R.id.branchRecyclerView), R.id.txtBranchName, name);
    }

    static FoodsMenu openMenu(String branch) throws Exception {
        return tapBranch(openBranchs(), branch);
    }

    /** The next started activity of that class, skipping others (permission requests...). */
    static Intent started(Class<?> type) {
        // Intents without a component, or for another class, are removed from the queue for good,
        // so a later call won't see them. An empty queue ends in an AssertionError.
        Intent intent;
        while ((intent = AppRun.nextStarted()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    static Intent startedOrNull(Class<?> type) {
        try {
            // Turns "none started" into null, so a test can assert that nothing of this class was
            // started.
            return started(type);
        } catch (AssertionError none) {
            return null;
        }
    }

    /** The food list of the pager's current page, once laid out. */
    static RecyclerView page(FoodsMenu menu) {
        // Null until the pager has an adapter, the current item's fragment has a view, and its
        // food list has at least one child. waitFor polls on exactly this.
        ViewPager pager = menu.findViewById(R.id.myPager);
        if (pager.getAdapter() == null) return null;
        Fragment fragment = ((FoodMenuPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
        if (fragment == null || fragment.getView() == null) return null;
        RecyclerView list = fragment.getView().findViewById(R.id.foodRecycleView);
        return list.getChildCount() > 0 ? list : null;
    }

    /** The row of a list whose text view `id` shows text, scrolled into view. */
    static View item(RecyclerView list, int id, String text) {
        // Scrolls to each adapter position and runs a frame, so the holder is bound before it is
        // read. A row counts only if it is VISIBLE and its text equals text exactly; the first
        // such row wins. Otherwise an AssertionError is thrown.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            frame();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView view = holder == null ? null : holder.itemView.findViewById(id);
            if (view != null && holder.itemView.getVisibility() == View.VISIBLE && text.equals(view.getText().toString()))
                return holder.itemView;
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts of text view `id` in every row of a list. */
    static List<String> column(RecyclerView list, int id) {
        // The same scroll-and-frame walk as item, but collecting texts. A holder is taken as bound
        // after each scroll, and rows that are not VISIBLE are left out of the list.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            frame();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView view = holder.itemView.findViewById(id);
            if (view != null && holder.itemView.getVisibility() == View.VISIBLE)
                texts.add(view.getText().toString());
        }
        return texts;
    }

    static String text(View root, int id) {
        // The view found must be a TextView or a subclass of it.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searches from the window's decor view, so views outside the content layout are found
        // too.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The number the cart button shows (CounterFab draws it; it keeps no getter). */
    static int badge(CounterFab fab) throws Exception {
        // Reads CounterFab's private int field count by reflection. Renaming that field breaks
        // every badge assertion.
        Field count = CounterFab.class.getDeclaredField("count");
        count.setAccessible(true);
        return count.getInt(fab);
    }

    static void tap(View root, int button, int times) {
        // All clicks run first, then one frame, so the updates they posted have run before the
        // caller reads counts.
        for (int i = 0; i < times; i++)
            root.findViewById(button).performClick();
        frame();
    }

    static void idleFor(long millis) {
        // Unlike frame, moves the clock by a fixed time, for delays such as the cart button's
        // reveal and the tour's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Types a query into a SearchView stand-in opened from the toolbar and submits it. */
    static void search(Activity activity, String query) {
        // The click on action_search must make searchView hold an EditText. The first one found
        // gets the query, and IME_ACTION_SEARCH submits it as the keyboard's search key would.
        activity.findViewById(R.id.action_search).performClick();
        EditText field = find(activity.findViewById(R.id.searchView), EditText.class);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and pre-order: the root itself, then each child's subtree in order. The
        // first match wins, and null means none was found.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static int rateBand(View rateLayout) {
        // Gives the resource id the background drawable was created from. Tests compare it with
        // R.drawable ids to tell which rating band was applied.
        return shadowOf(rateLayout.getBackground()).getCreatedFromResId();
    }

    // ---- menu by category tabs with header info ------------------------------------------------

    @Test
    public void aBranchMenuShowsItsHeaderAndItsFoodsByCategoryTabWithAllLast() throws Exception {
        logIn();
        Branchs branchs = openBranchs();
        // The rate is read from the branch's card before opening, so the header is compared with
        // what the list showed.
        String rate = text(card(branchs, "Pizza Roma"), R.id.txtRate);
        FoodsMenu menu = tapBranch(branchs, "Pizza Roma");

        assertEquals("Pizza Roma", text(menu, R.id.txtBranchName));
        // This branch has no discount, so its discount label is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.txtBranchDiscount).getVisibility());
        assertEquals("Lunch", text(menu, R.id.txtMeal));
        assertEquals("45 minutes", text(menu, R.id.txtDeliveryTime));
        assertEquals("Delivery from 5,000 toman", text(menu, R.id.txtDelivery));
        assertEquals(menu.getString(R.string.Online), text(menu, R.id.txtStatus));
        assertEquals(rate, text(menu, R.id.txtRate));

        // Categories come in reverse server order, "all" last and selected.
        SmartTabLayout tabs = menu.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        // Reads tab titles until getTabAt returns null, which gives every tab in order.
        for (int i = 0; tabs.getTabAt(i) != null; i++) titles.add(text(tabs.getTabAt(i), R.id.tabTitle));
        assertEquals(List.of("Drinks", "Pizzas", menu.getString(R.string.allFood)), titles);
        assertTrue(tabs.getTabAt(2).isSelected());
        // The "all" page lists foods from every category, including the inactive Seasonal pizza.
        assertEquals(List.of("Margherita", "Pepperoni", "Cola", "Seasonal pizza"), column(page(menu), R.id.txtFoodName));
        // The reply's handler ran to its end: the drawer is usable.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, FoodsMenu.drawerLayout.getDrawerLockMode(Gravity.RIGHT));

        // A discounted food: struck price, price after discount; a special offer's badge.
        View pepperoni = item(page(menu), R.id.txtFoodName, "Pepperoni");
        assertEquals("150,000", text(pepperoni, R.id.txtFoodPrice));
        // The old price must carry the strike-through bit in its paint flags.
        assertTrue((((TextView) pepperoni.findViewById(R.id.txtFoodPrice)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // 135,000 is 150,000 less a tenth.
        assertEquals("135,000 تومان", text(pepperoni, R.id.txtFoodDiscountPrice));
        assertEquals(menu.getString(R.string.foodOffer), text(pepperoni, R.id.txtDiscount));

        tabs.getTabAt(0).performClick();
        // Waits for both the new page and pager index 0, since the page of the previous tab may
        // still be laid out.
        assertTrue(waitFor(() -> page(menu) != null && ((ViewPager) menu.findViewById(R.id.myPager)).getCurrentItem() == 0));
        assertTrue(tabs.getTabAt(0).isSelected());
        assertEquals(List.of("Cola"), column(page(menu), R.id.txtFoodName));
    }

    @Test
    public void aBranchRatedFiveGetsTheTopRateBand() throws Exception {
        logIn();
        Branchs branchs = openBranchs();
        // The rate is changed in the static branch list before the card is tapped, so the menu
        // reads 5.0 from there.
        for (Branch branch : AppConfig.BRANCH_LIST)
            if (branch.getName().equals("Kebab House")) branch.getBranchComments().setTotalRate(5.0f);
        FoodsMenu menu = tapBranch(branchs, "Kebab House");
        assertEquals("5.0", text(menu, R.id.txtRate));
        assertEquals("%10", text(menu, R.id.txtBranchDiscount));
        // A 5.0 rate selects the rate_background_stroked_4_5 drawable.
        assertEquals(R.drawable.rate_background_stroked_4_5, rateBand(menu.findViewById(R.id.rateLayout)));
    }

    @Test
    public void theDrawerButtonWaitsForTheMenuToLoad() throws Exception {
        logIn();
        Intent intent = tapCard(openBranchs(), "Pizza Roma");
        // As on a fresh start, no menu has loaded yet; the reply is held until the button is tapped.
        FoodsMenu.drawerLayout = null;
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // Stopping the request queue holds the menu's request, so the navigation tap lands before
        // any reply. Starting the queue again lets the reply through, and the drawer must then end
        // up unlocked.
        queue.stop();
        FoodsMenu menu = AppRun.open(intent);
        Home.tapNavigation(menu.findViewById(R.id.toolbar));
        queue.start();
        assertTrue(waitFor(() -> page(menu) != null));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, FoodsMenu.drawerLayout.getDrawerLockMode(Gravity.RIGHT));
    }

    @Test
    public void aReplyWithoutAMenuShowsTheConnectionProblemToRetry() throws Exception {
        logIn();
        Intent intent = tapCard(openBranchs(), "Pizza Roma");
        // A branch the server no longer has: its reply carries an error and no menu.
        AppConfig.SELECTED_BRANCH.setID(999);
        FoodsMenu menu = AppRun.open(intent);
        assertTrue(waitFor(() -> menu.findViewById(R.id.connectionProblemLayout).getVisibility() == View.VISIBLE));
        // Once the connection problem shows, another 500 ms lets the loading page finish hiding.
        idleFor(500);
        assertEquals(View.GONE, menu.findViewById(R.id.loadingPage).getVisibility());
    }

    // ---- add and remove portions ---------------------------------------------------------------

    @Test
    public void plusAndMinusChangeAFoodsPortionsInTheOrderAndOnTheCartButton() throws Exception {
        logIn();
        FoodsMenu menu = openMenu("Pizza Roma");
        View margherita = item(page(menu), R.id.txtFoodName, "Margherita");

        // Three adds and one remove leave 2. The order holds a single entry for food 101 with
        // count 2, and the cart badge shows the same total.
        tap(margherita, R.id.btnAddFood, 3);
        tap(margherita, R.id.btnRemoveFood, 1);
        assertEquals("2", text(margherita, R.id.txtFoodCount));
        assertEquals(1, AppConfig.ORDERED_FOOD_LIST.size());
        assertEquals(101, AppConfig.ORDERED_FOOD_LIST.get(0).getID());
        assertEquals(2, AppConfig.ORDERED_FOOD_LIST.get(0).getCount());
        assertEquals(2, badge(FoodsMenu.counterFab));

        // Down to none drops the food from the order; minus on 0 stays at 0.
        tap(margherita, R.id.btnRemoveFood, 3);
        assertEquals("0", text(margherita, R.id.txtFoodCount));
        assertTrue(AppConfig.ORDERED_FOOD_LIST.isEmpty());
        assertEquals(0, badge(FoodsMenu.counterFab));

        // An inactive food is marked finished and can't be added.
        View seasonal = item(page(menu), R.id.txtFoodName, "Seasonal pizza");
        assertEquals(menu.getString(R.string.finished), text(seasonal, R.id.txtDiscount));
        assertFalse(seasonal.findViewById(R.id.btnAddFood).isEnabled());
        assertEquals(View.GONE, seasonal.findViewById(R.id.txtFoodPrice).getVisibility());
    }

    // ---- food details dialog -------------------------------------------------------------------

    @Test
    public void tappingAFoodOpensItsDetailsWithTheZoomableImageAndTheFavouriteHeart() throws Exception {
        logIn();
        FoodsMenu menu = openMenu("Pizza Roma");
        item(page(menu), R.id.txtFoodName, "Margherita").findViewById(R.id.foodCardView).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Margherita", text(dialog.getWindow().getDecorView(), R.id.txtFoodName));
        assertEquals("Margherita of Pizza Roma, made to order.", text(dialog.getWindow().getDecorView(), R.id.txtFoodDescription));
        assertEquals("120,000 تومان", text(dialog.getWindow().getDecorView(), R.id.txtFoodPrice));
        // Food 101 is a favourite of the seeded member (fetched by the branch list).
        FavButton heart = dialog.findViewById(R.id.favFood);
        assertEquals(View.VISIBLE, heart.getVisibility());
        assertTrue(heart.isChecked());

        // The full image arrives, the spinner goes and a pinch zooms it.
        ImageView image = dialog.findViewById(R.id.foodImageView);
        // Waits for the full image to replace the spinner, since the pinch is checked on the
        // loaded image.
        assertTrue(waitFor(() -> dialog.findViewById(R.id.loading).getVisibility() == View.GONE));
        pinch(image);
        // Handling a pinch switches the image to a MATRIX scale type with a non-identity matrix.
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        assertFalse(image.getImageMatrix().isIdentity());
    }

    /**
     * Sends seven events 20 ms apart, centred on the view. Step 0 puts down one pointer, step 1
     * the second (pointer index 1 shifted into the action), and steps 2 to 6 move both. Each
     * finger sits spread = 20 + 30 * step from the centre, so from step 1 to step 6 the gap grows
     * from 100 px (spread 50) to 400 px (spread 200).
     */
    private static void pinch(View view) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        for (int step = 0; step <= 6; step++) {
            float spread = 20 + step * 30;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = cx - spread;
            coords[0].y = cy;
            coords[1].x = cx + spread;
            coords[1].y = cy;
            int action = step == 0 ? MotionEvent.ACTION_DOWN
                    : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            int pointers = step == 0 ? 1 : 2;
            // The arguments are the shared down time, an event time 20 ms later per step, the
            // action, the pointer count, the two pointers' ids and positions, and zero for the
            // meta state, buttons, device, edge flags, source and flags.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    // ---- reviews -------------------------------------------------------------------------------

    @Test
    public void theCommentsTabShowsTheRatingBreakdownAndTheWrittenReviews() throws Exception {
        logIn();
        Branchs branchs = openBranchs();
        View card = card(branchs, "Pizza Roma");
        // The card shows the review count in parentheses; they are stripped here to leave the bare
        // number.
        String rate = text(card, R.id.txtRate), count = text(card, R.id.txtRateCount).replaceAll("[()]", "");
        FoodsMenu menu = tapBranch(branchs, "Pizza Roma");
        menu.findViewById(R.id.commentLayout).performClick();
        frame();

        assertEquals(View.VISIBLE, menu.findViewById(R.id.CommentsLayout).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.FoodsMenuLayout).getVisibility());
        RecyclerView comments = menu.findViewById(R.id.recyclerViewComments);
        // The reviews arrive by request, so the test waits for the first row.
        assertTrue(waitFor(() -> comments.getChildCount() > 0));
        View header = comments.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(rate, text(header, R.id.txtTotalRate));
        assertEquals("( از مجموع " + count + " نظر ) :", text(header, R.id.txtRateCount));
        // The delivery rate must match the value in SELECTED_BRANCH's comments.
        assertEquals(String.valueOf(AppConfig.SELECTED_BRANCH.getBranchComments().getDeliveryRate()), text(header, R.id.txtRateDelivery));
        // Newest first: the seeded reviews come last (a review added since comes before them).
        List<String> names = column(comments, R.id.txtUsername);
        // Only the last two names are checked, so reviews added earlier in the run can come before
        // them.
        assertEquals(List.of("Reza", "Sara"), names.subList(names.size() - 2, names.size()));
        assertEquals("A bit late", text(item(comments, R.id.txtUsername, "Reza"), R.id.txtComment));
    }

    // ---- branch info and gallery ---------------------------------------------------------------

    @Test
    public void theInfoTabShowsTheBranchDetailsAndItsGalleryButtonOpensThePhotos() throws Exception {
        logIn();
        FoodsMenu menu = openMenu("Pizza Roma");
        menu.findViewById(R.id.infoLayout).performClick();
        frame();

        assertEquals(View.VISIBLE, menu.findViewById(R.id.infoBranchLayout).getVisibility());
        assertEquals("11:00 - 23:00", text(menu, R.id.txtBranchServiceTime));
        assertEquals("50,000 تومان", text(menu, R.id.txtMinPay));
        assertEquals("Pizza Roma serves fresh food every day.", text(menu, R.id.txtBranchComment));
        assertEquals("Street 1, Tehran", text(menu, R.id.txtAddress));
        // The distance is only checked as non-empty.
        assertFalse(text(menu, R.id.txtDistance).isEmpty());

        View gallery = menu.findViewById(R.id.fabGalley);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        gallery.performClick();
        // The gallery button starts the gallery activity with a urls list extra. Here it holds two
        // urls, the first ending in the branch's first gallery image path.
        Intent photos = started(com.mzelzoghbi.zgallery.ZGalleryActivity.class);
        List<String> urls = photos.getStringArrayListExtra("urls");
        assertEquals(2, urls.size());
        assertTrue(urls.get(0).endsWith("/images/gallery/1-1.png"));
        assertNotNull(AppRun.open(photos));
    }

    // ---- search results ------------------------------------------------------------------------

    @Test
    public void aSearchListsTheMatchingFoodsToOrderAndASearchWithNoMatchEmptiesTheList() throws Exception {
        logIn();
        FoodsMenu menu = openMenu("Pizza Roma");
        // "er" occurs in Margherita and Pepperoni but not in Cola.
        search(menu, "er");
        Intent intent = started(SearchResult.class);
        assertEquals("er", intent.getStringExtra("query"));

        SearchResult result = AppRun.open(intent);
        assertEquals(result.getString(R.string.ActivitySearchResult, "er"), text(result, R.id.toolbarTitle));
        RecyclerView list = result.findViewById(R.id.searchResultRecyclerView);
        assertEquals(List.of("Margherita", "Pepperoni"), column(list, R.id.txtFoodName));
        // Two adds of Pepperoni from the results make the only order entry, with count 2, shown on
        // SearchResult's own cart button.
        tap(item(list, R.id.txtFoodName, "Pepperoni"), R.id.btnAddFood, 2);
        assertEquals(2, badge(SearchResult.counterFab));
        assertEquals(2, AppConfig.ORDERED_FOOD_LIST.get(0).getCount());

        // A search again in place: the title follows, and with no match the list empties.
        search(result, "Sushi");
        assertEquals(result.getString(R.string.ActivitySearchResult, "Sushi"), text(result, R.id.toolbarTitle));
        assertEquals(View.VISIBLE, result.findViewById(R.id.noResultLayout).getVisibility());
        assertTrue("the shown list was told of the change", list.hasPendingAdapterUpdates());
        frame();
        assertEquals(0, list.getChildCount());

        search(result, "Cola");
        frame();
        assertEquals(View.GONE, result.findViewById(R.id.noResultLayout).getVisibility());
        assertEquals(List.of("Cola"), column(list, R.id.txtFoodName));

        // The cart button opens the bag (after its reveal).
        result.findViewById(R.id.counterFab).performClick();
        // The 500 ms covers the button's reveal before ShoppingBag starts. SearchResult finishes
        // itself on the way.
        idleFor(500);
        started(ShoppingBag.class);
        assertTrue(result.isFinishing());
    }

    // ---- favourite foods -----------------------------------------------------------------------

    @Test
    public void theHeartListsTheBranchsFavouriteFoodsAndUnfavouringHidesOne() throws Exception {
        logIn();
        FoodsMenu menu = openMenu("Pizza Roma");
        // Favour Pepperoni from its details; the server's answer marks it synced.
        item(page(menu), R.id.txtFoodName, "Pepperoni").findViewById(R.id.foodCardView).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertFalse(((FavButton) details.findViewById(R.id.favFood)).isChecked());
        // Tapping favLayout in the details favours the food. The test waits for the stored row of
        // food 102 to be marked synced.
        details.findViewById(R.id.favLayout).performClick();
        DatabaseHelper db = new DatabaseHelper(app());
        assertTrue(waitFor(() -> synced(db, 102)));
        details.dismiss();

        menu.findViewById(R.id.action_fav).performClick();
        FavoriteFoods favourites = AppRun.open(started(FavoriteFoods.class));
        assertEquals(favourites.getString(R.string.FavoriteFoodsTitle), text(favourites, R.id.toolbarTitle));
        RecyclerView list = favourites.findViewById(R.id.favoriteRecyclerView);
        assertEquals(List.of("Margherita", "Pepperoni"), column(list, R.id.txtFoodName));
        // One add of Margherita shows 1 on FavoriteFoods' cart button.
        tap(item(list, R.id.txtFoodName, "Margherita"), R.id.btnAddFood, 1);
        assertEquals(1, badge(FavoriteFoods.counterFab));

        // Unfavour Pepperoni in its details: its card goes; the row goes once the server agrees.
        View card = item(list, R.id.txtFoodName, "Pepperoni");
        card.findViewById(R.id.foodCardView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        FavButton heart = dialog.findViewById(R.id.favFood);
        assertTrue(heart.isChecked());
        heart.performClick();
        // Unchecking the heart hides the card at once. Food 102 leaves the database only after the
        // server's answer.
        assertFalse(heart.isChecked());
        assertEquals(View.GONE, card.findViewById(R.id.foodCardView).getVisibility());
        assertTrue(waitFor(() -> !db.isFav(102)));
        dialog.dismiss();
        frame();
        // Margherita is still a favourite, so the empty text stays hidden.
        assertEquals(View.GONE, favourites.findViewById(R.id.txtEmpty).getVisibility());

        // The cart button opens the bag.
        favourites.findViewById(R.id.counterFab).performClick();
        idleFor(500);
        started(ShoppingBag.class);
    }

    @Test
    public void aBranchWithNoFavouriteFoodsShowsTheEmptyFavouritesPage() throws Exception {
        logIn();
        FoodsMenu menu = openMenu("Kebab House");
        // Kebab House has no favourite foods, so FavoriteFoods shows its empty text over an empty
        // list.
        menu.findViewById(R.id.action_fav).performClick();
        FavoriteFoods favourites = AppRun.open(started(FavoriteFoods.class));
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.txtEmpty).getVisibility());
        assertEquals(0, ((RecyclerView) favourites.findViewById(R.id.favoriteRecyclerView)).getAdapter().getItemCount());
    }

    /**
     * The first stored entry for the food decides. A food with no entry counts as not synced.
     */
    private static boolean synced(DatabaseHelper db, int food) {
        for (me.ralrarex.classes.FavoriteFoods favourite : db.getFavList())
            if (favourite.getId() == food) return favourite.getSynced() == 1;
        return false;
    }

    // ---- first-visit tour ----------------------------------------------------------------------

    @Test
    public void theFirstVisitShowsTheTourOfFourTargetsOnceOnly() throws Exception {
        logIn();
        // Resetting the flag makes the next menu show its tour.
        new SessionManager(app()).setMainTourShown(false);
        FoodsMenu menu = openMenu("Pizza Roma");
        // After 1100 ms the tour has begun, and the flag is already saved as shown.
        idleFor(1100);
        assertTrue(new SessionManager(app()).isMainTourShown());
        ViewGroup window = (ViewGroup) menu.getWindow().getDecorView();
        // Each of the four targets must be on screen. The test waits 1000 ms for it to finish
        // opening, sends Back as a key down and up, then waits 1000 ms for the next one.
        for (int target = 0; target < 4; target++) {
            TapTargetView overlay = find(window, TapTargetView.class);
            assertNotNull("target " + target, overlay);
            // Back skips a target once it has opened; the sequence then shows the next one.
            idleFor(1000);
            overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idleFor(1000);
        }
        assertNull(find(window, TapTargetView.class));

        // The saved flag keeps a later menu, even of another branch, from showing the tour.
        FoodsMenu again = openMenu("Kebab House");
        idleFor(1100);
        assertNull(find(again.getWindow().getDecorView(), TapTargetView.class));
    }

    // ---- the bag kept per branch ---------------------------------------------------------------

    @Test
    public void theBagIsKeptPerBranchWhenTheMenuClosesAndDroppedAfterADay() throws Exception {
        logIn();
        Branchs branchs = openBranchs();
        // A controller is kept so the test can pause, stop and destroy the menu itself.
        ActivityController<FoodsMenu> controller = Robolectric.buildActivity(FoodsMenu.class, tapCard(branchs, "Kebab House")).setup();
        FoodsMenu menu = controller.get();
        assertTrue(waitFor(() -> page(menu) != null));
        tap(item(page(menu), R.id.txtFoodName, "Koobideh"), R.id.btnAddFood, 2);
        // Destroying the menu stores its order in the shopping bag under branch 2 (Kebab House)
        // and empties ORDERED_FOOD_LIST.
        controller.pause().stop().destroy();

        List<Bag> bag = new DatabaseHelper(app()).getShoppingBag(2);
        assertEquals(1, bag.size());
        assertEquals(201, bag.get(0).getID());
        assertEquals(2, bag.get(0).getCount());
        assertTrue(AppConfig.ORDERED_FOOD_LIST.isEmpty());

        // Leaving the menu before it has loaded (here offline) keeps the stored bag.
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A menu opened offline never loads, and destroying it must leave the stored bag for
        // branch 2 in place.
        Robolectric.buildActivity(FoodsMenu.class, tapCard(branchs, "Kebab House")).setup().pause().stop().destroy();
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        assertTrue(new DatabaseHelper(app()).branchHasShoppingBag(2));

        // Back in the same branch the order is there again, on the card and the cart button.
        FoodsMenu back = tapBranch(branchs, "Kebab House");
        assertEquals("2", text(item(page(back), R.id.txtFoodName, "Koobideh"), R.id.txtFoodCount));
        assertEquals(2, badge(FoodsMenu.counterFab));
        assertEquals(2, AppConfig.ORDERED_FOOD_LIST.get(0).getCount());

        // Another branch starts empty.
        tapBranch(branchs, "Pizza Roma");
        assertTrue(AppConfig.ORDERED_FOOD_LIST.isEmpty());

        // A bag from two days ago is gone once the branch list opens again.
        new DatabaseHelper(app()).getWritableDatabase()
                .execSQL("UPDATE shopping_bag SET created_at = datetime('now', '-2 day')");
        Branchs later = openBranchs();
        assertFalse(new DatabaseHelper(app()).branchHasShoppingBag(2));
        tapBranch(later, "Kebab House");
        assertTrue(AppConfig.ORDERED_FOOD_LIST.isEmpty());
    }

    @Test
    public void theBagAndFavouriteChecksMadeForEachCardCloseTheirCursors() {
        List<Cursor> cursors = new ArrayList<>();
        // Overrides getWritableDatabase to create, on first use, an in-memory database whose
        // cursor factory records every cursor it builds. onCreate builds the schema on it, and
        // every later call returns the same database.
        DatabaseHelper db = new DatabaseHelper(app()) {
            SQLiteDatabase recorded;

            @Override
            public SQLiteDatabase getWritableDatabase() {
                if (recorded == null) {
                    recorded = SQLiteDatabase.create((d, driver, table, query) -> {
                        Cursor cursor = new SQLiteCursor(driver, table, query);
                        cursors.add(cursor);
                        return cursor;
                    });
                    onCreate(recorded);
                }
                return recorded;
            }
        };
        Bag bag = new Bag();
        bag.setID(201);
        bag.setCount(2);
        // With one bag row and one favourite stored, the three checks run three queries. Exactly
        // three cursors must have been created, all of them closed.
        db.setBags(2, List.of(bag));
        db.addFav(201, 1);
        assertTrue(db.branchHasShoppingBag(2));
        assertTrue(db.isFav(201));
        assertFalse(db.isFav(202));
        assertEquals(3, cursors.size());
        for (Cursor cursor : cursors) assertTrue(cursor.isClosed());
    }

    // ---- back to order tracking ----------------------------------------------------------------

    @Test
    public void returningToTheMenuReopensTheOpenOrderTrackingOnce() throws Exception {
        logIn();
        Branchs branchs = openBranchs();
        ActivityController<FoodsMenu> controller = Robolectric.buildActivity(FoodsMenu.class, tapCard(branchs, "Pizza Roma")).setup();
        assertTrue(waitFor(() -> page(controller.get()) != null));

        // The menu opens tracking for an order, as its own onRestart does; the tracking screen
        // records that it is open.
        TrackOrder.Source = 1;
        AppRun.open(new Intent(app(), TrackOrder.class).putExtra("order_code", "1001"));
        assertFalse(FoodsMenu.trackingOrderIsClosed);
        controller.pause().stop();

        // On restart the menu reopens tracking for order 1001, and Source is still 1.
        controller.restart().start().resume();
        Intent tracking = started(TrackOrder.class);
        assertEquals("1001", tracking.getStringExtra("order_code"));
        assertEquals(1, TrackOrder.Source);

        // A second restart starts no tracking, so the reopen happens only once.
        controller.pause().stop().restart().start().resume();
        assertNull(startedOrNull(TrackOrder.class));
    }
}
