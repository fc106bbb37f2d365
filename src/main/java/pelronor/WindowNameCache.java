/*
 * Keeps window parameters in a static map keyed by window name; put replaces any earlier entry
 * with the same name.
 */
package pelronor;

import com.pelronor.hybird.md.engine.entity.WindowParam;

import java.util.HashMap;

/**
 * The parameters of the open windows, by window name.
 */
public class WindowNameCache {
    private static final HashMap<String, WindowParam> windows = new HashMap<>();

    public static void put(String name, WindowParam param) {
        windows.put(name, param);
    }

    public static void remove(String name) {
        windows.remove(name);
    }
}
