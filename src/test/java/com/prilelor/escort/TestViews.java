package com.prilelor.escort;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds views in the code-built screens, which give their views no ids. */
final class TestViews {
    private TestViews() {}

    /** The first view of the type whose text contains text, or of the type at all when text is null. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().contains(text))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
