/*
 * Converts dp to pixels, rounding: 3dp at density 1.5 gives 5.
 */
package com.pelronor.bcpcs.util;

import android.content.Context;

/**
 * 尺寸转换
 */
public class DensityUtil {

    /** dp to pixels, rounded. */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
