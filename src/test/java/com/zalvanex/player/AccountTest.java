/*
 * Drives MainActivity and SettingsActivity through AppTest's helpers against the shared
 * ServiceStub, covering sign-in, account creation, the catalogue's load and retry, the minute
 * reload after a session ends, and sign-out. Forms are filled by finding fields by hint, then sent
 * by tapping a button, and results are awaited on the looper clock. Some tests change the shared
 * service, its requireApproval flag or its sessions, or the endpoint property, and put shared
 * settings back afterwards so later tests see them as before.
 */
package com.zalvanex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1 sign in, J2 create account, J3 the catalogue's loading, J22 sign out. */
public class AccountTest extends AppTest {
    /**
     * Only visible views are searched, in depth-first order, and the first EditText whose hint
     * matches wins; with none, the AssertionError names the hint.
     */
    static EditText field(View root, String hint) {
        for (View view : views(root)) if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        throw new AssertionError("No field " + hint);
    }

    @Test public void signInChecksTheFormShowsTheServiceAnswerAndLoadsTheChannels() throws Exception {
        MainActivity main = launch(MainActivity.class);
        await("the sign-in form", () -> shows(screen(main), "Good TV."));
        click(text(screen(main), "Sign in"));
        // Sending the empty form shows this message on the screen itself.
        assertTrue(shows(screen(main), "Enter your email address and password."));
        // The address keeps its surrounding spaces, and the later sign-in with the same text still
        // succeeds.
        field(screen(main), "Email address").setText(" asha@zalvanex.test ");
        field(screen(main), "Password").setText("not-my-password");
        click(text(screen(main), "Sign in"));
        await("the refusal", () -> shows(screen(main), "The email address or password did not match."));
        field(screen(main), "Password").setText("watch-live-tv");
        // Turning the phone, or leaving the app for a moment, keeps the form as typed.
        Configuration turned = new Configuration(main.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The first launched controller goes through a turn to landscape and a full pause, stop,
        // restart and resume; the next tap signs in without refilling the fields, so the typed
        // text survived.
        launched.get(0).configurationChange(turned).pause().stop().restart().resume();
        click(text(screen(main), "Sign in"));
        // 12 is the number of catalogue entries, the same count ChannelLibrary holds, not the
        // number of distinct channels.
        await("the channels", () -> main.channels.size() == 12);
        assertEquals(12, ChannelLibrary.all().size());
        assertFalse(shows(screen(main), "Good TV."));
    }

    @Test public void aPendingAccountIsToldItWaitsForApproval() throws Exception {
        // AppApi is called directly, with no activity, so the status and message come straight
        // from the service's refusal.
        AppApi.ApiError refusal = null;
        try { new AppApi().login("ravi@zalvanex.test", "awaiting-approval"); } catch (AppApi.ApiError error) { refusal = error; }
        assertEquals(403, refusal.status);
        assertEquals("Your account is waiting for administrator approval.", refusal.getMessage());
    }

    /** Opens the create-account dialog, fills it and sends it. */
    static AlertDialog register(MainActivity main, String name, String email, String password) {
        click(text(screen(main), "Create account"));
        // The form is the newest AlertDialog, since tapping Create account opens it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        fill(dialog, name, email, password);
        return dialog;
    }

    static void fill(AlertDialog dialog, String name, String email, String password) {
        // The form's fields live in the dialog's own window, not the activity's, so the search
        // starts at the dialog's decor view.
        View form = dialog.getWindow().getDecorView();
        field(form, "Your name").setText(name);
        field(form, "Email address").setText(email);
        field(form, "Password (10+ characters)").setText(password);
        // The dialog stays open after a refusal, so the same dialog can be filled and sent again.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    static String confirmation(AlertDialog form) throws Exception {
        // A different AlertDialog becoming the latest marks the service's answer; its message is
        // then read.
        await("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != form);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test public void createAccountChecksTheFormAndConfirms() throws Exception {
        MainActivity main = launch(MainActivity.class);
        await("the sign-in form", () -> shows(screen(main), "Create account"));
        // A five-letter password fails the 10-character rule in the form.
        AlertDialog dialog = register(main, "Meera Nair", "asha@zalvanex.test", "short");
        View form = dialog.getWindow().getDecorView();
        assertTrue(shows(form, "Enter your name, email and a password of at least 10 characters."));
        fill(dialog, "Meera Nair", "asha@zalvanex.test", "a-long-password");
        // The refusal shows inside the still-open form, which is why the earlier decor view is
        // checked again.
        await("the service's answer", () -> shows(form, "An account with this email address already exists."));
        fill(dialog, "Meera Nair", "meera@zalvanex.test", "a-long-password");
        assertEquals("You can now sign in with your email and password.", confirmation(dialog));

        // The flag lives on the service shared by the whole class, so finally turns it off even
        // when the assertion fails.
        service.requireApproval = true;
        try {
            assertTrue(confirmation(register(main, "Dev Pillai", "dev@zalvanex.test", "a-long-password")).contains("waiting for administrator approval"));
        } finally {
            service.requireApproval = false;
        }
    }

    @Test public void aFailedLoadSaysSoAndTheRefreshButtonTriesAgain() throws Exception {
        signIn();
        String endpoint = System.getProperty("zalvanex.endpoint");
        // The endpoint is changed only while the activity launches, so its first load fails;
        // finally puts the old value back.
        System.setProperty("zalvanex.endpoint", "http://127.0.0.1:9");
        MainActivity main;
        try { main = launch(MainActivity.class); } finally { System.setProperty("zalvanex.endpoint", endpoint); }
        await("the failure", () -> shows(screen(main), "Could not refresh channels. Tap refresh to try again."));
        // A fresh AppApi made after the endpoint is restored is put in place, so the retry reaches
        // the service.
        main.api = new AppApi();
        // The refresh control is looked up on the Live screen, so the test switches there first.
        click(described(screen(main), "Live"));
        click(described(screen(main), "Refresh channels"));
        await("the channels", () -> main.channels.size() == 12);
        assertFalse(shows(screen(main), "Could not refresh channels."));
    }

    @Test public void theMinuteReloadBringsTheSignInFormOnceTheSessionEnds() throws Exception {
        MainActivity main = home();
        // Clearing the service's sessions ends the sign-in on the server side only; advancing the
        // main looper 61 seconds lets the minute reload run and find it gone.
        service.sessions.clear();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await("the sign-in form", () -> shows(screen(main), "Good TV."));
    }

    @Test public void signOutClearsTheSessionTheStateAndTheLibrary() throws Exception {
        MainActivity main = home();
        // A favourite is stored first so that sign-out can be seen wiping the viewing state.
        new ViewingState(main).toggle("reel-1");
        SettingsActivity settings = launch(SettingsActivity.class);
        click(text(screen(settings), "Sign out"));
        // Sign-out waits for this confirmation before acting.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertNull(CookieManager.getInstance().getCookie(AppApi.ORIGIN));
        assertTrue(new ViewingState(main).favorites().isEmpty());
        assertTrue(ChannelLibrary.all().isEmpty());
        // The next started activity is MainActivity, and the settings screen finishes itself.
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
