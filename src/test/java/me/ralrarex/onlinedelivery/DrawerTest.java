/*
 * Exercises the navigation drawer of the Branchs screen under Robolectric, for a signed-in member
 * and for a guest. Each test sets up the session through Home helpers and opens Branchs. It then
 * opens the drawer with the toolbar's navigation button and taps rows by adapter position,
 * checking row texts, badges, dialogs and the intents that AppRun.nextStarted hands back. Position
 * 0 is the header and later positions follow AppConfig.Titles (or NotMemberTitles for a guest), so
 * a row's title sits at index position - 1. tap lets queued work run briefly after every click, so
 * dialogs and started intents exist before the assertions read them.
 */
package me.ralrarex.onlinedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import me.ralrarex.AppRun;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The navigation drawer (DrawerAdapter) of Branchs, opened from its toolbar, for a
 * member and for a guest, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DrawerTest {

    @Before
    public void server() {
        AppRun.SERVER.port();
    }

    /**
     * Opens the drawer through the toolbar and looks its list up only after the tap. A caller can
     * therefore call it again on the same Branchs, as the logout test does, to reopen the drawer
     * before the next tap.
     */
    private static RecyclerView drawer(Branchs branchs) {
        Home.tapNavigation(branchs.findViewById(R.id.toolbar));
        // The drawer slides open on drawing, which Robolectric does not do; its rows are laid out anyway.
        return branchs.findViewById(R.id.drawerRecyclerView);
    }

    /**
     * Position 0 is the header, whose click target is drawerHeader; every other row is clicked on
     * drawerItemLayout. The until call's condition never holds, so it just spends its 0.05 budget
     * running whatever the click queued before the row is returned.
     */
    private static View tap(RecyclerView drawer, int position) {
        View row = Home.row(drawer, position);
        row.findViewById(position == 0 ? R.id.drawerHeader : R.id.drawerItemLayout).performClick();
        AppRun.until(() -> false, 0.05);
        return row;
    }

    /**
     * Gives null for a view that is not VISIBLE, whatever text it keeps, so assertNull on a badge
     * checks that the badge is hidden.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void memberHeaderShowsNameAndServerCreditAndEachRowOpensItsScreen() throws Exception {
        Home.signIn(1, "Ali Test");
        // The credit string the server reports for user 1. The header is only required to contain
        // it, so any text around the amount doesn't matter.
        String credit = AppRun.post("v1/credit/list", "users_ID", "1").getString("users_credit_show");
        RecyclerView drawer = drawer(Home.openBranchs());
        View header = tap(drawer, 0);
        assertEquals("Ali Test", text(header, R.id.txtUsername));
        assertTrue(text(header, R.id.txtCredit), text(header, R.id.txtCredit).contains(credit));
        assertEquals(UserAccount.class.getName(), AppRun.nextStarted().getComponent().getClassName());

        // Expected activity for rows 1 to 13, at index position - 1. The three nulls are rows 8, 9
        // and 10, whose intents are checked by data and action below instead of by class.
        Class<?>[] screens = {SelectCity.class, Profile.class, Addresses.class, OrderHistory.class, UserAccount.class,
                BookmarkedBranchs.class, News.class, null, null, null, Referral.class, Help.class, About.class};
        // Every row from 1 to 13 must start an intent. started is dereferenced for each of them,
        // and nextStarted returning null would fail the test there.
        for (int position = 1; position <= 13; position++) {
            View row = tap(drawer, position);
            assertTrue("row " + position, text(row, R.id.txtRowText).startsWith(AppConfig.Titles[position - 1]));
            Intent started = AppRun.nextStarted();
            if (screens[position - 1] != null)
                assertEquals("row " + position, screens[position - 1].getName(), started.getComponent().getClassName());
            // Row 1 (SelectCity) must be marked as opened from the drawer, and row 3 (Addresses)
            // as opened from the profile.
            if (position == 1) assertTrue(started.getBooleanExtra("isDrawer", false));
            if (position == 3) assertTrue(started.getBooleanExtra("fromProfile", false));
            // Row 8 opens the app's details page with an explicit target package.
            if (position == 8) {
                assertEquals("bazaar://details?id=me.ralrarex.onlinedelivery", started.getDataString());
                assertEquals("com.farsitel.bazaar", started.getPackage());
            }
            if (position == 9) assertTrue(started.getDataString().startsWith("https://api.whatsapp.com/send"));
            // Row 10 dials the number held in the ralrarexTel string resource.
            if (position == 10) {
                assertEquals(Intent.ACTION_DIAL, started.getAction());
                assertEquals("tel:" + string(R.string.ralrarexTel), started.getDataString());
            }
        }
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void logoutAsksThenTellsTheServerClearsTheSessionAndRestarts() throws Exception {
        int id = AppRun.newMember("Leaving Test");
        Home.signIn(id, "Leaving Test");
        Branchs branchs = Home.openBranchs();
        RecyclerView drawer = drawer(branchs);

        // Row 14, one past the 13 rows checked in the member test, asks for confirmation in a
        // dialog. Cancel must close the dialog and keep the session logged in.
        tap(drawer, 14);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(new SessionManager(branchs).isLoggedIn());

        tap(drawer(branchs), 14);
        dialog = ShadowDialog.getLatestDialog();
        // Takes the device offline by clearing the active NetworkInfo, keeping the connected one
        // so it can be put back.
        ShadowConnectivityManager network = shadowOf(branchs.getSystemService(ConnectivityManager.class));
        NetworkInfo connected = branchs.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        // Confirming while offline keeps the dialog open and shows the CheckInternet toast.
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.CheckInternet), ShadowToast.getTextOfLatestToast());

        // Back online, confirming must finish Branchs within 5. Home.assertLoggedOutAndRestarted
        // then checks the cleared session and the restart.
        network.setActiveNetworkInfo(connected);
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertTrue(AppRun.until(branchs::isFinishing, 5));
        Home.assertLoggedOutAndRestarted();
    }

    @Test
    public void guestGetsNotMemberDialogOnMemberRowsOfBranchsAndFoodsMenuAndFreeRowsOpen() throws Exception {
        // Only a city is stored and no login is set, so the drawer builds its guest rows.
        new SessionManager(RuntimeEnvironment.getApplication()).setCityID(1);
        Branchs branchs = Home.openBranchs();
        RecyclerView drawer = drawer(branchs);
        // The guest rows plus one for the header.
        assertEquals(AppConfig.NotMemberTitles.length + 1, drawer.getAdapter().getItemCount());
        assertEquals(string(R.string.LoginRegisterText), text(Home.row(drawer, 0), R.id.txtCredit));

        // Rows 12, 13 and 6 open their screens for a guest without asking.
        assertEquals("راهنما", text(tap(drawer, 12), R.id.txtRowText));
        assertEquals(Help.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals("درباره ما", text(tap(drawer, 13), R.id.txtRowText));
        assertEquals(About.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        tap(drawer, 6);
        assertEquals(BookmarkedBranchs.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        // Each of these member-only rows starts nothing and shows the NotMember dialog. The dialog
        // is dismissed before the next tap so that getLatestDialog reads the new one.
        for (int position : new int[]{2, 3, 4, 5, 11}) {
            tap(drawer, position);
            assertNull("row " + position, AppRun.nextStarted());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(string(R.string.NotMemberTitle), ((TextView) dialog.findViewById(R.id.txtHeader)).getText());
            dialog.dismiss();
        }

        // The same drawer on a branch's menu; Login closes the menu and the home screen.
        Home.row(branchs.findViewById(R.id.branchRecyclerView), 0).findViewById(R.id.branchCardView).performClick();
        // The menu's drawer gets its adapter only after the menu has loaded, so the test waits up
        // to 10 for it.
        FoodsMenu menu = AppRun.open(AppRun.nextStarted());
        RecyclerView menuDrawer = menu.findViewById(R.id.drawerRecyclerView);
        assertTrue(AppRun.until(() -> menuDrawer.getAdapter() != null, 10));
        // In this dialog Cancel leads to Login, which finishes both the menu and the Branchs
        // screen under it.
        tap(menuDrawer, 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertEquals(Login.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertTrue(menu.isFinishing());
        assertTrue(branchs.isFinishing());

        // On the Branchs drawer, Confirm in the same dialog starts RegisterWizard instead.
        tap(drawer, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        assertEquals(RegisterWizard.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    @Test
    public void badgesShowActiveOrdersOnMyOrdersAndUnreadNews() throws Exception {
        int id = AppRun.newMember("Busy Test");
        // Gives the member an active order before sign-in, so the My Orders row (position 4) shows
        // 1. Row 5 shows no count, and row 7 shows 2.
        Home.activeOrder(id);
        Home.signIn(id, "Busy Test");
        RecyclerView drawer = drawer(Home.openBranchs());
        assertEquals("1", text(Home.row(drawer, 4), R.id.txtCount));
        assertNull(text(Home.row(drawer, 5), R.id.txtCount));
        assertEquals("2", text(Home.row(drawer, 7), R.id.txtCount));

        // An order-status push tells the open screen the new count.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("me.ralrarex.onlinedelivery.network.NotificationService.ORDER_NOTIFY")
                        .putExtra("all_branch_active_order", 0));
        // After the broadcast carries a count of 0, a short wait lets the receiver update the
        // list, and row 4's badge is then hidden.
        AppRun.until(() -> false, 0.1);
        assertNull(text(Home.row(drawer, 4), R.id.txtCount));
    }

    @Test
    public void noBadgesForAMemberWithNoActiveOrdersAndNothingUnread() throws Exception {
        int id = AppRun.newMember("Calm Test");
        // The v1/event post for this member comes before sign-in. Afterwards neither row 4 nor row
        // 7 shows a count.
        AppRun.post("v1/event", "users_ID", "" + id);
        Home.signIn(id, "Calm Test");
        RecyclerView drawer = drawer(Home.openBranchs());
        assertNull(text(Home.row(drawer, 4), R.id.txtCount));
        assertNull(text(Home.row(drawer, 7), R.id.txtCount));
    }
}
