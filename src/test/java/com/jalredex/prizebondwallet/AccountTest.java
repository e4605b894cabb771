/*
 * Robolectric tests for the account screen, driven through helpers from the AppTest base class and
 * from LoginTest: signIn, next, click, type, dialogMessage, ok, restart and the switches setOnline
 * and setServiceUp. They check the validation messages, the offline and service-failure messages,
 * the server's replies, and that saved values come back after restart. The social-login test shows
 * that the account screen offers creating a password in place of changing one.
 */
package com.jalredex.prizebondwallet;

import static com.jalredex.prizebondwallet.LoginTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;

/** Account (from the drawer): name, mobile number, app PIN, change and create password. */
public class AccountTest extends AppTest {

    /**
     * Opens the drawer entry and returns the AccountActivity that main started next.
     */
    static AccountActivity openAccount(MainActivity main) {
        drawer(main, R.id.nav_Account);
        return next(main, AccountActivity.class);
    }

    /** Opens the account row's edit dialog, types the text and presses its OK; returns the dialog. */
    static Dialog edit(AccountActivity account, int row, String text) {
        account.findViewById(row).performClick();
        idle();
        Dialog dialog = latestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.lyContent)).getChildAt(0)).setText(text);
        click(dialog.getWindow().getDecorView(), "OK");
        return dialog;
    }

    static void logOut(MainActivity main) {
        drawer(main, R.id.nav_LogOut);
        // ok confirms the log-out prompt.
        ok();
    }

    /** Fills the fields with a valid password; with the service down, pressing the button says so. */
    static void failedRequestIsShown(Activity screen, String button, int... passwordFields) throws Exception {
        // Every password field gets the same valid value so validation passes and the request
        // reaches the service. The service is brought back up afterwards so the rest of the test
        // can reach it.
        for (int field : passwordFields)
            type(screen, field, "demo123");
        setServiceUp(false);
        click(screen, button);
        assertEquals(screen.getString(R.string.request_error), dialogMessage());
        setServiceUp(true);
    }

    @Test
    public void nameAndMobileAreSavedAndShown() throws Exception {
        MainActivity main = signIn();
        AccountActivity account = openAccount(main);
        assertEquals("Demo User", text(account, R.id.tvFullName));
        assertEquals("03001234567", text(account, R.id.tvMobileNo));

        // "Demo" has 4 characters, so the dialog accepts it and the length message appears only on
        // save. The mobile number, by contrast, is checked when its dialog's OK is pressed, and
        // that dialog stays open.
        edit(account, R.id.rlName, "Demo");
        shadowOf(account).clickMenuItem(R.id.action_Save);
        assertEquals(account.getString(R.string.fullname_len_validation), dialogMessage());
        edit(account, R.id.rlName, "Demo Person");
        Dialog mobile = edit(account, R.id.rlMobileNo, "0300123");
        assertEquals(account.getString(R.string.mobile_no_validation), dialogMessage());
        assertTrue(mobile.isShowing());
        ((EditText) ((ViewGroup) mobile.findViewById(R.id.lyContent)).getChildAt(0)).setText("03219876543");
        click(mobile.getWindow().getDecorView(), "OK");
        assertEquals("03219876543", text(account, R.id.tvMobileNo));

        // Going offline is caught on save, before anything is sent.
        setOnline(false);
        shadowOf(account).clickMenuItem(R.id.action_Save);
        assertEquals(account.getString(R.string.connection_error), dialogMessage());
        setOnline(true);
        shadowOf(account).clickMenuItem(R.id.action_Save);
        idle();
        assertEquals("Your account has been updated.", dialogMessage());
        ok();
        assertTrue(account.isFinishing());

        account = openAccount(main);
        assertEquals("Demo Person", text(account, R.id.tvFullName));
        assertEquals("03219876543", text(account, R.id.tvMobileNo));
        // After a restart the welcome bar shows the name the server now holds.
        assertEquals("Welcome, Demo Person", loginBar(restart())); // as the server now has it
    }

    @Test
    public void appPinIsSetAskedAtStartAndCleared() throws Exception {
        MainActivity main = signIn();
        AccountActivity account = openAccount(main);
        // "12" is refused with pin_validation, while "1234" is accepted and stored.
        edit(account, R.id.rlAppPin, "12");
        assertEquals(account.getString(R.string.pin_validation), dialogMessage());
        edit(account, R.id.rlAppPin, "1234");

        main = restart();
        PinCodeActivity pin = next(main, PinCodeActivity.class);
        type(pin, R.id.etPin, "1234");
        click(pin, "OK");
        assertTrue(pin.isFinishing());

        edit(openAccount(main), R.id.rlAppPin, "");
        // Drains the queue of started activities so the check below sees only the ones started by
        // the restart.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        main = restart();
        // With the PIN cleared, no activity started at launch may be PinCodeActivity.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            assertFalse(i.getComponent().getClassName().endsWith("PinCodeActivity"));
    }

    @Test
    public void changePasswordRefusalsThenLoginWithTheNewOne() throws Exception {
        MainActivity main = signIn();
        AccountActivity account = openAccount(main);
        assertEquals(View.GONE, account.findViewById(R.id.rlCreatePassword).getVisibility());
        account.findViewById(R.id.rlChangePassword).performClick();
        ChangePasswordActivity change = next(account, ChangePasswordActivity.class);
        failedRequestIsShown(change, "Change Password", R.id.etOldPassword, R.id.etNewPassword, R.id.etConfirmPassword);

        // Each row holds the old password, the new one, the confirmation and the expected message.
        // The rows run in order: "new12" has 5 characters and gets the length message, and only
        // the last row succeeds, leaving the success dialog for ok() below.
        String[][] cases = {
                {"demo123", "new12", "new12", change.getString(R.string.password_len_validation)},
                {"demo123", "newpass1", "newpass2", change.getString(R.string.password_compare_validation)},
                {"wrong-one", "newpass1", "newpass1", "Your current password is incorrect."},
                {"demo123", "newpass1", "newpass1", "Your password has been changed."},
        };
        for (String[] c : cases) {
            type(change, R.id.etOldPassword, c[0]);
            type(change, R.id.etNewPassword, c[1]);
            type(change, R.id.etConfirmPassword, c[2]);
            click(change, "Change Password");
            assertEquals(c[3], dialogMessage());
        }
        ok();
        assertTrue(change.isFinishing());

        logOut(main);
        logIn(openLogin(main), "demo@wallet.example", "newpass1");
        assertTrue(AppState.isPremium());
    }

    @Test
    public void socialAccountCreatesPasswordThenLogsInWithIt() throws Exception {
        LoginActivity login = openLogin(start(MainActivity.class));
        // The Facebook login gives an account with no password, so the screen hides Change
        // Password and offers Create Password.
        facebookLogIn(login, "fb-300", "Farah Khan", "farah@example.com");
        MainActivity main = restart();
        AccountActivity account = openAccount(main);
        assertEquals(View.GONE, account.findViewById(R.id.rlChangePassword).getVisibility());
        account.findViewById(R.id.rlCreatePassword).performClick();
        CreatePasswordActivity create = next(account, CreatePasswordActivity.class);
        // Opening Create Password finishes the account screen.
        assertTrue(account.isFinishing());
        // The mobile number is typed once here; failedRequestIsShown fills only the two password
        // fields.
        type(create, R.id.etMobileNo, "03451234567");
        failedRequestIsShown(create, "Create Password", R.id.etPassword, R.id.etConfirmPassword);

        type(create, R.id.etPassword, "farah12");
        type(create, R.id.etConfirmPassword, "farah12");
        click(create, "Create Password");
        assertEquals("Your password has been created.", dialogMessage());
        ok();
        assertTrue(create.isFinishing());

        logOut(main);
        // Logging out also clears the Facebook access token.
        assertNull(com.facebook.AccessToken.getCurrentAccessToken());
        logIn(openLogin(main), "farah@example.com", "farah12");
        // Once a password exists, the account screen shows Change Password after the next log-in.
        assertEquals(View.VISIBLE, openAccount(restart()).findViewById(R.id.rlChangePassword).getVisibility());
    }
}
