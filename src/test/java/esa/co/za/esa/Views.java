package esa.co.za.esa;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds views on a screen as a user sees them: by kind or by the text they show. */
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
}
