/*
 * Drives the signed-out and signed-in account flows through the real activities and fragments
 * under Robolectric. Taps send Volley requests to the ApiStub started by ApiTest, and each test
 * then checks both the UI (toasts, visibility, the next activity) and the records in api.db.
 * Navigation helpers build on each other: openLogin reaches LoginActivity through the drawer and
 * settings, and openRegistration and openReset go on from there. Each step crosses screens with
 * follow, which builds the next activity from the intent the previous one started. Because answers
 * arrive on other threads, SessionManager and api.db are read only after waitFor.
 */
package com.evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evterex.fragments.DatePickerFragment;
import com.evterex.fragments.PersonalDataFragment;
import com.evterex.fragments.SettingsFragment;
import com.evterex.stub.api.Db;
import com.facebook.login.LoginManager;
import com.vk.sdk.VKSdk;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/** The account jobs from the home screen: log in, Facebook and VK, register, reset password, personal data, settings. */
public class AccountTest extends ApiTest {

    /**
     * Resetting here, and not in the tests that pick dates, also covers a test that fails halfway.
     */
    @After
    public void clearPickedDate() {
        // static in the app, kept by Robolectric from one test to the next
        DatePickerFragment.selectedDate = 0;
    }

    // ------------------------------------------------------------ helpers

