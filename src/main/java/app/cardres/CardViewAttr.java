/*
 * Integer resource identifiers for the card view's attributes: background colour, corner radius,
 * elevation and maximum elevation, corner-overlap and compat-padding flags, a default style, and
 * content padding overall and per side.
 */
package app.cardres;

/**
 *cardres attr
 */

public final class CardViewAttr {
    public static final int cardBackgroundColor = 2130968800;
    public static final int cardCornerRadius = 2130968801;
    public static final int cardElevation = 2130968802;
    public static final int cardMaxElevation = 2130968804;
    public static final int cardPreventCornerOverlap = 2130968805;
    public static final int cardUseCompatPadding = 2130968806;
    /**
     * Because this value is assigned in the static block and not inline, it is not a compile-time
     * constant, so it is not inlined into other classes and cannot serve as a switch case label.
     */
    public static final int cardViewStyle;
    public static final int contentPadding = 2130968988;
    public static final int contentPaddingBottom = 2130968989;
    public static final int contentPaddingLeft = 2130968991;
    public static final int contentPaddingRight = 2130968992;
    public static final int contentPaddingTop = 2130968994;

    static {
        cardViewStyle = 2130968807;
    }
}
