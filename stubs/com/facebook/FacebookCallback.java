/*
 * Stand-in for the Facebook SDK interface FacebookCallback.
 * Here it is the plain outcome callback of a Facebook login.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.facebook;

public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
