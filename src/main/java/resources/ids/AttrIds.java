/*
 * Holds fixed integer identifiers for named attributes, covering fast scrolling, font loading and
 * list layout, as public static final fields that callers read directly; the class has no other
 * state or behaviour.
 */
package resources.ids;

public final class AttrIds {
    public static final int alpha = 2130968633;
    public static final int fastScrollEnabled = 2130969893;
    public static final int fastScrollHorizontalThumbDrawable = 2130969894;
    public static final int fastScrollHorizontalTrackDrawable = 2130969895;
    public static final int fastScrollVerticalThumbDrawable = 2130969896;
    public static final int fastScrollVerticalTrackDrawable = 2130969897;
    public static final int font = 2130969938;
    public static final int fontProviderAuthority = 2130969940;
    public static final int fontProviderCerts = 2130969941;
    public static final int fontProviderFetchStrategy = 2130969942;
    public static final int fontProviderFetchTimeout = 2130969943;
    public static final int fontProviderPackage = 2130969944;
    public static final int fontProviderQuery = 2130969945;
    public static final int fontStyle = 2130969947;
    public static final int fontVariationSettings = 2130969948;
    public static final int fontWeight = 2130969949;
    public static final int layoutManager = 2130970121;
    /**
     * This field has no initializer and is assigned in the static block, so unlike its neighbours
     * it is not a compile-time constant: code that reads it gets the value from this class at run
     * time instead of having it inlined, and it cannot serve as a switch case label.
     */
    public static final int recyclerViewStyle;
    public static final int reverseLayout = 2130970494;
    public static final int spanCount = 2130970575;
    public static final int stackFromEnd = 2130970592;
    public static final int ttcIndex = 2130970876;

    static {
        // Runs once when the class is initialized; this blank final must be assigned exactly once
        // here, or compilation fails.
        recyclerViewStyle = 2130970488;
    }
}
