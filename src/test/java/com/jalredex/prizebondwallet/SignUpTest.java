/*
 * Drives the sign-up screen opened from the login screen. One test submits valid details, confirms
 * the success dialog, hands control back to login and checks that the wallet opens with the new
 * account as current user and its e-mail and password saved. The other walks a table of bad
 * inputs, each matched to its validation message, then tries an e-mail that is already registered,
 * then tries while offline. Every attempt goes through fill, which re-enters all five fields
 * before submitting.
 */
package com.jalredex.prizebondwallet;

import static com.jalredex.prizebondwallet.LoginTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sign up from the log-in screen. */
public class SignUpTest extends AppTest {

    /**
     * Enters the five fields in form order and only then taps Sign Up, so the screen validates the
     * complete form on every call, including fields passed as empty strings.
     */
    static void fill(SignUpActivity signUp, String name, String email, String password, String confirm, String mobile) {
        type(signUp, R.id.etFullName, name);
        type(signUp, R.id.etEmail, email);
        type(signUp, R.id.etPassword, password);
        type(signUp, R.id.etConfirmPassword, confirm);
        type(signUp, R.id.etMobileNo, mobile);
        click(signUp, "Sign Up");
    }

    @Test
    public void signUpReturnsToLoginWithTheNewAccountAndLogsIn() {
        LoginActivity login = openLogin(start(MainActivity.class));
        click(login, "Sign Up");
        SignUpActivity signUp = next(login, SignUpActivity.class);
        fill(signUp, "Sara Ahmed", "sara@example.com", "secret1", "secret1", "03331234567");
        assertEquals("Your account has been created. You can log in now.", dialogMessage());
        ok();

        // The wallet is expected to open only after sign-up hands back to login, and the checks
        // below show that login went on with the newly created account.
        handBack(login, signUp);
        next(login, WalletActivity.class);
        assertEquals("Sara Ahmed", AppState.getCurrentUser().fullName);
        assertEquals("sara@example.com", prefs().getUsername());
        assertEquals("secret1", prefs().getPassword());
    }

    @Test
    public void signUpRefusesBadInputTakenEmailAndOffline() {
        LoginActivity login = openLogin(start(MainActivity.class));
        click(login, "Sign Up");
        SignUpActivity signUp = next(login, SignUpActivity.class);
        // Each row holds name, e-mail, password, confirm, mobile, then the expected message's
        // resource id kept as a string so the table stays String[][]. Each row breaks exactly one
        // rule: for example "Sara" trips the full-name length check, and "0333123456" (10 digits,
        // against the valid 11) trips the mobile-number check.
        String[][] cases = {
                {"", "sara@example.com", "secret1", "secret1", "03331234567", "" + R.string.required_fullname_validation},
                {"Sara", "sara@example.com", "secret1", "secret1", "03331234567", "" + R.string.fullname_len_validation},
                {"Sara Ahmed", "", "secret1", "secret1", "03331234567", "" + R.string.required_email_validation},
                {"Sara Ahmed", "sara@", "secret1", "secret1", "03331234567", "" + R.string.email_validation},
                {"Sara Ahmed", "sara@example.com", "", "", "03331234567", "" + R.string.required_password_validation},
                {"Sara Ahmed", "sara@example.com", "12345", "12345", "03331234567", "" + R.string.password_len_validation},
                {"Sara Ahmed", "sara@example.com", "secret1", "secret2", "03331234567", "" + R.string.password_compare_validation},
                {"Sara Ahmed", "sara@example.com", "secret1", "secret1", "", "" + R.string.required_mobile_no_validation},
                {"Sara Ahmed", "sara@example.com", "secret1", "secret1", "0333123456", "" + R.string.mobile_no_validation},
        };
        for (String[] c : cases) {
            fill(signUp, c[0], c[1], c[2], c[3], c[4]);
            // The resource id is parsed back and resolved to its text, so the dialog is compared
            // with the actual message and not the id.
            assertEquals(signUp.getString(Integer.parseInt(c[5])), dialogMessage());
        }

        // This e-mail is expected to exist already on the server, so the attempt is refused by
        // name and the screen must stay open.
        fill(signUp, "Sara Ahmed", "demo@wallet.example", "secret1", "secret1", "03331234567");
        assertEquals("An account with the e-mail demo@wallet.example already exists.", dialogMessage());
        ok();
        assertFalse(signUp.isFinishing());

        // Once offline, submitting valid details must show the connection error, and the empty
        // server outbox shows that no request was sent.
        setOnline(false);
        fill(signUp, "Sara Ahmed", "sara@example.com", "secret1", "secret1", "03331234567");
        assertEquals(signUp.getString(R.string.connection_error), dialogMessage());
        assertTrue(server.outbox.isEmpty());
    }
}
