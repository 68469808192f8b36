package me.ralrarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import me.ralrarex.onlinedelivery.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users do, on Robolectric: the Application, then the launcher activity
 * (Splash) against the server stand-in; lets Splash route, and prints the screen it reached with
 * its visible text. Run it with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        System.out.println("Server stand-in on port " + AppRun.SERVER.port());
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        System.out.println("Screen: Splash " + AppRun.visibleText(splash.getWindow().getDecorView()));
        AppRun.until(() -> false, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        Intent next = AppRun.nextStarted();
        Activity screen = AppRun.open(next);
        AppRun.until(() -> false, 2);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " "
                + AppRun.visibleText(screen.getWindow().getDecorView()));
    }
}
