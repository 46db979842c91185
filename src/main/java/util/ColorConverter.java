/*
 * Converts six-digit hex colour strings to integer RGB and HSL components and back. The HSL paths
 * go through hexToRgb and rgbToHex and use ColorUtils for the maths, scaling its 0..1 saturation
 * and lightness to 0..100.
 */
package util;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

/**
 * Converts six-digit hex colours (no '#') to and from RGB components (0..255) and HSL components:
 * hue 0..360, saturation and lightness 0..100.
 */
public class ColorConverter {

    public int[] hexToRgb(String hex) {
        int color = Integer.parseInt(hex, 16);
        return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
    }

    public int[] hexToHsl(String hex) {
        int[] rgb = hexToRgb(hex);
        float[] hsl = new float[3];
        ColorUtils.RGBToHSL(rgb[0], rgb[1], rgb[2], hsl);
        // For example, "ff8000" gives RGB 255, 128, 0; ColorUtils yields hue about 30.1,
        // saturation 1 and lightness 0.5, so the result is {30, 100, 50}.
        return new int[]{Math.round(hsl[0]), Math.round(hsl[1] * 100), Math.round(hsl[2] * 100)};
    }

    public String rgbToHex(int red, int green, int blue) {
        return String.format("%02x%02x%02x", red, green, blue);
    }

    public String hslToHex(int hue, int saturation, int lightness) {
        int color = ColorUtils.HSLToColor(new float[]{hue, saturation / 100f, lightness / 100f});
        return rgbToHex(Color.red(color), Color.green(color), Color.blue(color));
    }
}
