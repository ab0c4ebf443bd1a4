/*
 * Shows a piece of text as a long toast in the middle of the screen.
 */
package com.telmezo.custom.helpers;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class NotificationsHelper {
    public static void showNotification(Context context, CharSequence text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        // Centre gravity with zero offsets replaces the toast's default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
