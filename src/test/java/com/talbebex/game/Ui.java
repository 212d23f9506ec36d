package com.talbebex.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/* finds views by their text in a tree built in code */
final class Ui {
    private Ui() { }

    static TextView text(View root, String start) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), start);
                if (found != null) return found;
            }
        return null;
    }
}
