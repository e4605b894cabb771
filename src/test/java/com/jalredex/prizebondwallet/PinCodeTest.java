package com.jalredex.prizebondwallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;

/** The app PIN: set under Account, asked by PinCodeActivity at the next start. */
public class PinCodeTest extends AppTest {
    /** Account (from the drawer) > App PIN: types the PIN in the dialog and taps OK. */
    static Dialog setPin(MainActivity main, String pin) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_Account, 0);
        AccountActivity account = next(main, AccountActivity.class);
        account.findViewById(R.id.rlAppPin).performClick();
        Dialog dialog = latestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.lyContent)).getChildAt(0)).setText(pin);
        ((ViewGroup) dialog.findViewById(R.id.lyFooter)).getChildAt(1).performClick(); // OK
        idle();
        return dialog;
    }

    /** A new start of the app (a new process) with the saved log-in. */
    MainActivity restart() throws Exception {
        freshStart();
        return signIn();
    }

    static void enterPin(Activity pinScreen, String pin) {
        EditText field = pinScreen.findViewById(R.id.etPin);
        field.setText(pin);
        ((ViewGroup) field.getParent()).getChildAt(2).performClick(); // OK
        idle();
    }

    @Test
    public void pinIsAskedAtNextStart() throws Exception {
        assertFalse(setPin(signIn(), "1234").isShowing());

        MainActivity main = restart();
        PinCodeActivity pin = next(main, PinCodeActivity.class);
        enterPin(pin, "1234");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertFalse(main.isFinishing());

        // An empty PIN removes it: the start after that asks none.
        setPin(main, "");
        assertNull(shadowOf(restart()).getNextStartedActivity());
    }

    @Test
    public void wrongPinRefusedAndLeavingClosesApp() throws Exception {
        setPin(signIn(), "1234");

        MainActivity main = restart();
        PinCodeActivity pin = next(main, PinCodeActivity.class);
        enterPin(pin, "9999");
        assertEquals(pin.getString(R.string.pin_wrong), dialogMessage());
        assertEquals("", ((EditText) pin.findViewById(R.id.etPin)).getText().toString());
        assertFalse(pin.isFinishing());

        pin.onBackPressed();
        assertTrue(pin.isFinishing());
        assertTrue(main.isFinishing());
    }
}
