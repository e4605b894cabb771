/*
 * Drives the forgot-password screen reached from the log-in screen and checks the dialog it shows,
 * the mail that reaches the server's outbox and whether the screen closes. Each test gets a fresh
 * screen from open, which taps the "Forgot password?" text on the log-in activity and takes the
 * activity that tap started.
 */
package com.jalredex.prizebondwallet;

import static com.jalredex.prizebondwallet.LoginTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Forgot password, from the log-in screen. */
public class ForgotPasswordTest extends AppTest {

    static ForgotPasswordActivity open() {
        LoginActivity login = openLogin(start(MainActivity.class));
        click(login, "Forgot password?");
        return next(login, ForgotPasswordActivity.class);
    }

    @Test
    public void knownEmailGetsResetMail() {
        ForgotPasswordActivity forgot = open();
        type(forgot, R.id.etEmail, "demo@wallet.example");
        click(forgot, "Reset Password");
        assertEquals("We have sent password reset instructions to demo@wallet.example.", dialogMessage());
        // Exactly one mail goes out, to the typed address, and its body carries a "/reset/" path.
        assertEquals(1, server.outbox.size());
        assertEquals("demo@wallet.example", server.outbox.get(0).to);
        assertTrue(server.outbox.get(0).body.contains("/reset/"));
        // The screen finishes only once the success dialog is confirmed; in the unknown-address
        // case below, confirming leaves it open.
        ok();
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void emptyMalformedAndUnknownEmailsRefused() {
        ForgotPasswordActivity forgot = open();
        // With nothing typed, the required-address message comes first; the later steps reuse the
        // same screen, and each typing overwrites the field.
        click(forgot, "Reset Password");
        assertEquals(forgot.getString(R.string.required_email_validation), dialogMessage());
        type(forgot, R.id.etEmail, "demo@wallet");
        click(forgot, "Reset Password");
        assertEquals(forgot.getString(R.string.email_validation), dialogMessage());

        // A well-formed address with no account is refused by the server, not by the form check,
        // and no mail is sent.
        type(forgot, R.id.etEmail, "nobody@wallet.example");
        click(forgot, "Reset Password");
        assertEquals("No account was found with the e-mail nobody@wallet.example.", dialogMessage());
        ok();
        assertFalse(forgot.isFinishing());
        assertTrue(server.outbox.isEmpty());
    }
}
