/*
 * Sets an app PIN from the account screen, then checks at the next start that a wrong PIN is
 * refused and that leaving the PIN screen closes it together with the main activity.
 */
package com.jalredex.prizebondwallet;

import static com.jalredex.prizebondwallet.AccountTest.edit;
import static com.jalredex.prizebondwallet.AccountTest.openAccount;
import static com.jalredex.prizebondwallet.LoginTest.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Test;

/** The app PIN: set under Account, asked by PinCodeActivity at the next start. */
public class PinCodeTest extends AppTest {
    @Test
    public void wrongPinRefusedAndLeavingClosesApp() throws Exception {
        edit(openAccount(signIn()), R.id.rlAppPin, "1234");

        MainActivity main = restart();
        PinCodeActivity pin = next(main, PinCodeActivity.class);
        // A wrong PIN shows the wrong-PIN message and empties the field for another try, leaving
        // the screen open.
        type(pin, R.id.etPin, "9999");
        click(pin, "OK");
        assertEquals(pin.getString(R.string.pin_wrong), dialogMessage());
        assertEquals("", ((EditText) pin.findViewById(R.id.etPin)).getText().toString());
        assertFalse(pin.isFinishing());

        // Back is the only way out, and it ends the app rather than skipping the PIN.
        pin.onBackPressed();
        assertTrue(pin.isFinishing());
        assertTrue(main.isFinishing());
    }
}
