/*
 * Reads colours from the current theme and from a given style through obtainStyledAttributes, and
 * keeps each style's primary text colour in a process-wide map so it can be looked up later
 * without a Context. obtainStyle builds one TypedArray holding both text colours in STYLE_COLORS
 * order. readColor takes index 0 and adjustColor takes index 1, and each recycles the array, so an
 * array from obtainStyle must go to exactly one of them. getStyleResource stores readColor's
 * result in swatchColors, and getSwatchColor reads it back, so a style has to pass through
 * getStyleResource first or its swatch is DEFAULT_COLOR.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.SparseIntArray;
import android.util.TypedValue;

/**
 * Reads colours from the theme and from the toolbar's style (the one the theme's toolbar_theme
 * attribute names): its primary text colour is the colour of the toolbar's text and icons, its
 * secondary text colour the dimmer variant shown for a switched-off indicator.
 */
public final class ThemeUtils {

    /**
     * The colour the screens start with before the theme is read, and the one a style without a
     * primary text colour yields.
     */
    static final int DEFAULT_COLOR = 0xdfffffff;

    /** Read by obtainStyle, in ascending order as obtainStyledAttributes wants them. */
    private static final int[] STYLE_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    /** Swatch colours of the styles that getStyleResource has read, by style id. */
    private static final SparseIntArray swatchColors = new SparseIntArray();

    /**
     * Only static members, so no instance is ever made.
     */
    private ThemeUtils() {
    }

    /**
     * The resource the theme attribute attr points to, such as the style of R.attr.toolbar_theme,
     * or 0 when the theme doesn't set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();

        // With resolveRefs true, references are followed to the final resource; false from
        // resolveAttribute means the theme lacks the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;

        return value.resourceId;
    }

    /**
     * The colour that the theme attribute attr holds (the default colour of a colour state list),
     * or 0 when the theme doesn't set it.
     */
    public static int resolveColor(Context context, int attr) {
        // The single-attribute array makes the colour index 0 of the result.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // The 0 fallback can't be told apart from a theme colour whose value is 0.
        int color = a.getColor(0, 0);

        // The colour is read before this because a recycled TypedArray must not be read again.
        a.recycle();

        return color;
    }

    /**
     * The text colours of the style styleRes, for readColor and adjustColor, which each read one
     * and recycle the array.
     */
    public static TypedArray obtainStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, STYLE_COLORS);
    }

    /** The style's primary text colour. Recycles style. */
    public static int readColor(TypedArray style) {
        // Index 0 is textColorPrimary, following STYLE_COLORS.
        int color = style.getColor(0, DEFAULT_COLOR);

        style.recycle();

        return color;
    }

    /** The style's secondary text colour, or color when the style has none. Recycles style. */
    public static int adjustColor(TypedArray style, int color) {
        // Index 1 is textColorSecondary; passing the primary colour as color lets a style with no
        // secondary keep the primary.
        int adjusted = style.getColor(1, color);

        style.recycle();

        return adjusted;
    }

    /**
     * Reads the style styleRes and remembers its primary text colour for getSwatchColor. Returns
     * styleRes.
     */
    public static int getStyleResource(Context context, int styleRes) {
        // put replaces any earlier entry for the same id, so reading a style again refreshes its
        // swatch.
        swatchColors.put(styleRes, readColor(obtainStyle(context, styleRes)));

        return styleRes;
    }

    /** The colour that getStyleResource read for the style styleId. */
    public static int getSwatchColor(int styleId) {
        // A style never given to getStyleResource also yields DEFAULT_COLOR, just like a style
        // without a primary text colour.
        return swatchColors.get(styleId, DEFAULT_COLOR);
    }
}
