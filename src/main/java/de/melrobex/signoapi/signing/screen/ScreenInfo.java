/*
 * Captures the system display's pixel size and horizontal and vertical dpi once, at construction,
 * from Resources.getSystem(). The getters return those stored values, while getScreenSize reads
 * the metrics afresh on each call.
 */
package de.melrobex.signoapi.signing.screen;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Size;

public class ScreenInfo {

    private Pair<Float, Float> readDpi() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Pair.create(metrics.xdpi, metrics.ydpi);
    }

    private int width;
    private int height;
    private float xdpi;
    private float ydpi;

    public ScreenInfo() {
        width = getScreenSize().getWidth();
        height = getScreenSize().getHeight();
        xdpi = readDpi().first;
        ydpi = readDpi().second;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getXdpi() {
        return xdpi;
    }

    public float getYdpi() {
        return ydpi;
    }

    public Size getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

}
