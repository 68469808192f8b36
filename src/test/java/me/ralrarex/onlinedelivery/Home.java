package me.ralrarex.onlinedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import me.ralrarex.AppRun;
import me.ralrarex.application.SessionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the home-screen tests share: a member's session and what logging out leaves, Branchs opened
 * as Splash opens it, an active order made on the server stand-in through its own endpoints, the
 * toolbar's navigation tap, and a list's laid-out row.
 */
final class Home {
    private Home() {
    }

    /** Sets the session of a signed-in member of city 1, as login leaves it. */
    static void signIn(int userId, String name) {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setLogin(true);
        session.setUserId(userId);
        session.setUsername(name);
        session.setIMEI("imei-home-" + userId);
        session.setCityID(1);
    }

    /** Checks what logging out leaves: the session cleared and Splash started on a cleared task. */
    static void assertLoggedOutAndRestarted() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertFalse(session.isLoggedIn());
        assertEquals(-1, session.getUserId());
        Intent restart = AppRun.nextStarted();
        assertEquals(Splash.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Branchs opened as Splash opens it (extra city_id), once its branches have loaded. */
    static Branchs openBranchs() {
        return branchs().get();
    }

    static ActivityController<Branchs> branchs() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Branchs.class);
        intent.putExtra("city_id", new SessionManager(RuntimeEnvironment.getApplication()).getCityID());
        ActivityController<Branchs> controller = Robolectric.buildActivity(Branchs.class, intent).setup();
        Branchs branchs = controller.get();
        RecyclerView drawer = branchs.findViewById(R.id.drawerRecyclerView);
        if (!AppRun.until(() -> drawer.getAdapter() != null && Branchs.backupList.size() > 0, 10))
            throw new AssertionError("Branchs did not load");
        AppRun.until(() -> false, 0.1);
        // It asks for the location permission (to show distances) as it loads.
        while (AppRun.nextStarted() != null) {
        }
        return controller;
    }

    /** Taps the toolbar's navigation button (the drawer on Branchs). */
    static void tapNavigation(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
    }

    /** The laid-out view of an adapter position of a RecyclerView. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppRun.until(() -> list.findViewHolderForAdapterPosition(position) != null, 2);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Gives a member an order of branch 1 that the branch is preparing (an active order). */
    static void activeOrder(int userId) throws Exception {
        String address = AppRun.post("v1/address", "users_ID", "" + userId, "add_edit_delete", "add",
                "delivery_ID", "1", "address", "Home street").getString("address_ID");
        String order = AppRun.post("v1/orders/add", "users_ID", "" + userId, "branchs_ID", "1", "users_address_ID", address,
                "users_orders_foods", "{\"foods\":[{\"ID\":101,\"count\":1}]}").getString("ordered_code");
        AppRun.SERVER.setStep(Integer.parseInt(order), 100);
    }
}
