/*
 * Shows long-duration Snackbar warnings with a red background and white text on the given view.
 * Three wrappers supply fixed messages for no results, disabled GPS and missing connectivity. A
 * null view makes every call do nothing.
 */
package esa.co.za.helpers;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import esa.co.za.esa.R;

public class SnackbarHelper {
    public static void CreateWarning(View view, Context context, String message) {
        // Snackbar.make needs a view from which to find a parent for the bar, so nothing is shown
        // when none is given.
        if (view != null) {
            Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.notificationRed));
            // snackbar_text is the support library's id for the bar's message view; it is
            // recoloured so the text stays readable on the red background.
            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(context.getResources().getColor(R.color.white));
            snackbar.setAction("Action", null).show();
            snackbar.show();
        }
    }

    public static void CreateWarning_NoFollowers(View view, Context context) {
        String message = "No results found";
        CreateWarning(view, context, message);
    }

    public static void CreateWarning_GPS(View view, Context context) {
        String message = "GPS is disabled.";
        CreateWarning(view, context, message);
    }

    public static void CreateWarning_Connection(View view, Context context) {
        String message = "Please check your internet connection.";
        CreateWarning(view, context, message);
    }
}
