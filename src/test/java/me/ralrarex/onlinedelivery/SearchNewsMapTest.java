/*
 * Exercises branch search, the News screen and the nearest-branches map against AppRun.SERVER,
 * using Home's sign-in and screen-opening helpers and FoodsMenuTest.find to reach widgets inside
 * library views. Search tests type into the SearchView's inner EditText and fire the IME search
 * action, then inspect the started Intent, the search_history.db table and the BranchSearch list.
 * Map tests set GPS and the location permission through Robolectric shadows and read markers as
 * TextView children of the map fragment's view, tapping them with tap and waiting for a count with
 * loaded. A branch-card tap sets the static AppConfig.SELECTED_BRANCH before FoodsMenu opens.
 */
package me.ralrarex.onlinedelivery;

import static me.ralrarex.onlinedelivery.FoodsMenuTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lapism.searchview.SearchView;
import com.nornemex.toolbar.Toolbar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.ralrarex.AppRun;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Branch search from the home toolbar, the announcements icon and
 * News, and the map of branches (NearestBranchs on the map stand-in), against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchNewsMapTest {

    @Before
    public void server() {
        // Called for its effect on AppRun.SERVER before every test; the returned port is dropped.
        AppRun.SERVER.port();
    }

    private static Toolbar toolbar(Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    private static void menu(Activity activity, int item) {
        // Runs the toolbar menu item as if it were chosen, through the menu's identifier action,
        // with no flags.
        toolbar(activity).getMenu().performIdentifierAction(item, 0);
    }

    /** Types a query in a search view and presses the keyboard's search key. */
    private static void submit(SearchView search, String query) {
        EditText field = find(search, EditText.class);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The condition never holds, so this call only waits out its 0.05 limit, giving the
        // submitted search time to take effect.
        AppRun.until(() -> false, 0.05);
    }

    private static String text(Activity activity, int id) {
        // Works only for ids of TextViews; any other view fails the cast.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void searchFromHomeKeepsHistoryListsTheMatchAndOpensItsMenu() throws Exception {
        Home.signIn(1, "Ali Test");
        Branchs branchs = Home.openBranchs();
        // Choosing the search action opens the SearchView in the Branchs toolbar, which must
        // happen before text can be submitted.
        menu(branchs, R.id.action_search);
        SearchView search = branchs.findViewById(R.id.searchView);
        assertTrue(search.isSearchOpen());
        submit(search, "Pizza");

        // Submitting starts a new screen with the text in the "query" extra rather than searching
        // in place.
        Intent intent = AppRun.nextStarted();
        assertEquals("Pizza", intent.getStringExtra("query"));
        // The query is also stored in the history table of search_history.db; try-with-resources
        // closes both the cursor and the database.
        try (SQLiteDatabase history = SQLiteDatabase.openDatabase(branchs.getDatabasePath("search_history.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY); Cursor row = history.rawQuery("SELECT text FROM history", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Pizza", row.getString(0));
        }

        BranchSearch results = AppRun.open(intent);
        // The results screen titles itself with the ActivitySearchResult format filled with the
        // query, and lists the one matching branch.
        assertEquals(results.getString(R.string.ActivitySearchResult, "Pizza"), text(results, R.id.toolbarTitle));
        RecyclerView list = results.findViewById(R.id.searchResultRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        View card = Home.row(list, 0);
        assertTrue(AppRun.visibleText(card).contains("Pizza Roma"));
        // Tapping the branch card sets SELECTED_BRANCH, starts FoodsMenu and finishes the results
        // screen.
        card.findViewById(R.id.branchCardView).performClick();
        assertEquals(FoodsMenu.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals("Pizza Roma", AppConfig.SELECTED_BRANCH.getName());
        assertTrue(results.isFinishing());
    }

    @Test
    public void aNewSearchRetitlesAndListsEveryMatchOrTheNoResultPanel() throws Exception {
        Home.signIn(1, "Ali Test");
        Home.openBranchs();
        // Opened directly with a Kebab query; the submits below replace it on the same screen.
        BranchSearch results = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), BranchSearch.class)
                .putExtra("query", "Kebab"));
        RecyclerView list = results.findViewById(R.id.searchResultRecyclerView);
        View none = results.findViewById(R.id.noResultLayout);
        SearchView search = results.findViewById(R.id.searchView);

        menu(results, R.id.action_search);
        // The letter e lies inside both listed names, in Burger Stop mid-word, so a match need not
        // be a prefix; the no-result panel stays hidden.
        submit(search, "e");
        assertEquals(results.getString(R.string.ActivitySearchResult, "e"), text(results, R.id.toolbarTitle));
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(AppRun.visibleText(list).containsAll(List.of("Kebab House", "Burger Stop")));
        assertEquals(View.GONE, none.getVisibility());

        // Nothing matches Sushi, yet the title still changes while the list hides and
        // noResultLayout shows.
        submit(search, "Sushi");
        assertEquals(results.getString(R.string.ActivitySearchResult, "Sushi"), text(results, R.id.toolbarTitle));
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // A blank query is ignored, so the title keeps Sushi.
        submit(search, " ");
        assertEquals(results.getString(R.string.ActivitySearchResult, "Sushi"), text(results, R.id.toolbarTitle));

        // A suggestion is searched by the whole name it shows.
        menu(results, R.id.action_search);
        // Only the text is set, without the search key, so the search below is triggered by
        // clicking suggestion row 0; it also shows the list again after the Sushi state.
        find(search, EditText.class).setText("Burg");
        ListView suggestions = find(search, ListView.class);
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        assertEquals(results.getString(R.string.ActivitySearchResult, "Burger Stop"), text(results, R.id.toolbarTitle));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void unreadIconOpensNewsWhoseCardOpensItsPageAndReadingClearsTheUnreadState() throws Exception {
        // For this newly created member the toolbar shows the active news icon and hides the
        // normal one.
        int id = AppRun.newMember("Reader Test");
        Home.signIn(id, "Reader Test");
        ActivityController<Branchs> home = Home.branchs();
        Menu icons = toolbar(home.get()).getMenu();
        assertTrue(icons.findItem(R.id.action_news_active).isVisible());
        assertFalse(icons.findItem(R.id.action_news_normal).isVisible());

        menu(home.get(), R.id.action_news_active);
        // The icon starts News, whose list loads asynchronously, so the test waits until the
        // adapter exists and holds two items.
        News news = AppRun.open(AppRun.nextStarted());
        RecyclerView list = news.findViewById(R.id.newsRecyclerView);
        assertTrue(AppRun.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 5));
        View card = Home.row(list, 0);
        assertTrue(AppRun.visibleText(card).contains("Weekend offer"));
        // An unread card shows imgDot; clicking it opens WebBrowser on the event page titled News,
        // and the dot hides at once.
        assertEquals(View.VISIBLE, card.findViewById(R.id.imgDot).getVisibility());
        card.performClick();
        Intent page = AppRun.nextStarted();
        assertEquals(WebBrowser.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/v1/page/event-1"));
        assertEquals(news.getString(R.string.News), page.getStringExtra("title"));
        assertEquals(View.GONE, card.findViewById(R.id.imgDot).getVisibility());

        // Back on the home screen, the icon and the drawer's badge show nothing unread.
        home.pause().resume();
        // Pausing and resuming Branchs makes it show the normal icon now that the news has been
        // read.
        assertTrue(icons.findItem(R.id.action_news_normal).isVisible());
        assertFalse(icons.findItem(R.id.action_news_active).isVisible());
        // Row 7 of the drawer list carries the txtCount badge, which is hidden when nothing is
        // unread.
        TextView badge = Home.row(home.get().findViewById(R.id.drawerRecyclerView), 7).findViewById(R.id.txtCount);
        assertEquals(View.GONE, badge.getVisibility());

        // The server now counts them read: a new load keeps the plain icon, and News shows them read.
        Menu again = toolbar(Home.openBranchs()).getMenu();
        assertTrue(again.findItem(R.id.action_news_normal).isVisible());
        assertFalse(again.findItem(R.id.action_news_active).isVisible());
    }

    @Test
    public void newsWithoutNetworkShowsTheProblemPanelAndRetryLoads() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The connected NetworkInfo is saved before it is cleared, so it can be put back later.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        network.setActiveNetworkInfo(null);
        // setup() runs create, start, postCreate, resume and visible, so News checks the network
        // during startup.
        News news = Robolectric.buildActivity(News.class).setup().get();
        View problem = news.findViewById(R.id.connectionProblemLayout);
        assertEquals(View.VISIBLE, problem.getVisibility());
        news.findViewById(R.id.btnRetry).performClick();
        // A retry while still offline keeps the panel showing.
        assertEquals(View.VISIBLE, problem.getVisibility());

        network.setActiveNetworkInfo(connected);
        news.findViewById(R.id.btnRetry).performClick();
        // The load after Retry is asynchronous, so the test waits, with a limit of 5, for the
        // panel to hide, and then expects both news items.
        assertTrue(AppRun.until(() -> problem.getVisibility() == View.GONE, 5));
        assertEquals(View.VISIBLE, news.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(2, ((RecyclerView) news.findViewById(R.id.newsRecyclerView)).getAdapter().getItemCount());
    }

    // ---- the map ----

    private static LocationManager gps(boolean on) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Sets whether the GPS provider reports as enabled, and returns the manager so that
        // callers can also feed it locations.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return manager;
    }

    /** NearestBranchs opened from the home screen's map button, in the city SelectCity stored. */
    private static NearestBranchs openMap(int city) throws Exception {
        Home.signIn(1, "Ali Test");
        // The city is stored before Branchs loads, and the map is reached through the map button's
        // Intent, the same path a user takes.
        new SessionManager(RuntimeEnvironment.getApplication()).setCityID(city);
        Branchs branchs = Home.openBranchs();
        branchs.findViewById(R.id.fabNearestBranchs).performClick();
        Intent intent = AppRun.nextStarted();
        assertEquals(NearestBranchs.class.getName(), intent.getComponent().getClassName());
        return AppRun.open(intent);
    }

    /** The map's frame, where the map stand-in shows each marker as a view with its title. */
    private static ViewGroup frame(NearestBranchs map) {
        // The root view of the map fragment; the markers are found among its direct children.
        return (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** The views in which the frame shows the markers. */
    private static List<TextView> markers(NearestBranchs map) {
        List<TextView> markers = new ArrayList<>();
        for (int i = 0; i < frame(map).getChildCount(); i++)
            if (frame(map).getChildAt(i) instanceof TextView) markers.add((TextView) frame(map).getChildAt(i));
        return markers;
    }

    private static List<String> markerTitles(NearestBranchs map) {
        List<String> titles = new ArrayList<>();
        for (TextView marker : markers(map)) titles.add(marker.getText().toString());
        return titles;
    }

    /** Taps the marker with this title, or the map itself when the title is null. */
    private static void tap(NearestBranchs map, String title) {
        // The frame is the default target, and a marker with a matching title replaces it, the
        // last match winning if titles repeat; equals(null) is false, so a null title taps the map
        // itself.
        View target = frame(map);
        for (TextView marker : markers(map))
            if (marker.getText().toString().equals(title)) target = marker;
        target.performClick();
        // One second of main-looper time lets the click handlers run before the caller checks the
        // card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The marker titles once there are this many. */
    private static List<String> loaded(NearestBranchs map, int count) {
        // The result of the wait is ignored, so the returned list may have another size; callers
        // check its contents.
        AppRun.until(() -> markerTitles(map).size() == count, 5);
        return markerTitles(map);
    }

    @Test
    public void mapShowsBranchesAndMeAndAMarkerTapShowsItsCardWhichOpensItsMenu() throws Exception {
        // The permission is granted and GPS is on with a location set before the map opens, so the
        // three branch markers are joined by MyLocation, making 4.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6895);
        here.setLongitude(51.3895);
        here.setTime(System.currentTimeMillis());
        shadowOf(gps(true)).simulateLocation(here);
        NearestBranchs map = openMap(1);
        assertTrue(loaded(map, 4).containsAll(List.of("Pizza Roma", "Kebab House", "Burger Stop",
                map.getString(R.string.MyLocation))));

        View card = map.findViewById(R.id.branchLayout);
        // Each marker tap fills and shows the branchLayout card for that branch, and a second tap
        // swaps the name.
        tap(map, "Kebab House");
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Kebab House", text(map, R.id.txtBranchName));

        tap(map, "Pizza Roma");
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Pizza Roma", text(map, R.id.txtBranchName));

        // As on the search results, the card sets SELECTED_BRANCH and opens FoodsMenu.
        map.findViewById(R.id.branchCardView).performClick();
        assertEquals(FoodsMenu.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals("Pizza Roma", AppConfig.SELECTED_BRANCH.getName());

        // Tapping the map away from any marker hides the card.
        tap(map, null);
        assertEquals(View.GONE, card.getVisibility());

        // Karaj Grill has no location, so the Karaj map shows Karaj Kebab and me.
        map = openMap(2);
        assertTrue(loaded(map, 2).containsAll(List.of("Karaj Kebab", map.getString(R.string.MyLocation))));
        tap(map, "Karaj Kebab");
        assertEquals("Karaj Kebab", text(map, R.id.txtBranchName));
    }

    @Test
    public void aLeftMapNoLongerFollowsMyLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = gps(true);
        Home.signIn(1, "Ali Test");
        Home.openBranchs();
        // The map is built directly rather than through openMap, and after three markers load, a
        // short extra wait lets pending work finish.
        ActivityController<NearestBranchs> c = Robolectric.buildActivity(NearestBranchs.class).setup();
        ViewGroup frame = frame(c.get());
        loaded(c.get(), 3);
        AppRun.until(() -> false, 0.1);
        // shown counts every child of the frame, markers or not.
        int shown = frame.getChildCount();
        c.pause().stop().destroy();

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6895);
        here.setLongitude(51.3895);
        here.setTime(System.currentTimeMillis());
        // The location arrives after the activity is destroyed, and the looper is drained; an
        // unchanged child count means no marker was added or moved.
        shadowOf(manager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, frame.getChildCount());
    }

    @Test
    public void gpsOffShowsThePanelWithItsSettingsLinkAndRetryStartsTheMap() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With GPS disabled, the map shows gpsOffLayout in place of mainLayout, and its settings
        // link opens the system location source settings.
        gps(false);
        NearestBranchs map = openMap(1);
        assertEquals(View.VISIBLE, map.findViewById(R.id.gpsOffLayout).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.mainLayout).getVisibility());
        map.findViewById(R.id.txtGpsSetting).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, AppRun.nextStarted().getAction());

        // Retry rechecks the provider: while it is off the panel stays; once it is enabled the
        // panel hides and the map waits for three markers.
        map.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.gpsOffLayout).getVisibility());
        gps(true);
        map.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, map.findViewById(R.id.gpsOffLayout).getVisibility());
        assertTrue(loaded(map, 3).contains("Pizza Roma"));
    }

    /** Answers the location permission request that the map made, as the system's dialog does. */
    private static void answer(NearestBranchs map, int result) {
        // The short wait lets the map make its request, which Robolectric records as a started
        // Intent with the REQUEST_PERMISSIONS action.
        AppRun.until(() -> false, 0.1);
        Intent request = AppRun.nextStarted();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        // A grant is applied to the app before the result is delivered, so a permission check made
        // inside the callback already sees it.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // receiveResult hands the activity the permission names and results in the extras the
        // system dialog returns.
        shadowOf(map).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void withoutLocationPermissionItAsksAndARefusalOffersToAskAgainOrLeave() throws Exception {
        gps(true);
        NearestBranchs map = openMap(1);
        // Without the permission the map asks, and a denial shows a dialog whose confirm button
        // asks again; the grant then loads the markers.
        answer(map, PackageManager.PERMISSION_DENIED);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        answer(map, PackageManager.PERMISSION_GRANTED);
        assertTrue(loaded(map, 3).contains("Kebab House"));

        // With the permission revoked, a second refusal's cancel button finishes the map before
        // any marker is shown.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NearestBranchs again = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), NearestBranchs.class));
        answer(again, PackageManager.PERMISSION_DENIED);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertTrue(again.isFinishing());
        assertTrue(markerTitles(again).isEmpty());
    }
}
