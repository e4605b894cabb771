/*
 * Static shortcuts for showing toasts and AlertDialogs from a given context. The alerts have one
 * OK button and cannot be dismissed any other way. The confirm dialogs call the supplied listener
 * on the positive button, while the negative button just closes the dialog. The three-argument
 * showConfirm always shows the logout text from resources with YES and NO buttons, whatever title
 * it is given.
 */
package com.jalredex.prizebondwallet.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.jalredex.prizebondwallet.R;

public final class DialogHelper {
    /**
     * Here message is a string resource id; the String overload below shows literal text.
     */
    public static Toast showToast(Context context, int message){
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    public static Toast showToast(Context context, String message){
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    public static void showAlert(Context context, String title, int message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setCancelable(false);
        // A negative button with a null listener only dismisses. Since setCancelable(false) blocks
        // back presses and outside taps, this button is the only way to close the alert.
        builder.setNegativeButton("OK", null);
        builder.create().show();
    }

    public static void showAlert(Context context, String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setCancelable(false);
        builder.setNegativeButton("OK", null);
        builder.create().show();
    }

    /**
     * This dialog stays cancelable and has only an OK button, which runs lnrYes.
     */
    public static void showConfirm(Context context, String title, String message, DialogInterface.OnClickListener lnrYes){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("OK", lnrYes);
        builder.create().show();
    }

    public static void showConfirm(Context context, String title, DialogInterface.OnClickListener lnrYes){
        // No message can be passed: the body is always R.string.alert_text_logout.
        showLogoutConfirm(context, title, "YES", "NO", lnrYes);
    }

    private static void showLogoutConfirm(Context context, String title, String yes, String no, DialogInterface.OnClickListener lnrYes){
        showLogoutDialog(context, title, yes, no, lnrYes);
    }

    private static void showLogoutDialog(Context context, String title, String yes, String no, DialogInterface.OnClickListener lnrYes){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(R.string.alert_text_logout);

        builder.setPositiveButton(yes, lnrYes);
        builder.setNegativeButton(no, null);
        // builder.show() creates and shows the dialog in one step.
        builder.show();
    }

    public static void showTwoButtonDialog(Context context, String title, String message, String yes, String no, DialogInterface.OnClickListener lnrYes){
            // Only forwards to the private method; the resulting dialog stays cancelable.
            showTwoButtonDialog2(context, title, message, yes, no, lnrYes);
    }

    private static void showTwoButtonDialog2(Context context, String title, String message, String yes, String no, DialogInterface.OnClickListener lnrYes){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(yes, lnrYes);
        builder.setNegativeButton(no, null);
        builder.show();
    }
}
