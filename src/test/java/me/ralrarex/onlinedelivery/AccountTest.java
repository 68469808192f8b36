/*
 * Drives the account screens on Robolectric against the local server: Profile, UserAccount,
 * ChargeAccount, ChargeAccountConfirm, the bank's return deep link, TransactionList and Referral.
 * setUp logs the session in as member 1 and clears the server's paid flag and AppConfig.BANK_LIST,
 * and tearDown clears them again, because both outlive a single test. Tests that change a member's
 * data first create a new one through freshMember, so member 1 keeps the values other tests
 * expect. Payment runs through payThroughGateway, which goes preset, confirm screen, browser URL
 * and then the server redirect, and returnFromBrowser, which hands the resulting deep link back to
 * ChargeAccount as a new intent.
 */
package me.ralrarex.onlinedelivery;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import pl.droidsonroids.gif.GifDrawable;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.ralrarex.AppRun;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.SessionManager;
import me.ralrarex.classes.Bank;
import me.ralrarex.classes.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile, account hub, wallet top-up and its return, transactions, referral. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Application app;

    @Before
    public void setUp() {
        // Unpaid is the default, so the gateway redirects to the failed deep link unless a test
        // sets it to paid.
        AppRun.SERVER.setPaid(false);
        app = RuntimeEnvironment.getApplication();
        // BANK_LIST is static, and while it is empty the confirm screen offers its default gateway
        // list.
        AppConfig.BANK_LIST.clear();
        // Member 1 is the one the server knows with the phone numbers and balance checked below.
        logIn(1, "Ali Test");
    }

    @After
    public void tearDown() {
        AppRun.SERVER.setPaid(false);
        AppConfig.BANK_LIST.clear();
    }

    // ---- Profile -------------------------------------------------------------------------------

    @Test
    public void profileShowsMemberAndLeadsToAddressesAndOrders() throws Exception {
        // Profile loads the member asynchronously, so the test waits until the name field has
        // text.
        Profile profile = AppRun.open(new Intent(app, Profile.class));
        TextView name = profile.findViewById(R.id.txtName);
        assertTrue(AppRun.until(() -> name.length() > 0, 10));
        assertEquals("Ali Test", name.getText().toString());
        assertEquals("09120000001", text(profile, R.id.txtCellphone));
        assertEquals("02100000001", text(profile, R.id.txtTel));
        assertEquals(View.GONE, profile.findViewById(R.id.loadingPage).getVisibility());

        // Addresses is opened for viewing from the profile, not for choosing an address for a bag.
        profile.findViewById(R.id.btnEditAddress).performClick();
        Intent addresses = AppRun.nextStarted();
        assertEquals(Addresses.class.getName(), addresses.getComponent().getClassName());
        assertTrue(addresses.getBooleanExtra("fromProfile", false));
        assertFalse(addresses.getBooleanExtra("select_address", true));
        assertFalse(addresses.getBooleanExtra("fromShoppingBag", true));

        profile.findViewById(R.id.txtOrderHistory).performClick();
        Intent orders = AppRun.nextStarted();
        assertEquals(OrderHistory.class.getName(), orders.getComponent().getClassName());
        // Order history is opened with source 1.
        assertEquals(1, orders.getIntExtra("source", 0));
    }

    @Test
    public void profileEditsNameAndPhoneWithTheirInputRules() throws Exception {
        // A new member, so renaming them and changing their phone leaves member 1 as other tests
        // expect.
        String mobile = freshMember("Sara Edit");
        Profile profile = AppRun.open(new Intent(app, Profile.class));
        TextView name = profile.findViewById(R.id.txtName), tel = profile.findViewById(R.id.txtTel);
        assertTrue(AppRun.until(() -> name.length() > 0, 10));
        assertEquals(mobile, text(profile, R.id.txtCellphone));

        profile.findViewById(R.id.btnEditName).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText value = dialog.findViewById(R.id.txtValue);
        assertEquals("Sara Edit", value.getText().toString());
        // An empty name is refused on the spot with an error on the field.
        value.setText("");
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals(profile.getString(R.string.inputErrorName), String.valueOf(value.getError()));
        // Two letters pass the local check but are refused only after a round trip, since the
        // toast appears only once the looper runs; the dialog stays open.
        value.setText("Al");
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertTrue(AppRun.until(() -> "Enter your name".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertTrue(dialog.isShowing());
        value.setText("Sara Edited");
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertTrue(AppRun.until(() -> !dialog.isShowing(), 10));
        assertEquals("Sara Edited", name.getText().toString());
        assertEquals("Sara Edited", new SessionManager(app).getUsername());
        // A successful rename also updates the session and raises both AppConfig name flags.
        assertTrue(AppConfig.NAME_EDITED_SELECT_BRANCH && AppConfig.NAME_EDITED_FOODS_MENU);

        profile.findViewById(R.id.btnEditTel).performClick();
        Dialog telDialog = ShadowDialog.getLatestDialog();
        EditText telValue = telDialog.findViewById(R.id.txtValue);
        // Four digits are refused locally with the wrong-phone error.
        telValue.setText("1234");
        telDialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals(profile.getString(R.string.inputErrorIncorrectTel), String.valueOf(telValue.getError()));
        // The field keeps at most 11 characters, so a 12-digit input is cut to 11.
        telValue.setText("021887766554");
        assertEquals("02188776655", telValue.getText().toString());
        telDialog.findViewById(R.id.btnConfirm).performClick();
        assertTrue(AppRun.until(() -> !telDialog.isShowing(), 10));
        assertEquals("02188776655", tel.getText().toString());

        // A fresh Profile reloads from the server, which shows that both edits were saved there.
        Profile again = AppRun.open(new Intent(app, Profile.class));
        assertTrue(AppRun.until(() -> "02188776655".equals(text(again, R.id.txtTel)), 10));
        assertEquals("Sara Edited", text(again, R.id.txtName));
    }

    // ---- UserAccount ---------------------------------------------------------------------------

    @Test
    public void accountShowsNameCreditWhyChargeAndItsLinks() throws Exception {
        // USER_CREDIT is static and is shown with grouping separators: 50000 becomes "50,000".
        AppConfig.USER_CREDIT = 50000;
        UserAccount account = AppRun.open(new Intent(app, UserAccount.class));
        assertEquals("Ali Test", text(account, R.id.txtUsername));
        assertEquals("50,000", text(account, R.id.txtCredit));

        account.findViewById(R.id.txtWhyCharge).performClick();
        Dialog why = ShadowDialog.getLatestDialog();
        assertTrue(why.isShowing());
        assertEquals(account.getString(R.string.lb_why_charge), ((TextView) why.findViewById(R.id.txtTitle)).getText().toString());
        why.findViewById(R.id.txtOk).performClick();
        assertFalse(why.isShowing());

        // Parallel arrays: each card must start the screen at the same index.
        int[] cards = {R.id.chargeAccount, R.id.transactionCardview, R.id.inviteFriendsCardview};
        Class<?>[] screens = {ChargeAccount.class, TransactionList.class, Referral.class};
        for (int i = 0; i < cards.length; i++) {
            account.findViewById(cards[i]).performClick();
            assertEquals(screens[i].getName(), AppRun.nextStarted().getComponent().getClassName());
        }
    }

    // ---- ChargeAccount -------------------------------------------------------------------------

    @Test
    public void chargeOffersPresetsCustomAmountAndADismissibleTip() throws Exception {
        // The tip shows on the first visit in this test's fresh app; closing it hides it, and the
        // reopened screen at the end keeps it hidden.
        ChargeAccount charge = AppRun.open(new Intent(app, ChargeAccount.class));
        View tip = charge.findViewById(R.id.tipLayout);
        assertEquals(View.VISIBLE, tip.getVisibility());
        charge.findViewById(R.id.txtClose).performClick();
        assertEquals(View.GONE, tip.getVisibility());

        // The five preset cards each start ChargeAccountConfirm with their own price.
        int[] cards = {R.id.cardPlane1, R.id.cardPlane2, R.id.cardPlane3, R.id.cardPlane4, R.id.cardPlane5};
        int[] prices = {10000, 20000, 30000, 50000, 100000};
        for (int i = 0; i < cards.length; i++) {
            charge.findViewById(cards[i]).performClick();
            Intent confirm = AppRun.nextStarted();
            assertEquals(ChargeAccountConfirm.class.getName(), confirm.getComponent().getClassName());
            assertEquals(prices[i], confirm.getIntExtra("price", 0));
        }

        charge.findViewById(R.id.cardPlane6).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        EditText value = custom.findViewById(R.id.txtValue);
        // Separators are inserted while typing, and confirming still passes the plain number
        // 2500000 on.
        value.setText("2500000");
        assertEquals("2,500,000", value.getText().toString());
        custom.findViewById(R.id.btnConfirm).performClick();
        assertEquals(2500000, AppRun.nextStarted().getIntExtra("price", 0));
        assertFalse(custom.isShowing());

        ChargeAccount again = AppRun.open(new Intent(app, ChargeAccount.class));
        assertEquals(View.GONE, again.findViewById(R.id.tipLayout).getVisibility());
    }

    /**
     * The custom amount runs from 1000 to 3000000 inclusive: an empty field, 999 and 3000001 each
     * give their own toast, and 1000 is accepted.
     */
    @Test
    public void customAmountMustBeFrom1000To3000000() throws Exception {
        ChargeAccount charge = AppRun.open(new Intent(app, ChargeAccount.class));
        charge.findViewById(R.id.cardPlane6).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        EditText value = custom.findViewById(R.id.txtValue);
        View confirm = custom.findViewById(R.id.btnConfirm);

        confirm.performClick();
        assertEquals("لطفا مبلغ رو وارد کن!", ShadowToast.getTextOfLatestToast());
        value.setText("999");
        confirm.performClick();
        assertEquals("حداقل میزان شارژ حساب 1,000 تومان می باشد.", ShadowToast.getTextOfLatestToast());
        value.setText("3000001");
        confirm.performClick();
        assertEquals("حداکثر میزان شارژ حساب 3,000,000 تومان می باشد.", ShadowToast.getTextOfLatestToast());
        // nextStarted is null because none of the three refusals started a screen; the dialog
        // stays open for another try.
        assertNull(AppRun.nextStarted());
        assertTrue(custom.isShowing());

        value.setText("1000");
        confirm.performClick();
        assertEquals(1000, AppRun.nextStarted().getIntExtra("price", 0));
    }

    // ---- ChargeAccountConfirm ------------------------------------------------------------------

    @Test
    public void confirmShowsAmountLetsChooseGatewayAndPaysInTheBrowser() throws Exception {
        // The price shows with separators and the currency, and with BANK_LIST empty the default
        // gateway is preselected.
        ChargeAccountConfirm confirm = AppRun.open(confirmIntent(20000));
        assertEquals("20,000" + confirm.getString(R.string.Currency), text(confirm, R.id.txtPrice));
        assertEquals(confirm.getString(R.string.SamanBank), text(confirm, R.id.txtGetwayName));

        // Tapping the gateway row opens a popup menu; item 1 picks the second gateway and updates
        // both labels.
        confirm.findViewById(R.id.getwayLayout).performClick();
        chooseMenuItem(1);
        assertEquals(confirm.getString(R.string.mellatBank), text(confirm, R.id.txtGetwayName));
        assertEquals(confirm.getString(R.string.mellatBank), text(confirm, R.id.txtOnlinePayment));

        // Paying opens the browser at CREDIT_ADD_URL plus member id and price, then finishes the
        // confirm screen.
        confirm.findViewById(R.id.btnPay).performClick();
        Intent browser = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppConfig.CREDIT_ADD_URL + "1/20000", browser.getDataString());
        assertTrue(confirm.isFinishing());
        // The server has not been paid, so the gateway page redirects to the failed deep link
        // carrying the amount.
        assertEquals("ralrarex://charge/failed/amount/20000", AppRun.redirect(browser.getDataString()));
    }

    @Test
    public void gatewaysFollowTheActiveBanks() throws Exception {
        // The default gateway pays through CREDIT_ADD_SAMAN_URL with the same member id and price
        // suffix.
        ChargeAccountConfirm saman = AppRun.open(confirmIntent(5000));
        saman.findViewById(R.id.btnPay).performClick();
        Intent browser = AppRun.nextStarted();
        assertEquals(AppConfig.CREDIT_ADD_SAMAN_URL + "1/5000", browser.getDataString());
        assertEquals("ralrarex://charge/failed/amount/5000", AppRun.redirect(browser.getDataString()));

        // A bank with ID 0 in BANK_LIST leaves only the second gateway: it is preselected, it is
        // the only menu item, and paying uses CREDIT_ADD_URL.
        Bank mellat = new Bank();
        mellat.setID(0);
        AppConfig.BANK_LIST.add(mellat);
        ChargeAccountConfirm onlyMellat = AppRun.open(confirmIntent(5000));
        assertEquals(onlyMellat.getString(R.string.mellatBank), text(onlyMellat, R.id.txtGetwayName));
        onlyMellat.findViewById(R.id.getwayLayout).performClick();
        assertEquals(List.of(onlyMellat.getString(R.string.mellatBank)), menuTitles());
        onlyMellat.findViewById(R.id.btnPay).performClick();
        assertEquals(AppConfig.CREDIT_ADD_URL + "1/5000", AppRun.nextStarted().getDataString());
    }

    // ---- return from the bank ------------------------------------------------------------------

    @Test
    public void unpaidTopUpReturnsToAFailureDialog() throws Exception {
        // Built through a controller so that the deep link can later reach this same instance as a
        // new intent.
        ActivityController<ChargeAccount> controller = Robolectric.buildActivity(ChargeAccount.class,
                new Intent(app, ChargeAccount.class)).setup();
        // The manifest must route the bank's deep link to ChargeAccount.
        Intent link = payThroughGateway(controller.get(), R.id.cardPlane2);
        assertEquals(ChargeAccount.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        returnFromBrowser(controller, link);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        // The failure dialog has no cancel-order button, and its back button is labelled Back.
        assertEquals(app.getString(R.string.lb_payment_failed), ((TextView) failed.findViewById(R.id.txtCaption)).getText().toString());
        assertEquals(View.GONE, failed.findViewById(R.id.btnCancelOrder).getVisibility());
        TextView back = failed.findViewById(R.id.btnBackToOrder);
        assertEquals(app.getString(R.string.Back), back.getText().toString());
        back.performClick();
        assertFalse(failed.isShowing());
        // After Back the intent's data is cleared, and ChargeAccount stays open.
        assertNull(controller.get().getIntent().getData());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void paidTopUpShowsTheNewCredit() throws Exception {
        // A new member starts at zero credit on the server, so the top-up's resulting balance is
        // known exactly.
        freshMember("Topup Test");
        AppConfig.USER_CREDIT = 0;
        ActivityController<UserAccount> account = Robolectric.buildActivity(UserAccount.class,
                new Intent(app, UserAccount.class)).setup();
        assertEquals("0", text(account.get(), R.id.txtCredit));
        // Pausing and stopping UserAccount puts it behind ChargeAccount, as in a real back stack.
        account.pause().stop();

        ActivityController<ChargeAccount> controller = Robolectric.buildActivity(ChargeAccount.class,
                new Intent(app, ChargeAccount.class)).setup();
        // Paid mode makes the gateway redirect to the successful deep link.
        AppRun.SERVER.setPaid(true);
        Intent link = payThroughGateway(controller.get(), R.id.cardPlane3);
        // credit is the new balance and amount the top-up: 0 + 30000 gives 30000 for both.
        assertEquals("ralrarex://charge/pay/successful/credit/30000/amount/30000", link.getDataString());

        returnFromBrowser(controller, link);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals("حساب کاربری شما 30,000 تومان شارژ شد.", ((TextView) done.findViewById(R.id.txtCaption)).getText().toString());
        assertTrue(((ImageView) done.findViewById(R.id.checkMarkGif)).getDrawable() instanceof GifDrawable);
        // Success updates both the static USER_CREDIT and the static Branchs.Credit text.
        assertEquals(30000, AppConfig.USER_CREDIT);
        assertEquals("30,000", Branchs.Credit);
        done.findViewById(R.id.btnOk).performClick();
        // OK finishes ChargeAccount.
        assertTrue(controller.get().isFinishing());

        // Restarting and resuming UserAccount shows the new balance without a new instance.
        account.restart().resume();
        assertEquals("30,000", text(account.get(), R.id.txtCredit));
    }

    // ---- TransactionList -----------------------------------------------------------------------

    @Test
    public void transactionsShowBalanceAndGroupByDayNewestFirst() throws Exception {
        // The list loads asynchronously, so the test waits for the adapter.
        TransactionList list = AppRun.open(new Intent(app, TransactionList.class));
        ListView view = list.findViewById(R.id.transactionListview);
        assertTrue(AppRun.until(() -> view.getAdapter() != null, 10));
        assertEquals("50,000" + list.getString(R.string.Currency), text(list, R.id.txtCredit));

        // Rows go day header, then that day's items, with newer days first, so member 1's last
        // four rows are the order's day, the order, the top-up's day and the top-up.
        ListAdapter adapter = view.getAdapter();
        int n = adapter.getCount();
        assertTrue(n >= 4);
        Transaction orderDay = (Transaction) adapter.getItem(n - 4), order = (Transaction) adapter.getItem(n - 3);
        Transaction topUpDay = (Transaction) adapter.getItem(n - 2), topUp = (Transaction) adapter.getItem(n - 1);
        assertTrue(orderDay.isHeader() && topUpDay.isHeader() && !order.isHeader() && !topUp.isHeader());
        // The order's day text sorts after the top-up's day text, meaning the order day is listed
        // first as the newer one.
        assertTrue(orderDay.getDateText().compareTo(topUpDay.getDateText()) > 0);
        assertEquals(orderDay.getDateText(), order.getDateText());

        View orderRow = adapter.getView(n - 3, null, view);
        // Amounts show with separators, the currency word, then the sign: minus for a payment,
        // plus for a top-up.
        assertEquals("10,000 تومان -", ((TextView) orderRow.findViewById(R.id.txtCredits)).getText().toString());
        assertEquals("Order 1001", ((TextView) orderRow.findViewById(R.id.txtReason)).getText().toString());
        View topUpRow = adapter.getView(n - 1, null, view);
        assertEquals("60,000 تومان +", ((TextView) topUpRow.findViewById(R.id.txtCredits)).getText().toString());
        assertEquals(topUpDay.getDateText(),
                ((TextView) adapter.getView(n - 2, null, view).findViewById(R.id.txtDate)).getText().toString());

        list.findViewById(R.id.chargeAccount).performClick();
        assertEquals(ChargeAccount.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    @Test
    public void noTransactionsAndNoConnectionHaveTheirOwnLayouts() throws Exception {
        freshMember("Empty Wallet");
        // The network is removed before the screen opens, so TransactionList shows the
        // connection-problem layout instead of its content.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        TransactionList list = AppRun.open(new Intent(app, TransactionList.class));
        assertEquals(View.VISIBLE, list.findViewById(R.id.connectionProblemLayout).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.rootLayout).getVisibility());

        // The network is restored before Retry; this new member has no transactions, so the empty
        // layout shows with a credit of 0.
        shadowOf(cm).setActiveNetworkInfo(online);
        list.findViewById(R.id.btnRetry).performClick();
        View empty = list.findViewById(R.id.noTransactionLayout);
        assertTrue(AppRun.until(() -> empty.getVisibility() == View.VISIBLE, 10));
        assertEquals(View.GONE, list.findViewById(R.id.transactionListview).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.connectionProblemLayout).getVisibility());
        assertEquals("0" + list.getString(R.string.Currency), text(list, R.id.txtCredit));
    }

    // ---- Referral ------------------------------------------------------------------------------

    @Test
    public void referralGivesAPersonalLinkToCopyAndShare() throws Exception {
        // REFERRAL_CREDIT is formatted with separators into the title and the share text.
        AppConfig.REFERRAL_CREDIT = 5000;
        Referral referral = AppRun.open(new Intent(app, Referral.class));
        String link = text(referral, R.id.txtLink);
        assertTrue(link.startsWith(AppConfig.REFERRAL_URL));
        // The referral link must lead to a server page that names the inviting member.
        assertTrue(fetch(link).contains("Ali Test invites you"));
        assertEquals(referral.getString(R.string.offerTitle01, "5,000"), text(referral, R.id.txtTitle01));
        // The shared text is the formatted referral message, a newline, then the link.
        String message = referral.getString(R.string.referralText, "5,000") + "\n" + link;

        referral.findViewById(R.id.txtCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts that text on the clipboard and confirms with a toast.
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(referral.getString(R.string.LinkCopied), ShadowToast.getTextOfLatestToast());

        // Invite wraps an ACTION_SEND carrying the same text in a chooser.
        referral.findViewById(R.id.btnInvite).performClick();
        Intent chooser = AppRun.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(message, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- helpers -------------------------------------------------------------------------------

    private void logIn(int userId, String name) {
        SessionManager session = new SessionManager(app);
        session.setLogin(true);
        session.setUserId(userId);
        session.setUsername(name);
        // A fixed device id for every test in this class.
        session.setIMEI("account-test-device");
        session.setCityID(1);
    }

    /** Signs up and confirms a new member on the server stand-in and logs the app in as them. */
    private String freshMember(String name) throws Exception {
        String mobile = AppRun.newMobile();
        // AppRun.newMember returns the server's users_ID, which becomes the session's user id.
        logIn(AppRun.newMember(name, mobile), name);
        // The mobile is stored too, since Profile is expected to show it.
        new SessionManager(app).setMobile(mobile);
        return mobile;
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // For status 400 and above the body comes from the error stream, so the page text is
        // returned whatever the status.
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), UTF_8);
    }

    /** Picks a preset on ChargeAccount, pays on ChargeAccountConfirm and returns the bank's deep link. */
    private Intent payThroughGateway(ChargeAccount charge, int card) throws Exception {
        charge.findViewById(card).performClick();
        // Opens the ChargeAccountConfirm that the card click started.
        Activity confirm = AppRun.open(AppRun.nextStarted());
        confirm.findViewById(R.id.btnPay).performClick();
        // redirect asserts a 302 and returns its Location, which is then wrapped as the VIEW
        // intent the browser would send.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(AppRun.redirect(AppRun.nextStarted().getDataString())));
    }

    /** The browser opens the deep link: the singleTask ChargeAccount, behind it, gets it as a new intent. */
    private static void returnFromBrowser(ActivityController<ChargeAccount> controller, Intent link) {
        controller.pause().stop().newIntent(link).restart().resume();
        // A zero-second wait still idles the main looper once, so work posted by the new intent
        // runs.
        AppRun.until(() -> true, 0);
    }

    private Intent confirmIntent(int price) {
        return new Intent(app, ChargeAccountConfirm.class).putExtra("price", price);
    }

    private ListView menuList() {
        // The gateway menu is the latest PopupWindow; its ListView is found by searching the
        // content view.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return findList(popup.getContentView());
    }

    /**
     * Depth-first search that returns the first ListView found, or null if the tree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private List<String> menuTitles() {
        ListAdapter adapter = menuList().getAdapter();
        List<String> titles = new ArrayList<>();
        // Titles are the String.valueOf of each adapter item.
        for (int i = 0; i < adapter.getCount(); i++) titles.add(String.valueOf(adapter.getItem(i)));
        return titles;
    }

    private void chooseMenuItem(int position) {
        ListView list = menuList();
        // performItemClick needs a row view, so one is built from the adapter for that position;
        // the until call then idles the looper so the choice is applied.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRun.until(() -> true, 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
