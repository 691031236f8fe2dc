package com.mivorio.dev530485.app487404;

import android.content.Context;

/**
 * The app's own theme, icon, name and layout variant.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The theme set for the application as a whole, or 0 when it sets none.
     */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** 1 for the layouts of large screens, 0 for the others. */
    public static int getLayoutVariant(Context context) {
        return ThemeUtils.isLargeScreen(context) ? 1 : 0;
    }

    /**
     * The icon resource set for the application, or 0 when it sets none.
     */
    public static int getAppIconRes(Context context) {
        return context.getApplicationInfo().icon;
    }

    /** The app's name, as the launcher shows it under the given icon. */
    public static String getAppName(Context context, int iconRes) {
        // loadLabel falls back to the package name when the application has no label.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
