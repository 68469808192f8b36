/*
 * Drives the WebBrowser, About and Help activities under Robolectric with a signed-in session, and
 * checks what each screen shows and which Intent each tap starts. setUp touches AppRun.SERVER and
 * writes the login state through SessionManager before every test. Activities are opened with
 * AppRun.open, and the Intent a tap started is read back with AppRun.nextStarted. The offline
 * helper clears the active network on the shadow ConnectivityManager and returns the previous one,
 * so a test can restore it before pressing Retry. AppConfig.SUPPORT_LIST is static state that the
 * About test fills and then empties.
 */
package me.ralrarex.onlinedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import me.ralrarex.AppRun;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Support;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app web page viewer, About with its support channels, Help topics. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * The Robolectric application, set in setUp and used as the Context for every Intent and
     * system service in these tests.
     */
    private Application app;

    @Before
    public void setUp() {
        // Called for its effect on AppRun.SERVER before any activity opens; the returned port is
        // not used.
        AppRun.SERVER.port();
        app = RuntimeEnvironment.getApplication();
        // Stores a logged-in member with user id 1 in city 1, so the screens under test open with
        // a session already present.
        SessionManager session = new SessionManager(app);
        session.setLogin(true);
        session.setUserId(1);
        session.setUsername("Ali Test");
        session.setIMEI("pages-test-device");
        session.setCityID(1);
    }

    // ---- WebBrowser ----------------------------------------------------------------------------

    @Test
    public void browserShowsThePageUnderItsTitle() throws Exception {
        // The page path is appended to the base URL, and the browser is expected to load exactly
        // this string.
        String url = AppConfig.RALRAREX_URL + "v1/page/help-order";
        WebBrowser browser = AppRun.open(new Intent(app, WebBrowser.class).putExtra("url", url).putExtra("title", "Help"));
        assertEquals("Help", ((TextView) browser.findViewById(R.id.toolbarTitle)).getText().toString());
        // The WebView shadow's getLastLoadedUrl reports what loadUrl was last given, so no real
        // page load is needed to check the address.
        assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.helpWebView)).getLastLoadedUrl());
        // With the network up, the connection-problem panel stays hidden.
        assertEquals(View.GONE, browser.findViewById(R.id.connectionProblemLayout).getVisibility());
    }

    @Test
    public void browserOfflineShowsRetryThatLoadsOnceOnline() throws Exception {
        String url = AppConfig.ABOUT_URL;
        // Goes offline before the activity starts and keeps the previous NetworkInfo so it can be
        // restored later.
        NetworkInfo online = offline();
        WebBrowser browser = AppRun.open(new Intent(app, WebBrowser.class).putExtra("url", url).putExtra("title", "About"));
        WebView web = browser.findViewById(R.id.helpWebView);
        View problem = browser.findViewById(R.id.connectionProblemLayout);
        assertEquals(View.VISIBLE, problem.getVisibility());
        // A retry while still offline keeps the panel up and loads nothing, so the last loaded URL
        // is still null.
        browser.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.VISIBLE, problem.getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());

        // The saved network is restored before the second click, so the browser has to recheck
        // connectivity on each Retry for the page to load now.
        connectivity().setActiveNetworkInfo(online);
        browser.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, problem.getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    // ---- About ---------------------------------------------------------------------------------

    @Test
    public void aboutLeadsToTeamPageWebsiteChannelsCallAndSupport() throws Exception {
        // SUPPORT_LIST is static and outlives each activity, so it is cleared first to make the
        // single entry added below the only one shown.
        AppConfig.SUPPORT_LIST.clear();
        Support chat = new Support();
        chat.setTitle("Support chat");
        chat.setIconUrl(AppConfig.RALRAREX_URL + "images/support/1.png");
        chat.setUrl(AppConfig.RALRAREX_URL + "v1/page/support");
        AppConfig.SUPPORT_LIST.add(chat);

        // Tapping the team card starts WebBrowser with ABOUT_URL as its url and the RalrarexTeam
        // string as its title.
        About about = AppRun.open(new Intent(app, About.class));
        about.findViewById(R.id.ralrarexTeamCardview).performClick();
        Intent team = AppRun.nextStarted();
        assertEquals(WebBrowser.class.getName(), team.getComponent().getClassName());
        assertEquals(AppConfig.ABOUT_URL, team.getStringExtra("url"));
        assertEquals(about.getString(R.string.RalrarexTeam), team.getStringExtra("title"));

        // assertView clicks the view and checks that it started ACTION_VIEW on exactly the given
        // address.
        assertView(about, R.id.txtWeb, AppConfig.RALRAREX_URL);
        assertView(about, R.id.txtTelegram, "https://t.me/sample_delivery");
        // The phone line opens the dialer pre-filled with the number rather than placing the call,
        // and ACTION_DIAL needs no call permission.
        about.findViewById(R.id.txtTel).performClick();
        Intent call = AppRun.nextStarted();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+15550100000", call.getDataString());

        // Before any Instagram activity is registered, the tap starts a plain view of the profile
        // URL; once the package manager knows such an activity, the same tap targets its package.
        assertView(about, R.id.txtInstagram, "http://www.instagram.com/_u/sample_delivery");
        // The filter accepts ACTION_VIEW on http in the default category, which an activity needs
        // in order to resolve an implicit startActivity Intent.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        view.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(instagram);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(instagram, view);
        about.findViewById(R.id.txtInstagram).performClick();
        assertEquals("com.instagram.android", AppRun.nextStarted().getPackage());

        // The adapter holds the one SUPPORT_LIST entry; the wait lets the RecyclerView lay out a
        // child so that the view holder at position 0 exists instead of being null.
        RecyclerView support = about.findViewById(R.id.supportRecyclerView);
        assertEquals(View.VISIBLE, about.findViewById(R.id.supportCardview).getVisibility());
        assertEquals(1, support.getAdapter().getItemCount());
        AppRun.until(() -> support.getChildCount() > 0, 2);
        support.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgLogo).performClick();
        // Tapping the channel's logo opens its url with ACTION_VIEW.
        Intent channel = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, channel.getAction());
        assertEquals(AppConfig.RALRAREX_URL + "v1/page/support", channel.getDataString());

        // With the list empty, a fresh About hides the whole support card.
        AppConfig.SUPPORT_LIST.clear();
        About without = AppRun.open(new Intent(app, About.class));
        assertEquals(View.GONE, without.findViewById(R.id.supportCardview).getVisibility());
    }

    // ---- Help ----------------------------------------------------------------------------------

    @Test
    public void helpListsTopicsThatOpenTheirPages() throws Exception {
        // Topics come from the server, so the test waits, with a limit of 10, until three rows are
        // laid out and asserts that they appeared.
        Help help = AppRun.open(new Intent(app, Help.class));
        RecyclerView topics = help.findViewById(R.id.helpRecyclerView);
        assertTrue(AppRun.until(() -> topics.getChildCount() == 3, 10));
        assertEquals("How to order", title(topics, 0));
        assertEquals("Paying online", title(topics, 1));
        // The last row, position 2 of 3, hides its separator; INVISIBLE keeps the space the line
        // takes.
        assertEquals(View.INVISIBLE, topics.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imgLine).getVisibility());

        // Tapping the second topic opens WebBrowser on its help-payment page, titled with the Help
        // activity's name rather than the topic's.
        topics.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.helpItemLayout).performClick();
        Intent page = AppRun.nextStarted();
        assertEquals(WebBrowser.class.getName(), page.getComponent().getClassName());
        assertEquals(AppConfig.RALRAREX_URL + "v1/page/help-payment", page.getStringExtra("url"));
        assertEquals(help.getString(R.string.ActivityHelp), page.getStringExtra("title"));
        // Opening that very Intent shows the browser loads the url it carries.
        WebBrowser browser = AppRun.open(page);
        assertEquals(page.getStringExtra("url"), shadowOf((WebView) browser.findViewById(R.id.helpWebView)).getLastLoadedUrl());
    }

    @Test
    public void helpOfflineShowsRetry() throws Exception {
        // Started offline, Help shows the problem panel and hides mainLayout entirely.
        NetworkInfo online = offline();
        Help help = AppRun.open(new Intent(app, Help.class));
        assertEquals(View.VISIBLE, help.findViewById(R.id.connectionProblemLayout).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.mainLayout).getVisibility());

        // After the network is restored, Retry loads the three topics and swaps the two layouts
        // back.
        connectivity().setActiveNetworkInfo(online);
        help.findViewById(R.id.btnRetry).performClick();
        RecyclerView topics = help.findViewById(R.id.helpRecyclerView);
        assertTrue(AppRun.until(() -> topics.getChildCount() == 3, 10));
        assertEquals(View.GONE, help.findViewById(R.id.connectionProblemLayout).getVisibility());
        assertEquals(View.VISIBLE, help.findViewById(R.id.mainLayout).getVisibility());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private org.robolectric.shadows.ShadowConnectivityManager connectivity() {
        // The shadow's setActiveNetworkInfo changes what getActiveNetworkInfo later reports to the
        // app.
        return shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /** Takes the device off the network; returns the network it had. */
    private NetworkInfo offline() {
        // The current NetworkInfo is read before it is cleared, and a null active network is what
        // makes the app see no connection.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity().setActiveNetworkInfo(null);
        return online;
    }

    /**
     * Clicks the view with this id, then checks that the next started Intent is ACTION_VIEW whose
     * data string equals url exactly.
     */
    private static void assertView(Activity a, int id, String url) {
        a.findViewById(id).performClick();
        Intent intent = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * The row must already be laid out; otherwise findViewHolderForAdapterPosition returns null
     * and this throws.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txtHelpTitle)).getText().toString();
    }
}
