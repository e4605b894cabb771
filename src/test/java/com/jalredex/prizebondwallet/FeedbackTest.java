/*
 * Sends feedback from the dashboard's options menu. It checks the form's checks, the request the
 * service receives and the mail it sends. It also covers the refused and offline cases and the
 * signed-in form, where the e-mail is filled and locked.
 */
package com.jalredex.prizebondwallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;

/** Feedback, opened from the dashboard's options menu. */
public class FeedbackTest extends AppTest {
    /**
     * Drains every pending start, so that next sees the Feedback screen rather than the guest's
     * log-in prompt.
     */
    static FeedbackActivity openFeedback(MainActivity main) {
        while (shadowOf(main).getNextStartedActivity() != null) ; // a guest's log-in screen
        shadowOf(main).clickMenuItem(R.id.action_Feedback);
        return next(main, FeedbackActivity.class);
    }

    /** Fills the form (a null e-mail is left as it is) and taps Send. */
    static void send(FeedbackActivity feedback, String email, String message) {
        // The Send button has no id used here: it is the second child of the third child of the
        // e-mail field's parent.
        EditText emailField = feedback.findViewById(R.id.etEmail);
        // Null keeps what is already there, as with a signed-in user's locked e-mail.
        if (email != null) emailField.setText(email);
        ((EditText) feedback.findViewById(R.id.etMessage)).setText(message);
        ((ViewGroup) ((ViewGroup) emailField.getParent()).getChildAt(2)).getChildAt(1).performClick();
        // Sending runs as a task whose result is posted, so idle must run before the reply dialog
        // exists.
        idle();
    }

    @Test
    public void guestFeedbackIsCheckedAndSent() {
        FeedbackActivity feedback = openFeedback(start(MainActivity.class));
        assertTrue(feedback.findViewById(R.id.etEmail).isEnabled());

        // The checks run in order: a missing e-mail, then a malformed one, then an empty message.
        // None of them sends anything.
        send(feedback, "", "Nice app");
        assertEquals(feedback.getString(R.string.required_email_validation), dialogMessage());
        send(feedback, "me@example", "Nice app");
        assertEquals(feedback.getString(R.string.email_validation), dialogMessage());
        send(feedback, "me@example.com", "");
        assertEquals(feedback.getString(R.string.required_message_validation), dialogMessage());
        assertTrue(server.feedback.isEmpty());

        send(feedback, "me@example.com", "Nice app");
        assertEquals("Thank you for your feedback.", dialogMessage());
        JsonObject sent = server.feedback.get(0);
        assertEquals("me@example.com", sent.get("Email").getAsString());
        assertEquals("Nice app", sent.get("Message").getAsString());
        assertEquals("Android Guest", sent.get("FullName").getAsString());
        assertEquals("support@wallet.example", server.outbox.get(0).to);
        // Confirming the thank-you alert closes the form.
        ok();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void refusedOrOfflineFeedbackStaysOpen() {
        FeedbackActivity feedback = openFeedback(start(MainActivity.class));
        // A message of spaces gets the refusal alert, and after OK the form stays open.
        send(feedback, "me@example.com", "   ");
        assertEquals("Please write your feedback first.", dialogMessage());
        ok();
        assertFalse(feedback.isFinishing());

        // Offline, the connection alert is shown and nothing reaches the service.
        setOnline(false);
        send(feedback, "me@example.com", "Nice app");
        assertEquals(feedback.getString(R.string.connection_error), dialogMessage());
        assertTrue(server.feedback.isEmpty());
    }

    @Test
    public void signedInEmailIsFilledAndLocked() {
        FeedbackActivity feedback = openFeedback(signIn());
        EditText email = feedback.findViewById(R.id.etEmail);
        assertEquals("demo@wallet.example", email.getText().toString());
        assertFalse(email.isEnabled());

        // Null leaves the locked e-mail as filled, and the sent record carries the account's name.
        send(feedback, null, "Please add more draws");
        JsonObject sent = server.feedback.get(0);
        assertEquals("demo@wallet.example", sent.get("Email").getAsString());
        assertEquals("Demo User", sent.get("FullName").getAsString());
    }
}
