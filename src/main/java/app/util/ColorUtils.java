package app.util;

import android.graphics.Color;

public class ColorUtils {
    /** White for a dark colour, black for a light one (perceived brightness). */
    public static int getContrastColor(String color) {
        int c = Color.parseColor(color);
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
