/*
 * Robolectric tests of the first screens, run against the shared AppRun.SERVER. Splash loads the
 * city list into the static AppConfig.CITY_LIST and into the session, and SelectCity lets the user
 * pick from that list and stores the choice. ApplicationIntro pages through its slides and starts
 * Login, RegisterWizard or SelectCity. A SessionManager over the same application reads back what
 * the screens saved, and withText finds buttons by their visible text.
 */
package me.ralrarex.onlinedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import me.ralrarex.AppRun;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.SessionManager;
import me.ralrarex.server.DeliveryServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Splash's city list and device id, the intro slides, and choosing a city. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final DeliveryServer SERVER = AppRun.SERVER;

    private SessionManager session;

    @Before
    public void setUp() {
        // CITY_LIST is static and outlives each test, so it is emptied first; otherwise the size
        // check in the splash test could pass on a list left by an earlier test.
        AppConfig.CITY_LIST.clear();
        // Built on the same application the activities run in, so it reads the values they store,
        // such as the IMEI and the city id.
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void splashFetchesTheCitiesAndKeepsOneDeviceId() {
        Robolectric.buildActivity(Splash.class).setup();
        // The served list holds two cities, Tehran first and then Karaj with ID 2; the test waits,
        // with a limit of 10, for both to arrive.
        assertTrue(AppRun.until(() -> AppConfig.CITY_LIST.size() == 2, 10));
        assertEquals("Tehran", AppConfig.CITY_LIST.get(0).getName());
        assertEquals(2, AppConfig.CITY_LIST.get(1).getID());
        // Besides the parsed list, the raw reply is kept in the session.
        assertTrue(session.getCitiesJson().contains("Karaj"));
        String deviceId = session.getIMEI();
        assertFalse(deviceId.isEmpty());

        // A second start must reuse the stored device id rather than make a new one.
        Robolectric.buildActivity(Splash.class).setup();
        assertEquals(deviceId, session.getIMEI());
    }

    @Test
    public void introSkipsFromTheFirstSlideToTheLast() {
        ApplicationIntro intro = Robolectric.buildActivity(ApplicationIntro.class).setup().get();
        List<String> shown = AppRun.visibleText(intro.getWindow().getDecorView());
        assertTrue(shown.contains(intro.getString(R.string.SlideOneTitle)));
        // On the first slide the Done button, which carries this text, is not shown yet.
        assertFalse(shown.contains(intro.getString(R.string.SkipDemoToBranch)));

        skip(intro);
        shown = AppRun.visibleText(intro.getWindow().getDecorView());
        assertTrue(shown.contains(intro.getString(R.string.SkipDemoToBranch)));
        assertFalse(shown.contains(intro.getString(R.string.Skip)));
        assertTrue(intro.findViewById(R.id.btnLogin).isShown());
    }

    @Test
    public void lastSlideOpensLoginOrRegister() {
        ApplicationIntro intro = Robolectric.buildActivity(ApplicationIntro.class).setup().get();
        skip(intro);
        // Each button starts its screen without finishing the intro, so both can be pressed in
        // turn.
        intro.findViewById(R.id.btnLogin).performClick();
        assertEquals(Login.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        intro.findViewById(R.id.btnRegister).performClick();
        assertEquals(RegisterWizard.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertFalse(intro.isFinishing());
    }

    @Test
    public void doneGoesOnAsAGuestToTheCityList() {
        ApplicationIntro intro = Robolectric.buildActivity(ApplicationIntro.class).setup().get();
        skip(intro);
        withText(intro.getWindow().getDecorView(), intro.getString(R.string.SkipDemoToBranch)).performClick();
        assertEquals(SelectCity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    @Test
    public void selectCitySearchesTheListAndContinuesToItsBranches() {
        SelectCity screen = Robolectric.buildActivity(SelectCity.class).setup().get();
        TextView cityName = screen.findViewById(R.id.txtCityName);
        // The first city of the list is shown before any choice is made.
        assertTrue(AppRun.until(() -> cityName.getText().toString().equals("Tehran"), 10));

        screen.findViewById(R.id.selectCityLayout).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ListView list = popup.findViewById(R.id.listviewCities);
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) popup.findViewById(R.id.edSearch)).setText("Kar");
        assertEquals(1, list.getAdapter().getCount());
        // Position 0 of the filtered list is Karaj; choosing it closes the popup and shows its
        // name.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertFalse(popup.isShowing());
        assertEquals("Karaj", cityName.getText().toString());

        // Continue saves id 2 in the session, starts Branchs with the same id as city_id and
        // finishes SelectCity.
        screen.findViewById(R.id.btnContinue).performClick();
        assertEquals(2, session.getCityID());
        Intent branchs = AppRun.nextStarted();
        assertEquals(Branchs.class.getName(), branchs.getComponent().getClassName());
        assertEquals(2, branchs.getIntExtra("city_id", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void selectCityFromTheDrawerShowsTheSavedCityAndOnlySavesTheChoice() {
        session.setCityID(2);
        // The isDrawer extra opens the screen as from the drawer, so the saved city 2, Karaj, is
        // shown instead of the first.
        Intent fromDrawer = new Intent(RuntimeEnvironment.getApplication(), SelectCity.class).putExtra("isDrawer", true);
        SelectCity screen = Robolectric.buildActivity(SelectCity.class, fromDrawer).setup().get();
        TextView cityName = screen.findViewById(R.id.txtCityName);
        assertTrue(AppRun.until(() -> cityName.getText().toString().equals("Karaj"), 10));

        screen.findViewById(R.id.selectCityLayout).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listviewCities);
        // Unfiltered, position 0 is Tehran, id 1; from the drawer, Continue stores it and finishes
        // without starting another screen.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        screen.findViewById(R.id.btnContinue).performClick();
        assertEquals(1, session.getCityID());
        assertNull(AppRun.nextStarted());
        assertTrue(screen.isFinishing());
    }

    private static void skip(ApplicationIntro intro) {
        withText(intro.getWindow().getDecorView(), intro.getString(R.string.Skip)).performClick();
        // Runs the tasks the click posted on the main looper, such as the page change, so the text
        // read next belongs to the last slide.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View withText(View root, String text) {
        // Depth-first: the root is tested before its children, children in order, and the first
        // match wins. The result is null when no TextView shows exactly this text, and the
        // callers' performClick then throws a NullPointerException.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
