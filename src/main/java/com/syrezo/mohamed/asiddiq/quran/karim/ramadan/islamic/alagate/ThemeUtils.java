package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme holds; 0 when it holds none. */
    static int resolveColorAttr(Context context, int attr) {
        return colorOf(context.getTheme(), attr, 0);
    }

    /** The resource id an attribute of the context's theme points at; 0 when none. */
    static int resolveResourceAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a referencing attribute leaves the referenced resource id in
        // data instead of following it.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The context's theme with the given style laid over it, as a toolbar's theme overlay is. */
    static Resources.Theme getThemeById(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Works on a copy, so the context's own theme is left unchanged.
        theme.setTo(context.getTheme());
        // force true lets the style replace values the theme already sets.
        theme.applyStyle(themeId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        // White when the theme gives no primary text colour.
        return colorOf(theme, android.R.attr.textColorPrimary, 0xffffffff);
    }

    static int getAccentColor(Resources.Theme theme, int defaultColor) {
        return colorOf(theme, R.attr.colorAccent, defaultColor);
    }

    /** Resolves a colour or colour-state-list attribute to its default colour. */
    private static int colorOf(Resources.Theme theme, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references down to the final value.
        if (!theme.resolveAttribute(attr, value, true))
            return defaultColor;
        // An inline colour such as #ff0000 ends here.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        // A colour resource, which may be a state list, gives its default colour.
        if (value.resourceId != 0)
            return ResourcesCompat.getColorStateList(theme.getResources(), value.resourceId, theme).getDefaultColor();
        return defaultColor;
    }
}
