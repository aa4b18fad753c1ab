/*
 * Robolectric tests for logging in and out. They cover an email log-in that saves email and
 * password, a failure at each network step giving the form back, a wrong password clearing the
 * form, the next start logging in from the saved password, runtime permission prompts,
 * password-reset toasts, logging out from the Account tab, and the Facebook path. `Device.failing`
 * holds a pattern naming the request whose connection is lost, for example "users" or
 * "download/.*", each paired with the toast it causes. It stays set until a test resets it.
 * `start()` runs the start-up screen and returns the `LoginActivity` it hands on to. `tearDown`
 * clears the Facebook token that some tests set.
 */
package com.solrenia.whatup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.gson.JsonObject;
import com.solrenia.whatup.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {
    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the state this call prepares.
        Device.prepare();
    }

    @After
    public void tearDown() {
        // Keeps a Facebook token set here from carrying into later tests.
        AccessToken.setCurrentAccessToken(null);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static LoginActivity start() {
        // `StartUpActivity` has no form; it starts `LoginActivity`, which `Device.next` returns.
        return Device.next(Robolectric.buildActivity(StartUpActivity.class).setup().get());
    }

    @Test
    public void logInSavesEmailAndPassword() {
        String email = Device.signUp("Lea");
        // A first login lands on the terms screen.
        TermsActivity terms = Device.logIn(email);
        assertNotNull(User.getInstance().image);
        assertEquals("Lea", User.getInstance().firstName);
        assertEquals(email, prefs().getString("email", null));
        // `Device.PASSWORD` is the password the account was signed up with.
        assertEquals(Device.PASSWORD, prefs().getString("password", null));
        // The activity's `application` field holds the running application object.
        assertSame(RuntimeEnvironment.getApplication(), terms.application);
    }

    /** Types the email and password and taps Log in; a failure on the way gives the form back. */
    private static void failedLogIn(LoginActivity login, String email, String failing, String toast) {
        // Set before the tap, so this attempt meets the failure.
        Device.failing = failing;
        Device.type(login, R.id.email, email);
        Device.type(login, R.id.password, Device.PASSWORD);
        Device.click(login.findViewById(R.id.loginButton));
        // The button hides while the attempt runs. Its return to visible marks the end of the
        // failure handling.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loginButton).getVisibility());
        Device.idleUntil(() -> login.findViewById(R.id.loginButton).getVisibility() == View.VISIBLE);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionLostOnTheWayGivesFormBack() {
        String email = Device.signUp("Con");
        LoginActivity login = start();
        // Each failing request gives its own toast: the "users" request, the picture download,
        // then the organizations.
        failedLogIn(login, email, "users", "Authentication failed. (server)");
        failedLogIn(login, email, "download/.*", "Your picture could not be loaded, please try again");
        failedLogIn(login, email, "organizations", "Your data could not be loaded, please try again");
        // With no failure set, the same filled-in form now logs in and reaches the terms screen.
        Device.failing = null;
        Device.click(login.findViewById(R.id.loginButton));
        TermsActivity terms = Device.next(login);

        // Still logged in by Facebook, the app starts while the events can't be had: the start
        // screen, which has no form, hands on to the Login screen, which gives its form back.
        BaseApplication.isLoggedIn = true;
        AccessToken.setCurrentAccessToken(new AccessToken("made-up-token", "100000000000000", "10001",
                Arrays.asList("public_profile", "email"), null, null, null, null, null));
        // Only the events request fails this time.
        Device.failing = "events";
        LoginActivity again = start();
        Device.idleUntil(() -> again.findViewById(R.id.loginButton).getVisibility() == View.VISIBLE);
        // The toast is the same one used when organizations fail.
        assertEquals("Your data could not be loaded, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordGivesFormBack() {
        String email = Device.signUp("Wes");
        LoginActivity login = start();
        Device.type(login, R.id.email, email);
        Device.type(login, R.id.password, "wrong1");
        Device.click(login.findViewById(R.id.loginButton));
        Device.idleUntil(() -> login.findViewById(R.id.loginButton).getVisibility() == View.VISIBLE);
        assertEquals("Authentication failed. (firebase)", ShadowToast.getTextOfLatestToast());
        // The wrong password empties the email field and saves no password.
        assertEquals("", ((EditText) login.findViewById(R.id.email)).getText().toString());
        assertFalse(prefs().contains("password"));
    }

    @Test
    public void nextStartLogsInBySavedPassword() {
        // Entering saves the password, so the next start logs in by itself.
        Device.enter("Ned");
        LoginActivity login = start();
        // The form is hidden while the saved login runs.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loginButton).getVisibility());
        // Ned has already been through the terms, so the login goes straight to the main pager.
        PagerFragmentActivity pager = Device.next(login);
        assertEquals("Ned", User.getInstance().firstName);
        assertSame(RuntimeEnvironment.getApplication(), pager.application);
    }

    /** The user answers the system's permission request. */
    private static String answer(LoginActivity login, int result, String... granted) {
        // The next started activity is the system's permission request.
        Intent request = shadowOf(login).getNextStartedActivity();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Grants only the permissions named in `granted`. An empty list grants nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // The result array holds `result` twice, for the first two names asked.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
        // A condition that is already true just idles once, letting the queued result work run.
        Device.idleUntil(() -> true);
        // The first name asked shows which request this answer was for.
        return names[0];
    }

    @Test
    public void permissionsAskedBeforeLoggingIn() {
        Device.enter("Pam");
        // Pam has entered before, so a saved password exists. The permissions are then withdrawn.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = shadowOf(Robolectric.buildActivity(StartUpActivity.class).setup().get()).getNextStartedActivity();
        // The controller is kept so the activity can be paused and resumed.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        LoginActivity login = controller.get();
        assertEquals(Manifest.permission.READ_PHONE_STATE, answer(login, PackageManager.PERMISSION_GRANTED,
                Manifest.permission.READ_PHONE_STATE));
        // Location refused: the app explains and sends the user to the settings.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answer(login, PackageManager.PERMISSION_DENIED));
        AlertDialog dialog = Device.dialog();
        assertEquals("Location Permission", shadowOf(dialog).getTitle().toString());
        Device.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The dialog's positive button opens the app's details settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
        // Back from the settings it asks again; granted, the saved password logs in.
        controller.pause().resume();
        answer(login, PackageManager.PERMISSION_GRANTED, Manifest.permission.ACCESS_FINE_LOCATION);
        PagerFragmentActivity pager = Device.next(login);
    }

    /** Location refused, the form still logs in; the app then just has no fix. */
    @Test
    public void logInWithLocationRefused() {
        String email = Device.signUp("Ria");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LoginActivity login = start();
        // Location is refused, yet the form logs in and reaches the terms screen.
        answer(login, PackageManager.PERMISSION_DENIED);
        Device.type(login, R.id.email, email);
        Device.type(login, R.id.password, Device.PASSWORD);
        Device.click(login.findViewById(R.id.loginButton));
        TermsActivity terms = Device.next(login);
    }

    @Test
    public void forgotPasswordToastsOutcome() {
        String email = Device.signUp("Fay");
        LoginActivity login = start();
        // A signed-up email gets the sent toast. An unknown address gets the error toast.
        for (String[] c : new String[][]{{email, "Password Reset email has been sent"}, {"nobody@example.com", "Password Reset email error"}}) {
            Device.click(login.findViewById(R.id.forgotPassword));
            AlertDialog dialog = Device.dialog();
            ((EditText) shadowOf(dialog).getView()).setText(c[0]);
            Device.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            Device.idleUntil(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void logOutFromAccountTab() {
        PagerFragmentActivity pager = Device.enter("Lou");
        Device.click(pager.findViewById(R.id.accountOverlay));
        assertEquals("Account", ((android.widget.TextView) pager.findViewById(R.id.title)).getText().toString());
        // Logging out opens the login screen with the form visible and the saved password removed.
        Device.click(pager.findViewById(R.id.logoutItem));
        LoginActivity login = Device.next(pager);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
        assertFalse(prefs().contains("password"));
    }

    @Test
    public void facebookLogIn() {
        LoginActivity login = start();
        Device.click(login.findViewById(R.id.fbLoginButton));
        // Tapping the Facebook button hides the form.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loginButton).getVisibility());
        // The app's listener and the button itself both start Facebook's log-in screen.
        Intent facebook = null;
        // Two activities are started and both must be Facebook's. `facebook` keeps the second,
        // which then receives the cancel.
        for (int i = 0; i < 2; i++) {
            facebook = shadowOf(login).getNextStartedActivity();
            assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        }
        // Cancelled there, the form comes back.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());

        // Facebook hands back a token; on the next start loginFlow asks Graph for the profile.
        String email = Device.signUp("Fio");
        AccessToken.setCurrentAccessToken(new AccessToken("made-up-token", "100000000000000", "10001",
                Arrays.asList("public_profile", "email"), null, null, null, null, null));
        // Running the SDK's background work inline makes the Graph request happen during
        // `start()`. The old executor is restored straight after.
        Executor executor = FacebookSdk.getExecutor();
        FacebookSdk.setExecutor(Runnable::run);
        LoginActivity again = start();
        FacebookSdk.setExecutor(executor);
        // Without Facebook's servers no profile comes: the form comes back.
        Device.idleUntil(() -> again.findViewById(R.id.loginButton).getVisibility() == View.VISIBLE);
        // No profile arrives, so no next screen is started.
        assertNull(shadowOf(again).getNextStartedActivity());

        // From the profile Graph would give on: POST users links the account of that email, whose
        // picture comes from the server, and the log-in goes on as an email log-in does.
        JsonObject profile = new JsonObject();
        profile.addProperty("user_id", "10001");
        profile.addProperty("first_name", "Fio");
        profile.addProperty("last_name", "Tester");
        profile.addProperty("email", email);
        // The connection lost for POST users or for the picture gives the form back.
        for (String[] failing : new String[][]{{"users", "Authentication failed. (server)"}, {"download/.*", "Your picture could not be loaded, please try again"}}) {
            // Hides the form as a real attempt would, so the wait can see it come back.
            again.loginVisibility(View.INVISIBLE);
            Device.failing = failing[0];
            // Calls the success path directly with the profile and the Facebook user id.
            again.loginFbSuccess(profile, "10001");
            Device.idleUntil(() -> again.findViewById(R.id.loginButton).getVisibility() == View.VISIBLE);
            assertEquals(failing[1], ShadowToast.getTextOfLatestToast());
        }
        Device.failing = null;
        // With no failure set, the success path reaches the terms screen. It stores the Facebook
        // id and loads the picture.
        again.loginFbSuccess(profile, "10001");
        TermsActivity terms = Device.next(again);
        assertEquals("10001", User.getInstance().fbId);
        assertNotNull(User.getInstance().image);
    }
}