    private static <T extends Fragment> T shown(Activity activity, Class<T> type) {
        // Only the support fragment manager is searched, and the cast requires a
        // StartScreenActivity. isVisible passes over fragments that are added but hidden or
        // detached, so the first visible match is returned, or null when none is shown yet.
        for (Fragment f : ((StartScreenActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
        }
        return null;
    }

    /** Drawer -> Settings; the settings screen's view. */
    private static View openSettings(StartScreenActivity home) {
        home.findViewById(R.id.buyerSettings).performClick();
        // The click commits the fragment transaction asynchronously, so the settings screen is
        // fetched only once it is visible.
        waitFor(() -> shown(home, SettingsFragment.class) != null);
        return shown(home, SettingsFragment.class).getView();
    }

    /** The next activity started, leaving out permission requests. */
    private static Intent nextStarted(Activity from) {
        Intent intent;
        do {
            // getNextStartedActivity removes each intent from the shadow's queue, so an intent
            // skipped here is gone for good. Intents with no component are passed over, and a null
            // ends the loop once the queue is empty.
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Follows the next activity started. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        // The class name is compared before building, so landing on another screen fails right
        // here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the started intent, so
        // the new screen sees the extras the app passed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** From the app's start: drawer -> Settings -> Sign in. */
    private LoginActivity openLogin() {
        StartScreenActivity home = startApp();
        View settings = openSettings(home);
        Button entry = settings.findViewById(R.id.buttonLogOut);
        // Signed out, the button carries the sign-in label and the personal data row is disabled,
        // which also shows that no session leaked in from an earlier test.
        assertEquals(str(R.string.entry), entry.getText().toString());
        assertFalse(settings.findViewById(R.id.layoutPersonalDataSeller).isEnabled());
        entry.performClick();
        return follow(home, LoginActivity.class);
    }

    /**
     * setText sends no key events or IME actions; the screen still reads the text when a button is
     * clicked.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void idle() {
        // One 50 ms slice of the main looper, enough for work posted by a click to run, with no
        // condition to wait on.
        waitFor(() -> true);
    }

    private static void pickItem(View field, int index) {
        // The click opens a list dialog; clickOnItem picks the row by index on the most recent
        // AlertDialog.
        field.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** Taps the date field, picks the day in the picker and confirms. */
    private static void pickDate(Activity activity, View field, LocalDate date) {
        field.performClick();
        // The picker is a framework fragment, not a support one, and is found by the tag the app
        // gives it, spelt DatePikerFragment.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("DatePikerFragment") != null);
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("DatePikerFragment");
        // The picker counts months from zero, like java.util.Calendar, so 17 May 1990 is passed as
        // 1990, 4, 17.
        picker.onDayOfMonthSelected(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        // Lets the confirmed date reach the field before the caller reads it.
        idle();
    }

    private static LocalDate day(String seconds) {
        // The API keeps the birthday as epoch seconds in a string. Comparing local dates in the
        // system zone checks the day that was picked, not the exact instant stored.
        return Instant.ofEpochSecond(Long.parseLong(seconds)).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The home screen the app opened after a sign-in, with Favourites and History enabled. */
    private static void assertHomeSignedIn(Activity from) {
        // Signing in starts a fresh StartScreenActivity, and the enabled Favourites and History
        // buttons are what mark a signed-in home.
        StartScreenActivity home = follow(from, StartScreenActivity.class);
        assertTrue(home.findViewById(R.id.buyerFavoriteStore).isEnabled());
        assertTrue(home.findViewById(R.id.buyerHistory).isEnabled());
    }

    private Db.Account account(String email) {
        // The first account with that e-mail, or null when the API holds none.
        return api.db.accounts.stream().filter(a -> a.email.equals(email)).findFirst().orElse(null);
    }

    // ------------------------------------------------------------ log in

    @Test
    public void logInFromSettingsOpensHomeWithFavouritesAndHistory() {
        LoginActivity login = openLogin();
        type(login, R.id.editTextEmail, "user@example.com");
        type(login, R.id.editTextPassword, "secret");
        login.findViewById(R.id.buttonSignIn).performClick();
        // The session is written when the API's answer is handled, so everything below is read
        // only after that.
        waitFor(SessionManager::isLoggedIn);

        assertEquals(api.db.accounts.get(0).token, SessionManager.getToken());
        assertEquals(api.db.accounts.get(0).barcode, SessionManager.getDiscountMyId());
        assertEquals(str(R.string.welcome), ShadowToast.getTextOfLatestToast());
        assertHomeSignedIn(login);
    }

    @Test
    public void logInCatchesEmptyFieldsAndAWrongPassword() {
        LoginActivity login = openLogin();
        type(login, R.id.editTextEmail, "user@example.com");
        // Only the e-mail is filled, so the form stops with field_empty. One idle slice is enough
        // because no answer is awaited.
        login.findViewById(R.id.buttonSignIn).performClick();
        idle();
        assertEquals(str(R.string.field_empty), ShadowToast.getTextOfLatestToast());

        // Both fields are now filled but the password is wrong, so the refusal comes from the API
        // and shows the error text.
        type(login, R.id.editTextPassword, "wrong");
        login.findViewById(R.id.buttonSignIn).performClick();
        View error = login.findViewById(R.id.textErrorLogin);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertFalse(SessionManager.isLoggedIn());
        // Nothing with a component was started, so the user stays on the login screen.
        assertNull(nextStarted(login));
    }

    // ------------------------------------------------------------ Facebook and VK

    @Test
    public void facebookSignInRegistersTheAccountAndLogsIn() {
        // Sets the id, name and e-mail that the Facebook login reports to the app in this test.
        LoginManager.setAccount("1029384756", "Olga Fb", "olga@example.com");
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_button_fb).performClick();
        waitFor(SessionManager::isLoggedIn);

        Db.Account a = account("olga@example.com");
        // A social account stores its provider, and the provider's user id takes the place of a
        // password.
        assertEquals("fb", a.provider);
        assertEquals("1029384756", a.password);
        assertEquals("Olga Fb", a.fullName);
        assertEquals(a.token, SessionManager.getToken());
        assertHomeSignedIn(login);
    }

    @Test
    public void vkSignInRegistersTheAccountAndLogsIn() {
        VKSdk.setAccount("55667788", "Petr", "Vk", "petr@example.com");
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_button_vk).performClick();
        waitFor(SessionManager::isLoggedIn);

        Db.Account a = account("petr@example.com");
        assertEquals("vk", a.provider);
        assertEquals("55667788", a.password);
        // The VK first and last names are joined with a space to form the full name.
        assertEquals("Petr Vk", a.fullName);
        assertEquals(a.barcode, SessionManager.getDiscountMyId());
        assertHomeSignedIn(login);
    }

    @Test
    public void socialSignInWithoutAnAccountLeavesTheScreenUsable() {
        // Null values make both social logins report no account.
        LoginManager.setAccount(null, null, null);
        VKSdk.setAccount(null, null, null, null);
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_button_fb).performClick();
        login.findViewById(R.id.login_button_vk).performClick();
        idle();
        assertFalse(SessionManager.isLoggedIn());
        // Still only the two seeded accounts, so neither button registered anything.
        assertEquals(2, api.db.accounts.size());
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutSignIn).getVisibility());

        // These are the second seeded account's credentials, which shows the screen still signs in
        // after the failed social attempts.
        type(login, R.id.editTextEmail, "anna@example.com");
        type(login, R.id.editTextPassword, "secret2");
        login.findViewById(R.id.buttonSignIn).performClick();
        waitFor(SessionManager::isLoggedIn);
        assertEquals(api.db.accounts.get(1).token, SessionManager.getToken());
    }

    @Test
    public void socialSignInWithoutEmailOrWithATakenEmailFails() {
        // Neither provider reports an e-mail, so each button stops with its own toast and no
        // account is made.
        LoginManager.setAccount("1", "No Mail", null);
        VKSdk.setAccount("2", "No", "Mail", null);
        LoginActivity login = openLogin();
        View form = login.findViewById(R.id.layoutSignIn);
        login.findViewById(R.id.login_button_fb).performClick();
        idle();
        assertEquals(str(R.string.no_email_in_fb), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, form.getVisibility());
        login.findViewById(R.id.login_button_vk).performClick();
        idle();
        assertEquals(str(R.string.no_email_in_vk), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, form.getVisibility());

        // the e-mail of an account registered with a password
        LoginManager.setAccount("3", "Ivan Fb", "user@example.com");
        login.findViewById(R.id.login_button_fb).performClick();
        // The API refuses the registration because a password account already owns the e-mail, and
        // the app shows error_sign_in last.
        waitFor(() -> str(R.string.error_sign_in).equals(ShadowToast.getTextOfLatestToast()));
        // showedToast searches every toast shown so far, since the API's own message is not the
        // latest one.
        assertTrue(ShadowToast.showedToast("This email address has already been taken."));
        assertEquals(View.VISIBLE, form.getVisibility());
        assertFalse(SessionManager.isLoggedIn());
        assertEquals(2, api.db.accounts.size());
    }

    // ------------------------------------------------------------ register

    private RegistrationActivity openRegistration() {
        // Registration is reached from the login screen, so each registration test first walks
        // through openLogin.
        LoginActivity login = openLogin();
        login.findViewById(R.id.buttonRegistration).performClick();
        return follow(login, RegistrationActivity.class);
    }

    @Test
    public void registerSendsEveryFieldAndLogsIn() {
        RegistrationActivity reg = openRegistration();
        type(reg, R.id.editTextNamePersonalData, "Maria Ivanova");
        type(reg, R.id.editTextEmailReg, "maria@example.com");
        type(reg, R.id.editTextPasswordReg, "maria123");
        type(reg, R.id.editTextPhonePersonalData, "+7 900 111-22-33");
        type(reg, R.id.editTextCity, "Samara");
        // As the asserts below confirm, index 1 of the gender list is the woman entry and index 1
        // of the marital list is married.
        pickItem(reg.findViewById(R.id.editTextGenderPersonalData), 1);
        pickItem(reg.findViewById(R.id.editTextMarriedPersonalData), 1);
        pickDate(reg, reg.findViewById(R.id.editTextCalendarPersonalData), LocalDate.of(1990, 5, 17));
        ((CheckBox) reg.findViewById(R.id.checkBoxChildrenPersonalData)).setChecked(true);
        // The decor view is the window's root, so text() can search the whole activity.
        View root = reg.getWindow().getDecorView();
        assertEquals(str(R.string.woman), text(root, R.id.editTextGenderPersonalData));
        assertEquals(str(R.string.married_true), text(root, R.id.editTextMarriedPersonalData));
        // The registration form writes the date as day/month/year with no zero padding.
        assertEquals("17/5/1990", text(root, R.id.editTextCalendarPersonalData));

        reg.findViewById(R.id.buttonSavePersonalData).performClick();
        waitFor(SessionManager::isLoggedIn);

        Db.Account a = account("maria@example.com");
        assertEquals("maria123", a.password);
        // A password account has an empty provider, unlike the fb and vk accounts.
        assertEquals("", a.provider);
        assertEquals("Maria Ivanova", a.fullName);
        assertEquals("+7 900 111-22-33", a.phone);
        assertEquals("Samara", a.address);
        // Choices reach the API as strings. The woman entry, married and the checked children box
        // are each 1, and the untouched car box is 0.
        assertEquals("1", a.gender);
        assertEquals("1", a.married);
        assertEquals("1", a.hasChildren);
        assertEquals("0", a.hasCar);
        assertEquals(LocalDate.of(1990, 5, 17), day(a.birthday));
        assertEquals(a.token, SessionManager.getToken());
        assertHomeSignedIn(reg);
    }

    @Test
    public void registerShowsTheApisFieldErrors() {
        RegistrationActivity reg = openRegistration();
        View button = reg.findViewById(R.id.buttonSavePersonalData);
        View badEmail = reg.findViewById(R.id.incorrectEmailReg);
        View shortPassword = reg.findViewById(R.id.shotPasswordReg);
        View taken = reg.findViewById(R.id.emailNotAvailableReg);
        // With only the password filled, the form stops locally with field_empty.
        type(reg, R.id.editTextPasswordReg, "secret7");
        button.performClick();
        idle();
        assertEquals(str(R.string.field_empty), ShadowToast.getTextOfLatestToast());

        type(reg, R.id.editTextEmailReg, "not-an-email");
        type(reg, R.id.editTextPasswordReg, "123");
        button.performClick();
        // The malformed e-mail and the three-character password are both flagged, while the
        // taken-e-mail notice stays hidden.
        waitFor(() -> badEmail.getVisibility() == View.VISIBLE && shortPassword.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, taken.getVisibility());

        // This is the second seeded account's e-mail, so only the taken notice shows. The form
        // hides the e-mail error with GONE but the password error with INVISIBLE.
        type(reg, R.id.editTextEmailReg, "anna@example.com");
        type(reg, R.id.editTextPasswordReg, "long enough");
        button.performClick();
        waitFor(() -> taken.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, badEmail.getVisibility());
        assertEquals(View.INVISIBLE, shortPassword.getVisibility());
        assertFalse(SessionManager.isLoggedIn());
        // None of the three attempts added an account.
        assertEquals(2, api.db.accounts.size());
    }

    // ------------------------------------------------------------ reset password

    private ResetPasswordActivity openReset() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.textForgotPassword).performClick();
        return follow(login, ResetPasswordActivity.class);
    }

    @Test
    public void resetPasswordSendsTheEmailAndShowsTheAnswer() {
        ResetPasswordActivity reset = openReset();
        type(reset, R.id.emailForReset, "anna@example.com");
        reset.findViewById(R.id.buttonResetPassword).performClick();
        // The screen closes itself after a successful request, so finishing marks the answer as
        // handled.
        waitFor(reset::isFinishing);
        assertEquals(str(R.string.reset_password_result), ShadowToast.getTextOfLatestToast());
        // The API records each reset request by e-mail, and exactly one was made.
        assertEquals(java.util.List.of("anna@example.com"), api.db.passwordResets);
    }

    @Test
    public void resetPasswordCatchesEmptyUnknownAndInvalidEmails() {
        ResetPasswordActivity reset = openReset();
        View button = reset.findViewById(R.id.buttonResetPassword);
        View unknown = reset.findViewById(R.id.notRegisterEmail);
        View invalid = reset.findViewById(R.id.incorrectEmail);
        // An empty field is caught before any request, with the enter_email toast.
        button.performClick();
        idle();
        assertEquals(str(R.string.enter_email), ShadowToast.getTextOfLatestToast());

        // A well-formed address that the API does not know shows the not-registered notice.
        type(reset, R.id.emailForReset, "nobody@example.com");
        button.performClick();
        waitFor(() -> unknown.getVisibility() == View.VISIBLE);

        // A malformed address shows the invalid notice and hides the not-registered one again as
        // INVISIBLE.
        type(reset, R.id.emailForReset, "nobody");
        button.performClick();
        waitFor(() -> invalid.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, unknown.getVisibility());
        assertFalse(reset.isFinishing());
        assertTrue(api.db.passwordResets.isEmpty());
    }

    // ------------------------------------------------------------ personal data

    private View openPersonalData(StartScreenActivity home) {
        // The row is enabled only when signed in, so callers run signIn before startApp.
        openSettings(home).findViewById(R.id.layoutPersonalDataSeller).performClick();
        waitFor(() -> shown(home, PersonalDataFragment.class) != null);
        View form = shown(home, PersonalDataFragment.class).getView();
        // The form appears only once the profile has loaded, so this waits for the answer and not
        // just for the fragment.
        waitFor(() -> form.findViewById(R.id.layoutPersonalData).getVisibility() == View.VISIBLE);
        return form;
    }

    @Test
    public void personalDataLoadsEditsAndSavesTheProfile() {
        signIn();
        StartScreenActivity home = startApp();
        View form = openPersonalData(home);
        // This is the API's own account object, so its fields show what the save actually wrote.
        Db.Account a = api.db.accounts.get(0);
        assertEquals("Ivan Petrov", text(form, R.id.editTextNamePersonalData));
        assertEquals("Kazan", text(form, R.id.editTextCityPersonalData));
        assertEquals(str(R.string.man), text(form, R.id.editTextGenderPersonalData));
        assertEquals(str(R.string.married_false), text(form, R.id.editTextMarriedPersonalData));
        assertTrue(((CheckBox) form.findViewById(R.id.checkBoxAutoPersonalData)).isChecked());

        ((EditText) form.findViewById(R.id.editTextNamePersonalData)).setText("Ivan Sidorov");
        ((EditText) form.findViewById(R.id.editTextCityPersonalData)).setText("Moscow");
        pickItem(form.findViewById(R.id.editTextMarriedPersonalData), 1);
        ((CheckBox) form.findViewById(R.id.checkBoxChildrenPersonalData)).setChecked(true);
        pickDate(home, form.findViewById(R.id.editTextCalendarPersonalData), LocalDate.of(1985, 3, 5));
        form.findViewById(R.id.buttonSavePersonalData).performClick();
        waitFor(() -> str(R.string.data_save).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ivan Sidorov", a.fullName);
        assertEquals("Moscow", a.address);
        assertEquals("1", a.married);
        assertEquals("1", a.hasChildren);
        // Gender was left alone, so the seeded man entry goes back as 2.
        assertEquals("2", a.gender);
        assertEquals(LocalDate.of(1985, 3, 5), day(a.birthday));

        form.findViewById(R.id.imageBackButtonSeller).performClick();
        waitFor(() -> shown(home, PersonalDataFragment.class) == null);
        // The phone is changed directly in api.db, so the number shown next proves the form was
        // reloaded from the API.
        a.phone = "+7 900 999-99-99";
        View again = openPersonalData(home);
        // Volley may hand over its cached profile first; the API's answer follows
        waitFor(() -> "Ivan Sidorov".equals(text(again, R.id.editTextNamePersonalData)));
        assertEquals("+7 900 999-99-99", text(again, R.id.editTextPhonePersonalData));
        assertEquals(str(R.string.married_true), text(again, R.id.editTextMarriedPersonalData));
        // The profile form shows the birthday as dd.MM.yyyy, unlike the registration form's
        // 17/5/1990.
        assertEquals("05.03.1985", text(again, R.id.editTextCalendarPersonalData));
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxChildrenPersonalData)).isChecked());
    }

    @Test
    public void personalDataWithARevokedTokenShowsTheApisMessage() {
        signIn();
        StartScreenActivity home = startApp();
        // The session keeps the old token, which the API no longer accepts.
        api.db.accounts.get(0).token = "revoked";
        openSettings(home).findViewById(R.id.layoutPersonalDataSeller).performClick();
        waitFor(() -> "Your request was made with invalid credentials.".equals(ShadowToast.getTextOfLatestToast()));
        View form = shown(home, PersonalDataFragment.class).getView();
        // The load failed, so the progress cover is never taken off the form.
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutProgressBarPersonalData).getVisibility());
    }

    @Test
    public void aRefusedSaveUncoversTheFormAgain() {
        signIn();
        StartScreenActivity home = startApp();
        View form = openPersonalData(home);
        // The token is revoked after the form has loaded, so only the save request is refused.
        api.db.accounts.get(0).token = "revoked";
        ((EditText) form.findViewById(R.id.editTextNamePersonalData)).setText("Ivan Sidorov");
        form.findViewById(R.id.buttonSavePersonalData).performClick();
        waitFor(() -> "Your request was made with invalid credentials.".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the progress cover is gone and the form is usable again, while the API
        // kept the old name.
        assertEquals(View.GONE, form.findViewById(R.id.layoutProgressBarPersonalData).getVisibility());
        assertEquals("Ivan Petrov", api.db.accounts.get(0).fullName);
    }

    // ------------------------------------------------------------ settings

    @Test
    public void settingsKeepTheNotificationSwitchAndShowAbout() {
        signIn();
        StartScreenActivity home = startApp();
        View settings = openSettings(home);
        SwitchCompat notification = settings.findViewById(R.id.switchNotification);
        assertFalse(notification.isChecked());
        // The whole row is tapped, not the switch itself, and each tap flips both the switch and
        // the stored setting.
        settings.findViewById(R.id.layoutNotificationSeller).performClick();
        assertTrue(notification.isChecked());
        assertTrue(SessionManager.getNotification());
        settings.findViewById(R.id.layoutNotificationSeller).performClick();
        assertFalse(notification.isChecked());
        assertFalse(SessionManager.getNotification());

        settings.findViewById(R.id.layoutApplicationSeller).performClick();
        idle();
        // The about dialog is a support DialogFragment, found by its tag.
        DialogFragment about = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("About application");
        assertNotNull(about);
        assertTrue(about.getDialog().isShowing());
        about.getDialog().findViewById(R.id.imageCloseAboutApplication).performClick();
        idle();
        // Closing it removes the fragment rather than only hiding the dialog.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("About application"));
    }

    @Test
    public void logOutClearsTheSessionAndDisablesFavouritesAndHistory() {
        signIn();
        StartScreenActivity home = startApp();
        assertTrue(home.findViewById(R.id.buyerFavoriteStore).isEnabled());
        // Logging out takes effect at once, so the session is checked without waiting.
        openSettings(home).findViewById(R.id.buttonLogOut).performClick();

        assertFalse(SessionManager.isLoggedIn());
        // The signed-out session falls back to the demo token and an empty discount id.
        assertEquals("demo", SessionManager.getToken());
        assertEquals("", SessionManager.getDiscountMyId());
        // Logging out also starts a fresh home screen, where Favourites and History are disabled.
        StartScreenActivity after = follow(home, StartScreenActivity.class);
        assertFalse(after.findViewById(R.id.buyerFavoriteStore).isEnabled());
        assertFalse(after.findViewById(R.id.buyerHistory).isEnabled());
    }
}
