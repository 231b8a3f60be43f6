/*
 * Integer resource identifiers for the card view's dark and light background colours and its
 * shadow start and end colours.
 */
package app.cardres;

/**
 *cardres color*/

public final class CardViewColor {
    /**
     * These two values come from the static block, so unlike the shadow colours they are not
     * compile-time constants.
     */
    public static final int cardview_dark_background;
    public static final int cardview_light_background;
    public static final int cardview_shadow_end_color = 2131099828;
    public static final int cardview_shadow_start_color = 2131099829;

    static {
        cardview_dark_background = 2131099826;
        cardview_light_background = 2131099827;
    }
}
