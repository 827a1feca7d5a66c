package esa.co.za.esa;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** Finds views on a screen as a user sees them: by kind or by the text they show; a screen's search and progress. */
final class Views {
    private Views() {
    }

    /** The first view of that kind in the tree, depth first. */
    static View find(View view, Class<?> kind) {
        if (kind.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view showing exactly that text. */
    static View byText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether a progress dialog is still up. */
    static boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    static MenuItem searchItem(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.app_bar_search);
    }

    /** Opens the toolbar's search and submits the query. */
    static void search(Activity a, String query) {
        searchItem(a).expandActionView();
        ((SearchView) searchItem(a).getActionView()).setQuery(query, true);
    }
}
