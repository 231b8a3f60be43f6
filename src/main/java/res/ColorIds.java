/*
 * Integer identifiers for color resources, used by name so callers never hard-code the values.
 */
package res;

public final class ColorIds {
  public static final int coui_bottom_alert_dialog_button_text_color_selector
      = 0x7f060258;

  
  public static final int coui_bottom_alert_dialog_summary_text_color_selector
      = 0x7f06025c;

  
  public static final int coui_panel_bar_view_color = 0x7f0604f2;

  
  /**
   * The base, dark and light variants of the drag view colour take three consecutive values, as
   * the shadow tint variants further down do.
   */
  public static final int coui_panel_drag_view_color = 0x7f0604f3;

  
  public static final int coui_panel_drag_view_color_dark = 0x7f0604f4;

  
  public static final int coui_panel_drag_view_color_light = 0x7f0604f5;

  
  public static final int coui_panel_follow_hand_spot_shadow_color
      = 0x7f0604f6;

  
  public static final int coui_panel_layout_tint_dark = 0x7f0604f7;

  
  public static final int coui_panel_layout_with_shadow_tint = 0x7f0604f8;

  
  public static final int coui_panel_layout_with_shadow_tint_dark = 0x7f0604f9;

  
  public static final int coui_panel_layout_with_shadow_tint_light
      = 0x7f0604fa;

  
  /**
   * The navigation bar colour has a dark variant but, unlike the drag view and shadow tint entries
   * above, no light one.
   */
  public static final int coui_panel_navigation_bar_color = 0x7f0604fb;

  
  public static final int coui_panel_navigation_bar_color_dark
      = 0x7f0604fc;
}
