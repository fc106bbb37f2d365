/*
 * Builds rounded, solid-colour button backgrounds; the two public methods differ only in colour.
 */
package com.pelronor.bcpcs.util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Button backgrounds drawn in code: rounded, blue when enabled, grey when disabled.
 */
public class BitmapUtil {

    public static Drawable createRoundCornerShapeDrawable() {
        return createRound(Color.parseColor("#003f98"));
    }

    public static Drawable createRoundDisableDrawable() {
        return createRound(Color.parseColor("#a6a6a6"));
    }

    private static Drawable createRound(int color) {
        GradientDrawable drawable = new GradientDrawable();
        // The radius is in pixels, not dp, so the corners look smaller on denser screens.
        drawable.setCornerRadius(8);
        drawable.setColor(color);
        // A new drawable is returned on every call, so views never share one.
        return drawable;
    }
}
