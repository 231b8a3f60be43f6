/*
 * Integer resource identifiers for the card view styles: the base style, the default and its dark
 * and light variants.
 */
package app.cardres;

/**
 * cardres style*/

public final class CardViewStyle {
    public static final int Base_CardView = 2131886134;
    public static final int CardView;
    public static final int CardView_Dark = 2131886587;
    public static final int CardView_Light = 2131886588;

    static {
        CardView = 2131886586;
    }
}
