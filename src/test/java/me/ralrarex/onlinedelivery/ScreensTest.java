/*
 * Checks where Splash sends the user once its delay has passed, and that nothing starts if it is
 * left early, by moving Robolectric's main looper clock forward in fixed steps. Each routing case
 * opens a fresh Splash over the same SessionManager, so the later iterations build on the state
 * the earlier ones stored.
 */
package me.ralrarex.onlinedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import me.ralrarex.AppRun;
import me.ralrarex.application.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Splash routes each of its three cases after its 4.5 s delay, and a splash left before it routes nowhere. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private SessionManager session;

    @Before
    public void setUp() {
        // Only asserts that AppRun.SERVER exists; unlike the other test classes, its port is not
        // queried.
        assertNotNull(AppRun.SERVER);
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void splashRoutesAFirstTimeUserToTheIntroAMemberToTheBranchesOfTheirCityOrToTheCityChoice() throws Exception {
        // One slot per case: 0 is a fresh session, 1 a member in city 1, and 2 a member with city
        // 0.
        String[] reached = new String[3];
        Intent[] routes = new Intent[3];
        for (int i = 0; i < 3; i++) {
            // Iteration 0 leaves the session untouched; from iteration 1 on, a member is stored,
            // with city 1 on the first pass and city 0 on the second.
            if (i > 0) {
                session.setLogin(true);
                session.setUserId(1);
                session.setCityID(i == 1 ? 1 : 0);
            }
            Activity splash = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
            // After 4400 ms nothing has started yet; 100 ms more reaches 4500 ms and the route
            // fires, which pins the delay between those two bounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4400));
            assertNull(AppRun.nextStarted());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            routes[i] = AppRun.nextStarted();
            // Splash finishes itself as it routes, so it is not left on the back stack.
            assertTrue(splash.isFinishing());
            reached[i] = routes[i].getComponent().getShortClassName();
        }
        assertEquals(Arrays.asList(".ApplicationIntro", ".Branchs", ".SelectCity"), Arrays.asList(reached));
        // The member in city 1 reaches Branchs with that city in the city_id extra; 0 is only the
        // default returned when the extra is missing.
        assertEquals(1, routes[1].getIntExtra("city_id", 0));
    }

    @Test
    public void splashLeftBeforeItsDelayStartsNoScreen() {
        // The splash is left one second in and destroyed, and idling 4000 ms more passes the 4500
        // ms mark, yet no Intent is started.
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        splash.get().getOnBackPressedDispatcher().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertNull(AppRun.nextStarted());
    }
}
