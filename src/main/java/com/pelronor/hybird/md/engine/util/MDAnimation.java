/*
 * A process-wide switch for window transitions, checked by MDWindow on each transition.
 */
package com.pelronor.hybird.md.engine.util;

/**
 * 窗口切换动画："fade" 淡入淡出，其它值用默认动画
 */
public class MDAnimation {
    public static final String FADE = "fade";

    public static String currentWindowAnimation;
}
