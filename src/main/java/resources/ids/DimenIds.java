/*
 * Holds fixed integer identifiers for named dimensions used by compatibility buttons,
 * notifications, fast scrolling and drag-and-swipe touch handling. Each is a public static final
 * int with no behaviour. Most are compile-time constants, while the three fast-scroll values are
 * set in a static initializer.
 */
package resources.ids;

public final class DimenIds {
    public static final int compat_button_inset_horizontal_material = 2131165369;
    public static final int compat_button_inset_vertical_material = 2131165370;
    public static final int compat_button_padding_horizontal_material = 2131165371;
    public static final int compat_button_padding_vertical_material = 2131165372;
    public static final int compat_control_corner_material = 2131165373;
    public static final int compat_notification_large_icon_max_height = 2131165374;
    public static final int compat_notification_large_icon_max_width = 2131165375;
    /**
     * This field and the next two are blank finals, so the compiler does not copy their values
     * into code that reads them; such code takes the number from this class at run time and cannot
     * use these fields as switch case labels.
     */
    public static final int fastscroll_default_thickness;
    public static final int fastscroll_margin;
    public static final int fastscroll_minimum_range;
    /**
     * The touch helper identifiers, like the notification ones below, have constant initializers,
     * so their values are inlined into calling code at compile time.
     */
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131166795;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131166796;
    public static final int item_touch_helper_swipe_escape_velocity = 2131166797;
    public static final int notification_action_icon_size = 2131167451;
    public static final int notification_action_text_size = 2131167452;
    public static final int notification_big_circle_margin = 2131167453;
    public static final int notification_content_margin_start = 2131167454;
    public static final int notification_large_icon_height = 2131167455;
    public static final int notification_large_icon_width = 2131167456;
    public static final int notification_main_column_padding_top = 2131167457;
    public static final int notification_media_narrow_margin = 2131167458;
    public static final int notification_right_icon_size = 2131167459;
    public static final int notification_right_side_padding_top = 2131167460;
    public static final int notification_small_icon_background_padding = 2131167461;
    public static final int notification_small_icon_size_as_large = 2131167462;
    public static final int notification_subtext_size = 2131167463;
    public static final int notification_top_pad = 2131167464;
    public static final int notification_top_pad_large_text = 2131167465;

    static {
        // Each of the three blank finals is assigned exactly once here; leaving one out or
        // assigning one twice is a compile error.
        fastscroll_default_thickness = 2131166775;
        fastscroll_margin = 2131166776;
        fastscroll_minimum_range = 2131166777;
    }
}
