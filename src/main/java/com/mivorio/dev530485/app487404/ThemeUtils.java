package com.mivorio.dev530485.app487404;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the screen size and the theme's values.
 */
public final class ThemeUtils {
    /** The width, in dp, that a screen's column count is meant for. */
    private static final int REFERENCE_WIDTH_DP = 600;

    private ThemeUtils() {
    }

    public static boolean isLargeScreen(Context context) {
        // The size values form an ordered scale, so >= LARGE also takes XLARGE screens.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The reference width in pixels. */
    public static int getReferenceWidth(Context context) {
        // For example, density 1.5 gives 900 px and density 2.0 gives 1200 px. Rounding covers
        // fractional results.
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    /** The resource that the theme attribute names, or 0 when the theme has none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute gives
        // the final id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeId) {
        // 0 means no theme, matching what resolveAttribute gives for a missing attribute.
        return themeId == 0 ? context : new ContextThemeWrapper(context, themeId);
    }

    public static int getToolbarTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    public static int getSecondaryTextColor(Context context, int color) {
        return getColor(context, android.R.attr.textColorSecondary, color);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // Read against the context's theme. The fallback applies where the theme sets no color.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        // The array must not be read after recycle.
        a.recycle();
        return color;
    }
}
