package com.talbebex.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.stream.Collectors;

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

    /* a private field's value; owner is the object, or the class for a static field */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /* what the engine stand-in logged since the last ShadowLog.clear(), one line a call */
    static String engine() {
        return ShadowLog.getLogsForTag("engine").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }
}
