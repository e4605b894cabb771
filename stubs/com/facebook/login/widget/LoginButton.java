/*
 * Stand-in for the Facebook SDK view LoginButton.
 * Here clicking it signs in the account chosen with LoginManager.chooseAccount() at once and
 * reports onSuccess to the registered callback, or onCancel when no account was chosen.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
        setUp();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    private void setUp() {
        setOnClickListener(view -> logIn());
    }

    /** The permissions are not checked by this stand-in. */
    public void setPermissions(List<String> permissions) { }

    /**
     * Unlike the Facebook SDK, the callback fires on click and the callback manager is ignored.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        AccessToken token = LoginManager.getInstance().logInChosenAccount();
        if (callback == null) {
            return;
        }
        if (token == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new LoginResult(token));
        }
    }
}
