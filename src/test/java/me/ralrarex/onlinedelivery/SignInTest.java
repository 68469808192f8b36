/*
 * Walks sign-up and log-in end to end against the DeliveryServer held by AppRun, reading the codes
 * it sent by mobile number through lastCode. Sign-up drives RegisterWizard's ViewPager through its
 * name, mobile and code steps; the helpers at the bottom find each step's input by the fragment
 * argument "step", click Next and run the main looper. Log-in goes from Login to
 * VerificationNumber, where the code is typed one digit per field. Server replies arrive later, so
 * results are awaited with AppRun.until, and the 60-second countdowns are passed by moving the
 * main looper's clock on by 61 seconds. The wizard and AppConfig keep input in statics and the
 * session persists, so setUp clears them and gives every test its own device id.
 */
package me.ralrarex.onlinedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.badoualy.stepperindicator.StepperIndicator;

import java.lang.reflect.Field;
import java.time.Duration;

import me.ralrarex.AppRun;
import me.ralrarex.application.AppConfig;
import me.ralrarex.application.SessionManager;
import me.ralrarex.fragments.NormalStep;
import me.ralrarex.fragments.VerificationFragment;
import me.ralrarex.server.DeliveryServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-up in RegisterWizard (laws, resend, change number, already registered) and
 * log-in through Login and VerificationNumber, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final DeliveryServer SERVER = AppRun.SERVER;
    private static final String MEMBER = "09120000001";

    private SessionManager session;
    private RegisterWizard wizard;

    @Before
    public void setUp() {
        // The wizard keeps its input in statics, which live on across the tests of a run.
        RegisterWizard.mStep = 0;
        // Every step starts empty: with stale values the name or mobile of an earlier test could
        // be reused.
        RegisterWizard.userName = RegisterWizard.userMobile = RegisterWizard.userRegisterCode = "";
        AppConfig.REGISTER_CODE = null;
        session = new SessionManager(RuntimeEnvironment.getApplication());
        // System.nanoTime makes the device id differ from test to test, so no test runs under
        // another's device.
        session.setIMEI("signin-device-" + System.nanoTime());
    }

    @Test
    public void signUpWithNameMobileAndSmsCodeThenWelcomeGoesToSelectCity() {
        String mobile = AppRun.newMobile();
        signUpUntilCode("Sara Test", mobile);
        // Pages and indicator count in opposite directions: the name step is page 2 at indicator
        // 0, the mobile step page 1 at indicator 1, and the code step page 0 at indicator 2.
        assertEquals(2, indicatorStep());
        // The code is read back from the server for this mobile, so the test never has to know it
        // in advance.
        enterCode(SERVER.lastCode(mobile));
        next();
        assertTrue(AppRun.until(session::isLoggedIn, 10));
        assertEquals(mobile, session.getMobile());
        assertEquals("Sara Test", session.getUsername());
        // A fresh account gets an id above 3, while the registered MEMBER used in the log-in tests
        // has id 1.
        assertTrue(session.getUserId() > 3);

        Dialog welcome = ShadowDialog.getLatestDialog();
        assertEquals(wizard.getString(R.string.RegisterDone), ((TextView) welcome.findViewById(R.id.txtRegisterDone)).getText().toString());
        welcome.findViewById(R.id.btnContinue).performClick();
        assertEquals(SelectCity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void lawsOpenInTheWebBrowser() throws Exception {
        wizard = Robolectric.buildActivity(RegisterWizard.class).setup().get();
        wizard.findViewById(R.id.txtLaws).performClick();
        Intent laws = AppRun.nextStarted();
        // The laws link passes the terms URL as the "url" extra of the started intent, and the
        // opened screen loads that same URL in its WebView.
        assertEquals(AppConfig.RALRAREX_LAWS_AND_TERMS_URL, laws.getStringExtra("url"));

        Activity browser = AppRun.open(laws);
        assertEquals(wizard.getString(R.string.laws), ((TextView) browser.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals(AppConfig.RALRAREX_LAWS_AND_TERMS_URL, shadowOf((WebView) browser.findViewById(R.id.helpWebView)).getLastLoadedUrl());
    }

    @Test
    public void afterTheCountdownTheNumberCanBeChangedAndTheCodeResent() {
        String first = AppRun.newMobile(), second = AppRun.newMobile();
        signUpUntilCode("Reza Test", first);
        View resend = wizard.findViewById(R.id.btnResendCode), change = wizard.findViewById(R.id.btnChangeNumber);
        // Both buttons stay off while the countdown runs, and 61 seconds of looper time is enough
        // to end it.
        assertFalse(resend.isEnabled() || change.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled() && change.isEnabled());

        change.performClick();
        assertEquals(1, page());
        assertEquals(1, indicatorStep());
        // Back on the mobile step the change-number button is hidden, since it only belongs to the
        // code step.
        assertFalse(change.isShown());
        field(NormalStep.MOB_TYPE).setText(second);
        next();
        assertTrue(AppRun.until(() -> page() == 0, 10));
        // The new number replaces the old one in the session as soon as it is sent for a code.
        assertEquals(second, session.getMobile());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        resend.performClick();
        // A resend disables resend and change number again, which restarts the wait for both.
        assertTrue(AppRun.until(() -> !resend.isEnabled(), 10));
        assertFalse(change.isEnabled());
        enterCode(SERVER.lastCode(second));
        next();
        assertTrue(AppRun.until(session::isLoggedIn, 10));
        assertEquals(second, session.getMobile());
    }

    @Test
    public void anAlreadyRegisteredMobileGoesToLogin() {
        wizard = Robolectric.buildActivity(RegisterWizard.class).setup().get();
        fillNameAndMobile("Ali Again", MEMBER);
        next();
        // The server knows MEMBER already, so the wizard finishes itself, starts Login and shows
        // the already-registered toast without logging in.
        assertTrue(AppRun.until(wizard::isFinishing, 10));
        assertEquals(Login.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals(wizard.getString(R.string.alreadyLogin), ShadowToast.getTextOfLatestToast());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void aWizardOpenedAfterGoingToLoginStartsAtATextNameField() {
        // Runs the already-registered flow first, so the wizard's statics hold what that run left
        // behind before a new wizard is built.
        anAlreadyRegisteredMobileGoesToLogin();
        wizard = Robolectric.buildActivity(RegisterWizard.class).setup().get();
        EditText name = field(NormalStep.NAME_TYPE);
        // Only the input class bits are compared, because other flags may be set on the field as
        // well.
        assertEquals(InputType.TYPE_CLASS_TEXT, name.getInputType() & InputType.TYPE_MASK_CLASS);
        name.setText("Ali Again");
        next();
        assertEquals(1, page());
        assertEquals(1, indicatorStep());
    }

    @Test
    public void wizardRefusesAShortNameABadMobileAndUnacceptedTerms() {
        wizard = Robolectric.buildActivity(RegisterWizard.class).setup().get();
        field(NormalStep.NAME_TYPE).setText("Al");
        next();
        // A two-letter name is refused with an error on the field and the pager stays on the name
        // step; the three-letter "Ali" below passes.
        assertEquals(wizard.getString(R.string.PleaseCompeleteYourName), field(NormalStep.NAME_TYPE).getError().toString());
        assertEquals(2, page());

        field(NormalStep.NAME_TYPE).setText("Ali");
        next();
        assertEquals(1, page());
        // Swaps the leading two digits of a fresh number for 08, so the mobile has the expected
        // length but is refused for its format.
        String mobile = "08" + AppRun.newMobile().substring(2);
        field(NormalStep.MOB_TYPE).setText(mobile);
        next();
        // With the terms unticked the terms toast comes first, before the mobile's format is
        // checked.
        assertEquals(wizard.getString(R.string.please_accept_terms), ShadowToast.getTextOfLatestToast());
        ((CheckBox) wizard.findViewById(R.id.lawCheckBox)).setChecked(true);
        next();
        assertEquals(wizard.getString(R.string.inputErrorIncorrectCellphone), field(NormalStep.MOB_TYPE).getError().toString());
        // A condition that never holds makes until wait out its 0.3 limit, giving any stray
        // request time to arrive before checking that no code was sent.
        AppRun.until(() -> false, 0.3);
        assertEquals(1, page());
        assertNull(SERVER.lastCode(mobile));
    }

    @Test
    public void wizardRefusesAWrongOrShortCode() {
        String mobile = AppRun.newMobile();
        signUpUntilCode("Mina Test", mobile);
        // Picks whichever of "1234" and "4321" differs from the real code, so the guess is always
        // wrong.
        enterCode(SERVER.lastCode(mobile).equals("1234") ? "4321" : "1234");
        next();
        // The server, which alone knows the code, refuses it.
        assertTrue(AppRun.until(() -> "The code is not correct".equals(ShadowToast.getTextOfLatestToast()), 10));
        enterCode("12");
        next();
        // A two-digit code is refused on the device with its own toast, before anything goes to
        // the server.
        assertEquals(wizard.getString(R.string.EnterVerificationCode), ShadowToast.getTextOfLatestToast());
        AppRun.until(() -> false, 0.3);
        assertFalse(session.isLoggedIn());
        assertEquals(0, page());
    }

    @Test
    public void backWalksCodeMobileNameAndAnEditedMobileIsRegisteredAgain() {
        String first = AppRun.newMobile(), second = AppRun.newMobile();
        signUpUntilCode("Omid Test", first);

        // Back walks the steps in reverse: code to mobile here, then mobile to name.
        wizard.onBackPressed();
        assertEquals(1, page());
        assertEquals(1, indicatorStep());
        assertFalse(wizard.findViewById(R.id.btnChangeNumber).isShown());
        wizard.onBackPressed();
        assertEquals(2, page());
        assertEquals(0, indicatorStep());

        // The mobile step keeps the first number until it is replaced, and the edited number is
        // sent again for a new code.
        next();
        assertEquals(1, page());
        field(NormalStep.MOB_TYPE).setText(second);
        next();
        assertTrue(AppRun.until(() -> page() == 0, 10));
        assertEquals(2, indicatorStep());
        assertEquals(second, session.getMobile());
        assertTrue(SERVER.lastCode(second) != null);

        wizard.onBackPressed();
        wizard.onBackPressed();
        // From the code step the first two backs only change steps; the third, on the name step,
        // finishes the wizard.
        assertFalse(wizard.isFinishing());
        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void loginSendsACodeToAMemberAndOpensVerification() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.edMobile)).setText(MEMBER);
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(AppRun.until(login::isFinishing, 10));
        assertEquals(VerificationNumber.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals(MEMBER, session.getMobile());
        // Login fills the session with the member's id and name before verification, but
        // isLoggedIn stays false until the code is checked.
        assertEquals(1, session.getUserId());
        assertEquals("Ali Test", session.getUsername());
        assertTrue(SERVER.lastCode(MEMBER) != null);
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void verificationWithTheSmsCodeWelcomesTheMemberAndGoesToSelectCity() throws Exception {
        VerificationNumber verification = logIn(MEMBER);
        enterDigits(verification, SERVER.lastCode(MEMBER));
        verification.findViewById(R.id.btnRegister).performClick();
        assertTrue(AppRun.until(session::isLoggedIn, 10));

        Dialog welcome = ShadowDialog.getLatestDialog();
        // The welcome line is the member's name, a fixed Persian word with a comma, then the
        // Welcome string.
        assertEquals("Ali Test عزیز، " + verification.getString(R.string.Welcome),
                ((TextView) welcome.findViewById(R.id.txtRegisterDone)).getText().toString());
        welcome.findViewById(R.id.btnContinue).performClick();
        assertEquals(SelectCity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertTrue(verification.isFinishing());
    }

    @Test
    public void verificationResendsTheCodeOrChangesTheNumberAfterTheCountdown() throws Exception {
        VerificationNumber verification = logIn(MEMBER);
        View resend = verification.findViewById(R.id.btnResendCode);
        // During the countdown back is ignored: the screen does not finish and resend stays
        // disabled.
        verification.onBackPressed();
        assertFalse(verification.isFinishing());
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());

        resend.performClick();
        assertFalse(resend.isEnabled());
        String toast = verification.getString(R.string.ResendCodeSuccess);
        assertTrue(AppRun.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10));
        enterDigits(verification, SERVER.lastCode(MEMBER));
        verification.findViewById(R.id.btnRegister).performClick();
        assertTrue(AppRun.until(session::isLoggedIn, 10));

        // A second log-in is used for change number, since the first verification has already
        // logged in.
        verification = logIn(MEMBER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        verification.findViewById(R.id.btnChangeNumber).performClick();
        Intent back = AppRun.nextStarted();
        // Change number sends the mobile back to Login as the "mobile" extra, which Login puts
        // into its field.
        assertEquals(MEMBER, back.getStringExtra("mobile"));
        Activity login = AppRun.open(back);
        assertEquals(MEMBER, ((EditText) login.findViewById(R.id.edMobile)).getText().toString());
        assertTrue(verification.isFinishing());
    }

    @Test
    public void loginRefusesABadOrUnknownMobileAndAWrongCode() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText mobile = login.findViewById(R.id.edMobile);
        mobile.setText("08120000001");
        login.findViewById(R.id.btnLogin).performClick();
        // The 08 prefix is refused on the device with a field error, so no request is made.
        assertEquals(login.getString(R.string.inputErrorIncorrectCellphone), mobile.getError().toString());

        mobile.setText(AppRun.newMobile());
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(AppRun.until(() -> "This mobile number is not registered".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertFalse(login.isFinishing());
        // An unknown number gets the server's toast, and no next screen is started.
        assertNull(AppRun.nextStarted());

        VerificationNumber verification = logIn(MEMBER);
        String code = SERVER.lastCode(MEMBER);
        enterDigits(verification, code.equals("1234") ? "4321" : "1234");
        verification.findViewById(R.id.btnRegister).performClick();
        assertTrue(AppRun.until(() -> "The code is not correct".equals(ShadowToast.getTextOfLatestToast()), 10));
        AppRun.until(() -> false, 0.3);
        assertFalse(session.isLoggedIn());
        // A wrong code does not make the server issue a new one; the last code stays the same.
        assertEquals(code, SERVER.lastCode(MEMBER));
    }

    // ---- the ways the users go -------------------------------------------------------------

    private void signUpUntilCode(String name, String mobile) {
        // Leaves the wizard on the code step with a code sent: fills the name and mobile, ticks
        // the laws, presses Next and waits up to 10 for page 0.
        wizard = Robolectric.buildActivity(RegisterWizard.class).setup().get();
        fillNameAndMobile(name, mobile);
        next();
        assertTrue(AppRun.until(() -> page() == 0, 10));
        assertNotEquals(null, SERVER.lastCode(mobile));
    }

    /**
     * Presses Next only once, after the name; the mobile is typed and the laws ticked, but sending
     * is left to the caller.
     */
    private void fillNameAndMobile(String name, String mobile) {
        field(NormalStep.NAME_TYPE).setText(name);
        next();
        field(NormalStep.MOB_TYPE).setText(mobile);
        ((CheckBox) wizard.findViewById(R.id.lawCheckBox)).setChecked(true);
    }

    /**
     * Logs in through Login and returns the VerificationNumber it started, with a code already
     * sent to that mobile.
     */
    private VerificationNumber logIn(String mobile) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.edMobile)).setText(mobile);
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(AppRun.until(login::isFinishing, 10));
        return AppRun.open(AppRun.nextStarted());
    }

    private void next() {
        wizard.findViewById(R.id.btnNext).performClick();
        // Running the looper after the click lets the pager change and the posted work finish
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int page() {
        return ((ViewPager) wizard.findViewById(R.id.stepViewpager)).getCurrentItem();
    }

    /**
     * StepperIndicator offers no reader for its step, so the private currentStep field is read by
     * reflection; any reflection failure becomes a test failure.
     */
    private int indicatorStep() {
        try {
            Field step = StepperIndicator.class.getDeclaredField("currentStep");
            step.setAccessible(true);
            return step.getInt(wizard.findViewById(R.id.stepperIndicator));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each NormalStep fragment carries its step type in its "step" argument, and the match gives
     * that step's edInput field.
     */
    private EditText field(int type) {
        for (Fragment f : wizard.getSupportFragmentManager().getFragments())
            if (f instanceof NormalStep && f.getArguments().getInt("step") == type)
                return f.getView().findViewById(R.id.edInput);
        throw new AssertionError("no step " + type);
    }

    private void enterCode(String code) {
        for (Fragment f : wizard.getSupportFragmentManager().getFragments())
            if (f instanceof VerificationFragment) {
                // The code step is the single VerificationFragment, so the first one found is
                // used.
                enterDigits(f.getView(), code);
                return;
            }
        throw new AssertionError("no code page");
    }

    private static void enterDigits(Activity screen, String code) {
        enterDigits(screen.getWindow().getDecorView(), code);
    }

    /**
     * Spreads the code over the four digit fields, one character each; a shorter code leaves the
     * rest empty, so "12" gives 1, 2, "", "", and characters past the fourth are dropped.
     */
    private static void enterDigits(View root, String code) {
        int[] ids = {R.id.digitOne, R.id.digitTow, R.id.digitTree, R.id.digitFour};
        for (int i = 0; i < ids.length; i++)
            ((EditText) root.findViewById(ids[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
    }
}
