/*
 * Integer identifiers for dimension resources, grouped by name prefix: one group sizes the bottom
 * sheet's corners, margins and elevation, and the other sizes the panel, its bar, its drag view
 * and its height limits. Holding them as named constants lets callers look up a dimension without
 * repeating the raw value.
 */
package res;

public final class DimenIds {
  /**
   * The bottom and top corner radii are separate identifiers, so the two ends of the sheet can be
   * given different sizes.
   */
  public static final int coui_bottom_sheet_bg_bottom_corner_radius
      = 0x7f07014e;

  
  public static final int coui_bottom_sheet_bg_top_corner_radius = 0x7f07014f;

  
  public static final int coui_bottom_sheet_content_horizontal_padding_with_card
      = 0x7f070150;

  
  public static final int coui_bottom_sheet_dialog_elevation = 0x7f070151;

  
  public static final int coui_bottom_sheet_ime_half_threshold = 0x7f070155;

  
  /**
   * Three bottom-margin identifiers cover the default case, the smallland case and the case with a
   * navigation bar, and the caller picks one of them.
   */
  public static final int coui_bottom_sheet_margin_bottom_default
      = 0x7f070156;

  
  public static final int coui_bottom_sheet_margin_bottom_smallland_default
      = 0x7f070157;

  
  public static final int coui_bottom_sheet_margin_bottom_with_navigationbar
      = 0x7f070158;

  
  public static final int coui_bottom_sheet_margin_top_default = 0x7f070159;

  
  public static final int coui_bottom_sheet_margin_vertical_without_status_bar
      = 0x7f07015a;

  
  public static final int coui_handle_bottom_sheet_margin_top_default
      = 0x7f0702d2;

  
  public static final int coui_panel_bar_height = 0x7f0703d6;

  
  public static final int coui_panel_bar_margin_top = 0x7f0703d7;

  
  public static final int coui_panel_bar_total_width = 0x7f0703d8;

  
  public static final int coui_panel_bar_width = 0x7f0703d9;

  
  public static final int coui_panel_bottom_bar_padding_bottom = 0x7f0703da;

  
  public static final int coui_panel_bottom_bar_padding_top = 0x7f0703db;

  
  public static final int coui_panel_bottom_button_vertical_padding
      = 0x7f0703dc;

  
  /**
   * Peek height has a general identifier and one for the gesture case, with consecutive values.
   */
  public static final int coui_panel_default_peek_height = 0x7f0703dd;

  
  public static final int coui_panel_default_peek_height_in_gesture
      = 0x7f0703de;

  
  public static final int coui_panel_drag_bar_max_offset = 0x7f0703df;

  
  /**
   * Drag view height and drag view hide height are distinct identifiers, each read on its own.
   */
  public static final int coui_panel_drag_view_height = 0x7f0703e0;

  
  public static final int coui_panel_drag_view_hide_height = 0x7f0703e1;

  
  public static final int coui_panel_drag_view_padding_horizontal = 0x7f0703e2;

  
  public static final int coui_panel_drag_view_padding_vertical = 0x7f0703e3;

  
  public static final int coui_panel_drag_view_shadow_height = 0x7f0703e4;

  
  public static final int coui_panel_drag_view_shadow_margin_top = 0x7f0703e5;

  
  public static final int coui_panel_drag_view_shadow_width = 0x7f0703e6;

  
  public static final int coui_panel_drag_view_width = 0x7f0703e7;

  
  public static final int coui_panel_full_screen_padding_top = 0x7f0703e8;

  
  /**
   * Several height and top-padding entries come in pairs with a tiny_screen twin that directly
   * follows the general entry, so code that sizes the panel picks one of each pair.
   */
  public static final int coui_panel_max_height = 0x7f0703e9;

  
  public static final int coui_panel_max_height_tiny_screen = 0x7f0703ea;

  
  public static final int coui_panel_min_padding_top = 0x7f0703eb;

  
  public static final int coui_panel_min_padding_top_tiny_screen = 0x7f0703ec;

  
  public static final int coui_panel_normal_padding_top = 0x7f0703ed;

  
  public static final int coui_panel_normal_padding_top_tiny_screen
      = 0x7f0703ee;

  
  public static final int coui_panel_over_max_height_tiny_screen = 0x7f0703ef;

  
  public static final int coui_panel_pull_up_max_offset = 0x7f0703f0;
}
